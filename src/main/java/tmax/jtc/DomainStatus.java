/*
 * Defines a domain's connection lifecycle as five Status constants, each allowing only certain
 * next statuses, checked by reference identity. The forward path is CLOSED, CONNECTING,
 * ESTABLISHING, CONNECTED. Every status except SHUTDOWN may move to SHUTDOWN, and SHUTDOWN may
 * only return to CLOSED.
 */
package tmax.jtc;

import tmax.webt.transaction.Status;

public interface DomainStatus {

  public Status CLOSED = new Status(0) {
    public boolean isChangeableTo(Status status) {
      if (status == SHUTDOWN || status == CONNECTING) return true;
      return false;
    }
  };

  public Status CONNECTING = new Status(1) {
    public boolean isChangeableTo(Status status) {
      if (status == SHUTDOWN || status == ESTABLISHING) return true;
      return false;
    }
  };

  public Status ESTABLISHING = new Status(2) {
    public boolean isChangeableTo(Status status) {
      // ESTABLISHING is the only status other than CONNECTED and SHUTDOWN that may fall back to
      // CLOSED.
      if (status == SHUTDOWN || status == CONNECTED || status == CLOSED)
        return true;
      return false;
    }
  };

  public Status CONNECTED = new Status(3) {
    public boolean isChangeableTo(Status status) {
      if (status == SHUTDOWN || status == CLOSED) return true;
      return false;
    }
  };

  public Status SHUTDOWN = new Status(99) {
    public boolean isChangeableTo(Status status) {
      if (status == CLOSED) return true;
      return false;
    }
  };
}
