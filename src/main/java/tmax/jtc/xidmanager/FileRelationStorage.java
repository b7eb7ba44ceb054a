/*
 * Keeps a map from TuxedoXid to ExternalXid in an append-only record file: initialize opens or
 * creates the file and replays it, append and remove write VALID or REMOVED records, and
 * checkStorageCapacity either grows the file or packs it down to the live entries. The in-memory
 * table from RelationStorage and the file position must stay in step, so the writing methods are
 * synchronized and initialize must run before any of them.
 */
package tmax.jtc.xidmanager;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import jeus.util.logging.Journal;

import tmax.webt.io.WebtLogger;
import tmax.webt.jeus.ExternalXid;
import tmax.webt.jeus.TuxedoXid;

public final class FileRelationStorage extends RelationStorage {
	private final int initial;
	private final String path;
	private final String fileName;
	private final Journal logger;
	private File storageFile;

	protected FileStorage storage;

	public FileRelationStorage(String path, String fileName, int initial) {
		this.path = path;
		this.fileName = fileName;
		this.initial = initial;

		logger = WebtLogger.getDefaultLogger();
	}

	/**
	 * Must be called before append, remove or sync, since it sets storage and storageFile.
	 */
	public synchronized void initialize() throws IOException {
		prepareFileStorage();
	}

	private void prepareFileStorage() throws IOException {
		// check if storage directory exists
		File dir = new File(path);

		// mkdirs can fail without creating anything, so its result is checked and turned into an
		// IOException.
		if (!dir.exists())
			if (!dir.mkdirs())
				throw new IOException(new StringBuffer()
						.append("failed to create storage directory ").append(
								path).toString());

		// check if storage file exists
		File storageFile = new File(getFileName());

		// An existing file is reopened and replayed into the table; otherwise an empty one is laid
		// out.
		if (storageFile.exists()) {
			this.storage = getStorageFile(storageFile);
			restore();
		} else {
			this.storage = makeNewStorage(storageFile);
		}

		// The field is set only once storage is ready, so a failure above leaves it unchanged.
		this.storageFile = storageFile;
	}

	/**
	 * Make a new storage file.
	 */
	private FileStorage makeNewStorage(File file) throws IOException {
		try {
			if (logger.isLoggable(WebtLogger.LEVEL_DEBUG)) {
				logger.log(new StringBuffer().append(
						" ------------------[FileRelationStorage/makeNewStorage:start] [FileName:")
						.append(file.getName()).append(
								"]------------------").toString());
			}

			// The file is preallocated to initial bytes of records plus the 16-byte fixed header,
			// giving checkStorageCapacity room before it must grow.
			FileStorage result = createStorageFile(file, initial
					+ STORAGE_HEADER);

			// Write Control Information
			result.writeInt(MAGIC_INDEX, MAGIC_NUMBER);
			result.writeInt(VERSION_INDEX, STORAGE_VERSION);

			// Write RelationHeader
			RelationHeader header = new RelationHeader(FileRecordHeader.EOF);
			RelationFileRecord eofRecord = result
					.createRelationRecord(header);
			result.writeRecord(eofRecord);
			// Leaves the pointer at STORAGE_HEADER, so the first appended record starts right
			// after the fixed header.
			result.position(STORAGE_HEADER);
			if (logger.isLoggable(WebtLogger.LEVEL_DEBUG)) {
				logger.log(new StringBuffer().append(
						" ------------------[FileRelationStorage/makeNewStorage:finish] [FileName:")
						.append(file.getName()).append(
								"]------------------").toString());
			}
			return result;
		} catch (IOException e) {
			// remove storage file for safe restarting
			file.delete();
			// Deleting the half-written file means the next initialize takes the create path again
			// instead of failing the magic check in restore.
			throw e;
		}
	}

	private FileStorage createStorageFile(File file, long initialLength)
			throws IOException {
		FileStorage storage = getStorageFile(file);
		storage.setLength(initialLength);
		return storage;
	}

