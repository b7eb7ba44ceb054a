package bea.jolt;

/**
 * The JoltRequest class is the base class of all requests in the Jolt API.
 */
public abstract class JoltRequest implements Request {
	private Session session;
	private int priority;
	private boolean noTimeout = false;

	protected JoltRequest(Session session) {
		this.session = session;
	}

	/**
	 * Stores the request priority.
	 * 
	 * @param requestPriority
	 *            The priority value.
	 */
	public void setRequestPriority(int requestPriority) {
		this.priority = requestPriority;
	}

	/**
	 * Stores the no-timeout flag.
	 * 
	 * @param value
	 *            A boolean value.
	 */
	public void setNoTimeOut(boolean value) {
		noTimeout = value;
	}

	/**
	 * Get name
	 */
	public abstract String getName();

	/**
	 * Get request type
	 */
	public abstract int getRequestType();

}
