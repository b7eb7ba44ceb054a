package tmax.webt;

import java.util.Enumeration;
import java.util.Vector;

import tmax.common.FieldAccess;
import tmax.webt.util.Utility;

/**
 * WebT Field 정보를 담고 있는 추상 클래스.
 * <br>
 *
 */
public abstract class WebtField implements FieldAccess
{
    /**
     * Both stay -1 until a subclass sets them. toString prints no type name for -1.
     */
    protected int fieldKey;
    protected int fieldType;
    protected Vector fieldElements;
    protected String charset;
    protected boolean numericType;

    /**
     *  기본 생성자
     *
     */
    protected WebtField()
    {
        // Starts empty; elements are WebtFieldElement objects, which getAll and toString cast to.
        fieldElements = new Vector(DEFAULT_ELEMENT_NUM);

        fieldKey = -1;
        fieldType = -1;
    }

    public boolean isNumericType() {
        return numericType;
    }

    /**
     * 기본 필드 Key값을 반환한다.
     *
     * @return 필드 key
     */
    public int getFieldKey()
    {
        return fieldKey;
    }

    /**
     * 기본 필드 type을 반환한다.
     *
     * @return 필드 type
     */
    public int getFieldType()
    {
        return fieldType;
    }

    /**
     * 기본 charset을 설정한다.
     *
     * @param aCharset 기본 charset
     */
    public void setDefaultCharset(String aCharset)
    {
        charset = aCharset;
    }

    /**
     * 기본 charset을 반환한다.
     *
     * @return 기본 charset
     */
    public String getDefaultCharset()
    {
        return charset;
    }

    /**
     * 현재 필드에 속한 원소의 개수를 반환한다.
     *
     * @return 필드 원소 개수
     */
    public int size()
    {
        return fieldElements.size();
    }


    /**
     * 현재 필드에 새로운 원소를 추가한다.
     *
     * @param value 추가될 원소값
     * @exception WebtBufferException WebT 버퍼의 문제점이 있을 경우 발생
     */
    public void add(Object value)
            throws WebtBufferException
    {
        // A null value is ignored without error, and the element count stays the same.
        if (value == null)
            return;

        // Boxed numbers go to the matching primitive overload, so the stored type follows the
        // boxed class. Any other object, such as a Character or Boolean, is stored as its
        // toString() text.
        if (value instanceof String)
            add((String) value);
        else if (value instanceof Byte)
            add(((Byte) value).byteValue());
        else if (value instanceof Short)
            add(((Short) value).shortValue());
        else if (value instanceof Integer)
            add(((Integer) value).intValue());
        else if (value instanceof Long)
            add(((Long) value).longValue());
        else if (value instanceof Float)
            add(((Float) value).floatValue());
        else if (value instanceof Double)
            add(((Double) value).doubleValue());
        else
            add(value.toString());
    }

    /**
     * 현재 필드에 새로운 원소를 추가한다.
     *
     * @param value 추가될 원소값
     * @exception WebtBufferException WebT 버퍼의 문제점이 있을 경우 발생
     */
    public void add(byte[] value)
            throws WebtBufferException
    {
        // Same as adding the range covering the whole array.
        if (value == null)
            return;

        add(value, 0, value.length);
    }
    

    /**
     * 현재 필드에 새로운 원소를 지정 위치에 추가한다.
     *
     * @param value 추가될 원소값
     * @param index 추가될 위치
     * @exception WebtBufferException WebT 버퍼의 문제점이 있을 경우 발생
     */
    public void insert(Object value, int index)
            throws WebtBufferException
    {
        // Same dispatch as add(Object): null is ignored, and unlisted types are inserted as their
        // toString() text.
        if (value == null)
            return;

        if (value instanceof String)
            insert((String) value, index);
        else if (value instanceof Byte)
            insert(((Byte) value).byteValue(), index);
        else if (value instanceof Short)
            insert(((Short) value).shortValue(), index);
        else if (value instanceof Integer)
            insert(((Integer) value).intValue(), index);
        else if (value instanceof Long)
            insert(((Long) value).longValue(), index);
        else if (value instanceof Float)
            insert(((Float) value).floatValue(), index);
        else if (value instanceof Double)
            insert(((Double) value).doubleValue(), index);
        else
            insert(value.toString(), index);
    }

    /**
     * 현재 필드에 새로운 원소를 지정 위치에 추가한다.
     *
     * @param value 추가될 원소값
     * @param index 추가될 위치
     * @exception WebtBufferException WebT 버퍼의 문제점이 있을 경우 발생
     */
    public void insert(byte[] value, int index)
            throws WebtBufferException
    {
        if (value == null)
            return;

        insert(value, 0, value.length, index);
    }


    /**
     * 지정 위치의 필드 원소를 대치한다.
     *
     * @param value 추가될 원소값
     * @param index 원소의 위치
     * @exception WebtBufferException WebT 버퍼의 문제점이 있을 경우 발생
     */
    public void replace(Object value, int index)
            throws WebtBufferException
    {
        // Same dispatch as add(Object): null leaves the element at index unchanged.
        if (value == null)
            return;

        if (value instanceof String)
            replace((String) value, index);
        else if (value instanceof Byte)
            replace(((Byte) value).byteValue(), index);
        else if (value instanceof Short)
            replace(((Short) value).shortValue(), index);
        else if (value instanceof Integer)
            replace(((Integer) value).intValue(), index);
        else if (value instanceof Long)
            replace(((Long) value).longValue(), index);
        else if (value instanceof Float)
            replace(((Float) value).floatValue(), index);
        else if (value instanceof Double)
            replace(((Double) value).doubleValue(), index);
        else
            replace(value.toString(), index);
    }

