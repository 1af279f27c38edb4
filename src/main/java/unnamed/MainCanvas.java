/*
 * Drives the whole visible side of a chat client from one MIDP canvas. screenId picks the
 * full-screen view: the roster (10), a chat (6), or a form or text panel. screenState picks the
 * dialog drawn over that view, and getCurrentMenu turns it into the dialog to draw and navigate.
 * Soft keys and key presses reach commandAction, which changes these two values, opens a TextBox,
 * or hands a request to the shared ServerConnectionThread; paint rebuilds the panel and soft keys
 * from them on every repaint. The static inputAction records what a pending text box or
 * confirmation belongs to, settings persist in RMS record stores, and a second thread toggles
 * blinkOn for the header.
 */
package unnamed;

import com.projectgoth.Roshan.Main;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Serves as its own CommandListener, both for the canvas and for every TextBox it opens, and as
 * the Runnable of the blink thread started at the end of the constructor.
 */
public final class MainCanvas extends Canvas implements CommandListener, Runnable {
	/**
	 * Read once in the constructor from getWidth and getHeight; paint and keyPressed use these
	 * static copies for every layout calculation.
	 */
	public static int screenWidth; //global screen width
	public static int screenHeight; //global screen height
	
	//some common variables
	public static int headerHeight;
	/**
	 * headerHeight is fontHeight plus 4 pixels and is the band left for chatView.paintHeader;
	 * contentHeight is the rest of the screen, where the roster, a chat and every dialog are laid
	 * out.
	 */
	public static int contentHeight;

	/**
	 * While this list is non-empty and the roster or a chat is showing, paint switches to request
	 * screen 8 for its first element. Accept and reject both send firstElement().toString().
	 */
	public Vector contactRequests = new Vector(); //saves the list of contact requests
	
	private Main midlet;

	public ChatView chatView = null;
	/**
	 * Created in the constructor and shared with chatView and the connection thread; menu actions
	 * lock it before collapsing groups or walking its nodes.
	 */
	private MessageQueue roster = null; 
	/**
	 * paint replaces it whenever its mode differs from screenId. Code that builds and prefills a
	 * panel with the matching mode before repainting therefore keeps its values.
	 */
	public FormScreen currentPanel = null; //saves the current forms/ data entries
	/**
	 * Painted instead of currentPanel for screens 1, 8, 12, 18, 26, 28, 32, 35, 37 and 39.
	 */
	public FormScreen requestPanel = null; //saves the contact request and text screens
	
	/**
	 * Set when a group action starts (delete or rename) and read later, when the confirmation or
	 * text input for that action finishes.
	 */
	public ChatMessage selectedGroup;
	/**
	 * Set from the selected roster node when a contact action starts. The later step reads it: the
	 * network choice for a chat, delete confirmation, SMS number prefill, detail update or move to
	 * group.
	 */
	public ChatScreen selectedContact; 
	public Vector rooms = new Vector();
	/**
	 * Counts startBlink calls not yet matched by stopBlink; blinkActive stays true until this
	 * falls to zero or below.
	 */
	public int blinkRefCount = 0;
	public boolean blinkActive = false;
	/**
	 * connectSelected also sets this to 3 after starting the second sign-in. Sign In and Sign Out
	 * map 1 to network code 2, 2 to 4 and any other value to 5 when building the request.
	 */
	public int imNetwork = 0x01; //current selected IM network (1 = MSN, 2 = Yahoo!)
	
	public static String callerNumber; //saves the phone number
	public static boolean accountActivated; //this will indicates if the account is already activated or not

	/**
	 * Read by the Chat entry together with yahooEnabled: a network's chat option is offered only
	 * when its flag is true and the contact has a name and a status other than 99 there.
	 */
	public boolean msnEnabled = false;

	public boolean yahooEnabled = false;
	/**
	 * continueAfterNotice shows this when it is non-null and the mode is 0 or 1. It is not cleared
	 * there; the mode 2 call from its Next is what lets the flow move on.
	 */
	public static String announcement = null;
	/**
	 * paint shows this once as a notification dialog with action 43 and then sets it to null; it
	 * is held back while a TextBox is on the display.
	 */
	public static String pendingAlert = null; //messages to be shown in the notification screens

	public static String lastNotice = null;
	public static String lastWarning = null;

	/**
	 * Also the default written by the first loadSetting(4) on an empty store; yahooAllowed plays
	 * the same part for loadSetting(5).
	 */
	public static boolean msnAllowed = false;//If true, MSN can be selected
	
	public static boolean yahooAllowed = false; //If true, Yahoo! can be selected
	
	/**
	 * Sent with the sign-in requests; updated from the "Tampilkan kontak offline" checkbox when
	 * the IM options screen 7 is confirmed.
	 */
	public boolean showOffline = false; //If true, list offline contacts
	/**
	 * showRoomList resets this to 1. The room-list entries with data 4 and 5 pre-increment or
	 * pre-decrement it before requesting, so from page 1 the data 4 entry requests page 2.
	 */
	public int roomPage = 1; //number of the current page
	/**
	 * Set to the searched name on screen 34 and cleared for the general list, so paging keeps
	 * requesting the same search.
	 */
	private String roomName; //name of the room to be searched
	
	/**
	 * Takes three values: 1 during the connect flow after the IM options screen, 2 when IM setup
	 * is reached from the menu, 3 after an IM is removed. Back on screen 22 and Back on an error
	 * dialog over screen 7 both branch on it.
	 */
	public int flowStep = 1; //current step in the flow
	private Thread blinkThread;
	/**
	 * Keyed by Integer image id and static, so every instance shares it. Entry 100 is loaded in
	 * the constructor; getImage cuts the others lazily through cacheIcon.
	 */
	public static Hashtable imageCache = new Hashtable();
	
	/**
	 * run flips this every 750 ms while blinkActive is true, and each flip is followed by a
	 * repaint of the header band only.
	 */
	public boolean blinkOn = false; //toggled while blinking
	/**
	 * 0 means no dialog. getCurrentMenu maps 1, 2, 3, 8, 10 and 20 to 23 to the fixed dialog
	 * fields and every other positive value to currentMenu.
	 */
	public int screenState = 0; //current dialog layer shown over the screen
	
	/**
	 * Records what the current TextBox or confirmation belongs to; the Next, Send and Back
	 * handlers switch on it. Values 45 and 46 also mark a payment or transfer whose confirmation
	 * has already been shown.
	 */
	public static int inputAction = 0;
	/**
	 * Replaced by each showTextInput call and by the Write command. Comparing it with
	 * display.getCurrent() is how the handlers tell text entry apart from canvas input.
	 */
	private TextBox inputBox;
	
	public Display display;
	/**
	 * Inset, in pixels, of the white content area and its drawn frame inside the coloured band.
	 */
	public static int borderWidth = 2; //width of the border
	/**
	 * Carries a value from one step to the next: the typed SMS text while the number is asked, the
	 * new contact's number before the display name, or the username from the add-contact form
	 * until a group is chosen.
	 */
	public static String phoneNumber = "";
	public static String secondaryNumber = "";
	/**
	 * Reused across flows. It marks that a call or SMS hit the activation prompt, so "Ingatkan
	 * nanti" returns to the roster. It also holds the Share HP choice of the add-contact form and
	 * the add-to-list choice when a request is accepted.
	 */
	private static boolean activationPending = false;
	/**
	 * Share HP choice for an accepted contact request; cleared when that checkbox is unchecked.
	 */
	private static boolean shareHpAllowed = false;
	/**
	 * The full-screen view. setScreen only stores it, so a repaint is needed before the change
	 * shows.
	 */
	public static int screenId;
	
	public static String statusText = "";
	/**
	 * When Add/Edit IM finds this null, request 905 fetches it. Saving or removing an IM adds
	 * fields 15 to 20 (creating a Packet 906 if none exists) before sendProfileRequest.
	 */
	public Packet imDetails = null;
	
	/**
	 * paint removes all of these and re-adds only the ones the current screen and dialog need, so
	 * after each repaint the soft keys follow the state.
	 */
	private Command closeCommand;
	private Command menuCommand;
	private Command writeCommand;
	private Command backCommand;
	private Command selectCommand;
	private Command nextCommand;
	private Command sendCommand;
	private Command editCommand;
	private Command finishCommand;
	private Command exitCommand;
	/**
	 * The command FIRE runs through keyPressed; set by paint, by showTextInput and by the Write
	 * command.
	 */
	private Command defaultCommand;
	private Command unblockCommand;
	/**
	 * Its label is a single space and commandAction ignores it; paint adds it before Back or Close
	 * on some screens.
	 */
	private Command blankCommand;
	
	private DialogScreen contactMenu;
	private DialogScreen groupMenu;
	private DialogScreen settingsMenu;
	private DialogScreen contactGroupMenu;
	private DialogScreen rosterMenu;
	public DialogScreen dialogMenu;
	/**
	 * Holds the dialog for every screenState that getCurrentMenu does not map to a fixed field,
	 * such as the room list 7, presence 9, IM menu 24 and chat menu 29.
	 */
	public DialogScreen currentMenu;
	/**
	 * infoMenu is the waiting dialog (state 23), errorMenu the error dialog (21) and notifyMenu
	 * the notification (20); each is rebuilt for every use.
	 */
	public DialogScreen infoMenu = null;
	public DialogScreen errorMenu = null;
	public DialogScreen notifyMenu = null;
	
	/**
	 * Matched exactly against form row labels during validation, so the amount row must carry this
	 * same text.
	 */
	public static String amountLabel = "Amount (AUD$)";
	/**
	 * Row labels that commandAction compares: the app-title link on screen 3 (opens screen 4) and
	 * the username row of screens 4 and 9; the about screen shows appTitle too.
	 */
	public static String appTitle = "Mig33-Indo";
	public static String usernameLabel = "Username mig33";
	/**
	 * Written by the login reply: the account's currency and its account detail text.
	 */
	public static String currency;
	public static String accountDetail;
	private ServerConnectionThread connectionThread;
	/**
	 * Graphics of a 1x1 offscreen image; it measures text in the small proportional font before
	 * any paint call supplies a Graphics.
	 */
	public static Graphics measureGraphics = Image.createImage(1, 1).getGraphics();
	public int fontHeight = 0;
	
	//function: constructor
	public MainCanvas(Main midlet) {
		// Kept for Display.getDisplay and for exitApp when Exit is chosen.
		this.midlet = midlet;

		//set variables and objects
		screenWidth = getWidth();
		screenHeight = getHeight();
		// The font is set before fontHeight is measured, so that headerHeight and contentHeight
		// match it.
		measureGraphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		fontHeight = fontHeight(measureGraphics);
		headerHeight = fontHeight + 4;
		contentHeight = screenHeight - headerHeight;
		// roster must exist before chatView, which receives it; both are then handed to the
		// connection thread.
		roster = new MessageQueue(this);
		chatView = new ChatView(this, roster);

		//create commands to be used in the application
		//commands appear in control bar based on current screen
		sendCommand = new Command("Kirim", Command.OK, 1);
		// OK-type commands act on the selection and BACK-type ones leave it. All have priority 1,
		// so the device decides their placement.
		menuCommand = new Command("Menu", Command.OK, 1);
		selectCommand = new Command("Pilih", Command.OK, 1);
		editCommand = new Command("Edit", Command.OK, 1);
		nextCommand = new Command("Lanjut", Command.OK, 1);
		finishCommand = new Command("Finish", Command.OK, 1);
		unblockCommand = new Command("Unblock", Command.OK, 1);
		blankCommand = new Command(" ", Command.OK, 1);
		writeCommand = new Command("Tulis", Command.BACK, 1);
		closeCommand = new Command("Tutup", Command.BACK, 1);
		backCommand = new Command("Kembali", Command.BACK, 1);
		exitCommand = new Command("Keluar", Command.BACK, 1);

		//set the controller of this application
		setCommandListener(this);
		
		display = Display.getDisplay(this.midlet);
		// A failed load is swallowed and leaves no entry, so getImage(100) then returns null.
		try
		{
			imageCache.put(new Integer(100), Image.createImage("/k.png"));
		}
		catch(Exception ex) {}

		//person context menu
		contactMenu = new DialogScreen(this, 1, "Menu", 0);
		// Select dispatches on these label strings, and the Menu command rewrites item 0. The
		// labels and the position of "Chat" must therefore stay in step with commandAction.
		contactMenu.addItem(-1, "Chat", (byte) 1, null, -1);
		contactMenu.addItem(-1, null, (byte) 1, null, -1);
		contactMenu.addItem(-1, "Buat Panggilan", (byte) 1, null, -1);
		contactMenu.addItem(-1, "Kirim SMS", (byte) 1, null, -1);
		contactMenu.addItem(-1, "Tambah Kontak", (byte) 1, null, -1);
		contactMenu.addItem(-1, "Ajak Temen", (byte) 1, null, -1);
		contactMenu.addItem(-1, null, (byte) 1, null, -1);
		contactMenu.addItem(-1, "Accountku", (byte) 1, null, -1);
		contactMenu.addItem(-1, "IM Lainnya", (byte) 1, null, -1);
		contactMenu.addItem(-1, "Lihat Detail", (byte) 1, null, -1);
		contactMenu.addItem(-1, "Hapus Kontak", (byte) 1, null, -1);
		contactMenu.addItem(-1, "Pindah ke Group", (byte) 1, null, -1);
		contactMenu.addItem(-1, null, (byte) 1, null, -1);
		contactMenu.addItem(-1, "Tambah Group", (byte) 1, null, -1);
		contactMenu.addItem(-1, "Set Kehadiran", (byte) 1, null, -1);
		contactMenu.addItem(-1, "Pengaturan", (byte) 1, null, -1);
		contactMenu.addItem(-1, "Keluar", (byte) 1, null, -1);
		
		//group context menu
		groupMenu = new DialogScreen(this, 2, "Menu", 0);
		// Item 0 is rewritten to "Expand" or "Collapse" each time this menu opens.
		groupMenu.addItem(-1, "Collapse", (byte) 1, null, -1);
		groupMenu.addItem(-1, null, (byte) 1, null, -1);
		groupMenu.addItem(-1, "Buat Panggilan", (byte) 1, null, -1);
		groupMenu.addItem(-1, "Kirim SMS", (byte) 1, null, -1);
		groupMenu.addItem(-1, "Tambah Kontak", (byte) 1, null, -1);
		groupMenu.addItem(-1, "Ajak Temen", (byte) 1, null, -1);
		groupMenu.addItem(-1, null, (byte) 1, null, -1);
		groupMenu.addItem(-1, "Accountku", (byte) 1, null, -1);
		groupMenu.addItem(-1, "IM Lainnya", (byte) 1, null, -1);
		groupMenu.addItem(-1, "Ganti nama Group", (byte) 1, null, -1);
		groupMenu.addItem(-1, "Hapus Group", (byte) 1, null, -1);
		groupMenu.addItem(-1, null, (byte) 1, null, -1);
		groupMenu.addItem(-1, "Tambah Group", (byte) 1, null, -1);
		groupMenu.addItem(-1, "Set Kehadiran", (byte) 1, null, -1);
		groupMenu.addItem(-1, "Pengaturan", (byte) 1, null, -1);
		groupMenu.addItem(-1, "Keluar", (byte) 1, null, -1);
		
		//main menu or the roster context menu
		rosterMenu = new DialogScreen(this, 10, "Menu", 0);
		// Opened for roster nodes of type 3. Its entries share labels with the other two menus, so
		// they run the same handlers.
		rosterMenu.addItem(-1, "Gabung Room Chat", (byte) 1, null, -1);
		rosterMenu.addItem(-1, null, (byte) 1, null, -1);
		rosterMenu.addItem(-1, "Buat Panggilan", (byte) 1, null, -1);
		rosterMenu.addItem(-1, "Kirim SMS", (byte) 1, null, -1);
		rosterMenu.addItem(-1, "Tambah Kontak", (byte) 1, null, -1);
		rosterMenu.addItem(-1, "Ajak Temen", (byte) 1, null, -1);
		rosterMenu.addItem(-1, null, (byte) 1, null, -1);
		rosterMenu.addItem(-1, "Accountku", (byte) 1, null, -1);
		rosterMenu.addItem(-1, "IM Lainnya", (byte) 1, null, -1);
		rosterMenu.addItem(-1, null, (byte) 1, null, -1);
		rosterMenu.addItem(-1, "Tambah Group", (byte) 1, null, -1);
		rosterMenu.addItem(-1, "Set Kehadiran", (byte) 1, null, -1);
		rosterMenu.addItem(-1, "Pengaturan", (byte) 1, null, -1);
		rosterMenu.addItem(-1, "Keluar", (byte) 1, null, -1);
		
		//settings menu
		settingsMenu = new DialogScreen(this, 3, "Pengaturan", 0);
		// Items 0 and 1 show ON for a stored 1 and OFF for anything else, and are rewritten after
		// each toggle. Item 3 is rewritten to HTTP or TCP whenever the menu opens.
		settingsMenu.addItem(-1, "Login Otomatis", (byte) 1, loadSetting(1) == 1 ? "ON" : "OFF", -1);
		settingsMenu.addItem(-1, "Suara", (byte) 1, loadSetting(2) == 1 ? "ON" : "OFF", -1);
		settingsMenu.addItem(-1, "Blocked Users", (byte) 1, null, -1);
		settingsMenu.addItem(-1, "Koneksi skarang.", (byte) 2, "HTTP", -1);
		settingsMenu.addItem(-1, "Tentang Mig33", (byte) 1, null, -1);
		
		//do the connection thread of the application
		connectionThread = new ServerConnectionThread(this, this.midlet, roster, chatView);
		// Started before the login attempt below, which sends through it.
		connectionThread.start();
		
		//log in automatically when credentials are stored and auto login is on
		if(ServerConnectionThread.loadCredentials())
		{
			// Stored credentials lead to the login form prefilled with loginCredentials[0] and
			// [1]; without them, screen 42 comes first.
			currentPanel = new FormScreen(this, "Mig33-Indo", 15, null);
			currentPanel.setCredentials(ServerConnectionThread.loginCredentials[0], ServerConnectionThread.loginCredentials[1]);
			setScreen(15);
			
			// Setting 1 logs in at once. Setting 2 keeps only the user name in the form, so the
			// password has to be typed.
			if(loadSetting(1) == 1)
			{
				showWaiting("Login", 0, "Menghubungkan...");
				connectionThread.sendLogin(ServerConnectionThread.loginCredentials[0], ServerConnectionThread.loginCredentials[1]);
			}
			else if(loadSetting(1) == 2)
			{
				currentPanel.setCredentials(ServerConnectionThread.loginCredentials[0], null);
			}
		}
		else
		{
			currentPanel = new FormScreen(this, "Mig33-Indo", 42, null);
			setScreen(42);
		}

		//initiate the blinking function in this midlet
		blinkThread = new Thread(this);
		// Started last, once every field it reads exists.
		blinkThread.start();
	}
	
