package tmax.webt;

import java.util.Vector;

import tmax.webt.io.WebtFieldBuffer;
import tmax.webt.util.WebtProperties;

/**
 * Field로 구성된 WebT 데이타 버퍼 접근을 위한 셋 클래스.
 * <br><br>
 *
 */
public class WebtFieldSet
{
    private WebtFieldBuffer buffer;

    static
    {
        // Init WebtProperties
        new WebtProperties();
    }

    /**
     * WebT Field Buffer의 이용을 위한 FielSet 생성자.
     * <br>
     * 
     * @param buffer 이용할 WebT 필드 버퍼
     * @exception WebtBufferException buffer 가 Field Buffer가 아닌 경우에 발생
     */
    public WebtFieldSet(WebtBuffer buffer)
            throws WebtBufferException
    {
        if (!(buffer instanceof WebtFieldBuffer))
            throw new WebtBufferException("invalid argument " + buffer);

        this.buffer = (WebtFieldBuffer) buffer;
    }

    /**
     * Field Buffer
     * @return Field Buffer
     */
    public WebtBuffer getFieldBuffer()
    {
        return buffer;
    }
    
    /**
     * 전송 버퍼가 가진 필드 종류를 반환한다.
     * 
     * @return Field 이름의 문자열 배열
     * @exception WebtBufferException WebT 버퍼의 문제점이 있을 경우 발생
     */
    public Vector getFieldKeyNames()
            throws WebtBufferException
    {
        return buffer.getFieldKeyNames();
    }
    

    /**
     * WebT Buffer의 지정된 field에 포함된 변수의 개수를 반환한다.
     * 
     * @param key 찾고자 하는 field의 key값
     * @return 지정한 필드에 포함된 변수의 개수
     * @exception WebtBufferException WebT 버퍼의 문제점이 있을 경우 발생
     */
    public int count(String key)
            throws WebtBufferException
    {
        if (key == null)
            return 0;

        WebtField field = buffer.getField(key);
        return (field == null)? 0 : field.size();
    }

    /**
     * WebT Buffer의 지정된 field에 포함된 변수의 개수를 반환한다.
     * 
     * @param key 찾고자 하는 field의 key값
     * @return 지정한 필드에 포함된 변수의 개수
     * @exception WebtBufferException WebT 버퍼의 문제점이 있을 경우 발생
     */
    public int count(int key)
            throws WebtBufferException
    {
        WebtField field = buffer.getField(key);
        return (field == null)? 0 : field.size();
    }

    /**
     * WebT Buffer의 지정된 field에 새로운 변수를 추가한다.
     * 새로운 필드가 전송 버퍼에 추가된다.
     * 
     * @param key 추가할 field의 key값
     * @param value field에 추가될 값
     * @exception WebtBufferException WebT 버퍼의 문제점이 있을 경우 발생
     */
    public void add(String key, long value)
            throws WebtBufferException
    {
        WebtField field = buffer.createField(key);
        field.add(value);
    }

    /**
     * WebT Buffer의 지정된 field에 새로운 변수를 추가한다.
     * 새로운 필드가 전송 버퍼에 추가된다.
     * 
     * @param key 추가할 field의 key값
     * @param value field에 추가될 값
     * @exception WebtBufferException WebT 버퍼의 문제점이 있을 경우 발생
     */
    public void add(String key, double value)
            throws WebtBufferException
    {
        WebtField field = buffer.createField(key);
        field.add(value);
    }

    /**
     * WebT Buffer의 지정된 field에 새로운 변수를 추가한다.
     * 새로운 필드가 전송 버퍼에 추가된다.
     * 
     * @param key 추가할 field의 key값
     * @param value field에 추가될 값
     * @exception WebtBufferException WebT 버퍼의 문제점이 있을 경우 발생
     */
    public void add(String key, byte[] value)
            throws WebtBufferException
    {
        WebtField field = buffer.createField(key);
        field.add(value);
    }

    /**
     * WebT Buffer의 지정된 field에 새로운 변수를 추가한다.
     * 새로운 필드가 전송 버퍼에 추가된다.
     * 
     * @param key 추가할 field의 key값
     * @param value field에 추가될 값
     * @exception WebtBufferException WebT 버퍼의 문제점이 있을 경우 발생
     */
    public void add(String key, String value)
            throws WebtBufferException
    {
        WebtField field = buffer.createField(key);
        field.add(value);
    }
        
    /**
     * WebT Buffer의 지정된 field에 새로운 변수를 추가한다.
     * 새로운 필드가 전송 버퍼에 추가된다.
     * 
     * @param key 추가할 field의 key값
     * @param value field에 추가될 값
     * @param charset 문자열을 byte로 변환할 때 적용될 charset
     * @exception WebtBufferException WebT 버퍼의 문제점이 있을 경우 발생
     */
    public void add(String key, String value, String charset)
            throws WebtBufferException
    {
        WebtField field = buffer.createField(key);
        field.add(value, charset);
    }

    /**
     * WebT Buffer의 지정된 field에 새로운 변수를 추가한다.
     * 새로운 필드가 전송 버퍼에 추가된다.
     * 
     * @param key 추가할 field의 key값
     * @param value field에 추가될 값
     * @param index 삽입될 위치
     * @exception WebtBufferException WebT 버퍼의 문제점이 있을 경우 발생
     */
    public void insert(String key, long value, int index)
            throws WebtBufferException
    {
        WebtField field = buffer.createField(key);
        field.insert(value, index);
    }

