/*
 * Adapts XAResource calls to control messages sent over a WebtInnerConnection. Each XA operation
 * maps the caller's Xid to a TmaxXid through the static XidMapper, serializes it into a
 * WebtControlBuffer, sends it with xacall, and checks the reply header's message type or return
 * code. A per-instance WebtTimer follows the transaction: start begins or resumes it, a successful
 * end suspends it, and a successful commit, rollback or read-only prepare closes it and drops the
 * Xid mapping. end, prepare, commit and rollback need a mapping made by start or reloaded from
 * storage; without one they fail with XAER_NOTA.
 */
package tmax.webt.jeus;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import jeus.util.logging.Journal;

import tmax.webt.WebtBuffer;
import tmax.webt.io.Webt;
import tmax.webt.io.WebtControlBuffer;
import tmax.webt.io.WebtHeader;
import tmax.webt.io.WebtInnerConnection;
import tmax.webt.io.WebtLogger;
import tmax.webt.util.MessageUtil;
import tmax.webt.util.Utility;
import tmax.webt.util.WebtConnectionID;
import tmax.webt.util.WebtTimer;

/**
 * this class is a wrapper of XAResource
 * it is not thread-safe!!
 */
public class WebtXAResource implements XAResource {
    /** forced recovery policy */
    private static final boolean FORCED_RECOVER = Boolean.getBoolean("tmax.webt.recover.all");
    /** system logger */
    private final Journal logger;
    /** connection id */
    private final WebtConnectionID connectionID;
    /** associated connection */
    private final WebtInnerConnection connection;

    /** transaction timer */
    private final WebtTimer timer;

    /** TMAX_NULL timeout for XA requests */
    private final int txBlockTimeout;
    /** TMAX_TX_TIMEOUT for XA requests */
    private int transactionTimeout;

    /** static intializer of XidMapper */
    static {
        // init returns at once when already initialized, so only the first class load builds the
        // shared mapper; an IOException from it is dropped here.
        try {
            XidMapper.init();
        } catch (IOException e) {
        }
    }

    /**
     * inner object constructor
     */
    public WebtXAResource(WebtInnerConnection connection) {
        // Both timeouts are held in seconds and multiplied by 1000 where used, e.g. a default of
        // 30 becomes a 30000 ms timer or call limit.
        this.connection = connection;
        this.connectionID = connection.getConnectionID();

        this.transactionTimeout = connection.getDefaultTXtimeout();
        this.txBlockTimeout = connection.getDefaultTXBlocktimeout();
        this.timer = new WebtTimer();
        this.logger = WebtLogger.getLogger(connectionID);
    }

    /** 
     * XAI start() implementation 
     */
    public void start(Xid xid, int flags) throws XAException {
        if (logger.isLoggable(WebtLogger.LEVEL_DEBUG))
            logger.debug(MessageUtil.getText(connectionID, 8000, xid, Integer.toHexString(flags)));

        // createBranchID returns 0, so every branch is mapped with branch qualifier 0.
        int bqid = createBranchID();
        ExternalXid exid = new ExternalXid(xid);
        // Reuses the GTID already linked to this global transaction id, or allocates a new one and
        // persists the link.
        TmaxXid txid = XidMapper.acquireTmaxXid(exid, bqid);
        if (logger.isLoggable(WebtLogger.LEVEL_DEBUG))
            logger.debug(MessageUtil.getText(connectionID, 8001, exid, txid));

        // A timer started by an earlier start on this resource is resumed, otherwise it starts
        // with the full transactionTimeout in milliseconds.
        if (timer.isStarted())
            timer.resume();
        else 
            timer.start(transactionTimeout*1000);

        try {
            WebtBuffer txBuffer = new WebtControlBuffer(Webt.TM_XA_START);
            txBuffer.setBytes(serialize(txid));

            // The call waits at most txBlockTimeout seconds for the reply.
            WebtBuffer rxBuffer = connection.xacall(txBuffer, txBlockTimeout*1000);
            WebtHeader rxHeader = rxBuffer.getHeader();
            int rcode = rxHeader.getMessageType();
            
            // Only message type 2149 counts as failure for start, and the server's return code
            // becomes the XAException error code.
            if (rcode == 2149) {
                logger.debug(MessageUtil.getText(connectionID, 8003));
                throw new XAException(rxHeader.getReturnCode());
            }
            
            if (logger.isLoggable(WebtLogger.LEVEL_DEBUG))
                logger.log(MessageUtil.getText(connectionID, 8002));

        } catch (XAException xae) {
            // Rethrown as is, so the generic handler below does not turn it into XAER_RMFAIL.
            throw xae;            

        } catch (Exception wie) {
            // Any other error, such as a failed send or serialization, is reported to the
            // transaction manager as XAER_RMFAIL.
            logger.log(MessageUtil.getText(connectionID, 8003, wie));
            throw new XAException(XAException.XAER_RMFAIL);

        } finally {
            // timer.elapsed runs on the success and failure paths alike.
            timer.elapsed();
        }
    }

