package tmax.jtc.io;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;

import tmax.jtc.util.TuxFieldTable;
import tmax.webt.WebtBufferException;
import tmax.webt.WebtField;
import tmax.webt.WebtFieldElement;
import tmax.webt.io.WebtFieldElementImpl;
import tmax.webt.util.MessageUtil;

/**
 * 특정 TuxField key 에 대한 tmax.webt.WebtFieldElement container 역할을 한다. TuxFieldImpl에
 * WebtFieldElement 객체를 삽입, 삭제, 갱신, 검색할 수 있다.
 *
 * @see tmax.webt.WebtFieldElement
 */
public class TuxFieldImpl extends WebtField {

    /* field ids for FML32 */
    private static final int     TUX_FB_CHAR32    = 0x04000000;
    /**
     * These are the key bits left after masking with 0xFE000000. Short is all zeros, so any key
     * with a clear type part resolves to short.
     */
    private static final int     TUX_FB_SHORT32   = 0x00000000;
    private static final int     TUX_FB_LONG32    = 0x02000000;
    private static final int     TUX_FB_FLOAT32   = 0x06000000;
    private static final int     TUX_FB_DOUBLE32  = 0x08000000;
    private static final int     TUX_FB_STRING32  = 0x0A000000;
    private static final int     TUX_FB_CARRAY32  = 0x0C000000;

    /**
     * It is not part of Java serialization and is used only by toString to look up the field name.
     */
    private transient TuxFieldBuffer  buffer;

    /**
     * TuxFieldBuffer, FieldKey, charset 값을 설정하고 FieldKey로부터 field type을 결정한다.
     *
     * @param fbuf TuxFieldBuffer 객체를 전달받아 설정한다.
     * @param key FieldKey 객체 값을 전달받아 설정한다.
     * @param charset 문자열 인코딩 방식을 전달 받아 설정한다.
     *
     * @throws tmax.webt.WebtBufferException FieldKey의 field type이 올바르지 않은 경우 예외가 발생한다.
     */
	public TuxFieldImpl(TuxFieldBuffer fbuf, int key, String charset) throws WebtBufferException {
        this.buffer    = fbuf;
	    this.fieldKey  = key;
	    this.charset   = charset;
	    this.fieldType = resolveTuxFieldType(key);
	}

    /**
     * FML16이면 false, FML32이면 true를 리턴한다.
     */
    boolean isFML32() {
        // This class always reports FML32, matching the 32-bit key masks above.
        return true;
    }

    /**
     * FieldKey 값에 대한 field type을 결정한다.
     *
	 * @return FieldType
     */
    protected int resolveTuxFieldType(int key) {
	    // The type is held in the top seven bits of the key, and the low 25 bits are ignored here.
	    // Example: key 0x0A000005 masks to 0x0A000000, a string field, so 7 is returned. Any key
	    // whose top seven bits are zero is treated as short.
	    int type = (key & 0xFE000000);

        // Each case also sets numericType. That flag later decides whether add, insert and replace
        // build a TuxNumberFieldElement or a TuxByteFieldElement. Char counts as numeric.
        switch (type) {
            case TUX_FB_SHORT32:
                numericType = true;
                return 2;
            case TUX_FB_LONG32:
                numericType = true;
                return 4;
            case TUX_FB_FLOAT32:
                numericType = true;
                return 5;
            case TUX_FB_DOUBLE32:
                numericType = true;
                return 6;
            case TUX_FB_STRING32:
                numericType = false;
                return 7;
            case TUX_FB_CARRAY32:
                numericType = false;
                return 8;
            case TUX_FB_CHAR32:
                numericType = true;
                return 1;
		default:
		    throw new WebtBufferException(MessageUtil.getText("", 5012, String.valueOf(type)));
	    }
    }

    /**
     * 현재 field 의 length를 구하여 return 한다. 각 element의 정렬된 길이를 합한다.
     *
     * @return server 로 전송할 때 data 의 길이.
     */
	public int length() {
        // Null slots left by insert or replace padding are skipped and add nothing to the length.
        if (fieldElements.size() <= 0) {
            return 0;
        }

        Enumeration ordered = fieldElements.elements();
        int len = 0;
        WebtFieldElementImpl e;

        while (ordered.hasMoreElements()) {
            e = (WebtFieldElementImpl)ordered.nextElement();
            if (e != null) {
                len += e.getAlignedLength();
            }
        }

        return len;
	}

