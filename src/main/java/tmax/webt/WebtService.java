/*
 * WebtService holds one remote service call, with a send buffer, a receive buffer and the last
 * error code. The constructor creates the service and a send buffer. The caller fills that buffer
 * with addItem, setStringBuffer or setCarrayBuffer. syncCall sends it through tpcall and stores
 * the reply in rcvbuf, and the get methods read values from that reply. Most methods do not throw
 * a WebtException to the caller: they store its TP error in tperrno and return false, null, 0 or
 * -1, which getTPError and getTPErrorMessage then report. The getters without an nth argument
 * remove the value they return, so the reply buffer shrinks as it is read.
 */
package tmax.webt;

import jeus.util.logging.Journal;

import tmax.webt.io.WebtLogger;
import tmax.webt.util.WebtConnectionID;
import tmax.webt.util.WebtProperties;

/**
 * WebtService wraps a remote service call with its send and receive buffers.
 */
public class WebtService
{
	static {
		// Runs once, when the class is first initialized and before any instance exists; the
		// created object is discarded at once.
		new WebtProperties(); // to ensure loading of properties
	}

	/**
	 * Buffer type codes used by the four-argument constructor, setTxBufferType and the receive
	 * type; any other code counts as unknown.
	 */
	public static final int BT_FIELD = 2;
	public static final int BT_STRING = 3;
	public static final int BT_CARRAY = 4;

	// remote service
	private WebtRemoteService service;
	// error number
	private int tperrno;
	// outgoing send buffer
	private WebtBuffer sndbuf;
	// incoming receive buffer
	private WebtBuffer rcvbuf;
	// if service provider does not send a buffer
	// receiving buffer type should be specified
	private int receiveBufferType = BT_FIELD;

	/**
	 * Taken from the connection at construction; it selects the logger and prefixes the log
	 * messages in syncCall.
	 */
	private final WebtConnectionID connectionID;
	private final Journal logger;

	/**
	 * Starts with a field send buffer and no reply, so rcvbuf is null and tperrno is 0 until
	 * syncCall runs.
	 */
	public WebtService(String svcname, WebtConnection con)
	{
		this.service
			= new WebtRemoteService(svcname, con);
		this.sndbuf = service.createFieldBuffer();
		this.receiveBufferType = BT_FIELD;

		this.connectionID = con.getConnection().getConnectionID();
		this.logger = WebtLogger.getLogger(connectionID);
	}

	public WebtService(String svcname, WebtConnection con,
		int txType, int rxType)
	{
		// The delegated constructor sets the connection ID and logger, which are kept; the service
		// and send buffer built there are then replaced below.
		this(svcname, con);

		this.service = new WebtRemoteService(svcname, con);
		// An unknown txType leaves sndbuf null; getTxBuffertype then returns -1 and getTxNumItems
		// returns 0.
		switch (txType) {
			case BT_FIELD:
				this.sndbuf = service.createFieldBuffer();
				break;
			case BT_STRING:
				this.sndbuf = service.createStringBuffer();
				break;
			case BT_CARRAY:
				this.sndbuf = service.createCarrayBuffer();
				break;
			default:
				this.sndbuf = null;
				break;
		}

		// Stored without any check; in this class it is only read back by getRxBufferType.
		this.receiveBufferType = rxType;
	}

	public void setServiceName(String svcname)
	{
		this.service.setServiceName(svcname);
	}

	public String getServiceName()
	{
		return this.service.getServiceName();
	}

	/**
	 * Sets the TPNOCHANGE attribute on the remote service, and the getter below reads the same
	 * attribute back.
	 */
	public void setRigidBufTypeCheck(boolean val)
	{
		this.service.setAttribute(WebtAttribute.TPNOCHANGE, val);
	}

	public boolean getRigidBufTypeCheck()
	{
		return this.service.getAttribute(WebtAttribute.TPNOCHANGE);
	}

	/**
	 * Each known type replaces sndbuf with a new buffer, so items added earlier are dropped: after
	 * addItem(5, 1), setTxBufferType(BT_FIELD) leaves getTxNumItems(5) at 0. An unknown type keeps
	 * the current buffer.
	 */
	public void setTxBufferType(int buftype)
	{
		switch (buftype) {
			case BT_FIELD:
				this.sndbuf = service.createFieldBuffer();
				break;
			case BT_STRING:
				this.sndbuf = service.createStringBuffer();
				break;
			case BT_CARRAY:
				this.sndbuf = service.createCarrayBuffer();
				break;
			default:
				break;
		}
	}

