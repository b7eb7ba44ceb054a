/*
 * Packs the arguments of one remote function call into a WebtService field buffer and reads the
 * results back from the same buffer. The constructor borrows a connection from the stub, creates
 * the service under the stub's service name, and writes the function index and name as the first
 * items. Callers then add arguments with the put methods, call invoke to run the synchronous call
 * and hand the connection back to the stub, and only afterwards read output fields with the get
 * methods and the typed return accessors. The field type needed by the typed reads is taken from
 * the upper bits of each field key.
 */
package tmax.webt.rpc;

import java.util.Vector;

import tmax.webt.WebtBufferException;
import tmax.webt.WebtConnection;
import tmax.webt.WebtException;
import tmax.webt.WebtService;

public class TmaxRPCService implements TmaxRPC
{
    /**
     * Borrowed from the stub in initService and given back through stub.putConnection in both
     * branches of invoke.
     */
    private WebtConnection connection;   
    private WebtService service;
    /**
     * Stays null until invoke sets it. After a failed call it holds the TP error code as an
     * Integer, not a function result.
     */
    private Number returnValue;    
    
    private TmaxRPCStub stub;   
    private long functionIndex;
    private String functionName;
    /**
     * Zero means the call has no return value, and invoke then skips getReturnValue.
     */
    private int returnFieldKey; 
    
	private final static short FBUF_TYPE_SIZE = 6;
	private final static short FBUF_STATUS_SIZE = 2;
	private final static short FBUF_FLDNO_SIZE = 24;
	/**
	 * Equals FBUF_STATUS_SIZE plus FBUF_FLDNO_SIZE (2 + 24), so shifting a key right by it leaves
	 * only the type bits.
	 */
	private final static short FBUF_STATUS_FLDNO_SIZE = 26;    
	private final static int FB_CHAR = 1;
	private final static int FB_SHORT = 2;
	private final static int FB_INT = 3;
	private final static int FB_LONG = 4;
	private final static int FB_FLOAT = 5;
	private final static int FB_DOUBLE = 6;
	private final static int FB_STRING = 7;
	private final static int FB_CARRAY = 8; 

    /*************************************************************************************************
     * Constructor & Initialize                                                                                
     *************************************************************************************************/    
    public TmaxRPCService(
        TmaxRPCStub stub, 
        long index, String name, int returnFieldKey)
    {          
        this.stub = stub;
        this.functionIndex = index;
        this.functionName = name;
        this.returnFieldKey = returnFieldKey;
        // Runs before any put method can be called, so the function index and name always precede
        // the arguments in the request buffer.
        initService();      
    }  
   
    private void initService()
    {  
        connection = stub.getConnection();  
        service = new WebtService(stub.getServiceName (), connection);  
                     
        // field keys of the function index (long) and the function name (string)
        service.addItem (TMAXRPC_FUNC_INDEX, functionIndex);
        service.addItem (TMAXRPC_FUNC_NAME, functionName);            
    }
    
    // the field type is held in the bits above the status and field number
    private int getFieldType (int fieldkey)
    {
        // Example: a key built as (3 << 26) | fieldNo gives 3, which is FB_INT. A key with the
        // sign bit set shifts to a negative type that no switch case matches.
        return fieldkey >> FBUF_STATUS_FLDNO_SIZE;      
    }
    
    public void putPrimitive (int fieldkey, byte input)  throws WebtBufferException
	{   
	    service.addItem (fieldkey, input);
    }
	public void putPrimitive (int fieldkey, short input) throws WebtBufferException
	{
	    service.addItem (fieldkey, input);
	}
	public void putPrimitive (int fieldkey, int input) throws WebtBufferException
	{
	    service.addItem (fieldkey, input);
	}
	public void putPrimitive (int fieldkey, long input) throws WebtBufferException
	{      
	    service.addItem (fieldkey, input);
	}
	public void putPrimitive (int fieldkey, float input) throws WebtBufferException
	{
	    service.addItem (fieldkey, input);
	}
	
