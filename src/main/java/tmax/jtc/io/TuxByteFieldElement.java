/*
 * Holds the bytes of one field value of type 7 or 8 and writes that value to a stream in a
 * 4-byte-aligned layout. Each constructor first fills byteValue from a byte, an array slice, a
 * string in a charset, or a number's decimal text. It then calls calcAlignedLength, which fixes
 * the two length words and the padding from byteValue's length and rejects any other field type.
 * serialize writes those precomputed numbers. The getters decode the same bytes back as a byte, an
 * array, a string or a number.
 */
package tmax.jtc.io;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import tmax.webt.WebtBufferException;
import tmax.webt.WebtField;
import tmax.webt.io.WebtFieldElementImpl;
import tmax.webt.io.WebtLogger;
import tmax.webt.util.MessageUtil;

public class TuxByteFieldElement extends WebtFieldElementImpl {
    private byte[] byteValue = null;    //byte이고 1 byte이면 byte[0] 만 사용
    private int alignedLength;
    private int paddingLength;
    private int realDataLength1;
    private int realDataLength2;
    
    /**
     * A zero byte in a type 7 field becomes an empty value, so it serializes as just the
     * terminator; every other case stores the single byte.
     */
    public TuxByteFieldElement(WebtField field, byte value) {
        super(field);
        // type 7: null-terminated string field, type 8: binary field
        if (field.getFieldType() == 7 &&
           value == 0)
            byteValue = new byte[0];
        else {
            byteValue = new byte[1];
            byteValue[0] = value;
        }
        calcAlignedLength(field.getFieldType());
    }
    
    public TuxByteFieldElement(WebtField field, byte[] value, int off, int len, boolean doCopy) {
        super(field);
        // Rejects a slice that falls outside the array before anything is read.
        if(off < 0 || len < 0 || off + len > value.length)
            throw new WebtBufferException(MessageUtil.getText("",5001, String.valueOf(value.length),String.valueOf(off), String.valueOf(len)));
            
        int type = field.getFieldType();
       
        switch (type) {
        case 7 :
        case 8 :
            // Copies when asked to, or when the slice is shorter than the array. Otherwise the
            // slice covers the whole array (off 0, len equal to its length), so the caller's array
            // is kept without copying and later changes to it show up here.
            if ( doCopy | len < value.length) {
                byteValue = new byte[len];
                System.arraycopy(value, off, byteValue, 0, len);
            } else {
                byteValue = value;
            }
            break;
        }
        calcAlignedLength(type);
    }

    /**
     * Constructor for String and Binary type
     */
    public TuxByteFieldElement(WebtField field, String value, String charset) {
        super(field);
        int type = field.getFieldType();
        byte[] bytes; 
        // An unsupported charset falls back to the platform default encoding and logs message 5002
        // instead of failing.
        if(charset != null){
            try {
                bytes = value.getBytes(charset);
            } catch (UnsupportedEncodingException uee){
                bytes = value.getBytes();
                WebtLogger.getDefaultLogger().log(MessageUtil.getText("", 5002, charset), uee);
            }
        }else
            bytes = value.getBytes();
        byteValue = bytes;
        calcAlignedLength(type);
    }
    
    public TuxByteFieldElement(WebtField field, short value) {
        super(field);
        int type = field.getFieldType();
        // The numeric constructors store the decimal text in the platform default encoding; for
        // example, short 42 becomes the two bytes of "42".
        byteValue = Short.toString(value).getBytes();
        calcAlignedLength(type);
    }

    public TuxByteFieldElement(WebtField field, int value) {
        super(field);
        int type = field.getFieldType();
        byteValue = Integer.toString(value).getBytes();
        calcAlignedLength(type);
    }

    public TuxByteFieldElement(WebtField field, long value) {
        super(field);
        int type = field.getFieldType();
        byteValue = Long.toString(value).getBytes();
        calcAlignedLength(type);
    }

    public TuxByteFieldElement(WebtField field, float value) {
        super(field);
        int type = field.getFieldType();
        byteValue = Float.toString(value).getBytes();
        calcAlignedLength(type);
    }

