/*
 * A byte stream that exposes its write count and can write that count into a fixed header slot.
 */
package tmax.jtc.io;

import java.io.ByteArrayOutputStream;

public class TuxByteArrayOutputStream extends ByteArrayOutputStream {
    public TuxByteArrayOutputStream(int size) {
        super(size);
    }

    public int getPos() {
        return count;
    }

    public void setSize() {
        // Writes count big-endian into bytes 28 to 31, so 300 becomes 00 00 01 2C. buf must
        // already hold at least 32 bytes.
        buf[28] = (byte)((count >>> 24) & 0xFF);
        buf[29] = (byte)((count >>> 16) & 0xFF);
        buf[30] = (byte)((count >>> 8) & 0xFF);
        buf[31] = (byte)((count >>> 0) & 0xFF);	
    }
}
