/*
 * Supplies WebtConnection objects, with an overload that takes a maxWait limit.
 */
package tmax.webt.jeus;

import tmax.webt.WebtConnection;
import tmax.webt.WebtException;

public interface WebtDataSource
{
    WebtConnection getConnection() throws WebtException;
    WebtConnection getConnection(long maxWait) throws WebtException;
}