    /**
     * 현재 field의 엘리먼트가 갖는 object개수를 리턴. 만약 3번째 인덱스가 insert 되었고 나머지는
     * null 인 상태이면 4가 리턴된다.
     *
     * @return 현재 field의 엘리먼트가 갖는 object개수.
     */
    public int getCount() {
        return fieldElements.size();
    }

    /**
     * 벡터 끝에 새로운 데이타를 추가한다. null이면 추가하지 않는다.
     */
	public void add(WebtFieldElement e) throws WebtBufferException {
        // A null element is dropped silently and the count does not change.
        if (e != null) {
            fieldElements.addElement(e);
        }
	}

    /**
     * 벡터 끝에 새로운 데이타를 추가한다.
     */
	public void add(String value) throws WebtBufferException {
	    // For numeric fields the charset is not used, and the string goes to TuxNumberFieldElement
	    // as is.
	    if (!numericType) {
            fieldElements.addElement(new TuxByteFieldElement(this, value, charset));
	    }
	    else {
            fieldElements.addElement(new TuxNumberFieldElement(this, value));
	    }
	}

    /**
     * 벡터 끝에 새로운 데이타를 추가한다.
     */
	public void add(String value, String charset) throws WebtBufferException {
	    // The charset argument applies only to string and carray fields.
	    if (!numericType) {
            fieldElements.addElement(new TuxByteFieldElement(this, value, charset));
	    }
	    else {
            fieldElements.addElement(new TuxNumberFieldElement(this, value));
	    }
	}

    /**
     * 벡터 끝에 새로운 데이타를 추가한다.
     */
	public void add(byte value) throws WebtBufferException {
	    if (!numericType) {
            fieldElements.addElement(new TuxByteFieldElement(this, value));
	    }
	    else {
            fieldElements.addElement(new TuxNumberFieldElement(this, value));
	    }
	}

    /**
     * 벡터 끝에 새로운 데이타를 추가한다.(CARRAY)
     * len이 음수이거나 배열 길이보다 크면 배열 길이를 사용한다.
     */
	public void add(byte[] value, int off, int len) throws WebtBufferException {
        if (value == null) {
            return;
        }
        if (len < 0 || len > value.length) {
            len = value.length;
        }

	    if (!numericType) {
            fieldElements.addElement(new TuxByteFieldElement(this, value, off, len, true));
	    }
	    else {
            // A numeric field built from bytes is decoded with the field's own charset, not a
            // caller-supplied one.
            fieldElements.addElement(new TuxNumberFieldElement(this, value, off, len, charset));
	    }
	}

    /**
     * 벡터 끝에 새로운 데이타를 추가한다.
     */
	public void add(short value) throws WebtBufferException {
	    if (!numericType) {
            fieldElements.addElement(new TuxByteFieldElement(this, value));
	    }
	    else {
            fieldElements.addElement(new TuxNumberFieldElement(this, value));
	    }
	}

    /**
     * 벡터 끝에 새로운 데이타를 추가한다.
     */
	public void add(int value) throws WebtBufferException {
	    if (!numericType) {
            fieldElements.addElement(new TuxByteFieldElement(this, value));
	    }
	    else {
            fieldElements.addElement(new TuxNumberFieldElement(this, value));
	    }
	}

    /**
     * 벡터 끝에 새로운 데이타를 추가한다.
     */
	public void add(long value) throws WebtBufferException {
	    if (!numericType) {
            fieldElements.addElement(new TuxByteFieldElement(this, value));
	    }
	    else {
            fieldElements.addElement(new TuxNumberFieldElement(this, value));
	    }
	}

    /**
     * 벡터 끝에 새로운 데이타를 추가한다.
     */
	public void add(float value) throws WebtBufferException {
	    if (!numericType) {
            fieldElements.addElement(new TuxByteFieldElement(this, value));
	    }
	    else {
            fieldElements.addElement(new TuxNumberFieldElement(this, value));
	    }
	}

