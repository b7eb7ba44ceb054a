package tmax.webt;

// 상호간 동일한 값을 사용해야 하는 상수들 모음.

public interface Dialogue {
	public static final boolean SENDING = true;
	public static final boolean RECEIVING = false;

	/**
	 *  Flags that control permissions during a conversation.
	 */

	/** Sending-only permission in a conversation */
	public static final int TPSENDONLY = 0x00000800;
	
	/** Receiving-only permission in a conversation */
	public static final int TPRECVONLY = 0x00001000;
	
	public static final int TPEV_SENDONLY = 0x00000020;
	
	/**  This indicates that the serviceInterface() removed itself
	 * but did not generate a reply
	 */
	
	public static final int TPEV_DISCONIMM = 0x00000001;
	/* These four event flags are used for context-managed
	 * conversations only
	 */
	
	/* There was a system error or the caller or receiving service has
	* attempted to call WebtContext.setReply and has made an illegal call.
	*/
	
	public static final int	TPEV_SVCERR =	0x00000002;
	
	/* The serviceInterface() invoked WebtContext.setReplyError().
	*/
	public static final int	TPEV_SVCFAIL =	0x00000004;
	
	/* The serviceInterface() invoked WebtContext.setReply().
	*/
	
	public static final int	TPEV_SVCSUCC =	0x00000008;
	
}