	public void setRxBufferType(int buftype)
	{
		this.receiveBufferType = buftype;
	}

	public int getTxBuffertype()
	{
		if (this.sndbuf == null)
			return -1;

		return this.sndbuf.getBufferType();
	}

	public int getRxBufferType()
	{
		return this.receiveBufferType;
	}

	/**
	 * Clears only the send buffer; the last reply and tperrno are unchanged.
	 */
	public void resetBuffer()
	{
		this.sndbuf.clear();
	}

	/**
	 * Clears the remote service; neither buffer is touched here.
	 */
	public void end()
	{
		this.service.clear();
	}

	/**
	 * Returns 1 on success and -1 on failure. A failed call keeps the previous reply in rcvbuf
	 * unless the exception carries a buffer. Only the two Webt exception types set tperrno; any
	 * other exception is logged and leaves tperrno as it was, so call clearError first to tell
	 * these cases apart.
	 */
	public int syncCall()
	{
		WebtBuffer ebuf;

		try {
			this.rcvbuf = this.service.tpcall(this.sndbuf);
			return 1;
		} catch (WebtServiceException we) {
			logger.log(
				connectionID + "exception occurred during init ", we);
			// A service exception may carry the provider's reply, and storing it lets the getters
			// read that reply after the failure.
			ebuf = we.getReceiveBuffer();
			if (ebuf != null)
				this.rcvbuf = ebuf;
			this.tperrno = we.getTPError();
			return -1;
		} catch (WebtException we) {
			this.tperrno = we.getTPError();
			return -1;
		} catch (Exception e) { 
			logger.log(
				connectionID + "exception occurred during syncCall", e);
			return -1;
		}
	}

	/**
	 * Unlike the other reply getters, this one throws an exception instead of returning a default
	 * when no reply has been received yet.
	 */
	public int getUserReturnCode()
	{
		if (this.rcvbuf == null) {
			throw new IllegalStateException("no buffer received from tmax");
		}

		return this.rcvbuf.getUserReturnCode();
	}

	public int getTPError()
	{
		return this.tperrno;
	}

	/**
	 * Looks up the text for the stored code. After clearError it is the text for code 0.
	 */
	public String getTPErrorMessage()
	{
		return WebtException.getTPErrorMessage(this.tperrno);
	}

	public void clearError()
	{
		this.tperrno = 0;
	}

	/**
	 * Applies the charset to the service and to whichever buffers already exist; a null buffer is
	 * skipped.
	 */
	public void setDefaultWebtCharSet(String charset)
	{
		service.setDefaultCharset(charset);
		if (sndbuf != null) {
			sndbuf.setDefaultCharset(charset);
		}
		if (rcvbuf != null) {
			rcvbuf.setDefaultCharset(charset);
		}
	}

	public String getDefaultWebtCharSet()
	{
		return this.service.getDefaultCharset();
	}

	/**
	 * Each addItem creates or gets the field for fldkey and appends the value. On a WebtException
	 * it records the code and returns false. The boxed overloads unbox their argument, so a null
	 * argument throws NullPointerException.
	 */
	public boolean addItem(int fldkey, byte val)
	{
		try {
			WebtField field = sndbuf.createField(fldkey);
			field.add(val);
			return true;
		} catch (WebtException e) {
			tperrno = e.getTPError();
			return false;
		}
	}

	public boolean addItem(int fldkey, Byte val)
	{
		return this.addItem(fldkey, val.byteValue());
	}

	/**
	 * Passes a null charset on to the four-argument version, which leaves the charset choice to
	 * the field.
	 */
	public boolean addItem(int fldkey, String val)
	{
		return this.addItem(fldkey, val, null);
	}

	public boolean addItem(int fldkey, String val, String charset)
	{
		try {
			WebtField field = sndbuf.createField(fldkey);
			field.add(val, charset);
			return true;
		} catch (WebtException e) {
			tperrno = e.getTPError();
			return false;
		}
	}

	public boolean addItem(int fldkey, byte[] val)
	{
		try {
			WebtField field = sndbuf.createField(fldkey);
			field.add(val);
			return true;
		} catch (WebtException e) {
			tperrno = e.getTPError();
			return false;
		}
	}

