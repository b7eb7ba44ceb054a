package tmax.webt.te;

/**
 * TE 함수의 parameter로 사용되는 사용자정보 class
 */
public class TEDialogueUser {

	private String userId; // UserId
	private String password; // Password
	private String endPoint; // EndPoint

	public TEDialogueUser() {}

	public TEDialogueUser(String userId, String password, String endPoint) {
		this.userId = userId;
		this.password = password;
		this.endPoint = endPoint;
	}

	/**
	 * userId값을 return하는 Method
	 */
	public String getUserId() {
		return this.userId;
	}

	/**
	 * Password값을 return하는 Method
	 */
	public String getPassword() {
		return this.password;
	}

	/**
	 * EndPoint 값을 return하는 Method
	 */
	public String getEndPoint() {
		return this.endPoint;
	}

	/**
	 * userId값을 설정하는 Method
	 * 
	 * @param userId
	 *            UserId값
	 */
	public void setUserId(String userId) {
		this.userId = userId;
	}

	/**
	 * Password값을 설정하는 Method
	 * 
	 * @param password
	 *            Password값
	 */
	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * EndPoint값을 설정하는 Method
	 * 
	 * @param endPoint
	 *            EndPoint값
	 */
	public void setEndPoint(String endPoint) {
		this.endPoint = endPoint;
	}
}
