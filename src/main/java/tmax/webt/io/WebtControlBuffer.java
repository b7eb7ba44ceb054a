/*
 * Represents a control message whose header carries a message type and a fixed service name chosen
 * from that type, with an optional raw payload. The int constructor builds a header-only message
 * of length 0. Setters keep svciLen in step with the payload. serialize writes the header then the
 * payload, and deserialize reads svciLen bytes after the header.
 */
package tmax.webt.io;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import tmax.webt.WebtBufferException;

/**
 * 이 클래스는 Tmax 서버에서 CONTROL 타입의 버퍼를 처리하기 위한 것으로 
 * 해당 형태의 버퍼에 정보를 표현한다.
 */
public class WebtControlBuffer extends WebtBufferImpl
{
	/**
	 * Fixed service names written into the header, one for each control message type handled
	 * below.
	 */
	private String CONTROL_TPEND = "_tpend";
	private String CONTROL_TXCOMMIT = "_tx_commit";
	private String CONTROL_TXROLLBACK = "_tx_rback";
	private String CONTROL_XASTART = "_xa_start";
	private String CONTROL_XAEND = "_xa_end";
	private String CONTROL_XACOMMIT = "_xa_commit";
	private String CONTROL_XAROLLBACK = "_xa_rback";
	private String CONTROL_XAPREPARE = "_xa_prepare";
	
	private byte[] controlData ;
	
	public WebtControlBuffer(WebtHeader header)
	{
		super(header);
	}

	public WebtControlBuffer(int msgtype)
	{
		// Creates the header with buffer type Webt.HEADER_TYPE and size 0 before the message type
		// is set.
		super(Webt.HEADER_TYPE, 0);
		
		// 메시지 타입에 맞는 컨트롤 서비스 이름을 설정함.
		this.header.setMessageType(msgtype);
		this.header.setSvciLen(0);

		// A message type not listed below leaves the header's service name as it was.
		switch( msgtype ) {
		case Webt.TM_TPEND:
			this.header.setSvciName( CONTROL_TPEND );
			break;

		case Webt.TM_TX_COMMIT:
			this.header.setSvciName( CONTROL_TXCOMMIT );
			break;

		case Webt.TM_TX_ROLLBACK:
			this.header.setSvciName( CONTROL_TXROLLBACK );
			break;

		case Webt.TM_XA_START:
			this.header.setSvciName( CONTROL_XASTART );
			break;

		case Webt.TM_XA_END:
			this.header.setSvciName( CONTROL_XAEND );
			break;

		case Webt.TM_XA_COMMIT:
			this.header.setSvciName( CONTROL_XACOMMIT );
			break;

		case Webt.TM_XA_RBACK:
			this.header.setSvciName( CONTROL_XAROLLBACK );
			break;

		case Webt.TM_XA_PREPARE:
			this.header.setSvciName( CONTROL_XAPREPARE );
			break;
		}

	}

	/**
	 * Null or empty input clears the payload and zeroes svciLen. An unsupported charset falls back
	 * to the default encoding.
	 */
	public void setString(String value, String charset) throws WebtBufferException
	{
		if(value == null || value.equals("") ) {
			this.controlData = null;
			this.header.setSvciLen(0);
			return;
		}

		if(charset == null) {
			controlData = value.getBytes();
		} else {
			try {
				controlData = value.getBytes(charset);
			} catch(UnsupportedEncodingException uee) {
				controlData = value.getBytes();
			}
		}

		this.header.setSvciLen(controlData.length);
	}

	public String getString(String charset) throws WebtBufferException
	{
		if (controlData == null)
			return "";
		if(charset == null) {
			return new String(controlData);
		} else {
			try {
				return new String(controlData, charset);
			} catch(UnsupportedEncodingException uee) {
				return new String(controlData);
			}
		}
	}
	
	/**
	 * Keeps the caller's array without copying, and reads its length, so value must not be null.
	 */
	public void setBytes(byte[] value) throws WebtBufferException
	{
		controlData = value;
		this.header.setSvciLen(value.length);
	}

	public byte[] getBytes() throws WebtBufferException
	{
		return controlData;
	}	

	public void deserialize(DataInputStream in) throws IOException
	{
		int len = this.header.getSvciLen();
		// Rejects a negative length from the header before allocating the payload.
		if(len < 0)
			throw new IOException("invalid data length: " + len);
		controlData = new byte[len];
		in.readFully(controlData);
	}

	public void serialize(DataOutputStream out) throws IOException
	{
		this.header.serialize(out);
		// Writes the whole array, whose length equals svciLen when set through this class's
		// setters.
		if(controlData != null)
			out.write(controlData);
	}

}
