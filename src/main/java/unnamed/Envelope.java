package unnamed;

/**
 * One roster node: a group (type 0), a contact (type 1), or, built from a null contact, the
 * main-menu entry at the top of the roster (type 3).
 */
public final class Envelope
{
	private int type;
	private ChatScreen contact;
	private ChatMessage group;

	//function: constructor - a contact node, or the type 3 node for null
	public Envelope(ChatScreen contact)
	{
		this.contact = contact;
		type = contact == null ? 3 : 1;
	}

	//function: constructor - a group node
	public Envelope(ChatMessage group)
	{
		this.group = group;
		type = 0;
	}

	//function: getType - 0 group, 1 contact, 3 main-menu entry
	public int getType()
	{
		return type;
	}

	//function: getContact
	public ChatScreen getContact()
	{
		return contact;
	}

	//function: getGroup
	public ChatMessage getGroup()
	{
		return group;
	}
}