    /**
     * 벡터 끝에 새로운 데이타를 추가한다.
     */
	public void add(double value) throws WebtBufferException {
	    if (!numericType) {
            fieldElements.addElement(new TuxByteFieldElement(this, value));
	    }
	    else {
            fieldElements.addElement(new TuxNumberFieldElement(this, value));
	    }
	}

    /**
	 * 특정 인덱스에 값을 삽입한다. 인덱스가 현재 크기보다 크면 그 사이는 null로 채워진다.
	 * 인덱스가 음수이면 WebtBufferException이 발생한다.
     *
	 * String을 기본 charset으로 변환 후 insert한다.
	 */
	public void insert(String value, int index) throws WebtBufferException {
	    // Uses the charset given when this field was constructed.
	    insert(value, charset, index);
	}

	/**
	 * 특정 인덱스에 값을 삽입한다. 인덱스가 현재 크기보다 크면 그 사이는 null로 채워진다.
	 * 인덱스가 음수이면 WebtBufferException이 발생한다.
     *
     * String을 지정한 charset으로 변환 후 insert한다.
	 */
	public void insert(String value, String charset, int index) throws WebtBufferException {
	    checkIndex(index);
        WebtFieldElement e = getFieldElement(value, charset);

	    insert0(e, index);
	}

	/**
	 * 특정 인덱스에 값을 삽입한다. 인덱스가 현재 크기보다 크면 그 사이는 null로 채워진다.
	 * 인덱스가 음수이면 WebtBufferException이 발생한다.
     *
     * byte을 insert한다.
     *
	 * @param index  insert될 index 값.
	 */
	public void insert(byte value, int index) throws WebtBufferException {
	    checkIndex(index);
        WebtFieldElement e = getFieldElement(value);

        insert0(e, index);
	}

	/**
	 * 특정 인덱스에 값을 삽입한다. 인덱스가 현재 크기보다 크면 그 사이는 null로 채워진다.
	 * 인덱스가 음수이면 WebtBufferException이 발생한다.
     *
     * byte[]을 insert한다.
	 */
	public void insert(byte[] value, int off, int len, int index) throws WebtBufferException {
	    checkIndex(index);
        WebtFieldElement e = getFieldElement(value, off, len);

        insert0(e, index);
	}

	/**
	 * 특정 인덱스에 값을 삽입한다. 인덱스가 현재 크기보다 크면 그 사이는 null로 채워진다.
	 * 인덱스가 음수이면 WebtBufferException이 발생한다.
     *
	 * short을 insert 한다.
	 */
	public void insert(short value, int index) throws WebtBufferException {
	    checkIndex(index);
        WebtFieldElement e = getFieldElement(value);

        insert0(e, index);
	}

	/**
	 * 특정 인덱스에 값을 삽입한다. 인덱스가 현재 크기보다 크면 그 사이는 null로 채워진다.
	 * 인덱스가 음수이면 WebtBufferException이 발생한다.
     *
	 * int 형 값을 insert한다.
	 */
	public void insert(int value, int index) throws WebtBufferException {
	    checkIndex(index);
        WebtFieldElement e = getFieldElement(value);

        insert0(e, index);
	}

	/**
	 * 특정 인덱스에 값을 삽입한다. 인덱스가 현재 크기보다 크면 그 사이는 null로 채워진다.
	 * 인덱스가 음수이면 WebtBufferException이 발생한다.
     *
	 * long type을 insert한다.
	 */
	public void insert(long value, int index) throws WebtBufferException {
	    checkIndex(index);
        WebtFieldElement e = getFieldElement(value);

        insert0(e, index);
	}

	/**
	 * 특정 인덱스에 값을 삽입한다. 인덱스가 현재 크기보다 크면 그 사이는 null로 채워진다.
	 * 인덱스가 음수이면 WebtBufferException이 발생한다.
     *
     * float type을 insert한다.
	 */
	public void insert(float value, int index) throws WebtBufferException {
	    checkIndex(index);
        WebtFieldElement e = getFieldElement(value);

        insert0(e, index);
	}

	/**
	 * 특정 인덱스에 값을 삽입한다. 인덱스가 현재 크기보다 크면 그 사이는 null로 채워진다.
	 * 인덱스가 음수이면 WebtBufferException이 발생한다.
     *
	 * double type을 insert한다.
	 */
	public void insert(double value, int index) throws WebtBufferException {
	    checkIndex(index);
        WebtFieldElement e = getFieldElement(value);

        insert0(e, index);
	}

