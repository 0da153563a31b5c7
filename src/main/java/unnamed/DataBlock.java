/*
 * A plain holder that pairs a width and height with a byte array plus an offset and a length.
 */
package unnamed;

public final class DataBlock
{
    public short width;
    public short height;
    public int offset;
    public int length;
    public byte[] data;

    public DataBlock()
    {
    }

    public DataBlock(short width, short height)
    {
        this.width = width;
        this.height = height;
    }
}
