package tmax.webt.jeus;

import static org.junit.Assert.*;

import java.io.File;
import java.util.Properties;

import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import org.junit.Test;

import standin.TmaxServer;
import tmax.webt.WebtBuffer;
import tmax.webt.util.WebtConnectionID;

/** Across a restart: the Xid mapping file lets recover() give back a branch prepared before the stop. */
public class XARecoveryTest {

	static final String DIR = "target/xa-recovery";
	static final Xid XID = new WebtXidImpl("gtrid-1".getBytes(), "bqual-1".getBytes());

	static WebtXAConnection connect(int port) {
		WebtXADataSource ds = new WebtXADataSource("xa", "127.0.0.1", port, null, 0);
		ds.setSupportXA(true);
		return ds.createXAConnection(new WebtConnectionID());
	}

	static String call(WebtXAConnection xacon, String svc, String text) {
		WebtBuffer buf = WebtBuffer.createStringBuffer();
		buf.setString(text);
		return new WebtConnectionWrapper(xacon).tpcall(buf, svc, 0).getString();
	}

	/** The process before the restart: prepares a branch that made a write, and stops before commit. */
	public static void main(String[] args) throws Exception {
		WebtXAConnection xacon = connect(Integer.parseInt(args[0]));
		XAResource xares = xacon.getXAResource();
		xares.start(XID, XAResource.TMNOFLAGS);
		call(xacon, "PUT", "in doubt");
		xares.end(XID, XAResource.TMSUCCESS);
		// The exit status carries prepare's vote to the parent, which expects XA_OK; no commit
		// follows, so the branch stays in doubt.
		System.exit(xares.prepare(XID));
	}

	@Test
	public void recoverAfterRestartGivesBackThePreparedXid() throws Exception {
		TmaxServer tmax = new TmaxServer(new Properties()).start();
		// Removes a mapping file left by an earlier run, so the existence check below shows that
		// this child wrote it.
		new File(DIR, "xa.lfs").delete();
		Process first = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), "-Dtmax.webt.mapper.dir=" + DIR, "-Dtmax.webt.mapper.file=xa",
				XARecoveryTest.class.getName(), String.valueOf(tmax.getPort())).inheritIO().start();
		assertEquals(XAResource.XA_OK, first.waitFor());
		assertTrue(new File(DIR, "xa.lfs").exists());

		// this JVM is the restarted one: XidMapper reads the file
		System.setProperty("tmax.webt.mapper.dir", DIR);
		System.setProperty("tmax.webt.mapper.file", "xa");
		WebtXAConnection xacon = connect(tmax.getPort());
		XAResource xares = xacon.getXAResource();
		Xid[] xids = xares.recover(XAResource.TMSTARTRSCAN);
		assertEquals(1, xids.length);
		assertArrayEquals(XID.getGlobalTransactionId(), xids[0].getGlobalTransactionId());
		assertArrayEquals(XID.getBranchQualifier(), xids[0].getBranchQualifier());
		xares.commit(xids[0], false);
		assertEquals("in doubt", call(xacon, "GET", ""));
		assertEquals(0, xares.recover(XAResource.TMSTARTRSCAN).length);
		xacon.destroy();
		tmax.close();
	}
}