	public void putPrimitive (int fieldkey, double input) throws WebtBufferException
	{
	    service.addItem (fieldkey, input);
	}
	
	/**
	 * A byte array is added as one item, while the other element types below are added as one item
	 * per element under the same key.
	 */
	public void putFixedArray1 (int fieldkey, byte input[]) throws WebtBufferException
	{
	    // Null or empty input adds nothing, so the request carries no item for this key at all.
	    if (input == null || input.length <= 0) return;
	    
        service.addItem (fieldkey, input);

	}
	public void putFixedArray1 (int fieldkey, short input[]) throws WebtBufferException
	{
	    if (input == null || input.length <= 0)	return;
 
	    for (int i = 0; i < input.length; i++)
	        service.addItem (fieldkey, input[i]);
	}
	
	public void putFixedArray1 (int fieldkey, int input[]) throws WebtBufferException
	{
	    if (input == null || input.length <= 0) return;
	    
	    for (int i = 0; i < input.length; i++)
	        service.addItem (fieldkey, input[i]);
	}

	public void putFixedArray1 (int fieldkey, long input[]) throws WebtBufferException
	{
	    if (input == null || input.length <= 0) return; 
	    
	    for (int i = 0; i < input.length; i++)
	        service.addItem (fieldkey, input[i]);
	}
	public void putFixedArray1 (int fieldkey, float input[]) throws WebtBufferException
	{
	    if (input == null || input.length <= 0) return;
	    
	    for (int i = 0; i < input.length; i++)
	        service.addItem (fieldkey, input[i]);
	}
	public void putFixedArray1 (int fieldkey, double input[]) throws WebtBufferException
	{
	    if (input == null || input.length <= 0) return;
	    
	    for (int i = 0; i < input.length; i++)
	        service.addItem (fieldkey, input[i]);
	}
	public void putConstrainedArray1 (int fieldkey, byte input[], int n) throws WebtBufferException
	{
	    if (input == null || input.length <= 0) return;
	    
	    // Example: a 5-byte input with n = 8 is cut back to 5, and only the first 5 bytes are
	    // copied. A negative n is not clipped and makes the new byte[n] throw
	    // NegativeArraySizeException.
	    if (n > input.length) n = input.length;
	    byte value[] = new byte[n];
	    System.arraycopy (input, 0, value, 0, n);
	    
	    service.addItem (fieldkey, value);	    
	}
	public void putConstrainedArray1 (int fieldkey, short input[], int n) throws WebtBufferException
	{
	    if (input == null || input.length <= 0) return;
	    
	    // Example: with n = 3 and a 10-element array, only input[0..2] are added. A negative n
	    // makes the loop run zero times.
	    if (n > input.length) n = input.length;
	    for (int i = 0; i < n; i++)
	        service.addItem (fieldkey, input[i]);	    
	}
	public void putConstrainedArray1 (int fieldkey, int input[], int n) throws WebtBufferException
	{
	    if (input == null || input.length <= 0) return;
	    
	    if (n > input.length)	n = input.length;   
	    for (int i = 0; i < n; i++)
	        service.addItem (fieldkey, input[i]);	     
	}
	
	public void putConstrainedArray1 (int fieldkey, long input[], int n) throws WebtBufferException
	{
	    if (input == null || input.length <= 0) return;
	    
	    if (n > input.length)	n = input.length;  
	    for (int i = 0; i < n; i++)
	        service.addItem (fieldkey, input[i]);	   
	}
	
	public void putConstrainedArray1 (int fieldkey, float input[], int n) throws WebtBufferException
	{
	    if (input == null || input.length <= 0) return;
	    
	    if (n > input.length)	n = input.length;
	    for (int i = 0; i < n; i++)
	        service.addItem (fieldkey, input[i]);	    
	}
	
