package bea.jolt;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * This class defines a service definition.
 */
public class JoltDefinition {

	private String serviceName;
	private String typeName;
	/**
	 * Parameters keyed by name. getParams and getKeys enumerate this table, and a name added twice
	 * keeps only the last parameter.
	 */
	private Hashtable params = new Hashtable();
	private Hashtable prop;

	public JoltDefinition(String name, String typeName) {
		serviceName = name;
		this.typeName = typeName;
		prop = new Hashtable();
	}

	/**
	 * This constructor for internal use.
	 */
	public JoltDefinition(String svcdef) throws DefinitionException {
		// Only the name is set here, so getTypeName returns null for definitions built this way.
		serviceName = svcdef;
		prop = new Hashtable();
	}

	/**
	 * This method returns the service name.
	 *
	 * @return service name
	 */
	public String getName() {
		return serviceName;
	}

	/**
	 * This method returnst the version.
	 *
	 * @return version
	 */
	public int getVersion() {
		return 0;
	}

	public String getTypeName() {
		return typeName;
	}

	public int getType() {
		return 7;
	}

	/**
	 * This method returns the number of the parameters.
	 *
	 * @return the number of the parameters
	 */
	public int numParams() {
		return 0;
	}

	/**
	 * This method returns the enumeration of the parameters.
	 *
	 * @return the enumeration of the parameters
	 */
	public Enumeration getParams() {
		return params.elements();
	}

	/**
	 * This method gets the parameter pair by its name.
	 *
	 * @param name parameter name to get
	 */
	public JoltParam getParam(String name) throws NoSuchFieldError {
		// Returns null when no parameter was added under this name.
		return (JoltParam)params.get( name );
	}

	public String getProperty(String key) {
		return (String)prop.get( key );
	}

	public void putProperty(String key, String value) {
		// Hashtable rejects a null key or value with a NullPointerException.
		prop.put( key, value );
	}

	public Enumeration getKeys() {
		return params.keys();
	}

	public void addParam(String name, JoltParam param) {
		if (params == null) {
			params = new Hashtable();
		}
		params.put(name, param);
	}

	/**
	 * Not supported; always returns null.
	 */
	public JoltParam addParam(String name, JoltParam in, JoltParam out) {
		return null;
	}

}
