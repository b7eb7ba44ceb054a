/*
 * Declares read accessors for one element of a field, each returning the element's value as a Java
 * type and signalling failure with WebtBufferException. getField links the element to its field.
 */
package tmax.webt;

import java.io.Serializable;

/**
 * 필드 요소 인터페이스
 * 필드의 요소에 접근하기 위한 메소드를 정의한다.
 *
 *
 */
public interface WebtFieldElement extends Serializable
{
    WebtField getField();

    byte byteValue()
        throws WebtBufferException;

    byte[] bytesValue()
        throws WebtBufferException;


    String stringValue()
        throws WebtBufferException;

    /**
     * Takes a charset name to decode the element's bytes to text.
     */
    String stringValue(String charset)
        throws WebtBufferException;

    short shortValue()
        throws WebtBufferException;

    int intValue()
        throws WebtBufferException;

    int longValue()
        throws WebtBufferException;

    float floatValue()
        throws WebtBufferException;

    double doubleValue()
        throws WebtBufferException;

}
