/*
 * Event handler that can take a delegate handler and run Runnable tasks.
 */
package tmax.webt.io;

import tmax.webt.WebtEventHandler;

public abstract interface ExecutableEventHandler extends WebtEventHandler {
	public abstract void setEventHandler(WebtEventHandler handler);

	public abstract void execute(Runnable task);
}