	//function: fontHeight - get the line height of the current font
	public static int fontHeight(Graphics g)
	{
		// Uses the baseline position as the line height unless it is 4 or less, in which case it
		// falls back to getHeight. A font with baseline 11 and height 14 gives 11.
		if (g.getFont().getBaselinePosition() <= 4)
		{
			return g.getFont().getHeight();
		} else
		{
			return g.getFont().getBaselinePosition();
		}
	}
	
	//function: getImage - get image using its Id
	public final Image getImage(int imageId)
	{
		// Maps an id to a 12x12 cell of the icon sheet, cuts it once through cacheIcon, then
		// serves it from imageCache; id 7, for example, is the cell whose top-left is (12, 24).
		// Unknown ids return null, and id 100 only ever comes from the constructor.
		Integer id = new Integer(imageId);
		switch (imageId)
		{
			case 2:
				if (imageCache.get(id) == null) cacheIcon(0, 0, id);
				return (Image) imageCache.get(id);
			case 5:
				if (imageCache.get(id) == null) cacheIcon(12, 12, id);
				return (Image) imageCache.get(id);
			case 6:
				if (imageCache.get(id) == null) cacheIcon(12, 0, id);
				return (Image) imageCache.get(id);
			case 7:
				if (imageCache.get(id) == null) cacheIcon(12, 24, id);
				return (Image) imageCache.get(id);
			case 8:
				if (imageCache.get(id) == null) cacheIcon(12, 36, id);
				return (Image) imageCache.get(id);
			// Paired ids share one cell but are cached under separate keys, so each id is cut once
			// on its own first use.
			case 25:
			case 10:
				if (imageCache.get(id) == null) cacheIcon(24, 0, id);
				return (Image) imageCache.get(id);
			case 26:
			case 11:
				if (imageCache.get(id) == null) cacheIcon(24, 12, id);
				return (Image) imageCache.get(id);
			case 27:
			case 12:
				if (imageCache.get(id) == null) cacheIcon(24, 24, id);
				return (Image) imageCache.get(id);
			case 28:
			case 13:
				if (imageCache.get(id) == null) cacheIcon(24, 36, id);
				return (Image) imageCache.get(id);
			case 15:
				if (imageCache.get(id) == null) cacheIcon(36, 0, id);
				return (Image) imageCache.get(id);
			case 16:
				if (imageCache.get(id) == null) cacheIcon(36, 12, id);
				return (Image) imageCache.get(id);
			case 17:
				if (imageCache.get(id) == null) cacheIcon(36, 24, id);
				return (Image) imageCache.get(id);
			case 18:
				if (imageCache.get(id) == null) cacheIcon(36, 36, id);
				return (Image) imageCache.get(id);
			case 20:
				if (imageCache.get(id) == null) cacheIcon(72, 0, id);
				return (Image) imageCache.get(id);
			case 21:
				if (imageCache.get(id) == null) cacheIcon(72, 12, id);
				return (Image) imageCache.get(id);
			case 22:
				if (imageCache.get(id) == null) cacheIcon(72, 24, id);
				return (Image) imageCache.get(id);
			case 23:
				if (imageCache.get(id) == null) cacheIcon(72, 36, id);
				return (Image) imageCache.get(id);
			case 42:
				if (imageCache.get(id) == null) cacheIcon(12, 48, id);
				return (Image) imageCache.get(id);
			case 44:
				if (imageCache.get(id) == null) cacheIcon(48, 0, id);
				return (Image) imageCache.get(id);
			case 45:
				if (imageCache.get(id) == null) cacheIcon(48, 12, id);
				return (Image) imageCache.get(id);
			case 46:
				if (imageCache.get(id) == null) cacheIcon(48, 24, id);
				return (Image) imageCache.get(id);
			case 47:
				if (imageCache.get(id) == null) cacheIcon(48, 36, id);
				return (Image) imageCache.get(id);
			case 48:
				if (imageCache.get(id) == null) cacheIcon(48, 48, id);
				return (Image) imageCache.get(id);
			case 50:
				if (imageCache.get(id) == null) cacheIcon(60, 0, id);
				return (Image) imageCache.get(id);
			case 49:
				if (imageCache.get(id) == null) cacheIcon(60, 12, id);
				return (Image) imageCache.get(id);
			case 51:
				if (imageCache.get(id) == null) cacheIcon(60, 24, id);
				return (Image) imageCache.get(id);
			case 52:
				if (imageCache.get(id) == null) cacheIcon(60, 36, id);
				return (Image) imageCache.get(id);
			case 43:
				if (imageCache.get(id) == null) cacheIcon(60, 48, id);
				return (Image) imageCache.get(id);
			case 24:
			case 9:
				if (imageCache.get(id) == null) cacheIcon(24, 48, id);
				return (Image) imageCache.get(id);
			case 19:
				if (imageCache.get(id) == null) cacheIcon(72, 48, id);
				return (Image) imageCache.get(id);
			case 14:
				if (imageCache.get(id) == null) cacheIcon(36, 48, id);
				return (Image) imageCache.get(id);
			case 74:
				if (imageCache.get(id) == null) cacheIcon(0, 48, id);
				return (Image) imageCache.get(id);
			case 73:
				if (imageCache.get(id) == null) cacheIcon(0, 36, id);
				return (Image) imageCache.get(id);
			case 72:
				if (imageCache.get(id) == null) cacheIcon(0, 24, id);
				return (Image) imageCache.get(id);
			case 71:
				if (imageCache.get(id) == null) cacheIcon(0, 12, id);
				return (Image) imageCache.get(id);
			case 100: // loaded from /k.png in the constructor
				return (Image) imageCache.get(id);
			default: return null;

		}
	}

	//function: cacheIcon - cache a 12x12 icon cut from the image resource
	private static void cacheIcon(int ax, int ay, Integer i)
	{
		// Draws the sheet shifted by (-ax, -ay) into a new 12x12 mutable image, which clips it to
		// the single cell at (ax, ay); for (24, 36) the sheet is drawn at (-24, -36). The sheet is
		// reloaded on every call, which happens once per id.
		Image src = null, dst;
		Graphics g;
		try
		{
			src = Image.createImage("/j.png");
		} catch (Exception ex)
		{
		}
		dst = Image.createImage(12, 12);
		g = dst.getGraphics();
		g.drawImage(src, -ax, -ay, Graphics.TOP | Graphics.LEFT);
		imageCache.put(i, dst);
	}

	//function: startBlink
	public final void startBlink()
	{
		// Raises the reference count and wakes the blink thread, which may be inside run's
		// 30-second wait; notify needs the monitor that this block holds.
		synchronized (this)
		{
			blinkRefCount++;
			blinkActive = true;
			try
			{
				this.notify();
			} catch (Exception ex)
			{
			}
		}
	}

	//function: stopBlink
	public final void stopBlink()
	{
		// Blinking stops only once every startBlink has been matched. After two starts and one
		// stop the count is 1 and blinkActive stays true.
		synchronized (this)
		{
			blinkRefCount--;
			if (blinkRefCount <= 0)
			{
				blinkActive = false;
			}
		}
	}
	
	//function: setScreen - sets the current screen
	public static void setScreen(int screen)
	{
		// Only records the id; paint builds the matching panel on its next run.
		screenId = screen;
	}
	
	//function: paint - draw graphic information
	public final void paint(Graphics g)
	{
		// paint works in four phases. Pending requests or alerts may change the state first; then
		// the panel or the roster/chat is drawn, then any dialog on top, and finally the soft keys
		// are rebuilt. A pending contact request takes precedence over the roster and chat: it
		// replaces the view with screen 8 and drops any dialog, on every repaint until the list
		// empties.
		if (!contactRequests.isEmpty() && (screenId == 10 || screenId == 6))
		{
			// The list is locked while its first element is read.
			synchronized (contactRequests)
			{
				requestPanel = new FormScreen(this, "Permintaan Kontak", 8, contactRequests.elementAt(0).toString());
				setScreen(8);
				screenState = 0;
			}
		} else if (pendingAlert != null && display.getCurrent() != inputBox)
		{
			openPanel(pendingAlert, 43, "Info", screenState, screenId, 20);
			pendingAlert = null;
		}
		//draw form screens unless the roster or a chat is shown
		if (screenId != 10 && screenId != 6)
		{
			// Panels are built lazily. A setScreen followed by a repaint creates a fresh form and
			// discards earlier input; a panel already built for this mode is kept.
			if (currentPanel == null || currentPanel.mode != screenId)
			{
				switch (screenId)
				{
					case 3:
						currentPanel = new FormScreen(this, "Tambah Kontak", screenId, null);
						break;
					case 4:
						currentPanel = new FormScreen(this, "Tambah mig33 kontak", screenId, null);
						break;
					case 5:
						currentPanel = new FormScreen(this, "Ubah Password", screenId, null);
						break;
					case 7:
						currentPanel = new FormScreen(this, "Koneksi IM", screenId, null);
						break;
					case 9:
						currentPanel = new FormScreen(this, "Detail Kontak", screenId, null);
						break;
					case 11:
						currentPanel = new FormScreen(this, "Buat Room", screenId, null);
						break;
					case 13:
						currentPanel = new FormScreen(this, "Tipe Koneksi", screenId, null);
						break;
					case 14:
						currentPanel = new FormScreen(this, "Lupa Password", screenId, null);
						break;
					case 15:
						currentPanel = new FormScreen(this, "Login", screenId, null);
						// The login form reloads stored credentials and prefills the password only
						// when auto login is set to 1.
						ServerConnectionThread.loadCredentials();
						currentPanel.setCredentials(ServerConnectionThread.loginCredentials[0], loadSetting(1) == 1 ? ServerConnectionThread.loginCredentials[1] : null);
						break;
					case 16:
						currentPanel = new FormScreen(this, "Selamat Datang di Mig33-Indo", screenId, null);
						break;
					case 17:
						currentPanel = new FormScreen(this, "Buat Panggilan", screenId, null);
						break;
					case 20:
						currentPanel = new FormScreen(this, "Accountku", screenId, null);
						break;
					case 22:
						currentPanel = new FormScreen(this, imNetwork == 1 ? "Atur MSN" : "Yahoo! Setup", screenId, imNetwork == 1 ? "MSN" : "Yahoo!");
						break;
					case 23:
						currentPanel = new FormScreen(this, "Ajak Temen", screenId, null);
						break;
					case 25:
						currentPanel = new FormScreen(this, "Isi ulang", screenId, null);
						break;
					case 27:
						currentPanel = new FormScreen(this, "Voucher/Prepaid Card", screenId, null);
						break;
					case 29:
						currentPanel = new FormScreen(this, "Kartu Kredit", screenId, null);
						break;
					case 31:
						currentPanel = new FormScreen(this, "Pendaftaran", screenId, null);
						break;
					case 34:
						currentPanel = new FormScreen(this, "Cari Room", screenId, null);
						break;
					case 38:
						currentPanel = new FormScreen(this, "Transfer credit", screenId, null);
						break;
					case 40:
						currentPanel = new FormScreen(this, "Kirim ulang Kode", screenId, null);
						break;
					case 41:
						currentPanel = new FormScreen(this, "Aktifkan Account", screenId, null);
						break;
					case 42:
						// The title records where screen 42 was entered from: from the login form
						// (mode 15) it reads "Tipe Koneksi", otherwise the app title. The soft-key
						// code below chooses Back or Exit from that title.
						currentPanel = new FormScreen(this, currentPanel.mode == 15 ? "Tipe Koneksi" : "Mig33-Indo", screenId, null);
						break;
					default:
						break;
				}
			}
			
			// Screens 8 and 1 use requestPanel; the " " text only applies when the contact-request
			// branch above has not already built it.
			if ((this.requestPanel == null) || this.requestPanel.mode != screenId)
			{
				if (screenId == 8)
				{
					requestPanel = new FormScreen(this, "Permintaan Kontak", screenId, " ");
				} else if (screenId == 1)
				{
					requestPanel = new FormScreen(this, "Tentang Mig33", screenId, null);
				}
			}
			
			// These read-only screens draw requestPanel; every other form screen draws
			// currentPanel.
			switch (screenId)
			{
				case 1:
				case 8:
				case 12:
				case 18:
				case 26:
				case 28:
				case 32:
				case 35:
				case 37:
				case 39:
					this.requestPanel.paint(g);
					break;
				default:
					currentPanel.paint(g);
					break;
			}
				
		} else // on chat screen or on main screen
		{
			//set clip and redraw screen
			chatView.paintHeader(g);
			// A blue band fills the content area and a white rectangle inset by borderWidth sits
			// on it; the clip keeps roster or chat drawing inside. On a 176-pixel wide screen with
			// border 2, the white area spans x 2 to 173, 172 pixels wide.
			g.setColor(142, 179, 231);
			g.fillRect(0, headerHeight, screenWidth, screenHeight - headerHeight);
			g.setColor(0xffffff);
			g.fillRect(borderWidth, headerHeight + borderWidth, screenWidth - (2 * borderWidth), contentHeight - (2 * borderWidth));
			g.setClip(borderWidth, headerHeight + borderWidth, screenWidth - (2 * borderWidth), contentHeight - (2 * borderWidth));
			// A currentIndex of -1 means the roster is shown; any other value paints the chat at
			// that index.
			if (this.chatView.currentIndex == -1)
			{
				this.roster.paint(g);
			} else
			{
				this.chatView.getChat(this.chatView.currentIndex).paint(g);
			}
			
			//draw the border of the content area
			g.setColor(0x335599);
			// Darker top and left lines and lighter right and bottom lines frame the white area.
			g.drawLine(borderWidth, headerHeight + contentHeight - borderWidth, borderWidth, headerHeight + borderWidth);
			g.drawLine(borderWidth, headerHeight + borderWidth, screenWidth - borderWidth, headerHeight + borderWidth);
			g.setColor(0x88aadd);
			g.drawLine(screenWidth - borderWidth, headerHeight + borderWidth, screenWidth - borderWidth, headerHeight + contentHeight - borderWidth);
			g.drawLine(screenWidth - borderWidth, headerHeight + contentHeight - borderWidth, borderWidth, headerHeight + contentHeight - borderWidth);
		}
		
		//shadow color of the dialog
		g.setColor(160, 160, 160);
		
		//show dialog screen
		DialogScreen currMenu = getCurrentMenu();
		// A dialog is drawn only when the state maps to one; state 0 gives null.
		if (currMenu != null)
		{
			// The dialog is centred in the content band, with a grey copy 3 pixels right and down
			// as its shadow. A 120-pixel dialog on a 176-pixel screen starts at x 28 and its
			// shadow at x 31. The clip then limits dialog painting to its own box.
			g.fillRect(((screenWidth - currMenu.width) / 2) + 3, ((contentHeight - currMenu.height) / 2) + headerHeight + 3, currMenu.width, currMenu.height);
			g.setClip(((screenWidth - currMenu.width) / 2), ((contentHeight - currMenu.height) / 2) + headerHeight, currMenu.width, currMenu.height);
			currMenu.paint(g);
		}
		
		// Every command is removed first. MIDP ignores removal of a command that is not present,
		// so this holds whatever the previous state added.
		removeCommand(this.selectCommand);
		removeCommand(this.menuCommand);
		removeCommand(this.writeCommand);
		removeCommand(closeCommand);
		removeCommand(finishCommand);
		removeCommand(editCommand);
		removeCommand(nextCommand);
		removeCommand(exitCommand);
		removeCommand(backCommand);
		removeCommand(unblockCommand);
		removeCommand(blankCommand);

		// With a dialog open, its state alone chooses the soft keys and the screen-based choice
		// below is skipped.
		if (this.screenState > 0)
		{
			switch(this.screenState) {
				case 8:
					addCommand(finishCommand);
					defaultCommand = finishCommand;
					break;
					
				// A notification offers only Next, so it returns before Back is added.
				case 20:
					addCommand(nextCommand);
					defaultCommand = nextCommand;
					return;
					
				// The blank command fills the other soft key. Back is added again after the
				// switch, which MIDP ignores for a command already present.
				case 21:
				case 23:
				case 33:
					addCommand(blankCommand); //dummy
					addCommand(backCommand);
					defaultCommand = backCommand;
					break;
					
				case 22:
					addCommand(nextCommand);
					defaultCommand = nextCommand;
					break;
					
				case 34:
					addCommand(unblockCommand);
					defaultCommand = unblockCommand;
					break;
				default:
					addCommand(selectCommand);
					defaultCommand = selectCommand;
					break;
			}
			addCommand(this.backCommand);
			return;
		}
		switch (screenId)
		{
			case 1:
			case 12:
			case 18:
			case 26:
			case 28:
			case 32:
			case 35:
			case 37:
			case 39:
				addCommand(this.blankCommand);
				addCommand(this.closeCommand);
				defaultCommand = this.closeCommand;
				return;
				
			case 3:
			case 4:
			case 5:
			case 7:
			case 9:
			case 11:
			case 13:
			case 14:
			case 15:
			case 17:
			case 20:
			case 22:
			case 23:
			case 25:
			case 27:
			case 29:
			case 31:
			case 34:
			case 38:
			case 40:
			case 41:
			case 42:
				// The selected row decides the key: rows of type 5 get Next, all others Edit. The
				// soft key therefore changes as the selection moves.
				if (currentPanel.getType(currentPanel.selectedIndex) == 5)
				{
					addCommand(nextCommand);
					defaultCommand = nextCommand;
				} else
				{
					addCommand(editCommand);
					defaultCommand = editCommand;
				}
				// The login, IM options, activation and connection-type screens get no Back here.
				if (screenId != 41 && screenId != 15 && screenId != 7 && screenId != 42)
				{
					addCommand(this.backCommand);
				}

				// The login screen, and screen 42 when entered at app start, get Exit; screen 42
				// entered from login gets Back instead.
				if (screenId == 15
						|| (screenId == 42 && currentPanel.title.equals("Mig33-Indo")))
				{
					addCommand(exitCommand);
					return;
				} else if (screenId == 42 && currentPanel.title.equals("Tipe Koneksi"))
				{
					addCommand(this.backCommand);
				}
				break;
			// In a chat, Write is the default, so FIRE opens the message box.
			case 6:
				addCommand(menuCommand);
				addCommand(this.writeCommand);
				defaultCommand = this.writeCommand;
				return;
			case 8:
				if (requestPanel.getType(requestPanel.selectedIndex) == 5)
				{
					addCommand(nextCommand);
					defaultCommand = nextCommand;
				} else
				{
					addCommand(editCommand);
					defaultCommand = editCommand;
				}
				addCommand(this.backCommand);
				return;
			case 10:
				addCommand(menuCommand);
				defaultCommand = menuCommand;
				return;
			case 16:
				addCommand(this.nextCommand);
				addCommand(this.exitCommand);
				defaultCommand = this.nextCommand;
				return;
			default:
				break;
		}
	}
	
