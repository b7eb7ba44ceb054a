/*
 * Keeps an in-memory map from transaction ids to external Xids, mirrored in a log file named
 * path/fileName.lfs. initialize must run first: it replays an existing file into the map or
 * creates a new one. append writes a VALID record and remove writes the entry back as REMOVED, so
 * the file grows and the latest record for an id wins on replay. Before each write the capacity
 * check either lengthens the file or packs it into a new file holding only live entries.
 */
package tmax.webt.jeus;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import jeus.util.logging.Journal;

import tmax.webt.io.WebtLogger;

/**
 * This class manages a kind of a file-persistent, in-memory map,
 * each entry of which has a tmax transaction ID as its key, and an external Xid object as its value.
 * If an entry is removed, its corresponding file record is marked as removed.
 * When the file runs short of space, this map instance either rewrites its file storage(i.e. packing it)
 * or extends the file.
 */
public final class FileRelationStorage extends RelationStorage
{ 
  /**
   * Initial data size in bytes; the new file is sized to this plus STORAGE_HEADER.
   */
  private final int initial;
  private final String path, fileName;
  private final Journal logger;
  /**
   * The open log file; packing renames it, and it stays null until initialize.
   */
  private File storageFile;
  protected FileStorage storage;
  
  /**
   * creates a new instance.
   * @param path The parent directory of a managed file.
   * @param fileName The file name under the parent directory.
   * @param size The initial size of the backing file.
   */
  public FileRelationStorage(String path, String fileName, int size)
  {
    this.path = path;
    this.fileName = fileName;
    initial = size;
    logger = WebtLogger.getDefaultLogger();
  }

  public synchronized void initialize()
  throws IOException
  { prepareFileStorage(); }

  private void prepareFileStorage()
  throws IOException
  {
    File f = new File(path);
    // The directory is created only when missing; if that fails no file is opened.
    if(!f.exists()&&!f.mkdirs()) {
      throw new IOException(new StringBuffer().append("failed to create storage directory ").append(path).toString());
    }
    f = new File(getFileName());
    if(f.exists()) {
      storage = getStorageFile(f);
      restore();
    } else {
      storage = makeNewStorage(f);
    }
    // Assigned only after the storage opened, or was created and restored, without error.
    storageFile = f;
  }

  private FileStorage makeNewStorage(File f)
  throws IOException
  {
    try {
      if(logger.isLoggable(WebtLogger.LEVEL_DEBUG)) logger.log(" ------------------[FileRelationStorage/makeNewStorage:start] [FileName:"+f.getName()+"]------------------");
      FileStorage storage = createStorageFile(f, initial + STORAGE_HEADER);
      // file header: magic number and format version
      storage.writeInt(MAGIC_INDEX, MAGIC_NUMBER);
      storage.writeInt(VERSION_INDEX, STORAGE_VERSION);
      // An EOF-state record ends the new file, so restoring it stops at once.
      RelationHeader header = new RelationHeader(FileRecordHeader.EOF);
      RelationFileRecord record = storage.createRelationRecord(header);
      storage.writeRecord(record);
      // The pointer goes back to the first record slot, so the first append overwrites the EOF
      // marker.
      storage.position(STORAGE_HEADER);
      if(logger.isLoggable(WebtLogger.LEVEL_DEBUG)) logger.log(" ------------------[FileRelationStorage/makeNewStorage:finish] [FileName:"+f.getName()+"]------------------");
      return storage;
    } catch(IOException e) {
      // The partial file is deleted so a later initialize does not try to restore an incomplete
      // header.
      f.delete();
      throw e;
    }
  }

  private FileStorage createStorageFile(File f, long initialSize)
  throws IOException
  {
    FileStorage file = getStorageFile(f);
    file.setLength(initialSize);
    return file;
  }

  private FileStorage getStorageFile(File f)
  throws IOException
  {
    if(logger.isLoggable(WebtLogger.LEVEL_DEBUG)) logger.log(" ------------------[FileRelationStorage/getStorageFile] [FileName:"+f.getName()+"]------------------");
    return new FileStorage(f, ASYNCHRONOUS_IO_MODE, false);
  }

  /**
   * For example path "/data" and fileName "rel" give "/data/rel.lfs".
   */
  private String getFileName()
  { return new StringBuffer().append(path).append("/").append(fileName).append(".lfs").toString(); }

  private void packing()
  throws IOException
  {
    if(logger.isLoggable(WebtLogger.LEVEL_DEBUG)) logger.log(" ------------------[FileRelationStorage/packing] start------------------");
    storage.shutdown();
    // The old file is kept as a .tmp copy until every live entry has been rewritten, and is
    // deleted only after that.
    File temp = new File(getFileName()+".tmp");
    if(storageFile.renameTo(temp)==false) throw new IOException(" ------ [FileRelationStorage/packing] FAILED TO RENAME");
    storageFile = new File(getFileName());
    storage = makeNewStorage(storageFile);
    for(Iterator it = getValues().iterator(); it.hasNext();) {
      RelationFileRecord entry = (RelationFileRecord)it.next();
      // Only VALID entries are copied; REMOVED ones are dropped, which is what shrinks the file.
      if(entry.getEntryState() != FileRecordHeader.VALID) continue;
      // Clears each entry's sync flag before rewriting it.
      entry.setSync(false);
      storage.writeRecord(entry);
    }
    long lastPosition = storage.position();
    // An EOF byte ends the packed data, and the pointer steps back so the next append overwrites
    // it.
    storage.writeByte(FileRecordHeader.EOF);
    storage.position(lastPosition);
    temp.delete();
    if(logger.isLoggable(WebtLogger.LEVEL_DEBUG)) logger.log(" ------------------[FileRelationStorage/packing] end------------------");
  }

