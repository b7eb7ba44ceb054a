/*
 * Drives a local transaction over one WebT connection. begin records a start time and a timeout
 * deadline, and service calls pass their attributes through maskTransactionFlag. commit or
 * rollback sends a control buffer carrying the decision and returns the reply's return code. Each
 * step is first checked with the connection's LocalTransactionStatusHandler, which decides whether
 * anything must be sent and is told how the step ended. In chained mode, a commit or rollback that
 * returns normally immediately begins the next transaction.
 */
package tmax.webt;

import jeus.util.logging.Journal;

import tmax.webt.io.Webt;
import tmax.webt.io.WebtControlBuffer;
import tmax.webt.io.WebtHeader;
import tmax.webt.io.WebtLogger;
import tmax.webt.transaction.LocalTransactionStatus;
import tmax.webt.transaction.LocalTransactionStatusHandler;
import tmax.webt.transaction.Status;
import tmax.webt.transaction.TransactionResult;
import tmax.webt.util.MessageUtil;
import tmax.webt.util.WebtConnectionID;

public class WebtTransaction implements TransactionResult {

    private final WebtConnection connection;
    private final WebtConnectionID connectionID;
    private final LocalTransactionStatusHandler handler;
    private final Journal logger;

    // local transaction attribute
    private boolean chained;
    /**
     * Milliseconds from System.currentTimeMillis(), reset only when begin actually opens a
     * transaction; checkTransactionTimeout measures elapsed time from here.
     */
    private long txStartTime;
    /**
     * Absolute deadline in milliseconds; it stays 0 until the first successful begin, so
     * getTransactionRemaining is negative before then.
     */
    private long txTimeoutDue;

    /**
     * Registers this object on the connection as its transaction and caches the id, status handler
     * and logger that every other method uses.
     */
    public WebtTransaction(WebtConnection conn) {
        this.connection = conn;
        this.connection.setTransaction(this);
        this.connectionID = connection.getConnection().getConnectionID();
        this.handler = connection.getConnection().getLocalTransactionHandler();
        this.logger = WebtLogger.getLogger(this.connectionID);
    }

    /**
     * The handler returns true only when a new transaction starts from READY, and only then are
     * the times reset, e.g. a start at 10000 ms with a 30 s timeout gives a due time of 40000 ms.
     * Returns 0 whenever the handler does not throw.
     */
    public int begin() throws WebtTXException {

        logger.debug(MessageUtil.getText(connectionID, 7000));

        boolean initiated = handler.checkBeginnable(LocalTransactionStatus.READY);
        if( initiated ) {
            txStartTime = System.currentTimeMillis();
            txTimeoutDue = txStartTime + connection.getTxTimeout() * 1000; 
        }

        return 0;
    }

    /**
     * A Topend conversation is refused with TX_PROTOCOL_ERROR before any state changes. The result
     * is the commit code plus the chaining code, so a commit returning 0 whose chained begin fails
     * yields TX_NO_BEGIN.
     */
    public int commit() throws WebtTXException {
        if (connection.getConnection().isTopendConversation()) {
            throw new WebtTXException(MessageUtil.getText(connectionID, 7001, String.valueOf(TX_PROTOCOL_ERROR)), TX_PROTOCOL_ERROR);
        }

        logger.debug(MessageUtil.getText(connectionID, 7002));

        try {
            return commitTransaction() + checkChain();
        } finally {
            logger.debug(MessageUtil.getText(connectionID, 7003));
        }
    }

    /**
     * Same shape as commit: rollback code plus chaining code, with the closing debug message
     * logged even when an exception escapes.
     */
    public int rollback() throws WebtTXException {

        logger.debug(MessageUtil.getText(connectionID, 7004));

        try {
            return rollbackTransaction() + checkChain();
        } finally { 
            logger.debug(MessageUtil.getText(connectionID, 7005));
        }
    }

    public void setChained(boolean chained) {
        this.chained = chained;
    }

    public boolean isChained() {
        return chained;
    }

    public void setTimeout(int timeout) {
        connection.setTxtimeout(timeout);
    }

    public int getTimeout() {
        return connection.getTxTimeout();
    }
    
    public long getTransactionRemaining() {
        return txTimeoutDue - System.currentTimeMillis();
    }

    public void setBlockTimeout(int timeout) {
        connection.setTxBlocktimeout(timeout);
    }

    public int getBlockTimeout() {
        return connection.getTxBlocktimeout();
    }

    public void setRollbackOnly() {
        handler.changeStatus(LocalTransactionStatus.ROLLBACK_ONLY);
    }

    public void checkRollbackOnly() throws WebtTXException {
        handler.checkRollbackMarkable(LocalTransactionStatus.ROLLBACK_ONLY);
    }

