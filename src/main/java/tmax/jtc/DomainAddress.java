/*
 * Immutable value for one remote endpoint: a host string, a port, an interval widened from int to
 * long, and a main-address flag. toString renders it as host:port, for example host:7000.
 */
package tmax.jtc;

public class DomainAddress {

  private boolean mainAddress;
  private String address;
  private int port;
  private long interval;

  /**
   * This form leaves the main-address flag false.
   */
  public DomainAddress(String ipaddr, int port, int interval) {
    this.interval = interval;
    this.address = ipaddr;
    this.port = port;
  }

  public DomainAddress(String ipaddr, int port, int interval, boolean isMain) {
    this.mainAddress = isMain;
    this.interval = interval;
    this.address = ipaddr;
    this.port = port;
  }

  public boolean isMainAddress() {
    return mainAddress;
  }

  public String getAddress() {
    return address;
  }

  public int getPort() {
    return port;
  }

  public long getInterval() {
    return interval;
  }

  public String toString() {
    return new StringBuffer(String.valueOf(address)).append(":").append(port).toString();
  }
}
