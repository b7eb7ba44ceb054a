package bea.jolt;

import java.util.Enumeration;
import java.util.Vector;

/**
 * This class defines the parameter for Service Definition.
 */
public class JoltParam {

	private int accessType;
	private int type;
	private String name;
	
	/**
	 * This method returns the parameter name.
	 *
	 * @return parameter name
	 */
	public String getName() {
		return name;
	}

	/**
	 * This method returns the unique identifier.
	 *
	 * @return identifier
	 */
	public int getID() {
		return 0;
	}

	/**
	 * This method returns the type.
	 *
	 * @return type
	 */
	public int getType() {
		return type;
	}

	public boolean isMandatory() {
		return false;
	}

	public int getMaxOccurrence() {
		return 1;
	}

	public int getMaxLength() {
		return 0;
	}

	public String getProperty(String key) {
		return null;
	}

	public Enumeration getKeys() {
		return new Vector().elements();
	}

	public void addProperty(String key, String value) throws NumberFormatException, DefinitionException {
	}

	public int getAccessType() {
		return accessType;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setAccessType(String accessType) {
		if (accessType.equalsIgnoreCase("in")) {
			this.accessType = 2;
		} else if (accessType.equalsIgnoreCase("inout")) {
			this.accessType = 3;
		} else {
			this.accessType = 1;
		}
	}
}
