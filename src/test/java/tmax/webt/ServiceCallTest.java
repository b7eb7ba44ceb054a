/*
 * Makes service calls on the StandInTest connection with string, CARRAY, control and field
 * buffers. It covers failing, unknown and slow services, and async replies by descriptor, callback
 * and cancel. It also covers service-group routing and the WebtService field facade. One test uses
 * a hand-written socket server whose compressed reply is cut short, and expects the call to fail.
 */
package tmax.webt;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.Deflater;

import org.junit.Test;

import tmax.webt.io.WebtControlBuffer;

/** Synchronous, asynchronous and service-group calls, and the WebtService facade. */
public class ServiceCallTest extends StandInTest {

	static int key(int type, int no) {
		// key(7, 3) is 7 << 26 | 3 = 469762051.
		return (type << 26) | no;
	}

	@Test
	public void stringCarrayAndFieldCalls() {
		WebtRemoteService svc = new WebtRemoteService("TOUPPER", con);
		assertEquals("한글 ABC", svc.tpcall(string("한글 abc")).getString());

		WebtBuffer carray = svc.createCarrayBuffer();
		carray.setBytes(new byte[] { 'x', 0, 'y' });
		WebtBuffer rx = con.tpcall(carray, "TOUPPER", 0);
		assertEquals(WebtBuffer.BT_CARRAY, rx.getBufferType());
		// The embedded zero byte must survive both ways, and the reply must keep the CARRAY type.
		assertArrayEquals(new byte[] { 'X', 0, 'Y' }, rx.getBytes());

		// a string from a NUL-padded record, given without a copy; a control buffer's data
		byte[] record = new byte[8];
		System.arraycopy("abc".getBytes(), 0, record, 0, 3);
		WebtBuffer str = svc.createStringBuffer();
		// The record is abc plus five zero bytes; the expected ABC and the unchanged abc show the
		// padding drops out of the strings and the call leaves the caller's buffer as it was.
		str.setBytes(record, false);
		assertEquals("ABC", svc.tpcall(str).getString());
		assertEquals("abc", str.getString());
		WebtBuffer control = new WebtControlBuffer(3);
		control.setString("ctl");
		assertEquals("CTL", con.tpcall(control, "TOUPPER", 0).getString());

		WebtBuffer fields = svc.createFieldBuffer();
		fields.createField(key(3, 1)).add(new Integer(21));
		fields.createField(key(6, 2)).add(new Double(1.25));
		fields.createField(key(7, 3)).add("mixed Case");
		fields.createField(key(8, 4)).add(new byte[] { 1, 2, 3 });
		rx = con.tpcall(fields, "FIELDCALC", 0);
		// FIELDCALC is expected to double the numbers, upper-case the string and reverse the
		// bytes: 21 gives 42, 1.25 gives 2.5.
		assertEquals(42, rx.getField(key(3, 1)).get(0).intValue());
		assertEquals(2.5, rx.getField(key(6, 2)).get(0).doubleValue(), 0.0);
		assertEquals("MIXED CASE", rx.getField(key(7, 3)).get(0).stringValue());
		assertArrayEquals(new byte[] { 3, 2, 1 }, rx.getField(key(8, 4)).get(0).bytesValue());
	}

	@Test
	public void failingUnknownAndSlowServices() {
		WebtBuffer tx = string("oops");
		try {
			con.tpcall(tx, "FAIL", 0);
			fail();
		} catch (WebtServiceFailException e) {
			assertEquals(11, e.getTPError());
			assertEquals("OOPS", e.getReceiveBuffer().getString());
		}
		// the same buffer, last sent to a longer name, reaches the shorter one
		tx = string("x");
		con.tpcall(tx, "TOUPPER", 0);
		try {
			con.tpcall(tx, "FAIL", 0);
			fail();
		} catch (WebtServiceFailException e) {
		}
		try {
			con.tpcall(string("x"), "NOSVC", 0);
			fail();
		} catch (WebtServiceException e) {
			assertEquals(6, e.getTPError());
		}
		// The 1 s timeout stays set for the rest of this test, and the DELAY call with 1500 must
		// fail with 13.
		con.setTPtimeout(1);
		try {
			con.tpcall(string("1500"), "DELAY", 0);
			fail();
		} catch (WebtServiceException e) {
			assertEquals(13, e.getTPError());
		}
		// the late reply is skipped by the next call
		assertEquals("AFTER", con.tpcall(string("after"), "TOUPPER", 0).getString());
	}

	/** a frame with the default 96-byte header and a CARRAY body */
	static byte[] frame(int seqno, int msgtype, byte[] body) throws IOException {
		// 5 ints (20 bytes), 64 zero bytes and 3 ints (12 bytes) make 96; the body length sits at
		// offsets 12 and 84.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(9999);
		out.writeInt(seqno);
		out.writeInt(4);
		out.writeInt(body.length);
		out.writeInt(msgtype);
		out.write(new byte[64]); // rcode .. service name
		out.writeInt(body.length);
		out.writeInt(0);
		out.writeInt(0);
		out.write(body);
		return bytes.toByteArray();
	}

