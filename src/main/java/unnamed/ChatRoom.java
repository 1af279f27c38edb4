package unnamed;

import javax.microedition.lcdui.Graphics;

// SKELETON: to be filled in
public final class ChatRoom
{
	public int chatType;
	public String roomId;
	public int network;

	public int getContactId() { return -1; }
	public String getUsername() { return null; }
	public String getMsnName() { return null; }
	public String getYahooName() { return null; }
	public void addMessage(int kind, String sender, String text) {}
	public void paint(Graphics g) {}
	public boolean scrollUp() { return false; }
	public boolean scrollDown() { return false; }
}
