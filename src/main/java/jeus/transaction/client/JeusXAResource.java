/*
 * Returns the XAResource for client transaction work: the client-interposed transaction manager
 * normally, or the TM resource when the run-EC property is set.
 */
package jeus.transaction.client;

import javax.transaction.xa.XAResource;

import jeus.transaction.TMXAResource;
import jeus.transaction.TxHelper;

public class JeusXAResource {
	/**
	 * Boolean.getBoolean is true only if the system property equals "true", ignoring case, and it
	 * is read once at class load, so later changes have no effect.
	 */
	private static boolean isRunningEC = Boolean.getBoolean("tmax.webt.isrunec");
	
    public static XAResource getXAResource() {
    	if (!isRunningEC) {
    		return TxHelper.getClientInterposedTransactionManager();
    	} else {
    		return TMXAResource.getTMXAResource();
    	}
    }
}
