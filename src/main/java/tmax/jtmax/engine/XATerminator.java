/*
 * Bridges XA calls keyed by a TmaxXid to a TMXAResource and turns their outcomes into int XA
 * return codes instead of exceptions. Each method logs the call at debug level, delegates to the
 * shared externalTM, and on any exception logs it and returns an error code.
 */
package tmax.jtmax.engine;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;

import jeus.transaction.TMXAResource;
import jeus.util.logging.Journal;

import tmax.webt.io.WebtLogger;
import tmax.webt.jeus.TmaxXid;

public class XATerminator {
    /**
     * Returned by xaPrepare when prepare throws, so a failed prepare reports this code rather than
     * an XAER error.
     */
    private static final int XA_ROLLBACK = 1;

    /**
     * Obtained once in the constructor and used by all four xa methods.
     */
    private TMXAResource externalTM;
    private Journal logger;

    public XATerminator(String logFileName) {
        externalTM = TMXAResource.getTMXAResource();
        logger = WebtLogger.getLogger(logFileName);
    }

    public int xaStart(TmaxXid xid) {
        if (logger.isLoggable(WebtLogger.LEVEL_DEBUG)) {
            logger.debug("xaStart called. " + xid);
        }

        try {
            externalTM.begin(xid);
        }
        catch (Exception e) {
            logger.log("exception when xa_start", e);
            // Any start failure, whatever its type, becomes XAER_RMFAIL.
            return XAException.XAER_RMFAIL;
        }

        return XAResource.XA_OK;
    }

    public int xaPrepare(TmaxXid xid) {
        if (logger.isLoggable(WebtLogger.LEVEL_DEBUG)) {
            logger.debug("xaPrepare called. " + xid);
        }

        try {
            // The external manager's prepare result is passed through unchanged.
            return externalTM.prepare(xid);
        }
        catch (Exception e) {
            logger.log("exception when xa_prepare", e);
            // Even an XAException is reduced to XA_ROLLBACK here; its errorCode is dropped, unlike
            // in commit and rollback.
            return XA_ROLLBACK;
        }
    }

    /**
     * onPhase is forwarded to commit as given.
     */
    public int xaCommit(TmaxXid xid, boolean onPhase) {
        if (logger.isLoggable(WebtLogger.LEVEL_DEBUG)) {
            logger.debug("xaCommit called. " + xid);
        }

        try {
            externalTM.commit(xid, onPhase);
        }
        catch (Exception e) {
            logger.log("exception when xa_commit", e);
            // An XAException keeps its own errorCode; any other exception becomes XAER_RMFAIL.
            return e instanceof XAException ? ((XAException) e).errorCode : XAException.XAER_RMFAIL;
        }

        return XAResource.XA_OK;
    }

    public int xaRollback(TmaxXid xid) {
        if (logger.isLoggable(WebtLogger.LEVEL_DEBUG)) {
            logger.debug("xaRollback called. " + xid);
        }

        try {
            externalTM.rollback(xid);
        }
        catch (Exception e) {
            logger.log("exception when xa_rollback", e);
            // Same mapping as xaCommit.
            return e instanceof XAException ? ((XAException) e).errorCode : XAException.XAER_RMFAIL;
        }

        return XAResource.XA_OK;
    }
}
