package bea.jolt;

/**
 * Thrown when a Session-related error occurs.
 *
 * <p>
 * The <i>urcode</i> is an application-defined code returned by a service.
 *
 * @see bea.jolt.JoltException
 *
 */
public class SessionException extends JoltException {

	private int urcode;

	/**
	 * Constructs a <code>SessionException</code> only with a
	 * description message.
	 *
	 * <p>
	 * @param msg the error message
	 *
	 */
	protected SessionException(String msg) {
		super(msg);
	}

	/**
	 * Constructs a <code>SessionException</code> with a
	 * description message and a cause exception.
	 *
	 * <p>
	 * @param msg the error message
	 * @param exception the cause exception
	 *
	 */
	protected SessionException(String msg, Exception exception) {
		super(msg, exception);
	}

	/**
	 * Constructs a <code>SessionException</code> with an error code
	 * and a detail message.
	 *
	 * <p>
	 * @param urcode the application code
	 * @param errno the error code
	 * @param obj additional debugging information
	 * @param msg the error message
	 *
	 */
	protected SessionException(int urcode, int errno, Object obj, String msg) {
		super(errno, obj, msg, null);
		this.urcode = urcode;
	}

	/**
	 * Constructs a <code>SessionException</code> object with an
	 * error code, a detail message and a cause exception.
	 *
	 * <p>
	 * @param errno the error code
	 * @param obj additional debugging information
	 * @param msg the error message
	 * @param exception the cause exception
	 *
	 */
	protected SessionException(int errno, Object obj, String msg, Exception exception) {
		super(errno, obj, msg, exception);
	}

	/**
	 * Gets the application-defined return code (<i>urcode</i>).
	 */
	public int getApplicationCode() {
		return urcode;
	}
}