	public boolean addItem(int fldkey, short val)
	{
		try {
			WebtField field = sndbuf.createField(fldkey);
			field.add(val);
			return true;
		} catch (WebtException e) {
			tperrno = e.getTPError();
			return false;
		}
	}

	public boolean addItem(int fldkey, Short val)
	{
		return this.addItem(fldkey, val.shortValue());
	}

	public boolean addItem(int fldkey, int val)
	{
		try {
			WebtField field = sndbuf.createField(fldkey);
			field.add(val);
			return true;
		} catch (WebtException e) {
			tperrno = e.getTPError();
			return false;
		}
	}

	public boolean addItem(int fldkey, Integer val)
	{
		return this.addItem(fldkey, val.intValue());
	}

	public boolean addItem(int fldkey, long val)
	{
		try {
			WebtField field = sndbuf.createField(fldkey);
			field.add(val);
			return true;
		} catch (WebtException e) {
			tperrno = e.getTPError();
			return false;
		}
	}

	public boolean addItem(int fldkey, Long val)
	{
		return this.addItem(fldkey, val.longValue());
	}

	public boolean addItem(int fldkey, float val)
	{
		try {
			WebtField field = sndbuf.createField(fldkey);
			field.add(val);
			return true;
		} catch (WebtException e) {
			tperrno = e.getTPError();
			return false;
		}
	}

	public boolean addItem(int fldkey, Float val)
	{
		return this.addItem(fldkey, val.floatValue());
	}

	public boolean addItem(int fldkey, double val)
	{
		try {
			WebtField field = sndbuf.createField(fldkey);
			field.add(val);
			return true;
		} catch (WebtException e) {
			tperrno = e.getTPError();
			return false;
		}
	}

	public boolean addItem(int fldkey, Double val)
	{
		return this.addItem(fldkey, val.doubleValue());
	}

	/**
	 * The nth overloads insert the value at position nth of the field instead of appending it at
	 * the end.
	 */
	public boolean addItem(int fldkey, int nth, byte val)
	{
		try {
			WebtField field = sndbuf.createField(fldkey);
			field.insert(val, nth);
			return true;
		} catch (WebtException e) {
			tperrno = e.getTPError();
			return false;
		}
	}

	public boolean addItem(int fldkey, int nth, Byte val)
	{
		return this.addItem(fldkey, nth, val.byteValue());
	}

	public boolean addItem(int fldkey, int nth, String val)
	{
		return this.addItem(fldkey, nth, val, null);
	}

	public boolean addItem(int fldkey, int nth, String val, String charset)
	{
		try {
			WebtField field = sndbuf.createField(fldkey);
			field.insert(val, charset, nth);
			return true;
		} catch (WebtException e) {
			tperrno = e.getTPError();
			return false;
		}
	}

	public boolean addItem(int fldkey, int nth, byte[] val)
	{
		try {
			WebtField field = sndbuf.createField(fldkey);
			field.insert(val, nth);
			return true;
		} catch (WebtException e) {
			tperrno = e.getTPError();
			return false;
		}
	}

	public boolean addItem(int fldkey, int nth, short val)
	{
		try {
			WebtField field = sndbuf.createField(fldkey);
			field.insert(val, nth);
			return true;
		} catch (WebtException e) {
			tperrno = e.getTPError();
			return false;
		}
	}

	public boolean addItem(int fldkey, int nth, Short val)
	{
		return this.addItem(fldkey, nth, val.shortValue());
	}

	public boolean addItem(int fldkey, int nth, int val)
	{
		try {
			WebtField field = sndbuf.createField(fldkey);
			field.insert(val, nth);
			return true;
		} catch (WebtException e) {
			tperrno = e.getTPError();
			return false;
		}
	}

	public boolean addItem(int fldkey, int nth, Integer val)
	{
		return this.addItem(fldkey, nth, val.intValue());
	}

	public boolean addItem(int fldkey, int nth, long val)
	{
		try {
			WebtField field = sndbuf.createField(fldkey);
			field.insert(val, nth);
			return true;
		} catch (WebtException e) {
			tperrno = e.getTPError();
			return false;
		}
	}

	public boolean addItem(int fldkey, int nth, Long val)
	{
		return this.addItem(fldkey, nth, val.longValue());
	}