    /**
     * WebT Buffer의 지정된 field에 새로운 변수를 추가한다.
     * 새로운 필드가 전송 버퍼에 추가된다.
     * 
     * @param key 추가할 field의 key값
     * @param value field에 추가될 값
     * @param index 삽입될 위치
     * @exception WebtBufferException WebT 버퍼의 문제점이 있을 경우 발생
     */
    public void insert(String key, double value, int index)
            throws WebtBufferException
    {
        WebtField field = buffer.createField(key);
        field.insert(value, index);
    }

    /**
     * WebT Buffer의 지정된 field에 새로운 변수를 추가한다.
     * 새로운 필드가 전송 버퍼에 추가된다.
     * 
     * @param key 추가할 field의 key값
     * @param value field에 추가될 값
     * @param index 삽입될 위치
     * @exception WebtBufferException WebT 버퍼의 문제점이 있을 경우 발생
     */
    public void insert(String key, byte[] value, int index)
            throws WebtBufferException
    {
        WebtField field = buffer.createField(key);
        field.insert(value, index);
    }

    /**
     * WebT Buffer의 지정된 field에 새로운 변수를 추가한다.
     * 새로운 필드가 전송 버퍼에 추가된다.
     * 
     * @param key 추가할 field의 key값
     * @param value field에 추가될 값
     * @param index 삽입될 위치
     * @exception WebtBufferException WebT 버퍼의 문제점이 있을 경우 발생
     */
    public void insert(String key, String value, int index)
            throws WebtBufferException
    {
        WebtField field = buffer.createField(key);
        field.insert(value, index);
    }
    
    /**
     * WebT Buffer의 지정된 field에 새로운 변수를 추가한다.
     * 새로운 필드가 전송 버퍼에 추가된다.
     * 
     * @param key 추가할 field의 key값
     * @param value field에 추가될 값
     * @param charset 문자열을 byte로 변환할 때 적용될 charset
     * @param index 삽입될 위치
     * @exception WebtBufferException WebT 버퍼의 문제점이 있을 경우 발생
     */
    public void insert(String key, String value, String charset, int index)
            throws WebtBufferException
    {
        WebtField field = buffer.createField(key);
        field.insert(value, charset, index);
    }
    
    /**
     * WebT Buffer의 지정된 필드의 값들을 모두 제거한다.
     * 
     * @param key 찾고자 하는 필드의 key값
     * @exception WebtBufferException WebT 버퍼의 문제점이 있을 경우 발생
     */
    public void removeAll(String key)
            throws WebtBufferException
    {
        WebtField field = buffer.getField(key);
        if (field != null)
            field.removeAll();
    }

    
    /**
     * WebT Buffer의 지정된 필드의 첫번째 값을 제거한다.
     * 
     * @param key 찾고자 하는 필드의 key값
     * @exception WebtBufferException WebT 버퍼의 문제점이 있을 경우 발생
     */
    public void remove(String key)
            throws WebtBufferException
    {
        WebtField field = buffer.getField(key);
        if (field != null)
            field.remove();
    }

    
    /**
     * WebT Buffer의 지정된 필드의 요소를 지정된 위치에서 제거한다.
     * 
     * @param key 찾고자 하는 필드의 key값
     * @param index 삭제될 요소의 위치
     * @exception WebtBufferException WebT 버퍼의 문제점이 있을 경우 발생
     */
    public void remove(String key, int index)
            throws WebtBufferException
    {
        WebtField field = buffer.getField(key);
        if (field != null)
            field.remove(index);
    }

    
    /**
     * WebT Buffer의 지정된 필드의 첫번째 요소를 반환한다.
     * 반환된 요소는 그 필드의 처음 요소가 된다.
     * 
     * @param key 찾고자 하는 필드의 key값
     * @return 필드의 첫번째 요소
     * @exception WebtBufferException WebT 버퍼의 문제점이 있을 경우 발생
     */
    public WebtFieldElement get(String key)
            throws WebtBufferException
    {
        WebtField field = buffer.getField(key);
        if (field == null)
            return null;
        
        return field.get();
    }

    
    /**
     * WebT Buffer의 지정된 필드의 지정된 요소를 반환한다.
     * 
     * @param key 찾고자 하는 필드의 key값
     * @param index 찾고자 하는 요소의 위치
     * @return 필드의 요소
     * @exception WebtBufferException WebT 버퍼의 문제점이 있을 경우 발생
     */
    public WebtFieldElement get(String key, int index)
            throws WebtBufferException
    {
        WebtField field = buffer.getField(key);
        if (field == null)
            return null;
        
        return field.get(index);
    }

    
    /**
     * WebT Buffer의 지정된 필드의 첫번째 Byte 요소를 반환한다.
     * 만약에 해당 필드의 첫 번째 요소가 Byte가 아닐 경우 형변환이 수행된다.
     * 반환된 요소는 그 필드의 처음 요소가 된다.
     * 
     * @param key 찾고자 하는 필드의 key값
     * @return 필드의 첫번째 Byte 요소
     * @exception WebtBufferException WebT 버퍼의 문제점이 있을 경우 발생
     */
    public Byte getByte(String key)
            throws WebtBufferException
    {
        WebtFieldElement e = get(key);
        if (e == null)
            return null;

        return new Byte(e.byteValue());
    }


