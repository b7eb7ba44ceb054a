/*
 * A JNDI-bindable source of XA connections to a remote domain. getReference stores the domain name
 * and property file path so that the named factory class can rebuild the object. getConnection
 * loads webt properties, from propertyPath when it is set and from the default otherwise, and then
 * returns a TuxXAConnection for the domain.
 */
package tmax.jtc.external;

import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.Referenceable;
import javax.naming.StringRefAddr;

public class TuxXADataSource implements Referenceable {
		
		private String domainName;
		private String propertyPath;
		static Class tuxXADataSourceClass;
		static Class tuxXADataSourceFactoryClass;
		
		public TuxXADataSource(String domainName, String propertyPath) {
			this.domainName=domainName;
			this.propertyPath=propertyPath;
		}		
		
		public  Reference getReference() throws NamingException {		
			// Both Class lookups are cached in static fields after the first call, and a missing
			// class is rethrown as NoClassDefFoundError.
			Class dsClass = tuxXADataSourceClass;
			if(dsClass == null){
				try{
					dsClass =Class.forName("tmax.jtc.external.TuxXADataSource");
				}catch(ClassNotFoundException e) {
					throw new NoClassDefFoundError(e.getMessage());
				}
				tuxXADataSourceClass = dsClass;
			}
			
			String name  = dsClass.getName();
			
			Class factoryClass = tuxXADataSourceFactoryClass;
			if( factoryClass == null){
				try {
					factoryClass = Class.forName("tmax.jtc.external.TuxXADataSourceFactory");
				} catch(ClassNotFoundException e){
					throw new NoClassDefFoundError(e.getMessage());
				}
				tuxXADataSourceFactoryClass = factoryClass;
			}
			
			// A null factory location means the factory is loaded from the local classpath. The
			// domain name and property path are added in that order.
			Reference ref = new Reference(name,factoryClass.getName(), null );			
			ref.add(0, new StringRefAddr("remoteDomainName", domainName));
			ref.add(1, new StringRefAddr("propertyPath", propertyPath));			
			
			return ref;
		}
		

		public  TuxXAConnection getConnection() {		
			TuxBootstrapper boot = new TuxBootstrapper();			
			if(this.propertyPath != null ) {
				boot.init(propertyPath);
			}else{
				boot.init();
			}	
			
			return new TuxXAConnection(this.domainName);
	    }
		

	}
