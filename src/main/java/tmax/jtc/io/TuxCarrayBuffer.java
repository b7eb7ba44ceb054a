/*
 * Holds an opaque byte payload for a buffer of type BT_CARRAY. String and byte setters encode or
 * copy their input into carrayData and keep length equal to its size, getters decode or slice that
 * array, and serialize writes the header followed by the raw bytes. Wherever a named charset is
 * unsupported, the platform default encoding is used instead. deserialize takes every byte the
 * stream reports as available as the new payload.
 */
package tmax.jtc.io;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import tmax.webt.WebtBufferException;
import tmax.webt.WebtSystem;
import tmax.webt.util.MessageUtil;
import tmax.webt.util.Utility;

public class TuxCarrayBuffer extends TuxBuffer {
	/**
	 * A null value here means "no data": getString then returns "", and getBytes returns null.
	 */
	private byte[] carrayData = new byte[0];

	/**
	 * Kept equal to carrayData.length by every setter and by deserialize, and reset to 0 when a
	 * setter receives null or empty input.
	 */
	private int length = 0;
	
	public TuxCarrayBuffer(String charset) {
		super(BT_CARRAY);
		// Starts with no payload, unlike the header constructor, which keeps the empty array from
		// the field initializer.
		carrayData = null;
		setDefaultCharset(charset);
	}

	public TuxCarrayBuffer(TuxHeader header) {
		super(header);
		setDefaultCharset(WebtSystem.getDefaultCharset());
	}

	public void setString(String value, String charset)
		throws WebtBufferException {
		// An empty string clears the payload to null instead of storing a zero-length array.
		if (value == null || value.equals("")) {
			carrayData = null;
			length = 0;
			return;
		}

		byte[] tmp = null;
		if (charset == null) {
			tmp = value.getBytes();
		}
		else {
			try {
				tmp = value.getBytes(charset);
			}
			catch(UnsupportedEncodingException uee) {
				tmp = value.getBytes();
			}
		}
		carrayData = tmp;
		length = tmp.length;
	}

	public String getString(String charset) throws WebtBufferException {
		if (carrayData == null) {
			return "";
		}

		if (charset == null) {
			return new String(carrayData);
		}
		else {
			try {
				return new String(carrayData, charset);
			}
			catch(UnsupportedEncodingException uee) {
				return new String(carrayData);
			}
		}
	}

	public void setBytes(byte[] val) throws WebtBufferException {
		setBytes(val, true);
	}

	public void setBytes(byte[] val, boolean doCopy)
		throws WebtBufferException {
		if (val == null) {
			carrayData = null;
			length = 0;
			return;
		}
		
		// setBytes0 always allocates a new array of val.length bytes and copies into it.
		setBytes0(val, 0, val.length, doCopy);
	}

	public byte[] getBytes() throws WebtBufferException {
		// Returns the internal array itself, so writes by the caller change the buffer's contents.
		return carrayData;
	}

	public byte[] getBytes(boolean doCopy) throws WebtBufferException {
		byte[] result = null;
		// Copies only when asked to and when data exists; a null payload is returned as null
		// either way.
		if (doCopy && carrayData != null) {
			result = new byte[carrayData.length];
			System.arraycopy(carrayData, 0, result, 0, result.length);
		}
		else {
			result = carrayData;
		}

		return result;
	}

	public byte[] getBytes(int off, int len) throws WebtBufferException {
		if (carrayData == null) {
			return null;
		}

		int dataLen = carrayData.length;
		// Rejects windows that run past the end; for example, with 10 bytes, off 8 and len 3 fails
		// because 3 > 10 - 8, while off 8 and len 2 returns the last two bytes.
		if (off >= dataLen ||
			len > dataLen ||
			len > (dataLen - off)) {
			throw new WebtBufferException(
				MessageUtil.getText("", 5001,
									String.valueOf(dataLen),
									String.valueOf(off),
									String.valueOf(len)));
		}

		byte[] result = new byte[len];
		System.arraycopy(carrayData, off, result, 0, len);
		return result;
	}

