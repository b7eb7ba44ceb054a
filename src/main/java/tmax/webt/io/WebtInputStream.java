package tmax.webt.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import jeus.util.logging.Journal;

import tmax.webt.WebtBuffer;
import tmax.webt.WebtBufferException;
import tmax.webt.WebtIOException;
import tmax.webt.WebtServiceException;
import tmax.webt.util.InputStreamBuffer;
import tmax.webt.util.MessageUtil;
import tmax.webt.util.WebtConnectionID;
import tmax.webt.util.WebtProperties;

/**
 * <code>WebtInputStream</code> reads packet from pipe, read the header, sets up a buffer, reads the body, and returns a webt buffer.
 */
public final class WebtInputStream {

    /**
     * <code>StagedHandler</code> helps input stream staged reading of header and body.  The size of header is determined when the first four bytes are accepted.
     */
    private class StagedHandler {
        private static final int INITIAL = 0;
        private static final int HEADER  = 1;
        private static final int BODY    = 2;

        private int stage;
        private WebtHeader header;
        private InputStreamBuffer buffer;
        /**
         * Constructor.
         */
        private StagedHandler(InputStream wrapped) {
            buffer = new InputStreamBuffer(initial, wrapped);
        }
        /**
         * fill the internal buffer with the size according to buffer's reserve() logic. The buffer is ready for reading after this call.
         * If the size requested by reserve() is bigger than available size, reads more bytes and fills the buffer.  Otherwise does nothing.
         * @throws IOException if error occurs while reading from the stream.
         * @throws WebtIOException if undefined webt header is encountered.
         */
        private void fillBuffer() throws IOException, WebtIOException {
            // The stage only advances once a step has completed. A call that throws partway
            // through resumes at that step on the next call instead of parsing the header again.
            switch (stage) {
            case INITIAL :
                // getHeaderSize peeks the four-byte magic, which picks the header length to
                // reserve.
                int reserve = getHeaderSize(buffer);
                buffer.reserve(reserve);
                if (logger.isLoggable(WebtLogger.LEVEL_DEV)) {
                    logger.dev(connectionID + " HEADER READ DUMP" + WebtLogger.ls + buffer.toString());
                }
                DataInputStream in = buffer.getParser();
                header = new WebtHeader(in);
                stage = HEADER;
            // There is deliberately no break above, so one call reads both header and body. In the
            // BODY stage neither case matches and the call does nothing until clear() resets the
            // stage.
            case HEADER :
                // svciLen is the body length that follows the header.
                reserve = header.getSvciLen();
                buffer.reserve(reserve);
                if (logger.isLoggable(WebtLogger.LEVEL_DEV)) {
                    // An empty body is not dumped, so a header-only packet logs just the tag.
                    logger.dev(connectionID + " BODY READ DUMP" + (buffer.available() == 0 ? "" : WebtLogger.ls + buffer.toString()));
                }
                stage = BODY;
            }
        }
        /**
         * @return header created from internal buffer data.
         */
        public WebtHeader getHeader() {
            return header;
        }
        /**
         * @return a DataInputStream built from internal buffer.
         */
        public DataInputStream getParser() {
            return buffer.getParser();  // return parser from the internal buffer
        }
        /**
         * Clears internal buffer and status.
         */
        private void clear() {
            header = null;
            stage  = INITIAL;
            buffer.clear(); // it clears the buffer, and ready for next reading
        }
    }

    /** <code>logger</code> is a logger for I/O. */
    private final Journal logger;
    /** <code>connectionID</code> means a connection of a requester. */
    private final WebtConnectionID connectionID;
    /** <code>initial</code> is the initial size of internal buffer for reading. */
    private final int initial;
    /** <code>handler</code> is a helper for buffer reading. */
    private final StagedHandler handler;
    /** <code>decipher</code> is null until begins encryption. */
    private TmaxDHClient decipher;

