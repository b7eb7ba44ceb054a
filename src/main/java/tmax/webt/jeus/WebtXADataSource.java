package tmax.webt.jeus;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.naming.Reference;
import javax.naming.Referenceable;
import javax.naming.StringRefAddr;

import tmax.webt.WebtConnection;
import tmax.webt.WebtEventConnection;
import tmax.webt.WebtEventHandler;
import tmax.webt.WebtException;
import tmax.webt.WebtManagedConnection;
import tmax.webt.io.WebtHeader;
import tmax.webt.io.WebtInnerConnection;
import tmax.webt.util.WebtConnectionID;

/**
 * This class contains and processes WebtXADataSource properties
 * stored in JNDI.
 */
public class WebtXADataSource implements Referenceable {
	private int			type;
	private int			mainPort;
	private int			backupPort;
	/**
	 * A timeout of -1 means the value was never set. These values are passed unchanged to each
	 * connection and into the Reference.
	 */
	private int			tpTimeout			= -1;
	private int			txTimeout			= -1;
	private int			txBlockTimeout		= 0;
	private int			connectTimeout	= -1;
	private int			eventFlag;
	private boolean		enableEvent;
	private boolean		supportXA;
	private boolean		encryption;
	private boolean		check;
	private String		groupname;
	private String		mainAddr;
	private String		backupAddr;
	private String		userName;
	private String		userPasswd;
	private String		domainName;
	private String		domainPasswd;
	private String		handlerName;
	static Class		cachedSourceClass	= null;
	static Class		cachedFactoryClass	= null;

	/**
	 * Addresses stay null and ports stay 0 until setHostAddress is called.
	 */
	public WebtXADataSource(String groupname) {
		this.groupname = groupname;
	}

	public WebtXADataSource(String groupname, String hostname, int port, String backupAddr, int backupPort) {
		this.groupname = groupname;
		setHostAddress(hostname, port, backupAddr, backupPort);
	}

	public void setSupportXA(boolean supportXA) {
		this.supportXA = supportXA;
	}

	public void setHostAddress(String hostname, int port, String backupAddr, int backupPort) {
		this.mainAddr = hostname;
		this.mainPort = port;
		this.backupAddr = backupAddr;
		this.backupPort = backupPort;
	}

	public void setSecurityInformation(boolean encryption, String userName, String userPasswd, String domainName, String domainPasswd) {
		this.userName = userName;
		this.userPasswd = userPasswd;
		this.domainName = domainName;
		this.domainPasswd = domainPasswd;
		this.encryption = encryption;
	}

	/**
	 * Encryption is turned off.
	 */
	public void setSecurityInformation(String userName, String userPasswd, String domainName, String domainPasswd) {
		setSecurityInformation(false, userName, userPasswd, domainName, domainPasswd);
	}

	public void setTimeoutInformation(int connTimeout, int tpTimeout, int txTimeout, int txBlockTimeout) {
		this.connectTimeout = connTimeout;
		this.tpTimeout = tpTimeout;
		this.txTimeout = txTimeout;
		this.txBlockTimeout = txBlockTimeout;
	}

	public void setEventInformation(boolean enableEvent, int flag, String handler) {
		this.enableEvent = enableEvent;
		this.eventFlag = flag;
		this.handlerName = handler;
	}

	public void setCheckConnection(boolean check) {
		this.check = check;
	}

	/**
	 * The name is converted to the numeric index that is stored, serialized and used by toString.
	 */
	public void setHeaderType(String type) {
		this.type = WebtHeader.getHeaderTypeIndex(type);
	}

	public void setHeaderType(int type) {
		this.type = type;
	}

	/**
	 * Helper method to check whether the main tmax is alive.
	 *
	 * @return   True if the tmax at main address is reachable
	 *           False if the tmax at main address is unreachable
	 */
	public boolean pingMain() {
		// There is no null check on mainAddr. InetAddress.getByName(null) resolves to the loopback
		// address, so an unset host pings the local machine.
		return checkAddress(mainAddr, mainPort);
	}

	/**
	 * Helper method to check whether the backup tmax is alive.
	 *
	 * @return   True if the tmax at backup address is reachable
	 *           False if the tmax at backup address is unreachable
	 */
	public boolean pingBackup() {
		// A null address or a negative port means no backup is configured, so no connection is
		// attempted.
		if (null == backupAddr || backupPort < 0) {
			return false;
		} else {
			return checkAddress(backupAddr, backupPort);
		}
	}