	/**
	 * Same bounds rule as getBytes(off, len), but the slice is decoded with the buffer's own
	 * charset field.
	 */
	public String getString(int off, int len) throws WebtBufferException {
		if (carrayData == null) {
			return "";
		}

		int dataLen = carrayData.length;
		if (off >= dataLen ||
			len > dataLen ||
			len > (dataLen - off)) {
			throw new WebtBufferException(
				MessageUtil.getText("", 5001,
									String.valueOf(dataLen),
									String.valueOf(off),
									String.valueOf(len)));
		}

		byte[] value = new byte[len];
		String result = null;
		if (carrayData != null) {
			System.arraycopy(carrayData, off, value, 0, len);
		}
		else {
			value = carrayData;
		}
		
		if (charset != null) {
			try {
				result = new String(value, charset);
			}
			catch(UnsupportedEncodingException uee) {
				result = new String(value);
			}
		}
		else {
			result = new String(value);
		}
		return result;
	}

	public int setBytes(int offset, byte[] value)
		throws WebtBufferException {
		if (value == null) {
			carrayData = null;
			length = 0;
			return 0;
		}
		
		int byteLen = value.length;
		// Keeps the bytes from offset to the end; a 5-byte value with offset 2 stores 3 bytes, and
		// any offset of at least value.length throws, including offset 0 on an empty array.
		if (offset >= byteLen) {
			throw new WebtBufferException(
				MessageUtil.getText("", 5006,
									String.valueOf(byteLen),
									String.valueOf(offset)));
		}

		int inputLen = byteLen - offset;
		carrayData = new byte[inputLen];
		System.arraycopy(value, offset, carrayData, 0, inputLen);
		length = carrayData.length;
		return carrayData.length;
	}

	private int setBytes0(byte[] value, int off, int len, boolean doCopy)
		throws WebtBufferException {
		if (value == null) {
			carrayData = null;
			length = 0;
			return 0;
		}

		if (off < 0 || len < 0 || (off + len) > value.length) {
			throw new WebtBufferException(
				MessageUtil.getText("", 5001,
									String.valueOf(off),
									String.valueOf(off),
									String.valueOf(length)));
		}

		carrayData = new byte[len];
		System.arraycopy(value, off, carrayData, 0, len);
		length = carrayData.length;
		return carrayData.length;
	}
	
	public int setString(int offset, String value)
		throws WebtBufferException {
		if (value == null || value.equals("")) {
			carrayData = null;
			length = 0;
			return 0;
		}
		
		byte[] valueByte = null;
		// Encodes with the buffer's charset, then drops the first offset bytes of the encoded
		// form, not the first offset characters.
		if (charset != null) {
			try {
				valueByte = value.getBytes(charset);
			}
			catch(UnsupportedEncodingException uee) {
				valueByte = value.getBytes();
			}
		}
		else {
			valueByte = value.getBytes();
		}

		int byteLen = valueByte.length;
		if (offset >= byteLen) {
			throw new WebtBufferException(
				MessageUtil.getText("", 5006,
									String.valueOf(byteLen),
									String.valueOf(offset)));
		}

		int inputLen = byteLen - offset;
		carrayData = new byte[inputLen];
		System.arraycopy(valueByte, offset, carrayData, 0, inputLen);
		length = carrayData.length;
		return carrayData.length;
	}

	public void clear() {
		super.clear();
		carrayData = null;
	}

	public void serialize(DataOutputStream out) throws IOException {
		header.serialize(out);
		// A null payload is written as zero bytes, so the header is followed by an empty body.
		out.write((carrayData == null ? new byte[0] : carrayData));
	}

	public void deserialize(DataInputStream in) throws IOException {
		// Sizes the payload by in.available(), so the body is whatever the stream can supply
		// without blocking.
		carrayData = new byte[in.available()];
		in.readFully(carrayData);
		length = carrayData.length;
	}

	private String getDump(int length) {
		if (carrayData == null) {
			return "";
		}

		// Dumps at most the first length bytes and appends "..." when the payload is longer;
		// toString uses 16.
		return Utility.getDump(carrayData, length) +
			   (carrayData.length > length ? "..." : "");
	}

	public String toString() {
		return "[Carray Type Buffer]" +
			   " length[" + getDataLength() + "]" +  
			   " data[" + getDump(16) + "]";
	}
}
