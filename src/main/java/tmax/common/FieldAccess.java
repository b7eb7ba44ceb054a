/*
 * Declares one field of a field-keyed buffer: a key and a type, plus an ordered list of element
 * values that can be appended, inserted, replaced, removed and read by position. The FB_ constants
 * give eight value types with codes 1 to 8, and the FBUF_ constants give sizes for the parts of a
 * field header. The add, insert and replace families take the same value shapes, from Object and
 * String through byte arrays and each primitive, and they all report failure through
 * WebtBufferException.
 */
package tmax.common;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Vector;

import tmax.webt.Serialization;
import tmax.webt.WebtBufferException;
import tmax.webt.WebtFieldElement;

public interface FieldAccess extends Serialization, Serializable {
  static final int DEFAULT_ELEMENT_NUM            = 32;

  /**
   * FBUF_TYPE_SIZE, FBUF_STATUS_SIZE and FBUF_FLDNO_SIZE add up to 32, as 6 + 2 + 24.
   */
  public static final short FBUF_TYPE_SIZE        = 6;
  public static final short FBUF_STATUS_SIZE      = 2; // status field in field header
  public static final short FBUF_FLDNO_SIZE       = 24; // field key with field type
  /**
   * Literal sum of FBUF_STATUS_SIZE and FBUF_FLDNO_SIZE, 2 + 24 = 26; it is not computed from
   * them, so changing either size means updating this value by hand.
   */
  public static final short FBUF_STATUS_FLDNO_SIZE      = 26;

  /**
   * Type codes run consecutively from 1 to 8 with no code for zero, so a type value of 0 matches
   * none of them.
   */
  public static final int FB_CHAR        = 1;
  public static final int FB_SHORT       = 2;
  public static final int FB_INT         = 3;
  public static final int FB_LONG        = 4;
  public static final int FB_FLOAT       = 5;
  public static final int FB_DOUBLE      = 6;
  public static final int FB_STRING      = 7;
  public static final int FB_CARRAY      = 8;

  public boolean isNumericType();


  public int getFieldKey();
  public int getFieldType();

  public void setDefaultCharset(String charsetName);
  public String getDefaultCharset();

  public int size();

  public void add(Object object) throws WebtBufferException;
  public void add(String string) throws WebtBufferException;
  /**
   * Only the String overloads of add, insert and replace accept an explicit charset name; the
   * other overloads have no charset parameter.
   */
  public void add(String string, String charsetName) throws WebtBufferException;
  public void add(byte value) throws WebtBufferException;
  public void add(byte[] bytes, int offset, int size) throws WebtBufferException;
  public void add(byte[] bytes) throws WebtBufferException;
  public void add(short value) throws WebtBufferException;
  public void add(int value) throws WebtBufferException;
  public void add(long value) throws WebtBufferException;
  public void add(float value) throws WebtBufferException;
  public void add(double value) throws WebtBufferException;

  /**
   * The insert and replace overloads mirror the eleven add overloads one for one, with the target
   * position always as the last argument.
   */
  public void insert(Object object, int position) throws WebtBufferException;
  public void insert(String string, int position) throws WebtBufferException;
  public void insert(String string, String charsetName, int position)
    throws WebtBufferException;
  public void insert(byte value, int position) throws WebtBufferException;
  public void insert(byte[] bytes, int offset, int size, int position)
    throws WebtBufferException;
  public void insert(byte[] bytes, int position) throws WebtBufferException;
  public void insert(short value, int position) throws WebtBufferException;
  public void insert(int value, int position) throws WebtBufferException;
  public void insert(long value, int position) throws WebtBufferException;
  public void insert(float value, int position) throws WebtBufferException;
  public void insert(double value, int position) throws WebtBufferException;

  public void replace(Object object, int position) throws WebtBufferException;
  public void replace(String string, int position) throws WebtBufferException;
  public void replace(String string, String charsetName, int position)
    throws WebtBufferException;
  public void replace(byte value, int position) throws WebtBufferException;
  public void replace(byte[] bytes, int offset, int size, int position)
    throws WebtBufferException;
  public void replace(byte[] bytes, int position) throws WebtBufferException;
  public void replace(short value, int position) throws WebtBufferException;
  public void replace(int value, int position) throws WebtBufferException;
  public void replace(long value, int position) throws WebtBufferException;
  public void replace(float value, int position) throws WebtBufferException;
  public void replace(double value, int position) throws WebtBufferException;

  /**
   * remove and get come both with and without a position, while removeAll takes no argument and
   * returns nothing.
   */
  public WebtFieldElement remove() throws WebtBufferException;
  public void removeAll() throws WebtBufferException;
  public WebtFieldElement remove(int position) throws WebtBufferException;

  public WebtFieldElement get() throws WebtBufferException;
  public WebtFieldElement get(int position) throws WebtBufferException;
  /**
   * getAll returns the elements as a plain Object array, while getFieldVector and
   * getFieldEnumeration return them as a Vector and an Enumeration.
   */
  public Object[] getAll() throws WebtBufferException;

  public Vector getFieldVector() throws WebtBufferException;
  public Enumeration getFieldEnumeration() throws WebtBufferException;
}
