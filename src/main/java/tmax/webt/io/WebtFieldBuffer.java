package tmax.webt.io;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import tmax.webt.WebtBufferException;
import tmax.webt.WebtFDLKeyTable;
import tmax.webt.WebtField;
import tmax.webt.WebtSystem;
import tmax.webt.util.MessageUtil;

/**
 * WebtBuffer implementation for field type buffers.
 */
public class WebtFieldBuffer extends WebtBufferImpl {
	/**
	 * Written ahead of the field data and checked on read; a mismatch fails deserialization.
	 */
	private static final int FB_MAGIC = 8888;

	/**
	 * Not serialized, so after Java deserialization getCurrentFieldTable falls back to the system
	 * default.
	 */
	private transient WebtFDLKeyTable keyTable;
	private Hashtable fields;
	private Vector order;
	/**
	 * Stays -1 until the buffer is serialized or deserialized; clear resets it.
	 */
	private int fblen = -1;

	/**
	 * Creates a new instance without charset.
	 */
	public WebtFieldBuffer() {
		super(BT_FIELD);
		this.fields = new Hashtable();
		this.order = new Vector();
	}

	/**
	 * Creates a new instance for <tt>WebtFieldBuffer</tt> with explicit charset.
	 */
	public WebtFieldBuffer(String charset) {
		super(BT_FIELD);
		this.fields = new Hashtable();
		this.order = new Vector();
		this.charset = charset;
	}

	// for deserializing in the receiver side
	public WebtFieldBuffer(WebtHeader header) {
		super(header);
		this.fields = new Hashtable();
		this.order = new Vector();
	}

	// creates a new instance with explicit charset and buffer size
	public WebtFieldBuffer(String charset, int bufferSize) {
		super(BT_FIELD, bufferSize);
		this.fields = new Hashtable();
		this.order = new Vector();
		this.charset = charset;
	}

	public int getBufferLength() {
		return this.fblen;
	}

	/**
	 * Sets the FDL key table used by this field buffer.
	 */
	public void setFieldTable(WebtFDLKeyTable keyTable) {
		this.keyTable = keyTable;
	}

	/**
	 * Returns the FDL key table explicitly set with <tt>setFieldTable</tt> method.
	 * If it wasn't set before, it will return null.
	 * Use <tt>getCurrentFieldTable()</tt> to get field table
	 * which will be used for the application field buffer.
	 */
	public WebtFDLKeyTable getFieldTable() {
		return this.keyTable;
	}

	/**
	 * Returns the field table which will be used for this field buffer.
	 * If FBuffer has field table explicitly,
	 * it is returned, and if it doesn't,
	 * the system default field table is returned.
	 */
	public WebtFDLKeyTable getCurrentFieldTable() {
		return this.keyTable==null? WebtSystem.getDefaultFieldKeyTable():this.keyTable;
	}

	private int getKeyFromString(String fldkeyName)
		throws WebtBufferException {

		WebtFDLKeyTable table = getCurrentFieldTable();

		if(table == null)
			throw new WebtBufferException(MessageUtil.getText("", 5007));

		int key = table.getKey(fldkeyName);

		// A negative key means the table has no such name.
		if(key < 0)
			throw new WebtBufferException(MessageUtil.getText("", 5008, fldkeyName));

		return key;
	}

	public WebtField createField(String fldkeyName)
		throws WebtBufferException {

		int fldkey = getKeyFromString(fldkeyName);
		return createField(fldkey);
	}

	public WebtField createField(int fldkey)
		throws WebtBufferException {

		WebtField field = getField(fldkey);

		// Keys are unique, so asking for an existing key returns that field and keeps its first
		// position in order.
		if(field != null) {
			return field;
		}

		field = new WebtFieldImpl(fldkey, this.charset);
		// fields gives lookup by key and order keeps insertion order for writing; removeField must
		// keep both in step.
		this.fields.put(new Integer(fldkey), field);
		this.order.addElement(field);

		return field;
	}

	public WebtField getField(String fldkeyName) throws WebtBufferException {
		int fldkey = getKeyFromString(fldkeyName);
		return getField(fldkey);
	}

