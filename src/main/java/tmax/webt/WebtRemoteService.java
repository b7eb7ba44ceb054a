package tmax.webt;

import jeus.util.logging.Journal;

import tmax.webt.io.WebtBufferImpl;
import tmax.webt.io.WebtCarrayBuffer;
import tmax.webt.io.WebtFieldBuffer;
import tmax.webt.io.WebtLogger;
import tmax.webt.io.WebtStringBuffer;
import tmax.webt.util.MessageUtil;
import tmax.webt.util.WebtConnectionID;
import tmax.webt.util.WebtProperties;

/**
 * This class binds a logical session to a specified service on a
 * connection and provides methods for the user to send request messages
 * using the logical session.
 */
public class WebtRemoteService implements WebtBufferFactory {

	static {
		// Loads the WebT properties before any service is created.
		new WebtProperties();
	}

	/**
	 * 이 Session의 이름
	 */
	protected String serviceName;

	/**
	 * 현재 WebtRemoteService에 설정된 attribute
	 */
	protected WebtAttribute attribute;

	/**
	 * 현재 WebtRemoteService에 Reference된 Connection
	 */
	protected WebtConnection connection;

	/**
	 * 현재 WebtRemoteService에서 생성하는 버퍼의 기본 charset
	 */
	protected String defaultCharset;

	/**
	 * connectionID and logger are fixed at construction. clear() leaves both in place even after
	 * the connection is dropped.
	 */
	protected final WebtConnectionID connectionID;

	protected final Journal logger;

	/**
	 * Every constructor passes through here, so a service never exists with a null or invalid
	 * connection. The error text uses an empty id because connectionID cannot be read yet.
	 */
	protected WebtRemoteService(WebtConnection con) {
		if (con == null ||! con.isValidHandle()) {
			throw new WebtServiceException(4, MessageUtil.getText("", 4000, con));
		}
		connection = con;

		// connectionID must be set before the logger, because the logger is looked up by that id.
		connectionID = connection.getConnection().getConnectionID();
		logger = WebtLogger.getLogger(connectionID);

		attribute = new WebtAttribute();
		// The system default charset is read once here. Later changes to it reach this service
		// only through clear() or setDefaultCharset.
		defaultCharset = WebtSystem.getDefaultCharset();
	}

	/**
	 * Creates a remote service bound to the given service name on the given
	 * connection.
	 *
	 * This method throws <code>WebtServiceException</code> if the connection
	 * is not valid or the service name is null.
	 */
	public WebtRemoteService(String svcname, WebtConnection con)
		throws WebtServiceException
	{
		// The connection is checked first. A bad connection is therefore reported before a null
		// service name.
		this(con);
		setServiceName(svcname);
	}

	/**
	 * Creation of a new <code>StringBuffer</code> provided by WebT initializes
	 * the encoding type of <code>StringBuffer</code> to the default charset.
	 * In order to change the charset, see {@link WebtSystem#getDefaultCharset()}
	 * and {@link WebtStringBuffer#setCharset(String)}.
	 */
	public WebtBuffer createStringBuffer()
	{
		return new WebtStringBuffer(defaultCharset);
	}

	/**
	 * Same as {@link #createStringBuffer()}; the given value is not used.
	 */
	public WebtBuffer createStringBuffer(int fdlindex)
	{
		return new WebtStringBuffer(defaultCharset);
	}

	/**
	 * Creation of a new <code>CarrayBuffer</code> provided by WebT initialize
	 * the encoding type of <code>CarrayBuffer</code> to the default charset.
	 * In order to change the charset,
	 * see {@link WebtSystem#getDefaultCharset()} and
	 * {@link WebtCarrayBuffer#setCharset(String)}
	 */
	public WebtBuffer createCarrayBuffer()
	{
		return new WebtCarrayBuffer(defaultCharset);
	}

	/**
	 * Same as {@link #createCarrayBuffer()}; the given value is not used.
	 */
	public WebtBuffer createCarrayBuffer(int fdlindex)
	{
		return new WebtCarrayBuffer(defaultCharset);
	}

