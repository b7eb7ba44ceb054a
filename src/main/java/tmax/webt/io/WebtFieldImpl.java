package tmax.webt.io;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;

import tmax.webt.WebtBufferException;
import tmax.webt.WebtField;
import tmax.webt.WebtFieldElement;
import tmax.webt.util.MessageUtil;

public class WebtFieldImpl extends WebtField {
	public WebtFieldImpl(int fieldKey, String charset) throws WebtBufferException {
		this.fieldKey = fieldKey;
		this.fieldType = resolveFieldType(fieldKey);	// resolve field type by 6 leftmost bits of field key
		this.charset = charset;

	}

	// resolve field type and numeric flag according to field key
	private int resolveFieldType(int fieldKey) throws WebtBufferException {
		int type = fieldKey >> 26;
		switch (type) {
			case 1:
			case 7:
			case 8:
				numericType = false;
				break;
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
				numericType = true;
				break;
			default:
				throw new WebtBufferException(MessageUtil.getText("", 5010, String.valueOf(fieldKey)));
		}
		return type;
	}

	/**
	 * Return total aligned length of all field elements.
	 * 
	 * @return total length of field
	 * @throws WebtBufferException
	 */
	public int length() throws WebtBufferException {
		if (fieldElements.size() <= 0)
			return 0;

		int len = 0;
		for (Enumeration elements = fieldElements.elements(); elements.hasMoreElements();) {
			// elements are always WebtFieldElementImpl instances
			WebtFieldElementImpl e = (WebtFieldElementImpl) elements.nextElement();
			if (e != null)
				len += e.getAlignedLength();
		}
		return len;
	}

	/**
	 * Add field element. Null is ignored.
	 * 
	 * @param e an element to add
	 * @throws WebtBufferException
	 */
	public void add(WebtFieldElement e) throws WebtBufferException {
		if (e != null) {
			fieldElements.addElement(e);
		}
	}

	/**
	 * Append string element. The default character set name of the buffer is
	 * used.
	 * 
	 * @param value string to add
	 * @throws WebtBufferException
	 */
	public void add(String value) throws WebtBufferException {
		if (numericType) {
			fieldElements.addElement(new WebtNumberFieldElement(this, value));
		} else {
			fieldElements.addElement(new WebtByteFieldElement(this, value, charset));
		}
	}

	/**
	 * Append string element with specified character set name.
	 * 
	 * @param value string to add
	 * @param charset character set name used for conversion of the string
	 * @throws WebtBufferException
	 */
	public void add(String value, String charset) throws WebtBufferException {
		if (numericType) {
			fieldElements.addElement(new WebtNumberFieldElement(this, value));
		} else {
			fieldElements.addElement(new WebtByteFieldElement(this, value, charset));
		}
	}

	/**
	 * Append byte element.
	 * 
	 * @param value byte to add
	 * @throws WebtBufferException
	 */
	public void add(byte value) throws WebtBufferException {
		if (numericType) {
			fieldElements.addElement(new WebtNumberFieldElement(this, value));
		} else {
			fieldElements.addElement(new WebtByteFieldElement(this, value));
		}
	}

	/**
	 * Append byte array element. A null array is ignored; an invalid length
	 * is replaced by the array length.
	 * 
	 * @param value byte array to add
	 * @throws WebtBufferException
	 */
	public void add(byte value[], int offset, int length) throws WebtBufferException {
		if (value == null)
			return;

		if (length < 0 || length > value.length) {
			length = value.length;
		}
		if (numericType) {
			fieldElements.addElement(new WebtNumberFieldElement(this, value, offset, length, charset));
		} else {
			fieldElements.addElement(new WebtByteFieldElement(this, value, offset, length, true));
		}
	}

	/**
	 * Append a short element.
	 * 
	 * @param value short to add
	 * @throws WebtBufferException
	 */
	public void add(short value) throws WebtBufferException {
		if (numericType) {
			fieldElements.addElement(new WebtNumberFieldElement(this, value));
		} else {
			fieldElements.addElement(new WebtByteFieldElement(this, value));
		}
	}

	/**
	 * Append an int element.
	 * 
	 * @param value int to add
	 * @throws WebtBufferException
	 */
	public void add(int value) throws WebtBufferException {
		if (numericType) {
			fieldElements.addElement(new WebtNumberFieldElement(this, value));
		} else {
			fieldElements.addElement(new WebtByteFieldElement(this, value));
		}
	}

