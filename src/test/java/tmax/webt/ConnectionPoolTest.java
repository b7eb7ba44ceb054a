package tmax.webt;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.TmaxServer;

/** Two shared groups and a clustered group over them from webt.properties, and the pool monitor. */
public class ConnectionPoolTest {

	static TmaxServer server;
	static File log;

	@BeforeClass
	public static void writeProperties() throws Exception {
		Properties login = new Properties();
		login.setProperty("user", "webt");
		login.setProperty("userPassword", "secret");
		server = new TmaxServer(login).start();
		File dir = Files.createTempDirectory("webtpool").toFile();
		log = new File(dir, "pool.log");
		// log.level=debug is needed for the [D] WEBT-2111 line asserted below. interval=1 runs the
		// monitor every second.
		StringBuffer p = new StringBuffer("log.dir=" + dir.getPath() + "\nlog.file=pool.log\nlog.level=debug\n"
				+ "monitoring.pool.interval=1\nmonitoring.pool.checkAlive=true\n"
				+ "enableConnectionPool=true\nconnectionPool.groups=g1, g2, cl\n"
				+ "connectionPool.cl.type=clustered\nconnectionPool.cl.cluster=g1, g2\n");
		// the numbers followed by blanks, as an edited file has them
		for (String g : new String[] { "g1", "g2" })
			p.append("connectionPool." + g + ".hostAddr=127.0.0.1\nconnectionPool." + g + ".hostPort=" + server.getPort()
					+ " \nconnectionPool." + g + ".userName=webt\nconnectionPool." + g + ".userPasswd=secret\n"
					+ "connectionPool." + g + ".initCapacity=1\nconnectionPool." + g + ".maxCapacity=1 \n"
					+ "connectionPool." + g + ".connectTimeout=1\n");
		File props = new File(dir, "webt.properties");
		Files.write(props.toPath(), p.toString().getBytes());
		System.setProperty("webt.properties", props.getPath());
	}

	@AfterClass
	public static void stop() throws Exception {
		server.close();
	}

	@Test
	public void groupsHandOutLiveConnectionsAndTakeThemBack() throws Exception {
		// With initCapacity=1 and maxCapacity=1, taking this connection leaves g1 with none
		// available.
		WebtConnection con = WebtConnectionPool.getConnection("g1");
		WebtConnectionGroup g1 = WebtConnectionPool.getGroup("g1");
		assertEquals(0, g1.available());
		WebtRemoteService svc = new WebtRemoteService("TOUPPER", con);
		WebtBuffer tx = svc.createStringBuffer();
		tx.setString("pooled call");
		assertEquals("POOLED CALL", svc.tpcall(tx).getString());

		// maxCapacity=1: g1 has no second connection, and connectTimeout=1 bounds the wait
		try {
			WebtConnectionPool.getConnection("g1");
			fail();
		} catch (WebtServiceException e) {
			// Error 13 here comes from the connectTimeout wait running out, not from a refused
			// connect.
			assertEquals(13, e.getTPError());
		}
		// so the cluster hands out the connection of g2; close() gives it back to g2
		WebtConnection other = WebtConnectionPool.getConnection("cl");
		assertEquals("g2", other.getGroupName());
		other.close();
		assertEquals(1, WebtConnectionPool.getGroup("g2").available());
		// Both groups must have their connection back before the wait, because the monitor pings
		// only the connections in the pool.
		WebtConnectionPool.putConnection(con);
		assertEquals(1, g1.available());

		// the monitor pings the pooled (not the handed out) connections of each group every second
		String text = "";
		// Up to 50 polls of 100 ms, about 5 s, gives the one-second monitor several runs to log a
		// ping for both groups.
		for (int i = 0; i < 50 && !(text.contains("[WEBT-1052][g1.") && text.contains("[WEBT-1052][g2.")); i++) {
			Thread.sleep(100);
			text = new String(Files.readAllBytes(log.toPath()));
		}
		assertTrue(text.contains("[WEBT-2111][g1] [D] checking connections. checkAlive = true, failback = false"));
		assertTrue(text.contains("[WEBT-1052][g1."));
		assertTrue(text.contains("[WEBT-1052][g2."));
	}
}