    /**
     * WebT Buffer의 지정된 필드의 첫번째 Short 요소를 반환한다.
     * 만약에 해당 필드의 첫 번째 요소가 Short이 아닐 경우 형변환이 수행된다.
     * 반환된 요소는 그 필드의 처음 요소가 된다.
     * 
     * @param key 찾고자 하는 필드의 key값
     * @return 필드의 첫번째 Short 요소
     * @exception WebtBufferException WebT 버퍼의 문제점이 있을 경우 발생
     */
    public Short getShort(String key)
            throws WebtBufferException
    {
        WebtFieldElement e = get(key);
        if (e == null)
            return null;

        return new Short(e.shortValue());
    }


    /**
     * WebT Buffer의 지정된 필드의 첫번째 Integer 요소를 반환한다.
     * 만약에 해당 필드의 첫 번째 요소가 Integer가 아닐 경우 형변환이 수행된다.
     * 반환된 요소는 그 필드의 처음 요소가 된다.
     * 
     * @param key 찾고자 하는 필드의 key값
     * @return 필드의 첫번째 Integer 요소
     * @exception WebtBufferException WebT 버퍼의 문제점이 있을 경우 발생
     */
    public Integer getInt(String key)
            throws WebtBufferException
    {
        WebtFieldElement e = get(key);
        if (e == null)
            return null;

        return new Integer(e.intValue());
    }


    /**
     * WebT Buffer의 지정된 필드의 첫번째 Long 요소를 반환한다.
     * 만약에 해당 필드의 첫 번째 요소가 Long이 아닐 경우 형변환이 수행된다.
     * 반환된 요소는 그 필드의 처음 요소가 된다.
     * 
     * @param key 찾고자 하는 필드의 key값
     * @return 필드의 첫번째 Long 요소
     * @exception WebtBufferException WebT 버퍼의 문제점이 있을 경우 발생
     */
    public Long getLong(String key)
            throws WebtBufferException
    {
        WebtFieldElement e = get(key);
        if (e == null)
            return null;

        return new Long(e.longValue());
    }


    /**
     * WebT Buffer의 지정된 필드의 첫번째 Float 요소를 반환한다.
     * 만약에 해당 필드의 첫 번째 요소가 Float이 아닐 경우 형변환이 수행된다.
     * 반환된 요소는 그 필드의 처음 요소가 된다.
     * 
     * @param key 찾고자 하는 필드의 key값
     * @return 필드의 첫번째 Float 요소
     * @exception WebtBufferException WebT 버퍼의 문제점이 있을 경우 발생
     */
    public Float getFloat(String key)
            throws WebtBufferException
    {
        WebtFieldElement e = get(key);
        if (e == null)
            return null;

        return new Float(e.floatValue());
    }


    /**
     * WebT Buffer의 지정된 필드의 첫번째 Double 요소를 반환한다.
     * 만약에 해당 필드의 첫 번째 요소가 Double이 아닐 경우 형변환이 수행된다.
     * 반환된 요소는 그 필드의 처음 요소가 된다.
     * 
     * @param key 찾고자 하는 필드의 key값
     * @return 필드의 첫번째 Double 요소
     * @exception WebtBufferException WebT 버퍼의 문제점이 있을 경우 발생
     */
    public Double getDouble(String key)
            throws WebtBufferException
    {
        WebtFieldElement e = get(key);
        if (e == null)
            return null;

        return new Double(e.doubleValue());
    }

    /**
     * WebT Buffer의 지정된 필드의 첫번째 바이트열 요소를 반환한다.
     * 만약에 해당 필드의 첫 번째 요소가 바이트열이 아닐 경우 형변환이 수행된다.
     * 반환된 요소는 그 필드의 처음 요소가 된다.
     * 
     * @param key 찾고자 하는 필드의 key값
     * @return 필드의 첫번째 바이트열 요소
     * @exception WebtBufferException WebT 버퍼의 문제점이 있을 경우 발생
     */
    public byte[] getBytes(String key)
            throws WebtBufferException
    {
        WebtFieldElement e = get(key);
        if (e == null)
            return null;

        return e.bytesValue();
    }

