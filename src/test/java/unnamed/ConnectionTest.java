package unnamed;

import static org.junit.Assert.*;

import java.net.ServerSocket;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import org.microemu.MIDletBridge;

import com.projectgoth.Roshan.Main;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ConnectionTest extends AppHarness {
	@BeforeClass public static void start() throws Exception { startAll(); }

	static String stored(int setting) {
		String[] s = new String[1];
		onUi(() -> s[0] = setting == 0 ? "" + MainCanvas.loadConnectionType() : MainCanvas.loadServerSetting(setting));
		return s[0];
	}

	static void backToLogin() {
		command("backCommand");
		waitFor(() -> MainCanvas.screenId == 15 && canvas.screenState == 0, "the login form");
	}

	// TCP to the fixed gateway can't connect, so the app falls back to HTTP
	@Test public void t1_tcpFallsBackToHttp() {
		waitScreen(42);
		press("TCP");
		waitScreen(16);
		assertEquals(Main.connectionHttp, Main.connectionType);
		assertEquals("" + Main.connectionHttp, stored(0));
	}

	// in HTTP the idle poll brings the alert, then the disconnect; Back leads to the login form
	@Test public void t2_httpPushes() {
		press("Login");
		waitScreen(15);
		fill("Username", "alice");
		fill("Password", "alice123");
		press("Login");
		reachRoster();
		gateway.alert("alice", "Server sibuk");
		waitState(20);
		assertEquals("Server sibuk", message());
		command("nextCommand");
		waitState(0);
		gateway.disconnect("alice");
		waitState(21);
		assertEquals("Kamu diputus oleh server.", message());
		backToLogin();
	}

	// Manual: request 2 over TCP tests Server and Port (a closed port fails), then they are stored
	@Test public void t4_manual() throws Exception {
		press("Tipe Koneksi");
		waitScreen(42);
		press("Manual");
		waitScreen(13);
		fill("Server", "127.0.0.1");
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		fill("Port", "" + closed.getLocalPort());
		press("Lanjut");
		waitState(21);
		assertTrue(message().startsWith("Kesalahan Koneksi"));
		command("backCommand");
		String port = "" + gateway.socketPort();
		fill("Port", port);
		press("Lanjut");
		waitScreen(15);
		assertEquals("" + Main.connectionTcp, stored(0));
		assertEquals("127.0.0.1", stored(1));
		assertEquals(port, stored(2));
	}

	// the next start uses the stored setting: the auto login goes over the socket
	@Test public void t5_manualAtNextStart() throws Exception {
		midlet.exitApp();
		Main.connectionType = -1; // as in a new VM: only the stored type may make it TCP
		startApp();
		reachRoster();
		assertEquals(Main.connectionTcp, Main.connectionType);
		assertTrue(((GatewayConnection) field(field("connectionThread"), "connection")).isConnected());
	}

	// in TCP the alert comes at once; a socket the gateway closes shows the connection-lost error
	@Test public void t6_tcpPushesAndLostSocket() {
		gateway.alert("alice", "Halo");
		waitState(20);
		assertEquals("Halo", message());
		command("nextCommand");
		waitState(0);
		Object alice = ((Map<?, ?>) field(field(gateway, "state"), "accounts")).get("alice");
		((Runnable) field(field(alice, "session"), "closer")).run();
		waitState(21);
		assertTrue(message().startsWith("Koneksi ke server terputus"));
		backToLogin();
	}

	// HTTP is stored in place of TCP
	@Test public void t7_http() {
		press("Tipe Koneksi");
		waitScreen(42);
		press("HTTP");
		waitScreen(15);
		assertEquals(Main.connectionHttp, Main.connectionType);
		assertEquals("" + Main.connectionHttp, stored(0));
	}

	// Keluar in TCP: afterwards the app can be started again (the closed socket must not make it end again and again)
	@Test public void t8_tcpKeluarThenStartAgain() throws Exception {
		press("Tipe Koneksi");
		waitScreen(42);
		press("TCP");
		waitScreen(15);
		press("Login");
		reachRoster();
		command("menuCommand");
		choose("Keluar");
		restartAfterExit();
		reachRoster();
		assertEquals(Main.connectionTcp, Main.connectionType);
		assertNotNull(MIDletBridge.getMIDletContext(midlet));
	}
}
