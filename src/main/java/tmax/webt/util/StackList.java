/*
 * A blocking list that producers push onto and consumers pop from, taking either the oldest or the
 * newest item by policy. Push wakes waiting consumers. Pop waits either forever or until a
 * WebtTimer runs out, and check takes an item without waiting.
 */
package tmax.webt.util;

import java.util.ArrayList;

public class StackList extends ArrayList
{
	/**
	 * True hands out the oldest item first, false the newest.
	 */
	private boolean fair;

	public StackList(boolean fifo)
	{
		fair = fifo;
	}

	public synchronized void setProvisionPolicy(boolean fair)
	{
		this.fair = fair;
	}

	public synchronized void push(Object item)
	{
		this.add(item);
		notifyAll();
	}

	public synchronized Object pop() throws InterruptedException
	{
		if (this.isEmpty())
		{
			waitForInfinite();
		}

		return removeObject();
	}

	public synchronized Object pop(WebtTimer timer) throws InterruptedException
	{
		timer.elapsed();
		while (isEmpty() && timer.remaining() > 0)
		{
			waitFor(timer);
			timer.elapsed();
		}

		// Returns null when the timer runs out before an item arrives.
		return removeObject();
	}

	public synchronized Object check()
	{
		return removeObject();
	}

	public synchronized boolean checkEmpty()
	{
		return isEmpty();
	}

	/**
	 * Must be called while holding this list's lock, as pop does, since wait needs the monitor.
	 */
	protected void waitForInfinite() throws InterruptedException
	{
		checkInterrupted();

		while (isEmpty())
		{
			wait();
			checkInterrupted();
		}
	}

	protected void waitFor(WebtTimer timer) throws InterruptedException
	{
		checkInterrupted();

		timer.elapsed();

		while (isEmpty() && timer.remaining() > 0)
		{
			wait(timer.remaining());
			timer.elapsed();

			checkInterrupted();
		}
	}

	protected synchronized Object removeObject()
	{
		return isEmpty()? null : fair? remove(0) : remove(size() - 1);
	}

	private void checkInterrupted() throws InterruptedException
	{
		if (Thread.interrupted())
		{
			throw new InterruptedException();
		}
	}

	public String getPolicy()
	{
		return fair? "FAIR" : "UNFAIR";
	}

}
