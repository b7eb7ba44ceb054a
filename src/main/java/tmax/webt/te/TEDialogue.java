package tmax.webt.te;

import tmax.webt.WebtBuffer;

/**
 * Dialog 관련 Class feild
 * 
 * 
 */
public class TEDialogue {
	/** User Dialog Id 값 */
	public int userId = -1;
	/** System Dialog Id 값 */
	public int systemId = -1;
	/** Message Id 값 */
	public int messageId = -1;
	/** Service Priority 값 */
	public int spri = -1;
	/** Dialog Status(connected, dissolved) */
	public int status = 0;
	public int flags = 0;
	/** Send/Receive에서 사용하는 Buffer */
	public WebtBuffer buffer = null;
}