	//function:loadConnectionType - returns the connection type set by the user
	public static int loadConnectionType()
	{
		// Reads record 1 of store "TCP" as a decimal number. An empty store or any failure gives
		// -1, and closeStore in finally runs even on the early return.
		RecordStore rs = null;
		try
		{
			rs = RecordStore.openRecordStore("TCP", true);
			if (rs.getNumRecords() == 0)
			{
				return -1;
			}
			
			return Integer.parseInt(new String(rs.getRecord(1)));
		} catch (Exception ex)
		{
		} finally
		{
			closeStore(rs);
		}
		return -1;
	}
	
	//function:saveConnectionType - saves the connection type set by the user
	public static void saveConnectionType(int type)
	{
		// The first save adds record 1 to the empty store and later saves overwrite it; failures
		// are swallowed.
		RecordStore rs = null;
		try
		{
			rs = RecordStore.openRecordStore("TCP", true);
			byte[] record = (Integer.toString(type)).getBytes();
			if (rs.getNumRecords() == 0)
			{
				rs.addRecord(record, 0, record.length);
			} else
			{
				rs.setRecord(1, record, 0, record.length);
			}
		} catch (Exception ex)
		{
		} finally
		{
			closeStore(rs);
		}
	}
	
	//function:loadSetting - gets the current setting in the system
	public static int loadSetting(int mode)
	{
		// Each mode has its own store holding one decimal string in record 1: modes 1 and 2 toggle
		// between 1 and 2, modes 4 to 6 hold 0 or 1. An unknown mode leaves rs null, the call
		// throws inside the try, and the default 1 is returned.
		int currSetting = 0x01;
		RecordStore rs = null;
		try
		{
			switch (mode)
			{
				case 1:
					rs = RecordStore.openRecordStore("Login Otomatis", true);
					break;
				case 2:
					rs = RecordStore.openRecordStore("Suara", true);
					break;
				case 4:
					rs = RecordStore.openRecordStore("MSN", true);
					break;
				case 5:
					rs = RecordStore.openRecordStore("Yahoo!", true);
					break;
				case 6:
					rs = RecordStore.openRecordStore("Tampilkan kontak offline", true);
					break;
					
			}
			
			// A first read stores the default so later reads return the same value. Mode 4 read
			// while msnAllowed is false stores "0", and later reads return 0 even after msnAllowed
			// becomes true.
			if (rs.getNumRecords() == 0)
			{
				if (mode == 4)
				{
					currSetting = msnAllowed ? 0x01 : 0x00;
				} else if (mode == 5)
				{
					currSetting = yahooAllowed ? 0x01 : 0x00;
				}else if (mode == 6)
				{
					currSetting = 0x00;
				}else
				{
					currSetting = 0x01;
				}
				
				byte[] record = ("" + currSetting).getBytes();
				rs.addRecord(record, 0, record.length);
			} else
			{
				currSetting = Integer.parseInt(new String(rs.getRecord(0x01)));
			}
		} catch (Exception ex)
		{
			
		} finally
		{
			closeStore(rs);
		}
		return currSetting;
	}
	
	//function: saveSetting - save setting parameters
	private static void saveSetting(int mode, int choice)
	{
		// Overwrites record 1 only, so that record must already exist; loadSetting creates it on
		// the first read of each mode. Errors are swallowed.
		RecordStore rs = null;
		try
		{
			switch (mode)
			{
				case 1:
					rs = RecordStore.openRecordStore("Login Otomatis", true);
					break;
				case 2:
					rs = RecordStore.openRecordStore("Suara", true);
					break;
				case 4:
					rs = RecordStore.openRecordStore("MSN", true);
					break;
				case 5:
					rs = RecordStore.openRecordStore("Yahoo!", true);
					break;
				case 6:
					rs = RecordStore.openRecordStore("Tampilkan kontak offline", true);
					break;
					
			}
			byte[] record = ("" + choice).getBytes();
			rs.setRecord(0x01, record, 0, record.length);
		} catch (Exception ex)
		{
			
		} finally
		{
			closeStore(rs);
		}
	}
	
	//function: loadServerSetting - get server information
	public static String loadServerSetting(int type)
	{
		// Type 1 reads store "Server" and type 2 reads "Port"; an empty store, any other type or
		// any failure gives null.
		String returnValue = null;
		RecordStore rs = null;
		try
		{
			switch (type)
			{
				case 1:
					rs = RecordStore.openRecordStore("Server", true);
					break;
				case 2:
					rs = RecordStore.openRecordStore("Port", true);
					break;
			}
			if (rs.getNumRecords() == 0)
			{
				return null;
			}
			
			returnValue = new String(rs.getRecord(1));
		} catch (Exception ex)
		{
			return null;
		} finally
		{
			closeStore(rs);
		}
		return returnValue;
	}
	
	//function:saveServerSetting - save server information
	public static void saveServerSetting(int type, String value)
	{
		// Type 1 writes "Server" and type 2 writes "Port", adding record 1 the first time and
		// overwriting it afterwards. A null value or any other type ends in the swallowed
		// exception.
		RecordStore rs = null;
		try
		{
			switch (type)
			{
				case 1:
					rs = RecordStore.openRecordStore("Server", true);
					break;
				case 2:
					rs = RecordStore.openRecordStore("Port", true);
					break;
			}
			byte[] record = value.getBytes();
			if (rs.getNumRecords() == 0)
			{
				rs.addRecord(record, 0, record.length);
			} else
			{
				rs.setRecord(1, record, 0, record.length);
			}
		} catch (Exception ex)
		{
		} finally
		{
			closeStore(rs);
		}
	}
	
	//function: closeStore - closes a record store
	public static void closeStore(RecordStore rss) {
		// Accepts null and swallows close failures, so every finally block can call it.
		try {
			if (rss != null) {
				rss.closeRecordStore();
			}
		} catch (Exception ex) {
		}
	}
	
	//function: addHistory - remembers a joined room, keeping at most five
	public static void addHistory(String roomname)
	{
		// Keeps at most five room names in store "frms". An exact, case-sensitive match (compareTo
		// 0) leaves the store untouched. Otherwise, with five or more stored, the first record the
		// enumeration yields is deleted before the new name is added, so the count stays at five;
		// RMS leaves that order unspecified.
		RecordStore rss = null;
		RecordEnumeration enumeration = null;
		try
		{
			rss = RecordStore.openRecordStore("frms", true);
			enumeration = rss.enumerateRecords(null, null, false);
			
			for (int n = 1; n <= rss.getNumRecords(); n++)
			{
				if (roomname.compareTo((new String(enumeration.nextRecord()))) == 0)
				{ return; }
			}
			// The scan consumed the enumeration; reset starts it over so nextRecordId yields the
			// record to delete.
			enumeration.reset();
			if (rss.getNumRecords() >= 5)
			{
				rss.deleteRecord(enumeration.nextRecordId());
			}
			rss.addRecord(roomname.getBytes(), 0, roomname.getBytes().length);
		} catch (Exception ex)
		{
			return;
		} finally
		{
			closeStore(rss);
			if (enumeration != null) enumeration.destroy();
		}
	}
	
	//function: loadHistory - returns the remembered rooms, each prefixed with ';'
	private static String loadHistory()
	{
		// Opens "frms" without creating it, so with no history the exception leaves the empty
		// string. Stored names "lobby" and "fun" give ";lobby;fun" in enumeration order.
		String value = "";
		RecordStore rss = null;
		RecordEnumeration rne = null;
		
		try
		{
			rss = RecordStore.openRecordStore("frms", false);
			rne = rss.enumerateRecords(null, null, false);
			while (rne.hasNextElement())
			{
				value = value + ";" + new String(rne.nextRecord());
			}
		} catch (Exception ex)
		{
			
		} finally
		{
			closeStore(rss);
			if (rne != null)
			{
				rne.destroy();
			}
		}
		return value;
	}
	
	
	//function: openPanel
	public final void openPanel(String message, int action, String title, int layer, int mode, int contextMode)
	{
		// Sets the pending action and screen, then puts message in the notification dialog when
		// contextMode is 20, or in the error dialog otherwise. screenState becomes contextMode, so
		// callers pass 20 or 21 to show the dialog just built.
		inputAction = action;
		setScreen(mode);
		if (contextMode == 20)
		{
			this.notifyMenu = new DialogScreen(this, contextMode, title, layer);
			this.notifyMenu.setMessage(message);
		} else
		{
			this.errorMenu = new DialogScreen(this, contextMode, title, layer);
			this.errorMenu.setMessage(message);
		}
		screenState = contextMode;
	}
	
	//function: showWaiting
	private synchronized void showWaiting(String title, int layer, String message)
	{
		//set current screen
		screenState = 23;
		// Switches back to the canvas, even from a TextBox, and shows the waiting dialog in state
		// 23. Back from it cancels the pending request and stops the animation.
		this.infoMenu = new DialogScreen(this, 23, title, layer);
		this.infoMenu.setMessage(message);
		this.display.setCurrent(this);
		this.infoMenu.startWaiting();
	}

	//function: showIMMenu
	public final synchronized void showIMMenu(int network)
	{
		// Rebuilds the IM menu in state 24, with the current state as its layer. The title follows
		// the network argument, but the "Hapus IM" flag follows imNetwork and the allowed flags: 1
		// when allowed, 2 otherwise.
		currentMenu = new DialogScreen(this, 24, network == 1 ? "MSN" : "Yahoo!", screenState);
		currentMenu.addItem(-1, "Sign In", (byte) 1, null, -1);
		currentMenu.addItem(-1, "Sign Out", (byte) 1, null, -1);
		currentMenu.addItem(-1, null, (byte) 1, null, -1);
		currentMenu.addItem(-1, "Add/Edit IM", (byte) 1, null, -1);
		currentMenu.addItem(-1, "Hapus IM", ((imNetwork == 1) && msnAllowed) ? (byte) 1 :
										((imNetwork == 2) && yahooAllowed) ?
										(byte) 1 : (byte) 2, null, -1);
		screenState = 24;
	}
	
	//function: continueAfterNotice
	public final synchronized void continueAfterNotice(int mode)
	{
		// Mode 0 comes from the announcement's Next (action 20), 1 from "Ingatkan nanti" or action
		// 18, and 2 from action 14. An unactivated account with mode 0 only reaches screen 41.
		// Otherwise a pending announcement is shown with action 14, whose Next calls mode 2 and so
		// reaches screen 7 instead of showing it again.
		if (!accountActivated && mode == 0)
		{
			setScreen(41);
			return;
		}
		chatView.selectChat(-1);

		if (announcement != null && mode <= 1)
		{
			openPanel(announcement, 14, "Announcement", 0, screenId, 20);
			return;
		}
		this.screenState = 0;
		setScreen(7);
	}
	
	//function: connectSelected
	public final synchronized void connectSelected()
	{
		// Starts sign-in for the first enabled network. Network 1 is used when setting 4 is on and
		// msnAllowed is true. Otherwise network 2 is used when setting 5 is on, imNetwork is 1 or
		// 2 and yahooAllowed is true, which also moves imNetwork to 3. With neither setting on,
		// the roster is shown. Back on an error dialog over screen 7 calls this again with
		// imNetwork 2.
		if ((loadSetting(4) == 1) && (imNetwork == 1))
		{
			if(msnAllowed) {
				showWaiting("Connect", 0, "Menghubungkan ke MSN");
				connectionThread.sendIMRequest((short) 206, 2, 1, showOffline);
				return;
			}
		} else if ((loadSetting(5) == 1) && (imNetwork <= 2))
		{
			if(yahooAllowed) {
				showWaiting("Connect", 0, "Menghubungkan ke Yahoo!");
				connectionThread.sendIMRequest((short) 206, 4, 1, showOffline);
				imNetwork = 3;
				return;
			}
		} else
		{
			flowStep = 1;
			setScreen(10);
			screenState = 0;
		}
	}

	//function: truncateText
	public static String truncateText(String title, int width, Graphics g)
	{
		// Returns the title unchanged when it fits; otherwise it grows a prefix while the next,
		// longer one still fits in width minus the width of "..." and appends "...". With 7-pixel
		// characters and 40 pixels left, a 5-character prefix (35) fits and 6 (42) does not,
		// giving five characters plus "...".
		if (g.getFont().stringWidth(title) <= width)
		{
			return title;

		}

		int i = 1;

		while (i < title.length() && g.getFont().stringWidth(title.substring(0, i + 1)) <= width - g.getFont().stringWidth("..."))
		{

			i++;

		}

		return title.substring(0, i).concat("...");
	}
	
	//function: scrollMenu
	public final void scrollMenu(int n, int length)
	{
		// Passes straight through to chatView.scroll.
		chatView.scroll(n, length);
	}

