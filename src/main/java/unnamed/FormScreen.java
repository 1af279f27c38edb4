/*
 * A full screen other than the roster or a chat: a title band, an optional body text and the
 * rows of a form. Row types: 0 text, 1 password (drawn masked), 5 button or link, 6 checkbox.
 * mode is the screen id; each mode's rows carry the labels commandAction compares.
 */
package unnamed;

import com.projectgoth.Roshan.Main;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class FormScreen
{
	public int mode;
	public String title;
	public int selectedIndex = 0;

	private MainCanvas canvas;
	private Vector body; //body text wrapped to the screen
	private int count = 0;
	private int[] types = new int[8];
	private String[] labels = new String[8];
	/**
	 * The typed value of text and password rows, the key of checkbox rows.
	 */
	private String[] texts = new String[8];
	private boolean[] checked = new boolean[8];
	private int scroll = 0; //pixels of content scrolled off the top

	//function: constructor - builds the rows of the mode
	public FormScreen(MainCanvas canvas, String title, int mode, String text)
	{
		this.canvas = canvas;
		this.title = title;
		this.mode = mode;
		String bodyText = null;
		switch (mode)
		{
			case 1:
				bodyText = MainCanvas.appTitle + "\nVersi " + Main.version;
				break;
			case 3:
				add(5, MainCanvas.appTitle);
				add(5, "Nomor HP");
				add(5, "MSN");
				add(5, "Yahoo!");
				break;
			case 4:
				add(0, MainCanvas.usernameLabel);
				texts[0] = text;
				add(6, "Share HP");
				add(5, "Tambah");
				break;
			case 5:
				add(1, "Password");
				add(0, "Password Baru");
				add(5, "Simpan");
				break;
			case 7:
				add(6, "MSN");
				add(6, "Yahoo!");
				add(6, "Tampilkan kontak offline");
				add(5, "Lanjut");
				checked[0] = MainCanvas.loadSetting(4) == 1;
				checked[1] = MainCanvas.loadSetting(5) == 1;
				checked[2] = MainCanvas.loadSetting(6) == 1;
				break;
			case 8:
				bodyText = text + " ingin menambahkan kamu ke daftar kontaknya.";
				add(6, "Tambah ke Daftar Kontak");
				add(6, "Share HP");
				add(5, "Ijinkan");
				add(5, "Tolak");
				checked[0] = true;
				break;
			case 9:
				add(0, "Tampilan Nama");
				add(0, MainCanvas.usernameLabel);
				add(0, "Nomor HP");
				add(0, "Username MSN");
				add(0, "Yahoo! ID");
				add(5, "Simpan");
				break;
			case 11:
				add(0, "Nama room baru");
				add(5, "Buat");
				add(5, "Help?");
				break;
			case 13:
				add(0, "Server");
				add(0, "Port");
				add(5, "Lanjut");
				break;
			case 14:
			case 40:
				add(0, "Nomor HP");
				add(5, "Kirim");
				break;
			case 15:
				add(0, "Username");
				add(1, "Password");
				add(5, "Login");
				add(5, "Lupa Password");
				add(5, "Tipe Koneksi");
				break;
			case 16:
				add(5, "Login");
				add(5, "Daftar");
				break;
			case 17:
				// the submit row must follow "Nomor Asal.": the prefill moves the selection there
				add(0, "Nomor Tujuan");
				add(0, "Nomor Asal.");
				add(5, "Panggil");
				add(5, "Help?");
				break;
			case 20:
				bodyText = text;
				add(5, "Isi ulang");
				add(5, "Transfer credit");
				break;
			case 22:
				bodyText = text;
				add(0, "Username");
				add(1, "Password");
				add(5, "Simpan");
				break;
			case 23:
				add(0, "Nomor HP");
				add(0, "Nama kamu");
				add(5, "Kirim");
				break;
			case 25:
				add(5, "Kartu Kredit");
				add(5, "Voucher/Prepaid Card");
				add(5, "Kirim Uang");
				break;
			case 27:
				add(0, "Nomor");
				add(5, "Kirim");
				add(5, "Help?");
				break;
			case 29:
				add(0, "Nama pada Kartu");
				add(0, "Nomor Kartu Kredit");
				add(0, "Tanggal Berakhir (MMYY)");
				add(0, "Verification N0. (CVN)");
				add(5, "Isi ulang AUD$10");
				add(5, "Isi ulang AUD$20");
				add(5, "Isi ulang AUD$50");
				add(5, "Help?");
				break;
			case 31:
				add(0, "Username");
				add(0, "Password");
				add(0, "Nomor HP");
				add(6, "Setuju dengan syarat dan ketentuan");
				texts[3] = "TC";
				add(5, "Kirim");
				add(5, "Help?");
				break;
			case 34:
				add(0, "Nama Room");
				add(5, "Cari");
				add(5, "Help?");
				break;
			case 38:
				add(0, "Username penerima");
				add(0, MainCanvas.amountLabel);
				add(5, "Transfer");
				add(5, "Help?");
				break;
			case 41:
				add(5, "Masukan Kode");
				add(5, "Kirim ulang Kode");
				add(5, "Ingatkan nanti");
				break;
			case 42:
				add(5, "HTTP");
				add(5, "TCP");
				add(5, "Manual");
				break;
			default: //help screens 12, 18, 26, 28, 32, 35, 37 and 39
				bodyText = text;
				break;
		}
		body = DialogScreen.wrap(bodyText, MainCanvas.screenWidth - (2 * MainCanvas.borderWidth) - 8);
	}

	//function: add - appends a row; a checkbox's key defaults to its label
	private void add(int type, String label)
	{
		types[count] = type;
		labels[count] = label;
		texts[count] = type == 6 ? label : null;
		count++;
	}

	//function: getItemCount
	public int getItemCount()
	{
		return count;
	}

	//function: getType
	public int getType(int i)
	{
		return types[i];
	}

	//function: getLabel - what the row shows
	public String getLabel(int i)
	{
		return labels[i];
	}

	//function: getText - the typed value, or a checkbox's key
	public String getText(int i)
	{
		return texts[i];
	}

	//function: setText
	public void setText(int i, String s)
	{
		texts[i] = s;
	}

	//function: isChecked
	public boolean isChecked(int i)
	{
		return checked[i];
	}

	//function: setChecked
	public void setChecked(int i, boolean b)
	{
		checked[i] = b;
	}

	//function: isEnabled - every row is enabled
	public boolean isEnabled(int i)
	{
		return true;
	}

	//function: setSelectedIndex
	public void setSelectedIndex(int i)
	{
		selectedIndex = i;
	}

	//function: selectNext
	public void selectNext()
	{
		if (selectedIndex < count - 1) selectedIndex++;
	}

	//function: selectPrevious
	public void selectPrevious()
	{
		if (selectedIndex > 0) selectedIndex--;
	}

	//function: scrollUp - scrolls the body one line; paint clamps it
	public void scrollUp()
	{
		scroll -= MainCanvas.fontHeight(MainCanvas.measureGraphics) + 2;
	}

	//function: scrollDown
	public void scrollDown()
	{
		scroll += MainCanvas.fontHeight(MainCanvas.measureGraphics) + 2;
	}

	//function: setCredentials - fills the Username and Password rows; null empties a row
	public void setCredentials(String user, String password)
	{
		for (int i = 0; i < count; i++)
		{
			if (labels[i].equals("Username")) texts[i] = user;
			else if (labels[i].equals("Password")) texts[i] = password;
		}
	}

	//function: paint - draws the whole screen
	public void paint(Graphics g)
	{
		int w = MainCanvas.screenWidth, b = MainCanvas.borderWidth, hh = MainCanvas.headerHeight;
		int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
		g.setFont(MainCanvas.measureGraphics.getFont());
		int lh = MainCanvas.fontHeight(g) + 2;

		//title band, with the blink marker while a request waits
		g.setColor(0x335599);
		g.fillRect(0, 0, w, hh);
		g.setColor(0xffffff);
		g.drawString(MainCanvas.truncateText(title, w - 14, g), 3, 2, Graphics.TOP | Graphics.LEFT);
		if (canvas.blinkActive && canvas.blinkOn) g.fillRect(w - 8, (hh / 2) - 2, 5, 5);

		//content area: white inside a blue band
		g.setColor(142, 179, 231);
		g.fillRect(0, hh, w, MainCanvas.contentHeight);
		g.setColor(0xffffff);
		g.fillRect(b, hh + b, w - (2 * b), MainCanvas.contentHeight - (2 * b));
		int viewTop = hh + b + 2, viewH = MainCanvas.contentHeight - (2 * b) - 4;

		//scroll so that the selected row is in view, within the content's height
		int total = body.size() * lh, rowTop = 0, rowBottom = 0;
		for (int i = 0; i < count; i++)
		{
			if (i == selectedIndex) rowTop = total;
			total += rowHeight(i, lh);
			if (i == selectedIndex) rowBottom = total;
		}
		if (count > 0)
		{
			if (selectedIndex == 0 && rowBottom <= viewH) scroll = 0;
			if (rowTop < scroll) scroll = rowTop;
			if (rowBottom > scroll + viewH) scroll = rowBottom - viewH;
		}
		if (scroll > total - viewH) scroll = total - viewH;
		if (scroll < 0) scroll = 0;

		g.clipRect(b, viewTop, w - (2 * b), viewH);
		int x = b + 4, iw = w - (2 * b) - 8, y = viewTop - scroll;
		g.setColor(0);
		for (int i = 0; i < body.size(); i++, y += lh)
		{
			g.drawString((String) body.elementAt(i), x, y, Graphics.TOP | Graphics.LEFT);
		}
		for (int i = 0; i < count; y += rowHeight(i, lh), i++)
		{
			if (i == selectedIndex)
			{
				g.setColor(0xc8dcf8);
				g.fillRect(b + 1, y, w - (2 * b) - 2, rowHeight(i, lh) - 2);
			}
			g.setColor(0);
			if (types[i] == 0 || types[i] == 1)
			{
				//label, then a text box with the value (masked for passwords)
				g.drawString(MainCanvas.truncateText(labels[i], iw, g), x, y + 1, Graphics.TOP | Graphics.LEFT);
				String s = texts[i] == null ? "" : texts[i];
				if (types[i] == 1)
				{
					StringBuffer mask = new StringBuffer();
					for (int k = 0; k < s.length(); k++) mask.append('*');
					s = mask.toString();
				}
				g.setColor(0xffffff);
				g.fillRect(x, y + lh, iw, lh);
				g.setColor(0x335599);
				g.drawRect(x, y + lh, iw - 1, lh);
				g.setColor(0);
				g.drawString(MainCanvas.truncateText(s, iw - 6, g), x + 3, y + lh + 1, Graphics.TOP | Graphics.LEFT);
			} else if (types[i] == 5)
			{
				//button or link, dark when selected
				g.setColor(i == selectedIndex ? 0x335599 : 0xe4ecf8);
				g.fillRect(x, y + 1, iw, lh);
				g.setColor(0x335599);
				g.drawRect(x, y + 1, iw - 1, lh);
				g.setColor(i == selectedIndex ? 0xffffff : 0);
				g.drawString(MainCanvas.truncateText(labels[i], iw - 6, g), w / 2, y + 2, Graphics.TOP | Graphics.HCENTER);
			} else
			{
				//checkbox square, filled inside when checked
				int s = lh - 4;
				g.setColor(0xffffff);
				g.fillRect(x, y + 3, s, s);
				g.setColor(0x335599);
				g.drawRect(x, y + 3, s, s);
				if (checked[i]) g.fillRect(x + 2, y + 5, s - 3, s - 3);
				g.setColor(0);
				g.drawString(MainCanvas.truncateText(labels[i], iw - s - 4, g), x + s + 4, y + 2, Graphics.TOP | Graphics.LEFT);
			}
		}

		//arrows when content lies above or below, then the caller's clip again
		if (scroll > 0) MainCanvas.drawArrowUp(g, w - b - 8, viewTop);
		if (scroll + viewH < total) MainCanvas.drawArrowDown(g, w - b - 12, viewTop + viewH - 5);
		g.setClip(cx, cy, cw, ch);
	}

	//function: rowHeight - text rows take a label line and a box, other rows one line
	private int rowHeight(int i, int lh)
	{
		return (types[i] <= 1 ? 2 * lh : lh) + 4;
	}
}