	@Test(timeout = 10000)
	public void compressedReplyCutShortFailsTheCall() throws Exception {
		final ServerSocket host = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		new Thread() {
			public void run() {
				try (Socket s = host.accept()) {
					DataInputStream in = new DataInputStream(s.getInputStream());
					DataOutputStream out = new DataOutputStream(s.getOutputStream());
					// The client's opening frame is read and ignored; of the request only the
					// 96-byte header is read, and its big-endian sequence number at offset 4 is
					// echoed so the reply matches the call.
					in.readFully(new byte[96 + 76]); // tpstart
					out.write(frame(0, 1001, new byte[0]));
					byte[] request = new byte[96];
					in.readFully(request);
					byte[] reply = frame(ByteBuffer.wrap(request).getInt(4), 1003, "a reply that compresses well, well, well".getBytes());
					Deflater deflater = new Deflater();
					deflater.setInput(reply);
					deflater.finish();
					byte[] packed = new byte[reply.length];
					// Halving the deflated length cuts the stream; the prefix announces n and
					// exactly n bytes follow, so the failure comes from incomplete data, not a
					// short read.
					int n = deflater.deflate(packed) / 2; // the compressed body cut short
					out.writeInt(99999999);
					out.writeInt(n);
					out.writeInt(reply.length);
					out.writeInt(0);
					out.write(packed, 0, n);
					// Draining until the client closes keeps the socket open, so the error cannot
					// come from a lost connection.
					while (in.read() >= 0)
						;
				} catch (IOException e) {
				}
			}
		}.start();
		WebtConnection damaged = new WebtConnection("127.0.0.1", host.getLocalPort());
		try {
			damaged.tpcall(string("x"), "TOUPPER", 0);
			fail();
		} catch (WebtIOException e) {
			assertEquals(28, e.getTPError());
		}
		host.close();
	}

	@Test
	public void asyncReplyByDescriptorCallbackAndCancel() throws Exception {
		int cd1 = con.tpacall(string("one"), "TOUPPER", 0);
		int cd2 = con.tpacall(string("two"), "TOUPPER", 0);
		// Replies are fetched in reverse order of the calls, so each must be matched by its
		// descriptor.
		assertEquals("TWO", con.tpgetrply(cd2, 0).getString());
		assertEquals("ONE", con.tpgetrply(cd1, 0).getString());

		final BlockingQueue replies = new LinkedBlockingQueue();
		WebtMessageHandler handler = new WebtMessageHandler() {
			public void handleMessage(int cd, WebtBuffer reply) {
				replies.add(reply.getString());
			}

			public void handleError(int cd, WebtException e) {
				replies.add(e);
			}

			public void handleFailure(int cd, Throwable t) {
				replies.add(t);
			}
		};
		con.tpacall(string("three"), "TOUPPER", 0, handler);
		// The callback call was made before the reader started, and its reply must still reach the
		// handler.
		con.startReader();
		assertEquals("THREE", replies.poll(5, TimeUnit.SECONDS));
		// more callback calls than the 100 outstanding the stand-in allows: each reply frees its slot
		for (int i = 0; i < 120; i++) {
			con.tpacall(string("c" + i), "TOUPPER", 0, handler);
			assertEquals("C" + i, replies.poll(5, TimeUnit.SECONDS));
		}

		int cd = con.tpacall(string("300"), "DELAY", 0);
		// Cancelling the pending DELAY call makes tpgetrply on its descriptor fail with error 2.
		con.tpcancel(cd);
		try {
			con.tpgetrply(cd, 0);
			fail();
		} catch (WebtServiceException e) {
			assertEquals(2, e.getTPError());
		}
	}

	@Test
	public void readerModeFreesEachReplySlot() {
		con.startReader();
		for (int i = 0; i < 120; i++)
			assertEquals("R" + i, con.tpgetrply(con.tpacall(string("r" + i), "TOUPPER", 0), 0).getString());
	}

	@Test
	public void serviceGroupRouting() {
		int[] groups = con.tpgetsvglist("TOUPPER", 0);
		assertArrayEquals(new int[] { 1, 2 }, groups);
		assertArrayEquals(new int[] { 1 }, con.tpgetsvglist("FIELDCALC", 0));
		assertEquals("SVG", con.tpcallsvg(2, "TOUPPER", string("svg"), 0).getString());
		assertEquals("ASYNC", con.tpgetrply(con.tpacallsvg(2, "TOUPPER", string("async"), 0), 0).getString());
		try {
			con.tpcallsvg(2, "GET", string(""), 0);
			fail();
		} catch (WebtServiceException e) {
			assertEquals(6, e.getTPError());
		}
	}

	@Test
	public void fieldServiceFacade() {
		WebtService svc = new WebtService("FIELDCALC", con);
		svc.addItem(key(3, 1), 7);
		svc.addItem(key(2, 2), (short) 4);
		svc.addItem(key(7, 3), "abc");
		// syncCall gives 1 on success, -1 on failure with the TP error read afterwards; FIELDCALC
		// doubles 7 to 14 and the short 4 to 8.
		assertEquals(1, svc.syncCall());
		assertEquals(14, svc.getInteger(key(3, 1)).intValue());
		assertEquals(8, svc.getShort(key(2, 2)).shortValue());
		assertEquals("ABC", svc.getString(key(7, 3)));

		WebtService missing = new WebtService("NOSVC", con);
		assertEquals(-1, missing.syncCall());
		assertEquals(6, missing.getTPError());
	}
}
