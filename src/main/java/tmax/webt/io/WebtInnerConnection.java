/*
 * Client-side connection to a Tmax server over one WebtSocket, with a WebtTransceiver handling the
 * framing and reply matching. connect opens the main address, falling back to the backup, and then
 * tpstart performs the start handshake, reads the node, queue and product tables, and replays
 * event subscriptions. Most service, queue, event and conversation calls first run
 * checkConnection, which reconnects lazily. They then stamp the request header and check the
 * reply's error flags and message type. destroy, tpend and closeForced tear the session down, ping
 * lets checkAvailable probe liveness, and two inner classes relay asynchronous replies and events
 * to user handlers, either inline or on the executor.
 */
package tmax.webt.io;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import tmax.webt.Dialogue;
import tmax.webt.NullEventHandler;
import tmax.webt.WebtAttribute;
import tmax.webt.WebtBuffer;
import tmax.webt.WebtConnection;
import tmax.webt.WebtDialogueException;
import tmax.webt.WebtEventConnection;
import tmax.webt.WebtEventHandler;
import tmax.webt.WebtException;
import tmax.webt.WebtIOException;
import tmax.webt.WebtManagedConnection;
import tmax.webt.WebtMessageHandler;
import tmax.webt.WebtServiceException;
import tmax.webt.WebtServiceFailException;
import tmax.webt.WebtTXException;
import tmax.webt.io.queue.DialogueQueue;
import tmax.webt.io.queue.RQQueue;
import tmax.webt.io.queue.WebtRequest;
import tmax.webt.jeus.WebtConnectionWrapper;
import tmax.webt.jeus.WebtEventConnectionWrapper;
import tmax.webt.te.TEDialogue;
import tmax.webt.util.MessageUtil;
import tmax.webt.util.StringUtil;
import tmax.webt.util.SynchronizedInt;
import tmax.webt.util.TmaxAddress;
import tmax.webt.util.WebtConnectionID;
import tmax.webt.util.WebtProperties;

/**
 * WebT Client Stub
 */
public class WebtInnerConnection extends WebtInnerConnectionBean {

    /**
     * Service name used only by ping. tpcall compares against it so that pings leave
     * lastAccessTime untouched.
     */
    private static final String PING_SERVICE = "dus$%@tjq";

    /**
     * Record widths of the tables in the start reply. The name loops in processTmaxInfo read
     * 16-byte queue names and 32-byte product names, which match RQ_INFO_STRUCT_SIZE and
     * TOPEND_INFO_STRUCT_SIZE.
     */
    public static final int TOPEND_INFO_STRUCT_SIZE = 32;
    public static final int NODE_INFO_STRUCT_SIZE = 40;
    public static final int RQ_INFO_STRUCT_SIZE = 16;

    /**
     * Shared source of header sequence numbers. Most outgoing requests take the next value, while
     * tpconnect and tpsend send 0.
     */
    private final SynchronizedInt sequencer;
    private final WebtSocket socket;
    /**
     * True between a successful tpstart and tpend. checkConnection reconnects while it is false,
     * and tpstart and tpend both return early based on it.
     */
    private boolean tpstarted;
    /**
     * Replaced by a new instance on every socket connect and cleaned up by closeForced, so every
     * call goes through the transceiver of the current socket.
     */
    private WebtTransceiver transceiver;
    /**
     * Subscribed event names mapped to a counter value. The table is created once in initialize
     * and kept across reconnects so that tpstart can subscribe to them again.
     */
    private Map eventNameTable;
    /**
     * Counter that supplies the values stored in eventNameTable, one increment per tpsubscribe.
     */
    private SynchronizedInt counter;

    /**
     * Built by processTmaxInfo on each tpstart, mapping each node id, queue name and product name
     * to its position in the start reply.
     */
    private Map nodeTable;
    private Map rqNameTable;
    private Map topendProductNameTable;

    /**
     * Set by teReceive from the TOPEND_CONV bit of the last received message.
     */
    private boolean topendConversation;
    /**
     * Number of tpenq calls still expecting a local reply. The local path of tpdeq refuses when it
     * is zero or less and decrements it after each dequeue.
     */
    private int tpenqRequestCount;

    /**
     * Stored by setWillRemove and returned by getWillRemove.
     */
    private boolean willRemove;

    /* reason to connection fail 
     * -1 : initial state
     * 13 : ping failed with tp error 13 (tpend is skipped on destroy)
     */
    private int pingFailReason;

    /**
     * Calls initialize for addresses, timeouts, the event table and ping state, then creates the
     * sequencer and the unconnected socket. Nothing is sent until connect or checkConnection runs.
     */
    public WebtInnerConnection(WebtConnectionID connectionID, String hostAddr, int hostPort, String backupAddr, 
        int backupPort, int conntimeout) {
        super(connectionID);
        initialize(conntimeout, hostAddr, hostPort, backupAddr, backupPort);
		sequencer = new SynchronizedInt(0);
        socket = new WebtSocket(connectionID);
    }

    /**
     * Same setup as the other constructor, but no connectionID is passed to the superclass, so the
     * socket is built with whatever connectionID the superclass holds.
     */
    public WebtInnerConnection(String hostAddr, int hostPort, String backupAddr, int backupPort, int conntimeout) {
        initialize(conntimeout, hostAddr, hostPort, backupAddr, backupPort);
        sequencer = new SynchronizedInt(0);
        socket = new WebtSocket(connectionID);
    }

    /**
     * Runs the superclass setup, then resets the subscription table, its counter, the removal
     * flag, and pingFailReason to -1.
     */
    protected void initialize(int conntimeout, String hostAddr, int hostPort, String backupAddr, int backupPrt) {
        super.initialize(conntimeout, hostAddr, hostPort, backupAddr, backupPrt);
        counter = new SynchronizedInt(0);
    	eventNameTable = new Hashtable();

        willRemove = false;
        pingFailReason = -1;
    }

    /**
     * Hands out a connection from the factory when one is set, otherwise a wrapper around this
     * instance.
     */
    public WebtConnection getConnection() throws WebtException {
        return (factory != null ? factory.getConnection() : new WebtConnectionWrapper(this));
    }

    /**
     * Same choice as getConnection, for event connections.
     */
    public WebtEventConnection getEventConnection() throws WebtException {
        return (factory != null ? factory.getEventConnection() : new WebtEventConnectionWrapper(this));
    }

