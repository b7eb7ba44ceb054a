/*
 * The base for typed message buffers, each pairing a TuxHeader with its payload. The buffer type,
 * message type, diagnostic code, service name, call descriptor and data length all live in the
 * header, and the getters read straight from it. Each string, byte, field and offset accessor here
 * throws WebtBufferException code 4 with message 5000, naming the buffer type. A subclass
 * therefore overrides only the accessors its type supports, and any other call fails. The charset
 * field feeds the one-argument string helpers.
 */
package tmax.jtc.io;

import java.util.Vector;

import tmax.common.BufferAccess;
import tmax.jtc.util.TuxFieldTable;
import tmax.webt.WebtBufferException;
import tmax.webt.WebtField;
import tmax.webt.WebtSystem;
import tmax.webt.util.MessageUtil;

public abstract class TuxBuffer implements BufferAccess{
	/**
	 * Buffer type codes; getBufferType returns whichever code the header holds.
	 */
	public static final int BT_CONTROL = 1;
	public static final int BT_STRING  = 3;
	public static final int BT_CARRAY  = 4;
	public static final int BT_FML16   = 5;
	public static final int BT_FML32   = 6;
	protected TuxHeader header;
	/**
	 * Starts as the Webt default charset and stays so until setDefaultCharset replaces it.
	 * setString(String) and getString() use this value.
	 */
	protected String charset = WebtSystem.getDefaultCharset();
	
	////////////// Constructor
	public TuxBuffer( TuxHeader header ){
		// The header is held by reference, so changes made through getHeader or setServiceName
		// also appear in the caller's header object.
		this.header = header;
	}
	
    // 에러의 경우 BT_CONTROL 타입으로 생성 한다.
    public TuxBuffer( int opcode, int diag ) {
        header = new TuxHeader();
        header.setBufferType( 0 ); // 0 means CONTROL Type includes XID
        header.setMessageType( opcode );
        header.setDiagCode( diag );
    }

    /**
     * Creates its own header, so a caller building an outgoing buffer only has to name its type,
     * such as BT_STRING.
     */
    public TuxBuffer( int buftype ){
        // 내부적으로 header를 생성 해야 한다.
        header = new TuxHeader();
        header.setBufferType( buftype );
    }
	
	////////////// Method
    public TuxHeader getHeader() { return header; }
  
	public String getBufferTypeString() {
		return header.getBufferTypeString();
	}

	public void setServiceName( String name ){
		header.setSvciName( name );
	}
    
    public void setDefaultCharset(String charset) {
        this.charset = charset;
    }

////////////////////// STRING
    public void setString( String val, String charset ) throws WebtBufferException {
		    // This is the default for types without text. Subclasses that hold text override both
		    // the charset setString and the charset getString.
		    throw new WebtBufferException(4, MessageUtil.getText("",5000, getBufferTypeString()));
    }

    public String getString(String charset) throws WebtBufferException {
		    throw new WebtBufferException(4, MessageUtil.getText("",5000, getBufferTypeString()));
    }


////////////////////// CARRAY 
    public void setBytes(byte[] val) throws WebtBufferException{
		    throw new WebtBufferException(4, MessageUtil.getText("",5000, getBufferTypeString()));
	}
	
	public void setBytes(byte[] val, boolean doCopy) throws WebtBufferException{
		    throw new WebtBufferException(4, MessageUtil.getText("",5000, getBufferTypeString()));
	}

    public byte[] getBytes() throws WebtBufferException {
		    throw new WebtBufferException(4, MessageUtil.getText("",5000, getBufferTypeString()));
    }

    public byte[] getBytes(boolean doCopy) throws WebtBufferException{
		    throw new WebtBufferException(4, MessageUtil.getText("",5000, getBufferTypeString()));
    }


////////////////////// FML16/32
    public WebtField createField(int fldkey) throws WebtBufferException{
		    throw new WebtBufferException(4, MessageUtil.getText("",5000, getBufferTypeString()));
    }

