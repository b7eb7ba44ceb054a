package tmax.webt;

import java.util.Properties;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;

import standin.TmaxServer;

/** A Tmax stand-in for the test class and a connection to it for each test. */
public abstract class StandInTest {

	static TmaxServer tmax;
	WebtConnection con;

	@BeforeClass
	public static void startTmax() throws Exception {
		tmax = new TmaxServer(new Properties()).start();
	}

	@AfterClass
	public static void stopTmax() throws Exception {
		tmax.close();
	}

	@Before
	public void connect() {
		con = new WebtConnection("127.0.0.1", tmax.getPort());
	}

	@After
	public void close() {
		con.close();
	}

	/**
	 * Wraps text in a new string buffer, the input form the tests pass to tpcall.
	 */
	static WebtBuffer string(String text) {
		WebtBuffer buf = WebtBuffer.createStringBuffer();
		buf.setString(text);
		return buf;
	}
}
