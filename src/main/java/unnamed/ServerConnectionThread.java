/*
 * Runs one background thread that sends chat-gateway requests one at a time and turns the replies
 * into screen, chat and roster updates. The public send methods each build a Packet of numbered
 * Notice fields and append it to a shared queue. run takes the oldest entry, gives it an id, makes
 * sure a connection exists, exchanges it, and passes the replies to processPackets. processPackets
 * dispatches on each reply's type to MainCanvas, ChatView and MessageQueue, and matches replies to
 * the in-flight request by id. In TCP mode run then waits on this object's monitor until a handler
 * or cancelPending sets responseReceived. Login credentials are kept in the "SignIn" record store
 * and cached in a static array.
 */
package unnamed;

import com.projectgoth.Roshan.Main;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The loop in run never ends, so a single instance serves the whole session. Start it once; the
 * send methods can be called from any thread because they only touch the queue.
 */
public final class ServerConnectionThread extends Thread {
    /**
     * The canvas whose panels, menus, screenState and imDetails the reply handlers read and
     * replace. Almost every handler ends by changing its state.
     */
    private MainCanvas chatScreen;
    /**
     * Receives chat text (showMessage), opens group chats and clears the chat selection after
     * roster edits.
     */
    private ChatView chatView;
    /**
     * Its exitApp is called when a reply arrives while a type 300 request is in flight.
     */
    private Main midlet;
    /**
     * The contact and group list. It is filled by replies 401 and 402, updated by 404, and edited
     * after confirmed contact and group requests.
     */
    private MessageQueue roster;
    /**
     * Created lazily by ensureConnected. Handlers set it to null after disconnecting so that the
     * next request builds a fresh object.
     */
    private GatewayConnection connection;
    /**
     * Index 0 holds the username and index 1 the password. It is static and replaced wholesale by
     * loadCredentials and the login, register and password-change paths. Index 0 is also read as
     * the sender name in messages and recharges, and index 1 by the hashed login answer.
     */
    public static String[] loginCredentials = new String[2];
    /**
     * FIFO of requests not yet sent. Its own monitor guards it, separately from this object's
     * monitor, so enqueuing never waits for a network exchange.
     */
    private Vector pendingPackets = new Vector();
    /**
     * The request being exchanged. processPackets matches replies against its id and type; null
     * means nothing is awaited, as in an HTTP idle poll.
     */
    private Packet currentRequest = null;
    /**
     * Cleared by run before each exchange and set by handlers or cancelPending. It is checked
     * after the TCP wait to tell a reply from a timeout.
     */
    private boolean responseReceived = false;
    /**
     * When true, run polls the server while the queue is idle. Reply 403 switches it on; a login
     * error reply (0 to a 200) and reply 301 switch it off.
     */
    private boolean reconnectPending = false;
    /**
     * Set by login acceptance (203). onConnectionLost tears the connection down only while this is
     * true.
     */
    private boolean loggedIn = false;

    /**
     * Only stores the collaborators. No connection is opened until run handles its first request.
     */
    public ServerConnectionThread(final MainCanvas chatScreen, final Main midlet, final MessageQueue roster, final ChatView chatView) {
        this.chatScreen = chatScreen;
        this.midlet = midlet;
        this.chatView = chatView;
        this.roster = roster;
    }

    // In TCP mode opens the socket; the default gateway is tried on two ports before falling back to HTTP.
    private boolean ensureConnected() {
        // The same object is reused across requests while connected. After a handler nulls it, a
        // new one is built here.
        if (this.connection == null) {
            this.connection = new GatewayConnection(this);
        }
        // Nothing is opened when HTTP is configured or the socket is already up, and the method
        // returns true.
        if (Main.connectionType == Main.connectionTcp && !this.connection.isConnected()) {
            // On screen 13 the static GatewayConnection.host and port are used as they currently
            // stand. Reply 3 later saves them if the gateway answers. On failure it returns false,
            // and run turns that into an error packet.
            if (MainCanvas.screenId == 13) {
                System.out.println("here");
                try {
                    String connectionString = "socket://" + GatewayConnection.host + ":" + GatewayConnection.port;
                    connection.connect(connectionString);
                } catch (Exception e) {
                    connection.disconnect();
                    connection = null;
                    return false;
                }
            } else if (MainCanvas.loadServerSetting(1) == null) {
                System.out.println("here1");
                try {
                    connection.connect("socket://gateway.messenger.example:25");
                    GatewayConnection.host = "gateway.messenger.example";
                    GatewayConnection.port = "25";
                } catch (Exception e) {
                    System.out.println("here2");
                    connection.disconnect();
                    connection = null;
                    connection = new GatewayConnection(this);
                    // The first port failed, so the second port is tried on a fresh
                    // GatewayConnection, because the old one was disconnected.
                    try {
                        connection.connect("socket://gateway.messenger.example:9119");
                        GatewayConnection.host = "gateway.messenger.example";
                        GatewayConnection.port = "9119";
                    } catch (Exception f) {
                        // Both ports failed. The global connection type is switched to HTTP and a
                        // new connection object is made. The method still returns true, so the
                        // request goes out over HTTP; reply 403 later tells the user about the
                        // switch.
                        connection.disconnect();
                        Main.connectionType = Main.connectionHttp;
                        connection = new GatewayConnection(this);
                    }
                }
            } else {
                System.out.println("here3");
                try {
                    // Saved server settings 1 (host) and 2 (port) are combined into the socket
                    // address. A failure returns false without falling back to HTTP.
                    connection.connect("socket://" + MainCanvas.loadServerSetting(1) + ":" + MainCanvas.loadServerSetting(2));
                } catch (Exception e) {
                    connection.disconnect();
                    connection = null;
                    return false;
                }
            }
        }
        // Also reached after the HTTP fallback, so only the screen-13 and saved-settings branches
        // can report failure.
        return true;
    }

    private void enqueueRequest(final Packet p) {
        // notify wakes run out of its one-second wait on this monitor, so a new request goes out
        // at once rather than at the next timeout.
        synchronized (pendingPackets) {
            pendingPackets.addElement(p);
            pendingPackets.notify();
        }
    }

