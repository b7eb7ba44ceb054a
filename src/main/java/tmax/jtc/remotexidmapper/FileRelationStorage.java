/*
 * Keeps a file-backed log of mappings from a TuxedoXid to an ExternalXid, and the live set is held
 * in the inherited table. The file starts with a 16-byte header holding a magic number and a
 * version, followed by records written one after another and ended by an EOF marker. initialize
 * either replays an existing file or creates a new one. append writes a VALID record and remove
 * writes a REMOVED copy, so the file only grows until checkStorageCapacity compacts it to the live
 * records or enlarges it.
 */
package tmax.jtc.remotexidmapper;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import jeus.util.logging.Journal;

import tmax.webt.io.WebtLogger;
import tmax.webt.jeus.ExternalXid;
import tmax.webt.jeus.TuxedoXid;

/**
 * recoverable local storage to store tid mapping data for uncompleted external resource based transaction.
 * mapping information consists of localxid and externalxid pair
 */
public final class FileRelationStorage extends RelationStorage {

    private final int initial;

    private final String path;
    private final String fileName;

    private final Journal logger;

    private File storageFile;

    protected FileStorage storage;

    public FileRelationStorage(String path, String fileName, int size) {
        this.path = path;
        this.fileName = fileName;
        initial = size;
        logger = WebtLogger.getDefaultLogger();
    }

    public synchronized void initialize() throws IOException {
        prepareFileStorage();
    }

    private void prepareFileStorage() throws IOException {
        File f = new File(path);
        if (!f.exists() && !f.mkdirs())
            throw new IOException(new StringBuffer("failed to create storage directory ").append(path).toString());

        f = new File(getFileName());
        if (f.exists()) {
            storage = getStorageFile(f);
            restore();
        } else {
            storage = makeNewStorage(f);
        }
        storageFile = f;
    }

    private FileStorage makeNewStorage(File f) throws IOException {

        try {
            if (logger.isLoggable(WebtLogger.LEVEL_DEBUG))
                logger.log(new StringBuffer(" ------------------[FileRelationStorage/makeNewStorage:start] [FileName:")
                        .append(f.getName()).append("]------------------").toString());
            // The file is sized to the caller's initial size plus the 16-byte header, so records
            // have that much room before checkStorageCapacity grows it.
            FileStorage storage = createStorageFile(f, initial + STORAGE_HEADER);

            storage.writeInt(MAGIC_INDEX, MAGIC_NUMBER);
            storage.writeInt(VERSION_INDEX, STORAGE_VERSION);

            // A record whose state is EOF marks the end of data, and a new file starts with one so
            // that it replays to an empty table.
            RelationHeader header = new RelationHeader(FileRecordHeader.EOF);
            RelationFileRecord record = storage.createRelationRecord(header);
            storage.writeRecord(record);

            storage.position(STORAGE_HEADER);

            if (logger.isLoggable(WebtLogger.LEVEL_DEBUG))
                logger.log(new StringBuffer(" ------------------[FileRelationStorage/makeNewStorage:finish] [FileName:")
                        .append(f.getName()).append("]------------------").toString());
            return storage;
        } catch (IOException e) {
            // The partly built file is deleted so that the next initialize does not try to replay
            // it.
            f.delete();
            throw e;
        }
    }

    private FileStorage createStorageFile(File f, long initialSize) throws IOException {
        FileStorage file = getStorageFile(f);
        file.setLength(initialSize);
        return file;
    }

    private FileStorage getStorageFile(File f) throws IOException {
        if (logger.isLoggable(WebtLogger.LEVEL_DEBUG))
            logger.log(new StringBuffer(" ------------------[FileRelationStorage/getStorageFile] [FileName:")
                    .append(f.getName()).append("]------------------").toString());
        // delay is false, so every writeRecord on this storage takes the direct append path; the
        // rw mode keeps each record's sync flag in effect.
        return new FileStorage(f, ASYNCHRONOUS_IO_MODE, false);
    }

    private String getFileName() {
        return new StringBuffer(String.valueOf(path)).append("/").append(fileName).append(".lfs").toString();
    }

    /**
     * Compaction: the old file is shut down and renamed aside, a fresh file is built, and only
     * VALID records from the in-memory table are rewritten, with sync turned off. An EOF byte
     * follows them and the position is moved back onto it, so the next record written lands on the
     * marker. The renamed copy is deleted only after the rewrite finishes.
     */
    private void packing() throws IOException {
        if (logger.isLoggable(WebtLogger.LEVEL_DEBUG))
            logger.log(" ------------------[FileRelationStorage/packing] start------------------");
        storage.shutdown();
        File temp = new File(new StringBuffer(String.valueOf(getFileName())).append(".tmp").toString());
        if (!storageFile.renameTo(temp))
            throw new IOException(" ------ [FileRelationStorage/packing] FAILED TO RENAME");
        storageFile = new File(getFileName());
        storage = makeNewStorage(storageFile);

        for (Iterator it = getValues().iterator(); it.hasNext();) {
            RelationFileRecord entry = (RelationFileRecord) it.next();
            if (entry.getEntryState() == FileRecordHeader.VALID) {
                entry.setSync(false);
                storage.writeRecord(entry);
            }
        }

        long lastPosition = storage.position();
        storage.writeByte(FileRecordHeader.EOF);
        storage.position(lastPosition);

        temp.delete();
        if (logger.isLoggable(WebtLogger.LEVEL_DEBUG))
            logger.log(" ------------------[FileRelationStorage/packing] end------------------");
    }

