/*
 * Hands out connections from a set of named member groups in round-robin order and sums their size
 * and availability. Lookups walk a cached array of the members, rebuilt after any add or remove,
 * and a counter shared across threads picks the next member. getConnection makes one non-blocking
 * pass over all members, then waits on each in turn until its timeout ends or destroy is called.
 */
package tmax.webt;

import java.util.Hashtable;
import java.util.Map;

import jeus.util.logging.Journal;

import tmax.webt.io.WebtConnectionPoolInfo;
import tmax.webt.io.WebtLogger;
import tmax.webt.util.MessageUtil;
import tmax.webt.util.SynchronizedInt;
import tmax.webt.util.WebtTimer;

/**
 * A connection group that distributes connection requests over a set of
 * member connection groups in round-robin order.
 */
public final class ClusteredWebtConnectionGroup extends AbstractWebtConnectionGroup {
	
	/**
	 * How long, in milliseconds, each member is asked to wait during one round of the timed
	 * lookup.
	 */
	private final static int MIN_ROLLING_TIMEOUT = 5000; // 5sec;
	private final Journal logger;

	private Map clustered = new Hashtable();
	/**
	 * Shared round-robin position used by both lookup methods; each lookup advances it, so the
	 * next call moves on to the next member.
	 */
	private SynchronizedInt lastIndex = new SynchronizedInt(-1);
	private WebtConnectionGroup[] array;

	/**
	 * Creates a <code>ClusteredWebtConnectionGroup</code> with its
	 * connection group name.
	 * 
	 * @param groupName
	 *            connection group name
	 */
	public ClusteredWebtConnectionGroup(String groupName) {
		super("clustered",groupName);
		this.logger = WebtLogger.getLogger(groupName);
		logger.log(MessageUtil.getText(groupName2, 2200, groupName));
		// Must be true for the timed lookup loop to run at all; destroy clears it.
		active = true;
	}

	/**
	 * Adds a <code>WebtConnectionGroup</code> instance to this group. This
	 * instance will be managed by this group.
	 * 
	 * @param gname
	 *            a name of <code>WebtConnectionGroup</code>
	 * @param group
	 *            a <code>WebtConnectionGroup</code> instance
	 */
	public synchronized void addConnectionGroup(String gname,
			WebtConnectionGroup group) {
		clustered.put(gname, group);
		// Dropping the snapshot makes the next lookup see the new member.
		array = null;
	}

	/**
	 * Remove a <code>WebtConnectionGroup</code> instance from this group.
	 * 
	 * @param gname
	 *            a name of <code>WebtConnectionGroup</code> which will be
	 *            removed
	 */
	public synchronized void addConnectionGroup(String gname) {
		// Removes the named member, and drops the snapshot so lookups stop picking it.
		clustered.remove(gname);
		array = null;
	}

	private synchronized WebtConnectionGroup[] getClustersList() {
		// Arrays already handed out stay valid, so a lookup in progress keeps walking the members
		// it started with.
		if (array == null)
			array = (WebtConnectionGroup[]) clustered.values().toArray(new WebtConnectionGroup[0]);
		return array;
	}

	/** {@inheritDoc} */
	public int size() {
		int size = 0;
		WebtConnectionGroup[] clusters = getClustersList();
		for (int i = 0; i < clusters.length; i++) {
			size += clusters[i].size();
		}
		return size;
	}

	/** {@inheritDoc} */
	public int available() {
		int available = 0;
		WebtConnectionGroup[] clusters = getClustersList();
		for (int i = 0; i < clusters.length; i++) {
			available += clusters[i].available();
		}
		return available;
	}

	/** {@inheritDoc} */
	public WebtConnection getConnection(long timeout) throws WebtException {

		// Zero or negative means the 20000 ms default.
		timeout = (timeout > 0) ? timeout : 20000L;

		if (logger.isLoggable(WebtLogger.LEVEL_DEBUG)) {
			logger.debug(MessageUtil.getText(groupName2, 2201, String.valueOf(timeout)));
		}

		WebtConnection conn = peekConnection();
		if (conn != null)
			return conn;

		conn = peekConnection(timeout);
		if (conn != null)
			return conn;

		throw new WebtServiceException(13,
				MessageUtil.getText(groupName2, 9000));
	}

	/** {@inheritDoc} */
	public WebtConnection peekConnection(long timeout) throws WebtException {
		if (logger.isLoggable(WebtLogger.LEVEL_DEBUG)) {
			logger.debug(MessageUtil.getText(groupName2, 2202,String.valueOf(timeout)));
		}
		
		WebtConnectionGroup[] clusters = getClustersList();
		WebtTimer timer = new WebtTimer(timeout);
		while (active && timer.remaining() > 0) {
			// Example with three members: counter values 4, 5, 6 select members 1, 2, 0, so each
			// round moves to the next member.
			int targetIndex = lastIndex.increment() % clusters.length;
			WebtConnection conn = clusters[targetIndex].peekConnection(MIN_ROLLING_TIMEOUT);
			if (conn != null)
				return conn;
			timer.elapsWhile(MIN_ROLLING_TIMEOUT);
		}
		return null;
	}

	/** {@inheritDoc} */
	public WebtConnection peekConnection() throws WebtException {
		if (logger.isLoggable(WebtLogger.LEVEL_DEBUG)) {
			logger.debug(MessageUtil.getText(groupName2, 2203));
		}
		
		WebtConnectionGroup[] clusters = getClustersList();
		// One non-blocking try per member, so with three members at most three attempts are made
		// before returning null.
		for (int exam = clusters.length; exam > 0; exam--) {
			int targetIndex = lastIndex.increment() % clusters.length;
			WebtConnection conn = clusters[targetIndex].peekConnection();
			if (conn != null) {
				return conn;
			}
			// A member holding no connections at all is asked to check its connections, without
			// the immediate flag, before the loop moves on.
			if(clusters[targetIndex].size() == 0) {
				clusters[targetIndex].checkConnections(false);
			}
		}
		return null;
	}

	/** {@inheritDoc} */
    public void putConnection(WebtManagedConnection pcon) {
        String gname = pcon.getGroupName();
        // Routed to the member named by the connection's group name; ignored if that member has
        // been removed.
        WebtConnectionGroup group = (WebtConnectionGroup) clustered.get(gname);
        if(group != null) group.putConnection(pcon);
    }

	/** {@inheritDoc} */
	public void removeConnection(WebtManagedConnection pcon) {
        String gname = pcon.getGroupName();
        WebtConnectionGroup group = (WebtConnectionGroup) clustered.get(gname);
        if(group != null) group.removeConnection(pcon);
    }

	/** {@inheritDoc}	 */
	public void destroy() {
		// Stops the timed lookup loop; the non-blocking pass and the members themselves are not
		// affected.
		this.active = false;
	}

	/** {@inheritDoc}	 */
    public void checkConnections(boolean isImmediate) {
        // nothing to do.
    }

	/** {@inheritDoc}	 */
	public WebtConnectionPoolInfo getConnectionPoolInfo() {
		return new WebtConnectionPoolInfo(groupName);
	}

	/** {@inheritDoc} */
	public String toString() {
		StringBuffer buf = new StringBuffer(128);
		buf.append("\n --- connection group name [").append(groupName).append("] --- ");
		buf.append("\n\tconnection group type      : ").append(groupType);
		buf.append("\n\tcluster groups             : ").append(clustered.keySet()).append('\n');
		return buf.toString();
	}
}
