/*
 * Holds one integer descriptor and a timeout as plain mutable fields; the constructor sets only
 * the descriptor, so the timeout stays 0 until setTimeout is called.
 */
package tmax.webt.net;

/**
 * This class describes the TmaxFileDescriptor maintained by 
 * all named pipes.
 *
 */
public class TmaxFileDescriptor {
    
    private int fd;
    private int timeout;
    
    public TmaxFileDescriptor(int fd) {
        this.fd = fd;
    }
    
    public void setFileDescriptor(int fd) {
        this.fd = fd;
    }
    
    public int getFileDescriptor() {
        return this.fd;
    }
    
    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }
    
    public int getTimeout() {
        return this.timeout;
    }
}
