package tmax.webt.transaction;

public interface TransactionResult {

	// package internal constants

	// for handling errors in TMAX. (for debugging)
	// 0
	int TX_OK								= 0;

	// for compatibility with X/Open TX consideration
	// -1 ~ -9
	int TX_OUTSIDE 						= -1;	/* interleaved XA call */
	int TX_ROLLBACK						= -2;	/* rollback has occured */
	int TX_MIXED 							= -3;	/* rollback has mixed (txc only) */
	int TX_HAZARD 							= -4;	/* rollback has hazard (txc only) */
	int TX_PROTOCOL_ERROR				= -5;	/* interleaved API call */
	int TX_ERROR							= -6;	/* other error */
	int TX_FAIL 							= -7;	/* fatal error */
	int TX_EINVAL							= -8;	/* invalid argument (old spec.) */
	int TX_COMMITTED 					= -9;	/* committed transaction (asyn commit only) */

	// for compatibility with X/Open TX v1.1
	// -100 ~ -109
	int TX_NO_BEGIN						= -100;
	int TX_ROLLBACK_NO_BEGIN				= -102;
	int TX_MIXED_NO_BEGIN				= -103;
	int TX_HAZARD_NO_BEGIN				= -104;
	int TX_COMMITTED_NO_BEGIN			= -109;

}
