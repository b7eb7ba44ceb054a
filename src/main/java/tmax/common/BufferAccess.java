/*
 * Declares access to a typed message buffer that can be read and written as a whole, as a string
 * or raw bytes (optionally by offset and length), or field by field, where each field is created,
 * fetched or removed by either a numeric key or a key name. getBufferType and getBufferTypeString
 * report the buffer's kind. The interface extends both the webt Serialization contract and
 * java.io.Serializable, so implementations must satisfy both.
 */
package tmax.common;

import java.io.Serializable;
import java.util.Vector;

import tmax.webt.Serialization;
import tmax.webt.WebtBufferException;
import tmax.webt.WebtField;

public interface BufferAccess extends Serialization, Serializable {
  public int getBufferType();

  public String getBufferTypeString();

  public void setString(String fieldName, String string)
    throws WebtBufferException;
  public void setString(String string) throws WebtBufferException;
  /**
   * Unlike the name-keyed and whole-buffer setString overloads, the key-number form returns an
   * int, as does the matching setBytes overload.
   */
  public int setString(int fieldKeyNumber, String string)
    throws WebtBufferException;

  public void setBytes(byte[] bytes) throws WebtBufferException;
  public void setBytes(byte[] bytes,boolean alloc) throws WebtBufferException;
  public int setBytes(int fieldKeyNumber, byte[] bytes) throws WebtBufferException;

  public int setBytes(byte[] bytes, int offset, int length)
    throws WebtBufferException;

  public String getString() throws WebtBufferException;
  public String getString(String path_name) throws WebtBufferException;

  public String getString(int offset, int size) throws WebtBufferException;

  public byte[] getBytes() throws WebtBufferException;
  public byte[] getBytes(int offset, int size) throws WebtBufferException;

  public byte[] getBytes(boolean mutable) throws WebtBufferException;

  public WebtField createField(int fieldKeyNumber)
    throws WebtBufferException;

  public WebtField createField(String fieldKeyname)
    throws WebtBufferException;

  public WebtField getField(int fieldKeyNumber) throws WebtBufferException;

  public WebtField getField(String fieldKeyname) throws WebtBufferException;

  public WebtField removeField(int fieldKeyNumber) throws WebtBufferException;

  public WebtField removeField(String fieldKeyname)
    throws WebtBufferException;

  public Vector getFields() throws WebtBufferException;

  public Vector getFieldKeyNames() throws WebtBufferException;
  
  public void clear();
}
