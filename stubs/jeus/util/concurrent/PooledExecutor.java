/*
 * Stand-in for JEUS's jeus.util.concurrent.PooledExecutor (JEUS is not available here):
 * a thin class over Doug Lea's EDU.oswego.cs.dl.util.concurrent.PooledExecutor that adds
 * the two members that package lacks, getWaitingCount() and workerDone(Runnable).
 */
package jeus.util.concurrent;

import EDU.oswego.cs.dl.util.concurrent.Channel;

public class PooledExecutor extends EDU.oswego.cs.dl.util.concurrent.PooledExecutor {

	private int waiting;

	public PooledExecutor(Channel channel, int maxPoolSize) {
		super(channel, maxPoolSize);
	}

	/** the number of pool threads idle, waiting for a task */
	public synchronized int getWaitingCount() {
		return waiting;
	}

	protected Runnable getTask() throws InterruptedException {
		synchronized (this) {
			waiting++;
		}
		try {
			return super.getTask();
		} finally {
			synchronized (this) {
				waiting--;
			}
		}
	}

	protected synchronized void workerDone(Worker w) {
		workerDone((Runnable) w);
	}

	protected void workerDone(Runnable w) {
		super.workerDone((Worker) w);
	}
}
