/*
 * Keeps one process-wide manager that maps names to remote Tuxedo domains, maps services to
 * domains, and drives outbound transaction commit and rollback on a chosen domain. init creates
 * the singleton from the local domain, and getManager returns it, or null before init.
 * setDefaultRemote and add should run before start. Methods that read the domain table need start
 * to have run first, since the table is assigned only there. start hands the table to a background
 * thread that links each remote domain back to this manager and schedules it. A daemon Timer runs
 * delayed tasks that the domains submit.
 */
package tmax.jtc;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

import jeus.util.logging.Journal;

import tmax.jtc.jeus.TuxXAResource;
import tmax.webt.WebtException;
import tmax.webt.WebtServiceException;
import tmax.webt.io.WebtLogger;
import tmax.webt.jeus.TuxedoXid;

public class TuxedoManager implements Runnable {
	/**
	 * Status codes returned by commitTransaction and rollbackTransaction.
	 */
	public static final int SUCCESS = 0;

	public static final int FAIL = -1;

	public static final int NOT_ACTIVE = -2;

	/**
	 * Each call to init replaces this instance.
	 */
	private static TuxedoManager singleton;

	private TuxedoLocalDomain local;

	/**
	 * Assigned only in start, from a TreeMap, so iteration follows ascending key order.
	 */
	private Map domains;

	/**
	 * Hashtable of service name to remote domain name, filled by add.
	 */
	private Map services;

	private String defaultDomain;

	private Timer timer;

	private Journal logger;
	
	public static TuxedoManager init(TuxedoLocalDomain local) {
		return singleton = new TuxedoManager(local);
	}

	public static TuxedoManager getManager() {
		return singleton;
	}

	private TuxedoManager(TuxedoLocalDomain local) {
		this.local = local;

		services = new Hashtable();
		// A daemon timer, so pending tasks do not keep the JVM alive.
		timer = new Timer(true);
		logger = WebtLogger.getLogger(local.getDomainName());
	}

	public TuxedoLocalDomain getLocalDomain() {
		return local;
	}

	public String getLocalDomainName() {
		return local.getDomainName();
	}

	public int getTpTimeout() {
		return local.getTpTimeout();
	}

	public int getTxTimeout() {
		return local.getTxTimeout();
	}

	public int getReadTimeout() {
		return local.getReadTimeout();
	}

	public int getBufferSize() {
		return local.getBufferSize();
	}

	public void setDefaultRemote(String value) {
		defaultDomain = value;
	}

	public void start(TreeMap domainTable) {
		domains = domainTable;

		// An explicit default is kept; otherwise a single-entry table, e.g. {"A"}, makes "A" the
		// default.
		if (defaultDomain == null && domainTable.size() == 1)
			defaultDomain = (String) domainTable.firstKey();

		// start returns at once; scheduling happens on the "STARTUP" thread.
		Thread thread = new Thread(this, "STARTUP");
		thread.start();

	}

	public void run() {
		Iterator it = domains.values().iterator();
		TuxedoRemoteDomain domain;
		while (it.hasNext()) {
			domain = (TuxedoRemoteDomain) it.next();
			// The manager is set before scheduleAll so the domain can call back into it.
			domain.setManager(this);
			domain.scheduleAll(true);
		}
	}

	public TuxedoRemoteDomain getDomain(String domainName)
			throws WebtServiceException {
		TuxedoRemoteDomain domain = (TuxedoRemoteDomain) domains
				.get(domainName);
		if (domain == null)
			throw new WebtServiceException("Invalid domain name : "
					+ domainName);
		return domain;

	}

	/**
	 * Only logs when the Tuxedo outcome differs from the recorded decision; it has no other
	 * effect.
	 */
	public void outboundComplete(TuxedoXid jxid, int opcode) {

		int decision = jxid.getDecision();

		if (opcode != decision) {
			logger.log("*** HEURISTIC DECISION BY TUXEDO ***");
			logger.log("check transaction : " + jxid);
			logger.log("jeus : " + decision + " , tuxedo : " + opcode);
		}
	}

	public boolean outboundRecover(TuxedoRemoteDomain domain, TuxedoXid jxid) {
		domain.recover(jxid);
		return true;
	}

	public void shutdown() {
		Iterator it = domains.values().iterator();
		while (it.hasNext()) {
			TuxedoRemoteDomain info = (TuxedoRemoteDomain) it.next();
			info.shutdown();
		}
	}

	public String getDomainInfo(String domainName) throws WebtException {

		// The local name is checked first, so a remote with that same name is not reported here.
		if (domainName.equals(local.getDomainName()))
			return local.toString();

		return getDomain(domainName).toString();

	}

	public String[] getDomainNames() {
		// The local name goes at index 0, then the remote names in key order, e.g. remotes {B, A}
		// give [local, A, B].
		String[] names = new String[domains.size() + 1];
		int i = 0;
		names[i] = local.getDomainName();

		Iterator it = domains.keySet().iterator();
		while (it.hasNext())
			names[++i] = (String) it.next();

		return names;
	}

	/**
	 * An unknown domain gives an empty array rather than an exception.
	 */
	public TuxedoXid[] getActiveTransactions(String domainName) {
		Object domain = domains.get(domainName);
		if (domain == null)
			return new TuxedoXid[0];

		TuxedoRemoteDomain remoteDomain = (TuxedoRemoteDomain) domain;

		return remoteDomain.getActiveOutboundJxids();
	}

	public int commitTransaction(String domainName, TuxedoXid xid) {
		TuxedoRemoteDomain domain = (TuxedoRemoteDomain) domains.get(domainName);
		if (domain == null)
			return NOT_ACTIVE;

		TuxXAResource resource = new TuxXAResource(domain);

		// Only an xid the domain reports as active is committed, with onePhase false. Any
		// Throwable becomes FAIL, and the exception is discarded.
		if (domain.checkActiveOutboundJxid(xid)) {
			try {
				resource.commit(xid, false);
				return SUCCESS;
			} catch (Throwable xae) {
				return FAIL;
			}
		}

		return NOT_ACTIVE;
	}

	public int rollbackTransaction(String domainName, TuxedoXid xid) {
		TuxedoRemoteDomain domain = (TuxedoRemoteDomain) domains.get(domainName);
		if (domain == null)
			return NOT_ACTIVE;

		TuxXAResource resource = new TuxXAResource(domain);

		// Same guard as commit: an inactive xid gives NOT_ACTIVE, and any Throwable gives FAIL.
		if (domain.checkActiveOutboundJxid(xid)) {
			try {
				resource.rollback(xid);
				return SUCCESS;
			} catch (Throwable xae) {
				return FAIL;
			}
		}

		return NOT_ACTIVE;
	}

	public void add(String svcName, String domainName) {
		services.put(svcName, domainName);
	}

	/**
	 * A default domain overrides the per-service mapping. If neither exists, this returns null.
	 */
	public String getServiceDomain(String svcname) {
		if (defaultDomain != null)
			return defaultDomain;

		return (String) services.get(svcname);
	}

	/**
	 * Runs the task once after a delay of timeout milliseconds.
	 */
	public void schedule(TimerTask connector, long timeout) {
		timer.schedule(connector, timeout);
	}

	public String configuration() {
		return null;
	}

}
