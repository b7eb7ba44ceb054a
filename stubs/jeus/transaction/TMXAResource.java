/*
 * Stand-in for the JEUS transaction manager's jeus.transaction.TMXAResource (JEUS is not
 * available here): the XAResource through which an inbound Tmax/Tuxedo branch is driven.
 * It keeps the state of each branch (active, ended, prepared) and answers start, end,
 * prepare, commit, rollback, recover and forget as a resource manager would.
 */
package jeus.transaction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

public class TMXAResource implements XAResource {

	static final int ACTIVE = 1;
	static final int ENDED = 2;
	static final int PREPARED = 3;

	private static final TMXAResource instance = new TMXAResource();

	private final Map branches = new HashMap();

	private final Map xids = new HashMap();

	private int timeout;

	public static TMXAResource getTMXAResource() {
		return instance;
	}

	public void begin(Xid xid) throws XAException {
		start(xid, TMNOFLAGS);
	}

	private static String key(Xid xid) {
		return xid.getFormatId() + ":" + Arrays.toString(xid.getGlobalTransactionId()) + ":"
				+ Arrays.toString(xid.getBranchQualifier());
	}

	private int state(Xid xid) throws XAException {
		Integer state = (Integer) branches.get(key(xid));
		if (state == null)
			throw new XAException(XAException.XAER_NOTA);
		return state.intValue();
	}

	private void setState(Xid xid, int state) {
		branches.put(key(xid), new Integer(state));
		xids.put(key(xid), xid);
	}

	private void remove(Xid xid) {
		branches.remove(key(xid));
		xids.remove(key(xid));
	}

	public synchronized void start(Xid xid, int flags) throws XAException {
		if ((flags & (TMJOIN | TMRESUME)) != 0) {
			if (state(xid) == PREPARED)
				throw new XAException(XAException.XAER_PROTO);
		} else if (branches.containsKey(key(xid))) {
			throw new XAException(XAException.XAER_DUPID);
		}
		setState(xid, ACTIVE);
	}

	public synchronized void end(Xid xid, int flags) throws XAException {
		if (state(xid) != ACTIVE)
			throw new XAException(XAException.XAER_PROTO);
		setState(xid, ENDED);
	}

	public synchronized int prepare(Xid xid) throws XAException {
		if (state(xid) != ENDED)
			throw new XAException(XAException.XAER_PROTO);
		setState(xid, PREPARED);
		return XA_OK;
	}

	public synchronized void commit(Xid xid, boolean onePhase) throws XAException {
		int state = state(xid);
		if (onePhase ? state != ENDED : state != PREPARED)
			throw new XAException(XAException.XAER_PROTO);
		remove(xid);
	}

	public synchronized void rollback(Xid xid) throws XAException {
		state(xid);
		remove(xid);
	}

	public synchronized void forget(Xid xid) throws XAException {
		state(xid);
		remove(xid);
	}

	public synchronized Xid[] recover(int flag) throws XAException {
		List list = new ArrayList();
		for (Iterator i = branches.entrySet().iterator(); i.hasNext();) {
			Map.Entry entry = (Map.Entry) i.next();
			if (((Integer) entry.getValue()).intValue() == PREPARED)
				list.add(xids.get(entry.getKey()));
		}
		return (Xid[]) list.toArray(new Xid[list.size()]);
	}

	public boolean isSameRM(XAResource xares) {
		return xares == this;
	}

	public int getTransactionTimeout() {
		return timeout;
	}

	public boolean setTransactionTimeout(int seconds) {
		timeout = seconds;
		return true;
	}
}