	public void putConstrainedArray1 (int fieldkey, double input[], int n) throws WebtBufferException
	{
	    if (input == null || input.length <= 0) return;
	    
	    if (n > input.length)	n = input.length;
	    for (int i = 0; i < n; i++)
	        service.addItem (fieldkey, input[i]);	    
	}
	
	public void putString (int fieldkey, String input) throws WebtBufferException
	{
	    // Only null is skipped here. An empty string is still added as an item.
	    if (input == null) return;
	    
        service.addItem (fieldkey, input);	   
	}
	
	public void putStringArray (int fieldkey, String input[]) throws WebtBufferException
	{
	    if (input == null || input.length <= 0) return;
	    
	    for (int i = 0; i < input.length; i++)
	        service.addItem (fieldkey, input[i]);	   
	}
	
	public void putFixedArray2 (int fieldkey, byte[][] input) throws WebtBufferException
	{
	    if (input == null || input.length <= 0) return;
	    
	    for (int i = 0; i < input.length; i++)
	    {
	        // Null rows are skipped without a placeholder, so later rows shift up by one position
	        // in the buffer.
	        if (input[i] == null) continue;
	        
	        service.addItem (fieldkey, input[i]);	        
	    }
	}
    
	public void putConstrainedArray2 (int fieldkey, byte[][] input) throws WebtBufferException
	{
	    if (input == null || input.length <= 0) return;
	    for (int i = 0; i < input.length; i++)
	    {
	        if (input[i] == null) continue;
	        
	        service.addItem (fieldkey, input[i]);	        
	    }
	}
	   
    /**
     * Each scalar getter writes only output[0]. If the service returns null, output[0] keeps
     * whatever the caller put there.
     */
    public void getPrimitive (int fieldkey, byte output[]) throws WebtBufferException
    {
        if (output == null || output.length <= 0) return;

        Byte value = service.getByte (fieldkey);
        if (value != null)
            output[0] = value.byteValue ();
    }
    public void getPrimitive (int fieldkey, short output[]) throws WebtBufferException
    {
        if (output == null || output.length <= 0) return;
                
        Short value = service.getShort (fieldkey);
        if (value != null)
            output[0] = value.shortValue ();
    }
    
    public void getPrimitive (int fieldkey, int[] output) throws WebtBufferException
    {
        if (output == null || output.length <= 0) return;
        
        Integer value = service.getInteger (fieldkey);
        if (value != null)
            output[0] = value.intValue ();
    }
    public void getPrimitive (int fieldkey, long[] output) throws WebtBufferException
    {
        if (output == null || output.length <= 0) return;
        
        Long value = service.getLong (fieldkey);
        if (value != null)
            output[0] = value.longValue ();
    }
    public void getPrimitive (int fieldkey, float[] output) throws WebtBufferException
    {
        if (output == null || output.length <= 0) return;
        
               
        Float value = service.getFloat (fieldkey);
        if (value != null)
            output[0] = value.floatValue ();
    }
    
    public void getPrimitive (int fieldkey, double[] output) throws WebtBufferException
    {
        if (output == null || output.length <= 0) return;
        
        Double value = service.getDouble (fieldkey);
        if (value != null)
            output[0] = value.doubleValue ();
    } 
    
    public void getFixedArray1 (int fieldkey, byte output[]) throws WebtBufferException
	{
	    if (output == null || output.length <= 0) return;
        // The field is read as one byte array and copied into the caller's buffer, truncated to
        // the shorter of the two.
        byte value[] = service.getBytes (fieldkey);	
        if (value != null && value.length > 0)
        {           
            // Example: output of length 4 and a 10-byte value copies 4 bytes. A 2-byte value fills
            // output[0..1] and leaves the rest untouched.
            int len = output.length > value.length ? value.length : output.length;
            System.arraycopy (value, 0, output, 0, len);
        }   
	}
	public void getFixedArray1 (int fieldkey, short output[]) throws WebtBufferException
	{
	    if (output == null || output.length <= 0) return;
	    // The same getter is called once per slot with the same key, so the slots are filled from
	    // repeated reads of that field. A slot whose read returns null keeps its previous value.
	    for (int i = 0; i < output.length; i++)
	    {
	        Short value = service.getShort (fieldkey);        
            if (value != null)
                output[i] = value.shortValue ();	        
	    }    
	}
	