    /**
     * Constructor.
     * @param id <code>WebtConnectionID</code> of corresponding client which is denoted with connectionID.
     * @param in <code>InputStream</code> which would be stream of the socket to the client.
     */
    public WebtInputStream(WebtConnectionID id, InputStream in) {
        connectionID = id;
        // initial must be assigned before the StagedHandler is built on the next line, because the
        // handler's constructor reads it to size its buffer.
        initial = WebtProperties.DEFAULT_INBUF_SIZE;
        handler = new StagedHandler(in);
        logger = WebtLogger.getLogger(connectionID);
    }
    /**
     * @param cypher sets <code>TmaxDHClient</code> to decrypt input data from socket.
     */
    public void setDecypher(TmaxDHClient cypher) {
        decipher = cypher;
    }
    /**
     * Reads complete <code>WebtBuffer</code> from input stream.  Converts network error to webt related exceptions.
     * @throws WebtServiceException when error occurs due to interrupted IO.
     * @throws WebtBufferException when error occurs due to error in parsing the packet.
     * @throws WebtIOException when error occurs due to real IO error on network.
     */
    public synchronized WebtBuffer readBuffer() throws WebtServiceException, WebtBufferException, WebtIOException {
        try {
            return read();
        } catch (InterruptedIOException iioe) {
            // InterruptedIOException is a subclass of IOException, so it has to be caught first or
            // it would be reported as a network error.
            throw new WebtServiceException(13, MessageUtil.getText(connectionID, 9000));
        } catch (IOException ioe) {
            throw new WebtIOException(28, MessageUtil.getText(connectionID, 1107), ioe);
        }
    }

