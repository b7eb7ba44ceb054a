/*
 * Reads from a file descriptor through a native call, taking the socket implementation's timeout
 * on each read. The single-byte and whole-array reads both go through read(byte[], int, int),
 * which checks bounds, turns a native 0 into a timeout exception and remembers end of stream.
 */
package tmax.webt.net;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;

/**
 *
 * File descriptor based input stream.
 */
class PipeInputStream extends InputStream {
    private int fd;
    private PipeSocketImpl impl;
    private boolean eof;
    
    PipeInputStream(int fd, PipeSocketImpl impl) throws IOException {
        this.fd = fd;
        this.impl = impl;
    }
    
    /**
     * Native method to read; returns -1 on EOF and 0 when timeout(ms) expires.
     */
    private native int pipeRead(byte b[], int off, int len, int fd, int timeout) throws IOException;
    
    public int read() throws IOException {
        byte temp[] = new byte[1];
        int n = read(temp, 0, 1);
        // Masking keeps the result in 0..255, so a byte 0xFF comes back as 255 and is not mistaken
        // for -1, end of stream.
        return (n < 0) ? -1 : (temp[0] & 0xff);
    }
    
    public int read(byte b[]) throws IOException {
        return read(b, 0, b.length);
    }
    
    public int read(byte b[], int off, int len) throws IOException {
        if (b == null) {
            throw new NullPointerException();
        } else if (off < 0 || off > b.length || len < 0 ||
                (off + len) > b.length || (off + len) < 0) {
            throw new IndexOutOfBoundsException();
        } else if (len == 0) {
            return 0;
        }
        // Once end of stream has been seen, later reads return -1 without calling native code
        // again.
        if (eof) {
            return -1;
        }
        // The timeout is fetched from the socket implementation on every read, not stored in this
        // stream.
        int n = pipeRead(b, off, len, fd, impl.getTimeout());
        if (n == 0) {
            throw new SocketTimeoutException("Read timed out");
        }
        if (n < 0) {
            eof = true;
        }
        return n;
    }
    
    public void close() throws IOException {
    }
}