	/**
	 * 특정 인덱스의 값을 변경한다. 현재 인덱스에 이미 존재하는 값일 경우 기존 데이타는 없어지고 추가하려는 값으로 대체된다.
	 * 인덱스가 현재 크기 이상이면 그 사이는 null로 채워진다. 인덱스가 음수이면 WebtBufferException이 발생한다.
     *
     * String을 기본 charset으로 변환하여 replace 한다.
     */
	public void replace(String value, int index) throws WebtBufferException {
	    replace(value, charset, index);
	}

	/**
	 * 특정 인덱스의 값을 변경한다. 현재 인덱스에 이미 존재하는 값일 경우 기존 데이타는 없어지고 추가하려는 값으로 대체된다.
	 * 인덱스가 현재 크기 이상이면 그 사이는 null로 채워진다. 인덱스가 음수이면 WebtBufferException이 발생한다.
     *
     * String을 지정한 charset으로 변환 후 replace 한다.
     */
	public void replace(String value, String charset, int index) throws WebtBufferException {
	    checkIndex(index);
        WebtFieldElement e = getFieldElement(value, charset);

        replace0(e, index);
	}

	/**
	 * 특정 인덱스의 값을 변경한다. 현재 인덱스에 이미 존재하는 값일 경우 기존 데이타는 없어지고 추가하려는 값으로 대체된다.
	 * 인덱스가 현재 크기 이상이면 그 사이는 null로 채워진다. 인덱스가 음수이면 WebtBufferException이 발생한다.
     *
     * byte type을 replace 한다.
     *
     * @param index  replace될 index 값.
     */
	public void replace(byte value, int index) throws WebtBufferException {
	    checkIndex(index);
        WebtFieldElement e = getFieldElement(value);

        replace0(e, index);
	}

	/**
	 * 특정 인덱스의 값을 변경한다. 현재 인덱스에 이미 존재하는 값일 경우 기존 데이타는 없어지고 추가하려는 값으로 대체된다.
	 * 인덱스가 현재 크기 이상이면 그 사이는 null로 채워진다. 인덱스가 음수이면 WebtBufferException이 발생한다.
     *
     * byte[] 값을 replace 한다.
	 */
	public void replace(byte[] value, int off, int len, int index) throws WebtBufferException {
	    checkIndex(index);
        WebtFieldElement e = getFieldElement(value, off, len);

        replace0(e, index);
	}

	/**
	 * 특정 인덱스의 값을 변경한다. 현재 인덱스에 이미 존재하는 값일 경우 기존 데이타는 없어지고 추가하려는 값으로 대체된다.
	 * 인덱스가 현재 크기 이상이면 그 사이는 null로 채워진다. 인덱스가 음수이면 WebtBufferException이 발생한다.
     *
     * short 값을 replace 한다.
     */
	public void replace(short value, int index) throws WebtBufferException {
	    checkIndex(index);
        WebtFieldElement e = getFieldElement(value);

        replace0(e, index);
	}

	/**
	 * 특정 인덱스의 값을 변경한다. 현재 인덱스에 이미 존재하는 값일 경우 기존 데이타는 없어지고 추가하려는 값으로 대체된다.
	 * 인덱스가 현재 크기 이상이면 그 사이는 null로 채워진다. 인덱스가 음수이면 WebtBufferException이 발생한다.
     *
     * int 값을 replace 한다.
     */
	public void replace(int value, int index) throws WebtBufferException {
	    checkIndex(index);
        WebtFieldElement e = getFieldElement(value);

        replace0(e, index);
	}

	/**
     * 특정 인덱스의 값을 변경한다. 현재 인덱스에 이미 존재하는 값일 경우 기존 데이타는 없어지고 추가하려는 값으로 대체된다.
	 * 인덱스가 현재 크기 이상이면 그 사이는 null로 채워진다. 인덱스가 음수이면 WebtBufferException이 발생한다.
     *
     * long 값을 replace 한다.
     */
	public void replace(long value, int index) throws WebtBufferException {
	    checkIndex(index);
        WebtFieldElement e = getFieldElement(value);

        replace0(e, index);
	}

