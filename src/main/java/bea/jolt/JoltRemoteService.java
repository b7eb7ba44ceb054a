package bea.jolt;

import java.util.Hashtable;

import jeus.util.logging.Journal;

import tmax.webt.WebtAttribute;
import tmax.webt.WebtBuffer;
import tmax.webt.WebtBufferException;
import tmax.webt.WebtException;
import tmax.webt.WebtField;
import tmax.webt.WebtFieldElement;
import tmax.webt.WebtRemoteService;
import tmax.webt.WebtServiceException;
import tmax.webt.WebtServiceFailException;
import tmax.webt.WebtTXException;
import tmax.webt.WebtTransaction;
import tmax.webt.io.WebtLogger;

/**
 * An instance of a JoltRemoteService represents a call to a particular remote service.
 * The arguments from the caller are packaged into a send buffer, and the call itself is
 * carried out by a WebtRemoteService. When the service completes, the reply buffer is kept
 * in this object and can be read through the get methods.
 **/
public class JoltRemoteService extends JoltRequest implements Message {
	protected final Journal logger;
	protected WebtRemoteService service;
	protected WebtBuffer sndbuf;
	protected WebtBuffer rcvbuf;

	public static Hashtable defs;
	/**
	 * Number of bytes that addCarray has placed in the send buffer since the last clear or call.
	 * addCarray uses it as the offset where the next bytes go.
	 */
	private int len = 0;

	/**
	 * This constructor does not create a WebtRemoteService, so service stays null here.
	 */
	protected JoltRemoteService(Session session) throws ServiceException {
		super(session);
		logger = WebtLogger.getDefaultLogger();
	}

	public JoltRemoteService(String svcname, Session session) throws ServiceException {
		super(session);
		try {
			// session must be a JoltSession, since its Webt connection is taken through a cast. A
			// failure to create the service is wrapped in a ServiceException.
			service = new WebtRemoteService(svcname, ((JoltSession) session).getWebtConnection());
		} catch (WebtServiceException e) {
			throw new ServiceException("fail to init JoltRemoteService", e);
		}
		logger = WebtLogger.getDefaultLogger();
	}

	public void done() { }

	/**
	 * Returns the request type.
	 */
	public int getRequestType() {
		return 7;
	}

	/**
	 * Returns the name of this service.
	 */
	public String getName() {
		return service.getServiceName();
	}

	/**
	 * Returns the application code returned from the service, or 0 if there is no reply yet.
	 */
	public int getApplicationCode() {
		// This is also 0 after a call that failed without a reply buffer, because call clears
		// rcvbuf first.
		if (rcvbuf != null)
			return rcvbuf.getUserReturnCode();
		else
			return 0;
	}

	/**
	 * Returns the JoltDefinition registered for this service's name.
	 */
	public JoltDefinition getDefinition() {
		// defs is static and shared by every instance. Hashtable.get returns null when nothing is
		// registered under this service's name.
		return (JoltDefinition) defs.get(getName());
	}

	/**
	 * Removes all data from the message.
	 **/
	public void clear() {
		// len is reset together with the buffers so the next addCarray starts at offset 0.
		sndbuf = null;
		rcvbuf = null;
		len = 0;
	}

	/**
	 * Appends a Carray (array of bytes) to the message buffer.
	 *
	 * @param value	byte Array
	 **/
	public void addCarray(String name, byte[] value) {
		// The first write to an empty message fixes the buffer type, here a carray buffer. An
		// existing buffer is reused whatever its type.
		if (sndbuf == null) {
			sndbuf = service.createCarrayBuffer();
		}
		try {
			// Each append rebuilds the whole array. For example, with len 3 and a 2-byte value, a
			// 5-byte array gets the 3 existing bytes at 0..2 and the new ones at 3..4, and len
			// becomes 5.
			byte[] data = new byte[len + value.length];
			if (len > 0)
				System.arraycopy(sndbuf.getBytes(), 0, data, 0, len);
			System.arraycopy(value, 0, data, len, value.length);
			sndbuf.setBytes(data, 0, data.length);
		} catch (WebtBufferException ex) {
			throw new ServiceException(ex.getMessage(), ex);
		}
		// len grows only after setBytes succeeds, so a failed append leaves the count matching the
		// buffer.
		len += value.length;
	}

