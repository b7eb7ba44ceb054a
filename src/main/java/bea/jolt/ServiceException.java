package bea.jolt;

/**
 * Exception class to represent errors occurred during a service request
 */
public class ServiceException extends JoltException {

	/** 
	 * Creates ServiceException
	 *
	 * @param s         the error message
	 * @param exception the cause exception
	 */
	protected ServiceException(String s, Exception exception) {
		super(s, exception);
	}

	/** 
	 * Creates ServiceException
	 *
	 * @param errcode   the error code
	 * @param obj       additional debugging information
	 * @param s         the error message
	 * @param exception the cause exception
	 */
	protected ServiceException(int errcode, Object obj, String s, Exception exception) {
		super(errcode, obj, s, exception);
	}
}
