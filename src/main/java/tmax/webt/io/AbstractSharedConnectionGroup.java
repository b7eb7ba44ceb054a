/*
 * Lends and takes back WebT managed connections through a ManagedConnectionPool, which subclasses
 * must assign to pool before initializePool runs. Callers ask for a managed connection with a wait
 * in milliseconds, and subclasses wrap it into a WebtConnection handle through
 * returnConnectionHandle. The inner listener sends closed connections back through putConnection
 * and failed ones to removeConnection. The active flag, set by initializePool and cleared by
 * destroy, gates the health checks.
 */
package tmax.webt.io;

import java.util.List;

import tmax.webt.WebtConnection;
import tmax.webt.WebtConnectionEventListener;
import tmax.webt.WebtException;
import tmax.webt.WebtIOException;
import tmax.webt.WebtManagedConnection;
import tmax.webt.jeus.WebtXADataSource;
import tmax.webt.util.DefaultExecutor;
import tmax.webt.util.Executor;
import tmax.webt.util.ManagedConnectionPool;
import tmax.webt.util.MessageUtil;
import tmax.webt.util.WebtConnectionID;

public abstract class AbstractSharedConnectionGroup extends CommonSharedConnectionGroup {
    
    protected ManagedConnectionPool pool;
    /**
     * Handed to the pool only inside initializePool, so a later setExecutor call does not reach a
     * pool that is already initialized.
     */
    protected Executor executor = new DefaultExecutor();

    /**
     * Closed connections go back through putConnection, which may still destroy them; connections
     * that hit an I/O error go to removeConnection instead.
     */
    public class DefaultWebtConnectionEventListener implements WebtConnectionEventListener {
        public void execute(Runnable runnable) {
            executor.execute(runnable);
        }        
        public void connectionClosed(WebtManagedConnection connection) {
            putConnection(connection);
        }
        public void connectionErrorOccurred(WebtManagedConnection connection, WebtIOException ioe) {
            removeConnection(connection);
        }
    }

    public AbstractSharedConnectionGroup(String groupname, String hostAddr, 
                                         int hostPort, String backupAddr, int backupPort) {
        super(groupname, hostAddr, hostPort, backupAddr, backupPort);
    }

    public AbstractSharedConnectionGroup(String groupname, WebtXADataSource datasource) {
        super(groupname, datasource);
    }

    // -----------------------------------------------------------------------'
    // executor
    // -----------------------------------------------------------------------'
    
    public void setExecutor(Executor executor) {
        // A null argument falls back to a new DefaultExecutor, so the field is never null.
        this.executor = (executor == null) ? new DefaultExecutor() : executor;
    }

    /**
     * Executor and fairness policy reach the pool before it is initialized with min, max, rate and
     * idle time. active becomes true only afterwards, so checkConnections is ignored until then.
     */
    public void initializePool(int min, int max, int rate, long idletime, boolean fair) {
        this.pool.setExecutor(executor);
        this.pool.setProvisionPolicy(fair);
        this.pool.initialze(min, max, rate, idletime);
        logger.log(MessageUtil.getText(groupName2, 2100, this.groupName));

        active = true;
    }

    protected abstract WebtConnection returnConnectionHandle(WebtManagedConnection incon) throws WebtException;
    
    public WebtManagedConnection getManagedConnection() throws WebtException {
        // Inherited timeout in seconds, or 20 when not positive, converted to milliseconds, e.g. 0
        // gives 20000 ms.
        int waiting = (timeout > 0) ? timeout : 20;
        return getManagedConnection(waiting * 1000);
    }

    public WebtManagedConnection getManagedConnection(long timeout) throws WebtException {
        // Takes milliseconds; zero or negative becomes 20000 ms, the same default as the
        // no-argument form.
        timeout = (timeout > 0) ? timeout : 20000;

        if( logger.isLoggable(WebtLogger.LEVEL_DEBUG) )
            logger.debug(
                MessageUtil.getText(groupName2, 2101, String.valueOf(timeout), Thread.currentThread()));

        return pool.getConnection(timeout);
    }

    public WebtConnection getConnection(long timeout) throws WebtException {
        WebtManagedConnection incon = getManagedConnection(timeout);
        return returnConnectionHandle(incon);        
    }

