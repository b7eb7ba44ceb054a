/*
 * Opens and names managed connections for one shared connection group, with all connection
 * settings held in a WebtXADataSource. Each create method logs a debug message, takes a new
 * connection ID from the group's counter, and passes it to the data source to open a plain, backup
 * or XA connection. The setters only forward configuration to the data source.
 * setTimeoutInformation is the exception: it also keeps the inherited timeout equal to the connect
 * timeout. Subclasses reach the protected create methods to fill their pools.
 */
package tmax.webt.io;

import javax.naming.Reference;

import jeus.util.logging.Journal;

import tmax.webt.WebtIOException;
import tmax.webt.WebtManagedConnection;
import tmax.webt.WebtServiceException;
import tmax.webt.jeus.WebtXAConnection;
import tmax.webt.jeus.WebtXADataSource;
import tmax.webt.util.MessageUtil;
import tmax.webt.util.SynchronizedInt;
import tmax.webt.util.WebtConnectionID;

public abstract class CommonSharedConnectionGroup extends
		AbstractWebtConnectionGroup {

	/**
	 * The counter starts from WebtIdGenerator.createGroupID() once per group, and each new
	 * connection takes its next value.
	 */
	protected final SynchronizedInt currentID;
	protected final WebtXADataSource datasource;
	protected final Journal logger;

	/**
	 * This constructor builds its own data source. Unlike the other constructor it leaves the
	 * inherited timeout as the base class set it until setTimeoutInformation is called.
	 */
	public CommonSharedConnectionGroup(String groupname, String hostAddr,
			int hostPort, String backupAddr, int backupPort) {
		super("shared", groupname);

		this.datasource = new WebtXADataSource(groupname, hostAddr, hostPort,
				backupAddr, backupPort);
		this.currentID = new SynchronizedInt(WebtIdGenerator.createGroupID());
		this.logger = WebtLogger.getLogger(groupname);
	}

	/**
	 * Copies the data source's connect timeout into the inherited timeout so both agree from the
	 * start.
	 */
	public CommonSharedConnectionGroup(String groupname, WebtXADataSource datasource) {
		super("shared", groupname);

		this.datasource = datasource;
		this.currentID = new SynchronizedInt(WebtIdGenerator.createGroupID());
		setTimeout(this.datasource.getConnectTimeout());
		this.logger = WebtLogger.getLogger(groupname);
	}

	public WebtXADataSource getDataSource() {
		return datasource;
	}

	public void setSecurityInformation(String userName, String userPasswd,
			String domainName, String domainPasswd) {
		setSecurityInformation(false, userName, userPasswd, domainName,
				domainPasswd);
	}

	public void setSecurityInformation(boolean encryption, String userName,
			String userPasswd, String domainName, String domainPasswd) {
		datasource.setSecurityInformation(encryption, userName, userPasswd,
				domainName, domainPasswd);
	}

	/**
	 * Besides forwarding all four values, stores connTimeout in the inherited timeout so the group
	 * and data source stay in step.
	 */
	public void setTimeoutInformation(int connTimeout, int tpTimeout,
			int txTimeout, int txBlockTimeout) {
		datasource.setTimeoutInformation(connTimeout, tpTimeout, txTimeout,
				txBlockTimeout);
		timeout = connTimeout;
	}

	public void setEventInformation(boolean enableEvent, int flag,
			String handlerName) {
		datasource.setEventInformation(enableEvent, flag, handlerName);
	}

	public void setSupportXA(boolean supportXA) {
		datasource.setSupportXA(supportXA);
	}

	public void setCheckConnection(boolean check) {
		datasource.setCheckConnection(check);
	}

	public void setHeaderType(String type) {
		datasource.setHeaderType(type);
	}

	/**
	 * The message code is picked by the data source's XA flag. Exceptions from the data source
	 * reach the caller unchanged.
	 */
	protected final WebtManagedConnection createManagedConnection()
			throws WebtIOException, WebtServiceException {

		if (logger.isLoggable(WebtLogger.LEVEL_DEBUG)) {
			logger.debug(MessageUtil.getText(groupName2,
					(datasource.isSupportXA()) ? 2002 : 2000));
		}

		WebtConnectionID connectionID = createConnectionID();
		return datasource.createManagedConnection(connectionID);
	}

	/**
	 * Uses the same counter as the primary path, so primary and backup connections share one ID
	 * sequence.
	 */
	protected final WebtManagedConnection createManagedConnectionToBackup()
			throws WebtIOException, WebtServiceException {
		if (logger.isLoggable(WebtLogger.LEVEL_DEBUG)) {
			logger.debug(MessageUtil.getText(groupName2,
					(datasource.isSupportXA()) ? 2002 : 2000));
		}
		
		WebtConnectionID connectionID = createConnectionID();
		return datasource.createManagedConnectionToBackup(connectionID);
	}
	protected final WebtManagedConnection createManagedConnection(long timeout)
			throws WebtIOException, WebtServiceException {

		if (logger.isLoggable(WebtLogger.LEVEL_DEBUG)) {
			logger.debug(MessageUtil.getText(groupName2,
					(datasource.isSupportXA()) ? 2003 : 2001, String
							.valueOf(timeout)));
		}

		WebtConnectionID connectionID = createConnectionID();
		return datasource.createManagedConnection(connectionID, timeout);
	}

	protected final WebtXAConnection createManagedXAConnection()
			throws WebtIOException, WebtServiceException {

		if (logger.isLoggable(WebtLogger.LEVEL_DEBUG)) {
			logger.debug(MessageUtil.getText(groupName2, 2002));
		}

		WebtConnectionID connectionID = createConnectionID();
		return (datasource.createXAConnection(connectionID));
	}

	protected final WebtXAConnection createManagedXAConnection(long timeout)
			throws WebtIOException, WebtServiceException {

		if (logger.isLoggable(WebtLogger.LEVEL_DEBUG)) {
			logger.debug(MessageUtil.getText(groupName2, 2003, String
					.valueOf(timeout)));
		}

		WebtConnectionID connectionID = createConnectionID();
		return (datasource.createXAConnection(connectionID, timeout));
	}

	/**
	 * Every create method calls this before contacting the data source, so each attempt uses up
	 * one counter value even when the connection then fails.
	 */
	private WebtConnectionID createConnectionID() {
		return new WebtConnectionID(groupName, currentID.increment());
	}

	public Reference getDataSourceReference() {
		return datasource.getReference();
	}

	public String toString() {
		return datasource.toString();
	}
}
