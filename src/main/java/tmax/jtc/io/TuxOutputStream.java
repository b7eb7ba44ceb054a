/*
 * Sends buffers over an output stream as length-framed packets. Each buffer is serialized into an
 * in-memory buffer first. If a compression threshold is set and exceeded, the part after the meta
 * header is deflated and kept only when smaller. The total packet size is then patched into the
 * meta header at SIZE_OFFSET, and the whole packet is written and flushed.
 */
package tmax.jtc.io;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.zip.Deflater;

import jeus.util.logging.Journal;

import tmax.jtc.TuxServiceException;
import tmax.webt.WebtException;
import tmax.webt.WebtIOException;
import tmax.webt.io.WebtLogger;
import tmax.webt.util.OutputStreamBuffer;
import tmax.webt.util.Utility;

public class TuxOutputStream {

    private final String          domainName;

    private final Journal         logger;

    private final DataOutputStream out;

    /**
     * Compression is off while this is 0 or less, which is the case until setCompressThreshold is
     * called.
     */
    private int                   threshold;

    public TuxOutputStream(String domainName, OutputStream out) {

        this.domainName = domainName;
        this.out = new DataOutputStream(out);
        this.logger = WebtLogger.getLogger(domainName);
        logger.dev("[TuxOutputStream] out is > "+this.out);
    }

    /**
     * InterruptedIOException must be caught before IOException, since it is a subclass. It becomes
     * TuxServiceException 13 carrying the buffer, and any other I/O failure becomes
     * WebtIOException 28.
     */
    public void writeBuffer(TuxBuffer txdata) throws WebtException {

        try {
            write(txdata);
        } catch (InterruptedIOException iioe ) {
            throw new TuxServiceException(13, "", txdata);
        } catch (IOException e) {
            throw new WebtIOException(28, "", e);
        }
    }

    private void write(TuxBuffer buf) throws IOException {

        OutputStreamBuffer serialized = getSerializedPacket(buf);

        int length = serialized.current();
        
        if (threshold > 0 && length > threshold) {
            OutputStreamBuffer data = compress(serialized.toByteArray());
            
            // The compressed body replaces the original only if it is shorter than the original
            // body. For example, a 5000-byte packet whose body deflates to 1200 bytes is rewound
            // to just after the meta header and gets the 1200 bytes appended; the meta header
            // bytes themselves are kept.
            if (data.current() < length - TuxHeader.METAHDR_SIZE) {
                serialized.current(TuxHeader.METAHDR_SIZE);
                data.writeTo(serialized);
            }            
        }
        
        // The size is written only after the optional compression, so it matches the bytes
        // actually sent; the reader reserves exactly this many.
        serialized.setInteger(TuxHeader.SIZE_OFFSET, serialized.current());
                
        byte[] prepared = serialized.toByteArray();
        if ( logger.isLoggable(WebtLogger.LEVEL_DEV) ) {
            logger.dev(domainName + " SEND DUMP" + WebtLogger.ls + Utility.getDump(prepared));
        }
        

        out.write( prepared );
        out.flush();
        logger.dev("[TuxOutputStream] out.write success "+out);
        
        if ( buf.getHeader().getXid() != null )
            logger.dev("xid : " + buf.getHeader().getXid().toString());            
    }

    private OutputStreamBuffer getSerializedPacket(TuxBuffer buf) throws IOException {

        OutputStreamBuffer buffer = new OutputStreamBuffer(1024);
        buf.serialize(new DataOutputStream(buffer));
        return buffer;
    }

    private OutputStreamBuffer compress(byte[] serialized) {

        // Strips the meta header so that only the bytes after it are deflated.
        byte[] data = new byte[serialized.length - TuxHeader.METAHDR_SIZE];
        System.arraycopy(serialized, TuxHeader.METAHDR_SIZE, data, 0, data.length);
        return compressData(data);
    }

    private OutputStreamBuffer compressData(byte[] original) {

        Deflater compressor = new Deflater();
        compressor.setLevel(Deflater.BEST_COMPRESSION);
        compressor.setInput(original);
        compressor.finish();

        OutputStreamBuffer bos = new OutputStreamBuffer(original.length);
        // Drains the deflater in chunks of at most 1024 bytes until it reports finished, appending
        // each chunk to the result.
        byte[] buf = new byte[Math.min(1024, original.length)];
        int count;
        while ( !compressor.finished()) {
            count = compressor.deflate(buf);
            bos.write(buf, 0, count);
        }
        return bos;
    }

    public void setCompressThreshold(int threshold) {

        this.threshold = threshold;
    }
    
}
