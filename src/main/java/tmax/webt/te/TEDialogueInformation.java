package tmax.webt.te;

/**
 * Dialog 정보를 갖기위한 Class
 */
public class TEDialogueInformation {
	private long userDialogueId; // UP에서 사용되는 dialog ID값
	private long userMessageId; // User Message Id
	private TESystemDialogueId systemDialogueId; // System Dialogue Id값
	private long flags; // Flags
	private long extendedStatus; // Extended Status값

	public TEDialogueInformation() {}

	public TEDialogueInformation(long userDialogueId, long userMessageId, TESystemDialogueId systemDialogueId, long flags,
			long extendedStatus) {
		this.userDialogueId = userDialogueId;
		this.userMessageId = userMessageId;
		this.systemDialogueId = systemDialogueId;
		this.flags = flags;
		this.extendedStatus = extendedStatus;
	}

	/**
	 * User Dialog Id 값을 가져오는 메소드
	 * 
	 * @return User Dialog Id 값
	 */
	public long getUserDialogueId() {
		return this.userDialogueId;
	}

	/**
	 * User Message Id 값을 가져오는 메소드
	 * 
	 * @return User Message Id 값
	 */
	public long getUserMessageId() {
		return this.userMessageId;
	}

	/**
	 * System Dialog Id 값을 가져오는 메소드
	 * 
	 * @return System Dialog Id 값
	 */
	public TESystemDialogueId getSystemDialogueId() {
		return this.systemDialogueId;
	}

	/**
	 * Flags값을 가져오는 메소드
	 * 
	 * @return flags 값
	 */
	public long getFlags() {
		return this.flags;
	}

	/**
	 * ExtendedStatus값을 가져오는 메소드
	 * 
	 * @return ExtendedStatus 값
	 */
	public long getExtendedStatus() {
		return this.extendedStatus;
	}

	/**
	 * User Dialog Id 값을 설정하는 메소드
	 * 
	 * @param userDialogueId
	 *            설정할 UserDialog값
	 */
	public void setUserDialogueId(long userDialogueId) {
		this.userDialogueId = userDialogueId;
	}

	/**
	 * Message Id 값을 설정하는 메소드
	 * 
	 * @param userMessageId
	 *            Message Id값
	 */
	public void setUserMessageId(long userMessageId) {
		this.userMessageId = userMessageId;
	}

	/**
	 * System Dialog Id 값을 설정하는 메소드
	 * 
	 * @param systemDialogueId
	 *            SystemDialogueId 값
	 */
	public void setSystemDialogueId(TESystemDialogueId systemDialogueId) {
		this.systemDialogueId = systemDialogueId;
	}

	/**
	 * Flags 값을 설정하는 메소드
	 * 
	 * @param flags
	 *            Flags값
	 */
	public void setFlags(long flags) {
		this.flags = flags;
	}

	/**
	 * ExtendedStatus값을 설정하는 메소드
	 * 
	 * @param extendedStatus
	 *            ExtendedSatus값
	 */
	public void setExtendedStatus(long extendedStatus) {
		this.extendedStatus = extendedStatus;
	}
}
