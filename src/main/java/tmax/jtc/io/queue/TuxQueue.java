/*
 * Routes Tuxedo protocol messages received from a remote domain either to the calls waiting on
 * them or to work items that run on the local domain. A caller registers a descriptor with
 * expectMessage, sends its request elsewhere, and blocks in get until handleOutboundMessage
 * matches the reply by key and hands it over. Inbound calls and two-phase commit steps become
 * InboundWork tasks, which drive a JTmaxXATerminator and record each transaction branch's state on
 * the remote domain object. The reply for each task is sent back through the shared transceiver.
 * The descriptor table is shared by the receiving thread, the waiting callers and shutdown.
 */
package tmax.jtc.io.queue;

import java.util.Hashtable;
import java.util.Iterator;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;

import jeus.util.logging.Journal;

import tmax.jtc.TuxServiceException;
import tmax.jtc.TuxedoLocalDomain;
import tmax.jtc.TuxedoRemoteDomain;
import tmax.jtc.io.Key;
import tmax.jtc.io.Tux;
import tmax.jtc.io.TuxBuffer;
import tmax.jtc.io.TuxCallDescripter;
import tmax.jtc.io.TuxControlBuffer;
import tmax.jtc.io.TuxHeader;
import tmax.jtc.io.TuxTransceiver;
import tmax.jtc.util.TuxFieldTable;
import tmax.jtmax.JtmaxService;
import tmax.jtmax.engine.JTmaxXATerminator;
import tmax.webt.WebtException;
import tmax.webt.io.WebtLogger;
import tmax.webt.jeus.TuxedoXid;
import tmax.webt.util.MessageUtil;
import tmax.webt.util.WebtProperties;
import tmax.webt.util.WebtTimer;

// dispatches messages of a remote domain:
// inbound requests run as tasks on the local domain, replies go to the waiting calls
public final class TuxQueue {
    /**
     * Pending calls keyed by their Key; an entry lives from expectMessage until a reply, get or
     * shutdown removes it.
     */
    private final Hashtable table;
    private TuxedoLocalDomain local;
    private TuxedoRemoteDomain remote;
    private TuxTransceiver transceiver;
    private Journal logger;

    /**
     * The logger is named after the local domain, while most messages it writes are tagged with
     * the remote domain name.
     */
    public TuxQueue(TuxedoRemoteDomain domain, TuxTransceiver t) {
        remote = domain;
        transceiver = t;
        local = domain.getLocalDomain();
        logger = WebtLogger.getLogger(local.getDomainName());
        table = new Hashtable(23);
    }

    /**
     * Must run before a reply can arrive: a reply whose key is not yet in the table is logged as
     * an unknown call and dropped. The request's field table is kept so the reply can be given the
     * same table.
     */
    public TuxCallDescripter expectMessage(TuxBuffer b) {
        TuxCallDescripter d =
                new TuxCallDescripter(b.getHeader(), b.getFieldTable());
        if (logger.isLoggable(WebtLogger.LEVEL_DEBUG))
            logger.debug(MessageUtil.getText(
                    remote.getDomainName(),
                    1905,
                    d.getKey()));
        // A second registration with an equal key replaces the first descriptor, whose waiter then
        // gets no reply from this queue.
        table.put(d.getKey(), d);
        return d;
    }

    public void enqueue(TuxBuffer b) {
        if (logger.isLoggable(WebtLogger.LEVEL_DEBUG))
            logger.debug(MessageUtil.getText(
                    remote.getDomainName(),
                    1902,
                    b.getHeader()));

        // Runs on the receiving side; only inbound work is handed off to another thread, so
        // outbound matching happens inline.
        int type = b.getHeader().getMessageType();

        switch (type) {
// from remote domain
            case Tux.TPCALL:
            case Tux.TPPREPARE: {
                handleInboundMessage(b);
                break;
            }

// from remote domain
            case Tux.TPSUCCESS:
            case Tux.TPFAIL:
            case Tux.TPREADY:
            case Tux.TPDONE:
            case Tux.TPSTART_RPLY: {
                handleOutboundMessage(b, type);
                break;
            }

            // Commit and rollback can come for a branch started by either side, so the xid decides
            // the route, checking inbound first.
            case Tux.TPCOMMIT:
            case Tux.TPROLLBACK: {
                TuxHeader header = b.getHeader();
                TuxedoXid jxid = header.getXid();

                // if inbound transaction
                if (remote.checkActiveInboundJxid(jxid)) {
                    handleInboundMessage(b);
                    break;
                }

                // if outbound transaction
                if (remote.checkActiveOutboundJxid(jxid)) {
                    handleOutboundMessage(b, type);
                    break;
                }

                // unknown transaction: send it back and ignore
                b.getHeader().setMessageType(Tux.TPDONE);
                transceiver.sendOnly(b);
                logger.debug("[TuxQueue/enqueue] message return to only done : " + header);
                break;
            }

            // Answered at once without running any work; the request's svciCd is echoed as the
            // reply's sequence number so the remote can pair them.
            case Tux.TPSTART: {
                TuxHeader requestHeader = b.getHeader();
                TuxBuffer remoteStartReply = new TuxControlBuffer(Tux.TPSTART_RPLY, 0);
                TuxHeader responseHeader = remoteStartReply.getHeader();
                responseHeader.setSequenceNumber(requestHeader.getSvciCd());
                responseHeader.setDomain(local.getDomainName());

                transceiver.sendOnly(remoteStartReply);
                break;
            }

            // Any other message type is only logged and dropped.
            default: {
                logger.debug("[TuxQueue/enqueue2] message discard : " + b.getHeader());
            }
        }
    }

