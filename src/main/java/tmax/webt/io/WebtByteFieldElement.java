/*
 * Holds one field value as a byte array and computes the sizes used to lay it out on 8-byte
 * boundaries. Each constructor turns its input into byteValue according to the field's type: type
 * 1 keeps a single byte, and other types keep the full bytes or decimal text. Each then calls
 * computeAlignedLength, so the three length fields are set before any getter runs. The getters
 * return the stored array, decode it as text, or parse it as a number.
 */
package tmax.webt.io;

import java.io.UnsupportedEncodingException;

import tmax.webt.WebtBufferException;
import tmax.webt.WebtField;
import tmax.webt.util.MessageUtil;

/**
 * byte type일 경우 전달되는 메세지를 재구성하는 역할을 담당하게
 * t포맷, u포맷 형태와 동일하게 Byte[] 형태로 재구성 되어야 한다.
 */
public class WebtByteFieldElement extends WebtFieldElementImpl
{
	/**
	 * Stored value. One constructor path keeps the caller's array here, so it is not always a
	 * private copy.
	 */
	private byte[] byteValue ;
	/**
	 * Total field size, including a 4-byte header and padding. It is a multiple of 8 for types 7
	 * and 8.
	 */
	private int alignedLength ;
	private int paddingLength ;
	/**
	 * Length of the data itself: 1 for type 1, otherwise the array length.
	 */
	private int realDataLength ;

	/**
	 * constructor
	 * 
	 * @param field WebtField
	 * @param value byte 
	 */
	public WebtByteFieldElement(WebtField field, byte value)
	{
		super(field);
		// For type 7, a zero byte is stored as an empty array, so it counts as no data rather than
		// a single 0 byte. Every other case keeps one byte.
		if(field.getFieldType() == 7 && value == (byte)0) {
			this.byteValue = new byte[0];
		}
		else {
			this.byteValue = new byte[1];
		}
		if(this.byteValue.length > 0)
			this.byteValue[0] = value;

		int type = field.getFieldType();
		computeAlignedLength(type);
	}

	/**
	 * constructor
	 * 
	 * @param field WebtField
	 * @param value byte[] 
	 * @param off int 
	 * @param len int 
	 * @param doCopy boolean 
	 * @exception WebtBufferException 
	 */
	public WebtByteFieldElement(WebtField field, byte[] value, int off, int len, boolean doCopy) throws WebtBufferException
	{
		super(field);
		
		// Rejects a slice that runs outside the array. For example, with length 5, off 3 and len 3
		// give 6 > 5 and throw.
		if(off < 0 || len < 0 || off+len > value.length)
			throw new WebtBufferException(MessageUtil.getText("", 5001, String.valueOf(value.length), String.valueOf(off), String.valueOf(len)));

		int type = field.getFieldType();
		switch(type){
		case 7:
		case 8:
			// Copies when asked or when only part of the array is wanted. Given the bound check
			// above, len equal to value.length means off is 0, so the whole array is kept by
			// reference and later changes to it show in this element.
			if(doCopy | len < value.length){
				this.byteValue = new byte[len]; // 버퍼 크기를 적당히 맞춰줌.
				System.arraycopy(value, off, this.byteValue, 0, len);
			}
			else{
				this.byteValue = value;
			}
			break;
		case 1:
			// Type 1 keeps only the first byte of the slice. With len 0 it stays a single zero
			// byte.
			this.byteValue = new byte[1];
			if(len > 0)
				this.byteValue[0] = value[off];
			break;
		}

		computeAlignedLength(type);
	}

	/**
	 * constructor
	 * 
	 * @param field WebtField
	 * @param value java.lang.String 
	 * @param charset String 
	 */
	public WebtByteFieldElement(WebtField field, String value, String charset)
	{
		super(field);

		byte[] bytes ;
		int type = field.getFieldType();
		
		// An unsupported charset is logged and the platform default encoding is used instead, so
		// construction does not fail on the charset.
		if(charset != null) {
			try {
				bytes = value.getBytes(charset);
			} catch(UnsupportedEncodingException uee) {
				bytes = value.getBytes();
				WebtLogger.getDefaultLogger().log(MessageUtil.getText("", 5002, charset));
			}
		}
		else
			bytes = value.getBytes();

		// Type 1 keeps just the first encoded byte, or a zero byte for an empty string. Other
		// types keep all encoded bytes.
		if(type == 1){
			this.byteValue = new byte[1];
			if(bytes.length > 0)
				this.byteValue[0] = bytes[0];
		}
		else{
			this.byteValue = bytes;
		}
		computeAlignedLength(type);
	}

	/**
	 * constructor
	 * 
	 * @param field WebtField
	 * @param value short 
	 */
	public WebtByteFieldElement(WebtField field, short value)
	{
		super(field);

		int type = field.getFieldType();
		if(type == 1){
			this.byteValue = new byte[1];
			// Narrowing keeps only the low 8 bits, so 300 becomes 44. Other types store the
			// decimal text, so 42 becomes the bytes of "42".
			this.byteValue[0] = (byte)value;
		}
		else{
			this.byteValue = (Short.toString(value)).getBytes();
		}
		computeAlignedLength(type);
	}

	/**
	 * constructor
	 * 
	 * @param field WebtField
	 * @param value int 
	 */
	public WebtByteFieldElement(WebtField field, int value)
	{
		super(field);

		int type = field.getFieldType();
		if(type == 1){
			this.byteValue = new byte[1];
			this.byteValue[0] = (byte)value;
		}
		else{
			this.byteValue = (Integer.toString(value)).getBytes();
		}
		computeAlignedLength(type);
		
	}

