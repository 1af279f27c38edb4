/*
 * A menu or dialog drawn over the current screen: a title bar, then either a list of entries
 * (menus, pickers, the room list) or a wrapped message (types 20 to 23: notification, error,
 * confirmation and waiting). MainCanvas reads width and height to centre, shadow and clip it.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class DialogScreen
{
	public int type;
	public String title;
	public int width;
	public int height;
	public int selectedIndex = 0;
	public int parentState;

	private MainCanvas canvas;
	/**
	 * Each entry is {Integer id, String label, Integer flag, String value, Integer data}; a null
	 * label is a separator and flag 2 an entry that can't be chosen.
	 */
	private Vector items = new Vector();
	private String message = null;
	private Vector lines = new Vector(); //the message wrapped to the box
	private int top = 0; //first visible entry or message line
	private int rows = 1; //entries or lines that fit in the box
	private boolean waiting = false;

	//function: constructor
	public DialogScreen(MainCanvas canvas, int type, String title, int parentState)
	{
		this.canvas = canvas;
		this.type = type;
		this.title = title;
		this.parentState = parentState;
		width = MainCanvas.screenWidth - 20;
		layout();
	}

	//function: addItem - appends an entry
	public void addItem(int id, String label, byte flag, String value, int data)
	{
		items.addElement(new Object[] {new Integer(id), label, new Integer(flag), value, new Integer(data)});
		layout();
	}

	//function: setItem - replaces the entry at index
	public void setItem(int index, int id, String label, byte flag, String value, int data)
	{
		items.setElementAt(new Object[] {new Integer(id), label, new Integer(flag), value, new Integer(data)}, index);
		layout();
	}

	//function: addInputRow - inserts an entry at index
	public void addInputRow(int id, int index, String label, byte flag)
	{
		items.insertElementAt(new Object[] {new Integer(id), label, new Integer(flag), null, new Integer(-1)}, index);
		layout();
	}

	//function: getItemCount
	public int getItemCount()
	{
		return items.size();
	}

	//function: getLabel - the entry's label, null for a separator
	public String getLabel(int i)
	{
		return (String) ((Object[]) items.elementAt(i))[1];
	}

	//function: getId
	public int getId(int i)
	{
		return ((Integer) ((Object[]) items.elementAt(i))[0]).intValue();
	}

	//function: getData
	public int getData(int i)
	{
		return ((Integer) ((Object[]) items.elementAt(i))[4]).intValue();
	}

	//function: isInactive - true for separators, flag 2 entries and indexes past the end
	public boolean isInactive(int i)
	{
		return i >= items.size() || getLabel(i) == null || ((Integer) ((Object[]) items.elementAt(i))[2]).intValue() == 2;
	}

	//function: selectNext - next choosable entry, or the next message line
	public void selectNext()
	{
		if (isMessage())
		{
			if (top + rows < lines.size()) top++;
			return;
		}
		for (int i = selectedIndex + 1; i < items.size(); i++)
		{
			if (!isInactive(i))
			{
				selectedIndex = i;
				return;
			}
		}
	}

	//function: selectPrevious - previous choosable entry, or the previous message line
	public void selectPrevious()
	{
		if (isMessage())
		{
			if (top > 0) top--;
			return;
		}
		for (int i = selectedIndex - 1; i >= 0; i--)
		{
			if (!isInactive(i))
			{
				selectedIndex = i;
				return;
			}
		}
	}

	//function: resetSelection - selects the first choosable entry
	public void resetSelection()
	{
		top = 0;
		selectedIndex = 0;
		while (selectedIndex < items.size() - 1 && isInactive(selectedIndex)) selectedIndex++;
	}

	//function: setMessage - the text of a notification, error, confirmation or waiting dialog
	public void setMessage(String message)
	{
		this.message = message;
		lines = wrap(message, width - 8);
		top = 0;
		layout();
	}

	//function: addText - appends a validation message on its own line
	public void addText(String text)
	{
		setMessage(message == null ? text : message + "\n" + text);
	}

	//function: startWaiting - starts the header blink for this waiting dialog
	public void startWaiting()
	{
		canvas.startBlink();
		waiting = true;
	}

	//function: stopWaiting - stops the blink once; harmless when nothing waits
	public void stopWaiting()
	{
		if (waiting)
		{
			waiting = false;
			canvas.stopBlink();
		}
	}

	//function: paint - draws the box centred in the content area
	public void paint(Graphics g)
	{
		int x = (MainCanvas.screenWidth - width) / 2;
		int y = (MainCanvas.contentHeight - height) / 2 + MainCanvas.headerHeight;
		g.setFont(MainCanvas.measureGraphics.getFont());
		int lh = MainCanvas.fontHeight(g) + 2;
		int n = isMessage() ? lines.size() : items.size();

		//keep the selection visible
		if (!isMessage())
		{
			if (selectedIndex < top) top = selectedIndex;
			if (selectedIndex >= top + rows) top = selectedIndex - rows + 1;
		}

		//box, title bar and frame
		g.setColor(0xffffff);
		g.fillRect(x, y, width, height);
		g.setColor(142, 179, 231);
		g.fillRect(x, y, width, lh + 2);
		g.setColor(0x335599);
		g.drawRect(x, y, width - 1, height - 1);
		g.setColor(0);
		g.drawString(MainCanvas.truncateText(title, width - (n > rows ? 26 : 6), g), x + 3, y + 2, Graphics.TOP | Graphics.LEFT);
		if (top > 0) MainCanvas.drawArrowUp(g, x + width - 16, y + (lh - 2) / 2);
		if (top + rows < n) MainCanvas.drawArrowDown(g, x + width - 11, y + (lh - 2) / 2);

		//message lines or entries
		for (int i = top; i < top + rows && i < n; i++)
		{
			int ry = y + lh + 4 + (i - top) * lh;
			if (isMessage())
			{
				g.setColor(0);
				g.drawString((String) lines.elementAt(i), x + 4, ry, Graphics.TOP | Graphics.LEFT);
				continue;
			}
			if (getLabel(i) == null)
			{
				g.setColor(0x88aadd);
				g.drawLine(x + 4, ry + lh / 2, x + width - 5, ry + lh / 2);
				continue;
			}
			if (i == selectedIndex && !isInactive(i))
			{
				g.setColor(0x335599);
				g.fillRect(x + 2, ry, width - 4, lh);
				g.setColor(0xffffff);
			} else
			{
				g.setColor(isInactive(i) ? 0x999999 : 0);
			}
			String value = (String) ((Object[]) items.elementAt(i))[3];
			int vw = 0;
			if (value != null)
			{
				vw = g.getFont().stringWidth(value) + 4;
				g.drawString(value, x + width - 5, ry + 1, Graphics.TOP | Graphics.RIGHT);
			}
			g.drawString(MainCanvas.truncateText(getLabel(i), width - 10 - vw, g), x + 5, ry + 1, Graphics.TOP | Graphics.LEFT);
		}
	}

	//function: isMessage - notification, error, confirmation and waiting dialogs show a message
	private boolean isMessage()
	{
		return type >= 20 && type <= 23;
	}

	//function: layout - height for the entries or lines, capped to the content area
	private void layout()
	{
		int lh = MainCanvas.fontHeight(MainCanvas.measureGraphics) + 2;
		int max = (MainCanvas.contentHeight - 14 - lh) / lh;
		rows = isMessage() ? lines.size() : items.size();
		if (rows > max) rows = max;
		if (rows < 1) rows = 1;
		height = lh + 8 + rows * lh;
		if (isInactive(selectedIndex)) resetSelection();
	}

	//function: wrap - splits text into lines no wider than w, at spaces and line breaks
	static Vector wrap(String s, int w)
	{
		Vector out = new Vector();
		if (s == null) return out;
		Font f = MainCanvas.measureGraphics.getFont();
		int start = 0, space = -1, i = 0;
		while (i < s.length())
		{
			char c = s.charAt(i);
			if (c == ' ') space = i;
			if (c == '\n')
			{
				out.addElement(s.substring(start, i));
				start = ++i;
				space = -1;
			} else if (i > start && f.substringWidth(s, start, i - start + 1) > w)
			{
				// break at the last space, or inside a word longer than the line
				int end = space > start ? space : i;
				out.addElement(s.substring(start, end));
				start = i = (end == space ? end + 1 : end);
				space = -1;
			} else
			{
				i++;
			}
		}
		out.addElement(s.substring(start));
		return out;
	}
}