    private void handleInboundMessage(TuxBuffer b) {
        // handle inbound message
        if (logger.isLoggable(WebtLogger.LEVEL_DEBUG))
            logger.debug(MessageUtil.getText(
                    remote.getDomainName(),
                    1903,
                    b));

        local.executeWork(new InboundWork(b));
    }

    private void handleOutboundMessage(TuxBuffer b, int type) {
        // handle outbound message
        TuxHeader h = b.getHeader();
        Key key = new Key(h);
        if (logger.isLoggable(WebtLogger.LEVEL_DEBUG))
            logger.debug(MessageUtil.getText(
                    remote.getDomainName(),
                    1904,
                    key));

        // Removing rather than reading the entry means each descriptor receives at most one reply.
        TuxCallDescripter d =
                (TuxCallDescripter) table.remove(key);

        // For non-common keys, a reply may carry the other variant of the key type, so a second
        // lookup is made with the type flipped.
        if (d == null && !key.isCommonType()) {
            key.flipType();
            d = (TuxCallDescripter) table.remove(key);
            // Flipped back so the logged key shows the type that actually arrived.
            key.flipType();
        }
        // no waiting call: transaction decision messages are ignored and left to jeus
        if (d == null) {
            // call not found...
            logger.log(MessageUtil.getText(
                    local.getDomainName(),
                    1901,
                    key.toString()));


            TuxedoXid jxid = h.getXid();
            switch (type) {
                case Tux.TPREADY:
                    if (logger.isLoggable(WebtLogger.LEVEL_DEBUG))
                        logger.debug("------ ready for not active jxid ignore. jeus will decision" + jxid.toString());
                    break;
                // Only reached for outbound xids, since enqueue checks checkActiveOutboundJxid
                // before routing here; the decision is stored for later recovery and nothing is
                // sent.
                case Tux.TPCOMMIT:
                case Tux.TPROLLBACK:
                    try {
                        remote.registerXid(jxid, type);
                    } catch (XAException xae) {
                        logger.debug("outbounds xid mapper file save fail", xae);
                    }
                    if (logger.isLoggable(WebtLogger.LEVEL_DEBUG))
                        logger.debug("*** NOT WAITED TX-DECISION-MESSAGE.. ignore. jeus will decision" + jxid.toString());
                    break;
                default:
                    break;
            }
        } else {
            // For FML16 and FML32 replies the field table held since expectMessage is attached
            // before the reply is handed to the waiter.
            int buftype = b.getBufferType();
            if ((buftype == TuxBuffer.BT_FML16) || (buftype == TuxBuffer.BT_FML32)) {
                TuxFieldTable fieldtable = d.getTable();
                if (fieldtable != null) {
                    b.setFieldTable(fieldtable);
                }
            }
            d.arrived(b);

        }
    }

    /**
     * Returns a TPFAIL control buffer with diag 2 for a null descriptor and diag 15 if the wait is
     * interrupted; otherwise the outcome comes from waitReply with the given timeout.
     */
    public TuxBuffer get(TuxCallDescripter d, long timeout) {
        if (d == null)
            return new TuxControlBuffer(Tux.TPFAIL, 2);
        WebtTimer w = new WebtTimer(timeout);
        try {
            return d.waitReply(w);
        } catch (InterruptedException ie) {
            return new TuxControlBuffer(Tux.TPFAIL, 15);
        } finally {
            // Removes the entry whatever happened, so a call that timed out or was interrupted
            // does not leave a descriptor for a later reply to find.
            table.remove(d.getKey());
        }
    }

