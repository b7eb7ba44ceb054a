/*
 * Finds each four-digit number in the second argument of every MessageUtil.getText call under
 * src/main/java, then looks up each key and fails, listing the keys whose text starts with
 * MSGTODO. The TreeSet drops duplicate keys and sorts them.
 */
package tmax.webt.util;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/** Every message key the code passes to MessageUtil.getText has a text in WebtMessage_default. */
public class MessageTextTest {

	/**
	 * Group 1 runs to the next comma or semicolon, so a key given as a named constant holds no
	 * digits and is skipped.
	 */
	static final Pattern CALL = Pattern.compile("MessageUtil\\s*\\.\\s*getText\\s*\\(\\s*[^,;]*,\\s*([^,;]*)");
	static final Pattern KEY = Pattern.compile("\\b\\d{4}\\b");

	static void scan(File f, TreeSet keys) throws Exception {
		if (f.isDirectory()) {
			for (File c : f.listFiles())
				scan(c, keys);
		} else if (f.getName().endsWith(".java")) {
			Matcher call = CALL.matcher(new String(Files.readAllBytes(f.toPath()), "UTF-8"));
			while (call.find())
				for (Matcher key = KEY.matcher(call.group(1)); key.find();)
					keys.add(Integer.valueOf(key.group()));
		}
	}

	@Test
	public void everyKeyInTheCodeHasAText() throws Exception {
		TreeSet keys = new TreeSet();
		scan(new File("src/main/java"), keys);
		// Run from another working directory, the relative path finds no files and this check
		// fails.
		assertTrue(keys.size() > 250);
		StringBuffer missing = new StringBuffer();
		for (Object key : keys) {
			String text = MessageUtil.getText("src", ((Integer) key).intValue(), new Object[] { "a", "b", "c", "d" });
			if (text.startsWith("MSGTODO"))
				missing.append(key).append(' ');
		}
		assertEquals("", missing.toString());
	}
}
