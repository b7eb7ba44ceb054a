/*
 * Base header for records kept in a storage file. Only the one-byte state goes through serialize
 * and deserialize, while the offset and size are transient bookkeeping held in memory.
 */
package tmax.jtc.xidmanager;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;

import tmax.webt.jeus.ISerializable;

public abstract class FileRecordHeader implements ISerializable {
	public static final byte EOF = 0; // end of file
	public static final byte VALID = 'v'; // valid record
	public static final byte REMOVED = 'r'; // removed record

	/**
	 * One byte, because serialize writes only the state byte.
	 */
	public static final int FILE_HEADER_SIZE = 1; // common file header size
													// (byte)

	private transient long position; // position at storage file
	private transient int size; // record size
	private byte state;

	public FileRecordHeader(byte state) {
		this.state = state;
	}

	/**
	 * Reads the header straight from a stream; deserialize dispatches virtually, so a subclass
	 * override reads its own fields here too.
	 */
	public FileRecordHeader(DataInputStream dis) throws IOException {
		deserialize(dis);
	}

	public void serialize(DataOutput output) throws IOException {
		output.writeByte(state);
	}

	public void deserialize(DataInput input) throws IOException {
		state = input.readByte();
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

	/**
	 * Shifts the stored offset by delta; for example, 100 increased by 20 gives 120.
	 */
	public void increasePosition(long delta) {
		this.position += delta;
	}

	public void decreasePosition(long delta) {
		this.position -= delta;
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

	/**
	 * Renders the state as a character with the offset, such as "[v:100]".
	 */
	public String toString() {
		return new StringBuffer().append('[').append((char) state).append(':')
				.append(position).append(']').toString();
	}
}
