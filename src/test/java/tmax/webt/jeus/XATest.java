package tmax.webt.jeus;

import static org.junit.Assert.*;

import java.io.File;
import java.util.Properties;

import javax.naming.Reference;
import javax.transaction.RollbackException;
import javax.transaction.TransactionManager;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.TmaxServer;
import tmax.webt.WebtBuffer;
import tmax.webt.WebtConnection;
import tmax.webt.WebtServiceFailException;
import tmax.webt.util.WebtConnectionID;

/** WebtXAResource driven by a JTA transaction manager (narayana), and the data source Reference. */
public class XATest {

	static TransactionManager tm;
	TmaxServer tmax;
	WebtXADataSource ds;
	WebtXAConnection xacon;
	XAResource xares;
	WebtConnection con;

	@BeforeClass
	public static void setUp() {
		System.setProperty("ObjectStoreEnvironmentBean.objectStoreDir", "target/xa-objectstore");
		System.setProperty("com.arjuna.ats.arjuna.objectstore.objectStoreDir", "target/xa-objectstore");
		System.setProperty("tmax.webt.mapper.dir", "target/xa-mapper");
		System.setProperty("tmax.webt.mapper.file", "xatest");
		// The mapping file is shared by every test in the class, so it is cleared only here,
		// before any test writes to it.
		new File("target/xa-mapper/xatest.lfs").delete();
		tm = com.arjuna.ats.jta.TransactionManager.transactionManager();
	}

	@Before
	public void connect() throws Exception {
		Properties settings = new Properties();
		settings.setProperty("user", "scott");
		settings.setProperty("userPassword", "tiger");
		tmax = new TmaxServer(settings).start();
		ds = new WebtXADataSource("xa", "127.0.0.1", tmax.getPort(), null, 0);
		ds.setSecurityInformation("scott", "tiger", "", "");
		ds.setTimeoutInformation(5, 20, 30, 10);
		ds.setSupportXA(true);
		xacon = ds.createXAConnection(new WebtConnectionID());
		xares = xacon.getXAResource();
		// con is tied to xacon, so calls made through it while xares has a branch started belong
		// to that branch.
		con = ds.getConnection(xacon);
	}

	@After
	public void close() throws Exception {
		xacon.destroy();
		tmax.close();
	}

	String call(String svc, String text) {
		WebtBuffer buf = WebtBuffer.createStringBuffer();
		buf.setString(text);
		return con.tpcall(buf, svc, 0).getString();
	}

	@Test
	public void transactionManagerCommitsAndRollsBack() throws Exception {
		tm.begin();
		tm.getTransaction().enlistResource(xares);
		call("PUT", "one");
		// Before commit the GET sees no stored value; after commit it sees "one".
		assertEquals("", call("GET", ""));
		tm.commit();
		assertEquals("one", call("GET", ""));
		assertTrue(new File("target/xa-mapper/xatest.lfs").exists());

		tm.begin();
		tm.getTransaction().enlistResource(xares);
		call("PUT", "two");
		tm.rollback();
		assertEquals("one", call("GET", ""));
		// The rollback must leave no mapped Xid behind.
		assertEquals(0, XidMapper.getExternalXidList().length);
	}

	@Test
	public void branchOnAConnectionWhoseReaderRuns() throws Exception {
		// Enabling events makes the connection from getConnection run its reader, and the branch
		// must still work over that connection.
		ds.setEventInformation(true, 0x1f, "tmax.webt.NullEventHandler");
		con = ds.getConnection(xacon);
		Xid xid = new WebtXidImpl(new byte[] { 3 }, new byte[] { 4 });
		xares.start(xid, XAResource.TMNOFLAGS);
		call("PUT", "read");
		xares.end(xid, XAResource.TMSUCCESS);
		assertEquals(XAResource.XA_OK, xares.prepare(xid));
		xares.commit(xid, false);
		assertEquals("read", call("GET", ""));
	}

