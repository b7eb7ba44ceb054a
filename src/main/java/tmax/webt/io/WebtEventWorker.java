/*
 * Runs a daemon thread that takes received buffers from the connection's event queue and hands
 * each one to the registered event handler, or reports an I/O failure to the handler's error
 * method. start creates the thread only when a handler was given, and stop clears the running flag
 * and destroys the queue. The loop ends when running is false, on TP error 15, or after an I/O
 * error has been reported.
 */
package tmax.webt.io;

import jeus.util.logging.Journal;

import tmax.webt.WebtBuffer;
import tmax.webt.WebtEventHandler;
import tmax.webt.WebtIOException;
import tmax.webt.WebtServiceException;
import tmax.webt.io.queue.EventQueue;
import tmax.webt.util.MessageUtil;
import tmax.webt.util.WebtConnectionID;

final class WebtEventWorker implements Runnable {
    private final WebtConnectionID connectionID;
    private final Journal logger;
    private final EventQueue eventQueue;
    private Thread eventWorker;
    private WebtEventHandler handler;
    private boolean running;

    WebtEventWorker(WebtConnectionID connectionID,
        EventQueue eventQueue,
        WebtEventHandler handler) {
        this.connectionID = connectionID;
        this.eventQueue = eventQueue;
        this.handler = handler;
        this.logger = WebtLogger.getLogger(connectionID);
    }

    synchronized void start() {
        // With no handler, no thread is created; stop still destroys the queue.
        if(handler == null) {
            // no need to run worker
            return;
        }

        this.logger.log(MessageUtil.getText(this.connectionID,
                            3000, this.handler));

        this.eventWorker = new Thread(this, (
                            new StringBuffer("EventWorker").append(this.connectionID))
                            .toString());
        this.eventWorker.setDaemon(true);
        // Set before the thread starts so that the loop's first check sees true and does not exit
        // at once.
        this.running = true;
        this.eventWorker.start();

        this.logger.log(MessageUtil.getText(this.connectionID, 3000,
                            this.eventWorker.getName()));
    }

    synchronized void stop() {
        this.running = false;
        this.eventQueue.destroy();
    }

    public void run() {
        while(this.running) {
            try {
                WebtBuffer rcvbuf = this.eventQueue.get();
                // A null result is skipped, and running is checked again before the next get.
                if(rcvbuf == null) {
                    continue;
                }
                handleEvent(rcvbuf);
            } catch(WebtServiceException se) {
                // TP error 15 ends the worker, other service errors are ignored
                if(se.getTPError() == 15) {
                    break;
                }
            } catch(WebtIOException ioe) {
                handleException(ioe);
                break;
            }
        }
        // Logged once, whichever of the three exits ended the loop.
        this.logger.log(MessageUtil.getText(this.connectionID,
                            3006, this.eventWorker.getName()));
    }

    private void handleEvent(WebtBuffer rcvbuf) {
        if(this.logger.isLoggable(WebtLogger.LEVEL_DEBUG)) {
            this.logger.debug(MessageUtil.getText(
                this.connectionID, 3002,
                rcvbuf.getHeader()));
        }
        try {
            WebtHeader header = rcvbuf.getHeader();
            // Only the last three digits of the message type reach the handler; for example, 3012
            // becomes 12. Any Throwable is caught below, so a failing handler does not stop the
            // worker.
            this.handler.handleEvent(header.getMessageType()%1000,
                rcvbuf, header.getSvciLen(), header.getSvciFlags());
        } catch(Throwable e) {
            this.logger.log(MessageUtil.getText(this.connectionID, 3007), e);
        }

        if(this.logger.isLoggable(WebtLogger.LEVEL_DEBUG)) {
            this.logger.debug(MessageUtil.getText(
                this.connectionID, 3003,
                rcvbuf.getHeader()));
        }
    }

    private void handleException(WebtIOException ioe) {
        this.logger.debug(MessageUtil.getText(this.connectionID, 3004));

        try {
            // A failure here is only logged; run then ends the loop regardless.
            this.handler.handleError(ioe);
        } catch(Throwable e) {
            this.logger.log(MessageUtil.getText(this.connectionID, 3007), e);
        }

        this.logger.debug(MessageUtil.getText(this.connectionID, 3005));
    }
}
