/*
 * Describes one service mapped to a method of an EJB by export name, method name and argument
 * types. setInputArgs turns a comma- or semicolon-separated type list into a string of one-letter
 * codes through convertArgs. It then calls getTypes, which builds the parameter Class list and a
 * parallel keyMap of type codes and sets the buffer flags. setInputArgs must therefore run before
 * getArgumentClasses, getKeyMap, hashCode, equals or configuration, which read those results.
 * Equality combines service name, method name and the code string.
 */
package tmax.jtmax.descriptor;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import tmax.jtmax.engine.StartingException;
import tmax.webt.util.Utility;

/**
* EJB 서비스를 위한 descriptor을 정의하고 있다.
*/
public class EJBServiceDescriptor {
	// service name
	private String contextName;//binding 명 
	private String serviceName;
	// reference name from ejb object [ejb type]
	private String EJBExportName;
	// method name
	private String methodName;
	/**
	 * Filled by getTypes in argument order, one Class per code letter.
	 */
	private List   inputArgClasses;
	// argument info string [S, C, I, L]
	private String inputArgs;
	// return code mapping list
	private List keyMap; 

	/**
	 * Set by getTypes when the argument list is the single code T; useTuxBuffer likewise for X.
	 */
	private boolean useWebtBuffer;
 	private boolean useTuxBuffer;
	
	// buffer setting info
	private boolean useString;
	/**
	 * True only when the single argument is bytes; useString likewise for a single String.
	 */
	private boolean useCarray;

	/**
	 * The byte[] class, loaded by its JVM name "[B" in the static block; a load failure there
	 * throws RuntimeException during class initialisation.
	 */
	private static Class bytes;
	
	// final value
	private final static Integer CHAR	= new Integer(0);
	/**
	 * Type codes stored in keyMap, one per primitive, String or byte[] argument, in argument
	 * order: char 0 through byte[] 7.
	 */
	private final static Integer SHORT	= new Integer(1);
	private final static Integer INT	= new Integer(2);
	private final static Integer LONG	= new Integer(3);
	private final static Integer FLOAT	= new Integer(4);
	private final static Integer DOUBLE	= new Integer(5);
	private final static Integer STRING	= new Integer(6);
	private final static Integer BARRAY	= new Integer(7);	

	static {
		try {
			bytes = Class.forName("[B");
		} catch (Throwable t) {
			throw new RuntimeException();
		}
	}

		/**
		 * The remaining fields stay null until their setters run.
		 */
		public EJBServiceDescriptor(String contextName, String serviceName)
	{
		this.contextName = contextName;
		this.serviceName = serviceName;
	}

	public String getContextName()
	{
		return contextName;
	}

	public String getServiceName()
	{
		return serviceName;
	}

	public void setServiceName (String serviceName) {
		this.serviceName=serviceName;
	 }
	
	public String getEJBExportName ()
	{
		return EJBExportName;
	}
	
	public void setEJBExportName (String EJBExportName) {
		this.EJBExportName=EJBExportName;
	 }

	public String getMethodName ()
	{
		return methodName;
	}
	
	public void setMethodName (String methodName) {
		this.methodName=methodName;
	 }

	/**
	 * Buffer arguments (T, X) add no keyMap entry, so this array can be shorter than
	 * getArgumentClasses.
	 */
	public Integer[] getKeyMap()
	{	
		return (Integer[]) (keyMap.toArray(new Integer[0]));
	}
	
	public String getInputArgs()
	{
		return inputArgs;
	}
	
	public Class[] getArgumentClasses () {
		return (Class[]) inputArgClasses.toArray(new Class[0]);
	 }
	
	/**
	 * The order matters because getTypes reads the inputArgs value that convertArgs has just
	 * produced.
	 */
	public void setInputArgs (String rawArgs) throws StartingException {
		// convert input format
		inputArgs=convertArgs(rawArgs);		
		// get class list
		inputArgClasses=getTypes();
	 }

	
	/**
	 * For example, "int,String;bytes" becomes "IZB", and null or "void" becomes "V". A webt or tux
	 * token returns "T" or "X" at once and drops every other token, so "int,webt" gives "T". Any
	 * unknown token throws StartingException.
	 */
	private String convertArgs (String rawArgs) throws StartingException {
		if ( rawArgs != null && ! rawArgs.equalsIgnoreCase("void") ) {
			StringTokenizer strt= new StringTokenizer(rawArgs,",;");
			StringBuffer returnVal = new StringBuffer();
			String token = null;

			while (strt.hasMoreTokens()) {
				token = strt.nextToken();
				if ("short".equalsIgnoreCase(token))
					returnVal.append('S');
				else if ("char".equalsIgnoreCase(token))
						returnVal.append('C');
				else if ("long".equalsIgnoreCase(token))
						returnVal.append('L');
				else if ("int".equalsIgnoreCase(token))
						returnVal.append('I');
				else if ("double".equalsIgnoreCase(token))
						returnVal.append('D');
				else if ("float".equalsIgnoreCase(token))
						returnVal.append('F');
				else if ("string".equalsIgnoreCase(token))
						returnVal.append('Z');
				else if ("bytes".equalsIgnoreCase(token))
						returnVal.append('B');
				else {
					// Buffer types replace the whole argument list rather than being appended.
					if ("webt".equalsIgnoreCase(token))
						return "T";
					else if ("tux".equalsIgnoreCase(token))
						return "X";
					else
						throw new StartingException("invalid type [" + token+ "]");
				}
			}
			return returnVal.toString();
		}
		else
			return "V";
	 }

