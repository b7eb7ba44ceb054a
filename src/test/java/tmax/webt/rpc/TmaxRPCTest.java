package tmax.webt.rpc;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;
import java.util.Properties;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.TmaxServer;
import tmax.webt.WebtException;

/** TmaxRPC calls through a generated-style stub to the stand-in's RPCCALC server. */
public class TmaxRPCTest {

	static TmaxServer tmax;

	/** The caller's part, as a stub generated for the RPCCALC server reads. */
	public static class CalcStub extends TmaxRPCStub {
		public CalcStub() {
			tmaxrpcServiceName = "RPCCALC";
		}

		/**
		 * The test expects scale(3, 2.5) to give 7.5 and scale(-2, 2.5) to give -5.0, the product
		 * of the two arguments.
		 */
		public double scale(int n, double x) throws WebtException {
			TmaxRPCService svc = new TmaxRPCService(this, 1, "scale", TMAXRPC_RV_DOUBLE);
			svc.putPrimitive(TMAXRPC_INT_BASE + 0, n);
			svc.putPrimitive(TMAXRPC_DOUBLE_BASE + 1, x);
			svc.invoke();
			return svc.doubleReturnValue();
		}

		/**
		 * Sends s and c, then fills up and rest from the reply as output arguments at positions 2
		 * and 3. For "webt:ok!" and ':' the test expects 'o' returned, up[0] set to 'O' and rest
		 * holding the 2 bytes "k!".
		 */
		public byte after(String s, byte c, byte[] up, Vector rest, int n) throws WebtException {
			TmaxRPCService svc = new TmaxRPCService(this, 2, "after", TMAXRPC_RV_CHAR);
			svc.putString(TMAXRPC_STRING_BASE + 0, s);
			svc.putPrimitive(TMAXRPC_CHAR_BASE + 1, c);
			svc.invoke();
			svc.getPrimitive(TMAXRPC_CHAR_BASE + 2, up);
			svc.getConstrainedArray1(TMAXRPC_CHAR_BASE + 3, rest, n);
			return svc.byteReturnValue();
		}
	}

	@BeforeClass
	public static void startTmax() throws Exception {
		tmax = new TmaxServer(new Properties()).start();
		File props = File.createTempFile("webt", ".properties");
		props.deleteOnExit();
		FileWriter out = new FileWriter(props);
		out.write("enableConnectionPool=true\nconnectionPool.groups=rpc\n"
				+ "connectionPool.rpc.hostAddr=127.0.0.1\nconnectionPool.rpc.hostPort=" + tmax.getPort() + "\n");
		out.close();
		// The pool group exists only in this file, so the property must point at it before the
		// group is used.
		System.setProperty("webt.properties", props.getPath());
	}

	@AfterClass
	public static void stopTmax() throws Exception {
		tmax.close();
	}

	@Test
	public void stubCallsByServerAndByPoolGroup() {
		CalcStub stub = new CalcStub();
		stub.tmaxrpcSetServer("127.0.0.1", tmax.getPort());
		assertEquals(7.5, stub.scale(3, 2.5), 0.0);
		byte[] up = new byte[1];
		Vector rest = new Vector();
		assertEquals('o', stub.after("webt:ok!", (byte) ':', up, rest, 2));
		assertEquals('O', up[0]);
		assertArrayEquals("k!".getBytes(), (byte[]) rest.get(0));

		// The connection group is set statically on TmaxRPCStub, so it is cleared in finally to
		// keep it from reaching other stubs and tests.
		TmaxRPCStub.tmaxrpcSetConnectionGroup("rpc");
		try {
			assertEquals(-5.0, new CalcStub().scale(-2, 2.5), 0.0);
		} finally {
			TmaxRPCStub.tmaxrpcSetConnectionGroup(null);
		}
	}

	@Test
	public void unknownFunctionFails() {
		CalcStub stub = new CalcStub();
		stub.tmaxrpcSetServer("127.0.0.1", tmax.getPort());
		// Function 3, "cube", is not among the stub's functions; invoke must throw, and the int
		// return value then reads 11.
		TmaxRPCService svc = new TmaxRPCService(stub, 3, "cube", TmaxRPC.TMAXRPC_RV_DOUBLE);
		svc.putPrimitive(TmaxRPC.TMAXRPC_INT_BASE + 0, 3);
		try {
			svc.invoke();
			fail();
		} catch (WebtException e) {
			assertEquals(11, svc.intReturnValue());
		}
	}
}