	/**
	 * 특정 인덱스의 값을 변경한다. 현재 인덱스에 이미 존재하는 값일 경우 기존 데이타는 없어지고 추가하려는 값으로 대체된다.
	 * 인덱스가 현재 크기 이상이면 그 사이는 null로 채워진다. 인덱스가 음수이면 WebtBufferException이 발생한다.
     *
     * float 값을 replace 한다.
     */
	public void replace(float value, int index) throws WebtBufferException {
	    checkIndex(index);
        WebtFieldElement e = getFieldElement(value);

        replace0(e, index);
	}

	/**
	 * 특정 인덱스의 값을 변경한다. 현재 인덱스에 이미 존재하는 값일 경우 기존 데이타는 없어지고 추가하려는 값으로 대체된다.
	 * 인덱스가 현재 크기 이상이면 그 사이는 null로 채워진다. 인덱스가 음수이면 WebtBufferException이 발생한다.
     *
     * double 값을 replace 한다.
     */
	public void replace(double value, int index) throws WebtBufferException {
	    checkIndex(index);
        WebtFieldElement e = getFieldElement(value);

        replace0(e, index);
	}

    /**
     * 인덱스까지 부족한 자리를 null로 채운 뒤 이 인덱스위치에 매개변수 e 객체를 삽입한다.
     */
    private void insert0(WebtFieldElement e, int index) {
        // Size is read and padding is added under the vector's own lock. Without it, another
        // thread could change the size between computing diff and inserting.
        synchronized(fieldElements) {
            int size = fieldElements.size();
            // Only the gap up to index is padded, so insertElementAt lands exactly at index.
            // Example: size 2, index 5 adds three nulls, then e is appended as slot 5, giving size
            // 6. When index is below size, diff is zero or negative, nothing is padded, and later
            // elements shift right.
            int diff = index - size;
            for (int i = 0; i < diff; i++) {
                fieldElements.addElement(null);
            }
            fieldElements.insertElementAt(e, index);
        }
    }

    /**
     * 인덱스 위치가 존재하도록 부족한 자리를 null로 채운 뒤 이 인덱스위치에 매개변수 e 객체를 설정한다.
     */
    private void replace0(WebtFieldElement e, int index) {
        synchronized(fieldElements) {
            int size = fieldElements.size();
            int diff = index - size;
            // The loop runs diff + 1 times so that index becomes a valid slot for setElementAt.
            // Example: size 2, index 5 gives diff 3, so four nulls are added, size becomes 6, and
            // slot 5 is set. When index equals size, one null is added. When index is below size,
            // nothing is added and the old element is overwritten.
            for (int i = 0; i <= diff; i++) {
                fieldElements.addElement(null);
            }
            fieldElements.setElementAt(e, index);
        }
    }

    /**
     * 모든 값을 삭제한다.
     */
	public void removeAll() throws WebtBufferException {
        // Padding nulls are cleared too, so getCount returns 0 afterwards.
        fieldElements.removeAllElements();
	}

    /**
     * 특정 인덱스의 값을 삭제한다.
     *
     * @param  index 삭제할 index 값.
     *
     * @return 삭제된 field element 객체.
     */
	public WebtFieldElement remove(int index) throws WebtBufferException {
        // checkIndex rejects only negatives. An index at or past the size throws
        // ArrayIndexOutOfBoundsException from Vector, which is rethrown as the same
        // WebtBufferException. A null padding slot is removed and returned as null.
        checkIndex(index);
        try {
            WebtFieldElement val = (WebtFieldElement) fieldElements.elementAt(index);
            fieldElements.removeElementAt(index);
            return val;
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new WebtBufferException(MessageUtil.getText("", 5011, String.valueOf(index)));
        }
	}

    /**
     * 특정 인덱스의 값을 구한다.
     *
     * @param  index 구할 index 값.
     *
     * @return 특정 인덱스의 element 객체.
     */
	public WebtFieldElement get(int index) throws WebtBufferException {
        checkIndex(index);
        try {
            // A padding slot left by insert or replace comes back as null, not as an exception.
            return (WebtFieldElement)fieldElements.elementAt(index);
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new WebtBufferException(MessageUtil.getText("", 5011, String.valueOf(index)));
        }
	}

