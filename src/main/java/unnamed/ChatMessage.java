package unnamed;

// SKELETON: to be filled in
public final class ChatMessage
{
	public String name;
	public int groupId;
	public int contactCount;
	public boolean collapsed;

	public ChatMessage(String name, int groupId, boolean collapsed, int contactCount) {}
}
