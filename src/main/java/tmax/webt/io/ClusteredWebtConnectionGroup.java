/*
 * Joins several named connection groups into one cluster and hands out connections from them
 * round-robin, starting at a shared last index. The plain peekConnection makes one non-blocking
 * pass over the members. The timed form keeps cycling, giving each member up to
 * MIN_ROLLING_TIMEOUT per turn, until its timer expires or the cluster is destroyed. Returned or
 * failed connections go back to the member whose name they carry. The member array is cached and
 * rebuilt lazily after any add or remove.
 */
package tmax.webt.io;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import jeus.util.logging.Journal;

import tmax.webt.WebtConnection;
import tmax.webt.WebtConnectionGroup;
import tmax.webt.WebtException;
import tmax.webt.WebtManagedConnection;
import tmax.webt.WebtServiceException;
import tmax.webt.util.MessageUtil;
import tmax.webt.util.WebtTimer;

public final class ClusteredWebtConnectionGroup extends AbstractWebtConnectionGroup {

    /**
     * Wait passed to a member's peekConnection, so one turn of the timed round can block on a
     * single member for this long.
     */
    private static final long MIN_ROLLING_TIMEOUT = 5000L;
    
    private final Journal logger;

    /**
     * Hashtable keyed by member group name; adding under an existing name replaces the earlier
     * group.
     */
    private Map clustered;
    private WebtClusterLastIndex lastIndex;
    /**
     * Snapshot of clustered's values, set to null on each add or remove and rebuilt on next use.
     * Loops already holding an old snapshot keep iterating it.
     */
    private WebtConnectionGroup[] array;

    public ClusteredWebtConnectionGroup(String groupName) {
        super("clustered", groupName);

        this.clustered = new Hashtable();
        this.logger = WebtLogger.getLogger(groupName);
        this.lastIndex = new WebtClusterLastIndex();

        logger.log(MessageUtil.getText(groupName2, 2200, groupName));

        // Active from construction, so the timed peek can loop at once.
        this.active = true;
    }

    public void addConnectionGroup(String groupName, WebtConnectionGroup group) {
        clustered.put(groupName, group);
        array = null;
    }

    public void removeConnectionGroup(String groupName) {
        clustered.remove(groupName);
        array = null;
    }

    private WebtConnectionGroup[] getClustersList() {
        if (array == null) {
            array = (WebtConnectionGroup[]) clustered.values().toArray(new WebtConnectionGroup[0]);
        }

        return array;
    }

    public int size() {
        int size = 0;
        WebtConnectionGroup[] groups = getClustersList();
        for (int i = 0; i < groups.length; i++) {
            size += groups[i].size();
        }

        return size;
    }

    public int available() {
        int available = 0;
        WebtConnectionGroup[] groups = getClustersList();
        for (int i = 0; i < groups.length; i++) {
            available += groups[i].available();
        }

        return available;
    }

    /**
     * A copy of the member names, so callers can change it without touching the cluster.
     */
    public List getClusterList() {
        return new ArrayList(clustered.keySet());
    }

    /**
     * Tries one quick pass over all members, then the timed round-robin. A non-positive timeout
     * becomes 20000 ms, and if both attempts come back empty the call throws instead of returning
     * null.
     */
    public WebtConnection getConnection(long timeout) throws WebtException {
        timeout = (timeout > 0) ? timeout : 20000;

        if( logger.isLoggable(WebtLogger.LEVEL_DEBUG) )
            logger.debug(MessageUtil.getText(groupName2, 2201, String.valueOf(timeout)));

        WebtConnection connection = peekConnection();
        if (connection != null) {
            return connection;
        }

        connection = peekConnection(timeout);
        if (connection != null) {
            return connection;
        }

        logger.log(MessageUtil.getText(groupName2, 9000));

        throw new WebtServiceException(13, 
            MessageUtil.getText(groupName2, 9000));
    }

