package tmax.webt;

import javax.naming.Reference;

import jeus.util.logging.Journal;

import tmax.webt.io.WebtIdGenerator;
import tmax.webt.io.WebtLogger;
import tmax.webt.jeus.WebtXAConnection;
import tmax.webt.jeus.WebtXADataSource;
import tmax.webt.util.MessageUtil;
import tmax.webt.util.SynchronizedInt;
import tmax.webt.util.WebtConnectionID;

/**
 * Provides shared connection group implementation for the server-to-server connection. It's
 * the bridge between the application layer and socket layer.
 * 
 */
public abstract class CommonSharedConnectionGroup extends
		AbstractWebtConnectionGroup{
	/**
	 * Per-group counter for connection IDs. It is shared by the plain and the XA creation paths.
	 */
	protected final SynchronizedInt currentID;
	protected final WebtXADataSource datasource;
	protected final Journal logger;
	
	/**
	 * Creates a <code>CommonSharedConnectionGroup</code>.
	 * 
	 * @param groupname
	 *            connection group name
	 * @param hostAddr
	 *            server host name or ip address
	 * @param hostPort
	 *            server port number
	 * @param backupAddr
	 *            backup server host name or ip address
	 * @param backupPort
	 *            backup server port number
	 */
	public CommonSharedConnectionGroup(String groupname, final String hostAddr, final int hostPort,
			final String backupAddr, final int backupPort) {
		super("shared", groupname);
		this.datasource = new WebtXADataSource(groupname, hostAddr, hostPort,
				backupAddr, backupPort);
		// The counter is seeded from WebtIdGenerator, so each group starts at its own value rather
		// than at zero.
		this.currentID = new SynchronizedInt(WebtIdGenerator.createGroupID());
		this.logger = WebtLogger.getLogger(groupname);
	}

	/**
	 * Creates a <code>CommonSharedConnectionGroup</code> with a WebtXADataSource object.
	 * 
	 * @param groupname
	 *            connection group name
	 * @param datasource
	 *            WebtXADataSource
	 */
	public CommonSharedConnectionGroup(String groupname, final WebtXADataSource datasource) {
		super("shared", groupname);
		// The given data source is used as is. The set methods below change this same object, so
		// anything else holding it sees those changes too.
		this.datasource = datasource;
		this.currentID = new SynchronizedInt(WebtIdGenerator.createGroupID());
		this.logger = WebtLogger.getLogger(groupname);
	}
	
	/**
	 * Sets security information that is integral part of connection information.
	 * 
	 * @param userName user name value
	 * @param userPasswd user password
	 * @param domainName domain name
	 * @param domainPasswd domain password
	 */
	public void setSecurityInformation(String userName, final String userPasswd,
			final String domainName, final String domainPasswd) {
		// Credentials are passed only to the data source; this group keeps no copy of them.
		datasource.setSecurityInformation(userName, userPasswd, domainName,domainPasswd);
	}

	/**
	 * Sets various timeout values for connection processing.
	 * 
	 * @param connTimeout connection timeout
	 * @param tpTimeout transaction timeout
	 * @param txTimeout global transaction timeout
	 * @param txBlockTimeout global transaction blocking timeout
	 */
	public void setTimeoutInformation(int connTimeout, final int tpTimeout,
			final int txTimeout, final int txBlockTimeout) {
		datasource.setTimeoutInformation(connTimeout, tpTimeout, txTimeout, 
				txBlockTimeout);
		// connTimeout is also kept in this group's own timeout field. The other three values go
		// only to the data source.
		this.timeout = connTimeout;
	}

	/**
	 * Sets tmax event information.
	 * 
	 * @param enableEvent whether enables tmax event listener
	 * @param flag event flag
	 * @param handlerName event handler name
	 */
	public void setEventInformation(boolean enableEvent, final int flag,
			final String handlerName) {
		datasource.setEventInformation(enableEvent, flag, handlerName);
	}
	
	/**
	 * Specifies whether this ConnectionGroup support XA.
	 * @param supportXA
	 */
	public void setSupportXA(boolean supportXA){
		datasource.setSupportXA(supportXA);
	}

	/**
	 * Creates a newly <code>WebtManagedConnection</code> instance.
	 * 
	 * @return a newly <code>WebtManagedConnection</code> instance
	 * @throws WebtIOException
	 * @throws WebtServiceException 
	 */
	protected final WebtManagedConnection createManagedConnection()
			throws  WebtIOException, WebtServiceException {
				
		if (logger.isLoggable(WebtLogger.LEVEL_DEBUG)) {
			logger.debug(MessageUtil.getText(groupName2, 2000));
		}

		// The ID is taken before the data source is asked, so a creation that fails still uses up
		// a counter value.
		WebtConnectionID connectionID = createConnectionID();
		return datasource.createManagedConnection(connectionID);
	}
	
    /**
     * Creates a newly <code>WebtManagedConnection</code> instance.
     * That has long type timeout value.
     *
     * @param timeout must greater than zero timeout value
     * @return a newly <code>WebtManagedConnection</code> instance
     * @throws WebtIOException
     * @throws WebtServiceException 
     */
	protected final WebtManagedConnection createManagedConnection(long timeout) throws WebtIOException, 
            WebtServiceException {
		if (logger.isLoggable(WebtLogger.LEVEL_DEBUG)) {
            logger.debug(MessageUtil.getText(groupName2, 2001,String.valueOf(timeout)));
        }
		WebtConnectionID connectionID = createConnectionID();
		// The timeout is passed on unchanged; the greater-than-zero rule in the method comment is
		// not checked here.
		return datasource.createManagedConnection(connectionID, timeout);
	}
	
    /**
     * Creates a newly <code>WebtXAConnection</code> instance.
     *
     * @return a newly <code>WebtXAConnection</code> instance
     * @throws WebtIOException
     * @throws WebtServiceException
     */
	protected final WebtXAConnection createManagedXAConnection() throws WebtIOException,
	        WebtServiceException {
		if (logger.isLoggable(WebtLogger.LEVEL_DEBUG)) {
            logger.debug(MessageUtil.getText(groupName2, 2002));
        }
		WebtConnectionID connectionID = createConnectionID();
		return datasource.createXAConnection(connectionID);
	}
	
    /**
     * Creates a newly <code>WebtXAConnection</code> instance.
     * That has long type timeout value.
     *
     * @param timeout must greater than zero timeout value
     * @return a newly <code>WebtXAConnection</code> instance
     * @throws WebtIOException
     * @throws WebtServiceException
     */
    protected final WebtXAConnection createManagedXAConnection(long timeout) throws WebtIOException,
            WebtServiceException {
        if (logger.isLoggable(WebtLogger.LEVEL_DEBUG)) {
            logger.debug(MessageUtil.getText(groupName2, 2003, String.valueOf(timeout)));
        }
        WebtConnectionID connectionID = createConnectionID();
        return datasource.createXAConnection(connectionID, timeout);
    }

    private WebtConnectionID createConnectionID() {
		// An ID pairs the group name with the next counter value, so IDs from different groups
		// differ even when their counter values match.
		return new WebtConnectionID(groupName, currentID.increment());
	}

	/**{@inheritDoc}*/
	public Reference getDataSourceReference() {
		// The reference describes the data source, not this group.
		return datasource.getReference();
	}
	
	/** {@inheritDoc} */ 
	public String toString(){
		return datasource.toString();
	}
}
