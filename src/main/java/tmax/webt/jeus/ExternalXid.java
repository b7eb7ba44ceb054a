package tmax.webt.jeus;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.transaction.xa.Xid;

/**
 * This class represents Xid object.
 * It can also be treated as the destination-defined opaque Xid.
 */
public class ExternalXid implements ISerializable, Xid
{
    public static final ExternalXid NULL_XID = new ExternalXid(0, ByteArray.NULL_KEY, ByteArray.NULL_KEY);
    private int formatID;
    private ByteArray gtid, bqid;
    private transient boolean recover;

    /**
     * creates a new external Xid.
     * @param formatID The format ID.
     * @param gtid The global transaction ID.
     * @param bqid The branch qualifier.
     */
    public ExternalXid(int formatID, ByteArray gtid, ByteArray bqid)
    {
        this.formatID = formatID;
        this.gtid = gtid;
        this.bqid = bqid;
    }

    /**
     * creates a new external Xid based on the source Xid.
     */
    public ExternalXid(Xid xid)
    {
        this.formatID = xid.getFormatId();
        this.gtid = new ByteArray(xid.getGlobalTransactionId());
        this.bqid = new ByteArray(xid.getBranchQualifier());
    }

    public ExternalXid(DataInput in)
    throws IOException
    { deserialize(in); }

    public boolean isRecover()
    { return recover; }

    public void setRecover(boolean recover)
    { this.recover = recover; }

    public ByteArray getGTID()
    { return gtid; }

    public int getFormatId() 
    { return formatID; }

    public byte[] getBranchQualifier() 
    { return bqid.getValue(); }

    public byte[] getGlobalTransactionId() 
    { return gtid.getValue(); }

    /**
     * {@inheritDoc}.
     */
    public void serialize(DataOutput out)
    throws IOException
    {
        out.writeInt(formatID);
        gtid.serialize(out);
        bqid.serialize(out);
    }

    /**
     * {@inheritDoc}.
     */
    public void deserialize(DataInput in)
    throws IOException
    {
        formatID = in.readInt();
        gtid = new ByteArray(in);
        bqid = new ByteArray(in);
    }

    public int hashCode()
    { return gtid.hashCode(); }

    public boolean equals(Object obj)
    {
        if(obj instanceof ExternalXid == false) return false;
        ExternalXid another = (ExternalXid)obj;
        if(gtid.equals(another.gtid) && bqid.equals(another.bqid)) {
            return true;
        }
        return false;
    }

    /**
     * {@inheritDoc}.
     */
    public int getLength()
    { return 4 + gtid.length() + bqid.length(); } // 4 for formatID.

    public String toString()
    { return new StringBuffer().append(formatID)
                               .append(" : ").append(gtid)
                               .append(" : ").append(bqid).toString(); }
}
