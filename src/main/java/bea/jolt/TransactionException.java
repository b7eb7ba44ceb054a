package bea.jolt;

/**
 * Exception class to represent errors occurred during Transaction work
 */
public class TransactionException extends JoltException {

	/** 
	 * Creates TransactionException
	 *
	 * @param s       the error message
	 */
	protected TransactionException(String s) {
		super(s);
	}

	/** 
	 * Creates TransactionException
	 *
	 * @param s         the error message
	 * @param exception the cause exception
	 */
	protected TransactionException(String s, Exception exception) {
		super(s, exception);
	}

	/** 
	 * Creates TransactionException
	 *
	 * @param errcode   the error code
	 * @param obj       additional debugging information
	 * @param s         the error message
	 * @param exception the cause exception
	 */
	protected TransactionException(int errcode, Object obj, String s, Exception exception) {
		super(errcode, obj, s, exception);
	}
}