	/**
	 * Adds a byte value to the message that the client is sending to the server.
	 *
	 * @param name	Field identifier.
	 * @param value	Value to assign.
	 **/
	public void addByte(String name, byte value) {
		// The first value added to an empty message makes the send buffer a field buffer. Later
		// writes reuse whichever buffer already exists.
		if (sndbuf == null) {
			sndbuf = service.createFieldBuffer();
		}
		try {
			sndbuf.createField(name).add(value);
		} catch (WebtBufferException ex) {
			throw new ServiceException(ex.getMessage(), ex);
		}
	}

	/**
	 * Adds a 16-bit integer to the message that the client is sending to the server.
	 *
	 * @param name	Field identifier.
	 * @param value	16-bit integer to assign.
	 **/
	public void addShort(String name, short value) {
		if (sndbuf == null) {
			sndbuf = service.createFieldBuffer();
		}
		try {
			sndbuf.createField(name).add(value);
		} catch (WebtBufferException ex) {
			throw new ServiceException(ex.getMessage(), ex);
		}
	}

	/**
	 * Adds an int value to the message that the client is sending to the server.
	 *
	 * @param name	Field identifier.
	 * @param value	Value to assign.
	 **/
	public void addInt(String name, int value) {
		if (sndbuf == null) {
			sndbuf = service.createFieldBuffer();
		}
		try {
			sndbuf.createField(name).add(value);
		} catch (WebtBufferException ex) {
			throw new ServiceException(ex.getMessage(), ex);
		}
	}

	/**
	 * Adds a float value to the message that the client is sending to the server.
	 *
	 * @param name	Field identifier.
	 * @param value	Value to assign.
	 **/
	public void addFloat(String name, float value) {
		if (sndbuf == null) {
			sndbuf = service.createFieldBuffer();
		}
		try {
			sndbuf.createField(name).add(value);
		} catch (WebtBufferException ex) {
			throw new ServiceException(ex.getMessage(), ex);
		}
	}

	/**
	 * Adds a double value to the message that the client is sending to the server.
	 *
	 * @param name	Field identifier.
	 * @param value	Value to assign.
	 **/
	public void addDouble(String name, double value) {
		if (sndbuf == null) {
			sndbuf = service.createFieldBuffer();
		}
		try {
			sndbuf.createField(name).add(value);
		} catch (WebtBufferException ex) {
			throw new ServiceException(ex.getMessage(), ex);
		}
	}

	/**
	 * Adds a String to the message that the client is sending to the server.
	 *
	 * @param name	Field identifier.
	 * @param value	Value to assign.
	 **/
	public void addString(String name, String value) {
		if (sndbuf == null) {
			sndbuf = service.createFieldBuffer();
		}
		try {
			sndbuf.createField(name).add(value);
		} catch (WebtBufferException ex) {
			throw new ServiceException(ex.getMessage(), ex);
		}
	}

	/**
	 * Adds a binary string byte array value to the message that the client is sending to
	 * the server.
	 *
	 * @param name	Field identifier.
	 * @param value	Value to assign.
	 * @param len	The number of elements to copy.
	 **/
	public void addBytes(String name, byte[] value, int len) {
		if (sndbuf == null) {
			sndbuf = service.createFieldBuffer();
		}
		try {
			// Only the first len bytes of value are added as one new value of the field.
			sndbuf.createField(name).add(value, 0, len);
		} catch (WebtBufferException ex) {
			throw new ServiceException(ex.getMessage(), ex);
		}
	}

	/**
	 * Replaces the first byte value of the field to be sent to the server.
	 *
	 * @param name	Field identifier.
	 * @param value	Value to assign.
	 **/
	public void setByte(String name, byte value) {
		if (sndbuf == null) {
			sndbuf = service.createFieldBuffer();
		}
		try {
			WebtField field = sndbuf.createField(name);
			// Overwrites the value at index 0 of the field. It does not add a value.
			field.replace(value, 0);
		} catch (WebtBufferException ex) {
			throw new ServiceException(ex.getMessage(), ex);
		}
	}

