package tmax.webt.io.queue;

import java.util.Iterator;
import java.util.LinkedList;

import jeus.util.logging.Journal;

import tmax.webt.Dialogue;
import tmax.webt.WebtBuffer;
import tmax.webt.WebtDialogueException;
import tmax.webt.WebtServiceException;
import tmax.webt.io.Webt;
import tmax.webt.io.WebtHeader;
import tmax.webt.io.WebtLogger;
import tmax.webt.util.MessageUtil;
import tmax.webt.util.WebtConnectionID;
import tmax.webt.util.WebtTimer;

/**
 * DoalogueQueue는 한 가상연결에 할당된 conversation에 대한 송,수신 클래스 이다.
 * 구분은 client dialogue descriptor 로 구분한다.
 * 
 */
public final class DialogueQueue implements Dialogue {

    /** client side dialogue descriptor
	*/
    private final int index;

    /**
	* 에러/트레이스 메시지 출력을 위한 Journal
	*/
    private final Journal logger;

    /**
	 * 프로세스 단위의 식별자. 트레이스 메시지를 기록하기 위해 사용한다.
	 */
    private final WebtConnectionID connectionID;

    /** 수신할 메시지에 대한 FIFO queue 
	**/
    private final LinkedList messages;

    /** 수신한 메시지 중 비정상상황을 초래하는 경우의 event구분 값을 저장한다.
	 */
    private int lastEvent;

    /** 송신여부 */
    private boolean sending;

    /** 종료 메시지를 수신한 경우 */
    private boolean closed;

    /**
	 * 이 conversation이 관리하는 dialogue descriptor 값과 가상연결 식별자를 초기화 한다 
	 * @param index dialogue descriptor
	 * @param connectionID 가상연결 식별자
	 * @param sending 송신 가능 여부
	 */
    public DialogueQueue(
        int index,
        WebtConnectionID connectionID,
        boolean sending) {
        this.index = index;
        this.logger = WebtLogger.getLogger(connectionID);
        this.connectionID = connectionID;
        this.messages = new LinkedList();
        this.sending = sending;
    }

    /**
	* Dialogue descriptor값을 리턴
	* @return Dialogue descriptor 값
	*/
    public int getHandle() {
        return this.index;
    }

    /**
	* 세션의 상태를 체크하여 이상상황인 경우 exception을 throw한다.
	* 
	* 현재 conversation에서 이전 통신에서 이상상황 event를 받은 경우 Exception 처리한다.
	* @throws WebtDialogueException
	* @see #validate(WebtBuffer)
	*/
    public synchronized void checkSessionStatus()
        throws WebtDialogueException {

        // Any recorded non-zero event is sticky: every later check() or get() throws it.
        if (lastEvent != 0) {

            throw new WebtDialogueException(
                lastEvent,
                MessageUtil.getText(
                    connectionID,
                    1300,
                    WebtDialogueException.getEventString(lastEvent)));
        }
    }

    /**
	 * conversation에서 송/수신 방향을 설정(true 면 송신, false 면 수신)
	 * @param value 수신 : false, 송신 : true
	 */
    public synchronized void setDirection(boolean value) {
        this.sending = value;
    }

    /**
	 * 송신 가능 여부를 리턴
	 * @return sending이면(true) true, listening이면(false) false
	 */
    public synchronized boolean canSend() {
        return this.sending;
    }

    /**
	 * 수신 가능 여부를 리턴
	 * @return sending이면(true) false, listening 이면(false) true
	 */
    public synchronized boolean canReceive() {
        return !this.sending;
    }

    /**
	 * 이 conversation에서 송수신을 종료했는지를 리턴
	 * @return 종료 메시지를 수신했으면 true
	 */
    public synchronized boolean isClosed() {
        return this.closed;
    }

    public synchronized boolean put(WebtBuffer buf) {

        // Queued before preValidate, so a closing message is still delivered to the reader, which
        // raises or reports its event.
        this.messages.addLast(buf);

        /**
		* debug level로 출력하는 경우 queue의 size를 출력하도록 한다.
		*/
        if (this.logger.isLoggable(WebtLogger.LEVEL_DEBUG)) {
            this.logger.debug(
                MessageUtil.getText(
                connectionID,
                    1301,
                    String.valueOf(this.messages.size())));
        }
        // Wakes a reader blocked in waitMessage().
        notifyAll();

        // True tells DialogueTable to unregister this dialogue.
        return preValidate(buf);
    }

    /**
	* 수신 메시지 큐에서 수신한 메시지를 검사하여 
	* @return 수신한 우선 수신된 메시지부터 처리한다. 없는 경우는 null을 리턴한다.  
	* @throws WebtServiceException
	* @throws WebtDialogueException
	*/
    public synchronized WebtBuffer check()
        throws WebtServiceException, WebtDialogueException {

        // 이전에 이상상황 event를 받았으면 먼저 예외를 발생시킨다.
        checkSessionStatus();

        // Non-blocking: null when nothing is queued.
        if (this.messages.isEmpty()) {
            return null;
        }

        WebtBuffer buffer = (WebtBuffer) messages.removeFirst();

        return validate(buffer);
    }

