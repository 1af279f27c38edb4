/*
 * Checks the contact roster: login errors, the layout of groups and contacts, presence updates,
 * keys, and every add, edit, move and delete of contacts and groups. The tests run in name order
 * on one logged-in session and count on each other's results; for example, d_contactRequest
 * expects dave added in c_addContact, and h_lastGroup empties what the earlier tests built. The
 * roster is read as a flat list of nodes, where type 0 is a group header and type 1 a contact;
 * helpers find nodes by name and move the selection with keys. Peer clients and raw socket packets
 * act as the other users and as the gateway's registration.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.net.Socket;
import java.util.function.Predicate;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RosterTest extends AppHarness {
	static MessageQueue roster;
	/**
	 * Filled in start so that the message of the failed login made there can be checked by
	 * a_login.
	 */
	static String badLogin;
	/**
	 * Kept static because dave logs in during d_contactRequest and must stay logged in while his
	 * request is handled.
	 */
	static Peer dave;

	@BeforeClass public static void start() throws Exception {
		startAll();
		register("dave");
		register("erin");
		// The wrong password first leads to the error state, whose text is stored; Back then
		// returns to the form, where only the password is retyped.
		loginTcp("alice", "wrong");
		waitState(21);
		badLogin = message();
		command("backCommand");
		fill("Password", "alice123");
		press("Login");
		reachRoster();
		roster = (MessageQueue) field("roster");
	}

	static void register(String u) throws Exception {
		// Registers straight over the gateway socket with a type-100 packet: key 2 username, key 3
		// password u+"123", key 4 phone "0899"+u. A reply of type 1 is required, so registering an
		// existing name fails the test here.
		try (Socket s = new Socket("127.0.0.1", gateway.socketPort())) {
			Packet p = new Packet((short) 100);
			p.addNotice(new Notice((short) 2, u));
			p.addNotice(new Notice((short) 3, u + "123"));
			p.addNotice(new Notice((short) 4, "0899" + u));
			p.write(s.getOutputStream());
			Packet r = new Packet();
			r.read(new DataInputStream(s.getInputStream()));
			assertEquals(1, r.type);
		}
	}

	static Packet pk(int type, int key, Object v) {
		Packet p = new Packet((short) type);
		// Unlike ChatTest's pk, this one takes a single key, and a non-string value must be a
		// Byte, so callers write (byte) 4; an Integer would fail the cast.
		p.addNotice(v instanceof String ? new Notice((short) key, (String) v) : new Notice((short) key, ((Byte) v).byteValue()));
		return p;
	}

	static int find(Predicate<Envelope> p) {
		// Holds the roster's lock during the scan and returns the first matching index, or -1 when
		// none match.
		synchronized (roster) {
			for (int i = 0; i < roster.nodeCount; i++) if (p.test(MessageQueue.getNode(i))) return i;
		}
		return -1;
	}

	static int node(String name) {
		// Groups match on their name and contacts on their display name; any other node type
		// compares against null and never matches.
		return find(e -> name.equals(e.getType() == 0 ? e.getGroup().name : e.getType() == 1 ? e.getContact().displayName : null));
	}

	static ChatScreen contact(String name) {
		assertNotEquals("no contact " + name, -1, node(name));
		// Calls node a second time, so the index may differ if the roster changed between the
		// assert and the lookup.
		return MessageQueue.getNode(node(name)).getContact();
	}

	static ChatMessage group(String name) {
		assertNotEquals("no group " + name, -1, node(name));
		return MessageQueue.getNode(node(name)).getGroup();
	}

	static void select(int i) {
		// Steps toward i one key at a time, with at most 40 presses, then asserts the target was
		// reached; it fails if the node is hidden, for example inside a collapsed group.
		for (int n = 0; n < 40 && MessageQueue.getSelectedIndex() != i; n++)
			key(MessageQueue.getSelectedIndex() < i ? Canvas.DOWN : Canvas.UP);
		assertEquals(i, MessageQueue.getSelectedIndex());
	}

	/** Opens the menu of roster node i and chooses the entry. */
	static void open(int i, String entry) {
		select(i);
		command("menuCommand");
		choose(entry);
	}

	static void home() {
		waitFor(() -> MainCanvas.screenId == 10 && canvas.screenState == 0, "the roster");
	}

	static void enter(String title, String text) {
		// Text input opens as a native TextBox rather than a canvas screen, so it is recognised by
		// its title.
		waitFor(() -> current() instanceof TextBox
				&& title.equals(((TextBox) current()).getTitle()), "text box " + title);
		type(text, "nextCommand");
	}

	static String row(String label) {
		// Returns the text of the first form row with this label, or null if no row has it, as
		// after a detail is cleared.
		for (int i = 0; i < panel().getItemCount(); i++) if (label.equals(panel().getLabel(i))) return panel().getText(i);
		return null;
	}

	static void pickSecondGroup() {
		// State 8 is the group picker; DOWN moves from the first group to the second, Keluarga.
		waitState(8);
		key(Canvas.DOWN);
		command("finishCommand");
	}

	// log in: the wrong password showed the gateway's error; the roster has groups and contacts
	@Test public void a_login() {
		assertEquals("Username atau password salah", badLogin);
		// Node 0 is a type-3 node ahead of the groups; Teman with bob and carol and then Keluarga
		// follow, five nodes in all.
		assertEquals(3, MessageQueue.getNode(0).getType());
		assertEquals(0, MessageQueue.getSelectedIndex());
		assertEquals(1, node("Teman"));
		assertEquals(2, group("Teman").contactCount);
		assertEquals(2, node("bob"));
		assertEquals(3, node("carol"));
		assertEquals(4, node("Keluarga"));
		assertEquals(5, roster.nodeCount);
		assertEquals("bob", contact("bob").username);
		assertFalse(contact("bob").isOnline());
	}

	// roster: presence pushes 404, tabs, collapse/expand, up/down, keys 1/3/7/9
	@Test public void b_roster() throws Exception {
		ChatScreen b = contact("bob");
		Peer bob = new Peer("bob", "bob123");
		waitFor(() -> b.status == 1, "bob online");
		open(node("bob"), "Chat");
		assertEquals(6, MainCanvas.screenId);
		key(Canvas.LEFT);
		assertEquals(10, MainCanvas.screenId);
		key(Canvas.RIGHT);
		assertEquals(6, MainCanvas.screenId);
		command("menuCommand");
		choose("Tutup Chat");
		home();
		bob.request(pk(600, 1, (byte) 4), 1);
		waitFor(() -> b.status == 4, "bob away");
		bob.close();
		waitFor(() -> b.status == 99, "bob offline");
		open(node("Teman"), "Collapse");
		assertTrue(group("Teman").collapsed);
		key(Canvas.DOWN);
		// With Teman collapsed, its two contacts are skipped, so DOWN goes straight from the
		// header to Keluarga.
		assertEquals(node("Keluarga"), MessageQueue.getSelectedIndex());
		key(Canvas.UP);
		command("menuCommand");
		choose("Expand");
		key(Canvas.DOWN);
		assertEquals(node("bob"), MessageQueue.getSelectedIndex());
		numberKey(Canvas.KEY_NUM7);
		// Keys 7 and 9 both jump to the last node, index 4, and keys 1 and 3 back to node 0.
		assertEquals(4, MessageQueue.getSelectedIndex());
		numberKey(Canvas.KEY_NUM1);
		assertEquals(0, MessageQueue.getSelectedIndex());
		numberKey(Canvas.KEY_NUM9);
		assertEquals(4, MessageQueue.getSelectedIndex());
		numberKey(Canvas.KEY_NUM3);
		assertEquals(0, MessageQueue.getSelectedIndex());
	}

	// add contact: by username (Share HP, group picker), by phone number, MSN, Yahoo! -> 405
	@Test public void c_addContact() {
		open(0, "Tambah Kontak");
		press(MainCanvas.appTitle);
		waitScreen(4);
		fill(MainCanvas.usernameLabel, "dave");
		selectRow("Share HP");
		command("editCommand");
		press("Tambah");
		pickSecondGroup();
		home();
		int kel = group("Keluarga").groupId, teman = group("Teman").groupId;
		assertEquals("dave", contact("dave").username);
		assertEquals(kel, contact("dave").groupId);
		// The second group was picked, so dave is placed under Keluarga and the selection follows
		// the new contact.
		assertTrue(node("dave") > node("Keluarga"));
		assertEquals(node("dave"), MessageQueue.getSelectedIndex());
		open(MessageQueue.getSelectedIndex(), "Tambah Kontak");
		press("Nomor HP");
		enter("Nomor HP", "0877777777");
		enter("Tampilan Nama", "Eko");
		waitState(8);
		// finishCommand without DOWN keeps the first group, so Eko lands in Teman.
		command("finishCommand");
		home();
		assertEquals("0877777777", contact("Eko").phoneNumber);
		assertEquals(teman, contact("Eko").groupId);
		open(0, "Tambah Kontak");
		press("MSN");
		enter("Username MSN", "eko@msn");
		home();
		assertEquals("eko@msn", contact("eko@msn").msnName);
		open(0, "Tambah Kontak");
		press("Yahoo!");
		enter("Yahoo! ID", "eko@yahoo");
		home();
		assertEquals("eko@yahoo", contact("eko@yahoo").yahooName);
		// Teman holds bob, carol, Eko, eko@msn and eko@yahoo: 2 + 3 = 5.
		assertEquals(5, group("Teman").contactCount);
	}

	// contact request: erin's push 412 -> screen 8 -> accept (413, group picker); dave's -> reject (414)
	@Test public void d_contactRequest() throws Exception {
		Peer erin = new Peer("erin", "erin123");
		dave = new Peer("dave", "dave123");
		// Dave's request, made when alice added him, is pushed to him as a 412 as soon as he logs
		// in.
		assertEquals("alice", dave.await(412).getString((short) 1));
		Packet erinsAlice = erin.request(pk(405, 12, "alice"), 402);
		// Key 8 is the phone field; it is null for erin because alice shared her number only with
		// dave.
		assertNull(erinsAlice.getString((short) 8));
		// alice ticked Share HP when adding dave, so dave sees her phone
		assertEquals("0811111111", dave.request(pk(405, 12, "alice"), 402).getString((short) 8));
		waitFor(() -> MainCanvas.screenId == 8 && field(canvas.requestPanel, "body").toString().contains("erin"), "erin's request");
		press("Ijinkan");
		pickSecondGroup();
		// the next pending request replaces the roster
		waitFor(() -> MainCanvas.screenId == 8 && field(canvas.requestPanel, "body").toString().contains("dave"), "dave's request");
		assertEquals(group("Keluarga").groupId, contact("erin").groupId);
		press("Tolak");
		home();
		assertTrue(canvas.contactRequests.isEmpty());
		// Ten nodes: the type-3 node, Teman with five contacts, then Keluarga with dave and erin.
		// Dave is counted once even though he also asked.
		assertEquals(10, roster.nodeCount); // dave once, erin new
		// erin lists alice again: accepting her keeps one row for erin
		Packet remove = new Packet((short) 406);
		// Key 1 of erin's earlier reply holds the entry id, which the 406 removal needs.
		remove.addNotice(new Notice((short) 1, erinsAlice.getInteger((short) 1).intValue()));
		erin.request(remove, 1);
		// her request comes while alice has a chat with her open; the answer shows the roster
		waitFor(() -> contact("erin").isOnline(), "erin online");
		open(node("erin"), "Chat");
		assertEquals(6, MainCanvas.screenId);
		erin.request(pk(405, 12, "alice"), 402);
		waitFor(() -> MainCanvas.screenId == 8, "erin's second request");
		press("Ijinkan");
		pickSecondGroup();
		home();
		// Answering the request from inside a chat leaves the roster shown with no current chat,
		// and the count of 10 shows erin still has one row.
		assertEquals(-1, canvas.chatView.currentIndex);
		assertEquals(10, roster.nodeCount);
		erin.close();
	}

	// contact details: Lihat Detail -> screen 9 prefilled -> 407
	@Test public void e_details() {
		open(node("carol"), "Lihat Detail");
		waitScreen(9);
		assertEquals("carol", row("Tampilan Nama"));
		assertEquals("carol", row(MainCanvas.usernameLabel));
		fill("Tampilan Nama", "Carol S");
		fill("Nomor HP", "0833");
		press("Simpan");
		home();
		// The display name changed, so carol is no longer found under her old name, while her
		// username stays.
		assertEquals(-1, node("carol"));
		assertEquals("0833", contact("Carol S").phoneNumber);
		assertEquals("carol", contact("Carol S").username);
		// an emptied row clears the detail
		open(node("Carol S"), "Lihat Detail");
		waitScreen(9);
		fill("Nomor HP", "");
		press("Simpan");
		home();
		open(node("Carol S"), "Lihat Detail");
		waitScreen(9);
		// Saving an empty phone field removes the phone row from the details form altogether.
		assertNull(row("Nomor HP"));
		command("backCommand");
		command("backCommand");
		home();
	}

	// remove contact (confirmation, 406) and move to another group (411)
	@Test public void f_removeMove() {
		open(node("eko@yahoo"), "Hapus Kontak");
		assertEquals(22, canvas.screenState);
		assertTrue(message().contains("eko@yahoo"));
		command("nextCommand");
		home();
		assertEquals(-1, node("eko@yahoo"));
		open(node("Carol S"), "Pindah ke Group");
		pickSecondGroup();
		home();
		assertEquals(group("Keluarga").groupId, contact("Carol S").groupId);
		assertTrue(node("Carol S") > node("Keluarga"));
		// Teman keeps bob, Eko and eko@msn after eko@yahoo is removed and Carol S is moved: 5 - 2
		// = 3.
		assertEquals(3, group("Teman").contactCount);
	}

	// groups: Tambah Group 408, Ganti nama Group 410, Hapus Group 409 (a non-empty one is refused)
	@Test public void g_groups() {
		open(0, "Tambah Group");
		enter("Nama Group", "Kerja");
		home();
		assertEquals(node("Kerja"), MessageQueue.getSelectedIndex());
		command("menuCommand");
		choose("Ganti nama Group");
		enter("Nama Group Baru", "Kantor");
		home();
		assertEquals(-1, node("Kerja"));
		open(node("Teman"), "Hapus Group");
		// State 21 is the error dialog; two backs close it and the menu behind it.
		assertEquals(21, canvas.screenState);
		assertEquals("Group harus kosong.", message());
		command("backCommand");
		command("backCommand");
		open(node("Kantor"), "Hapus Group");
		assertEquals(22, canvas.screenState);
		command("nextCommand");
		home();
		assertEquals(-1, node("Kantor"));
	}

	// the last group can't be deleted even when empty
	@Test public void h_lastGroup() {
		// Deletes one contact per pass, searching again each time, since indices shift after every
		// removal.
		for (int i; (i = find(e -> e.getType() == 1)) != -1; ) {
			open(i, "Hapus Kontak");
			command("nextCommand");
			home();
		}
		open(node("Keluarga"), "Hapus Group");
		command("nextCommand");
		home();
		open(node("Teman"), "Hapus Group");
		assertEquals(21, canvas.screenState);
		assertEquals("Kamu harus memiliki paling sedikit satu group.", message());
		command("backCommand");
		command("backCommand");
		// Only node 0 and the one Teman header remain.
		assertEquals(2, roster.nodeCount);
	}

	// presence: Set Kehadiran -> 600, and the Peer sees the 404
	@Test public void i_presence() throws Exception {
		Peer bob = new Peer("bob", "bob123");
		open(0, "Set Kehadiran");
		choose("Sibuk");
		home();
		// Choosing Sibuk makes bob, logged in fresh, receive a 404 whose byte under key 2 is 3.
		assertEquals(3, bob.await(404).getByte((short) 2).byteValue());
		bob.close();
	}
}
