/*
 * Calls the TUXDOM gateway's TOUPPER and FSUM services with STRING, CARRAY and FML32 buffers,
 * synchronously and through tpacall and tpgetrply, including MAINDOM's fallback to its backup
 * domain. It then checks the error paths: a TPFAIL reply, an unknown domain, and a gateway that is
 * down. Finally it feeds TuxInputStream a hand-built frame whose body is deflate-compressed, both
 * whole and cut short.
 */
package tmax.jtc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.zip.Deflater;

import org.junit.BeforeClass;
import org.junit.Test;

import tmax.jtc.io.TuxBuffer;
import tmax.jtc.io.TuxCallDescripter;
import tmax.jtc.io.TuxFieldBuffer;
import tmax.jtc.io.TuxInputStream;
import tmax.webt.WebtException;
import tmax.webt.WebtServiceException;
import tmax.webt.util.WebtProperties;

/** tpcall, tpacall and tpgetrply to Tuxedo services with STRING, CARRAY and FML32 buffers; the error paths */
public class TuxServiceTest {

	@BeforeClass
	public static void boot() throws Exception {
		System.setProperty("webt.properties", TuxFixture.properties());
		WebtProperties.initProperties();
	}

	@Test
	public void callsWithStringCarrayAndFml() {
		TuxService service = new TuxService("TUXDOM", "TOUPPER");
		TuxBuffer string = service.createStringBuffer();
		assertEquals("", service.tpcall(string).getString()); // a STRING buffer never set goes out empty
		string.setString("hello");
		assertEquals("HELLO", service.tpcall(string).getString());
		assertEquals("HELLO", new TuxService("MAINDOM", "TOUPPER").tpcall(string).getString()); // its gateway down, its backup TUXDOM's up
		// After clear, the buffer goes out empty again.
		string.clear();
		assertEquals("", service.tpcall(string).getString());

		TuxBuffer carray = service.createCarrayBuffer();
		carray.setBytes("abc".getBytes());
		TuxCallDescripter cd = service.tpacall(carray);
		assertArrayEquals("ABC".getBytes(), service.tpgetrply(cd).getBytes());
		carray.setString("hello");
		TuxBuffer upper = service.tpcall(carray);
		assertEquals("HELLO", upper.getString());
		// getBytes(1, 2) on "HELLO" is "EL", two bytes from offset 1, and getString(1, 3) is
		// "ELL".
		assertArrayEquals("EL".getBytes(), upper.getBytes(1, 2));
		assertEquals("ELL", upper.getString(1, 3));
		// The request buffer still holds the lower-case text, so tpcall left it unchanged.
		assertEquals("ell", carray.getString(1, 3));

		TuxBuffer fml = service.createFieldBuffer(TuxedoManager.getManager().getLocalDomain().getFMLTable());
		fml.createField("AMOUNT").add(new Integer(10));
		fml.getField("AMOUNT").add(new Integer(32));
		fml.getField("AMOUNT").insert(0, 3); // past its end: index 2 is left empty
		fml.createField("NAME").add("kim");
		fml.getField("NAME").add((byte) 'x');
		TuxBuffer sum = service.tpcall("FSUM", fml);
		// The sum 42 is 10 + 32, and the inserted 0 adds nothing.
		assertEquals(42, sum.getField("AMOUNT").get().intValue());
		assertEquals("KIM", sum.getField("NAME").get().stringValue());
		// Each NAME occurrence is upper-cased on its own: "kim" at index 0 and the byte 'x' at
		// index 1.
		assertEquals("X", sum.getField("NAME").get(1).stringValue());
	}

	@Test
	public void errorPaths() {
		TuxService service = new TuxService("TUXDOM", "FAIL");
		TuxBuffer request = service.createStringBuffer();
		try {
			service.tpcall(request);
			fail("TPFAIL");
		} catch (TuxServiceFailException e) {
			assertEquals(11, e.getTPError());
			// The TPFAIL exception carries a receive buffer of type BT_CONTROL.
			assertEquals(TuxBuffer.BT_CONTROL, e.getReceiveBuffer().getBufferType());
		}
		try {
			new TuxService("NODOM", "TOUPPER");
			fail("unknown domain");
		} catch (WebtServiceException e) {
		}
		try {
			new TuxService("DOWNDOM", "TOUPPER").tpcall(request);
			fail("gateway down");
		} catch (WebtException e) {
			// With no gateway listening on DOWNDOM's port, the call fails with tperror 28.
			assertEquals(28, e.getTPError());
		}
		// The test passes as long as createField accepts this field id, 1 << 13 | 0x1001, without
		// throwing.
		new TuxFieldBuffer(false).createField((1 << 13) | 0x1001); // FML16 long field numbered past 4095
	}

	@Test(timeout = 10000)
	public void compressedReplies() throws Exception {
		// Ints are written big-endian, and each string is padded with NULs to 8 bytes after its
		// unpadded length: "STRING" takes 6 + 2 and "hello" takes 5 + 3.
		ByteArrayOutputStream rest = new ByteArrayOutputStream(); // a TPSUCCESS STRING reply "hello" after its meta header
		DataOutputStream out = new DataOutputStream(rest);
		out.writeInt(0); // domain
		out.writeInt(0); // flags
		out.writeInt(0); // txtmout
		out.writeInt(0); // no transaction
		out.writeInt(0); // no parent domain
		out.writeInt(6);
		out.writeBytes("STRING\0\0");
		out.writeInt(0); // subtype
		out.writeInt(0); // urcode
		out.writeInt(5);
		out.writeBytes("hello\0\0\0");
		Deflater deflater = new Deflater();
		deflater.setInput(rest.toByteArray());
		deflater.finish();
		byte[] zipped = new byte[200];
		// 200 bytes is enough for this short input; size is the compressed length actually
		// produced.
		int size = deflater.deflate(zipped);
		assertEquals("hello", new TuxInputStream("TUXDOM", new ByteArrayInputStream(frame(zipped, size))).read().getString());
		try {
			// Half the compressed bytes must end in an IOException, and the 10-second test timeout
			// bounds the read.
			new TuxInputStream("TUXDOM", new ByteArrayInputStream(frame(zipped, size / 2))).read();
			fail("a reply cut short inside its compressed part");
		} catch (IOException e) {
		}
	}

	private static byte[] frame(byte[] zipped, int size) {
		ByteBuffer frame = ByteBuffer.allocate(32 + size);
		// The header is eight ints, 32 bytes in all, and the last one is the full frame length, 32
		// + size.
		frame.putInt(0x73903842).putInt(2).putInt(1).putInt(-1).putInt(0).putInt(0).putInt(0x101).putInt(32 + size);
		return frame.put(zipped, 0, size).array();
	}
}
