package tmax.webt.jeus;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;

/**
 * This class represents the header of a file record used by the {@link FileStorage}.
 */
public abstract class FileRecordHeader implements ISerializable
{
    public static final byte EOF = 0;
    public static final byte VALID = 'v';
    public static final byte REMOVED = 'r';
    public static final int FILE_HEADER_SIZE = 1;
    private transient long position;
    private transient int size;
    private byte state;

    public FileRecordHeader(byte state)
    { this.state = state; }

    public FileRecordHeader(DataInputStream in)
    throws IOException
    { deserialize(in); }

    /**
     * {@inheritDoc}.
     */
    public void serialize(DataOutput out)
    throws IOException
    { out.writeByte(state); }

    /**
     * {@inheritDoc}.
     */
    public void deserialize(DataInput in)
    throws IOException
    { state = in.readByte(); }

    public byte getEntryState()
    { return state; }

    public void setEntryState(byte state)
    { this.state = state; }

    public long getPosition()
    { return position; }

    public void setPosition(long position)
    { this.position = position; }

    /**
     * increases(adds) a certain value to the position.
     * @param position The value to add.
     */
    public void increasePosition(long position)
    { this.position += position; }

    /**
     * decreases(subtracts) a certain value from the position.
     * @param position The value to subtract.
     */
    public void decreasePosition(long position)
    { this.position -= position; }

    public int getSize()
    { return size; }

    public void setSize(int size)
    { this.size = size; }

    public String toString()
    { return new StringBuffer().append("[").append((char)state).append(":").append(position).append("]").toString(); }
}