	/**
	 * constructor
	 * 
	 * @param field WebtField
	 * @param value long 
	 */
	public WebtByteFieldElement(WebtField field, long value)
	{
		super(field);

		int type = field.getFieldType();
		if(type == 1){
			this.byteValue = new byte[1];
			this.byteValue[0] = (byte)value;
		}
		else{
			this.byteValue = (Long.toString(value)).getBytes();
		}
		computeAlignedLength(type);		
	}

	/**
	 * constructor
	 * 
	 * @param field WebtField
	 * @param value float 
	 */
	public WebtByteFieldElement(WebtField field, float value)
	{
		super(field);

		int type = field.getFieldType();
		if(type == 1){
			this.byteValue = new byte[1];
			this.byteValue[0] = (byte)value;
		}
		else{
			this.byteValue = (Float.toString(value)).getBytes();
		}
		computeAlignedLength(type);
	}

	/**
	 * constructor
	 * 
	 * @param field WebtField
	 * @param value double 
	 */
	public WebtByteFieldElement(WebtField field, double value)
	{
		super(field);

		int type = field.getFieldType();
		if(type == 1){
			this.byteValue = new byte[1];
			// A floating value is truncated toward zero before narrowing, so 3.9 becomes 3.
			this.byteValue[0] = (byte)value;
		}
		else{
			this.byteValue = (Double.toString(value)).getBytes();
		}
		computeAlignedLength(type);
	}

	/**
	 * Sets realDataLength, alignedLength and paddingLength from byteValue and the type. Type 7
	 * counts a trailing zero byte plus the 4-byte header and rounds up to 8: a 3-byte value gives
	 * 3+1+4 = 8, so aligned 8 and padding 1, while a 5-byte value gives 10, rounded to 16 with
	 * padding 16-4-5 = 7. Type 8 adds 4 more bytes: 4 data bytes give 12, rounded to 16 with
	 * padding 4, and 0 bytes give 8 with padding 0.
	 */
	private void computeAlignedLength(int type){
		this.realDataLength = this.byteValue.length;
		switch(type){
		case 1:

			// Type 1 and other unlisted types use a fixed 8-byte slot with 3 padding bytes,
			// whatever the data length.
			this.alignedLength = 8;
			this.paddingLength = 3;
			this.realDataLength = 1;
			return;
		case 7:
			// 데이터 뒤에 '\0'이 붙은 길이.
			int len = this.byteValue.length + 1;
			//fld 헤더와 데이터 길이의 합.
			int fieldLength = len+4; 
			if(fieldLength%8 == 0){
				this.alignedLength = fieldLength;
				this.paddingLength = 1;
			}
			else{
				this.alignedLength = (fieldLength/8+1)*8; //lennopad 8바이트 단위.
				this.paddingLength = this.alignedLength-4-this.byteValue.length;
			}
			break;
		case 8:
			// 데이터에 4바이트가 추가된 길이.
			len = this.byteValue.length + 4;
			//fld 헤더와 데이터 길이의 합.
			fieldLength = len+4; 
			if(fieldLength%8 == 0){
				this.alignedLength = fieldLength;
				this.paddingLength = 0;
			}
			else{
				this.alignedLength = (fieldLength/8+1)*8; //lennopad 8바이트 단위.
				this.paddingLength = this.alignedLength-4-4-this.byteValue.length;
			}
			break;
		default:
			this.realDataLength = this.byteValue.length;
			this.alignedLength = 8;
			this.paddingLength = 3;
		}
	}

	public int getAlignedLength(){
		return this.alignedLength;
	}
	
	public int getDataLength(){
		return this.realDataLength;
	}

	public int getPaddingLength(){
		return this.paddingLength;
	}

	/**
	 * Returns zero-filled bytes to write after the data, or null instead of an empty array when no
	 * padding is needed.
	 */
	public byte[] getPaddingBytes(){
		return (this.paddingLength == 0?null:new byte[this.paddingLength]);
	}

	/**
	 * Goes through getAsBytes, so an unset value raises its exception. An empty array, as for a
	 * type 7 zero byte, makes the index throw ArrayIndexOutOfBoundsException.
	 */
	public byte byteValue() throws WebtBufferException
	{
		return getAsBytes()[0];
	}

	/**
	 * Type 1 yields the signed value of its byte, so 0xFF gives -1.0. Other types decode the bytes
	 * as text and parse them: "12.5" gives 12.5, and non-numeric text is wrapped in a
	 * WebtBufferException.
	 */
	public Double getAsNumber(String charset) throws WebtBufferException
	{
		checkValue();
		if(this.field.getFieldType() == 1) {
			return new Double(this.byteValue.length>0?this.byteValue[0]:(byte)0);
		}
		
		String tmp = getAsString(charset);
		try {
			return new Double(tmp);
		} catch(NumberFormatException nfe) {
			throw new WebtBufferException(MessageUtil.getText("", 5004, tmp), nfe);
		}
	}

	public byte[] getAsBytes() throws WebtBufferException
	{
		checkValue();
		return this.byteValue;
	}

	public String getAsString(String charset) throws WebtBufferException
	{
		checkValue();

		try {
			// Unlike the String constructor, an unsupported charset here throws instead of falling
			// back.
			return (charset == null) ? new String(this.byteValue) : new String(this.byteValue, charset);
		} catch(UnsupportedEncodingException uee) {
			throw new WebtBufferException(MessageUtil.getText("", 5005, charset), uee);
		}
	}

	/**
	 * Guards every getter against an unset value. It declares no throws, so WebtBufferException
	 * must be unchecked.
	 */
	private void checkValue()
	{
		if(this.byteValue == null)
			throw new WebtBufferException(MessageUtil.getText("", 5003));
	}
}
