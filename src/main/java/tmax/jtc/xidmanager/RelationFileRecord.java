/*
 * Pairs a RelationHeader with an external xid for file storage. prepareStorable serializes the
 * header and then the external xid into one buffer and sets the header size to its length.
 * getStorableBuffer returns that buffer until releaseStorable drops it, so prepare must come
 * before get.
 */
package tmax.jtc.xidmanager;

import java.io.ByteArrayOutputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;

import tmax.webt.jeus.ExternalXid;

public final class RelationFileRecord extends FileRecord {
	private RelationHeader header;
	private ExternalXid external;

	private byte[] storable;

	public RelationFileRecord(FilePersistence storage,
			RelationHeader header) {
		super(storage, header);
		this.header = header;
		// Starts at NULL_XID so the record can be serialized and printed before setExternal runs.
		this.external = ExternalXid.NULL_XID;
	}

	public int getSize() {
		return header.getSize();
	}

	public ExternalXid getExternal() {
		return external;
	}

	public void setExternal(ExternalXid external) {
		this.external = external;
		// Estimates the size as the external xid length plus the header size; prepareStorable
		// later replaces it with the real byte count.
		header.setSize(external.getLength() + RelationHeader.HEADER_SIZE);
	}

	FileRecordBlock createBlock() {
		return new FileRecord.SequencialDirectBlock(this);
	}

	void prepareStorable() throws IOException {
		ByteArrayOutputStream bao = new ByteArrayOutputStream(128);
		DataOutput output = new DataOutputStream(bao);
		header.serialize(output);
		external.serialize(output);
		storable = bao.toByteArray();
		header.setSize(storable.length);
	}

	byte[] getStorableBuffer() {
		return storable;
	}

	void releaseStorable() {
		storable = null;
	}

	public String toString() {
		return new StringBuffer().append(header.toString()).append(" --> ")
				.append(external.toString()).toString();
	}
}
