/*
 * Base class for a managed connection that keeps the main, backup and current server addresses,
 * login details, timeouts and the header magic it will use. initialize must run before use: it
 * fixes the connect timeout, both addresses and the counter that getGID needs to build a GID.
 * Timeout getters fall back to defaults when a value is zero or less. Events go to a replaceable
 * listener. Once the listener is removed, close and error events destroy the connection directly
 * and tasks go to a shared executor. Identity, hashing and equality all follow the connection ID.
 */
package tmax.webt.io;

import java.net.UnknownHostException;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;

import jeus.util.logging.Journal;
import jeus.util.trace.GID;

import tmax.webt.WebtConnection;
import tmax.webt.WebtConnectionEventListener;
import tmax.webt.WebtConnectionFactory;
import tmax.webt.WebtException;
import tmax.webt.WebtIOException;
import tmax.webt.WebtManagedConnection;
import tmax.webt.transaction.LocalTransactionStatusHandler;
import tmax.webt.util.DefaultExecutor;
import tmax.webt.util.MessageUtil;
import tmax.webt.util.SynchronizedInt;
import tmax.webt.util.TmaxAddress;
import tmax.webt.util.WebtConnectionID;
import tmax.webt.util.WebtProperties;

public abstract class WebtInnerConnectionBean implements WebtManagedConnection {
	private WebtConnectionEventListener listener = new WebtDefaultEventListener();

	protected WebtConnectionFactory factory;

	protected final Journal logger;

	protected final WebtConnectionID connectionID;
	protected final LocalTransactionStatusHandler handler;

	protected boolean destroyed;

	protected boolean mainConnected;

	protected TmaxAddress main;
	protected TmaxAddress backup;
	protected TmaxAddress current;

	protected boolean encryption;
	protected boolean check;

	/**
	 * Header magic chosen by the configured index into MAGIC_NUMBERS. setMagicType changes it with
	 * the same kind of index, and getGID builds a GID only under the V4 magic.
	 */
	protected int magic = WebtHeader.MAGIC_NUMBERS[WebtProperties.HEADER_TYPE];


	protected String domainname;
	protected String domainpwd;
	protected String username;
	protected String userpwd;
	
	protected int sysTPtimeout;
	protected int sysTXtimeout;
	protected int connectTimeout;
	protected int txBlockTimeout;
	/**
	 * -1 means unset, and getDefaultCheckTimeout then returns 20.
	 */
	protected int checkConnectTimeout = -1;

	protected long startTime;
	protected long lastAccessTime;

	protected boolean supportXA;
	/**
	 * Both start at -1, and createGID returns null while either is negative.
	 */
	protected int xidNclhno = -1;
	protected int txclii = -1;

	// GID
	private SynchronizedInt glono;
	private boolean interop;
	
	public WebtInnerConnectionBean() {
		connectionID = new WebtConnectionID();
		handler = new LocalTransactionStatusHandler(connectionID);

		logger = WebtLogger.getLogger(connectionID.getGroupName());
	}

	public WebtInnerConnectionBean(WebtConnectionID connectionID) {
		this.connectionID = connectionID;
		handler = new LocalTransactionStatusHandler(connectionID);

		logger = WebtLogger.getLogger(connectionID.getGroupName());
	}

	protected void initialize(int conntimeout,
			String hostAddr, int hostPort, String backupAddr, int backupPrt) {

		// A timeout of zero or less falls back to the default.
		connectTimeout = conntimeout <= 0 ? WebtProperties.DEFAULT_CONNECTION_TIMEOUT : conntimeout;
		main = new TmaxAddress(hostAddr, hostPort);
		backup = new TmaxAddress(backupAddr, backupPrt);
		// createGID calls increment on this counter, so getGID must not reach createGID before
		// initialize has run.
		glono = new SynchronizedInt(0, 1, 2047);

		lastAccessTime = System.currentTimeMillis();
	}

	public void setSecurityInformation(String username, String userpwd,
			String domainname, String domainpwd) {
		this.setSecurityInformation(false, username, userpwd, domainname, domainpwd);
	}

	public void setSecurityInformation(boolean encryption,
			String username, String userpwd,
			String domainname, String domainpwd) {
		this.username = username;
		this.userpwd = userpwd;
		this.domainname = domainname;
		this.domainpwd = domainpwd;
		this.encryption = encryption;
	}

	public void setConnectionFactory(WebtConnectionFactory factory) {
		this.factory = factory;
	}

	/**
	 * This base never offers an XA resource and always throws.
	 */
	public XAResource getXAResource() throws XAException {
		throw new XAException(MessageUtil.getText(connectionID, 9005));
	}

	public LocalTransactionStatusHandler getLocalTransactionHandler() {
		return handler;
	}

	/**
	 * current is not assigned in this class; these methods read whatever address a subclass has
	 * set on it.
	 */
	public byte[] getCurrentIPAddress() throws UnknownHostException {
		return current.getIPAddress();
	}

	public String getCurrentAddress() {
		return current.getHostAddress();
	}

	public int getCurrentPort() {
		return current.getHostPort();
	}

	public String getAddress() {
		return main.getHostAddress();
	}

	public String getBackupAddress() {
		return backup.getHostAddress();
	}

	public int getPort() {
		return main.getHostPort();
	}

	public int getBackupPort() {
		return backup.getHostPort();
	}

	public String getUserName() {
		return username;
	}

	public String getDomainName() {
		return domainname;
	}

	public String getGroupName() {
		return connectionID.getGroupName();
	}

	public WebtConnectionID getConnectionID() {
		return connectionID;
	}
	
	public long getLastAccessTime() {
		return lastAccessTime;
	}

