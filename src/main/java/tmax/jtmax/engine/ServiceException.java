package tmax.jtmax.engine;

import tmax.webt.WebtBuffer;

public class ServiceException extends Exception {
	public static final int TPEBADDESC          = 2;
	public static final int TPEBLOCK            = 3;
	public static final int TPEINVAL            = 4;
	public static final int TPELIMIT            = 5;
	public static final int TPENOENT            = 6;
	public static final int TPEOS               = 7;
	public static final int TPEPROTO            = 9;
	public static final int TPESVCERR           = 10;
	public static final int TPESVCFAIL          = 11;
	public static final int TPESYSTEM           = 12;
	public static final int TPETIME             = 13;
	public static final int TPETRAN             = 14;
	public static final int TPGOTSIG            = 15;
	public static final int TPEITYPE            = 17;
	public static final int TPEOTYPE            = 18;
	public static final int TPEEVENT            = 22;
	public static final int TPEMATCH            = 23;
	public static final int TPENOREADY          = 24;
	public static final int TPESECURITY         = 25;
	public static final int TPEQFULL            = 26;
	public static final int TPEQPURGE           = 27;
	public static final int TPECLOSE            = 28;
	public static final int TPESVRDOWN          = 29;
	public static final int TPEMAXNO            = 30;
	public static final int TPEWEBT             = 31;

	/* Field buffer errors */
	protected final static int FBERR_OFFSET   = 31;

	public static final int FBEBADFB            = (FBERR_OFFSET + 3);
	public static final int FBEINVAL            = (FBERR_OFFSET + 4);
	public static final int FBELIMIT            = (FBERR_OFFSET + 5);
	public static final int FBENOENT            = (FBERR_OFFSET + 6);
	public static final int FBEOS               = (FBERR_OFFSET + 7);
	public static final int FBEBADFLD           = (FBERR_OFFSET + 8);
	public static final int FBEPROTO            = (FBERR_OFFSET + 9);
	public static final int FBENOSPACE          = (FBERR_OFFSET + 10);
	public static final int FBEMALLOC           = (FBERR_OFFSET + 11);
	public static final int FBESYSTEM           = (FBERR_OFFSET + 12);
	public static final int FBETYPE             = (FBERR_OFFSET + 13);
	public static final int FBEMATCH            = (FBERR_OFFSET + 14);
	public static final int FBEBADSTRUCT        = (FBERR_OFFSET + 15);
	public static final int FBEMAXNO			= (FBERR_OFFSET + 19);
	public static final int FBEWEBT				= (FBERR_OFFSET + 20);

	public static final int MAX_ERROR_NUM = 52;
	/**
	* webt error messages
	*/
	protected static final String[] webtErrorString = {
		" ",   " ", "TPEBADDESC", "TPEBLOCK",
		"TPEINVAL",  "TPELIMIT", "TPENOENT",    "TPEOS",
		" ", "TPEPROTO",    "TPESVCERR",  "TPESVCFAIL",
		"TPESYSTEM", "TPETIME",  "TPETRAN",    "TPGOTSIG",
		" ", "TPEITYPE",  "TPEOTYPE",   " ",
		" ", " ", "TPEEVENT",  "TPEMATCH",
		"TPENOREADY", "TPESECURITY",  "TPEQFULL",    "TPEQPURGE",
		"TPECLOSE",  "TPESVRDOWN", "TPEMAXNO", "TPEWEBT", null, null,
		"FBEBADFB",  "FBEINVAL",   "FBELIMIT",   "FBENOENT",
		"FBEOS",     "FBEBADFLD",  "FBEPROTO",   "FBENOSPACE",
		"FBEMALLOC",  "FBESYSTEM", "FBETYPE", "FBEMATCH",        /*  (45) */
		"FBEBADSTRUCT",  null,
		null,        null,         "FBEMAXNO",   "FBEWEBT", null };

	protected WebtBuffer rxBuffer;
    protected int tpErrorNo;
	protected String errorMessage;
	protected Throwable rootCause;

	/**
	* set tpErrorno to TPESVCFAIL.
	*/
	public ServiceException() {
		super();
		tpErrorNo = TPESVCFAIL;
	}