	public void getFixedArray1 (int fieldkey, int output[]) throws WebtBufferException
	{
	    if (output == null || output.length <= 0) return;
	    for (int i = 0; i < output.length; i++)
	    {
	        Integer value = service.getInteger (fieldkey);        
            if (value != null)
                output[i] = value.intValue ();	        
	    }    
	}
	
	public void getFixedArray1 (int fieldkey, long output[]) throws WebtBufferException
	{
	    if (output == null || output.length <= 0) return;
	    for (int i = 0; i < output.length; i++)
	    {
	        Long value = service.getLong (fieldkey);
	        if (value != null)
	            output[i] = value.longValue ();	        
	    }    
	}
	
	public void getFixedArray1 (int fieldkey, float output[]) throws WebtBufferException
	{
	    if (output == null || output.length <= 0) return;
	    for (int i = 0; i < output.length; i++)
	    {
	        Float value = service.getFloat (fieldkey);        
            if (value != null)
                output[i] = value.floatValue ();	        
	    }    
	}		
	
	public void getFixedArray1 (int fieldkey, double output[]) throws WebtBufferException
	{
	    if (output == null || output.length <= 0) return;
	    for (int i = 0; i < output.length; i++)
	    {
	        Double value = service.getDouble (fieldkey);
	        if (value != null)
	            output[i] = value.doubleValue ();	        
	    }    
	}	
	
	/**
	 * Allocates an n-element array of the type encoded in the key, fills it, and appends it to
	 * output as a single element. A type with no case, such as FB_STRING, appends nothing.
	 */
	public void getConstrainedArray1 (int fieldkey, Vector output, int n) throws WebtBufferException
	{
	    if (output == null)	return;
	    if (n <= 0)	return;
	    
	    int type = getFieldType (fieldkey);
	    switch (type)
	    {
        case FB_CHAR:
            // FB_CHAR is read byte by byte, n times. Bytes that come back null stay 0 in the new
            // array.
            byte value0[] = new byte[n];
            for (int i = 0; i < n; i++)
            {
                Byte value = service.getByte (fieldkey);
                if (value != null)
                    value0[i] = value.byteValue ();
            }
            output.addElement (value0);
            break;
        case FB_SHORT:
            short value1[] = new short[n];
            getFixedArray1 (fieldkey, value1);
            output.addElement (value1);
            break;
        case FB_INT:
            int value2[] = new int[n];
            getFixedArray1 (fieldkey, value2);
            output.addElement (value2);            
            break;
        case FB_LONG:
            long value3[] = new long[n];
            getFixedArray1 (fieldkey, value3);
            output.addElement (value3);             
            break;
        case FB_FLOAT:
            float value4[] = new float[n];
            getFixedArray1 (fieldkey, value4);
            output.addElement (value4);              
            break;
        case FB_DOUBLE:
            double value5[] = new double[n];
            getFixedArray1 (fieldkey, value5);
            output.addElement (value5);             
            break;
        case FB_CARRAY:
            // FB_CARRAY reads one whole byte array and ignores n. It appends only when the service
            // returns non-null.
            byte value6[] = service.getBytes (fieldkey);
            if (value6 != null)
                output.addElement (value6);             
            break;            
        }
	}
	
	public void getString (int fieldkey, String[] output) throws WebtException
	{
	    if (output == null || output.length < 1) return;
	    
	    // Written even when the service returns null, so output[0] may end up null.
	    output[0] = service.getString (fieldkey);
	}
	
