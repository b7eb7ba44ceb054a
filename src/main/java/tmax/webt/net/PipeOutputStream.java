/*
 * Writes bytes to a native descriptor through pipeWrite, retrying until every requested byte is
 * accepted. A negative return marks the stream as ended, and later single-byte writes then fail at
 * once. flush and close leave the descriptor untouched.
 */
package tmax.webt.net;

import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;

/**
 *
 * File descriptor based output stream.
 */
class PipeOutputStream extends OutputStream {
    private int fd;
    private boolean eof;
    
    PipeOutputStream(int fd) throws IOException {
        this.fd = fd;
    }
    
    private native int pipeWrite(byte b[], int off, int len, int fd) throws IOException;
    
    public void write(int b) throws IOException {
        if (eof) {
            throw new EOFException("EOF on "+this.toString());
        }
        int n;
        byte temp[] = new byte[1];
        temp[0] = (byte)b;
        while ((n = pipeWrite(temp, 0, 1, fd)) == 0);
        if (n < 0) {
            eof = true;
            throw new EOFException("EOF on "+this.toString());
        }
    }
    
    public void write(byte b[]) throws IOException {
        write(b, 0, b.length);
    }
    
    public void write(byte b[], int off, int len) throws IOException {
        // The bounds test also rejects an off plus len that overflows to a negative int.
        if (b == null) {
            throw new NullPointerException();
        } else if (off < 0 || off > b.length || len < 0 ||
                (off + len) > b.length || (off + len) < 0) {
            throw new IndexOutOfBoundsException();
        } else if (len == 0) {
            return;
        }
        int n;
        while (len > 0) {
            // A zero return leaves off and len unchanged, so the loop simply retries.
            if ((n = pipeWrite(b, off, len, fd)) < 0) {
                eof = true;
                throw new EOFException("EOF on "+this.toString());
            }
            // Partial writes advance the window; for example, with len 10, a return of 4 leaves 6
            // bytes starting 4 further on.
            off += n;
            len -= n;
        }
    }
    
    public void flush() throws IOException {
    }
    
    public void close() throws IOException {
    }
}
