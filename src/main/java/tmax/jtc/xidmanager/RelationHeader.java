/*
 * Extends the one-byte state header with a Tuxedo xid, written after the state byte and read back
 * in that same order.
 */
package tmax.jtc.xidmanager;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;

import tmax.webt.jeus.TuxedoXid;

public final class RelationHeader extends FileRecordHeader {
	/**
	 * One state byte plus the fixed xid length.
	 */
	public static final int HEADER_SIZE = FILE_HEADER_SIZE
			+ TuxedoXid.SIZE;

	private TuxedoXid tuxedoXid;

	public RelationHeader(TuxedoXid xid) {
		super(FileRecordHeader.VALID);
		this.tuxedoXid = xid;
	}

	/**
	 * Uses NULL_TUXEDO_XID so that serialize still writes a full xid after the state.
	 */
	public RelationHeader(byte state) {
		super(state);
		this.tuxedoXid = TuxedoXid.NULL_TUXEDO_XID;
	}

	/**
	 * The super constructor calls this class's deserialize, which reads the state and then builds
	 * tuxedoXid from the stream.
	 */
	public RelationHeader(DataInputStream dis) throws IOException {
		super(dis);
	}

	public TuxedoXid getTuxedoXid() {
		return tuxedoXid;
	}

	public void serialize(DataOutput output) throws IOException {
		super.serialize(output);
		tuxedoXid.serialize(output);
	}

	public void deserialize(DataInput input) throws IOException {
		super.deserialize(input);
		tuxedoXid = new TuxedoXid(input);
	}

	public String toString() {
		return new StringBuffer().append(super.toString()).append(' ').append(
				tuxedoXid).toString();
	}
}
