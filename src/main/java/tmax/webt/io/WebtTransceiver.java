/*
 * Carries Webt request and reply buffers over one socket and routes each incoming buffer to the
 * consumer its message type (modulo 1000) selects: the sync, acall, dialogue, TE or RQ queues, or
 * the event handler. It runs in two modes, chosen by the active flag. While inactive, each waiting
 * caller reads the socket itself and passes messages meant for others to enqueue. After start(), a
 * reader thread drives run() and callers only wait on the queues. negotiate installs the cipher on
 * both streams, so it has to finish before other traffic.
 */
package tmax.webt.io;

import java.util.Iterator;
import java.util.List;

import jeus.util.logging.Journal;

import tmax.webt.WebtAttribute;
import tmax.webt.WebtBuffer;
import tmax.webt.WebtDialogueException;
import tmax.webt.WebtEventHandler;
import tmax.webt.WebtException;
import tmax.webt.WebtIOException;
import tmax.webt.WebtMessageHandler;
import tmax.webt.WebtServiceException;
import tmax.webt.io.queue.AcallQueue;
import tmax.webt.io.queue.DialogueQueue;
import tmax.webt.io.queue.DialogueTable;
import tmax.webt.io.queue.RQQueue;
import tmax.webt.io.queue.RQTable;
import tmax.webt.io.queue.SyncQueue;
import tmax.webt.io.queue.TEQueue;
import tmax.webt.io.queue.WebtRequest;
import tmax.webt.te.TEDialogue;
import tmax.webt.te.TEUtil;
import tmax.webt.util.MessageUtil;
import tmax.webt.util.SynchronizedBoolean;
import tmax.webt.util.WebtConnectionID;
import tmax.webt.util.WebtProperties;
import tmax.webt.util.WebtTimer;

public class WebtTransceiver implements Runnable {
  private final WebtConnectionID connectionID;
  private final WebtSocket socket;
  private final Journal logger;
  /**
   * Written into every outgoing header that asks for its magic to be replaced; see transmit.
   */
  private final int magic;

  private WebtInputStream input;
  private WebtOutputStream output;
  private EventHandler handler;

  private AcallQueue acallQueue;
  private SyncQueue syncQueue;
  private TEQueue teQueue;
  private DialogueTable dialTable;
  private RQTable rqTable;
  /**
   * Runs the reader loop and delivers events. It must be set before start, setEventMask or
   * setEventHandler, which use it without a null check.
   */
  private ExecutableEventHandler executor;
  /**
   * Thread currently inside run(); stop interrupts it.
   */
  private Thread reader;

  public WebtTransceiver(WebtConnectionID connectionID, WebtSocket socket, int magic) {
    this.connectionID = connectionID;
    this.socket = socket;
    this.magic = magic;

    input = socket.getInputStream();
    output = socket.getOutputStream();

    logger = WebtLogger.getLogger(connectionID);
    syncQueue = new SyncQueue(connectionID);
    acallQueue = new AcallQueue(connectionID);
    teQueue = new TEQueue(connectionID);
    dialTable = new DialogueTable(connectionID);

    handler = new EventHandler();
  }

  public void setExecutableHandler(ExecutableEventHandler executor) {
    this.executor = executor;
  }

