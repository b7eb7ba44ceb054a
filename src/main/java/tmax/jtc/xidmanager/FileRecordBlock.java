/*
 * Tracks one write group: its start time, a participant count that starts at one for the
 * initiating record, and completion along with any commit failure, so every waiting thread learns
 * the outcome.
 */
package tmax.jtc.xidmanager;

import java.io.IOException;
import java.io.InterruptedIOException;

public abstract class FileRecordBlock {
	private long startTime;
	private long endTime;
	private SynchronizedInt counter = new SynchronizedInt(1);
	private boolean completed;
	private IOException ioe;

	FileRecordBlock() {
		startTime = System.currentTimeMillis();
	}

	public int incrementParticipant() {
		return counter.increment();
	}

	public int decrementParticipant() {
		return counter.decrement();
	}

	public abstract void prepareRecord(FileRecord record) throws IOException;

	public long commit() throws IOException {
		try {
			commitBlock();
			endTime = System.currentTimeMillis();
			return endTime;
		} catch (IOException e) {
			// Keeping the exception lets waitCommitted rethrow it in each waiting thread, not only
			// in the committer.
			ioe = e;
			throw e;
		}
	}

	abstract public void commitBlock() throws IOException;

	public synchronized void notifyCommitted() throws IOException {
		completed = true;
		notifyAll();
	}

	public synchronized long waitCommitted() throws IOException {
		// Looping on the flag guards against spurious wakeups; an interrupt is turned into
		// InterruptedIOException.
		while (!completed) {
			try {
				wait();
			} catch (InterruptedException ie) {
				throw new InterruptedIOException();
			}
		}

		// throw exception if exception occurred during commitBlock operation
		if (ioe != null)
			throw ioe;

		return endTime;
	}

	public long getStartTime() {
		return startTime;
	}

	private class SynchronizedInt {
		private int value;

		public SynchronizedInt(int value) {
			this.value = value;
		}

		public synchronized int increment() {
			return ++value;
		}

		public synchronized int decrement() {
			return --value;
		}
	}
}
