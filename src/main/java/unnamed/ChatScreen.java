package unnamed;

// SKELETON: to be filled in
public final class ChatScreen
{
	public String displayName;
	public String phoneNumber;
	public int contactId = -1;
	public int groupId;
	public int status;
	public String username;
	public int usernameStatus;
	public String msnName;
	public int msnStatus;
	public String yahooName;
	public int yahooStatus;
	public int msnFlag;
	public int yahooFlag;
	public int otherFlag;

	public ChatScreen(String name, int status, int network, int groupId) {}
	public void addValue(int key, String value) {}
	public boolean isOnline() { return false; }
}
