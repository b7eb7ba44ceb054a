/*
 * Runs a conversational service exchange over the session's connection: the first call opens the
 * conversation with tpconnect and later calls send with tpsend, each then waiting on tprecv for
 * the reply into rcvbuf. Errors are mapped to Jolt exceptions by kind.
 */
package bea.jolt;

import tmax.webt.WebtAttribute;
import tmax.webt.WebtDialogueService;
import tmax.webt.WebtException;
import tmax.webt.WebtServiceFailException;
import tmax.webt.WebtTXException;
import tmax.webt.WebtTransaction;
import tmax.webt.io.WebtLogger;

public class JoltDialogueService extends JoltRemoteService
{
	/**
	 * Set only after tpconnect returns, so a failed first call retries tpconnect; nothing here
	 * resets it.
	 */
	private boolean tpconnected = false;

	public JoltDialogueService(String svcname, Session session) throws ServiceException
	{
	 	super(session);

		try {
			// The session must be a JoltSession, or the cast throws ClassCastException rather than
			// ServiceException.
			service = new	WebtDialogueService(svcname, ((JoltSession)session).getWebtConnection());
		} catch (WebtException e) {
			throw new ServiceException("fail to init JoltDialogueService", e);
		}
	}

	public void call(Transaction transaction) throws ServiceException,
													 TransactionException, ApplicationException
	{
		// call outside the connection's ongoing transaction when none is given
		WebtTransaction wtrans = service.getConnection().getTransaction();
		if (wtrans != null && transaction == null) {
			service.setAttribute(WebtAttribute.TPNOTRAN, true);
		}

		WebtDialogueService dservice = (WebtDialogueService)service;
		// Cleared first so a failed call leaves no earlier reply behind.
		rcvbuf = null;
		
		try {
			if (logger.isLoggable(WebtLogger.LEVEL_DEBUG)) {
				logger.debug(new StringBuffer("[JTWRPP-003]  sndbuf of service=").append(service.getServiceName()).append(" : ").append(sndbuf.toString()).toString());
			}

			if (tpconnected == false) {
				dservice.tpconnect(sndbuf, true);
				tpconnected = true;
			} else {
				dservice.tpsend(sndbuf, true);
			}

			rcvbuf = dservice.tprecv();
			
			if (logger.isLoggable(WebtLogger.LEVEL_DEBUG)) {
				logger.debug(new StringBuffer("[JTWRPP-004]  tpcall result of service=").append(service.getServiceName()).append(" : ").append(rcvbuf.toString()).toString());
			}
		} catch (WebtServiceFailException sfe) {
			// A service failure is reported as application code 11, with no object.
			throw new ApplicationException(11, null, "service fail returned");

		} catch (WebtTXException txe) {
			throw new TransactionException(14, null, "transaction fail", txe);

		} catch (WebtException e) {
			throw new ServiceException(JoltException.convert(e.getTPError()), null, "service error occured", e);

    	} finally {
			// Resets the flag on every outcome so it does not carry into later calls.
			service.setAttribute(WebtAttribute.TPNOTRAN, false);
		}
	}

}
