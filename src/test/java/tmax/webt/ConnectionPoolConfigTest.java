/*
 * Writes a webt.properties with three faulty pool groups (no host address, a cluster over that
 * group, an unknown pool type), points the webt.properties property at it, and checks that each
 * fault is reported and that no faulty group is created.
 */
package tmax.webt;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Test;

/** Connection pool error paths: a required key missing, a bad cluster member, a bad pool type, an unknown group. */
public class ConnectionPoolConfigTest {

	@Test
	public void badGroupsAreReportedAndNotCreated() throws Exception {
		File dir = Files.createTempDirectory("webtpool").toFile();
		File props = new File(dir, "webt.properties");
		Files.write(props.toPath(), ("log.dir=" + dir.getPath() + "\nlog.file=pool.log\n"
				+ "enableConnectionPool=true\nconnectionPool.groups=nohost, cl, odd\n"
				+ "connectionPool.nohost.hostPort=8888\n"
				+ "connectionPool.cl.type=clustered\nconnectionPool.cl.cluster=nohost\n"
				+ "connectionPool.odd.type=pooled\n").getBytes());
		System.setProperty("webt.properties", props.getPath());
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		PrintStream stderr = System.err;
		// Standard error is swapped for a buffer because the pool type error is expected there and
		// not in pool.log; the finally restores it even if the lookup throws.
		System.setErr(new PrintStream(err, true));
		try {
			assertNull(WebtConnectionPool.getGroup("nohost"));
		} finally {
			System.setErr(stderr);
		}
		String text = new String(Files.readAllBytes(new File(dir, "pool.log").toPath()));
		assertTrue(text.contains("required key 'connectionPool.nohost.hostAddr' is not set"));
		assertTrue(text.contains("invalid cluster target nohost"));
		assertTrue(err.toString().contains("invalid pool type pooled"));

		// nosuch is in no file, so the three faulty groups must fail with the same error 4 as a
		// name never configured.
		String[] unknown = { "nohost", "cl", "odd", "nosuch" };
		for (int i = 0; i < unknown.length; i++) {
			try {
				WebtConnectionPool.getConnection(unknown[i]);
				fail(unknown[i]);
			} catch (WebtServiceException e) {
				assertEquals(4, e.getTPError());
			}
		}
	}
}