	//function: trimInputText - drops a trailing null char from phone number input
	private void trimInputText()
	{
		// Drops one trailing '\0' from a phone-number box. The constraint must equal PHONENUMBER
		// exactly, so a box with extra modifier flags is left alone.
		if ((inputBox.getConstraints() == TextField.PHONENUMBER) && (inputBox.getString().length() > 0)
				&& inputBox.getString().charAt(inputBox.getString().length() - 1) == '\0')
		{
			inputBox.setString(inputBox.getString().substring(0, inputBox.getString().length() - 1));
		}
	}
	
	//function: showRoomList
	private void showRoomList()
	{
		// Lists the rooms vector, each entry labelled with field 1, annotated "(field 4/field 3)"
		// and given data -1, then adds entries with data 1, 2 and 3. Select for state 7 dispatches
		// on that data, and because the last entry's data is 3, Back from this list goes to the
		// main menu.
		this.roomPage = 1;
		currentMenu = new DialogScreen(this, 7, "Room Chat", 0);
		for (int i = 0; i < rooms.size(); i++)
		{
			Packet room = (Packet) rooms.elementAt(i);
			currentMenu.addItem(2, room.getString((short) 1), (byte) 1, "(" + room.getInteger((short) 4) + "/" + room.getInteger((short) 3) + ")", -1);
		}
		currentMenu.addItem(-1, null, (byte) 1, null, -1);
		currentMenu.addItem(-1, "Room Lainnya", (byte) 1, null, 1);
		currentMenu.addItem(-1, "Cari", (byte) 1, null, 2);
		currentMenu.addItem(-1, "Buat Room", (byte) 1, null, 3);
		setScreen(10);
		screenState = 7;
	}
	
	//function: showAccountMenu
	private void showAccountMenu()
	{
		// Account menu in state 26; its labels run the SaldoKu, Isi ulang and Ubah Password
		// handlers.
		screenState = 26;
		currentMenu = new DialogScreen(this, 26, "Accountku", 0);
		currentMenu.addItem(-1, "SaldoKu", (byte) 1, null, -1);
		currentMenu.addItem(-1, "Isi ulang", (byte) 1, null, -1);
		currentMenu.addItem(-1, "Ubah Password", (byte) 1, null, -1);
	}
	
	//function:showGroupPicker - builds the group list and returns the number of groups
	private int showGroupPicker(String title, int layer) {
		// Lists the roster groups, each with its groupId as data, and returns the count. Callers
		// let the user choose (state 8, then Finish) only when more than one group exists; with a
		// single group they send at once using getData(0).
		contactGroupMenu = new DialogScreen(this, 8, title, layer);
		Vector groups = roster.getGroups();
		for (int i=0; i<groups.size(); i++)
			contactGroupMenu.addItem(-1, ((ChatMessage)groups.elementAt(i)).name, (byte) 1, null, ((ChatMessage)groups.elementAt(i)).groupId);
		return contactGroupMenu.getItemCount();
	}
	
	//function: showChatMenu
	private void showChatMenu()
	{
		// Entries depend on chatType. Type 3 gets room actions and type 2 group-chat actions. Any
		// other chat offers "Tambah ke Daftar Kontak" only for contact id -1, and invite or block
		// only with a known username. It also makes the canvas current, so a TextBox handler can
		// call it directly.
		ChatRoom currRoom = chatView.getChat(chatView.currentIndex);
		screenState = 29;
		currentMenu = new DialogScreen(this, 29, "Menu", 0);
		if (currRoom.chatType == 3) {
			currentMenu.addItem(-1, "List Users", (byte) 1, null, -1);
			currentMenu.addItem(-1, "Chat Privat", (byte) 1, null, -1);
			currentMenu.addItem(-1, "Tendang User", (byte) 1, null, -1);
			currentMenu.addItem(-1, "Tinggalkan Room", (byte) 1, null, -1);
		} else if (currRoom.chatType == 2) {
			currentMenu.addItem(-1, "Tambah ke Daftar Kontak", (byte) 1, null, -1);
			currentMenu.addItem(-1, "Ajak User", (byte) 1, null, -1);
			currentMenu.addItem(-1, "Tutup Chat", (byte) 1, null, -1);
		} else {
			if (currRoom.getContactId() == -1) currentMenu.addItem(-1, "Tambah ke Daftar Kontak", (byte) 1, null, -1);
			if (currRoom.getUsername() != null) {
				currentMenu.addItem(-1, "Ajak User", (byte) 1, null, -1);
				currentMenu.addItem(-1, "Block User", (byte) 1, null, -1);
			}
			currentMenu.addItem(-1, "Tutup Chat", (byte) 1, null, -1);
		}
		display.setCurrent(this);
	}
	
	//function:restoreScreenState - reopens the context menu of the selected roster entry
	private void restoreScreenState() {
		// Returns to the context menu of the selected roster node: type 0 opens the group menu, 1
		// the contact menu and 3 the main menu. Any other type leaves screenState unchanged.
		switch (MessageQueue.getNode(MessageQueue.getSelectedIndex()).getType()) {
			case 0: screenState = 2; return;
			case 1: screenState = 1; return;
			case 3: screenState = 10; break;
			default: break;
		}	
	}
	
