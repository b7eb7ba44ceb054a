package tmax.webt.net;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketOptions;

/**
 *
 * TmaxEL Named Pipe socket.  Uses pipes to establish communications with other tmaxel processes.
 * 
 * @see tmax.webt.net.PipeSocketImpl
 * @see tmax.webt.net.PipeInputStream
 * @see tmax.webt.net.PipeOutputStream
 *
 */
public class PipeSocket extends Socket {
    public static String TMAX_PIPE_PATH;
    private PipeSocketImpl impl;
    private String path;
    private int port;
    private String address;
    
    public static boolean BIG_ENDIAN;

    static {
	/* the tmax pipe daemon path is obtained only once. */
	TMAX_PIPE_PATH = PipeSocketImpl.getenv("TMAXDIR");
	// Drops one trailing separator, since every path appended below starts with a separator; a
	// TMAXDIR ending in a separator would otherwise produce a doubled separator in the pipe name.
	if (TMAX_PIPE_PATH != null && TMAX_PIPE_PATH.endsWith(File.separator)) {
	    TMAX_PIPE_PATH = TMAX_PIPE_PATH.substring(0, TMAX_PIPE_PATH.length() - 1);
	}
	BIG_ENDIAN = PipeSocketImpl.isBigEndian();
    }
    
    
    /**
     * Creates a TmaxEL Named Pipe Socket for communications with the path specified.
     * @param path <code>String</code> path to TmaxEL Named Pipe.
     *
     * @exception <code>IOException</code>If input/output exception occurs.
     */
    public PipeSocket(String path) throws IOException {
	
	// The static block leaves TMAX_PIPE_PATH null when TMAXDIR is unset, so each constructor
	// checks it; an empty value is rejected as well.
	if (TMAX_PIPE_PATH == null || TMAX_PIPE_PATH.equals("")) {
	    throw new IOException("TMAXDIR not set");
	}
	this.path = TMAX_PIPE_PATH + path;
	// Port -1 marks a pipe opened without a port; getPort and getLocalPort return it unchanged.
	this.port = -1;
	this.address = null;
	impl = new PipeSocketImpl(this.path);
    }
    
    /**
     * Creates a TmaxEL Named Pipe Socket for communications with the path specified.
     * @param	path	<code>String</code> path to TmaxEL Named Pipe.
     * @param 	address <code>String</code> address denoting destination of socket.
     * @param	port	<code>int</code> number of port to indicate destination of socket.
     * @exception <code>IOException</code>If input/output exception occurs.
     */
    public PipeSocket(String path, String address, int port) throws IOException {
        if (TMAX_PIPE_PATH == null || TMAX_PIPE_PATH.equals("")) {
	    throw new IOException("TMAXDIR not set");
	}
	// The address is kept only for getInetAddress; the pipe name here includes neither address nor
	// port.
	this.path = TMAX_PIPE_PATH + path;
	this.port = port;
	this.address = address;
	impl = new PipeSocketImpl(this.path);
    }
    
    /**
     * Creates a TmaxEL Named Pipe Socket for communications with the path specified.
     * @param	path	<code>String</code> path to TmaxEL Named Pipe.
     * @param	port	<code>int</code> number of port to indicate destination of socket.
     * @exception <code>IOException</code>If input/output exception occurs.
     */
    public PipeSocket(String path, int port) throws IOException {
	if (TMAX_PIPE_PATH == null || TMAX_PIPE_PATH.equals("")) {
	    throw new IOException("TMAXDIR not set");
	}
	this.path = TMAX_PIPE_PATH + path;
	this.port = port;
	this.address = null;
	// The pipe name is the path with the decimal port appended, e.g. port 8888 opens TMAXDIR +
	// path + "8888".
	impl = new PipeSocketImpl(this.path + Integer.toString(port));
    }    

    /**
     * Same as the port form, with the port computed as startPort + hthno, e.g. 8000 and 3 give
     * port 8003 and a pipe name ending in "8003".
     */
    public PipeSocket(String path, int startPort, int hthno) throws IOException {
	if (TMAX_PIPE_PATH == null || TMAX_PIPE_PATH.equals("")) {
	    throw new IOException("TMAXDIR not set");
	}
	this.path = TMAX_PIPE_PATH + path;
	this.port = startPort + hthno;
	this.address = null;
	impl = new PipeSocketImpl(this.path + Integer.toString(this.port));
    }    
    
    
    /**
     * <b>TMAXEL ONLY</b> Returns the assigned path of the TmaxEL Named Pipe.
     * @return	<code>String</code> representation of TmaxEL Named Pipe.
     */
    public String getPath() {
        return path;
    }
    
    
    /**
     * <b>TMAXEL ONLY</b> Returns the address of the destination for a TmaxEL named pipe.
     * @return  <code> InetAddress </code> of the destination for a pipe.
     * @see java.net.InetAddress.
     */
    public InetAddress getInetAddress() {
        try {
            // Without an address the destination is reported as the local host; any lookup failure
            // yields null rather than an exception.
            if (address != null) {
                return InetAddress.getByName(address);
            } else {
                return InetAddress.getLocalHost();
            }
        } catch (Exception e) {
            return null;
        }
    }
    
    /**
     * <b>TMAXEL ONLY</b> Returns the local address of the destination for a TmaxEL named pipe.
     * @return  <code> InetAddress </code> of the local host.
     * @see java.net.InetAddress.
     */
    public InetAddress getLocalAddress() {
        try {
            return InetAddress.getLocalHost();
        } catch (Exception e) {
            return null;
        }
    }
    
