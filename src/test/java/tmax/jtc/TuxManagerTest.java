/*
 * Boots the connector from TuxFixture and checks the manager's admin queries: the domain names and
 * the info text for a remote and a local domain. It then ends two TUXDOM branches by operator
 * command, one by rollback and one by prepare and commit, each opened by a call inside a JTA
 * transaction. Finally it checks that the gateway recorded one ROLLEDBACK and one COMMITTED
 * branch.
 */
package tmax.jtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import jeus.transaction.TransactionManagerImpl;
import tmax.jtc.jeus.TuxXAResource;
import tmax.webt.jeus.TuxedoXid;
import tmax.webt.util.WebtProperties;

/** the admin queries on a running connector, and an operator ending a branch in either direction */
public class TuxManagerTest {

	@Test
	public void adminQueries() throws Exception {
		System.setProperty("webt.properties", TuxFixture.properties());
		WebtProperties.initProperties();
		TuxedoManager manager = TuxedoManager.getManager();
		assertEquals("[JTCDOM, DOWNDOM, MAINDOM, TUXDOM]", Arrays.asList(manager.getDomainNames()).toString());
		assertTrue(manager.getDomainInfo("TUXDOM").contains("Tuxedo Domain [TUXDOM]"));
		assertTrue(manager.getDomainInfo("JTCDOM").contains("Tuxedo Domain [JTCDOM]"));

		javax.transaction.TransactionManager tm = TransactionManagerImpl.txManager;
		tm.begin();
		TuxXATest.call("rolled back by the operator");
		// The call just made under tm.begin() is TUXDOM's only active transaction.
		TuxedoXid xid = manager.getActiveTransactions("TUXDOM")[0];
		assertEquals(TuxedoManager.SUCCESS, manager.rollbackTransaction("TUXDOM", xid));
		tm.rollback();

		tm.begin();
		TuxXATest.call("committed by the operator");
		xid = manager.getActiveTransactions("TUXDOM")[0];
		// The branch is prepared before the operator commits it.
		new TuxXAResource(manager.getDomain("TUXDOM")).prepare(xid);
		assertEquals(TuxedoManager.SUCCESS, manager.commitTransaction("TUXDOM", xid));
		// A second commit finds the branch already gone and returns NOT_ACTIVE.
		assertEquals(TuxedoManager.NOT_ACTIVE, manager.commitTransaction("TUXDOM", xid));
		assertEquals(0, manager.getActiveTransactions("TUXDOM").length);
		// The JTA rollback comes after the operator's decisions, so the gateway's record still
		// shows the operator's outcomes.
		tm.rollback();
		assertEquals("[ROLLEDBACK, COMMITTED]", TuxFixture.gateway.branches().values().toString());
	}
}
