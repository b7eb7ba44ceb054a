/*
 * Stand-in for the JEUS transaction manager's jeus.transaction.TxHelper (JEUS is not
 * available here): it hands out the TM's XAResource for inbound branches, which here is
 * the TMXAResource stand-in.
 */
package jeus.transaction;

import javax.transaction.xa.XAResource;

public class TxHelper {

	public static XAResource getClientInterposedTransactionManager() {
		return TMXAResource.getTMXAResource();
	}
}