    /**
     * WebT Buffer의 지정된 필드의 첫번째 문자열 요소를 반환한다.
     * 만약에 해당 필드의 첫 번째 요소가 문자열이 아닐 경우 형변환이 수행된다.
     * 반환된 요소는 그 필드의 처음 요소가 된다.
     * 
     * @param key 찾고자 하는 필드의 key값
     * @return 필드의 첫번째 문자열 요소
     * @exception WebtBufferException WebT 버퍼의 문제점이 있을 경우 발생
     */
    public String getString(String key)
            throws WebtBufferException
    {
        WebtFieldElement e = get(key);
        if (e == null)
            return null;

        return e.stringValue();
    }

        
    /**
     * WebT Buffer의 지정된 필드의 첫번째 문자열 요소를 반환한다.
     * 만약에 해당 필드의 첫 번째 요소가 문자열이 아닐 경우 형변환이 수행된다.
     * 반환된 요소는 그 필드의 처음 요소가 된다.
     * 
     * @param key 찾고자 하는 필드의 key값
     * @param charset 바이트열을 문자열로 변환할 때 적용될 charset
     * @return 필드의 첫번째 문자열 요소
     * @exception WebtBufferException WebT 버퍼의 문제점이 있을 경우 발생
     */
    public String getString(String key, String charset)
            throws WebtBufferException
    {
        WebtFieldElement e = get(key);
        if (e == null)
            return null;

        return e.stringValue(charset);
    }

        
    /**
     * WebT Buffer의 지정된 필드의 지정된 위치의 Byte 요소를 반환한다.
     * 만약에 해당 필드의 해당 위치의 요소가 Byte가 아닐 경우 형변환이 수행된다.
     * 
     * @param key 찾고자 하는 필드의 key값
     * @param index 요소의 위치
     * @return 필드의 첫번째 Byte 요소
     * @exception WebtBufferException WebT 버퍼의 문제점이 있을 경우 발생
     */
    public Byte getByte(String key, int index)
            throws WebtBufferException
    {
        WebtFieldElement e = get(key, index);
        if (e == null)
            return null;

        return new Byte(e.byteValue());
    }


    /**
     * WebT Buffer의 지정된 필드의 지정된 위치의 Short 요소를 반환한다.
     * 만약에 해당 필드의 해당 위치의 요소가 Short이 아닐 경우 형변환이 수행된다.
     * 
     * @param key 찾고자 하는 필드의 key값
     * @param index 요소의 위치
     * @return 필드의 첫번째 Short 요소
     * @exception WebtBufferException WebT 버퍼의 문제점이 있을 경우 발생
     */
    public Short getShort(String key, int index)
            throws WebtBufferException
    {
        WebtFieldElement e = get(key, index);
        if (e == null)
            return null;

        return new Short(e.shortValue());
    }


    /**
     * WebT Buffer의 지정된 필드의 지정된 위치의 Integer 요소를 반환한다.
     * 만약에 해당 필드의 해당 위치의 요소가 Integer이 아닐 경우 형변환이 수행된다.
     * 
     * @param key 찾고자 하는 필드의 key값
     * @param index 요소의 위치
     * @return 필드의 첫번째 Integer 요소
     * @exception WebtBufferException WebT 버퍼의 문제점이 있을 경우 발생
     */
    public Integer getInt(String key, int index)
            throws WebtBufferException
    {
        WebtFieldElement e = get(key, index);
        if (e == null)
            return null;

        return new Integer(e.intValue());
    }


    /**
     * WebT Buffer의 지정된 필드의 지정된 위치의 Long 요소를 반환한다.
     * 만약에 해당 필드의 해당 위치의 요소가 Long이 아닐 경우 형변환이 수행된다.
     * 
     * @param key 찾고자 하는 필드의 key값
     * @param index 요소의 위치
     * @return 필드의 첫번째 Long 요소
     * @exception WebtBufferException WebT 버퍼의 문제점이 있을 경우 발생
     */
    public Long getLong(String key, int index)
            throws WebtBufferException
    {
        WebtFieldElement e = get(key, index);
        if (e == null)
            return null;

        return new Long(e.longValue());
    }


    /**
     * WebT Buffer의 지정된 필드의 지정된 위치의 Float 요소를 반환한다.
     * 만약에 해당 필드의 해당 위치의 요소가 Float이 아닐 경우 형변환이 수행된다.
     * 
     * @param key 찾고자 하는 필드의 key값
     * @param index 요소의 위치
     * @return 필드의 첫번째 Float 요소
     * @exception WebtBufferException WebT 버퍼의 문제점이 있을 경우 발생
     */
    public Float getFloat(String key, int index)
            throws WebtBufferException
    {
        WebtFieldElement e = get(key, index);
        if (e == null)
            return null;

        return new Float(e.floatValue());
    }


    /**
     * WebT Buffer의 지정된 필드의 첫번째 Double 요소를 반환한다.
     * 만약에 해당 필드의 해당 위치의 요소가 Double이 아닐 경우 형변환이 수행된다.
     * 
     * @param key 찾고자 하는 필드의 key값
     * @param index 요소의 위치
     * @return 필드의 첫번째 Double 요소
     * @exception WebtBufferException WebT 버퍼의 문제점이 있을 경우 발생
     */
    public Double getDouble(String key, int index)
            throws WebtBufferException
    {
        WebtFieldElement e = get(key, index);
        if (e == null)
            return null;

        return new Double(e.doubleValue());
    }

