/*
 * Drives the app's chat features end to end through the UI harness, with Peer connections acting
 * as bob and carol on the gateway. The tests run in name order and share one logged-in session, so
 * each one starts from the screens and open chats that the previous one left. For example,
 * c_groupChat ends with one chat still open, and d_block and e_failedSend reach it with RIGHT. The
 * helpers build packets for the Peers, read the Peers' pushes, read chat rows through reflection,
 * and move through menus by label and key.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChatTest extends AppHarness {
	/**
	 * Static because the fixtures are made once in start and reused by every test in order; carol
	 * is created in c_groupChat.
	 */
	static Peer bob, carol;

	@BeforeClass public static void start() throws Exception {
		// The order matters: bob is logged in before alice, so the roster alice receives already
		// shows him online.
		startAll();
		bob = new Peer("bob", "bob123");
		loginTcp("alice", "alice123");
		reachRoster();
	}

	/**
	 * kv alternates Integer keys and values, so an odd length fails with an index error on the
	 * last key. String values become string notices and Integer values become byte notices through
	 * byteValue, so any value above 127 wraps. For example, pk(703, 1, "Jakarta") gives a type-703
	 * packet with one string notice under key 1.
	 */
	static Packet pk(int type, Object... kv) {
		Packet p = new Packet((short) type);
		for (int i = 0; i < kv.length; i += 2) {
			short k = (short) (int) (Integer) kv[i];
			Object v = kv[i + 1];
			p.addNotice(v instanceof String ? new Notice(k, (String) v) : new Notice(k, ((Integer) v).byteValue()));
		}
		return p;
	}

	/** A 500 from a Peer: chat type 1 private, 2 group chat, 3 room. */
	static Packet msg(String from, int type, String to, String text) {
		// Key 2 carries the sender, key 4 the peer or room, and key 8 the text; the tests read
		// these same keys back from alice's outgoing messages.
		return pk(500, 1, 1, 2, from, 3, type, 4, to, 8, text);
	}

	/** Reads the Peer's 500 pushes until one holds this text. */
	static Packet push(Peer p, String text) throws IOException {
		Packet r;
		// Any 500 push whose key-8 text does not contain the wanted text is read and discarded.
		// String.valueOf turns a missing text into "null" so the check cannot throw.
		do r = p.await(500); while (!String.valueOf(r.getString((short) 8)).contains(text));
		return r;
	}

	/**
	 * The chat view's current tab; this is only meaningful while currentIndex points at an open
	 * chat, not the -1 seen after closing.
	 */
	static ChatRoom chat() { return canvas.chatView.getChat(canvas.chatView.currentIndex); }

	static Vector rows(ChatRoom c) { return (Vector) field(c, "rows"); }

	static String lines(ChatRoom c) {
		StringBuffer b = new StringBuffer();
		// Iterates under the room's monitor. Each row's first character is dropped because it is a
		// marker rather than text; e_failedSend checks that marker on an error row.
		synchronized (c) { for (Object r : rows(c)) b.append(((String) r).substring(1)).append(' '); }
		return b.toString();
	}

	/**
	 * Also requires screen 6 with state 0, so a line counts as shown only when the chat view is on
	 * top and no dialog covers it.
	 */
	static void waitLine(String text) { waitFor(() -> MainCanvas.screenId == 6 && canvas.screenState == 0 && lines(chat()).contains(text), "chat line " + text); }

	static void mainMenu() {
		// Key 1 first moves the roster selection to node 0, so the menu opened next is the same
		// one whatever was selected.
		numberKey(Canvas.KEY_NUM1);
		command("menuCommand");
		assertEquals(10, canvas.screenState);
	}

	static ChatScreen contact(String user) {
		MessageQueue q = (MessageQueue) field("roster");
		// Only nodes of type 1 carry a contact. A match on username or msnName lets MSN contacts
		// be found by their MSN address; null means no such contact.
		for (int i = 0; i < q.nodeCount; i++)
			if (MessageQueue.getNode(i).getType() == 1 && (user.equals(MessageQueue.getNode(i).getContact().username)
					|| user.equals(MessageQueue.getNode(i).getContact().msnName))) return MessageQueue.getNode(i).getContact();
		return null;
	}

	static void contactMenu(String user, String entry) {
		numberKey(Canvas.KEY_NUM1);
		// Starts from node 0 and steps down at most nine times, so the contact must be within the
		// first ten nodes; otherwise the menu opens on whatever is selected.
		for (int i = 0; i < 9 && MessageQueue.getNode(MessageQueue.getSelectedIndex()).getContact() != contact(user); i++) key(Canvas.DOWN);
		command("menuCommand");
		choose(entry);
	}

	static void openChat(String user) {
		contactMenu(user, "Chat");
		waitScreen(6);
		assertEquals(user, chat().getUsername());
	}

	static void chatMenu(String entry, int state) {
		command("menuCommand");
		choose(entry);
		waitState(state);
	}

	static String labels() {
		StringBuffer b = new StringBuffer();
		// Each label is followed by a comma, and separator rows print as "null", so a two-entry
		// list reads "alice,bob,".
		for (int i = 0; i < menu().getItemCount(); i++) b.append(menu().getLabel(i)).append(',');
		return b.toString();
	}

	// chat with a contact: send, receive, unread tab, close
	@Test public void a_chat() throws Exception {
		openChat("bob");
		assertEquals(1, chat().chatType);
		assertEquals(1, chat().network);
		command("writeCommand");
		type("halo bob", "sendCommand");
		Packet in = push(bob, "halo bob");
		assertEquals("alice", in.getString((short) 2));
		waitLine("alice: halo bob");
		bob.request(msg("bob", 1, "alice", "hai alice"), 1);
		waitLine("bob: hai alice");
		ChatRoom c = chat();
		key(Canvas.LEFT);
		waitScreen(10);
		bob.request(msg("bob", 1, "alice", "lagi"), 1);
		// LEFT first moved to the roster, so the message arrives while the chat is not shown; that
		// is the case in which the tab must be flagged unread and blink.
		waitFor(() -> c.unread && canvas.blinkActive, "the unread tab");
		key(Canvas.RIGHT);
		waitLine("bob: lagi");
		assertFalse(c.unread);
		chatMenu("Tutup Chat", 0);
		assertEquals(10, MainCanvas.screenId);
		// After the only chat is closed, the view shows the roster and currentIndex drops to -1.
		assertEquals(-1, canvas.chatView.currentIndex);
		// an MSN contact is online while alice is signed in to MSN: Chat opens an MSN chat (network 4)
		mainMenu();
		choose("Tambah Kontak");
		press("MSN");
		type("bob@msn", "nextCommand");
		waitFor(() -> contact("bob@msn") != null && canvas.screenState == 0, "the MSN contact");
		imMenu();
		choose("Add/Edit IM");
		waitScreen(22);
		fill("Username", "alice@msn");
		fill("Password", "rahasia");
		press("Simpan");
		waitState(24);
		choose("Sign In");
		// Signing in to MSN is what turns bob@msn online, and only then does Chat open a network-4
		// chat.
		waitFor(() -> contact("bob@msn").msnStatus == 1 && canvas.screenState == 0, "bob@msn online");
		contactMenu("bob@msn", "Chat");
		waitScreen(6);
		assertEquals(4, chat().network);
		command("writeCommand");
		type("halo msn", "sendCommand");
		waitLine("alice: halo msn");
		ChatRoom msn = chat();
		key(Canvas.LEFT);
		imMenu();
		choose("Sign Out");
		waitState(24);
		waitFor(() -> contact("bob@msn").msnStatus == 99, "bob@msn offline");
		// The row texts are passed as the assertion message, so any error line that signing out
		// wrote into the open MSN chat is shown on failure.
		assertFalse(lines(msn), lines(msn).contains("Kesalahan"));
		// Three backs unwind the menus that imMenu opened, returning to the roster before RIGHT
		// reopens the MSN chat.
		for (int i = 0; i < 3; i++) command("backCommand"); // IM menu, IM list, main menu
		key(Canvas.RIGHT);
		chatMenu("Tutup Chat", 0);
	}

	static void imMenu() {
		mainMenu();
		choose("IM Lainnya");
		choose("MSN");
		assertEquals(24, canvas.screenState);
	}

	// room list, paging, search and help, join, messages, users, private chat, kick, leave; list with history, create
	@Test public void b_rooms() throws Exception {
		mainMenu();
		choose("Gabung Room Chat");
		waitState(7);
		// The first page lists five rooms, then a null separator, then the paging, search and
		// create entries.
		assertTrue(labels(), labels().startsWith("Lobby,Jakarta,Bandung,Surabaya,Medan,null,Room Selanjutnya,Cari,Buat Room"));
		roomList("Room Selanjutnya", "Room Chat (1/3)");
		roomList("Selanjutnya", "Room Chat (2/3)");
		assertTrue(labels(), labels().startsWith("Musik,Film,Bola,Game,Kuliner,null,Selanjutnya,Sebelumnya"));
		roomList("Sebelumnya", "Room Chat (1/3)");
		assertEquals("Lobby", menu().getLabel(0));
		command("backCommand");
		choose("Cari");
		waitScreen(34);
		press("Help?");
		waitScreen(35);
		assertEquals("Tolong Cari Room", panel().title);
		command("closeCommand");
		waitScreen(34);
		fill("Nama Room", "ja");
		press("Cari");
		waitState(7);
		assertEquals("Jakarta,", labels());
		choose("Jakarta");
		waitLine("alice masuk ke room Jakarta.");
		assertEquals(3, chat().chatType);
		assertEquals("Jakarta", chat().roomId);
		// Bob joins the same room through a 703 packet, so alice sees a join line and later the
		// kick has a target.
		bob.request(pk(703, 1, "Jakarta"), 1);
		waitLine("bob masuk ke room Jakarta.");
		command("writeCommand");
		type("halo room", "sendCommand");
		// Key 4 of the pushed message names the room, which confirms that the text was sent to
		// Jakarta and not to a user.
		assertEquals("Jakarta", push(bob, "halo room").getString((short) 4));
		bob.request(msg("bob", 3, "Jakarta", "hai room"), 1);
		waitLine("bob: hai room");
		chatMenu("List Users", 33);
		assertEquals("alice,bob,", labels());
		command("backCommand");
		choose("Chat Privat");
		waitState(31);
		// The private-chat picker offers a free-text entry, a separator, and then the room's
		// members.
		assertEquals("Masukan Username,null,alice,bob,", labels());
		choose("bob");
		waitScreen(6);
		assertEquals("bob", chat().getUsername());
		chatMenu("Tutup Chat", 0);
		// Closing the private chat leaves the room chat as the remaining tab, which RIGHT brings
		// back.
		key(Canvas.RIGHT);
		waitScreen(6);
		chatMenu("Tendang User", 30);
		choose("bob");
		// Bob must receive the kick notice too; push blocks until it arrives.
		push(bob, "bob ditendang dari room oleh alice.");
		waitLine("bob ditendang dari room oleh alice.");
		chatMenu("Tinggalkan Room", 0);
		assertEquals(10, MainCanvas.screenId);
		assertEquals(0, ((Vector) field(canvas.chatView, "chats")).size());
		mainMenu();
		choose("Gabung Room Chat");
		waitState(7);
		// The room just left now heads the listing, before the fixed rooms.
		assertEquals("Jakarta", menu().getLabel(0));
		choose("Buat Room");
		waitScreen(11);
		press("Help?");
		waitScreen(12);
		command("closeCommand");
		waitScreen(11);
		fill("Nama room baru", "Ruang1");
		press("Buat");
		waitLine("alice masuk ke room Ruang1.");
		assertEquals("Ruang1", chat().roomId);
		chatMenu("Tinggalkan Room", 0);
		assertEquals(10, MainCanvas.screenId);
	}

	static void roomList(String entry, String title) {
		choose(entry);
		waitState(7);
		assertEquals(title, menu().title);
	}

	// group chat from a private chat (751), messages, add a member as contact (754), invite again (752), close (753)
	@Test public void c_groupChat() throws Exception {
		carol = new Peer("carol", "carol123");
		waitFor(() -> contact("carol").isOnline(), "carol online");
		openChat("bob");
		chatMenu("Ajak User", 32);
		choose("carol");
		// The invite turns the current chat into a group chat with a new room id, so the test
		// waits for chat type 2 rather than for a screen change.
		waitFor(() -> MainCanvas.screenId == 6 && canvas.screenState == 0 && chat().chatType == 2, "the group chat");
		String id = chat().roomId;
		Packet inv = carol.await(750);
		assertEquals(id, inv.getString((short) 1));
		assertEquals("alice", inv.getString((short) 2));
		// Bob, already in the private chat, is also told of the group with the same id.
		assertEquals(id, bob.await(750).getString((short) 1));
		command("writeCommand");
		type("halo grup", "sendCommand");
		assertEquals(id, push(carol, "halo grup").getString((short) 4));
		carol.request(msg("carol", 2, id, "hai grup"), 1);
		waitLine("carol: hai grup");
		chatMenu("Tambah ke Daftar Kontak", 35);
		// Both members are listed even though bob is already a contact; choosing him opens the
		// add-contact form prefilled with his name.
		assertEquals("bob,carol,", labels());
		choose("bob");
		waitScreen(4);
		assertEquals("bob", panel().getText(0));
		command("backCommand");
		waitScreen(6);
		// carol, once off alice's list, is added from the chat into Keluarga: the roster shows her there
		key(Canvas.LEFT);
		key(Canvas.LEFT);
		contactMenu("carol", "Hapus Kontak");
		command("nextCommand");
		waitFor(() -> contact("carol") == null, "carol removed");
		// From the roster, LEFT brings back the group chat, whose menu is used next.
		key(Canvas.LEFT);
		chatMenu("Tambah ke Daftar Kontak", 35);
		choose("carol");
		waitScreen(4);
		press("Tambah");
		waitState(8);
		// DOWN in the group picker selects the second group, Keluarga, as the assertion on the
		// group header below checks.
		key(Canvas.DOWN);
		command("finishCommand");
		waitFor(() -> contact("carol") != null && canvas.screenState == 0, "carol added");
		assertEquals(10, MainCanvas.screenId);
		assertEquals(-1, canvas.chatView.currentIndex);
		int i = MessageQueue.getSelectedIndex();
		assertSame(contact("carol"), MessageQueue.getNode(i).getContact());
		while (MessageQueue.getNode(i).getType() != 0) i--;
		assertEquals("Keluarga", MessageQueue.getNode(i).getGroup().name);
		key(Canvas.LEFT);
		// Carol leaves by sending 753 with the room id under key 1.
		carol.request(pk(753, 1, id), 1);
		waitLine("carol keluar dari group chat.");
		chatMenu("Ajak User", 32);
		choose("carol");
		waitState(0);
		assertEquals(id, carol.await(750).getString((short) 1));
		// Re-inviting carol makes the app notify bob, the remaining member, of the invite.
		push(bob, "carol diajak oleh alice.");
		chatMenu("Tutup Chat", 0);
		assertEquals(10, MainCanvas.screenId);
		push(carol, "alice keluar dari group chat.");
		// Only bob's private chat from the start of this test is left; d_block opens it with
		// RIGHT.
		assertEquals(1, ((Vector) field(canvas.chatView, "chats")).size());
	}

	// block from a chat (417), blocked list (415/416), unblock
	@Test public void d_block() throws Exception {
		key(Canvas.RIGHT);
		waitScreen(6);
		ChatRoom c = chat();
		chatMenu("Block User", 22);
		command("nextCommand");
		waitState(0);
		// The second argument is the expected reply type: 0 here instead of the usual 1, and that
		// error reply carries the refusal text under key 2.
		assertEquals("Pesan ke alice tidak bisa dikirim.", bob.request(msg("bob", 1, "alice", "diblok"), 0).getString((short) 2));
		key(Canvas.LEFT);
		mainMenu();
		choose("Pengaturan");
		choose("Blocked Users");
		waitState(34);
		assertEquals("bob,", labels());
		command("unblockCommand");
		waitState(0);
		bob.request(msg("bob", 1, "alice", "bebas"), 1);
		// The earlier room c is checked directly because the screen is now on the roster and not
		// on that chat.
		waitFor(() -> lines(c).contains("bob: bebas"), "the message after unblock");
	}

	// a failed send shows its error in the chat
	@Test public void e_failedSend() throws Exception {
		key(Canvas.RIGHT);
		waitScreen(6);
		// Dropping bob's session at the gateway makes alice's next send fail on the server side.
		gateway.disconnect("bob");
		command("writeCommand");
		type("masih di sana?", "sendCommand");
		waitLine("Kesalahan: bob tidak online.");
		// The error row is marked with "2" as its first character, which lines drops.
		assertTrue(((String) rows(chat()).lastElement()).startsWith("2"));
	}

	// a new room listing, after a room joined from page 2, starts at page 1
	@Test public void f_newListingStartsAtPage1() throws Exception {
		key(Canvas.LEFT);
		waitScreen(10);
		// The second pass is what tests the rule: after a room is joined from page 2, a new
		// listing must again show page 1, which roomList checks by its title.
		for (int i = 0; i < 2; i++) {
			mainMenu();
			choose("Gabung Room Chat");
			waitState(7);
			roomList("Room Selanjutnya", "Room Chat (1/3)");
			roomList("Selanjutnya", "Room Chat (2/3)");
			choose("Bola");
			waitLine("alice masuk ke room Bola.");
			chatMenu("Tinggalkan Room", 0);
		}
	}
}
