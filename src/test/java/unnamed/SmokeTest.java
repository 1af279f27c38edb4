package unnamed;

import static org.junit.Assert.*;
import org.junit.BeforeClass;
import org.junit.Test;

public class SmokeTest extends AppHarness {
	@BeforeClass public static void start() throws Exception { startAll(); }

	@Test public void manualTcp() throws Exception {
		waitScreen(42);
		press("Manual");
		waitScreen(13);
		fill("Server", "127.0.0.1");
		fill("Port", String.valueOf(gateway.socketPort()));
		press("Lanjut");
		waitScreen(16);
		Thread.sleep(1000);
		onUi(() -> {});
		System.out.println("STATE " + canvas.screenState + " " + MainCanvas.screenId + (canvas.screenState == 21 ? message() : ""));
		press("Login");
		waitScreen(15);
		fill("Username", "alice");
		fill("Password", "wrong");
		press("Login");
		waitState(21);
		Thread.sleep(1000);
		onUi(() -> {});
		System.out.println("STATE " + canvas.screenState + " " + MainCanvas.screenId + " " + message());
	}
}
