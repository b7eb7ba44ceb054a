package tmax.webt.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;
import java.net.SocketOptions;

/**
 *
 * This is the implementation of the Named Pipe socket.
 *
 */
public class PipeSocketImpl {
    private String path;
    private TmaxFileDescriptor fd;
    private int timeout = 0;

    static {
        /**
         * Loading socket implementation.
         */
        try {
            System.loadLibrary("webt");
        } catch (Exception e) {
            System.err.println("cannot load webt runtime library");
        }
    }
    
    /**
     * Native method to connect to the destination path.
     */
    private native int pipeConnect(String path) throws IOException;
    
    /**
     * Native method to close connection to path.
     */
    private native void pipeClose(int fd) throws IOException;
    
    /**
     * Native method to set socket options.
     */
    private native void setsockopt(int fd, int optname, Object val) throws SocketException;
    
    /**
     * Native method to get socket options.
     */ 
    private native Object getsockopt(int fd, int optname) throws SocketException;

    /**
     * Indicates whether or not running on big endian system.
     */
    static native boolean isBigEndian();
    
    /**
     * Obtain environment variables from the system.
     */
    static native String getenv(String name);
    
    public PipeSocketImpl(String path) throws IOException {
        this.path = path;
        fd = new TmaxFileDescriptor(pipeConnect(path));
    }
    
    public InputStream getInputStream() throws IOException {
        return new PipeInputStream(fd.getFileDescriptor(), this);
    }
    
    public OutputStream getOutputStream() throws IOException {
        return new PipeOutputStream(fd.getFileDescriptor());
    }
    
    public void setOption(int optname, Object val) throws SocketException {
        switch (optname) {
        case SocketOptions.SO_TIMEOUT:
            /* for type safety. */
            timeout = ((Integer) val).intValue();
            break;
        case SocketOptions.SO_SNDBUF:
            setsockopt(fd.getFileDescriptor(), SocketOptions.SO_SNDBUF, val);
            break;
        default :
            throw new SocketException("invalid option name "+optname);
        }
    }
    
    /**
     * Gets socket options.
     */
    public Object getOption(int optname) throws SocketException {
        switch (optname) {
        case SocketOptions.SO_TIMEOUT:
            return new Integer(timeout);
        case SocketOptions.SO_SNDBUF:
            return (getsockopt(fd.getFileDescriptor(), SocketOptions.SO_SNDBUF));
        default :
            throw new SocketException("invalid option name "+optname);
        }
    }
    
    int getTimeout() {
        return timeout;
    }
    
    /**
     * Closes pipe socket.
     */
    public void close() throws IOException {
        pipeClose(fd.getFileDescriptor());
    }

}
