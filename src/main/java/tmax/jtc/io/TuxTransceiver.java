/*
 * Runs one socket connection to a remote domain. The constructor applies the domain's read
 * timeout, given in seconds, and wraps the socket streams and a TuxQueue. Callers send through the
 * output stream and wait on the queue for replies. run is the reader loop: it reads each buffer,
 * attaches the local FML table and enqueues it. The goon flag is shared by run and cleanup, so the
 * loop exits once cleanup has run.
 */
package tmax.jtc.io;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.Socket;

import jeus.util.logging.Journal;

import tmax.jtc.TuxedoRemoteDomain;
import tmax.jtc.io.queue.TuxQueue;
import tmax.webt.WebtIOException;
import tmax.webt.io.WebtLogger;
import tmax.webt.util.MessageUtil;

public class TuxTransceiver implements Runnable {

    private TuxedoRemoteDomain domain;
    
    private TuxQueue         queue;

    private Socket              socket;

    private TuxOutputStream   output;

    private TuxInputStream    input;

    /**
     * True until the first cleanup; cleanup is synchronized, so only one caller flips it and tears
     * down.
     */
    private boolean             goon;

    private String              domainName;

    private Journal             logger;

    public TuxTransceiver(TuxedoRemoteDomain domain, Socket socket) throws IOException {

        this.domain = domain;
        this.socket = socket;
        this.domainName = domain.getDomainName();
        this.logger = WebtLogger.getLogger(domainName); 
        
        int readTimeout = domain.getDefaultReadTimeout(); 
        if ( readTimeout > 0 ) {
            // Converted to milliseconds; a read that waits longer throws InterruptedIOException,
            // which run handles as a timeout. A value of 0 or less leaves the socket's setting
            // unchanged.
            socket.setSoTimeout(readTimeout * 1000);
        }
        
        this.input = new TuxInputStream(domainName, socket.getInputStream());
        this.output = new TuxOutputStream(domainName, socket.getOutputStream());
        this.queue = new TuxQueue(domain, this);
        goon = true;
    }

    public TuxCallDescripter send(TuxBuffer buffer) throws WebtIOException {
        
        // The reply is registered before writing, so that a reply read by the run thread can be
        // matched to this descriptor.
        TuxCallDescripter cd = queue.expectMessage(buffer);
        output.writeBuffer(buffer);
        return cd;
    }

    public void sendOnly(TuxBuffer buffer) throws WebtIOException {

        // No queue registration is made, so no reply is waited for.
        output.writeBuffer(buffer);
    }

    public TuxBuffer recv(TuxCallDescripter cd, long timeout){

        return queue.get(cd, timeout);
    }
        
    public synchronized void cleanup() {

        logger.log(MessageUtil.getText(domainName, 1090));
        if (goon == false)
            return;

        goon = false;

        queue.shutdown();

        // The closer runs on the calling thread rather than a new one.
        new SocketCloser(socket, logger).run();

        if (logger.isLoggable(WebtLogger.LEVEL_DEV)) {
            logger.dev("TuxService cleanup end");
        }
    }

    public void run() {

        while (goon) {
            try {
                TuxBuffer buffer = input.read();
                // The FML table is attached before enqueueing, so anyone taking the buffer from
                // the queue has it.
                buffer.setFieldTable(domain.getLocalDomain().getFMLTable());
                queue.enqueue(buffer);
            } catch (InterruptedIOException ioe) {
                timedout();
            } catch (Throwable t) {

                // After cleanup, closing the socket makes the blocked read fail. This check keeps
                // that failure from being reported, and the loop then ends because goon is false.
                if (goon) {
                    logger.log("not expected exception", t);
                    failure();
                }
            }
        }
    }

    /**
     * An unexpected read error leads to domain.closed(), while a read timeout goes through
     * timedout to domain.shutdowned().
     */
    public void failure() {

        logger.log(MessageUtil.getText(domainName, 1091));
        cleanup();
        domain.closed();
    }

    public void timedout() {

        logger.log(MessageUtil.getText(domainName, 1092));
        cleanup();        
        domain.shutdowned();  
    }

}
