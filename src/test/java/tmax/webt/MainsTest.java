package tmax.webt;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import jeus.util.trace.GID;
import tmax.webt.io.WebtLogger;
import tmax.webt.util.MessageUtil;

/** The utility mains run to their end. */
public class MainsTest {

	@Test
	public void mainsRunToTheirEnd() throws Exception {
		// Each main runs with no arguments, and the test passes if none throws.
		WebtSystem.main(new String[0]);
		MessageUtil.main(new String[0]);
		WebtLogger.main(new String[0]);
		GID.main(new String[0]);
		// GID tracking is off by default (tmax.apm.useGID): there is no current GID
		assertNull(GID.getCurrentGIDString());

		// StorageTest writes ./logs/jms/test.lfs: it runs in its own JVM with a working directory under target/
		File dir = new File("target/storagetest");
		// Deleted first so the exists check below proves this run wrote the file.
		new File(dir, "logs/jms/test.lfs").delete();
		dir.mkdirs();
		File out = new File(dir, "out.txt");
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), "tmax.webt.jeus.StorageTest").directory(dir)
				.redirectErrorStream(true).redirectOutput(out).start();
		assertEquals(0, p.waitFor());
		String log = new String(Files.readAllBytes(out.toPath()));
		// The output is checked as well as the exit code, because an exception that is printed
		// need not change the exit status.
		assertFalse("see " + out, log.contains("Exception"));
		assertTrue(new File(dir, "logs/jms/test.lfs").exists());
	}
}
