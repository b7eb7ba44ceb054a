package jeus.jms.common.util;

import jeus.util.concurrent.LinkedQueue;
import jeus.util.concurrent.PooledExecutor;
import jeus.util.concurrent.SynchronizedInt;
import jeus.util.concurrent.ThreadFactory;

public class JMSPooledExecutor extends PooledExecutor {

	public JMSPooledExecutor(String name, int maxPoolSize, boolean daemon) {
		super(new LinkedQueue() {
			// Accept a task only when an idle worker is waiting to take it,
			// so the pool grows instead of queueing.
			public boolean offer(Object x, long msecs) throws InterruptedException {
				synchronized (putLock_) {
					return (waitingForTake_ > 0) && super.offer(x, msecs);
				}
			}
		}, maxPoolSize);
		setThreadFactory(new JMSThreadFactory(name, daemon));
		setBlockedExecutionHandler(new BlockedHandler());
	}

	private class JMSThreadFactory implements ThreadFactory {
		private String prefix;

		private boolean daemon;

		private SynchronizedInt sequencer;

		public JMSThreadFactory(String name, boolean daemon) {
			prefix = name;
			this.daemon = daemon;
			sequencer = new SynchronizedInt(0);
		}

		public Thread newThread(Runnable command) {
			Thread thread = new Thread(command, prefix + "-" + sequencer.increment());
			thread.setDaemon(daemon);
			return thread;
		}
	}

	// When the pool is at its maximum size, queue the task until a worker takes it.
	private class BlockedHandler implements BlockedExecutionHandler {
		public boolean blockedAction(Runnable command) throws InterruptedException {
			handOff_.put(command);
			return true;
		}
	}

	public void setInitPoolSize(int size) {
		createThreads(size);
	}

	public void shutdown() {
		shutdownNow();
	}

	public int getRunningThreadCount() {
		return getPoolSize() - getWaitingCount();
	}

	public int getTotalThreadCount() {
		return getPoolSize();
	}

	protected void workerDone(Runnable w) {
		super.workerDone(w);
	}
}
