/*
 * Exception for service failures that can carry the received reply buffer and a user return code.
 */
package tmax.webt;

public class WebtServiceException extends WebtException
{
	protected WebtBuffer rxBuffer;
	protected int urcode = 0;

	public WebtServiceException(String msg)
	{
		super(msg);
	}

	public WebtServiceException(int errno, String msg)
	{
		super(errno, msg);
	}

	public WebtServiceException(int errno, String msg, Throwable t)
	{
		super(errno, msg, t);
	}

	public WebtServiceException(int errno, String msg, WebtBuffer rxBuffer)
	{
		// Cause is null here; the buffer is kept for getReceiveBuffer, which returns null for the
		// other constructors.
		super(errno, msg, null);
		this.rxBuffer = rxBuffer;
	}

	public int getUrcode()
	{
		return urcode;
	}

	public void setUrcode(int urcode)
	{
		this.urcode = urcode;
	}

	public WebtBuffer getReceiveBuffer()
	{
		return this.rxBuffer;
	}
}
