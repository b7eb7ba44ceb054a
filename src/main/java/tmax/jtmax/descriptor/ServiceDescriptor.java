/*
 * Describes one exported service: the EJB it maps to, the method to call and that method's
 * argument types. setInputArgs turns a comma- or semicolon-separated type list into a string of
 * one-letter codes, then getTypes derives from that string the reflective parameter classes, the
 * numeric key codes and the three use* flags. EJBServlet reads these to find the method and to
 * build its arguments, so setMethodName and setInputArgs must run before it is used, and before
 * hashCode, equals or toString.
 */
package tmax.jtmax.descriptor;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import tmax.jtmax.engine.StartingException;

public class ServiceDescriptor {
    /**
     * Class object for byte[], loaded by its JVM descriptor and used as the parameter type for a
     * 'B' code; if loading fails, class initialisation fails with a RuntimeException.
     */
    private static Class byteArrayClass;
    static {
        try {
            byteArrayClass = Class.forName("[B"); 
        } catch (Throwable t) { 
            throw new RuntimeException();
        }
    }

    /**
     * Numeric key codes stored in keyMap; EJBServlet.getArgument switches on these exact numbers
     * and uses them to index KEY_MAP, so values and order must stay in step with it.
     */
    private static final Integer CHAR = new Integer(0);
    private static final Integer SHORT = new Integer(1);
    private static final Integer INT = new Integer(2);
    private static final Integer LONG = new Integer(3);
    private static final Integer FLOAT = new Integer(4);
    private static final Integer DOUBLE = new Integer(5);
    private static final Integer STRING= new Integer(6);
    private static final Integer BARRAY = new Integer(7);

    private String contextName;
    private String serviceName;
    private String EJBExportName;
    private String methodName;
    /**
     * Filled together with keyMap by getTypes; both are in argument order, except that a 'T' code
     * adds a class but no key.
     */
    private List inputArgClasses;
    /**
     * One-letter code string from convertArgs, e.g. "IZ" for int then string, "V" for no
     * arguments, "T" for a WebtBuffer.
     */
    private String inputArgs;
    private List keyMap;
    private boolean useWebtBuffer;
    private boolean useString;
    private boolean useCarray;

    public ServiceDescriptor(String contextName, String serviceName) {
        this.contextName = contextName;
        this.serviceName = serviceName;
    }