    /**
     * connectTimeout is held in seconds and converted to milliseconds here. Both steps return
     * early when already done, so connect on a live, started connection sends nothing.
     */
    public synchronized void connect() throws WebtIOException, WebtServiceException {
        connectSocket(connectTimeout * 1000);
        tpstart();
    }

    /**
     * Takes the timeout already in milliseconds.
     */
    public synchronized void connect(long timeout) throws WebtIOException, WebtServiceException {
        connectSocket(timeout);
        tpstart();
    }

    /**
     * When a backup host is configured, the budget is split evenly: for example, 10000 ms gives
     * 5000 ms to main and 5000 ms to backup. Without a backup, the main attempt gets the whole
     * budget and its failure is rethrown. mainConnected records which address succeeded.
     */
    private void connectSocket(long connectTimeout) throws WebtIOException {
        if (socket.isConnected()) return;

        boolean checkBackup = (backup.getHostAddress() != null);
        try {
            connectSocket(main, (checkBackup ? connectTimeout/2 : connectTimeout));
            mainConnected = true;
        } catch (WebtIOException e) {
            logger.log(MessageUtil.getText(connectionID, 1000, main.toString()));
            if (!checkBackup) throw e;
            connectSocket(backup, (checkBackup ? connectTimeout/2 : connectTimeout));
            mainConnected = false;
        }
    }

    /**
     * A fresh transceiver is bound to every new socket, with an ExecutableEventHandler for
     * incoming events. On failure, closeForced clears the socket, the transceiver and the current
     * address before the exception is rethrown.
     */
    private void connectSocket(TmaxAddress address, long connectTimeout) throws WebtIOException {
        try {
            socket.connect(address, connectTimeout);
            transceiver = new WebtTransceiver(connectionID, socket, magic);
            transceiver.setExecutableHandler(new ExecutableEventHandler());
            this.current = address;
        } catch(WebtIOException e) {
            closeForced();
            throw e;
        }
    }

    /**
     * creates dialog to tmax server and sets parameters
     */
    public void tpstart() throws WebtIOException, WebtServiceException {
        // The order is: optional negotiation, start request, timeout binding, reply-type check,
        // table parsing, then tpstarted is set, and only after that are events re-subscribed.
        // tpsubscribe calls checkConnection, which would start the session again if tpstarted were
        // still false.
        if (tpstarted) return;
        // Negotiation has to finish on the new transceiver before the start request goes out.
        if (encryption) {
            transceiver.negotiate(getDefaultTimeout() * 1000);
        }
        WebtStartBuffer startBuffer = new WebtStartBuffer(username, userpwd, domainname, domainpwd, 0);
        WebtBuffer rcvbuf = transceiver.transceive(startBuffer, getDefaultTimeout() * 1000);
        WebtHeader header = rcvbuf.getHeader();
        int etc2 = header.getEtc2();

        // systxtmout, systptimeout, xidnclnhno, txclii binding
        sysTXtimeout = (sysTXtimeout <= 0 ? header.getXidSeqno()+10 : sysTXtimeout);
        sysTPtimeout = (sysTPtimeout <= 0 ? header.getXidBqualno()+10 : sysTPtimeout);
        xidNclhno = header.getXidNclhno();
        txclii = header.getTxClii();

        // The bindings above are read before this check. On a wrong reply, destroy runs, but its
        // tpend returns at once because tpstarted is still false, so only the socket is closed.
        if (header.getMessageType() != Webt.TM_TPSTART_REPLY) {
            destroy();
            logger.log(MessageUtil.getText(connectionID, 1002));
            throw new WebtIOException(header.getEtc(), MessageUtil.getText(connectionID, 1002)); 
        }
        if (etc2 != 0) {
            String version = new StringBuffer(String.valueOf((etc2>>>24)&0xff)).append(".").append((etc2>>>16)&0xff)
                .append(".").append((etc2>>>8)&0xff).append(".").append(etc2&0xff).toString();
            logger.log(MessageUtil.getText(connectionID, 1003, version));
        }

        // A parsing failure throws from here and leaves tpstarted false, so the next
        // checkConnection starts over.
        processTmaxInfo(rcvbuf);
        tpstarted = true;

        // A failed re-subscription is logged for that name and does not fail tpstart.
        Iterator it = eventNameTable.keySet().iterator();
        while(it.hasNext()) { 
            String name = (String)it.next();
            try { 
                tpsubscribe(name, WebtAttribute.EMPTY_ATTRIBUTE, getDefaultTimeout()*1000);
            } catch (Exception e) { 
                logger.log(MessageUtil.getText(connectionID, 1004, name), e);
            }
        } 
    }

    /**
     * parse additional info after start reply
     */
    private void processTmaxInfo(WebtBuffer rcvbuf) throws WebtServiceException {
        // The tables are replaced, not cleared, on every start, so their positions always come
        // from the latest reply. An empty body leaves them empty.
        nodeTable = new Hashtable();
        rqNameTable = new Hashtable();
        topendProductNameTable = new Hashtable();

        byte[] data = rcvbuf.getBytes();

        if (data == null || data.length == 0) return;
        ByteArrayInputStream bis = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(bis);
        // The body is read in this order: three big-endian ints giving the node, queue and product
        // counts, then nodeCount node records parsed by WebtNodeInfo, rqCount 16-byte queue names,
        // prodCount 32-byte product names, and an optional 4-byte compress threshold. A stream
        // that ends early clears all three tables and raises service error 9.
        try {
            int nodeCount = dis.readInt();
            int rqCount = dis.readInt();
            int prodCount = dis.readInt();

            logger.log(MessageUtil.getText(connectionID, 1005, String.valueOf(nodeCount)));
            logger.log(MessageUtil.getText(connectionID, 1006, String.valueOf(rqCount)));
            logger.log(MessageUtil.getText(connectionID, 1007, String.valueOf(prodCount)));

            /* read node info */
            for(int index = 0; index < nodeCount; index++) { 
                WebtNodeInfo info = new WebtNodeInfo(dis);
                // Each map value is the entry's position in the reply: for example, the third node
                // gets index 2. tpgetsvglist compares this index with the upper 16 bits of service
                // group numbers.
                nodeTable.put(info.getLnid(), new Integer(index));
                logger.log(MessageUtil.getText(connectionID, 1056, String.valueOf(index), info.getLnid()));
            } 
            /* read rq names */
            for(int index = 0; index < rqCount; index++) { 
                byte[] rqname = new byte[16];
                dis.readFully(rqname);
                String nameStr = StringUtil.parseString(rqname);
                // The position becomes the queue number that tpenq, tpdeq, tpqstat and tpqsvcstat
                // send in svciCd.
                rqNameTable.put(nameStr, new Integer(index));
                logger.log(MessageUtil.getText(connectionID, 1009, String.valueOf(index), nameStr));
            } 
            // The transceiver's queue table is sized from the number of distinct names in the map.
            transceiver.initRQTable(rqNameTable.size());
            /* read topend product names */
            for(int i=0; i<prodCount; i++) { 
                byte[] tename = new byte[32];
                dis.readFully(tename);
                String nameStr = StringUtil.parseString(tename); 
                topendProductNameTable.put(nameStr, new Integer(i));
                logger.log(MessageUtil.getText(connectionID, 1010, String.valueOf(i), nameStr));
            } 
            /* optional compress threshold */
            if (dis.available() >= 4) {
                int threshold = dis.readInt();
                logger.log(MessageUtil.getText(connectionID, 1011, String.valueOf(threshold)));
                transceiver.setCompressThreshold(threshold);
            }
        } catch (IOException e) {
            nodeTable.clear();
            rqNameTable.clear();
            topendProductNameTable.clear();
            throw new WebtServiceException(9, MessageUtil.getText(connectionID, 1012), e);
        } 
    } 

