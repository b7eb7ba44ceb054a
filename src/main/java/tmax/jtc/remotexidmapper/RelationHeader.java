/*
 * Header of a relation record: the state byte from FileRecordHeader followed by a serialized
 * TuxedoXid, HEADER_SIZE bytes in all. Passing an xid marks the header valid, while the state-only
 * constructor fills in NULL_TUXEDO_XID so that serialize has an xid to write.
 */
package tmax.jtc.remotexidmapper;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;

import tmax.webt.jeus.TuxedoXid;

public final class RelationHeader extends FileRecordHeader {

    public static final int HEADER_SIZE = FileRecordHeader.FILE_HEADER_SIZE + TuxedoXid.SIZE;

    private TuxedoXid tuxedoXid;

    public RelationHeader(TuxedoXid tuxedoXid) {
        super(FileRecordHeader.VALID);
        this.tuxedoXid = tuxedoXid;
    }

    public RelationHeader(byte state) {
        super(state);
        tuxedoXid = TuxedoXid.NULL_TUXEDO_XID;
    }

    /**
     * The inherited constructor calls the deserialize below, which reads the state byte and then
     * builds the xid from the same stream.
     */
    public RelationHeader(DataInputStream in) throws IOException {
        super(in);
    }

    public TuxedoXid getTuxedoXid() {
        return tuxedoXid;
    }

    public void serialize(DataOutput out) throws IOException {
        super.serialize(out);
        tuxedoXid.serialize(out);
    }

    public void deserialize(DataInput in) throws IOException {
        super.deserialize(in);
        // Reads in the order serialize writes: state byte first, then the xid.
        tuxedoXid = new TuxedoXid(in);
    }

    public String toString() {
        return new StringBuffer(String.valueOf(super.toString())).append(" ").append(tuxedoXid).toString();
    }
}