    public String getContextName() {
        return contextName;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getEJBExportName() {
        return EJBExportName;
    }

    public void setEJBExportName(String EJBExportName) {
        this.EJBExportName = EJBExportName;
    }

    public String getMethodName() {
        return methodName;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    /**
     * Valid only after setInputArgs, because getTypes creates the list.
     */
    public Integer[] getKeyMap() {
        return (Integer[]) keyMap.toArray(new Integer[0]);
    }

    public String getInputArgs() {
        return inputArgs;
    }
    
    public Class[] getArgumentClasses() {
        return (Class[]) inputArgClasses.toArray(new Class[0]);
    }

    /**
     * Order matters: getTypes reads the inputArgs field, so it must be set first.
     */
    public void setInputArgs(String rawArgs) throws StartingException {
        this.inputArgs = convertArgs(rawArgs);
        inputArgClasses = getTypes();
    }

    /**
     * Matches each token case-insensitively, e.g. "int;String" gives "IZ". Null or "void" gives
     * "V", and an unknown token throws StartingException. A "webt" token returns "T" at once, so
     * codes already built and any later tokens are dropped.
     */
    private String convertArgs(String rawArgs) throws StartingException {
        if (rawArgs == null || rawArgs.equalsIgnoreCase("void"))
            return "V";

        StringTokenizer strt = new StringTokenizer(rawArgs, ",;");
        StringBuffer returnVal = new StringBuffer();
        while(strt.hasMoreTokens()) {
            String token = strt.nextToken();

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
            else if ("webt".equalsIgnoreCase(token))
                return("T");
            else
                throw new StartingException("invalid type " + token);
        }

        return returnVal.toString();
    }

    /**
     * Builds a readable signature for toString, e.g. methodName "find" with codes "IZ" gives
     * "find(Integer, String)" and "V" gives "find()".
     */
    private String getMethodSign() {
        StringBuffer buf = new StringBuffer(methodName+"(");
        int len = inputArgs.length();
        for (int i=0; i < len; i++) {
            if (inputArgs.charAt(i) == 'S') buf.append("Short");
            else if (inputArgs.charAt(i) == 'C') buf.append("Char");
            else if (inputArgs.charAt(i) == 'L') buf.append("Long");
            else if (inputArgs.charAt(i) == 'I') buf.append("Integer");
            else if (inputArgs.charAt(i) == 'D') buf.append("Double");
            else if (inputArgs.charAt(i) == 'F') buf.append("Float");
            else if (inputArgs.charAt(i) == 'Z') buf.append("String");
            else if (inputArgs.charAt(i) == 'B') buf.append("byte[]");
            else if (inputArgs.charAt(i) == 'T') buf.append("WebtBuffer");
            else if (inputArgs.charAt(i) == 'V') buf.append("");

            // Adds a separator after every code except the last.
            if (i < len-1) buf.append(", ");
        }

        buf.append(")");

        return buf.toString();
    }

    /**
     * Rebuilds keyMap from scratch on each call and returns the parameter classes in argument
     * order.
     */
    private List getTypes() {
        List clazz = new ArrayList();
        keyMap = new Vector();

        // No arguments: an empty class list and an empty keyMap.
        if (inputArgs == null || inputArgs.equalsIgnoreCase("V"))
            return clazz;

        int length = inputArgs.length();
        for (int i=0; i < length; i++) {
            switch(inputArgs.charAt(i)) {	
                case 'S':
                    clazz.add(short.class);
                    keyMap.add(SHORT);
                    break;
                case 'C':
                    clazz.add(char.class);
                    keyMap.add(CHAR);
                    break;
                case 'L':
                    clazz.add(long.class);
                    keyMap.add(LONG);
                    break;
                case 'I':
                    clazz.add(int.class);
                    keyMap.add(INT);
                    break;
                case 'D':
                    clazz.add(double.class);
                    keyMap.add(DOUBLE);
                    break;
                case 'F':
                    clazz.add(float.class);
                    keyMap.add(FLOAT);
                    break;
                case 'Z':
                    clazz.add(String.class);
                    keyMap.add(STRING);
                    // Set only when the string is the sole argument, so it can be read straight
                    // from a non-field buffer.
                    if (length == 1) useString = true;
                    break;
                case 'T':
                    try {
                        // A WebtBuffer argument is loaded by name and gets no keyMap entry; if the
                        // class cannot be found the whole list becomes null.
                        useWebtBuffer = true;
                        clazz.add(Class.forName("tmax.webt.WebtBuffer")); 
                    } catch (ClassNotFoundException e) {
                        return null;
                    }
                    break;
                case 'B':
                    clazz.add(byteArrayClass);
                    keyMap.add(BARRAY);
                    // Like useString, set only for a single byte[] argument.
                    if (length == 1) useCarray = true;
                    break;
            }
        }

        return clazz;
    }

    /**
     * Uses the same three fields as equals; all must be non-null.
     */
    public int hashCode() {
        return serviceName.hashCode()+methodName.hashCode()+inputArgs.hashCode();
    }

    /**
     * Two descriptors are equal when service name, method name and code string match; contextName
     * and EJBExportName are ignored.
     */
    public boolean equals(Object obj) {
        if (obj == null || !(obj instanceof ServiceDescriptor))
            return false;

        ServiceDescriptor another = (ServiceDescriptor) obj;

        return (serviceName.equals(another.getServiceName()) &&
                methodName.equals(another.getMethodName()) &&
                inputArgs.equals(another.getInputArgs()));
    }

    public boolean isUseWebtBuffer() {
        return useWebtBuffer;
    }

    public boolean isUseString() {
        return useString;
    }

    public boolean isUseBytes() {
        return useCarray;
    }

    /**
     * One line per service, e.g. "  - SVC\t    : find(Integer) in ejb/Find".
     */
    public String toString() {
        StringBuffer print = new StringBuffer();
        print.append("  - ").append(serviceName).append("\t").append("    : ")
            .append(getMethodSign()).append(" in ").append(EJBExportName)
            .append('\n');
        
        return print.toString();
    }
}
