package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Displayable;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartExitTest extends AppHarness {
	static Peer bob;

	@BeforeClass public static void start() throws Exception { startAll(); }

	static boolean offered(String command) throws Exception {
		Method m = Displayable.class.getDeclaredMethod("getCommands");
		m.setAccessible(true);
		boolean[] found = new boolean[1];
		onUi(() -> { // on the event thread, between paints (each paint rebuilds the list)
			try {
				found[0] = ((Vector<?>) m.invoke(canvas)).contains(field(command));
			} catch (ReflectiveOperationException e) {
				throw new RuntimeException(e);
			}
		});
		return found[0];
	}

	static void presenceOfAlice(int shown) throws Exception {
		while (bob.await(404).getByte((short) 2).byteValue() != shown) { }
	}

	// a first run shows the connection-type screen with Exit
	@Test public void t1_firstRun() throws Exception {
		waitScreen(42);
		assertEquals(MainCanvas.appTitle, panel().title);
		assertTrue(offered("exitCommand"));
	}

	// Exit on 42, 16 and 15 ends the MIDlet
	@Test public void t2_exitOnStartScreens() throws Exception {
		command("exitCommand");
		restartAfterExit();
		waitScreen(42);
		press("HTTP");
		waitScreen(16);
		command("exitCommand");
		restartAfterExit();
		waitScreen(42);
		press("HTTP");
		waitScreen(16);
		press("Login");
		waitScreen(15);
		fill("Username", "alice");
		fill("Password", "wrong"); // stored by the attempt
		press("Login");
		waitState(21);
		command("backCommand");
		waitState(0);
		command("exitCommand");
		restartAfterExit();
	}

	// stored credentials: login form 15, logging in at once (the gateway's answer shows unasked)
	@Test public void t3_storedCredentials() throws Exception {
		waitState(21);
		assertEquals(15, MainCanvas.screenId);
		assertEquals("Username atau password salah", message());
		command("backCommand");
		assertEquals("alice", panel().getText(0));
		fill("Password", "alice123");
		press("Login");
		reachRoster();
	}

	// Keluar in the main menu sends 300 (the gateway signs alice out) and the app ends
	@Test public void t4_keluar() throws Exception {
		bob = new Peer("bob", "bob123");
		command("menuCommand");
		choose("Keluar");
		presenceOfAlice(99);
		restartAfterExit();
	}

	// with auto login ON the next start signs in without input
	@Test public void t5_autoLogin() throws Exception {
		reachRoster();
		presenceOfAlice(1);
	}
}
