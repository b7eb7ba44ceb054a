/*
 * Header of a relation record: the fields of FileRecordHeader followed by a TmaxXid. serialize and
 * deserialize keep that order.
 */
package tmax.webt.jeus;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;

public final class RelationHeader extends FileRecordHeader
{
	/**
	 * Number of bytes FileStorage.readRecordHeader reads for one header.
	 */
	public static final int HEADER_SIZE = 13;
	private TmaxXid tmaxXid;

	public RelationHeader(TmaxXid tmaxXid)
    {
		super(VALID);
		this.tmaxXid = tmaxXid;
	}

	public RelationHeader(byte state)
    {
		super(state);
		// A header built from only a state, such as EOF, carries NULL_XID.
		this.tmaxXid = TmaxXid.NULL_XID;
	}

	public RelationHeader(DataInputStream in) throws IOException
    {
		super(in);
	}

	public TmaxXid getTmaxXid() { return this.tmaxXid; }

	public void serialize(DataOutput out) throws IOException
    {
		super.serialize(out);
		tmaxXid.serialize(out);
	}

	public void deserialize(DataInput in) throws IOException
    {
		super.deserialize(in);
		// A freshly built TmaxXid has interop false, so exactly 12 id bytes are read.
		tmaxXid = new TmaxXid(in);
	}

    public String toString()
    {
		return new StringBuffer(super.toString()).append(" ").append(tmaxXid).toString();
	}
}
