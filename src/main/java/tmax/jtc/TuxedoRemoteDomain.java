/*
 * Manages the link to one remote domain and the transactions that cross it. Main and mirror
 * addresses get timer tasks from the manager that retry socket connects until the status handler
 * accepts one; establish then opens the session and resends inbound recovery data. Outbound and
 * inbound transaction ids sit in two RemoteXidMapper stores, and the outbound store is drained by
 * rollback, completion or recovery. Negative timeouts and buffer sizes fall back to the manager's
 * values.
 */
package tmax.jtc;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.TimerTask;

import javax.transaction.xa.XAException;

import jeus.util.logging.Journal;

import tmax.jtc.io.Tux;
import tmax.jtc.io.TuxInnerConnection;
import tmax.jtc.jeus.TuxXAResource;
import tmax.jtc.remotexidmapper.RemoteXidMapper;
import tmax.webt.WebtException;
import tmax.webt.io.WebtLogger;
import tmax.webt.jeus.ExternalXid;
import tmax.webt.jeus.TuxedoXid;
import tmax.webt.util.MessageUtil;
import tmax.webt.util.WebtTimer;

public class TuxedoRemoteDomain extends TuxedoDomain {
	private TuxedoManager manager;

	private DomainStatusHandler handler;

	private RemoteXidMapper outbounds;

	private RemoteXidMapper inbounds;

	private List mirrors;

	private String backup;

	private boolean interop;

	private boolean notx;
	
	Journal logger;

	public TuxedoRemoteDomain(String domainName, int bufferSize, int tpTimeout,
			int txTimeout, int readTimeout) {
		super(domainName, bufferSize, tpTimeout, txTimeout, readTimeout);
		
		logger = WebtLogger.getLogger(domainName);
		
		// If a store cannot be created, the IOException is only logged and that field stays null.
		try {
			inbounds = new RemoteXidMapper(domainName, "in");
		} catch (IOException e) {
			logger.info("fail create inbounds file ", e);
		}
		
		try {
			outbounds = new RemoteXidMapper(domainName, "out");
		} catch (IOException e) {
			logger.info("fail create inbounds file", e);
		}

		manager = TuxedoManager.getManager();
		
		handler = new DomainStatusHandler(this);
		mirrors = new LinkedList();
	}

	public void setMainAddress(String address, int port, int interval) {
		mirrors.add(new DomainAddress(address, port, interval, true));
	}

	public void addMirrorAddress(String address, int port, int interval) {
		mirrors.add(new DomainAddress(address, port, interval));
	}

	public TuxInnerConnection getConnection() {
		try {
			// The timeout is held in seconds and passed in milliseconds, so 30 becomes 30000.
			return handler.acquireConnection(getDefaultTimeout()*1000);
		} catch (WebtException e) {
			// On failure, a set backup name is used to get a connection from that domain through
			// the manager; otherwise the exception is rethrown.
			if (backup != null) {// failover
				return manager.getDomain(backup).acquireConnection();
			}

			throw e;
		}
	}

	public int getStatus() {
		return handler.getStatus();
	}

	public TuxedoLocalDomain getLocalDomain() {
		return manager.getLocalDomain();
	}

	public String getLocalDomainName() {
		return manager.getLocalDomainName();
	}

	public int getDefaultTimeout() {
		// Only negative values defer to the manager: -1 gives the manager's value, while 0 is
		// returned as 0.
		return (tpTimeout < 0) ? manager.getTpTimeout() : tpTimeout;
	}

	public int getDefaultTxTimeout() {
		return (txTimeout < 0) ? manager.getTxTimeout() : txTimeout;
	}

	public int getDefaultReadTimeout() {
		return (readTimeout < 0) ? manager.getReadTimeout() : readTimeout;
	}

	public int getBufferSize() {
		return (bufferSize < 0) ? manager.getBufferSize() : bufferSize;
	}

	public boolean isInterop() {
		return interop;
	}

	public void setInterop(boolean interop) {
		this.interop = interop;
	}

	public void setBackupInfo(String backup) {
		this.backup = backup;
	}

	public void checkBackup() {
		// Clears a backup name the manager doesn't know, so failover never looks up a missing
		// domain.
		if (backup != null && manager.getDomain(backup) == null)
			backup = null;
	}

	public String getBackup() {
		return backup;
	}

	public void setNotx(boolean notx) {
		this.notx = notx;
	}

	public boolean isNotx() {
		return notx;
	}

	public void checkConnection(long timeout) {
		handler.acquireConnection(timeout);
	}

	public TuxInnerConnection acquireConnection() {
		return handler.acquireConnection(getDefaultTimeout()*1000);
	}

	public TuxInnerConnection acquireConnection(long timeout) {
		return handler.acquireConnection(timeout);
	}

	public void scheduleAll(boolean initial) {
		// Nothing is scheduled when handler.connecting() returns false.
		if (!handler.connecting())
			return; // already connecting

		Iterator it = mirrors.listIterator();
		while (it.hasNext()) {
			DomainAddress address = (DomainAddress) it.next();
			schedule(address, initial);
		}
	}

