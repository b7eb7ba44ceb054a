/*
 * Checks the client's logging setup in three ways. A webt.properties named by the system property
 * sends log lines to the configured directory and file at the configured level. A webt.properties
 * inside a jar on a new class path is found and loaded. WebtLogger also gives back loggers set up
 * from a level and writer or from a registered factory. The tests change the webt.properties
 * system property, and the first test relies on the static setup running only when the class is
 * first loaded.
 */
package tmax.webt.util;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.Test;

import jeus.util.logging.Journal;
import tmax.webt.io.WebtLogger;

/** The log.dir, log.file and log.level of webt.properties send the log to that file at that level. */
public class LoggingTest {

	@Test
	public void logGoesToConfiguredFileAtConfiguredLevel() throws Exception {
		File dir = Files.createTempDirectory("webtlog").toFile();
		File props = new File(dir, "webt.properties");
		FileWriter w = new FileWriter(props);
		// fdl.file points at a file that is never created, so the log must record the failed load
		// of the field key table.
		w.write("log.dir=" + new File(dir, "logs").getPath() + "\nlog.file=client.log\nlog.level=info\n"
				+ "fdl.file=" + new File(dir, "missing.fdl").getPath() + "\n");
		w.close();
		System.setProperty("webt.properties", props.getPath());

		// a client program's first WebtConnection reads webt.properties in its static block
		Class.forName("tmax.webt.WebtConnection");
		Journal log = WebtLogger.getLogger("group1");
		log.log("an info line");
		log.debug("a debug line");

		String text = new String(Files.readAllBytes(new File(dir, "logs/client.log").toPath()));
		assertTrue(text, text.contains("log level                 : info"));
		assertTrue(text, text.contains("[WEBT-5106]null [E] fail to load field key table : "));
		assertTrue(text, text.contains("an info line"));
		// At level info, debug lines are left out of the file.
		assertFalse(text, text.contains("a debug line"));
	}

	@Test
	public void webtPropertiesIsReadFromAJarOnTheClasspath() throws Exception {
		File jar = new File(Files.createTempDirectory("webtjar").toFile(), "conf.jar");
		JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
		out.putNextEntry(new JarEntry("webt.properties"));
		out.write("log.level=info\n".getBytes());
		out.close();
		// Cleared so that the only webt.properties to be found is the one in the jar.
		System.clearProperty("webt.properties");

		// the library and the jar on a class path of their own, as a program started with them
		String[] path = System.getProperty("java.class.path").split(File.pathSeparator);
		URL[] urls = new URL[path.length + 1];
		for (int i = 0; i < path.length; i++)
			urls[i] = new File(path[i]).toURI().toURL();
		urls[path.length] = jar.toURI().toURL();
		// With the platform loader as parent, classes already loaded by the test are not reused,
		// so WebtProperties is initialized afresh in this loader.
		ClassLoader loader = new URLClassLoader(urls, ClassLoader.getPlatformClassLoader());
		assertTrue(Class.forName("tmax.webt.util.WebtProperties", true, loader).getField("inited").getBoolean(null));
	}

	@Test
	public void loggerSetupsAndFactoriesGiveTheirLoggers() {
		StringWriter out = new StringWriter();
		WebtLogger.createLogger(2, new PrintWriter(out, true));
		WebtLogger.getDefaultLogger().debug("a zack debug line");
		assertTrue(out.toString(), out.toString().contains("a zack debug line"));

		WebtLogger.addFactory("app", new JournalFactory() {
			public Journal createLogger(String name) {
				return new WebtJournal(name, new PrintWriter(new StringWriter()));
			}
		});
		// The factory is registered under "app", and asking twice for the same name must give back
		// the same logger.
		assertSame(WebtLogger.getLogger("app.part"), WebtLogger.getLogger("app.part"));
	}
}
