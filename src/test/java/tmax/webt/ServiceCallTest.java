package tmax.webt;

import static org.junit.Assert.*;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** W2, W3, W7, W9: synchronous, asynchronous and service-group calls, and the WebtService facade. */
public class ServiceCallTest extends StandInTest {

	static int key(int type, int no) {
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
		assertArrayEquals(new byte[] { 'X', 0, 'Y' }, rx.getBytes());

		WebtBuffer fields = svc.createFieldBuffer();
		fields.createField(key(3, 1)).add(new Integer(21));
		fields.createField(key(6, 2)).add(new Double(1.25));
		fields.createField(key(7, 3)).add("mixed Case");
		fields.createField(key(8, 4)).add(new byte[] { 1, 2, 3 });
		rx = con.tpcall(fields, "FIELDCALC", 0);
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

	@Test
	public void asyncReplyByDescriptorCallbackAndCancel() throws Exception {
		int cd1 = con.tpacall(string("one"), "TOUPPER", 0);
		int cd2 = con.tpacall(string("two"), "TOUPPER", 0);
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
		con.startReader();
		assertEquals("THREE", replies.poll(5, TimeUnit.SECONDS));
		// more callback calls than the 100 outstanding the stand-in allows: each reply frees its slot
		for (int i = 0; i < 120; i++) {
			con.tpacall(string("c" + i), "TOUPPER", 0, handler);
			assertEquals("C" + i, replies.poll(5, TimeUnit.SECONDS));
		}

		int cd = con.tpacall(string("300"), "DELAY", 0);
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
		assertEquals(1, svc.syncCall());
		assertEquals(14, svc.getInteger(key(3, 1)).intValue());
		assertEquals(8, svc.getShort(key(2, 2)).shortValue());
		assertEquals("ABC", svc.getString(key(7, 3)));

		WebtService missing = new WebtService("NOSVC", con);
		assertEquals(-1, missing.syncCall());
		assertEquals(6, missing.getTPError());
	}
}
