package tmax.webt;

import tmax.webt.io.WebtInnerConnection;

/**
 * unsolicited 메시지를 받을 수 있는 WebtConnection. event mask와 handler를 설정하면
 * 메시지를 읽는 thread가 시작된다.
 */
public class WebtEventConnection extends WebtConnection
{
	public WebtEventConnection(WebtInnerConnection connection)
	{
		super(connection);
	}

	public void setEventMask(int flag) throws WebtIOException, WebtServiceException
	{
		getConnection().setEventMask(flag);
	}

	public void setEventHandler(WebtEventHandler handler) throws WebtIOException, WebtServiceException
	{
		setEventHandler(handler, 0);
	}

	public void setEventHandler(WebtEventHandler handler, int qlen) throws WebtIOException, WebtServiceException
	{
		getConnection().setEventHandler(handler, qlen);
	}
}
