package bea.jolt;

/**
 * The Session class is abstract and must be implemented by a class 
 * representing a concrete Session (e.g., JoltSession).
 */
public abstract class Session {

	/**
	 * Ends this Session and releases its resources.
	 * <p>
	 * @throws  SessionException if the Session cannot be ended.
	 */
	public abstract void endSession() throws SessionException;

}
