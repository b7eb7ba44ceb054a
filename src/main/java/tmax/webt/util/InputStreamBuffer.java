/*
 * Buffers bytes from a source stream so they can be peeked at fixed offsets and then parsed
 * through the InputStream interface. fillBuffer and reserve append bytes at the reading index,
 * while read, skip and the DataInputStream from getParser consume them at the parsing index.
 * Running past reading throws EOFException instead of pulling more from the source. mark and reset
 * save and restore parsing, and clear rewinds every index and shrinks a grown array back to its
 * initial size.
 */
package tmax.webt.util;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

public class InputStreamBuffer
	extends InputStream {

	private final DataInputStream from;

	private byte buffer[];
	/**
	 * reading is the end of the buffered bytes, parsing the next byte to hand out, mark a saved
	 * parsing position, and initial the capacity that clear restores.
	 */
	private int initial, reading, parsing, mark;

	public InputStreamBuffer( int length, InputStream from ) {
	    initial = length;
	    buffer = new byte[length];
	    this.from = new DataInputStream( from );
	}

	/**
	 * The offset is absolute in the array, not relative to parsing, and the byte must already be
	 * buffered.
	 */
	public int peekByte( int offset ) {
	    return buffer[offset] & 0xFF;
	}

	public int peekShort( int offset ) {
	    int ch1 = peekByte( offset );
	    int ch2 = peekByte( offset + 1 );
	    // Big-endian: bytes 0x12 then 0x34 give 0x1234.
	    return (ch1 << 8) + (ch2);
	}

	public int peekInteger( int offset ) {
	    int ch1 = peekByte( offset );
	    int ch2 = peekByte( offset + 1 );
	    int ch3 = peekByte( offset + 2 );
	    int ch4 = peekByte( offset + 3 );
	    return (ch1 << 24) + (ch2 << 16) + (ch3 << 8) + (ch4 << 0);
	}

	/**
	 * read toread more bytes from the source behind the already buffered ones.
	 */
	public void fillBuffer( int toread )
		throws IOException {

	    try {
		reserveBuffer( reading + toread );

		for ( int read;
				toread > 0;
				toread -= read, reading += read ) {
		    // read may return fewer bytes than asked, so the loop repeats until toread reaches 0;
		    // a negative count means the source has ended.
		    read = from.read( buffer, reading, toread );

		    if ( read < 0 ) throw new EOFException();
		}
	    } catch (InterruptedIOException e) {
		// Counts bytes that arrived before the interruption, so a retry appends after them instead
		// of overwriting them.
		reading += e.bytesTransferred;
		throw e;
	    }
	}

	/**
	 * grow the buffer so that it holds at least size bytes.
	 */
	public void reserveBuffer( int size ) {
	    if ( buffer.length >= size ) return;

	    // Doubles unless more is needed: length 16 with size 20 gives 32, with size 40 gives 40.
	    // Only the first reading bytes hold data, so only they are copied.
	    byte newBuffer[] = new byte[Math.max( size, buffer.length << 1 )];
	    System.arraycopy( buffer, 0, newBuffer, 0, reading );
	    buffer = newBuffer;
	}

	/**
	 * make sure at least reserve unparsed bytes are buffered.
	 */
	public void reserve( int reserve )
		throws IOException {

	    int remain = reading - parsing;

	    if ( remain >= reserve ) return;

	    // Reads only the shortfall: with 6 unparsed bytes and reserve 10, this calls
	    // fillBuffer(4).
	    fillBuffer( reserve - remain );
	}

	/**
	 * Same big-endian read as peekInteger but at parsing; four unparsed bytes must be buffered.
	 */
	public int peekMagic() {
	    int ch1 = buffer[parsing] & 255;
	    int ch2 = buffer[parsing+1] & 255;
	    int ch3 = buffer[parsing+2] & 255;
	    int ch4 = buffer[parsing+3] & 255;

	    return ((ch1 << 24) + (ch2 << 16) + (ch3 << 8) + (ch4 << 0));
	}

	public DataInputStream getParser() {
	    // Typed reads on the returned stream advance this buffer's parsing index.
	    return new DataInputStream( this );
	}

	public void clear() {
	    parsing = reading = mark = 0;

	    if (buffer.length > initial)
		buffer = new byte[initial];
	}

	/**
	 * InputStream methods used by the DataInputStream parser
	 */

	public int read()
		throws IOException {

	    if ( parsing >= reading ) throw new EOFException();

	    return buffer[parsing++] & 0xFF;
	}

	public int read( byte[] buf, int off, int len )
		throws IOException {

	    if ( off<0 || len<0 || off+len>buf.length )
	    	throw new IndexOutOfBoundsException();

	    // Hands out all len bytes or throws, never a partial count.
	    if ( parsing + len > reading ) throw new EOFException();

	    System.arraycopy( buffer, parsing, buf, off, len );
	    parsing += len;
	    return len;
	}

	public long skip( long skip )
		throws IOException {

	    if ( parsing + skip > reading ) throw new EOFException();

	    parsing += (int) skip;
	    return skip;
	}

	public int available() {
	    return (reading - parsing);
	}

 	public boolean markSupported() {
 	    return true;
 	}

 	/**
 	 * readAheadLimit is unused because the bytes stay in the array until clear.
 	 */
 	public void mark(int readAheadLimit) {
 	    mark = parsing;
 	}

 	public void reset() {
 	    parsing = mark;
 	}

 	public String toString() {
 	    return Utility.getDump( buffer, parsing, available() );
 	}

}
