package tmax.jtc;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Arrays;

import javax.transaction.Transaction;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import org.junit.Test;

import tmax.jtc.io.TuxBuffer;
import tmax.jtc.jeus.TuxXAResource;
import tmax.webt.jeus.TransactionManager;
import tmax.webt.util.WebtProperties;

/** Tuxedo calls inside a JTA transaction; the Xid maps written under tmax.jtc.mapper.dir and restored after a restart */
public class TuxXATest {

	@Test
	public void callsInsideJtaTransactionsAndRecoveryAfterRestart() throws Exception {
		String properties = TuxFixture.properties();
		// A directory per pid keeps the mapper files of separate runs apart.
		String dir = "target/jtc-xids-" + ProcessHandle.current().pid();
		new File(dir).mkdirs();
		// The child JVM gets the same three settings as -D flags. They are set in this JVM later.
		String[] mapper = { "-Dtmax.jtc.mapper.dir=" + dir, "-Dtmax.jtc.mapper.file=xids", "-Dwebt.properties=" + properties };
		// a first connector, its transaction manager class named by property, prepares a branch and stops before the commit
		Process first = new ProcessBuilder(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), mapper[0], mapper[1], mapper[2],
				"-Djeus.transaction.manager.classname=jeus.transaction.TransactionManagerImpl", TuxXATest.class.getName()))
				.inheritIO().start();
		// The child halts with 0 right after prepare, so its branch stays prepared on the gateway.
		assertEquals(0, first.waitFor());
		assertEquals("[PREPARED]", TuxFixture.gateway.branches().values().toString());

		// the restarted connector finds the branch in its maps and completes it
		for (int i = 0; i < mapper.length; i++)
			System.setProperty(mapper[i].substring(2, mapper[i].indexOf('=')), mapper[i].substring(mapper[i].indexOf('=') + 1));
		WebtProperties.initProperties();
		TuxedoManager manager = TuxedoManager.getManager();
		// The branch comes back from the mapper files the child wrote, not from this JVM's own
		// calls.
		assertEquals(1, manager.getActiveTransactions("TUXDOM").length);
		XAResource resource = new TuxXAResource(manager.getDomain("TUXDOM"));
		Xid[] indoubt = resource.recover(XAResource.TMSTARTRSCAN);
		assertEquals(1, indoubt.length);
		// false means a two-phase commit of the prepared branch.
		resource.commit(indoubt[0], false);
		assertEquals(0, manager.getActiveTransactions("TUXDOM").length);

		Transaction tx = TransactionManager.beginTransaction();
		assertEquals("IN TX", call("in tx"));
		tx.commit();
		// The recovered branch commits first, then the new transaction's branch.
		assertEquals("[COMMITTED, COMMITTED]", TuxFixture.gateway.branches().values().toString());
	}

	static String call(String data) {
		TuxService service = new TuxService("TUXDOM", "TOUPPER");
		TuxBuffer request = service.createStringBuffer();
		request.setString(data);
		return service.tpcall(request).getString();
	}

	/** the first connector: one call in a transaction, its branch prepared, then the process stops */
	public static void main(String[] args) throws Exception {
		WebtProperties.initProperties();
		TransactionManager.beginTransaction();
		call("prepared");
		TuxedoManager manager = TuxedoManager.getManager();
		new TuxXAResource(manager.getDomain("TUXDOM")).prepare(manager.getActiveTransactions("TUXDOM")[0]);
		// halt skips shutdown hooks, so nothing after prepare touches the branch or the mapper
		// files.
		Runtime.getRuntime().halt(0);
	}
}
