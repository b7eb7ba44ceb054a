/*
 * Builds hex dumps of byte arrays for log output, two digits plus a space per byte. getDump breaks
 * rows every 32 bytes with the logger's line separator, while getRawDump keeps one row.
 * getAsciiDump adds each row's printable text and caps the dump at DUMP_MAX bytes. leftAllign pads
 * or cuts a string to a fixed width.
 */
package tmax.webt.util;

import tmax.webt.io.WebtLogger;

public class Utility
{
	private static final int DUMP_MAX = 256;	// log의 기록 byte는 최대 256

	public static String getDump(byte data[])
	{
		return getDump(data, 0, data.length);
	}

	public static String getDump(byte data[], int count) 
	{
		return getDump(data, 0, count);
	}

	public static String getDump(byte data[], int off, int len) 
	{
		StringBuffer buf = new StringBuffer();
		// The end index is clamped to the array length, so an oversized len only shortens the dump
		// and an off past the end yields an empty string.
		int maxSources = Math.min(data.length, off + len);
		for (int i = off; i < maxSources; i++) {
			String str = Integer.toHexString(data[i] & 0xFF);
			buf.append((str.length() == 1) ? "0" : "").append(str).append(' ');
			// Breaks after every 32nd byte counted from off, but never after the last byte, so 64
			// bytes give exactly one separator.
			if (i < maxSources - 1 && (i - off) % 32 == 32 - 1)
				buf.append(WebtLogger.ls);
		}
		return buf.toString();
	}

	public static String getRawDump(byte data[])
	{
		return getRawDump(data, 0, data.length);
	}

	private static String getRawDump(byte data[], int off, int len) 
	{
		StringBuffer buf = new StringBuffer();
		for (int i = off; i < Math.min(data.length, off + len); i++) {
			String str = Integer.toHexString(data[i] & 0xFF);
			buf.append((str.length() == 1) ? "0" : "").append(str).append(' ');
		}
		return buf.toString();
	}

	public static String getAsciiDump(byte data[], int off, int len) 
	{
		StringBuffer buf = new StringBuffer(DUMP_MAX);
		StringBuffer asciiBuf = new StringBuffer(16);
		// Only the cap is applied here; bytes are read from off onward without clamping to the
		// array length.
		int length = Math.min(len, DUMP_MAX);
		byte raw;
		String str;
		for (int i = 0; i < length; i++) {
			raw = data[i + off];
			str = Integer.toHexString(raw & 0xFF);
			buf.append((str.length() == 1) ? "0" : "").append(str).append(' ');
			// The cast sign-extends negative bytes into high char values; any value Character does
			// not define prints as '-'.
			asciiBuf.append(Character.isDefined((char) raw)
					? ((char) raw)
					: '-');
			if (i % 32 == 32 - 1) {
				buf.append('\t').append(asciiBuf.toString());
				asciiBuf = new StringBuffer(16);
				buf.append(WebtLogger.ls);
			}
		}
		// Pads the final row with blank three-space columns before its character text is appended.
		for (int i = 0; i < 32 - (length - 1) % 32; i++)
			buf.append("   ");
		buf.append('\t').append(asciiBuf.toString());
		return buf.toString();
	}

	/**
	 * A string of max or more characters is cut to max; a shorter one is padded with spaces, so
	 * "ab" with max 4 becomes "ab  ".
	 */
	public static String leftAllign(String arg, int max) 
	{
		int len = arg.length();
		if (len >= max)
			return arg.substring(0, max);
		StringBuffer buffer = new StringBuffer(max);
		buffer.append(arg);
		for (int i = 0; i < max - len; i++)
			buffer.append(' ');
		return buffer.toString();
	}	
}