    /**
     * WebT Buffer의 지정된 필드의 첫번째 바이트열 요소를 반환한다.
     * 만약에 해당 필드의 해당 위치의 요소가 바이트열이 아닐 경우 형변환이 수행된다.
     * 
     * @param key 찾고자 하는 필드의 key값
     * @param index 요소의 위치
     * @return 필드의 첫번째 바이트열 요소
     * @exception WebtBufferException WebT 버퍼의 문제점이 있을 경우 발생
     */
    public byte[] getBytes(String key, int index)
            throws WebtBufferException
    {
        WebtFieldElement e = get(key, index);
        if (e == null)
            return null;

        return e.bytesValue();
    }

    
    /**
     * WebT Buffer의 지정된 필드의 지정된 위치의 문자열 요소를 반환한다.
     * 만약에 해당 필드의 해당 위치의 요소가 문자열이 아닐 경우 형변환이 수행된다.
     * 
     * @param key 찾고자 하는 필드의 key값
     * @param index 요소의 위치
     * @return 필드의 첫번째 문자열 요소
     * @exception WebtBufferException WebT 버퍼의 문제점이 있을 경우 발생
     */
    public String getString(String key, int index)
            throws WebtBufferException
    {
        WebtFieldElement e = get(key, index);
        if (e == null)
            return null;

        return e.stringValue();
    }

        
    /**
     * WebT Buffer의 지정된 필드의 지정된 위치의 문자열 요소를 반환한다.
     * 만약에 해당 필드의 해당 위치의 요소가 문자열이 아닐 경우 형변환이 수행된다.
     * 
     * @param key 찾고자 하는 필드의 key값
     * @param charset 바이트열을 문자열로 변환할 때 적용될 charset
     * @param index 요소의 위치
     * @return 필드의 첫번째 문자열 요소
     * @exception WebtBufferException WebT 버퍼의 문제점이 있을 경우 발생
     */
    public String getString(String key, String charset, int index)
            throws WebtBufferException
    {
        WebtFieldElement e = get(key, index);
        if (e == null)
            return null;

        return e.stringValue(charset);
    }


    /**
     * WebT Buffer의 지정된 필드에 새로운 변수를 추가한다.
     * 새로운 필드가 전송 버퍼에 추가된다.
     * 
     * @param key 추가할 field의 key값
     * @param value field에 추가될 값
     * @exception WebtBufferException WebT 버퍼의 문제점이 있을 경우 발생
     */
    public void add(int key, long value)
            throws WebtBufferException
    {
        WebtField field = buffer.createField(key);
        field.add(value);
    }

    /**
     * WebT Buffer의 지정된 field에 새로운 변수를 추가한다.
     * 새로운 필드가 전송 버퍼에 추가된다.
     * 
     * @param key 추가할 field의 key값
     * @param value field에 추가될 값
     * @exception WebtBufferException WebT 버퍼의 문제점이 있을 경우 발생
     */
    public void add(int key, double value)
            throws WebtBufferException
    {
        WebtField field = buffer.createField(key);
        field.add(value);
    }

    /**
     * WebT Buffer의 지정된 field에 새로운 변수를 추가한다.
     * 새로운 필드가 전송 버퍼에 추가된다.
     * 
     * @param key 추가할 field의 key값
     * @param value field에 추가될 값
     * @exception WebtBufferException WebT 버퍼의 문제점이 있을 경우 발생
     */
    public void add(int key, byte[] value)
            throws WebtBufferException
    {
        WebtField field = buffer.createField(key);
        field.add(value);
    }

    /**
     * WebT Buffer의 지정된 field에 새로운 변수를 추가한다.
     * 새로운 필드가 전송 버퍼에 추가된다.
     * 
     * @param key 추가할 field의 key값
     * @param value field에 추가될 값
     * @exception WebtBufferException WebT 버퍼의 문제점이 있을 경우 발생
     */
    public void add(int key, String value)
            throws WebtBufferException
    {
        WebtField field = buffer.createField(key);
        field.add(value);
    }
        
    /**
     * WebT Buffer의 지정된 field에 새로운 변수를 추가한다.
     * 새로운 필드가 전송 버퍼에 추가된다.
     * 
     * @param key 추가할 field의 key값
     * @param value field에 추가될 값
     * @param charset 문자열을 byte로 변환할 때 적용될 charset
     * @exception WebtBufferException WebT 버퍼의 문제점이 있을 경우 발생
     */
    public void add(int key, String value, String charset)
            throws WebtBufferException
    {
        WebtField field = buffer.createField(key);
        field.add(value, charset);
    }

    /**
     * WebT Buffer의 지정된 field에 새로운 변수를 추가한다.
     * 새로운 필드가 전송 버퍼에 추가된다.
     * 
     * @param key 추가할 field의 key값
     * @param value field에 추가될 값
     * @param index 삽입될 위치
     * @exception WebtBufferException WebT 버퍼의 문제점이 있을 경우 발생
     */
    public void insert(int key, long value, int index)
            throws WebtBufferException
    {
        WebtField field = buffer.createField(key);
        field.insert(value, index);
    }

    /**
     * WebT Buffer의 지정된 field에 새로운 변수를 추가한다.
     * 새로운 필드가 전송 버퍼에 추가된다.
     * 
     * @param key 추가할 field의 key값
     * @param value field에 추가될 값
     * @param index 삽입될 위치
     * @exception WebtBufferException WebT 버퍼의 문제점이 있을 경우 발생
     */
    public void insert(int key, double value, int index)
            throws WebtBufferException
    {
        WebtField field = buffer.createField(key);
        field.insert(value, index);
    }

    /**
     * WebT Buffer의 지정된 field에 새로운 변수를 추가한다.
     * 새로운 필드가 전송 버퍼에 추가된다.
     * 
     * @param key 추가할 field의 key값
     * @param value field에 추가될 값
     * @param index 삽입될 위치
     * @exception WebtBufferException WebT 버퍼의 문제점이 있을 경우 발생
     */
    public void insert(int key, byte[] value, int index)
            throws WebtBufferException
    {
        WebtField field = buffer.createField(key);
        field.insert(value, index);
    }

