package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The roster. Its nodes live in one static Vector: the main-menu entry (type 3) first, then each
 * group (in arrival order) followed by its contacts sorted by name. Contacts of a collapsed group
 * stay in the Vector but are not drawn or selectable. The selection is a node index. Mutating
 * methods and paint lock this instance, as MainCanvas does around its walks.
 */
public final class MessageQueue
{
	private static Vector nodes = new Vector();
	private static int selected;
	private static int top; //first row drawn
	private static boolean changed;
	private static MessageQueue roster;

	public int nodeCount;
	private MainCanvas canvas;

	//function: constructor - an empty roster holding only the main-menu entry
	public MessageQueue(MainCanvas canvas)
	{
		this.canvas = canvas;
		roster = this;
		clear();
	}

	//function: getNode - node at index i
	public static Envelope getNode(int i)
	{
		return (Envelope) nodes.elementAt(i);
	}

	//function: getSelectedIndex - node index of the selection
	public static int getSelectedIndex()
	{
		return selected;
	}

	//function: clear - empties the roster except the main-menu entry
	public static void clear()
	{
		synchronized (roster)
		{
			nodes.removeAllElements();
			nodes.addElement(new Envelope((ChatScreen) null));
			roster.nodeCount = 1;
			selected = 0;
			top = 0;
			changed = true;
		}
	}

	//function: setChanged - marks that the layout changed
	public static void setChanged(boolean b)
	{
		changed = b;
	}

	//function: getGroups - the groups in roster order
	public synchronized Vector getGroups()
	{
		Vector v = new Vector();
		for (int i = 0; i < nodes.size(); i++)
			if (getNode(i).getType() == 0)
				v.addElement(getNode(i).getGroup());
		return v;
	}

	//function: setCollapsed - collapses or expands the group at node index
	public synchronized void setCollapsed(boolean collapsed, int index)
	{
		getNode(index).getGroup().collapsed = collapsed;
		fixSelection();
		changed = true;
	}

	//function: insert - files a group after the groups, a contact under its group by name
	public synchronized void insert(Envelope node, boolean select)
	{
		// select is true for a single change after loading: the new node gets the selection.
		int i = nodes.size();
		if (node.getType() == 1)
		{
			ChatScreen c = node.getContact();
			String name = nameOf(c).toLowerCase();
			int g = groupIndex(c.groupId);
			if (g != -1)
			{
				getNode(g).getGroup().contactCount++;
				// after the group's contacts whose names sort before this one
				for (i = g + 1; i < nodes.size() && getNode(i).getType() == 1
						&& nameOf(getNode(i).getContact()).toLowerCase().compareTo(name) <= 0; i++);
			}
		}
		nodes.insertElementAt(node, i);
		if (select)
			selected = i;
		else if (i <= selected)
			selected++;
		fixSelection();
		nodeCount = nodes.size();
		changed = true;
	}

	//function: remove - takes out the matching node (a contact by contactId, a group by groupId)
	public synchronized void remove(Envelope node)
	{
		int i = node.getType() == 1 ? findIndex(node.getContact().contactId) : groupIndex(node.getGroup().groupId);
		if (i == -1)
			return;
		if (node.getType() == 1)
		{
			// the group it was filed under loses one contact
			int g = i;
			while (getNode(g).getType() != 0 && g > 0)
				g--;
			if (getNode(g).getType() == 0 && getNode(g).getGroup().groupId == getNode(i).getContact().groupId)
				getNode(g).getGroup().contactCount--;
		}
		nodes.removeElementAt(i);
		if (selected > i || selected >= nodes.size())
			selected--;
		fixSelection();
		nodeCount = nodes.size();
		changed = true;
	}

	//function: renameGroup - renames the group being renamed (canvas.selectedGroup)
	public synchronized void renameGroup(String name)
	{
		canvas.selectedGroup.name = name;
		changed = true;
	}

	//function: indexOfGroup - node index of the group with that name, -1 when absent
	public synchronized int indexOfGroup(String name)
	{
		for (int i = 0; i < nodes.size(); i++)
			if (getNode(i).getType() == 0 && getNode(i).getGroup().name.equals(name))
				return i;
		return -1;
	}

	//function: findIndex - node index of the contact, -1 when absent
	public synchronized int findIndex(int contactId)
	{
		for (int i = 0; i < nodes.size(); i++)
			if (getNode(i).getType() == 1 && getNode(i).getContact().contactId == contactId)
				return i;
		return -1;
	}

	//function: updateStatus - presence push: username, MSN, Yahoo! presence, -1 keeps one
	public synchronized void updateStatus(int contactId, int a, int b, int c)
	{
		int i = findIndex(contactId);
		if (i == -1)
			return;
		ChatScreen contact = getNode(i).getContact();
		if (a != -1)
			contact.addValue(58, String.valueOf(a));
		if (b != -1)
			contact.addValue(60, String.valueOf(b));
		if (c != -1)
			contact.addValue(76, String.valueOf(c));
	}

	//function: setNetworkOffline - network (1 MSN, 2 Yahoo!) signed out: its presence goes offline
	public synchronized void setNetworkOffline(int network)
	{
		for (int i = 0; i < nodes.size(); i++)
			if (getNode(i).getType() == 1)
				getNode(i).getContact().addValue(network == 1 ? 60 : 76, "99");
	}