	/**
	* set tpErrorno to TPESVCFAIL.
	* @param message the error message.
	*/
	public ServiceException(String message) {
		super(message);
		tpErrorNo = TPESVCFAIL;
	}

	/**
	* set tpErrorno to TPESVCFAIL.
	* @param message the error message.
	* @param rootCause the root cause of this message.
	*/
	public ServiceException(String message, Throwable rootCause) {
		super(message);
		tpErrorNo = TPESVCFAIL;
		this.rootCause = rootCause;
	}

	/**
	* set tpErrorno to TPESVCFAIL.
	* @param message the error message.
	* @param rxBuffer the origin rx Buffer that will have message.
	*/
	public ServiceException(String message, WebtBuffer rxBuffer) {
		super(message);
		tpErrorNo = TPESVCFAIL;
		this.rxBuffer = rxBuffer;
	}

	/**
	* set tpErrorno to TPESVCFAIL.
	* @param message the error message.
	* @param rootCause the root cause of this message.
	* @param rxBuffer the origin rx Buffer that will have message.
	*/
	public ServiceException(String message, Throwable rootCause, WebtBuffer rxBuffer) {
		super(message);
		tpErrorNo = TPESVCFAIL;
		this.rootCause = rootCause;
		this.rxBuffer = rxBuffer;
	}

	/**
	* set the error number.
	* @param tpErrorno webt error number.
	*/
	public ServiceException(int tpErrorno) {
		super();
		tpErrorNo = tpErrorno;
	}

	/**
	* set the error number.
	* @param tpErrorno webt error number.
	* @param message the error message.
	*/
	public ServiceException(int tpErrorno, String message) {
		super(message);
		tpErrorNo = tpErrorno;
	}

	/**
	* set the error number.
	* @param tpErrorno webt error number.
	* @param message the error message.
	* @param rootCause the root cause of this message.
	*/
	public ServiceException(int tpErrorno, String message, Throwable rootCause) {
		super(message);
		tpErrorNo = tpErrorno;
		this.rootCause = rootCause;
	}

	/**
	* set the error number.
	* @param tpErrorno webt error number.
	* @param message the error message.
	* @param rxBuffer the origin rx Buffer that will have message.
	*/
	public ServiceException(int tpErrorno, String message, WebtBuffer rxBuffer) {
		super(message);
		tpErrorNo = tpErrorno;
		this.rxBuffer = rxBuffer;
	}

	/**
	* set the error number.
	* @param tpErrorno webt error number.
	* @param message the error message.
	* @param rootCause the root cause of this message.
	* @param rxBuffer the origin rx Buffer that will have message.
	*/
	public ServiceException(int tpErrorno, String message, Throwable rootCause, WebtBuffer rxBuffer) {
		super(message);
		tpErrorNo = tpErrorno;
		this.rootCause = rootCause;
		this.rxBuffer = rxBuffer;
	}

	/**
	* get the error number.
	* @return error number.
	*/
	public int    getTPError() {
		return tpErrorNo;
	}

	/**
	* get the error message.
	* @return error message.
	*/
	public String getTPErrorMessage() {
		if (tpErrorNo > 0 && tpErrorNo < 51)
			return webtErrorString[tpErrorNo];
			
		return "";
	}

	/**
	* get the message of the tperrno given as a parameter.
	* @param tperrno error number.
	* @return error message.
	*/
	public static String getTPErrorMessage(int tperrno) {
		if (tperrno > 0 && tperrno < 51)
			return webtErrorString[tperrno];
			
		return "";
	}

	/**
	* get the current data buffer.
	* @return WebtBuffer.
	*/
	public WebtBuffer getRxBuffer() {
		return rxBuffer;
	}

	/**
	* get the service name of the current data buffer.
	* @return service name.
	*/
	public String getCurrentServiceName() {
		if (rxBuffer == null)
			return null;

		return rxBuffer.getServiceName();
	}

	/**
	* get the root cause of this exception.
	* @return the root cause.
	*/
	public Throwable getRootCause() {
		return rootCause;
	}
}
