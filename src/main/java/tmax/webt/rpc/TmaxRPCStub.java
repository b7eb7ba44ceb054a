/*
 * Hands out Webt connections for RPC calls, either borrowed from a named pool group or opened
 * directly to this stub's address and port. putConnection uses the same group check to return the
 * connection to the pool or close it.
 */
package tmax.webt.rpc;

import tmax.webt.WebtConnection;
import tmax.webt.WebtConnectionPool;

public class TmaxRPCStub implements TmaxRPC
{
    /**
     * Static, so one group name applies to every stub instance; while it is null, each stub
     * connects directly.
     */
    private static String tmaxrpcConnectionGroupName;
    private String tmaxrpcAddress;
    private int tmaxrpcPortNo;
    
    protected String tmaxrpcServiceName;
    
    /**
     * Only used while no connection group is set.
     */
    public void tmaxrpcSetServer (String address, int port)
    {
        this.tmaxrpcAddress = address;
        this.tmaxrpcPortNo = port;
    }
    
    public static void tmaxrpcSetConnectionGroup (String name)
    {
        tmaxrpcConnectionGroupName = name;
    }
    
    public WebtConnection getConnection ()
    {       
        if (tmaxrpcConnectionGroupName != null)
            return WebtConnectionPool.getConnection (tmaxrpcConnectionGroupName);
        else 
            return new WebtConnection (tmaxrpcAddress, tmaxrpcPortNo);  
    }
    
    public void putConnection (WebtConnection con)
    {
        if (tmaxrpcConnectionGroupName != null)
            WebtConnectionPool.putConnection (con);
        else 
            con.close ();             
    }

    public String getServiceName ()
    {
        return tmaxrpcServiceName;
    }

}
