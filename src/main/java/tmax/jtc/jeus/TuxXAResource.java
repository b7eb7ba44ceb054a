package tmax.jtc.jeus;

import java.io.IOException;

import javax.naming.InitialContext;
import javax.transaction.Status;
import javax.transaction.UserTransaction;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import jeus.util.logging.Journal;

import tmax.jtc.TuxService;
import tmax.jtc.TuxedoRemoteDomain;
import tmax.jtc.io.Tux;
import tmax.jtc.io.TuxBuffer;
import tmax.jtc.io.TuxCallDescripter;
import tmax.jtc.io.TuxInnerConnection;
import tmax.jtc.xidmanager.XidMapper;
import tmax.webt.WebtException;
import tmax.webt.io.WebtLogger;
import tmax.webt.jeus.ExternalXid;
import tmax.webt.jeus.TuxedoXid;
import tmax.webt.util.MessageUtil;

/**
 * implement XAResource&rsquo;s method
 *
 */
public
class TuxXAResource
implements	XAResource {

	
	private TuxedoRemoteDomain	domain;

	private long				timeout;
	
	private TuxedoXid			txid;
	
	private boolean				suspended;
	
	private Journal				logger;

	static {
		try {
			// Runs once when the class loads, before any instance maps xids.
			XidMapper.init();
		} catch(IOException e) {
			// ignored
		}
	}

	/**
	 * this constructor creates a new instance bound to the given tuxedo
	 * domain
	 *
	 */
	public
	TuxXAResource(TuxedoRemoteDomain domain) {
		this.logger = WebtLogger.getDefaultLogger();
		this.domain = domain;
		// The default timeout is given in seconds and kept in milliseconds, for example 30 becomes
		// 30000. getTransactionTimeout divides it back.
		this.timeout = domain.getDefaultTxTimeout() * 1000;
	}

	/**
	 * implements XAResource&rsquo;s start
	 *
	 * @param xid a global transaction identifier to be associated with the
	 * 		resource
	 *
	 * @param flag one of the values:
	 *
	 * TMNOFLAGS, TMRESUME
	 *
	 */
	public void start(Xid xid, int flag)
		throws XAException {

		if(logger.isLoggable(WebtLogger.LEVEL_DEBUG)) {
			logger.debug(MessageUtil.getText(domain.getDomainName(), 8000, xid, Integer.toHexString(flag)));
		}

		// suspended stays true only when an earlier end suspended the branch and this start
		// carries TMRESUME; any other start clears it.
		suspended = (
			suspended &&
			((flag & XAResource.TMRESUME) != 0x00));

		/* map the external xid to a tuxedo xid and register it with the domain */
		ExternalXid					exid;

		exid = new ExternalXid(xid);

		// Each start maps the external xid, together with the domain's hash, to a tuxedo xid and
		// replaces the one returned by getEnlistedXid.
		txid = XidMapper.acquireTuxedoXid(exid, domain.hashCode());

		if(logger.isLoggable(WebtLogger.LEVEL_DEBUG)) {
			logger.debug(MessageUtil.getText(domain.getDomainName(), 8001, exid, txid));
		}

		domain.registerXid(txid, exid);
	}

	/**
	 * implements XAResource&rsquo;s end
	 *
	 * @param xid a global transaction identifier that is the same as what was
	 * 		used previously in the start method
	 *
	 * @param flag one of the values:
	 * 		TMSUCCESS, TMFAIL, TMSUSPEND
	 */
	public void end(Xid xid, int flag)
		throws XAException {

		if(logger.isLoggable(WebtLogger.LEVEL_DEBUG)) {
			logger.debug(MessageUtil.getText(domain.getDomainName(), 8004, xid, Integer.toHexString(flag)));
		}

		suspended = ((flag & XAResource.TMSUSPEND) != 0x00);
	}

	/**
	 * implements XAResource&rsquo;s prepare
	 *
	 * @param xid a global transaction identifier
	 *
	 * @return XA_OK
	 *
	 *
	 */
	public int prepare(Xid xid)
		throws XAException {

		if(logger.isLoggable(WebtLogger.LEVEL_DEBUG)) {
			logger.debug(MessageUtil.getText(domain.getDomainName(), 8007, xid));
		}

		ExternalXid					exid	= null;
		TuxedoXid					txid	= null;

		// An xid that is already a TuxedoXid is used as is and its external xid is looked up. Any
		// other xid is wrapped and mapped to its tuxedo xid.
		if(xid instanceof TuxedoXid) {
			txid	= (TuxedoXid)xid;
			exid	= XidMapper.getRecoveredXid(txid);
		} else {
			exid	= new ExternalXid(xid);
			txid	= XidMapper.getTuxedoXid(exid);
		}

		// A decision already recorded on the xid takes precedence. Commit answers XA_OK without
		// contacting the domain, and rollback is reported as XA_RBINTEGRITY.
		switch(txid.getDecision()) {
			case	Tux.TPCOMMIT:
					return	XAResource.XA_OK;

			case	Tux.TPROLLBACK:
					throw	new XAException(XAException.XA_RBINTEGRITY);

			default:
		}

		// Next the domain's own decision is checked, with the same mapping. Only when neither has
		// decided is a prepare sent.
		switch(domain.getDescision(txid)) {
			case	Tux.TPCOMMIT:
					return	XAResource.XA_OK;

			case	Tux.TPROLLBACK:
					throw	new XAException(XAException.XA_RBINTEGRITY);

			default:
		}

		// The commit decision is recorded before the prepare is sent, so a repeated prepare on
		// this xid returns XA_OK at the first check without contacting the domain again.
		txid.setDecision(Tux.TPCOMMIT);

		// The domain must answer TPREADY. A WebtException during send or receive becomes
		// XAER_RMFAIL.
		sendProtocol(txid, Tux.TPPREPARE, Tux.TPREADY);

		if(logger.isLoggable(WebtLogger.LEVEL_DEBUG)) {
			logger.debug("[TuxXAResource/prepare] prepared : " + txid);
		}

		return	XAResource.XA_OK;
	}

	/**
	 * One-phase commit prepares first. If the prepare fails, the branch is rolled back and
	 * XA_RBROLLBACK is thrown instead of the prepare's error.
	 */
	private
	int prepareOnePhase(Xid xid)
	throws XAException {

		try {
			return	prepare(xid);
		} catch(XAException e) {
			logger.log(MessageUtil.getText(domain.getDomainName(), 8020), e);

			rollback(xid);

			throw	new XAException(XAException.XA_RBROLLBACK);
		}
	}

	/**
	 * implements XAResource&rsquo;s commit
	 *
	 * @param xid a global transaction identifier
	 *
	 * @param onePhase true if the resource manager should use a one-phase commit
	 * 					protocol to commit the work done on behalf of xid
	 */
	public void commit(Xid xid, boolean onePhase)
		throws XAException {

		if(logger.isLoggable(WebtLogger.LEVEL_DEBUG)) {
			logger.debug(MessageUtil.getText(domain.getDomainName(), 8010, xid, (onePhase ? " 1PC" : " 2PC")));
		}

		ExternalXid					exid	= null;
		TuxedoXid					txid	= null;

		if(xid instanceof TuxedoXid) {
			txid	= (TuxedoXid)xid;
			exid	= XidMapper.getRecoveredXid(txid);
		} else {
			exid	= new ExternalXid(xid);
			txid	= XidMapper.getTuxedoXid(exid);
		}

		// TPDONE means the commit has already completed, so a repeated commit does nothing. A
		// rollback decision rolls the branch back and reports a heuristic rollback.
		switch(txid.getDecision()) {
			case	Tux.TPDONE:
					return;

			case	Tux.TPROLLBACK:
					rollback(xid);
					throw	new XAException(XAException.XA_HEURRB);

			default:
		}

		if(onePhase) {
			int result = prepareOnePhase(xid);

			if(result == XAResource.XA_RDONLY) {
				return;
			}
		}

		// The order matters. The decision becomes TPDONE only after the domain answers TPDONE. If
		// sending throws, the xid keeps TPCOMMIT and neither completed nor removeLink runs.
		txid.setDecision(Tux.TPCOMMIT);

		sendProtocol(txid, Tux.TPCOMMIT, Tux.TPDONE);

		txid.setDecision(Tux.TPDONE);

		domain.completed(txid);

		if(logger.isLoggable(WebtLogger.LEVEL_DEBUG)) {
			logger.debug(MessageUtil.getText(domain.getDomainName(), 8011));
		}
		if(exid != null) {
			XidMapper.removeLink(exid);
		}

		// Clears the enlisted xid, so getEnlistedXid returns null after completion.
		this.txid = null;
	}

	/**
	 * implements XAResource&rsquo;s rollback
	 *
	 * @param xid a global transaction identifier to be rolled back
	 *
	 *
	 */
	public void rollback(Xid xid)
		throws XAException {

		if(logger.isLoggable(WebtLogger.LEVEL_DEBUG)) {
			logger.debug(MessageUtil.getText(domain.getDomainName(), 8013, xid));
		}

		ExternalXid					exid	= null;
		TuxedoXid					txid	= null;
		if(xid instanceof TuxedoXid) {
			txid	= (TuxedoXid)xid;
			exid	= XidMapper.getRecoveredXid(txid);
		} else {
			exid	= new ExternalXid(xid);
			txid	= XidMapper.getTuxedoXid(exid);
		}

		txid.setDecision(Tux.TPROLLBACK);

		sendProtocol(txid, Tux.TPROLLBACK, Tux.TPDONE);

		if(logger.isLoggable(WebtLogger.LEVEL_DEBUG)) {
			logger.debug(MessageUtil.getText(domain.getDomainName(), 8014));
		}

		txid.setDecision(Tux.TPDONE);

		domain.completed(txid);

		if(logger.isLoggable(WebtLogger.LEVEL_DEBUG)) {
			logger.debug("[TuxXAResource/rollback] rolledback : " +txid);
		}

		if(exid != null) {
			XidMapper.removeLink(exid);
		}

		this.txid = null;
	}

	/**
	 * implements XAResource&rsquo;s forget
	 *
	 * @param xid a global transaction identifier that is the same as what was
	 * 		used previously in the start method
	 *
	 */
	public void forget(Xid xid)
		throws XAException {

		if(logger.isLoggable(WebtLogger.LEVEL_DEBUG)) {
			logger.debug("[TuxXAResource/end] forget : "+txid);
		}
	}

	/**
	 * implements XAResource&rsquo;s recover
	 *
	 * @param flag one of the values:
	 * 		TMSTARTRSCAN, TMENDRSCAN
	 */
	public Xid[] recover(int flag)
		throws XAException {

		if(logger.isLoggable(WebtLogger.LEVEL_DEBUG)) {
			logger.debug(MessageUtil.getText(domain.getDomainName(), 8016, Integer.toHexString(flag)));
		}

		// The flag is only logged. Every external xid known to XidMapper is returned, whatever the
		// flag and the domain.
		Xid[]					result	= XidMapper.getExternalXidList();

		if(logger.isLoggable(WebtLogger.LEVEL_DEV)) { 	
			logger.dev("recover xid[] size : " + result.length );
			
			for(int i=0; i< result.length; i++) {
				logger.dev("xid[" + i + "]::" + result[i].toString() );
			}
		}
		
		return	result;
	}

	/**
	 * implements XAResource&rsquo;s getTransactionTimeout
	 *
	 * @return seconds as unit
	 *
	 */
	public int getTransactionTimeout()
		throws XAException {

		return	(int)(timeout / 1000);
	}

	/**
	 * implements XAResource&rsquo;s isSameRM
	 *
	 * @param resource xa resource to compare with
	 *
	 */
	public boolean isSameRM(XAResource resource)
		throws XAException {

		if( !(resource instanceof TuxXAResource) ) {
			return false;
		}

		TuxXAResource			another;

		another = (TuxXAResource)resource;

		// Resources count as the same RM only when both are bound to equal domains.
		return domain.equals(another.domain);
	}

	/**
	 * implements XAResource&rsquo;s setTransactionTimeout
	 *
	 */
	public boolean setTransactionTimeout(int timeout)
		throws XAException {

		// Only getTransactionTimeout reads this value. Connections are acquired with the domain
		// default instead.
		this.timeout = timeout * 1000;

		return	true;
	}

	public
	TuxedoXid getEnlistedXid() {

		return	txid;
	}

	private
	void sendProtocol(TuxedoXid jxid, int opcode, int expected)
		throws XAException {

		try {
			TuxInnerConnection			connection;
			TuxCallDescripter			call;

			connection = acquireConnection();
			
			call = connection.sendXAProtocol(jxid, opcode);

			connection.recvXAResult(call, expected);
		} catch(WebtException e) {
			throw	new XAException(XAException.XAER_RMFAIL);
		}
	}

	private
	TuxInnerConnection acquireConnection()
		throws XAException {

		try {
			// The connection wait uses the domain default timeout in milliseconds. Any failure is
			// logged and reported as XAER_RMFAIL.
			return	domain.acquireConnection(domain.getDefaultTxTimeout() * 1000);
		} catch(Exception e) {
			logger.log(MessageUtil.getText(domain.getDomainName(), 8506), e);

			throw	new XAException(XAException.XAER_RMFAIL);
		}
	}

	public static
	void main(String[] args)
		throws Exception {

		InitialContext			ctx;
		UserTransaction			ut;

		ctx	= new InitialContext();

		ut	= (UserTransaction)ctx.lookup("java:comp/UserTransaction");

		try {

			ut.begin();

			TuxService service = new TuxService("SFMI_DOM1", "IZ000001S");
			TuxBuffer sndbuf = service.createStringBuffer();
			TuxBuffer rcvbuf = service.tpcall(sndbuf);

			System.out.println(rcvbuf.getString());

			ut.commit();
		} catch(Throwable e) {
			e.printStackTrace();
			System.out.println("error Occurred");
			ut.rollback();
		} finally {
			// Rolls back only if the transaction is still active after commit or rollback.
			if(ut.getStatus() == Status.STATUS_ACTIVE) {
				ut.rollback();
			}
		}
	}
}