	//function: selectFirst - the list is complete: select the top node
	public synchronized void selectFirst()
	{
		selected = 0;
		top = 0;
		changed = true;
	}

	//function: paint - one row per visible node, the selection highlighted and kept in view
	public synchronized void paint(Graphics g)
	{
		g.setFont(MainCanvas.measureGraphics.getFont());
		int x = MainCanvas.borderWidth, y = MainCanvas.headerHeight + MainCanvas.borderWidth;
		int w = MainCanvas.screenWidth - 2 * MainCanvas.borderWidth;
		int h = MainCanvas.contentHeight - 2 * MainCanvas.borderWidth;
		int rh = rowHeight(), page = pageRows();
		// count the visible rows and find the selected one, then scroll it into view
		int rows = 0, selRow = 0;
		for (int i = 0; i < nodes.size(); i++)
		{
			if (i == selected)
				selRow = rows;
			if (!hidden(i))
				rows++;
		}
		if (selRow < top)
			top = selRow;
		if (selRow >= top + page)
			top = selRow - page + 1;
		if (top > rows - page)
			top = Math.max(0, rows - page);
		changed = false;
		int r = 0;
		for (int i = 0; i < nodes.size() && r < top + page; i++)
		{
			if (hidden(i))
				continue;
			if (r++ < top)
				continue;
			int ry = y + (r - 1 - top) * rh;
			if (i == selected)
			{
				g.setColor(142, 179, 231);
				g.fillRect(x, ry, w, rh);
			}
			g.setColor(0);
			Envelope env = getNode(i);
			if (env.getType() == 3)
			{
				g.drawString("Room Chat", x + 2, ry + 1, Graphics.TOP | Graphics.LEFT);
			} else if (env.getType() == 0)
			{
				ChatMessage grp = env.getGroup();
				g.drawString(MainCanvas.truncateText((grp.collapsed ? "+ " : "- ") + grp.name + " (" + grp.contactCount + ")", w - 4, g),
						x + 2, ry + 1, Graphics.TOP | Graphics.LEFT);
			} else
			{
				ChatScreen c = env.getContact();
				// presence icons: 10 online, 11 away, 12 busy, 9 offline
				Image img = canvas.getImage(c.status == 1 ? 10 : c.status == 4 ? 11 : c.status == 3 ? 12 : 9);
				if (img != null)
					g.drawImage(img, x + 8, ry + (rh - 12) / 2, Graphics.TOP | Graphics.LEFT);
				g.drawString(MainCanvas.truncateText(nameOf(c), w - 26, g), x + 24, ry + 1, Graphics.TOP | Graphics.LEFT);
			}
		}
		if (top > 0)
			MainCanvas.drawArrowUp(g, x + w - 8, y + 1);
		if (top + page < rows)
			MainCanvas.drawArrowDown(g, x + w - 11, y + h - 5);
	}

	//function: scrollUp - selects the visible node above
	public synchronized void scrollUp()
	{
		step(-1);
	}

	//function: scrollDown - selects the visible node below
	public synchronized void scrollDown()
	{
		step(1);
	}

	//function: pageUp - moves the selection up a screenful
	public synchronized void pageUp()
	{
		for (int k = pageRows(); k > 0; k--)
			step(-1);
	}

	//function: pageDown - moves the selection down a screenful
	public synchronized void pageDown()
	{
		for (int k = pageRows(); k > 0; k--)
			step(1);
	}

	//function: scrollToTop
	public synchronized void scrollToTop()
	{
		selected = 0;
	}

	//function: scrollToBottom - selects the last visible node
	public synchronized void scrollToBottom()
	{
		selected = nodes.size() - 1;
		fixSelection();
	}

	//function: step - moves the selection to the next visible node in direction d
	private static void step(int d)
	{
		for (int i = selected + d; i >= 0 && i < nodes.size(); i += d)
		{
			if (!hidden(i))
			{
				selected = i;
				return;
			}
		}
	}

	//function: hidden - true for a contact under a collapsed group
	private static boolean hidden(int i)
	{
		if (getNode(i).getType() != 1)
			return false;
		while (--i >= 0)
			if (getNode(i).getType() == 0)
				return getNode(i).getGroup().collapsed;
		return false;
	}

	//function: fixSelection - moves a hidden selection up to its group
	private static void fixSelection()
	{
		while (selected > 0 && hidden(selected))
			selected--;
	}

	//function: groupIndex - node index of the group with that id, -1 when absent
	private static int groupIndex(int groupId)
	{
		for (int i = 0; i < nodes.size(); i++)
			if (getNode(i).getType() == 0 && getNode(i).getGroup().groupId == groupId)
				return i;
		return -1;
	}

	//function: nameOf - display name, else the username, MSN or Yahoo! name
	private static String nameOf(ChatScreen c)
	{
		return c.displayName != null ? c.displayName : c.username != null ? c.username
				: c.msnName != null ? c.msnName : c.yahooName != null ? c.yahooName : "";
	}

	//function: rowHeight - font height plus 2, at least an icon's height
	private static int rowHeight()
	{
		return Math.max(MainCanvas.fontHeight(MainCanvas.measureGraphics) + 2, 14);
	}

	//function: pageRows - rows that fit in the content area
	private static int pageRows()
	{
		return Math.max(1, (MainCanvas.contentHeight - 2 * MainCanvas.borderWidth) / rowHeight());
	}
}
