/*
 * Reads framed messages from an input stream and turns each one into a typed buffer. A read asks
 * the inner StagedHandler to pull in the fixed meta header first. It then takes the total message
 * size from that header, pulls in that many bytes and parses a TuxHeader. createBuffer picks a
 * buffer class from the message type and buffer type name and deserializes the remaining body into
 * it. The handler's stage, header and byte buffer are state shared across reads, and they are
 * reset only after each buffer is built.
 */
package tmax.jtc.io;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import jeus.util.logging.Journal;

import tmax.webt.WebtException;
import tmax.webt.WebtIOException;
import tmax.webt.io.WebtLogger;
import tmax.webt.util.InputStreamBuffer;

public class TuxInputStream {

    /**
     * Starting capacity handed to the handler's InputStreamBuffer.
     */
    private int                      initial;

    private StagedHandler            handler;

    private String                   domainName;

    private Journal                  logger;

    public TuxInputStream(String domainName, InputStream input) {

        this.domainName = domainName;
        initial = 4096;
        logger = WebtLogger.getLogger(domainName);
        // Must come after initial is assigned, because the StagedHandler constructor reads
        // initial; created earlier, it would get 0.
        handler = new StagedHandler(input);

    }

    public TuxBuffer read() throws IOException, WebtException {

        // On return the header is parsed and the handler's stage is BODY.
        handler.fillBuffer();

        TuxHeader header = handler.getHeader();
        DataInputStream parser = header.getBodyInput();

        TuxBuffer current = createBuffer(header, parser);
        // Resets the stage to INITIAL so the next read starts with a fresh meta header.
        handler.clear();
        return current;
    }

    private TuxBuffer createBuffer(TuxHeader header, DataInputStream in) throws IOException {

        TuxBuffer buf;
        // The message type picks the class. Only TPCALL, TPSUCCESS and TPFAIL look at the buffer
        // type name, compared ignoring case: "fml" and "FML32" both give TuxFieldBuffer, and an
        // unrecognised name gives TuxControlBuffer.
        switch (header.getMessageType()) {
        case Tux.TPCALL:
        case Tux.TPSUCCESS:
        case Tux.TPFAIL:
            String buftype = header.getBufferTypeString();
            if ("STRING".equalsIgnoreCase(buftype)) {
                buf = new TuxStringBuffer(header);
            } else if ("CARRAY".equalsIgnoreCase(buftype)) {
                buf = new TuxCarrayBuffer(header);
            } else if ("FML32".equalsIgnoreCase(buftype)) {
                buf = new TuxFieldBuffer(header);
            } else if ("FML".equalsIgnoreCase(buftype)) {
                buf = new TuxFieldBuffer(header);
            } else {
                buf = new TuxControlBuffer(header);
            }
            break;
        case Tux.TPPREPARE:
        case Tux.TPREADY:
        case Tux.TPCOMMIT:
        case Tux.TPDONE:
        case Tux.TPCOMPLETE:
        case Tux.TPROLLBACK:
        case Tux.TPHERURISTC:
        case Tux.TPSTART_RPLY:
            buf = new TuxControlBuffer(header);
            break;
        case Tux.TPSTART:
            buf = new TuxControlBuffer(header);
            break;
        // Any other message type is rejected, with the number included in the message.
        default:
            throw new IOException("unknown message type : " + header.getMessageType());
        }
        // The body is deserialized only when the body input reports bytes available; otherwise the
        // buffer carries just its header.
        if (in.available() > 0) {
            buf.deserialize(in);
        }
        return buf;
    }

    /**
     * Reads one message in stages, so one fillBuffer call takes the stream from meta header to
     * parsed header.
     */
    private class StagedHandler {
        private static final int INITIAL = 0;

        private static final int HEADER  = 1;

        private static final int BODY    = 2;

        /**
         * Starts at 0, which is INITIAL.
         */
        private int              stage;

        private TuxHeader        header;

        private InputStreamBuffer     buffer;

        private StagedHandler(InputStream from) {

            buffer = new InputStreamBuffer(initial, from);
        }

        /**
         * INITIAL asks for the meta header and falls into HEADER. HEADER asks for the whole
         * message, parses the header and moves to BODY. In BODY the switch does nothing, so
         * repeated calls before clear keep the same header.
         */
        private void fillBuffer() throws IOException, WebtIOException {

            switch (stage) {
            case INITIAL:
                buffer.reserve(TuxHeader.METAHDR_SIZE);
                stage = HEADER;
                // falls through to read the full header
            case HEADER:
                // The field at SIZE_OFFSET holds the total packet length; TuxOutputStream writes
                // it there after any compression.
                int size = buffer.peekInteger(TuxHeader.SIZE_OFFSET);
                buffer.reserve(size);

                if (logger.isLoggable(WebtLogger.LEVEL_DEV)) {
                    logger.dev(domainName + " HEADER READ DUMP" + WebtLogger.ls + buffer.toString());
                }

                header = new TuxHeader(buffer.getParser());
                stage = BODY;

            default:
                break;
            }
        }

        public TuxHeader getHeader() {

            return header;
        }

        public DataInputStream getParser() {

            return buffer.getParser();
        }

        /**
         * Drops the header and buffered bytes and returns to INITIAL, so the next fillBuffer reads
         * from the meta header again.
         */
        private void clear() {

            header = null;
            stage = INITIAL;
            buffer.clear();
        }
    }

}
