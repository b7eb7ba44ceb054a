/*
 * Stand-in for the JEUS transaction manager's jeus.transaction.TMException
 * (JEUS is not available here).
 */
package jeus.transaction;

public class TMException extends Exception {

	public TMException(String msg) {
		super(msg);
	}
}
