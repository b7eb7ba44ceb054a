package tmax.webt.util;

public final class StringUtil
{
	private StringUtil()
	{
	}

	/**
	 * C 문자열처럼 첫 NUL 문자 앞까지를 String으로 돌려준다.
	 */
	public static String parseString(byte[] data)
	{
		int len = 0;
		while (len < data.length && data[len] != 0)
			len++;
		return new String(data, 0, len);
	}
}