    /**
     * get topend product id for product name
     */
    public Integer getTEProductId(String prodname) {
    	// Returns null for a product name that was not listed in the last start reply.
    	return (Integer)topendProductNameTable.get(prodname);
    }

    /**
     * clean up the transceiver
     */
    public void cleanup() {
        // Does nothing until the first socket connect has created a transceiver.
        if (transceiver == null) return;
        transceiver.cleanup();
    }

    /**
     * check if client is closed
     */
    public synchronized boolean isClosed() {
        return socket.isClosed();
    }

    /**
     * check if the client is destroyed
     */
    public synchronized boolean isDestroyed() {
        return destroyed;
    }

    /**
     * close client
     */
    public synchronized void destroy() {
        // A second call returns at once, so tpend and the close run only once.
        if (destroyed) return;
        // After ping has recorded error 13, tpend is skipped and the socket is just closed.
        // Otherwise tpend is sent, guarded by checkLive when CHECK_FIRST_CONNECTION is set.
        if (pingFailReason != 13) { 
            if (WebtProperties.CHECK_FIRST_CONNECTION) { 
                if (checkLive()) {
                    tpend();
                }
            } else {
                tpend();
            }
        }
        // Runs even when tpend fails, because tpend only logs its errors.
        closeForced();
        destroyed = true;
    }

    /**
     * close socket forcibly
     */
    private synchronized void closeForced() {
        // Repeated calls close the socket and log only once, but every call cleans the transceiver
        // and clears the current address.
        if (!socket.isClosed()) {
            socket.closeForced();
            logger.log(MessageUtil.getText(connectionID, 1014));
        }
        cleanup();
        current = null;
    }

    /**
     * end dialog with tmax server
     */
    public void tpend() {
        // XA connections never send an end message. tpstarted is cleared before the send, so a
        // failed or skipped send still leaves the session marked as ended.
        if (supportXA || !tpstarted) return;
        tpstarted = false;
        try {
            // With CHECK_FIRST_CONNECTION set, nothing is written to a socket that fails
            // checkLive.
            if (WebtProperties.CHECK_FIRST_CONNECTION) { 
                if (!checkLive()) {
                    return;
                }
            }
            WebtControlBuffer endBuffer = new WebtControlBuffer(Webt.TM_TPEND);
            transceiver.transceive(endBuffer, getDefaultTimeout() * 1000);
        } catch (WebtException e) {
            // Failures are only logged at debug level, so callers such as destroy go on to close
            // the socket.
            logger.debug(MessageUtil.getText(connectionID, 1015));
        }
    }

    /* methods for event */
    public void setEventMask(int eventMask) throws WebtServiceException {
        // Applies to the current transceiver instance.
        transceiver.setEventMask(eventMask);
    }

    public void setEventHandler(WebtEventHandler handler, int qlen) 
        throws WebtIOException, WebtServiceException { 
        // Connects first so that the handler is set on a live transceiver.
        checkConnection();
        transceiver.setEventHandler(handler);
    }

    public WebtBuffer tpcall(String nodename, WebtBuffer tx, String serviceName, WebtAttribute attribute, long timeout) 
    	throws WebtIOException, WebtServiceException, WebtTXException {
		// Routes the call to one node: only service groups whose node index matches nodename are
		// kept, and the first of them is called. If none are left, error 4 is raised.
		int[] svgnolist = tpgetsvglist(nodename, serviceName, attribute, timeout); 
		if (svgnolist == null || svgnolist.length == 0) { 
            throw new WebtServiceException(4, MessageUtil.getText(connectionID, 4001, serviceName));
		}
		return tpcall(svgnolist[0], tx, serviceName, attribute, timeout); 
	}

    /**
     * send data to tmax server synchronously
     */
    public WebtBuffer tpcall(int svgno, WebtBuffer tx, String serviceName, WebtAttribute attribute, long timeout) 
        throws WebtIOException, WebtServiceException, WebtTXException { 

        // Pings do not count as activity, so they do not reset lastAccessTime.
        if (!serviceName.equals(PING_SERVICE)) { 
            this.lastAccessTime = System.currentTimeMillis();
        }
        // May reconnect and rerun tpstart before the header is built.
        checkConnection();
    
        WebtHeader txHeader = tx.getHeader();
        // XA-transacted calls carry TM_TX_ON in the flags written below.
        attribute.add((isXATransacted() ? WebtAttribute.TM_TX_ON : 0));
        txHeader.setSequenceNumber(sequencer.increment());
        txHeader.setMessageType(Webt.TM_TPCALL);
        txHeader.setSvciFlags(attribute.value());
        txHeader.setSvciName(serviceName);
        // The service group number is sent only when TP_CALL_SVG is set; otherwise etc is 0.
        txHeader.setEtc(attribute.isSet(WebtAttribute.TP_CALL_SVG) ? svgno : 0);
        // The GID is written into the request here and read back from the reply after the
        // synchronous exchange.
        txHeader.writeGID(getGID());

        WebtBuffer rxBuffer = transceiver.transceive(tx, timeout);
        WebtHeader rxHeader = rxBuffer.getHeader();
        rxHeader.readGID();

        // A non-zero svciFlags in the reply is an error code. 11 raises WebtServiceFailException,
        // and any other value raises WebtServiceException with that code. A reply with no error
        // but the wrong type raises error 12.
        int tperr = rxHeader.getSvciFlags();
        if (tperr != 0) { 
            if (tperr == 11) { 
                throw new WebtServiceFailException(MessageUtil.getText(connectionID, 1016), rxBuffer);
            } else {
                throw new WebtServiceException(tperr, MessageUtil.getText(connectionID, 1016), rxBuffer);
            }
        }

        if (rxHeader.getMessageType() != Webt.TM_TPRETURN_CALL) {
            throw new WebtServiceException(12, MessageUtil.getText(connectionID, 1016), rxBuffer);
        }
        return rxBuffer;
    }