	/**
	 * Replaces the first 16-bit integer value of the field to be sent to the server.
	 *
	 * @param name	Field identifier.
	 * @param value	Value to assign.
	 **/
	public void setShort(String name, short value) {
		if (sndbuf == null) {
			sndbuf = service.createFieldBuffer();
		}
		try {
			WebtField field = sndbuf.createField(name);
			field.replace(value, 0);
		} catch (WebtBufferException ex) {
			throw new ServiceException(ex.getMessage(), ex);
		}
	}

	/**
	 * Replaces the first int value of the field to be sent to the server.
	 *
	 * @param name	Field identifier.
	 * @param value	Value to assign.
	 **/
	public void setInt(String name, int value) {
		if (sndbuf == null) {
			sndbuf = service.createFieldBuffer();
		}
		try {
			WebtField field = sndbuf.createField(name);
			field.replace(value, 0);
		} catch (WebtBufferException ex) {
			throw new ServiceException(ex.getMessage(), ex);
		}
	}

	/**
	 * Replaces the first float value of the field to be sent to the server.
	 *
	 * @param name	Field identifier.
	 * @param value	Value to assign.
	 **/
	public void setFloat(String name, float value) {
		if (sndbuf == null) {
			sndbuf = service.createFieldBuffer();
		}
		try {
			WebtField field = sndbuf.createField(name);
			field.replace(value, 0);
		} catch (WebtBufferException ex) {
			throw new ServiceException(ex.getMessage(), ex);
		}
	}

	/**
	 * Replaces the first double value of the field to be sent to the server.
	 *
	 * @param name	Field identifier.
	 * @param value	Value to assign.
	 **/
	public void setDouble(String name, double value) {
		if (sndbuf == null) {
			sndbuf = service.createFieldBuffer();
		}
		try {
			WebtField field = sndbuf.createField(name);
			field.replace(value, 0);
		} catch (WebtBufferException ex) {
			throw new ServiceException(ex.getMessage(), ex);
		}
	}

	/**
	 * Sets the String value to be sent to the server. The name "STRING" on an empty message
	 * selects a string buffer; otherwise the first value of the named field is replaced.
	 *
	 * @param name	Field identifier.
	 * @param value	Value to assign.
	 **/
	public void setString(String name, String value) {
		if (sndbuf == null) {
			// The buffer type is chosen only while the message is empty. Once sndbuf exists, the
			// name "STRING" no longer matters and the existing buffer's type alone picks the
			// branch below.
			if (name.equals("STRING"))
				sndbuf = service.createStringBuffer();
			else
				sndbuf = service.createFieldBuffer();
		}
		try {
			if (sndbuf.getBufferType() == WebtBuffer.BT_FIELD) {
				WebtField field = sndbuf.createField(name);
				field.replace(value, 0);
			} else {
				// A string buffer holds one value, so the whole buffer is set to value and name is
				// ignored.
				sndbuf.setString(value);
			}
		} catch (WebtBufferException ex) {
			throw new ServiceException(ex.getMessage(), ex);
		}
	}

	/**
	 * Sets the binary string value to be sent to the server. The name "CARRAY" on an empty
	 * message selects a carray buffer; otherwise the first value of the named field is replaced.
	 *
	 * @param name	Field identifier.
	 * @param value	Value to assign.
	 * @param len	The number of elements to copy.
	 **/
	public void setBytes(String name, byte[] value, int len) {
		if (sndbuf == null) {
			// As in setString, "CARRAY" picks a carray buffer only while the message is empty.
			if (name.equals("CARRAY"))
				sndbuf = service.createCarrayBuffer();
			else
				sndbuf = service.createFieldBuffer();
		}
		try {
			if (sndbuf.getBufferType() == WebtBuffer.BT_FIELD) {
				WebtField field = sndbuf.createField(name);
				// Replaces the first value of the field with the first len bytes of value.
				field.replace(value, 0, len, 0);
			} else {
				// With a carray buffer, the first len bytes of value become the entire contents
				// and name is ignored. The addCarray counter len is not changed.
				sndbuf.setBytes(value, 0, len);
			}
		} catch (WebtBufferException ex) {
			throw new ServiceException(ex.getMessage(), ex);
		}
	}