    /**
     * WebT Buffer의 지정된 field에 새로운 변수를 추가한다.
     * 새로운 필드가 전송 버퍼에 추가된다.
     * 
     * @param key 추가할 field의 key값
     * @param value field에 추가될 값
     * @param index 삽입될 위치
     * @exception WebtBufferException WebT 버퍼의 문제점이 있을 경우 발생
     */
    public void insert(int key, String value, int index)
            throws WebtBufferException
    {
        WebtField field = buffer.createField(key);
        field.insert(value, index);
    }
            
    /**
     * WebT Buffer의 지정된 field에 새로운 변수를 추가한다.
     * 새로운 필드가 전송 버퍼에 추가된다.
     * 
     * @param key 추가할 field의 key값
     * @param value field에 추가될 값
     * @param charset 문자열을 byte로 변환할 때 적용될 charset
     * @param index 삽입될 위치
     * @exception WebtBufferException WebT 버퍼의 문제점이 있을 경우 발생
     */
    public void insert(int key, String value, String charset, int index)
            throws WebtBufferException
    {
        WebtField field = buffer.createField(key);
        field.insert(value, charset, index);
    }
            
    /**
     * WebT Buffer의 지정된 필드의 첫번째 요소를 반환한다.
     * 반환된 요소는 그 필드의 처음 요소가 된다.
     * 
     * @param key 찾고자 하는 필드의 key값
     * @return 필드의 첫번째 요소
     * @exception WebtBufferException WebT 버퍼의 문제점이 있을 경우 발생
     */
    public WebtFieldElement get(int key)
            throws WebtBufferException
    {
        WebtField field = buffer.getField(key);
        if (field == null)
            return null;
        
        return field.get();
    }

    
    /**
     * WebT Buffer의 지정된 필드의 지정된 요소를 반환한다.
     * 
     * @param key 찾고자 하는 필드의 key값
     * @param index 찾고자 하는 요소의 위치
     * @return 필드의 요소
     * @exception WebtBufferException WebT 버퍼의 문제점이 있을 경우 발생
     */
    public WebtFieldElement get(int key, int index)
            throws WebtBufferException
    {
        WebtField field = buffer.getField(key);
        if (field == null)
            return null;
        
        return field.get(index);
    }

            
    /**
     * WebT Buffer의 지정된 필드의 값들을 모두 제거한다.
     * 
     * @param key 찾고자 하는 필드의 key값
     * @exception WebtBufferException WebT 버퍼의 문제점이 있을 경우 발생
     */
    public void removeAll(int key)
            throws WebtBufferException
    {
        WebtField field = buffer.getField(key);
        if (field != null)
            field.removeAll();
    }

    
    /**
     * WebT Buffer의 지정된 필드의 첫번째 값을 제거한다.
     * 
     * @param key 찾고자 하는 필드의 key값
     * @exception WebtBufferException WebT 버퍼의 문제점이 있을 경우 발생
     */
    public void remove(int key)
            throws WebtBufferException
    {
        WebtField field = buffer.getField(key);
        if (field != null)
            field.remove();
    }

    
    /**
     * WebT Buffer의 지정된 필드의 요소를 지정된 위치에서 제거한다.
     * 
     * @param key 찾고자 하는 필드의 key값
     * @param index 삭제될 요소의 위치
     * @exception WebtBufferException WebT 버퍼의 문제점이 있을 경우 발생
     */
    public void remove(int key, int index)
            throws WebtBufferException
    {
        WebtField field = buffer.getField(key);
        if (field != null)
            field.remove(index);
    }

    
    /**
     * WebT Buffer의 지정된 필드의 첫번째 Byte 요소를 반환한다.
     * 만약에 해당 필드의 첫 번째 요소가 Byte가 아닐 경우 형변환이 수행된다.
     * 반환된 요소는 그 필드의 처음 요소가 된다.
     * 
     * @param key 찾고자 하는 필드의 key값
     * @return 필드의 첫번째 Byte 요소
     * @exception WebtBufferException WebT 버퍼의 문제점이 있을 경우 발생
     */
    public Byte getByte(int key)
            throws WebtBufferException
    {
        WebtFieldElement e = get(key);
        if (e == null)
            return null;

        return new Byte(e.byteValue());
    }


    /**
     * WebT Buffer의 지정된 필드의 첫번째 Short 요소를 반환한다.
     * 만약에 해당 필드의 첫 번째 요소가 Short이 아닐 경우 형변환이 수행된다.
     * 반환된 요소는 그 필드의 처음 요소가 된다.
     * 
     * @param key 찾고자 하는 필드의 key값
     * @return 필드의 첫번째 Short 요소
     * @exception WebtBufferException WebT 버퍼의 문제점이 있을 경우 발생
     */
    public Short getShort(int key)
            throws WebtBufferException
    {
        WebtFieldElement e = get(key);
        if (e == null)
            return null;

        return new Short(e.shortValue());
    }


    /**
     * WebT Buffer의 지정된 필드의 첫번째 Integer 요소를 반환한다.
     * 만약에 해당 필드의 첫 번째 요소가 Integer가 아닐 경우 형변환이 수행된다.
     * 반환된 요소는 그 필드의 처음 요소가 된다.
     * 
     * @param key 찾고자 하는 필드의 key값
     * @return 필드의 첫번째 Integer 요소
     * @exception WebtBufferException WebT 버퍼의 문제점이 있을 경우 발생
     */
    public Integer getInt(int key)
            throws WebtBufferException
    {
        WebtFieldElement e = get(key);
        if (e == null)
            return null;

        return new Integer(e.intValue());
    }


