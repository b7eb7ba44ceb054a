/*
 * Holds a CARRAY-type buffer as one byte array and keeps the header's svciLen equal to its length
 * after each setter, clear and deserialize. Setters either copy the input or keep the caller's
 * array. Getters return it, a copy, or a slice decoded with the buffer's charset. serialize writes
 * the header followed by svciLen data bytes. deserialize reads exactly svciLen bytes, so the
 * header must already carry the length when it is called.
 */
package tmax.webt.io;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import tmax.webt.WebtBufferException;
import tmax.webt.util.MessageUtil;
import tmax.webt.util.Utility;

/**
 * 이 클래스는 Tmax 서버에서 CARRAY 타입의 버퍼를 처리하기 위한 것으로 
 * 해당 형태의 버퍼에 함축된 정보를 표현한다.
 */
public class WebtCarrayBuffer extends WebtBufferImpl
{
	/**
	 * Payload bytes. Null means empty, and getString then returns "".
	 */
	private byte[] carrayData;
	
	public WebtCarrayBuffer()
	{
		super(BT_CARRAY);
	}
	
	/**
	 * This charset is used by getString(int,int) and setString(int,String). getString(String) and
	 * setString(String,String) use the charset passed to them instead.
	 */
	public WebtCarrayBuffer(String charset)
	{
		super(BT_CARRAY);
		this.charset = charset;
	}

	public WebtCarrayBuffer(WebtHeader header)
	{
		super(header);
	}

	public WebtCarrayBuffer(int size, String charset)
	{
		super(BT_CARRAY, size);
		this.setDefaultCharset(charset);
	}

	public void setString(String value, String charset) throws WebtBufferException
	{
		// A null or empty string clears the data and sets svciLen to 0, rather than storing a
		// zero-length array.
		if(value == null || value.equals("") ) {
			this.carrayData = null;
			this.header.setSvciLen(0);
			return;
		}

		if(charset == null) {
			carrayData = value.getBytes();
		} else {
			// An unsupported charset silently falls back to the platform default encoding.
			// getString mirrors this.
			try {
				carrayData = value.getBytes(charset);
			} catch(UnsupportedEncodingException uee) {
				carrayData = value.getBytes();
			}
		}

		this.header.setSvciLen(carrayData.length);
	}

	public String getString(String charset) throws WebtBufferException
	{
		if (carrayData == null)
			return "";
		if(charset == null) {
			return new String(carrayData);
		} else {
			try {
				return new String(carrayData, charset);
			} catch(UnsupportedEncodingException uee) {
				return new String(carrayData);
			}
		}
	}
	
	public void setBytes(byte[] val) throws WebtBufferException
	{
		// Copies by default, so later changes to the caller's array do not reach the buffer.
		this.setBytes(val, true);
	}

	public void setBytes(byte[] val, boolean doCopy) throws WebtBufferException
	{
		if(val == null){
			carrayData = null;
			this.header.setSvciLen(0);
		}
		else{
			if(doCopy){
				carrayData = new byte[val.length];
				System.arraycopy(val, 0, carrayData, 0, val.length);
			}
			else{
				// Without copying, the buffer shares the caller's array.
				carrayData = val;
			}
			
			this.header.setSvciLen(val.length);
		}
	}

	public byte[] getBytes() throws WebtBufferException
	{
		return carrayData;
	}

	public byte[] getBytes(boolean doCopy) throws WebtBufferException
	{
		// Returns a fresh copy only when one is asked for and data exists. Otherwise it returns
		// the stored array itself, possibly null.
		if(doCopy && this.carrayData != null){
			byte[] result = new byte[this.carrayData.length];
			System.arraycopy(this.carrayData, 0, result, 0, result.length);
			return result;
		}
		else
			return carrayData;
	}

	public byte[] getBytes(int offset, int length) throws WebtBufferException{

		if(carrayData == null)
			return null;

		int dataLen = carrayData.length;
		// For example, with 10 bytes, offset 8 and length 3 throw because 3 > 10-8. Offset 8 and
		// length 2 return the last two bytes.
		if(offset >= dataLen || length > dataLen || length > dataLen-offset)
			throw new WebtBufferException(MessageUtil.getText("", 5001, String.valueOf(dataLen), String.valueOf(offset), String.valueOf(length)));

		byte[] result = new byte[length];
		System.arraycopy(carrayData, offset, result, 0, length);
		return result;
    }