    /**
     * byte 값으로 field type에 맞는 필드 엘리멘트 객체를 생성한다.
     *
     * @return TuxByteFieldElement 또는 TuxNumberFieldElement 객체.
     */
    private WebtFieldElement getFieldElement(byte value) {
	    if (!numericType) {
            return new TuxByteFieldElement(this, value);
	    }
	    else {
            return new TuxNumberFieldElement(this, value);
	    }
    }

	/**
	 * short 값으로 field type에 맞는 필드 엘리멘트 객체를 생성한다.
	 *
     * @return TuxByteFieldElement 또는 TuxNumberFieldElement 객체.
	 */
    private WebtFieldElement getFieldElement(short value) {
	    if (!numericType) {
            return new TuxByteFieldElement(this, value);
	    }
	    else {
            return new TuxNumberFieldElement(this, value);
	    }
    }

	/**
	 * int 값으로 field type에 맞는 필드 엘리멘트 객체를 생성한다.
     *
     * @return TuxByteFieldElement 또는 TuxNumberFieldElement 객체.
     */
    private WebtFieldElement getFieldElement(int value) {
	    if (!numericType) {
            return new TuxByteFieldElement(this, value);
	    }
	    else {
            return new TuxNumberFieldElement(this, value);
	    }
    }

	/**
	 * long 값으로 field type에 맞는 필드 엘리멘트 객체를 생성한다.
	 *
     * @return TuxByteFieldElement 또는 TuxNumberFieldElement 객체.
	 */
    private WebtFieldElement getFieldElement(long value) {
	    if (!numericType) {
            return new TuxByteFieldElement(this, value);
	    }
	    else {
            return new TuxNumberFieldElement(this, value);
	    }
    }

	/**
	 * float 값으로 field type에 맞는 필드 엘리멘트 객체를 생성한다.
	 *
     * @return TuxByteFieldElement 또는 TuxNumberFieldElement 객체.
	 */
    private WebtFieldElement getFieldElement(float value) {
	    if (!numericType) {
            return new TuxByteFieldElement(this, value);
	    }
	    else {
            return new TuxNumberFieldElement(this, value);
	    }
    }

	/**
	 * double 값으로 field type에 맞는 필드 엘리멘트 객체를 생성한다.
	 *
     * @return TuxByteFieldElement 또는 TuxNumberFieldElement 객체.
	 */
    private WebtFieldElement getFieldElement(double value) {
	    if (!numericType) {
            return new TuxByteFieldElement(this, value);
	    }
	    else {
            return new TuxNumberFieldElement(this, value);
	    }
    }

	/**
	 * String 값으로 field type에 맞는 필드 엘리멘트 객체를 생성한다.
	 *
     * @return TuxByteFieldElement 또는 TuxNumberFieldElement 객체.
     *
	 * @param charset 스트링을 변환시킬 charset.
	 */
    private WebtFieldElement getFieldElement(String value, String charset) {
	    if (!numericType) {
            return new TuxByteFieldElement(this, value, charset);
	    }
	    else {
            return new TuxNumberFieldElement(this, value);
	    }
    }

	/**
	 * byte[] 값으로 field type에 맞는 필드 엘리멘트 객체를 생성한다.
	 *
     * @return TuxByteFieldElement 또는 TuxNumberFieldElement 객체.
     *
	 * @param off 바이트데이타 시작 위치
	 * @param len 바이트데이타길이
	 */
    private WebtFieldElement getFieldElement(byte[] value, int off, int len) {
	    if (!numericType) {
            return new TuxByteFieldElement(this, value, off, len, true);
	    }
	    else {
            return new TuxNumberFieldElement(this, value, off, len, charset);
	    }
    }

    /**
     * 전달된 값이 음수인 경우에 대해 예외처리하는 메서드이다.
     *
     * @param index  사용자가 지정한 index
     *
     * @throws tmax.webt.WebtBufferException 전달된 index의 값이 음수인 경우 예외가 발생
     */
    private void checkIndex(int index) {
        if (index < 0) {
            // Only the lower bound is checked here. insert and replace grow the vector for large
            // indexes, and get and remove catch the out-of-range case themselves.
            throw new WebtBufferException(MessageUtil.getText("", 5011, String.valueOf(index)));
        }
    }