	//function: commandAction
	public final void commandAction(Command command, Displayable displayable) {
		// Dispatches on the command object first, then on screenState, screenId and inputAction;
		// most branches end in a repaint so paint rebuilds the panel and soft keys.
		if (command == blankCommand)
			return;
		else if (command == closeCommand)
		{
			// Read-only screens close to the screen they were opened from, for example 26 to 29
			// and 39 to 38. Screen 18 returns to the mode of currentPanel, and screen 1 returns to
			// the roster with the settings menu open.
			switch (screenId)
			{
				case 1:
					setScreen(10);
					screenState = 3;
					break;
				case 12:
					setScreen(11);
					break;
				case 18:
					setScreen(currentPanel.mode);
					break;
				case 26:
					setScreen(29);
					break;
				case 28:
					setScreen(27);
					break;
				case 32:
					setScreen(31);
					break;
				case 35:
					setScreen(34);
					break;
				case 37:
					setScreen(25);
					break;
				case 39:
					setScreen(38);
					break;
				default:
					break;
			}
			repaint();
		} else if (command == menuCommand)
		{
			// In a chat, Menu opens the chat menu. On the roster it opens the menu matching the
			// selected node: type 3 the main menu, 0 the group menu, 1 the contact menu.
			if (screenId == 6)
				showChatMenu();
			else if (screenId == 10)
			{
				Envelope env;
				if ((env = MessageQueue.getNode(MessageQueue.getSelectedIndex())).getType() == 3)
				{
					screenState = 10;
					rosterMenu.resetSelection();
				} else if (env.getType() == 0)
				{
					// An empty group's first entry becomes "Expand" with flag 2; otherwise it
					// shows the action that flips the collapsed flag.
					if (env.getGroup().contactCount == 0) //empty group
						groupMenu.setItem(0, -1, "Expand", (byte) 2, null, -1);
					else
						groupMenu.setItem(0, -1, env.getGroup().collapsed ? "Expand" : "Collapse", (byte) 1, null, -1);
					this.screenState = 2;
					groupMenu.resetSelection();
				} else if (env.getType() == 1)
				{
					// "Chat" gets flag 1 only for an online contact whose status is not 99, the
					// status the presence menu sends for "Terlihat Offline".
					contactMenu.setItem(0, -1, "Chat", (env.getContact().isOnline() && env.getContact().status != 99) ? (byte) 1 : (byte) 2, null, -1);
					this.screenState = 1;
					contactMenu.resetSelection();
				}
			}
			repaint();
		} else if (command == unblockCommand)
		{
			// Unblocks the selected name in the list; block false unblocks, while Block User
			// sends true.
			showWaiting("Blocked Users", this.screenState, "Unblocking " + currentMenu.getLabel(currentMenu.selectedIndex));
			connectionThread.sendBlockRequest(currentMenu.getLabel(currentMenu.selectedIndex), false);
		} else if (command == backCommand)
		{
			if (screenState > 0)
			{
				switch (screenState)
				{
					// Top-level menus simply close.
					case 1:
					case 2:
					case 10:
					case 29:
						screenState = 0;
						break;
					// Submenus opened from a roster context menu return to that menu.
					case 3:
					case 9:
					case 25:
					case 26:
					case 27:
						restoreScreenState();
						break;
					// A list whose last entry has data 1 to 3, as built by showRoomList, returns
					// to the main menu. Any other list, such as a search or page result, is
					// replaced by the full list.
					case 7:
						if (currentMenu.getData(currentMenu.getItemCount() - 1) <= 3
								&& currentMenu.getData(currentMenu.getItemCount() - 1) != -1)
						{
							screenState = 10;
						} else
						{
							showRoomList();
						}
						break;
					case 8:
						screenState = contactGroupMenu.parentState == -1 ? 0 : contactGroupMenu.parentState;
						break;
					// parentState -1 ends on the login screen with the roster cleared, except
					// during registration (31), where only the dialog closes. Otherwise the parent
					// dialog returns, rebuilt for the room list 7 and the chat menu 29.
					case 21:
						if (this.errorMenu.parentState == -1)
						{
							if (screenId != 31)
							{
								setScreen(15);
								MessageQueue.clear();
							}
							screenState = 0;
						} else
						{
							screenState = errorMenu.parentState;
							
							if (errorMenu.parentState == 7)
							{
								showRoomList();
							} else if (errorMenu.parentState == 29)
							{
								showChatMenu();
							}
							// During the connect flow on screen 7 this moves on from network 1 to
							// network 2; after network 2 the flow ends on the roster.
							if ((screenId == 7) && flowStep == 1)
							{
								if (imNetwork == 1)
								{
									imNetwork = 2;
									connectSelected();
								} else
								{
									setScreen(10);
									screenState = 0;
								}
							}
						}
						break;
					// A confirmation raised from the IM menu (parent 24) rebuilds that menu;
					// others return to their parent state.
					case 22:
						if (dialogMenu.parentState == 24)
							showIMMenu(imNetwork);
						else
							screenState = dialogMenu.parentState;
						break;
					// Cancelling the wait abandons the pending request before the animation stops.
					case 23:
						screenState = infoMenu.parentState;
						this.connectionThread.cancelPending();
						this.infoMenu.stopWaiting();
						break;
					// Back from the IM menu opens the IM choice list and sets flowStep 2, so Back
					// from a later setup form returns to the IM menu.
					case 24:
						flowStep = 2;
						currentMenu = new DialogScreen(this, 27, "IMs", 0);
						currentMenu.addItem(-1, "MSN", (byte) 1, null, -1);
						currentMenu.addItem(-1, "Yahoo!", (byte) 1, null, -1);
						screenState = 27;
						break;
					case 30:
					case 31:
					case 32:
					case 33:
					case 35:
						showChatMenu();
						break;
					case 34:
						screenState = 3;
						break;
					default:
						break;
				}
			} else if (display.getCurrent() == inputBox)
			{
				switch (inputAction)
				{
					case 1:
					case 0:
						restoreScreenState();
						break;
					case 2:
						inputAction = 1;
						showTextInput("Pesan SMS", phoneNumber != null ? phoneNumber : "",
								160, TextField.ANY);
						return;
					case 4:
						setScreen(3);
						break;
					case 5:
						inputAction = 4;
						showTextInput("Nomor HP", "", 320, TextField.PHONENUMBER);
						return;
					case 6: //dial a call
						setScreen(17);
						break;
					case 10:
						screenState = 2;
						break;
					case 13: //account activation
						setScreen(41);
						break;
					case 15: //resend activation code
						setScreen(40);
						break;
					case 38:
						showChatMenu();
						break;
					default:
						break;
				}
				// Branches that open another TextBox return before this line.
				display.setCurrent(this);
			} else if (screenState != -1 && screenId != 14 && screenId != 42)
			{
				switch (screenId)
				{
					case 3:
					case 17:
					case 23:
						restoreScreenState();
						setScreen(10);
						break;
					// The add-by-username form returns to the chat when one is open, otherwise to
					// the add-contact screen.
					case 4:
						if (chatView.currentIndex == -1)
						{
							setScreen(3);
						} else
						{
							setScreen(6);
						}
						break;
					case 5:
					case 20:
					case 25:
						setScreen(10);
						showAccountMenu();
						break;
					case 9:
						if (chatView.currentIndex != -1)
						{
							showChatMenu();
						} else
						{
							restoreScreenState();
							setScreen(10);
						}
						break;
					case 11:
					case 34:
						showRoomList();
						break;
					case 13:
						setScreen(42);
						break;
					// flowStep 1 returns to IM options; flowStep 2 returns to the roster with the
					// IM menu.
					case 22:
						if(flowStep==1)
							setScreen(7);
						else if(flowStep==2) {
							setScreen(10);
							showIMMenu(imNetwork);
						}
						break;
					case 27:
					case 29:
						setScreen(25);
						break;
					case 31:
						setScreen(16);
						break;
					case 38:
						setScreen(20);
						break;
					case 40:
						setScreen(41);
						break;
					default:
						break;
				}
			} else
			{
				setScreen(15);
				screenState = 0;
			}
			repaint();
		} else if (command == selectCommand)
		{
			//check the current selected element
			DialogScreen currMenu;
			// Inactive entries of the current dialog are ignored. Labels are matched first;
			// remaining choices are handled by screenState.
			if (!(currMenu = getCurrentMenu()).isInactive(currMenu.selectedIndex))
			{
				String currentCommand;
				// Labels are compared exactly, so they must match the strings the menus were built
				// with.
				if ((currentCommand = currMenu.getLabel(currMenu.selectedIndex)).compareTo("Chat") == 0)
				{
					// Offers a network choice (state 25) only when more than one network is
					// available. With one, the chat opens directly: the first label maps to
					// network 1, "MSN chat" to 4 and anything else to 6.
					selectedContact = MessageQueue.getNode(MessageQueue.getSelectedIndex()).getContact();
					
					currentMenu = new DialogScreen(this, 25, "Chat", screenState);
					if ((selectedContact.username != null) && (selectedContact.usernameStatus != 99))
						currentMenu.addItem(-1, "mig33 chat", (byte) 1, null, -1);
					if (msnEnabled && (selectedContact.msnName != null) && (selectedContact.msnStatus != 99))
						currentMenu.addItem(-1, "MSN chat", (byte) 1, null, -1);
					if(yahooEnabled && (selectedContact.yahooName != null) && (selectedContact.yahooStatus != 99))
						currentMenu.addItem(-1, "Yahoo! chat", (byte) 1, null, -1);
					
					if (currentMenu.getItemCount() > 1)
					{
						screenState = 25;
					} else
					{
						chatView.openChat(selectedContact, currentMenu.getLabel(currentMenu.selectedIndex).equals("mig33 chat") ? 1 :
							currentMenu.getLabel(currentMenu.selectedIndex).equals("MSN chat") ? 4 :
								6, 1);
					}
					repaint();
					return;
					
				} else if (currentCommand.compareTo("Lihat Detail") == 0)
				{
					selectedContact = MessageQueue.getNode(MessageQueue.getSelectedIndex()).getContact();
					// The panel is built with mode 9 and prefilled before setScreen(9), so paint
					// keeps it instead of building an empty one.
					currentPanel = new FormScreen(this, "Detail Kontak", 9, null);
					for (int i = 0; i < currentPanel.getItemCount(); ++i)
					{
						if (currentPanel.getType(i) == 0)
						{
							if (currentPanel.getLabel(i).compareTo("Tampilan Nama") == 0)
							{
								currentPanel.setText(i, selectedContact.displayName);
							} else if (currentPanel.getLabel(i).compareTo("Username mig33") == 0
									&& selectedContact.username != null)
							{
								if (selectedContact.username != null)
								{
									currentPanel.setText(i, selectedContact.username);
								}
							} else if (currentPanel.getLabel(i).compareTo("Nomor HP") == 0)
							{
								if (selectedContact.phoneNumber != null)
								{
									currentPanel.setText(i, selectedContact.phoneNumber);
								}
							} else if (currentPanel.getLabel(i).compareTo("Username MSN") == 0)
							{
								if (selectedContact.msnName != null)
								{
									currentPanel.setText(i, selectedContact.msnName);
								}
							} else if (currentPanel.getLabel(i).compareTo("Yahoo! ID") == 0)
							{
								if (selectedContact.yahooName != null)
								{
									currentPanel.setText(i, selectedContact.yahooName);
								}
							}
						}
					}
					setScreen(9);
					screenState = 0;
					repaint();
					return;
					
				} else if (currentCommand.compareTo("Sign In") == 0)
				{
					// The waiting dialog uses the IM menu as its layer, so Back returns there.
					// Request 206 carries network code 2, 4 or 5 and showOffline.
					showWaiting("Connect", this.screenState, "Menghubungkan ke " + (imNetwork == 1 ? "MSN" : "Yahoo!"));
					connectionThread.sendIMRequest((short) 206, imNetwork == 1 ? 2 :
						imNetwork == 2 ? 4 : 5, 1, showOffline);
					return;
				} else if (currentCommand.compareTo("Sign Out") == 0)
				{
					showWaiting("Terputus", this.screenState, "Terputus dari " + (imNetwork == 1 ? "MSN" : "Yahoo!"));
					connectionThread.sendIMRequest((short) 302, imNetwork == 1 ? 2 :
						imNetwork == 2 ? 4 : 5, -1, false);
					return;
					
				} else if (currentCommand.compareTo("Add/Edit IM") == 0)
				{
					//edit/view im details
					this.flowStep = 2;

					// Without details this only sends request 905; the form opens on a later
					// selection, once imDetails is set.
					if (imDetails == null)
					{
						showWaiting("Detail IM", this.screenState, "Retrieving IM Details...");
						connectionThread.sendEmptyRequest((short) 905);
						return;
					}
					if (imNetwork == 1)
					{
						currentPanel = new FormScreen(this, "Atur MSN", 22, "MSN");
						// Network 1 reads fields 15 and 16, network 2 fields 18 and 19; a missing
						// field becomes "".
						currentPanel.setCredentials(imDetails.getString((short) 15) != null ? imDetails.getString((short) 15) : "", imDetails.getString((short) 16) != null ? imDetails.getString((short) 16) : "");
						
					} else if (imNetwork == 2)
					{
						currentPanel = new FormScreen(this, "Yahoo! Setup", 22, "Yahoo!");
						currentPanel.setCredentials(imDetails.getString((short) 18) != null ? imDetails.getString((short) 18) : "", imDetails.getString((short) 19) != null ? imDetails.getString((short) 19) : "");
					}
					setScreen(22);
					screenState = 0;
					repaint();
					return;
					
				} else if (currentCommand.compareTo("Gabung Room Chat") == 0)
				{
					// A new room listing forgets the last search and page and sends the joined-room
					// history from loadHistory.
					this.roomName = null;
					this.roomPage = 1;
					rooms.removeAllElements();
					showWaiting("Room Chat", 0, "Retrieving...");
					connectionThread.sendRoomRequest(null, -1, loadHistory());
					return;
					
				} else if (currentCommand.compareTo("Expand") == 0)
				{
					// The roster is shared with the connection thread, so expand and collapse run
					// under its lock.
					synchronized (roster)
					{
						roster.setCollapsed(false, MessageQueue.getSelectedIndex());
					}
					screenState = 0;
					repaint();
					return;
					
				} else if (currentCommand.compareTo("Collapse") == 0)
				{
					synchronized (roster)
					{
						roster.setCollapsed(true, MessageQueue.getSelectedIndex());
						MessageQueue.setChanged(true);
						
					}
					screenState = 0;
					repaint();
					return;
					
				} else if (currentCommand.compareTo("Hapus Kontak") == 0)
				{
					inputAction = 21;
					selectedContact = MessageQueue.getNode(MessageQueue.getSelectedIndex()).getContact();
					// Confirmation with inputAction 21, whose Next sends request 406 with the
					// contact id. The second sentence of the message appears only when the contact
					// has an IM name.
					dialogMenu = new DialogScreen(this, 22, "Hapus Kontak?", screenState);
					dialogMenu.setMessage("Kamu akan menghapus \"" + selectedContact.displayName + "\" dari list kontakmu."
							+ (((selectedContact.msnName == null) && (selectedContact.yahooName == null)) ?
								"" : "Ini juga akan menghapus kontak dari IM desktop kamu."));
					// show confirmation for delete
					screenState = 22;
					repaint();
					return;
					
				} else if (currentCommand.compareTo("Hapus Group") == 0)
				{
					selectedGroup = MessageQueue.getNode(MessageQueue.getSelectedIndex()).getGroup();
					
					// Only an empty group can be deleted, and never the last one. Either refusal
					// shows a warning with layer 2.
					if (selectedGroup.contactCount != 0)
					{
						openPanel("Group harus kosong.", inputAction, "Peringatan", 2, screenId, 21);
					} else {
						if (roster.getGroups().size() > 1) {
							// show confirmation for delete
							inputAction = 22;
							dialogMenu = new DialogScreen(this, 22, "hapus Group?", screenState);
							dialogMenu.setMessage("Kamu akan menghapus group \"" + selectedGroup.name + "\" dari list kontakmu.");
							screenState = 22;
						} else
							openPanel("Kamu harus memiliki paling sedikit satu group.", inputAction, "Peringatan", 2, screenId, 21);
					}
					repaint();
					return;
					
				} else if (currentCommand.compareTo("Keluar") == 0)
				{
					// Logout is request 300, which the Exit command also sends on logged-in
					// screens.
					showWaiting("Logout", 0, "Logging out...");
					connectionThread.sendEmptyRequest((short) 300);
					return;
					
				} else if (currentCommand.compareTo("Tentang Mig33") == 0)
				{
					setScreen(1);
					screenState = 0;
					repaint();
					return;
					
				} else if (currentCommand.compareTo("Buat Panggilan") == 0)
				{
					// An activated account gets call form 17, with the destination from the
					// selected contact's phone number and the source from callerNumber. Otherwise
					// a notice sets inputAction 23, whose Next opens activation screen 41.
					if (accountActivated)
					{
						int i = 0;
						boolean destinationFilled = false;
						setScreen(17);
						screenState = 0;
						
						currentPanel = new FormScreen(this, "Buat Panggilan", 17, null);
						Envelope env = MessageQueue.getNode(MessageQueue.getSelectedIndex());
						
						for (i = 0; i < currentPanel.getItemCount(); ++i)
						{
							if (currentPanel.getType(i) == 0)
							{
								if((currentPanel.getLabel(i) != null) && currentPanel.getLabel(i).equals("Nomor Tujuan"))
								{
									if((env.getType() == 1) && (env.getContact().phoneNumber != null))
									{
										currentPanel.setText(i, env.getContact().phoneNumber);
										destinationFilled = true;
									}
								} else if((currentPanel.getLabel(i) != null) && currentPanel.getLabel(i).equals("Nomor Asal."))
								{
									currentPanel.setText(i, MainCanvas.callerNumber);
									if(destinationFilled)
									{
										//move the selection to the next button
										for(;currentPanel.getType(i) != 5; ++i);
										// The empty loop above stops at the first row of type 5
										// from the source row on, so such a row must follow; the
										// selection moves there only when the destination was
										// filled.
										currentPanel.setSelectedIndex(i);
										
									}
								}
							}
						}
					} else
					{
						activationPending = true;

						dialogMenu = new DialogScreen(this, 22, "Info", screenState);
						dialogMenu.setMessage("Kamu harus mengaktifkan accountmu terlebih dahulu.");

						screenState = 22;
						inputAction = 23;
					}
					repaint();
					return;
					
				} else if (currentCommand.compareTo("Tambah Kontak") == 0)
				{
					flowStep = 2;
					setScreen(3);
					screenState = 0;
					repaint();
					return;
					
				} else if (currentCommand.compareTo("Ajak Temen") == 0)
				{
					setScreen(23);
					screenState = 0;
					repaint();
					return;
					
				} else if (currentCommand.compareTo("Ganti nama Group") == 0 ||
						currentCommand.compareTo("Tambah Group") == 0)
				{
					// inputAction 0 adds a group and 10 renames selectedGroup; the Next handler
					// for the TextBox reads it.
					inputAction = currentCommand.compareTo("Tambah Group") == 0 ?
						0 : 10;

					if (currentCommand.compareTo("Ganti nama Group") == 0)
						selectedGroup = MessageQueue.getNode(MessageQueue.getSelectedIndex()).getGroup();

					screenState = 0;
					showTextInput(currentCommand.equals("Tambah Group") ? "Nama Group" : "Nama Group Baru",
							"", 320, TextField.ANY);
					return;
					
				} else if (currentCommand.compareTo("Kirim SMS") == 0)
				{
					// SMS takes two TextBox steps: the text (160 characters, inputAction 1), then
					// the number (inputAction 2). selectedContact is set only for contact nodes,
					// so only then is the number prefilled.
					if (accountActivated)
					{
						inputAction = 1;
						selectedContact = null;
						selectedGroup = null;
						
						if (MessageQueue.getNode(MessageQueue.getSelectedIndex()).getType() == 1)
						{
							selectedContact = MessageQueue.getNode(MessageQueue.getSelectedIndex()).getContact();
						}
						screenState = 0;
						showTextInput("Pesan SMS", "", 160, TextField.ANY);
						return;
						
					} else
					{
						activationPending = true;
						inputAction = 23;

						dialogMenu = new DialogScreen(this, 22, "Info", screenState);
						dialogMenu.setMessage("Kamu harus mengaktifkan accountmu terlebih dahulu.");

						screenState = 22;
					}
					repaint();
					return;
					
				} else if (currentCommand.compareTo("Pengaturan") == 0)
				{
					this.screenState = 3;
					settingsMenu.resetSelection();
					
					// The connection row is refreshed from Main.connectionType each time settings
					// open.
					settingsMenu.setItem(3, -1, "Koneksi skarang.", (byte) 2, Main.connectionType == Main.connectionHttp ?
						"HTTP" : "TCP", -1);
					
					repaint();
					return;
					
				} else if (currentCommand.compareTo("Pindah ke Group") == 0)
				{
					selectedContact = MessageQueue.getNode(MessageQueue.getSelectedIndex()).getContact();
					showGroupPicker("Tambah ke Group", screenState);
					screenState = 8;
					repaint();
					return;
				} else if (currentCommand.compareTo("Set Kehadiran") == 0) 
				{
					// Entry ids 10, 11, 12 and 9 are mapped by the state 9 handler to status 1, 4,
					// 3 and 99.
					currentMenu = new DialogScreen(this, 9, "Kehadiran", 0);
					currentMenu.addItem(10, "Online", (byte) 1, null, -1);
					currentMenu.addItem(11, "Pergi", (byte) 1, null, -1);
					currentMenu.addItem(12, "Sibuk", (byte) 1, null, -1);
					currentMenu.addItem(9, "Terlihat Offline", (byte) 1, null, -1);
					screenState = 9;
					repaint();
					return;
				} else if (currentCommand.compareTo("IM Lainnya") == 0) 
				{
					currentMenu = new DialogScreen(this, 27, "IMs", 0);
					currentMenu.addItem(-1, "MSN", (byte) 1, null, -1);
					currentMenu.addItem(-1, "Yahoo!", (byte) 1, null, -1);
					screenState = 27;
					repaint();
					return;
				} else if (currentCommand.compareTo("Login Otomatis") == 0)
				{
					// Flips the stored value between 1 and 2, then reloads it so the row shows
					// what was actually stored.
					saveSetting(1, loadSetting(1) == 1 ? 2 : 1);
					settingsMenu.setItem(0, -1, "Login Otomatis", (byte) 1, loadSetting(1) == 1 ? "ON" : "OFF", -1);
					screenState = 3;
					repaint();
					return;
				} else if (currentCommand.compareTo("Suara") == 0)
				{
					saveSetting(2, loadSetting(2) == 1 ? 2 : 1);
					settingsMenu.setItem(1, -1, "Suara", (byte) 1, loadSetting(2) == 1 ? "ON" : "OFF", -1);
					screenState = 3;
					repaint();
					return;
				} else if (currentCommand.compareTo("Accountku") == 0)
				{
					showAccountMenu();
					repaint();
					return;
				} else if (currentCommand.compareTo("SaldoKu") == 0)
				{
					this.showWaiting("Saldo Account", this.screenState, "Retrieving Balance...");
					connectionThread.sendEmptyRequest((short) 901);
					return;
					
				} else if (currentCommand.compareTo("Ubah Password") == 0)
				{
					setScreen(5);
					screenState = 0;
					repaint();
					return;
				} else if(currentCommand.compareTo("Isi ulang") == 0) {
					setScreen(25);
					screenState = 0;
					repaint();
					return;
				} else if(currentCommand.compareTo("Hapus IM") == 0) {
					inputAction = 30;
					// Confirmation with parent 24 and inputAction 30. Its Next clears that
					// network's login fields in imDetails and sends them.
					dialogMenu = new DialogScreen(this, 22, "Hapus IM", 24);
					dialogMenu.setMessage("Menghapus" + ((imNetwork == 1) ? "MSN" : "Yahoo!") +
							" smua IM akan di hapus" + ((imNetwork == 1) ? "MSN" : "Yahoo!") +
							" contacts as well as your login details for that messenger.");
					screenState = 22;
					repaint();
					return;
				} else if(currentCommand.compareTo("Blocked Users") == 0) {
					// The blocked-users request goes through sendBlockedListRequest. A list shown in
					// state 34 gets the Unblock soft key from paint.
					showWaiting("Blocked Users", screenState, "Retrieving...");
					connectionThread.sendBlockedListRequest();
					return;
				}
				
				switch (screenState)
				{
					// Room entries (data -1) are added to the history and joined with request 703,
					// using layer 7 so Back returns to the list. Data 1 lists again, 2 opens the
					// search, 3 opens create, and 4 and 5 page through roomPage.
					case 7:
						if (currentMenu.getData(currentMenu.selectedIndex) != -1)
						{
							if (currentMenu.getData(currentMenu.selectedIndex) == 1)
							{
								roomName = null;
								this.showWaiting("Room Chat", 0, "Retrieving...");
								connectionThread.sendRoomRequest(null, -1, null);

							} else if (currentMenu.getData(currentMenu.selectedIndex) == 2)
							{
								setScreen(34);
								screenState = 0;

							} else if (currentMenu.getData(currentMenu.selectedIndex) == 3)
							{
								roomName = null;
								setScreen(11);
								screenState = 0;

							} else if (currentMenu.getData(currentMenu.selectedIndex) == 4)
							{
								showWaiting("Room Chat", 0, "Retrieving...");
								connectionThread.sendRoomRequest(roomName != null ?
										roomName : null, ++this.roomPage, null);

							} else if (currentMenu.getData(currentMenu.selectedIndex) == 5)
							{
								showWaiting("Room Chat", 0, "Retrieving...");
								connectionThread.sendRoomRequest(roomName != null ?
										roomName : null, --this.roomPage, null);
							}
						} else
						{
							addHistory(currentMenu.getLabel(currentMenu.selectedIndex));
							showWaiting("Room Chat", 7, "Gabung ke Room Chat...");
							connectionThread.sendRequest((short) 703, currentMenu.getLabel(currentMenu.selectedIndex));
						}
						break;
					case 9:
					{
						int newStatus = 1;
						
						// Maps the chosen entry id to a status value: 9 to 99, 10 to 1, 11 to 4,
						// 12 to 3, and 1 by default.
						switch(currentMenu.getId(currentMenu.selectedIndex)) {
							case 9: newStatus = 99; break;
							case 10: newStatus = 1; break;
							case 11: newStatus = 4; break;
							case 12: newStatus = 3; break;
							default: break;
						}
						showWaiting("Kehadiran", 0, "Mengubah kehadiran...");
						connectionThread.sendStatusRequest(newStatus);
						break;
					}
					// Network codes 1, 4 and 6 are the same ones the direct Chat path uses.
					case 25:
						if (currentMenu.getLabel(currentMenu.selectedIndex).equals("mig33 chat"))
						{
							chatView.openChat(selectedContact, 1, 1);

						} else if (currentMenu.getLabel(currentMenu.selectedIndex).equals("MSN chat"))
						{
							chatView.openChat(selectedContact, 4, 1);

						} else if (currentMenu.getLabel(currentMenu.selectedIndex).equals("Yahoo! chat"))
						{
							chatView.openChat(selectedContact, 6, 1);
						}
						break;
					case 27:
						if (currentMenu.getLabel(currentMenu.selectedIndex).equals("MSN"))
						{
							imNetwork = 1;

						} else if (currentMenu.getLabel(currentMenu.selectedIndex).equals("Yahoo!"))
						{
							imNetwork = 2;
						}
						showIMMenu(imNetwork);
						break;
					case 29:
						// List Users, Chat Privat and Tendang User all send request 707 for the
						// room; only inputAction (40, 41, 39) and the waiting layer differ.
						if (currentMenu.getLabel(currentMenu.selectedIndex).equals("List Users"))
						{
							inputAction = 40;
							showWaiting("List Users", screenState, "Listing room users...");
							connectionThread.sendRequest((short) 707, chatView.getChat(chatView.currentIndex).roomId);

						} else if (currentMenu.getLabel(currentMenu.selectedIndex).equals("Ajak User"))
						{
							// Lists roster contacts that have a username, are not at status 99 and
							// are not the logged-in user. With none, a warning with layer 29 is
							// shown.
							currentMenu = new DialogScreen(this, 32, "Ajak User", 0);
							synchronized (this.roster)
							{
								for (int i = 0; i < this.roster.nodeCount; i++)
								{
									if ((MessageQueue.getNode(i).getType() == 1)
											&& MessageQueue.getNode(i).getContact().username != null
											&& MessageQueue.getNode(i).getContact().usernameStatus != 99
											&& !MessageQueue.getNode(i).getContact().username.equals(
											ServerConnectionThread.loginCredentials[0]))
									{
										currentMenu.addItem(-1, MessageQueue.getNode(i).getContact().username, (byte) 1, null, -1);
									}
								}
							}
							if(currentMenu.getItemCount()==0) {
								openPanel("Kontak tdk ada yg online", inputAction,
										"Peringatan", 29, screenId, 21);
							}
							else {
								screenState = 32;
							}

						} else if (currentMenu.getLabel(currentMenu.selectedIndex).equals("Chat Privat"))
						{
							inputAction = 41;
							showWaiting("Chat Privat", 29, "Retrieving...");
							connectionThread.sendRequest((short) 707, chatView.getChat(chatView.currentIndex).roomId);

						} else if (currentMenu.getLabel(currentMenu.selectedIndex).equals("Tendang User"))
						{
							inputAction = 39;
							showWaiting("Tendang User", 29, "Retrieving...");
							connectionThread.sendRequest((short) 707, chatView.getChat(chatView.currentIndex).roomId);

						} else if (currentMenu.getLabel(currentMenu.selectedIndex).equals("Tinggalkan Room"))
						{
							showWaiting("Tinggalkan Room", 0, "Meninggalkan Room Chat...");
							connectionThread.sendRequest((short) 704, chatView.getChat(chatView.currentIndex).roomId);

						} else if (currentMenu.getLabel(currentMenu.selectedIndex).equals("Tambah ke Daftar Kontak"))
						{
							// With a known username, the add form opens prefilled. Otherwise
							// request 754 fetches the group-chat users with inputAction 42, and
							// choosing one in state 35 opens that form.
							if (chatView.getChat(chatView.currentIndex).getUsername() != null)
							{
								currentPanel = new FormScreen(this, "Tambah mig33 kontak", 4, chatView.getChat(chatView.currentIndex).getUsername());
								setScreen(4);
								screenState = 0;

							} else
							{
								inputAction = 42;
								showWaiting("Group Chat", 0, "Retrieving User list...");
								connectionThread.sendRequest((short) 754, chatView.getChat(chatView.currentIndex).roomId);
							}
						} else if (currentMenu.getLabel(currentMenu.selectedIndex).equals("Block User"))
						{
							inputAction = 35;
							dialogMenu = new DialogScreen(this, 22, "Block User", screenState);
							dialogMenu.setMessage("Kamu yakin untuk memblok" + chatView.getChat(chatView.currentIndex).getUsername() + " ?");

							screenState = 22;
						} else if (currentMenu.getLabel(currentMenu.selectedIndex).equals("Tutup Chat"))
						{
							// Group chats (type 2) are left through request 753; other chats close
							// locally.
							if (chatView.getChat(chatView.currentIndex).chatType == 2)
							{
								showWaiting("Tinggalkan Room", 0, "Meninggalkan Group Chat...");
								connectionThread.sendRequest((short) 753, chatView.getChat(chatView.currentIndex).roomId);
							} else
							{
								chatView.closeCurrentChat();
								screenState = 0;
							}
						}
						repaint();
						break;
					case 30:
						showWaiting("Tendang User", 0, "Meminta Tendangan...");
						connectionThread.sendKickRequest(currentMenu.getLabel(currentMenu.selectedIndex), chatView.getChat(chatView.currentIndex).roomId);
						break;
					case 31:
						// Entry 0 asks for a typed username (inputAction 38). Any other entry
						// opens a private chat with that name, which is also stored as attribute
						// 57.
						if (currentMenu.selectedIndex == 0)
						{
							inputAction = 38;
							showTextInput("Masukan Username", "", 320, TextField.ANY);
							break;
						}
						ChatScreen newChat = new ChatScreen(currentMenu.getLabel(currentMenu.selectedIndex), 1, 1, 0);
						newChat.addValue(57, currentMenu.getLabel(currentMenu.selectedIndex));
						chatView.openChat(newChat, 1, 1);
						screenState = 0;
						break;
					case 32:
						showWaiting("Ajak User", screenState, "Mengajak user...");
						// Room invitations pass a null username and the room id; other chats pass
						// the chat's username.
						connectionThread.sendInviteUserRequest(chatView.getChat(chatView.currentIndex).roomId != null ? null
																: chatView.getChat(chatView.currentIndex).getUsername(),
								currentMenu.getLabel(currentMenu.selectedIndex),
								chatView.getChat(chatView.currentIndex).roomId);
						break;
					case 35:
						if (inputAction == 42)
						{
							//add a group chat user as contact
							currentPanel = new FormScreen(this, "Tambah mig33 kontak", 4, currentMenu.getLabel(currentMenu.selectedIndex));
							setScreen(4);
							screenState = 0;
						}
						break;
					default:
						break;
				}
				repaint();
				return;
			}
			
		} else if (command == writeCommand)
		{
			// Opens a message box with Send and Back; inputAction 7 makes Send deliver the text to
			// the current chat.
			inputAction = 7; //chat
			
			screenState = 0;
			inputBox = new TextBox("", "", 320, TextField.ANY);

			inputBox.addCommand(sendCommand);
			inputBox.addCommand(this.backCommand);
			inputBox.setCommandListener(this);
			inputBox.setTitle("Tulis Pesan:");
			display.setCurrent(inputBox);
			
			defaultCommand = this.sendCommand;
			return;
			
		} else if ((command == nextCommand) || command == sendCommand)
		{
			int i;
			
			// With a dialog open, Next and Send continue the step that inputAction names.
			if (screenState > 0)
			{
				switch (inputAction)
				{
					case 14: //show announcement when logged in
						continueAfterNotice(2);
						break;
					case 15: //resend activation code
						// Uses the text still in inputBox from the resend prompt; with an empty
						// box nothing changes.
						if ((inputBox.getString() != null) && (inputBox.getString().length() > 0))
						{
							trimInputText();
							showWaiting("Kirim ulang Kode", 0, "Meminta Kode Aktivasi...");
							connectionThread.sendRequest((short) 205, inputBox.getString());
						}
						return;
					case 16:
					case 26:
					case 44:
						screenState = 0;
						break;
					case 18:
						if (!activationPending)
							continueAfterNotice(1);
						else
						{
							activationPending = false;
							setScreen(10);
							screenState = 0;
						}
						break;
					case 19:
						screenState = 3;
						break;
					case 20: //announcement
						continueAfterNotice(0);
						break;
					case 21: //remove contact
						showWaiting("Hapus Kontak", 0, "Menghapus Kontak...");
						// The request goes out only after confirmation, and the waiting dialog
						// replaces the confirmation.
						connectionThread.sendIntRequest((short) 406, selectedContact.contactId);
						return;
					case 22: //remove group
						showWaiting("Hapus Group", 0, "Menghapus group...");
						connectionThread.sendIntRequest((short) 409, selectedGroup.groupId);
						return;
					case 23:
						setScreen(41);
						screenState = 0;
						break;
					// Sends the callback request with the two stored numbers and mode 0; the call
					// form itself first sends mode 1 while retrieving rates.
					case 29:
						showWaiting("Buat Panggilan", 0, "Meminta Panggilan balik...");
						connectionThread.sendCallRequest(phoneNumber, secondaryNumber, 0);
						break;
					case 30:
						flowStep = 3;
						// Empty login fields are added to imDetails for the network being removed,
						// then the profile is sent; flowStep 3 marks this removal.
						if (imDetails == null) imDetails = new Packet((short) 906);
						if (imNetwork == 1)
						{
							showWaiting("Hapus IM", this.screenState, "Menghapus MSN...");
							imDetails.addNotice(new Notice((short) 15, ""));
							imDetails.addNotice(new Notice((short) 16, ""));
						} else if (imNetwork == 2)
						{
							showWaiting("Hapus IM", this.screenState, "Menghapus Yahoo!...");
							imDetails.addNotice(new Notice((short) 18, ""));
							imDetails.addNotice(new Notice((short) 19, ""));
						}
						connectionThread.sendProfileRequest();
						break;
					case 34:
						showAccountMenu();
						break;
					case 35:
						showWaiting("Block User", 29, "Blocking user...");
						connectionThread.sendBlockRequest(chatView.getChat(chatView.currentIndex).getUsername(), true);
						break;
					case 38:
						if ((inputBox.getString() != null) && (inputBox.getString().length() > 0))
						{
							ChatScreen newChat = new ChatScreen(inputBox.getString().toLowerCase(), 1, 1, 0);
							newChat.addValue(57, inputBox.getString().toLowerCase());
							chatView.openChat(newChat, 1, 1);
							display.setCurrent(this);
						}
						break;
					case 43:
						screenState = notifyMenu.parentState;
						break;
					// For a confirmed payment (45) or transfer (46), the dialog closes and Next
					// runs again with inputAction unchanged. The form handler for screen 29 or 38
					// then takes its sending branch.
					case 45:
					case 46:
						//confirmed, send the request
						screenState = 0;
						commandAction(nextCommand, this);
						break;
					default:
						break;
				}
				repaint();
				return;
			} else
			{
				// With a TextBox current and no dialog, Next continues the input flow that
				// inputAction names.
				if (display.getCurrent() == inputBox)
				{
					switch (inputAction)
					{
						case 0:
						case 10:
							// Empty input keeps the box on screen, because the return skips
							// setCurrent.
							if ((inputBox.getString() != null) && (inputBox.getString().length() > 0))
							{
								if (inputAction == 0) //add group
								{
									showWaiting("Tambah Group", 0, "Menambah Group...");
									connectionThread.sendAddGroupRequest(inputBox.getString());
									return;
								}
								if (inputAction == 10) //rename group
								{
									showWaiting("Perbaharui", 0, "Pembaharuan group...");
									connectionThread.sendRenameGroupRequest(inputBox.getString(), selectedGroup.groupId);
								}
							}
							return;

						case 1: //sms text entered, ask for the number
							// The SMS text is parked in phoneNumber while the number is asked; the
							// number is prefilled from a selected contact.
							phoneNumber = inputBox.getString();
							inputAction = 2;
							showTextInput("Nomor HP", selectedContact != null
									&& selectedContact.phoneNumber != null ? selectedContact.phoneNumber : "", 320, TextField.PHONENUMBER);

							return;
						case 2: //send sms
							if ((inputBox.getString() != null) && (inputBox.getString().length() > 0))
							{
								trimInputText();
								showWaiting("SMS", 0, "Mengirim SMS...");
								// Sends with code 2, the number from this box and the text from
								// the previous step.
								connectionThread.sendMessageWithCode((short) 2, inputBox.getString(), -1, phoneNumber);
							}
							return;
						case 4: //phone number of the new contact
							// The number is kept in phoneNumber and the display name is asked
							// next.
							if (inputBox.getString().length() > 0)
							{
								trimInputText();
								phoneNumber = inputBox.getString();
								inputAction = 5;
								showTextInput("Tampilan Nama", "", 320, TextField.ANY);
							}
							return;
						case 5: //display name of the new contact
							// With several groups the picker opens and Finish sends; with one
							// group the contact is added to it at once.
							if (showGroupPicker("Tambah ke Group", screenState) > 1)
							{
								screenState = 8;
								break;
							}
							showWaiting("Tambah Kontak", 0, "Menambah Kontak..");
							connectionThread.sendAddContactRequest(inputBox.getString(), phoneNumber, null, null, null, contactGroupMenu.getData(0), false);
							return;
						case 6:
						case 8:
						case 9:
						case 11:
						case 15:
						case 24:
						case 25:
						case 27:
							// A box titled "Username" stores its text lowercased. Other boxes have
							// a trailing '\0' removed from phone input and are stored as typed.
							if(inputBox.getTitle().equals("Username"))
							{
								currentPanel.setText(currentPanel.selectedIndex, 
										inputBox.getString().toLowerCase());
								break;
							}
							trimInputText();
							currentPanel.setText(currentPanel.selectedIndex, 
									inputBox.getString());
							break;
						case 7: //message only
						{
							// A blank message keeps the box open. Others are added to the chat
							// locally before sending, and then the chat screen returns.
							String txt = inputBox.getString().trim();
							if (txt.length() > 0)
							{
								synchronized (chatView)
								{
									ChatRoom chat = chatView.getChat(chatView.currentIndex);
									
									chat.addMessage(0, ServerConnectionThread.loginCredentials[0], txt);
									// The route follows what the chat has: a room id; else a
									// contact id, with the network's own name (1 username, 4 MSN
									// name, otherwise Yahoo! name); else a bare username.
									if (chat.roomId != null)
									{
										connectionThread.sendMessageWithSender((short) chat.network, chat.roomId, txt, chat.chatType);
										
									} else if (chat.getContactId() != -1)
									{
										connectionThread.sendMessageWithCode((short) chat.network,
												chat.network == 1 ? chat.getUsername() :
													chat.network == 4 ? chat.getMsnName()
															: chat.getYahooName(), chat.getContactId(), txt);
									} else if (chat.getUsername() != null)
									{
										connectionThread.sendMessageWithCode((short) chat.network, chat.getUsername(), -1, txt);
									}
								}
								setScreen(6);
								break;
							}
							return;
						}
						case 13: //account activation code
							if ((inputBox.getString() != null) && (inputBox.getString().length() > 0))
							{
								showWaiting("Aktifkan Account", 0, "Pengaktifan Account...");
								// Request 204 carries the typed activation code.
								connectionThread.sendRequest((short) 204, inputBox.getString());
							}
							break;
						case 31: //typing for MSN and yahoo name
							if ((inputBox.getString() != null) && (inputBox.getString().length() > 0))
							{
								// The selected row label decides whether the trimmed name fills
								// the MSN or the Yahoo! slot of the add request.
								if (currentPanel.getLabel(currentPanel.selectedIndex).equals("MSN"))
								{
									showWaiting("Tambah Kontak", 0, "Tambah MSN Kontak...");
									connectionThread.sendAddContactRequest(null, null, null, inputBox.getString().trim(), null, -1, false);
									return;
								} else if (currentPanel.getLabel(currentPanel.selectedIndex).equals("Yahoo!"))
								{
									showWaiting("Tambah Kontak", 0, "Tambah Yahoo! Kontak");
									connectionThread.sendAddContactRequest(null, null, null, null, inputBox.getString().trim(), -1, false);
								}
							}
							return;
						case 50:	
							// The two username rows are stored lowercased; other rows are stored
							// as typed.
							if(!currentPanel.getLabel(currentPanel.selectedIndex).equals(
									"Username mig33") && 
									!currentPanel.getLabel(currentPanel.selectedIndex).equals(
									"Username penerima"))
								currentPanel.setText(currentPanel.selectedIndex, 
										inputBox.getString());
							else
								currentPanel.setText(currentPanel.selectedIndex, 
										inputBox.getString().toLowerCase());
							break;
						default:
							break;
					}

					display.setCurrent(this);
					repaint();
					return;
				}
				
				//other screens
				switch (screenId)
				{
					case 3:
					case 4:
					case 5:
					case 9:
					case 11:
					case 13:
					case 14:
					case 15:
					case 16:
					case 17:
					case 22:
					case 23:
					case 25:
					case 27:
					case 29:
					case 31:
					case 34:
					case 38:
					case 40:
					case 41:
						// A fresh error dialog collects at most the first validation message, and
						// is shown only when validation fails.
						errorMenu = new DialogScreen(this, 21, "Kesalahan", 0);

						// "Help?" rows request screen-specific help through sendHelpRequest, with a
						// separate number for each screen.
						if (currentPanel.getLabel(currentPanel.selectedIndex).compareTo("Help?") == 0)
						{
							
							if (screenId == 17)
							{
								showWaiting("Buat Panggilan", 0, "Retrieving help...");
								connectionThread.sendHelpRequest(4);
							} else if (screenId == 31)
							{
								showWaiting("Pendaftaran", 0, "Retrieving help...");
								connectionThread.sendHelpRequest(5);
								
							} else if (screenId == 11)
							{
								showWaiting("Buat Room", 0, "Retrieving help...");
								connectionThread.sendHelpRequest(2);
								
							} else if (screenId == 34)
							{
								showWaiting("Cari Room", 0, "Retrieving help...");
								connectionThread.sendHelpRequest(1);
								
							} else if (screenId == 27)
							{
								showWaiting("Voucher/Prepaid Card", 0, "Retrieving help...");
								connectionThread.sendHelpRequest(6);
								
							} else if (screenId == 38)
							{
								showWaiting("Transfer credit", 0, "Retrieving help...");
								connectionThread.sendHelpRequest(17);
								
							} else if (screenId == 29)
							{
								showWaiting("Kartu Kredit", 0, "Retrieving help...");
								connectionThread.sendHelpRequest(3);
							}
							
						} else if (currentPanel.getLabel(currentPanel.selectedIndex).equals("Mig33-Indo"))
						{
							setScreen(4);
							
						}
						else if(currentPanel.getLabel(currentPanel.selectedIndex).equals("Nomor HP") &&
								currentPanel.getType(currentPanel.selectedIndex) == 5) {
							inputAction = 4; //handphone
							showTextInput("Nomor HP", "", 320, TextField.PHONENUMBER);
							return;
							
						}
						else if(currentPanel.getLabel(currentPanel.selectedIndex).equals("MSN"))
						{
							inputAction = 31; //msn
							showTextInput("Username MSN", "", 320, TextField.ANY);
							return;
						}
						else if((currentPanel.getLabel(currentPanel.selectedIndex).equals("Yahoo!")) &&
								screenId == 3) {
							inputAction = 31; //yahoo
							showTextInput("Yahoo! ID", "", 320, TextField.ANY);
							return;
							
						} else if (currentPanel.getLabel(currentPanel.selectedIndex).equals("Login") && screenId == 16)
						{
							setScreen(15);
							
						} else if (currentPanel.getLabel(currentPanel.selectedIndex).equals("Daftar"))
						{
							setScreen(31);
							
						} else if (currentPanel.getLabel(currentPanel.selectedIndex).equals("Tipe Koneksi"))
						{
							setScreen(42);
							repaint();
							return;
							
						} else if (currentPanel.getLabel(currentPanel.selectedIndex).equals("Masukan Kode"))
						{
							inputAction = 13; //account activation;
							showTextInput("Masukan Kode", "", 320, TextField.NUMERIC);
							return;
							
						} else if (currentPanel.getLabel(currentPanel.selectedIndex).equals("Kirim ulang Kode"))
						{
							setScreen(40);
							
						} else if (currentPanel.getLabel(currentPanel.selectedIndex).equals("Ingatkan nanti"))
						{
							if (!activationPending)
								continueAfterNotice(1);
							else
							{
								activationPending = false;
								setScreen(10);
								
							}
						} else if (currentPanel.getLabel(currentPanel.selectedIndex).equals("Daftar"))
						{
							setScreen(31);
							
						} else if (currentPanel.getLabel(currentPanel.selectedIndex).equals("Lupa Password"))
						{
							
							setScreen(14);
							
						} else if (currentPanel.getLabel(currentPanel.selectedIndex).equals("Kartu Kredit"))
						{
							setScreen(29);
							
						} else if (currentPanel.getLabel(currentPanel.selectedIndex).equals("Voucher/Prepaid Card"))
						{
							setScreen(27);
							
						} else if (currentPanel.getLabel(currentPanel.selectedIndex).equals("Kirim Uang"))
						{
							showWaiting("Isi ulang", 0, "Retrieving help...");
							connectionThread.sendHelpRequest(16);
						}
						else
						{
							// Validation walks every row: text rows (type 0) and password rows
							// (type 1) fill the local values, and checkbox rows (type 6) check the
							// terms and Share HP. The first missing required value adds its
							// message and stops the scan. On screen 9, several rows may stay
							// empty.
							boolean proceed = true;
							boolean shareHp = false;
							String userName = null;
							String password = null;
							String handPhone = null;
							String toNumber = null;
							String fromNumber = null;
							String creditCardNumber = null;
							String expiryDate = null;
							String cvn = null;
							String newPassword = null;
							String roomSearchName = null;
							String mig33Name = null;
							String full_name = null;
							String msnName = null;
							String internationalNumber = null;
							String value = null;
							String yahooName = null;
							String server = null;
							String port = null;
							
							//check if values on text lines are valid
							for (i = 0; i < currentPanel.getItemCount(); ++i)
							{
								if (currentPanel.getType(i) == 0)
								{
									if (currentPanel.getLabel(i).equals("Username") || currentPanel.getLabel(i).equals("Username penerima"))
									{
										if ((currentPanel.getText(i) != null) && (currentPanel.getText(i).length() > 0))
										{
											userName = currentPanel.getText(i);
											// On the login screen, a Username row also supplies
											// the name that sendLogin uses.
											if (screenId == 15) mig33Name = currentPanel.getText(i);
										} else
										{
											proceed = false;
											errorMenu.addText("Username diperlukan.");
											break;
										}
									} else if (currentPanel.getLabel(i).equals("Tampilan Nama") ||
											currentPanel.getLabel(i).equals("Nama pada Kartu") ||
											currentPanel.getLabel(i).equals("Nama kamu"))
									{
										if ((currentPanel.getText(i) != null) && (currentPanel.getText(i).length() > 0))
										{
											full_name = currentPanel.getText(i);
										} else
										{
											proceed = false;
											errorMenu.addText(currentPanel.getLabel(i) + " diperlukan.");
											break;
										}
									} else if (currentPanel.getLabel(i).equals("Username mig33"))
									{
										if ((currentPanel.getText(i) != null) && (currentPanel.getText(i).length() > 0))
										{
											mig33Name = currentPanel.getText(i);
										} else if (screenId != 9)
										{
											proceed = false;
											errorMenu.addText("Username mig33 diperlukan.");
											break;
										}
									}else if(currentPanel.getLabel(i).equals(amountLabel))
									{
										if ((currentPanel.getText(i) != null) && (currentPanel.getText(i).length() > 0))
										{
											value = currentPanel.getText(i);
										} else if (screenId != 9)
										{
											proceed = false;
											errorMenu.addText(amountLabel + " diperlukan.");
											break;
										}
									}else if(currentPanel.getLabel(i).equals("Nomor penerima"))
									{
										if ((currentPanel.getText(i) != null) && (currentPanel.getText(i).length() > 0))
										{
											internationalNumber = currentPanel.getText(i);
										} else if (screenId != 9)
										{
											proceed = false;
											errorMenu.addText("Nomor penerima diperlukan.");
											break;
										}
									} else if (currentPanel.getLabel(i).equals("Username MSN"))
									{
										if ((currentPanel.getText(i) != null) && (currentPanel.getText(i).length() > 0))
										{
											msnName = currentPanel.getText(i);
										}
										
									} else if (currentPanel.getLabel(i).equals("Yahoo! ID"))
									{
										if ((currentPanel.getText(i) != null) && (currentPanel.getText(i).length() > 0))
										{
											yahooName = currentPanel.getText(i);
										}
									} else if (currentPanel.getLabel(i).equals("Password"))
									{
										if ((currentPanel.getText(i) != null) && (currentPanel.getText(i).length() > 0))
										{
											password = currentPanel.getText(i);
										} else
										{
											proceed = false;
											errorMenu.addText("Password diperlukan.");
											break;
										}
									} else if (currentPanel.getLabel(i).equals("Nomor HP"))
									{
										if ((currentPanel.getText(i) != null) && (currentPanel.getText(i).length() > 0))
										{
											handPhone = currentPanel.getText(i);
										} else if (screenId != 9)
										{
											proceed = false;
											errorMenu.addText("Nomor HP diperlukan.");
											break;
										}
									} else if (currentPanel.getLabel(i).equals("Nomor Tujuan"))
									{
										if ((currentPanel.getText(i) != null) && (currentPanel.getText(i).length() > 0))
										{
											toNumber = currentPanel.getText(i);
										} else
										{
											proceed = false;
											errorMenu.addText("Nomor Tujuan diperlukan.");
											break;
										}
									} else if (currentPanel.getLabel(i).equals("Nomor Asal."))
									{
										if ((currentPanel.getText(i) != null) && (currentPanel.getText(i).length() > 0))
										{
											fromNumber = currentPanel.getText(i);
										} else
										{
											proceed = false;
											errorMenu.addText("Nomor asal diperlukan.");
											break;
										}
									} else if (currentPanel.getLabel(i).equals("Nomor Kartu Kredit"))
									{
										if ((currentPanel.getText(i) != null) && (currentPanel.getText(i).length() > 0))
										{
											creditCardNumber = currentPanel.getText(i);
										} else
										{
											proceed = false;
											errorMenu.addText("Nomor Kartu Kredit diperlukan.");
											break;
										}
									} else if (currentPanel.getLabel(i).equals("Tanggal Berakhir (MMYY)"))
									{
										if ((currentPanel.getText(i) != null) && (currentPanel.getText(i).length() > 0))
										{
											expiryDate = currentPanel.getText(i);
										} else
										{
											proceed = false;
											errorMenu.addText("Tanggal Berakhir (MMYY) diperlukan.");
											break;
										}
									} else if (currentPanel.getLabel(i).equals("Verification N0. (CVN)"))
									{
										if ((currentPanel.getText(i) != null) && (currentPanel.getText(i).length() > 0))
										{
											cvn = currentPanel.getText(i);
										} else
										{
											proceed = false;
											errorMenu.addText("Verification N0. (CVN) is required.");
											break;
										}
									} else if (currentPanel.getLabel(i).equals("Password Baru"))
									{
										if ((currentPanel.getText(i) != null) && (currentPanel.getText(i).length() > 0))
										{
											newPassword = currentPanel.getText(i);
										} else
										{
											proceed = false;
											errorMenu.addText("Password Baru diperlukan.");
											break;
										}
									} else if (currentPanel.getLabel(i).equals("Nama Room") ||
										currentPanel.getLabel(i).equals("Nama room baru"))
									{
										if ((currentPanel.getText(i) != null) && (currentPanel.getText(i).length() > 0))
										{
											roomSearchName = currentPanel.getText(i);
										} else
										{
											proceed = false;
											errorMenu.addText("Nama Room diperlukan.");
											break;
										}
									} else if(currentPanel.getLabel(i).equals("Nomor")) {
										if((currentPanel.getText(i) == null) ||currentPanel.getText(i).length() <= 0) {
											proceed = false;
											errorMenu.addText("Nomor diperlukan.");
											break;
										}
										else
											internationalNumber = currentPanel.getText(i);
									}
									else if(currentPanel.getLabel(i).equals("Server")) {
										if((currentPanel.getText(i) == null) ||currentPanel.getText(i).length() <= 0) {
											proceed = false;
											errorMenu.addText("Server diperlukan.");
											break;
										}
										else
											server = currentPanel.getText(i);
									}
									else if(currentPanel.getLabel(i).equals("Port")) {
										if((currentPanel.getText(i) == null) ||currentPanel.getText(i).length() <= 0) {
											proceed = false;
											errorMenu.addText("Port diperlukan.");
											break;
										}
										else
											port = currentPanel.getText(i);
									}

								} else if (currentPanel.getType(i) == 1)
								{
									if (currentPanel.getLabel(i).equals("Password"))
									{
										if ((currentPanel.getText(i) == null) || (currentPanel.getText(i).length() <= 0))
										{
											proceed = false;
											errorMenu.addText("Password diperlukan.");
											break;
										} else
										{
											password = currentPanel.getText(i);
											if (screenId == 15)
											{
												password = currentPanel.getText(i).toString();
											}
										}
									}
								} else if (currentPanel.getType(i) == 6)
								{
									// An unchecked "TC" box stops the submission; "Share HP" only
									// records its state.
									if (currentPanel.getText(i).equals("TC"))
									{
										if (!currentPanel.isChecked(i))
										{
											proceed = false;
											errorMenu.addText("Kamu harus setuju dengan terms dan kondisi-kondisi.");
											break;
										}
									} else if (currentPanel.getText(i).equals("Share HP"))
									{
										shareHp = currentPanel.isChecked(i);
									}
								}
							}
							
							if (proceed)
							{
								//screen actions here
								switch (screenId)
								{
									case 4:
										// The username and the Share HP choice are parked in
										// phoneNumber and activationPending, which Finish reads
										// after the group picker.
										phoneNumber = mig33Name;
										activationPending = shareHp;
										if (showGroupPicker("Tambah ke Group", screenState) > 1)
										{
											screenState = 8;
											repaint();
											break;
										}
										showWaiting("Tambah Kontak", 0, "Menambah Kontak..");
										connectionThread.sendAddContactRequest(null, null, mig33Name, null, null, contactGroupMenu.getData(0), shareHp);
										break;
									case 5:
										showWaiting("Ubah Password", 0, "Mengubah password...");
										connectionThread.sendPasswordChange(password, newPassword);
										break;
									case 9:
										showWaiting("Pembaharuan Detail", 0, "Pembaharuan Kontak...");
										connectionThread.sendUpdateContactRequest(full_name, handPhone, mig33Name, msnName, yahooName, selectedContact.contactId, selectedContact.groupId);
										break;
									case 11:
										showWaiting("Buat Room", 0, "Maaf, bagian ini dimatikan untuk membatasi multi kick di room.. Kamu bisa membuat room baru menggunakan mig33 original.");
										connectionThread.sendRequest((short) 705, roomSearchName);
										break;
									case 13:
										// Manual setup switches to TCP mode with host and port
										// taken from the Server and Port rows, then request 2
										// tests the connection.
										Main.connectionType = Main.connectionTcp;
										GatewayConnection.host = server;
										GatewayConnection.port = port;
										showWaiting("Ping", 0, "Mencoba Koneksi...");
										connectionThread.sendEmptyRequest((short) 2);
										break;
									case 14:
										showWaiting("Lupa Password", 0, "Meminta password...");
										connectionThread.sendForgotPasswordRequest(handPhone);
										break;
									case 15:
										showWaiting("Login", 0, "Menghubungkan...");
										connectionThread.sendLogin(mig33Name, password);
										break;
									case 17:
										showWaiting("Buat Panggilan", 0, "Retrieving rates...");
										connectionThread.sendCallRequest(fromNumber, toNumber, 1);
										break;
									case 22:
										if(imDetails == null) imDetails = new Packet((short) 906);
										if (imNetwork == 1)
										{
											showWaiting("Atur MSN", this.screenState, "Menyimpan Detail...");
											imDetails.addNotice(new Notice((short) 15, userName));
											imDetails.addNotice(new Notice((short) 16, password));
											imDetails.addNotice(new Notice((short) 17, (byte) 0));
										} else if (imNetwork == 2)
										{
											showWaiting("Yahoo! Setup", this.screenState, "Menyimpan Detail...");
											imDetails.addNotice(new Notice((short) 18, userName));
											imDetails.addNotice(new Notice((short) 19, password));
											imDetails.addNotice(new Notice((short) 20, (byte) 0));
										}
										connectionThread.sendProfileRequest();
										break;
									case 23:
										showWaiting("Ajak Temen", 0, "Kirim Undangan...");
										connectionThread.sendInviteFriendRequest(handPhone, full_name);
										break;
									case 27:
										showWaiting("Voucher/Prepaid Card", 0, "Memproses...");
										connectionThread.sendRechargeRequest(5, null, null, null, null, null, null, internationalNumber);
										break;
									case 29:
									{
										// The selected row label sets the amount in hundredths:
										// AUD$20 gives "2000", and the confirmation shows 2000/100
										// = 20. The first Next asks for confirmation with
										// inputAction 45; after that, the same path sends the card
										// details.
										String amount = "";
										if(currentPanel.getLabel(currentPanel.selectedIndex).equals("Isi ulang AUD$10"))
											amount = "1000";
										else if(currentPanel.getLabel(currentPanel.selectedIndex).equals("Isi ulang AUD$20"))
											amount = "2000";
										else if(currentPanel.getLabel(currentPanel.selectedIndex).equals("Isi ulang AUD$50"))
											amount = "5000";
										if(inputAction == 45) {
											showWaiting("Isi ulang", 0, "Memproses...");
											connectionThread.sendRechargeRequest(3, creditCardNumber, expiryDate, amount, cvn, full_name, null, null);
											break;
										}
										//ask for confirmation first
										inputAction = 45;
										dialogMenu = new DialogScreen(this, 22, "Konfirmasi", 0);
										dialogMenu.setMessage("You are about to recharge AUD$" + Integer.parseInt(amount)/100 + " through credit card.");
										screenState = 22;
										break;
									}
									case 31:
										showWaiting("Pendaftaran", 0, "Mendaftarkan User...");
										connectionThread.sendRegisterRequest(userName, password, handPhone);
										break;
									case 34:
										currentMenu = null;
										this.roomName = roomSearchName;
										showWaiting("Cari Room", 0, "Mencari room...");
										connectionThread.sendRoomRequest(roomSearchName, -1, null);
										break;
									case 38:
										// The first pass asks for confirmation with mode 1 and
										// marks inputAction 46; after confirmation, mode 2 sends.
										// The amount is multiplied by 100, so "5" is sent as 500.
										if (inputAction == 46)
										{
											showWaiting("Transfer credit", 0, "Transfering credit...");
											connectionThread.sendTransferRequest(userName, (Integer.parseInt(value) * 100), 2);
											break;
										}
										inputAction = 46;
										showWaiting("Transfer credit", 0, "Acquiring confirmation...");
										connectionThread.sendTransferRequest(userName, (Integer.parseInt(value) * 100), 1);
										break;
									case 40:
										showWaiting("Kirim ulang Kode", 0, "Mengirim ulang Kode...");
										connectionThread.sendRequest((short) 205, handPhone);
										break;
									default:
										break;
								}
							} else
							{
								// Failed validation shows the error dialog built above.
								this.screenState = 21;
							}
						}
						repaint();
						return;
					case 7:
						//save the IM options and connect
						for (i = 0; i < currentPanel.getItemCount(); i++)
						{
							// Saves each enabled checkbox as 1 or 0: the MSN row to setting 4, the
							// Yahoo! row to 5, any other row to 6.
							if (currentPanel.getType(i) == 6 && currentPanel.isEnabled(i))
							{
								saveSetting(currentPanel.getLabel(i).equals("MSN") ? 4 : currentPanel.getLabel(i).equals("Yahoo!") ? 5 : 6, currentPanel.isChecked(i) ? 1 : 0);
								if (currentPanel.getLabel(i).equals("Tampilkan kontak offline"))
								{
									showOffline = currentPanel.isChecked(i);
								}
							}
						}
						imNetwork = 1;
						flowStep = 1;
						setScreen(22);
						screenState = 0;
						// A network switched on but not allowed first needs its setup form (screen
						// 22). Otherwise the connect flow starts on screen 7 with network 1.
						if (loadSetting(4) == 1 && !msnAllowed)
						{
							imNetwork = 1;
						} else if (loadSetting(5) == 1 && !yahooAllowed)
						{
							imNetwork = 2;
						} else
						{
							setScreen(7);
							imNetwork = 1;
							connectSelected();
						}
						repaint();
						return;
					case 8:
						// Accepting starts with both choices true and clears each one whose
						// checkbox is unchecked. It then opens the group picker, or sends at once
						// with the only group.
						if (requestPanel.getLabel(requestPanel.selectedIndex).equals("Ijinkan"))
						{
							activationPending = true;
							shareHpAllowed = true;
							for (i = 0; i < requestPanel.getItemCount(); ++i)
							{
								if (requestPanel.getType(i) == 6)
								{
									if (requestPanel.getText(i).equals("Tambah ke Daftar Kontak"))
									{
										if (!requestPanel.isChecked(i)) activationPending = false;
									} else if (requestPanel.getText(i).equals("Share HP"))
									{
										if (!requestPanel.isChecked(i)) shareHpAllowed = false;
									}
								}
							}

							if (showGroupPicker("Tambah ke Group", screenState) > 1)
							{
								screenState = 8;
								display.setCurrent(this);
								repaint();
								return;
							}
							showWaiting("Terima kontak", 0, "Menerima Kontak...");
							connectionThread.sendAcceptRequest(contactRequests.firstElement().toString(), activationPending, shareHpAllowed, contactGroupMenu.getData(0));
							return;
						} else if (requestPanel.getLabel(requestPanel.selectedIndex).equals("Tolak"))
						{
							showWaiting("Permintaan Kontak", 0, "Tolak User...");
							// Rejecting sends request 414 with the first pending request.
							connectionThread.sendRequest((short) 414, contactRequests.firstElement().toString());
							return;
						}
						break;
					case 20:
						if (currentPanel.getLabel(currentPanel.selectedIndex).equals("Isi ulang"))
						{
							setScreen(25);
						} else
						{
							setScreen(38);
						}
						repaint();
						return;
					case 42:
						// Manual opens the server form. HTTP is stored as the connection type,
						// while any other choice switches to TCP without storing; both then test
						// the connection with request 2.
						if (currentPanel.getLabel(currentPanel.selectedIndex).equals("Manual"))
						{
							setScreen(13);
							repaint();
							return;

						} else if (currentPanel.getLabel(currentPanel.selectedIndex).equals("HTTP"))
						{
							Main.connectionType = Main.connectionHttp;
							saveConnectionType(Main.connectionType);
						} else
						{
							Main.connectionType = Main.connectionTcp;
						}
						showWaiting("Koneksi", 0, "Menghubungkan ke Server...");
						connectionThread.sendEmptyRequest((short) 2);
						return;
					default:
						return;
				}
			}
		} else if (command == editCommand)
		{
			// inputAction 50 is the default edit target; the screens below override it so their
			// Next takes the matching branch.
			inputAction = 50;
			switch (screenId)
			{
				case 4:
				case 7:
				case 9:
				case 15:
				case 22:
				case 31:
					// Text and password rows open a TextBox holding the row's text. Nomor HP rows
					// use phone input, and Password rows are masked except on registration (31);
					// checkbox rows toggle in place.
					if ((currentPanel.getType(currentPanel.selectedIndex) == 0) || (currentPanel.getType(currentPanel.selectedIndex) == 1))
					{
						if (screenId == 31)
							inputAction = 8;
						else if(screenId == 9)
							inputAction = 11;
						else if(screenId == 15)
							inputAction = 9;
						else if(screenId == 22)
							inputAction = 25;

						showTextInput(currentPanel.getLabel(currentPanel.selectedIndex), 
								currentPanel.getText(currentPanel.selectedIndex) != null ?
									currentPanel.getText(currentPanel.selectedIndex) : "",
									320,
										(currentPanel.getLabel(currentPanel.selectedIndex). 
											equals("Nomor HP")) ? TextField.PHONENUMBER
												: (currentPanel.getLabel(currentPanel.
												selectedIndex).equals("Password") && 
														(currentPanel.mode != 31)) ? 
												TextField.PASSWORD : TextField.ANY);
						
						return;
						
					} else if (currentPanel.getType(currentPanel.selectedIndex) == 6)
					{
						currentPanel.setChecked(currentPanel.selectedIndex, !currentPanel.isChecked(currentPanel.selectedIndex));
						repaint();
						return;
					}
					break;
				case 8:
					// On the request screen, rows only toggle checkboxes.
					requestPanel.setChecked(requestPanel.selectedIndex, !requestPanel.isChecked(requestPanel.selectedIndex));
					repaint();
					return;
				default:
				{
					// Other forms pick an input constraint per screen: phone input on the call,
					// resend and forgotten-password forms, and numeric input for most card and
					// transfer rows and for Port.
					inputAction = 27; //all fields
					int constraint = TextField.ANY;
					if (screenId == 23)
					{
						if (currentPanel.getLabel(currentPanel.selectedIndex).equals("Nomor HP"))
							constraint = TextField.PHONENUMBER;
					}
					else if (screenId == 17)
					{
						inputAction = 6;
						constraint = TextField.PHONENUMBER;
						
					} else if (screenId == 29)
					{
						if (!currentPanel.getLabel(currentPanel.selectedIndex).equals("Nama pada Kartu") &&
								!currentPanel.getLabel(currentPanel.selectedIndex).equals("Nomor Kartu Kredit"))
						{
							constraint = TextField.NUMERIC;
						}
						
					} else if (screenId == 40)
					{
						inputAction = 15;
						constraint = TextField.PHONENUMBER;
						
					} else if (screenId == 14)
					{
						inputAction = 24;
						constraint = TextField.PHONENUMBER;
						
					} else if (screenId == 38)
					{
						if (!currentPanel.getLabel(currentPanel.selectedIndex).equals("Username penerima"))
							constraint = TextField.NUMERIC;
						
					} else if ((screenId == 13) && currentPanel.getLabel(currentPanel.selectedIndex).equals("Port"))
					{
						constraint = TextField.NUMERIC;
					}
					
					showTextInput(currentPanel.getLabel(currentPanel.selectedIndex), 
							currentPanel.getText(currentPanel.selectedIndex) != null ? 
							currentPanel.getText(currentPanel.selectedIndex) : "", 
							320,
							constraint);

					return;
				}
			}
		} else if (command == exitCommand)
		{
			// On logged-in screens Exit logs out first; on the login, connection-type and welcome
			// screens it ends the MIDlet.
			if (screenId != 15 && screenId != 42 && screenId != 16)
			{
				showWaiting("Logout", 0, "Logging Out...");
				connectionThread.sendEmptyRequest((short) 300);
				return;
			}
			midlet.exitApp();
		} else if (command == finishCommand)
		{
			// Finish confirms a group chosen in the picker, and the branch follows screenId.
			// Screen 3 adds a phone contact named by the text still in inputBox; screen 10 moves
			// selectedContact. Screen 4 adds the username parked in phoneNumber, and screen 8
			// accepts the first contact request.
			if (screenId == 3)
			{
				if (currentPanel.getLabel(currentPanel.selectedIndex).equals("Nomor HP"))
				{
					showWaiting("Tambah Kontak", 8, "Menambah Kontak...");
					connectionThread.sendAddContactRequest(inputBox.getString(), phoneNumber, null, null, null, contactGroupMenu.getData(contactGroupMenu.selectedIndex), false);
					return;
				}
			} else if (screenId == 10)
			{
				//move contact to group
				showWaiting("Pindah ke Group", 8, "Memindah Group...");
				connectionThread.sendMoveContactRequest(selectedContact.contactId, contactGroupMenu.getData(contactGroupMenu.selectedIndex));
				return;
				
			} else if (screenId == 4)
			{
				showWaiting("Tambah Kontak", 0, "Menambah Kontak..");
				connectionThread.sendAddContactRequest(null, null, phoneNumber, null, null,
						contactGroupMenu.getData(contactGroupMenu.selectedIndex), activationPending);
				return;
				
			} else if (screenId == 8)
			{
				showWaiting("Terima kontak", 0, "Menerima Kontak...");
				connectionThread.sendAcceptRequest(contactRequests.firstElement().toString(), activationPending, shareHpAllowed, contactGroupMenu.getData(contactGroupMenu.selectedIndex));
				return;
			}
		}
	}

