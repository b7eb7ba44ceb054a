/*
 * Holds a string buffer's bytes in an array padded to a multiple of 4, with length counting the
 * meaningful bytes. String setters encode with a charset. Byte setters copy up to the first zero
 * byte in the given range, and both kinds pad the result. Getters decode or copy only the first
 * length bytes, unless an offset and length are given. On the wire the buffer is the header, a
 * 4-byte length and then the padded array, and deserialize recomputes the padded size from that
 * length.
 */
package tmax.jtc.io;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import tmax.webt.WebtBufferException;
import tmax.webt.WebtSystem;
import tmax.webt.util.MessageUtil;

public class TuxStringBuffer extends TuxBuffer {

	/**
	 * May be longer than length because of padding to 4 bytes; the extra trailing bytes are zero.
	 */
	private byte stringData[] = new byte[0];

	private int length = 0;

	public TuxStringBuffer(String charset) {

		super(BT_STRING);

		this.setDefaultCharset(charset);
	}

	public TuxStringBuffer(TuxHeader header) {

		super(header);

		// Buffers built from a received header decode with the system default charset.
		this.setDefaultCharset(WebtSystem.getDefaultCharset());
	}

	public void setString(String value, String charset) throws WebtBufferException {

		if (value == null || value.equals("")) {
			stringData = new byte[0];
			length = 0;
			return;
		}

		byte[] tmp = null;

		// A null or unsupported charset falls back to the platform default encoding.
		if (charset == null) {
			tmp = value.getBytes();
		} else {
			try {
				tmp = value.getBytes(charset);
			} catch (java.io.UnsupportedEncodingException uee) {
				tmp = value.getBytes();
			}
		}

		// Example: 5 encoded bytes give padlen 1, so an 8-byte array holding length 5; 8 encoded
		// bytes are kept in the encoded array as-is. Unlike setBytes0, zero bytes are not treated
		// as a terminator here.
		int padlen = tmp.length % 4;

		if (padlen > 0) {
			stringData = new byte[((tmp.length / 4) + 1) * 4];
			System.arraycopy(tmp, 0, stringData, 0, tmp.length);
			length = tmp.length;
		} else {
			stringData = tmp;
			length = tmp.length;
		}
	}

	/**
	 * Decodes only the first length bytes, so the padding never shows up in the text.
	 */
	public String getString(String charset) throws WebtBufferException {

		if (stringData == null) {
			return "";
		}
		if (charset == null) {
			return new String(stringData, 0, length);
		}
		try {
			return new String(stringData, 0, length, charset);
		} catch (java.io.UnsupportedEncodingException uee) {
			return new String(stringData, 0, length);
		}
	}

	/**
	 * Cuts the text to at most length characters; toString uses 16, so a 40-character value shows
	 * only its first 16.
	 */
	private String getString(int length) {

		String string = getString();

		return string.length() > length ? string.substring(0, length) : string;
	}

	public void setBytes(byte[] val) throws WebtBufferException {

		setBytes(val, true);
	}

	public void setBytes(byte[] val, boolean doCopy) throws WebtBufferException {

		if (val == null) {
			stringData = new byte[0];
			length = 0;
			return;
		}

		setBytes0(val, 0, val.length, doCopy);
	}

	public byte[] getBytes() throws WebtBufferException {

		return getBytes(true);
	}

	/**
	 * Returns the internal array uncopied only when doCopy is false and there is no padding. With
	 * length 5 in an 8-byte array, a 5-byte copy is always made.
	 */
	public byte[] getBytes(boolean doCopy) throws WebtBufferException {

		if (stringData == null) {
			return new byte[0];
		}

		if (!doCopy && stringData.length <= length) {
			return stringData;
		}

		byte[] tmp = new byte[length];
		System.arraycopy(stringData, 0, tmp, 0, length);
		return tmp;
	}

	/**
	 * Bounds are checked against the padded array size, not length. With length 5 in 8 bytes,
	 * getBytes(4, 4) succeeds and returns byte 4 plus three padding bytes.
	 */
	public byte[] getBytes(int off, int len) throws WebtBufferException {

		if (stringData == null) {
			return null;
		}
		int dataLen = stringData.length;
		if (off >= dataLen || len > dataLen || len > dataLen - off) {
			throw new WebtBufferException(MessageUtil.getText("",
				5001, String.valueOf(dataLen), String
					.valueOf(off), String.valueOf(length)));
		}

		byte[] result = new byte[len];
		System.arraycopy(stringData, off, result, 0, len);

		return result;
	}

