/*
 * Turns a remote domain name into an XA resource through TuxedoManager.
 */
package tmax.jtc.external;

import javax.transaction.xa.XAResource;

import tmax.jtc.TuxedoManager;
import tmax.jtc.TuxedoRemoteDomain;
import tmax.jtc.jeus.TuxXAResource;

public class TuxXAConnection {

	private String remoteDomain;

	public TuxXAConnection(String remoteDomain) {
		this.remoteDomain = remoteDomain;
		
	}
	/**
	 * Looks the domain up again on every call and wraps it in a new TuxXAResource; an unknown name
	 * gives null.
	 */
	public  XAResource getXAResource() {		
		TuxedoRemoteDomain domain = TuxedoManager.getManager().getDomain(remoteDomain);
		if ( domain == null ) return null;
		return new TuxXAResource( domain );
		
	}


}
