/*
 * Holds a string body as bytes without its terminating zero, while keeping the header's service
 * length at the byte count plus one for that zero. Setters encode text with a given or inherited
 * charset, or copy raw bytes up to the first zero. Getters decode with the same charset and fall
 * back to the platform default when the charset name is unsupported. serialize writes the header,
 * the bytes and a closing zero, and deserialize fills the bytes from a stream using the header
 * length already read.
 */
package tmax.webt.io;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import tmax.webt.WebtBufferException;
import tmax.webt.util.MessageUtil;

/**
 * String type의 버퍼. String 및 String의 byte array를 관리한다.
 *
 */
public class WebtStringBuffer extends WebtBufferImpl {
	/**
	 * Null stands for no data, and so does an empty string; in both cases the header length is 1,
	 * covering only the terminator.
	 */
	private byte[] stringData;

	/**
	 * 기본 생성자. default encoding으로 설정된다.
	 */
	public WebtStringBuffer() {
		super(BT_STRING);
	}

	/**
	 * 새로운 버퍼를 생성한다.
	 *
	 * @param charset
	 *            사용할 javaType의 문자셋
	 */
	public WebtStringBuffer(String charset) {
		super(BT_STRING);
		setDefaultCharset(charset);
	}

	/**
	 * 주어진 header로 string type 버퍼를 생성한다.
	 *
	 * @param header
	 *            string type buffer의 header
	 */
	public WebtStringBuffer(WebtHeader header) {
		super(header);
	}

	/**
	 * Encodes the whole string without scanning for zero bytes, so an embedded zero is kept here,
	 * unlike in the byte setters.
	 */
	public void setString(String val, String charset) throws WebtBufferException {
		if (val == null || val.equals("")) {
			stringData = null;
			header.setSvciLen(1);
			return;
		}

		if (charset == null) stringData = val.getBytes();
		else {
			try {
				stringData = val.getBytes(charset);
			} catch (UnsupportedEncodingException uee) {
				stringData = val.getBytes();
			}
		}
		header.setSvciLen(stringData.length + 1);
	}

	public String getString(String charset) throws WebtBufferException {
		if (stringData == null) return "";

		if (charset != null) {
			try {
				return new String(stringData, charset);
			} catch (UnsupportedEncodingException uee) {
			}
		}
		return new String(stringData);
	}

	/**
	 * Preview used by toString: decodes at most max bytes with the buffer charset and appends
	 * "..." when cut. For example, 20 bytes with max 16 gives 16 decoded bytes plus "...".
	 */
	private String getString(int max) throws WebtBufferException {
		if (stringData == null) return "";

		int length = Math.min(stringData.length, max);

		if (charset != null) {
			try {
				return new String(stringData, 0, length, charset) + (stringData.length > max ? "..." : "");
			} catch (UnsupportedEncodingException uee) {
			}
		}
		return new String(stringData, 0, length) + (stringData.length > max ? "..." : "");
	}

	public void setBytes(byte[] val) throws WebtBufferException {
		setBytes(val, true);
	}

	public void setBytes(byte[] val, boolean clone) throws WebtBufferException {
		if (val == null) {
			stringData = null;
			header.setSvciLen(1);
			return;
		}
		setBytes0(val, 0, val.length, clone);
	}

	public byte[] getBytes() throws WebtBufferException {
		return stringData;
	}

	/**
	 * With clone true the caller gets its own copy; otherwise it gets the internal array itself,
	 * so writing to it changes the buffer.
	 */
	public byte[] getBytes(boolean clone) throws WebtBufferException {
		if (stringData == null) return null;
		if (clone) {
			byte[] result = new byte[stringData.length];
			System.arraycopy(stringData, 0, result, 0, result.length);
			return result;
		} else return stringData;
	}

	/**
	 * The range is valid when offset is below the data length and offset plus length stays within
	 * it. For example, 5 bytes allow offset 2 with length 3, but length 4 throws.
	 */
	public byte[] getBytes(int offset, int length) throws WebtBufferException {
		if (stringData == null) return null;
		int dataLen = stringData.length;
		if (!(offset < dataLen && length <= dataLen && length <= (dataLen - offset))) throw new WebtBufferException(MessageUtil.getText("", 5001, String.valueOf(dataLen), String.valueOf(offset), String.valueOf(length)));

		byte[] result = new byte[length];
		System.arraycopy(stringData, offset, result, 0, length);
		return result;
	}