	private FileStorage getStorageFile(File storageFile) throws IOException {
		if (logger.isLoggable(WebtLogger.LEVEL_DEBUG)) {
			logger
					.log(new StringBuffer()
							.append(
									" ------------------[FileRelationStorage/getStorageFile] [FileName:")
							.append(storageFile.getName()).append(
									"]------------------").toString());
		}
		// Mode "rw" with delay off sends writes through the direct append path, which fsyncs only
		// when a record asks for it.
		return new FileStorage(storageFile, ASYNCHRONOUS_IO_MODE, false);
	}

	private String getFileName() {
		// For path "logs" and name "xid" this yields "logs/xid.lfs".
		return new StringBuffer().append(path).append("/").append(fileName)
				.append(".lfs").toString();
	}

	/**
	 * Rewrites the file with only the VALID entries of the table; the old file survives as .tmp
	 * until the new one is written.
	 */
	private void packing() throws IOException {
		if (logger.isLoggable(WebtLogger.LEVEL_DEBUG)) {
			logger
					.log(" ------------------[FileRelationStorage/packing] start------------------");
		}

		// The channel is closed first because the file is renamed next.
		storage.shutdown();

		File temp = new File(new StringBuffer().append(getFileName()).append(
				".tmp").toString());

		// rename storageFile
		if (!storageFile.renameTo(temp)) {
			throw new IOException(
					" ------ [FileRelationStorage/packing] FAILED TO RENAME");
		}

		// recreate storage file
		storageFile = new File(getFileName());
		// makeNewStorage writes the header again and leaves the pointer at the first record slot.
		storage = makeNewStorage(storageFile);

		// write existing entries
		Iterator entries = getValues().iterator();

		while (entries.hasNext()) {
			RelationFileRecord entry = (RelationFileRecord) entries.next();
			if (entry.getEntryState() == FileRecordHeader.VALID) {
				// Sync is turned off per entry so repacking does not fsync once per record.
				entry.setSync(false);
				storage.writeRecord(entry);
			}
		}

		// The EOF marker ends the scan in restore; the pointer goes back before it so the next
		// append overwrites it.
		long pos = storage.position();
		storage.writeByte(FileRecordHeader.EOF);
		storage.position(pos);

		// remove renamed logfile
		temp.delete();
		if (logger.isLoggable(WebtLogger.LEVEL_DEBUG)) {
			logger
					.log(" ------------------[FileRelationStorage/packing] end------------------");
		}
	}

	/**
	 * Replays the record log: magic and version are checked first, then records are read from
	 * STORAGE_HEADER onward, with later records overriding earlier ones for the same xid.
	 */
	private void restore() throws IOException {
		// check if valid file storage
		int magic = storage.readInt(MAGIC_INDEX);
		if (magic != MAGIC_NUMBER)
			throw new IOException(new StringBuffer().append("file storage ")
					.append(fileName).append(" has invalid magic number ")
					.append(magic).toString());

		int version = storage.readInt(VERSION_INDEX);
		if (version != STORAGE_VERSION)
			throw new IOException(new StringBuffer().append("file storage ")
					.append(fileName).append(" has invalid version number ")
					.append(version).toString());

		storage.position(STORAGE_HEADER);
		while (true) {
			long origin = storage.position();
			RelationHeader header = storage.readRecordHeader();
			// The header is tagged with its own offset so the restored record knows where it sits
			// in the file.
			header.setPosition(origin);

			switch (header.getEntryState()) {
			// Also reached when the file ends before a full header, since readRecordHeader maps
			// EOFException to an EOF header.
			case FileRecordHeader.EOF:
				if (logger.isLoggable(WebtLogger.LEVEL_DEBUG)) {
					logger.log(new StringBuffer().append(
							" ------ [FileRelationStorage/restore:")
							.append(getFileName()).append("] ").append(header)
							.toString());
				}
				storage.position(origin); // reset to EOF state
				return;

			case FileRecordHeader.VALID: {
				RelationFileRecord entry = storage.readRecordData(header);
				addEntry(header.getTuxedoXid(), entry);
				if (logger.isLoggable(WebtLogger.LEVEL_DEBUG)) {
					logger.log(new StringBuffer().append(
							" ------ [FileRelationStorage/restore:").append(
							getFileName()).append("] ").append(entry)
							.toString());
				}
			}
				break;

			case FileRecordHeader.REMOVED: {
				// The body is read even though it is discarded so the scan continues from where
				// this record ends.
				RelationFileRecord entry = storage.readRecordData(header);
				removeEntry(header.getTuxedoXid());
				if (logger.isLoggable(WebtLogger.LEVEL_DEBUG)) {
					logger.log(new StringBuffer().append(
							" ------ [FileRelationStorage/restore:").append(
							getFileName()).append("] ").append(entry)
							.toString());
				}
			}
				break;

			default:
				// should not reach here..
				logger.log(new StringBuffer().append(
						" ------ [FileRelationStorage/restore:").append(
						getFileName()).append("] ").append(
						"invalid state.. ").append(header).toString());
				// An unknown state ends replay with the entries read so far, and the position is
				// not reset.
				return;
			}
		}
	}

