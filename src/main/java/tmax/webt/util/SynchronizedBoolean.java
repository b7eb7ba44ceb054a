package tmax.webt.util;

/**
 * SynchronizedBoolean class provides the mutual exclusive way for accessing the 
 * value of boolean. The initial value is false.
 */
public class SynchronizedBoolean
{
	private boolean value;

	/**
	 * It returns the value.
	 * 
	 * @return the boolean value
	 */
	public synchronized boolean get()
	{
		return value;
	}

	/**
	 * It sets the value to update only if the value is expected.
	 * 
	 * @return true if the value was changed
	 */
	public synchronized boolean commit(boolean expected, boolean update)
	{
		if (value != expected)
			return false;
		value = update;
		return true;
	}
}