	public void setBlockTimeout(int timeout) {
		sysTPtimeout = timeout;
	}
	
	public void setTxtimeout(int timeout) {
		sysTXtimeout = timeout;
	}

	public void setTxBlocktimeout(int timeout) {
		txBlockTimeout = timeout;
	}

	public void setSupportXA(boolean supportXA) {
		this.supportXA = supportXA;
	}

	public void setCheckConnectTimeout(int timeout) {
		checkConnectTimeout = timeout;
	}

	public int getDefaultTimeout() {
		return sysTPtimeout > 0 ? sysTPtimeout : WebtProperties.DEFAULT_TP_TIMEOUT;
	}

	public int getDefaultTXtimeout() {
		return sysTXtimeout > 0 ? sysTXtimeout : WebtProperties.DEFAULT_TX_TIMEOUT;
	}

	public int getDefaultTXBlocktimeout() {
		return txBlockTimeout > 0 ? txBlockTimeout
				: WebtProperties.DEFAULT_TXBLOCK_TIMEOUT;
	}

	/**
	 * Unlike the other timeout getters, this one falls back to a fixed 20 rather than a property.
	 */
	public int getDefaultCheckTimeout() {
		return checkConnectTimeout > 0 ? checkConnectTimeout
				: 20;
	}

	/**
	 * Reading the start time also counts as an access and refreshes lastAccessTime.
	 */
	public synchronized long getStartTime() {
		lastAccessTime = System.currentTimeMillis();
		return startTime;
	}

	public synchronized void setStartTime(long startTime) {
		this.startTime = startTime;
		this.lastAccessTime = startTime;
	}

	public boolean isXATransacted() {
		return false;
	}

	public boolean isLocalTransacted() {
		return handler.isTransacted();
	}

	/**
	 * True only when the connection is not closed and mainConnected is set.
	 */
	public boolean isConnectedToMain() {
		if (isClosed() || !mainConnected) {
			return false;
		} else {
			return true;
		}
	}

	public boolean isTransactionCleared() {
		return handler.isCleared();
	}

	public boolean isSupportXA() {
		return supportXA;
	}

	public boolean isInterop() {
		return interop;
	}
	
	public void setInterop(boolean interop) {
		this.interop = interop;
	}

	public void setCheckConnection(boolean check){
		this.check = check;
	}

	/**
	 * type must be 0 to 3, as getHeaderTypeIndex returns; any other value throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public void setMagicType(int type){
		this.magic = WebtHeader.MAGIC_NUMBERS[type];
	}

	/**
	 * Returns null unless the magic is V4 and the system property tmaxapmgid is "true". An
	 * existing current GID is reused before a new one is built.
	 */
	protected GID getGID() {
		if (magic != WebtHeader.EXTENDED_MAGIC_NUMBER_V4) {
			return null;
		}
		if (!Boolean.getBoolean("tmaxapmgid")) {
			return null;
		}
		GID gid = GID.getCurrentGID();
		if(gid != null )
			return gid;
		return createGID();
	}
	private GID createGID() {
		if (xidNclhno >= 0 && txclii>= 0) {
			int gid1 = xidNclhno;
			// Packs the low 13 bits of txclii into bits 19 to 31, 11 bits of the counter into bits
			// 8 to 18, and 1 into the low byte. txclii 5 with an increment result of 3 gives 5<<19
			// + 3<<8 + 1 = 2621440 + 768 + 1 = 2622209.
			int gid2 = ((txclii & 0x1fff) << 19) + ((glono.increment() & 0x07ff) << 8) + 1;
			return new GID(new int[]{gid1,gid2},0);
		}
		return null;
	}


	public synchronized void setEventListener(WebtConnectionEventListener listener) {
		this.listener = listener;
	}

	public synchronized void removeEventListener() {
		listener = null;
	}

	/**
	 * With no listener, the task runs on the shared DefaultExecutor.
	 */
	public synchronized void execute(Runnable runnable) {
	    if (listener == null) {
	        DefaultExecutor.executeThis(runnable);
	        return;
	    }
	    listener.execute(runnable);
	}

	/**
	 * With no listener the connection destroys itself; otherwise the listener decides. Any
	 * Throwable the listener raises is caught and dropped, so the caller carries on.
	 */
	public synchronized void connectionClosed(WebtConnection connection) {
		if (listener == null) {
			destroy();
			return;
		}

		try {
			listener.connectionClosed(this);
		} catch (Throwable throwable) {
		}
	}

	public synchronized void connectionErrorOccurred(WebtConnection connection, WebtIOException ioe) {
		if (listener == null) {
			destroy();
			return;
		}

		try {
			listener.connectionErrorOccurred(this, ioe);
		} catch (Throwable throwable) {
		}
	}

	/**
	 * Always fails, with code 24 and message 8106.
	 */
	public synchronized WebtManagedConnection xaProtocolFailed() throws WebtException {
		throw new WebtIOException(24, MessageUtil.getText(connectionID, 8106));
	}

	public int hashCode() {
		return connectionID.hashCode();
	}

	/**
	 * Equal to any managed connection with an equal connection ID, whatever its class; hashCode
	 * follows the same ID.
	 */
	public boolean equals(Object obj) {
		if (obj instanceof WebtManagedConnection == false) {
			return false;
		}

		WebtManagedConnection another = (WebtManagedConnection) obj;
		return connectionID.equals(another.getConnectionID());
	}

	/**
	 * Prints MC, then the ID, then the current address, or not-connected while current is null.
	 */
	public String toString() {
		return new StringBuffer().append("MC").append(connectionID).append("[").append(current == null ? "not-connected" : current.toString()).append("]").toString();
	}
}
