package tmax.webt.io;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Arrays;

import tmax.webt.util.StringUtil;

/**
 * <code>WebtNodeInfo</code> represents information related with a bulletin.
 * <p>It is read as node name (16 bytes), logical node id (16 bytes), IP address (4 bytes) and port (4 bytes).
 */
public class WebtNodeInfo {

    private static final int NODE_NAME_SIZE = 16;
    private static final int IPADDRESS_SIZE = 4;

    private byte[] nodeName = new byte[NODE_NAME_SIZE];
    private byte[] lnid     = new byte[NODE_NAME_SIZE];
    private byte[] address  = new byte[IPADDRESS_SIZE];
    private int port;
    /**
     * Constructor.
     */
    public WebtNodeInfo(DataInputStream in) throws IOException {
        in.readFully(nodeName);
        in.readFully(lnid);
        in.readFully(address);
        port = in.readInt();
    }
    /**
     * @return full qualified node name, which is 16 bytes or shorter.
     */
    public String getNodeName() {
        return StringUtil.parseString(nodeName);
    }
    /**
     * @return logical node id, which is 16 bytes or shorter.
     */
    public String getLnid() {
        return StringUtil.parseString(lnid);
    }
    /**
     * @return ip address in the format "xxx.xxx.xxx.xxx" where "xxx" represents a integer less than 256.
     */
    public String getAddress() {
        return new StringBuffer().append(address[0] & 0xFF).append(".").append(address[1] & 0xFF).append(".").append(
               address[2] & 0xFF).append(".").append(address[3] & 0xFF).toString();
    }
    /**
     * @return port at which the node is listening.
     */
    public int getPort() {
        return port;
    }
    /* (non Javadoc)
     * @see java.lang.Object#hashCode()
     */
    public int hashCode() {
        return port;
    }
    /* (non Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    public boolean equals(Object obj) {
        if (!(obj instanceof WebtNodeInfo)) {
            return false;
        }
        WebtNodeInfo another = (WebtNodeInfo)obj;
        if (port != another.port || !(Arrays.equals(nodeName, another.nodeName) && Arrays.equals(lnid, another.lnid) && Arrays.equals(address, another.address))) {
            return false;
        }
        return true;
    }
}
