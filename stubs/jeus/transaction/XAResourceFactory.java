/*
 * Stand-in for the JEUS transaction manager's jeus.transaction.XAResourceFactory SPI
 * (JEUS is not available here): what a data source registered with the TM provides.
 */
package jeus.transaction;

import javax.transaction.xa.XAResource;

public interface XAResourceFactory {

	XAResource getXAResource();

	void openConnection() throws Exception;

	void closeConnection();

	void close(XAResource resource);
}