	public void schedule(DomainAddress address, boolean initial) {
		// The address interval is in seconds; a value of 30 gives 30000 ms.
		final long interval = address.getInterval() * 1000L;

		TimerTask connector = new TimerTask() {
			public void run() {
				// On success the task cancels itself; on any error it schedules a fresh task with
				// initial false, so retries repeat at the interval.
				try {
					logger.dev("before socket create"+address.getAddress());
					InetAddress iadr = InetAddress.getByName(address.getAddress());
					Socket socket = new Socket(iadr,address.getPort());
						connected(address, socket);
						cancel();
				} catch (Exception ioe) {
					schedule(address, false);
				}
			}
		};

		// An initial attempt or a negative interval waits 1000 ms, and mirrors wait 2000 ms more
		// than the main address. With interval 30, the main address waits 30000 ms and a mirror
		// 32000 ms; on the initial call they wait 1000 and 3000 ms.
		long timeout = (initial || interval < 0) ? 1000 : interval;
		manager.schedule(connector, address.isMainAddress() ? timeout : timeout + 2000);

		if (logger.isLoggable(WebtLogger.LEVEL_DEBUG))
			logger.debug(address + " is scheduled for " + interval + " msec");
	}

	public void closed() {
		if (handler.closed())
			scheduleAll(true);
	}

	public void connected(DomainAddress address, Socket socket) {
		// A socket for an address the handler refuses is closed and dropped.
		if (!handler.connected(address)) {
			logger.debug(MessageUtil.getText(domainName, 8507, address,
					handler.getCurrentAddress()));
			closeSocket(socket);
			return;
		}

		// Only when the handler status equals 3 and the main address connects must the outbound
		// transactions be drained before the session opens.
		if (handler.getStatus() == 3
				&& address.isMainAddress()) {
			logger.debug(MessageUtil.getText(domainName, 8508, address));
			waitTxCompletion();// ensure all the previous connection's txs are
			// completed
		}

		establish(address, socket);
	}

	/**
	 * Runs on this object's monitor, which completed() signals with notifyAll.
	 */
	private synchronized void waitTxCompletion() {
		if (logger.isLoggable(WebtLogger.LEVEL_DEBUG))
			logger.log(MessageUtil.getText(domainName, 8505, String
					.valueOf(outbounds.size())));

		rollbackAll();

		WebtTimer timer = new WebtTimer(getDefaultTxTimeout()*1000);

		// Waits at most the transaction timeout for the outbound store to empty; an interrupt only
		// leads to a recheck of the remaining time.
		while (!outbounds.isEmpty() && timer.remaining() > 0) {
			try {
				wait(timer.remaining());
			} catch (InterruptedException e) {
				
			}

			timer.elapsed();
		}

		handler.failback();
	}

	private void establish(DomainAddress address, Socket socket) {
		try {
			// The handler's connection is reused with the new socket, then marked a success.
			// Inbound recovery runs only after that, and a failure in either step marks the
			// address failed.
			TuxInnerConnection connection = handler.peekConnection();
			connection.prepareSession(socket);
			handler.success(address);

			recoverInbound();
		} catch (WebtException e) {
			handler.failed(address);
		} catch (XAException e) {
			handler.failed(address);
		}
	}

	private void recoverInbound() throws XAException {
		Iterator it = inbounds.keySetIterator();
		while (it.hasNext()) {
			TuxedoXid key = (TuxedoXid) it.next();
			ExternalXid state = inbounds.getEx(key);
			if (state == null)
				continue;

			// The state index sits in the first four bytes of the stored global transaction id.
			int stateIndex = readValue(state.getGlobalTransactionId());
			logger.info("TuxedoRemoteDomain recover inbound {"
					+ state.getFormatId() + ":" + stateIndex + "} "
					+ key.toString());
			getConnection().inboundRecoverSend(key, state.getFormatId(),
					stateIndex);
		}
	}

	private int readValue(byte[] target) {
		// Reads a big-endian int and needs at least four bytes; {0,0,1,2} gives 258.
		return (target[0] << 24) + ((target[1] & 0xFF) << 16)
				+ ((target[2] & 0xFF) << 8) + (target[3] & 0xFF);
	}

	public synchronized void registerXid(TuxedoXid jxid, ExternalXid exid)
			throws XAException {
		if (logger.isLoggable(WebtLogger.LEVEL_DEBUG))
			logger.debug(MessageUtil.getText(domainName, 8509, jxid));
		// Stored with decision 0 and state 0.
		outbounds.put(jxid, 0, 0);
	}

	public synchronized void registerXid(TuxedoXid jxid, int decision)
	throws XAException {
		if (logger.isLoggable(WebtLogger.LEVEL_DEBUG))
			logger.debug(MessageUtil.getText(domainName, 8509, jxid));
		outbounds.put(jxid, decision, 0);
	}
	