    /** 
     * XAI end() implementation 
     */
    public void end(Xid xid, int flags) throws XAException {
        if (logger.isLoggable(WebtLogger.LEVEL_DEBUG))
            logger.debug(MessageUtil.getText(connectionID, 8004, xid, Integer.toHexString(flags)));

        timer.elapsed();

        ExternalXid exid = new ExternalXid(xid);
        // Throws XAER_NOTA outside the try when start never mapped this Xid, so the catch blocks
        // below never see that case.
        TmaxXid txid = XidMapper.getTmaxXid(exid);
        try {
            WebtBuffer txBuffer = new WebtControlBuffer(Webt.TM_XA_END);
            txBuffer.setBytes(serialize(txid));

            WebtBuffer rxBuffer = connection.xacall(txBuffer, txBlockTimeout*1000);
            WebtHeader rxHeader = rxBuffer.getHeader();
            int rcode = rxHeader.getMessageType();
    
            // Unlike start, end succeeds only on the single message type 1150, and any other type
            // raises the server's return code.
            if (rcode != 1150) {
                logger.log(MessageUtil.getText(connectionID, 8006));
                throw new XAException(rxHeader.getReturnCode());
            } 
    
            if (logger.isLoggable(WebtLogger.LEVEL_DEBUG))
                logger.debug(MessageUtil.getText(connectionID, 8005));
            
            // The timer is suspended only after a successful end, so a failed end leaves it as it
            // was.
            timer.suspend();

        } catch (XAException xae) {
            throw xae;            

        } catch (Exception wie) {
            logger.log(MessageUtil.getText(connectionID, 8006), wie);
            throw new XAException(XAException.XAER_RMFAIL);

        } finally {
            timer.elapsed();
        }
    }

    /** 
     * XAI prepare() implementation 
     */
    public int prepare(Xid xid) throws XAException {
        if (logger.isLoggable(WebtLogger.LEVEL_DEBUG))
            logger.debug(MessageUtil.getText(connectionID, 8007, xid));

        timer.elapsed();

        ExternalXid exid = new ExternalXid(xid);
        TmaxXid txid = XidMapper.getTmaxXid(exid);

        try {
            WebtBuffer txBuffer = new WebtControlBuffer(Webt.TM_XA_PREPARE); 
            txBuffer.setBytes(serialize(txid));

            WebtBuffer rxBuffer = connection.xacall(txBuffer, txBlockTimeout*1000);
            WebtHeader rxHeader = rxBuffer.getHeader();
            // prepare checks the header's return code rather than its message type, against the
            // XAResource constants XA_OK and XA_RDONLY.
            int rcode = rxHeader.getReturnCode();
            
            if (rcode != XA_RDONLY && rcode != XA_OK) {
                logger.log(MessageUtil.getText(connectionID, 8009));
                throw new XAException(rcode);
            }
            
            if (logger.isLoggable(WebtLogger.LEVEL_DEBUG))
                logger.debug(MessageUtil.getText(connectionID, 8008));    
                
            // A read-only branch gets no second phase, so its mapping and timer are finished here;
            // on XA_OK both stay for commit or rollback.
            if (rcode == XA_RDONLY) {
                XidMapper.removeLink(exid);
                timer.close();
            }

            return rcode;
        } catch (XAException xae) {
            throw xae;
            
        } catch (Exception wie) {
            logger.log(MessageUtil.getText(connectionID, 8009), wie);
            throw new XAException(XAException.XAER_RMFAIL);

        } finally {
            timer.elapsed();
        }
    }