	/**
	 * Builds the display signature: method "find" with codes "IZ" gives "find(Integer, String)",
	 * and "V" gives "find()".
	 */
	private String getMethodSign() {
		StringBuffer buf = new StringBuffer(methodName + "(");
		int len=inputArgs.length();
		for (int i=0; i < len; i++) { 
				if (inputArgs.charAt(i) == 'S')
					buf.append("Short");
				else if (inputArgs.charAt(i) == 'C')
					buf.append("Char");
				else if (inputArgs.charAt(i) == 'L')
					buf.append("Long");
				else if (inputArgs.charAt(i) == 'I')
					buf.append("Integer");
				else if (inputArgs.charAt(i) == 'D')
					buf.append("Double");
				else if (inputArgs.charAt(i) == 'F')
					buf.append("Float");
				else if (inputArgs.charAt(i) == 'Z')
					buf.append("String");
				else if (inputArgs.charAt(i) == 'B')
					buf.append("byte[]");
				else if (inputArgs.charAt(i) == 'T')
					buf.append("WebtBuffer");
				else if (inputArgs.charAt(i) == 'X')
					buf.append("TuxBuffer");
				else if (inputArgs.charAt(i) == 'V')
					buf.append("");
				// A separator goes only between entries, never after the last one.
				if (i < len - 1) 
				  buf.append(", ");
		}
		buf.append(")");
	return buf.toString();
	}

	/**
	 * Replaces keyMap on every call. For "IZ" the result is [int.class, String.class] with keyMap
	 * [2, 6], and null or "V" yields an empty list.
	 */
	private List getTypes () {		
			List  types = new ArrayList();
			keyMap = new Vector();
			int length = 0;
			// in case void argument
			if (inputArgs == null || inputArgs.equalsIgnoreCase("V"))
				return types;
			else {
				length = inputArgs.length();
				// push input argument classes to types list m 
				// and set mapping list which is used for input buffer mapping and output buffer mapping.
				for (int i=0; i < length; i++) {
						// Letters outside the cases fall to default and are skipped.
						switch (inputArgs.charAt(i)) {
							case 'L' :
								types.add(long.class);
								keyMap.add(LONG);
								break;
							case 'S' :
								types.add(short.class);
								keyMap.add(SHORT);
								break;
							case 'C' :
								types.add(char.class);
								keyMap.add(CHAR);
								break;	
							case 'I' :
								types.add(int.class);
								keyMap.add(INT);
								break;	
							case 'D' :
								types.add(double.class);
								keyMap.add(DOUBLE);
								break;	
							case 'F' :
								types.add(float.class);
								keyMap.add(FLOAT);
								break;	
							case 'Z' :
								types.add(String.class);
								keyMap.add(STRING);
								break;
							case 'B' :
								types.add(bytes);
								keyMap.add(BARRAY);
								break;	
							// The flag is set before the load, so it stays true even if the class
							// is missing, in which case the whole method returns null instead of a
							// list.
							case 'T':
								try {
									useWebtBuffer = true;
									types.add(Class.forName("tmax.webt.WebtBuffer"));
									break;
								} catch (ClassNotFoundException ce) {
									return null;
								}
							case 'X':
								try {
									useTuxBuffer = true;
									types.add(Class.forName("tmax.jtc.io.TuxBuffer"));
									break;
								} catch (ClassNotFoundException ce) {
									return null;
								}								
								
							default :break;									
						}
				}


				// create carray, array type buffer. ( not for webt buffer)				
				if (length == 1)	{
					// A length of 1 means exactly one argument. T and X are also length 1 but add
					// nothing to keyMap, so neither flag is set for them.
					if (keyMap.contains(BARRAY))	useCarray=true;
					else if (keyMap.contains(STRING)) useString=true;
				}
				
				return types;
			}
	 }

	/**
	 * Sums the hashes of the same three fields that equals compares, keeping equal objects' hashes
	 * equal.
	 */
	public int hashCode()
	{
		return serviceName.hashCode()+methodName.hashCode()+inputArgs.hashCode();
	}
	
	public boolean equals(Object obj)
	{
		if (obj==null || ! ( obj instanceof EJBServiceDescriptor) ) {
			return false;
		} else {
			EJBServiceDescriptor another = (EJBServiceDescriptor) obj;

			if ( serviceName.equals(another.getServiceName())
				&& methodName.equals(another.getMethodName()) 
				&& inputArgs.equals(another.getInputArgs()) )
				return true;
			else 
				return false;
		}
	}

	public boolean isUseWebtBuffer() {
		return useWebtBuffer;
	}

	public boolean isUseString()
	{
		return useString;
	}

	/**
	 * Reports useCarray, set when the only argument is byte[].
	 */
	public boolean isUseBytes()
	{
		return useCarray;
	}
	
	/**
	 * Service "SVC", export "ejb/Acct", method "get" and codes "I" give leftAllign("SVC", 26)
	 * followed by ": ejb/Acct.get(Integer)".
	 */
	public String configuration() {
			return Utility.leftAllign(serviceName, 26) + ": " + EJBExportName + "." + getMethodSign();
	 }

	/**
	 * Set only by getTypes when the argument code is X.
	 */
	public boolean isUseTuxBuffer() {
		return useTuxBuffer;
	}

}