	public synchronized void append(TuxedoXid tuxedoXid, ExternalXid externalXid, boolean sync)
			throws IOException {
		RelationHeader header = new RelationHeader(tuxedoXid);
		RelationFileRecord entry = storage.createRelationRecord(header);
		entry.setExternal(externalXid);

		// Capacity is checked before the entry joins the table, so a pack triggered here rewrites
		// only older entries and this one is appended afterwards.
		checkStorageCapacity();
		entry.setEntryState(FileRecordHeader.VALID);
		entry.setSync(sync);
		storage.writeRecord(entry);
		addEntry(tuxedoXid, entry);

		if (logger.isLoggable(WebtLogger.LEVEL_DEBUG)) {
			logger
					.log(new StringBuffer()
							.append(" ------ [FileRelationStorage/store:")
							.append(storageFile.getName()).append("] written ")
							.append(entry).toString());
		}
	}

	public synchronized void remove(TuxedoXid txid) throws IOException {
		// Dropping the entry from the table first keeps a pack triggered below from rewriting it
		// as VALID.
		RelationFileRecord entry = removeEntry(txid);
		if (entry == null) {
			logger.log(new StringBuffer().append(
					" ------ [FileRelationStorage/remove:").append(
					storageFile.getName()).append("] not found ")
					.append(txid).toString());
			// An unknown xid is only logged; nothing is written.
			return;
		}

		checkStorageCapacity();
		entry.setEntryState(FileRecordHeader.REMOVED);
		storage.writeRecord(entry);
		if (logger.isLoggable(WebtLogger.LEVEL_DEBUG)) {
			logger.log(new StringBuffer().append(
					" ------ [FileRelationStorage/remove:").append(
					storageFile.getName()).append("] removed ")
					.append(entry).toString());
		}
	}

	public void sync(long missed) throws IOException {
		// Fsyncs only if missed is later than the last sync time, so callers whose data an earlier
		// sync covered return at once.
		storage.syncChannel(missed);
	}

	private synchronized void checkStorageCapacity() throws IOException {
		long capacity = storage.getLength();

		// less than 512 bytes left: pack the file or grow it
		if (storage.position() + 512 > capacity) {
			// Packing is chosen when live entries fill under half the file; otherwise, for
			// example, a 1024-byte file grows to max(2048, 3072) = 3072 bytes and a 4096-byte file
			// to 8192.
			if (sizeofTable() * 2 < capacity)
				packing();
			else
				storage.setLength(Math.max(capacity * 2, capacity + 2 * 1024));
		}
	}

	/**
	 * Errors from shutdown are swallowed so the table is still cleared; storage is null
	 * afterwards, so further use needs initialize again.
	 */
	public void close() {
		try {
			if (logger.isLoggable(WebtLogger.LEVEL_DEBUG)) {
				logger.log(new StringBuffer().append(
						" ------ [FileRelationStorage/close:").append(
						storageFile.getName()).append("]").toString());
			}
			storage.shutdown();
		} catch (Throwable t) {
		} finally {
			storage = null;
		}

		clearAll();
	}
}