    /**
     * Replays the log from the end of the header. A VALID record puts its pair into the table, a
     * REMOVED record takes its xid out, and a later record for the same xid overrides an earlier
     * one. A REMOVED record's data is still read so that reading moves past it. A short read
     * yields an EOF header, so a truncated file ends replay the same way a normal end does.
     */
    private void restore() throws IOException {
        int magic = storage.readInt(MAGIC_INDEX);
        if (magic != MAGIC_NUMBER)
            throw new IOException(new StringBuffer("file storage ").append(fileName).append(" has invalid magic number ")
                    .append(magic).toString());

        int version = storage.readInt(VERSION_INDEX);
        if (version != STORAGE_VERSION)
            throw new IOException(new StringBuffer("file storage ").append(fileName)
                    .append(" has invalid version number ").append(version).toString());

        storage.position(STORAGE_HEADER);
        while (true) {
            long lastPosition = storage.position();
            RelationHeader header = storage.readRecordHeader();
            header.setPosition(lastPosition);
            switch (header.getEntryState()) {
            case FileRecordHeader.EOF:
                // Leaves the position at the start of the EOF header, which is where the next
                // append begins.
                storage.position(lastPosition);
                if (logger.isLoggable(WebtLogger.LEVEL_DEBUG))
                    logger.log(new StringBuffer(" ------ [FileRelationStorage/restore:").append(getFileName()).append("] ")
                            .append(header).toString());
                return;

            case FileRecordHeader.VALID:
                RelationFileRecord record = storage.readRecordData(header);
                addEntry(header.getTuxedoXid(), record);
                if (logger.isLoggable(WebtLogger.LEVEL_DEBUG))
                    logger.log(new StringBuffer(" ------ [FileRelationStorage/restore:").append(getFileName()).append("] ")
                            .append(record).toString());
                break;

            case FileRecordHeader.REMOVED:
                record = storage.readRecordData(header);
                removeEntry(header.getTuxedoXid());
                if (logger.isLoggable(WebtLogger.LEVEL_DEBUG))
                    logger.log(new StringBuffer(" ------ [FileRelationStorage/restore:").append(getFileName()).append("] ")
                            .append(record).toString());
                break;

            // An unknown state ends replay at this point and keeps whatever was read so far; no
            // exception is raised.
            default:
                logger.log(new StringBuffer(" ------ [FileRelationStorage/restore:").append(getFileName())
                        .append("] invalid state.. ").append(header).toString());
                return;
            }
        }
    }

    public synchronized void append(TuxedoXid txid, ExternalXid exid, boolean sync) throws IOException {

        RelationHeader header = new RelationHeader(txid);
        RelationFileRecord record = storage.createRelationRecord(header);
        record.setExternal(exid);
        // Runs before the record joins the table, so a compaction triggered here does not also
        // write this new record.
        checkStorageCapacity();
        record.setEntryState(FileRecordHeader.VALID);

        record.setSync(sync);
        storage.writeRecord(record);
        addEntry(txid, record);

        if (logger.isLoggable(WebtLogger.LEVEL_DEBUG))
            logger.log(new StringBuffer(" ------ [FileRelationStorage/store:").append(storageFile.getName())
                    .append("] written ").append(record).toString());
    }

    /**
     * The entry leaves the table first, so a compaction triggered by the capacity check drops it.
     * A REMOVED copy is then appended so that replay drops it too. An unknown xid is only logged,
     * and nothing is written.
     */
    public synchronized void remove(TuxedoXid txid) throws IOException {
        RelationFileRecord entry = removeEntry(txid);
        if (entry == null) {
            logger.log(new StringBuffer(" ------ [FileRelationStorage/remove:").append(storageFile.getName())
                    .append("] not found ").append(txid).toString());
            return;
        }

        checkStorageCapacity();

        entry.setEntryState(FileRecordHeader.REMOVED);
        storage.writeRecord(entry);

        if (logger.isLoggable(WebtLogger.LEVEL_DEBUG))
            logger.log(new StringBuffer(" ------ [FileRelationStorage/remove:").append(storageFile.getName())
                    .append("] removed ").append(entry).toString());
    }

    public void sync(long accessTime) throws IOException {
        storage.syncChannel(accessTime);
    }

    /**
     * Acts only when fewer than 512 bytes remain past the write position. If live records take
     * less than half the file, it compacts; otherwise it grows the file to the larger of double
     * the length or the length plus 2048. For example, with length 1024 and 300 live bytes, 600 <
     * 1024, so it packs. With 600 live bytes, 1200 >= 1024, so the length becomes max(2048, 3072)
     * = 3072.
     */
    private synchronized void checkStorageCapacity() throws IOException {
        long length = storage.getLength();
        if (storage.position() + 512 > length) {
            if (sizeofTable() * 2 < length)
                packing();
            else
                storage.setLength(Math.max(length * 2, length + 2048));
        }
    }

    /**
     * Shutdown errors are swallowed and the table is emptied. storage is null afterwards, so
     * initialize must run again before any further append or remove.
     */
    public void close() {
        try {
            if (logger.isLoggable(WebtLogger.LEVEL_DEBUG))
                logger.log(new StringBuffer(" ------ [FileRelationStorage/close:").append(storageFile.getName()).append("]")
                        .toString());
            storage.shutdown();
        } catch (Throwable e) {/* ignored */
        } finally {
            storage = null;
        }
        clearAll();
    }
}
