package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * One open chat: a private chat with a contact, a group chat or a room (both keyed by roomId).
 * Lines are word-wrapped when added and kept as rows; each row starts with one char, the kind
 * of its line ('0' own, '1' received, '2' error), which picks its colour.
 */
public final class ChatRoom
{
	public int chatType; //1 private, 2 group chat, 3 room
	public String roomId; //null for private chats
	public int network; //1 user, 4 MSN, 6 Yahoo!

	ChatScreen contact; //the partner of a private chat, else null
	boolean unread; //set by ChatView while lines wait unseen

	private Vector rows = new Vector();
	private int top = 0; //first row shown

	//function: constructor
	public ChatRoom(ChatScreen contact, int network, int chatType, String roomId)
	{
		this.contact = contact;
		this.network = network;
		this.chatType = chatType;
		this.roomId = roomId;
	}

	//function: getters of the partner's ids and names
	public int getContactId() { return contact == null ? -1 : contact.contactId; }
	public String getUsername() { return contact == null ? null : contact.username; }
	public String getMsnName() { return contact == null ? null : contact.msnName; }
	public String getYahooName() { return contact == null ? null : contact.yahooName; }

	//function: visibleRows - number of rows the content area holds
	private static int visibleRows()
	{
		return (MainCanvas.contentHeight - 2 * MainCanvas.borderWidth - 2) / MainCanvas.measureGraphics.getFont().getHeight();
	}

	//function: addMessage - wraps "sender: text" into rows and scrolls to the bottom
	public synchronized void addMessage(int kind, String sender, String text)
	{
		// The width leaves room for the scroll arrows on the right.
		Vector lines = DialogScreen.wrap(sender + ": " + text, MainCanvas.screenWidth - 2 * MainCanvas.borderWidth - 14);
		for (int i = 0; i < lines.size(); i++)
		{
			rows.addElement(kind + (String) lines.elementAt(i));
		}
		top = Math.max(0, rows.size() - visibleRows());
	}

	//function: paint - draws the rows from top inside the clip MainCanvas has set
	public synchronized void paint(Graphics g)
	{
		g.setFont(MainCanvas.measureGraphics.getFont());
		int h = g.getFont().getHeight();
		int y = MainCanvas.headerHeight + MainCanvas.borderWidth + 1;
		int n = visibleRows();
		for (int i = top; i < rows.size() && i < top + n; i++, y += h)
		{
			String row = (String) rows.elementAt(i);
			g.setColor(row.charAt(0) == '0' ? 0x335599 : row.charAt(0) == '2' ? 0xcc0000 : 0x000000);
			g.drawString(row.substring(1), MainCanvas.borderWidth + 2, y, Graphics.TOP | Graphics.LEFT);
		}
		if (top > 0)
			MainCanvas.drawArrowUp(g, MainCanvas.screenWidth - MainCanvas.borderWidth - 7, MainCanvas.headerHeight + MainCanvas.borderWidth + 2);
		if (top + n < rows.size())
			MainCanvas.drawArrowDown(g, MainCanvas.screenWidth - MainCanvas.borderWidth - 10, MainCanvas.headerHeight + MainCanvas.contentHeight - MainCanvas.borderWidth - 6);
	}

	//function: scrollUp - one row up, true when it moved
	public synchronized boolean scrollUp()
	{
		if (top == 0) return false;
		top--;
		return true;
	}

	//function: scrollDown - one row down, true when it moved
	public synchronized boolean scrollDown()
	{
		if (top + visibleRows() >= rows.size()) return false;
		top++;
		return true;
	}
}
