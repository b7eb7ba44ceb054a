/*
 * Binds a service name, a connection to one remote domain, a shared call attribute and a default
 * charset, and offers synchronous tpcall, asynchronous tpacall and reply-fetching tpgetrply over
 * that connection. Convenience overloads fill in the stored name, the stored attribute or a
 * timeout of -1 and delegate to the fullest form. That form turns the attribute into a flag word,
 * logs at debug level and forwards to TuxConnection. Buffer factories build request buffers with
 * the current default charset.
 */
package tmax.jtc;

import jeus.util.logging.Journal;

import tmax.jtc.io.TuxBuffer;
import tmax.jtc.io.TuxCallDescripter;
import tmax.jtc.io.TuxCarrayBuffer;
import tmax.jtc.io.TuxFieldBuffer;
import tmax.jtc.io.TuxStringBuffer;
import tmax.jtc.util.TuxFieldTable;
import tmax.webt.WebtAttribute;
import tmax.webt.WebtException;
import tmax.webt.WebtSystem;
import tmax.webt.io.WebtLogger;
import tmax.webt.util.MessageUtil;

public class TuxService {

  // service lookup ability exist
  private String serviceName;
  /**
   * Used by every overload without an attribute argument; setAttribute and clearAttribute change
   * it for all later calls on this instance.
   */
  private WebtAttribute attribute;
  /**
   * Starts as WebtSystem's default and goes into the string, carray and most field buffers created
   * here.
   */
  private String defaultCharset;
  private TuxConnection connection;
  private String domainName;
  private Journal logger;

  /**
   * Opens a new TuxConnection to the named domain; the service name is stored unchecked.
   */
  public TuxService(String domainName, String serviceName) {
    this.domainName = domainName;
    this.connection = new TuxConnection(domainName);
    this.logger = WebtLogger.getLogger(domainName);
    this.serviceName = serviceName;
    this.attribute = new WebtAttribute();
    this.defaultCharset = WebtSystem.getDefaultCharset();
  }

  public void setDomain(String domainName) {
    // A new connection is made only when none exists or the domain name differs. Fields change
    // only after the TuxConnection constructor returns, so a failure keeps the old domain and
    // surfaces as code 4.
    if (this.connection == null || !this.connection.getDomainName().equals(domainName)) {
      try {
        this.connection = new TuxConnection(domainName);
        this.domainName = domainName;
        this.logger = WebtLogger.getLogger(domainName);
      } catch (WebtException e) {
        throw new TuxServiceException(4,
          MessageUtil.getText("", 4050, domainName));
      }
    }
  }

  /**
   * Reuses the given connection and takes the domain from it; a null name or null connection fails
   * with code 4.
   */
  public TuxService(String serviceName, TuxConnection connection) {
    if (serviceName == null) {
      throw new TuxServiceException(4,
      	MessageUtil.getText("", 4001, serviceName));
    }
    if (connection == null) {
      throw new TuxServiceException(4,
      	MessageUtil.getText("", 4000, connection));
    }
    this.connection = connection;
    this.domainName = connection.getDomainName();
    this.logger = WebtLogger.getLogger(domainName);
    this.attribute = new WebtAttribute();
    this.serviceName = serviceName;
    this.defaultCharset = WebtSystem.getDefaultCharset();
  }

  public TuxService(String serviceName) {
    // The domain comes from TuxedoManager's service registry; an unknown service yields null and
    // fails with code 4 before any connection opens.
    this.domainName = TuxedoManager.getManager().getServiceDomain(serviceName);
    if (domainName == null) {
      throw new TuxServiceException(4,
      	MessageUtil.getText("", 4001, serviceName));
    }
    this.connection = new TuxConnection(domainName);
    this.logger = WebtLogger.getLogger(domainName);
    this.attribute = new WebtAttribute();
    this.serviceName = serviceName;
    this.defaultCharset = WebtSystem.getDefaultCharset();
  }

  public TuxBuffer createStringBuffer() {
    return new TuxStringBuffer(this.defaultCharset);
  }

  public TuxBuffer createStringBuffer(int size) {
    return new TuxStringBuffer(this.defaultCharset);
  }

  public TuxBuffer createCarrayBuffer() {
    return new TuxCarrayBuffer(this.defaultCharset);
  }

  public TuxBuffer createCarrayBuffer(int size) {
    return new TuxCarrayBuffer(this.defaultCharset);
  }

  /**
   * Only the table is passed, so this buffer does not receive the default charset.
   */
  public TuxBuffer createFieldBuffer(TuxFieldTable table) {
    return new TuxFieldBuffer(table);
  }

  public TuxBuffer createFieldBuffer(boolean isFML32, TuxFieldTable table) {
    return new TuxFieldBuffer(table, defaultCharset);
  }

  public TuxBuffer createFieldBuffer(boolean isFML32, int size, TuxFieldTable table) {
    return new TuxFieldBuffer(table, this.defaultCharset);
  }

  public void setAttribute(int attr, boolean value) {
    attribute.setAttribute(attr, value);
  }

  public void clearAttribute() {
    attribute.clearAttribute();
  }

  public boolean getAttribute(int attr) {
    return attribute.getAttribute(attr);
  }

  /**
   * This and the following overloads fill missing arguments with the stored name, the stored
   * attribute or a timeout of -1.
   */
  public TuxBuffer tpcall(TuxBuffer input) throws WebtException {
    return tpcall(serviceName, input, attribute, -1);
  }

