package tmax.webt.te;

import java.util.HashMap;

import tmax.webt.WebtException;

/**
 * Exception을 처리하기 위한 Class
 * <p/>
 * <p/>
 * <p>Example:
 * <pre>
 *   try {
 *      // throw exception
 *      // nonstandard transaction implementation
 *      // link error
 *   } catch (TEException e) {
 *      // error handling
 *   }
 * </pre>
 */
public class TEException extends RuntimeException {
	/**
	 * Exception code값 - No error
	 */
	public static final int TP_OK = 0;
	/**
	 * Exception code값 - Nonstandard Transaction Implementation 사용에 대한 에러
	 */
	public static final int TP_DIFERR = -1; // Nonstandard Transaction
											// Implementation
	/**
	 * Exception code값 - 다른 JVM(Transaction Implementation) 사용에 대한 에러
	 */
	public static final int TP_INTERR = -1; // another TP error

	/**
	 * Exception code값 - 성공된 데이터를 반환받았을 때
	 */
	public static final int TP_RETURNED = -2; // service returned successfully
	/**
	 * Exception code값 - 서비스 Time-out
	 */
	public static final int TP_TIMEOUT = -3; // service timeout
	/**
	 * Exception code값 - 서비스 에러
	 */
	public static final int TP_SERVICE = -4; // service error
	/**
	 * Exception code값 - 서비스 리셋
	 */
	public static final int TP_RESET = -5; // service reset
	/**
	 * Exception code값 - dialog가 해제되었을 때
	 */
	public static final int TP_DISSOLVED = -6; // disconnected from
												// system
	/**
	 * Exception code값 - 프로토콜 에러가 발생하였을 때
	 */
	public static final int TP_PROTOERR = -7; // protocol error
	/**
	 * Exception code값 - dialog 에러가 발생하였을 때
	 */
	public static final int TP_DIALOGUE = -8; // error in dialogue
	/**
	 * Exception code값 - 초기화가 되지 않았을 때
	 */
	public static final int TP_INIT = -9; // error in tpinit
	/**
	 * Exception code값 - 시스템 에러 발생할 때
	 */
	public static final int TP_SYSTEM = -10; // system error
	/**
	 * Exception code값 - format file을 읽을 수 없을 때
	 */
	public static final int TP_FMTFILE = -11; // can't access format
												// file
	/**
	 * Exception code값 - FIF 에러가 발생할 때
	 */
	public static final int TP_FIFERR = -12; // FIF error
	/**
	 * Exception code값 - format을 찾지 못했을 때
	 */
	public static final int TP_FMT_NOTFOUND = -13; // format not found
	/**
	 * Exception code값 - format이 올바르지 않을 때
	 */
	public static final int TP_FMT_POINTER = -14; // format pointer not
													// valid
	/**
	 * Exception code값 - buffer size가 TE에서 지원하지 않을 정도로 너무 클때
	 */
	public static final int TP_BUFFSIZE = -15; // buffer size is too
												// big
	/**
	 * Exception code값 - System 관리를 할 에러가 있을 때
	 */
	public static final int TP_ADMIN = -16; // system administrated
											// error
	/**
	 * Exception code값 - 메시지가 없을 때
	 */
	public static final int TP_NOMESSAGE = -17; // no message
	/**
	 * Exception code값 - 중복된 dialog Id 값이 존재할 경우
	 */
	public static final int TP_DUPLICATE = -18; // duplicated dialog id
	/**
	 * Exception code값 - 사용자가 정의한 에러가 발생할 경우
	 */
	public static final int TP_USER = -19; // user defined error
	/**
	 * Exception code값 - TPDI에서 UT로 연결이 끊길 경우
	 */
	public static final int TP_DISCONNECT = -20; // disconnect between
													// TPDI and UT
	/**
	 * Exception code값 - 메모리상의 문제가 발생할 경우
	 */
	public static final int TP_MEMERR = -21; // memory error
	/**
	 * Exception code값 - 잘못된 파라미터가 넘어왔을 때
	 */
	public static final int TP_PARAMERR = -22; // incorrect parameter
	/**
	 * Exception code값 - 잘못된 서비스 또는 메시지 이름
	 */
	public static final int TP_NAMEERR = -23; // invalid service or
												// message name
	/**
	 * Exception code값 - 로그인이 되지 않았을 경우
	 */
	public static final int TP_SIGNON_INHIBITED = -24; // not sign-on
														// state
	/**
	 * Exception code값 - 시스템이 종료될 경우
	 */
	public static final int TP_SHUTDOWN = -25; // system is shutting
												// down
	/**
	 * Exception code값 - 잘못된 flag를 사용할 경우
	 */
	public static final int TP_FLAGERR = -26; // invalid flag
	/**
	 * Exception code값 - 서버가 아닌 것
	 */
	public static final int TP_NOT_SERVER = -27; // this is not server
	/**
	 * Exception code값 - 종료하는 도중에 에러가 발생할 경우
	 */
	public static final int TP_DISSOLVING = -28; // service error when
													// dissolving
	/**
	 * Exception code값 - 정상적으로 TE를 종료할 때 에러가 발생할 경우
	 */
	public static final int TP_CLEAN_SHUTDOWN = -29; // clean shutdown
														// error
	/**
	 * Exception code값 - TP_Init 함수가 호출될 경우
	 */
	public static final int TP_INIT_CALLED = -30; // tpinit called
													// twice
	/**
	 * Exception code값 - stop 중일 때
	 */
	public static final int TP_STOP = -31; // stop now
	/**
	 * Exception code값 - 데이터 전달 중에 exception이 발생할 경우
	 */
	public static final int TP_USER_DATA_EXIT_ERROR = -32; // user
														// data
														// exit
														// function
														// error
	public static final int TP_MESSAGE = -33;
	/**
	 * Exception code값 - SMAPI에서 메시지가 전달되었을 경우
	 */
	public static final int TP_SMAPI_MESSAGE = -34; // notifyMessage
													// by SMAPI
	/**
	 * Exception code값 - TE Attach Flag Error
	 */
	public static final int TP_ATTACH_FLAGERR = -35; // error in attach
														// flag
	/**
	 * Exception code값 - Attach file을 수신할 경우
	 */
	public static final int TP_ATTACH_RECEIVED = -36; // attach file
														// is received
	/**
	 * Exception code값 - Attach data를 읽지 못했을 경우
	 */
	public static final int TP_ATTACH_FAILED = -37; // read attach
													// data failed
	/**
	 * Exception code값 - 이용할 수 없는 것
	 */
	public static final int TP_NOT_AVAIL = -99; // not available

