package tmax.webt.jeus;

import javax.transaction.xa.XAResource;

import tmax.webt.WebtConnectionEventListener;
import tmax.webt.WebtException;
import tmax.webt.WebtIOException;
import tmax.webt.WebtManagedConnection;
import tmax.webt.WebtXAProtocolFailover;
import tmax.webt.io.WebtInnerConnection;
import tmax.webt.util.MessageUtil;
import tmax.webt.util.WebtConnectionID;

/**
 * This class is WebtConnection object acquired from the WebtXADataSource.
 * Users do not need to handle this class.
 */
public class WebtXAConnection extends WebtInnerConnection {
	private WebtXAProtocolFailover	listener;
	private WebtXAResource			resource;

	public WebtXAConnection(WebtConnectionID connectionID, String addr, int port, String backupAddr, int backupPort, int conntimeout) {
		super(connectionID, addr, port, backupAddr, backupPort, conntimeout);
	}

	public WebtXAConnection(String addr, int port, String backupAddr, int backupPort, int conntimeout) {
		super(addr, port, backupAddr, backupPort, conntimeout);
	}

	public WebtXAConnection(String host, int port) {
		super(host, port, null, 0, -1);
	}

	/**
	 * Indicates whether this is transacted now at XA resource.
	 * 
	 * @return	XA transaction is in progress.
	 */
	public synchronized boolean isXATransacted() {
		if (resource != null && resource.isTransacted()) return true;
		return false;
	}

	/**
	 * Return the XAResource object related to this connection.
	 * 
	 * @return	XAResource object related to this connection.
	 */
	public synchronized XAResource getXAResource() {
		if (resource == null) {
			resource = new WebtXAResource(this);
		}
		return resource;
	}

	// keeps the listener as failover handler only when it supports XA protocol failover
	public synchronized void setEventListener(WebtConnectionEventListener listener) {
		super.setEventListener(listener);
		this.listener = (listener instanceof WebtXAProtocolFailover) ? (WebtXAProtocolFailover) listener : null;
	}

	/**
	 * Notifies this object that the XA protocol failed for the current request.
	 * If supplied listener implements WebtXAProtocolFailover interface then listener
	 * creates new WebtManagedConnection object and returns it.
	 * Otherwise, or if the listener fails, a WebtIOException is thrown.
	 */
	public synchronized WebtManagedConnection xaProtocolFailed() throws WebtException {
		logger.log(MessageUtil.getText(connectionID, 8107));
		if (listener != null) {
			try {
				return listener.xaProtocolFailed();
			}
			catch (Throwable e) {
			}
		}
		throw new WebtIOException(24, MessageUtil.getText(connectionID, 8108));
	}
}
