package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * One wire message: a type byte and its fields. On the wire a packet is an int with the length of
 * the fields, the type byte, then the fields (big-endian numbers, strings as writeUTF). A packet
 * being built collects its fields in a buffer; a received packet reads them back in order.
 */
public final class Packet
{
    public final byte type;

    private ByteArrayOutputStream buffer;
    private DataOutputStream out;
    private DataInputStream in;

    /** A packet to send, with no fields yet. */
    public Packet(byte type)
    {
        this.type = type;
        buffer = new ByteArrayOutputStream();
        out = new DataOutputStream(buffer);
    }

    /** A received packet whose fields are read from payload. */
    Packet(byte type, byte[] payload)
    {
        this.type = type;
        in = new DataInputStream(new ByteArrayInputStream(payload));
    }

    public final Packet writeByte(int v)
    {
        try { out.writeByte(v); } catch (IOException e) { }
        return this;
    }

    public final Packet writeShort(int v)
    {
        try { out.writeShort(v); } catch (IOException e) { }
        return this;
    }

    public final Packet writeInt(int v)
    {
        try { out.writeInt(v); } catch (IOException e) { }
        return this;
    }

    /** A null string is written as "". */
    public final Packet writeString(String s)
    {
        try { out.writeUTF(s == null ? "" : s); } catch (IOException e) { }
        return this;
    }

    /** An int length, then the bytes; null is written as length 0. */
    public final Packet writeBytes(byte[] data)
    {
        try
        {
            if (data == null)
            {
                out.writeInt(0);
            }
            else
            {
                out.writeInt(data.length);
                out.write(data);
            }
        }
        catch (IOException e)
        {
        }
        return this;
    }

    public final byte readByte() throws IOException
    {
        return in.readByte();
    }

    public final short readShort() throws IOException
    {
        return in.readShort();
    }

    public final int readInt() throws IOException
    {
        return in.readInt();
    }

    public final String readString() throws IOException
    {
        return in.readUTF();
    }

    public final byte[] readBytes() throws IOException
    {
        byte[] data = new byte[in.readInt()];
        in.readFully(data);
        return data;
    }

    /** A byte count, then that many strings. */
    public final String[] readStrings() throws IOException
    {
        String[] s = new String[in.readUnsignedByte()];
        for (int i = 0; i < s.length; i++)
        {
            s[i] = in.readUTF();
        }
        return s;
    }

    /** Writes the whole packet (length, type, fields) to the stream and flushes it. */
    public final void write(OutputStream stream) throws IOException
    {
        byte[] payload = buffer.toByteArray();
        DataOutputStream dout = new DataOutputStream(stream);
        dout.writeInt(payload.length);
        dout.writeByte(type);
        dout.write(payload);
        dout.flush();
    }

    /** Reads one whole packet from the stream; blocks until it has arrived. */
    public static Packet read(InputStream stream) throws IOException
    {
        DataInputStream din = new DataInputStream(stream);
        int length = din.readInt();
        if (length < 0)
        {
            throw new IOException("bad packet length " + length);
        }
        byte type = din.readByte();
        byte[] payload = new byte[length];
        din.readFully(payload);
        return new Packet(type, payload);
    }
}