	/**
	 * Append a long element.
	 * 
	 * @param value long to add
	 * @throws WebtBufferException
	 */
	public void add(long value) throws WebtBufferException {
		if (numericType) {
			fieldElements.addElement(new WebtNumberFieldElement(this, value));
		} else {
			fieldElements.addElement(new WebtByteFieldElement(this, value));
		}
	}

	/**
	 * Append a float element.
	 * 
	 * @param value float to add
	 * @throws WebtBufferException
	 */
	public void add(float value) throws WebtBufferException {
		if (numericType) {
			fieldElements.addElement(new WebtNumberFieldElement(this, value));
		} else {
			fieldElements.addElement(new WebtByteFieldElement(this, value));
		}
	}

	/**
	 * Append a double element.
	 * 
	 * @param value double to add
	 * @throws WebtBufferException
	 */
	public void add(double value) throws WebtBufferException {
		if (numericType) {
			fieldElements.addElement(new WebtNumberFieldElement(this, value));
		} else {
			fieldElements.addElement(new WebtByteFieldElement(this, value));
		}
	}

	/**
	 * Inserts a string element into specified position
	 * On-memory data is shifted.
	 * 
	 * @param value string to insert
	 * @throws WebtBufferException
	 */
	public void insert(String value, int position) throws WebtBufferException {
		checkIndex(position);

		WebtFieldElement e;
		if (numericType)
			e = new WebtNumberFieldElement(this, value);
		else
			e = new WebtByteFieldElement(this, value, charset);

		insert0(e, position);
	}

	/**
	 * Inserts a string element into specified position
	 * On-memory data is shifted.
	 * 
	 * @param value string to insert
	 * @throws WebtBufferException
	 */
	public void insert(String value, String charset, int position) throws WebtBufferException {
		checkIndex(position);

		WebtFieldElement e;
		if (numericType)
			e = new WebtNumberFieldElement(this, value);
		else
			e = new WebtByteFieldElement(this, value, charset);

		insert0(e, position);
	}

	/**
	 * Inserts a byte element into specified position
	 * On-memory data is shifted.
	 * 
	 * @param value byte to insert
	 * @throws WebtBufferException
	 */
	public void insert(byte value, int position) throws WebtBufferException {
		checkIndex(position);

		WebtFieldElement e;
		if (numericType)
			e = new WebtNumberFieldElement(this, value);
		else
			e = new WebtByteFieldElement(this, value);

		insert0(e, position);
	}

	/**
	 * Inserts a byte array element into specified position
	 * On-memory data is shifted.
	 * 
	 * @param value byte array to insert
	 * @throws WebtBufferException
	 */
	public void insert(byte value[], int offset, int length, int position) throws WebtBufferException {
		checkIndex(position);

		WebtFieldElement e;
		if (numericType)
			e = new WebtNumberFieldElement(this, value, offset, length, charset);
		else
			e = new WebtByteFieldElement(this, value, offset, length, true);

		insert0(e, position);
	}

	/**
	 * Inserts a short element into specified position
	 * On-memory data is shifted.
	 * 
	 * @param value short to insert
	 * @throws WebtBufferException
	 */
	public void insert(short value, int position) throws WebtBufferException {
		checkIndex(position);

		WebtFieldElement e;
		if (numericType)
			e = new WebtNumberFieldElement(this, value);
		else
			e = new WebtByteFieldElement(this, value);

		insert0(e, position);
	}

	/**
	 * Inserts an int element into specified position
	 * On-memory data is shifted.
	 * 
	 * @param value int to insert
	 * @throws WebtBufferException
	 */
	public void insert(int value, int position) throws WebtBufferException {
		checkIndex(position);

		WebtFieldElement e;
		if (numericType)
			e = new WebtNumberFieldElement(this, value);
		else
			e = new WebtByteFieldElement(this, value);

		insert0(e, position);
	}

	/**
	 * Inserts a long element into specified position
	 * On-memory data is shifted.
	 * 
	 * @param value long to insert
	 * @throws WebtBufferException
	 */
	public void insert(long value, int position) throws WebtBufferException {
		checkIndex(position);

		WebtFieldElement e;
		if (numericType)
			e = new WebtNumberFieldElement(this, value);
		else
			e = new WebtByteFieldElement(this, value);

		insert0(e, position);
	}