    /** 
     * XAI commit() implementation 
     */
    public void commit(Xid xid, boolean onePhase) throws XAException {
        if (logger.isLoggable(WebtLogger.LEVEL_DEBUG)) 
            logger.debug(MessageUtil.getText(connectionID, 8010, xid, (onePhase) ? " 1PC" : " 2PC")); 

        timer.elapsed();

        // One-phase commit prepares first; a read-only result has already removed the mapping and
        // closed the timer, so nothing is left to commit.
        if (onePhase) {
            int result = prepareOnePhase(xid);

            if (result == XA_RDONLY) 
                return;
        }

        ExternalXid exid = new ExternalXid(xid);
        TmaxXid txid = XidMapper.getTmaxXid(exid);
        try {
            WebtBuffer txBuffer = new WebtControlBuffer(Webt.TM_XA_COMMIT);
            // The flag value 268435456 (0x10000000) is set only for a TmaxXid marked recovered by
            // XidMapper.getRecoveredXid during recover.
            txBuffer.getHeader().setSvciFlags(txid.isRecover() ? 268435456 : 0);
            txBuffer.setBytes(serialize(txid));

            WebtBuffer rxBuffer = connection.xacall(txBuffer, txBlockTimeout*1000);
            WebtHeader rxHeader = rxBuffer.getHeader();
            int rcode = rxHeader.getMessageType();
            // Commit succeeds only on message type 1113.
            if (rcode != 1113) {
                logger.log(MessageUtil.getText(connectionID, 8012));
                throw new XAException(rxHeader.getReturnCode());
            } 

            if (logger.isLoggable(WebtLogger.LEVEL_DEBUG))
                logger.debug(MessageUtil.getText(connectionID, 8011));

            XidMapper.removeLink(exid);
            timer.close();

        } catch (XAException xae) {
            // On XAER_NOTA the mapping is dropped. Other error codes keep it for a later commit,
            // rollback or recover.
            if (xae.errorCode == XAException.XAER_NOTA) 
                XidMapper.removeLink(exid);
            throw xae;
            
        } catch (Exception wie) {
            // commit has no finally block, so timer.elapsed runs only before the call.
            logger.log(MessageUtil.getText(connectionID, 8012), wie);
            throw new XAException(XAException.XAER_RMFAIL);

        } 
    }

    /** 
     * XAI rollback() implementation 
     */
    public void rollback(Xid xid) throws XAException {
        if (logger.isLoggable(WebtLogger.LEVEL_DEBUG)) 
            logger.debug(MessageUtil.getText(connectionID, 8013, xid));

        timer.elapsed();

        ExternalXid exid = new ExternalXid(xid);
        TmaxXid txid = XidMapper.getTmaxXid(exid);
        try {
            WebtBuffer txBuffer = new WebtControlBuffer(Webt.TM_XA_RBACK);
            // Rollback sends the same recovered-branch flag as commit.
            txBuffer.getHeader().setSvciFlags(txid.isRecover() ? 268435456 : 0);
            txBuffer.setBytes(serialize(txid));

            WebtBuffer rxBuffer = connection.xacall(txBuffer, txBlockTimeout*1000);
            WebtHeader rxHeader = rxBuffer.getHeader();
            int rcode = rxHeader.getMessageType();
            // Rollback succeeds only on message type 1114.
            if (rcode != 1114) {
                logger.log(MessageUtil.getText(connectionID, 8015));
                throw new XAException(rxHeader.getReturnCode());

            } 

            if (logger.isLoggable(WebtLogger.LEVEL_DEBUG))
                logger.debug(MessageUtil.getText(connectionID, 8014));

            XidMapper.removeLink(exid);
            timer.close();
            
        } catch (XAException xae) {
            if (xae.errorCode == XAException.XAER_NOTA) 
                XidMapper.removeLink(exid);
            throw xae;
            
        } catch (Exception wie) {
            logger.log(MessageUtil.getText(connectionID, 8015), wie);
            throw new XAException(XAException.XAER_RMFAIL);

        } 
    }