    public WebtField createField(String fldkey) throws WebtBufferException{
		    throw new WebtBufferException(4, MessageUtil.getText("",5000, getBufferTypeString()));
	}


    public WebtField getField(int num) throws WebtBufferException{
		    throw new WebtBufferException(4, MessageUtil.getText("",5000, getBufferTypeString()));
    }

    public WebtField getField(String num) throws WebtBufferException{
		    throw new WebtBufferException(4, MessageUtil.getText("",5000, getBufferTypeString()));
	}
    
    public WebtField removeField(int num) throws WebtBufferException{
		    throw new WebtBufferException(4, MessageUtil.getText("",5000, getBufferTypeString()));
    }

    public WebtField removeField(String num) throws WebtBufferException{
            throw new WebtBufferException(4, MessageUtil.getText("",5000, getBufferTypeString()));
    }

    public Vector getFields() throws WebtBufferException{
		    throw new WebtBufferException(4, MessageUtil.getText("",5000, getBufferTypeString()));
    }

    public Vector getFieldKeyNames() throws WebtBufferException{
		    throw new WebtBufferException(4, MessageUtil.getText("",5000, getBufferTypeString()));
	}

    public String getFieldName( int key ) {
		    // Unlike the other accessors this declares no throws clause, so WebtBufferException
		    // must be unchecked for this to compile.
		    throw new WebtBufferException(4, MessageUtil.getText("",5000, getBufferTypeString()));
    }

    /**
     * No field table exists at this level: the getter returns null and the setter ignores its
     * argument.
     */
    public TuxFieldTable getFieldTable(){ return null; }
	public void setFieldTable( TuxFieldTable table ) {}
	/**
	 * Only the header is cleared here; any payload a subclass holds is left untouched.
	 */
	public void clear(){ header.clear(); }
	

////////////////////////// offset based access
    public byte[] getBytes(int offset, int length) throws WebtBufferException{
		    throw new WebtBufferException(4, MessageUtil.getText("",5000, getBufferTypeString()));
	}
	
	public String getString(int offset, int length) throws WebtBufferException{
		    throw new WebtBufferException(4, MessageUtil.getText("",5000, getBufferTypeString()));
	}
   
	
	public int setBytes(int offset, byte[] value) throws WebtBufferException{
		    throw new WebtBufferException(4, MessageUtil.getText("",5000, getBufferTypeString()));
	}
	public int setBytes(byte[] value, int off, int len) throws WebtBufferException{
            throw new WebtBufferException(4, MessageUtil.getText("",5000, getBufferTypeString()));
	}

    public int setString(int offset, String value) throws WebtBufferException{
		    throw new WebtBufferException(4, MessageUtil.getText("",5000, getBufferTypeString()));
	}
    /**
     * Returns -1 unless a subclass overrides it.
     */
    public int getUserReturnCode() { return -1; }

	public int getBufferType() { return header.getBufferType(); }
	/**
	 * The length and call descriptor come from the header's svci fields, not from any payload a
	 * subclass holds.
	 */
	public int getDataLength() { return header.getSvciLen(); }
    public int getCallDescriptor()  { return header.getSvciCd(); }



	/**
	 * Message types TPPREPARE 7 through TPHERURISTC 13 count as not common. For example, TPCOMMIT
	 * 9 gives false, while TPCALL 1 and TPSTART 14 give true.
	 */
	public boolean isCommonType(){ 
		int type = header.getMessageType();
		if ( type >= Tux.TPPREPARE && type <= Tux.TPHERURISTC )
		    return false;
		return true;
	}
///////////////////// 편의를 위한 Method - API 사용시 String인 경우
    public void setString( String val ) throws WebtBufferException{
        // Uses the buffer's own charset, so the result depends on any earlier setDefaultCharset
        // call.
        setString(val, charset );
    }
    public String getString() throws WebtBufferException{
        return getString(charset);
    }

////////////////////// 모든 buffer의 공통 Method
    public String toString() {
         // Prints only the header, never the payload.
         return header.toString();
    }
}
