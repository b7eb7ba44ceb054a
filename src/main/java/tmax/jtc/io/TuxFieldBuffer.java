/*
 * Stores typed fields keyed by integer id. Each id gets at most one field object, which is kept
 * both in a TreeMap sorted by id and in a Vector in creation order. String keys are resolved
 * through an optional field table. That table also decides between the 32-bit and 16-bit field
 * implementations and sets the header's buffer type. serialize writes the header, then a six-int
 * preamble holding a magic value, the total length and the count of field occurrences, then every
 * field in ascending id order. deserialize reads that preamble and rebuilds fields from
 * key-prefixed records.
 */
package tmax.jtc.io;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.Vector;

import tmax.jtc.util.TuxFieldTable;
import tmax.webt.WebtBufferException;
import tmax.webt.WebtField;
import tmax.webt.WebtSystem;
import tmax.webt.util.MessageUtil;

public class TuxFieldBuffer extends TuxBuffer {
	public static final int FB_MAGIC16			= -9999;
	public static final int FB_MAGIC32			= -10000;
	
	/**
	 * Maps each Integer id to its field; its ascending-id order drives serialize, writeFields and
	 * toString.
	 */
	private TreeMap fields;
	/**
	 * Creation order of the same field objects; createField and removeField update both
	 * collections so they hold the same fields.
	 */
	private Vector order;
	/**
	 * Recomputed from scratch on each serialize call.
	 */
	private int fblen;	
	private boolean fml32;
	private TuxFieldTable keyTable;
	
	public TuxFieldBuffer(TuxHeader header) {
		super(header);
		// The width comes from the header type here, but a later setFieldTable call overrides it
		// with the table's version.
		fml32 = (header.getBufferType() == BT_FML32);
		charset = WebtSystem.getDefaultCharset();
		fields = new TreeMap();
		order = new Vector();
	}

	public TuxFieldBuffer(TuxFieldTable table) {
		super(table.getVersion());
		fields = new TreeMap();
		order = new Vector();
		setFieldTable(table);
	}

	public TuxFieldBuffer(TuxFieldTable table, String charset) {
		super(table.getVersion());
		this.charset = charset;
		fields = new TreeMap();
		order = new Vector();
		setFieldTable(table);
	}
	
	public TuxFieldBuffer(boolean fml32) {
		super((fml32 ? BT_FML32 : BT_FML16));
		this.fml32 = fml32;
		charset = WebtSystem.getDefaultCharset();
		fields = new TreeMap();
		order = new Vector();
	}

	public void setFieldTable(TuxFieldTable table) {
		keyTable = table;
		if (keyTable != null) {
			fml32 = (keyTable.getVersion() == BT_FML32);
			// The table's version is written into the header as well, so the buffer type and the
			// field implementation chosen stay consistent.
			header.setBufferType(keyTable.getVersion());
		}
	}

	/**
	 * Needs a field table; a missing table and an unknown name (negative id) both raise
	 * WebtBufferException.
	 */
	private int getKeyFromString(String fldkey) throws WebtBufferException {
		int key;
		
		if (keyTable == null) {
			throw new WebtBufferException(
				MessageUtil.getText("", 5007));
		}
		
		key = keyTable.getFieldId(fldkey);
		if (key < 0) {
			throw new WebtBufferException(
				MessageUtil.getText("", 5008, fldkey));
		}

		return key;
	}
	
	public WebtField createField(String fldkey) throws WebtBufferException {
		return createField(getKeyFromString(fldkey));
	}

	public WebtField createField(int fldkey) throws WebtBufferException {
		// Returns the existing field for a known id, so its implementation and charset stay as
		// they were when it was first created.
		WebtField field = getField(fldkey);
		if (field != null) {
			return field;
		}

		if (fml32) {
			field = new TuxFieldImpl(this, fldkey, charset);
		}
		else {
			field = new TuxFieldImpl16(this, fldkey, charset);
		}
		fields.put(new Integer(fldkey), field);
		order.addElement(field);
		return field;
	}

