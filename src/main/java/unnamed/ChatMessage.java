package unnamed;

/**
 * A roster group: its name, id, whether its contacts are hidden and how many contacts it holds.
 */
public final class ChatMessage
{
	public String name;
	public int groupId;
	public int contactCount;
	public boolean collapsed;

	//function: constructor
	public ChatMessage(String name, int groupId, boolean collapsed, int contactCount)
	{
		this.name = name;
		this.groupId = groupId;
		this.collapsed = collapsed;
		this.contactCount = contactCount;
	}
}
