/*
 * Declares integer constants shared by implementing classes: three flag values, each a single
 * distinct bit (bits 25, 26 and 27), so they can be OR-ed into one int without overlap, and
 * numbered commands. Most commands come with a reply code equal to the command plus REPLY_START
 * and an error reply code equal to the command plus EREPLY_START. For example, TM_TPCALL 3 pairs
 * with 1003 and 2003. TM_XA_RBACK_INTERNAL reuses the reply codes of TM_XA_RBACK, so a reply code
 * alone does not tell the two apart. TM_CLH_REGISTER_NOTIFY has no reply pair.
 */
package tmax.jtmax;

public interface ATMI
{

	public static final int TM_TX_ON            = 0x02000000;
	public static final int TXBEGIN_PGB         = 0x04000000;
	public static final int XID_ATTACHED        = 0x08000000;

	


	// used internally
	public static final int REPLY_START		= 1000;	// reply start
	/**
	 * Error reply codes are the command plus 2000, so 2000 to 2999 holds error replies to commands
	 * below 1000.
	 */
	public static final int EREPLY_START	= 2000;	// error reply start
	public static final int EREPLY_START2	= 3000;	// error reply start

	
/**************** Service API, Final value ********************/
	// command 
	public static final int TM_TPCALL = 3;
	public static final int TM_TPCALL_REPLY = 1003;	
	public static final int TM_TPCALL_EREPLY = 2003; 
	
	// command 
	public static final int TM_TPACALL = 4;
	public static final int TM_TPACALL_REPLY = 1004;	
	public static final int TM_TPACALL_EREPLY = 2004; 

   // command 
	public static final int TM_TPROCREG = 101;
	public static final int TM_TPROCREG_REPLY = 1101;	
	public static final int TM_TPROCREG_EREPLY = 2101;


	// command
	public static final int TM_TPROC_UNREG = 105;
	public static final int TM_TPROC_UNREG_REPLY = 1105;
	public static final int TM_TPROC_UNREG_EREPLY = 2105;

   // command
	public static final int TM_XA_PREPARE = 112;
	public static final int TM_XA_PREPARE_REPLY = 1112;
	public static final int TM_XA_PREPARE_EREPLY = 2112;

   // command
	public static final int TM_XA_COMMIT = 113;
	public static final int TM_XA_COMMIT_REPLY = 1113;
	public static final int TM_XA_COMMIT_EREPLY = 2113;

	// command
	public static final int TM_XA_RBACK = 114;
	public static final int TM_XA_RBACK_REPLY = 1114;
	public static final int TM_XA_RBACK_EREPLY = 2114;

   // command
	public static final int TM_XA_RBACK_INTERNAL = 115;
	/**
	 * Here 1114 and 2114 are not 115 plus the offsets; they are the same values as
	 * TM_XA_RBACK_REPLY and TM_XA_RBACK_EREPLY.
	 */
	public static final int TM_XA_RBACK_INTERNAL_REPLY = 1114;
	public static final int TM_XA_RBACK_INTERNAL_EREPLY = 2114;

	// command
	public static final int TM_XA_COMMIT_ONEPHASE = 116;
	/**
	 * The command plus offset rule holds here: 116 gives 1116 and 2116.
	 */
	public static final int TM_XA_COMMIT_REPLY_ONEPHASE = 1116;
	public static final int TM_XA_COMMIT_EREPLY_ONEPHASE = 2116;


	// command 
	public static final int TM_DOWN_REQUEST = 108;
	public static final int TM_DOWN_REPLY = 1108;	
	public static final int TM_DOWN_EREPLY = 2108; 


	// internal command
	public static final int TM_CLH_REGISTER_NOTIFY = 109;
	/**
	 * TM_CPCREG 135 follows the offset rule with 1135 and 2135, while 109 above stands alone.
	 */
	public static final int TM_CPCREG = 135;
	public static final int TM_CPCREG_REPLY = 1135;	
	public static final int TM_CPCREG_EREPLY = 2135; 

}
