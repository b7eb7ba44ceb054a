package tmax.webt;

import static org.junit.Assert.*;

import org.junit.Test;

/** Local transactions and reliable queues. */
public class TransactionQueueTest extends StandInTest {

	String stored() {
		// GET returns every stored write, joined by commas in order.
		return con.tpcall(string(""), "GET", 0).getString();
	}

	@Test
	public void commitKeepsAndRollbackDropsTheWrites() {
		WebtTransaction tx = new WebtTransaction(con);
		// a plain call before begin() is outside any transaction
		con.tpcall(string("plain"), "PUT", 0);
		tx.begin();
		con.tpcall(string("kept"), "PUT", 0);
		con.tpcall(string("kept2"), "PUT", 0);
		// Writes inside the open transaction are not visible until commit.
		assertEquals("plain", stored());
		// commit and rollback return 0 on success.
		assertEquals(0, tx.commit());
		assertEquals("plain,kept,kept2", stored());

		tx.begin();
		con.tpcall(string("dropped"), "PUT", 0);
		assertEquals(0, tx.rollback());
		assertEquals("plain,kept,kept2", stored());

		// a failed call makes the commit roll back
		tx.begin();
		con.tpcall(string("failed"), "PUT", 0);
		try {
			con.tpcall(string("x"), "FAIL", 0);
			fail();
		} catch (WebtServiceFailException e) {
		}
		try {
			// The failed call makes commit throw WebtTXException and drop the "failed" write.
			tx.commit();
			fail();
		} catch (WebtTXException e) {
		}
		assertEquals("plain,kept,kept2", stored());
	}

	@Test
	public void enqueueDequeueAndStatus() {
		WebtRQService rq = new WebtRQService("RQ1", "TOUPPER", con);
		// with TPRQS the message waits in the queue under its service name
		rq.tpenq(string("stored"), new WebtAttribute(WebtAttribute.TPRQS));
		assertEquals(1, rq.tpqstat("RQ1", WebtRQService.RQ_REQ_QUEUE));
		assertEquals(1, rq.tpqsvcstat("RQ1", "TOUPPER", WebtRQService.RQ_ANY_QUEUE));
		assertEquals("stored", rq.tpdeq(new WebtAttribute(WebtAttribute.TPRQS)).getString());
		assertEquals(0, rq.tpqstat("RQ1", WebtRQService.RQ_ANY_QUEUE));

		// the calls without an attribute take the one set on the service
		rq.setAttribute(WebtAttribute.TPRQS, true);
		rq.tpenq(string("session"));
		assertEquals(1, rq.tpqstat("RQ1", WebtRQService.RQ_REQ_QUEUE));
		assertEquals("session", rq.tpdeq().getString());
		// Cleared so the later calls on rq go without TPRQS.
		rq.clearAttribute();

		// without TPRQS the queue runs the service and the reply comes back to tpdeq
		con.tpenq("RQ1", "TOUPPER", string("served"), 0);
		assertEquals("SERVED", con.tpdeq("RQ1", "TOUPPER", 0).getString());

		try {
			// The queue is empty by now, so the dequeue fails with 6.
			rq.tpdeq(new WebtAttribute(WebtAttribute.TPRQS));
			fail();
		} catch (WebtServiceException e) {
			assertEquals(6, e.getTPError());
		}
		try {
			con.tpenq("NOQ", "TOUPPER", string("x"), 0);
			fail();
		} catch (WebtServiceException e) {
			assertEquals(6, e.getTPError());
		}
	}
}
