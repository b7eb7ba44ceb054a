/*
 * Stand-in for JEUS's jeus.util.ByteUtil (JEUS is not available here): the three
 * byte helpers jeus.util.trace.GID calls, big-endian like tmax.webt.jeus.TmaxXid.
 */
package jeus.util;

public final class ByteUtil {

	private ByteUtil() {
	}

	public static void putInt(byte[] b, int off, int v) {
		b[off] = (byte) (v >>> 24);
		b[off + 1] = (byte) (v >>> 16);
		b[off + 2] = (byte) (v >>> 8);
		b[off + 3] = (byte) v;
	}

	public static int convertToInt(byte[] b, int off) {
		return (b[off] << 24) + ((b[off + 1] & 0xFF) << 16) + ((b[off + 2] & 0xFF) << 8) + (b[off + 3] & 0xFF);
	}

	public static String toHexString(byte[] b) {
		StringBuffer buf = new StringBuffer(b.length * 2);
		for (int i = 0; i < b.length; i++) {
			buf.append(Character.forDigit((b[i] >> 4) & 0xF, 16)).append(Character.forDigit(b[i] & 0xF, 16));
		}
		return buf.toString();
	}
}