    /** 
     * XAI recover() implementation 
     */
    public Xid[] recover(int flag) throws XAException {
        if (logger.isLoggable(WebtLogger.LEVEL_DEBUG))
            logger.debug(MessageUtil.getText(connectionID, 8016, Integer.toHexString(flag)));
                
        // With the system property tmax.webt.recover.all set to true, every mapped external Xid is
        // returned without asking the server; flag is only logged in both paths.
        if (FORCED_RECOVER)
            return XidMapper.getExternalXidList();
            
        try {
            WebtBuffer txBuffer = new WebtControlBuffer(Webt.TM_TX_RECOVER_REQ);
            WebtBuffer rxBuffer = connection.xacall(txBuffer, txBlockTimeout*1000); 
            List xids = new ArrayList();
            // The reply carries the record count in its header return code and the records in its
            // body.
            int length = rxBuffer.getHeader().getReturnCode();
            byte[] packet = rxBuffer.getBytes();
            if (logger.isLoggable(WebtLogger.LEVEL_DEV)) {
                logger.dev(connectionID+" recovered "+length+"\n"+Utility.getDump(packet));
            }
            DataInput in =  new DataInputStream(new ByteArrayInputStream(packet));
            // Each record is an int version followed by a TmaxXid, plus one extra int when the
            // version is 1; a count of 2 reads two such records in order.
            for (int i = 0; i < length; i++) {
                int version = in.readInt();
                TmaxXid txid = new TmaxXid(in);
                if (version == 1) { // dummy
                    in.readInt();
                }
                // getRecoveredXid also marks the TmaxXid recovered, and ids with no mapping are
                // logged and left out of the result.
                try {
                    ExternalXid exid = XidMapper.getRecoveredXid(txid);
                    logger.debug(MessageUtil.getText(connectionID, 8017, txid, exid));
                    xids.add(exid);
                } catch (XAException e) { // mapping not found
                    logger.debug(MessageUtil.getText(connectionID, 8018, txid));
                }
            }
            return (Xid[])xids.toArray(new Xid[xids.size()]);
            
        } catch (Exception wie) {
            // A short packet ends readInt with an EOFException, which is reported here as
            // XAER_RMFAIL like any other failure.
            logger.log(MessageUtil.getText(connectionID, 8019), wie);
            throw new XAException(XAException.XAER_RMFAIL);
        } 
    }

    /** 
     * XAI forget() implementation : not supported 
     */
    public void forget(Xid xid) throws XAException {
        // forget is rejected with XAER_PROTO for every Xid.
        throw new XAException(XAException.XAER_PROTO);
    }

    /** 
     * XAI getTransactionTimeout() implementation 
     */
    public int getTransactionTimeout() throws XAException {
        return transactionTimeout;
    }

    /** 
     * XAI setTransactionTimeout() implementation : it can be prolonged only
     */
    public boolean setTransactionTimeout(int seconds) throws XAException {
        // The timer is only ever extended: with 20000 ms remaining, 30 seconds prolongs it by
        // 10000 ms and 10 seconds by 0. transactionTimeout still takes the new value for the next
        // timer start.
        long remaining = timer.remaining();
        timer.prolong(Math.max(remaining, seconds*1000) - remaining);
        transactionTimeout = seconds;
        return true;
    }

    /**
     * Not part of XAResource; reports whether this resource's timer is currently active.
     */
    public boolean isTransacted() {
        return timer.isActive();
    }

    /** 
     * XAI isSameResourceManager() implementation : check resource manager is same
     */
    public boolean isSameRM(XAResource xares) throws XAException {
        // null & unknown class
        if (! (xares instanceof WebtXAResource)) {
            return false;
        }
        WebtXAResource another = (WebtXAResource)xares;
        // compare branch ids
        try {
            // Branch ids are always 0, so the result rests on the current port and address of the
            // two connections.
            if(this.createBranchID() == another.createBranchID()
                && connection.getCurrentPort() == another.connection.getCurrentPort()
                && connection.getCurrentAddress().equals(another.connection.getCurrentAddress()))
                return true;
            else
                return false;
        } catch (XAException e) {
            return false;
        }
        
    }
    
    /**
     * "one phase" iff prepare() = RDONLY
     */
    private int prepareOnePhase(Xid xid) throws XAException {
        // Any prepare failure triggers a rollback and is reported as XA_RBROLLBACK; if the
        // rollback itself throws, that exception propagates instead.
        try {
            return prepare(xid);
        } catch (XAException xae) { // always rollback if an exception occurs
            logger.log(MessageUtil.getText(connectionID, 8020), xae);
            rollback(xid);
            throw new XAException(XAException.XA_RBROLLBACK);
        }
    }

    private int createBranchID() throws XAException {
        return 0;
    }

    /**
     * get object's serializable bytes
     */
    public byte[] serialize(TmaxXid serializable) throws IOException {
        // The key size chosen by isInterop is only the initial capacity; toByteArray returns
        // exactly the bytes TmaxXid.serialize wrote.
        ByteArrayOutputStream bao = new ByteArrayOutputStream(
                serializable.isInterop() ? TmaxXid.KEY_SIZE_V3 : TmaxXid.KEY_SIZE_V4);
        DataOutputStream out = new DataOutputStream(bao);
        serializable.serialize(out);
        return bao.toByteArray();
    }
}
