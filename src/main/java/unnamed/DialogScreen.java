package unnamed;

import javax.microedition.lcdui.Graphics;

// SKELETON: to be filled in
public final class DialogScreen
{
	public int type;
	public String title;
	public int width;
	public int height;
	public int selectedIndex;
	public int parentState;

	public DialogScreen(MainCanvas canvas, int type, String title, int parentState)
	{
		this.type = type;
		this.title = title;
		this.parentState = parentState;
	}

	public void addItem(int id, String label, byte flag, String value, int data) {}
	public void setItem(int index, int id, String label, byte flag, String value, int data) {}
	public void addInputRow(int id, int index, String label, byte flag) {}
	public int getItemCount() { return 0; }
	public String getLabel(int i) { return null; }
	public int getId(int i) { return -1; }
	public int getData(int i) { return -1; }
	public boolean isInactive(int i) { return false; }
	public void selectNext() {}
	public void selectPrevious() {}
	public void resetSelection() {}
	public void setMessage(String message) {}
	public void addText(String text) {}
	public void startWaiting() {}
	public void stopWaiting() {}
	public void paint(Graphics g) {}
}