  /**
   * Runs the three-step key exchange as two request/reply round trips. The first step's bytes go
   * out, and the reply feeds the second step, whose bytes go out again. The second reply then
   * completes the third step. Only after that are the decipher and cipher set on the streams, so
   * both handshake messages are written and read before any cipher is in place.
   */
  public void negotiate(long timeout) throws WebtIOException, WebtServiceException {
    logger.log(MessageUtil.getText(connectionID, 1031));

    try {
      WebtHeader cryptHeader = new WebtHeader(WebtHeader.CRYPT_MAGIC_NUMBER);
      WebtBuffer negoBuffer = new WebtCarrayBuffer(cryptHeader);

      // The crypt header reuses the origin-length field to carry the crypt type and sets the
      // compression flag to 1.
      cryptHeader.setOriginLen(Webt.CRYPT_TYPE);
      cryptHeader.setCmprFlag(1);


      TmaxDHClient tmaxDHClient = new TmaxDHClient(connectionID);

      negoBuffer.setBytes(tmaxDHClient._1stStepOf3Steps());

      WebtBuffer rcvbuf = handshake(negoBuffer, timeout);

      negoBuffer.setBytes(tmaxDHClient._2stStepOf3Steps(rcvbuf.getBytes()));

      WebtBuffer rcvbuf2 = handshake(negoBuffer, timeout);

      tmaxDHClient._3stStepOf3Steps(rcvbuf2.getBytes());

      input.setDecypher(tmaxDHClient);
      output.setCypher(tmaxDHClient);

      logger.log(MessageUtil.getText(connectionID, 1032));
    } catch(WebtIOException e) {
      logger.log(MessageUtil.getText(connectionID, 1033));
      throw e;
    } catch(WebtServiceException e) {
      logger.log(MessageUtil.getText(connectionID, 1033));
      throw e;
    } catch(Exception e) {
      logger.log(MessageUtil.getText(connectionID, 1033));
      throw new WebtIOException(12, MessageUtil.getText(connectionID, 1033), e);
    }
  }

  public void setCompressThreshold(int threshold) {
    output.setCompressThreshold(threshold);
  }

  /**
   * Sends one negotiation buffer and waits for its single reply. The reply comes from the sync
   * queue when the reader thread owns the socket, otherwise straight from the socket.
   */
  private WebtBuffer handshake(WebtBuffer negoBuffer, long timeout) throws WebtIOException, WebtServiceException {
    transmit(negoBuffer);

    return active() ? syncQueue.get(timeout) : receive(timeout);
  }

  public WebtBuffer transceive(WebtBuffer sndbuf, long timeout) throws WebtIOException, WebtServiceException {

    transmit(sndbuf);
    return receiveSyncMessage(sndbuf, timeout);
  }

  private WebtBuffer receive(long timeout) throws WebtIOException, WebtServiceException {
    WebtTimer timer = new WebtTimer(timeout);

    return receive(timer);
  }

  /**
   * Applies the timer's remaining time, narrowed to int, as the socket read timeout before the
   * blocking read.
   */
  private WebtBuffer receive(WebtTimer timer) throws WebtIOException, WebtServiceException {
    logger.log(MessageUtil.getText(connectionID, 1034, String.valueOf(timer.remaining())));
    socket.setSoTimeout((int)timer.remaining());
    return receive();
  }

  /**
   * Reads one whole buffer. Any WebtIOException force-closes the socket before it is rethrown. A
   * WebtServiceException does so only when ENABLE_FAST_BACKUP is on and its TP error is 13, the
   * code this class also uses for timeouts.
   */
  private WebtBuffer receive() throws WebtIOException, WebtServiceException {
    WebtBuffer rbuffer;

    try {
      rbuffer = input.readBuffer();
      logger.log(MessageUtil.getText(connectionID, 1035, rbuffer.getHeader()));

    } catch (WebtServiceException cause) {
      logger.log(MessageUtil.getText(connectionID, 1036), cause);

      if(WebtProperties.ENABLE_FAST_BACKUP) {
        if(cause.getTPError() == 13) {
          // timeout
          socket.closeForced();
        }
      }
      throw cause;
    } catch (WebtIOException cause) {
      logger.log(MessageUtil.getText(connectionID, 1036), cause);
      socket.closeForced();
      throw cause;
    }

    return rbuffer;
  }

  public void transmit(WebtBuffer txdata) throws WebtIOException, WebtServiceException {
    // Only headers flagged for it take this connection's magic; others keep the magic they were
    // built with, such as the crypt magic set in negotiate.
    if(txdata.getHeader().isChangeMagic()) {
      txdata.getHeader().setMagic(magic);
    }

    try {
      output.writeBuffer(txdata);
      logger.log(MessageUtil.getText(connectionID, 1037, txdata.getHeader()));
    } catch (WebtServiceException cause) {
      logger.log(MessageUtil.getText(connectionID, 1038), cause);
      if(WebtProperties.ENABLE_FAST_BACKUP) {

        if(cause.getTPError() == 13) {
          // timeout
          socket.closeForced();
        }
      }
      throw cause;
    } catch (WebtIOException cause) {
      logger.log(MessageUtil.getText(connectionID, 1038), cause);
      socket.closeForced();
      throw cause;
    }
  }