	/**
	 * Inserts a float element into specified position
	 * On-memory data is shifted.
	 * 
	 * @param value float to insert
	 * @throws WebtBufferException
	 */
	public void insert(float value, int position) throws WebtBufferException {
		checkIndex(position);

		WebtFieldElement e;
		if (numericType)
			e = new WebtNumberFieldElement(this, value);
		else
			e = new WebtByteFieldElement(this, value);

		insert0(e, position);
	}

	/**
	 * Inserts a double element into specified position
	 * On-memory data is shifted.
	 * 
	 * @param value double to insert
	 * @throws WebtBufferException
	 */
	public void insert(double value, int position) throws WebtBufferException {
		checkIndex(position);

		WebtFieldElement e;
		if (numericType)
			e = new WebtNumberFieldElement(this, value);
		else
			e = new WebtByteFieldElement(this, value);

		insert0(e, position);
	}

	/**
	 * Replaces the element with the specified element at the specified
	 * position. The string is converted using the current character set 
	 * name of the WebtFieldImpl.
	 * If any gaps between current and next fields exist, these are filled with 
	 * null elements.
	 * 
	 * @param value string to put at the specified position
	 * @throws WebtBufferException
	 */
	public void replace(String value, int position) throws WebtBufferException {
		checkIndex(position);

		WebtFieldElement e;
		if (numericType)
			e = new WebtNumberFieldElement(this, value);
		else
			e = new WebtByteFieldElement(this, value, charset);

		replace0(e, position);
	}

	/**
	 * Replaces the element with the specified element at the specified
	 * position. The string is converted using the given character set.
	 * If any gaps between current and next fields exist, these are filled with 
	 * null elements.
	 * 
	 * @param value string to put at the specified position
	 * @throws WebtBufferException
	 */
	public void replace(String value, String charset, int position) throws WebtBufferException {
		checkIndex(position);

		WebtFieldElement e;
		if (numericType)
			e = new WebtNumberFieldElement(this, value);
		else
			e = new WebtByteFieldElement(this, value, charset);

		replace0(e, position);
	}

	/**
	 * Replaces the element with the specified element at the specified
	 * position.
	 * If any gaps between current and next fields exist, these are filled with 
	 * null elements.
	 * 
	 * @param value byte to put at the specified position
	 * @throws WebtBufferException
	 */
	public void replace(byte value, int position) throws WebtBufferException {
		checkIndex(position);

		WebtFieldElement e;
		if (numericType)
			e = new WebtNumberFieldElement(this, value);
		else
			e = new WebtByteFieldElement(this, value);

		replace0(e, position);
	}

	/**
	 * Replaces the element with the specified element at the specified
	 * position.
	 * If any gaps between current and next fields exist, these are filled with 
	 * null elements.
	 * 
	 * @param value byte array to put at the specified position
	 * @throws WebtBufferException
	 */
	public void replace(byte value[], int offset, int length, int position) throws WebtBufferException {
		checkIndex(position);

		WebtFieldElement e;
		if (numericType)
			e = new WebtNumberFieldElement(this, value, offset, length, charset);
		else
			e = new WebtByteFieldElement(this, value, offset, length, true);

		replace0(e, position);
	}

	/**
	 * Replaces the element with the specified element at the specified
	 * position.
	 * If any gaps between current and next fields exist, these are filled with 
	 * null elements.
	 * 
	 * @param value short to put at the specified position
	 * @throws WebtBufferException
	 */
	public void replace(short value, int position) throws WebtBufferException {
		checkIndex(position);

		WebtFieldElement e;
		if (numericType)
			e = new WebtNumberFieldElement(this, value);
		else
			e = new WebtByteFieldElement(this, value);

		replace0(e, position);
	}

	/**
	 * Replaces the element with the specified element at the specified
	 * position.
	 * If any gaps between current and next fields exist, these are filled with 
	 * null elements.
	 * 
	 * @param value int to put at the specified position
	 * @throws WebtBufferException
	 */
	public void replace(int value, int position) throws WebtBufferException {
		checkIndex(position);

		WebtFieldElement e;
		if (numericType)
			e = new WebtNumberFieldElement(this, value);
		else
			e = new WebtByteFieldElement(this, value);

		replace0(e, position);
	}

