package tmax.webt.io;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.zip.Deflater;

import jeus.util.logging.Journal;

import tmax.webt.WebtBuffer;
import tmax.webt.WebtIOException;
import tmax.webt.WebtServiceException;
import tmax.webt.util.MessageUtil;
import tmax.webt.util.Utility;
import tmax.webt.util.WebtConnectionID;

/**
 * <code>WebtOutputStream</code> performs both serialization of outgoing packet and sending the packet to client.
 */
public class WebtOutputStream {
    /** <code>logger</code> is for dumping packet in dev mode. */
    private final Journal logger;
    /** <code>connectionID</code> is ID of output stream. */
    private final WebtConnectionID connectionID;
    /** <code>out</code> is socket out stream of a connection channel. */
    private final DataOutputStream out;
    /** <code>cypher</code> is non-null when encryption begins. */
    private TmaxDHClient cypher;
    /** <code>threshold</code>, when non-zero value is set, tells the limit of message length beyond which the message will be compressed. */
    private int threshold;

    /**
     * Constructor.
     * @param connectionID of the output stream.
     * @param out is real out stream to client.
     */
    public WebtOutputStream(WebtConnectionID connectionID, OutputStream out) {
        this.out = new DataOutputStream(out);
        this.connectionID = connectionID;
        this.logger = WebtLogger.getLogger(connectionID);
    }
    /**
     * Writes WebtBuffer data to a socket out stream.
     * @param txdata webt buffer to be transmitted.
     * @throws WebtIOException when error occurs while sending packet to client.
     * @throws WebtServiceException when error occurs due to interrupted IO.
     */
    public void writeBuffer(WebtBuffer txdata) throws WebtIOException, WebtServiceException {
        try {
            byte[] packet = getPacket(txdata);
            writeToSocket(packet);
        } catch (InterruptedIOException iioe) {
            throw new WebtServiceException(13, MessageUtil.getText(connectionID, 9000));
        } catch (IOException e) {
            throw new WebtIOException(28, MessageUtil.getText(connectionID, 1108), e);
        }
    }
    /**
     * Helper method to serialize webt buffer with encryption or compression if necessary.
     * @param buf is webt buffer to be converted into packet.
     * @return serialized packet.
     * @throws IOException when error occurs while serializing and encrypting / compressing the packet.
     */
    private byte[] getPacket(WebtBuffer buf) throws IOException {
        byte[] data = getSerializedPacket(buf);
        // Encryption takes precedence, so an encrypted packet is never compressed.
        if (cypher != null) {
            data = encrypt(data, buf);
        } else if (threshold > 0 && data.length > threshold) {
            data = compress(data, buf.getHeader().getHeaderLength());
        }
        // The dump is taken after encryption or compression, so it shows the bytes actually
        // written.
        if (logger.isLoggable(WebtLogger.LEVEL_DEV)) {
            logger.dev(connectionID + " SEND DUMP" + WebtLogger.ls + Utility.getDump(data));
        }
        return data;
    }
    /**
     * Helper method to write out packet data to socket.
     * @param data source of the packet.
     * @throws IOException
     */
    private synchronized void writeToSocket(byte[] data) throws IOException {
        out.write(data);
        out.flush();
    }
    /**
     * Helper method to construct webt header and serialize the buffer as a packet.
     * @param buf buffer to be converted into a packet whose length which is specified in the webt header.
     * @return serialized packet.
     * @throws IOException if error occurs while converting buffer into packet.
     */
    private byte[] getSerializedPacket(WebtBuffer buf) throws IOException {
        ByteArrayOutputStream bao = new ByteArrayOutputStream(1024);
        buf.serialize(new DataOutputStream(bao));
        return bao.toByteArray();
    }
    /**
     * Helper method to encrypt byte packet(whole)
     *
     * @param data source byte[] that has whole packet
     * @param orgBuffer orginal Webt Buffer that can give a org message type to created "Cyphred Buffer"
     * @return returns a byte[] that has a ecnrypted byte[] and header
     * @throws IOException when a error occurs
     */
    private byte[] encrypt(byte[] data, WebtBuffer orgBuffer) throws IOException {
        try {
            byte[] pkt = cypher.encrypt(data);
            WebtHeader header = new WebtHeader(WebtHeader.CRYPT_MAGIC_NUMBER);
            WebtCarrayBuffer buffer = new WebtCarrayBuffer(header);
            buffer.setBytes(pkt);
            // In the outer crypt header, the origin-length field carries CRYPT_TYPE and the
            // compression-flag field carries the original message type.
            buffer.getHeader().setOriginLen(Webt.CRYPT_TYPE);
            buffer.getHeader().setCmprFlag(orgBuffer.getHeader().getMessageType());   // original message type
            return getSerializedPacket(buffer);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e.getMessage());
        }
    }
    /**
     * Helper method to convert data to compress data with sepcific header info.
     *
     * @param data source byte[] that has just message body
     * @param orgHeaderSize original header size used instead of org header (HEAD Object)
     * @return returns a byte[] that has a compressed byte[] and header
     * @throws IOException
     */
    private byte[] compress(byte[] data, int orgHeaderSize) throws IOException {
        byte[] pkt = compressData(data);
        WebtHeader header = new WebtHeader(WebtHeader.CMPR_MAGIC_NUMBER);
        // The reader uses this length as the initial capacity when it inflates.
        header.setOriginLen(orgHeaderSize + data.length);
        WebtCarrayBuffer buffer = new WebtCarrayBuffer(header);
        buffer.setBytes(pkt);   // sets compressed data
        return getSerializedPacket(buffer);
    }
    /**
     * <code>compressData</code> compresses data stored in the source.
     */
    private byte[] compressData(byte[] original) {
        Deflater compressor = new Deflater();
        compressor.setLevel(Deflater.BEST_COMPRESSION);
        compressor.setInput(original);
        // finish() is required for finished() to ever become true; without it the loop below would
        // not end.
        compressor.finish();
        ByteArrayOutputStream bos = new ByteArrayOutputStream(original.length);
        // compress is only reached with data longer than a positive threshold, so this chunk is at
        // least one byte long.
        byte[] buffer = new byte[Math.min(1024, original.length)];
        while (!compressor.finished()) {
            int count = compressor.deflate(buffer);
            bos.write(buffer, 0, count);
        }
        return bos.toByteArray();

    }
    /**
     * @param cypher sets TmaxDHClient to encrypt data to client.
     */
    public void setCypher(TmaxDHClient cypher) {
        this.cypher = cypher;
    }
    /**
     * @param threshold sets threshold for compression.
     */
    public void setCompressThreshold(int threshold) {
        this.threshold = threshold;
    }
}