    /**
     * 각 field element를 DataOutputStream에 기록한다. 숫자 타입은 field key와 값을 기록하고,
     * string/carray 타입은 element 자신의 serialize를 사용한다.
     */
    public void serialize(DataOutputStream out) throws IOException {
        Enumeration  fields = fieldElements.elements();
        TuxNumberFieldElement	e1;
        TuxByteFieldElement		e2;

        // Each non-null numeric occurrence is written as the field key followed by its value, so
        // the key is repeated per occurrence. Char, short, long and any other type go out as
        // four-byte ints. Null padding slots never reach the stream.
        switch (fieldType) {
            case 1 : // char
            case 2 : // short
            case 4 : // long
            default :
                while (fields.hasMoreElements()) {
                   e1 = (TuxNumberFieldElement)fields.nextElement();
                   if (e1 == null) continue;
                   out.writeInt(fieldKey);
                   out.writeInt(e1.getAsNumber().intValue());
                }
                break;
            case 5 : // float
                while (fields.hasMoreElements()) {
                   e1 = (TuxNumberFieldElement)fields.nextElement();
                   if (e1 == null) continue;
                   out.writeInt(fieldKey);
                   out.writeFloat(e1.getAsNumber().floatValue());
                }
                break;
            case 6 : // double
                while (fields.hasMoreElements()) {
                   e1 = (TuxNumberFieldElement)fields.nextElement();
                   if (e1 == null) continue;
                   out.writeInt(fieldKey);
                   out.writeDouble(e1.getAsNumber());
                }
                break;
            case 7 : // string
            case 8 : // carray
                while (fields.hasMoreElements()) {
                   e2 = (TuxByteFieldElement)fields.nextElement();
                   if (e2 != null) e2.serialize(out);
                }
                break;
        }
    }


    /**
     * DataInputStream에서 field type에 맞는 값 하나를 읽어 field element로 추가한다.
     * string/carray 타입은 길이 값을 읽은 뒤 4바이트 단위로 정렬된 데이터를 읽는다.
     */
    public void deserialize(DataInputStream in) throws IOException {
        byte    byteValue;
        short   shortValue;
        int     intValue;
        float   floatValue;
        double  doubleValue;

		int		realDataLength;
		int		paddingLength;
		int		alignedLength;
        byte[]  carrayValue;


        // Each call reads exactly one occurrence and appends it, so repeated occurrences build up
        // in stream order.
        switch (fieldType) {
            case 1 : // char
                // Char and short arrive as full four-byte ints and are narrowed, keeping only the
                // low 8 or 16 bits, e.g. 0x00000141 becomes the byte 0x41.
                byteValue = (byte)in.readInt();
                fieldElements.addElement(new TuxNumberFieldElement(this, byteValue));
                break;
            case 2 : // short
                shortValue = (short)in.readInt();
                fieldElements.addElement(new TuxNumberFieldElement(this, shortValue));
                break;
            // resolveTuxFieldType never yields 3, but this type is read as a four-byte int like
            // long.
            case 3 :
            case 4 : // long
                intValue = in.readInt();
                fieldElements.addElement(new TuxNumberFieldElement(this, intValue));
                break;
            case 5 : // float
                floatValue = in.readFloat();
                fieldElements.addElement(new TuxNumberFieldElement(this, floatValue));
                break;
            case 6 : // double
                doubleValue = in.readDouble();
                fieldElements.addElement(new TuxNumberFieldElement(this, doubleValue));
                break;
            case 7 : // string
				// The first int is read and discarded. Only the second is taken as the data
				// length.
				in.readInt();
				intValue    = in.readInt();
				realDataLength = intValue;
				checkDataLength(realDataLength);
				// The read length is rounded up to the next multiple of four so the padding bytes
				// are consumed along with the data, e.g. 5 becomes 8, 8 stays 8 and 0 stays 0.
				// realDataLength still bounds the element.
				paddingLength  = realDataLength % 4;
				if (paddingLength > 0) {
					alignedLength = ((realDataLength / 4) + 1) * 4;
				} else {
					alignedLength = realDataLength;
				}

				// Reading the aligned length leaves the stream positioned after the padding, at
				// the start of whatever follows.
				carrayValue = readBytes(in, alignedLength);
                // the trailing null terminator is excluded
                fieldElements.addElement(new TuxByteFieldElement(this, carrayValue, 0, realDataLength-1, false));
                break;
            case 8 : // carray
				in.readInt();
				intValue    = in.readInt();

				realDataLength = intValue;
				checkDataLength(realDataLength);
				paddingLength  = realDataLength % 4;
				if (paddingLength > 0) {
					alignedLength = ((realDataLength / 4) + 1) * 4;
				} else {
					alignedLength = realDataLength;
				}

				carrayValue = readBytes(in, alignedLength);
                fieldElements.addElement(new TuxByteFieldElement(this, carrayValue, 0, realDataLength, false));
                break;
            // An unknown type consumes nothing from the stream and adds no element.
            default :
                break;
        }
    }

