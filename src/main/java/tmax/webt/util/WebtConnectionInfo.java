/*
 * Holds one pooled connection's identity and address, fixed at construction, plus two times that
 * the setters update.
 */
package tmax.webt.util;

/**
 * pool에 있는 connection 하나의 주소와 사용 시각 정보.
 */
public class WebtConnectionInfo
{
	private final WebtConnectionID connectionID;
	private final String address;
	private final int port;
	/**
	 * These times hold whatever the caller passes in; this class never reads the clock itself.
	 */
	private long lastAccessTime;
	private long useStartTime;

	public WebtConnectionInfo(WebtConnectionID connectionID, String address, int port)
	{
		this.connectionID = connectionID;
		this.address = address;
		this.port = port;
	}

	public void setLastAccessTime(long lastAccessTime)
	{
		this.lastAccessTime = lastAccessTime;
	}

	public void setUseStartTime(long useStartTime)
	{
		this.useStartTime = useStartTime;
	}
}