	//function: showTextInput
	private void showTextInput(String title, String data, int size, int constraints)
	{
		// Every input step gets a new TextBox with Next and Back, and Next becomes the default;
		// removing commands a new box never had is ignored.
		inputBox = new TextBox(title, data, size, constraints);
		
		inputBox.setCommandListener(this);
		inputBox.removeCommand(this.editCommand);
		inputBox.removeCommand(this.finishCommand);
		inputBox.removeCommand(this.sendCommand);
		inputBox.addCommand(this.nextCommand);
		inputBox.addCommand(this.backCommand);
		
		display.setCurrent(inputBox);
		defaultCommand = nextCommand;
	}
	
	//function: keyPressed
	public final void keyPressed(int keyCode)
	{
		// Keys go through getGameAction. With a dialog open, UP and DOWN move its selection;
		// otherwise they scroll or move the selection of the current view. Every inner branch
		// returns, so the outer cases never fall through.
		int action = this.getGameAction(keyCode);
		FormScreen formPanel;
		switch (action) {
			case Canvas.UP:
				if (this.screenState > 0)
				{
					getCurrentMenu().selectPrevious();
					repaint();
					return;
				}
				
				switch(screenId)
				{
					case 1:
					case 12:
					case 18:
					case 26:
					case 28:
					case 32:
					case 35:
					case 37:
					case 39:
						this.requestPanel.scrollUp();
						repaint();
						return;
					case 6:
						// The chat area is repainted only when the scroll actually moved.
						if (this.chatView.getChat(chatView.currentIndex).scrollUp())
						{
							repaint(0, headerHeight, screenWidth, screenHeight - headerHeight);
						}
						return;
					case 10:
						roster.scrollUp();
						repaint(0, headerHeight, screenWidth, screenHeight - headerHeight);
						return;
					default:
						formPanel = (screenId == 8 ? requestPanel : currentPanel);
						formPanel.selectPrevious();
						repaint();
						return;
				}
			case Canvas.LEFT:
				// Tab switching works only on the roster or a chat, with no dialog open.
				if (screenState == 0 && (screenId == 10 || screenId == 6))
				{
					chatView.switchTab(1);
					repaint();
					return;
				}
				break;
			case Canvas.RIGHT:
				if (screenState == 0 && (screenId == 10 || screenId == 6))
				{
					chatView.switchTab(2);
					repaint();
					return;
				}
				break;
			case Canvas.DOWN:
				if (this.screenState > 0)
				{
					getCurrentMenu().selectNext();
					repaint();
					return;
				}
				
				switch(screenId)
				{
					case 1:
					case 12:
					case 18:
					case 26:
					case 28:
					case 32:
					case 35:
					case 37:
					case 39:
						this.requestPanel.scrollDown();
						repaint();
						return;
					case 6:
						if (this.chatView.getChat(this.chatView.currentIndex).scrollDown())
						{
							repaint(0, headerHeight, screenWidth, screenHeight - headerHeight);
						}
						return;
					case 10:
						roster.scrollDown();
						repaint(0, headerHeight, screenWidth, screenHeight - headerHeight);
						return;
					default:
						formPanel = (screenId == 8 ? requestPanel : currentPanel);
						formPanel.selectNext();
						repaint();
						return;
				}
			case Canvas.FIRE:
				// FIRE on the roster sets the node's menu, then runs the Menu command to refresh
				// its first entry. It then runs Select on whatever entry resetSelection leaves
				// selected, so one key both opens and triggers the menu.
				if (screenId == 10 && screenState == 0)
				{
					if (MessageQueue.getNode(MessageQueue.getSelectedIndex()).getType() == 3)
					{
						screenState = 10;
						rosterMenu.resetSelection();
					} else if (MessageQueue.getNode(MessageQueue.getSelectedIndex()).getType() == 1)
					{
						screenState = 1;
						contactMenu.resetSelection();
					} else if (MessageQueue.getNode(MessageQueue.getSelectedIndex()).getType() == 0)
					{
						screenState = 2;
						groupMenu.resetSelection();
					}
					
					this.commandAction(menuCommand, this);
					this.commandAction(selectCommand, this);
					return;
				}
				// Anywhere else, FIRE runs the soft key that paint chose as the default.
				if (defaultCommand != null)
				{
					commandAction(defaultCommand, this);
					return;
				}
				break;
			default:
				// Keys without a handled game action page or jump through the roster: 3 and 9 page
				// up and down, 1 and 7 go to the top and bottom.
				if ((screenState == 0) && (screenId == 10))
				{
					if (keyCode == Canvas.KEY_NUM3)
					{
						roster.pageUp();
					} else if (keyCode == Canvas.KEY_NUM9)
					{
						roster.pageDown();
					} else if (keyCode == Canvas.KEY_NUM1)
					{
						roster.scrollToTop();
					} else if (keyCode == Canvas.KEY_NUM7)
					{
						roster.scrollToBottom();
					}
					repaint();
				}
				break;
		}
	}

