package tmax.jtmax;

/**
    client 에서 jtmax 서버의 EJBManager를 통해 서버에 올라가 있는 ejb method를 
    invoke 하기 위해 사용하는 key 값들이다. 
*/

public interface FieldKeys{
	/** 
	    EJBService 용 request buffer의 field key들 interface
    */

	public static final String 	JTMAX_CHAR 			= "EJB_RESULT_BYTE";
	public static final String 	JTMAX_SHORT			= "EJB_RESULT_SHORT";
	public static final String JTMAX_INT 			= "EJB_RESULT_INT";
	public static final String JTMAX_LONG 			= "EJB_RESULT_LONG";
	public static final String JTMAX_FLOAT 			= "EJB_RESULT_FLOAT";
	public static final String JTMAX_DOUBLE 		= "EJB_RESULT_DOUBLE";
	public static final String JTMAX_STRING 		= "EJB_RESULT_STRING";
	public static final String JTMAX_CARRAY 		= "EJB_RESULT_CARRAY";

	// list of field key for jtmax client
	public static final String[] KEY_MAP		= {
													JTMAX_CHAR,
													JTMAX_SHORT,
													JTMAX_INT,
													JTMAX_LONG,
													JTMAX_FLOAT,
													JTMAX_DOUBLE,
													JTMAX_STRING,
													JTMAX_CARRAY
												};
	// address keys for stored value
	public static final String EJB_CLASS_NAME		= "EJB_CLASS_NAME";
	public static final String EJB_METHOD_NAME		= "EJB_METHOD_NAME";
	
	// 원래 사용하기 위해 보낸 buffer 의 type 정보를 저장할 때 사용하는 key.	
	public static final String ORIGINAL_BUFFER_TYPE	= "ORG_TYPE";
	
	// 원래 사용하기 위해 보낸 buffer 의 data를 저장할 때 사용하는 key.	
	public static final String ORIGINAL_DATA_STRING	= "ORG_DATA_STRING";
	public static final String ORIGINAL_DATA_CARRAY	= "ORG_DATA_CARRAY";
}
