package tmax.jtc;

import tmax.jtc.io.TuxBuffer;
import tmax.webt.WebtException;

public class TuxServiceException extends WebtException {

  protected TuxBuffer rxBuffer;
  protected int urcode;

  /**
   * Constructs a TuxServiceException with the specified detail message.
   * @param msg the detail message
   */
  public TuxServiceException(String msg) {
    super(msg);
  }

  /**
   * Constructs a TuxServiceException with the specified error code
   * @param errno the error code
   * @param msg the detail message
   */
  public TuxServiceException(int errno, String msg) {
    super(errno, msg);
  }

  public TuxServiceException(int errno, String msg, Throwable t) {
    super(errno, msg, t);
  }

  public TuxServiceException(int errno, String msg, TuxBuffer rxBuffer) {
    super(errno, msg, null);
    this.rxBuffer = rxBuffer;
  }

  public int getUrcode() {
    return urcode;
  }

  public void setUrcode(int urcode) {
    this.urcode = urcode;
  }

  public TuxBuffer getReceiveBuffer() {
    return rxBuffer;
  }
}
