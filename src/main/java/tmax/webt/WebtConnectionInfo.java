/*
 * Stores connection settings as String name/value pairs in a Hashtable, keyed by the name
 * constants declared here, for building a WebtConnectionFactory.
 */
package tmax.webt;

import java.util.Hashtable;

import tmax.webt.util.WebtProperties;

/**
 * WebtConnectionFactory를 생성하기 위해 필요한 정보들을 가지고 있도록 한다. 
 * @see WebtConnectionFactory
 */
public class WebtConnectionInfo {

    public static final String TMAX_ADDRESS = "TMAX_ADDRRESS";
    public static final String TMAX_PORT = "TMAX_PORT";
    public static final String BACKUP_TMAX_ADDRESS = "BACKUP_TMAX_ADDRRESS";
    public static final String BACKUP_TMAX_PORT = "BACKUP_TMAX_PORT";
    public static final String USER_NAME = "USER_NAME";
    public static final String USER_PASSWORD = "USER_PASSWORD";
    public static final String DOMAIN_NAME = "DOMAIN_NAME";
    public static final String DOMAIN_PASSWORD = "DOMAIN_PASSWORD";
    public static final String TPTIMEOUT = "TPTIMEOUT";
    public static final String TXTIMEOUT = "TXTIMEOUT";
    
    /**
     * Connection Timeout
     */
    public static final String CONNECT_TIMEOUT = "CONNECT_TIMEOUT";

    /**
     * Only Strings are stored as values, because both setters store Strings. A Hashtable throws
     * NullPointerException on a null name or value.
     */
    private Hashtable attrs;

    static {
         // Creating a WebtProperties when this class loads makes its class initialization run
         // first; the instance itself is not kept.
         WebtProperties preloading = new WebtProperties();
    }

    public WebtConnectionInfo() {
        attrs = new Hashtable();
    }

    public void setAttribute(String name, String value) {
        attrs.put(name, value);
    }

    public void setAttribute(String name, int value) {
        // Stores the int as decimal text, so 3000 becomes "3000" and every value read back is a
        // String.
        attrs.put(name, String.valueOf(value));
    }

    public String getAttribute(String name) {
        // Returns null for a name that was never set; a later set on the same name replaces the
        // earlier value.
        return (String) attrs.get(name);  
    }

}