  /**
   * Routes one received buffer. Events the handler accepts stop here. Otherwise the type modulo
   * 1000 picks the queue, and whatever leaves the switch by break goes to the sync queue for
   * receiveSyncMessage.
   */
  private void enqueue(WebtBuffer rcvbuf) {
    WebtHeader header = rcvbuf.getHeader();
    logger.log(MessageUtil.getText(connectionID, 1039, header));

    // process event message first
    if(WebtTypes.eventMessage(header.getMessageType()) && handler.handleEvent(rcvbuf)) {
      return;
    }

    switch(header.getMessageType() % 1000) {
    case Webt.TM_TPSTART:
      // The TPSTART reply carries the acall queue capacity in its return code and the dialogue
      // limit in its service cd. Both are applied before the reply is released to the waiter.
      acallQueue.resize(header.getReturnCode());
      dialTable.setMaxDialogues(header.getSvciCd());
      syncQueue.put(rcvbuf);
      return;
    case Webt.TM_TPEND:
      // TPEND stops the reader but still breaks out of the switch, so its reply reaches the sync
      // queue.
      stop();
      break;
    // Replies to these synchronous requests go to the sync queue.
    case Webt.TM_TPCALL:
    case Webt.TM_TPCONNECT:
    case Webt.TM_TPACALL_BLOCK:
    case Webt.TM_TX_COMMIT:
    case Webt.TM_TX_ROLLBACK:
    case Webt.TM_TPGETSVG:
    case Webt.TM_GET_ACTIVESVR:
      break;
    // Asynchronous call replies wait in the acall queue, where receiveAcall looks for them.
    case Webt.TM_TPACALL:
      acallQueue.put(rcvbuf);
      return;
    case Webt.TM_TPSEND:
    case Webt.TM_TPRECV:
    case Webt.TM_TPDISCON:
      // If the dialogue table refuses the message, the dialogue named by the service cd is
      // unregistered, which also sends TPDISCON. Errors from that step are dropped so routing
      // carries on.
      try {
        dialTable.put(rcvbuf);
      } catch(WebtServiceException e) {
        try {
          unregisterDialogue(header.getSvciCd());
        } catch(WebtException ex) {}
      }
      return;
    // With no RQ table this case falls through to default. There an RQ message is kept only if it
    // counts as a sync message; otherwise it is logged and dropped.
    case Webt.TM_TPRQS:
      if(rqTable != null) {
        rqTable.put(rcvbuf);
        return;
      }
    default:
      if(WebtTypes.syncMessage(header.getMessageType()))
        break;
      logger.log(MessageUtil.getText(connectionID, 1043, header));
      return;
    // TE client messages wait in the TE queue for teReceive.
    case Webt.TM_CLIENT_RECV:
      teQueue.put(rcvbuf);
      return;
    }

    syncQueue.put(rcvbuf);
  }

  /**
   * Acknowledges a notification with a control buffer of type 1014 that carries the given index in
   * its service cd. Any failure is swallowed so event handling goes on.
   */
  private void ackNotify(int cd) {
    WebtHeader header = new WebtHeader(WebtHeader.DEFAULT_MAGIC_NUMBER);
    header.setMessageType(1014);
    header.setSvciCd(cd);
    WebtBuffer buffer = new WebtControlBuffer(header);

    try {
      transmit(buffer);
    } catch (Throwable e) {
    }
  }

  /**
   * Both setters configure the handler and then start it, so installing a mask or a listener moves
   * the connection into active mode.
   */
  public void setEventMask(int mask) {
    handler.setEventMask(mask);
    handler.start();
  }

  public void setEventHandler(WebtEventHandler listener) {
    handler.setEventHandler(listener);
    handler.start();
  }

  private WebtBuffer receiveSyncMessage(WebtBuffer sndbuf, long timeout)
    throws WebtIOException, WebtServiceException {

    WebtTimer timer = new WebtTimer(timeout);

    return receiveSyncMessage(sndbuf, timer);
  }

