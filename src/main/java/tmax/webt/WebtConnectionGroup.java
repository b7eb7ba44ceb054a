/*
 * Declares a named group of pooled connections that also serves as a WebtDataSource and reports
 * its size, availability, type and activity. Callers take connections with getConnection or
 * peekConnection, with or without a timeout, and hand managed connections back through
 * putConnection, removeConnection or unregisterConnection.
 */
package tmax.webt;

import tmax.webt.io.WebtConnectionPoolInfo;
import tmax.webt.jeus.WebtDataSource;

/**
 * 이 Interface는 Group된 Connection Interface를 선언한다. 
 * 이 Group는 Grouping 전략에 따라서 shared/clustered connection resource를 가질수 있다.
 */
public interface WebtConnectionGroup extends WebtDataSource {
    /**
     * Each grouping type has both an int constant and a String constant.
     */
    int SHARED_TYPE_VALUE = 11;
    int CLUSTERED_TYPE_VALUE = 14;
    String SHARED_TYPE = "shared";
    String CLUSTERED_TYPE = "clustered";

    int size();

    int available();

    String getName();

    String getType();

    boolean isActive();

    WebtConnection getConnection() throws WebtException;

    /**
     * Takes the timeout as a long; its unit is decided by the implementing class.
     */
    WebtConnection getConnection(long timeout) throws WebtException;

    WebtConnection peekConnection(long timeout) throws WebtException;

    WebtConnection peekConnection() throws WebtException;

    void putConnection(WebtManagedConnection c);

    void removeConnection(WebtManagedConnection c);

    void unregisterConnection(WebtManagedConnection c);

    void checkConnections(boolean all, boolean waitForPeek);

    void checkConnections(boolean all);

    WebtConnectionPoolInfo getConnectionPoolInfo();

    void destroy();

}
