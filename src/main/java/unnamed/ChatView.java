package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Graphics;

/**
 * The open chats and the header above the roster or a chat. currentIndex -1 is the roster,
 * otherwise the index of the chat shown. Each unread chat holds one startBlink of the canvas,
 * given back when it is selected. Canvas methods that lock the canvas are called outside this
 * object's lock, because continueAfterNotice locks the canvas before calling selectChat.
 */
public final class ChatView
{
	public int currentIndex = -1;

	private MainCanvas canvas;
	private MessageQueue roster;
	private Vector chats = new Vector();
	private int firstTab = 0; //first tab shown in the header strip

	//function: constructor
	public ChatView(MainCanvas canvas, MessageQueue roster)
	{
		this.canvas = canvas;
		this.roster = roster;
	}

	//function: getChat - the chat at index i
	public synchronized ChatRoom getChat(int i)
	{
		return (ChatRoom) chats.elementAt(i);
	}

	//function: selectChat - shows chat i (-1 the roster) and clears its unread mark
	public void selectChat(int i)
	{
		boolean wasUnread;
		synchronized (this)
		{
			wasUnread = select(i);
		}
		if (wasUnread) canvas.stopBlink();
	}

	//function: select - sets currentIndex and the screen under the lock; true when the chat was unread
	private boolean select(int i)
	{
		currentIndex = i;
		MainCanvas.setScreen(i == -1 ? 10 : 6);
		if (i == -1 || !getChat(i).unread) return false;
		getChat(i).unread = false;
		return true;
	}

	//function: find - index of the open chat for a room id, or for a contact on a network; -1 when none
	private int find(int contactId, String username, int network, String roomId)
	{
		for (int i = 0; i < chats.size(); i++)
		{
			ChatRoom c = getChat(i);
			if (roomId != null ? roomId.equals(c.roomId)
					: c.roomId == null && c.network == network && (contactId != -1 ? c.getContactId() == contactId
						: username != null && (username.equals(c.getUsername()) || username.equals(c.getMsnName()) || username.equals(c.getYahooName()))))
				return i;
		}
		return -1;
	}

	//function: open - index of the matching open chat, opened when there is none
	private int open(ChatScreen contact, int network, int chatType, String roomId)
	{
		int i = find(contact == null ? -1 : contact.contactId, contact == null ? null : contact.username, network, roomId);
		if (i != -1) return i;
		chats.addElement(new ChatRoom(contact, network, chatType, roomId));
		return chats.size() - 1;
	}

	//function: openChat - opens or reuses the chat with a contact on a network and shows it
	public void openChat(ChatScreen contact, int network, int chatType)
	{
		boolean wasUnread;
		synchronized (this)
		{
			wasUnread = select(open(contact, network, chatType, null));
		}
		if (wasUnread) canvas.stopBlink();
		canvas.screenState = 0;
	}

	//function: closeCurrentChat - removes the chat shown and goes back to the roster
	public synchronized void closeCurrentChat()
	{
		// The chat shown is never unread, so no blink is given back.
		if (currentIndex != -1) chats.removeElementAt(currentIndex);
		currentIndex = -1;
		MainCanvas.setScreen(10);
	}

	//function: switchTab - 1 moves left, 2 right through the roster and the chats, wrapping
	public void switchTab(int direction)
	{
		boolean wasUnread;
		synchronized (this)
		{
			int i = currentIndex + (direction == 1 ? -1 : 1);
			if (i < -1) i = chats.size() - 1;
			if (i >= chats.size()) i = -1;
			wasUnread = select(i);
		}
		if (wasUnread) canvas.stopBlink();
	}

