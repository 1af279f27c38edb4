package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * A request, reply or push: a type, an id and its fields (Notices). On the wire: type, id and the
 * field count as shorts, then each field. Several packets may stand back to back.
 */
public final class Packet
{
	public short type;
	/** The id of a request and of its reply; pushes carry 0 or less. */
	public short id;
	private Vector notices = new Vector();

	//function: constructors
	public Packet()
	{
	}

	public Packet(short type)
	{
		this.type = type;
	}

	//function: addNotice - adds a field, replacing one with the same key
	public void addNotice(Notice notice)
	{
		for (int i = 0; i < notices.size(); i++)
		{
			if (((Notice) notices.elementAt(i)).key == notice.key)
			{
				notices.setElementAt(notice, i);
				return;
			}
		}
		notices.addElement(notice);
	}

	//function: find - the value of a field, or null when absent
	private Object find(short key)
	{
		for (int i = 0; i < notices.size(); i++)
		{
			Notice notice = (Notice) notices.elementAt(i);
			if (notice.key == key) return notice.value;
		}
		return null;
	}

	public String getString(short key)
	{
		Object value = find(key);
		return value instanceof String ? (String) value : null;
	}

	public Byte getByte(short key)
	{
		Object value = find(key);
		return value instanceof Byte ? (Byte) value : null;
	}

	public Integer getInteger(short key)
	{
		Object value = find(key);
		return value instanceof Integer ? (Integer) value : null;
	}

	//function: write - writes the packet to a stream
	public void write(OutputStream output) throws IOException
	{
		DataOutputStream out = new DataOutputStream(output);
		out.writeShort(type);
		out.writeShort(id);
		out.writeShort(notices.size());
		for (int i = 0; i < notices.size(); i++)
		{
			((Notice) notices.elementAt(i)).write(out);
		}
		out.flush();
	}

	//function: read - fills the packet from a stream; an EOF throws
	public void read(InputStream input) throws IOException
	{
		DataInputStream in = new DataInputStream(input);
		type = in.readShort();
		id = in.readShort();
		int count = in.readShort();
		notices = new Vector();
		for (int i = 0; i < count; i++)
		{
			notices.addElement(Notice.read(in));
		}
	}

	public byte[] toBytes()
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try
		{
			write(bytes);
		} catch (IOException ex) {}
		return bytes.toByteArray();
	}

	//function: fromBytes - every packet in the bytes, in order
	public static Packet[] fromBytes(byte[] data) throws IOException
	{
		ByteArrayInputStream input = new ByteArrayInputStream(data);
		Vector packets = new Vector();
		while (input.available() > 0)
		{
			Packet packet = new Packet();
			packet.read(input);
			packets.addElement(packet);
		}
		Packet[] array = new Packet[packets.size()];
		packets.copyInto(array);
		return array;
	}
}