    public int tpacall(String nodename, WebtBuffer tx, String serviceName, WebtAttribute attribute, long timeout)
        throws WebtIOException, WebtServiceException, WebtTXException { 
        // Same node filtering as the node-name tpcall. No handler is attached, so the reply is
        // collected with tpgetrply.
        int[] svgnolist = tpgetsvglist(nodename, serviceName, attribute, timeout);
        if (svgnolist == null || svgnolist.length == 0) {
            throw new WebtServiceException(4, MessageUtil.getText(connectionID, 4001, serviceName));
        }
        return tpacall(svgnolist[0], tx, serviceName, attribute, timeout, null);
    } 


    /**
     * send data to tmax server asynchronously
     */
    public int tpacall(int svgno, WebtBuffer tx, String serviceName, WebtAttribute attribute, long timeout, WebtMessageHandler handler) 
        throws WebtIOException, WebtServiceException, WebtTXException { 

        // The header is filled as in tpcall but with TM_TPACALL, and the send does not wait for
        // the reply.
        this.lastAccessTime = System.currentTimeMillis();
        checkConnection();
    
        WebtHeader txHeader = tx.getHeader();
        attribute.add((isXATransacted() ? WebtAttribute.TM_TX_ON : 0));
        txHeader.setSequenceNumber(sequencer.increment());
        txHeader.setMessageType(Webt.TM_TPACALL);
        txHeader.setSvciFlags(attribute.value());
        txHeader.setSvciName(serviceName);
        txHeader.setEtc(attribute.isSet(WebtAttribute.TP_CALL_SVG) ? svgno : 0);
        txHeader.writeGID(getGID());

        // A non-null handler is wrapped so that its callbacks go through ExecutableMessageHandler;
        // a null handler stays null.
        handler = (handler == null ? handler : new ExecutableMessageHandler(handler));
        WebtRequest request = transceiver.sendAcall(tx, attribute, timeout, handler); 
        // Returns the call descriptor, or -1 when the transceiver returns no request.
        return (request == null ? -1 : request.cd());
    } 

    /**
     * cancel asynchronous request
     */
    public void tpcancel(int cd) { 
        // Delegates to the transceiver using the descriptor returned by tpacall.
        transceiver.cancelAcall(cd);
    } 

    public WebtBuffer tpgetrply(int cd, WebtAttribute attribute, long timeout) throws WebtIOException, 
        WebtServiceException, WebtTXException, WebtServiceFailException {

        // Unlike tpcall, this makes no connection check. The reply is taken from the current
        // transceiver by descriptor, and the same error mapping applies, expecting
        // TM_TPRETURN_ACALL.
        this.lastAccessTime = System.currentTimeMillis();
        WebtBuffer rxBuffer = transceiver.receiveAcall(cd, attribute, timeout);
        WebtHeader rxHeader = rxBuffer.getHeader();
        rxHeader.readGID();

        int tperr = rxHeader.getSvciFlags();
        if (tperr != 0) { 
            if (tperr == 11) { 
                throw new WebtServiceFailException(MessageUtil.getText(connectionID, 1017), rxBuffer);
            } else {
                throw new WebtServiceException(tperr, MessageUtil.getText(connectionID, 1017), rxBuffer);
            }
        }
        if (rxHeader.getMessageType() != Webt.TM_TPRETURN_ACALL) {
            throw new WebtServiceException(12, MessageUtil.getText(connectionID, 1017), rxBuffer);
        }
        return rxBuffer;
    }

    public void teSend(WebtBuffer txBuffer, WebtAttribute attribute) 
        throws WebtIOException, WebtServiceException, WebtTXException {

        // For XA connections checkXAService only logs at debug level; it does not stop the call.
        checkXAService("teSend");
        this.lastAccessTime = System.currentTimeMillis();
        checkConnection();

        WebtHeader txHeader = txBuffer.getHeader();
        txHeader.setSvciFlags(attribute.value());
        // Only the flags and the sequence number are set here. Message type and service name go
        // out as the caller left them in the header.
        txHeader.setSequenceNumber(sequencer.increment());
        transceiver.transmit(txBuffer);
    }

    public WebtBuffer teReceive(TEDialogue dial, WebtAttribute attribute) 
        throws WebtIOException, WebtServiceException {

        checkXAService("teReceive");
        this.lastAccessTime = System.currentTimeMillis();

        // Waits sysTPtimeout seconds, the value bound during tpstart, rather than a timeout from
        // the caller.
        WebtBuffer rxBuffer = transceiver.teReceive(dial, sysTPtimeout * 1000);

        WebtHeader rxHeader = rxBuffer.getHeader();
        if (rxHeader.getMessageType() != Webt.TM_SERVER_SEND) {
            throw new WebtServiceException(12, MessageUtil.getText(connectionID, 1018), rxBuffer);
        }
        // Recorded for isTopendConversation after each received message.
        topendConversation = ((rxHeader.getSvciFlags() & Webt.TOPEND_CONV)==Webt.TOPEND_CONV);
        return rxBuffer;
    } 

    public boolean isTopendConversation() {
        return topendConversation;
    }

    public WebtBuffer txcall(WebtBuffer txBuffer, long timeout) 
        throws WebtIOException, WebtServiceException { 

        // Raw exchange with no connection check and no reply checks; only the sequence number is
        // stamped.
        this.lastAccessTime = System.currentTimeMillis();
        WebtHeader txHeader = txBuffer.getHeader();
        txHeader.setSequenceNumber(sequencer.increment());
        return transceiver.transceive(txBuffer, timeout);
    }

    public WebtBuffer xacall(WebtBuffer txBuffer, long timeout) 
        throws WebtIOException, WebtServiceException { 

        // On a destroyed or disconnected connection, the request goes through a replacement from
        // xaProtocolFailed. The replacement is released with connectionClosed(null) whether or not
        // the call succeeds.
        if (destroyed || !socket.isConnected()) { 
            WebtManagedConnection replace = xaProtocolFailed();
            try {
                return replace.txcall(txBuffer, timeout);
            } finally { 
                replace.connectionClosed(null);
            }
        } else {
            return txcall(txBuffer, timeout);
        }
    }

