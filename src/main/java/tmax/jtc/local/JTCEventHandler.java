/*
 * Declares handler callbacks: execute turns a request TuxBuffer into a result, while sendResult
 * and errorEvent receive outcomes.
 */
package tmax.jtc.local;

import tmax.jtc.io.TuxBuffer;

public
interface	JTCEventHandler {
	
	public
	TuxBuffer execute(TuxBuffer request);
	
	public
	void sendResult(TuxBuffer result);
	
	public
	void errorEvent(Throwable t);
}
