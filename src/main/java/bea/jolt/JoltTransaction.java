package bea.jolt;

import jeus.util.logging.Journal;

import tmax.webt.WebtConnection;
import tmax.webt.WebtException;
import tmax.webt.WebtTXException;
import tmax.webt.WebtTransaction;
import tmax.webt.io.WebtLogger;

public class JoltTransaction extends Transaction {

	Session session;
	WebtTransaction wtrans;
	Journal logger;

	public JoltTransaction(int timeout, Session sess)
	{
		this.session = sess;

		logger = WebtLogger.getDefaultLogger();

		// The session must be a JoltSession, or this cast throws ClassCastException.
		WebtConnection con = ((JoltSession)session).getWebtConnection();
		// the timeout is only logged; it is not applied to the connection
		if (logger.isLoggable(WebtLogger.LEVEL_DEBUG)) {
			logger.debug("[JTTRAN-001] create WebtTransaction .... timeout = " + timeout);
		}
		wtrans = new WebtTransaction(con);

		// The transaction is begun here, so a constructed object is always in an open transaction;
		// a failed begin surfaces as TransactionException and no object is returned.
		try {
			wtrans.begin();
		} catch(WebtTXException e) {
			throw new TransactionException(JoltException.convert(e.getTPError()),
					null, "begin failed", e);
		}

	}

	/** Returns the Session in which this Transaction participates. */
	public Session getSession() {
		return session;
	}

	/**
	 * Commits the transaction associated with this Session.
	 * <p>
	 * @throws TransactionException if the underlying commit fails.
	 */
	public synchronized void commit() throws TransactionException {
		try {
			wtrans.commit();
		}catch(WebtException e) {
			throw new TransactionException(JoltException.convert(e.getTPError()),
					null, "commit failed", e);
		}
	}

	/**
	 * Rolls back the transaction associated with this Session.
	 * <p>
	 * @throws TransactionException if the underlying rollback fails.
	 */
	public synchronized void rollback() throws TransactionException {
		try {
			wtrans.rollback();
		}catch(WebtException e) {
			throw new TransactionException(JoltException.convert(e.getTPError()),
					null, "rollback failed", e);
		}
	}

}
