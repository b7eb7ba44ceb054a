/*
 * Holds a numeric field value as a Double and renders it according to the field's type code. Each
 * constructor converts its input (long, double, byte, decimal text, or a byte range decoded with
 * an optional charset) to that Double. getAsString narrows it to the primitive matching type codes
 * 1 to 6, getAsBytes encodes that text, and getAlignedLength reports a fixed width per type. Reads
 * call checkValue first, so an unset value raises a WebtBufferException.
 */
package tmax.jtc.io;

import java.io.UnsupportedEncodingException;

import tmax.webt.WebtBufferException;
import tmax.webt.WebtField;
import tmax.webt.io.WebtFieldElementImpl;
import tmax.webt.io.WebtLogger;
import tmax.webt.util.MessageUtil;

public class TuxNumberFieldElement extends WebtFieldElementImpl {

    /**
     * The only stored value; the field's type decides how it is narrowed on output.
     */
    private Double numberValue;

    public TuxNumberFieldElement(WebtField field, long value) {

        super(field);
        numberValue = new Double(value);
    }
    
    public TuxNumberFieldElement(WebtField field, double value) {

        super(field);
        numberValue = new Double(value);
    }
    
    public TuxNumberFieldElement(WebtField field, String value) {

        super(field);
        // new Double(String) throws NumberFormatException on text that is not a number, such as
        // "12a".
        numberValue = new Double(value);
    }

    public TuxNumberFieldElement(WebtField field, byte[] value, int off, int len, String charset) {

        super(field);
        // Rejects a range outside the array, for example off 4 and len 3 on a 6-byte array.
        if (off < 0 || len < 0 || off + len > value.length) {
            throw new WebtBufferException(MessageUtil.getText("",
                5001, String.valueOf(value.length), String
                    .valueOf(off), String.valueOf(len)));
        }
        String value2;
        if (charset != null) {
            try {
                value2 = new String(value, off, len, charset);
            } catch (UnsupportedEncodingException uee) {
                value2 = new String(value, off, len);
                WebtLogger.getDefaultLogger().log(
                    MessageUtil.getText("",
                        5002, charset));
            }
        } else {
            value2 = new String(value, off, len);
        }
        numberValue = new Double(value2);
    }
    
    public TuxNumberFieldElement(WebtField field, byte value) {

        super(field);
        numberValue = new Double(value);
    }
    
    public byte byteValue() throws WebtBufferException {
        return getAsNumber().byteValue();
    }

    public Double getAsNumber(String charset) throws WebtBufferException {

        checkValue();

        return numberValue;
    }

    public byte[] getAsBytes() throws WebtBufferException {

        // No charset is passed, and getBytes encodes the text with the platform default charset.
        return getAsString(null).getBytes();
    }

    public String getAsString(String charset) throws WebtBufferException {

        checkValue();
        int type = field.getFieldType();

        // Narrowing truncates. For example, 300.7 under type 2 gives "300", and under type 1 gives
        // "44" because the byte value wraps.
        switch (type) {
        case 1:
            return Byte.toString(numberValue.byteValue());
        case 2:
            return Short.toString(numberValue.shortValue());
        case 3:
            return Integer.toString(numberValue.intValue());
        case 4:
            return Long.toString(numberValue.longValue());
        case 5:
            return Float.toString(numberValue.floatValue());
        case 6:
            return Double.toString(numberValue.doubleValue());
        default:
            throw new WebtBufferException(MessageUtil.getText("",
                5012, String.valueOf(type)));
        }
    }

    public int getAlignedLength() {

        int type = field.getFieldType();

        switch (type) {
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
            // Types 1 to 5 all report 8 and type 6 reports 12; any other code throws.
            return 8;
        case 6:
            return 12;
        default:
            throw new WebtBufferException(MessageUtil.getText("",
                5012, String.valueOf(type)));
        }
    }

    private void checkValue() {

        if (numberValue == null) {
            throw new WebtBufferException(MessageUtil.getText("",
                5003));
        }
    }

}