  /**
   * Waits for the reply to sndbuf until the timer runs out. Accepted events are consumed, and
   * non-sync messages are passed to enqueue for their own waiters. Sync messages are compared with
   * the request by sequence number (matched1) and by type modulo 1000 (matched2). Sync messages
   * that fail the comparison are logged and dropped.
   */
  private WebtBuffer receiveSyncMessage(WebtBuffer sndbuf, WebtTimer timer)
    throws WebtIOException, WebtServiceException {

    WebtHeader txHeader = sndbuf.getHeader();
    while(timer.remaining() > 0) {
      WebtBuffer rcvbuf = active() ? syncQueue.get(timer) : receive(timer);
      WebtHeader rxHeader = rcvbuf.getHeader();

      if(logger.isLoggable(WebtLogger.LEVEL_DEBUG))
        logger.log(MessageUtil.getText(connectionID, 1041,
                                       new String[] {
                                       String.valueOf(txHeader.getSequenceNumber()),
                                       String.valueOf(rxHeader.getSequenceNumber()),
                                       String.valueOf(txHeader.getMessageType()),
                                       String.valueOf(rxHeader.getMessageType())
                                     }));

      // process event message first
      if(WebtTypes.eventMessage(rxHeader.getMessageType()) && handler.handleEvent(rcvbuf)) {
        timer.elapsed();
        continue;
      }

      if(!WebtTypes.syncMessage(rxHeader.getMessageType())) {
        enqueue(rcvbuf);
        timer.elapsed();
        continue;
      }


      int txtype = txHeader.getMessageType();
      boolean		matched1 =  (txHeader.getSequenceNumber() == rxHeader.getSequenceNumber());
      boolean		matched2 =  (txHeader.getMessageType() == (rxHeader.getMessageType() % 1000));
      logger.log(MessageUtil.getText(connectionID, 1042, new String[] {String.valueOf(matched1), String.valueOf(matched2) }));

      // How strict the match is depends on the request type. TPSTART, TPCALL and TPACALL need both
      // checks. TPCONNECT and the two TX types need only the type, TX_RECOVER_REQ needs only the
      // sequence, and any other type accepts either. For example, a TPCONNECT request with
      // sequence 5 accepts a TPCONNECT reply with sequence 7.
      switch (txtype) {
      case Webt.TM_TPSTART:
        if(matched1 && matched2) {
          // These are the same capacity updates enqueue makes, for when this thread read the
          // TPSTART reply itself.
          acallQueue.resize(rxHeader.getReturnCode());
          dialTable.setMaxDialogues(rxHeader.getSvciCd());
          return rcvbuf;
        }
        break;
      case Webt.TM_TPCALL:
      case Webt.TM_TPACALL:
        if(matched1 && matched2)
          return rcvbuf;
        break;
      case Webt.TM_TPCONNECT:
      case Webt.TM_TX_COMMIT:
      case Webt.TM_TX_ROLLBACK:
        if(matched2)
          return rcvbuf;
        break;
      case Webt.TM_TX_RECOVER_REQ:
        if(matched1)
          return rcvbuf;
        break;
      default:
        if(matched1 || matched2)
          return rcvbuf;
      }

      logger.log(MessageUtil.getText(connectionID, 1043, rxHeader));
      timer.elapsed();
    }/* END OF while() */

    logger.log(MessageUtil.getText(connectionID, 9000));
    // Error 13 marks the timeout, as in the other wait loops.
    throw new WebtServiceException(13, MessageUtil.getText(connectionID, 9000));
  }

  /**
   * Sends an asynchronous call. Unless TPNOREPLY is set, a request is registered first and its
   * call descriptor is written into the header so the reply can be matched. With TPNOREPLY the
   * method returns null.
   */
  public WebtRequest sendAcall(WebtBuffer sndbuf, WebtAttribute attribute,
                               long timeout, WebtMessageHandler callback)
    throws WebtIOException, WebtServiceException {

    WebtTimer timer = new WebtTimer(timeout);

    WebtRequest request = null;
    if(!attribute.isSet(WebtAttribute.TPNOREPLY)) {
      request = acallQueue.registerRequest(callback);
      sndbuf.getHeader().setSvciCd(request.cd());
    }

    try {
      transmit(sndbuf);
      // With TPBLOCK the header type is rewritten after sending, so receiveSyncMessage waits on
      // the same timer for a TPACALL_BLOCK reply. That reply falls under the default rule, where
      // either the sequence or the type may match.
      if(attribute.isSet(WebtAttribute.TPBLOCK)) {
        sndbuf.getHeader().setMessageType(Webt.TM_TPACALL_BLOCK);
        receiveSyncMessage(sndbuf, timer);
      }

      return request;
    } catch(WebtIOException ioe) {
      if(request != null)
        acallQueue.cancel(request);
      throw ioe;
    }
  }

