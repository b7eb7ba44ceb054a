/*
 * Pairs a RelationHeader with an ExternalXid as one file record. prepareStorable serializes the
 * header followed by the external id into a byte buffer. FileStorage.writeRecord writes that
 * buffer and then calls releaseStorable.
 */
package tmax.webt.jeus;

import java.io.ByteArrayOutputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;

public final class RelationFileRecord extends FileRecord
{
	private RelationHeader header;
	private ExternalXid external;
	private byte[] storable;

	public RelationFileRecord(FilePersistence persistence, RelationHeader header)
    {
		super(persistence, header);
        this.header   = header;
        // Starts as NULL_XID until setExternal supplies a real id.
        this.external = ExternalXid.NULL_XID;
	}

	public int getSize()	     { return this.header.getSize(); }
	public ExternalXid getExternal() { return this.external; }

	public void setExternal(ExternalXid external)
    {
		this.external = external;
		// Size counts the external id's length plus the 13-byte header.
		this.header.setSize(external.getLength() + RelationHeader.HEADER_SIZE);
	}

	FileRecordBlock createBlock()
    {
		return new SequencialDirectBlock(this);
	}

	@SuppressWarnings("resource")
	void prepareStorable() throws IOException
    {
		ByteArrayOutputStream bao = new ByteArrayOutputStream(128);
		DataOutput out = new DataOutputStream(bao);
		// The header is written before setSize below, so it carries the size set earlier, for
		// example by setExternal.
		header.serialize(out);
		external.serialize(out);
		storable = bao.toByteArray();
		// After serializing, size becomes the actual byte count of the buffer.
		header.setSize(storable.length);
	}

	byte[] getStorableBuffer() { return storable; }

	void releaseStorable() { storable = null; }

	public String toString()
    {
		return new StringBuffer(header.toString()).append(" --> ").append(external.toString()).toString();
	}
}