	/**
	 * Decodes the slice with the inherited charset field, not with a charset passed in.
	 */
	public String getString(int off, int len) throws WebtBufferException {

		if (stringData == null) {
			return "";
		}
		int dataLen = stringData.length;

		if (off >= dataLen || len > dataLen || len > dataLen - off) {
			throw new WebtBufferException(MessageUtil.getText("",
				5001, String.valueOf(dataLen), String
					.valueOf(off), String.valueOf(length)));
		}
		byte[] value = new byte[len];
		System.arraycopy(stringData, off, value, 0, len);

		String result;
		if (charset != null) {
			try {
				result = new String(value, charset);
			} catch (UnsupportedEncodingException uee) {
				result = new String(value);
			}
		} else {
			result = new String(value);
		}

		return result;
	}

	public int setBytes(int offset, byte[] value) throws WebtBufferException {

		if (value == null) {
			stringData = new byte[0];
			length = 0;
			return 0;
		}

		// Takes everything from offset to the end of value.
		return setBytes0(value, offset, value.length - offset, true);
	}

	public int setBytes(byte[] value, int off, int len) throws WebtBufferException {

		return setBytes0(value, off, len, true);
	}

	/**
	 * Checks the range, then scans for the first zero byte, treating the input as zero-terminated.
	 * Example: {'a','b',0,'c'} with off 0 and len 4 stops at index 2, giving length 2 in a 4-byte
	 * array. A zero first byte or len 0 leaves the buffer empty.
	 */
	private int setBytes0(byte value[], int off, int len, boolean doCopy) throws WebtBufferException {

		if (value == null) {
			stringData = new byte[0];
			length = 0;
			return 0;
		}

		if (off < 0 || len < 0 || off + len > value.length) {
			throw new WebtBufferException(MessageUtil.getText("",
				5001, String.valueOf(len), String
					.valueOf(off), String.valueOf(length)));
		}

		int i = 0;
		int ind = off + len;

		for (i = off; i < ind; i++) {
			if (value[i] == 0) {
				break;
			}
		}

		if (i == off) {
			stringData = new byte[0];
			length = 0;
			return 0;
		}

		int realLength = i - off;

		int padlen = realLength % 4;

		// The caller's array is shared only when no padding is needed, doCopy is false and the
		// whole array was used without finding a zero byte.
		if (padlen <= 0 && !doCopy && realLength >= value.length) {
			stringData = value;
			length = realLength;
		} else {
			if (padlen > 0) {
				stringData = new byte[((realLength / 4) + 1) * 4];
			} else {
				stringData = new byte[realLength];
			}
			System.arraycopy(value, off, stringData, 0, realLength);
			length = realLength;
		}

		return realLength;
	}

	public int setString(int offset, String value) throws WebtBufferException {

		if (value == null || value.equals("")) {
			stringData = new byte[0];
			length = 0;
			return 0;
		}

		byte[] valueByte = null;

		if (charset != null) {
			try {
				valueByte = value.getBytes(charset);
			} catch (UnsupportedEncodingException uee) {
				valueByte = value.getBytes();
			}
		} else {
			valueByte = value.getBytes();
		}

		// offset counts bytes of the encoded form, not characters of value.
		return setBytes0(valueByte, offset, valueByte.length - offset, true);
	}

	public void clear() {

		super.clear();
		stringData = new byte[0];
		length = 0;
	}

	public void serialize(DataOutputStream out) throws IOException {

		header.serialize(out);
		out.writeInt(length);
		out.write(stringData);
	}

	/**
	 * Only the body is read here, since the header has already been parsed from the stream. The
	 * length is rounded up to a multiple of 4, so length 5 reads 8 bytes.
	 */
	public void deserialize(DataInputStream in) throws IOException {

		length = in.readInt();

		int padlen = length % 4;
		int totallen = padlen > 0 ? ((length / 4) + 1) * 4 : length;

		stringData = new byte[totallen];
		in.readFully(stringData);
	}

	public String toString() {

      return new StringBuffer("[String Type Buffer] length[").append(getDataLength()).append("] data[").append(getString(16)).append("]").toString();
	}

}
