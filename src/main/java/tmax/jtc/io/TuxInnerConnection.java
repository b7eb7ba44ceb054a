/*
 * Runs one session with a remote domain over a socket. prepareSession starts a daemon reader
 * thread on a TuxTransceiver and performs the TPSTART handshake; tpacall, tpgetrply, the XA
 * methods, inboundRecoverSend and shutdown all use that same transceiver, so prepareSession must
 * succeed first. Every outgoing header built from getSequenceNumber draws on one shared counter.
 * tpacall enlists the call in the caller's current transaction when there is one, and unexpected
 * replies or XA results are turned into service or XA exceptions.
 */
package tmax.jtc.io;

import java.io.IOException;
import java.net.Socket;

import javax.transaction.Transaction;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;

import jeus.util.logging.Journal;

import tmax.jtc.TuxServiceException;
import tmax.jtc.TuxServiceFailException;
import tmax.jtc.TuxedoManager;
import tmax.jtc.TuxedoRemoteDomain;
import tmax.jtc.jeus.TuxXAResource;
import tmax.jtmax.engine.JTmaxXATerminator;
import tmax.webt.WebtAttribute;
import tmax.webt.WebtException;
import tmax.webt.WebtField;
import tmax.webt.WebtIOException;
import tmax.webt.WebtServiceException;
import tmax.webt.io.WebtLogger;
import tmax.webt.jeus.TransactionManager;
import tmax.webt.jeus.TuxedoXid;
import tmax.webt.util.MessageUtil;
import tmax.webt.util.WebtProperties;


public class TuxInnerConnection {
	/**
	 * Values getTpcallTimeout returns in place of a millisecond timeout for the blocking and
	 * non-blocking flag cases.
	 */
	public static final int BLOCK_TIMEOUT = 0;
	public static int NOBLOCK_TIMEOUT = -1;
	
	private TuxedoRemoteDomain domain;
	private String domainName;
	private TuxTransceiver transceiver;
	
	/**
	 * Seconds; a negative value means the domain default, resolved by getTPtimeout and
	 * getTXtimeout.
	 */
	private int txTimeout = -1;
	private int tpTimeout = -1;
	private int sequenceNumber;
	
	private Journal logger;
	
	public TuxInnerConnection(TuxedoRemoteDomain domain) {
		this.domain = domain;
		domainName = domain.getDomainName();
		logger = WebtLogger.getLogger(domainName);
	}

	/**
	 * Returns null, so the call goes out without a transaction, when the domain is marked notx or
	 * no transaction is bound; otherwise a new TuxXAResource is enlisted and its xid is returned.
	 * Any failure during enlistment becomes a WebtServiceException.
	 */
	private synchronized TuxedoXid checkTransaction() throws WebtServiceException {
		if(domain.isNotx()) {
			logger.debug("transaction is not supported for domain " + domain.getDomainName());
			return null;
		}
		
		try {
			Transaction transaction = TransactionManager.getTransaction();
			if (transaction == null) return null;
			
			logger.debug("connection enlisted to transaction " + transaction);
			TuxXAResource resource = new TuxXAResource(domain);
			XAResource wrapper = TransactionManager.getResourceWrapper(resource);
			transaction.enlistResource(wrapper);
			return resource.getEnlistedXid();
		} catch (Throwable e) {
			logger.log("failed to enlist connection to transaction", e);
			throw new WebtServiceException("System Exception occurred during xaResource enlisting");
		}
	}
	
	/**
	 * On an I/O error the socket is closed and the error is reported as WebtIOException code 28;
	 * the handshake runs only after the transceiver exists.
	 */
	public void prepareSession(Socket socket) throws WebtException {
		try {
			startTransceiver(socket);

		} catch (IOException e) {
			try {
				socket.close();
			} catch (IOException dummy) {}
			throw new WebtIOException(28, e.toString());
		}

		establish();
	}

	private void startTransceiver(Socket socket) throws IOException {
		transceiver = new TuxTransceiver(domain, socket);
		
		// Daemon thread named after the domain, so an open session does not keep the JVM alive.
		Thread reader = new Thread(transceiver, domain.getName());		
		reader.setDaemon(true);
		reader.start();
	}
	