	//function: getCurrentMenu - returns the dialog shown for the current screen state
	private DialogScreen getCurrentMenu()
	{
		// Returns null for state 0; keyPressed calls this only when the state is positive.
		if (this.screenState == 0) //main screen
		{
			return null;

		} else if (screenState == 3) //settings
		{
			return settingsMenu;

		} else if (screenState == 1) //person menu
		{
			return this.contactMenu;

		} else if (screenState == 2) //group menu
		{
			return this.groupMenu;

		} else if (screenState == 8) //contact groups
		{
			return this.contactGroupMenu;

		} else if (screenState == 10) //main menu
		{
			return this.rosterMenu;

		} else if (screenState == 21) //error
		{
			return this.errorMenu;

		} else if (screenState == 20) //notification
		{
			return this.notifyMenu;

		} else if (screenState == 22) //confirmation
		{
			return this.dialogMenu;

		} else if (screenState == 23) //waiting
		{
			return this.infoMenu;

		} else
		{
			return currentMenu;
		}
	}
	
	//function: drawArrowDown - small triangle narrowing downwards
	public static void drawArrowDown(Graphics g, int x, int y)
	{
		// Draws four rows of 8, 6, 4 and 2 pixels, each one pixel further right and one lower,
		// forming a downward triangle. At (10, 20) the rows span x 10 to 17, 11 to 16, 12 to 15
		// and 13 to 14.
		g.setColor(0, 0, 0);
		for (int i = 3; i >= 0; i--)
		{
			g.drawLine(x, y, x + 1 + (2 * i), y);
			x++;
			y++;
		}
	}
	
