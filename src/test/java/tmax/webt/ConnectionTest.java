/*
 * Opens WebT sessions against a TmaxServer that demands a user, a domain and their passwords. It
 * checks login and refusal, fallback to a backup address, retrying the backup within the connect
 * timeout, and every header type. The first-connection check runs in a child JVM. The server is
 * shared by the class and closed after the last test.
 */
package tmax.webt;

import static org.junit.Assert.*;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.TmaxServer;

/** Sessions against the Tmax stand-in. */
public class ConnectionTest {

	static TmaxServer tmax;

	@BeforeClass
	public static void startTmax() throws Exception {
		Properties settings = new Properties();
		settings.setProperty("user", "scott");
		settings.setProperty("userPassword", "tiger");
		settings.setProperty("domain", "dom1");
		settings.setProperty("domainPassword", "dpw");
		tmax = new TmaxServer(settings).start();
	}

	@AfterClass
	public static void stopTmax() throws Exception {
		tmax.close();
	}

	static String toUpper(WebtConnection con, String text) {
		WebtRemoteService svc = new WebtRemoteService("TOUPPER", con);
		WebtBuffer tx = svc.createStringBuffer();
		tx.setString(text);
		return svc.tpcall(tx).getString();
	}

	@Test
	public void openCallAndClose() {
		WebtConnection con = new WebtConnection("127.0.0.1", tmax.getPort(), "scott", "tiger", "dom1", "dpw");
		assertTrue(con.isAlive());
		assertTrue(con.checkConnection(5));
		assertEquals("HELLO", toUpper(con, "hello"));
		con.close();
		assertFalse(con.isAlive());
	}

	@Test
	public void wrongPasswordIsRefused() {
		try {
			new WebtConnection("127.0.0.1", tmax.getPort(), "scott", "lion", "dom1", "dpw");
			fail();
		} catch (WebtIOException e) {
			// Login happens in the constructor, so the refusal surfaces there as a WebtIOException
			// with error 25.
			assertEquals(25, e.getTPError());
		}
	}

	@Test
	public void backupTakesOverWhenMainIsDown() throws Exception {
		// Binding port 0 and closing it gives a port nothing listens on, so only the backup
		// address can answer.
		ServerSocket dead = new ServerSocket(0);
		int deadPort = dead.getLocalPort();
		dead.close();
		WebtConnection con = new WebtConnection("127.0.0.1", deadPort, "127.0.0.1", tmax.getPort(), false, 1);
		// The credentials go in before the explicit connect(), since the server checks them at
		// login.
		con.getConnection().setSecurityInformation(false, "scott", "tiger", "dom1", "dpw");
		con.connect();
		assertEquals("BACKUP", toUpper(con, "backup"));
		assertEquals(tmax.getPort(), con.getConnection().getCurrentPort());
		con.close();
	}

	@Test
	public void connectToBackupRetriesWithinTheConnectTimeout() throws Exception {
		ServerSocket free = new ServerSocket(0);
		int backupPort = free.getLocalPort();
		free.close();
		WebtConnection con = new WebtConnection("127.0.0.1", tmax.getPort(), "127.0.0.1", backupPort, false, 10);
		// the backup comes up after the first attempt, well within the 10 s connect timeout
		final Properties settings = new Properties();
		settings.setProperty("port", String.valueOf(backupPort));
		// The one-element array lets the thread hand back its server; join() in the finally makes
		// that write visible before backup[0] is closed.
		final TmaxServer[] backup = new TmaxServer[1];
		Thread starter = new Thread() {
			public void run() {
				try {
					Thread.sleep(1000);
					backup[0] = new TmaxServer(settings).start();
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		};
		starter.start();
		try {
			// The first attempt finds the freed port closed, so this passes only if
			// connectToBackup retries until the server started 1 s later answers.
			con.getConnection().connectToBackup();
			assertEquals("LATE", toUpper(con, "late"));
			assertEquals(backupPort, con.getConnection().getCurrentPort());
			con.close();
		} finally {
			starter.join();
			backup[0].close();
		}
	}

	/** The child of firstConnectionCheckKeepsTheConnectTimeout, run with monitoring.checkFirstConnection=true. */
	public static void main(String[] args) {
		try {
			// The error code is printed so the parent can find it in the output file.
			new WebtConnection("127.0.0.1", Integer.parseInt(args[0]), 1);
		} catch (WebtIOException e) {
			System.out.println("error: " + e.getTPError());
		}
	}

	@Test
	public void firstConnectionCheckKeepsTheConnectTimeout() throws Exception {
		// a host that does not answer: a listener whose backlog is full lets new connects wait
		ServerSocket busy = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		// With a backlog of 1 the queue fills, and the first connect not done within 500 ms ends
		// the loop through the caught timeout; that socket stays in the list too.
		List queued = new ArrayList();
		try {
			for (int i = 0; i < 10; i++) {
				Socket s = new Socket();
				queued.add(s);
				s.connect(busy.getLocalSocketAddress(), 500);
			}
		} catch (SocketTimeoutException e) {
		}
		File out = File.createTempFile("checkfirst", ".txt");
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), "-Dmonitoring.checkFirstConnection=true",
				ConnectionTest.class.getName(), String.valueOf(busy.getLocalPort())).redirectErrorStream(true)
				.redirectOutput(out).start();
		// 1 s connect timeout: the client gives up after one attempt and the 6 s retry interval
		boolean ended = p.waitFor(30, TimeUnit.SECONDS);
		// The child is killed and the sockets closed before the asserts, so a failed assert leaves
		// nothing open.
		p.destroyForcibly();
		for (int i = 0; i < queued.size(); i++)
			((Socket) queued.get(i)).close();
		busy.close();
		assertTrue("no answer within 30 s", ended);
		assertTrue(new String(Files.readAllBytes(out.toPath())).contains("error: 13"));
	}

	@Test
	public void encryptedSessionAndEveryHeaderType() {
		String[] types = { "default", "extendedV2", "extendedV3", "extendedV4" };
		for (int i = 0; i < types.length; i++) {
			WebtConnection con = new WebtConnection("127.0.0.1", tmax.getPort(), false);
			// i % 2 == 1 sets the first argument for extendedV2 and extendedV4 only, so the flag
			// is tried both ways; the type name is the assert message.
			con.getConnection().setSecurityInformation(i % 2 == 1, "scott", "tiger", "dom1", "dpw");
			con.getConnection().setHeaderType(types[i]);
			con.connect();
			assertEquals(types[i], "SECRET " + i, toUpper(con, "secret " + i));
			con.close();
		}
	}
}
