/*
 * Wraps a byte array so it can serve as a map key, comparing and hashing by content, and stores it
 * in a stream as a one-byte length followed by the bytes.
 */
package tmax.webt.jeus;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import tmax.webt.util.Utility;

/**
 * This class represents byte[] that can be used as a key-value of maps.
 */
public class ByteArray implements ISerializable
{
    public static final ByteArray NULL_KEY = new ByteArray(new byte[0]);
    private byte[] bytes;

    /**
     * creates a new byte array.
     * @param bytes The corresponding byte array.
     */
    public ByteArray(byte[] bytes)
    { this.bytes = bytes; }


    public ByteArray(DataInput in)
    throws IOException
    { deserialize(in); }
    
    public int hashCode()
    {
        int hash = 0;
        // Each byte is shifted left by its index and summed; for example {1, 2} gives 1 + (2 << 1)
        // = 5.
        for(int i = 0; i < bytes.length; i++) hash += bytes[i] << i;
        return hash;
    }

    public boolean equals(Object obj)
    {
        if(obj instanceof ByteArray == false) return false;
        ByteArray another = (ByteArray)obj;
        if(bytes.length != another.bytes.length) return false;
        for(int i = 0; i < bytes.length; i++) {
            if(bytes[i] != another.bytes[i]) return false;
        }
        return true;
    }

    /**
     * Returns the wrapped array itself, so changes to it alter this key's hash and equality.
     */
    public byte[] getValue()
    { return bytes; }

    /**
     * {@inheritDoc}.
     */
    public void serialize(DataOutput out)
    throws IOException
    {
        // A single byte holds the length, which is why length() adds 1.
        out.writeByte(bytes.length);
        out.write(bytes);
    }

    /**
     * {@inheritDoc}.
     */
    public void deserialize(DataInput in)
    throws IOException
    {
        // Reads back the layout serialize writes: the length byte, then exactly that many bytes.
        bytes = new byte[in.readByte()];
        in.readFully(bytes);
    }

    /**
     * {@inheritDoc}.
     */
    public int length()
    { return bytes.length+1; }

    public String toString()
    { return Utility.getDump(bytes); }
}