	/**
	 * Creation of a new <code>FieldBuffer</code> provided by WebT initialize
	 * the encoding type of <code>FieldBuffer</code> to the default charset.
	 * In order to change the charset, see
	 * {@link WebtSystem#getDefaultCharset()} and
	 * {@link WebtFieldBuffer#setCharset(String)}.
	 */
	public WebtFieldBuffer createFieldBuffer()
	{
		return new WebtFieldBuffer(defaultCharset);
	}

	/**
	 * Creates a new <code>FieldBuffer</code> with the given size. The encoding
	 * type of <code>FieldBuffer</code> is initialized to the default charset.
	 */
	public WebtFieldBuffer createFieldBuffer(int fdlindex)
	{
		// Unlike the string and carray variants, this fdlindex argument is passed on to the
		// buffer.
		return new WebtFieldBuffer(defaultCharset, fdlindex);
	}

	/**
	 * @return The created WebtFieldBuffer
	 */
	public WebtFieldBuffer createFieldBuffer(WebtFDLKeyTable fieldtable)
	{
		// The field table is set after construction, so the buffer still starts with this
		// service's default charset.
		WebtFieldBuffer fbuf = createFieldBuffer();
		fbuf.setFieldTable(fieldtable);
		return fbuf;
	}

	/**
	 * This method sets the attribute of the logical session. Calls that take
	 * no attribute use a copy of this attribute until
	 * {@link #clearAttribute()} is called. Calls that take a WebtAttribute
	 * use the given attribute instead.
	 */
	public void setAttribute(int attr, boolean val)
	{
		// This changes the session attribute that every attribute-less overload reads from,
		// including tpenq and tpdeq in subclasses.
		attribute.setAttribute(attr, val);
	}

	/**
	 * This method clears the attribute of the logical session.
	 */
	public void clearAttribute()
	{
		attribute.clearAttribute();
	}

	/**
	 * This method reads the attribute value of the logical session.
	 */
	public boolean getAttribute(int attr)
	{
		return attribute.getAttribute(attr);
	}

	public WebtBuffer tpcall(WebtBuffer tx) throws WebtException
	{
		return tpcall(serviceName, tx, attribute.duplicate());
	}

	/**
	 * This method sends the specified message to the specified service.
	 */
	public WebtBuffer tpcall(String svcname, WebtBuffer tx) throws WebtException {
		return tpcall(svcname, tx, attribute.duplicate());
	}

	/**
	 * This method sends the specified message using the current remote service and
	 * the specified attribute.
	 */
	public WebtBuffer tpcall(WebtBuffer tx, WebtAttribute attr) throws WebtException {
		return tpcall(serviceName, tx, attr);
	}

	/**
	 * This method sends the specified message to the specified service using the
	 * specified attribute.
	 */
	public WebtBuffer tpcall(String svcname, WebtBuffer tx, WebtAttribute attr)
		throws WebtException
	{
		if (logger.isLoggable(WebtLogger.LEVEL_DEBUG))
		{
			logger.debug(MessageUtil.getText(connectionID, 4002, attr));
		}

		WebtBufferImpl rx;
		rx = connection.tpcall(tx, svcname, attr);
		// The buffer types are compared only after the call has returned. A mismatch therefore
		// still uses up the reply, and the error carries code 18 with the request's type name.
		if (attr.isSet(WebtAttribute.TPNOCHANGE))
		{
			// The reply must have the same buffer type as the request.
			if (tx.getBufferType() != rx.getBufferType())
			{
				String args = tx.getBufferTypeString();
				throw new WebtServiceException(
					18, MessageUtil.getText(connectionID, 4003, args));
			}
		}
		if (logger.isLoggable(WebtLogger.LEVEL_DEBUG))
		{
			logger.debug(MessageUtil.getText(connectionID, 4004));
		}

		return rx;
	}

	public int tpacall(WebtBuffer tx) throws WebtException
	{
		return tpacall(serviceName, tx, attribute.duplicate());
	}

