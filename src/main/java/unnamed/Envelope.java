package unnamed;

// SKELETON: to be filled in
public final class Envelope
{
	public Envelope(ChatScreen contact) {}
	public Envelope(ChatMessage group) {}
	public int getType() { return 3; }
	public ChatScreen getContact() { return null; }
	public ChatMessage getGroup() { return null; }
}