    // it unblocks waiting threads in get() method
    public void shutdown() {
        // Hashtable methods lock on the table itself, so holding that lock keeps puts and removes
        // from other threads out while the iterator runs.
        synchronized (table) {
            Iterator it = table.values().iterator();
            while (it.hasNext()) {
                TuxCallDescripter d = (TuxCallDescripter) it.next();
                // Every pending call is failed with diag 13 and dropped from the table through the
                // iterator.
                d.arrived(new TuxControlBuffer(Tux.TPFAIL,
                        13));
                it.remove();
            }
        }
        table.clear();
        logger.dev("TuxQueue shutdown success!!");
    }


    /**
     * One task per inbound message; it computes a reply and sends it, with its own terminator
     * bound to the local domain name.
     */
    private class InboundWork implements Runnable {
        private TuxBuffer request;
        private JTmaxXATerminator xaResource;

        private InboundWork(TuxBuffer request) {
            this.request = request;
            xaResource = new JTmaxXATerminator(local.getDomainName());
        }

        public void run() {
            TuxHeader requestHeader = request.getHeader();
            TuxBuffer response = service(request);
            TuxHeader responseHeader = response.getHeader();
            // As for TPSTART, the request's svciCd becomes the reply's sequence number.
            responseHeader.setSequenceNumber(requestHeader.getSvciCd());
            responseHeader.setDomain(local.getDomainName());
            transceiver.sendOnly(response);
        }

        /**
         * Handles TPCALL, TPPREPARE, TPCOMMIT and TPROLLBACK, the only types enqueue hands to
         * inbound work; any other type throws, and then run sends no reply.
         */
        private TuxBuffer service(TuxBuffer request) {
            TuxHeader header = request.getHeader();
            int msgtype = header.getMessageType();
            TuxedoXid xid = header.getXid();
            logger.debug("[Executable/service] request msgType : " + msgtype);
            switch (msgtype) {
                case Tux.TPCALL: {
                    // A transactional call is wrapped in xaStart and xaEnd; a failure at either
                    // step replaces the reply with TPFAIL diag 14.
                    if (header.isUseTx()) {
                        if (xaResource.xaStart(xid) != XAResource.XA_OK) {
                            return new TuxControlBuffer(Tux.TPFAIL, 14);
                        }
                        try {
                            // The branch is recorded with XA_OK and TPROLLBACK as its pending
                            // outcome, so a branch that never reaches prepare is recorded as one
                            // to roll back.
                            remote.inboundXidAdd(xid, XAResource.XA_OK, Tux.TPROLLBACK);
                        } catch (XAException xae) {
                            logger.info("fail inbound add " + xae);
                            return new TuxControlBuffer(Tux.TPFAIL, 14);
                        }
                    }
                    // doService never throws, so a failed service still reaches xaEnd below.
                    TuxBuffer b = doService(request.getHeader().getServiceName());
                    // recovery test logging
                    if (WebtProperties.JTC_TEST_RECOVER) {
                        logger.dev("xid:" + xid.toString() + ",data:" + request.toString());
                    }
                    if (header.isUseTx()) {
                        if (xaResource.xaEnd(xid) != XAResource.XA_OK) {
                            return new TuxControlBuffer(Tux.TPFAIL, 14);
                        }
                    }
                    return b;
                }

                case Tux.TPPREPARE: {
                    // The prepare result is recorded with TPREADY when it is XA_OK or XA_RDONLY,
                    // and with TPROLLBACK otherwise.
                    int xaResult = xaResource.xaPrepare(xid);
                    if (xaResult == XAResource.XA_RDONLY) {
                        try {
                            remote.inboundXidAdd(xid, XAResource.XA_RDONLY, Tux.TPREADY);
                        } catch (XAException xae) {
                            logger.info("fail inbound add XA_RDONLY " + xae);
                            // If recording fails, the exception's code replaces the prepare
                            // result, so returnXAResult turns a successful prepare into a rollback
                            // reply.
                            xaResult = xae.errorCode;
                        }
                    } else if (xaResult == XAResource.XA_OK) {
                        try {
                            remote.inboundXidAdd(xid, xaResult, Tux.TPREADY);
                        } catch (XAException e) {
                            logger.info("fail inbound add XA_OK " + e);
                            xaResult = e.errorCode;
                        }
                    } else {
                        try {
                            remote.inboundXidAdd(xid, xaResult, Tux.TPROLLBACK);
                        } catch (XAException e) {
                            e.printStackTrace();  // ignore
                        }
                    }
                    // For example, XA_RDONLY gives a TPREADY reply whose svciFlags hold XA_RDONLY.
                    return returnXAResult(header, Tux.TPREADY, xaResult);
                }

                case Tux.TPCOMMIT: {
                    logger.dev("TPCOMMIT inbound check : " + remote.inboundXidGet(xid));
                    int xaResult;
                    // a read-only branch needs no commit
                    if (remote.inboundXidGet(xid) != XAResource.XA_RDONLY) {
                        xaResult =
                                xaResource.xaCommit(xid, false);
                    } else {
                        xaResult = XAResource.XA_OK;  // inbound XA_RDONLY
                    }
                    // The record is also dropped on XAER_NOTA, since the terminator no longer
                    // knows the xid; on any other error it is kept.
                    if (xaResult == XAResource.XA_OK || xaResult == XAException.XAER_NOTA) {
                        remote.inboundXidRemove(xid);
                    }
                    return returnXAResult(header, Tux.TPDONE, xaResult);
                }
                case Tux.TPROLLBACK: {
                    int xaResult;
                    if (remote.inboundXidGet(xid) != XAResource.XA_RDONLY) {
                        xaResult = xaResource.xaRollback(xid);
                        if (xaResult == XAResource.XA_OK) {
                            remote.inboundXidRemove(xid);
                        }
                        if (xaResult == XAException.XAER_NOTA) {
                            logger.info("already rollback or commit. check transaction : " + xid);
                            remote.inboundXidRemove(xid);
                        }
                    } else {
                        logger.info("Can't rollback this transaction. already is prepared[XA_RDONLY] : " + xid);
                        remote.inboundXidRemove(xid);
                        xaResult = XAResource.XA_OK;
                    }
                    return returnXAResult(header, Tux.TPDONE, xaResult);
                }
                default: {
                    throw new WebtException(10,
                            " invalid msg type : " + msgtype);
                }
            }
        }