    /**
     * TPNOTRAN calls get the attribute back untouched. Otherwise a started transaction past its
     * timeout is marked rollback-only and the call is refused. When the handler's ACTIVE check
     * returns true, TXBEGIN_PGB is added to the same attribute object that is returned.
     */
    public WebtAttribute maskTransactionFlag(WebtAttribute attribute)
                throws WebtServiceException, WebtTXException {
        
        if (attribute.isSet(WebtAttribute.TPNOTRAN)) {
            return attribute;
        }

        if( isTransactionStarted() && checkTransactionTimeout() ) {
            logger.log(MessageUtil.getText(connectionID, 7006));
            throw new WebtServiceException(13, MessageUtil.getText(connectionID, 7006));
        }
        
        boolean piggyBack = handler.checkServiceCallable(LocalTransactionStatus.ACTIVE);
        if (piggyBack) {
            attribute.add(WebtAttribute.TXBEGIN_PGB);
            logger.debug(MessageUtil.getText(connectionID, 7007));
        } 

        return attribute;
    }

    /**
     * Any status other than STATUS_NOT_ACTIVE counts as started, not only an active one.
     */
    public boolean isTransactionStarted() {
        if( handler.getStatus() != Status.STATUS_NOT_ACTIVE )
            return true;
        return false;
    }

    /**
     * Compares elapsed time since txStartTime with the connection's current timeout, so a timeout
     * changed after begin applies here. On expiry it also moves the handler to ROLLBACK_ONLY as a
     * side effect.
     */
    private boolean checkTransactionTimeout() {
        int timeout = connection.getTxTimeout() * 1000;
        if (System.currentTimeMillis() - txStartTime > timeout ) {
            handler.changeStatus(LocalTransactionStatus.ROLLBACK_ONLY);
            return true;
        }

        return false;
    }

    private int commitTransaction() throws WebtTXException {

        try {
            // May wait up to the block timeout; false means there is nothing to send, so 0 is
            // returned.
            boolean needCommit = handler.checkCommittable(LocalTransactionStatus.COMMITTING, getBlockTimeout());
            if (!needCommit) {
                return 0;
            }
        } catch (WebtTXException e) {
            // A refused commit whose status has become commit-to-rolling-back is finished as a
            // rollback instead of failing.
            if (handler.getStatus() == Status.STATUS_COMMIT_TO_ROLLING_BACK) {
                return commitToRollback();
            } else {
                throw e;
            }
        }

        try {
            return completeTransaction(Webt.TM_TX_COMMIT);
        } finally {
            // Runs even when sending or the reply check throws, so the handler is told the commit
            // ended in every case.
            handler.committed();
        }            
    }

    private int rollbackTransaction() throws WebtTXException {
        
        try {
            boolean needRollback = handler.checkRollbackable(LocalTransactionStatus.ROLLING_BACK, getBlockTimeout());
            if( !needRollback ) {
                return 0;
            }
        } catch( WebtTXException e ) {
            // A rollback refused because the work already committed reports TX_COMMITTED as a
            // value instead of throwing.
            if( e.getTXErrorCode() == TX_COMMITTED ) {
                return TX_COMMITTED;
            } else {
                throw e;
            }
        }
        
        try {
            return completeTransaction(Webt.TM_TX_ROLLBACK);
        } finally {
            handler.rolledback();
        }
        
    }

    /**
     * Goes through the public rollback, so checkChain also runs here. A TX_COMMITTED result maps
     * to 0 and anything else to TX_ROLLBACK, e.g. a rollback result of 0 becomes TX_ROLLBACK.
     */
    private int commitToRollback() throws WebtTXException {
        int result = rollback();
        return (result == TX_COMMITTED) ? 0 : TX_ROLLBACK;
    }

    private int completeTransaction(int decision) throws WebtTXException {

        WebtBuffer rxBuffer = sendDecision(decision);

        WebtHeader rxHeader = rxBuffer.getHeader();

        // The reply must have message type decision + REPLY_START. Any other type marks the
        // handler failed and throws with the reply's return code as the error code.
        if( rxHeader.getMessageType() != decision + Webt.REPLY_START ) {
            handler.failed();
            throw new WebtTXException(
                MessageUtil.getText(connectionID, 7050, String.valueOf(decision)), rxHeader.getReturnCode());
        }

        return rxHeader.getReturnCode();
    }

    private WebtBuffer sendDecision(int decision) throws WebtTXException {
        try {
            WebtBuffer txBuffer = new WebtControlBuffer(decision);
            // The block timeout is in seconds and txcall takes milliseconds, e.g. 10 becomes
            // 10000.
            return connection.txcall(txBuffer, getBlockTimeout() * 1000);
        } catch (WebtException e) {
            // Every transport failure marks the handler failed and is rethrown as TX_FAIL.
            handler.failed();
            throw new WebtTXException(MessageUtil.getText(connectionID, 7051, String.valueOf(decision)), TX_FAIL);
        }
    }

    /**
     * When chained, begins the next transaction at once. A failed begin becomes TX_NO_BEGIN
     * instead of an exception, so the finished commit or rollback still returns its code.
     */
    private int checkChain() {

        if (!chained) {
            return 0;
        }

        try {
            begin();
            return 0;
        } catch (WebtTXException te) {
            return TX_NO_BEGIN;
        }
    }

} // end of class WebtTransaction