    public WebtConnection peekConnection(long timeout) throws WebtException {
        if( logger.isLoggable(WebtLogger.LEVEL_DEBUG) )
            logger.debug(MessageUtil.getText(groupName2, 2202, String.valueOf(timeout)));

        WebtConnectionGroup[] groups = getClustersList();

        boolean[] isSkip = new boolean[groups.length];
        for( int i = 0; i < isSkip.length; i++ )
            isSkip[i] = false;

        // Starts at the member recorded by the last successful plain peek. idx is local, so this
        // method never moves the shared index.
        int idx = lastIndex.getLastIndex();
        
        WebtTimer timer = new WebtTimer(timeout);

        // Stops when the cluster is destroyed, when there are no members, or when the timer runs
        // out. Each iteration is one member's turn.
        while( active && groups.length > 0 && timer.remaining() > 0 ) {

            idx %= groups.length;

            // An empty member is skipped with a 500 ms pause only while some member is not yet
            // flagged; once all are flagged, empty members are waited on too. E.g. with two empty
            // members, the first two turns skip and the third waits on member 0 for up to 5000.
            if (groups[idx].size() == 0 && isSkip(isSkip)) {
                logger.dev(new StringBuffer().append(
                        Thread.currentThread()).append("skip peek connection > ").append(idx).toString());

                isSkip[idx] = true;
                try {
                    Thread.sleep(500);
                } catch (InterruptedException ignored ) {
                }
                idx++;
                timer.elapsed();
                continue;
            }

            logger.dev(new StringBuffer().append(
                Thread.currentThread()).append("wait peeckConnection(MIN_ROLLING_TIMEOUT) > ").append(idx).toString());

            WebtConnection connection = groups[idx].peekConnection(MIN_ROLLING_TIMEOUT);
            if( connection != null ) {
                return connection;
            }

            idx++;
            timer.elapsed();
        }
        
        return  null;
    }

    /**
     * Returns true while at least one entry is still false, e.g. {true,false} gives true and
     * {true,true} gives false.
     */
    private boolean isSkip(boolean[] isSkip) {
        boolean allskip = true;
        for( int i = 0; i < isSkip.length; i++ ) {
            if( isSkip[i] == false )
                allskip = false;
        }

        return  !allskip;
    }

    /**
     * Synchronized, so plain peeks run one caller at a time. Each member is tried once, starting
     * at the last index, and a hit records that member's index so the next call starts there
     * again.
     */
    public synchronized WebtConnection peekConnection() throws WebtException {
        if (logger.isLoggable(WebtLogger.LEVEL_DEBUG))
            logger.debug(MessageUtil.getText(groupName2, 2203));

        WebtConnectionGroup[] groups = getClustersList();
        int idx = lastIndex.getLastIndex();

        for (int i = 0; i < groups.length; i++) {

            idx %= groups.length;

            logger.dev(new StringBuffer().append(
                Thread.currentThread()).append(" groups[").append(idx).append("].size > ").append(groups[idx].size()).toString());

            logger.dev(new StringBuffer().append(
                Thread.currentThread()).append(" groups[").append(idx).append("].avaiable > ").append(groups[idx].available()).toString());

            WebtConnection connection = groups[idx].peekConnection();

            logger.dev(new StringBuffer().append(
                Thread.currentThread()).append(" groups[").append(idx).append("].avaiable > ").append(connection).toString());

            if (connection != null) {
                lastIndex.setLastIndex(idx);
                return connection;
            } else {
                // An empty member is asked to check its connections alive, without failback,
                // before the loop moves on.
                if( groups[idx].size() == 0 ) {
                    groups[idx].checkConnections(true, false);
                }
            }

            idx++;
        }

        lastIndex.setLastIndex(lastIndex.getLastIndex());
        return null;
    }

    /**
     * Routes by the connection's group name; for a name not in the cluster this does nothing, so
     * the connection is neither pooled nor destroyed here.
     */
    public void putConnection(WebtManagedConnection pcon) {
        String groupName = pcon.getGroupName();
        WebtConnectionGroup group = (WebtConnectionGroup) clustered.get(groupName);
        if (group != null) {
             group.putConnection(pcon);
        }
    }

    public void removeConnection(WebtManagedConnection pcon) {
        String groupName = pcon.getGroupName();
        WebtConnectionGroup group = (WebtConnectionGroup) clustered.get(groupName);
        if( group != null ) {
            group.removeConnection(pcon);
        }
    }

    public void unregisterConnection(WebtManagedConnection pcon) {
        String groupName = pcon.getGroupName();
        WebtConnectionGroup group = (WebtConnectionGroup) clustered.get(groupName);
        if( group != null )
            group.unregisterConnection(pcon);
    }

    /**
     * Only stops the timed peek loop of this cluster; member groups are not destroyed here.
     */
    public void destroy() {
        this.active = false;
    }

    public void checkConnections(boolean failback) {
    }

    public void checkConnections(boolean checkAlive, boolean failback) {
    }

    /**
     * Carries only the cluster name; no member pool statistics are gathered.
     */
    public WebtConnectionPoolInfo getConnectionPoolInfo() {
        return new WebtConnectionPoolInfo(groupName);
    }

    public String toString() {
        StringBuffer buf = new StringBuffer(128);
        buf.append("\n --- connection group name [").append(groupName).append("] --- ");
        buf.append("\n\tconnection group type      : ").append(groupType);
        buf.append("\n\tcluster groups             : ").append(clustered.keySet()).append('\n');
        return buf.toString();
    }

} // end of class ClusteredWebtConnectionGroup
