package tmax.webt.te;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.TmaxServer;
import tmax.webt.WebtConnection;

/** TE dialogues with the stand-in's TE product. */
public class TEServiceTest {

	static TmaxServer tmax;
	/** the product and function names blank-padded, as TE callers give them */
	static final TEServiceName UPPER = new TEServiceName("TEPROD                          ", "UPPER   ", 7, null);
	static final TEServiceName CONV = new TEServiceName("TEPROD                          ", "CONV    ", 7, null);

	@BeforeClass
	public static void startTmax() throws Exception {
		Properties settings = new Properties();
		settings.setProperty("teSignOn", "scott/tiger");
		tmax = new TmaxServer(settings).start();
	}

	@AfterClass
	public static void stopTmax() throws Exception {
		tmax.close();
	}

	/**
	 * Blocks until a reply for info's dialogue arrives and returns its text; max caps the message
	 * length, and attach, when given, receives the attachment's details.
	 */
	static String receive(TEService te, TEDialogueInformation info, long max, TEAttachInformation attach) {
		TEReturnMessage msg = new TEReturnMessage(max);
		te.receive(info, TEService.TP_BLOCK, null, null, null, msg, attach);
		return new String(msg.getMessage(), 0, (int) msg.getLength());
	}

	@Test
	public void signOnConversationAttachmentSignOff() throws Exception {
		TEService te = new TEService(new WebtConnection("127.0.0.1", tmax.getPort()));
		te.init(null, null, 0);
		TEDialogueInformation info = new TEDialogueInformation(1, 0, null, 0, 0);
		assertEquals(0, te.signOn(info, null, 0, UPPER, null, 11, "scott/tiger"));
		assertEquals("SCOTT/TIGER", receive(te, info, 64, null));
		// The first reply after sign-on carries TP_SIGNON_EVENT; the flags are then cleared so
		// later checks see only what each receive sets.
		assertEquals(TEService.TP_SIGNON_EVENT, info.getFlags());
		info.setFlags(0);

		te.send(info, CONV, null, 5, "hello", null);
		assertEquals("HELLO", receive(te, info, 64, null));
		// CONV replies with TP_APPL_CONTEXT set; a send with an empty TEServiceName goes on in the
		// same dialogue, and after "end" the reply carries no flags.
		assertEquals(TEService.TP_APPL_CONTEXT, info.getFlags());
		te.send(info, new TEServiceName(), null, 3, "end", null);
		assertEquals("END", receive(te, info, 64, null));
		assertEquals(0, info.getFlags());

		File in = File.createTempFile("tein", ".txt"), out = File.createTempFile("teout", ".txt");
		in.deleteOnExit();
		out.deleteOnExit();
		Files.write(in.toPath(), "attached text".getBytes());
		// The attachment is read from in's path. On receive, got names out's path as the target,
		// and processAttachment with TP_ATTACH_TRANSFER writes the upper-cased attachment there.
		te.send(info, UPPER, null, 4, "file", new TEAttachInformation(null, 0, 0, 0, in.getPath()));
		TEAttachInformation got = new TEAttachInformation(null, 0, 0, 0, out.getPath());
		assertEquals("FILE", receive(te, info, 64, got));
		assertEquals(0, te.processAttachment(info, TEService.TP_ATTACH_TRANSFER, got));
		// Once the transfer is done, the next receive returns TP_ATTACH_RECEIVED.
		assertEquals(TEException.TP_ATTACH_RECEIVED, te.receive(info, 0, null, null, null, new TEReturnMessage(64), got));
		assertEquals("ATTACHED TEXT", new String(Files.readAllBytes(out.toPath())));

		assertEquals(0, te.signOff(info));
		te.terminate();
	}

	@Test
	public void terminateWithoutInitClosesTheConnection() {
		WebtConnection con = new WebtConnection("127.0.0.1", tmax.getPort());
		// terminate without init must still close the connection it was given.
		new TEService(con).terminate();
		assertFalse(con.isAlive());
	}

	@Test(timeout = 10000)
	public void replyReadForAnotherDialogueWaitsForIt() throws Exception {
		TEService te = new TEService(new WebtConnection("127.0.0.1", tmax.getPort()));
		te.init(null, null, 0);
		TEDialogueInformation one = new TEDialogueInformation(1, 0, null, 0, 0);
		TEDialogueInformation two = new TEDialogueInformation(2, 0, null, 0, 0);
		te.signOn(one, null, 0, UPPER, null, 11, "scott/tiger");
		te.signOn(two, null, 0, UPPER, null, 11, "scott/tiger");
		// two's receive reads one's reply first and keeps it for one
		assertEquals("SCOTT/TIGER", receive(te, two, 64, null));
		assertEquals("SCOTT/TIGER", receive(te, one, 64, null));
		te.terminate();
	}

	@Test(timeout = 10000)
	public void readerModeTruncationAndRefusedSignOn() throws Exception {
		WebtConnection con = new WebtConnection("127.0.0.1", tmax.getPort());
		con.startReader();
		TEService te = new TEService(con);
		te.init(null, null, 0);
		TEDialogueInformation one = new TEDialogueInformation(1, 0, null, 0, 0);
		TEDialogueInformation two = new TEDialogueInformation(2, 0, null, 0, 0);
		te.signOn(one, null, 0, CONV, null, 11, "scott/tiger");
		Thread.sleep(200); // its reply waits in the TE queue
		te.signOn(two, null, 0, UPPER, null, 11, "scott/tiger");
		// a receive waits for its own dialogue's reply and takes it once
		assertEquals("SCOTT/TIGER", receive(te, two, 64, null));
		assertEquals("SCOTT/TIGER", receive(te, one, 64, null));
		one.setFlags(0);
		two.setFlags(0);
		te.send(one, new TEServiceName(), null, 4, "more", null);
		te.send(two, UPPER, null, 5, "other", null);
		// a message longer than the caller's length: refused, or truncated with TP_TRUNCATE
		try {
			// Without TP_TRUNCATE, a 2-byte limit on the 5-byte "OTHER" throws TP_BUFFSIZE; with
			// the flag set, "END" comes back cut to "EN" and the flags become TP_MSGTRUNC.
			receive(te, two, 2, null);
			fail();
		} catch (TEException e) {
			assertEquals(TEException.TP_BUFFSIZE, e.getErrorNumber());
		}
		assertEquals("MORE", receive(te, one, 64, null));
		te.send(one, new TEServiceName(), null, 3, "end", null);
		one.setFlags(TEService.TP_TRUNCATE);
		assertEquals("EN", receive(te, one, 2, null));
		assertEquals(TEService.TP_MSGTRUNC, one.getFlags());

		TEDialogueInformation three = new TEDialogueInformation(3, 0, null, 0, 0);
		// The wrong password is reported only when the reply is received, as a TP_SERVICE error.
		te.signOn(three, null, 0, UPPER, null, 11, "scott/wrong");
		try {
			receive(te, three, 64, null);
			fail();
		} catch (TEException e) {
			assertEquals(TEException.TP_SERVICE, e.getErrorNumber());
		}
		te.terminate();
	}
}
