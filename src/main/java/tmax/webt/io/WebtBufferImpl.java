package tmax.webt.io;

import java.util.Vector;

import tmax.webt.WebtBuffer;
import tmax.webt.WebtBufferException;
import tmax.webt.WebtField;
import tmax.webt.util.MessageUtil;

/**
 * 이 클래스는 Tmax 서어버에서 사용되는 버퍼 타입들을 구현하는 클래스로
 * 실제로 버퍼를 상속하는 클래스에서 필요한 버퍼들을 구현해야한다.
 * 오버라이드하지 않았을 경우에는 WebtBufferException이 발생할 것이다.
 */
public abstract class WebtBufferImpl extends WebtBuffer
{
	/**
	 * constructor
	 * 
	 * @param header WebtHeader
	 */
	public WebtBufferImpl(WebtHeader header)
    {
        // Buffer type and size are not set here. Whatever the given header already carries stays
        // in effect.
        super(header);
    }

    /**
     * constructor
     * 
     * @param buftype int
	 * @param size int
	 */
    public WebtBufferImpl(int buftype, int size)
    {
		// The implicit no-argument superclass constructor must already have created this.header,
		// or these calls throw NullPointerException. Type and size are written into that header.
		this.header.setBufferType(buftype);
		this.header.setAlignedSize(size);
    }
    
	/**
	 * constructor
	 * 
	 * @param buftype int
	 */
	public WebtBufferImpl(int buftype)
    {
		this.header.setBufferType(buftype);
		// Same as the two-argument form, with DEFAULT_BUFFER_SIZE as the size.
		this.header.setAlignedSize(DEFAULT_BUFFER_SIZE);
    }

	/**
	 * set String data 
	 * 
	 * @param val String
	 * @param charset String 
	 * @exception WebtBufferException
	 */
	public void setString(String val, String charset) throws WebtBufferException
    {
		// Every data accessor in this class throws this same exception. A subclass that supports
		// an operation overrides it, so calling an unsupported operation fails here with the
		// buffer type in the message.
		throw new WebtBufferException(4, MessageUtil.getText("", 5000, getBufferTypeString()));
    }

	/**
	 * get String data 
	 * 
	 * @return java.lang.String String
	 * @param charset String 
	 * @exception WebtBufferException
	 */
	public String getString(String charset) throws WebtBufferException
    {
		throw new WebtBufferException(4, MessageUtil.getText("", 5000, getBufferTypeString()));
    }

	/**
	 * set byte[] data 
	 * 
	 * @param val byte[]
	 * @exception WebtBufferException
	 */
	public void setBytes(byte[] val) throws WebtBufferException
	{
		throw new WebtBufferException(4, MessageUtil.getText("", 5000, getBufferTypeString()));
    }

	/**
	 * set byte[] data
	 *     
	 * @param val byte[] 
	 * @param doCopy boolean 
	 * @exception WebtBufferException 
	 */
	public void setBytes(byte[] val, boolean doCopy) throws WebtBufferException
    {
		throw new WebtBufferException(4, MessageUtil.getText("", 5000, getBufferTypeString()));
    }

	/**
	 * get byte[] data
	 *     
	 * @return byte[] byte[]
	 * @exception WebtBufferException 
	 */
	public byte[] getBytes() throws WebtBufferException
    {
		throw new WebtBufferException(4, MessageUtil.getText("", 5000, getBufferTypeString()));
    }

	/**
	 * get byte[] data
	 *     
	 * @return byte[] byte[]
	 * @param doCopy boolean 
	 * @exception WebtBufferException 
	 */
	public byte[] getBytes(boolean doCopy) throws WebtBufferException
    {
		throw new WebtBufferException(4, MessageUtil.getText("", 5000, getBufferTypeString()));
    }

	/**
	 * create FML32 or S30 field on buffer.
	 *     
	 * @return WebtField WebtField
	 * @param fldkey int
	 * @exception WebtBufferException 
	 */
	public WebtField createField(int fldkey) throws WebtBufferException
    {
		throw new WebtBufferException(4, MessageUtil.getText("", 5000, getBufferTypeString()));
    }

	/**
	 * create S30 field on buffer.
	 * 
	 * @param fldkeyName String 
	 * @return WebtField WebtField
	 * @exception WebtBufferException 
	 */
	public WebtField createField(String fldkeyName) throws WebtBufferException
    {
		throw new WebtBufferException(4, MessageUtil.getText("", 5000, getBufferTypeString()));
    }