	public int tpacall(WebtBuffer tx, WebtMessageHandler mh) throws WebtException
	{
		return tpacall(serviceName, tx, attribute.duplicate(), mh);
	}

	/**
	 * This method sends the specified message to the specified service
	 * asynchronously and returns a descriptor for the reply.
	 */
	public int tpacall(String svcname, WebtBuffer tx) throws WebtException {
		return tpacall(svcname, tx, attribute.duplicate());
	}

	public int tpacall(String svcname, WebtBuffer tx, WebtMessageHandler mh)
		throws WebtException
	{
		return tpacall(svcname, tx, attribute.duplicate(), mh);
	}

	/**
	 * This method sends the message asynchronously using the current remote
	 * service and the specified attribute.
	 */
	public int tpacall(WebtBuffer tx, WebtAttribute attr) throws WebtException {
		return tpacall(serviceName, tx, attr);
	}

	/**
	 * This method sends the message asynchronously using the current remote
	 * service and the specified attribute.
	 */
	public int tpacall(WebtBuffer tx, WebtAttribute attr, WebtMessageHandler mh)
		throws WebtException
	{
		return tpacall(serviceName, tx, attr, mh);
	}

	/**
	 * This method sends the specified message to the specified service
	 * asynchronously using the specified attribute.
	 */
	public int tpacall(String svcname, WebtBuffer tx, WebtAttribute attr)
		throws WebtException
	{
		// With no handler, the returned descriptor is the value that tpgetrply(int) and
		// tpcancel(int) take.
		return tpacall(svcname, tx, attr, null);
	}

	/**
	 * Every tpacall overload ends here. The handler, which may be null, is passed unchanged to the
	 * connection.
	 */
	public int tpacall(String svcname, WebtBuffer tx, WebtAttribute attr, WebtMessageHandler mh)
		throws WebtException
	{
		if (logger.isLoggable(WebtLogger.LEVEL_DEBUG))
		{
			logger.debug(MessageUtil.getText(connectionID, 4005, attr));
		}

		int cd = connection.tpacall(tx, svcname, attr, mh);
		if (logger.isLoggable(WebtLogger.LEVEL_DEBUG))
		{
			logger.debug(MessageUtil.getText(connectionID, 4006));
		}
		return cd;
	}

	/**
	 * This method cancels the reply {@link WebtBuffer} for message {@code cd}.
	 *
	 * @see #tpgetrply(int, WebtAttribute)
	 */
	public void tpcancel(int cd)
	{
		if (logger.isLoggable(WebtLogger.LEVEL_DEBUG))
		{
			logger.debug(MessageUtil.getText(connectionID, 4530, String.valueOf(cd)));
		}

		// No checked exception is declared here, unlike tpgetrply.
		connection.tpcancel(cd);
		if (logger.isLoggable(WebtLogger.LEVEL_DEBUG))
		{
			logger.debug(MessageUtil.getText(connectionID, 4531));
		}
	}

	public WebtBuffer tpgetrply(int cd) throws WebtException {
		return tpgetrply(cd, attribute.duplicate());
	}

	/**
	 * This method obtains the reply {@link WebtBuffer} for the given
	 * descriptor.
	 *
	 * @see #tpcancel(int)
	 */
	public WebtBuffer tpgetrply(int cd, WebtAttribute attr) throws WebtException
	{
		if (logger.isLoggable(WebtLogger.LEVEL_DEBUG))
		{
			logger.debug(MessageUtil.getText(connectionID, 4007, attr));
		}

		WebtBuffer rx;
		rx = connection.tpgetrply(cd, attr);
		if (logger.isLoggable(WebtLogger.LEVEL_DEBUG))
		{
			logger.debug(MessageUtil.getText(connectionID, 4008));
		}
		return rx;
	}