	/**
	 * TEException의 에러 code값에 대한 에러메시지를 저장하는 자료구조
	 */
	private static final HashMap errorTable = new HashMap(50);

	static {
		errorTable.put(new Integer(TP_OK), "[TP_OK]");
		errorTable.put(new Integer(TP_DIFERR), "[TP_DIFERR]");
		errorTable.put(new Integer(TP_INTERR), "[TP_INTERR]");
		errorTable.put(new Integer(TP_RETURNED), "[TP_RETURNED]");
		errorTable.put(new Integer(TP_TIMEOUT), "[TP_TIMEOUT]");
		errorTable.put(new Integer(TP_SERVICE), "[TP_SERVICE]");
		errorTable.put(new Integer(TP_RESET), "[TP_RESET]");
		errorTable.put(new Integer(TP_DISSOLVED), "[TP_DISSOLVED]");
		errorTable.put(new Integer(TP_PROTOERR), "[TP_PROTOERR]");
		errorTable.put(new Integer(TP_DIALOGUE), "[TP_DIALOGUE]");
		errorTable.put(new Integer(TP_INIT), "[TP_INIT]");
		errorTable.put(new Integer(TP_SYSTEM), "[TP_SYSTEM]");
		errorTable.put(new Integer(TP_FMTFILE), "[TP_FMTFILE]");
		errorTable.put(new Integer(TP_FIFERR), "[TP_FIFERR]");
		errorTable.put(new Integer(TP_FMT_NOTFOUND), "[TP_FMT_NOTFOUND]");
		errorTable.put(new Integer(TP_FMT_POINTER), "[TP_FMT_POINTER]");
		errorTable.put(new Integer(TP_BUFFSIZE), "[TP_BUFFSIZE]");
		errorTable.put(new Integer(TP_ADMIN), "[TP_ADMIN]");
		errorTable.put(new Integer(TP_NOMESSAGE), "[TP_NOMESSAGE]");
		errorTable.put(new Integer(TP_DUPLICATE), "[TP_DUPLICATE]");
		errorTable.put(new Integer(TP_USER), "[TP_USER]");
		errorTable.put(new Integer(TP_DISCONNECT), "[TP_DISCONNECT]");
		errorTable.put(new Integer(TP_MEMERR), "[TP_MEMERR]");
		errorTable.put(new Integer(TP_PARAMERR), "[TP_PARAMERR]");
		errorTable.put(new Integer(TP_NAMEERR), "[TP_NAMEERR]");
		errorTable.put(new Integer(TP_SIGNON_INHIBITED), "[TP_SIGNON_INHIBITED]");
		errorTable.put(new Integer(TP_SHUTDOWN), "[TP_SHUTDOWN]");
		errorTable.put(new Integer(TP_FLAGERR), "[TP_FLAGERR]");
		errorTable.put(new Integer(TP_NOT_SERVER), "[TP_NOT_SERVER]");
		errorTable.put(new Integer(TP_DISSOLVING), "[TP_DISSOLVING]");
		errorTable.put(new Integer(TP_CLEAN_SHUTDOWN), "[TP_CLEAN_SHUTDOWN]");
		errorTable.put(new Integer(TP_INIT_CALLED), "[TP_INIT_CALLED]");
		errorTable.put(new Integer(TP_STOP), "[TP_STOP]");
		errorTable.put(new Integer(TP_USER_DATA_EXIT_ERROR), "[TP_USER_DATA_EXIT_ERROR]");
		errorTable.put(new Integer(TP_MESSAGE), "[TP_MESSAGE]");
		errorTable.put(new Integer(TP_SMAPI_MESSAGE), "[TP_SMAPI_MESSAGE]");
		errorTable.put(new Integer(TP_ATTACH_FLAGERR), "[TP_ATTACH_FLAGERR]");
		errorTable.put(new Integer(TP_ATTACH_RECEIVED), "[TP_ATTACH_RECEIVED]");
		errorTable.put(new Integer(TP_ATTACH_FAILED), "[TP_ATTACH_FAILED]");
		errorTable.put(new Integer(TP_NOT_AVAIL), "[TP_NOT_AVAIL]");
	}

