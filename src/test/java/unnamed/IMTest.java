package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class IMTest extends AppHarness {
	@BeforeClass public static void start() throws Exception {
		startAll();
		// alice saved her MSN details earlier from another device
		Peer other = new Peer("alice", "alice123");
		Packet save = new Packet((short) 907);
		save.addNotice(new Notice((short) 15, "alice@msn"));
		save.addNotice(new Notice((short) 16, "rahasia"));
		other.request(save, 1);
		other.close();
		loginTcp("alice", "alice123");
	}

	static void imMenu() {
		numberKey(Canvas.KEY_NUM1);
		command("menuCommand");
		choose("IM Lainnya");
		choose("MSN");
		assertEquals(24, canvas.screenState);
	}

	// IM options at the IM step (checkboxes stored) -> connect flow 206 -> roster
	@Test public void a_imStep() {
		waitScreen(7);
		assertTrue(panel().isChecked(0)); // on by default: MSN details are saved
		selectRow("Tampilkan kontak offline");
		command("editCommand");
		press("Lanjut");
		waitFor(() -> MainCanvas.screenId == 10 && canvas.screenState == 0, "the roster");
		assertEquals(1, MainCanvas.loadSetting(4));
		assertEquals(1, MainCanvas.loadSetting(6));
		assertTrue(canvas.msnEnabled);
	}

	// IM menu: Add/Edit IM (905/906 -> form 22 -> 907), Sign Out (302), Sign In (206), Hapus IM, then 207 error push
	@Test public void b_imMenu() {
		imMenu();
		assertFalse(menu().isInactive(4));
		choose("Add/Edit IM");
		waitScreen(22);
		assertEquals("alice@msn", panel().getText(0));
		fill("Username", "Alice2@msn");
		press("Simpan");
		waitState(24);
		choose("Sign Out");
		waitState(24);
		choose("Sign In");
		waitFor(() -> MainCanvas.screenId == 10 && canvas.screenState == 0, "the roster");
		imMenu();
		choose("Hapus IM");
		waitState(22);
		command("nextCommand");
		waitFor(() -> canvas.screenState == 24 && menu().isInactive(4), "the IM menu without Hapus IM");
		choose("Sign In");
		waitState(21);
		assertEquals("Detail MSN belum disimpan.", message());
		assertFalse(canvas.msnEnabled);
	}
}