	public WebtField getField(int fldkey) throws WebtBufferException {
		return (WebtField)this.fields.get(new Integer(fldkey));
	}

	public Vector getFields() throws WebtBufferException {
		// This is the live vector, not a copy.
		return this.order;
	}

	public WebtField removeField(String fldkeyName)
		throws WebtBufferException {

		int fldkey = getKeyFromString(fldkeyName);
		return removeField(fldkey);
	}

	public WebtField removeField(int fldkey) throws WebtBufferException {
		WebtField result = (WebtField)this.fields.remove(new Integer(fldkey));

		if(result != null) {
			this.order.removeElement(result);
		}

		return result;
	}

	public Vector getFieldKeyNames() throws WebtBufferException {
		WebtFDLKeyTable table = getCurrentFieldTable();

		Vector result = new Vector(); 
		Enumeration enumeration = this.order.elements();

		while(enumeration.hasMoreElements()) {
			WebtField field = (WebtField)enumeration.nextElement();
			int key = field.getFieldKey();
			String keyname = table.getKeyName(key);

			if(keyname != null)
				result.addElement(keyname);
			else
				result.addElement("");
		}

		return result;
	}

	public void clear() {
		super.clear();
		this.fields.clear();
		this.order.clear();
		this.fblen = -1;
	}

	public void serialize(DataOutputStream out) throws IOException {
		this.fblen = 0;
		Enumeration enumeration = this.fields.elements();

		while(enumeration.hasMoreElements()) {
			WebtFieldImpl field = (WebtFieldImpl)enumeration.nextElement();
			this.fblen += field.length();
		}

		// Adds 8 for the magic and length ints: fields of 12 and 20 bytes give fblen 40.
		this.fblen += 8;

		// svciLen must be set before the header is serialized, because the header carries it.
		this.header.setSvciLen(this.fblen);

		this.header.serialize(out);

		out.writeInt(FB_MAGIC);
		out.writeInt(this.fblen);

		writeFields(out);
	}

	public void deserialize(DataInputStream in)
		throws IOException {

		// A non-positive svciLen means no field data follows, so not even the magic is read.
		if(this.header.getSvciLen() <= 0) {
			// no fields deserialized
			return;
		}

		int fbmagic = in.readInt();

		if(fbmagic != FB_MAGIC)
			throw new IOException(MessageUtil.getText(
				"", 5007, String.valueOf(fbmagic)));

		this.fblen = in.readInt();

		readFields(in);
	}

	private void writeFields(DataOutputStream out) throws IOException {
		Enumeration enumeration = this.order.elements();

		while(enumeration.hasMoreElements()) {
			WebtField field = (WebtField)enumeration.nextElement();
			field.serialize(out);
		}
	}

	private void readFields(DataInputStream in)
		throws IOException {

		// skiplen is the service data past the field buffer: svciLen 48 and fblen 40 give 8.
		int remainlen = 0, skiplen = this.header.getSvciLen() - this.fblen;

		while(in.available()>=4) {
			// field data still unread within the field buffer length
			remainlen = this.fblen;

			Enumeration enumeration = this.fields.elements();
			while(enumeration.hasMoreElements()) {
				WebtFieldImpl fieldImpl =
						(WebtFieldImpl)enumeration.nextElement();
				remainlen -= fieldImpl.length();
			}

			// What is left of fblen after the fields read so far and the 8 header bytes: with
			// fblen 40 and one 12-byte field read, 20 remain.
			remainlen -= 8; 

			if(remainlen == 0) {
				// all fields read, skip the rest of the service data
				in.skip(skiplen);
			}
			else {
				int key = in.readInt();
				// A repeated key reuses the existing field and deserializes into it again.
				WebtField field = createField(key);
				field.deserialize(in);
			}

		}
	}


	public String toString() {
		StringBuffer buf = new StringBuffer();

		buf.append("[Field Type Buffer] size = ");
		buf.append(this.fields.size()).append(" {");
		Enumeration enumeration = this.fields.elements();
    
		while(enumeration.hasMoreElements()) {
			WebtField field = (WebtField)enumeration.nextElement();
			buf.append("\n").append(field.toString());
		}

		buf.append("}");

		return buf.toString();
	}
}