  public void cancelAcall(int cd) {
    acallQueue.cancel(cd);
  }

  /**
   * A size of zero or less leaves rqTable null, so TPRQS messages take the default routing and
   * getRQQueue returns null.
   */
  public void initRQTable(int size) {
    if(size > 0) {
      rqTable = new RQTable(connectionID, size);
    }
  }

  public RQQueue getRQQueue(Integer cd) {
    if(rqTable == null) return null;

    return rqTable.get(cd);
  }

  /**
   * Returns the next message of one dialogue. In active mode it just waits on the queue. Otherwise
   * it checks the queue, and if nothing is there it reads one buffer from the socket. enqueue
   * routes that buffer, possibly into this queue, before the next check.
   */
  public WebtBuffer tprecv(DialogueQueue queue, long timeout)
    throws WebtIOException, WebtServiceException, WebtDialogueException {

    WebtTimer timer = new WebtTimer(timeout);

    while(timer.remaining() > 0) {
      if(active()) {
        return queue.get(timeout);
      }

      // read from the dialogue queue
      WebtBuffer rcvbuf = queue.check();
      if(rcvbuf != null) {
        return rcvbuf;
      }

      // read from the network
      rcvbuf = receive(timer);
      enqueue(rcvbuf);
      timer.elapsed();
    }/* END OF while() */

    logger.log(MessageUtil.getText(connectionID, 9000));
    throw new WebtServiceException(13, MessageUtil.getText(connectionID, 9000));
  }

  /**
   * This is the same loop as tprecv, applied to an RQ queue.
   */
  public WebtBuffer tpdeq(RQQueue queue, long timeout)
    throws WebtIOException, WebtServiceException {

    WebtTimer timer = new WebtTimer(timeout);

    while(timer.remaining() > 0) {
      if(active()) {
        return queue.get(timer);
      }

      // read from the RQ queue
      WebtBuffer rcvbuf = queue.check();
      if(rcvbuf != null) {
        return rcvbuf;
      }

      // read from the network
      rcvbuf = receive(timer);
      enqueue(rcvbuf);
      timer.elapsed();
    }/* END OF while() */

    logger.log(MessageUtil.getText(connectionID, 9000));
    throw new WebtServiceException(13, MessageUtil.getText(connectionID, 9000));
  }

  /**
   * This is the same loop for acall replies. With TPGETANY, any completed call is returned instead
   * of the one named by cd.
   */
  public WebtBuffer receiveAcall(int cd, WebtAttribute attribute, long timeout)
    throws WebtIOException, WebtServiceException {

    boolean getAny = attribute.isSet(WebtAttribute.TPGETANY);
    WebtTimer timer = new WebtTimer(timeout);

    while(timer.remaining() > 0) {
      if(active()) {
        return getAny ? acallQueue.getAny(timer) : acallQueue.get(cd, timer);
      }

      // read acall-queue first
      WebtBuffer rcvbuf = getAny ? acallQueue.checkAny() : acallQueue.check(cd);
      if(rcvbuf != null) {
        return rcvbuf;
      }

      rcvbuf = receive(timer);

      if(rcvbuf != null) {
        enqueue(rcvbuf);
      }

      timer.elapsed();
    }/* END OF while() */

    logger.log(MessageUtil.getText(connectionID, 9000));
    throw new WebtServiceException(13, MessageUtil.getText(connectionID, 9000));
  }

