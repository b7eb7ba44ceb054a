package bea.jolt;

/**
 * This class is exception occurs when the invalid arguments is passed to the
 * Tuxedo FML class.
 */
public class DefinitionException extends RuntimeException {

	/**
	 * This constructor for internal use.
	 */
	public DefinitionException(String msg) {
		super(msg);
	}
}
