package tmax.webt.util;

/**
 * SynchronizedInt class provides the mutual exclusive way for accessing the 
 * value of integer.
 * 
 * If max is initially 10, it will be cycled as follows.
 * 0,1,2,3,4,5,6,7,8,9,10,0,1,2,3,4,....
 * 
 * If max is initially 2, it will be cycled as follows.
 * 0,1,2,0,1,2,0,.
 *
 */
public class SynchronizedInt
{
	private int value;
	private final int min, max;

	public SynchronizedInt(int value)
	{
		this.value = value;
		this.min = 0;
		this.max = Integer.MAX_VALUE;
	}
	
	public SynchronizedInt(int value, int min, int max)
	{
		this.value = value;
		this.min = min;
		this.max = max;
	}


	/**
	 * It returns the value.
	 * 
	 * @return the int value
	 */
	public synchronized int get()
	{
		return value;
	}

	
	/** 
	 * It sets the value.
	 * 
	 * @param value the int value
	 */
	public synchronized void set(int value)
	{
		this.value = value;
	}

	
	/**
	 * It increases the value by 1 and returns it.
	 * 
	 * @return the int increased by 1
	 */
	public synchronized int increment()
	{
		return (value >= max)? (value = min) : ++value;
	}

	
	/**
	 * It decreases the value by 1 and returns it. 
	 * 
	 * @return the int decreased by 1
	 */
	public synchronized int decrement()
	{
		return (value <= min)? (value = max) : --value;
	}

}
