/*
 * Exception for transaction failures that keeps a separate transaction error code, while always
 * giving the base exception code 14.
 */
package tmax.webt;

public class WebtTXException extends WebtException {

    /**
     * Set by both constructors and replaceable later through the setter.
     */
    private int txErrorCode;

    public WebtTXException(String msg, int txerr) {
        super(14, msg, null);
        this.txErrorCode = txerr;
    }

    public WebtTXException(String msg, Throwable t, int txerr) {
        super(14, msg, t);
        this.txErrorCode = txerr;
    }

    public void setTxErrorCode(int txErrorCode) {
        this.txErrorCode = txErrorCode;
    }

    public int getTXErrorCode() {
        return txErrorCode;
    }
    
} // end of class WebtTXException
