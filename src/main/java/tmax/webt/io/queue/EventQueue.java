package tmax.webt.io.queue;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;

import jeus.util.logging.Journal;

import tmax.webt.WebtBuffer;
import tmax.webt.WebtIOException;
import tmax.webt.WebtServiceException;
import tmax.webt.io.WebtLogger;
import tmax.webt.util.MessageUtil;
import tmax.webt.util.WebtConnectionID;

/**
 * Event 저장 메시지 큐 객체
 * 
 * @see DialogueQueue
 * @see AcallQueue
 */
public class EventQueue {

    /**
	 * 클라이언트 응용에서 사용할 수 있는 미 처리 대기 큐 크기
	 */
    private int maxSize;

    /**
	 * Message 큐 List
	 */
    private final LinkedList messages;

    /**
	 * Connection ID
	 */
    private final WebtConnectionID connectionID;

    private final Journal logger;

    private WebtIOException failed;

    private boolean destroyed;

    /**
	 * 생성자
	 */
    public EventQueue(WebtConnectionID connectionID, int size) {
        this.connectionID = connectionID;
        this.logger = WebtLogger.getLogger(connectionID);
        this.messages = new LinkedList();
        this.maxSize = size;
    }

    /**
	* 이벤트 큐에 메시지 삽입
	* 큐가 가득 찬 경우 가장 오래된 메시지를 버린다.
	* 
	* @param buf WebtBuffer 객체
	* 
	* @see WebtBuffer
	*/
    public synchronized void put(WebtBuffer buf) {

        logger.debug(
            MessageUtil.getText(
                connectionID,
                	1400));

        // A full queue drops exactly one oldest message per put. For example, with maxSize 3 and 3
        // queued, the oldest goes, the new one is appended and the size stays 3.
        if (messages.size() >= maxSize) {

            WebtBuffer oldest = (WebtBuffer) messages.removeFirst();

			logger.log(MessageUtil.getText(connectionID, 1401, oldest.getHeader()));

        }

        messages.addLast(buf);

        if (logger.isLoggable(WebtLogger.LEVEL_DEBUG)) {
            logger.debug(
                MessageUtil.getText(
                    connectionID,
                	1402,
                    String.valueOf(messages.size()),
                    String.valueOf(maxSize)));
        }

        notifyAll();
    }

    /**
	 * 여러 메시지를 이벤트 큐에 삽입하고, 최대 크기를 넘는 오래된 메시지는 버린다. 
	 * 
	 * @param bufs 수신 buffer 값들
	 */
    public synchronized void putAll(Collection bufs) {

        messages.addAll(bufs);

        // Trimmed after adding. For example, with maxSize 5, 3 queued and 4 added, size 7 gives
        // two drops. A large batch can lose its own first entries.
        for (int i = messages.size() - maxSize; i > 0; i--) {

            WebtBuffer oldest = (WebtBuffer) messages.removeFirst();
            logger.log(
                MessageUtil.getText(
                    connectionID,
                    1401,
                    oldest.getHeader()));
        }
        notifyAll();
    }

    /**
	 * 이벤트 큐에 저장되어 있는 메시지를 반환 
	 * 
	 * 저장된 메시지가 없을 경우 벤트큐는 블록되고, 메세지받는 경우 대기된 thread 가 regain 된다.
	 * @return WebtBuffer 저장용 하나의 버퍼
	 */
    public synchronized WebtBuffer get() throws WebtIOException {

        logger.debug(
            MessageUtil.getText(
                connectionID,
                    1403));

        // wait until a message sent.
        while (checkQueue()) {
            try {
                wait();
            } catch (InterruptedException e) {
                // Any recorded network exception is thrown here in place of the interrupt error,
                // code 15.
                checkQueue();
                throw new WebtServiceException(
                    15,
                    MessageUtil.getText(
                        connectionID,
                        2509));
            }
        }

        // Null only when the queue was destroyed with nothing left.
        WebtBuffer buffer =
            messages.isEmpty() ? null : (WebtBuffer) messages.removeFirst();

        if (logger.isLoggable(WebtLogger.LEVEL_DEBUG)) {
            logger.debug(
                MessageUtil.getText(
                    connectionID,
                    	1404,
                    String.valueOf(messages.size()),
                    String.valueOf(maxSize)));
        }
        return buffer;
    }

    /**
	* event Queue가 가지고 있는 메시지를 모두 대상 AcallQueue로 옮긴다.
	* @param target 메시지를 받을 AcallQueue
	*/
    public synchronized void export(AcallQueue target) {

        Iterator i = messages.iterator();
        while (i.hasNext()) {
            WebtBuffer buffer = (WebtBuffer) i.next();
            // AcallQueue.put drops messages with no matching CD; its result is ignored and every
            // message leaves this queue.
            target.put(buffer);
        }

        messages.clear();

        // Holds this queue's lock while taking the target's lock inside put().
        notifyAll();
    }

    /**
	 * EventQueue크기를 변경한다.
	 * @param newSize 새 큐 크기
	 */
    public synchronized void resize(int newSize) {
        // Not bounded; it applies from the next put or putAll and drops nothing now.
        maxSize = newSize;
    }

    /**
	 * 서비스 이상 상황을 알린다.
	 */
    public synchronized void setNetworkException(WebtIOException failed) {
        // Once set, every get() throws it, even with messages queued. The shown code never clears
        // it.
        this.failed = failed;
        notifyAll();
    }

    /**
	* event queue에 있는 버퍼들을 로그에 남기고 clear한다.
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
        notifyAll();
    }

    public synchronized void destroy() {
        // Messages are dropped without logging; later get() calls return null instead of blocking.
        destroyed = true;
        messages.clear();
        notifyAll();
    }

    /**
     * Checks event queue; throws the network exception if one was set
     */
    private boolean checkQueue() throws WebtIOException {
        // A recorded failure takes priority over queued messages.
        if (failed != null) {
            throw failed;
        }

        // True means the caller should keep waiting.
        return !destroyed && messages.isEmpty();
    }
}