	public void getFixedArray2 (int fieldkey, byte[][] output) throws WebtException
	{
	    if (output == null || output.length < 1) return;
	    
	    // Each row is filled as in the single-array byte read, truncated to that row's length. A
	    // null row is skipped by that method's own null check.
	    for (int i = 0; i < output.length; i++)
	        getFixedArray1 (fieldkey, output[i]);
	}
    
	public void getConstrainedArray2 (int fieldkey, Vector output, int n, int m) throws WebtException
	{
	    if (output == null) return;
	    if (n <= 0) return;
	    if (m <= 0)	return;
	    // Builds an n by m zero-filled buffer, fills each row from one byte-array read truncated
	    // to m, and appends the whole 2-D array as one Vector element.
	    byte value[][] = new byte[n][m];
	    
	    for (int i = 0; i < value.length; i++)
	        getFixedArray1 (fieldkey, value[i]);
    
	    output.addElement (value);
	}
	
	public void getStringArray (int fieldkey, Vector output) throws WebtException
	{
	    if (output == null) return;
	    
	    // The loop ends only when getString returns null, appending each non-null string in the
	    // order it was read.
	    while (true)
	    {
	        String value = service.getString (fieldkey);
	        if (value == null) return;
	        
	        output.addElement (value);
	    }
	}
	
	public void getSQLSelectAll (int fieldkey, Vector output) throws WebtException
	{
	    
	}
    
    public void invoke () throws WebtException
    {      
        // A negative status means the call failed. The error code is saved in returnValue and the
        // connection is returned before throwing, so the stub gets it back on both paths.
        int status = service.syncCall ();        
        if (status < 0)
        {
            returnValue = new Integer (service.getTPError ());
            stub.putConnection (connection);          
            throw new WebtException ("RPC tpcall failed "+service.getTPErrorMessage ());             
        }
        // The return field is read before the connection is handed back, while the reply is still
        // in this service's buffer.
        if (returnFieldKey != 0)
            getReturnValue ();  
        
        stub.putConnection (connection);                
    } 
    
    private void getReturnValue ()
    {
        // Picks the typed getter from the type bits of returnFieldKey. FB_STRING, FB_CARRAY and
        // any unknown type leave returnValue unchanged.
        int type = getFieldType (returnFieldKey);
        switch (type)
        {
        case FB_CHAR:
            returnValue = service.getByte (returnFieldKey);
            break;
        case FB_SHORT:
            returnValue = service.getShort (returnFieldKey);
            break;
        case FB_INT:
            returnValue = service.getInteger (returnFieldKey);          
            break;
        case FB_LONG:
            returnValue = service.getLong (returnFieldKey);            
            break;
        case FB_FLOAT:
            returnValue = service.getFloat (returnFieldKey);            
            break;
        case FB_DOUBLE:
            returnValue = service.getDouble (returnFieldKey);            
            break;        
        }                
    }   
       
    /**
     * These accessors unbox returnValue. If invoke was not called, the return key is 0, or the
     * getter found nothing, returnValue is null and the call throws NullPointerException. After a
     * failed invoke they return the saved TP error code.
     */
    public byte byteReturnValue ()
    {
        return returnValue.byteValue ();
    }

    public short shortReturnValue ()
    {
        return returnValue.shortValue ();
    }  
    
    public int intReturnValue ()
    {
        return returnValue.intValue ();
    } 
    
    public long longReturnValue ()
    {
        return returnValue.longValue ();
    }            
	
    public float floatReturnValue ()
    {
        return returnValue.floatValue ();
    }  

    public double doubleReturnValue ()
    {
        return returnValue.doubleValue ();
    }     
 
    /**
     * Gives direct access to the same buffer used by the put and get methods, so items added
     * through it go into the same request.
     */
    public WebtService getService()
    {
        return service;
    }
}
