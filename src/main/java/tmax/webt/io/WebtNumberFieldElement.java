package tmax.webt.io;

import java.io.UnsupportedEncodingException;

import tmax.webt.WebtBufferException;
import tmax.webt.WebtField;
import tmax.webt.util.MessageUtil;

/**
 * <code>WebtNumberFieldElement</code> is a class representing the value of a number type field in <code>WebtBuffer</code>.
 *
 */
public class WebtNumberFieldElement extends WebtFieldElementImpl {
    /** <code>numberValue</code> holds the value of the field. */
    private Double numberValue;
    /**
     * Constructs a field value of an integral type.
     */
    public WebtNumberFieldElement(WebtField field, long value) {
        super(field);
        // field should be set by the super class constructor.
        this.numberValue = new Double(value);
    }
    /**
     * Constructs a field value of the base floating type (FLOAT, DOUBLE).
     * @param field is the field type of the WebtFieldElement.
     * @param value is the value of the field (either float or double).
     */
    public WebtNumberFieldElement(WebtField field, double value) {
        super(field);
        // field should be set by the super class constructor.
        this.numberValue = new Double(value);
    }
    /**
     * Constructs a field value of a string representing a numeric value.
     * @param field is the field type of the WebtFieldElement.
     * @param value is the string from which the value of the field will be extracted.
     * @throws WebtBufferException if the string is not a number.
     */
    public WebtNumberFieldElement(WebtField field, String value) throws WebtBufferException {
        super(field);
        try {
            this.numberValue = new Double(value.trim());
        } catch (NumberFormatException nfe) {
            throw new WebtBufferException(MessageUtil.getText("", 5004, value), nfe);
        }
    }
    /**
     * Constructs a field value of a string representing a numeric value.
     * @param field is the field type of the WebtFieldElement.
     * @param value is the byte array from which the value of the field will be extracted.
     * @param off is the start offset of the value in the byte array.
     * @param len is the length of the value in the byte array.
     * @param charset is the charset name used to make Java String out of byte array 'value'.
     * @throws WebtBufferException if the offset and length are out of the range of the byte array.
     */
    public WebtNumberFieldElement(WebtField field, byte[] value, int off, int len, String charset) throws WebtBufferException {
        super(field);
        if (off < 0 || len < 0 || off+len > value.length) {
            throw new WebtBufferException(MessageUtil.getText("", 5001, String.valueOf(value.length), String.valueOf(off), String.valueOf(len)));
        }
        String s = null;
        if (charset != null) {
            try {
                s = new String(value, off, len, charset);
            } catch (UnsupportedEncodingException uee) {
                s = new String(value, off, len);
                WebtLogger.getDefaultLogger().log(MessageUtil.getText("", 5002, charset));
            }
        } else {
            s = new String(value, off, len);
        }
        this.numberValue = new Double(s);
    }
    /**
     * @see tmax.webt.WebtFieldElement#byteValue()
     */
    public byte byteValue() throws WebtBufferException {
        return getAsNumber().byteValue();
    }
    /**
     * @see tmax.webt.WebtFieldElement#getAsNumber(String)
     */
    public Double getAsNumber(String myCharset) throws WebtBufferException {
        if (numberValue == null) {
            throw new WebtBufferException(MessageUtil.getText("", 5003));
        }
        return numberValue;
    }
    /**
     * @see tmax.webt.WebtFieldElement#getAsBytes()
     */
    public byte[] getAsBytes() throws WebtBufferException {
        return getAsString(null).getBytes();    // it's safe to use default charset.
    }
    /**
     * @see tmax.webt.WebtFieldElement#getAsString(String)
     */
    public String getAsString(String myCharset) throws WebtBufferException {
        if (numberValue == null) {
            throw new WebtBufferException(MessageUtil.getText("", 5003));
        }
        int fieldType = field.getFieldType();
        switch (fieldType) {
        case 2 :
            return Short.toString(numberValue.shortValue());
        case 3 :
            return Integer.toString(numberValue.intValue());
        case 4 :
            return Long.toString(numberValue.longValue());
        case 5 :
            return Float.toString(numberValue.floatValue());
        case 6 :
            return Double.toString(numberValue.doubleValue());
        default :
            throw new WebtBufferException(MessageUtil.getText("", 5012, String.valueOf(fieldType)));
        }
    }   
    
    /**
     * @see tmax.webt.WebtFieldElement#getAlignedLength()
     */
    public int getAlignedLength() throws WebtBufferException {
        int fieldType = field.getFieldType();
        switch (fieldType) {
        case 2 :
        case 3 :
        case 4 :
        case 5 :
            return 8;   // space for a long
        case 6 :
            return 16;   // space for a double
        default :
            throw new WebtBufferException(MessageUtil.getText("", 5012, String.valueOf(fieldType)));
        }
    }
}
