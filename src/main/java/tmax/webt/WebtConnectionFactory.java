package tmax.webt;

/**
 * Internal Use
 */
public interface WebtConnectionFactory {
    
    /**
     * return ConnectionFactory's connection
     */
    WebtConnection getConnection() throws WebtException;

    /**
     * getEventConnection
     */
    WebtEventConnection getEventConnection() throws WebtException;
}