	/**
	 * Replaces the byte value at the given index of the field to be sent to the server.
	 *
	 * @param name	Field identifier.
	 * @param index	Index of the value.
	 * @param value	Value to assign.
	 **/
	public void setByteItem(String name, int index, byte value) {
		if (sndbuf == null) {
			sndbuf = service.createFieldBuffer();
		}
		try {
			// index picks which value of the field is replaced. Index 0 behaves like setByte.
			sndbuf.createField(name).replace(value, index);
		} catch (WebtBufferException ex) {
			throw new ServiceException(ex.getMessage(), ex);
		}
	}

	/**
	 * Replaces the 16-bit integer value at the given index of the field to be sent to the
	 * server.
	 *
	 * @param name	Field identifier.
	 * @param index	Index of the value.
	 * @param value	Value to assign.
	 **/
	public void setShortItem(String name, int index, short value) {
		if (sndbuf == null) {
			sndbuf = service.createFieldBuffer();
		}
		try {
			sndbuf.createField(name).replace(value, index);
		} catch (WebtBufferException ex) {
			throw new ServiceException(ex.getMessage(), ex);
		}
	}

	/**
	 * Replaces the int value at the given index of the field to be sent to the server.
	 *
	 * @param name	Field identifier.
	 * @param index	Index of the value.
	 * @param value	Value to assign.
	 **/
	public void setIntItem(String name, int index, int value) {
		if (sndbuf == null) {
			sndbuf = service.createFieldBuffer();
		}
		try {
			sndbuf.createField(name).replace(value, index);
		} catch (WebtBufferException ex) {
			throw new ServiceException(ex.getMessage(), ex);
		}
	}

	/**
	 * Replaces the float value at the given index of the field to be sent to the server.
	 *
	 * @param name	Field identifier.
	 * @param index	Index of the value.
	 * @param value	Value to assign.
	 **/
	public void setFloatItem(String name, int index, float value) {
		if (sndbuf == null) {
			sndbuf = service.createFieldBuffer();
		}
		try {
			sndbuf.createField(name).replace(value, index);
		} catch (WebtBufferException ex) {
			throw new ServiceException(ex.getMessage(), ex);
		}
	}

	/**
	 * Replaces the double value at the given index of the field to be sent to the server.
	 *
	 * @param name	Field identifier.
	 * @param index	Index of the value.
	 * @param value	Value to assign.
	 **/
	public void setDoubleItem(String name, int index, double value) {
		if (sndbuf == null) {
			sndbuf = service.createFieldBuffer();
		}
		try {
			sndbuf.createField(name).replace(value, index);
		} catch (WebtBufferException ex) {
			throw new ServiceException(ex.getMessage(), ex);
		}
	}


	/**
	 * Replaces the String value at the given index of the field to be sent to the server.
	 *
	 * @param name	Field identifier.
	 * @param index	Index of the value.
	 * @param value	Value to assign.
	 **/
	public void setStringItem(String name, int index, String value) {
		if (sndbuf == null) {
			sndbuf = service.createFieldBuffer();
		}
		try {
			sndbuf.createField(name).replace(value, index);
		} catch (WebtBufferException ex) {
			throw new ServiceException(ex.getMessage(), ex);
		}
	}


	/**
	 * Replaces the binary string value at the given index of the field to be sent to the
	 * server.
	 *
	 *  @param name	Field identifier.
	 *  @param index	Index of the value.
	 *  @param value	Value to assign.
	 *  @param len	The number of elements to copy.
	 **/
	public void setBytesItem(String name, int index, byte[] value, int len) {
		if (sndbuf == null) {
			sndbuf = service.createFieldBuffer();
		}
		try {
			sndbuf.createField(name).replace(value, 0, len, index);
		} catch (WebtBufferException ex) {
			throw new ServiceException(ex.getMessage(), ex);
		}
	}

	/**
	 * Removes the first value of the field. On an empty message only a field buffer is created.
	 *
	 * @param name	Field identifier.
	 **/
	public void delete(String name) {
		// On an empty message nothing is removed. A field buffer is created, so later writes go to
		// a field buffer.
		if (sndbuf == null) {
			sndbuf = service.createFieldBuffer();
		} else {
			try {
				sndbuf.createField(name).remove(0);
			} catch (WebtBufferException ex) {
				throw new ServiceException(ex.getMessage(), ex);
			}
		}
	}

