/*
 * Holds at most one pending reply per dialogue, keyed by the dialogue id taken from each message
 * header, so a reader thread can pass messages to the caller threads waiting on them. put stores a
 * message and wakes all waiters. get blocks on this object's monitor until its dialogue's message
 * arrives, the timer runs out, the queue is destroyed, or a network failure is posted. destroy and
 * setNetworkException only record state and notify, and waiters act on it when they wake.
 */
package tmax.webt.io.queue;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import jeus.util.logging.Journal;

import tmax.webt.WebtBuffer;
import tmax.webt.WebtIOException;
import tmax.webt.WebtServiceException;
import tmax.webt.io.WebtHeader;
import tmax.webt.io.WebtLogger;
import tmax.webt.te.TEDialogue;
import tmax.webt.te.TEUtil;
import tmax.webt.util.MessageUtil;
import tmax.webt.util.WebtConnectionID;
import tmax.webt.util.WebtTimer;

/**
 * This class implements a message queue for the client-te connection.
 */
public class TEQueue
{
    private final Journal logger;
    private final WebtConnectionID connectionID;
    /**
     * Maps an Integer dialogue id to the latest WebtBuffer not yet taken; a second put for the
     * same id replaces the first.
     */
    private Map queue;
    /**
     * Cleared by destroy; once false, put drops messages and waking waiters fail with code 12.
     */
    private boolean active;
    /**
     * Handed to the first waiter that checks it, then cleared, so it is thrown only once.
     */
    private WebtIOException networkException;

    public TEQueue(WebtConnectionID connectionID)
    {
        this.connectionID = connectionID;
        this.logger = WebtLogger.getLogger(connectionID);
        this.queue = new HashMap();
        this.active = true;
    }

    /** 
     * Puts the message into queue.
     */
    public synchronized void put(WebtBuffer buffer)
    {
        if(active==false) return;
        if(logger.isLoggable(WebtLogger.LEVEL_DEBUG)) {
            logger.debug(MessageUtil.getText(connectionID
                                           , 1800
                                           , buffer.getHeader()));
        }
        WebtHeader header = buffer.getHeader();
        int svcicd = header.getSvciCd();
        // The dialogue id comes from the header's svciCd; it must equal TEDialogue.userId for get
        // or check to find the message.
        int did = TEUtil.getDIDFromDIDFUNCQ(svcicd);
        Integer dialId = new Integer(did);
        queue.put(dialId, buffer);
        // notifyAll rather than notify, because waiters for different dialogues share one monitor
        // and only the matching one proceeds.
        notifyAll();
    }

    /** 
     * Waits until there is a message in the queue.
     */
    public synchronized WebtBuffer get(TEDialogue dial, WebtTimer timer)
    throws WebtServiceException, WebtIOException
    {
        Integer dialId = new Integer(dial.userId);
        if(logger.isLoggable(WebtLogger.LEVEL_DEBUG)) {
            logger.debug(
                MessageUtil.getText(connectionID
                                  , 1801
                                  , dialId
                                  , String.valueOf(timer.remaining())
                                  )
            );
        }
        // The loop re-checks after every wake-up, since a wake may be for another dialogue's
        // message; timer.elapsed() shrinks the remaining wait each pass.
        while(!queue.containsKey(dialId)&&timer.remaining()>0) {
            try{wait(timer.remaining());}
            catch(InterruptedException e){timer.cancel();}
            // A destroyed queue or a posted network error ends the wait with an exception before
            // the queue is checked again.
            checkSessionStatus();
            timer.elapsed();
        }
        WebtBuffer rcvbuf = (WebtBuffer)queue.remove(dialId);
        if(rcvbuf!=null) {    
            if(logger.isLoggable(WebtLogger.LEVEL_DEBUG)) {
                logger.debug(
                    MessageUtil.getText(connectionID
                                      , 1802
                                      , rcvbuf.getHeader()
                                      )
                );
            }
            return rcvbuf;
        }
        // Reached only when the time ran out with nothing queued for this dialogue; reported as
        // service error code 13.
        logger.log(MessageUtil.getText(connectionID
                                     , 9000));
        throw new WebtServiceException(13
                                      , MessageUtil.getText(connectionID
                                                          , 9000));
    }

    /**
     * Takes the message queued for the dialogue.
     * @return the message, or null if none is queued
     */
    public synchronized WebtBuffer check(TEDialogue dial)
    {
        return (WebtBuffer)queue.remove(new Integer(dial.userId));
    }

    /**
     * terminates service.
     */
    public synchronized void terminateService(Hashtable dialTable)
    {
        Enumeration elemnum = dialTable.keys();
        while(elemnum.hasMoreElements()) {
            Integer key = (Integer)elemnum.nextElement();
            // Drops any unread reply for each dialogue id key; keys must be Integers, or the cast
            // fails.
            queue.remove(key);
        }
    }

    /** 
     * sets network exception.
     * wakes-up a thread waiting for the available message in the queue.
     */
    public synchronized void setNetworkException(WebtIOException ioe)
    {
        networkException = ioe;
        this.notifyAll();
    }

    /** 
     * destroys the queue.
     * wakes-up a thread waiting for the available message in the queue.
     */
    public synchronized void destroy()
    {
        active = false;
        this.notifyAll();
    }

    private void checkSessionStatus()
    throws WebtIOException
    {
        if(!active) {
            logger.log(MessageUtil.getText(connectionID
                                         , 9001));
            throw new WebtServiceException(12
                                          , MessageUtil.getText(connectionID
                                                              , 9001));
        }
        checkNetworkException();
    }

    private void checkNetworkException()
    throws WebtIOException
    {
        if(networkException!=null) {
            WebtIOException copy = networkException;
            networkException = null;
            throw copy;
        }
    }
}