	/**
	 * Replaces the element with the specified element at the specified
	 * position.
	 * If any gaps between current and next fields exist, these are filled with 
	 * null elements.
	 * 
	 * @param value long to put at the specified position
	 * @throws WebtBufferException
	 */
	public void replace(long value, int position) throws WebtBufferException {
		checkIndex(position);

		WebtFieldElement e;
		if (numericType)
			e = new WebtNumberFieldElement(this, value);
		else
			e = new WebtByteFieldElement(this, value);

		replace0(e, position);
	}

	/**
	 * Replaces the element with the specified element at the specified
	 * position.
	 * If any gaps between current and next fields exist, these are filled with 
	 * null elements.
	 * 
	 * @param value float to put at the specified position
	 * @throws WebtBufferException
	 */
	public void replace(float value, int position) throws WebtBufferException {
		checkIndex(position);

		WebtFieldElement e;
		if (numericType)
			e = new WebtNumberFieldElement(this, value);
		else
			e = new WebtByteFieldElement(this, value);

		replace0(e, position);
	}

	/**
	 * Replaces the element with the specified element at the specified
	 * position.
	 * If any gaps between current and next fields exist, these are filled with 
	 * null elements.
	 * 
	 * @param value double to put at the specified position
	 * @throws WebtBufferException
	 */
	public void replace(double value, int position) throws WebtBufferException {
		checkIndex(position);

		WebtFieldElement e;
		if (numericType)
			e = new WebtNumberFieldElement(this, value);
		else
			e = new WebtByteFieldElement(this, value);

		replace0(e, position);
	}

	private void insert0(WebtFieldElement e, int position) {
		synchronized (fieldElements) {
			int size = fieldElements.size();
			int diff = position - size;

			for (int i = 0; i < diff; i++)
				fieldElements.addElement(null);
			fieldElements.insertElementAt(e, position);
		}
	}

	private void replace0(WebtFieldElement e, int position) {
		synchronized (fieldElements) {
			int size = fieldElements.size();
			int diff = position - size;

			for (int i = 0; i <= diff; i++)
				fieldElements.addElement(null);
			fieldElements.setElementAt(e, position);
		}
	}

	/**
	 * Remove field elements completely.
	 * 
	 * @throws WebtBufferException
	 */
	public void removeAll() throws WebtBufferException {
		fieldElements.removeAllElements();
	}

	/**
	 * Remove the element at the specified position.
	 * Subsequent element is shifted.
	 * 
	 * @param position position to remove the element
	 * @throws WebtBufferException
	 */
	public WebtFieldElement remove(int position) throws WebtBufferException {
		try {
			WebtFieldElement element = (WebtFieldElement) fieldElements.elementAt(position);
			fieldElements.removeElementAt(position);
			return element;
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new WebtBufferException(MessageUtil.getText("", 5011, String.valueOf(position)));
		}
	}

	/* 
	 * Returns the element at the specified index.
	 * 
	 * @param position index of desired element in vector
	 * @throws WebtBufferException
	 */
	public WebtFieldElement get(int position) throws WebtBufferException {
		try {
			return (WebtFieldElement) fieldElements.elementAt(position);
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new WebtBufferException(MessageUtil.getText("", 5011, String.valueOf(position)));
		}
	}

	private void checkIndex(int index) {
		if (index < 0) {
			throw new WebtBufferException(MessageUtil.getText("", 5011, String.valueOf(index)));
		}
	}