    public void tpsubscribe(String eventName, WebtAttribute attribute, long timeout) 
        throws WebtIOException, WebtServiceException { 

        this.lastAccessTime = System.currentTimeMillis();
        checkConnection();

        // The subscription is sent without waiting for a reply. A repeated name overwrites its
        // entry with a new counter value.
        WebtBuffer txBuffer = new WebtControlBuffer(Webt.TM_TPSUBSCRIBE); 
        WebtHeader txHeader = txBuffer.getHeader();
        txHeader.setSequenceNumber(sequencer.increment());
        txHeader.setMessageType(Webt.TM_TPSUBSCRIBE);
        txHeader.setSvciFlags(attribute.value());
        txHeader.setSvciName(eventName);
        txHeader.setSvciLen(0);

        transceiver.transmit(txBuffer);
        // The name is recorded only after transmit succeeds, and tpstart subscribes to it again
        // after a reconnect.
        eventNameTable.put(eventName, new Integer(counter.increment()));
    } 

    public void tpunsubscribe(String eventName, WebtAttribute attribute, long timeout)
        throws WebtIOException, WebtServiceException {
        this.lastAccessTime = System.currentTimeMillis();
        // Unknown names fail with error 4 before any connection check or network traffic.
        Integer index = (Integer)eventNameTable.get(eventName);
        if (index == null) { 
            logger.log(MessageUtil.getText(connectionID, 1019, eventName));
            throw new WebtServiceException(4, MessageUtil.getText(connectionID, 1019, eventName));
        }
        checkConnection();
        WebtBuffer txBuffer = new WebtControlBuffer(Webt.TM_TPUNSUBSCRIBE);
        WebtHeader txHeader = txBuffer.getHeader();
        txHeader.setSequenceNumber(sequencer.increment());
        txHeader.setMessageType(Webt.TM_TPUNSUBSCRIBE);
        txHeader.setSvciFlags(attribute.value());
        txHeader.setSvciName(eventName);
        txHeader.setSvciLen(0);
        transceiver.transmit(txBuffer);
        // Removed only after transmit, so a failed send keeps the name for re-subscription.
        eventNameTable.remove(eventName);
    }

    /**
     * manages conversational dialog with server
     */
    public DialogueQueue tpconnect(WebtBuffer sndbuf, String svcname, WebtAttribute attribute, long timeout) 
        throws WebtIOException, WebtServiceException, WebtTXException {

        // sndbuf may be null, in which case an empty control buffer opens the dialogue.
        // Conversation messages carry sequence number 0.
        checkXAService("tpconnect");
        this.lastAccessTime = System.currentTimeMillis();
        checkConnection();
        WebtBuffer txBuffer = (sndbuf != null ? sndbuf : 
            new WebtControlBuffer(Webt.TM_TPCONNECT));
        WebtHeader txHeader = txBuffer.getHeader();
        txHeader.setSequenceNumber(0);
        txHeader.setMessageType(Webt.TM_TPCONNECT);
        txHeader.setSvciFlags(attribute.value());
        txHeader.setSvciName(svcname);

        WebtBuffer rxBuffer = transceiver.transceive(txBuffer, timeout);
        WebtHeader rxHeader = rxBuffer.getHeader();

        // Uses the same error mapping as tpcall. On success, the server's conversation descriptor
        // is registered together with whether TPSENDONLY was set, and the resulting queue is
        // returned.
        int tperr = rxHeader.getSvciFlags();
        if (tperr != 0) { 
            if (tperr == 11) { 
                throw new WebtServiceFailException(MessageUtil.getText(connectionID, 1020), rxBuffer);
            } else {
                throw new WebtServiceException(tperr, MessageUtil.getText(connectionID, 1020), rxBuffer);
            } 
        } else if (rxHeader.getMessageType() != Webt.TM_TPCONNECT_REPLY) {
            throw new WebtServiceException(12, MessageUtil.getText(connectionID, 1020), rxBuffer);
        } else {
            return transceiver.registerDialogue(rxHeader.getSvciCd(), attribute.isSet(Dialogue.TPSENDONLY));
        }
    }

    public void tpsend(DialogueQueue queue, WebtBuffer tx, WebtAttribute attribute, long timeout)
        throws WebtIOException, WebtServiceException, WebtDialogueException { 
        checkXAService("tpsend");
        this.lastAccessTime = System.currentTimeMillis();  
        // These checks run before any connection attempt: first the session status, then whether
        // this side may send.
        queue.checkSessionStatus();
        if (!queue.canSend()) { 
            throw new WebtDialogueException(9, MessageUtil.getText(connectionID, 1021));
        }
        // The direction is updated from TPSENDONLY before transmit, so it changes even if the send
        // then fails.
        queue.setDirection((attribute.isSet(Dialogue.TPSENDONLY)));
        checkConnection();
        WebtHeader txHeader = tx.getHeader();
        txHeader.setSequenceNumber(0);
        txHeader.setMessageType(Webt.TM_TPSEND);
        txHeader.setSvciFlags(attribute.value());
        // The handle of the registered dialogue identifies the conversation to the server.
        txHeader.setSvciCd(queue.getHandle());
        transceiver.transmit(tx);
    }

    public WebtBuffer tprecv(DialogueQueue queue, WebtAttribute attribute, long timeout)
        throws WebtIOException, WebtServiceException, WebtDialogueException { 

        checkXAService("tprecv");
        this.lastAccessTime = System.currentTimeMillis();  
        // Receiving is refused with dialogue error 9 when the queue state does not allow it. No
        // connection check is made.
        if (!queue.canReceive()) { 
            throw new WebtDialogueException(9, MessageUtil.getText(connectionID, 1022));
        } 
        return transceiver.tprecv(queue, timeout);
    }

    public void tpdiscon(DialogueQueue queue) throws WebtIOException, WebtServiceException { 
        this.lastAccessTime = System.currentTimeMillis();  
        // Only the local registration is dropped; nothing is transmitted here.
        transceiver.unregisterDialogue(queue.getHandle());
    }