    /**  
	* 수신 메시지 큐에서 수신한 메시지를 검사하여 수신한 우선 수신된 메시지부터 처리한다.
	* @param timeout timeout 값 
	* @return 미리 수신한 메시지가 있다면, queue에 미리 저장된 메시지를 리턴한다.
	*         없는 경우는 스레드 상태를 대기 상태로 지정하고 기다리게 된다.
	*
	* @throws WebtServiceException
	* @throws WebtDialogueException
	*/
    public synchronized WebtBuffer get(long timeout)
        throws WebtServiceException, WebtDialogueException {

        checkSessionStatus();

        WebtBuffer buffer = this.waitMessage(timeout);
        // Null means the timeout ran out with nothing queued.
        if (buffer == null) {
            throw new WebtServiceException(
                13,
                MessageUtil.getText(
                    connectionID,
                    4602,
                    String.valueOf(index)));
        }

        return validate(buffer);
    }

    /**
	* dialouge queue 내의 버퍼를 로그에 남기고 clear한다.
	*/
    public synchronized void clear() {

        // message queue안에 있는 메시지들을 clear한다.
        for (Iterator i = messages.iterator(); i.hasNext();) {

            WebtBuffer buffer = (WebtBuffer) i.next();

            logger.log(
                MessageUtil.getText(
                    connectionID,
                    1311,
                    buffer.toString()));

        }
        messages.clear();
        // Waiters wake, see an empty queue and keep waiting until their timer runs out.
        notifyAll();
    }

    /**
	* 메시지가 수신될 때까지 스레드 상태를 대기 상태로 한다.
	* timeout까지 수신이 안된 경우는 null을 리턴한다.
	* @param timeout
	* @return 수신한 buffer message를 리턴한다.
	* @throws WebtDialogueException
	*/
    private WebtBuffer waitMessage(long timeout) throws WebtDialogueException {

        logger.debug(
            MessageUtil.getText(
                connectionID,
                1302,
                String.valueOf(timeout)));

        // The timer is created per call, so each get() waits up to the full timeout.
        WebtTimer timer = new WebtTimer(timeout);

        while (messages.isEmpty() && timer.remaining() > 0) {
            try {
                wait(timer.remaining());
            } catch (InterruptedException e) {
                // ignore it
            }

            // Rechecked after every wakeup so an event recorded meanwhile ends the wait with an
            // exception.
            checkSessionStatus();
            // Interrupts are ignored; only a message, a recorded event or timer expiry ends the
            // loop.
            timer.elapsed();
        }

        return messages.isEmpty() ? null : (WebtBuffer)messages.removeFirst();
    }

    /**
	* 수신 메시지에 대한 유효성을 검사한다.
	* 유효성검사의 항목은 message에 속한 event와 msgtype 값이다.
	* message header에 따라 적절한 예외 처리를 한다.
	* @param buffer
	* @return 유효한 경우 buffer, 그 외는 exception 처리 한다
	* @see WebtHeader#getMessageType()
	* @see WebtHeader#getSvciFlags()
	*/
    private WebtBuffer validate(WebtBuffer buffer)
        throws WebtServiceException, WebtDialogueException {

        WebtHeader header = buffer.getHeader();
        int msgtype = header.getMessageType();

        switch (msgtype) {

            // With TPRECVONLY set, send control passes to this side.
            case Webt.TM_TPSEND : 
                // 제어권 변경 여부 체크  
                if ((header.getSvciFlags() & TPRECVONLY)
                    != 0) {
                    this.sending = true;
                }
                return buffer;

            // Terminal failures are recorded before throwing, so later calls throw the same event.
            // TM_TPERETURN_CONV takes its event from the header flags; the others use
            // TPEV_DISCONIMM.
            case Webt.TM_TPDISCON :
            case Webt.TM_TPCONNECT_EREPLY :
            case Webt.TM_TPERETURN_CONV : 
                setLastEvent(
                    msgtype == Webt.TM_TPERETURN_CONV
                        ? header.getSvciFlags()
                        : TPEV_DISCONIMM);
                throw new WebtDialogueException(
                    lastEvent,
                    MessageUtil.getText(
                        connectionID,
                        1303,
                        WebtDialogueException.getEventString(lastEvent)));

            // A successful service return is recorded too, so calls after it go through
            // checkSessionStatus with TPEV_SVCSUCC.
            case Webt.TM_TPRETURN_CONV : 
                setLastEvent(TPEV_SVCSUCC);
                return buffer;

            // Any other message type is a protocol error, code 12.
            default :
                throw new WebtServiceException(
                    12,
                    MessageUtil.getText(
                        connectionID,
                        1304,
                        header.toString()));
        }
    }

    /**
	 * 수신한 메시지가 conversation을 종료시키는 메시지인지 검사한다.
	 * 
	 * @param buffer
	 * @return 종료 메시지인 경우 true, 아닌 경우 false 리턴한다.
	 * @throws WebtServiceException
	 * @throws WebtDialogueException
	 */
    private boolean preValidate(WebtBuffer buffer)
        throws WebtServiceException, WebtDialogueException {

        WebtHeader header = buffer.getHeader();
        int msgtype = header.getMessageType();

        // The same four types that validate treats as ending the conversation. closed is set when
        // the message is queued, before the reader sees it.
        switch (msgtype) {
            case Webt.TM_TPDISCON :
            case Webt.TM_TPRETURN_CONV :
            case Webt.TM_TPCONNECT_EREPLY :
            case Webt.TM_TPERETURN_CONV :
                if (logger.isLoggable(WebtLogger.LEVEL_DEBUG)) {
                    logger.debug(
                        MessageUtil.getText(
                            connectionID,
                            1310,
                            header));
                }
                closed = true;
                return true;
            default:
                return false;
        }
    }

    private void setLastEvent(int event) {
        lastEvent = event;
        notifyAll();
    }
}