	/**
	 * Removes the value at the given index of the field. On an empty message only a field
	 * buffer is created.
	 *
	 * @param name	Field identifier.
	 * @param index	Index of the value.
	 **/
	public void deleteItem(String name, int index) {
		// As in delete, an empty message only gets a field buffer and nothing is removed.
		if (sndbuf == null) {
			sndbuf = service.createFieldBuffer();
		} else {
			try {
				sndbuf.createField(name).remove(index);
			} catch (WebtBufferException ex) {
				throw new ServiceException(ex.getMessage(), ex);
			}
		}
	}

	/**
	 * Returns the number of occurrences of the specified name in the response message.
	 *
	 * @param name	Field identifier.
	 **/
	public int getOccurrenceCount(String name) {
		// This is 0 before any call, after clear, and when the reply lacks the field.
		if (rcvbuf == null)
			return 0;
		try {
			WebtField field = rcvbuf.getField(name);
			if (field == null)
				return 0;
			return field.size();
		} catch (WebtBufferException ex) {
			throw new ServiceException(ex.getMessage(), ex);
		}
	}

	/**
	 * Returns the byte with the specified name in the message. Returns the default value if
	 * the field is not in the message. Buffer errors are thrown as exceptions.
	 *
	 * @param name	Field identifier.
	 * @param defaultValue	The return value if field is not found.
	 **/
	public byte getByteDef(String name, byte defaultValue) {
		if (rcvbuf == null)
			return defaultValue;
		try {
			WebtField field = rcvbuf.getField(name);
			if (field == null)
				return defaultValue;
			// Only the first value is read. A missing first value gives defaultValue, but errors
			// from reading it are thrown as ServiceException.
			WebtFieldElement e = field.get(0);
			if(e == null )
				return defaultValue ;
			return e.byteValue();
		} catch (WebtBufferException ex) {
			throw new ServiceException(ex.getMessage(), ex);
		}
	}

	/**
	 * Returns the 16-bit integer with the specified name in the message. Returns the default
	 * value if the field is not in the message. Buffer errors are thrown as exceptions.
	 *
	 * @param name	Field identifier.
	 * @param defaultValue	The return value if field is not found.
	 **/
	public short getShortDef(String name, short defaultValue) {
		if (rcvbuf == null)
			return defaultValue;
		try {
			WebtField field = rcvbuf.getField(name);
			if (field == null)
				return defaultValue;
			WebtFieldElement e = field.get(0);
			if(e == null )
				return defaultValue ;
			return e.shortValue();
		} catch (WebtBufferException ex) {
			throw new ServiceException(ex.getMessage(), ex);
		}
	}

	/**
	 * Returns the int with the specified name in the message. Returns the default value if
	 * the field is not in the message. Buffer errors are thrown as exceptions.
	 *
	 * @param name	Field identifier.
	 * @param defaultValue	The return value if field is not found.
	 **/
	public int getIntDef(String name, int defaultValue) {
		if (rcvbuf == null)
			return defaultValue;
		try {
			WebtField field = rcvbuf.getField(name);
			if (field == null)
				return defaultValue;
			WebtFieldElement e = field.get(0);
			if(e == null )
				return defaultValue ;

			return e.intValue();
		} catch (WebtBufferException ex) {
			throw new ServiceException(ex.getMessage(), ex);
		}
	}

	/**
	 * Returns the float with the specified name in the message. Returns the default value if
	 * the field is not in the message. Buffer errors are thrown as exceptions.
	 *
	 * @param name	Field identifier.
	 * @param defaultValue	The return value if field is not found.
	 **/
	public float getFloatDef(String name, float defaultValue) {
		if (rcvbuf == null)
			return defaultValue;
		try {
			WebtField field = rcvbuf.getField(name);
			if (field == null)
				return defaultValue;
			WebtFieldElement e = field.get(0);
			if(e == null )
				return defaultValue ;
			return e.floatValue();
		} catch (WebtBufferException ex) {
			throw new ServiceException(ex.getMessage(), ex);
		}
	}