    /**
     * WebT Buffer의 지정된 필드의 첫번째 Long 요소를 반환한다.
     * 만약에 해당 필드의 첫 번째 요소가 Long이 아닐 경우 형변환이 수행된다.
     * 반환된 요소는 그 필드의 처음 요소가 된다.
     * 
     * @param key 찾고자 하는 필드의 key값
     * @return 필드의 첫번째 Long 요소
     * @exception WebtBufferException WebT 버퍼의 문제점이 있을 경우 발생
     */
    public Long getLong(int key)
            throws WebtBufferException
    {
        WebtFieldElement e = get(key);
        if (e == null)
            return null;

        return new Long(e.longValue());
    }


    /**
     * WebT Buffer의 지정된 필드의 첫번째 Float 요소를 반환한다.
     * 만약에 해당 필드의 첫 번째 요소가 Float이 아닐 경우 형변환이 수행된다.
     * 반환된 요소는 그 필드의 처음 요소가 된다.
     * 
     * @param key 찾고자 하는 필드의 key값
     * @return 필드의 첫번째 Float 요소
     * @exception WebtBufferException WebT 버퍼의 문제점이 있을 경우 발생
     */
    public Float getFloat(int key)
            throws WebtBufferException
    {
        WebtFieldElement e = get(key);
        if (e == null)
            return null;

        return new Float(e.floatValue());
    }


    /**
     * WebT Buffer의 지정된 필드의 첫번째 Double 요소를 반환한다.
     * 만약에 해당 필드의 첫 번째 요소가 Double이 아닐 경우 형변환이 수행된다.
     * 반환된 요소는 그 필드의 처음 요소가 된다.
     * 
     * @param key 찾고자 하는 필드의 key값
     * @return 필드의 첫번째 Double 요소
     * @exception WebtBufferException WebT 버퍼의 문제점이 있을 경우 발생
     */
    public Double getDouble(int key)
            throws WebtBufferException
    {
        WebtFieldElement e = get(key);
        if (e == null)
            return null;

        return new Double(e.doubleValue());
    }

    /**
     * WebT Buffer의 지정된 필드의 첫번째 바이트열 요소를 반환한다.
     * 만약에 해당 필드의 첫 번째 요소가 바이트열이 아닐 경우 형변환이 수행된다.
     * 반환된 요소는 그 필드의 처음 요소가 된다.
     * 
     * @param key 찾고자 하는 필드의 key값
     * @return 필드의 첫번째 바이트열 요소
     * @exception WebtBufferException WebT 버퍼의 문제점이 있을 경우 발생
     */
    public byte[] getBytes(int key)
            throws WebtBufferException
    {
        WebtFieldElement e = get(key);
        if (e == null)
            return null;

        return e.bytesValue();
    }

    
    /**
     * WebT Buffer의 지정된 필드의 첫번째 문자열 요소를 반환한다.
     * 만약에 해당 필드의 첫 번째 요소가 문자열이 아닐 경우 형변환이 수행된다.
     * 반환된 요소는 그 필드의 처음 요소가 된다.
     * 
     * @param key 찾고자 하는 필드의 key값
     * @return 필드의 첫번째 문자열 요소
     * @exception WebtBufferException WebT 버퍼의 문제점이 있을 경우 발생
     */
    public String getString(int key)
            throws WebtBufferException
    {
        WebtFieldElement e = get(key);
        if (e == null)
            return null;

        return e.stringValue();
    }

        
    /**
     * WebT Buffer의 지정된 필드의 첫번째 문자열 요소를 반환한다.
     * 만약에 해당 필드의 첫 번째 요소가 문자열이 아닐 경우 형변환이 수행된다.
     * 반환된 요소는 그 필드의 처음 요소가 된다.
     * 
     * @param key 찾고자 하는 필드의 key값
     * @param charset 바이트열을 문자열로 변환할 때 적용될 charset
     * @return 필드의 첫번째 문자열 요소
     * @exception WebtBufferException WebT 버퍼의 문제점이 있을 경우 발생
     */
    public String getString(int key, String charset)
            throws WebtBufferException
    {
        WebtFieldElement e = get(key);
        if (e == null)
            return null;

        return e.stringValue(charset);
    }

        
    /**
     * WebT Buffer의 지정된 필드의 지정된 위치의 Byte 요소를 반환한다.
     * 만약에 해당 필드의 해당 위치의 요소가 Byte가 아닐 경우 형변환이 수행된다.
     * 
     * @param key 찾고자 하는 필드의 key값
     * @param index 요소의 위치
     * @return 필드의 첫번째 Byte 요소
     * @exception WebtBufferException WebT 버퍼의 문제점이 있을 경우 발생
     */
    public Byte getByte(int key, int index)
            throws WebtBufferException
    {
        WebtFieldElement e = get(key, index);
        if (e == null)
            return null;

        return new Byte(e.byteValue());
    }