	/**
	 * get FML32 or S30 field from buffer
	 * 
	 * @return WebtField WebtField
	 * @param fldkey int 
	 * @exception WebtBufferException
	 */
	public WebtField getField(int fldkey) throws WebtBufferException
    {
		throw new WebtBufferException(4, MessageUtil.getText("", 5000, getBufferTypeString()));
    }

	/**
	 * get S30 field from buffer
	 * 
	 * @return WebtField WebtField
	 * @param fldkeyName String 
	 * @exception WebtBufferException
	 */
	public WebtField getField(String fldkeyName) throws WebtBufferException
    {
		throw new WebtBufferException(4, MessageUtil.getText("", 5000, getBufferTypeString()));
    }

	/**
	 * remove fml32 or s30 field
	 * 
	 * @param fldkey int       
	 * @return WebtField WebtField
	 * @exception WebtBufferException
	 */
	public WebtField removeField(int fldkey) throws WebtBufferException
    {
		throw new WebtBufferException(4, MessageUtil.getText("", 5000, getBufferTypeString()));
    }

	/**
	 * remove s30 field
	 * 
	 * @param fldkeyName String  
	 * @return WebtField WebtField
	 * @exception WebtBufferException
	 */
	public WebtField removeField(String fldkeyName) throws WebtBufferException
	{
		throw new WebtBufferException(4, MessageUtil.getText("", 5000, getBufferTypeString()));
    }

	/**
	 * get field vector
	 * 
	 * @return java.util.Vector Vector
	 * @exception WebtBufferException
	 */
	public Vector getFields() throws WebtBufferException
	{
		throw new WebtBufferException(4, MessageUtil.getText("", 5000, getBufferTypeString()));
	}

	/**
	 * get field key vector exception
	 * 
	 * @return java.util.Vector Vector
	 * @exception WebtBufferException
	 */
	public Vector getFieldKeyNames() throws WebtBufferException
    {
		throw new WebtBufferException(4, MessageUtil.getText("", 5000, getBufferTypeString()));
    }

	/**
	 * clear buffer
	 */
	public void clear(){
		// Only the header's service data length is reset. A subclass holding its own payload must
		// override this and call super.clear(), as WebtCarrayBuffer does.
		this.header.setSvciLen(0);
	}

	/**
	 * getBytes
	 *     
	 * @return byte[] byte[]
	 * @param offset int 
	 * @param length int 
	 * @exception WebtBufferException 
	 */
	public byte[] getBytes(int offset, int length) throws WebtBufferException{
		throw new WebtBufferException(4, MessageUtil.getText("", 5000, getBufferTypeString()));
	}

	/**
	 * getString
	 *     
	 * @return java.lang.String java.lang.String
	 * @param offset int 
	 * @param length int 
	 * @exception WebtBufferException 
	 */
	public String getString(int offset, int length) throws WebtBufferException{
		throw new WebtBufferException(4, MessageUtil.getText("", 5000, getBufferTypeString()));
	}

	/**
	 * setBytes
	 *     
	 * @return int 
	 * @param offset int 
	 * @param value byte[] 
	 * @exception WebtBufferException 
	 */
	public int setBytes(int offset, byte[] value) throws WebtBufferException{
		// Forwards to the three-argument form, taking the bytes from offset to the end of value.
		// For a 10-byte array and offset 3 that is 7 bytes.
		return setBytes(value, offset, value.length-offset);
	}

	/**
	 * setBytes
	 *     
	 * @return int 
	 * @param value byte[] 
	 * @param off int 
	 * @param len int 
	 * @exception WebtBufferException 
	 */
	public int setBytes(byte[] value, int off, int len) throws WebtBufferException{
		// A subclass that overrides this also gets setBytes(int, byte[]), since that form only
		// forwards here.
		throw new WebtBufferException(4, MessageUtil.getText("", 5000, getBufferTypeString()));
	}

	/**
	 * setString
	 *     
	 * @return int 
	 * @param offset int 
	 * @param value java.lang.String 
	 * @exception WebtBufferException 
	 */
	public int setString(int offset, String value) throws WebtBufferException{
		throw new WebtBufferException(4, MessageUtil.getText("", 5000, getBufferTypeString()));
	}

}