	/**
	 * Returns the double value with the specified name in the message. Returns the default
	 * value if the field is not in the message. Buffer errors are thrown as exceptions.
	 *
	 * @param name	Field identifier.
	 * @param defaultValue	The return value if field is not found.
	 **/
	public double getDoubleDef(String name, double defaultValue) {
		if (rcvbuf == null)
			return defaultValue;
		try {
			WebtField field = rcvbuf.getField(name);
			if (field == null)
				return defaultValue;
			WebtFieldElement e = field.get(0);
			if( e == null )
				return defaultValue ;
			return e.doubleValue();
		} catch (WebtBufferException ex) {
			throw new ServiceException(ex.getMessage(), ex);
		}
	}

	/**
	 * Returns the first String with the specified identifier in the message. Returns the
	 * default value if the field is not in the message.
	 *
	 * @param name	Field identifier.
	 * @param defaultValue	The return value if field is not found.
	 **/
	public String getStringDef(String name, String defaultValue) {
		if (rcvbuf == null)
			return defaultValue;
		try {
			// A string or carray reply has no fields. The whole buffer is returned, and name and
			// defaultValue are ignored.
			if (rcvbuf.getBufferType() != WebtBuffer.BT_FIELD)
				return rcvbuf.getString();
			WebtField field = rcvbuf.getField(name);
			if (field == null)
				return defaultValue;
			WebtFieldElement e = field.get(0);
			if( e == null )
				return defaultValue ;
			return e.stringValue();
		} catch (WebtBufferException ex) {
			throw new ServiceException(ex.getMessage(), ex);
		}
	}

	/**
	 * Returns the first binary string with the specified identifier in the message. Returns
	 * the default value if the field is not in the message.
	 *
	 * @param name	Field identifier.
	 * @param defaultValue	The return value if field is not found.
	 **/
	public byte[] getBytesDef(String name, byte[] defaultValue) {
		if (rcvbuf == null)
			return defaultValue;
		try {
			// A string or carray reply is returned whole, and name and defaultValue are ignored.
			if (rcvbuf.getBufferType() != WebtBuffer.BT_FIELD)
				return rcvbuf.getBytes();
			WebtField field = rcvbuf.getField(name);
			if (field == null)
				return defaultValue;
			WebtFieldElement e = field.get(0);
			if (  e == null )
				return defaultValue ;
			return e.bytesValue();
		} catch (WebtBufferException ex) {
			throw new ServiceException(ex.getMessage(), ex);
		}
	}

	/**
	 * Returns the byte value of the specified item in the message. Returns the default value
	 * if the field or item is missing or cannot be read. Errors looking up the field are
	 * thrown as exceptions.
	 *
	 * @param name	Field identifier.
	 * @param index	Index of the value.
	 * @param defaultValue	The return value if field is not found.
	 **/
	public byte getByteItemDef(String name, int index, byte defaultValue) {
		if (rcvbuf == null)
			return defaultValue;

		// Errors looking up the field are thrown. Only the item read further down falls back to
		// defaultValue.
		WebtField  field = null;
		try {
			field = rcvbuf.getField(name);
		} catch (WebtBufferException ex) {
			throw new ServiceException(ex.getMessage(), ex);
		}

		if (field == null)
			return defaultValue;
		// The message is built only when debug logging is enabled.
		if( logger.isLoggable(WebtLogger.LEVEL_DEBUG))
			logger.debug("[JTWRPP-005]  getByteItemDef(" + name +", "+ index +") called with field = "+field.toString() );
		// Anything thrown while fetching or converting the item yields defaultValue instead of
		// propagating, unlike the getXxxDef methods.
		try {
			WebtFieldElement e = field.get(index);
			if( e == null )
				return defaultValue ;
			return e.byteValue();
		} catch ( Throwable t) {
			return defaultValue ;
		}
	}

	/**
	 * Returns the 16-bit integer value of the specified item in the message. Returns the
	 * default value if the field or item is missing or cannot be read. Errors looking up the
	 * field are thrown as exceptions.
	 *
	 * @param name	Field identifier.
	 * @param index	Index of the value.
	 * @param defaultValue	The return value if field is not found.
	 **/
	public short getShortItemDef(String name, int index, short defaultValue) {
		if (rcvbuf == null)
			return defaultValue;

		WebtField  field = null;
		try {
			field = rcvbuf.getField(name);
		} catch (WebtBufferException ex) {
			throw new ServiceException(ex.getMessage(), ex);
		}
		if (field == null)
			return defaultValue;

		// Any Throwable from fetching or converting the item is swallowed and defaultValue is
		// returned.
		try {
			WebtFieldElement e =  field.get(index);
			if( e == null )
				return defaultValue ;
			return e.shortValue() ;
		} catch (Throwable t ) {
			return defaultValue ;
		}
	}

