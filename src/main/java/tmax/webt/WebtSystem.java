/*
 * Holds process-wide WebT settings: the version, published as the system property webt.version
 * when the class loads; a default charset that callers set and read; and one shared field-key
 * table. The table is created empty at class load, and createDefaultFieldKeyTable loads keys into
 * it through loadFDLKeys.
 */
package tmax.webt;

import java.io.IOException;

public final class WebtSystem {
    
    public static final String VERSION_STRING = "5.5.1.02";
    public static final int VERSION_NUMBER = 0x05050102;
        
    private static String webtDefaultCharset;
    private static WebtFDLKeyTable defaultFieldKeyTable;
    
    static {
        // setProperty throws SecurityException when a security manager forbids it, so the failure
        // is swallowed to keep class initialization from failing.
        try {
            System.setProperty("webt.version", Integer.toString(VERSION_NUMBER));
        } catch (Throwable ignored) {                        
        }
        
        defaultFieldKeyTable = new WebtFDLKeyTable();
    }

    public static void createDefaultFieldKeyTable(String fdlfile) throws IOException {
        defaultFieldKeyTable.loadFDLKeys(fdlfile);
    }
    
    public static void setDefaultCharset(String charset) {
        webtDefaultCharset = charset;
    }
    
    /**
     * Returns null until setDefaultCharset has been called.
     */
    public static String getDefaultCharset() {
        return webtDefaultCharset;
    }
    
    public static WebtFDLKeyTable getDefaultFieldKeyTable() {
        return defaultFieldKeyTable;
    }    
                
    public static String version() {
        return VERSION_STRING;
    }
    
    public static void main(String[] argv) {
        System.out.println("WebT-" + VERSION_STRING);
    }

} // end of class WebtSystem
