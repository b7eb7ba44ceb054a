/*
 * Gives callers access to a named remote domain, which it looks up once from TuxedoManager when it
 * is constructed. Every timeout and call method fetches the domain's inner connection anew. tpcall
 * is tpacall followed by tpgetrply with the same flag.
 */
package tmax.jtc;

import tmax.jtc.io.TuxBuffer;
import tmax.jtc.io.TuxCallDescripter;
import tmax.jtc.io.TuxInnerConnection;
import tmax.webt.WebtException;
import tmax.webt.WebtServiceException;

public class TuxConnection {

  private final TuxedoRemoteDomain domain;

  public TuxConnection(String domainName) throws WebtServiceException {
    this.domain = TuxedoManager.getManager().getDomain(domainName);
  }

  public String getDomainName() {
    return domain.getDomainName();
  }

  public void setTPtimeout(int sec) {
    getConnection().setTPtimeout(sec);
  }

  public void setTXtimeout(int sec) {
    getConnection().setTXtimeout(sec);
  }

  public long getTPtimeout() {
    return getConnection().getTPtimeout();
  }

  public long getTXtimeout() {
    return getConnection().getTXtimeout();
  }

  TuxBuffer tpcall(TuxBuffer txBuffer, String svcname, int flag, int timeout)
  throws WebtException {
    TuxCallDescripter cd = tpacall(txBuffer, svcname, flag);
    return tpgetrply(cd, flag, timeout);
  }

  TuxCallDescripter tpacall(TuxBuffer txBuffer, String svcname, int flag)
  throws WebtException {
    return getConnection().tpacall(txBuffer, svcname, flag);
  }

  TuxBuffer tpgetrply(TuxCallDescripter cd, int flag, int timeout)
  throws WebtException {
    // The timeout in seconds is multiplied by 1000 before it reaches the inner connection, so a
    // timeout of 30 is passed as 30000.
    return getConnection().tpgetrply(cd, flag, timeout * 1000);
  }

  /**
   * Not cached, so each call uses whatever connection the domain returns at that moment.
   */
  private TuxInnerConnection getConnection() {
    return domain.getConnection();
  }
}