    public int tpenq(String qname, String svcname, WebtBuffer tx, WebtAttribute attribute, long timeout) 
        throws WebtIOException, WebtServiceException { 

        checkXAService("tpenq");
        this.lastAccessTime = System.currentTimeMillis();  
        // Unknown queue names fail with error 6 before connecting. The position taken from the
        // start reply is sent in svciCd.
        Integer index = getQueueIndex(qname);
        checkConnection();
        WebtHeader txHeader = tx.getHeader();
        txHeader.setMessageType(Webt.TM_TPENQ);
        if (svcname != null) { 
            txHeader.setSvciName(svcname);
        }
        txHeader.setSvciCd(index.intValue());
        txHeader.setSequenceNumber(sequencer.increment());
        txHeader.setSvciFlags(attribute.value());

        txHeader.setReturnCode(0);
        txHeader.setEtc(0);
        WebtBuffer rxBuffer = transceiver.transceive(tx, timeout);
        WebtHeader rxHeader = rxBuffer.getHeader(); 
        // The server's return code is the result. On a wrong reply type, it becomes the
        // exception's error code instead.
        int rcode = rxHeader.getReturnCode();
        if (rxHeader.getMessageType() != Webt.TM_TPENQ_REPLY) {
            throw new WebtServiceException(rcode, MessageUtil.getText(connectionID, 1023), rxBuffer);
        }
        // Counts the enqueue as awaiting a local reply unless isSet reports the TPRQS | TPNOREPLY
        // mask.
        if (!attribute.isSet(WebtAttribute.TPRQS | WebtAttribute.TPNOREPLY)) {
            tpenqRequestCount++;
        }
        return rcode;
    }

    public WebtBuffer tpdeq(String qname, String svcname, WebtAttribute attribute, long timeout) 
        throws WebtIOException, WebtServiceException {

        checkXAService("tpdeq");
        this.lastAccessTime = System.currentTimeMillis();  
        WebtBuffer rxBuffer;
        // With TPRQS set, the dequeue is a request to the server for the named queue. Otherwise it
        // waits on a local reply queue fed by earlier tpenq calls, and a null qname passes a null
        // index to getRQQueue.
        if (attribute.isSet(WebtAttribute.TPRQS)) { 
            if (qname == null) { 
                logger.log(MessageUtil.getText(connectionID, 1024));
                throw new WebtServiceException(4, MessageUtil.getText(connectionID, 1024));
            }
            Integer index = getQueueIndex(qname);
            WebtBuffer txBuffer = new WebtControlBuffer(Webt.TM_TPDEQ);
            WebtHeader txHeader = txBuffer.getHeader();
            if (svcname != null) { 
                txHeader.setSvciName(svcname);
            }
            txHeader.setSequenceNumber(sequencer.increment());
            txHeader.setSvciFlags(attribute.value());
            txHeader.setSvciCd(index.intValue());
            rxBuffer = transceiver.transceive(txBuffer, timeout);
        } else { 
            Integer index = (qname != null ? getQueueIndex(qname) : null);
            RQQueue queue = transceiver.getRQQueue(index);
            if (queue == null) { 
                logger.log(MessageUtil.getText(connectionID, 1024));
                throw new WebtServiceException(6, MessageUtil.getText(connectionID, 1024));
            }
            // Refuses with error 4 when no tpenq reply is pending. For example, after two counted
            // tpenq calls, only two local dequeues pass this check.
            if (tpenqRequestCount <= 0) { 
                logger.log(MessageUtil.getText(connectionID, 1025, qname));
                throw new WebtServiceException(4, MessageUtil.getText(connectionID, 1025, qname));
            } 
            rxBuffer = transceiver.tpdeq(queue, timeout);
            tpenqRequestCount = tpenqRequestCount - 1;
        }

        WebtHeader rxHeader = rxBuffer.getHeader();
        int rcode = rxHeader.getReturnCode();
        // The expected reply type depends on the path: TM_TPDEQ_REPLY for TPRQS and TM_TPRQS_REPLY
        // for the local queue.
        if (rxHeader.getMessageType() != (attribute.isSet(WebtAttribute.TPRQS) ? Webt.TM_TPDEQ_REPLY : Webt.TM_TPRQS_REPLY)) {
            throw new WebtServiceException(rcode, MessageUtil.getText(connectionID, 1026), rxBuffer);
        }
        return rxBuffer;
    }

    public int tpqstat(String qname, String qtype, long timeout)
        throws WebtIOException, WebtServiceException {
        checkXAService("tpqstat");
        this.lastAccessTime = System.currentTimeMillis();  
        // qtype travels in the service name field and the queue number in svciCd. The reply's
        // return code is the value returned.
        Integer rqno = getQueueIndex(qname);
        checkConnection();
        WebtBuffer txBuffer = new WebtControlBuffer(Webt.TM_TPQSTAT);
        WebtHeader txHeader = txBuffer.getHeader();
        txHeader.setSvciName(qtype);
        txHeader.setSvciCd(rqno.intValue());
        txHeader.setSequenceNumber(sequencer.increment());
        WebtBuffer rxBuffer = transceiver.transceive(txBuffer, timeout);
        WebtHeader rxHeader = rxBuffer.getHeader();
		int rcode = rxHeader.getReturnCode();
        if (rxHeader.getMessageType() != Webt.TM_TPQSTAT_REPLY) {
            throw new WebtServiceException(rcode, MessageUtil.getText(connectionID, 1027), rxBuffer);
        } else {
            return rcode;
        }
    }

    public int tpqsvcstat(String qname, String svcname, String qtype, int ind, long timeout)
        throws WebtIOException, WebtServiceException {
        checkXAService("tpqsvcstat");
        this.lastAccessTime = System.currentTimeMillis();  
        // Uses the same message type as tpqstat but puts svcname in the service name field.
        Integer rqno = getQueueIndex(qname);
        checkConnection();
        WebtBuffer txBuffer = new WebtControlBuffer(Webt.TM_TPQSTAT);
        WebtHeader txHeader = txBuffer.getHeader();
        txHeader.setSvciName(svcname);
        txHeader.setSvciCd(rqno.intValue());
        txHeader.setSequenceNumber(sequencer.increment());
        WebtBuffer rxBuffer = transceiver.transceive(txBuffer, timeout);
        WebtHeader rxHeader = rxBuffer.getHeader();
		int rcode = rxHeader.getReturnCode();
        // The reply body must hold at least 16 bytes, which is four big-endian ints, and ind picks
        // one of them. For example, ind 2 reads bytes 8 to 11.
        if (rxHeader.getMessageType() != Webt.TM_TPQSTAT_REPLY
                || rxHeader.getSvciLen() < 16) {
            throw new WebtServiceException(rcode, MessageUtil.getText(connectionID, 1027), rxBuffer);
        } else {
            byte[] data = rxBuffer.getBytes();
            return (readInt(data, 4*ind));
        }
    }

