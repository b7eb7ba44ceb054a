/*
 * Backs a Jolt session with one WebtConnection. The constructor opens it to the attributes'
 * TmaxAddress and sets its timeout, endSession closes it, and isAlive reports its state.
 */
package bea.jolt;

import tmax.webt.WebtConnection;
import tmax.webt.WebtException;
import tmax.webt.util.TmaxAddress;

/**
 * JoltSession have just a WebtConnection, not various parameters and logics
 * that are used in Jolt 
 * 
 * 
 */
public class JoltSession extends Session {

	private WebtConnection connection;

	public JoltSession(JoltSessionAttributes attr, String userName, String userRole, String userPassword, String appPassword)
							throws SessionException {

		TmaxAddress address = attr.getTmaxAddress();
		try {
			connection = new WebtConnection(address.getHostAddress(), address.getHostPort());
		} catch (WebtException e) {
			// A failed open is rethrown with the TP error code and the original cause.
			throw new SessionException(e.getTPError(), null, e.getMessage(), e);
		}
		// Only reached once the connection has opened.
		connection.setTPtimeout(attr.getTPTimeout());
	}

	public void endSession() throws SessionException {

		try {
			connection.close();
		} catch (WebtException e) {
			// Close failures carry no TP error code.
			throw new SessionException( e.getMessage(), e);
		}

	}

	public JoltRepository getRepository() {
		return null;
	}

	public boolean isAlive() {
		return connection.isAlive();
	}

	public void onDisconnect() {
	}

	public void onReply(JoltReply reply) {
	}

	/**
	 * Package-private, so only bea.jolt classes reach the raw connection.
	 */
	WebtConnection getWebtConnection() {
		return connection;
	}
}
