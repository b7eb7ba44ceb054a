/*
 * Registers a handler on the event connection of one connection. Messages are then sent by
 * broadcast, by post to a subscribed topic, by notify and by send-to-client. Each delivery is
 * recorded as type:data in a queue and polled with a 5 s limit. A queued request through the event
 * connection and a cleared event mask finish the check.
 */
package tmax.webt;

import static org.junit.Assert.*;

import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import standin.TmaxServer;

/** Unsolicited messages delivered to a WebtEventHandler. */
public class EventTest {

	@Test
	public void notifyBroadcastSendtocliAndPostReachTheHandler() throws Exception {
		TmaxServer tmax = new TmaxServer(new Properties()).start();
		WebtConnection listener = new WebtConnection("127.0.0.1", tmax.getPort());
		WebtConnection caller = new WebtConnection("127.0.0.1", tmax.getPort());
		final BlockingQueue events = new LinkedBlockingQueue();

		WebtEventConnection econ = listener.getConnection().getEventConnection();
		econ.setEventMask(0x1f);
		econ.setEventHandler(new WebtEventHandler() {
			public void handleEvent(int type, WebtBuffer data, int len, int flags) {
				events.add(type + ":" + data.getString());
			}

			public void handleError(WebtException e) {
				// Errors go into the same queue, so the next poll returns the exception and the
				// string comparison fails at once instead of waiting.
				events.add(e);
			}
		});
		listener.getConnection().tpsubscribe("prices", WebtAttribute.EMPTY_ATTRIBUTE, 5000);

		WebtBuffer tx = WebtBuffer.createStringBuffer();
		tx.setString("to all");
		caller.tpcall(tx, "BROADCAST", 0);
		assertEquals("13:to all", events.poll(5, TimeUnit.SECONDS));
		tx.setString("prices:up");
		assertEquals("1", caller.tpcall(tx, "POST", 0).getString());
		// The subscriber gets only the text after the topic name, as event type 12.
		assertEquals("12:up", events.poll(5, TimeUnit.SECONDS));
		tx.setString("note");
		econ.tpcall(tx, "NOTIFY", 0);
		assertEquals("14:note", events.poll(5, TimeUnit.SECONDS));
		tx.setString("direct");
		econ.tpcall(tx, "SENDTOCLI", 0);
		assertEquals("19:direct", events.poll(5, TimeUnit.SECONDS));

		// replies of every sync type reach the caller while the reader runs
		econ.tpenq("RQ1", "TOUPPER", tx, 0);
		assertEquals("DIRECT", econ.tpdeq("RQ1", "TOUPPER", 0).getString());

		// with the mask cleared the messages are dropped
		econ.setEventMask(0);
		tx.setString("ignored");
		caller.tpcall(tx, "BROADCAST", 0);
		// A null from the 500 ms poll only shows that nothing arrived within that time.
		assertNull(events.poll(500, TimeUnit.MILLISECONDS));

		listener.close();
		caller.close();
		tmax.close();
	}
}
