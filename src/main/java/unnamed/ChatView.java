package unnamed;

import javax.microedition.lcdui.Graphics;

// SKELETON: to be filled in
public final class ChatView
{
	public int currentIndex = -1;

	public ChatView(MainCanvas canvas, MessageQueue roster) {}
	public ChatRoom getChat(int i) { return null; }
	public void selectChat(int i) {}
	public void openChat(ChatScreen contact, int network, int chatType) {}
	public void closeCurrentChat() {}
	public void switchTab(int direction) {}
	public void paintHeader(Graphics g) {}
	public void scroll(int n, int length) {}
	public void showMessage(int kind, int contactId, String text, int network, String username, String sender, int chatType, String roomId) {}
	public void showAlert(String id, String inviter) {}
}
