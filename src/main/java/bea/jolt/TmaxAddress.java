/*
 * Holds a host name, port and XA flag, resolving the host through InetAddress when the object is
 * built, so an unknown host fails at once as a WebtServiceException instead of at first use;
 * toString joins all three values for display.
 */
package bea.jolt;

import java.net.InetAddress;
import java.net.UnknownHostException;

import tmax.webt.WebtServiceException;

public class TmaxAddress {
	private InetAddress inetaddr;
	private String hostAddress;
	private int hostPort;
	private boolean supportXA;
 	
	public TmaxAddress(String host,int port) throws WebtServiceException {
		try {
			this.inetaddr = InetAddress.getByName(host);
			this.hostAddress = host;
			this.hostPort = port;
		} catch (UnknownHostException e) {
			// A failed lookup is rethrown with code 4 and the host string, without attaching the
			// UnknownHostException as a cause.
			throw new WebtServiceException(4, "invalid address ["+ host + "]");
		}
		
	}
	
	public TmaxAddress(String host, int port, boolean supportXA) throws WebtServiceException {
        this(host, port);
        this.supportXA = supportXA;
    }

	public String getHostAddress() {
		return hostAddress;
	}

	public int getHostPort() {
		return hostPort;
	}

	public boolean isSupportXA() {
		return supportXA;
	}

	public void setSupportXA(boolean supportXA) {
		this.supportXA = supportXA;
	}

	public InetAddress getInetAddress(){
		return inetaddr;
	}

	public String toString(){
		// For example, host app1, port 9000 and supportXA false give app1:9000:NXA.
		return hostAddress + ":" + hostPort + ":" + ((supportXA)? "XA" : "NXA");
	}
}
