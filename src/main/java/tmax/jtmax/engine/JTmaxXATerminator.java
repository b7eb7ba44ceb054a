/*
 * Hands XA branch calls on to the XAResource from JeusXAResource.getXAResource() and turns each
 * outcome into an int status code instead of an exception. Every method logs the Xid at debug
 * level and delegates the call. On success it returns XA_OK, except xaPrepare, which returns the
 * resource's own vote. On failure the XAException's errorCode is returned; other exceptions give
 * XAER_RMFAIL, or XA_ROLLBACK for prepare. The one resource field is fetched when the object is
 * built and is shared by all calls.
 */
package tmax.jtmax.engine;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import jeus.transaction.TMXAResource;
import jeus.transaction.client.JeusXAResource;
import jeus.util.logging.Journal;

import tmax.webt.io.WebtLogger;

public class JTmaxXATerminator {
    /**
     * Returned by xaPrepare only when the failure is not an XAException, so the caller gets a
     * rollback vote rather than a resource-manager error code.
     */
    private static final int XA_ROLLBACK = 1;
    private XAResource externalTM = JeusXAResource.getXAResource();
    private Journal logger;

    public JTmaxXATerminator(String context) {
        this.logger = WebtLogger.getLogger(context);
    }

    public int xaStart(Xid xid) {
        if (this.logger.isLoggable(WebtLogger.LEVEL_DEBUG)) {
            this.logger.debug("xaStart called. " + xid);
        }

        try {
            // A TMXAResource opens the branch through begin(xid). Any other resource gets the
            // standard start with TMNOFLAGS, which asks for a new association rather than a join
            // or resume.
            if (this.externalTM instanceof TMXAResource) {
                ((TMXAResource) this.externalTM).begin(xid);
            } else {
                this.externalTM.start(xid, XAResource.TMNOFLAGS);
            }

            return XAResource.XA_OK;
        } catch (Exception e) {
            this.logger.log("exception when xa_start", e);
            // An XAException keeps its own errorCode. Any other exception, such as a runtime
            // failure inside the resource, is reported as XAER_RMFAIL.
            return e instanceof XAException ? ((XAException) e).errorCode : XAException.XAER_RMFAIL;
        }
    }

    public int xaPrepare(Xid xid) {
        if (this.logger.isLoggable(WebtLogger.LEVEL_DEBUG)) {
            this.logger.debug("xaPrepare called. " + xid);
        }

        try {
            // The standard prepare result (XA_OK or XA_RDONLY) goes back to the caller unchanged.
            return this.externalTM.prepare(xid);
        } catch (XAException e) {
            this.logger.log("exception when xa_prepare [" + e.errorCode + "]", e);
            return e.errorCode;
        } catch (Exception e) {
            this.logger.log("exception when xa_prepare", e);
            return XA_ROLLBACK;
        }
    }

    public int xaCommit(Xid xid, boolean onephase) {
        if (this.logger.isLoggable(WebtLogger.LEVEL_DEBUG)) {
            this.logger.debug("new xaCommit called. " + xid + "[" + onephase + "]");
        }

        try {
            // With onephase true the resource commits without an earlier prepare, as the XA
            // one-phase optimisation allows.
            this.externalTM.commit(xid, onephase);
            return XAResource.XA_OK;
        } catch (XAException e) {
            this.logger.log("exception when xa_commit [" + e.errorCode + "]", e);
            return e.errorCode;
        } catch (Exception e) {
            this.logger.log("exception when xa_commit", e);
            return XAException.XAER_RMFAIL;
        }
    }

    public int xaRollback(Xid xid) {
        if (this.logger.isLoggable(WebtLogger.LEVEL_DEBUG)) {
            this.logger.debug("xaRollback called. " + xid);
        }

        try {
            this.externalTM.rollback(xid);
            return XAResource.XA_OK;
        } catch (Exception e) {
            this.logger.log("exception when xa_rollback", e);
            return e instanceof XAException ? ((XAException) e).errorCode : XAException.XAER_RMFAIL;
        }
    }

    public int xaEnd(Xid xid) {
        if (this.logger.isLoggable(WebtLogger.LEVEL_DEBUG)) {
            this.logger.debug("xaEnd called. " + xid);
        }

        try {
            // TMSUCCESS marks the branch's work as finished successfully; nothing is committed
            // until xaCommit.
            this.externalTM.end(xid, XAResource.TMSUCCESS);
            return XAResource.XA_OK;
        } catch (Exception e) {
            this.logger.log("exception when xa_end", e);
            return e instanceof XAException ? ((XAException) e).errorCode : XAException.XAER_RMFAIL;
        }
    }
}
