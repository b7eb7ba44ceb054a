package tmax.webt.te;

/**
 * TE에서 사용하는 constant값들
 */
public interface TEConstants {
	/*
	 * User EndPoint idenfication
	 */
	static final int TP_USERID_LEN	=	12;
	static final int TP_PASSWORD_LEN=	12;
	static final int TP_ENDPOINT_LEN=	20;

	/*
	 * Service and Message Name length
	 */
	static final int TP_MSR_TARG_NAME_LEN = 8;

	/*
	 * Format name and Language length
	 */
	static final int TP_FMT_NAME_LEN = 8;
	static final int TP_LANG_LEN = 2;

	/*
	 * format type length
	 */
	static final int TP_FMTTYPE_LEN = 4;

}