    public int[] tpgetsvglist(String serviceName, WebtAttribute attribute, long timeout) 
    	throws WebtIOException, WebtServiceException {
		// Asks the server for the service group numbers of serviceName; the reply body is a run of
		// big-endian ints.
		checkConnection();
        // Built with the default magic number.
        WebtHeader header = new WebtHeader(WebtHeader.DEFAULT_MAGIC_NUMBER);
        WebtBuffer buffer = new WebtControlBuffer(header); 
        header.setSequenceNumber(sequencer.increment());
        header.setMessageType(Webt.TM_TPGETSVG);
        header.setSvciFlags(attribute.value());
        header.setSvciName(serviceName);
        WebtBuffer rxBuffer = transceiver.transceive(buffer, timeout);
        WebtHeader rxHeader = rxBuffer.getHeader();
        if(rxHeader.getMessageType() != Webt.TM_TPGETSVG_REPLY) {
            throw new WebtServiceException(12, MessageUtil.getText(connectionID, 1016), rxBuffer);
        }
        byte[] data = rxBuffer.getBytes();
        // An empty body yields an empty array, and trailing bytes short of four are ignored. For
        // example, a 10-byte body gives two entries, read from offsets 0 and 4.
        if (data == null || data.length == 0) return new int[0];
        int[] result = new int[data.length/4];
        int index = 0;
        for(int offset = 0; (data.length - offset >= 4); offset += 4) {
            result[index++] = readInt(data, offset);
        }
        return result;
    }

    public int[] tpgetsvglist(String nodeName, String serviceName, WebtAttribute attribute, long timeout) 
    	throws WebtIOException, WebtServiceException {
    	// Fetches all groups for the service, then keeps only those on the named node.
    	int[] svglist = tpgetsvglist(serviceName, attribute, timeout);
		return tpgetsvglist(nodeName, svglist);
  	}

	public void startReader() {
		// Starts the reader of the current transceiver; stopReader stops it.
		transceiver.start();
	}

	public void stopReader() {
		transceiver.stop();
	}

    /**
     * keep only the service groups whose upper 16 bits match the node index
     */
    public int[] tpgetsvglist(String nodeName, int[] svglist) {
		// Unknown node ids raise error 6. A group matches when its upper 16 bits, taken with an
		// arithmetic shift, equal the node index: 0x00020005 >> 16 is 2 and matches the node at
		// position 2. Input order is kept.
		Integer index = getNodeIndex(nodeName);
		List svgnov = new ArrayList();
		for(int i=0; i<svglist.length; i++) { 
			if (svglist[i] >> 16 == index.intValue()) { 
				svgnov.add(new Integer(svglist[i])); 
			} 
		} 
		int[] result = new int[svgnov.size()];
		for(int i=0; i<svgnov.size(); i++) { 
			result[i] = ((Integer)svgnov.get(i)).intValue();
		} 
		return result; 
	} 

    /**
     * get rq index for queue name
     */
    private Integer getQueueIndex(String qname) throws WebtServiceException {
        // Raises error 6 when qname is not in the last start reply, listing the known queue names
        // in the message.
        Integer rqno = (Integer)rqNameTable.get(qname);
        if (rqno == null) {
            logger.log(MessageUtil.getText(connectionID, 1024, qname, rqNameTable.keySet()));
            throw new WebtServiceException(6, MessageUtil.getText(connectionID, 1024, qname, rqNameTable.keySet()));
        }
        return rqno;
    }

    /**
     * get node id index for node id
     */
    private Integer getNodeIndex(String lnid) throws WebtServiceException {
        // Raises error 6 when the node id is not in the last start reply, listing the known ids in
        // the message.
        Integer index = (Integer)nodeTable.get(lnid);
        if (index == null) {
            logger.log(MessageUtil.getText(connectionID, 1057, lnid, nodeTable.keySet()));
            throw new WebtServiceException(6, MessageUtil.getText(connectionID, 1057, lnid, nodeTable.keySet()));
        }
        return index;
    }

    private int readInt(byte[] b, int off) {
        // Reads four bytes at off as a big-endian int: for example, 00 00 01 02 gives 258. The
        // caller must keep off+3 inside the array.
        int ch1 = b[off] & 0xff;
        int ch2 = b[off+1] & 0xff;
        int ch3 = b[off+2] & 0xff;
        int ch4 = b[off+3] & 0xff;
        return ((ch1<<24) + (ch2<<16) + (ch3<<8) + (ch4<<0));
    }

    /** 
     * connect if not connected or not started
     */
    private void checkConnection() throws WebtIOException, WebtServiceException {
        // Lazy reconnect: a disconnected socket or an ended session leads to a full connect, which
        // also re-subscribes events.
        if (socket.isConnected() && tpstarted) return;
        connect();
    }

    private void checkXAService(String type) throws WebtServiceException {
        // Logs only; XA connections still go ahead with the call.
        if (supportXA) {
            logger.debug(MessageUtil.getText(connectionID, 1029, type));
        }
    }

    public boolean checkAvailable() { 
        // Uses the superclass's check setting to decide whether to ping.
        return checkAvailable(check);
    } 

    /**
     * check if client is available
     */
    public boolean checkAvailable(boolean ping) { 
        // A closed socket reports unavailable without any network traffic. Otherwise the result
        // depends on ping when one is requested.
        if (socket.isClosed()) {
            return false;
        }
        if (ping) {
            if (!ping()) {
                return false;
            }
        }
        return true;
    }

    /**
     * send simple message to tmax server to confirm
     * if client is available
     */
    private boolean ping() {
        // The default check timeout is held in seconds.
        return ping(getDefaultCheckTimeout() * 1000);
    }

    private boolean ping(long timeout) { 
        if (logger.isLoggable(WebtLogger.LEVEL_DEBUG)) {
            logger.log(MessageUtil.getText(connectionID, 1050));
        }
        // An empty character array is sent to PING_SERVICE with TPNOTRAN and svgno -1.
        WebtBuffer txBuffer = new WebtCarrayBuffer(0, null);
        try {
            tpcall(-1, txBuffer, PING_SERVICE, new WebtAttribute(WebtAttribute.TPNOTRAN), timeout);
        } catch (WebtServiceException se) {
            // Error 13 is remembered so that destroy skips tpend. Errors 13 and 12 close the
            // socket and count as a failure, while any other service error means the server
            // answered, so the method returns true.
            if (se.getTPError() == 13) {
                pingFailReason = 13;
            }
            if (se.getTPError() == 13 || se.getTPError() == 12) {
                closeForced();
                return false;
            }
        } catch (Throwable t) {
            logger.log(MessageUtil.getText(connectionID, 1051), t);
            closeForced();
            return false;
        }
        if (logger.isLoggable(WebtLogger.LEVEL_DEBUG)) {
            logger.log(MessageUtil.getText(connectionID, 1052));
        }
        return true; 
    } 

