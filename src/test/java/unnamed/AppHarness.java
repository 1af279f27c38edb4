package unnamed;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import org.junit.AfterClass;
import org.microemu.MIDletBridge;

import com.projectgoth.Roshan.Main;

import gateway.ChatGateway;

/**
 * Starts the stand-in gateway on free loopback ports and the app in headless MicroEmulator, as
 * the program runs, then drives MainCanvas through its commands and keys on the event thread.
 * Each test class runs in its own JVM (see pom.xml), so each gets a fresh gateway and app.
 */
public abstract class AppHarness {
	protected static ChatGateway gateway;
	protected static Main midlet;
	protected static MainCanvas canvas;
	private static Graphics offscreen;
	private static org.microemu.RecordStoreManager recordStores;

	/** Starts the gateway and points the app's HTTP at it, then starts the MIDlet. */
	protected static void startAll() throws Exception {
		gateway = ChatGateway.start(0, 0, "stubs/accounts.txt");
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(gateway.httpPort()));
		startApp();
	}

	/** Starts (or starts again) the MIDlet in headless MicroEmulator and waits for its canvas. */
	protected static void startApp() throws Exception {
		Main before = midlet;
		// as Headless.main does, but a restart keeps the in-memory record stores, as a phone keeps them
		Thread host = new Thread(() -> {
			org.microemu.app.Common emulator = (org.microemu.app.Common) field(new org.microemu.app.Headless(), "emulator");
			emulator.initParams(new ArrayList<>(java.util.Arrays.asList("--rms", "memory", "--appclassloader", "system",
					Main.class.getName())), new org.microemu.app.util.DeviceEntry("Default device", null,
					"org/microemu/device/default/device.xml", true, false), org.microemu.device.j2se.J2SEDevice.class);
			if (recordStores != null) emulator.setRecordStoreManager(recordStores);
			recordStores = emulator.getRecordStoreManager();
			emulator.initMIDlet(true);
		});
		host.setDaemon(true);
		host.start();
		waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof Main && MIDletBridge.getCurrentMIDlet() != before,
				"the MIDlet to start");
		Main started = (Main) MIDletBridge.getCurrentMIDlet();
		// the MIDlet's own Display, as MainCanvas got it: asked for too early, MicroEmulator may make another
		waitFor(() -> field(started, "canvas") != null, "the canvas");
		canvas = (MainCanvas) field(started, "canvas");
		offscreen = Image.createImage(MainCanvas.screenWidth, MainCanvas.screenHeight).getGraphics();
		midlet = started;
		waitFor(() -> current() == canvas, "the canvas to show");
	}

	/** Waits for the MIDlet to end (Exit, logout), polling no event thread, then starts it again. */
	protected static void restartAfterExit() throws Exception {
		Main old = midlet;
		for (int i = 0; i < 200 && MIDletBridge.getMIDletContext(old) != null; i++) Thread.sleep(50);
		assertTrue("the MIDlet did not end", MIDletBridge.getMIDletContext(old) == null);
		startApp();
	}

	private static final StringBuffer console = new StringBuffer();

	/** Copies System.out, where the gateway prints what it "sends" (SMS, calls), so tests can read it. */
	protected static void captureConsole() {
		java.io.PrintStream out = System.out;
		System.setOut(new java.io.PrintStream(new OutputStream() {
			@Override public void write(int b) {
				out.write(b);
				console.append((char) b);
			}
		}, true));
	}

	/** Waits until the captured console shows this text. */
	protected static void waitConsole(String text) {
		waitFor(() -> console.indexOf(text) >= 0, "the console to show " + text);
	}

	@AfterClass
	public static void stopGateway() {
		if (gateway != null) gateway.stop();
	}

	/** Runs an action on the event thread, as key and command events run, then paints. */
	protected static void onUi(Runnable action) {
		CountDownLatch done = new CountDownLatch(1);
		AtomicReference<Throwable> error = new AtomicReference<>();
		canvas.display.callSerially(() -> {
			try {
				action.run();
				canvas.paint(offscreen);
			} catch (Throwable t) {
				error.set(t);
			} finally {
				done.countDown();
			}
		});
		try {
			assertTrue("event thread did not run the action", done.await(10, TimeUnit.SECONDS));
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
		if (error.get() != null) throw new AssertionError("on the event thread: " + error.get(), error.get());
	}

	protected static Displayable current() {
		return canvas.display.getCurrent();
	}

	/** Polls a condition, painting in between, for up to 15 s. */
	protected static void waitFor(BooleanSupplier condition, String what) {
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			if (midlet != null && canvas != null && MIDletBridge.getMIDletContext(midlet) != null) onUi(() -> { }); // not once exited
			if (condition.getAsBoolean()) return;
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		fail("timed out waiting for " + what + " (screen " + MainCanvas.screenId + ", state " + canvas.screenState + ")");
	}

	protected static void waitScreen(int screenId) {
		// a form screen counts once a paint has built its panel
		waitFor(() -> MainCanvas.screenId == screenId && canvas.screenState != 23
				&& (screenId == 10 || screenId == 6 || panel() != null && panel().mode == screenId), "screen " + screenId);
	}

	protected static void waitState(int state) {
		waitFor(() -> canvas.screenState == state, "dialog state " + state);
	}

	/** One of MainCanvas's soft keys by its field name, e.g. "nextCommand", run as the user's press. */
	protected static void command(String name) {
		Command command = (Command) field(name);
		onUi(() -> canvas.commandAction(command, current()));
	}

	protected static void key(int gameAction) {
		onUi(() -> canvas.keyPressed(canvas.getKeyCode(gameAction)));
	}

	protected static void numberKey(int keyCode) {
		onUi(() -> canvas.keyPressed(keyCode));
	}

	/** Types into the TextBox that is showing and presses its Next (or Send). */
	protected static void type(String text, String commandName) {
		waitFor(() -> current() instanceof TextBox, "a text box");
		onUi(() -> ((TextBox) current()).setString(text));
		command(commandName);
	}

	/** Selects the form row with this label (on the panel painted for the screen). */
	protected static void selectRow(String label) {
		FormScreen panel = panel();
		for (int i = 0; i < panel.getItemCount(); i++) {
			if (label.equals(panel.getLabel(i))) {
				final int row = i;
				onUi(() -> panel.setSelectedIndex(row));
				return;
			}
		}
		fail("no row " + label + " on screen " + MainCanvas.screenId);
	}

	/** Edits a text row through its TextBox, as a user does. */
	protected static void fill(String label, String value) {
		selectRow(label);
		command("editCommand");
		type(value, "nextCommand");
		waitFor(() -> current() == canvas, "the form again");
	}

	/** Selects a row and presses Next on it. */
	protected static void press(String label) {
		selectRow(label);
		command("nextCommand");
	}

	protected static FormScreen panel() {
		int id = MainCanvas.screenId;
		boolean text = id == 1 || id == 8 || id == 12 || id == 18 || id == 26 || id == 28 || id == 32
				|| id == 35 || id == 37 || id == 39;
		return text ? canvas.requestPanel : canvas.currentPanel;
	}

	/** The dialog drawn over the screen. */
	protected static DialogScreen menu() {
		try {
			Method m = MainCanvas.class.getDeclaredMethod("getCurrentMenu");
			m.setAccessible(true);
			return (DialogScreen) m.invoke(canvas);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Chooses the dialog entry with this label and presses Select. */
	protected static void choose(String label) {
		DialogScreen menu = menu();
		for (int i = 0; i < menu.getItemCount(); i++) {
			if (label.equals(menu.getLabel(i))) {
				final int row = i;
				onUi(() -> menu.selectedIndex = row);
				command("selectCommand");
				return;
			}
		}
		fail("no entry " + label + " in dialog state " + canvas.screenState);
	}

	/** Text of the message dialog (error, notification, confirmation) now showing. */
	protected static String message() {
		return String.valueOf(field(menu(), "message"));
	}

	/** Logs in from a fresh start over HTTP: screen 42, HTTP, welcome, login form. */
	protected static void loginHttp(String user, String password) {
		waitScreen(42);
		press("HTTP");
		login(user, password);
	}

	/** Logs in from a fresh start over TCP: screen 42, Manual (13) with the gateway's socket port. */
	protected static void loginTcp(String user, String password) {
		waitScreen(42);
		press("Manual");
		waitScreen(13);
		fill("Server", "127.0.0.1");
		fill("Port", String.valueOf(gateway.socketPort()));
		press("Lanjut");
		login(user, password);
	}

	private static void login(String user, String password) {
		waitScreen(16);
		press("Login");
		waitScreen(15);
		fill("Username", user);
		fill("Password", password);
		press("Login");
	}

	/** Waits for the roster after login, passing the IM options step with no network chosen. */
	protected static void reachRoster() {
		waitFor(() -> MainCanvas.screenId == 7 || MainCanvas.screenId == 41 || MainCanvas.screenId == 10
				|| canvas.screenState == 20, "the IM step");
		if (MainCanvas.screenId == 7 && canvas.screenState == 0) command("nextCommand");
		waitFor(() -> MainCanvas.screenId == 10 && canvas.screenState == 0, "the roster");
	}

	protected static Object field(String name) {
		return field(canvas, name);
	}

	protected static Object field(Object target, String name) {
		try {
			Field f = target.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(target);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** A second user, signed in over the gateway's socket with the project's Packet. */
	protected static final class Peer {
		private final Socket socket;
		private final DataInputStream in;
		private final OutputStream out;
		private short nextId = 1;
		final List<Packet> received = new ArrayList<>();

		Peer(String user, String password) throws IOException {
			socket = new Socket("127.0.0.1", gateway.socketPort());
			socket.setSoTimeout(15000);
			in = new DataInputStream(socket.getInputStream());
			out = socket.getOutputStream();
			Packet login = new Packet((short) 200);
			login.addNotice(new Notice((short) 5, user));
			Packet challenge = request(login, 201);
			Packet answer = new Packet((short) 202);
			answer.addNotice(new Notice((short) 1, (challenge.getString((short) 1) + password.toLowerCase()).hashCode()));
			request(answer, 203);
			request(new Packet((short) 400), 403);
		}

		/** Sends a request and reads until a packet of the given type. */
		Packet request(Packet request, int replyType) throws IOException {
			request.id = nextId++;
			synchronized (out) {
				request.write(out);
			}
			return await(replyType);
		}

		/** Reads packets (keeping them) until one of this type arrives. */
		Packet await(int type) throws IOException {
			for (Packet p : received) {
				if (p.type == type) {
					received.remove(p);
					return p;
				}
			}
			while (true) {
				Packet p = new Packet();
				p.read(in);
				if (p.type == type) return p;
				received.add(p);
			}
		}

		void close() throws IOException {
			socket.close();
		}
	}
}