	/**
	 * Sets the default charset to be used in the session. In order to change the
	 * default character set in the session to <code>euc-kr</code>, call the
	 * following method.
	 *     <code>setDefaultCharset("euc-kr")</code>
	 * @see WebtSystem#getDefaultCharset()
	 */
	public void setDefaultCharset(String set)
	{
		// No null check is made. The new charset affects only buffers created after this call.
		defaultCharset = set;
	}

	/**
	 * Acquires the default character set which the session adopts.
	 * @see #setDefaultCharset(String)
	 */
	public String getDefaultCharset()
	{
		return defaultCharset;
	}

	/**
	 * Sets the name of the service to be bound to the remote service.
	 *
	 * @param svcname Service name to be used in the remote service
	 * @exception WebtServiceException If the service name is set to null
	 */
	public void setServiceName(String svcname)
	{
		// Only null is rejected, with code 4. An empty name is accepted.
		if (svcname == null)
		{
			throw new WebtServiceException(
				4, MessageUtil.getText(connectionID, 4001, svcname));
		}
		this.serviceName = svcname;
	}

	/**
	 * Acquires the name of the service to which the WebtRemoteService is bound.
	 */
	public String getServiceName()
	{
		return serviceName;
	}

	public WebtConnection getConnection()
	{
		return connection;
	}

	/**
	 * This resets the name and connection to null and the charset to the system default. The
	 * attribute, connectionID and logger are kept. Any later call that reaches the connection
	 * throws NullPointerException, and no setter exists to restore it.
	 */
	public void clear()
	{
		this.serviceName = null;
		this.connection = null;
		this.defaultCharset = WebtSystem.getDefaultCharset();
	}

	public int[] tpgetsvglist(String svcname, WebtAttribute attr)
	{
		if (logger.isLoggable(WebtLogger.LEVEL_DEBUG))
		{
			logger.debug(
				MessageUtil.getText(
					connectionID, 4542, svcname, attr));
		}

		int[] list = connection.tpgetsvglist(svcname, attr);
		if (logger.isLoggable(WebtLogger.LEVEL_DEBUG))
		{
			logger.debug(MessageUtil.getText(connectionID, 4543));
		}
		return list;
	}

	public int[] tpgetsvglist(String nodename, String svcname, WebtAttribute attr)
	{
		if (logger.isLoggable(WebtLogger.LEVEL_DEBUG))
		{
			logger.debug(
				MessageUtil.getText(
					connectionID, 4554,
					nodename, svcname, attr));
		}

		int[] list = connection.tpgetsvglist(nodename, svcname, attr);
		if (logger.isLoggable(WebtLogger.LEVEL_DEBUG))
		{
			logger.debug(MessageUtil.getText(connectionID, 4543));
		}
		return list;
	}

	/**
	 * This uses the bound service name with the caller's attribute.
	 */
	public int[] tpgetsvglist(WebtAttribute attr)
	{
		return tpgetsvglist(serviceName, attr);
	}

	public int[] tpgetsvglist()
	{
		return tpgetsvglist(serviceName, attribute.duplicate());
	}

	/**
	 * The tpcallsvg overloads with a number and those with a node name converge on separate
	 * four-argument forms. Both forms log completion with message 4541.
	 */
	public WebtBuffer tpcallsvg(int svgno, WebtBuffer txbuf, WebtAttribute attr)
	{
		return tpcallsvg(svgno, serviceName, txbuf, attr);
	}

	public WebtBuffer tpcallsvg(int svgno, WebtBuffer txbuf)
	{
		return tpcallsvg(svgno, serviceName, txbuf, attribute.duplicate());
	}

	public WebtBuffer tpcallsvg(int svgno, String svcname, WebtBuffer txbuf)
	{
		return tpcallsvg(svgno, svcname, txbuf, attribute.duplicate());
	}

	public WebtBuffer tpcallsvg(int svgno,
					String svcname, WebtBuffer txbuf, WebtAttribute attr)
	{
		if (logger.isLoggable(WebtLogger.LEVEL_DEBUG))
		{
			logger.debug(
				MessageUtil.getText(
					connectionID, 4540, String.valueOf(svgno), svcname, attr));
		}

		WebtBuffer rx = connection.tpcallsvg(svgno, svcname, txbuf, attr);
		if (logger.isLoggable(WebtLogger.LEVEL_DEBUG))
		{
			logger.debug(MessageUtil.getText(connectionID, 4541));
		}
		return rx;
	}

