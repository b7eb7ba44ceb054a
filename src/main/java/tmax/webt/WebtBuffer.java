package tmax.webt;

import tmax.common.BufferAccess;
import tmax.webt.io.WebtCarrayBuffer;
import tmax.webt.io.WebtFieldBuffer;
import tmax.webt.io.WebtHeader;
import tmax.webt.io.WebtStringBuffer;
import tmax.webt.util.WebtProperties;

/**
 * Webt Buffer에 대한 상위 클래스이다. 
 * Webt에서 사용되는 STRING, FIELD, CARRAY 버퍼에 대한 최상위 버퍼 클래스이다.
 * WebtBuffer에는 WebtHeader를 필수로 가지고 있다.
 *
 */
public abstract class WebtBuffer implements BufferAccess {
    public final static String [] BUFFER_TYPE = {
		"0", "1", "FIELD_TYPE", "STRING_TYPE", "CARRAY_TYPE",
		"START_TYPE", "6", "7", "8", "HEADER_TYPE"
	};

    public final static int BT_FIELD = 2;
    public final static int BT_STRING = 3;
    public final static int BT_CARRAY = 4;

    protected final static int DEFAULT_BUFFER_SIZE = 1024;

    static {
		new WebtProperties();
	}

    protected WebtHeader header;
    protected String charset = WebtSystem.getDefaultCharset();
    
    public WebtBuffer(WebtHeader header) {
        this.header = header;
    }
    
    public WebtBuffer() {
        this.header = new WebtHeader();
    }
    
    /*
     * WebtHeader를 반환한다.
     */
    public WebtHeader getHeader() {
        return header;
    }
    
    /**
     * 버퍼의 종류를 숫자로 반환한다.
     * @return 버퍼의 종류
     */
    public int getBufferType() {
        return header.getBufferType();
    }

    /**
     * 버퍼의 종류를 String으로 반환한다.
     * @return 버퍼 종류를 String으로 전한
     */
    public String getBufferTypeString() {
        if (header == null) return null;
        int type = header.getBufferType();
        if (type >= BT_FIELD && type < BUFFER_TYPE.length) {
			return BUFFER_TYPE[type];
		} else {
	        return Integer.toString(type);
		}
    }

    /**
     * 서비스의 이름을 반환한다.
     * @return 서비스의 이름
     */
    public String getServiceName() {
        return (header == null) ? null : header.getSvciNameString();
    }
    
    /**
     * 사용자는 reply 내부에 포함된 return code를 알 수 있다.
     * 그러나 error code가 아니므로 에러에 대해서는 WebtException을
     * catch하면 더욱 자세한 error code를 얻어낼 수 있다.
     * @return 서버측에서 설정한 return code, tpreturn시 intArg값
     */
    public int getUserReturnCode() {
        return header.getReturnCode();
    }
    
	/**
	 * 기본 문자열 인코딩을 반환한다.
	 * @return 기본 문자열 인코딩
	 */
    public String getDefaultCharset() {
        return charset;
    }

    /*
     * 버퍼에 들어있는 데이터의 길이를 반환하다.
     */
    public int getDataLength() {
        return header.getSvciLen();
    }

    /*
     * Call Descriptor를 얻는다.
     */
    public int getCallDescriptor() {
        return header.getSvciCd(); 
    }

    /**
     * BufferAccess interface 구현시에만 사용되어야 한다.
     * socket입출력시와 adapter인 경우에만 구현되어야한다.
     * client 프로그램 작성시 이 인터페이스를 구현하면 안된다.
	 *
	 * @param charset 기본 문자열 인코딩
	 */	 
    public void setDefaultCharset(String charset) {
        this.charset = charset;
    }
	
    // static method create whole buffers

	/**
	 * 기본 문자열 인코딩을 사용할 수 있는 stringbuffer를 생성한다.
	 * @return WebtStringBuffer
	 */
    public static WebtBuffer createStringBuffer() {
		String charset = WebtSystem.getDefaultCharset();
        return new WebtStringBuffer(charset);
    }

	/**
	 * 지정된 문자열 인코딩을 사용할 수 있는 stringbuffer를 생성한다.
	 * @param charset 지정된 문자열 인코딩
	 * @return WebtStringBuffer
	 */
    public static WebtBuffer createStringBuffer(String charset) {
        return new WebtStringBuffer(charset);
    }
    
    /**
     * 기본 문자열 인코딩을 사용하는 carraybuffer를 생성한다.
     * @return WebtCarrayBuffer
     */
    public static WebtBuffer createCarrayBuffer() {
        String charset = WebtSystem.getDefaultCharset();
        return new WebtCarrayBuffer(charset);
    }

	/**
	 * 지정된 문자열 인코딩을 사용하는 CarrayBuffer를 생성한다.
	 * @param charset 지정된 문자열 인코딩
	 * @return WebtCarrayBuffer
	 */
    public static WebtBuffer createCarrayBuffer(String charset) {
        return new WebtCarrayBuffer(charset);
    }
    
	/**
	 * 기본 문자열 인코딩을 사용하는 FieldBuffer를 생성한다.
	 * @return WebtFieldBuffer
	 */
    public static WebtBuffer createFieldBuffer() {
		String charset = WebtSystem.getDefaultCharset();
        return new WebtFieldBuffer(charset);
    }

	/**
	 * 지정된 문자열 인코딩을 사용하는 FieldBuffer를 생성한다.
	 * @param charset 지정된 문자열 인코딩
	 * @return WebtFieldBuffer
	 */
    public static WebtBuffer createFieldBuffer(String charset) {
        return new WebtFieldBuffer(charset);
    }
    
    /**
     * 주어진 문자열을 기본 캐릭터셋으로 버퍼에 설정한다.
     * @param val 버퍼에 설정할 문자열
     * @exception WebtBufferException
     */
    public void setString(String val) throws WebtBufferException {
        setString(val, charset);
    }
    
    /**
     * 버퍼의 내용을 기본 캐릭터셋으로 String으로 변형하여 반환한다.
     * @return 버퍼 내용의 문자열
     * @exception WebtBufferException
     */
    public String getString() throws WebtBufferException {
        return getString(charset);
    }
}
