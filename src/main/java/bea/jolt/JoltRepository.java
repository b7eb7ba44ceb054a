package bea.jolt;

import java.util.Enumeration;

/**
 * Repository stub: no service or buffer definitions are cached or fetched.
 */
public class JoltRepository {

	JoltRepository() {
	}

	void done() {
	}

	/**
	 * Does nothing.
	 */
	public void setCache(Enumeration e) {
	}

	/**
	 * Does nothing.
	 */
	public void shareCache(JoltRepository cache) {
	}

	/**
	 * Always returns null.
	 * 
	 * @param type
	 *            The definition type.
	 * @param name
	 *            The name of the service or typed buffer.
	 */
	public JoltDefinition getDefinition(String type, String name)
			throws DefinitionException {
		return null;
	}

	/**
	 * Always returns true.
	 * 
	 * @param type
	 *            The definition type.
	 * @param name
	 *            The name of the service or typed buffer.
	 */
	public boolean flushDefinition(String type, String name) {
		return true;
	}

}