	/**
	 * This always builds an XA connection regardless of supportXA, which is still passed on to the
	 * connection.
	 */
	public WebtXAConnection createXAConnection(WebtConnectionID connectionID) throws WebtException {
		WebtXAConnection connection;

		connection = createXAConnectionInstance(connectionID);

		// connect with the tmax specified by JNDI
		connection.connect();
		return connection;
	}

	public WebtXAConnection createXAConnection(WebtConnectionID connectionID, long timeout) throws WebtException {
		WebtXAConnection connection;

		connection = createXAConnectionInstance(connectionID);

		// connect with the tmax specified by JNDI
		connection.connect(timeout);
		return connection;
	}

	/**
	 * Creates WebtInnerConnection object through which one can access
	 * target tmax server using this XA data source configuration.
	 *
	 * @return	WebtInnerConnection object loaded with XA data source configurations.
	 */
	public WebtManagedConnection createManagedConnection(WebtConnectionID connectionID) throws WebtException {
		// supportXA only chooses the connection class. Both kinds go through the same
		// setupConnection.
		WebtManagedConnection connection = supportXA ?
											createXAConnectionInstance(connectionID)
											:
											createConnectionInstance(connectionID);

		// connect with the tmax specified by JNDI
		connection.connect();
		return connection;
	}

	/**
	 * Creates WebtInnerConnection object through which one can access
	 * target tmax server using this XA data source configuration.
	 * In contrast with 'createManagedConnection' method, this method
	 * connects to backup tmax server instead of the main tmax server.
	 *
	 * @return	WebtInnerConnection object linked to backup tmax server.
	 */
	public WebtManagedConnection createManagedConnectionToBackup(WebtConnectionID connectionID) throws WebtException {
		WebtManagedConnection connection = supportXA ?
											createXAConnectionInstance(connectionID)
											:
											createConnectionInstance(connectionID);

		// connect with the backup tmax specified by JNDI
		connection.connectToBackup();
		return connection;
	}

	/**
	 * Creates WebtInnerConnection object through which one can access
	 * target tmax server with given timeout interval using this XA data
	 * source configuration.
	 *
	 * @return	WebtInnerConnection object loaded with XA data source configurations.
	 */
	public WebtManagedConnection createManagedConnection(WebtConnectionID connectionID, long timeout) throws WebtException {
		WebtManagedConnection connection = supportXA ?
											createXAConnectionInstance(connectionID)
											:
											createConnectionInstance(connectionID);

		// connect with the tmax specified by JNDI
		connection.connect(timeout);
		return connection;
	}

	private WebtManagedConnection createConnectionInstance(WebtConnectionID connectionID) {
		WebtInnerConnection connection;

		connection = new WebtInnerConnection(connectionID, mainAddr, mainPort, backupAddr, backupPort, connectTimeout);
		setupConnection(connection);
		return connection;
	}

	private WebtXAConnection createXAConnectionInstance(WebtConnectionID connectionID) {
		WebtXAConnection connection;

		connection = new WebtXAConnection(connectionID, mainAddr, mainPort, backupAddr, backupPort, connectTimeout);
		setupConnection(connection);
		return connection;
	}

	private void setupConnection(WebtInnerConnection connection) {
		WebtConnectionFactory factory;

		connection.setSecurityInformation(encryption, userName, userPasswd, domainName, domainPasswd);
		connection.setTxBlocktimeout(txBlockTimeout);
		connection.setBlockTimeout(tpTimeout);
		connection.setTxtimeout(txTimeout);
		connection.setCheckConnection(check);
		connection.setSupportXA(supportXA);
		connection.setMagicType(type);

		// set WebtConnectionFactory to process WebtConnection getting
		factory = new WebtConnectionFactory(connection);
		connection.setConnectionFactory(factory);
	}