	private void establish() throws WebtException {
		// Control buffer: type -1 leaves the buffer type empty, and setTxInfo with a null xid
		// marks it non-transactional.
		TuxBuffer startBuffer = new TuxControlBuffer(14);
		TuxHeader txHeader = startBuffer.getHeader();
		txHeader.setMessageType(Tux.TPSTART);
		txHeader.setSequenceNumber(getSequenceNumber());
		txHeader.setDomain(domain.getLocalDomainName());
		txHeader.setTxInfo(null, 0, null);
		txHeader.setBufferType(-1);
		txHeader.setSvciFlags(0);
		
		TuxCallDescripter cd = transceiver.send(startBuffer);
		
		// getTPtimeout is in seconds and recv takes milliseconds, so 60 becomes 60000.
		TuxBuffer rcvbuf = transceiver.recv(cd, getTPtimeout() * 1000);
		TuxHeader header = rcvbuf.getHeader();
		
		// Any reply other than TPSTART_RPLY closes the transceiver and fails the session.
		if(header.getMessageType() != Tux.TPSTART_RPLY) {
			if(logger.isLoggable(WebtLogger.LEVEL_DEBUG))
				logger.debug("out : " + header.toString());
				
			logger.log(MessageUtil.getText(domainName, 1080));
			transceiver.cleanup();
			throw new WebtIOException(28, MessageUtil.getText(domainName, 1080));
		}

		logger.log(MessageUtil.getText(domainName, 1081));
	}
	
	/**
	 * Pre-increment under the lock, so numbers start at 1 and concurrent callers never get the
	 * same value.
	 */
	public synchronized int getSequenceNumber() {
		return ++sequenceNumber;
	}

	public TuxCallDescripter tpacall(TuxBuffer txBuffer, String serviceName, int flag) 
			throws WebtIOException, WebtServiceException {

		TuxHeader txHeader = txBuffer.getHeader();
		// Opcode first: setSvciName rejects anything but TPCALL or TPCONNECT, and the string
		// encoding follows the opcode.
		txHeader.setMessageType(Tux.TPCALL);

		txHeader.setSvciName(serviceName);
		txHeader.setSequenceNumber(getSequenceNumber());
		txHeader.setDomain(domain.getLocalDomainName());

		txHeader.setSvciFlags(flag);

		// TPNOTRAN in the flags skips enlistment even inside a transaction.
		TuxedoXid jxid = (flag & WebtAttribute.TPNOTRAN) != 0 ? null : checkTransaction();
		if(jxid == null) txHeader.setTxInfo(null, 0, null);
		else {
			txHeader.setTxInfo(jxid, getTXtimeout(), domain.getLocalDomainName());
			
			// Writes the xid text into the first field, which requires the buffer to be a
			// TuxFieldBuffer.
			if(WebtProperties.JTC_TEST_XID) {
				((WebtField)((TuxFieldBuffer)txBuffer).getFields().get(0)).replace(
						jxid.toString(), 0);
			}
		}

		return transceiver.send(txBuffer);
	}

	public TuxBuffer tpgetrply(TuxCallDescripter cd, 
			int flag, long timeout) throws WebtException {
		
		// A nonpositive timeout is derived from the flags; for flag 0 and a 30-second TP timeout
		// that is 30000 ms.
		if(timeout <= 0) timeout = getTpcallTimeout(flag);
		
		TuxBuffer rxBuffer = transceiver.recv(cd, timeout);
		TuxHeader rxHeader = rxBuffer.getHeader();

		if(rxHeader.getMessageType() != Tux.TPSUCCESS) {
			int diag = rxHeader.getDiagCode();
			int urcode = rxHeader.getReturnCode();

			logger.dev(rxHeader.toString());
			logger.log(MessageUtil.getText(domainName, 1017,
					WebtException.getTPErrorMessage(diag), String.valueOf(urcode)));
			
			// Diagnostic 11 gets the TuxServiceFailException subclass and every other diagnostic a
			// plain TuxServiceException; both carry the user return code and the reply buffer.
			if(diag == 11) {
				TuxServiceException we = new TuxServiceFailException(
						MessageUtil.getText(domainName, 1017), rxBuffer);
				we.setUrcode(urcode);
				throw we;
			}
			
			TuxServiceException we = new TuxServiceException(
					diag, MessageUtil.getText(domainName, 1017), rxBuffer);
			we.setUrcode(urcode);
			throw we;
		}
		return rxBuffer;
	}