  /**
   * This is the same loop for a TE dialogue, with one shortcut for messages addressed to it.
   */
  public WebtBuffer teReceive(TEDialogue dial, long timeout)
    throws WebtIOException,WebtServiceException {

    WebtTimer timer = new WebtTimer(timeout);

    while(timer.remaining() > 0) {
      if(active()) {
        return teQueue.get(dial, timer);
      }

      // read from the TE queue
      WebtBuffer rcvbuf = teQueue.check(dial);
      if(rcvbuf != null) {
        return rcvbuf;
      }

      rcvbuf = receive(timer);
      WebtHeader rxHeader = rcvbuf.getHeader();
      // A TM_CLIENT_RECV whose dialogue id, taken from the service cd, equals this dialogue's
      // userId is returned at once without passing through the TE queue. Other buffers are routed
      // normally.
      if(rxHeader.getMessageType()%1000 == Webt.TM_CLIENT_RECV) {
        int rdid = TEUtil.getDIDFromDIDFUNCQ(rxHeader.getSvciCd());
        if(dial.userId == rdid) {
          return rcvbuf;
        }
      }
      enqueue(rcvbuf);
      timer.elapsed();
    }

    logger.log(MessageUtil.getText(connectionID, 9000));
    throw new WebtServiceException(13, MessageUtil.getText(connectionID, 9000));
  }

  public DialogueQueue registerDialogue(int index, boolean send) throws WebtServiceException {
    return dialTable.register(index, send);
  }

  /**
   * Removes the dialogue locally first, then tells the peer with a TPDISCON that carries the index
   * in its service cd.
   */
  public void unregisterDialogue(int index) throws WebtIOException, WebtServiceException {
    dialTable.unregister(index);

    WebtBuffer buf = new WebtControlBuffer(Webt.TM_TPDISCON);
    buf.getHeader().setSvciCd(index);
    transmit(buf);
  }

  /**
   * Empties the sync and acall queues, shuts the dialogue table down with Disconnect as the
   * callback, shuts the RQ table if there is one, and finally stops the reader.
   */
  public void cleanup() {
    if(logger.isLoggable(WebtLogger.LEVEL_DEBUG))
      logger.log(MessageUtil.getText(connectionID, 1053));

    syncQueue.clear();
    acallQueue.clear();
    dialTable.shutdown(new Disconnect());
    if(rqTable != null) {
      rqTable.shutdown();
    }

    if(logger.isLoggable(WebtLogger.LEVEL_DEBUG))
      logger.log(MessageUtil.getText(connectionID, 1054));
    stop();
  }

  /**
   * Callback for DialogueTable.shutdown. It sends TPDISCON for the given index and ignores
   * failures, so no exception escapes the shutdown.
   */
  private class Disconnect implements DialogueTable.Shutdown {
    public void shutdown(int index) {
      logger.log(MessageUtil.getText(connectionID, 1055, String.valueOf(index)));
      try {
        WebtBuffer buf = new WebtControlBuffer(Webt.TM_TPDISCON);
        buf.getHeader().setSvciCd(index);
        transmit(buf);
      } catch (Exception ignored) {
      }
    }
  }

  /**
   * Decides which incoming events the application consumes. Each event type has its own mask flag:
   * 16 for acall replies, 1 for TPPOST, 2 for TPBROADCAST, 4 for TPNOTIFY and 8 for TPSENDTOCLI.
   * When the flag is set, the buffer goes to the executor and handleEvent returns true, which
   * takes it out of normal routing. A false result lets the caller route the buffer as usual.
   */
  private class EventHandler {
    private WebtAttribute eventMask;

    public EventHandler() {
      eventMask = new WebtAttribute();
    }

