/*
 * Builds FDL files on the fly and loads one as the default field key table. It checks that field
 * buffers filled by name survive a write and read through the WebT streams. It also checks that a
 * buffer's own key table supplies its names, and that an unknown name is refused.
 */
package tmax.webt;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

import tmax.webt.io.WebtFieldBuffer;
import tmax.webt.io.WebtInputStream;
import tmax.webt.io.WebtOutputStream;
import tmax.webt.util.WebtConnectionID;

/** Field key table from an FDL file, field buffers by name. */
public class FieldBufferTest {

	/** Writes a big-endian FDL file: magic, count, dummy, then 48-byte name + key per field. */
	static File writeFdl(String[] names, int[] keys) throws Exception {
		File f = File.createTempFile("test", ".fdl");
		f.deleteOnExit();
		DataOutputStream out = new DataOutputStream(new FileOutputStream(f));
		out.writeInt(0x22B8);
		out.writeInt(names.length);
		out.writeInt(0);
		for (int i = 0; i < names.length; i++) {
			byte[] name = new byte[48];
			// Each name is zero-padded into a fixed 48-byte slot, so a record takes 52 bytes after
			// the 12-byte header; a name longer than 48 bytes makes arraycopy throw.
			System.arraycopy(names[i].getBytes(), 0, name, 0, names[i].length());
			out.write(name);
			out.writeInt(keys[i]);
		}
		out.close();
		return f;
	}

	static int key(int type, int no) {
		// The type lies above bit 26 and the field number below it: key(3, 2) is 3 * 67108864 + 2
		// = 201326594.
		return (type << 26) | no;
	}

	@BeforeClass
	public static void loadTable() throws Exception {
		File fdl = writeFdl(new String[] { "F_SHORT", "F_INT", "F_DOUBLE", "F_STRING", "F_CARRAY", "F_CHAR" },
				new int[] { key(2, 1), key(3, 2), key(6, 3), key(7, 4), key(8, 5), key(1, 6) });
		WebtSystem.createDefaultFieldKeyTable(fdl.getAbsolutePath());
	}

	@Test
	public void fieldBufferByNamesRoundTripsThroughTheStreams() throws Exception {
		WebtBuffer buf = WebtBuffer.createFieldBuffer();
		WebtFieldSet set = new WebtFieldSet(buf);
		set.add("F_SHORT", 7);
		set.add("F_INT", 123456);
		set.add("F_INT", -42);
		set.add("F_DOUBLE", 3.25);
		set.add("F_STRING", "hello");
		set.add("F_CARRAY", new byte[] { 1, 0, 2 });
		set.add("F_CHAR", "x");
		// An empty value still counts as an occurrence, which is why F_CHAR is expected to hold
		// two values after the round trip.
		set.add("F_CHAR", "");
		buf.getHeader().setSvciName("SVC");
		buf.getHeader().setMessageType(3);

		ByteArrayOutputStream wire = new ByteArrayOutputStream();
		// The buffer goes to memory and is read back with fresh connection ids, so no server is
		// involved.
		new WebtOutputStream(new WebtConnectionID(), wire).writeBuffer(buf);
		WebtBuffer rx = new WebtInputStream(new WebtConnectionID(),
				new ByteArrayInputStream(wire.toByteArray())).readBuffer();

		assertEquals(WebtBuffer.BT_FIELD, rx.getBufferType());
		assertEquals(6, WebtSystem.getDefaultFieldKeyTable().getType("F_DOUBLE"));
		WebtFieldSet got = new WebtFieldSet(rx);
		assertEquals(7, got.getShort("F_SHORT").shortValue());
		assertEquals(2, got.count("F_INT"));
		assertEquals(123456, got.get("F_INT", 0).intValue());
		assertEquals(-42, got.get("F_INT", 1).intValue());
		assertEquals(3.25, got.getDouble("F_DOUBLE").doubleValue(), 0.0);
		assertEquals("hello", got.getString("F_STRING"));
		assertArrayEquals(new byte[] { 1, 0, 2 }, got.getBytes("F_CARRAY"));
		assertEquals("x", got.getString("F_CHAR"));
		assertEquals(2, got.count("F_CHAR"));
	}

	@Test
	public void namesComeFromTheBuffersOwnKeyTable() throws Exception {
		WebtFDLKeyTable own = new WebtFDLKeyTable();
		own.loadFDLKeys(writeFdl(new String[] { "OWN_INT" }, new int[] { key(3, 9) }).getAbsolutePath());
		WebtFieldBuffer buf = new WebtFieldBuffer();
		// OWN_INT is only in this table and not in the default one, so the name list must come
		// from the buffer's own table.
		buf.setFieldTable(own);
		buf.createField("OWN_INT").add(new Integer(1));
		assertEquals(Arrays.asList("OWN_INT"), new WebtFieldSet(buf).getFieldKeyNames());
	}

	@Test(expected = WebtBufferException.class)
	public void unknownFieldNameIsRefused() {
		new WebtFieldSet(WebtBuffer.createFieldBuffer()).add("NO_SUCH_FIELD", 1);
	}
}