    /**
     * stream에서 읽은 데이터 길이가 음수이거나 4바이트 정렬 시 int 범위를 넘으면 예외를 발생시킨다.
     */
    private static void checkDataLength(int length) throws IOException {
        // Integer.MAX_VALUE - 3 is the largest length that can be rounded up to a multiple of four
        // without overflowing int. Integer.MAX_VALUE itself would round up to 2^31, which wraps to
        // a negative value. Negative lengths are rejected as well.
        if (length < 0 || length > Integer.MAX_VALUE - 3) {
            throw new IOException("invalid field data length: " + length);
        }
    }

    /**
     * stream에서 지정한 길이만큼 데이터를 읽는다. 큰 데이터는 실제로 도착한 만큼만 메모리를 사용하도록 나누어 읽는다.
     */
    private static byte[] readBytes(DataInputStream in, int length) throws IOException {
        // Lengths up to 8192 get one exactly sized array. Longer data is copied in 8192-byte
        // steps, so memory grows only as bytes actually arrive. A stream that ends early throws
        // EOFException from readFully before the full length is ever allocated.
        final int chunkSize = 8192;
        if (length <= chunkSize) {
            byte[] data = new byte[length];
            in.readFully(data);
            return data;
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream(chunkSize);
        byte[] chunk = new byte[chunkSize];
        int remaining = length;
        while (remaining > 0) {
            int n = Math.min(remaining, chunkSize);
            in.readFully(chunk, 0, n);
            bos.write(chunk, 0, n);
            remaining -= n;
        }
        return bos.toByteArray();
    }

	/**
	 * field key, field 이름, type, element 개수와 각 element 값을 문자열로 return한다.
     */
    public String toString() {
        TuxFieldTable table = buffer.getFieldTable();
        StringBuffer buf = new StringBuffer();

        // The name part is empty when the buffer has no field table.
        buf.append("(key = ").append(fieldKey).
            append(":").append(table == null ? "" : table.getFieldName(fieldKey)).
            append(", type = ");

		switch (fieldType) {
			case 1:
				buf.append("char");
				break;
			case 2:
				buf.append("short");
				break;
			case 3:
                buf.append("int");
				break;
			case 4:
				buf.append("long");
				break;
			case 5:
				buf.append("float");
				break;
			case 6:
                buf.append("double");
				break;
			case 7:
				buf.append("string");
				break;
			case 8:
				buf.append("carray");
				break;
		}

        buf.append(", size = ").append(fieldElements.size()).append(", data = ");

        Enumeration fields = fieldElements.elements();
        WebtFieldElement e;

        while (fields.hasMoreElements()) {
            e = (WebtFieldElement)fields.nextElement();
            // Null padding slots are left out of the data part, although size above still counts
            // them.
            if (e == null) continue;
            switch (fieldType) {
                case 1:
                    buf.append("[").append(e.byteValue()).append("]");
                    break;
                case 2:
                    buf.append("[").append(e.shortValue()).append("]");
                    break;
                case 3:
                case 4:
                    buf.append("[").append(e.intValue()).append("]");
                    break;
                case 5:
                    buf.append("[").append(e.floatValue()).append("]");
                    break;
                case 6:
                    buf.append("[").append(e.doubleValue()).append("]");
                    break;
				case 7:
					buf.append("[").append(e.stringValue(charset)).append("]");
					break;
                case 8:
					buf.append("[").append(e.bytesValue()).append("]");
                    break;
            }
        }

        return buf.append(")").toString();
    }
}
