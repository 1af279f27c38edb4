package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * One field of a Packet: a short key and a String, byte, short or int value. On the wire a
 * field is its key, a kind byte and the value.
 */
public final class Notice
{
	public static final byte KIND_STRING = 1;
	public static final byte KIND_BYTE = 2;
	public static final byte KIND_SHORT = 3;
	public static final byte KIND_INT = 4;

	public short key;
	public byte kind;
	public Object value;

	//function: constructors, one for each kind of value
	public Notice(short key, String value)
	{
		this.key = key;
		this.kind = KIND_STRING;
		this.value = value;
	}

	public Notice(short key, byte value)
	{
		this.key = key;
		this.kind = KIND_BYTE;
		this.value = new Byte(value);
	}

	public Notice(short key, short value)
	{
		this.key = key;
		this.kind = KIND_SHORT;
		this.value = new Short(value);
	}

	public Notice(short key, int value)
	{
		this.key = key;
		this.kind = KIND_INT;
		this.value = new Integer(value);
	}

	//function: write - key, kind, then the value
	void write(DataOutputStream out) throws IOException
	{
		out.writeShort(key);
		out.writeByte(kind);
		switch (kind)
		{
			case KIND_STRING:
				out.writeUTF((String) value);
				break;
			case KIND_BYTE:
				out.writeByte(((Byte) value).byteValue());
				break;
			case KIND_SHORT:
				out.writeShort(((Short) value).shortValue());
				break;
			default:
				out.writeInt(((Integer) value).intValue());
				break;
		}
	}

	//function: read - the reverse of write
	static Notice read(DataInputStream in) throws IOException
	{
		short key = in.readShort();
		byte kind = in.readByte();
		switch (kind)
		{
			case KIND_STRING:
				return new Notice(key, in.readUTF());
			case KIND_BYTE:
				return new Notice(key, in.readByte());
			case KIND_SHORT:
				return new Notice(key, in.readShort());
			case KIND_INT:
				return new Notice(key, in.readInt());
			default:
				throw new IOException("Unknown field kind " + kind);
		}
	}
}
