/*
 * Immutable host string plus port; equality and hashing use both, and getIPAddress resolves the
 * host through InetAddress on each call.
 */
package tmax.webt.util;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class TmaxAddress
{
	private final String hostAddress;
	private final int hostPort;

	public TmaxAddress(String hostAddress, int hostPort)
	{
		this.hostAddress = hostAddress;
		this.hostPort = hostPort;
	}

	public String getHostAddress()
	{
		return hostAddress;
	}

	public int getHostPort()
	{
		return hostPort;
	}

	public byte[] getIPAddress() throws UnknownHostException
	{
		return InetAddress.getByName(hostAddress).getAddress();
	}

	public boolean equals(Object obj)
	{
		if(!(obj instanceof TmaxAddress))
		{
			return false;
		}

		TmaxAddress another = (TmaxAddress)obj;
		if(hostPort == another.hostPort && hostAddress.equals(another.hostAddress))
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	public int hashCode()
	{
		// String.valueOf turns a null host into "null", so hashCode and toString do not throw on
		// it.
		return String.valueOf(hostAddress).hashCode() * 31 + hostPort;
	}

	public String toString()
	{
		return new StringBuffer(String.valueOf(hostAddress)).append(":").append(hostPort).toString();
	}
}