	/**
	 * Helper method to check if a server is alive at given address and port.
	 *
	 * @param address The address to check
	 * @param port The port to check
	 * @return True if the server is live, else false
	 */
	private boolean checkAddress(String address, int port) {
		try {
			InetAddress iadr = InetAddress.getByName(address);
			// This opens a TCP connection and closes it at once. Any IOException, including an
			// unknown host, counts as unreachable. No connect timeout is given, so an unresponsive
			// host blocks for the platform default. A port outside 0..65535 throws
			// IllegalArgumentException, which is not caught.
			new Socket(iadr, port).close();
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Extracts WebtConnection from given WebtManagedConnection.
	 *
	 * @param incon	WebtManagedConnection object
	 * @return	WebtConnection object
	 */
	public WebtConnection getConnection(WebtManagedConnection incon) {
		// With events enabled, the caller gets an event connection whose mask and handler are set
		// by the factory.
		return enableEvent ? incon.getEventConnection() : incon.getConnection();
	}

	public Reference getReference() {
		Class					sourceClass;
		Class					factoryClass;
		String					className;
		Reference				ref;

		// Concurrent first calls may both look the class up. Each stores the same Class, so the
		// Reference contents do not change.
		sourceClass = cachedSourceClass;

		if (sourceClass == null) {
			try {
				sourceClass = Class.forName("tmax.webt.jeus.WebtXADataSource");
			} catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}
			cachedSourceClass = sourceClass;
		}

		className = sourceClass.getName();

		factoryClass = cachedFactoryClass;

		if (factoryClass == null) {
			try {
				factoryClass = Class.forName("tmax.webt.jeus.WebtXADataSourceFactory");
			} catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}
			cachedFactoryClass = factoryClass;
		}

		// A null factory location means WebtXADataSourceFactory must be loadable by whoever
		// dereferences this Reference.
		ref = new Reference(className, factoryClass.getName(), null);
		// Reference.add(int, RefAddr) inserts at a position and throws if that position exceeds
		// the current size. The calls must therefore run in ascending WebtReferenceIndex order,
		// and reordering them shifts every address the factory reads by index.
		ref.add(WebtReferenceIndex.GROUPNAME, new StringRefAddr("groupname", groupname));
		// A null host, backup name, user, password, domain or handler name is stored as a
		// null-content address. Passwords are stored as given, not masked.
		ref.add(WebtReferenceIndex.HOSTNAME, new StringRefAddr("hostname", mainAddr));
		ref.add(WebtReferenceIndex.PORT, new StringRefAddr("port", Integer.toString(mainPort)));
		ref.add(WebtReferenceIndex.BACKUPNAME, new StringRefAddr("backupname", backupAddr));
		ref.add(WebtReferenceIndex.BACKUPPORT, new StringRefAddr("backupport", Integer.toString(backupPort)));
		ref.add(WebtReferenceIndex.USERNAME, new StringRefAddr("username", userName));
		ref.add(WebtReferenceIndex.USERPASSWD, new StringRefAddr("userpasswd", userPasswd));
		ref.add(WebtReferenceIndex.DOMAINNAME, new StringRefAddr("domainname", domainName));
		ref.add(WebtReferenceIndex.DOMAINPASSWD, new StringRefAddr("domainpasswd", domainPasswd));
		ref.add(WebtReferenceIndex.TPTIMEOUT, new StringRefAddr("tptimeout", Integer.toString(tpTimeout)));
		ref.add(WebtReferenceIndex.TXTIMEOUT, new StringRefAddr("txtimeout", Integer.toString(txTimeout)));
		ref.add(WebtReferenceIndex.TXBLOCKTIMEOUT, new StringRefAddr("txblocktimeout", Integer.toString(txBlockTimeout)));
		ref.add(WebtReferenceIndex.ENABLEEVENT, new StringRefAddr("enableevent", new Boolean(enableEvent).toString()));
		ref.add(WebtReferenceIndex.EVENTFLAG, new StringRefAddr("eventflag", Integer.toString(eventFlag)));
		ref.add(WebtReferenceIndex.EVENTHANDLER, new StringRefAddr("eventhandler", handlerName));
		ref.add(WebtReferenceIndex.ISXA, new StringRefAddr("isxa", new Boolean(supportXA).toString()));
		ref.add(WebtReferenceIndex.CONNECTTIMEOUT, new StringRefAddr("connecttimeout", Integer.toString(connectTimeout)));
		// The header type is stored as its numeric index, not as the name passed to
		// setHeaderType(String).
		ref.add(WebtReferenceIndex.HEADERTYPE, new StringRefAddr("headertype", Integer.toString(type)));
		ref.add(WebtReferenceIndex.ENCRYPTION, new StringRefAddr("encryption", new Boolean(encryption).toString()));
		ref.add(WebtReferenceIndex.CHECKACQUIRED, new StringRefAddr("check", new Boolean(check).toString()));

		return ref;
	}

	/***
	 * Gets main WebtServer addr:port information.
	 *
	 * @return the addr:port information
	 */
	public String getMainAddress() {
		// String.valueOf keeps a null host printable. For example, host "svr" on port 8888 gives
		// "svr:8888", and an unset host gives "null:0".
		return new StringBuffer(String.valueOf(mainAddr)).append(":").append(mainPort).toString();
	}

	/***
	 * Gets backup WebtServer addr:port information.
	 *
	 * @return the addr:port information
	 */
	public String getBackupAddress() {
		// The result is null whenever backupAddr is null, whatever backupPort holds.
		return backupAddr ==
				null ? null : new StringBuffer(backupAddr).append(":").append(backupPort).toString();
	}