	public synchronized void completed(TuxedoXid jxid) {
		if (logger.isLoggable(WebtLogger.LEVEL_DEBUG))
			logger.debug(MessageUtil.getText(domainName, 8510, jxid));
		outbounds.remove(jxid);
		// Wakes waitTxCompletion so it can recheck whether the store is empty.
		notifyAll();
	}

	private void closeSocket(Socket socket) {
		try {
			socket.close();
		} catch (IOException e) {
		
		}
	}

	/**
	 * Unlike shutdown(), this leaves outbound transactions untouched.
	 */
	public void shutdowned() {
		handler.shutdown();
	}

	public synchronized void shutdown() {
		rollbackAll();
		handler.shutdown();
	}

	private void rollbackAll() {
		logger.log(MessageUtil.getText(domainName, 8503));

		TuxXAResource resource = new TuxXAResource(this);

		TuxedoXid jxid;
		Iterator it = outbounds.keySetIterator();
		while (it.hasNext()) {
			jxid = (TuxedoXid) it.next();
			logger.log(MessageUtil.getText(domainName, 8500, jxid.toString()));
			try {
				resource.rollback(jxid);
				logger.log(MessageUtil.getText(domainName, 8502));
				// Only a successful rollback removes the id; failed ones stay stored for later
				// recovery.
				it.remove();
			} catch (XAException e) {
				logger.log(MessageUtil.getText(domainName, 8501, jxid
						.toString()));
			}

			logger.log(MessageUtil.getText(domainName, 8504, jxid.toString()));
		}
	}

	public void setManager(TuxedoManager manager) {
		this.manager = manager;
	}

	public void outboundComplete(int opcode, TuxedoXid jxid) {
		TuxedoXid tx = outbounds.remove(jxid);

		// Ids absent from this domain's store are handed to the manager with the opcode.
		if (tx == null) {// heuristic
			manager.outboundComplete(jxid, opcode);
			return;
		}

		switch (opcode) {
		default:
			break;
		}
	}

	public boolean outboundRecover(TuxedoXid jxid) {
		// The manager gets the first chance; only ids still held here start a recovery thread.
		if (manager.outboundRecover(this, jxid))
			return true;

		if (outbounds.containsKey(jxid)) {
			recover(jxid);
			return true;
		}

		return false;
	}

	public void recover(TuxedoXid jxid) {
		new RecoveryThread(this, jxid, this).start();
	}

	private static class RecoveryThread extends Thread {
		private TuxedoXid jxid;

		private TuxedoRemoteDomain remote;

		private TuxXAResource resource;

		final TuxedoRemoteDomain owner;

		public RecoveryThread(final TuxedoRemoteDomain domain, TuxedoXid jxid,
				TuxedoRemoteDomain remote) {
			this.owner = domain;
			this.jxid = jxid;
			this.remote = remote;
			this.resource = new TuxXAResource(this.remote);
		}

		public void run() {
			try {
				// A TPCOMMIT decision commits with false as the second argument; every other
				// decision rolls back. Any Throwable is only logged through the owner's logger.
				switch (jxid.getDecision()) {
				case Tux.TPCOMMIT:
					resource.commit(jxid, false);
					break;
				default: // rollback, unknown
					resource.rollback(jxid);
					break;
				}
			} catch (Throwable t) {
				owner.logger.log("failed to copmlete transaction " + jxid, t);
			}
		}
	}

	public boolean checkActiveInboundJxid(TuxedoXid jxid) {
		logger.dev("check Active inbounds " + jxid.toString());
		return inbounds.containsKey(jxid);
	}

	public boolean checkActiveOutboundJxid(TuxedoXid jxid) {
		return outbounds.containsKey(jxid);
	}

	public TuxedoXid[] getActiveOutboundJxids() {
		// Returns a snapshot array, so later store changes don't affect it.
		return (TuxedoXid[]) outbounds.keySet()
				.toArray(new TuxedoXid[0]);
	}

	public void inboundXidAdd(TuxedoXid xid,int xaResult, int state) throws XAException {
		logger.dev("inbounds add " + xid.toString() + ", xaResult : " +xaResult + ", state : " + state);
		inbounds.put(xid, xaResult, state);
	}

	public void inboundXidRemove(TuxedoXid xid) {
		logger.dev("inbounds remove " + xid.toString());
		inbounds.remove(xid);
	}

	public int inboundXidGet(TuxedoXid xid) {
		return inbounds.get(xid);
	}

	public String getName() {
		// Joins the domain name and the handler's current address with a colon.
		return domainName + ":" + handler.getCurrentAddress();
	}

	public int hashCode() {
		// Equality and hashing use only the domain name, so two instances with the same name match
		// whatever address they hold.
		return domainName.hashCode();
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof TuxedoRemoteDomain))
			return false;

		TuxedoRemoteDomain another = (TuxedoRemoteDomain) obj;

		return domainName.equals(another.domainName);
	}

	public int getDescision(TuxedoXid xid) {
		return outbounds.get(xid);
	}

}
