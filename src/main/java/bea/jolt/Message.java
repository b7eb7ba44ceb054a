package bea.jolt;

import tmax.webt.WebtBufferException;

public interface Message {

	/**
	 * Removes all data from the <code>Message</code>.
	 */
	public void clear();

	/**
	 * Adds a carray object to the <code>Message</code>.
	 * <br>
	 * @param name The field name of the item.
	 * @param value The value of the carray field.
	 */
	public void addCarray(String name, byte[] value);

	/**
	 * Sets a byte value in the buffer location <code>name</code>. Overwrite existing 
	 * data if any exists.
	 * @param name field name of the byte item
	 * @param value value of the byte item
	 */
	public void setByte(String name, byte value);

	/**
	 * Sets a short value in the buffer location <code>name</code>. Overwrite existing 
	 * data if any exists.
	 * @param name field name of the short item
	 * @param value the short value to set.
	 */
	public void setShort(String name, short value);

	/**
	 * Sets an int value in the buffer location <code>name</code>. Overwrite existing 
	 * data if any exists.
	 *
	 * @param name the field name of the item
	 * @param value the int value to set.
	 */
	public void setInt(String name, int value);

	/**
	 * Sets a float value in the buffer location <code>name</code>. Overwrite existing 
	 * data if any exists.
	 *
	 * @param name the field name of the item
	 * @param value the float value to set.
	 */
	public void setFloat(String name, float value);

	/**
	 * Sets a double value in the buffer location <code>name</code>. Overwrite existing 
	 * data if any exists.
	 *
	 * @param name the field name of the item
	 * @param value the double value to set.
	 */
	public void setDouble(String name, double value);

	/**
	 * Sets a String value in the buffer location <code>name</code>. Overwrite existing 
	 * data if any exists.
	 *
	 * @param name the field name of the item
	 * @param value the string value to set.
	 */
	public void setString(String name, String value);

	/**
	 * Sets a byte array in the buffer location <code>name</code>. Overwrite existing 
	 * data if any exists.
	 *
	 * @param name the field name of the item
	 * @param value the byte array to set.
	 * @param length the number of bytes to set.
	 */
	public void setBytes(String name, byte[] value, int length);

	/**
	 * @param name the field name of the item
	 * @param defval default byte value
	 *
	 * @return value of the byte item already packed in the buffer, if it exists.
	 *   Otherwise, the default value.
	 */
	public byte getByteDef(String name, byte defval);

	/**
	 * @param name the field name of the item
	 * @param defval default short value
	 *
	 * @return value of the short item already packed in the buffer, if it exists.
	 *   Otherwise, the default value.
	 */
	public short getShortDef(String name, short defval);

	/**
	 * @param name the field name of the item
	 * @param defval default int value
	 *
	 * @return value of the int item in the buffer, if it exists.
	 *   Otherwise, the default value.
	 */
	public int getIntDef(String name, int defval);

	/**
	 * @param name the field name of the item
	 * @param defval default float value
	 *
	 * @return value of the float item in the buffer, if it exists.
	 *   Otherwise, the default value.
	 */
	public float getFloatDef(String name, float defval);

	/**
	 * @param name the field name of the item
	 * @param defval default double value
	 *
	 * @return value of the double item in the buffer, if it exists.
	 *   Otherwise, the default value.
	 */
	public double getDoubleDef(String name, double defval);

	/**
	 * @param name the field name of the item
	 * @param defval default String value
	 *
	 * @return value of the String item in the buffer, if it exists.
	 *   Otherwise, the default value.
	 */
	public String getStringDef(String name, String defval);

	/**
	 * @param name the field name of the item
	 * @param defval default byte array
	 *
	 * @return value of the byte array in the buffer, if it exists.
	 *   Otherwise, the default value.
	 */
	public byte[] getBytesDef(String name, byte[] defval);

	/**
	 * Adds a byte item to the <code>Message</code>.
	 * @param name the field name of the item.
	 * @param value the byte item value.
	 * @exception WebtBufferException if the item cannot be added
	 */
	public void addByte(String name, byte value) throws WebtBufferException;

	/**
	 * Adds a short item to the <code>Message</code>.
	 * @param name the field name of the item.
	 * @param value the short item value.
	 */
	public void addShort(String name, short value);

	/**
	 * Adds an int item to the <code>Message</code>.
	 * <p>
	 * @param name the field name of the item.
	 * @param value the int item value to add to the <code>Message</code>.
	 */
	public void addInt(String name, int value);

	/**
	 * Adds a float item to the <code>Message</code>.
	 * <br>
	 * @param name the field name of the item.
	 * @param value the float item value to add to the <code>Message</code>.
	 */
	public void addFloat(String name, float value);

	/**
	 * Adds a double item to the <code>Message</code>.
	 * <br>
	 * @param name the field name of the item.
	 * @param value the double item value to add to the <code>Message</code>.
	 */
	public void addDouble(String name, double value);

	/**
	 * Adds a String item to the <code>Message</code>.
	 * <br>
	 * @param name the field name of the item.
	 * @param value the String item value to add to the <code>Message</code>.
	 */
	public void addString(String name, String value);

