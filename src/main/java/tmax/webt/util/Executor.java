/*
 * Runs a Runnable command by a strategy the implementation chooses.
 */
package tmax.webt.util;

public interface Executor {
	void execute(Runnable command);
}
