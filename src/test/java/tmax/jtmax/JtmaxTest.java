package tmax.jtmax;

import static org.junit.Assert.*;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Properties;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;

import jeus.transaction.TMXAResource;

import org.junit.BeforeClass;
import org.junit.Test;

import standin.TmaxServer;
import tmax.jtmax.descriptor.BeansServiceDescriptor;
import tmax.jtmax.descriptor.EJBServiceDescriptor;
import tmax.jtmax.engine.EJBListener;
import tmax.jtmax.engine.JeusServices;
import tmax.jtmax.engine.XATerminator;
import tmax.webt.WebtBuffer;
import tmax.webt.WebtConnection;
import tmax.webt.WebtServiceException;
import tmax.webt.WebtTransaction;
import tmax.webt.jeus.TmaxXid;

/**
 * A WebT client calls the Tmax stand-in, which forwards the services to the JTmax engine
 * (EJBListener) as Tmax does: a bean service, EJB methods and the XA branches of transactions.
 */
public class JtmaxTest {

	/** the EJB_RESULT_* keys of examples/example/jtmax/jtmax.fdl; the client needs no FDL table */
	static final int CHAR = (1 << 26) + 9001, INT = (3 << 26) + 9003, FLOAT = (5 << 26) + 9005,
			DOUBLE = (6 << 26) + 9006, STRING = (7 << 26) + 9007;

	static WebtConnection con;

	public interface Mixed {
		String repeat(char c, int n);

		float ratio(float a, float b);

		double mean(double a, double b);
	}

	public static class MixedBean implements Mixed {
		public String repeat(char c, int n) {
			return String.valueOf(c).repeat(n);
		}

		public float ratio(float a, float b) {
			return a / b;
		}

		public double mean(double a, double b) {
			return (a + b) / 2;
		}
	}

	@BeforeClass
	public static void start() throws Exception {
		// These properties must be set before the listener starts and before any field argument is
		// decoded.
		System.setProperty("java.naming.factory.initial", "standin.EjbContainer");
		System.setProperty("standin.ejb.calc", "example.jtmax.CalcBean");
		System.setProperty("standin.ejb.mixed", MixedBean.class.getName());
		System.setProperty("tmax.webt.fdlfile", new File("examples/example/jtmax/jtmax.fdl").getAbsolutePath());
		JeusServices services = new JeusServices();
		services.addService(new BeansServiceDescriptor("jtmax", "UPPER", "example.jtmax.UpperBean"));
		services.addService(ejb("ADD", "calc", "add", "int,int"));
		services.addService(ejb("REPEAT", "mixed", "repeat", "char,int"));
		services.addService(ejb("RATIO", "mixed", "ratio", "float,float"));
		services.addService(ejb("MEAN", "mixed", "mean", "double,double"));
		int port;
		// A loopback port is taken, then released for EJBListener to bind.
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = s.getLocalPort();
		}
		EJBListener listener = new EJBListener("jtmax", port, services);
		listener.setupWorkManager(2, 10, 60000L);
		listener.startListener();