	/**
	 * Adds a byte array item to the <code>Message</code>.
	 * <p>
	 * @param name the field name of the item.
	 * @param value the byte array object to add to the <code>Message</code>.
	 * @param length the number of bytes to add.
	 */
	public void addBytes(String name, byte[] value, int length);

	/**
	 * Sets (overwrites) a byte item in an occurrence of a field.
	 * <p>
	 * @param name the field name of the item.
	 * @param occurrence the field occurrence location in the view.
	 * @param value the byte value to set in the <code>Message</code>.
	 */
	public void setByteItem(String name, int occurrence, byte value);

	/**
	 * Sets (overwrites) a short item in an occurrence of a field.
	 * <p>
	 * @param name the field name of the item.
	 * @param occurrence the field occurrence location in the view.
	 * @param value the short item value to set in the <code>Message</code>.
	 */
	public void setShortItem(String name, int occurrence, short value);

	/**
	 * Sets (overwrites) an int item in an occurrence of a field.
	 * <p>
	 * @param name the field name of the item.
	 * @param occurrence the field occurrence location in the view.
	 * @param value the integer item value to set in the <code>Message</code>.
	 */
	public void setIntItem(String name, int occurrence, int value);

	/**
	 * Sets (overwrites) a float item in an occurrence of a field.
	 * <br>
	 * @param name the field name of the item.
	 * @param occurrence the field occurrence location in the view.
	 * @param value the float item value to set in the <code>Message</code>.
	 */
	public void setFloatItem(String name, int occurrence, float value);

	/**
	 * Sets (overwrites) a double item in an occurrence of a field.
	 * <br>
	 * @param name the field name of the item.
	 * @param occurrence the field occurrence location in the view.
	 * @param value the double item value to set in the <code>Message</code>.
	 */
	public void setDoubleItem(String name, int occurrence, double value);

	/**
	 * Sets (overwrites) a String item in an occurrence of a field.
	 * <br>
	 * @param name the field name of the item.
	 * @param occurrence the field occurrence location in the view.
	 * @param value the String item value to set in the <code>Message</code>.
	 */
	public void setStringItem(String name, int occurrence, String value);

	/**
	 * Set (overwrites) a byte array item in an occurrence of a field.
	 * <p>
	 * @param name the field name of the item.
	 * @param occurrence the field occurrence location in the view.
	 * @param value the value to pack in the <code>Message</code>
	 * @param length the number of bytes to set.
	 */
	public void setBytesItem(String name, int occurrence, byte[] value, int length);

	/**
	 * Removes all occurrences of the item associated with the field
	 * name <code>fieldname</code>.
	 *
	 * @param fieldname the field name of the item
	 */
	public void delete(String fieldname);

	/**
	 * Removes one occurrence of the item associated with the field
	 * name <code>fieldname</code>.
	 * <br>
	 * @param fieldname the field name of the item
	 * @param occurrence the field occurrence location in the view.
	 */
	public void deleteItem(String fieldname, int occurrence);

	/**
	 * @param name the field name of the item
	 *
	 * @return number of occurrences for the item.
	 */
	public int getOccurrenceCount(String name);

	/**
	 * @param name the field name of the item
	 * @param occurrence the field's occurrence number in buffer.
	 * @param defvalue default byte value
	 *
	 * @return value of the item in the buffer, if it exists. Otherwise, the default value.
	 */
	public byte getByteItemDef(String name, int occurrence, byte defvalue);

	/**
	 * @param name the field name of the item
	 * @param occurrence the field's occurrence number in buffer.
	 * @param defvalue default short value
	 *
	 * @return value of the item in the buffer, if it exists. Otherwise, the default value.
	 */
	public short getShortItemDef(String name, int occurrence, short defvalue);

	/**
	 * @param name the field name of the item
	 * @param occurrence the field's occurrence number in buffer.
	 * @param defvalue default int value
	 *
	 * @return value of the item in the buffer, if it exists. Otherwise, the default value.
	 */
	public int getIntItemDef(String name, int occurrence, int defvalue);

	/**
	 * @param name the field name of the item
	 * @param occurrence the field's occurrence number in buffer.
	 * @param defvalue default float value
	 *
	 * @return value of the item in the buffer, if it exists. Otherwise, the default value.
	 */
	public float getFloatItemDef(String name, int occurrence, float defvalue);

	/**
	 * @param name the field name of the item
	 * @param occurrence the field's occurrence number in buffer.
	 * @param defvalue default double value
	 *
	 * @return value of the item in the buffer, if it exists. Otherwise, the default value.
	 */
	public double getDoubleItemDef(String name, int occurrence, double defvalue);

	/**
	 * @param name the field name of the item
	 * @param occurrence the field's occurrence number in buffer.
	 * @param defvalue default String value
	 *
	 * @return value of the item in the buffer, if it exists. Otherwise, the default value.
	 */
	public String getStringItemDef(String name, int occurrence, String defvalue);

	/**
	 * @param name the field name of the item
	 * @param occurrence the field's occurrence number in buffer.
	 * @param defvalue default byte array
	 *
	 * @return value of the item in the buffer, if it exists. Otherwise, the default value.
	 */
	public byte[] getBytesItemDef(String name, int occurrence, byte[] defvalue);

}
