/*
 * Checks calls that come into the local domain's services from Tuxedo. The setup registers
 * ReverseEjb under the export "reverse" through standin.EjbContainer as the JNDI factory, boots
 * the connector from TuxFixture's properties, and starts a LocalListener on a free port. Calls
 * arrive by two paths: forward() asks TUXDOM's FORWARD service with "SERVICE:data" over the domain
 * connection, and TuxedoGateway.call and xa send frames straight to the listener port with a
 * sequence number and an optional xid.
 */
package tmax.jtc;

import static org.junit.Assert.assertEquals;

import java.net.ServerSocket;

import org.junit.BeforeClass;
import org.junit.Test;

import example.jtc.ReverseBean;
import standin.TuxedoGateway;
import standin.TuxedoGateway.Frame;
import tmax.common.BufferAccess;
import tmax.jtc.io.TuxBuffer;
import tmax.jtc.io.TuxStringBuffer;
import tmax.jtc.local.LocalListener;
import tmax.webt.util.WebtProperties;

/** the Tuxedo domain calls bean and EJB services of the local domain, over the domain connection and through LocalListener */
public class TuxInboundTest {

	static int port;

	@BeforeClass
	public static void boot() throws Exception {
		// These properties must be set before initProperties, so the EJBREVERSE lookup finds
		// ReverseEjb.
		System.setProperty("java.naming.factory.initial", "standin.EjbContainer");
		System.setProperty("standin.ejb.reverse", ReverseEjb.class.getName());
		System.setProperty("webt.properties", TuxFixture.properties());
		WebtProperties.initProperties();
		TuxedoLocalDomain local = TuxedoManager.getManager().getLocalDomain();
		// Opening and closing a ServerSocket picks a free port for the listener.
		ServerSocket free = new ServerSocket(0);
		port = free.getLocalPort();
		free.close();
		LocalListener listener = new LocalListener(local.getDomainName(), port, local.getServices());
		listener.setupWorkManager(1, 4, 60000L, 1, 4);
		listener.startListener();
	}

	static String forward(String data) {
		TuxService service = new TuxService("TUXDOM", "FORWARD");
		TuxBuffer request = service.createStringBuffer();
		request.setString(data);
		return service.tpcall(request).getString();
	}

	@Test
	public void beanService() throws Exception {
		assertEquals("olleh", forward("REVERSE:hello"));

		Frame reply = TuxedoGateway.call(port, 77, "REVERSE", "ping", null);
		// A successful call answers with opcode 2 and echoes the request's sequence number.
		assertEquals(2, reply.opcode);
		assertEquals(77, reply.seqno);
		assertEquals("gnip", reply.string());

		reply = TuxedoGateway.call(port, 78, "NOSUCH", "ping", null);
		// An unknown service answers with opcode 3 and diag 6.
		assertEquals(3, reply.opcode);
		assertEquals(6, reply.diag); // TPENOENT

		int[] xid = { 1, 2, 3 };
		assertEquals(2, TuxedoGateway.call(port, 79, "REVERSE", "in a branch", xid).opcode);
		// The call ran inside branch {1, 2, 3}; xa operation 12 on that branch is then answered
		// with 10.
		assertEquals(10, TuxedoGateway.xa(port, 12, xid).opcode); // rolled back

		int[] failed = { 1, 2, 4 };
		assertEquals(3, TuxedoGateway.call(port, 81, "TPFAIL", "in a branch", failed).opcode);
		// The TPFAIL call in branch {1, 2, 4} fails with opcode 3, after which xa operation 7
		// reports the branch as ended.
		assertEquals(8, TuxedoGateway.xa(port, 7, failed).opcode); // the branch was ended
		assertEquals(10, TuxedoGateway.xa(port, 12, failed).opcode);
	}

	@Test
	public void serviceThreadsEndWithTheirConnection() throws Exception {
		assertEquals("gnip", TuxedoGateway.call(port, 82, "REVERSE", "ping", null).string());
		// Polls for up to 50 × 100 ms = 5 s for the JTCDOM_JTC_LOCAL_C threads to exit once the
		// call's connection closes.
		for (int i = 0; i < 50 && serviceThreads() > 0; i++)
			Thread.sleep(100);
		assertEquals(0, serviceThreads());
	}

	static int serviceThreads() {
		int n = 0;
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.isAlive() && t.getName().startsWith("JTCDOM_JTC_LOCAL_C"))
				n++;
		return n;
	}

	@Test
	public void errorCodesOverTheDomainConnection() {
		assertEquals(11, diag("TPFAIL:")); // TPESVCFAIL
		// TPFAIL with an empty request and with a reply buffer both give 11.
		assertEquals(11, diag("TPFAIL:with a reply buffer"));
		assertEquals(6, diag("NOSUCH:x")); // TPENOENT
	}

	static int diag(String data) {
		try {
			forward(data);
			// -1 marks a call that unexpectedly succeeded.
			return -1;
		} catch (TuxServiceException e) {
			return e.getTPError();
		}
	}

	@Test
	public void ejbService() throws Exception {
		assertEquals("ejb:olleh", forward("EJBREVERSE:hello"));

		Frame reply = TuxedoGateway.call(port, 80, "EJBREVERSE", "ping", null);
		assertEquals(2, reply.opcode);
		assertEquals(80, reply.seqno);
		assertEquals("ejb:gnip", reply.string());
	}

	/** a bean service ending in TPFAIL, with the request as reply buffer unless it is empty */
	public static class FailBean extends ReverseBean {
		public BufferAccess service(BufferAccess input) {
			TuxBuffer request = (TuxBuffer) input;
			// An empty request fails with a null reply buffer; otherwise the request itself
			// becomes the reply buffer.
			throw new TuxServiceFailException("TPFAIL", "".equals(request.getString()) ? null : request);
		}
	}

	/** the remote interface of the EJB behind export "reverse" */
	public interface Reverse {
		TuxBuffer reverse(TuxBuffer request);
	}

	public static class ReverseEjb implements Reverse {
		public TuxBuffer reverse(TuxBuffer request) {
			TuxBuffer reply = new TuxStringBuffer("ISO-8859-1");
			reply.setString("ejb:" + new StringBuilder(request.getString()).reverse());
			return reply;
		}
	}
}