    /**
     * Wraps a user message handler for asynchronous replies. With EVENT_NO_THREAD set, each
     * callback runs on the calling thread; otherwise it is handed to execute as a Runnable. A
     * WebtException from handleMessage is routed to handleError, and any other throwable goes to
     * handleFailure.
     */
    private class ExecutableMessageHandler implements WebtMessageHandler {
        private WebtMessageHandler handler;

        public ExecutableMessageHandler(WebtMessageHandler handler) {
            this.handler = handler;
        } 

        public void handleMessage(final int call, final WebtBuffer buffer) {
            if (WebtProperties.EVENT_NO_THREAD) { 
                try {
                    handler.handleMessage(call, buffer);
                } catch (WebtException e) {
                    handler.handleError(call, e);
                } catch (Throwable t) {
                    handler.handleFailure(call, t);
                }
            } else { 
                execute(new Runnable() { 
                    public void run() {
                        try {
                            handler.handleMessage(call, buffer);
                        } catch (WebtException e) {
                            handler.handleError(call, e);
                        } catch (Throwable t) {
                            handler.handleFailure(call, t);
                        }
                    } 
                });
            }
        }

        /**
         * A throwable from the user's handleError is passed on to handleFailure.
         */
        public void handleError(final int call, final WebtException e) {
            if (WebtProperties.EVENT_NO_THREAD) { 
                try {
                    handler.handleError(call, e);
                } catch (Throwable t) {
                    handler.handleFailure(call, t);
                }
            } else { 
                execute(new Runnable() { 
                    public void run() {
                        try {
                            handler.handleError(call, e);
                        } catch (Throwable t) {
                            handler.handleFailure(call, t);
                        }
                    } 
                });
            }
        }

        /**
         * Last stage of the chain: a throwable here is only logged, never passed on.
         */
        public void handleFailure(final int call, final Throwable t) {
            if (WebtProperties.EVENT_NO_THREAD) { 
                try {
                    handler.handleFailure(call, t);
                } catch (Throwable t2) {
                    logger.log(new StringBuffer("unexpected failure from message handler ").append(handler.getClass()).toString(), t2);
                }
            } else {
                execute(new Runnable() { 
                    public void run() {
                        try {
                            handler.handleFailure(call, t);
                        } catch (Throwable t1) {
                            logger.log(new StringBuffer("unexpected failure from message handler ").append(handler.getClass()).toString(), t1);
                        }
                    } 
                });
            }
        }
    }

    /**
     * Wraps the user's event handler for the transceiver, using the same inline-or-executor
     * choice. Until setEventHandler is called, events go to a NullEventHandler. A WebtException
     * from handleEvent goes to handleError, and other throwables are logged.
     */
    private class ExecutableEventHandler implements tmax.webt.io.ExecutableEventHandler {
        private WebtEventHandler handler = new NullEventHandler(); 

        public void setEventHandler(WebtEventHandler handler) {
            this.handler = handler;
        }

        /**
         * Lets the transceiver run work on the connection's executor.
         */
        public void execute(Runnable runnable) {
            WebtInnerConnection.this.execute(runnable);
        } 

        public void handleEvent(final int type, final WebtBuffer buf, final int len, final int flags) {
            if (WebtProperties.EVENT_NO_THREAD) { 
                try {
                    handler.handleEvent(type, buf, len, flags);
                } catch (WebtException e) {
                    handler.handleError(e);
                } catch (Throwable t) {
                    logger.log(new StringBuffer("unexpected failure from message handler ").append(handler.getClass()).toString(), t);
                }
            } else { 
                execute(new Runnable() { 
                    public void run() {
                        try {
                            handler.handleEvent(type, buf, len, flags);
                        } catch (WebtException e) {
                            handler.handleError(e);
                        } catch (Throwable t) {
                            logger.log(new StringBuffer("unexpected failure from message handler ").append(handler.getClass()).toString(), t);
                        }
                    } 
                });
            }
        }

        /**
         * A throwable from the user's handleError is only logged.
         */
        public void handleError(final WebtException e) {
            if (WebtProperties.EVENT_NO_THREAD) { 
                try {
                    handler.handleError(e);
                } catch (Throwable t) {
                    logger.log(new StringBuffer("unexpected failure from message handler ").append(handler.getClass()).toString(), t);
                }
            } else { 
                execute(new Runnable() { 
                    public void run() {
                        try {
                            handler.handleError(e);
                        } catch (Throwable t) {
                            logger.log(new StringBuffer("unexpected failure from message handler ").append(handler.getClass()).toString(), t);
                        }
                    } 
                });
            }
        }
    }

    public void setHeaderType(String headerType) {
        // Converts the header type name to its index and stores it through setMagicType.
        setMagicType(WebtHeader.getHeaderTypeIndex(headerType));    
    }

    public void setWillRemove(boolean willRemove) {
        this.willRemove = willRemove;
    }    

    public boolean getWillRemove() {
        return this.willRemove;
    }    

    public boolean checkLive() {
        // Delegates to the socket's own liveness check; destroy and tpend use it when
        // CHECK_FIRST_CONNECTION is set.
        return socket.checkLive();
    }

    public int getPingFailReason() {
        return pingFailReason;
    }

    public void clearReadBuffer() {
        socket.clearInputStream();
    }

    public void connectToBackup() {
        // Without a backup address this is a plain connect. Otherwise only the backup is tried,
        // with the full timeout converted to milliseconds; then mainConnected is cleared and
        // tpstart runs. A backup failure is logged and rethrown.
        if (socket.isConnected()) return;
        boolean checkBackup = (backup.getHostAddress() != null);
        if (!checkBackup) { 
            this.connect();
        } else { 
            try {
                connectSocket(backup, connectTimeout * 1000);
                mainConnected = false;
                tpstart();
            } catch (WebtIOException e) {
                logger.log(MessageUtil.getText(connectionID, 1000, backup.toString()));
                throw e;
            }
        }
    }

    public void setPingFailReason(int reason) { 
        // Overrides the value destroy checks; setting 13 makes destroy skip tpend.
        pingFailReason = reason;
    }
}
