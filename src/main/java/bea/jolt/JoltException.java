package bea.jolt;

/**
 * The base class of all exceptions in the Jolt API.
 * The error code is the Tmax tperrno of the failed operation.
 */
public class JoltException extends RuntimeException {

	private int errno;
	private Object obj;

	/**
	 * Creates JoltException
	 *
	 * @param s       the error message
	 */
	protected JoltException(String s) {
		super(s);
	}

	/**
	 * Creates JoltException
	 *
	 * @param s         the error message
	 * @param exception the cause exception
	 */
	protected JoltException(String s, Exception exception) {
		super(s, exception);
	}

	/**
	 * Creates JoltException
	 *
	 * @param errno     the error code
	 * @param obj       additional debugging information
	 * @param s         the error message
	 * @param exception the cause exception
	 */
	protected JoltException(int errno, Object obj, String s, Exception exception) {
		super(s, exception);
		this.errno = errno;
		this.obj = obj;
	}

	/**
	 * Converts a Tmax tperrno to the Jolt error code; Jolt uses the same numbers.
	 */
	static int convert(int tperrno) {
		return tperrno;
	}

	/**
	 * Gets the error code.
	 */
	public int getErrno() {
		return errno;
	}

	/**
	 * Gets the additional debugging information.
	 */
	public Object getObject() {
		return obj;
	}
}
