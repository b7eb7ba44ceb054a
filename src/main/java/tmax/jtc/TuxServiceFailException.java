package tmax.jtc;

import tmax.jtc.io.TuxBuffer;

/**
 * This exception is thrown when TPFAIL occurs.
 */
public class TuxServiceFailException extends TuxServiceException {

  /**
   * Constructs a TuxServiceFailException with the specified detail message.
   * @param msg the detail message
   */
  public TuxServiceFailException(String msg) {
    super(11, msg);
  }

  public TuxServiceFailException(String msg, TuxBuffer rxBuffer) {
    super(11, msg, rxBuffer);
  }
}