    /**
     * <b>TMAXEL ONLY</b> Returns the port of the destination for a TmaxEL named pipe.
     * @return  <code> int </code> representing the port.
     */
    public int getPort() {
        return port;
    }
    
    /**
     * <b>TMAXEL ONLY</b> Returns the local port number.
     * @return	<code> int </code> representing local port.
     */
    public int getLocalPort() {
        // A pipe carries a single port number, so the local port is the same value as the
        // destination port.
        return port;
    }
    
    /**
     * <b>TMAXEL ONLY</b> Returns InputStream implementation for this TmaxEL Named Pipe.
     *
     * Currently implemented as an extended java.io.InputStream with certain
     * restrictions that pertain to the type of data being transmitted over 
     * the TmaxEL Named Pipe.
     *
     * @return	<code> InputStream </code> Pipe InputStream.
     * @see	tmax.webt.net.PipeInputStream
     */
    public InputStream getInputStream() throws IOException {
        return impl.getInputStream();
    }
    
    
    /** 
     * <b>TMAXEL ONLY</b> Returns OutputStream implementation for this TmaxEL Named Pipe.
     *
     * This is currently implemented as an extended java.io.OutputStream implementation 
     * that is specifically for use with or by TmaxEL processes.
     *
     * @return  <code> OutputStream</code> Pipe OutputStream.
     * @see tmax.webt.net.PipeOutputStream
     */
    public OutputStream getOutputStream() throws IOException {
        return impl.getOutputStream();
    }
    
    
    /**
     * <b>TMAXEL ONLY</b> Sets the socket timeout value.
     *
     * @param timeout <code> int </code> representing timeout value.
     */
    public synchronized void setSoTimeout(int timeout) throws SocketException {
        // Options are held by the pipe implementation; this setter and the getters below
        // synchronize on this socket.
        impl.setOption(SocketOptions.SO_TIMEOUT, new Integer(timeout));
    }
    
    /**
     * <b>TMAXEL ONLY</b> Returns the current socket timeout value.
     * @return <code> int </code> representing the current socket timeout value.
     */
    public synchronized int getSoTimeout() throws SocketException {
        Object o = impl.getOption(SocketOptions.SO_TIMEOUT);
        /* extra type safety */
        if (o instanceof Integer) {
            return ((Integer) o).intValue();
        } else {
            // An unset or non-Integer option reads as 0.
            return 0;
        }
    }
    
    /**
     * <b>TMAXEL ONLY</b> Sets the send buffer size for the socket.
     * @param size <code> int </code> representing the buffer size.
     */
    public synchronized void setSendBufferSize(int size) throws SocketException {
        // Zero and negative sizes are rejected with an unchecked IllegalArgumentException, not a
        // SocketException.
        if (!(size > 0)) {
            throw new IllegalArgumentException("invalid buffer size "+size);
        }
        impl.setOption(SocketOptions.SO_SNDBUF, new Integer(size));
    }
    
    /**
     * <b> TMAXEL ONLY </b> Returns the data send buffer size.
     * @return  <code> int </code> representing size of the send buffer.
     */
    public synchronized int getSendBufferSize() throws SocketException {
        // The size reads as 0 when the option is unset or not an Integer.
        int result = 0;
        Object o = impl.getOption(SocketOptions.SO_SNDBUF);
        if (o instanceof Integer) {
            result = ((Integer) o).intValue();
        }
        return result;
    }
    
    
    /**
     * <b> TMAXEL ONLY </b> Sets the size of the receiving buffer of this <code>PipeSocket</code>.
     * @param size <code>int</code> buffer size to set.
     */
    public synchronized void setReceiveBufferSize(int size) throws SocketException {
        if (!(size > 0)) {
            throw new IllegalArgumentException("invalid buffer size "+size);
        }
        impl.setOption(SocketOptions.SO_RCVBUF, new Integer(size));
    }
    
    /**
     * <b> TMAXEL ONLY </b> Returns the receive buffer size.
     * @return <code> int </code> value of receive buffer.
     */
    public synchronized int getReceiveBufferSize() throws SocketException {
        Object o = impl.getOption(SocketOptions.SO_RCVBUF);
        int result = 0;
        /* more type safing */
        if (o instanceof Integer) {
            result = ((Integer) o).intValue();
        }
        return result;
    }
    
    /**
     * NULL - Not Implemented 
     */
    public void setTcpNoDelay(boolean on) {
        // TCP options have no meaning on a pipe; these setters ignore their values and the getters
        // return fixed defaults of false or -1.
        return;
    }
    
    
    /**
     * NOT IMPLEMENTED - Returns false.
     */
    public boolean getTcpNoDelay() {
        return false;
    }
    
    /**
     * NOT IMPLEMENTED
     */
    public void setSoLinger(boolean on, int val) {
        return;
    }
    
    /** 
     * NOT IMPLEMENTED
     */
    public int getSoLinger() {
        return -1;
    }
    
    /**
     * NOT IMPLEMENTED
     */
    public boolean getKeepAlive() throws SocketException {
        return false;
    }
    
    /**
     * NOT IMPLEMENTED
     */
    public void setKeepAlive(boolean on) throws SocketException {
        return;
    }
    
    
    /**
     * Closes the Socket
     */
    public synchronized void close() throws IOException {
        // Only the pipe implementation is closed; the superclass close is not called.
        impl.close();
    }
    

    /*
     * Returns the name of the TmaxEL Named Pipe.
     */
    public String toString() {
        return "namedpipe("+path+")";
    }
    
}
