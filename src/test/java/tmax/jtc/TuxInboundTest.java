package tmax.jtc;

import static org.junit.Assert.assertEquals;

import java.net.ServerSocket;

import org.junit.BeforeClass;
import org.junit.Test;

import standin.TuxedoGateway;
import standin.TuxedoGateway.Frame;
import tmax.jtc.io.TuxBuffer;
import tmax.jtc.local.LocalListener;
import tmax.webt.util.WebtProperties;

/** C3: the Tuxedo domain calls a bean service of the local domain, over the domain connection and through LocalListener */
public class TuxInboundTest {

	@BeforeClass
	public static void boot() throws Exception {
		System.setProperty("webt.properties", TuxFixture.properties());
		WebtProperties.initProperties();
	}

	@Test
	public void beanServiceOverTheDomainConnection() {
		TuxService service = new TuxService("TUXDOM", "FORWARD");
		TuxBuffer request = service.createStringBuffer();
		request.setString("REVERSE:hello");
		assertEquals("olleh", service.tpcall(request).getString());
	}

	@Test
	public void beanServiceThroughLocalListener() throws Exception {
		TuxedoLocalDomain local = TuxedoManager.getManager().getLocalDomain();
		ServerSocket free = new ServerSocket(0);
		int port = free.getLocalPort();
		free.close();
		LocalListener listener = new LocalListener(local.getDomainName(), port, local.getServices());
		listener.setupWorkManager(1, 4, 60000L, 1, 4);
		listener.startListener();

		Frame reply = TuxedoGateway.call(port, 77, "REVERSE", "ping", null);
		assertEquals(2, reply.opcode);
		assertEquals(77, reply.seqno);
		assertEquals("gnip", reply.string());

		reply = TuxedoGateway.call(port, 78, "NOSUCH", "ping", null);
		assertEquals(3, reply.opcode);
		assertEquals(6, reply.diag); // TPENOENT

		int[] xid = { 1, 2, 3 };
		assertEquals(2, TuxedoGateway.call(port, 79, "REVERSE", "in a branch", xid).opcode);
		assertEquals(10, TuxedoGateway.xa(port, 12, xid).opcode); // rolled back
	}
}
