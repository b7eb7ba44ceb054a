package tmax.webt.net;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.text.DecimalFormat;

import tmax.webt.WebtIOException;

/**
 * This is a wrapper class for Tmax socket.
 *
 */
public class TmaxSocket {
    private static boolean pipeSupported;
    private final static String webtPipePath = File.separator + "path" + File.separator + "cllrcad";
    private final static String tmmPipePath  = File.separator + "path" + File.separator + "tmmd";
    /**
     * The quoted part is a literal prefix and 000 pads to at least three digits, e.g. 7 gives
     * "clhd007" and 1234 gives "clhd1234".
     */
    private static DecimalFormat tmaxPathFormat = new DecimalFormat("'clhd'000");

    /**
     * initialize pipeSupported.
     */
    static {
    	// Decided once at class load: pipes are tried whenever os.name does not start with
    	// "Windows".
    	pipeSupported 
		=	!System.getProperty("os.name").startsWith("Windows");	
    }

    /**
     * create socket to TmaxSocket.
     */
    public static Socket getWebtSocket(String address, int port) throws IOException {
    	Socket socket = null;
    	
    	if(pipeSupported)
    		socket = createPipeSocket(address, port);
    		
		// A null result means the address is not this host, so a TCP socket to the same address
		// and port is opened instead.
		if(socket == null) {
			InetAddress iadr = InetAddress.getByName(address);
			return new Socket(iadr, port);
		}
		else
			return socket;
    }
    
	/**
	 * create pipe socket on given <code>address</code>.
	 * @param address address to connect to.
	 * @param port port.
	 * @return return Socket. Null is returned if the address is not the local host.
	 */
	public static Socket createPipeSocket(String address, int port)
		throws IOException {
		// Matching is by exact string, so address must be non-null and other spellings of the
		// local host fall through to the lookup below.
		if(address.equals("127.0.0.1") || address.equals("localhost")) {
			return new PipeSocket(webtPipePath, address, port);
		}
		InetAddress localAddr = InetAddress.getLocalHost();
		String addr1 = localAddr.getHostAddress();
		String addr2 = localAddr.getHostName();
		// Compared against both the numeric address and the host name of the local host.
		if(address.equals(addr1) || address.equals(addr2)) {
			return new PipeSocket(webtPipePath, address, port);
		} else
			return null;
	}
	
    /**
     * Returns the connection to TMM.
     */
    public static Socket getTMMSocket() throws UnknownHostException, IOException, WebtIOException {
        return (new PipeSocket(tmmPipePath));
    }

    /**
     * Returns the connection to CLH.
     */
    public static Socket getCLHSocket(int clhno) throws UnknownHostException, IOException, WebtIOException {
    	// The shared format is cloned for each call because DecimalFormat is not thread-safe.
    	String path = File.separator + "path" + File.separator 
    				+ ((DecimalFormat) tmaxPathFormat.clone()).format(clhno);
	    return (new PipeSocket(path));
    }
}