	/**
	 * Sends without waiting; pair it with recvXAResult on the returned descriptor. I/O failures
	 * map to XAER_RMFAIL and other Webt errors to XAER_INVAL.
	 */
	public TuxCallDescripter sendXAProtocol(TuxedoXid jxid, int opcode) 
			throws XAException {
		TuxBuffer txBuf = new TuxControlBuffer(-1);
		TuxHeader txHeader = txBuf.getHeader();
	
		try {
            txHeader.setMessageType(opcode);
            txHeader.setDomain(domain.getLocalDomainName());
			txHeader.setTxInfo(jxid, domain.getDefaultTxTimeout(), domain.getLocalDomainName());
			txHeader.setSequenceNumber(getSequenceNumber());
			
			return transceiver.send(txBuf);
		} catch(WebtIOException ioe) {
			logger.log(MessageUtil.getText(domainName, 1082, String.valueOf(opcode)), ioe);
			throw new XAException(XAException.XAER_RMFAIL);
		} catch(WebtException e) {
			logger.log(MessageUtil.getText(domainName, 1082, String.valueOf(opcode)));
			throw new XAException(XAException.XAER_INVAL);			
		}
	}
	
	/**
	 * Waits the domain's default transaction timeout in milliseconds. A TPFAIL reply maps to
	 * XAER_RMFAIL and any other unexpected opcode to XAER_PROTO.
	 */
	public void recvXAResult(TuxCallDescripter cd, int expected) throws XAException {
		TuxBuffer rcvbuf = transceiver.recv(cd, domain.getDefaultTxTimeout() * 1000);
		TuxHeader header = rcvbuf.getHeader();
		int result = header.getMessageType();
		if(result != expected) {
			logger.log(MessageUtil.getText(domainName, 1083, String.valueOf(expected), String.valueOf(result)));
			if(result == Tux.TPFAIL) throw new XAException(XAException.XAER_RMFAIL);
			else throw new XAException(XAException.XAER_PROTO);
		}
	}

	public void setTPtimeout(int sec) {
		this.tpTimeout = sec;
	}
	
	public void setTXtimeout(int sec) {
		this.txTimeout = sec;
	}
	
	/**
	 * With tpTimeout -1 and a domain default of 60, this returns 60.
	 */
	public int getTPtimeout() {
		return tpTimeout < 0 ? domain.getDefaultTimeout() : tpTimeout;
	}

	public int getTXtimeout() {
		return txTimeout < 0 ? domain.getDefaultTxTimeout() : txTimeout;
	}

	// flags 0x20 and 0x200 block without limit, flag 0x1 does not block
	private long getTpcallTimeout(int flag) {
		if((flag & 0x20) == 0x20) return BLOCK_TIMEOUT;
		if((flag & 0x200) == 0x200) return BLOCK_TIMEOUT;
		if((flag & 0x1) == 0x1) return NOBLOCK_TIMEOUT;
		return getTPtimeout() * 1000;
	}

	public void shutdown() {
		transceiver.cleanup();
	}

	/**
	 * For a rollback, the local branch is rolled back first; XA_OK and XAER_NOTA both let the
	 * notice go out, and any other result is thrown so recovery can be retried. The notice carries
	 * sequence number 0 and NOREPLY in the info word and goes out through sendOnly.
	 */
	public void inboundRecoverSend(TuxedoXid key, int result, int stateIndex) throws XAException {
		
		if(stateIndex == Tux.TPROLLBACK) {
			
			JTmaxXATerminator xaResource = new JTmaxXATerminator(domainName);
			int xaResult = xaResource.xaRollback(key);

			if(xaResult != XAResource.XA_OK && xaResult != XAException.XAER_NOTA) {
				logger.info("fail inbound recover. retry");
				throw new XAException(xaResult);
			}
		}
		
		TuxBuffer buffer = new TuxControlBuffer(stateIndex, result);
		buffer.getHeader().setDomain(this.domainName);
		buffer.getHeader().setSequenceNumber(0);
		buffer.getHeader().setTxInfo(key, this.txTimeout, TuxedoManager.getManager().getLocalDomainName());
		buffer.getHeader().setInfo(TuxHeader.NOREPLY);
		
		transceiver.sendOnly(buffer);
	}
}
