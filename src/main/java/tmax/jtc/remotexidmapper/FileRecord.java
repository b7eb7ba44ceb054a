/*
 * Ties a record's header, which holds its file position and entry state, to a FileRecordBlock that
 * groups writes for a delayed commit. begin() must run first, because it creates the block that
 * prepare, the participant counters, commit and the wait methods all use. The block appends each
 * prepared record through the shared persistence and stores the returned position in that record's
 * header. commit always marks the block completed, even when the write fails, so no waiting thread
 * stays blocked.
 */
package tmax.jtc.remotexidmapper;

import java.io.IOException;

/**
 * user object, which have position info in file
 */

abstract public class FileRecord extends Record {

    private final FileRecordHeader header;
    private FileRecordBlock block;
    private FilePersistence persistence;

    public FileRecord(FilePersistence persistence, FileRecordHeader header) {
        this.persistence = persistence;
        this.header = header;
    }

    abstract FileRecordBlock createBlock();

    abstract void prepareStorable() throws IOException;

    abstract byte[] getStorableBuffer();

    abstract void releaseStorable();

    long getStartTime() {
        return block.getStartTime();
    }

    byte getEntryState() {
        return header.getEntryState();
    }

    void setEntryState(byte state) {
        header.setEntryState(state);
    }

    long getPosition() {
        return header.getPosition();
    }

    void setPosition(long position) {
        header.setPosition(position);
    }

    public void begin() {
        block = createBlock();
    }

    public void prepare(FileRecord record) throws IOException {
        block.prepareRecord(record);
    }

    public int incrementParticipant() {
        return block.incrementParticipant();
    }

    public int decrementParticipant() {
        return block.decrementParticipant();
    }

    /**
     * notifyCommitted runs in finally, so waiters wake on failure as well as on success; on
     * failure the block keeps the exception for them to rethrow.
     */
    public long commit() throws IOException {
        try {
            return block.commit();
        } finally {
            block.notifyCommitted();
        }
    }

    /**
     * Without the sync flag the caller does not block and gets the block's start time instead of
     * the commit time.
     */
    public long waitCommitted() throws IOException {
        return sync ? block.waitCommitted() : block.getStartTime();
    }

    /**
     * Setting sync first makes SequencialDirectBlock.commitBlock sync the channel before the
     * commit completes.
     */
    public long waitSynchronized() throws IOException {
        sync = true;
        return block.waitCommitted();
    }

    public void synchronize() throws IOException {
            persistence.syncChannel(accessTime);
    }

    public static class SequencialDirectBlock extends FileRecordBlock {
        final FileRecord owner;

        public SequencialDirectBlock(FileRecord record) {
            this.owner = record;
        }

        public void prepareRecord(FileRecord record) throws IOException {
            long position = owner.persistence.appendToChannel(record.getStorableBuffer());
            record.setPosition(position);
        }

        public void commitBlock() throws IOException {
                if (owner.sync)
                    owner.persistence.syncChannel();
        }
    }
}