	/**
	 * TEException Code값
	 */
	private int teErrorNummber = TP_OK;
	/**
	 * Exception을 발생시킨 root cause
	 */
	private Throwable rootCause;

	/**
	 * TEException을 생성하기 위한 생성자
	 * 
	 * @param errno
	 *            TEException 값
	 */
	public TEException(int errno) {
		super((String) errorTable.get(new Integer(errno)));
		this.teErrorNummber = errno;
	}

	/**
	 * TEException을 생성하기 위한 생성자
	 * 
	 * @param errno
	 *            TEException 값
	 * @param rootCause
	 *            Exception을 발생시킨 root cause
	 */
	public TEException(int errno, Throwable rootCause) {
		super((String) errorTable.get(new Integer(errno)));
		this.teErrorNummber = errno;
		this.rootCause = rootCause;
	}

	/**
	 * TEException을 생성하기 위한 생성자
	 * 
	 * @param e
	 *            TE 에러 code값으로 변환할 WebtException
	 */
	public TEException(WebtException e) {
		super((String) errorTable.get(new Integer(convertTmaxError2TE(e.getTPError()))));
		this.teErrorNummber = convertTmaxError2TE(e.getTPError());
		this.rootCause = e;
	}

	/**
	 * TEException을 생성하기 위한 생성자
	 * 
	 * @param errno
	 *            TEException 값
	 * @param errmsg
	 *            추가적으로 더 발생할 에러 메시지
	 */
	public TEException(int errno, String errmsg) {
		super(((String) errorTable.get(new Integer(errno))) + errmsg);
		this.teErrorNummber = errno;
		this.rootCause = null;
	}

	/**
	 * TEException을 생성하기 위한 생성자
	 * 
	 * @param errno
	 *            TEException 값
	 * @param errmsg
	 *            추가적으로 더 발생할 에러 메시지
	 * @param rootCause
	 *            Exception을 발생시킨 root cause
	 */
	public TEException(int errno, String errmsg, Throwable rootCause) {
		super(((String) errorTable.get(new Integer(errno))) + errmsg);
		this.teErrorNummber = errno;
		this.rootCause = rootCause;
	}

	/**
	 * Exception을 발생시킨 root cause를 반환하는 메소드
	 * 
	 * @return Exception을 발생시킨 root cause
	 */
	public Throwable getRootCause() {
		return this.rootCause;
	}

	/**
	 * TEException 에러 Code값을 반환하는 메소드
	 * 
	 * @return 에러 Code값
	 */
	public int getErrorNumber() {
		return this.teErrorNummber;
	}

	/**
	 * TEException 에러 Code값에 대한 메시지를 반환하는 메소드
	 * 
	 * @return 에러 Code값에 대한 에러메시지
	 */
	public String getErrorMessage() {
		return (String) errorTable.get(new Integer(teErrorNummber));
	}

	/**
	 * Tmax 에러 code값을 TE에서 처리하는 에러 code값으로 변환해주는 메소드
	 * 
	 * @return TE에서 처리하는 에러 code값
	 */
	public static int convertTmaxError2TE(int error) {
		int tErrorCode;
		switch (error) {
		case 2:
		case 4:
		case 17:
		case 18:
			tErrorCode = TP_PARAMERR;
			break;
		case 6:
		case 12:
		case 24:
			tErrorCode = TP_SERVICE;
			break;
		case 9:
		case 14:
			tErrorCode = TP_PROTOERR;
			break;
		case 13:
			tErrorCode = TP_TIMEOUT;
			break;
		case 25:
			tErrorCode = TP_USER;
			break;
		case 28:
			tErrorCode = TP_RETURNED;
			break;
		case 29:
			tErrorCode = TP_RESET;
			break;
		default:
			tErrorCode = TP_DIFERR;
		}
		return tErrorCode;
	}

}
