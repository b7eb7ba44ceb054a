/*
 * Runs the Jolt API against a TmaxServer on a local port. Before any test, it writes a two-field
 * FDL file and loads it as the default field key table, so F_INT and F_STRING resolve by name,
 * then starts the server. Each test attaches a fresh session with a 2-second TP timeout and ends
 * it afterwards if it is still alive. The tests cover named parameters, STRING and CARRAY replies,
 * commit and rollback, a conversation, and the error paths of attach, TPFAIL, a finished
 * conversation and a timeout.
 */
package bea.jolt;

import static org.junit.Assert.*;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Properties;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.TmaxServer;
import tmax.webt.WebtSystem;

/** The Jolt API against the Tmax stand-in. */
public class JoltTest {

	static TmaxServer tmax;
	JoltSession session;

	/**
	 * The table must be loaded before any service resolves a field name.
	 */
	@BeforeClass
	public static void startTmax() throws Exception {
		// FDL: magic, count, dummy, then 48-byte name + key (type << 26 | number) per field
		File fdl = File.createTempFile("jolt", ".fdl");
		fdl.deleteOnExit();
		DataOutputStream out = new DataOutputStream(new FileOutputStream(fdl));
		out.writeInt(0x22B8);
		out.writeInt(2);
		out.writeInt(0);
		out.write(Arrays.copyOf("F_INT".getBytes(), 48));
		// Key 3 << 26 | 1 is 0x0C000001.
		out.writeInt(3 << 26 | 1);
		out.write(Arrays.copyOf("F_STRING".getBytes(), 48));
		// Key 7 << 26 | 2 is 0x1C000002.
		out.writeInt(7 << 26 | 2);
		out.close();
		WebtSystem.createDefaultFieldKeyTable(fdl.getAbsolutePath());
		tmax = new TmaxServer(new Properties()).start();
	}

	@AfterClass
	public static void stopTmax() throws Exception {
		tmax.close();
	}

	static JoltSession attach(int port) {
		JoltSessionAttributes attr = new JoltSessionAttributes();
		attr.setTmaxAddress("127.0.0.1", port);
		// The DELAY call with "2500" is expected to fail under this timeout, while "0" succeeds.
		attr.setTPTimeout(2);
		return new JoltSession(attr, null, null, null, null);
	}

	@Before
	public void connect() {
		session = attach(tmax.getPort());
	}

	@After
	public void close() {
		// attachAndEndSession ends its session itself, so this skips a second endSession.
		if (session.isAlive())
			session.endSession();
	}

	/**
	 * Clearing first keeps parameters from an earlier call on the same service object out of this
	 * request; the reply is read back as "STRING", or null if it has none.
	 */
	String call(JoltRemoteService svc, String text, Transaction tx) {
		svc.clear();
		svc.setString("STRING", text);
		svc.call(tx);
		return svc.getStringDef("STRING", null);
	}

	@Test
	public void attachAndEndSession() {
		assertTrue(session.isAlive());
		session.endSession();
		assertFalse(session.isAlive());
		try {
			new JoltDialogueService("CONV", session);
			fail();
		} catch (ServiceException e) {
		}
	}

	@Test
	public void namedParametersClearAndCallAgain() {
		JoltRemoteService svc = new JoltRemoteService("FIELDCALC", session);
		svc.addInt("F_INT", 21);
		svc.addString("F_STRING", "abc");
		svc.call(null);
		// FIELDCALC doubles the int and upper-cases the string: 21 gives 42 and "abc" gives "ABC".
		assertEquals(42, svc.getIntDef("F_INT", 0));
		assertEquals("ABC", svc.getStringDef("F_STRING", null));
		svc.clear();
		svc.addInt("F_INT", 5);
		svc.call(null);
		assertEquals(10, svc.getIntDef("F_INT", 0));
		// Only F_INT was sent after clear, so the reply has no F_STRING and the default "none"
		// comes back.
		assertEquals("none", svc.getStringDef("F_STRING", "none"));
	}

	@Test
	public void stringAndCarrayRepliesByName() {
		JoltRemoteService svc = new JoltRemoteService("TOUPPER", session);
		assertEquals("HELLO", call(svc, "hello", null));
		svc.clear();
		svc.addCarray("CARRAY", "ab".getBytes());
		svc.addCarray("CARRAY", "cd".getBytes());
		svc.call(null);
		// The two CARRAY parameters "ab" and "cd" come back as one upper-cased "ABCD".
		assertArrayEquals("ABCD".getBytes(), svc.getBytesDef("CARRAY", null));
	}

	@Test
	public void transactionCommitsAndRollsBack() {
		JoltRemoteService put = new JoltRemoteService("PUT", session);
		JoltRemoteService get = new JoltRemoteService("GET", session);
		JoltTransaction tx = new JoltTransaction(10, session);
		call(put, "kept", tx);
		call(put, "outside", null);
		// The put made under tx is not visible until tx commits.
		assertEquals("outside", call(get, "", null));
		tx.commit();
		// After commit, "kept" follows "outside".
		assertEquals("outside,kept", call(get, "", null));

		tx = new JoltTransaction(10, session);
		call(put, "dropped", tx);
		tx.rollback();
		assertEquals("outside,kept", call(get, "", null));
	}

	@Test
	public void conversation() {
		JoltDialogueService conv = new JoltDialogueService("CONV", session);
		assertEquals("HELLO", call(conv, "hello", null));
		assertEquals("AGAIN", call(conv, "again", null));
	}

	@Test
	public void errorPaths() throws Exception {
		// Opening and closing a ServerSocket yields a port with no listener, so attach must fail.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		try {
			attach(closed.getLocalPort());
			fail();
		} catch (SessionException e) {
			assertEquals(13, e.getErrno());
		}

		JoltRemoteService failing = new JoltRemoteService("FAIL", session);
		try {
			call(failing, "x", null);
			fail();
		} catch (ApplicationException e) {
		}
		// After the ApplicationException, the reply is still readable as "X".
		assertEquals("X", failing.getStringDef("STRING", null));

		JoltDialogueService conv = new JoltDialogueService("CONV", session);
		assertEquals("END", call(conv, "end", null));
		try {
			call(conv, "more", null);
			fail();
		} catch (ServiceException e) {
			// Once "end" has finished the conversation, the next call fails with errno 22 and the
			// reply is emptied.
			assertEquals(22, e.getErrno());
		}
		assertNull(conv.getStringDef("STRING", null));

		JoltRemoteService delay = new JoltRemoteService("DELAY", session);
		assertEquals("0", call(delay, "0", null));
		try {
			call(delay, "2500", null);
			fail();
		} catch (ServiceException e) {
		}
		// The timed-out call also leaves no reply parameter.
		assertNull(delay.getStringDef("STRING", null));
	}

	@Test
	public void definitionWithoutParams() {
		// A definition built only from a name and a type has no parameters or keys.
		JoltDefinition def = new JoltDefinition("TOUPPER", "STRING");
		assertFalse(def.getParams().hasMoreElements());
		assertFalse(def.getKeys().hasMoreElements());
		assertNull(def.getParam("STRING"));
	}
}
