/*
 * Serves as a serializable javax.transaction.xa.Xid with a fixed format id plus global and branch
 * ids supplied by the caller.
 */
package tmax.webt.jeus;

import java.io.Serializable;

import javax.transaction.xa.Xid;

public class WebtXidImpl implements Xid, Serializable {
	 private int formatID = 0x2608;
	 private byte[] gtid;
	 private byte[] bq;

    public WebtXidImpl() {}

    /**
     * Both arrays are kept as passed, so later changes by the caller show through the getters.
     */
    public WebtXidImpl(byte[] gtid, byte[] bq) {
        this.gtid = gtid;
        this.bq = bq;
    }

    public byte[] getBranchQualifier() {
        return bq;
    }

    public int getFormatId() {
        return formatID;
    }

    public byte[] getGlobalTransactionId() {
        return gtid;
    }
}
