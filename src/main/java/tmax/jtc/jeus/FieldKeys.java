/*
 * Defines one result field name per value kind, covering char, short, int, long, float, double,
 * string and character array, and gathers all eight names in a single array.
 */
package tmax.jtc.jeus;

public interface FieldKeys {
	
	public static final String TUXEDO_CHAR = "EJB_RESULT_BYTE";	

	public static final String TUXEDO_SHORT = "EJB_RESULT_SHORT";	

	public static final String TUXEDO_INT = "EJB_RESULT_INT";

	public static final String TUXEDO_LONG = "EJB_RESULT_LONG";

	public static final String TUXEDO_FLOAT = "EJB_RESULT_FLOAT";

	public static final String TUXEDO_DOUBLE = "EJB_RESULT_DOUBLE";
	
	public static final String TUXEDO_STRING = "EJB_RESULT_STRING";
	
    public static final String TUXEDO_CARRAY = "EJB_RESULT_CARRAY";    
	
	/**
	 * Lists the eight names in declaration order, from the char constant first to the
	 * character-array constant last.
	 */
	public static final String[] keys = {		
		TUXEDO_CHAR, TUXEDO_SHORT, TUXEDO_INT, TUXEDO_LONG,
		TUXEDO_FLOAT, TUXEDO_DOUBLE, TUXEDO_STRING, TUXEDO_CARRAY 				
	};
}