	//function: paintHeader - title of what is shown, blink marker and the tab strip
	public synchronized void paintHeader(Graphics g)
	{
		int w = MainCanvas.screenWidth, h = MainCanvas.headerHeight;
		g.setFont(MainCanvas.measureGraphics.getFont());
		g.setColor(0x335599);
		g.fillRect(0, 0, w, h);
		// Tabs are 6-pixel boxes 8 pixels apart at the right: the roster first, then each chat.
		int tabs = chats.size() + 1, x = w - 6;
		if (tabs > 1)
		{
			scroll(currentIndex + 1, tabs);
			int shown = Math.min(tabs - firstTab, w / 3 / 8);
			x = w - 6 - shown * 8;
			for (int t = firstTab; t < firstTab + shown; t++)
			{
				int tx = x + (t - firstTab) * 8 + 1;
				if (t == currentIndex + 1)
				{
					g.setColor(0xffffff);
				} else if (t > 0 && getChat(t - 1).unread && canvas.blinkOn)
				{
					g.setColor(0xff9900);
				} else
				{
					g.setColor(0x88aadd);
					g.drawRect(tx, 4, 5, h - 9);
					continue;
				}
				g.fillRect(tx, 4, 6, h - 8);
			}
			// Small triangles show tabs scrolled out on either side.
			g.setColor(0xffffff);
			if (firstTab > 0) g.fillTriangle(x - 5, h / 2, x - 1, h / 2 - 3, x - 1, h / 2 + 3);
			if (firstTab + shown < tabs) g.fillTriangle(w - 1, h / 2, w - 5, h / 2 - 3, w - 5, h / 2 + 3);
			x -= 6;
		}
		// The blink marker at the left shows while something waits to be seen.
		if (canvas.blinkActive && canvas.blinkOn)
		{
			g.setColor(0xff9900);
			g.fillRect(2, (h - 6) / 2, 6, 6);
		}
		String title;
		if (currentIndex == -1)
		{
			title = ServerConnectionThread.loginCredentials[0] != null ? ServerConnectionThread.loginCredentials[0] : MainCanvas.appTitle;
		} else
		{
			ChatRoom c = getChat(currentIndex);
			title = c.contact == null ? c.roomId : c.contact.displayName != null ? c.contact.displayName : c.getUsername();
		}
		if (title == null) title = "";
		g.setColor(0xffffff);
		g.drawString(MainCanvas.truncateText(title, x - 12, g), 10, 2, Graphics.TOP | Graphics.LEFT);
	}

	//function: scroll - moves the tab strip so that tab n of length tabs is shown
	public synchronized void scroll(int n, int length)
	{
		int fit = MainCanvas.screenWidth / 3 / 8;
		if (n < firstTab) firstTab = n;
		if (n >= firstTab + fit) firstTab = n - fit + 1;
		if (firstTab > Math.max(0, length - fit)) firstTab = Math.max(0, length - fit);
	}

	//function: showMessage - adds a received line (kind 1) or a send error (kind 2) to its chat
	public void showMessage(int kind, int contactId, String text, int network, String username, String sender, int chatType, String roomId)
	{
		boolean blink = false;
		synchronized (this)
		{
			int i = find(contactId, username, network, roomId);
			boolean joined = false;
			if (i == -1)
			{
				// A new room or group chat is keyed by its id; a private chat takes the roster
				// contact, or a contact made for someone outside the roster.
				ChatScreen contact = null;
				if (roomId == null)
				{
					int node = contactId == -1 ? -1 : roster.findIndex(contactId);
					if (node != -1)
					{
						contact = MessageQueue.getNode(node).getContact();
					} else
					{
						contact = new ChatScreen(username, 1, network, 0);
						contact.addValue(57, username);
					}
				}
				i = open(contact, network, chatType, roomId);
				joined = chatType == 3;
			}
			getChat(i).addMessage(kind, sender, text);
			// A room just joined is shown; another chat not shown is marked unread once.
			if (joined)
			{
				select(i);
			} else if (i != currentIndex && !getChat(i).unread)
			{
				getChat(i).unread = true;
				blink = true;
			}
		}
		if (blink) canvas.startBlink();
		if (MainCanvas.loadSetting(2) == 1) AlertType.INFO.playSound(canvas.display);
		canvas.repaint();
	}

	//function: openGroupChat - opens the group chat with id, noting who invited us, and shows it
	public void openGroupChat(String id, String inviter)
	{
		boolean wasUnread;
		synchronized (this)
		{
			int i = open(null, 1, 2, id);
			if (inviter != null) getChat(i).addMessage(1, inviter, "mengajak kamu ke Group Chat");
			wasUnread = select(i);
		}
		if (wasUnread) canvas.stopBlink();
		canvas.screenState = 0;
	}
}
