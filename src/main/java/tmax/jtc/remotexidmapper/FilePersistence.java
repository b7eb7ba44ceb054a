/*
 * Wraps one RandomAccessFile so that every read, write, seek, length change and disk sync runs
 * under this object's lock and shares one file pointer. The positioned overloads seek first, so
 * later unpositioned writes and reads carry on from there. appendToChannel writes at the current
 * pointer and returns where the data began; readFromChannel fills the whole buffer and returns the
 * pointer after it. syncChannel forces content to the device and stores the time, and its overload
 * with an access time skips the sync when an equal or later sync has already happened.
 */
package tmax.jtc.remotexidmapper;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class FilePersistence {
    /**
     * Wall-clock milliseconds of the most recent sync; zero until the first sync, so any positive
     * access time triggers one.
     */
    private long lastSyncTime;

    /**
     * Package-visible, so code in this package can use the file without taking this object's lock.
     */
    final RandomAccessFile raf;
    private final String fileMode;

    public FilePersistence(File file, String fileMode) throws IOException {
        raf = new RandomAccessFile(file, fileMode);
        this.fileMode = fileMode;
    }

    public synchronized void writeInt(int value) throws IOException {
        raf.writeInt(value);
    }

    public synchronized void writeInt(int position, int value) throws IOException {
        raf.seek(position);
        raf.writeInt(value);
    }

    public synchronized void writeByte(byte value) throws IOException {
        raf.writeByte(value);
    }

    public synchronized void writeByte(int position, byte value) throws IOException {
        raf.seek(position);
        raf.writeByte(value);
    }

    public synchronized int readInt(int position) throws IOException {
        raf.seek(position);
        return raf.readInt();
    }

    public synchronized byte readByte(int position) throws IOException {
        raf.seek(position);
        return raf.readByte();
    }

    public synchronized long readFromChannel(byte[] buffer) throws IOException {
        int pos = 0;
        int read;

        // Loops because read may return fewer bytes than asked; a negative count means end of file
        // before the buffer filled, and the pointer stays past the bytes already read. An empty
        // buffer reads nothing and returns the current pointer.
        while (buffer.length > pos) {
            read = raf.read(buffer, pos, buffer.length - pos);
            if (read < 0)
                throw new EOFException();

            pos += read;
        }

        return raf.getFilePointer();
    }

    public synchronized long appendToChannel(byte[] buffer) throws IOException {
        // The pointer is taken before writing, so the caller gets the buffer's start offset:
        // pointer 40 and 10 bytes returns 40 and leaves the pointer at 50.
        long position = raf.getFilePointer();

        raf.write(buffer);

        return position;
    }

    public synchronized long syncChannel() throws IOException {
        // The timestamp is taken only after the flush returns, so it is never earlier than the
        // data it covers.
        raf.getFD().sync();
        return lastSyncTime = System.currentTimeMillis();
    }

    public synchronized long syncChannel(long accessTime) throws IOException {
        // Access time 1000 with a last sync at 1200 returns 1200 without syncing; access time 1300
        // syncs again.
        if (accessTime <= lastSyncTime)
            return lastSyncTime;
        return syncChannel();
    }

    public synchronized void shutdown() throws IOException {
        raf.close();
    }

    public synchronized long getLastSyncTime() {
        return lastSyncTime;
    }

    public synchronized long position() throws IOException {
        return raf.getFilePointer();
    }

    public synchronized void position(long position) throws IOException {
        raf.seek(position);
    }

    public synchronized long getLength() throws IOException {
        return raf.length();
    }

    public synchronized void setLength(long length) throws IOException {
        raf.setLength(length);
    }
    
    public String toString() {
        return new StringBuffer(String.valueOf(raf.toString())).append(", fileMode : ").append(fileMode).toString();
    }
}
