/*
 * Base exception carrying a tperrno, which stays 0 unless a constructor sets it, and an optional
 * root cause; looking up the message for a code is left to the JTmax engine's ServiceException.
 */
package tmax.webt;

import tmax.jtmax.engine.ServiceException;

/**
 * WebT의 모든 예외의 상위 클래스. tperrno와 원인 예외를 가진다.
 */
public class WebtException extends RuntimeException
{
	protected int tperrno;
	protected Throwable rootCause;

	public WebtException(String msg)
	{
		super(msg);
	}

	public WebtException(int tperrno, String msg)
	{
		super(msg);
		this.tperrno = tperrno;
	}

	public WebtException(int tperrno, String msg, Throwable t)
	{
		super(msg, t);
		this.tperrno = tperrno;
		// The cause is kept in rootCause as well as passed to the superclass, so getRootCause
		// returns it.
		this.rootCause = t;
	}

	public int getTPError()
	{
		return tperrno;
	}

	public Throwable getRootCause()
	{
		return rootCause;
	}

	public static String getTPErrorMessage(int tperrno)
	{
		return ServiceException.getTPErrorMessage(tperrno);
	}
}
