/*
 * Writes records to the relation file either directly, fsyncing per record when asked, or in
 * delayed groups where the first writer opens a block, waits up to DELAY milliseconds for others
 * to append through it, and the last participant to finish commits the group. The Lock holds the
 * current group's initiator and is shared by all writer threads.
 */
package tmax.jtc.xidmanager;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;

import tmax.webt.jeus.ExternalXid;

public class FileStorage extends FilePersistence {
	public static int DELAY = 50;

	private final boolean noSync;
	private final boolean delay;
	private final Lock initLock;

	FileStorage(File file, String mode, boolean delay) throws IOException {
		super(file, mode);
		// Any mode other than "rw", such as "rws" or "rwd", already makes RandomAccessFile write
		// synchronously, so checkSync clears each record's sync flag.
		this.noSync = !mode.equals(RelationStorage.ASYNCHRONOUS_IO_MODE);

		this.delay = delay;
		this.initLock = new Lock();
	}

	void checkSync(FileRecord data) {
		if (noSync) {
			data.setSync(false);
		}
	}

	long writeRecord(FileRecord data) throws IOException {
		checkSync(data);
		// releaseStorable runs in finally so the record's buffer is released even when the write
		// fails.
		data.prepareStorable();
		try {
			return (delay) ? writeEntryDelayed(data) : appendEntryDirect(data);
		} finally {
			data.releaseStorable();
		}
	}

	private long appendEntryDirect(FileRecord data)
			throws IOException {
		byte[] buffer = data.getStorableBuffer();
		long pos = appendToChannel(buffer);
		data.setPosition(pos);
		if (data.isSync()) {
			syncChannel();
		}

		// Returns the time of the last fsync, which may predate this write if the record did not
		// ask for one.
		return getLastSyncTime();
	}

	private long writeEntryDelayed(FileRecord data)
			throws IOException {
		FileRecord target = initLock.acquire(data);
		// Worked case: A opens a group with count 1 and B joins, making it 2; each decrements in
		// commitWrite, and whichever reaches 0 commits while the other waits.
		target.prepare(data);
		if (target == data) {
			// Only the initiator waits, and clearing the initiator afterwards makes the next
			// writer start a new group.
			initLock.waitLock();
		}

		return commitWrite(target);
	}

	long syncDelayed(long missed) throws IOException {
		FileRecord target = initLock.acquire();

		// if data was saved with direct append mode.
		if (target == null) {
			return syncChannel();
		}

		long targetTime = target.getStartTime();

		// if already synchronized by another thread
		if (targetTime > missed)
			return targetTime;

		return target.waitSynchronized();
	}

	long syncDirect(long missed) throws IOException {
		return syncChannel();
	}

	long commitWrite(FileRecord target) throws IOException {
		if (target.decrementParticipant() == 0) {
			return target.commit();
		} else {
			return target.waitCommitted();
		}
	}

	void wakeLock() {
		initLock.wakeLock();
	}

	RelationFileRecord createRelationRecord(RelationHeader header) {
		return new RelationFileRecord(this, header);
	}

	RelationHeader readRecordHeader() throws IOException {
		byte[] buffer = new byte[RelationHeader.HEADER_SIZE];

		try {
			readFromChannel(buffer);
			DataInputStream dis = new DataInputStream(
					new ByteArrayInputStream(buffer));
			return new RelationHeader(dis);
		} catch (EOFException e) {
			return new RelationHeader(FileRecordHeader.EOF);
		}
	}

	RelationFileRecord readRecordData(RelationHeader header)
			throws IOException {
		RelationFileRecord data = new RelationFileRecord(this,
				header);
		ExternalXid externalXid = new ExternalXid(raf);
		data.setExternal(externalXid);
		return data;
	}

	private class Lock {
		/**
		 * Initiating record of the open group, or null when no group is open.
		 */
		private FileRecord initiator;

		public Lock() {
		}

		public synchronized FileRecord acquire() {
			return initiator;
		}

		public synchronized FileRecord acquire(FileRecord target)
				throws IOException {
			if (initiator != null) {
				initiator.incrementParticipant();
				return initiator;
			}

			initiator = target;
			initiator.begin();
			return initiator;
		}

		public synchronized void waitLock() {
			try {
				// The wait ends after DELAY milliseconds or earlier through wakeLock; an interrupt
				// just ends it early.
				wait(DELAY);
			} catch (InterruptedException e) {
				// do nothing
			}
			initiator = null;
		}

		public synchronized void wakeLock() {
			notify();
		}
	}
}