	/**
	 * Returns the int value of the specified item in the message. Returns the default value
	 * if the field or item is missing or cannot be read. Errors looking up the field are
	 * thrown as exceptions.
	 *
	 * @param name	Field identifier.
	 * @param index	Index of the value.
	 * @param defaultValue	The return value if field is not found.
	 **/
	public int getIntItemDef(String name, int index, int defaultValue) {
		if (rcvbuf == null)
			return defaultValue;

		WebtField  field = null;
		try {
			field = rcvbuf.getField(name);
		} catch (WebtBufferException ex) {
			throw new ServiceException(ex.getMessage(), ex);
		}
		if (field == null)
			return defaultValue;

		try {
			WebtFieldElement e =  field.get(index);
			if( e == null )
				return defaultValue ;
			return e.intValue() ;
		} catch (Throwable t ) {
			return defaultValue ;
		}
	}

	/**
	 * Returns the float value of the specified item in the message. Returns the default value
	 * if the field or item is missing or cannot be read. Errors looking up the field are
	 * thrown as exceptions.
	 *
	 * @param name	Field identifier.
	 * @param index	Index of the value.
	 * @param defaultValue	The return value if field is not found.
	 **/
	public float getFloatItemDef(String name, int index, float defaultValue) {
		if (rcvbuf == null)
			return defaultValue;

		WebtField  field = null;
		try {
			field = rcvbuf.getField(name);
		} catch (WebtBufferException ex) {
			throw new ServiceException(ex.getMessage(), ex);
		}
		if (field == null)
			return defaultValue;

		try {
			WebtFieldElement e =  field.get(index);
			if( e == null )
				return defaultValue ;
			return e.floatValue() ;
		} catch (Throwable t ) {
			return defaultValue ;
		}
	}

	/**
	 * Returns the double value of the specified item in the message. Returns the default
	 * value if the field or item is missing or cannot be read. Errors looking up the field
	 * are thrown as exceptions.
	 *
	 * @param name	Field identifier.
	 * @param index	Index of the value.
	 * @param defaultValue	The return value if field is not found.
	 **/
	public double getDoubleItemDef(String name, int index, double defaultValue) {
		if (rcvbuf == null)
			return defaultValue;

		WebtField  field = null;
		try {
			field = rcvbuf.getField(name);
		} catch (WebtBufferException ex) {
			throw new ServiceException(ex.getMessage(), ex);
		}
		if (field == null)
			return defaultValue;

		try {
			WebtFieldElement e =  field.get(index);
			if( e == null )
				return defaultValue ;
			return e.doubleValue() ;
		} catch (Throwable t ) {
			return defaultValue ;
		}
	}

	/**
	 * Returns the String value of the specified field and index in the message. Returns the
	 * default value if the field or item is missing or cannot be read. Errors looking up the
	 * field are thrown as exceptions.
	 *
	 * @param name	Field identifier.
	 * @param index	Index of the value.
	 * @param defaultValue	The return value if field is not found.
	 **/
	public String getStringItemDef(String name, int index, String defaultValue) {
		if (rcvbuf == null)
			return defaultValue;
		if( logger.isLoggable(WebtLogger.LEVEL_DEBUG))
			logger.debug("[JTWRPP-006] name = "+ name );
		WebtField  field = null;
		try {
			field = rcvbuf.getField(name);
		} catch (WebtBufferException ex) {
			throw new ServiceException(ex.getMessage(), ex);
		}
		if (field == null)
			return defaultValue;

		// Any Throwable here, including one from the debug message, yields defaultValue.
		try {
			WebtFieldElement e =  field.get(index);
			if( e == null )
				return defaultValue ;
			if( logger.isLoggable(WebtLogger.LEVEL_DEBUG))
				logger.debug("[JTWRPP-007] WebtFieldElement = "+ e.stringValue() );
			return e.stringValue() ;
		} catch (Throwable t ) {
			return defaultValue ;
		}
	}