	//function: drawArrowUp - small triangle widening downwards
	public static void drawArrowUp(Graphics g, int x, int y)
	{
		// Draws rows of 2, 4, 6 and 8 pixels, each one pixel further left and one lower, forming
		// an upward triangle. At (10, 20) they span x 10 to 11, 9 to 12, 8 to 13 and 7 to 14.
		g.setColor(0, 0, 0);
		for (int i = 0; i < 4; i++)
		{
			g.drawLine(x, y, x + 1 + (2 * i), y);
			x--;
			y++;
		}
	}
	
	//function: run - blinking function
	public final void run()
	{
		// Never ends. While blinkActive is true it flips blinkOn and repaints the header band
		// every 750 ms; otherwise it waits on this canvas for up to 30 seconds or until startBlink
		// notifies.
		for (;;)
		{
			if (this.blinkActive)
			{
				blinkOn = !blinkOn;
				repaint(0, 0, screenWidth, headerHeight);
				try
				{
					Thread.sleep(750);
				} catch (Exception ex)
				{
					//ignore exception
				}
			} else //do this when blink is inactive
			{
				synchronized (this)
				{
					try 
					{
						// The timeout makes the loop re-check blinkActive even when no notify
						// arrives.
						this.wait(30000);
					} catch (Exception ex) { }
				}
			}
		}
	}
}
