/*
 * Tracks the connection state of one remote domain and hands out its single TuxInnerConnection
 * once the state is CONNECTED. Connection code reports progress through connecting, connected,
 * success and failed, which move the state only where Status.isChangeableTo allows.
 * acquireConnection blocks on this object's monitor until success or failed calls notifyAll or the
 * timeout ends. It revives a closed or shut-down domain through domain.scheduleAll.
 */
package tmax.jtc;

import jeus.util.logging.Journal;

import tmax.jtc.io.TuxInnerConnection;
import tmax.webt.transaction.Status;
import tmax.webt.WebtException;
import tmax.webt.io.WebtLogger;
import tmax.webt.util.MessageUtil;
import tmax.webt.util.WebtTimer;

public class DomainStatusHandler {

  private Status status;
  private DomainAddress current;
  private TuxedoRemoteDomain domain;
  private TuxInnerConnection connection;
  private Journal logger;

  public DomainStatusHandler(TuxedoRemoteDomain domain) {
    this.domain = domain;

    this.status = DomainStatus.CLOSED;
    this.logger = WebtLogger.getLogger(domain.getDomainName());
    connection = new TuxInnerConnection(domain);
  }

  /**
   * Codes used by acquireConnection: 0 closed, 1 connecting, 2 establishing, 3 connected, 99
   * shutdown.
   */
  public synchronized int getStatus() {
    return status.value();
  }

  /**
   * Moves to target only if the current status allows it; callers act on the returned result.
   */
  public synchronized boolean changeStatus(Status target) {
    if (status.isChangeableTo(target)) {
      status = target;
      return true;
    }
    return false;
  }

  public synchronized TuxInnerConnection acquireConnection(long timeout)
  throws WebtException {
    switch (status.value()) {
      case 0:     // CLOSED
        return reconnect(timeout);
      case 1: // CONNECTING
      case 2: // ESTABLISHING
        return waitConnection(timeout);
      case 3:     // CONNECTED
        return connection;
      // SHUTDOWN is forced to CLOSED without the isChangeableTo check, so reconnect can start
      // over.
      case 99:    // SHUTDOWN
        status = DomainStatus.CLOSED;
        return reconnect(timeout);
    }
    throw new WebtException(12,
      MessageUtil.getText(domain.getDomainName(),
      8699, status));
  }

  public synchronized TuxInnerConnection getConnection()
  throws WebtException {
    if (status != DomainStatus.CONNECTED) {
      throw new WebtException(28,
      MessageUtil.getText(domain.getDomainName(), 
      8620));
    }
    return connection;
  }

  public synchronized TuxInnerConnection peekConnection()
  throws WebtException {
    return connection;
  }

  public synchronized boolean closed() {
    if (logger.isLoggable(WebtLogger.LEVEL_DEBUG)) {
      logger.debug(MessageUtil.getText(domain.getDomainName(),
        8600, status));
    }
    if (changeStatus(DomainStatus.CLOSED)) {
      current = null;
      return true;
    }
    return false;
  }

  public synchronized boolean connecting() {
    if (logger.isLoggable(WebtLogger.LEVEL_DEBUG)) {
      logger.debug(MessageUtil.getText(domain.getDomainName(),
        8601, status));
    }
    return changeStatus(DomainStatus.CONNECTING);
  }

  public synchronized boolean connected(DomainAddress address) {
    if (logger.isLoggable(WebtLogger.LEVEL_DEBUG)) {
      logger.debug(MessageUtil.getText(domain.getDomainName(),
        8602, address, status));
    }
    // The first report moves to ESTABLISHING; a main address reporting while already CONNECTED is
    // also accepted, and any other report is refused.
    if (changeStatus(DomainStatus.ESTABLISHING)) return true;
    if (status == DomainStatus.CONNECTED && address.isMainAddress()) return true;
    return false;
  }

  public synchronized void success(DomainAddress address) {
    if (logger.isLoggable(WebtLogger.LEVEL_DEBUG)) {
      logger.debug(MessageUtil.getText(domain.getDomainName(),
        8603, address, status));
    }
    // current is set only if the move to CONNECTED is accepted, but notifyAll always runs so
    // waiters re-check the status.
    if (changeStatus(DomainStatus.CONNECTED)) {
      current = address;
    }
    notifyAll();
  }

  public synchronized void failed(DomainAddress address) {
    if (logger.isLoggable(WebtLogger.LEVEL_DEBUG)) {
      logger.debug(MessageUtil.getText(domain.getDomainName(),
        8604, address, status));
    }
    // The address is rescheduled only when this call's move to CLOSED is accepted.
    if (changeStatus(DomainStatus.CLOSED)) {
      domain.schedule(address, false);
    }
    notifyAll();
  }

  public synchronized void shutdown() {
    if (logger.isLoggable(WebtLogger.LEVEL_DEBUG)) {
      logger.debug(MessageUtil.getText(domain.getDomainName(),
        8605, status));
    }
    connection.shutdown();
    changeStatus(DomainStatus.SHUTDOWN);
  }

  public synchronized void failback() {
    if (logger.isLoggable(WebtLogger.LEVEL_DEBUG)) {
      logger.debug(MessageUtil.getText(domain.getDomainName(),
        8606, status));
    }
    connection.shutdown();
    // Set directly, bypassing isChangeableTo, so the status becomes ESTABLISHING from any state.
    status = DomainStatus.ESTABLISHING;

    if (logger.isLoggable(WebtLogger.LEVEL_DEV)) {
        logger.dev(new StringBuffer("failback end").append(status).toString());
    }
  }

  private TuxInnerConnection waitConnection(long timeout) throws WebtException {
    WebtTimer timer = new WebtTimer(timeout);
    // wait releases the monitor so success or failed can run; the loop re-checks after each
    // wake-up and stops once CONNECTED or no time remains.
    while (this.status != DomainStatus.CONNECTED && timer.remaining() > 0) {
      try {
        wait(timer.remaining());
      } catch (InterruptedException e) {
        // The interrupt flag is restored and waiting stops; getConnection then throws unless the
        // domain is already connected.
        Thread.currentThread().interrupt();
        break;
      }
      timer.elapsed();
    }
    return getConnection();
  }

  private TuxInnerConnection reconnect(long timeout) throws WebtException {
    domain.scheduleAll(false);
    return waitConnection(timeout);
  }

  public String getCurrentAddress() {
    // Not synchronized; "x" means there is no current address, as after closed().
    return this.current == null ? "x" : this.current.toString();
  }
}