		Properties settings = new Properties();
		String[] forwarded = { "UPPER", "ADD", "REPEAT", "RATIO", "MEAN", "NOSUCH" };
		// NOSUCH is routed to the engine too, so its TPENOENT comes from the engine.
		for (int i = 0; i < forwarded.length; i++)
			settings.setProperty("jtmax." + forwarded[i], "127.0.0.1:" + port);
		con = new WebtConnection("127.0.0.1", new TmaxServer(settings).start().getPort());
	}

	static EJBServiceDescriptor ejb(String svc, String export, String method, String args) throws Exception {
		EJBServiceDescriptor d = new EJBServiceDescriptor("jtmax", svc);
		d.setEJBExportName(export);
		d.setMethodName(method);
		d.setInputArgs(args);
		return d;
	}

	static String upper(String s) {
		WebtBuffer b = WebtBuffer.createStringBuffer();
		b.setString(s);
		return con.tpcall(b, "UPPER", 0).getString();
	}

	static WebtBuffer fields(int key, Object a, Object b) {
		WebtBuffer buf = WebtBuffer.createFieldBuffer();
		buf.createField(key).add(a);
		// An Integer second value always goes into INT: REPEAT gets CHAR then INT for "char,int",
		// and ADD gets INT, INT.
		buf.createField(b instanceof Integer ? INT : key).add(b);
		return buf;
	}

	static int tperrno(WebtBuffer b, String svc) {
		try {
			con.tpcall(b, svc, 0);
			// 0 means the call succeeded.
			return 0;
		} catch (WebtServiceException e) {
			return e.getTPError();
		}
	}

	/** the bean service runs on the request and its reply comes back */
	@Test
	public void beanService() {
		assertEquals("HELLO", upper("hello"));
	}

	/**
	 * the field values map onto add(int,int) in order and the result comes back in
	 * EJB_RESULT_INT; the FDL file of tmax.webt.fdlfile is loaded before the arguments need it.
	 */
	@Test
	public void ejbService() {
		// 2 + 3 = 5, read from the INT field of the reply.
		assertEquals(5, con.tpcall(fields(INT, 2, 3), "ADD", 0).getField(INT).get().intValue());
	}

	/** a char argument, and float and double results, keep their type and value */
	@Test
	public void ejbArgumentAndResultTypes() {
		// 'x' repeated 3 times comes back as "xxx" in the STRING field.
		assertEquals("xxx", con.tpcall(fields(CHAR, (byte) 'x', 3), "REPEAT", 0).getField(STRING).get().stringValue());
		// 1 / 4 = 0.25 and (1 + 2) / 2 = 1.5 are exact in binary, so the delta is 0.
		assertEquals(0.25f, con.tpcall(fields(FLOAT, 1f, 4f), "RATIO", 0).getField(FLOAT).get().floatValue(), 0f);
		assertEquals(1.5, con.tpcall(fields(DOUBLE, 1.0, 2.0), "MEAN", 0).getField(DOUBLE).get().doubleValue(), 0);
	}

	/**
	 * calls inside a local transaction run in XA branches of the engine's TM; commit prepares
	 * and commits two branches, or commits one in one phase; rollback rolls back. A bean's reply
	 * inside a transaction is a success; a call to an unknown service leaves no branch open.
	 */
	@Test
	public void transactions() throws Exception {
		WebtTransaction tx = new WebtTransaction(con);
		tx.begin();
		assertEquals("A", upper("a"));
		con.tpcall(fields(INT, 1, 1), "ADD", 0);
		// UPPER and ADD opened two branches, so this commit prepares and then commits both.
		assertEquals(0, tx.commit());
		// No branch is left in doubt in the engine's TM after a successful commit.
		assertEquals(0, TMXAResource.getTMXAResource().recover(XAResource.TMSTARTRSCAN).length);
		tx.begin();
		upper("b");
		// Only one branch here, so it commits in one phase.
		assertEquals(0, tx.commit());
		tx.begin();
		upper("c");
		assertEquals(0, tx.rollback());
		WebtBuffer b = WebtBuffer.createStringBuffer();
		b.setString("x");
		tx.begin();
		// The failed call opens no branch, so the commit that follows still returns 0.
		assertEquals(6, tperrno(b, "NOSUCH"));
		assertEquals(0, tx.commit());
	}

	/** a commit or rollback that the TM refuses is reported with the TM's XA error */
	@Test
	public void xaTerminatorFailures() {
		XATerminator terminator = new XATerminator("jtmax");
		// This xid was never started, so the TM answers XAER_NOTA to both commit and rollback.
		TmaxXid unknown = new TmaxXid(9, 9, 9);
		assertEquals(XAException.XAER_NOTA, terminator.xaCommit(unknown, true));
		assertEquals(XAException.XAER_NOTA, terminator.xaRollback(unknown));
	}

	/**
	 * Errors come back from the engine: an unknown service gives TPENOENT; a bean's WebtException
	 * gives its tperrno, also for a NULL buffer; the connection to the engine stays usable.
	 */
	@Test
	public void errors() {
		WebtBuffer b = WebtBuffer.createStringBuffer();
		b.setString("x");
		assertEquals(6, tperrno(b, "NOSUCH"));
		b = WebtBuffer.createCarrayBuffer();
		b.setBytes("x".getBytes());
		// UPPER rejects a CARRAY buffer by throwing a WebtException whose tperrno is 17.
		assertEquals(17, tperrno(b, "UPPER"));
		b = WebtBuffer.createCarrayBuffer();
		b.getHeader().setBufferType(0); // a NULL buffer, as tpcall with no buffer sends it
		assertEquals(17, tperrno(b, "UPPER"));
		// After all these errors the same connection still serves a normal call.
		assertEquals("OK", upper("ok"));
	}
}
