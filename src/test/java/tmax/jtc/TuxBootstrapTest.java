package tmax.jtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import tmax.jtc.external.TuxBootstrapper;

/** webt.properties with tux.* keys boots the local domain, its services and table, and the remote domains */
public class TuxBootstrapTest {

	@Test
	public void bootsFromWebtProperties() throws Exception {
		// init takes the path of the properties file and configures the process-wide
		// TuxedoManager.
		new TuxBootstrapper().init(TuxFixture.properties());

		TuxedoManager manager = TuxedoManager.getManager();
		assertEquals("JTCDOM", manager.getLocalDomainName());
		assertTrue(manager.getLocalDomain().getFMLTable() instanceof Fml32Table);
		assertNotNull(manager.getLocalDomain().getService("REVERSE"));
		TuxedoRemoteDomain remote = manager.getDomain("TUXDOM");
		// Gives the TUXDOM connection time to get its TPSTART answered before the status is read.
		remote.checkConnection(5000);
		assertEquals(3, remote.getStatus()); // TPSTART answered: CONNECTED
	}
}