	@Test
	public void callsAfterAResumeStayInTheBranch() throws Exception {
		Xid xid = new WebtXidImpl(new byte[] { 5 }, new byte[] { 6 });
		xares.start(xid, XAResource.TMNOFLAGS);
		xares.end(xid, XAResource.TMSUSPEND);
		xares.start(xid, XAResource.TMRESUME);
		call("PUT", "resumed");
		xares.end(xid, XAResource.TMSUCCESS);
		xares.rollback(xid);
		assertEquals("", call("GET", ""));
	}

	@Test
	public void twoTmaxInOneTransactionEachCommitItsWork() throws Exception {
		TmaxServer other = new TmaxServer(new Properties()).start();
		WebtXADataSource ds2 = new WebtXADataSource("xa2", "127.0.0.1", other.getPort(), null, 0);
		ds2.setTimeoutInformation(5, 20, 30, 10);
		ds2.setSupportXA(true);
		WebtXAConnection xacon2 = ds2.createXAConnection(new WebtConnectionID());
		// call uses the field con, so con is switched to a connection from the second data source
		// for the second PUT, then restored to check the first server.
		WebtConnection con1 = con;
		try {
			tm.begin();
			tm.getTransaction().enlistResource(xares);
			tm.getTransaction().enlistResource(xacon2.getXAResource());
			call("PUT", "first");
			con = ds2.getConnection(xacon2);
			call("PUT", "second");
			tm.commit();
			// Each server keeps only the write made through its own connection.
			assertEquals("second", call("GET", ""));
			con = con1;
			assertEquals("first", call("GET", ""));
		} finally {
			xacon2.destroy();
			other.close();
		}
	}

	@Test
	public void readOnlyBranchLeavesNoMapping() throws Exception {
		// Compared with the count taken first, because the mapper is static and earlier tests in
		// the class may have left mappings.
		int mapped = XidMapper.getExternalXidList().length;
		tm.begin();
		tm.getTransaction().enlistResource(xares);
		call("GET", "");
		tm.commit();
		// A branch that only read must add no mapping when it commits.
		assertEquals(mapped, XidMapper.getExternalXidList().length);
	}

	@Test
	public void unknownXidGivesNotaAndAFailedPrepareRollsBack() throws Exception {
		Xid unknown = new WebtXidImpl(new byte[] { 1 }, new byte[] { 2 });
		try {
			xares.commit(unknown, false);
			fail();
		} catch (XAException e) {
			assertEquals(XAException.XAER_NOTA, e.errorCode);
		}
		// mapped here (as after a restart) but the branch is not known to Tmax: Tmax's XAER_NOTA drops the mapping
		XidMapper.acquireTmaxXid(new ExternalXid(unknown), 0);
		try {
			xares.rollback(unknown);
			fail();
		} catch (XAException e) {
			assertEquals(XAException.XAER_NOTA, e.errorCode);
		}
		assertEquals(0, XidMapper.getExternalXidList().length);

		tm.begin();
		tm.getTransaction().enlistResource(xares);
		call("PUT", "lost");
		try {
			call("FAIL", "x");
			fail();
		} catch (WebtServiceFailException e) {
		}
		// After the failed service call, the manager's commit must end as a rollback: the PUT is
		// gone and no mapping is left.
		try {
			tm.commit();
			fail();
		} catch (RollbackException e) {
		}
		assertEquals("", call("GET", ""));
		assertEquals(0, XidMapper.getExternalXidList().length);
	}

	@Test
	public void referenceGivesBackTheSameDataSource() throws Exception {
		Reference ref = ds.getReference();
		WebtXADataSource copy = (WebtXADataSource) new WebtXADataSourceFactory().getObjectInstance(ref, null, null,
				null);
		// The factory rebuilds the data source from its Reference alone; equal References show
		// that the settings carried in it came through, and the copy must still connect and
		// recover.
		assertEquals(ref, copy.getReference());
		// the string form, which the pool logs, shows no password
		assertFalse(ds.toString().contains("tiger"));
		WebtXAConnection c = copy.createXAConnection(new WebtConnectionID());
		try {
			// A new connection finds no prepared branch to recover on this test's server.
			assertEquals(0, c.getXAResource().recover(XAResource.TMSTARTRSCAN).length);
		} finally {
			c.destroy();
		}
	}
}
