/*
 * Base for file record headers whose serialized form is one state byte: 0 for end of file, 'v' for
 * valid, 'r' for removed. Only that byte is written and read. Position and size are transient,
 * kept in memory and set by callers. Subclasses extend serialize and deserialize to place their
 * own fields after the byte.
 */
package tmax.jtc.remotexidmapper;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;

import tmax.webt.jeus.ISerializable;

/**
 * [STATE] (1byte)
 */

abstract public class FileRecordHeader implements ISerializable {

    // STATE
    public static final byte EOF = 0;
    public static final byte VALID = 'v';
    public static final byte REMOVED = 'r';

    /**
     * Bytes taken by the state byte alone; subclasses add their own field sizes to it.
     */
    public static final int FILE_HEADER_SIZE = 1;

    private transient long position;
    private transient int size;

    private byte state;

    public FileRecordHeader(byte state) {
        this.state = state;
    }

    /**
     * Calls the overridable deserialize, so a subclass override runs before the subclass
     * constructor body.
     */
    public FileRecordHeader(DataInputStream in) throws IOException {
        deserialize(in);
    }

    public void serialize(DataOutput out) throws IOException {
        out.writeByte(state);
    }

    public void deserialize(DataInput in) throws IOException {
        state = in.readByte();
    }

    public byte getEntryState() {
        return state;
    }

    public void setEntryState(byte state) {
        this.state = state;
    }

    public long getPosition() {
        return position;
    }

    public void setPosition(long position) {
        this.position = position;
    }

    public void increasePosition(long position) {
        this.position += position;
    }

    public void decreasePosition(long position) {
        this.position -= position;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public String toString() {
        // The state is cast to char, so a valid header at 128 prints "[v:128]".
        return new StringBuffer("[").append((char) state).append(":").append(position).append("]").toString();
    }
}