    public synchronized boolean handleEvent(WebtBuffer buffer) {
      WebtHeader header = buffer.getHeader();
      int type = header.getMessageType() % 1000;

      switch(type) {
      case Webt.TM_TPACALL:
        // An acall reply taken as an event first has its pending request cancelled in the acall
        // queue, and then it is delivered to the executor.
        if(eventMask.isSet(16)) {
          // cancel the request
          cancelAcall(buffer.getCallDescriptor());
          executor.handleEvent(type, buffer, header.getSvciLen(), header.getSvciFlags());
          return true;
        }
        break;
      case Webt.TM_TPPOST:
        if(eventMask.isSet(1)) {
          executor.handleEvent(type, buffer, header.getSvciLen(), header.getSvciFlags());
          return true;
        }
        break;
      case Webt.TM_TPBROADCAST:
        if(eventMask.isSet(2)) {
          executor.handleEvent(type, buffer, header.getSvciLen(), header.getSvciFlags());
          return true;
        }
        break;
      case Webt.TM_TPNOTIFY:
        // acknowledge the notification if the sender asked for it
        if((header.getSvciFlags()&0x8000) != 0) {
          // Flag 0x8000 asks for an acknowledgement, which is sent whether or not the notify mask
          // flag is set.
          ackNotify(header.getClientIndex());
        }
        // if eventMask is set, handle event
        if(eventMask.isSet(4)) {
          executor.handleEvent(type, buffer, header.getSvciLen(), header.getSvciFlags());
          return true;
        }
        break;
      case Webt.TM_TPSENDTOCLI:
        if(eventMask.isSet(8)) {

          executor.handleEvent(type, buffer, header.getSvciLen(), header.getSvciFlags());
          return true;
        }
        break;
      }

      return false;
    }

    public synchronized void setEventHandler(WebtEventHandler handler) {
      executor.setEventHandler(handler);
    }

    /**
     * Keeps only the bits within 31. Turning on the acall flag drains the replies already waiting
     * in the acall queue and passes each one through handleEvent, so earlier replies also reach
     * the executor.
     */
    public synchronized void setEventMask(int mask) {
      eventMask.value(mask).mask(31);

      if(eventMask.isSet(16)) {
        List messages = acallQueue.cancelAll();
        for (Iterator i = messages.iterator(); i.hasNext();) {
          WebtBuffer buffer = (WebtBuffer) i.next();
          handleEvent(buffer);
        }
      }
    }

    public synchronized void start() {
      // When eventMask.valueOf(0) is false, the failures recorded by failed() are cleared before
      // restarting, so waiters do not see the previous error.
      if(!eventMask.valueOf(0)) {
        syncQueue.setNetworkException(null);
        dialTable.setNetworkException(null);
        teQueue.setNetworkException(null);
      }

      WebtTransceiver.this.start();
    }

    /**
     * Called by the reader on any read failure. The error is recorded in the sync, dialogue and TE
     * queues for their waiters, and the reader is stopped. The acall queue and the RQ table are
     * not given the error.
     */
    public synchronized void failed(WebtIOException ioe) {
      syncQueue.setNetworkException(ioe);
      dialTable.setNetworkException(ioe);
      teQueue.setNetworkException(ioe);
      stop();
    }
  }

  /**
   * Decides, in every receive path, whether callers wait on queues or read the socket themselves.
   */
  private SynchronizedBoolean active = new SynchronizedBoolean();
  public void start() {
    if(active.commit(false, true)) {
      executor.execute(this);
    }
  }

  /**
   * Clears the flag and interrupts the reader thread; run's loop checks the flag before each read.
   */
  public void stop() {
    active.commit(true, false);

    if (reader != null)
      reader.interrupt();

    reader = null;
  }

  /**
   * Reader loop. It renames the thread after the connection, then reads with receive(0L) and
   * routes each buffer through enqueue while the flag stays set.
   */
  public void run() {
    reader = Thread.currentThread();
    String prevName = reader.getName();
    Thread.currentThread().setName(
      new StringBuffer("WebtReceiver")
      .append(connectionID).toString());

    while(active()) {
      try {
        WebtBuffer rcvbuf = receive(0L);
        enqueue(rcvbuf);
      } catch(WebtIOException ioe) {
        logger.log(MessageUtil.getText(connectionID, 1036), ioe);
        // Failures do not break the loop directly. handler.failed records them and calls stop,
        // which clears the flag the loop checks. Other throwables are first wrapped as a
        // WebtIOException with error 12.
        handler.failed(ioe);
      } catch(Throwable t) {
        logger.log(MessageUtil.getText(connectionID, 1036), t);
        handler.failed(new WebtIOException(12, MessageUtil.getText(connectionID, 1036), t));
      }
    }

    if(reader != null) {
      reader.setName(prevName);
    }
  }

  public boolean active() {
    return active.get();
  }
}
