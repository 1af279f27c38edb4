/*
 * Drives one logged-in session through the app's account menus, with the tests run in name order
 * because each one starts from the roster that the previous one left through home(). Setup starts
 * the gateway and app, logs alice in over HTTP and waits for the roster. The tests reach screens
 * with menuChoose, fill, press and command from AppHarness. They then check dialog messages, form
 * text, console lines printed by the gateway, or stored settings. State carries over from test to
 * test: the password change in d_account and the settings toggled in g_settings both persist.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.projectgoth.Roshan.Main;

/** Logged in as alice over HTTP: call, SMS, invite, account, recharge, transfer, settings. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AccountTest extends AppHarness {
	/**
	 * Console capture is installed before anything starts, so every later print, including the
	 * gateway's, is copied into the buffer that waitConsole searches.
	 */
	@BeforeClass public static void start() throws Exception {
		captureConsole();
		startAll();
		loginHttp("alice", "alice123");
		reachRoster();
	}

	static String body() {
		return String.valueOf(field(panel(), "body"));
	}

	/**
	 * Before each choice it waits out screenState 23, the state that waitScreen also treats as not
	 * ready, so that choose reads the dialog now showing.
	 */
	static void menuChoose(String... entries) {
		command("menuCommand");
		for (String e : entries) {
			waitFor(() -> canvas.screenState != 23, "a menu");
			choose(e);
		}
	}

	/** Back until the roster shows with no dialog. */
	static void home() {
		// Presses Back at most five times, stopping early once screen 10 shows with state 0. It
		// then waits, because the last press may still be taking effect.
		for (int i = 0; i < 5 && !(MainCanvas.screenId == 10 && canvas.screenState == 0); i++) command("backCommand");
		waitFor(() -> MainCanvas.screenId == 10 && canvas.screenState == 0, "the roster");
	}

	/**
	 * Index 3 of the item array at that entry holds the shown value that g_settings compares with
	 * "ON", "OFF" and "HTTP".
	 */
	static Object value(int entry) {
		return ((Object[]) ((Vector) field(menu(), "items")).elementAt(entry))[3];
	}

	// call form (caller prefilled), help, rates (800 mode 1) -> confirmation -> callback (800 mode 0)
	@Test public void a_call() {
		menuChoose("Buat Panggilan");
		waitScreen(17);
		assertEquals("0811111111", panel().getText(1));
		press("Help?");
		waitScreen(18);
		assertTrue(body(), body().contains("menelepon"));
		command("closeCommand");
		waitScreen(17);
		fill("Nomor Tujuan", "0822222222");
		press("Panggil");
		// State 22 is the confirmation dialog and state 20 the notification that follows Next.
		waitState(22);
		assertTrue(message(), message().startsWith("Panggilan 0811111111 ke 0822222222"));
		command("nextCommand");
		waitState(20);
		assertEquals("Kami akan menelepon 0811111111 lalu menyambungkan ke 0822222222.", message());
		waitConsole("CALL 0811111111 -> 0822222222 (alice)");
		command("nextCommand");
		home();
	}

	// SMS text, then number -> 500 network 2 from the caller's number
	@Test public void b_sms() {
		menuChoose("Kirim SMS");
		type("Halo lewat SMS", "nextCommand");
		waitFor(() -> ((TextBox) current()).getTitle().equals("Nomor HP"), "the number box");
		type("0822222222", "nextCommand");
		waitFor(() -> current() == canvas && canvas.screenState == 0, "the roster");
		waitConsole("SMS from 0811111111 to 0822222222: Halo lewat SMS");
	}

	// invite a friend -> 900 (phone, name)
	@Test public void c_invite() {
		menuChoose("Ajak Temen");
		waitScreen(23);
		fill("Nomor HP", "0855555555");
		fill("Nama kamu", "Alice");
		press("Kirim");
		waitState(20);
		assertEquals("Undangan dikirim ke 0855555555.", message());
		waitConsole("SMS to 0855555555: Alice (alice)");
		command("nextCommand");
		home();
	}

	// SaldoKu shows the balance (901/902); Ubah Password (908) stores the new password
	@Test public void d_account() {
		menuChoose("Accountku", "SaldoKu");
		waitScreen(20);
		assertTrue(body(), body().contains("AUD$ 5.00"));
		command("backCommand");
		waitState(26);
		choose("Ubah Password");
		waitScreen(5);
		fill("Password", "alice123");
		fill("Password Baru", "alice456");
		press("Simpan");
		waitState(20);
		assertEquals("Password kamu telah diubah.", message());
		// Checks that the new password also replaced the stored login credentials, and not only
		// that the server's success message appeared.
		assertEquals("alice456", ServerConnectionThread.loginCredentials[1]);
		command("nextCommand");
		waitState(26);
		home();
	}

	// recharge: card -> confirmation -> the app's own HTTPS error; voucher unpaid and its help; Kirim Uang help
	@Test public void e_recharge() {
		menuChoose("Accountku", "Isi ulang");
		waitScreen(25);
		press("Kartu Kredit");
		waitScreen(29);
		fill("Nama pada Kartu", "Alice");
		fill("Nomor Kartu Kredit", "4111111111111111");
		fill("Tanggal Berakhir (MMYY)", "1230");
		fill("Verification N0. (CVN)", "123");
		press("Isi ulang AUD$20");
		waitState(22);
		assertEquals("You are about to recharge AUD$20 through credit card.", message());
		command("nextCommand");
		waitState(21);
		// Either of two error texts passes here, because the HTTPS error is raised by the app
		// itself and its wording depends on the device.
		assertTrue(message(), message().startsWith("Kami tidak menjamin") || message().startsWith("HP kamu tidak mendukung"));
		// Two Back presses are needed to get back to the recharge screen 25.
		command("backCommand");
		command("backCommand");
		waitScreen(25);
		press("Voucher/Prepaid Card");
		waitScreen(27);
		press("Help?");
		waitScreen(28);
		assertTrue(body(), body().contains("voucher"));
		command("closeCommand");
		waitScreen(27);
		fill("Nomor", "777");
		press("Kirim");
		waitState(21);
		assertEquals("Voucher 777 tidak diterima: belum dibayar.", message());
		command("backCommand");
		command("backCommand");
		waitScreen(25);
		press("Kirim Uang");
		waitScreen(37);
		assertTrue(body(), body().contains("Kirim uang"));
		command("closeCommand");
		waitScreen(25);
		home();
	}

	// transfer credit: help, confirmation (909 mode 1), transfer (909 mode 2); bob's balance grows
	@Test public void f_transfer() throws Exception {
		menuChoose("Accountku", "SaldoKu");
		waitScreen(20);
		press("Transfer credit");
		waitScreen(38);
		press("Help?");
		waitScreen(39);
		assertTrue(body(), body().contains("penerima"));
		command("closeCommand");
		waitScreen(38);
		fill("Username penerima", "bob");
		// The amount row's label is read from MainCanvas instead of being written as a literal.
		fill(MainCanvas.amountLabel, "2");
		press("Transfer");
		waitState(22);
		assertEquals("Transfer AUD$ 2.00 ke bob?", message());
		command("nextCommand");
		waitState(20);
		assertTrue(message(), message().startsWith("AUD$ 2.00 telah ditransfer ke bob."));
		command("nextCommand");
		home();
		// A separate socket Peer signs in as bob and asks for his balance with request 901 and
		// reply 902. The expected AUD$ 4.50 means bob started at 2.50 before receiving the 2.00
		// transfer.
		Peer bob = new Peer("bob", "bob123");
		assertEquals("AUD$ 4.50", bob.request(new Packet((short) 901), 902).getString((short) 1));
		bob.close();
	}

	// settings: Login Otomatis and Suara toggle and are stored, connection shown, about screen 1
	@Test public void g_settings() {
		menuChoose("Pengaturan");
		waitState(3);
		assertEquals("ON", value(0));
		choose("Login Otomatis");
		assertEquals("OFF", value(0));
		// A setting that has been toggled off reads back as 2 from storage.
		assertEquals(2, MainCanvas.loadSetting(1));
		choose("Suara");
		assertEquals("OFF", value(1));
		assertEquals(2, MainCanvas.loadSetting(2));
		assertEquals("HTTP", value(3));
		// Entry 4 is selected directly on the event thread, and Select then opens the about text
		// on screen 1.
		onUi(() -> menu().selectedIndex = 4);
		command("selectCommand");
		waitScreen(1);
		assertTrue(body(), body().contains(MainCanvas.appTitle) && body().contains(Main.version));
		command("closeCommand");
		waitState(3);
		// Closing the about screen returns to the settings dialog, still drawn over roster screen
		// 10.
		assertEquals(10, MainCanvas.screenId);
		home();
	}
}
