package bea.jolt;

/**
 * This class is exception occurs the error on application service processing.
 * Thrown by the <code>Service.call</code> method.
 */
public class ApplicationException extends RuntimeException {

	private int urcode;
	private Object object;

	/**
	 * This constructor for internal use.
	 */
	protected ApplicationException(int urcode, Object object, String msg) {
		super(msg);
		this.urcode = urcode;
		this.object = object;
	}

	/**
	 * This method returns the application defined code which contains in TPSUCCESS, TPURCODE, TPFAIL structure members for the TPSVCRET().
	 *
	 * @return application defined code
	 */
	public int getApplicationCode() {
		return urcode;
	}

	/**
	 * This method returns the user defined object.
	 *
	 * @return user defined object
	 */
	public Object getObject() {
		return object;
	}
}