    public WebtConnection peekConnection(long timeout) throws WebtException {
        if( logger.isLoggable(WebtLogger.LEVEL_DEBUG) )
            logger.debug(MessageUtil.getText(groupName2, 2102, String.valueOf(timeout)));

        WebtManagedConnection incon = pool.checkConnection(timeout);
        // A null from the pool is passed through, so callers must check for null rather than
        // expect an exception.
        if( incon != null ) {
            return returnConnectionHandle(incon);
        }

        return null;
    }

    public WebtConnection peekConnection() throws WebtException {
        if (logger.isLoggable(WebtLogger.LEVEL_DEBUG))
            logger.debug(MessageUtil.getText(groupName2, 2103));

        WebtManagedConnection incon = pool.checkConnection();
        if( incon != null ) {
            return returnConnectionHandle(incon);
        }

        return null;
    }

    public void putConnection(WebtManagedConnection incon) {
        if (logger.isLoggable(WebtLogger.LEVEL_DEBUG))
            logger.debug(MessageUtil.getText(groupName2, 2105, incon));

        WebtConnectionID connectionID = incon.getConnectionID();

        // Connections not marked as pooled, or whose id names another group, are destroyed instead
        // of pooled, e.g. a connection of group B handed to group A.
        if (!connectionID.isPooledConnection()) { 
            logger.debug(MessageUtil.getText(groupName2, 2106, incon));
            incon.destroy();
            return;
        }

        if (!groupName.equals(connectionID.getGroupName())) {
            logger.debug(MessageUtil.getText(groupName2, 2107, groupName, incon));
            incon.destroy();
            return;
        }

        pool.putConnection(incon);

        if (logger.isLoggable(WebtLogger.LEVEL_DEBUG))
            logger.debug(MessageUtil.getText(groupName2, 2108, incon));
    }

    public void removeConnection(WebtManagedConnection incon) {
        if (logger.isLoggable(WebtLogger.LEVEL_DEBUG))
            logger.debug(MessageUtil.getText(groupName2, 2109, incon));

        pool.removeConnection(incon);
    }
    
    /**
     * Makes the same pool call as removeConnection; only the log message differs.
     */
    public void unregisterConnection(WebtManagedConnection incon) {
        if( logger.isLoggable(WebtLogger.LEVEL_DEBUG) )
            logger.debug(MessageUtil.getText(groupName2, 2115, incon));
        pool.removeConnection(incon);
    }    

    public void destroy() {
        logger.log(MessageUtil.getText(groupName2, 2110));
        // active is cleared before the pool is destroyed, so later checkConnections calls return
        // early.
        active = false;
        pool.destroy();
    }

    public void checkConnections(boolean failback) {
        checkConnections(true, failback);
    }

    public void checkConnections(boolean checkAlive, boolean failback) {
        if( logger.isLoggable(WebtLogger.LEVEL_DEBUG) ) 
            logger.debug(MessageUtil.getText(
                groupName2, 2111, Boolean.valueOf(checkAlive), Boolean.valueOf(failback)));

        if (!active) {
            return;
        }

        // A requested failback happens only when datasource.pingMain() reports true; a false
        // request stays false.
        pool.checkConnectionsNow(checkAlive, (failback) ? datasource.pingMain() : failback);
    }

    public WebtConnectionPoolInfo getConnectionPoolInfo() {
        // The pool's free and current counts are overwritten with values read now from available()
        // and size().
        WebtConnectionPoolInfo info = pool.getConnectionPoolInfo();
        info.setFreeConnectionNum(this.available());
        info.setCurrentPoolSize(this.size());
        return info;
    }

    public int available() {
        return pool.free();
    }

    public int size() {
        return pool.current();
    }

    public int getRate() {
        return pool.getRate();
    }

    public void setRate(int rate) {
        pool.setRate(rate);
    }

    public long getIdleTime() {
        return pool.getIdleTime();
    }

    public void setIdleTime(long idleTime) {
        pool.setIdleTime(idleTime);
    }

    public List webtConAddressPortInfo() {
        return pool.webtConAddressPortInfo();
    }

    public String toString() {
        return super.toString() + pool.getConfiguration();
    }

} // end of abstract class AbstractSharedConnectionGroup
