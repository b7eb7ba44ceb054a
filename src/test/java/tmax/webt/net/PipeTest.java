package tmax.webt.net;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.file.Files;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import standin.TmaxServer;
import tmax.webt.WebtBuffer;
import tmax.webt.WebtConnection;
import tmax.webt.WebtServiceException;

/**
 * With pipe=true a WebtConnection to the local host goes over the pipe $TMAXDIR/path/cllrcad (native libwebt
 * stand-in, Tmax stand-in on that path). TMAXDIR is read once per JVM from the environment, so each case runs in a
 * child JVM.
 */
public class PipeTest {

	/** The child: calls over a WebtConnection to 127.0.0.1:args[0] and prints the replies, or the pipe's error. */
	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(args[0]);
		try {
			if (args.length > 1) {
				// a pipe named by a path and a port: $TMAXDIR<path><port>
				new PipeSocket(args[1], port).close();
				// With port 7 the calls pass 7, then 5 and 2. Only clhd7 is bound by the test, so
				// both must open that same pipe, or an IOException prints an error line.
				new PipeSocket(args[1], port - 2, 2).close();
				System.out.println("reply: opened " + args[1] + port);
				return;
			}
			// The socket is opened once first, so a pipe failure prints as an error line before
			// any call is made.
			TmaxSocket.getWebtSocket("127.0.0.1", port).close();
		} catch (IOException e) {
			System.out.println("error: " + e.getMessage());
			return;
		}
		WebtConnection con = new WebtConnection("127.0.0.1", port);
		System.out.println("reply: " + con.tpcall(string("over the pipe"), "TOUPPER", 0).getString());
		// the read timeout of the pipe ends a call that outlasts it; the late reply is skipped by the next call
		con.setTPtimeout(1);
		try {
			con.tpcall(string("1500"), "DELAY", 0);
		} catch (WebtServiceException e) {
			System.out.println("DELAY: " + e.getTPError());
		}
		// This must return its own reply, AFTER, not the late one from DELAY.
		System.out.println("reply: " + con.tpcall(string("after"), "TOUPPER", 0).getString());
		con.close();
	}

	static WebtBuffer string(String text) {
		WebtBuffer buf = WebtBuffer.createStringBuffer();
		buf.setString(text);
		return buf;
	}

	/** the child's own lines (the client's log goes to the same output) */
	static String child(File tmaxdir, int port, String... path) throws Exception {
		File props = File.createTempFile("webt", ".properties");
		Files.write(props.toPath(), "pipe=true\n".getBytes());
		ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"), "-Djava.library.path=" + System.getProperty("java.library.path"),
				"-Dwebt.properties=" + props.getPath(), PipeTest.class.getName(), String.valueOf(port));
		pb.command().addAll(java.util.Arrays.asList(path));
		// The inherited TMAXDIR is dropped, so withoutTmaxdirThePipeSocketFails sees it unset even
		// when the parent has one.
		pb.environment().remove("TMAXDIR");
		if (tmaxdir != null)
			pb.environment().put("TMAXDIR", tmaxdir.getPath());
		// The client log shares the merged output, so only reply, DELAY and error lines are kept.
		Process p = pb.redirectErrorStream(true).start();
		StringBuffer out = new StringBuffer();
		BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
		for (String line; (line = in.readLine()) != null;)
			if (line.matches("(reply|DELAY|error): .*"))
				out.append(line).append('\n');
		// Reached only after the output hits EOF. A child still running after 30 seconds fails the
		// test.
		assertTrue(p.waitFor(30, TimeUnit.SECONDS));
		return out.toString();
	}

	@Test
	public void callGoesOverThePipe() throws Exception {
		File tmaxdir = Files.createTempDirectory("tmaxdir").toFile();
		Properties settings = new Properties();
		settings.setProperty("pipe", tmaxdir.getPath());
		TmaxServer tmax = new TmaxServer(settings).start();
		// a port nothing listens on: the call can only go over the pipe
		ServerSocket unused = new ServerSocket(0);
		unused.close();
		String out = child(tmaxdir, unused.getLocalPort());
		tmax.close();
		assertEquals("reply: OVER THE PIPE\nDELAY: 13\nreply: AFTER\n", out);
	}

	@Test
	public void pipeNamedByPathAndPortIsUnderTmaxdir() throws Exception {
		File tmaxdir = Files.createTempDirectory("tmaxdir").toFile();
		new File(tmaxdir, "path").mkdir();
		ServerSocketChannel pipe = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
		pipe.bind(UnixDomainSocketAddress.of(new File(tmaxdir, "path/clhd7").getPath()));
		// The path is appended under TMAXDIR with the port: tmaxdir/path/clhd7, the socket bound
		// above.
		String out = child(tmaxdir, 7, "/path/clhd");
		pipe.close();
		assertEquals("reply: opened /path/clhd7\n", out);
	}

	@Test
	public void withoutTmaxdirThePipeSocketFails() throws Exception {
		String out = child(null, 0);
		assertEquals("error: TMAXDIR not set\n", out);
	}
}