        /**
         * Builds a control reply from the request header and maps the XA result onto a message
         * type; the raw XA code always goes back in svciFlags.
         */
        private TuxBuffer returnXAResult(TuxHeader reqHeader, int returnType, int xaResult) {
            TuxBuffer response = new TuxControlBuffer(reqHeader);
            TuxHeader responseHeader = response.getHeader();

            logger.dev("xa result [" + xaResult + "]");
            responseHeader.setDomain(local.getDomainName());
            if (xaResult == XAResource.XA_OK || xaResult == XAResource.XA_RDONLY) {
                responseHeader.setMessageType(returnType);
            } else if (xaResult == XAException.XAER_NOTA) {
                logger.info("can't find transaction");
                if (returnType == Tux.TPREADY) {
                    responseHeader.setInfo(TuxHeader.NOREPLY);
                    responseHeader.setMessageType(Tux.TPROLLBACK);
                } else {
                    responseHeader.setMessageType(returnType);
                }
            } else {
                // Any other error: a failed prepare answers TPROLLBACK with NOREPLY, and a failed
                // commit or rollback answers TPFAIL, e.g. XAER_RMERR on commit gives TPFAIL with
                // that code in svciFlags.
                if (returnType == Tux.TPREADY) {
                    responseHeader.setInfo(TuxHeader.NOREPLY);
                    responseHeader.setMessageType(Tux.TPROLLBACK);
                } else {
                    responseHeader.setMessageType(Tux.TPFAIL);
                }
            }
            responseHeader.setSvciFlags(xaResult);
            return response;
        }

        /**
         * Always returns a buffer: TPSUCCESS with the service's reply, or TPFAIL carrying a TP
         * error code as diagnostic.
         */
        private TuxBuffer doService(String serviceName) {
            JtmaxService service = null;
            try {
                service = local.getService(serviceName);
                TuxBuffer b =
                        (TuxBuffer) service.service(request);

                b.getHeader().setMessageType(Tux.TPSUCCESS);
                return b;

            } catch (TuxServiceException e) {
                logger.debug(MessageUtil.getText(
                        remote.getDomainName(),
                        1950,
                        serviceName), e);
                // A service exception that carries a reply buffer sends that buffer back marked
                // TPFAIL, so the caller still gets its data together with the error code.
                if (e.getReceiveBuffer() == null)
                    return new TuxControlBuffer(Tux.TPFAIL,
                            e.getTPError());
                else {
                    TuxBuffer b =
                            e.getReceiveBuffer();
                    b.getHeader().setMessageType(Tux.TPFAIL);
                    b.getHeader().setDiagCode(e.getTPError());
                    return b;
                }
            } catch (Throwable t) {
                logger.info(MessageUtil.getText(
                        remote.getDomainName(),
                        1951,
                        serviceName), t);
                // Unexpected failures report the WebtException's TP error code when there is one,
                // and 0 for anything else.
                return new TuxControlBuffer(Tux.TPFAIL,
                        t instanceof WebtException ? ((WebtException) t).getTPError() : 0);
            } finally {
                // The service is destroyed after every lookup that succeeded; a failure here is
                // only logged and does not change the reply.
                if (service != null) {
                    try {
                        service.destroy();
                    } catch (Exception e) {
                        logger.info(MessageUtil.getText(
                                remote.getDomainName(),
                                1952,
                                serviceName), e);
                    }
                }
            }
        }

    }
}