    /**
     * 지정 위치의 필드 원소를 대치한다.
     *
     * @param value 추가될 원소값
     * @param index 원소의 위치
     * @exception WebtBufferException WebT 버퍼의 문제점이 있을 경우 발생
     */
    public void replace(byte[] value, int index)
            throws WebtBufferException
    {
        if (value == null)
            return;

        replace(value, 0, value.length, index);
    }


    /**
     * 필드의 첫번째 값을 삭제하고 반환한다.
     *
     * @return 삭제된 필드 원소
     * @exception WebtBufferException WebT 버퍼의 문제점이 있을 경우 발생
     */
    public WebtFieldElement remove()
            throws WebtBufferException
    {
        return remove(0);
    }


    /**
     * 해당 필드의 모든 요소들을 삭제한다.
     *
     * @exception WebtBufferException WebT 버퍼의 문제점이 있을 경우 발생
     */
    public void removeAll()
            throws WebtBufferException
    {
        fieldElements.removeAllElements();
    }


    /**
     * 해당 필드에서 첫번째 값을 삭제하지 않고 반환한다.
     *
     * @return 필드 원소의 값
     * @exception WebtBufferException WebT 버퍼의 문제점이 있을 경우 발생
     */
    public WebtFieldElement get()
            throws WebtBufferException
    {
        return get(0);
    }


    /**
     * 필드의 모든 원소 값을 배열로 반환한다.
     *
     * @return 필드 원소의 값 배열
     * @exception WebtBufferException WebT 버퍼의 문제점이 있을 경우 발생
     */
    public Object[] getAll()
            throws WebtBufferException
    {
        // Returns a new array of the element references, so changing the array does not change the
        // field. The runtime type is WebtFieldElement[].
        return fieldElements.toArray(new WebtFieldElement[fieldElements.size()]);
    }


    /**
     * 필드의 모든 원소 값을 벡터에 담아서 반환한다.
     *
     * @return 해당 필드 값을 가진 벡터
     * @exception WebtBufferException WebT 버퍼의 문제점이 있을 경우 발생
     */
    public Vector getFieldVector()
            throws WebtBufferException
    {
        // Returns the field's own Vector, not a copy, so changes to it change this field directly.
        return fieldElements;
    }


    /**
     * 필드의 모든 원소 값을 반환한다.
     *
     * @return 필드 원소값들을 가진 Enumeration
     * @exception WebtBufferException WebT 버퍼의 문제점이 있을 경우 발생
     */
    public Enumeration getFieldEnumeration()
            throws WebtBufferException
    {
        // Enumerates the live Vector, so elements added or removed during the walk are visible to
        // it.
        return fieldElements.elements();
    }

    /**
     * 필드 정보에 대한 문자열을 반환한다.
     *
     * @return 필드 문자열
     */
    public String toString()
    {
        // Names come from the default key table; a key missing from it prints as "null".
        WebtFDLKeyTable table = WebtSystem.getDefaultFieldKeyTable();
        StringBuffer buf = new StringBuffer();
        buf.append("(key = ")
                .append(fieldKey).append(":").append(table.getKeyName(fieldKey))
                .append(", type = ");
        // An unlisted fieldType adds no type name here and no element data in the loop below.
        switch (fieldType)
        {
            case FB_CHAR :
                buf.append("char");
                break;

            case FB_SHORT :
                buf.append("short");
                break;

            case FB_INT :
                buf.append("int");
                break;

            case FB_LONG :
                buf.append("long");
                break;

            case FB_FLOAT :
                buf.append("float");
                break;

            case FB_DOUBLE :
                buf.append("double");
                break;

            case FB_STRING :
                buf.append("string");
                break;

            case FB_CARRAY :
                buf.append("carray");
                break;
        }
        buf.append(", size = ").append(fieldElements.size())
                .append(", data = ");
        Enumeration elemnum = fieldElements.elements();
        // A WebtException stops the element listing, but the text built so far and the closing ")"
        // are still returned.
        try
        {
            while (elemnum.hasMoreElements())
            {
                WebtFieldElement e = (WebtFieldElement) elemnum.nextElement();
                switch (fieldType)
                {
                    case FB_CHAR :
                        buf.append("[").append(e.byteValue()).append("]");
                        break;

                    case FB_SHORT :
                        buf.append("[").append(e.shortValue()).append("]");
                        break;

                    case FB_INT :
                    case FB_LONG :
                        buf.append("[").append(e.intValue()).append("]");
                        break;

                    case FB_FLOAT :
                        buf.append("[").append(e.floatValue()).append("]");
                        break;

                    case FB_DOUBLE :
                        buf.append("[").append(e.doubleValue()).append("]");
                        break;

                    case FB_STRING :
                        buf.append("[").append(e.stringValue(charset)).append("]");
                        break;

                    case FB_CARRAY :
                        buf.append("[").append(Utility.getRawDump(e.bytesValue())).append("]");
                        break;
                }
            }
        }
        catch (WebtException e)
        {
            e.printStackTrace();
        }
        buf.append(")");

        return buf.toString();
    }
}