	/**
	 * Returns the binary string value of the specified field and index in the message.
	 * Returns the default value if the field or item is missing or cannot be read. Errors
	 * looking up the field are thrown as exceptions.
	 *
	 * @param name	Field identifier.
	 * @param index	Index of the value.
	 * @param defaultValue	The return value if field is not found.
	 **/
	public byte[] getBytesItemDef(String name, int index, byte[] defaultValue) {
		if (rcvbuf == null)
			return defaultValue;

		WebtField  field = null;
		try {
			field = rcvbuf.getField(name);
		} catch (WebtBufferException ex) {
			throw new ServiceException(ex.getMessage(), ex);
		}
		if (field == null)
			return defaultValue;

		try {
			WebtFieldElement e =  field.get(index);
			if( e == null )
				return defaultValue ;
			return e.bytesValue() ;
		} catch (Throwable t ) {
			return defaultValue ;
		}

	}

	/**
	 * Returns the whole reply buffer as a byte array.
	 **/
	public byte[] getBytes() {
		// Returns the raw reply whatever its buffer type. Buffer errors are thrown as
		// ServiceException.
		try {
			return rcvbuf.getBytes();
		} catch (WebtBufferException ex) {
			throw new ServiceException(ex.getMessage(), ex);
		}

	}

	/**
	 * Calls the service synchronously with the send buffer and keeps the reply buffer.
	 * If the connection has a transaction but none is given, the call is made with
	 * TPNOTRAN set for its duration.
	 *
	 * @param transaction	The caller's transaction, or null.
	 *
	 **/
	public void call(Transaction transaction) throws ServiceException, TransactionException, ApplicationException {

		WebtTransaction  wtrans = service.getConnection().getTransaction() ;
		System.out.println("JoltRemoteService.call() start.....");
		if( logger.isLoggable(WebtLogger.LEVEL_DEBUG))
			logger.debug("[JTWRPP-003] WebtTransaction = "+ wtrans );
		if( logger.isLoggable(WebtLogger.LEVEL_DEBUG))
			logger.debug("[JTWRPP-004] Transaction = "+ transaction );

		// The call is kept outside the connection's transaction only when the connection has one
		// and the caller passed none. In every other case the attribute is left as it was, and the
		// finally block clears it afterwards.
		if ( wtrans != null && transaction == null)
			service.setAttribute(WebtAttribute.TPNOTRAN, true);
		// The old reply is dropped before calling. A failed call then leaves no stale reply for
		// the get methods, except for a service failure, which stores its own reply below.
		rcvbuf = null;
		try {
			if( logger.isLoggable(WebtLogger.LEVEL_DEBUG))
				logger.debug("[JTWRPP-001]  tpcall sndbuf of service="+service.getServiceName()+ " : "+sndbuf);
			// The call is synchronous. sndbuf is sent as built, and the reply replaces rcvbuf only
			// when the call succeeds.
			rcvbuf = service.tpcall(sndbuf);
			if( logger.isLoggable(WebtLogger.LEVEL_DEBUG))
				logger.debug("[JTWRPP-002]  tpcall result of service="+service.getServiceName()+ " : "+rcvbuf);
		} catch (WebtServiceFailException sfe) {
			// The failure reply is kept so that getApplicationCode and the get methods can still
			// read what the service sent back after the ApplicationException reaches the caller.
			rcvbuf = sfe.getReceiveBuffer();
			throw new ApplicationException(11, null, "service fail returned");
		} catch (WebtTXException txe) {
			// Transaction failures are caught ahead of the general WebtException so they map to a
			// TransactionException. Every other WebtException becomes a ServiceException that
			// carries its TP error and the original exception.
			throw new TransactionException(14, null, "transaction fail", txe);
		} catch (WebtException e) {
			// The root cause is only printed here. The thrown ServiceException still wraps e
			// itself.
			Throwable t = e.getRootCause();
			if (t != null) {
				t.printStackTrace();
			}
			throw new ServiceException(e.getTPError(), null, "service error occured", e);
		} finally {
			// This runs on every exit, each exception path included, so TPNOTRAN is always
			// switched back off when call returns or throws. It also resets len, so the next
			// addCarray builds a new array from offset 0 rather than appending to the bytes that
			// were just sent.
			service.setAttribute(WebtAttribute.TPNOTRAN, false);
			len = 0;
		}

	}


}