	/**
	 *	Gets the user name for this connection.
	 *
	 *	@return the user name for this connection.
	 */
	public String getUserName() {
		return userName;
	}

	/**
	 *	Gets the user password for this connection.
	 *
	 *	@return the user password for this connection.
	 */
	public String getUserPassword() {
		return userPasswd;
	}

	/**
	 *	Gets the security domain name for this connection.
	 *
	 *	@return the security domain name for this connection.
	 */
	public String getDomainName() {
		return domainName;
	}

	/**
	 *	Gets the security domain password for this connection.
	 *
	 *	@return the security domain password for this connection.
	 */
	public String getDomainPassword() {
		return domainPasswd;
	}

	public int getTpTimeout() {
		return tpTimeout;
	}

	public int getTxTimeout() {
		return txTimeout;
	}

	public int getTxBlockTimeout() {
		return txBlockTimeout;
	}

	public int getConnectTimeout() {
		return connectTimeout;
	}

	public int getEventFlag() {
		return eventFlag;
	}

	public String getHandlerName() {
		return handlerName;
	}

	public boolean isSupportXA() {
		return supportXA;
	}

	/**
	 * Retrieve the object's information.
	 *
	 * @return a detailed information of the object.
	 */
	public String toString() {
		StringBuffer	buf;

		buf = new StringBuffer(1024);
		buf.append("\n --- connection group name [").append(groupname).append("] --- ");
		if (enableEvent) {
			buf.append("\n\tenable event               : ").append(enableEvent);
			buf.append("\n\tenable service type        : ").append(eventFlag);
			buf.append("\n\tevent handler class name   : ").append(handlerName);
		}
		buf.append("\n\tconnection group type      : ").append("shared");
		// MAGIC_NUMBERS is indexed directly by type, so a value stored through setHeaderType(int)
		// that is outside the array bounds makes toString throw ArrayIndexOutOfBoundsException.
		buf.append("\n\ttmax header type           : ").append(WebtHeader.MAGIC_NUMBERS[type]);
		buf.append("\n\ttmax server address        : ").append(mainAddr);
		buf.append("\n\ttmax server port           : ").append(mainPort);
		buf.append("\n\ttmax backup server address : ").append(backupAddr);
		buf.append("\n\ttmax backup server port    : ").append(backupPort);
		buf.append("\n\tXA transaction support     : ").append(supportXA);
		buf.append("\n\tSSL encryption             : ").append(encryption);
		buf.append("\n\tsecurity user name         : ").append(userName);
		// Passwords are masked. An unset one prints as "null".
		buf.append("\n\tsecurity user passward     : ").append(userPasswd == null ? null : "********");
		buf.append("\n\tsecurity domain name       : ").append(domainName);
		buf.append("\n\tsecurity domain passward   : ").append(domainPasswd == null ? null : "********");
		buf.append("\n\tservice timeout            : ").append(tpTimeout);
		buf.append("\n\ttransaction timeout        : ").append(txTimeout);
		buf.append("\n\ttransaction block timeout  : ").append(txBlockTimeout);

		return buf.toString();
	}

	private class WebtConnectionFactory implements tmax.webt.WebtConnectionFactory {
		private final WebtInnerConnection	pcon;

		private WebtConnectionFactory(WebtInnerConnection pcon) {
			this.pcon = pcon;
		}

		public WebtConnection getConnection() {
			// Every call returns a new wrapper over the same pcon.
			return new WebtConnectionWrapper(pcon);
		}

		public WebtEventConnection getEventConnection() throws WebtException {
			WebtEventConnectionWrapper	eventconnection;
			WebtEventHandler					handler;

			// Every call builds a new wrapper and a new handler instance over the same underlying
			// connection.
			eventconnection = new WebtEventConnectionWrapper(pcon);
			handler = getEventHandler();

			// The mask and handler are read from the outer data source when this is called, not
			// when the factory was made. A later setEventInformation therefore affects connections
			// that already exist.
			eventconnection.setEventMask(eventFlag);
			eventconnection.setEventHandler(handler);

			return eventconnection;
		}

		private WebtEventHandler getEventHandler() {
			Class				ecls;
			WebtEventHandler	handler	= null;

			try {
				// A null handlerName, a missing class, a class without a public no-arg
				// constructor, or one that is not a WebtEventHandler all end here. The cause is
				// dropped and only its message is kept. WebtException is thrown from a method with
				// no throws clause, so it is unchecked.
				ecls = Class.forName(handlerName);

				handler = (WebtEventHandler) ecls.newInstance();
			} catch (Exception e) {
				throw new WebtException(e.getMessage());
			}

			return handler;
		}
	}
}