	public boolean addItem(int fldkey, int nth, float val)
	{
		try {
			WebtField field = sndbuf.createField(fldkey);
			field.insert(val, nth);
			return true;
		} catch (WebtException e) {
			tperrno = e.getTPError();
			return false;
		}
	}

	public boolean addItem(int fldkey, int nth, Float val)
	{
		return this.addItem(fldkey, nth, val.floatValue());
	}

	public boolean addItem(int fldkey, int nth, double val)
	{
		try {
			WebtField field = sndbuf.createField(fldkey);
			field.insert(val, nth);
			return true;
		} catch (WebtException e) {
			tperrno = e.getTPError();
			return false;
		}
	}

	public boolean addItem(int fldkey, int nth, Double val)
	{
		return this.addItem(fldkey, nth, val.doubleValue());
	}

	/**
	 * Removes the whole field from the send buffer. An absent field returns false and leaves
	 * tperrno unchanged, unlike a WebtException.
	 */
	public boolean deleteItem(int fldkey)
	{
		try {
			WebtField field = sndbuf.getField(fldkey);
			if (field == null)
				return false;
			field.remove();
			return true;
		} catch (WebtException e) {
			tperrno = e.getTPError();
			return false;
		}
	}

	/**
	 * Removes only the occurrence at position nth. The other occurrences of the field stay in the
	 * send buffer.
	 */
	public boolean deleteItem(int fldkey, int nth)
	{
		try {
			WebtField field = sndbuf.getField(fldkey);
			if (field == null)
				return false;
			field.remove(nth);
			return true;
		} catch (WebtException e) {
			tperrno = e.getTPError();
			return false;
		}
	}

	/**
	 * The getters without nth read element 0 and then remove it. For a field holding 7 and 9, the
	 * first getByte returns 7 and the second returns 9. Null means no reply, no such field, no
	 * element, or a WebtException; only the last of these sets tperrno.
	 */
	public Byte getByte(int fldkey)
	{
		try {
			if (rcvbuf == null)
				return null;

			WebtField field = rcvbuf.getField(fldkey);
			if (field == null)
				return null;

			WebtFieldElement element = field.get(0);
			if (element == null)
				return null;

			field.remove(0);
			return new Byte(element.byteValue());
		} catch (WebtException e) {
			tperrno = e.getTPError();
			return null;
		}
	}

	/**
	 * Same read-and-remove of element 0 as getByte; the value is decoded as a string.
	 */
	public String getString(int fldkey)
	{
		try {
			if (rcvbuf == null)
				return null;

			WebtField field = rcvbuf.getField(fldkey);
			if (field == null)
				return null;

			WebtFieldElement element = field.get(0);
			if (element == null)
				return null;

			field.remove(0);
			return element.stringValue();
		} catch (WebtException e) {
			tperrno = e.getTPError();
			return null;
		}
	}

	/**
	 * Like getString(fldkey), but the value is decoded with the given charset.
	 */
	public String getString(int fldkey, String charset)
	{
		try {
			if (rcvbuf == null)
				return null;

			WebtField field = rcvbuf.getField(fldkey);
			if (field == null)
				return null;

			WebtFieldElement element = field.get(0);
			if (element == null)
				return null;

			field.remove(0);
			return element.stringValue(charset);
		} catch (WebtException e) {
			tperrno = e.getTPError();
			return null;
		}
	}

	/**
	 * Returns element 0 as bytes and removes it from the reply field.
	 */
	public byte[] getBytes(int fldkey)
	{
		try {
			if (rcvbuf == null)
				return null;

			WebtField field = rcvbuf.getField(fldkey);
			if (field == null)
				return null;

			WebtFieldElement element = field.get(0);
			if (element == null)
				return null;

			field.remove(0);
			return element.bytesValue();
		} catch (WebtException e) {
			tperrno = e.getTPError();
			return null;
		}
	}

	public Short getShort(int fldkey)
	{
		try {
			if (rcvbuf == null)
				return null;

			WebtField field = rcvbuf.getField(fldkey);
			if (field == null)
				return null;

			WebtFieldElement element = field.get(0);
			if (element == null)
				return null;

			field.remove(0);
			return new Short(element.shortValue());
		} catch (WebtException e) {
			tperrno = e.getTPError();
			return null;
		}
	}

