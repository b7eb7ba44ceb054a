/*
 * Declares the contract for a WebT connection that combines the factory, event-handler,
 * service-definition and executor roles, and adds access to XA and local transaction handling,
 * connecting, timeout settings, address and liveness queries, and teardown.
 */
package tmax.webt;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;

import tmax.webt.transaction.LocalTransactionStatusHandler;
import tmax.webt.util.Executor;
import tmax.webt.util.WebtConnectionID;

public interface WebtManagedConnection extends
		WebtConnectionFactory, WebtConnectionEventHandler, WebtServiceDefinition,
		Executor
{

	/**
	 * Callers must handle the checked XAException that can come from obtaining the XA resource.
	 */
	public XAResource getXAResource() throws XAException;

	public LocalTransactionStatusHandler getLocalTransactionHandler();

	/**
	 * Both connect overloads report failure through WebtIOException or WebtServiceException; this
	 * one also takes a long token.
	 */
	public void connect(long token) throws WebtIOException, WebtServiceException;
	public void connect() throws WebtIOException, WebtServiceException;

	public WebtConnectionID getConnectionID();

	public boolean checkAvailable();

	public boolean checkAvailable(boolean conn);

	public String getGroupName();

	/**
	 * All timeout setters take plain int values; this interface does not fix their unit.
	 */
	public void setBlockTimeout(int timeout);
	public void setTxtimeout(int tx);
	public void setTxBlocktimeout(int tx);

	public void setCheckConnectTimeout(int timeout);

	public void setSupportXA(boolean supportxa);

	public int getDefaultTimeout();
	public int getDefaultTXtimeout();
	public int getDefaultTXBlocktimeout();
	public int getDefaultCheckTimeout();

	public String getCurrentAddress();

	public int getCurrentPort();

	public long getLastAccessTime();

	public long getStartTime();
	public void setStartTime(long startTime);

	public boolean isConnectedToMain();

	public boolean isClosed();

	public boolean isDestroyed();

	public boolean isXATransacted();

	public boolean isLocalTransacted();

	public boolean isTransactionCleared();

	public boolean isSupportXA();

	public boolean isInterop();

	public void setInterop(boolean interop);

	public void cleanup();

	public void destroy();

	/**
	 * Implementations store this flag, and getWillRemove returns it.
	 */
	public void setWillRemove(boolean removeFlag);

	public boolean getWillRemove();

	public boolean checkLive();

	public int getPingFailReason();

	/**
	 * The ping failure reason is an int code that callers can both set and read.
	 */
	public void setPingFailReason(int reason);

	public void clearReadBuffer();

	public void connectToBackup();

}