    /**
     * WebT Buffer의 지정된 필드의 지정된 위치의 Short 요소를 반환한다.
     * 만약에 해당 필드의 해당 위치의 요소가 Short이 아닐 경우 형변환이 수행된다.
     * 
     * @param key 찾고자 하는 필드의 key값
     * @param index 요소의 위치
     * @return 필드의 첫번째 Short 요소
     * @exception WebtBufferException WebT 버퍼의 문제점이 있을 경우 발생
     */
    public Short getShort(int key, int index)
            throws WebtBufferException
    {
        WebtFieldElement e = get(key, index);
        if (e == null)
            return null;

        return new Short(e.shortValue());
    }


    /**
     * WebT Buffer의 지정된 필드의 지정된 위치의 Integer 요소를 반환한다.
     * 만약에 해당 필드의 해당 위치의 요소가 Integer이 아닐 경우 형변환이 수행된다.
     * 
     * @param key 찾고자 하는 필드의 key값
     * @param index 요소의 위치
     * @return 필드의 첫번째 Integer 요소
     * @exception WebtBufferException WebT 버퍼의 문제점이 있을 경우 발생
     */
    public Integer getInt(int key, int index)
            throws WebtBufferException
    {
        WebtFieldElement e = get(key, index);
        if (e == null)
            return null;

        return new Integer(e.intValue());
    }


    /**
     * WebT Buffer의 지정된 필드의 지정된 위치의 Long 요소를 반환한다.
     * 만약에 해당 필드의 해당 위치의 요소가 Long이 아닐 경우 형변환이 수행된다.
     * 
     * @param key 찾고자 하는 필드의 key값
     * @param index 요소의 위치
     * @return 필드의 첫번째 Long 요소
     * @exception WebtBufferException WebT 버퍼의 문제점이 있을 경우 발생
     */
    public Long getLong(int key, int index)
            throws WebtBufferException
    {
        WebtFieldElement e = get(key, index);
        if (e == null)
            return null;

        return new Long(e.longValue());
    }


    /**
     * WebT Buffer의 지정된 필드의 지정된 위치의 Float 요소를 반환한다.
     * 만약에 해당 필드의 해당 위치의 요소가 Float이 아닐 경우 형변환이 수행된다.
     * 
     * @param key 찾고자 하는 필드의 key값
     * @param index 요소의 위치
     * @return 필드의 첫번째 Float 요소
     * @exception WebtBufferException WebT 버퍼의 문제점이 있을 경우 발생
     */
    public Float getFloat(int key, int index)
            throws WebtBufferException
    {
        WebtFieldElement e = get(key, index);
        if (e == null)
            return null;

        return new Float(e.floatValue());
    }


    /**
     * WebT Buffer의 지정된 필드의 첫번째 Double 요소를 반환한다.
     * 만약에 해당 필드의 해당 위치의 요소가 Double이 아닐 경우 형변환이 수행된다.
     * 
     * @param key 찾고자 하는 필드의 key값
     * @param index 요소의 위치
     * @return 필드의 첫번째 Double 요소
     * @exception WebtBufferException WebT 버퍼의 문제점이 있을 경우 발생
     */
    public Double getDouble(int key, int index)
            throws WebtBufferException
    {
        WebtFieldElement e = get(key, index);
        if (e == null)
            return null;

        return new Double(e.doubleValue());
    }

    /**
     * WebT Buffer의 지정된 필드의 첫번째 바이트열 요소를 반환한다.
     * 만약에 해당 필드의 해당 위치의 요소가 바이트열이 아닐 경우 형변환이 수행된다.
     * 
     * @param key 찾고자 하는 필드의 key값
     * @param index 요소의 위치
     * @return 필드의 첫번째 바이트열 요소
     * @exception WebtBufferException WebT 버퍼의 문제점이 있을 경우 발생
     */
    public byte[] getBytes(int key, int index)
            throws WebtBufferException
    {
        WebtFieldElement e = get(key, index);
        if (e == null)
            return null;

        return e.bytesValue();
    }

        
    /**
     * WebT Buffer의 지정된 필드의 지정된 위치의 문자열 요소를 반환한다.
     * 만약에 해당 필드의 해당 위치의 요소가 문자열이 아닐 경우 형변환이 수행된다.
     * 
     * @param key 찾고자 하는 필드의 key값
     * @param index 요소의 위치
     * @return 필드의 첫번째 문자열 요소
     * @exception WebtBufferException WebT 버퍼의 문제점이 있을 경우 발생
     */
    public String getString(int key, int index)
            throws WebtBufferException
    {
        WebtFieldElement e = get(key, index);
        if (e == null)
            return null;

        return e.stringValue();
    }

    
    /**
     * WebT Buffer의 지정된 필드의 지정된 위치의 문자열 요소를 반환한다.
     * 만약에 해당 필드의 해당 위치의 요소가 문자열이 아닐 경우 형변환이 수행된다.
     * 
     * @param key 찾고자 하는 필드의 key값
     * @param charset 바이트열을 문자열로 변환할 때 적용될 charset
     * @param index 요소의 위치
     * @return 필드의 첫번째 문자열 요소
     * @exception WebtBufferException WebT 버퍼의 문제점이 있을 경우 발생
     */
    public String getString(int key, String charset, int index)
            throws WebtBufferException
    {
        WebtFieldElement e = get(key, index);
        if (e == null)
            return null;

        return e.stringValue(charset);
    }
}