	public Integer getInteger(int fldkey)
	{
		try {
			if (rcvbuf == null)
				return null;

			WebtField field = rcvbuf.getField(fldkey);
			if (field == null)
				return null;

			WebtFieldElement element = field.get(0);
			if (element == null)
				return null;

			field.remove(0);
			return new Integer(element.intValue());
		} catch (WebtException e) {
			tperrno = e.getTPError();
			return null;
		}
	}

	public Long getLong(int fldkey)
	{
		try {
			if (rcvbuf == null)
				return null;

			WebtField field = rcvbuf.getField(fldkey);
			if (field == null)
				return null;

			WebtFieldElement element = field.get(0);
			if (element == null)
				return null;

			field.remove(0);
			return new Long(element.longValue());
		} catch (WebtException e) {
			tperrno = e.getTPError();
			return null;
		}
	}

	public Float getFloat(int fldkey)
	{
		try {
			if (rcvbuf == null)
				return null;

			WebtField field = rcvbuf.getField(fldkey);
			if (field == null)
				return null;

			WebtFieldElement element = field.get(0);
			if (element == null)
				return null;

			field.remove(0);
			return new Float(element.floatValue());
		} catch (WebtException e) {
			tperrno = e.getTPError();
			return null;
		}
	}

	public Double getDouble(int fldkey)
	{
		try {
			if (rcvbuf == null)
				return null;

			WebtField field = rcvbuf.getField(fldkey);
			if (field == null)
				return null;

			WebtFieldElement element = field.get(0);
			if (element == null)
				return null;

			field.remove(0);
			return new Double(element.doubleValue());
		} catch (WebtException e) {
			tperrno = e.getTPError();
			return null;
		}
	}

	/**
	 * The nth getters read without removing anything. Since the getters without nth shift the
	 * field, after one getByte(fldkey) the value that was at index 1 is at index 0.
	 */
	public Byte getByte(int fldkey, int nth)
	{
		try {
			if (rcvbuf == null)
				return null;

			WebtField field = rcvbuf.getField(fldkey);
			if (field == null)
				return null;

			WebtFieldElement element = field.get(nth);
			if (element == null)
				return null;

			return new Byte(element.byteValue());
		} catch (WebtException e) {
			tperrno = e.getTPError();
			return null;
		}
	}

	/**
	 * Reads the string at position nth; the field is left as it was.
	 */
	public String getString(int fldkey, int nth)
	{
		try {
			if (rcvbuf == null)
				return null;

			WebtField field = rcvbuf.getField(fldkey);
			if (field == null)
				return null;

			WebtFieldElement element = field.get(nth);
			if (element == null)
				return null;

			return element.stringValue();
		} catch (WebtException e) {
			tperrno = e.getTPError();
			return null;
		}
	}

	public String getString(int fldkey, int nth, String charset)
	{
		try {
			if (rcvbuf == null)
				return null;

			WebtField field = rcvbuf.getField(fldkey);
			if (field == null)
				return null;

			WebtFieldElement element = field.get(nth);
			if (element == null)
				return null;

			return element.stringValue(charset);
		} catch (WebtException e) {
			tperrno = e.getTPError();
			return null;
		}
	}

	public byte[] getBytes(int fldkey, int nth)
	{
		try {
			if (rcvbuf == null)
				return null;

			WebtField field = rcvbuf.getField(fldkey);
			if (field == null)
				return null;

			WebtFieldElement element = field.get(nth);
			if (element == null)
				return null;

			return element.bytesValue();
		} catch (WebtException e) {
			tperrno = e.getTPError();
			return null;
		}
	}

	public Short getShort(int fldkey, int nth)
	{
		try {
			if (rcvbuf == null)
				return null;

			WebtField field = rcvbuf.getField(fldkey);
			if (field == null)
				return null;

			WebtFieldElement element = field.get(nth);
			if (element == null)
				return null;

			return new Short(element.shortValue());
		} catch (WebtException e) {
			tperrno = e.getTPError();
			return null;
		}
	}

	public Integer getInteger(int fldkey, int nth)
	{
		try {
			if (rcvbuf == null)
				return null;

			WebtField field = rcvbuf.getField(fldkey);
			if (field == null)
				return null;

			WebtFieldElement element = field.get(nth);
			if (element == null)
				return null;

			return new Integer(element.intValue());
		} catch (WebtException e) {
			tperrno = e.getTPError();
			return null;
		}
	}