  public TuxBuffer tpcall(String svcname, TuxBuffer input) throws WebtException {
    return tpcall(svcname, input, attribute, -1);
  }

  public TuxBuffer tpcall(TuxBuffer input, WebtAttribute attr) throws WebtException {
    return tpcall(serviceName, input, attr, -1);
  }

  public TuxBuffer tpcall(TuxBuffer input, int timeout) throws WebtException {
    return tpcall(serviceName, input, attribute, timeout);
  }

  public TuxBuffer tpcall(String svcname, TuxBuffer input, int timeout) throws WebtException {
    return tpcall(svcname, input, attribute, timeout);
  }

  public TuxBuffer tpcall(TuxBuffer input, WebtAttribute attr, int timeout) throws WebtException {
    return tpcall(serviceName, input, attr, timeout);
  }

  public TuxBuffer tpcall(String svcname, TuxBuffer input, WebtAttribute attr, int timeout) throws WebtException {
    // A null attribute gives flag 0; otherwise only the bits selected by MASK_TPCALL are kept.
    int flag = attr != null ? attr.mask(WebtAttribute.MASK_TPCALL).value()
      : 0;
    if (logger.isLoggable(WebtLogger.LEVEL_DEBUG)) {
      logger.debug(new StringBuffer("[RMTSVC-001] tpcall start. svc = ").
        append(svcname).append(", attr = ").append(attr).append(", timeout : ").append(timeout).toString());
    }
    TuxBuffer rxBuffer = connection.tpcall(input, svcname, flag, timeout);
    // A reply of another buffer type is returned as is unless TPNOCHANGE is in the flag; in that
    // case code 18 is thrown with the reply attached, still readable through getReceiveBuffer.
    boolean typeMatched = input.getBufferType() == rxBuffer.getBufferType();
    if (!typeMatched && ((flag & WebtAttribute.TPNOCHANGE) != 0)) {
      throw new TuxServiceException(18,
        MessageUtil.getText(domainName, 4003, rxBuffer.getBufferTypeString()), rxBuffer);
    }
    if (logger.isLoggable(WebtLogger.LEVEL_DEBUG)) {
      logger.debug("[RMTSVC-002] tpcall end");
    }
    return rxBuffer;
  }

  public TuxCallDescripter tpacall(TuxBuffer input)
  throws WebtException {
    return tpacall(serviceName, input, attribute);
  }

  public TuxCallDescripter tpacall(String svcname, TuxBuffer input)
  throws WebtException {
    return tpacall(svcname, input, attribute);
  }

  public TuxCallDescripter tpacall(TuxBuffer input, WebtAttribute attr)
  throws WebtException {
    return tpacall(serviceName, input, attr);
  }

  public TuxCallDescripter tpacall(String svcname, TuxBuffer input, WebtAttribute attr)
  throws WebtException {
    // Masked with 297 instead of a named mask, with a null attribute again giving 0; the returned
    // descriptor is what tpgetrply takes.
    int flag = attr != null ? attr.mask(297).value()
      : 0;
    if (logger.isLoggable(WebtLogger.LEVEL_DEBUG)) {
      logger.debug(new StringBuffer("[RMTSVC-003] tpacall start. attr = ").
        append(attr).toString());
    }
    return connection.tpacall(input, svcname, flag);
  }

  public TuxBuffer tpgetrply(TuxCallDescripter cd)
  throws WebtException {
    return tpgetrply(cd, attribute);
  }

  public TuxBuffer tpgetrply(TuxCallDescripter cd, WebtAttribute attr)
  throws WebtException {
    int flag = attr != null ? attr.mask(WebtAttribute.MASK_TPGETRPLY).value()
      : 0;
    if (logger.isLoggable(WebtLogger.LEVEL_DEBUG)) {
      logger.debug(new StringBuffer("[RMTSVC-004] tpgetrply start. attr = ").append(attr).toString());
    }
    // Timeout -1, as in the tpcall overloads that take no timeout.
    return connection.tpgetrply(cd, flag, -1);
  }

  public TuxBuffer tpgetrply(TuxCallDescripter cd, int timeout)
  throws WebtException {
    return tpgetrply(cd, attribute, timeout);
  }

  public TuxBuffer tpgetrply(TuxCallDescripter cd, WebtAttribute attr, int timeout)
  throws WebtException {
    int flag = attr != null ? attr.mask(WebtAttribute.MASK_TPGETRPLY).value()
      : 0;
    if (logger.isLoggable(WebtLogger.LEVEL_DEBUG)) {
      logger.debug(new StringBuffer("[RMTSVC-004] tpgetrply start. attr = ").
        append(attr).toString());
    }
    // Same masking as above, but with the caller's timeout.
    return connection.tpgetrply(cd, flag, timeout);
  }

  public void setDefaultCharset(String charset) {
    // Only buffer factories called afterwards read the new value.
    this.defaultCharset = charset;
  }

  public String getDefaultCharset() {
    return this.defaultCharset;
  }

  public void setServiceName(String serviceName) {
    // Null is rejected with code 4.
    if (serviceName == null) {
      throw new TuxServiceException(4,
        MessageUtil.getText("", 4001, serviceName));
    }
    this.serviceName = serviceName;
  }

  public String getServiceName() {
    return this.serviceName;
  }
}
