/*
 * Buffer exception whose (msg, cause) constructor fixes the error number at 32, while the tpenum
 * constructors pass theirs through.
 */
package tmax.webt;

public class WebtBufferException extends WebtServiceException {
    public WebtBufferException(String msg) {
        super(msg);
        
    }
    public WebtBufferException(String msg, Throwable cause) {
    	super(32, msg, cause);
    }
	public WebtBufferException(int tpenum, String msg) {
		super(tpenum, msg);
	}
	public WebtBufferException(int tpenum, String msg, Throwable cause) {
		super(tpenum, msg, cause);
	}
}
