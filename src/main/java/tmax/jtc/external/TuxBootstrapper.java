/*
 * Loads webt properties, optionally first naming the file through the webt.properties system
 * property.
 */
package tmax.jtc.external;

import tmax.webt.util.WebtProperties;

public class TuxBootstrapper {
    
    public void init(String configfileName) {
        // The system property is JVM-wide, so later no-argument init calls still see this path.
        System.setProperty("webt.properties" , configfileName);
        this.init();
    }  	
  	public void init() {
  		System.out.println("[jtc] called TuxBootstrapper init!!");
  	    WebtProperties.initProperties();
  	}
}