	public WebtField getField(String fldkey) throws WebtBufferException {
		return getField(getKeyFromString(fldkey));
	}

	public WebtField getField(int fldkey) throws WebtBufferException {
		return (WebtField) fields.get(new Integer(fldkey));
	}

	public Vector getFields() throws WebtBufferException {
		// Returns the live vector, so changes made by the caller affect this buffer's creation
		// order.
		return order;
	}

	public WebtField removeField(String fldkey) throws WebtBufferException {
		return removeField(getKeyFromString(fldkey));
	}

	public WebtField removeField(int fldkey) throws WebtBufferException {
		WebtField result = (WebtField) fields.remove(new Integer(fldkey));
		if (result != null) {
			order.removeElement(result);
		}
		return result;
	}

	public Vector getFieldKeyNames() throws WebtBufferException {
		if (keyTable == null) {
			return null;
		}

		Vector result = new Vector();
		// Lists names in creation order, adding "" for ids the table cannot name so that positions
		// line up with getFields.
		for (Enumeration ordered = order.elements();
			 ordered.hasMoreElements();) {
			WebtField field = (WebtField) ordered.nextElement();
			int key = field.getFieldKey();
            String keyname = keyTable.getFieldName(key);
            if (keyname != null) {
                result.addElement(keyname);
            }
            else {
                result.addElement("");
            }
		}
		return result;
	}

    public String getFieldName(int key) {
        // Uses keyTable directly, so a field table must have been set.
        return keyTable.getFieldName(key);
    }

    public TuxFieldTable getFieldTable() {
        return keyTable;
    }

	public void clear() {
		super.clear();
		fields.clear();
		order.clear();
		fblen = 0;
	}

	public void serialize(DataOutputStream out) throws IOException {
		TuxFieldImpl field;
		
		fblen = 0;
		
		header.serialize(out);

		int fldnum = 0;
		// Adds up each field's length and counts only its non-null occurrences; for example, a
		// field with three slots where one is null adds 2 to fldnum.
		for (Iterator it = fields.values().iterator(); it.hasNext();) {
			field = (TuxFieldImpl) it.next();
			fblen += field.length();
			for (int i = 0; i < field.getCount(); i++)
				if (field.get(i) != null) fldnum++;
		}
		// Adds 24 bytes, the six 4-byte ints of the preamble written below.
		fblen += 24;
		out.writeInt((fml32 ? FB_MAGIC32 : FB_MAGIC16));
		out.writeInt(fblen);
		// The maximum length written depends on the width: Integer.MAX_VALUE for 32-bit and 65535
		// for 16-bit.
		out.writeInt((fml32 ? Integer.MAX_VALUE : 65535));
		out.writeInt(fldnum);
		out.writeInt(0);
		out.writeInt(16);

		writeFields(out);
	}

	public void deserialize(DataInputStream in) throws IOException {
		// Only the field count is used; the other preamble ints are read to advance the stream
		// past them.
		in.readInt();	// MAGIC
		in.readInt();	// FBLEN
		in.readInt();	// FBMAXLEN
		int fldnum = in.readInt();
		in.readInt();
		in.readInt();

		while (fldnum > 0) {
			int key = in.readInt();
			// A repeated key reuses the existing field, so each later record for it is
			// deserialized into that same object.
			WebtField field = createField(key);
			field.deserialize(in);
			fldnum--;
		}
	}

	private void writeFields(DataOutputStream out) throws IOException {
		// Fields are written in ascending id order from the TreeMap, not in creation order.
		for (Iterator it = fields.values().iterator(); it.hasNext();) {
			WebtField field = (WebtField) it.next();
			field.serialize(out);
		}
	}
	
	public String toString() {
		TuxFieldImpl field;
		
		StringBuffer buf = new StringBuffer();
		buf.append("[Field Type Buffer] size = ");
		buf.append(fields.size()).append(" {");
		for (Iterator it = fields.values().iterator(); it.hasNext();) {
			field = (TuxFieldImpl) it.next();
			buf.append("\n").append(field.toString());
		}
		buf.append("}");
		return buf.toString();
	}
}
