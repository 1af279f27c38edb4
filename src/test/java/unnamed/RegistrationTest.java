/*
 * Walks through the screens before login over HTTP: registration with its help panel and terms
 * rule, forgotten password, the first login of an unactivated account, and activation. The tests
 * run in name order and each one continues on the screen the previous one left, starting from the
 * connection-type choice in a_helpAndTerms. The gateway's console is captured so that
 * c_forgotPassword can wait for the SMS line it prints. The results are checked on the app's
 * screens and, for registration, by logging a Peer in with the new account.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Before login: register, forgot password, announcement, activation. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RegistrationTest extends AppHarness {
	@BeforeClass public static void start() throws Exception {
		// Must come before startAll so that output printed while the app and gateway run is
		// already captured.
		captureConsole();
		startAll();
	}

	static String body() {
		// Reads the panel's private body text by reflection; String.valueOf gives "null" rather
		// than throwing when the body is not set.
		return String.valueOf(field(panel(), "body"));
	}

	static void menuChoose(String entry) {
		command("menuCommand");
		choose(entry);
	}

	// Help? of the registration form, then the terms rule
	@Test public void a_helpAndTerms() {
		waitScreen(42);
		press("HTTP");
		waitScreen(16);
		press("Daftar");
		waitScreen(31);
		press("Help?");
		waitScreen(32);
		assertTrue(body(), body().contains("username"));
		command("closeCommand");
		waitScreen(31);
		fill("Username", "Dewi");
		fill("Password", "dewi123");
		fill("Nomor HP", "0844444444");
		press("Kirim");
		waitState(21);
		// The first send leaves the terms box unticked, which the app refuses with this message
		// before registering.
		assertEquals("Kamu harus setuju dengan terms dan kondisi-kondisi.", message());
		command("backCommand");
		waitFor(() -> MainCanvas.screenId == 31 && canvas.screenState == 0, "the form again");
	}

	// register with the terms accepted -> 100 -> login form; the gateway knows the account
	@Test public void b_register() throws Exception {
		FormScreen form = panel();
		for (int i = 0; i < form.getItemCount(); i++) {
			// Finds the terms row as the item of type 6 whose text is TC, and selects it on the UI
			// thread; editCommand then toggles it.
			if (form.getType(i) == 6 && "TC".equals(form.getText(i))) {
				final int row = i;
				onUi(() -> form.setSelectedIndex(row));
			}
		}
		command("editCommand");
		press("Kirim");
		waitState(20);
		assertEquals(15, MainCanvas.screenId);
		assertTrue(message(), message().startsWith("Registrasi sukses"));
		command("nextCommand");
		waitScreen(15);
		assertEquals(0, canvas.screenState);
		// The username was typed as "Dewi" but the login form is prefilled with "dewi".
		assertEquals("dewi", panel().getText(0));
		// Creating a Peer logs in with the new account, which fails the test if the gateway did
		// not store it.
		new Peer("dewi", "dewi123").close();
	}

	// forgot password: an unknown number shows the gateway's error, a known one returns to login
	@Test public void c_forgotPassword() {
		press("Lupa Password");
		waitScreen(14);
		fill("Nomor HP", "0899999999");
		press("Kirim");
		waitState(21);
		assertEquals("Nomor HP tidak terdaftar.", message());
		command("backCommand");
		waitState(0);
		fill("Nomor HP", "0833333333");
		press("Kirim");
		waitScreen(15);
		// The gateway does not show the password in the app; it prints the SMS it would send,
		// which the captured console makes visible.
		waitConsole("SMS to 0833333333: password carol adalah carol123");
	}

	// unactivated carol: activation screen, remind later, the announcement once, then IM options
	@Test public void d_announcement() {
		fill("Username", "carol");
		fill("Password", "carol123");
		press("Login");
		waitScreen(41);
		press("Ingatkan nanti");
		waitState(20);
		// The announcement appears once after "remind later", before the IM options screen; after
		// activation, e_activate expects the roster with no announcement.
		assertEquals("Selamat datang! Server akan dirawat Minggu pukul 02.00.", message());
		command("nextCommand");
		waitFor(() -> MainCanvas.screenId == 7 && canvas.screenState == 0, "IM options");
		press("Lanjut");
		waitFor(() -> MainCanvas.screenId == 10 && canvas.screenState == 0, "the roster");
	}

	// SMS and call ask for activation; remind later; resend code (205); code (204); then calls open
	@Test public void e_activate() {
		menuChoose("Kirim SMS");
		// State 22 is the confirmation that blocks SMS until activation; nextCommand leads back to
		// the activation screen 41.
		waitState(22);
		assertEquals("Kamu harus mengaktifkan accountmu terlebih dahulu.", message());
		command("nextCommand");
		waitScreen(41);
		press("Ingatkan nanti");
		waitFor(() -> MainCanvas.screenId == 10 && canvas.screenState == 0, "the roster");
		menuChoose("Buat Panggilan");
		waitState(22);
		command("nextCommand");
		waitScreen(41);
		press("Kirim ulang Kode");
		waitScreen(40);
		fill("Nomor HP", "0833333333");
		press("Kirim");
		waitScreen(41);
		assertEquals(0, canvas.screenState);
		press("Masukan Kode");
		// The code comes from the gateway's record for carol, so it always matches the code the
		// resend generated.
		type(gateway.activationCode("carol"), "nextCommand");
		waitState(20);
		assertEquals("Akun kamu sudah aktif.", message());
		command("nextCommand");
		waitFor(() -> MainCanvas.screenId == 10 && canvas.screenState == 0, "the roster, no announcement");
		menuChoose("Buat Panggilan");
		// Once carol is active, calls open screen 17 instead of the activation prompt.
		waitScreen(17);
	}
}