	public WebtBuffer tpcallsvg(String nodename,
								String svcname, WebtBuffer txbuf, WebtAttribute attr)
	{
		if (logger.isLoggable(WebtLogger.LEVEL_DEBUG))
		{
			logger.debug(
				MessageUtil.getText(
					connectionID, 4555,
					nodename, svcname, attr));
		}

		WebtBuffer rx = connection.tpcallsvg(nodename, svcname, txbuf, attr);
		if (logger.isLoggable(WebtLogger.LEVEL_DEBUG))
		{
			logger.debug(MessageUtil.getText(connectionID, 4541));
		}
		return rx;
	}

	public WebtBuffer tpcallsvg(String nodename, WebtBuffer txbuf,
					WebtAttribute attr)
	{
		return tpcallsvg(nodename, serviceName, txbuf, attr);
	}

	public WebtBuffer tpcallsvg(String nodename, WebtBuffer txbuf)
	{
		return tpcallsvg(nodename, serviceName, txbuf,
								attribute.duplicate());
	}

	public WebtBuffer tpcallsvg(String nodename, String svcname, WebtBuffer txbuf)
	{
		return tpcallsvg(nodename, svcname, txbuf,
								attribute.duplicate());
	}

	/**
	 * The tpacallsvg overloads mirror tpcallsvg but return a descriptor, and both target forms log
	 * completion with 4539.
	 */
	public int tpacallsvg(int svgno, WebtBuffer txbuf, WebtAttribute attr)
	{
		return tpacallsvg(svgno, serviceName, txbuf, attr);
	}

	public int tpacallsvg(int svgno, WebtBuffer txbuf)
	{
		return tpacallsvg(svgno, serviceName, txbuf, attribute.duplicate());
	}

	public int tpacallsvg(int svgno, String svcname, WebtBuffer txbuf)
	{
		return tpacallsvg(svgno, svcname, txbuf, attribute.duplicate());
	}

	public int tpacallsvg(int svgno,
					String svcname, WebtBuffer txbuf, WebtAttribute attr)
	{
		if (logger.isLoggable(WebtLogger.LEVEL_DEBUG))
		{
			logger.debug(
				MessageUtil.getText(
					connectionID, 4538, String.valueOf(svgno), svcname, attr));
		}

		int cd = connection.tpacallsvg(svgno, svcname, txbuf, attr);
		if (logger.isLoggable(WebtLogger.LEVEL_DEBUG))
		{
			logger.debug(MessageUtil.getText(connectionID, 4539));
		}
		return cd;
	}

	public int tpacallsvg(String nodename,
								String svcname, WebtBuffer txbuf)
	{
		return tpacallsvg(nodename, svcname, txbuf, attribute.duplicate());
	}

	public int tpacallsvg(String nodename, WebtBuffer txbuf)
	{
		return tpacallsvg(nodename, serviceName, txbuf, attribute.duplicate());
	}

	public int tpacallsvg(String nodename, WebtBuffer txbuf, WebtAttribute attr)
	{
		return tpacallsvg(nodename, serviceName, txbuf, attr);
	}

	public int tpacallsvg(String nodename,
					String svcname, WebtBuffer txbuf, WebtAttribute attr)
	{
		if (logger.isLoggable(WebtLogger.LEVEL_DEBUG))
		{
			logger.debug(
				MessageUtil.getText(
					connectionID, 5014, nodename, attr));
		}

		int cd = connection.tpacallsvg(nodename, svcname, txbuf, attr);
		if (logger.isLoggable(WebtLogger.LEVEL_DEBUG))
		{
			logger.debug(MessageUtil.getText(connectionID, 4539));
		}
		return cd;
	}
}