  private void restore()
  throws IOException
  {
    int magic = storage.readInt(MAGIC_INDEX);
    // A wrong magic number or version fails with IOException before any record is read.
    if(magic != MAGIC_NUMBER) {
      throw new IOException(new StringBuffer("file storage ").append(fileName).append(" has invalid magic number ").append(magic).toString());
    }
    int version = storage.readInt(VERSION_INDEX);
    if(version != STORAGE_VERSION) {
      throw new IOException(new StringBuffer("file storage ").append(fileName).append(" has invalid version number ").append(version).toString());
    }
    storage.position(STORAGE_HEADER);
    READ: while(true) {
      // The offset before each header is stored on it as that record's position.
      long lastPosition = storage.position();
      RelationHeader header = storage.readRecordHeader();
      header.setPosition(lastPosition);
      RelationFileRecord record;
      switch(header.getEntryState()) {
        case FileRecordHeader.EOF:
          // Leaves the pointer on the EOF marker so new appends overwrite it.
          storage.position(lastPosition);
          if(logger.isLoggable(WebtLogger.LEVEL_DEBUG)) logger.log(new StringBuffer(" ------ [FileRelationStorage/restore:").append(getFileName()).append("] ").append(header).toString());
          break READ;
        case FileRecordHeader.REMOVED:
          // The data is still read to move past this record; the id is then dropped from the map,
          // so a later REMOVED record cancels an earlier VALID one.
          record = storage.readRecordData(header);
          removeEntry(header.getTmaxXid());
          if(logger.isLoggable(WebtLogger.LEVEL_DEBUG)) logger.log(new StringBuffer(" ------ [FileRelationStorage/restore:").append(getFileName()).append("] ").append(record).toString());
          break;
        case FileRecordHeader.VALID:
          record = storage.readRecordData(header);
          addEntry(header.getTmaxXid(), record);
          if(logger.isLoggable(WebtLogger.LEVEL_DEBUG)) logger.log(new StringBuffer(" ------ [FileRelationStorage/restore:").append(getFileName()).append("] ").append(record).toString());
          break;
        default:
          // An unknown state byte stops replay; entries read so far stay in the map.
          logger.log(new StringBuffer(" ------ [FileRelationStorage/restore:").append(getFileName()).append("] invalid state.. ").append(header).toString());
          break READ;
      }
    }
  }

  public synchronized void append(TmaxXid txid, ExternalXid exid, boolean sync)
  throws IOException
  {
    RelationHeader header = new RelationHeader(txid);
    RelationFileRecord record = storage.createRelationRecord(header);
    record.setExternal(exid);
    // Capacity is checked before writing; if the write throws, the map is left unchanged because
    // addEntry runs afterwards.
    checkStorageCapacity();
    record.setEntryState(FileRecordHeader.VALID);
    record.setSync(sync);
    storage.writeRecord(record);
    addEntry(txid, record);
    if(logger.isLoggable(WebtLogger.LEVEL_DEBUG)) logger.log(" ------ [FileRelationStorage/store:"+storageFile.getName()+"] written "+record);
  }

  public synchronized void remove(TmaxXid txid)
  throws IOException
  {
    // The in-memory entry goes first; an unknown id is only logged and nothing is written.
    RelationFileRecord entry = removeEntry(txid);
    if(entry==null) {
      logger.log(" ------ [FileRelationStorage/remove:"+storageFile.getName()+"] not found "+txid);
      return;
    }
    checkStorageCapacity();
    entry.setEntryState(FileRecordHeader.REMOVED);
    storage.writeRecord(entry);
    if(logger.isLoggable(WebtLogger.LEVEL_DEBUG)) logger.log(" ------ [FileRelationStorage/remove:"+storageFile.getName()+"] removed "+entry);
  }

  public void sync(long accessTime)
  throws IOException
  { storage.syncChannel(accessTime); }

  private synchronized void checkStorageCapacity()
  throws IOException
  {
    long length = storage.getLength();
    // Acts when fewer than 512 bytes remain past the pointer; for example length 4096 and position
    // 3700 gives 4212 > 4096.
    if((storage.position()+512L)>length) {
      // Packs when twice sizeofTable() is below the file length; otherwise it grows, for example
      // 1000 to max(2000, 3048) = 3048, or 4096 to 8192.
      if(sizeofTable()*2 < length) {
        packing();
      } else {
        storage.setLength(Math.max(length*2, length+2048L));
      }
    }
  }

  public void close()
  {
    try {
      if(logger.isLoggable(WebtLogger.LEVEL_DEBUG)) logger.log(" ------ [FileRelationStorage/close:"+storageFile.getName()+"]");
      // Errors from shutdown are ignored; storage is set to null and the map cleared either way.
      storage.shutdown();
    } catch(Throwable t){
    } finally {
      storage = null;
    }
    clearAll();
  }
}
