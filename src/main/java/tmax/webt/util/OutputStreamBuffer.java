/*
 * A byte buffer whose write position can be read or moved and whose written bytes can be patched
 * in place.
 */
package tmax.webt.util;

import java.io.ByteArrayOutputStream;

public class OutputStreamBuffer extends ByteArrayOutputStream
{
	public OutputStreamBuffer(int size)
	{
		super(size);
	}

	public int current()
	{
		return count;
	}

	public void current(int pos)
	{
		// This also sets how many bytes toString dumps.
		count = pos;
	}

	public void setByte(int idx, int val)
	{
		buf[idx] = (byte)(0xff & val);
	}

	public void setShort(int idx, int val)
	{
		// Bytes go in big-endian order: val 0x1234 puts 0x12 at idx and 0x34 at idx + 1.
		buf[idx] = (byte) (0xff & (val >> 8));
		buf[idx + 1] = (byte) (0xff & (val));
	}

	public void setInteger(int idx, int val)
	{
		buf[idx] = (byte) (0xff & (val >> 24));
		buf[idx + 1] = (byte) (0xff & (val >> 16));
		buf[idx + 2] = (byte) (0xff & (val >> 8));
		buf[idx + 3] = (byte) (0xff & (val));
	}

	public String toString()
	{
		return Utility.getDump(buf, 0, count);
	}

}
