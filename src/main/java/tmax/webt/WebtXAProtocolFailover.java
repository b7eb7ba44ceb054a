/*
 * Connection event listener whose xaProtocolFailed hook yields a managed connection.
 */
package tmax.webt;

public interface WebtXAProtocolFailover extends WebtConnectionEventListener {
    
    public WebtManagedConnection xaProtocolFailed() throws WebtException;    
    
} // end of WebtXAProtocolFailover interface