    /**
     * Reads a WebtBuffer from the stream.
     * @return a webt buffer read from stream.
     * @throws IOException when error occurs while reading from the stream.
     * @throws WebtBufferException each buffer's parsing is failed.
     */
    private WebtBuffer read() throws IOException, WebtBufferException, WebtIOException {
        handler.fillBuffer();   // and it prepares header and buffer's internal data
        WebtHeader header = handler.getHeader();
        DataInputStream parser = handler.getParser();
        byte[] body = null;
        // For every other magic, body stays null and the outer header and parser are used
        // directly.
        switch (header.getMagic()) {
        case WebtHeader.CMPR_MAGIC_NUMBER :     // compressed packet
            body = uncompress(header.getSvciLen(), header.getOriginLen(), parser);
            break;
        case WebtHeader.CRYPT_MAGIC_NUMBER :     // encrypted packet
            // If no decipher is set, decrypt returns null, and the outer crypt header is then
            // passed on unchanged.
            body = decrypt(header.getSvciLen(), parser);
            break;
        }
        // The unwrapped bytes hold a complete inner packet, header first, so the real header is
        // parsed again from them.
        if (body != null) {
            ByteArrayInputStream in = new ByteArrayInputStream(body);
            parser = new DataInputStream(in);
            header = new WebtHeader(parser);
        }
        WebtBuffer buffer = createBuffer(header, parser);
        // The handler is reset only after a buffer has been built successfully.
        handler.clear();    // ready for next read
        return buffer;
    }
    /**
     * Returns header size depending on the header type of the packet.
     * The magic word is used to determine which type of header is comming from the input stream.
     * @return the header size to be read for this packet.
     * @throws IOException
     * @throws WebtIOException if unsupported header magic value comes from stream.
     */
    private int getHeaderSize(InputStreamBuffer in) throws IOException, WebtIOException {
        // Four bytes are enough to hold the magic, which must be seen before the header size is
        // known.
        in.reserve(4);
        int magic = in.peekMagic();
        int headerSize = -1;
        switch (magic) {
        case WebtHeader.EXTENDED_MAGIC_NUMBER_V4 :
            headerSize = WebtHeader.EXTENDED_HEADER_SIZE_V4;
            break;
        case WebtHeader.EXTENDED_MAGIC_NUMBER_V3 :
        // V3 and the original extended header share one size.
        case WebtHeader.EXTENDED_MAGIC_NUMBER :
            headerSize = WebtHeader.EXTENDED_HEADER_SIZE;
            break;
        case WebtHeader.EVENT_MAGIC_NUMBER :
            headerSize = WebtHeader.EVENT_HEADER_SIZE;
            break;
        case WebtHeader.DEFAULT_MAGIC_NUMBER :
            headerSize = WebtHeader.DEFAULT_HEADER_SIZE;
            break;
        case WebtHeader.CRYPT_MAGIC_NUMBER :
        // Compressed and encrypted packets use the same outer header size.
        case WebtHeader.CMPR_MAGIC_NUMBER :
            headerSize = WebtHeader.CRYPT_HEADER_SIZE;
            break;
        default :
            // An unknown magic is reported in hex, and nothing past it is read.
            String sheader = Integer.toHexString(magic);
            throw new WebtIOException(9, MessageUtil.getText(connectionID, 9002, sheader));
        }
        return headerSize;
    }
    /**
     * @param header
     * @param in
     * @return appropriate buffer corresponding to the buffer type in webt header.
     * @throws IOException
     */
    private WebtBuffer createBuffer(WebtHeader header, DataInputStream in) throws IOException {
        WebtBuffer buf = null;
        int type = header.getBufferType();
        switch (type) {
        case Webt.TMM_TYPE :
        case Webt.START_TYPE :
            // A TPGETSVG reply is always read as a carray, whatever the mode.
            if (header.getMessageType() == Webt.TM_TPGETSVG_REPLY) {
                buf = new WebtCarrayBuffer(header);
            } else if (WebtProperties.USE_JTMAX || WebtProperties.SERVER_MODE) {
                buf = new WebtStartBuffer(header);
            } else {
                String msg = MessageUtil.getText(connectionID, 9003, String.valueOf(type),String.valueOf(header.getMessageType()));
                throw new IOException(msg);
            }
            break;
        case Webt.FIELD_TYPE :
            buf = new WebtFieldBuffer(header);
            break;
        case Webt.STRING_TYPE :
            buf = new WebtStringBuffer(header);
            break;
        case Webt.CARRAY_TYPE :
        case Webt.CRYPT_TYPE :
            buf = new WebtCarrayBuffer(header);
            break;
        case Webt.HEADER_TYPE :
            buf = new WebtControlBuffer(header);
            break;
        default :
            // Unknown buffer types are accepted as control buffers only in JTmax or server mode.
            // Otherwise the IOException reaches readBuffer as WebtIOException 28.
            if (WebtProperties.USE_JTMAX || WebtProperties.SERVER_MODE) {
                buf = new WebtControlBuffer(header);
            } else {
                String msg = MessageUtil.getText(connectionID, 9003, String.valueOf(type),String.valueOf(header.getMessageType()));
                throw new IOException(msg);
            }
        }
        // buf is never null here, because every path that does not assign it throws.
        buf.deserialize(in);
        return buf;
    }
    /**
     * <code>uncompress</code> reads compressed data from the stream and uncompresses it.
     * @param clen is compressed length
     * @param orgLen is original length before compression
     * @param in is source.
     * @return umcompressed data.
     */
    private byte[] uncompress(int clen, int orgLen, DataInput in) throws IOException {
        // readFully fails with an EOFException if the stream ends before clen bytes arrive.
        byte[] pkt = new byte[clen];    // as read count
        in.readFully(pkt);
        // uncompress it.
        Inflater uncompressor = new Inflater();
        uncompressor.setInput(pkt);
        // orgLen only sizes the initial capacity; the output still grows if the inflated data is
        // longer.
        ByteArrayOutputStream bos = new ByteArrayOutputStream(orgLen);
        // The chunk is at least 1024 bytes and grows with large input, e.g. clen 65536 gives 65536
        // >> 4 = 4096.
        byte[] buffer = new byte[Math.max(1024, clen >> 4)];
        while (!uncompressor.finished()) {
            try {
                int count = uncompressor.inflate(buffer);   // can throw DataFormatException
                // Zero output while the inflater wants more input or a dictionary means the data
                // is truncated. Without this check finished() never turns true and the loop would
                // spin forever.
                if (count == 0 && (uncompressor.needsInput() || uncompressor.needsDictionary())) {
                    throw new IOException("incomplete compressed data");
                }
                bos.write(buffer, 0, count);
            } catch (DataFormatException e) {
                // The format error is converted so that readBuffer reports it as an I/O failure.
                throw new IOException(e.getMessage());
            }
        }
        return bos.toByteArray();
    }
    /**
     * <code>decrypt</code> decrypte the data read from socket.
     * @param clen is encrypted length.
     * @param in is a source stream.
     * @return unencrypted data, or null if no decipher is set.
     * @throws IOException
     */
    private byte[] decrypt(int clen, DataInput in) throws IOException {
        if (decipher == null) {
            return null;
        } else {
            byte[] pkt = new byte[clen];    // as read count
            in.readFully(pkt);
            try {
                return decipher.decrypt(pkt);
            } catch (Exception e) {
                throw new IOException(e.getMessage());
            }
        }
    }
}
