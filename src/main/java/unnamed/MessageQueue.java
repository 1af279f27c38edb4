package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// SKELETON: to be filled in
public final class MessageQueue
{
	public int nodeCount;

	public MessageQueue(MainCanvas canvas) {}

	public static Envelope getNode(int i) { return null; }
	public static int getSelectedIndex() { return 0; }
	public static void clear() {}
	public static void setChanged(boolean changed) {}

	public Vector getGroups() { return new Vector(); }
	public void setCollapsed(boolean collapsed, int index) {}
	public void insert(Envelope node, boolean select, boolean b) {}
	public void add(Envelope node) {}
	public void addText(String name) {}
	public int indexOfSender(String name) { return -1; }
	public int findIndex(int contactId) { return -1; }
	public void updateStatus(int contactId, int a, int b, int c) {}
	public void setActiveNetwork(int network) {}
	public void setConnectionType(int n) {}
	public void paint(Graphics g) {}
	public void scrollUp() {}
	public void scrollDown() {}
	public void pageUp() {}
	public void pageDown() {}
	public void scrollToTop() {}
	public void scrollToBottom() {}
}
