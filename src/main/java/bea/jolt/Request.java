package bea.jolt;

/**
 * The interface of all requests in the Jolt API.
 */
public interface Request {

	/**
	 * Get name
	 */
	public String getName();

	/**
	 * Get request type
	 */
	public int getRequestType();
}
