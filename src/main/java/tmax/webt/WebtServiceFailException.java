package tmax.webt;

/**
 * WebtServiceFailException is thrown when a service call fails.
 */
public class WebtServiceFailException extends WebtServiceException
{
	public WebtServiceFailException(String msg)
	{
		// 11: service failure error code
		super(11, msg);
	}

	public WebtServiceFailException(String msg, WebtBuffer rxBuffer)
	{
		super(11, msg, rxBuffer);
	}
}
