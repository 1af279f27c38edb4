package unnamed;

/**
 * A contact: its names on the user network, MSN and Yahoo!, the presence on each (1 online,
 * 4 away, 3 busy, 99 offline) and status, the first of the three presences that is not 99.
 */
public final class ChatScreen
{
	public String displayName;
	public String phoneNumber;
	public int contactId = -1;
	public int groupId;
	public int status;
	public String username;
	public int usernameStatus = 99;
	public String msnName;
	public int msnStatus = 99;
	public String yahooName;
	public int yahooStatus = 99;
	// values for key 69, the network the contact is primarily on (the chat network codes of
	// the user network, MSN and Yahoo!)
	public int usernameNetwork = 1;
	public int msnNetwork = 4;
	public int yahooNetwork = 6;
	// the primary network: the constructor's network or the value of key 69
	int network;

	//function: constructor - a contact with the given presence on the given network
	public ChatScreen(String name, int status, int network, int groupId)
	{
		displayName = name;
		this.status = status;
		this.network = network;
		this.groupId = groupId;
		if (network == 1)
			usernameStatus = status;
	}

	//function: addValue - sets the field of a contact-list key; numbers come as decimal strings
	public void addValue(int key, String value)
	{
		switch (key)
		{
			case 53: contactId = Integer.parseInt(value); return;
			case 54: groupId = Integer.parseInt(value); return;
			case 4: displayName = value; return;
			case 1: phoneNumber = value; return;
			case 57: username = value; return;
			case 59: msnName = value; return;
			case 75: yahooName = value; return;
			case 69: network = Integer.parseInt(value); return;
			case 58: usernameStatus = Integer.parseInt(value); break;
			case 60: msnStatus = Integer.parseInt(value); break;
			case 76: yahooStatus = Integer.parseInt(value); break;
			default: return;
		}
		// a presence changed: status is the first presence that is not offline
		status = usernameStatus != 99 ? usernameStatus : msnStatus != 99 ? msnStatus : yahooStatus;
	}

	//function: isOnline - true unless the overall presence is 99
	public boolean isOnline()
	{
		return status != 99;
	}
}