    public TuxByteFieldElement(WebtField field, double value) {
        super(field);
            int type = field.getFieldType();
            byteValue = Double.toString(value).getBytes();
            calcAlignedLength(type);
    }

    /**
     * Example for type 7 with 5 data bytes: realDataLength2 is 6, counting the terminator. Padding
     * is (4 - 6 % 4) % 4 = 2, and alignedLength is 8. realDataLength1 is 14 for FML32 and 10
     * otherwise. The outer % 4 turns a padding of 4 into 0 when the length is already a multiple
     * of 4.
     */
    private void calcAlignedLength(int type) {
        boolean isFML32 = ((TuxFieldImpl)field).isFML32();
        switch (type) {
            case 7 :
                if(isFML32)
                    realDataLength1 = byteValue.length + 8 + 1;
                else
                    realDataLength1 = byteValue.length + 4 + 1;
                realDataLength2 = byteValue.length + 1;
                paddingLength = (4 - (realDataLength2 % 4)) % 4;
                alignedLength = realDataLength2 + paddingLength;
                break;
            case 8 :
                if(isFML32)
                    realDataLength1 = byteValue.length + 8;
                else
                    realDataLength1 = byteValue.length + 4;
                realDataLength2 = byteValue.length;
                paddingLength = (4 - (realDataLength2 % 4)) % 4;
                alignedLength = realDataLength2 + paddingLength;
                break;
            default :
                throw new WebtBufferException("invalid field type : " + type);
        }
    }


    /**
     * 전체, 실제데이터길이, 패딩길이를 합침, FID+LEN1+LEN2
     */
    public int getAlignedLength() {
        // The 12 covers the three 4-byte ints that serialize writes before the data, so this
        // equals the number of bytes serialize emits.
        return alignedLength + 12;
    }
    
    public int getDataLength() {
        return realDataLength2;
    }
    
    /**
     * Returns a zero-filled array, or null when no padding is needed; serialize checks for that
     * null.
     */
    public byte[] getPaddingBytes() {
        if (paddingLength == 0)
            return null;
        else
            return new byte[paddingLength];
    }

    public byte byteValue() throws WebtBufferException {
        // Throws ArrayIndexOutOfBoundsException on an empty value, such as a zero byte stored in a
        // type 7 field.
        return getAsBytes()[0];
    }
    
    public Double getAsNumber(String charset) throws WebtBufferException {
        checkValue();
        // Parses the decoded text with Double's string parser; text that is not a number is
        // reported as message 5004.
        String tmp = getAsString(charset);
        try {
            return tmp == null ? null : new Double(tmp);
        } catch(NumberFormatException nfe) {
            throw new WebtBufferException(MessageUtil.getText("",5004, tmp),nfe);
        }
    }
        
    public byte[] getAsBytes()  throws WebtBufferException {
        checkValue();
        // Returns the held array itself, not a copy, so a caller's changes alter what serialize
        // writes.
        return byteValue;
    }

    /**
     * You can convert to String on byte array .
     * @param charset 스트링을 구성할 CharSet을 지정한다. (null이면 기본 CharSet으로)
     */
    public String getAsString(String charset) throws WebtBufferException {
        checkValue();
        try {
            return charset == null? new String(this.byteValue) : new String(this.byteValue, charset);
        } catch (UnsupportedEncodingException uee) {
            throw new WebtBufferException(MessageUtil.getText("",5005,charset), uee);
        }
    }

    /**
     * Writes field key, both lengths, the data, the string terminator and the padding.
     */
    public void serialize(DataOutputStream out)  throws IOException {
        out.writeInt(field.getFieldKey());
        out.writeInt(realDataLength1);
        out.writeInt(realDataLength2);
        out.write(byteValue);
        // For type 7 the terminator byte is already counted in realDataLength2.
        if(field.getFieldType() == 7) // string terminator
            out.writeByte((byte)0);
        byte[] pad = getPaddingBytes();
        if (pad != null)
            out.write(pad);
    }

    private void checkValue() {
        if(byteValue == null)
            throw new WebtBufferException(MessageUtil.getText("",5003));
    }
}