	public String getString(int offset, int length) throws WebtBufferException {
		if (stringData == null) return "";
		int dataLen = stringData.length;
		if (!(offset < dataLen && length <= dataLen && length <= (dataLen - offset))) throw new WebtBufferException(MessageUtil.getText("", 5001, String.valueOf(dataLen), String.valueOf(offset), String.valueOf(length)));

		String result;
		byte[] value = new byte[length];
		System.arraycopy(stringData, offset, value, 0, length);
		if (charset != null) {
			try {
				result = new String(value, charset);
			} catch (UnsupportedEncodingException uee) {
				result = new String(value);
			}
		} else result = new String(value);
		return result;
	}

	public int setBytes(byte[] value, int off, int len) throws WebtBufferException {
		return setBytes0(value, off, len, true);
	}

	/**
	 * Copies value[off..off+len) up to the first zero byte and returns the number of bytes kept.
	 * For example, {'a','b',0,'c'} with off 0 and len 4 keeps "ab", sets the header length to 3
	 * and returns 2. A zero at off leaves the buffer empty.
	 */
	private int setBytes0(byte[] value, int off, int len, boolean clone) throws WebtBufferException {
		if (value == null) {
			stringData = null;
			header.setSvciLen(1);
			return 0;
		}

		if (off < 0 || len < 0 || off + len > value.length) throw new WebtBufferException(MessageUtil.getText("", 5006, String.valueOf(value.length), String.valueOf(off)));

		// 문자열은 '\0' 에서 종료된다.
		int ind, i = off;
		for (ind = off + len; i < ind; i++) {
			if (value[i] == 0x00) break;
		}
		if (i == off) {
			stringData = null;
			header.setSvciLen(1);
			return 0;
		}
		// The caller's array is kept without copying only when clone is false, the range covers
		// the whole array and no zero byte was found.
		if (clone == false && len >= value.length && i == ind) stringData = value;
		else {
			stringData = new byte[i - off];
			System.arraycopy(value, off, stringData, 0, (i - off));
		}
		// svcilen 은 data length 에 null 문자까지 포함한다.
		header.setSvciLen((i - off) + 1);
		return (i - off);
	}

	/**
	 * offset indexes the encoded bytes, not characters; the bytes from offset to the end are
	 * stored, still stopping at any zero byte.
	 */
	public int setString(int offset, String value) throws WebtBufferException {
		if (value == null || value.equals("")) {
			stringData = null;
			header.setSvciLen(1);
			return 0;
		}

		byte[] valueByte;
		if (charset != null) {
			try {
				valueByte = value.getBytes(charset);
			} catch (UnsupportedEncodingException uee) {
				valueByte = value.getBytes();
			}
		} else valueByte = value.getBytes();
		return setBytes0(valueByte, offset, (valueByte.length - offset), true);
	}

	public void clear() {
		super.clear();
		stringData = null;
	}

	/**
	 * Writes svciLen minus one bytes from the data, so the header length must match the data set
	 * through these setters.
	 */
	public void serialize(DataOutputStream out) throws IOException {
		header.serialize(out);
		// 전달된 길이만큼 쓴다.
		if (stringData != null && stringData.length > 0) out.write(stringData, 0, header.getSvciLen() - 1);
		// null 문자를 붙인다.
		out.write(0);
	}

	/**
	 * The header must already have been read. The stored bytes are svciLen minus one long, and a
	 * zero or negative length gives an empty array.
	 */
	public void deserialize(DataInputStream in) throws IOException {
		int len = header.getSvciLen();

		if (len <= 0) stringData = new byte[0];
		else {
			stringData = new byte[len - 1];
			in.readFully(stringData);
		}
	}

	public String toString() {
		return new StringBuffer("[String Type Buffer] ").append("length[").append(getDataLength()).append("] ").append("data[").append(getString(16)).append("]").toString();
	}
}
