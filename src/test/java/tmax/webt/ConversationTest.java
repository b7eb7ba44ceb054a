/*
 * Holds conversations with the CONV service of the test server over the connection StandInTest
 * provides. Each sent text comes back upper-cased, and the service can end or disconnect. The
 * tests also check the errors for receiving before connecting and for a service that does not
 * converse.
 */
package tmax.webt;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

import tmax.webt.io.queue.DialogueQueue;

/** Conversations with the stand-in's CONV service. */
public class ConversationTest extends StandInTest {

	/**
	 * A 2 s TP timeout, set before each test, bounds any receive the service leaves unanswered.
	 */
	@Before
	public void shortTimeout() {
		con.setTPtimeout(2);
	}

	@Test
	public void connectSendReceiveAndServerEnd() {
		DialogueQueue cd = con.tpconnect(string("hello"), "CONV", 0, true);
		assertEquals("HELLO", con.tprecv(cd, 0).getString());
		con.tpsend(cd, string("again"), 0, true);
		assertEquals("AGAIN", con.tprecv(cd, 0).getString());
		con.tpsend(cd, string("end"), 0, true);
		assertEquals("END", con.tprecv(cd, 0).getString());
		// Once the service has ended the conversation, a further send fails with the
		// service-success event.
		try {
			con.tpsend(cd, string("more"), 0, true);
			fail();
		} catch (WebtDialogueException e) {
			assertEquals(Dialogue.TPEV_SVCSUCC, e.getEvent());
		}
	}

	@Test
	public void clientDisconnectAndServerDisconnect() {
		DialogueQueue cd = con.tpconnect(null, "CONV", 0, false);
		con.tpsend(cd, string("first"), 0, true);
		assertEquals("FIRST", con.tprecv(cd, 0).getString());
		con.tpdiscon(cd);

		cd = con.tpconnect(string("discon"), "CONV", 0, true);
		long start = System.currentTimeMillis();
		try {
			con.tprecv(cd, 0);
			fail();
		} catch (WebtDialogueException e) {
			assertEquals(Dialogue.TPEV_DISCONIMM, e.getEvent());
		}
		// The disconnect must arrive as an event, well before the 2 s timeout would end the
		// receive.
		assertTrue(System.currentTimeMillis() - start < 1500);
	}

	@Test
	public void dialogueServiceAndItsErrors() {
		WebtDialogueService svc = new WebtDialogueService("CONV", con);
		// Receiving on a dialogue service that was never connected is refused with error 9.
		try {
			svc.tprecv();
			fail();
		} catch (WebtServiceException e) {
			assertEquals(9, e.getTPError());
		}
		svc.tpconnect(string("via service"), true);
		assertEquals("VIA SERVICE", svc.tprecv().getString());
		// in reader mode a receive the server does not answer ends in TPETIME
		con.startReader();
		svc.tpsend(string("wait"), true);
		try {
			svc.tprecv();
			fail();
		} catch (WebtServiceException e) {
			assertEquals(13, e.getTPError());
		}
		try {
			con.tpconnect(null, "TOUPPER", 0, true);
			fail();
		} catch (WebtServiceException e) {
			assertEquals(6, e.getTPError());
		}
	}
}
