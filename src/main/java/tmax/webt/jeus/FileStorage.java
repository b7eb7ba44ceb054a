/*
 * Writes records to a file through FilePersistence and reads relation records back. writeRecord
 * has the record build its storable buffer, then either appends it at once, syncing when the
 * record asks, or, when delay is set, groups concurrent writers. In a group the first writer
 * becomes the initiator held in the inner Lock and waits up to DELAY milliseconds or until
 * wakeLock. Every writer then calls commitWrite: the caller whose decrement reaches zero commits
 * and the rest wait. syncDelayed reads the same Lock to choose between syncing now and waiting on
 * the pending group.
 */
package tmax.webt.jeus;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;

public class FileStorage extends FilePersistence
{
    /**
     * Milliseconds the group initiator waits in waitLock, passed to Object.wait(long), so other
     * writers can join its group.
     */
    public static int DELAY = 50;
	private final boolean noSync;
	private final boolean delay;
	private final Lock initLock;

	FileStorage(File file, String fileMode, boolean delay) throws IOException
	{
		super(file, fileMode);

        // Any mode other than exactly "rw" makes checkSync clear the sync flag on every written
        // record.
        this.noSync = !fileMode.equals("rw");
        this.delay  = delay;
		this.initLock = new Lock();
	}

	void checkSync(FileRecord record)
    {
		if (this.noSync) record.setSync(false);
	}

	long writeRecord(FileRecord record) throws IOException
    {
        // Sync must be settled before the buffer is built. The finally below drops the buffer even
        // when the write throws.
        checkSync(record);
        record.prepareStorable();
		try
        {
			return delay ? writeEntryDelayed(record) : appendEntryDirect(record);
		}
        finally
        {
			record.releaseStorable();
		}
	}

    private long appendEntryDirect(FileRecord record) throws IOException
    {
        byte[] buffer = record.getStorableBuffer();
        long position = appendToChannel(buffer);
        record.setPosition(position);
        if (record.isSync()) syncChannel();
		// Returns the last sync time, not the write position; the position is stored on the record
		// instead.
		return getLastSyncTime();
	}

    private long writeEntryDelayed(FileRecord record) throws IOException
    {
        // With no group pending, this record becomes the initiator and begin() is called.
        // Otherwise the participant count of the existing initiator is raised and that initiator
        // is returned.
        FileRecord initiator = initLock.acquire(record);
		initiator.prepare(record);
        // Only the initiator waits and then clears the group; joiners go straight to commitWrite.
        if (initiator == record) initLock.waitLock();
		return commitWrite(initiator);
	}

	long syncDelayed(long accessTime) throws IOException
    {
		// The no-argument acquire only reads the current initiator and never joins or starts a
		// group.
		FileRecord initiator = initLock.acquire();
		if (initiator == null) return syncChannel();

        long startTime = initiator.getStartTime();
        // For example, with accessTime 100 and a group started at 120, this returns 120 at once
        // instead of waiting.
        if (startTime > accessTime) return startTime;
        return initiator.waitSynchronized();
	}

	@SuppressWarnings("unused")
    long syncDirect(long accessTime) throws IOException
    {
		return syncChannel();
	}

	long commitWrite(FileRecord initiator) throws IOException
    {
		// Whichever caller's decrement brings the count to zero performs the commit for the whole
		// group.
		if (initiator.decrementParticipant() == 0) return initiator.commit();
		return initiator.waitCommitted();
	}

    void wakeLock()
    {
		initLock.wakeLock();
	}

	RelationFileRecord createRelationRecord(RelationHeader header)
    {
		return new RelationFileRecord(this, header);
	}

	@SuppressWarnings("resource")
	RelationHeader readRecordHeader() throws IOException
    {
		// Reads exactly HEADER_SIZE (13) bytes from the current channel position.
		byte[] buffer = new byte[RelationHeader.HEADER_SIZE];
		try
        {
			readFromChannel(buffer);
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(buffer));
			return new RelationHeader(in);
		}
        catch (EOFException ex)
        {
			// Running off the end of the file yields a header in the EOF state rather than an
			// exception.
			return new RelationHeader(FileRecordHeader.EOF);
		}
	}

	RelationFileRecord readRecordData(RelationHeader header) throws IOException
    {
		RelationFileRecord record = new RelationFileRecord(this, header);
		// The external id is read from the file right after the header, so readRecordHeader must
		// come first.
		ExternalXid exid = new ExternalXid(this.raf);
		record.setExternal(exid);
		return record;
	}

	/**
	 * Monitor that guards the current group initiator; every method is synchronized on it.
	 */
	private class Lock
    {
        private FileRecord initiator;

        public synchronized FileRecord acquire() { return this.initiator; }

		public synchronized FileRecord acquire(FileRecord record) throws IOException
        {
			if (this.initiator != null)
            {
				this.initiator.incrementParticipant();
				return this.initiator;
			}

			this.initiator = record;
			this.initiator.begin();
			return this.initiator;
		}

		public synchronized void waitLock()
        {
			try
            {
				// wait releases the monitor, so joiners can acquire during the delay. An interrupt
				// just ends it early.
				wait(DELAY);
			}
            catch (InterruptedException ex)
            {
			}
			// Clearing the initiator makes the next writer start a new group.
			this.initiator = null;
		}

		public synchronized void wakeLock()
        {
			// Wakes one thread waiting in waitLock, ending the initiator's delay before DELAY
			// expires.
			notify();
		}
	}
}
