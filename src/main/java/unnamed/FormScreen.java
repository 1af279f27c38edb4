package unnamed;

import javax.microedition.lcdui.Graphics;

// SKELETON: to be filled in
public final class FormScreen
{
	public int mode;
	public String title;
	public int selectedIndex;

	public FormScreen(MainCanvas canvas, String title, int mode, String text)
	{
		this.title = title;
		this.mode = mode;
	}

	public int getItemCount() { return 0; }
	public int getType(int i) { return 0; }
	public String getLabel(int i) { return null; }
	public String getText(int i) { return null; }
	public void setText(int i, String s) {}
	public boolean isChecked(int i) { return false; }
	public void setChecked(int i, boolean b) {}
	public boolean isEnabled(int i) { return true; }
	public void setSelectedIndex(int i) {}
	public void selectNext() {}
	public void selectPrevious() {}
	public void scrollUp() {}
	public void scrollDown() {}
	public void setCredentials(String user, String password) {}
	public void paint(Graphics g) {}
}
