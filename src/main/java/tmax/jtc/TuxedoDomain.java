/*
 * Holds one domain's settings (name, buffer size, and service, transaction and read timeouts),
 * exposing them through getters and setters and a multi-line dump in toString. The constructor
 * also gets a logger keyed by the domain name.
 */
package tmax.jtc;

import jeus.util.logging.Journal;

import tmax.webt.io.WebtLogger;

public class TuxedoDomain {
	protected String domainName;

	protected int bufferSize;

	protected int txTimeout;

	protected int tpTimeout;
	
	protected int readTimeout;

	/**
	 * Transient, so it is left out of any serialized form; it is set only in the constructor.
	 */
	protected transient Journal logger;

	public TuxedoDomain(String domainName, int bufferSize, int tpTimeout,
			int txTimeout, int readTimeout) {
		this.domainName = domainName;
		this.bufferSize = bufferSize;
		this.tpTimeout = tpTimeout;
		this.txTimeout = txTimeout;
		this.readTimeout = readTimeout;
		// The logger is bound to the name given here; setDomainName later does not rebind it.
		logger = WebtLogger.getLogger(domainName);
	}

	public String getDomainName() {
		return domainName;
	}

	public void setDomainName(String domainName) {
		this.domainName = domainName;
	}

	public int getBufferSize() {
		return bufferSize;
	}

	public void setBufferSize(int bufferSize) {
		this.bufferSize = bufferSize;
	}

	public int getTxTimeout() {
		return txTimeout;
	}

	public void setTxTimeout(int txTimeout) {
		this.txTimeout = txTimeout;
	}

	public int getTpTimeout() {
		return tpTimeout;
	}

	public void setTpTimeout(int tpTimeout) {
		this.tpTimeout = tpTimeout;
	}

	public int getReadTimeout() {
		return readTimeout;
	}

	public void setReadTimeout(int readTimeout) {
		this.readTimeout = readTimeout;
	}

	public String toString() {
		// tpTimeout is printed under the label "service timeout", and txTimeout under "transaction
		// timeout".
		StringBuffer buf = new StringBuffer(1024);
		buf.append("\n --- Tuxedo Domain [").append(domainName).append("] --- ");
		buf.append("\n\tbuffer size                : ").append(bufferSize);
		buf.append("\n\tservice timeout            : ").append(tpTimeout);
		buf.append("\n\ttransaction timeout        : ").append(txTimeout);
		buf.append("\n\tread timeout               : ").append(readTimeout);
		return buf.toString();
	}
}
