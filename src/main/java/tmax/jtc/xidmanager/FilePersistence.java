package tmax.jtc.xidmanager;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class FilePersistence {
	private long lastSyncTime;
	final RandomAccessFile raf;
	private final String fileMode;

	public FilePersistence(File file, String mode) throws IOException {
		this.raf = new RandomAccessFile(file, mode);
		this.fileMode = mode;
	}

	/**
	 * Write given value to the current position.
	 */
	public synchronized void writeInt(int value) throws IOException {
		raf.writeInt(value);
	}

	/**
	 * Position file reader and write given value.
	 */
	public synchronized void writeInt(int index, int value) throws IOException {
		raf.seek(index);
		raf.writeInt(value);
	}

	/**
	 * Write given value to the current position.
	 */
	public synchronized void writeByte(byte value) throws IOException {
		raf.writeByte(value);
	}

	/**
	 * Position file reader and write given value.
	 */
	public synchronized void writeByte(int index, byte value)
			throws IOException {
		raf.seek(index);
		raf.writeByte(value);
	}

	/**
	 * Position file reader and read a value from given position.
	 */
	public synchronized int readInt(int index) throws IOException {
		raf.seek(index);
		return raf.readInt();
	}

	/**
	 * Position file reader and read a value from given position.
	 */
	public synchronized byte readByte(int index) throws IOException {
		raf.seek(index);
		return raf.readByte();
	}

	/**
	 * Read bytes from the current position of file reader to given buffer.
	 */
	public synchronized long readFromChannel(byte[] buffer) throws IOException {
		int length = 0;
		while (buffer.length > length) {
			int readLength = raf.read(buffer, length, buffer.length - length);
			if (readLength < 0) {
				throw new EOFException();
			}
			length += readLength;
		}
		return raf.getFilePointer();
	}

	/**
	 * Write bytes from the current position of file writer.
	 */
	public synchronized long appendToChannel(byte[] buffer) throws IOException {
		long appendBase = raf.getFilePointer();
		raf.write(buffer);
		return appendBase;
	}

	public synchronized long syncChannel() throws IOException {
		raf.getFD().sync();
		lastSyncTime = System.currentTimeMillis();
		return lastSyncTime;
	}

	public synchronized long syncChannel(long accessTime) throws IOException {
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

	public synchronized void position(long filePointer) throws IOException {
		raf.seek(filePointer);
	}

	public synchronized long getLength() throws IOException {
		return raf.length();
	}

	public synchronized void setLength(long length) throws IOException {
		raf.setLength(length);
	}

	public String toString() {
		return new StringBuffer().append(
				raf.toString()).append(", fileMode : ")
				.append(fileMode).toString();
	}
}
