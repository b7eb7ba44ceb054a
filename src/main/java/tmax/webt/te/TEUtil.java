/*
 * Helpers for TEService that cut names to fixed widths, test for blank names, build the server
 * service name, and pack a dialogue id with a function qualifier into one int.
 */
package tmax.webt.te;

import java.text.DecimalFormat;

public class TEUtil
{
	public static byte[] toBytes(String src, int max)
	{
		if(src == null)
		{
			return null;
		}
		byte bsrc[] = src.getBytes();
		int len = max > bsrc.length ? bsrc.length : max;

		int i = 0;
		// Copying stops at the first space or at max bytes, so "ABC DEF" with max 8 yields "ABC".
		for(i = 0; i < len; i++)
		{
			if(bsrc[i] == ' ')
			{
				break;
			}
		}
		byte buf[] = new byte[i];
		System.arraycopy(bsrc, 0, buf, 0, i);
		return buf;
	}

	public static boolean isAllSpace(String str, int len)
	{
		if(str == null)
		{
			return true;
		}
		byte buf[] = str.getBytes();
		int len1 = buf.length > len ? len : buf.length;
		
		int i = 0;
		for(i = 0; i < len1; i++)
		{
			if(buf[i] != ' ')
			return false;
		}
		return true;
	}

	private static DecimalFormat svcnameFormat = new DecimalFormat("'p'0000'_'");
	public static String makeServiceName(int prodId, byte[] funcname)
	{
		// The shared format is cloned per call because DecimalFormat is not thread-safe; prodId 12
		// gives "p0012_".
		String str1 = ((DecimalFormat) svcnameFormat.clone()).format(prodId);
		String str2 = new String(funcname);
		
		return new StringBuffer(str1).append(str2).toString();
	}

	public static int makeDIDFUNCQ(int did, int funcq)
	{
		// The dialogue id takes the top byte and the qualifier the low 24 bits, so did 3, funcq 5
		// gives 0x03000005.
		return (did<<24) + funcq;
	}

	public static int getDIDFromDIDFUNCQ(int didfuncq)
	{
		return (didfuncq>>24);
	}
}
