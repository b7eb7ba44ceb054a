package tmax.webt;

/**
 * An abstract class for <code>WebtConnectionGroup</code>.
 * 
 */
public abstract class AbstractWebtConnectionGroup implements 
		WebtConnectionGroup {
	
	protected boolean active;
	protected  int timeout;
	
	protected final String groupType;
	protected final String groupName;
	protected final String groupName2;

	/**
	 * Creates a <code>AbstractWebtConnectionGroup</code> with its connection group
	 * name.
	 * 
	 * @param type
	 *            connection group type
	 * @param groupname
	 *            connection group name
	 */
	public AbstractWebtConnectionGroup(String type, String groupname) {
		this.groupType = type;
		this.groupName = groupname;
		this.groupName2 = new StringBuffer().append("[")
				.append(groupname).append("]").toString();
	}

	/**
	 * Returns this connection group name.
	 * 
	 * @return this connection group name
	 */
	public String getName() {
		return groupName;
	}

	/**
	 * Returns this connection group type.
	 * 
	 * @return this connection group type
	 */
	public String getType() {
		return groupType;
	}
	
	/**
	 * Returns activity status of this connection group.
	 * 
	 * @return activity status of this connection group.
	 */
	public boolean isActive(){
		return active;
	}

	/**
	 *  Sets connection timeout.
	 *  @param timeout connection timeout
	 */
	public void setTimeout( int timeout) {
		this.timeout= timeout;	
	}

	/**
	 * Gets an exclusively owned connection from this connection group.
	 * 
	 * @return a connection instance
	 * @throws WebtException
	 */
	public WebtConnection getConnection() throws WebtException {
		int waiting = (timeout > 0) ? timeout : 20;
		return getConnection(waiting * 1000);
	}
}