    /**
     * Reads two UTF strings from record 1 of the "SignIn" store. Any exception, such as a missing
     * store or record, makes it return false. It returns true only when both strings were read.
     * Callers use false as a sign to keep the credentials in memory instead.
     */
    public static boolean loadCredentials() {
        RecordStore recordStore = null;
        boolean flag = true;
        // The array is replaced before reading, so after a failed read both entries are null
        // rather than left over from an earlier login.
        ServerConnectionThread.loginCredentials = new String[2];
        try {
            recordStore = RecordStore.openRecordStore("SignIn", false);
            final DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(recordStore.getRecord(1)));
            ServerConnectionThread.loginCredentials[0] = dataInputStream.readUTF();
            ServerConnectionThread.loginCredentials[1] = dataInputStream.readUTF();
            dataInputStream.close();
        } catch (Exception ex) {
            flag = false;
        } finally {
            MainCanvas.closeStore(recordStore);
        }
        // A read that failed after the username leaves index 1 null. This check makes that partial
        // read return false as well.
        if (ServerConnectionThread.loginCredentials[0] == null || ServerConnectionThread.loginCredentials[1] == null) {
            flag = false;
        }
        return flag;
    }

    /**
     * The old store is deleted first so that the new record is the first one in a fresh store,
     * which is the record id 1 that loadCredentials reads. A failed delete (no store yet) is
     * ignored. Write failures are swallowed, and callers detect them by calling loadCredentials
     * afterwards.
     */
    private static void saveCredentials(final String username, final String password) {
        RecordStore recordStore = null;
        try {
            RecordStore.deleteRecordStore("SignIn");
        } catch (RecordStoreException ex) {
        }
        try {
            recordStore = RecordStore.openRecordStore("SignIn", true);
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            dataOutputStream.writeUTF(username);
            dataOutputStream.writeUTF(password);
            dataOutputStream.close();
            final byte[] byteArray = byteArrayOutputStream.toByteArray();
            recordStore.addRecord(byteArray, 0, byteArray.length);
        } catch (Exception ex2) {
        } finally {
            MainCanvas.closeStore(recordStore);
        }
    }

    /**
     * Generic request: the caller chooses the type, and the single string goes in key 1. Reply 1
     * to types 703 or 705 adds that string to MainCanvas history.
     */
    public final void sendRequest(final short type, final String value) {
        final Packet p;
        (p = new Packet(type)).addNotice(new Notice((short) 1, value));
        this.enqueueRequest(p);
    }

    /**
     * The phone number goes in key 2. A success reply (type 1) to 904 resets the screen state and
     * switches to screen 15.
     */
    public final void sendForgotPasswordRequest(final String phoneNumber) {
        final Packet p;
        (p = new Packet((short) 904)).addNotice(new Notice((short) 2, phoneNumber));
        this.enqueueRequest(p);
    }

    /**
     * Key 2 is byte 2 when blocking and byte 1 otherwise. Success only resets screenState.
     */
    public final void sendBlockRequest(final String username, final boolean block) {
        final Packet p;
        (p = new Packet((short) 417)).addNotice(new Notice((short) 1, username));
        p.addNotice(new Notice((short) 2, block ? ((byte) 2) : ((byte) 1)));
        this.enqueueRequest(p);
    }

    /**
     * The room goes in key 1 and the user in key 2, the reverse of the argument order.
     */
    public final void sendKickRequest(final String username, final String roomId) {
        final Packet p;
        (p = new Packet((short) 706)).addNotice(new Notice((short) 1, roomId));
        p.addNotice(new Notice((short) 2, username));
        this.enqueueRequest(p);
    }

    public final void sendInviteUserRequest(final String partner, final String invitee, final String chatId) {
        final Packet p;
        // A non-null chatId sends type 752 with that id in key 1. Otherwise type 751 carries the
        // partner in key 1; its reply 750 opens the new group chat. The invitee is always key 2.
        if (chatId != null) {
            (p = new Packet((short) 752)).addNotice(new Notice((short) 1, chatId));
        } else {
            (p = new Packet((short) 751)).addNotice(new Notice((short) 1, partner));
        }
        p.addNotice(new Notice((short) 2, invitee));
        this.enqueueRequest(p);
    }

    public final void sendLogin(final String username, final String password) {
        // Credentials are saved before the packet is queued because the hashed answer to reply 201
        // reads loginCredentials[1]. If the store cannot be read back, the in-memory array is set
        // directly instead.
        saveCredentials(username, password);
        if (!loadCredentials()) {
            loginCredentials = new String[] { username, password };
        }
        final Packet p;
        (p = new Packet((short) 200)).addNotice(new Notice((short) 1, (short) 1));
        p.addNotice(new Notice((short) 2, (byte) 1));
        // "major.minor" version string encoded as major * 100 + minor
        final int version = Integer.parseInt(Main.version.substring(0, Main.version.indexOf("."))) * 100 + Integer.parseInt(Main.version.substring(Main.version.indexOf(".") + 1, Main.version.length()));
        // For a Main.version of "3.7" the value is 3 * 100 + 7 = 307. A version with no dot or
        // more than one dot makes substring or parseInt throw on the caller's thread before
        // anything is queued.
        p.addNotice(new Notice((short) 3, (short) version));
        p.addNotice(new Notice((short) 5, username));
        p.addNotice(new Notice((short) 7, "J2MEv" + Main.version));
        String property = null;
        try {
            // The guard covers a platform that throws here. A null result is replaced by "Unknown"
            // below.
            property = System.getProperty("microedition.platform");
        } catch (Exception ex) {
        }
        p.addNotice(new Notice((short) 8, (property != null) ? property : "Unknown"));
        p.addNotice(new Notice((short) 9, 1));
        this.enqueueRequest(p);
    }

    /**
     * The mode is cast to a byte in key 4. When it is 1, success reply 1 stores both numbers and
     * shows a confirmation dialog instead of a plain success panel.
     */
    public final void sendCallRequest(final String fromNumber, final String toNumber, final int mode) {
        final Packet p;
        (p = new Packet((short) 800)).addNotice(new Notice((short) 1, fromNumber));
        p.addNotice(new Notice((short) 2, toNumber));
        p.addNotice(new Notice((short) 4, (byte) mode));
        this.enqueueRequest(p);
    }

    public final void sendProfileRequest() {
        // Copies only the keys of chatScreen.imDetails that are set, out of 1, 12, 15, 16, 18 and
        // 19. It expects imDetails to be present, normally the Packet stored by reply 906. Success
        // (907) then turns MSN or Yahoo access on or off depending on flowStep.
        final Packet p = new Packet((short) 907);
        if (chatScreen.imDetails.getString((short) 1) != null) {
            p.addNotice(new Notice((short) 1, chatScreen.imDetails.getString((short) 1)));
        }
        if (chatScreen.imDetails.getString((short) 12) != null) {
            p.addNotice(new Notice((short) 12, chatScreen.imDetails.getString((short) 12)));
        }
        if (chatScreen.imDetails.getString((short) 15) != null) {
            p.addNotice(new Notice((short) 15, chatScreen.imDetails.getString((short) 15)));
        }
        if (chatScreen.imDetails.getString((short) 16) != null) {
            p.addNotice(new Notice((short) 16, chatScreen.imDetails.getString((short) 16)));
        }
        if (chatScreen.imDetails.getString((short) 18) != null) {
            p.addNotice(new Notice((short) 18, chatScreen.imDetails.getString((short) 18)));
        }
        if (chatScreen.imDetails.getString((short) 19) != null) {
            p.addNotice(new Notice((short) 19, chatScreen.imDetails.getString((short) 19)));
        }
        this.enqueueRequest(p);
    }

    public final void sendIMRequest(final short type, final int network, final int option, final boolean showOffline) {
        final Packet p;
        (p = new Packet(type)).addNotice(new Notice((short) 1, (byte) network));
        // Only type 206 carries the option byte and a 1/0 offline flag. Any other type sends just
        // the network byte.
        if (type == 206) {
            p.addNotice(new Notice((short) 2, (byte) option));
            p.addNotice(new Notice((short) 3, (byte) (showOffline ? 1 : 0)));
        }
        this.enqueueRequest(p);
    }

    public final void sendRoomRequest(final String search, final int page, final String history) {
        // Clearing currentMenu makes the first 701 reply build a new room menu. A page of -1
        // leaves key 2 out. A non-null history sets key 3, which makes 701 rows collect into
        // chatScreen.rooms until 702 builds the menu.
        chatScreen.currentMenu = null;
        final Packet p = new Packet((short) 700);
        if (search != null) {
            p.addNotice(new Notice((short) 1, search));
        }
        if (page != -1) {
            p.addNotice(new Notice((short) 2, (byte) page));
        }
        if (history != null) {
            p.addNotice(new Notice((short) 3, history));
        }
        this.enqueueRequest(p);
    }

    /**
     * The booleans become bytes 1 or 0. A confirming reply (1 or 402) removes element 0 of
     * chatScreen.contactRequests, so this is expected to answer the oldest pending request.
     */
    public final void sendAcceptRequest(final String username, final boolean addToList, final boolean shareHp, final int groupId) {
        final Packet p;
        (p = new Packet((short) 413)).addNotice(new Notice((short) 1, username));
        p.addNotice(new Notice((short) 2, addToList ? ((byte) 1) : 0));
        p.addNotice(new Notice((short) 3, groupId));
        p.addNotice(new Notice((short) 4, shareHp ? ((byte) 1) : 0));
        this.enqueueRequest(p);
    }

    /**
     * The topic goes in key 1. Reply 6 maps topics 1–6, 16 and 17 to a help form; any other topic
     * only resets screenState.
     */
    public final void sendHelpRequest(final int topic) {
        final Packet p;
        (p = new Packet((short) 7)).addNotice(new Notice((short) 1, topic));
        this.enqueueRequest(p);
    }

    public final void sendEmptyRequest(final short type) {
        // A request with no notices, for example type 400, which run sends after login acceptance
        // to fetch the roster.
        this.enqueueRequest(new Packet(type));
    }

    /**
     * The old password is key 1 and the new one key 2. Success reply 1 saves key 2 as the stored
     * password.
     */
    public final void sendPasswordChange(final String password, final String newPassword) {
        final Packet p;
        (p = new Packet((short) 908)).addNotice(new Notice((short) 1, password));
        p.addNotice(new Notice((short) 2, newPassword));
        this.enqueueRequest(p);
    }

    public final void sendRechargeRequest(final int kind, final String cardNumber, final String expiryDate, final String amount, final String cvn, final String name, final String s6, final String voucherNumber) {
        // The sender is loginCredentials[0]. Kind 3 adds the card fields and parses cvn and amount
        // with Integer.parseInt, which throws NumberFormatException on the caller's thread for
        // non-digits. Kind 4 adds s6 in key 8, kind 5 adds the voucher in key 9, and any other
        // kind sends only keys 1 and 2.
        final Packet p;
        (p = new Packet((short) 903)).addNotice(new Notice((short) 1, loginCredentials[0]));
        p.addNotice(new Notice((short) 2, (byte) kind));
        if (kind == 3) {
            p.addNotice(new Notice((short) 4, cardNumber));
            p.addNotice(new Notice((short) 5, Integer.parseInt(cvn)));
            p.addNotice(new Notice((short) 6, expiryDate));
            p.addNotice(new Notice((short) 7, name));
            p.addNotice(new Notice((short) 10, Integer.parseInt(amount)));
        }
        else if (kind == 4) {
            p.addNotice(new Notice((short) 8, s6));
        }
        else if (kind == 5) {
            p.addNotice(new Notice((short) 9, voucherNumber));
        }
        this.enqueueRequest(p);
    }

    // Login answer: hash of the server-sent salt followed by the lower-cased password.
    private void sendHashedLogin(final String password, final String challenge) {
        // The answer is String.hashCode, a 32-bit int. For example, a challenge of "ab" and a
        // password of "Cd" hash the string "abcd". The packet is queued behind any pending
        // requests and goes out on run's next turn, after the 201 exchange finishes.
        final Packet p;
        (p = new Packet((short) 202)).addNotice(new Notice((short) 1, (challenge + password.toLowerCase()).hashCode()));
        this.enqueueRequest(p);
    }

    public final void sendInviteFriendRequest(final String phoneNumber, final String name) {
        final Packet p;
        (p = new Packet((short) 900)).addNotice(new Notice((short) 1, phoneNumber));
        p.addNotice(new Notice((short) 2, name));
        this.enqueueRequest(p);
    }

    public final void sendTransferRequest(final String username, final int amount, final int mode) {
        final Packet p;
        (p = new Packet((short) 909)).addNotice(new Notice((short) 1, username));
        p.addNotice(new Notice((short) 2, amount));
        p.addNotice(new Notice((short) 3, (byte) mode));
        this.enqueueRequest(p);
    }

    public final void sendMessageWithCode(final short network, final String recipient, final int contactId, final String text) {
        final Packet p;
        (p = new Packet((short) 500)).addNotice(new Notice((short) 1, (byte) network));
        p.addNotice(new Notice((short) 2, (network == 2) ? MainCanvas.callerNumber : loginCredentials[0]));
        p.addNotice(new Notice((short) 3, (byte) 1));
        p.addNotice(new Notice((short) 4, recipient));
        if (contactId != -1) {
            p.addNotice(new Notice((short) 5, contactId));
        }
        p.addNotice(new Notice((short) 6, (short) 1));
        p.addNotice(new Notice((short) 8, text));
        this.enqueueRequest(p);
    }

    public final void sendMessageWithSender(final short network, final String roomId, final String text, final int chatType) {
        final Packet p;
        (p = new Packet((short) 500)).addNotice(new Notice((short) 1, (byte) network));
        p.addNotice(new Notice((short) 2, loginCredentials[0]));
        p.addNotice(new Notice((short) 3, (byte) chatType));
        p.addNotice(new Notice((short) 4, roomId));
        p.addNotice(new Notice((short) 6, (short) 1));
        p.addNotice(new Notice((short) 8, text));
        this.enqueueRequest(p);
    }

    public final void sendRegisterRequest(final String username, final String password, final String phoneNumber) {
        final Packet p;
        (p = new Packet((short) 100)).addNotice(new Notice((short) 1, (byte) 1));
        p.addNotice(new Notice((short) 2, username));
        p.addNotice(new Notice((short) 3, password));
        p.addNotice(new Notice((short) 4, phoneNumber));
        this.enqueueRequest(p);
    }

    public final void sendIntRequest(final short type, final int value) {
        final Packet p;
        (p = new Packet(type)).addNotice(new Notice((short) 1, value));
        this.enqueueRequest(p);
    }

    public final void sendAddGroupRequest(final String name) {
        // Only key 2 is set. The 401 reply that confirms the group is inserted into the roster,
        // and the view returns to screen 10.
        final Packet p;
        (p = new Packet((short) 408)).addNotice(new Notice((short) 2, name));
        this.enqueueRequest(p);
    }

    public final void sendRenameGroupRequest(final String name, final int groupId) {
        // Success reply 1 renames through roster.renameGroup, using the name sent in key 2.
        final Packet p;
        (p = new Packet((short) 410)).addNotice(new Notice((short) 1, groupId));
        p.addNotice(new Notice((short) 2, name));
        this.enqueueRequest(p);
    }

    public final void sendStatusRequest(final int status) {
        final Packet p;
        (p = new Packet((short) 600)).addNotice(new Notice((short) 1, (byte) status));
        this.enqueueRequest(p);
    }

    public final void sendMoveContactRequest(final int contactId, final int groupId) {
        // Success reply 1 removes chatScreen.selectedContact from the roster, sets its field 54 to
        // the group sent in key 2, and reinserts it. The selected contact must therefore be the
        // one being moved.
        final Packet p;
        (p = new Packet((short) 411)).addNotice(new Notice((short) 1, contactId));
        p.addNotice(new Notice((short) 2, groupId));
        this.enqueueRequest(p);
    }

    public final void sendBlockedListRequest() {
        // The reply is type 416, a ';'-terminated list that is shown as a dialog.
        final Packet p;
        (p = new Packet((short) 415)).addNotice(new Notice((short) 1, (byte) 2));
        this.enqueueRequest(p);
    }

    public final void sendAddContactRequest(final String displayName, final String phoneNumber, final String username, final String msnName, final String yahooName, final int groupId, final boolean shareHp) {
        // A groupId of -1 leaves key 2 out. A username adds its share flag in key 24. The
        // confirming 402 reply inserts the new contact and clears the chat selection.
        final Packet p = new Packet((short) 405);
        if (groupId != -1) {
            p.addNotice(new Notice((short) 2, groupId));
        }
        if (displayName != null) {
            p.addNotice(new Notice((short) 3, displayName));
        }
        if (username != null) {
            p.addNotice(new Notice((short) 12, username));
            p.addNotice(new Notice((short) 24, (byte) (shareHp ? 1 : 0)));
        }
        if (msnName != null) {
            p.addNotice(new Notice((short) 14, msnName));
        }
        if (yahooName != null) {
            p.addNotice(new Notice((short) 18, yahooName));
        }
        if (phoneNumber != null) {
            p.addNotice(new Notice((short) 8, phoneNumber));
        }
        this.enqueueRequest(p);
    }

    public final void sendUpdateContactRequest(final String displayName, final String phoneNumber, final String username, final String msnName, final String yahooName, final int contactId, final int groupId) {
        final Packet p;
        (p = new Packet((short) 407)).addNotice(new Notice((short) 1, contactId));
        if (displayName != null) {
            p.addNotice(new Notice((short) 3, displayName));
        }
        if (phoneNumber != null) {
            p.addNotice(new Notice((short) 8, phoneNumber));
        }
        if (username != null) {
            p.addNotice(new Notice((short) 12, username));
        }
        if (msnName != null) {
            p.addNotice(new Notice((short) 14, msnName));
        }
        if (yahooName != null) {
            p.addNotice(new Notice((short) 18, yahooName));
        }
        p.addNotice(new Notice((short) 2, groupId));
        this.enqueueRequest(p);
    }

    /**
     * Marks the in-flight request as answered and wakes run from its timed wait, so no timeout 301
     * is raised. Clearing currentRequest afterwards makes later id-matched replies to it fall
     * through to their unmatched handling. Being synchronized, it runs only while run is waiting
     * or outside the exchange.
     */
    public final synchronized void cancelPending() {
        this.responseReceived = true;
        this.notify();
        this.currentRequest = null;
    }

    /**
     * Synchronized on the same monitor that run holds during an exchange. A call from another
     * thread therefore enters only while run is waiting or idle. Handlers that finish the
     * in-flight request set responseReceived and notify so run can continue.
     */
    public final synchronized void processPackets(final Packet[] array) throws Exception {
        final Packet currentRequest;
        // The field is copied once, so cancelPending clearing it mid-batch does not affect this
        // call. While a type 300 request is in flight, any call, even with a null array, ends the
        // application without reading the replies.
        if ((currentRequest = this.currentRequest) != null && currentRequest.type == 300) {
            // the socket closes with the session: its reader must not report the loss to an ended app
            if (this.connection != null) this.connection.disconnect();
            this.midlet.exitApp();
            return;
        }
        // A batch can mix a reply to the in-flight request with unsolicited packets such as
        // presence (404) or incoming messages (500). Each is handled on its own.
        if (array != null) {
            for (int i = 0; i < array.length; ++i) {
                switch (array[i].type) {
                    case 0: {
                        // Error replies are tied to whichever request is in flight, with no id
                        // check. With no request in flight they are dropped.
                        if (currentRequest != null) {
                            chatScreen.infoMenu.stopWaiting();
                            switch (currentRequest.type) {
                                case 500: {
                                    // Byte key 1 of the failed message request is its network.
                                    // Networks 1 and 4 report the error inside the chat; network 2
                                    // opens an error panel.
                                    switch (currentRequest.getByte((short)1).byteValue()) {
                                        case 1:
                                        case 4: {
                                            // Key 5 is set only by sendMessageWithCode, so its
                                            // presence selects the contact-id form. Otherwise a
                                            // chat type of 1 or less, or none, reports by
                                            // recipient, and a higher chat type reports in the
                                            // room named by key 4.
                                            if (currentRequest.getInteger((short)5) != null) {
                                                this.chatView.showMessage(2, currentRequest.getInteger((short)5).intValue(), array[i].getString((short)2), currentRequest.getByte((short)1).byteValue(), currentRequest.getString((short)4), "Kesalahan", 1, null);
                                                break;
                                            }
                                            if (currentRequest.getByte((short)3) == null || currentRequest.getByte((short)3).byteValue() <= 1) {
                                                this.chatView.showMessage(2, -1, array[i].getString((short)2), currentRequest.getByte((short)1).byteValue(), currentRequest.getString((short)4), "Kesalahan", 1, null);
                                                break;
                                            }
                                            this.chatView.showMessage(2, -1, array[i].getString((short)2), currentRequest.getByte((short)1).byteValue(), null, "Kesalahan", currentRequest.getByte((short)3).byteValue(), currentRequest.getString((short)4));
                                            break;
                                        }
                                        case 2: {
                                            chatScreen.openPanel(array[i].getString((short)2), MainCanvas.inputAction, "Kesalahan", chatScreen.infoMenu.parentState, MainCanvas.screenId, 21);
                                            break;
                                        }
                                    }
                                    break;
                                }
                                case 300: {
                                    this.midlet.exitApp();
                                    break;
                                }
                                case 200: {
                                    // A refused login stops idle polling and drops the connection.
                                    // It also reloads the stored connection type, replacing any
                                    // HTTP fallback that ensureConnected chose, so the next
                                    // attempt starts from the saved setting.
                                    this.reconnectPending = false;
                                    if (this.connection != null) {
                                        this.connection.disconnect();
                                        this.connection = null;
                                        Main.connectionType = MainCanvas.loadConnectionType();
                                    }
                                    chatScreen.openPanel(array[i].getString((short)2), MainCanvas.inputAction, "Kesalahan", chatScreen.infoMenu.parentState, MainCanvas.screenId, 21);
                                    this.loggedIn = false;
                                    break;
                                }
                                default: {
                                    chatScreen.openPanel(array[i].getString((short)2), MainCanvas.inputAction, "Kesalahan", chatScreen.infoMenu.parentState, MainCanvas.screenId, 21);
                                    break;
                                }
                            }
                            this.responseReceived = true;
                            this.notify();
                            continue;
                        }
                        continue;
                    }
                    case 1: {
                        // Success replies count only when their id matches the in-flight request
                        // or is 0 or less. The action then depends on the type of the request that
                        // succeeded.
                        if (currentRequest != null && (array[i].id == currentRequest.id || array[i].id <= 0)) {
                            chatScreen.infoMenu.stopWaiting();
                            switch (currentRequest.type) {
                                case 100: {
                                    // Registration succeeded, so the new account's username and
                                    // password become the stored sign-in.
                                    saveCredentials(currentRequest.getString((short)2), currentRequest.getString((short)3));
                                    if (!loadCredentials()) {
                                        loginCredentials = new String[] { currentRequest.getString((short)2), currentRequest.getString((short)3) };
                                    }
                                    chatScreen.openPanel(array[i].getString((short)1), 16, "Sukses", 0, 15, 20);
                                    break;
                                }
                                case 204: {
                                    MainCanvas.accountActivated = true;
                                    chatScreen.openPanel(array[i].getString((short)1), 18, "Sukses", 0, 10, 20);
                                    break;
                                }
                                case 302: {
                                    MainCanvas.setScreen(10);
                                    chatScreen.screenState = 24;
                                    chatScreen.showIMMenu(chatScreen.imNetwork);
                                    break;
                                }
                                case 900: {
                                    chatScreen.openPanel(array[i].getString((short)1), 16, "Sukses", 0, 10, 20);
                                    break;
                                }
                                case 417:
                                case 703:
                                case 705:
                                case 706:
                                case 752: {
                                    chatScreen.screenState = 0;
                                    if (currentRequest.type == 703 || currentRequest.type == 705) {
                                        // For 703 and 705 the view moves to screen 10 unless it is
                                        // already on 10 or 6, and the request's key 1 string is
                                        // recorded with MainCanvas.addHistory.
                                        if (MainCanvas.screenId != 10 && MainCanvas.screenId != 6) {
                                            MainCanvas.setScreen(10);
                                        }
                                        MainCanvas.addHistory(currentRequest.getString((short)1));
                                        break;
                                    }
                                    break;
                                }
                                case 411: {
                                    // The entry is removed and reinserted so the roster re-files
                                    // it under the new group id sent in key 2 of the request.
                                    this.roster.remove(new Envelope(chatScreen.selectedContact));
                                    chatScreen.selectedContact.addValue(54, new StringBuffer().append(currentRequest.getInteger((short)2)).toString());
                                    this.roster.insert(new Envelope(chatScreen.selectedContact), true);
                                    chatScreen.screenState = 0;
                                    break;
                                }
                                case 600: {
                                    MainCanvas.setScreen(10);
                                    chatScreen.screenState = chatScreen.infoMenu.parentState;
                                    break;
                                }
                                case 909: {
                                    // Mode 1 shows the server's text in a confirmation dialog
                                    // (state 22). Any other mode shows a success panel with
                                    // inputAction set to 26.
                                    if (currentRequest.getByte((short)3).byteValue() == 1) {
                                        chatScreen.dialogMenu = new DialogScreen(chatScreen, 22, "Konfirmasi", 0);
                                        chatScreen.dialogMenu.setMessage(array[i].getString((short)1));
                                        chatScreen.screenState = 22;
                                        break;
                                    }
                                    MainCanvas.inputAction = 26;
                                    chatScreen.openPanel(array[i].getString((short)1), 26, "Sukses", 0, 10, 20);
                                    break;
                                }
                                case 903: {
                                    chatScreen.openPanel(array[i].getString((short)1), 44, "Sukses", 0, 10, 20);
                                    break;
                                }
                                case 904: {
                                    chatScreen.screenState = 0;
                                    MainCanvas.setScreen(15);
                                    break;
                                }
                                case 704:
                                case 753: {
                                    chatScreen.screenState = 0;
                                    this.chatView.closeCurrentChat();
                                    break;
                                }
                                case 500: {
                                    if (currentRequest.getByte((short)1).byteValue() == 2) {
                                        chatScreen.screenState = 0;
                                        break;
                                    }
                                    break;
                                }
                                case 908: {
                                    chatScreen.openPanel("Password kamu telah diubah.", 34, "Sukses", 26, 10, 20);
                                    // The username is kept and the new password comes from key 2
                                    // of the request, so the stored sign-in matches the changed
                                    // account.
                                    final String[] signIn = { loginCredentials[0], currentRequest.getString((short)2) };
                                    saveCredentials(signIn[0], signIn[1]);
                                    if (!loadCredentials()) {
                                        loginCredentials = signIn;
                                    }
                                    break;
                                }
                                case 907: {
                                    // flowStep 1 enables MSN or Yahoo when the profile carried
                                    // their keys 15 or 18. flowStep 3 disables the network chosen
                                    // in imNetwork (1 MSN, 2 Yahoo). Any other step enables by
                                    // presence and returns to screen 10.
                                    if (chatScreen.flowStep == 1) {
                                        if (currentRequest.getString((short)15) != null) {
                                            MainCanvas.msnAllowed = true;
                                        }
                                        if (currentRequest.getString((short)18) != null) {
                                            MainCanvas.yahooAllowed = true;
                                        }
                                        MainCanvas.setScreen(7);
                                        chatScreen.screenState = 0;
                                        break;
                                    }
                                    if (chatScreen.flowStep == 3) {
                                        if (chatScreen.imNetwork == 1) {
                                            MainCanvas.msnAllowed = false;
                                        }
                                        if (chatScreen.imNetwork == 2) {
                                            MainCanvas.yahooAllowed = false;
                                        }
                                        chatScreen.showIMMenu(chatScreen.imNetwork);
                                        break;
                                    }
                                    if (currentRequest.getString((short)15) != null) {
                                        MainCanvas.msnAllowed = true;
                                    }
                                    if (currentRequest.getString((short)18) != null) {
                                        MainCanvas.yahooAllowed = true;
                                    }
                                    MainCanvas.setScreen(10);
                                    chatScreen.showIMMenu(chatScreen.imNetwork);
                                    break;
                                }
                                case 405: {
                                    chatScreen.screenState = 0;
                                    this.chatView.selectChat(-1);
                                    break;
                                }
                                case 409:
                                case 410:
                                case 413:
                                case 414:
                                case 406: {
                                    // These confirmations share the cleanup below. 406 drops the
                                    // selected contact, 409 the selected group, 410 renames, and
                                    // 413 or 414 pop the oldest pending contact request.
                                    if (currentRequest.type == 406) {
                                        this.roster.remove(new Envelope(chatScreen.selectedContact));
                                    }
                                    else if (currentRequest.type == 409) {
                                        this.roster.remove(new Envelope(chatScreen.selectedGroup));
                                    }
                                    else if (currentRequest.type == 410) {
                                        this.roster.renameGroup(currentRequest.getString((short)2));
                                    }
                                    else if (currentRequest.type == 413 || currentRequest.type == 414) {
                                        synchronized (chatScreen.contactRequests) {
                                            chatScreen.contactRequests.removeElementAt(0);
                                        }
                                    }
                                    this.chatView.selectChat(-1);
                                    chatScreen.screenState = 0;
                                    break;
                                }
                                case 205: {
                                    chatScreen.screenState = 0;
                                    MainCanvas.setScreen(41);
                                    // The number sent in key 1 of the request becomes
                                    // MainCanvas.callerNumber, which network-2 messages then use
                                    // as their sender.
                                    MainCanvas.callerNumber = currentRequest.getString((short)1);
                                    break;
                                }
                                case 800: {
                                    // Mode 1, byte key 4 of the call request, keeps both numbers
                                    // for the follow-up step and shows a confirmation dialog with
                                    // inputAction 29. Otherwise a success panel is shown.
                                    if (currentRequest.getByte((short)4).byteValue() == 1) {
                                        MainCanvas.phoneNumber = currentRequest.getString((short)1);
                                        MainCanvas.secondaryNumber = currentRequest.getString((short)2);
                                        MainCanvas.inputAction = 29;
                                        chatScreen.dialogMenu = new DialogScreen(chatScreen, 22, "Konfirmasi", 0);
                                        chatScreen.dialogMenu.setMessage(array[i].getString((short)1));
                                        chatScreen.screenState = 22;
                                        break;
                                    }
                                    chatScreen.openPanel(array[i].getString((short)1), 16, "Sukses", 0, 10, 20);
                                    break;
                                }
                                case 206: {
                                    // During flowStep 1, success on network 1 marks MSN enabled,
                                    // switches imNetwork to 2 and calls connectSelected, which
                                    // chains a second step. Otherwise the flag for imNetwork is
                                    // set and the view returns to screen 10.
                                    if (chatScreen.flowStep == 1 && chatScreen.imNetwork == 1) {
                                        chatScreen.msnEnabled = true;
                                        chatScreen.imNetwork = 2;
                                        chatScreen.connectSelected();
                                        break;
                                    }
                                    MainCanvas.setScreen(10);
                                    chatScreen.screenState = 0;
                                    if (chatScreen.imNetwork == 1) {
                                        chatScreen.msnEnabled = true;
                                        break;
                                    }
                                    chatScreen.yahooEnabled = true;
                                    break;
                                }
                            }
                            this.responseReceived = true;
                            this.notify();
                            continue;
                        }
                        continue;
                    }
                    case 3: {
                        // Only on screen 42 or 13 does an answer here count as a successful
                        // connection test. The connection type, host and port are saved, the view
                        // moves to screen 15 when a username is known (16 otherwise), and the
                        // connection is closed. On other screens the reply only wakes run.
                        if (currentRequest != null && (array[i].id == currentRequest.id || array[i].id <= 0)) {
                            if (MainCanvas.screenId == 42 || MainCanvas.screenId == 13) {
                                chatScreen.infoMenu.stopWaiting();
                                chatScreen.screenState = 0;
                                MainCanvas.saveConnectionType(Main.connectionType);
                                MainCanvas.saveServerSetting(1, GatewayConnection.host);
                                MainCanvas.saveServerSetting(2, GatewayConnection.port);
                                if (loginCredentials[0] != null) {
                                    MainCanvas.setScreen(15);
                                }
                                else {
                                    MainCanvas.setScreen(16);
                                }
                                this.connection.disconnect();
                                this.connection = null;
                            }
                            this.responseReceived = true;
                            this.notify();
                            continue;
                        }
                        continue;
                    }
                    case 201: {
                        if (currentRequest != null && (array[i].id == currentRequest.id || array[i].id <= 0)) {
                            // The path from key 2 is kept for later exchanges. The challenge in
                            // key 1 is answered by sendHashedLogin, which queues a 202 request
                            // sent after this exchange ends.
                            GatewayConnection.path = array[i].getString((short)2);
                            chatScreen.infoMenu.setMessage("Logging in...");
                            this.sendHashedLogin(loginCredentials[1], array[i].getString((short)1));
                            this.responseReceived = true;
                            this.notify();
                        }
                        continue;
                    }
                    case 203: {
                        if (currentRequest != null && (array[i].id == currentRequest.id || array[i].id <= 0)) {
                            // Login accepted. Account flags come from byte keys 2, 6 and 8, where
                            // any non-zero byte means true. The announcement is replaced only when
                            // key 3 is present. The queued 400 request then fetches the roster.
                            this.loggedIn = true;
                            MainCanvas.callerNumber = array[i].getString((short)1);
                            MainCanvas.accountActivated = array[i].getByte((short)2).byteValue() != 0;
                            MainCanvas.msnAllowed = array[i].getByte((short)6).byteValue() != 0;
                            MainCanvas.yahooAllowed = array[i].getByte((short)8).byteValue() != 0;
                            MainCanvas.currency = array[i].getString((short)11);
                            MainCanvas.accountDetail = array[i].getString((short)12);
                            // For a currency string of "USD" the label becomes "Amount (USD)".
                            MainCanvas.amountLabel = new StringBuffer("Amount (").append(MainCanvas.currency).append(")").toString();
                            if (array[i].getString((short)3) != null) {
                                MainCanvas.announcement = array[i].getString((short)3);
                            }
                            chatScreen.infoMenu.setMessage("Mengambil Data dari Server...");
                            this.sendEmptyRequest((short)400);
                            this.responseReceived = true;
                            this.notify();
                        }
                        continue;
                    }
                    case 207: {
                        // Key 2 equal to 1 reports a network coming online: key 1 of 2 marks MSN
                        // and anything else marks Yahoo. Otherwise a disconnect on a currently
                        // enabled network (key 1 of 2 for MSN, 4 for Yahoo) builds a dialog and
                        // marks that network's contacts offline. The message in key 3 is then
                        // shown in state 21.
                        if (array[i].getByte((short)2).byteValue() == 1) {
                            if (array[i].getByte((short)1).byteValue() == 2) {
                                chatScreen.msnEnabled = true;
                                continue;
                            }
                            chatScreen.yahooEnabled = true;
                            continue;
                        }
                        if (chatScreen.msnEnabled && array[i].getByte((short)1).byteValue() == 2) {
                            chatScreen.errorMenu = new DialogScreen(chatScreen, 21, "Koneksi MSN", 0);
                            this.roster.setNetworkOffline(1);
                            chatScreen.msnEnabled = false;
                        }
                        else if (chatScreen.yahooEnabled && array[i].getByte((short)1).byteValue() == 4) {
                            chatScreen.errorMenu = new DialogScreen(chatScreen, 21, "Koneksi Yahoo!", 0);
                            this.roster.setNetworkOffline(2);
                            chatScreen.yahooEnabled = false;
                        }
                        chatScreen.errorMenu.setMessage(array[i].getString((short)3));
                        chatScreen.screenState = 21;
                        continue;
                    }
                    case 301: {
                        // Server-side disconnect, also synthesized by run when a TCP reply times
                        // out. No id check is made. Polling stops, the stored connection type is
                        // restored, and display.setCurrent brings the canvas back in front of any
                        // other displayable.
                        this.reconnectPending = false;
                        chatScreen.infoMenu.stopWaiting();
                        if (this.connection != null) {
                            this.connection.disconnect();
                            this.connection = null;
                            Main.connectionType = MainCanvas.loadConnectionType();
                        }
                        this.loggedIn = false;
                        chatScreen.openPanel(array[i].getString((short)1), MainCanvas.inputAction, "Kesalahan", -1, MainCanvas.screenId, 21);
                        chatScreen.display.setCurrent(chatScreen);
                        this.responseReceived = true;
                        this.notify();
                        continue;
                    }
                    case 401: {
                        // A group row: name from key 2 and id from key 1. A matched reply to 408
                        // inserts it and finishes the request. Other matched rows, for example
                        // during the roster download, are inserted only if no group of that name
                        // exists. Unmatched rows are always inserted.
                        final ChatMessage chatMessage = new ChatMessage(array[i].getString((short)2), array[i].getInteger((short)1), false, 0);
                        if (currentRequest != null && (array[i].id == currentRequest.id || array[i].id <= 0)) {
                            if (currentRequest != null && currentRequest.type == 408) {
                                MainCanvas.setScreen(10);
                                chatScreen.screenState = 0;
                                chatScreen.infoMenu.stopWaiting();
                                this.roster.insert(new Envelope(chatMessage), true);
                                this.responseReceived = true;
                                this.notify();
                            }
                            else {
                                if (this.roster.indexOfGroup(chatMessage.name) == -1) {
                                    this.roster.insert(new Envelope(chatMessage), false);
                                    continue;
                                }
                                continue;
                            }
                        }
                        else {
                            this.roster.insert(new Envelope(chatMessage), true);
                            continue;
                        }
                        break;
                    }
                    case 402: {
                        // Builds a contact record from numbered fields: 53 id, 54 group, 4 display
                        // name, 1 phone, 57/58 username and status, 59/60 MSN, 75/76 Yahoo. A
                        // missing network status is stored as 99.
                        final ChatScreen contact = new ChatScreen(null, 99, -1, 0);
                        int n = 0;
                        contact.addValue(53, new StringBuffer().append(array[i].getInteger((short)1)).toString());
                        if (array[i].getInteger((short)2) != null) {
                            contact.addValue(54, new StringBuffer().append(array[i].getInteger((short)2)).toString());
                        }
                        if (array[i].getString((short)3) != null) {
                            contact.addValue(4, array[i].getString((short)3));
                        }
                        if (array[i].getString((short)8) != null) {
                            contact.addValue(1, array[i].getString((short)8));
                        }
                        if (array[i].getString((short)12) != null) {
                            contact.addValue(57, array[i].getString((short)12));
                            contact.addValue(58, new StringBuffer().append(array[i].getByte((short)13).byteValue()).toString());
                            // Field 69 records the first account present, in the order username,
                            // MSN, Yahoo. The variable n blocks later ones, so a contact with MSN
                            // and Yahoo but no username gets msnNetwork.
                            contact.addValue(69, new StringBuffer().append(contact.usernameNetwork).toString());
                            n = 1;
                        }
                        if (array[i].getString((short)14) != null) {
                            contact.addValue(59, array[i].getString((short)14));
                            contact.addValue(60, new StringBuffer().append((array[i].getByte((short)15) != null) ? array[i].getByte((short)15).byteValue() : 99).toString());
                            if (n == 0) {
                                contact.addValue(69, new StringBuffer().append(contact.msnNetwork).toString());
                                n = 1;
                            }
                        }
                        if (array[i].getString((short)18) != null) {
                            contact.addValue(75, array[i].getString((short)18));
                            contact.addValue(76, new StringBuffer().append((array[i].getByte((short)19) != null) ? array[i].getByte((short)19).byteValue() : 99).toString());
                            if (n == 0) {
                                contact.addValue(69, new StringBuffer().append(contact.yahooNetwork).toString());
                            }
                        }
                        if (currentRequest != null && (array[i].id == currentRequest.id || array[i].id <= 0)) {
                            // A matched reply to an add (405), edit (407) or accept (413) finishes
                            // that request. An edit first removes the selected contact, and an
                            // accept pops the oldest pending request, before the new record is
                            // inserted.
                            if (currentRequest.type == 405 || currentRequest.type == 407 || currentRequest.type == 413) {
                                if (currentRequest.type == 407) {
                                    this.roster.remove(new Envelope(chatScreen.selectedContact));
                                }
                                if (currentRequest.type == 413) {
                                    synchronized (chatScreen.contactRequests) {
                                        chatScreen.contactRequests.removeElementAt(0);
                                    }
                                }
                                this.roster.insert(new Envelope(contact), true);
                                this.chatView.selectChat(-1);
                                chatScreen.infoMenu.stopWaiting();
                                chatScreen.screenState = 0;
                                this.responseReceived = true;
                                this.notify();
                                continue;
                            }
                        }
                        final int index;
                        // Any other contact row, from the roster download or an unsolicited
                        // update, replaces the existing entry with the same id, so repeated ids do
                        // not duplicate contacts.
                        if ((index = this.roster.findIndex(array[i].getInteger((short)1).intValue())) != -1) {
                            this.roster.remove(MessageQueue.getNode(index));
                        }
                        this.roster.insert(new Envelope(contact), false);
                        continue;
                    }
                    case 403: {
                        // End of the roster download. If the stored type is TCP but the session
                        // fell back to HTTP, the user is told about the switch. A stored type of
                        // -1 (none yet) saves the current type. Setting reconnectPending starts
                        // run's idle polling.
                        if (currentRequest != null && (array[i].id == currentRequest.id || array[i].id <= 0)) {
                            chatScreen.infoMenu.stopWaiting();
                            chatScreen.screenState = 0;
                            this.roster.selectFirst();
                            final int loadConnectionType;
                            if ((loadConnectionType = MainCanvas.loadConnectionType()) == Main.connectionTcp && Main.connectionType == Main.connectionHttp) {
                                chatScreen.openPanel("Koneksi kamu sekarang adalah HTTP menggantikan TCP.", 20, "Info", 0, MainCanvas.screenId, 20);
                            }
                            else {
                                chatScreen.continueAfterNotice(0);
                            }
                            if (loadConnectionType == -1) {
                                MainCanvas.saveConnectionType(Main.connectionType);
                            }
                            this.reconnectPending = true;
                            this.responseReceived = true;
                            this.notify();
                            continue;
                        }
                        continue;
                    }
                    case 404: {
                        // Unsolicited presence change for contact id key 1. Any missing status
                        // byte (keys 2, 3, 5) is passed as -1.
                        this.roster.updateStatus(array[i].getInteger((short)1).intValue(), (array[i].getByte((short)2) != null) ? array[i].getByte((short)2).byteValue() : -1, (array[i].getByte((short)3) != null) ? array[i].getByte((short)3).byteValue() : -1, (array[i].getByte((short)5) != null) ? array[i].getByte((short)5).byteValue() : -1);
                        continue;
                    }
                    case 412: {
                        synchronized (chatScreen.contactRequests) {
                            // Requests pile up in arrival order. Accept and reject confirmations
                            // remove index 0, so they are answered oldest first.
                            chatScreen.contactRequests.addElement(array[i].getString((short)1));
                        }
                        continue;
                    }
                    case 416: {
                        // Not matched by id: any 416 reply fills a blocked-users dialog (state
                        // 34), or shows an empty-list panel when it has no names.
                        chatScreen.infoMenu.stopWaiting();
                        chatScreen.currentMenu = new DialogScreen(chatScreen, 34, "User diblok.", 29);
                        int indexOf;
                        // Blocked users arrive as a ';'-terminated list.
                        for (int k = 0; array[i].getString((short)2) != null && k < array[i].getString((short)2).length(); k = indexOf + 1) {
                            // Each name runs up to the next ';', so "ann;bob;" yields "ann" and
                            // "bob". A final name without ';' makes indexOf return -1 and
                            // substring throw. run catches that and calls onConnectionLost.
                            indexOf = array[i].getString((short)2).indexOf(";", k);
                            chatScreen.currentMenu.addItem(-1, array[i].getString((short)2).substring(k, indexOf), (byte)1, null, -1);
                        }
                        if (chatScreen.currentMenu.getItemCount() == 0) {
                            chatScreen.openPanel("List blok kamu kosong.", MainCanvas.inputAction, "Kesalahan", 3, MainCanvas.screenId, 21);
                        }
                        else {
                            chatScreen.screenState = 34;
                        }
                        this.responseReceived = true;
                        this.notify();
                        continue;
                    }
                    case 500: {
                        // Chat types 2 and 3 are room or group messages, shown by the room in key
                        // 4 with the sender from key 2. Other types are shown by contact id key 5,
                        // or -1 when that key is absent.
                        if (array[i].getByte((short)3).byteValue() == 3 || array[i].getByte((short)3).byteValue() == 2) {
                            this.chatView.showMessage(1, -1, array[i].getString((short)8), array[i].getByte((short)1).byteValue(), null, array[i].getString((short)2), array[i].getByte((short)3).byteValue(), array[i].getString((short)4));
                            continue;
                        }
                        this.chatView.showMessage(1, (array[i].getInteger((short)5) != null) ? array[i].getInteger((short)5).intValue() : -1, array[i].getString((short)8), array[i].getByte((short)1).byteValue(), array[i].getString((short)2), array[i].getString((short)2), array[i].getByte((short)3).byteValue(), null);
                        continue;
                    }
                    case 5: {
                        // Kept in MainCanvas for later display; no request is completed by it.
                        MainCanvas.pendingAlert = array[i].getString((short)2);
                        continue;
                    }
                    case 701: {
                        // With a history filter (key 3 of a 700 request) the rows are kept in
                        // chatScreen.rooms for 702 to build the menu. Otherwise each row is added
                        // at once, and a room menu (type 7) is created if none is open. The label
                        // is "(key4/key3)", e.g. 5 and 20 give "(5/20)".
                        if (currentRequest != null && (array[i].id == currentRequest.id || array[i].id <= 0)) {
                            if (currentRequest.type == 700 && currentRequest.getString((short)3) != null) {
                                chatScreen.rooms.addElement(array[i]);
                            }
                            else {
                                if (chatScreen.currentMenu == null || chatScreen.currentMenu.type != 7) {
                                    chatScreen.currentMenu = new DialogScreen(chatScreen, 7, "Room Chat", 0);
                                }
                                chatScreen.currentMenu.addItem(2, array[i].getString((short)1), (byte)1, new StringBuffer("(").append(array[i].getInteger((short)4)).append("/").append(array[i].getInteger((short)3)).append(")").toString(), -1);
                                continue;
                            }
                            continue;
                        }
                        continue;
                    }
                    case 702: {
                        if (currentRequest != null && (array[i].id == currentRequest.id || array[i].id <= 0)) {
                            // End of a room listing. The history branch builds the whole menu from
                            // the collected rows plus a separator and three action rows, with ids
                            // 1 to 3.
                            chatScreen.infoMenu.stopWaiting();
                            if (currentRequest.type == 700 && currentRequest.getString((short)3) != null) {
                                chatScreen.currentMenu = new DialogScreen(chatScreen, 7, "Room Chat", 10);
                                for (int k = 0; k < chatScreen.rooms.size(); ++k) {
                                    final Packet room = (Packet)chatScreen.rooms.elementAt(k);
                                    chatScreen.currentMenu.addItem(2, room.getString((short)1), (byte)1, new StringBuffer("(").append(room.getInteger((short)4)).append("/").append(room.getInteger((short)3)).append(")").toString(), -1);
                                }
                                chatScreen.currentMenu.addItem(-1, null, (byte)1, null, -1);
                                chatScreen.currentMenu.addItem(-1, "Room Selanjutnya", (byte)1, null, 1);
                                chatScreen.currentMenu.addItem(-1, "Cari", (byte)1, null, 2);
                                chatScreen.currentMenu.addItem(-1, "Buat Room", (byte)1, null, 3);
                            }
                            else {
                                // An empty listing shows an error and returns at once. That skips
                                // any packets left in the batch and the repaint at the end, which
                                // is why it repaints itself.
                                if (chatScreen.currentMenu == null || chatScreen.currentMenu.getItemCount() == 0) {
                                    chatScreen.openPanel("Room chat tdk ditemukan.", MainCanvas.inputAction, "Kesalahan", 7, MainCanvas.screenId, 21);
                                    chatScreen.repaint();
                                    this.responseReceived = true;
                                    this.notify();
                                    return;
                                }
                                // Byte key 1 is the page count. roomPage 2 of 5 gives the title
                                // "Room Chat (2/5)". A separator appears when another page exists
                                // on either side, "next" only below the last page and "previous"
                                // only above page 1.
                                chatScreen.currentMenu.title = new StringBuffer("Room Chat (").append(chatScreen.roomPage).append("/").append(array[i].getByte((short)1).byteValue()).append(")").toString();
                                if (chatScreen.roomPage < array[i].getByte((short)1).byteValue() || chatScreen.roomPage > 1) {
                                    chatScreen.currentMenu.addItem(-1, null, (byte)1, null, -1);
                                }
                                if (chatScreen.roomPage < array[i].getByte((short)1).byteValue()) {
                                    chatScreen.currentMenu.addItem(-1, "Selanjutnya", (byte)1, null, 4);
                                }
                                if (chatScreen.roomPage > 1) {
                                    chatScreen.currentMenu.addItem(-1, "Sebelumnya", (byte)((chatScreen.roomPage == 1) ? 2 : 1), null, 5);
                                }
                            }
                            MainCanvas.setScreen(10);
                            chatScreen.screenState = 7;
                            // An optional note in key 2 is shown as an info panel over the room
                            // menu (state 7).
                            if (array[i].getString((short)2) != null) {
                                chatScreen.openPanel(array[i].getString((short)2), 43, "Info", chatScreen.screenState, MainCanvas.screenId, 20);
                            }
                            this.responseReceived = true;
                            this.notify();
                        }
                        continue;
                    }
                    case 6: {
                        if (currentRequest != null && (array[i].id == currentRequest.id || array[i].id <= 0)) {
                            chatScreen.infoMenu.stopWaiting();
                            // The topic sent in key 1 of the help request picks the form title and
                            // screen. MainCanvas.screenId is assigned directly here, not through
                            // setScreen. Unlisted topics leave requestPanel unchanged.
                            if (currentRequest.getInteger((short)1).intValue() == 1) {
                                chatScreen.requestPanel = new FormScreen(chatScreen, "Tolong Cari Room", 35, array[i].getString((short)1));
                                MainCanvas.screenId = 35;
                            }
                            else if (currentRequest.getInteger((short)1).intValue() == 2) {
                                chatScreen.requestPanel = new FormScreen(chatScreen, "Help Buat Room?", 12, array[i].getString((short)1));
                                MainCanvas.screenId = 12;
                            }
                            else if (currentRequest.getInteger((short)1).intValue() == 3) {
                                chatScreen.requestPanel = new FormScreen(chatScreen, "Credit Card Help?", 26, array[i].getString((short)1));
                                MainCanvas.screenId = 26;
                            }
                            else if (currentRequest.getInteger((short)1).intValue() == 4) {
                                chatScreen.requestPanel = new FormScreen(chatScreen, "Make Call Help?", 18, array[i].getString((short)1));
                                MainCanvas.screenId = 18;
                            }
                            else if (currentRequest.getInteger((short)1).intValue() == 5) {
                                chatScreen.requestPanel = new FormScreen(chatScreen, "Registration Help?", 32, array[i].getString((short)1));
                                MainCanvas.screenId = 32;
                            }
                            else if (currentRequest.getInteger((short)1).intValue() == 6) {
                                chatScreen.requestPanel = new FormScreen(chatScreen, "Voucher/Prepaid Card Help?", 28, array[i].getString((short)1));
                                MainCanvas.screenId = 28;
                            }
                            else if (currentRequest.getInteger((short)1).intValue() == 16) {
                                chatScreen.requestPanel = new FormScreen(chatScreen, "Send Money Help?", 37, array[i].getString((short)1));
                                MainCanvas.screenId = 37;
                            }
                            else if (currentRequest.getInteger((short)1).intValue() == 17) {
                                chatScreen.requestPanel = new FormScreen(chatScreen, "Transfer credit Help?", 39, array[i].getString((short)1));
                                MainCanvas.screenId = 39;
                            }
                            chatScreen.screenState = 0;
                            this.responseReceived = true;
                            this.notify();
                            continue;
                        }
                        continue;
                    }
                    case 708:
                    case 755: {
                        chatScreen.infoMenu.stopWaiting();
                        int k = 0;
                        // The pending inputAction (39–42) selects the dialog: kick, user list,
                        // private chat or add-to-contacts. It also sets the matching screenState,
                        // which the steps below test.
                        if (MainCanvas.inputAction == 39) {
                            chatScreen.currentMenu = new DialogScreen(chatScreen, 30, "Tendang User", 0);
                            chatScreen.screenState = 30;
                        }
                        else if (MainCanvas.inputAction == 40) {
                            chatScreen.currentMenu = new DialogScreen(chatScreen, 33, "Daftar User", 0);
                            chatScreen.screenState = 33;
                        }
                        else if (MainCanvas.inputAction == 41) {
                            chatScreen.currentMenu = new DialogScreen(chatScreen, 31, "Chat Privat", 0);
                            chatScreen.screenState = 31;
                        }
                        else if (MainCanvas.inputAction == 42) {
                            chatScreen.currentMenu = new DialogScreen(chatScreen, 35, "Tambah ke List Kontak", 0);
                            chatScreen.screenState = 35;
                        }
                        while (array[i].getString((short)2) != null && k < array[i].getString((short)2).length()) {
                            final int indexOf = array[i].getString((short)2).indexOf(";", k);
                            // The user's own name is listed everywhere except the add-to-contacts
                            // list (state 35). Names are ';'-terminated, as in the 416 list.
                            if (array[i].getString((short)2).substring(k, indexOf).equals(loginCredentials[0])) {
                                if (chatScreen.screenState != 35) {
                                    chatScreen.currentMenu.addItem(-1, array[i].getString((short)2).substring(k, indexOf), (byte)1, null, -1);
                                }
                            }
                            else {
                                chatScreen.currentMenu.addItem(-1, array[i].getString((short)2).substring(k, indexOf), (byte)1, null, -1);
                            }
                            k = indexOf + 1;
                        }
                        // An add-to-contacts list with at most one item reports an empty room. A
                        // private-chat list (state 31) gains a username input row and a second
                        // input row.
                        if (chatScreen.screenState == 35 && chatScreen.currentMenu.getItemCount() <= 1) {
                            chatScreen.openPanel("Room chat kosong.", MainCanvas.inputAction, "Kesalahan", 0, MainCanvas.screenId, 21);
                        }
                        else if (chatScreen.screenState == 31) {
                            chatScreen.currentMenu.addInputRow(-1, 0, "Masukan Username", (byte)1);
                            chatScreen.currentMenu.addInputRow(-1, 1, null, (byte)1);
                        }
                        this.responseReceived = true;
                        this.notify();
                        continue;
                    }
                    case 750: {
                        // Only a reply to this client's own 751 request completes it and opens the
                        // chat without the second argument. Any other 750 opens the chat with the
                        // key 2 value.
                        if (currentRequest != null && currentRequest.type == 751 && (array[i].id == currentRequest.id || array[i].id <= 0)) {
                            chatScreen.infoMenu.stopWaiting();
                            this.chatView.openGroupChat(array[i].getString((short)1), null);
                            this.responseReceived = true;
                            this.notify();
                        }
                        else {
                            this.chatView.openGroupChat(array[i].getString((short)1), array[i].getString((short)2));
                        }
                        chatScreen.screenState = 0;
                        continue;
                    }
                    case 902: {
                        if (currentRequest != null && (array[i].id == currentRequest.id || array[i].id <= 0)) {
                            chatScreen.infoMenu.stopWaiting();
                            // The balance text in key 1 is kept in MainCanvas.statusText and shown
                            // on screen 20.
                            MainCanvas.statusText = array[i].getString((short)1);
                            chatScreen.currentPanel = new FormScreen(chatScreen, "Saldoku", 20, array[i].getString((short)1));
                            MainCanvas.setScreen(20);
                            chatScreen.screenState = 0;
                            this.responseReceived = true;
                            this.notify();
                            continue;
                        }
                        continue;
                    }
                    case 906: {
                        if (currentRequest != null && (array[i].id == currentRequest.id || array[i].id <= 0)) {
                            chatScreen.infoMenu.stopWaiting();
                            // The whole reply is stored as imDetails, which sendProfileRequest
                            // later sends back field by field. The form is pre-filled only when
                            // both account fields exist for the chosen network: 15/16 for MSN,
                            // 18/19 for Yahoo.
                            chatScreen.imDetails = array[i];
                            if (chatScreen.imNetwork == 1) {
                                if (array[i].getString((short)15) != null && array[i].getString((short)16) != null) {
                                    chatScreen.currentPanel = new FormScreen(chatScreen, "Atur MSN", 22, "MSN");
                                    chatScreen.currentPanel.setCredentials(array[i].getString((short)15), array[i].getString((short)16));
                                }
                            }
                            else if (chatScreen.imNetwork == 2 && array[i].getString((short)18) != null && array[i].getString((short)19) != null) {
                                chatScreen.currentPanel = new FormScreen(chatScreen, "Atur Yahoo!", 22, "Yahoo!");
                                chatScreen.currentPanel.setCredentials(array[i].getString((short)18), array[i].getString((short)19));
                            }
                            MainCanvas.setScreen(22);
                            chatScreen.screenState = 0;
                            this.responseReceived = true;
                            this.notify();
                        }
                        continue;
                    }
                }
            }
        }
        else if (currentRequest != null) {
            // A null array while a request is in flight means the exchange returned nothing, and a
            // connection error is shown. During an HTTP idle poll currentRequest is null, so
            // nothing is shown.
            chatScreen.infoMenu.stopWaiting();
            chatScreen.openPanel("Kesalahan Koneksi. SIlahkan kunjungi http://wap.messenger.example untuk memecahkan masalah yg tdk diketahui.", MainCanvas.inputAction, "Kesalahan", chatScreen.infoMenu.parentState, MainCanvas.screenId, 21);
        }
        // Reached after every batch except the empty room listing, which repaints and returns
        // early.
        chatScreen.repaint();
    }

    public final void onConnectionLost(final String detail) {
        // The detail text, usually an exception's toString, is appended to the message. The panel
        // is always shown, but the connection is torn down and the stored type reloaded only while
        // logged in. Before login the connection is left for the next attempt.
        chatScreen.openPanel(new StringBuffer("Pemutusan koneksi tak terduga. Silahkan sambung ulang.").append(detail).toString(), MainCanvas.inputAction, "Kesalahan", -1, MainCanvas.screenId, 21);
        if (this.loggedIn) {
            if (this.connection != null) {
                this.connection.disconnect();
                this.connection = null;
                Main.connectionType = MainCanvas.loadConnectionType();
            }
            this.loggedIn = false;
        }
        chatScreen.repaint();
    }

    public final void run() {
        // Starts at 0, and reconnectPending starts false, so no idle poll runs until reply 403
        // enables polling.
        long lastExchange = 0L;
        // Ids come from requestCount % 32767 + 1: counts 0 to 32766 give ids 1 to 32767. After
        // this short wraps to -32768 the result is 0. Replies with id 0 or less are still matched.
        short requestCount = 0;
        while (true) {
            // The queue lock is held only while choosing the next request. It is released before
            // connecting and exchanging, so the send methods never block on the network.
            synchronized (this.pendingPackets) {
                if (this.pendingPackets.isEmpty()) {
                    // When idle, poll the server after 5 s (HTTP) or 60 s (TCP) without traffic.
                    if (this.reconnectPending && System.currentTimeMillis() - lastExchange > ((Main.connectionType == Main.connectionHttp) ? 5000 : 60000)) {
                        if (Main.connectionType == Main.connectionHttp) {
                            this.currentRequest = null;
                        }
                        else if (Main.connectionType == Main.connectionTcp) {
                            (this.currentRequest = new Packet((short)2)).id = (short)(requestCount % 32767 + 1);
                        }
                    }
                    else {
                        try {
                            // A one-second timeout re-checks the polling condition even when
                            // nothing is queued. The notify in enqueueRequest cuts the wait short.
                            this.pendingPackets.wait(1000L);
                        }
                        catch (Exception ex5) {}
                        continue;
                    }
                }
                else {
                    this.currentRequest = (Packet)this.pendingPackets.firstElement();
                    // The id is given when the request is taken, so a retry is never sent with an
                    // old id.
                    this.currentRequest.id = (short)(requestCount % 32767 + 1);
                    this.pendingPackets.removeElementAt(0);
                }
            }
            // Cleared before the exchange, so only a handler running for this request can mark it
            // answered.
            this.responseReceived = false;
            Packet[] array = null;
            try {
                // A failed connect becomes an exception. The catch below turns its message into an
                // error packet for processPackets.
                if (!this.ensureConnected()) {
                    throw new Exception("Kesalahan Koneksi. Silahkan kunjungi http://wap.messenger.example untuk memecahkan masalah ini.");
                }
                // The monitor is held from the exchange through the reply handling. A
                // processPackets call from another thread can run only while this thread is in
                // wait, which releases the monitor.
                synchronized (this) {
                    array = this.connection.exchange(this.currentRequest);
                    lastExchange = System.currentTimeMillis();
                    if (Main.connectionType == Main.connectionTcp && array == null) {
                        // TCP answers arrive asynchronously; wait for them before reporting a lost connection.
                        try {
                            // The roster fetch (type 400) gets 90 s because its replies can take
                            // longer; every other request gets 60 s.
                            if (this.currentRequest.type == 400) {
                                this.wait(90000L);
                            }
                            else {
                                this.wait(60000L);
                            }
                        }
                        catch (Exception ex) {}
                        // Still unanswered after the wait, so a 301 is synthesized with the
                        // request type appended, e.g. "…400" for a roster fetch. This runs the
                        // same disconnect handling as a server-sent 301.
                        if (!this.responseReceived) {
                            final Packet lost;
                            (lost = new Packet((short)301)).addNotice(new Notice((short)1, new StringBuffer("Koneksi ke server terputus. Silahkan sambung ulang.").append(this.currentRequest.type).toString()));
                            try {
                                this.processPackets(new Packet[]{lost});
                            }
                            catch (Exception ex2) {
                                this.onConnectionLost(ex2.toString());
                            }
                        }
                    }
                    else {
                        try {
                            // HTTP replies, and TCP exchanges that returned packets directly, are
                            // handled here in the run thread.
                            this.processPackets(array);
                        }
                        catch (Exception ex3) {
                            this.onConnectionLost(ex3.toString());
                        }
                    }
                }
            }
            catch (Exception ex4) {
                // Connect and exchange failures become an error packet (type 0) with the message
                // in key 2. They are then shown exactly like a server error for the in-flight
                // request, and dropped when nothing is in flight.
                final Packet error;
                (error = new Packet((short)0)).addNotice(new Notice((short)2, ex4.getMessage()));
                try {
                    this.processPackets(new Packet[]{error});
                }
                catch (Exception ex6) {
                    this.onConnectionLost(ex4.toString());
                }
            }
            // Incremented on every pass that reaches an exchange, idle polls included. Consecutive
            // requests therefore may not get consecutive ids.
            ++requestCount;
        }
    }
}