	public Long getLong(int fldkey, int nth)
	{
		try {
			if (rcvbuf == null)
				return null;

			WebtField field = rcvbuf.getField(fldkey);
			if (field == null)
				return null;

			WebtFieldElement element = field.get(nth);
			if (element == null)
				return null;

			return new Long(element.longValue());
		} catch (WebtException e) {
			tperrno = e.getTPError();
			return null;
		}
	}

	public Float getFloat(int fldkey, int nth)
	{
		try {
			if (rcvbuf == null)
				return null;

			WebtField field = rcvbuf.getField(fldkey);
			if (field == null)
				return null;

			WebtFieldElement element = field.get(nth);
			if (element == null)
				return null;

			return new Float(element.floatValue());
		} catch (WebtException e) {
			tperrno = e.getTPError();
			return null;
		}
	}

	public Double getDouble(int fldkey, int nth)
	{
		try {
			if (rcvbuf == null)
				return null;

			WebtField field = rcvbuf.getField(fldkey);
			if (field == null)
				return null;

			WebtFieldElement element = field.get(nth);
			if (element == null)
				return null;

			return new Double(element.doubleValue());
		} catch (WebtException e) {
			tperrno = e.getTPError();
			return null;
		}
	}

	/**
	 * Counts the values left in the reply field; 0 means no reply, no such field or a
	 * WebtException. The count falls by one after each read that removes a value.
	 */
	public int getRxNumItems(int fldkey)
	{
		try {
			if (rcvbuf == null)
				return 0;

			WebtField field = rcvbuf.getField(fldkey);
			if (field == null)
				return 0;

			return field.size();
		} catch (WebtException e) {
			tperrno = e.getTPError();
			return 0;
		}
	}

	/**
	 * Counts the values for fldkey in the send buffer, so it shows what syncCall will send.
	 */
	public int getTxNumItems(int fldkey)
	{
		try {
			if (sndbuf == null)
				return 0;

			WebtField field = sndbuf.getField(fldkey);
			if (field == null)
				return 0;

			return field.size();
		} catch (WebtException e) {
			tperrno = e.getTPError();
			return 0;
		}
	}

	/**
	 * Sets the whole send buffer content from one string instead of keyed fields; a WebtException
	 * gives false and sets tperrno.
	 */
	public boolean setStringBuffer(String val)
	{
		try {
			sndbuf.setString(val);
			return true;
		} catch (WebtException e) {
			tperrno = e.getTPError();
			return false;
		}
	}

	/**
	 * Like setStringBuffer(val), but the string is encoded with the given charset.
	 */
	public boolean setStringBuffer(String val, String charset)
	{
		try {
			sndbuf.setString(val, charset);
			return true;
		} catch (WebtException e) {
			tperrno = e.getTPError();
			return false;
		}
	}

	/**
	 * Sets the whole send buffer content from the byte array; failures are reported the same way
	 * as in setStringBuffer.
	 */
	public boolean setCarrayBuffer(byte[] val)
	{
		try {
			sndbuf.setBytes(val);
			return true;
		} catch (WebtException e) {
			tperrno = e.getTPError();
			return false;
		}
	}

	/**
	 * Reads the whole reply as one string; it is null when no reply exists or when a WebtException
	 * sets tperrno.
	 */
	public String getStringBuffer()
	{
		try {
			if (rcvbuf == null)
				return null;

			return rcvbuf.getString();
		} catch (WebtException e) {
			tperrno = e.getTPError();
			return null;
		}
	}

	/**
	 * Like getStringBuffer(), but the reply is decoded with the given charset.
	 */
	public String getStringBuffer(String charset)
	{
		try {
			if (rcvbuf == null)
				return null;

			return rcvbuf.getString(charset);
		} catch (WebtException e) {
			tperrno = e.getTPError();
			return null;
		}
	}

	/**
	 * Returns the whole reply as a byte array; like the other reply readers, it returns null
	 * before any reply has arrived.
	 */
	public byte[] getCarrayBuffer()
	{
		try {
			if (rcvbuf == null)
				return null;

			return rcvbuf.getBytes();
		} catch (WebtException e) {
			tperrno = e.getTPError();
			return null;
		}
	}
}
