/*
 * An XAResourceFactory for one remote domain. Each getXAResource first reloads webt properties
 * through openConnection. It then looks up the domain in TuxedoManager and wraps it in a new
 * TuxXAResource. It returns null when loading throws or the domain is unknown.
 */
package tmax.jtc.external;

import javax.transaction.xa.XAResource;

import jeus.transaction.XAResourceFactory;

import tmax.jtc.TuxedoManager;
import tmax.jtc.TuxedoRemoteDomain;
import tmax.jtc.jeus.TuxXAResource;

public class TuxXAResourceFactory implements XAResourceFactory {

	private String propertyFilePath;
	private String remoteDomainName;
	private boolean isBoot;
	
	public TuxXAResourceFactory(String remoteDomainName, String propertyFilePath) {
		this.remoteDomainName = remoteDomainName;
		this.propertyFilePath = propertyFilePath;
		this.isBoot = false;
	}
	
	public void closeConnection() {

	}

	public XAResource getXAResource() {
		try {
			openConnection();
		} catch (Exception e) {
			e.printStackTrace();
			// The stack trace is printed and null is returned, so the caller sees a missing
			// resource, not an exception.
			return null;
		}
		
        System.out.println("TuxXAResourceFactory getXARexource " + this);
		
		TuxedoRemoteDomain domain = TuxedoManager.getManager().getDomain(remoteDomainName);
		if(domain == null)
			return null;		
		
		return new TuxXAResource(domain);
	}

	public void openConnection() throws Exception {

	    System.out.println("TuxXAResourceFactory openConnection "  + this);
	    
        TuxBootstrapper boot = new TuxBootstrapper();			
		if(this.propertyFilePath != null ) {
			boot.init(propertyFilePath);
		}else{			
			boot.init();
		}	
		

        // wait once for the first boot to settle
		if(!isBoot ){
		   Thread.sleep(5000);
		}
		
		// isBoot is set only after the sleep. If the sleep is interrupted, isBoot stays false and
		// the next call waits again. Properties are reloaded on every call either way.
		isBoot = true;
	}

	public void close(XAResource xaResource) {

	}
	

}
