package tmax.webt.util;

/**
 * have relative time information for timeout facility.
 * this timer can be suspended and resume by it's needs.
 * 
 *
 */

public final class WebtTimer 
{
	private boolean started;
	private boolean suspended;
	private long prev;
	private long remain;

	public WebtTimer() { }

	/* 
	 * timer could not control by current time in system.
	 * start timer for timeout 
	 */
	public WebtTimer(long timeout) 
	{
		start(timeout);
	}


	public synchronized void start(long timeout)
	{
		// A timeout of 0 means practically unlimited, Integer.MAX_VALUE milliseconds.
		remain = timeout == 0L
				? Integer.MAX_VALUE
				: timeout;
		prev = System.currentTimeMillis();
		started = true;
		suspended = false;
	}

	public synchronized void resume() 
	{
		// Resetting prev keeps time spent suspended from being subtracted by the next elapsed().
		prev = System.currentTimeMillis();
		suspended = false;
	}

	public synchronized void prolong(long add) 
	{
		remain += add;
	}

	public synchronized long remaining() 
	{
		// Exactly zero is reported as -1 so callers see it as expired; negative values pass
		// through.
		return remain == 0L
				? -1L
						: remain;
	}


	public synchronized long elapsed() 
	{
		long current = System.currentTimeMillis();
		remain -= current - prev;
		prev = current;
		return remaining();
	}

	public synchronized long elapsedBy() 
	{
		long current = System.currentTimeMillis();
		long elapsed = current - prev;
		remain -= elapsed;
		prev = current;
		return elapsed;
	}

	public synchronized long elapsWhile(long wait) 
	{
		long elapsed = elapsedBy();
		if(elapsed >= wait)
			return remaining();

		try	{
			// Waits the rest of the wait ms, releasing the monitor; interrupts are swallowed and a
			// notify ends the wait early.
			wait(wait-elapsed);
		} catch(InterruptedException ie) { };

		return elapsed();
	}

	public synchronized void cancel() 
	{
		// Makes remaining() report expiry.
		remain = -1L;
	}
	
	public synchronized void suspend() 
	{
		suspended = true;
	}

	/**
	 * start()와 close() 사이에 true를 return한다.
	 * suspend와 resume에 영향을 받지 않는다.
	 */
	public synchronized boolean isStarted() 
	{
		return started;
	}

	public synchronized boolean isSuspended()
	{
		return suspended;
	}

	/**
	 * start()와 close() 사이이고 suspend되지 않았을 때 true를 return한다.
	 */
	public synchronized boolean isActive() 
	{
		if(started && !suspended)
			return true;
		else
			return false;
	}

	public synchronized void close() 
	{
		// Leaves remain untouched.
		started = false;
	}

	public String toString() 
	{
		return new StringBuffer("R").append(remaining()).toString();
	}
}