	public String getString(int offset, int length) throws WebtBufferException{

		if(carrayData == null)
			return "";

		int dataLen = carrayData.length;
		String result;

		if(offset >= dataLen || length > dataLen  || length > dataLen-offset)
			throw new WebtBufferException(MessageUtil.getText("", 5001, String.valueOf(dataLen), String.valueOf(offset), String.valueOf(length)));

		byte[] value = new byte[length];
		System.arraycopy(carrayData, offset, value, 0, length);

		if(this.charset != null) {
			try {
				result = new String(value, this.charset);
			} catch(UnsupportedEncodingException uee) {
				result = new String(value);
			}
		}
		else{
			result = new String(value);
		}
		return result;
	}

	/**
	 * The base class's setBytes(int, byte[]) routes here with len = value.length - offset. The
	 * slice is always copied, and a null array clears the buffer and returns 0.
	 */
	public int setBytes(byte[] value, int offset, int length) throws WebtBufferException{
		if(value == null){
			carrayData = null;
			this.header.setSvciLen(0);
			return 0;
		}

		int dataLen = value.length;

		if(offset < 0 || length < 0 || offset + length > value.length)
			throw new WebtBufferException(MessageUtil.getText("", 5001, String.valueOf(dataLen), String.valueOf(offset), String.valueOf(length)));

		carrayData = new byte[length];
		System.arraycopy(value, offset, carrayData, 0, length);

		this.header.setSvciLen(carrayData.length);
		return carrayData.length;
	}

	/**
	 * Stores the encoded string from byte offset onward. "abcdef" with offset 2 keeps "cdef" and
	 * returns 4. An offset at or past the encoded length throws.
	 */
	public int setString(int offset, String value) throws WebtBufferException{
		if(value == null || value.equals("")) {
			carrayData = null;
			this.header.setSvciLen(0);
			return 0;
		}

		byte[] valueByte;

		if(this.charset != null) {
			try {
				valueByte = value.getBytes(this.charset);
			} catch(UnsupportedEncodingException uee) {
				valueByte = value.getBytes();
			}
		}
		else{
			valueByte = value.getBytes();
		}
		
		int dataLen = valueByte.length;
		if(offset >= dataLen)
			throw new WebtBufferException(MessageUtil.getText("", 5006, String.valueOf(dataLen), String.valueOf(offset)));

		int inputLen = dataLen-offset;
		
		carrayData = new byte[inputLen];		
		System.arraycopy(valueByte, offset, carrayData, 0, inputLen);

		this.header.setSvciLen(carrayData.length);
		return carrayData.length;
	}

	public void clear(){
		super.clear();
		carrayData = null;
	}

	public void serialize(DataOutputStream out) throws IOException
	{
		this.header.serialize(out);
		// Writes svciLen bytes, which match the array length when the data was set through this
		// class. Nothing follows the header when the data is null or empty.
		if(carrayData != null && carrayData.length > 0)
			out.write(carrayData, 0, this.header.getSvciLen());
	}

	public void deserialize(DataInputStream in) throws IOException
	{
		// A negative length from the header is rejected before allocating. If the stream holds
		// fewer bytes, readFully throws EOFException.
		int len = this.header.getSvciLen();
		if(len < 0)
			throw new IOException("invalid data length: " + len);
		carrayData = new byte[len];
		in.readFully(carrayData);		
	}

	private String getDump(int length)
	{
		if(this.carrayData == null) return "";
		// Appends "..." when the data is longer than the requested length.
		return Utility.getDump(this.carrayData, length) + (this.carrayData.length > length ? "..." : "");
	}

	public String toString()
	{
		return new StringBuffer("[Carray Type Buffer] length[").
			append(getDataLength()).
			append("] data[").
			append(getDump(16)).
			append("]").
			toString();
	}	
}
