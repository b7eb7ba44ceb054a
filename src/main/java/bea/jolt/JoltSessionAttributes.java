package bea.jolt;

import tmax.webt.util.TmaxAddress;

/**
 * The attributes of a JoltSession: the Tmax address to attach to and
 * the TP timeout in seconds (-1: the connection default).
 */
public class JoltSessionAttributes {

	private TmaxAddress address;
	private int tpTimeout = -1;

	public void setTmaxAddress(String host, int port) {
		address = new TmaxAddress(host, port);
	}

	public TmaxAddress getTmaxAddress() {
		return address;
	}

	public void setTPTimeout(int tpTimeout) {
		this.tpTimeout = tpTimeout;
	}

	public int getTPTimeout() {
		return tpTimeout;
	}
}
