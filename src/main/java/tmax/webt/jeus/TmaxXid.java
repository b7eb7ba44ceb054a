/*
 * An Xid built from three 4-byte big-endian arrays: format id, global transaction id and branch
 * qualifier. It is written as those 12 bytes, or as 17 bytes with a 5-byte DUMMY prefix when
 * interop is set. Equality and hashing use only the three values. recover, interop and decision
 * are transient flags carried alongside.
 */
package tmax.webt.jeus;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.Serializable;

import javax.transaction.xa.Xid;

import tmax.webt.util.Utility;

public class TmaxXid implements ISerializable, Serializable, Xid
{
	/**
	 * 17 is the 5-byte prefix plus 12 id bytes; 12 is the three 4-byte arrays alone.
	 */
	public static final int KEY_SIZE_V3 = 17;
	public static final int KEY_SIZE_V4 = 12;

	public static final byte[] DUMMY = new byte[5];
	public static final TmaxXid NULL_XID = new TmaxXid(0,0,0);

	protected final byte[] magic = new byte[4];
	protected final byte[] gtid = new byte[4];
	protected final byte[] bqid = new byte[4];

	private transient boolean recover;
    private transient boolean interop;
	private transient int decision;

	public TmaxXid(int format, int gtrid, int bqual)
    {
		// Most significant byte first; for example, format 0x01020304 gives magic {1,2,3,4}.
		magic[0] = (byte)(format >>> 24);
		magic[1] = (byte)(format >>> 16);
		magic[2] = (byte)(format >>>  8);
		magic[3] = (byte)(format);

		gtid[0] = (byte)(gtrid >>> 24);
		gtid[1] = (byte)(gtrid >>> 16);
		gtid[2] = (byte)(gtrid >>> 8);
		gtid[3] = (byte)(gtrid);

		bqid[0] = (byte)(bqual >>> 24);
		bqid[1] = (byte)(bqual >>> 16);
		bqid[2] = (byte)(bqual >>> 8);
		bqid[3] = (byte)(bqual);
	}

	public TmaxXid(DataInput in) throws IOException
    {
		deserialize(in);
	}

	public int getFormatId() { return readValue(magic); }
	public int getGTIDValue() { return readValue(gtid); }
	public int getBQIDValue() { return readValue(bqid); }
	/**
	 * These return the live arrays, so changing them changes equals and hashCode.
	 */
	public byte[] getGlobalTransactionId() { return gtid; }
	public byte[] getBranchQualifier() { return bqid; }

	public void serialize(DataOutput out) throws IOException
    {
		// The prefix lets interop ids match the 17-byte layout; deserialize consumes the same 5
		// bytes only when interop is already set.
		if(interop) out.write(DUMMY);
        out.write(magic);
		out.write(gtid);
		out.write(bqid);
	}

	public void deserialize(DataInput in) throws IOException
    {
		if(interop) in.readFully(DUMMY);
		in.readFully(magic);
		in.readFully(gtid);
		in.readFully(bqid);
	}

	public int getDecision() { return decision; }
	public void setDecision(int decision) { this.decision = decision; }
	public boolean isRecover() { return recover; }
	public void setRecover(boolean recover) { this.recover = recover; }
	public boolean isInterop() { return interop; }
	public void setInterop(boolean interop) { this.interop = interop; }

    /**
     * Only the first byte is not masked, so its sign carries into the result. For example,
     * {0xFF,0,0,1} gives -16777216 + 1 = -16777215.
     */
    private int readValue(byte[] target)
    {
        return (target[0] << 24) +
               ((target[1] & 0xFF) << 16) +
               ((target[2] & 0xFF) << 8) +
                (target[3] & 0xFF);
	}

	public int hashCode()
    {
        // Hashes the global id alone, which stays consistent with equals because equal ids share
        // it.
        return readValue(gtid);
    }

	public boolean equals(Object obj)
    {
        if (!(obj instanceof TmaxXid)) return false;
        TmaxXid another = (TmaxXid)obj;
		// recover, interop and decision are ignored, so ids differing only in those flags are
		// equal.
		if ((readValue(magic) == readValue(another.magic)) &&
            (readValue(gtid)  == readValue(another.gtid)) &&
            (readValue(bqid)  == readValue(another.bqid))) return true;
		return false;
	}

    public String toString()
    {
		// The trailing T or F shows the recover flag.
		return new StringBuffer(String.valueOf(Utility.getDump(magic))).append(": ")
				.append(Utility.getDump(gtid)).append(": ")
				.append(Utility.getDump(bqid)).append(": ")
				.append(this.recover ? 'T' : 'F').toString();
	}
}