	/**
	 * Serializes a field to the DataOutputStream.
	 * 
	 * @throws IOException
	 */
	public void serialize(DataOutputStream out) throws IOException {
		switch (fieldType) {

			case 2 : {
				Enumeration elements = getFieldEnumeration();
				int key = getFieldKey();
				while (elements.hasMoreElements()) {
					WebtNumberFieldElement e = (WebtNumberFieldElement) elements.nextElement();
					if (e == null)
						continue;
					out.writeInt(key);
					out.writeShort(e.getAsNumber().shortValue());
					// write short padding
					out.writeShort(0);
				}
			}
				break;

			case 3 :
			case 4 : {
				Enumeration elements = getFieldEnumeration();
				int key = getFieldKey();
				while (elements.hasMoreElements()) {
					WebtNumberFieldElement e = (WebtNumberFieldElement) elements.nextElement();
					if (e == null)
						continue;
					out.writeInt(key);
					out.writeInt(e.getAsNumber().intValue());
				}
			}
				break;

			case 6 : {
				Enumeration elements = getFieldEnumeration();
				int key = getFieldKey();
				while (elements.hasMoreElements()) {
					WebtNumberFieldElement e = (WebtNumberFieldElement) elements.nextElement();
					if (e == null)
						continue;
					out.writeInt(key);
					// write int padding
					out.writeInt(0);
					out.writeDouble(e.getAsNumber().doubleValue());
				}
			}
				break;

			case 5 : {
				Enumeration elements = getFieldEnumeration();
				int key = getFieldKey();
				while (elements.hasMoreElements()) {
					WebtNumberFieldElement e = (WebtNumberFieldElement) elements.nextElement();
					if (e == null)
						continue;
					out.writeInt(key);
					out.writeFloat(e.getAsNumber().floatValue());
				}
			}
				break;

			case 7 :
			case 1 : {
				Enumeration elements = fieldElements.elements();
				int key = getFieldKey();
				while (elements.hasMoreElements()) {
					WebtByteFieldElement e = (WebtByteFieldElement) elements.nextElement();
					if (e == null)
						continue;
					out.writeInt(key);
					out.write(e.getAsBytes());
					byte[] pad = e.getPaddingBytes();
					if (pad != null)
						out.write(pad);
				}
			}
				break;

			case 8 : {
				Enumeration elements = getFieldEnumeration();
				int key = getFieldKey();
				while (elements.hasMoreElements()) {
					WebtByteFieldElement e = (WebtByteFieldElement) elements.nextElement();
					if (e == null)
						continue;
					out.writeInt(key);
					out.writeInt(e.getDataLength());
					out.write(e.getAsBytes());
					byte[] pad = e.getPaddingBytes();
					if (pad != null)
						out.write(pad);
				}
				break;
			}
			default :
				throw new WebtBufferException(MessageUtil.getText("", 5012, String.valueOf((getFieldType()))));
		}
	}

	public void deserialize(DataInputStream in) throws IOException {
		switch (fieldType) {
			case 2 :
				short shortValue = in.readShort();
				in.skip(2);
				fieldElements.addElement(new WebtNumberFieldElement(this, shortValue));
				break;

			case 1 :
				byte byteValue = in.readByte();
				in.skip(3);
				fieldElements.addElement(new WebtByteFieldElement(this, byteValue));
				break;
			case 3 :
			case 4 :
				int intValue = in.readInt();
				fieldElements.addElement(new WebtNumberFieldElement(this, intValue));
				break;
			case 6 :
				in.skip(4);
				double doubleValue = in.readDouble();
				fieldElements.addElement(new WebtNumberFieldElement(this, doubleValue));
				break;
			case 5 :
				float floatValue = in.readFloat();
				fieldElements.addElement(new WebtNumberFieldElement(this, floatValue));
				break;
			case 7 : {
				byte strArray[] = parseString(in);
				fieldElements.addElement(new WebtByteFieldElement(this, strArray, 0, strArray.length, false));
				break;
			}
			case 8 :
				byte carray[] = parseCarray(in);
				fieldElements.addElement(new WebtByteFieldElement(this, carray, 0, carray.length, false));
				break;
			default :
				throw new IOException(new StringBuffer("invalid field type ").append(fieldType).toString());
		}
	}

	private byte[] parseString(DataInputStream in) throws IOException {
		ByteArrayOutputStream bao = new ByteArrayOutputStream(64);
		byte value;
		while ((value = in.readByte()) != 0) {
			bao.write(value);
		}
		byte data[] = bao.toByteArray();
		// exclude string termination ('\0')
		in.skip(8 - (data.length + 4) % 8 - 1);
		return data;
	}

	private byte[] parseCarray(DataInputStream in) throws IOException {
		int size = in.readInt();
		if (size < 0)
			throw new IOException(new StringBuffer("invalid carray length ").append(size).toString());
		int padded = (size % 8 == 0) ? size : (size / 8 + 1) * 8;
		int skip = padded - size;
		// read in chunks so that memory grows only with the data actually received
		int chunk = Math.min(size, 8192);
		ByteArrayOutputStream bao = new ByteArrayOutputStream(chunk);
		byte buf[] = new byte[chunk];
		int remaining = size;
		while (remaining > 0) {
			int n = Math.min(remaining, buf.length);
			in.readFully(buf, 0, n);
			bao.write(buf, 0, n);
			remaining -= n;
		}
		byte data[] = bao.toByteArray();
		in.skip(skip);
		return data;
	}
}
