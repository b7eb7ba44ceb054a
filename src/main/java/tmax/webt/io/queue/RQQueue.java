package tmax.webt.io.queue;

import java.util.LinkedList;

import jeus.util.logging.Journal;

import tmax.webt.WebtBuffer;
import tmax.webt.WebtIOException;
import tmax.webt.WebtServiceException;
import tmax.webt.io.WebtLogger;
import tmax.webt.util.MessageUtil;
import tmax.webt.util.WebtConnectionID;
import tmax.webt.util.WebtTimer;

/**
 * Request Queue 및 URQ Queue
 *
 * <p>수신한 메시지를 FIFO 방식으로 저장한다.</p>
 */
public final class RQQueue {

	/**
	 * 에러/트레이스 메시지 출력을 위한 Journal
	 */
    private final Journal logger;

	/**
	 *  프로세스 단위의 식별자. 트레이스 메시지를 기록하기 위해 사용한다. 
	 */
    private final WebtConnectionID connectionID;

	/** 수신할 메시지에 대한 linked list 
	**/
    private final LinkedList messages;

    /**
	 * Request Queue 생성자
	 * @param connectionID
	 */
    public RQQueue(WebtConnectionID connectionID) {
        this.connectionID = connectionID;
        this.logger = WebtLogger.getLogger(connectionID);
        this.messages = new LinkedList();
    }

    /**
	 * 기본 FIFO 방식으로 queue에 message를 삽입
	 * @param buf
	 */
    public synchronized void put(WebtBuffer buf) {

        // log message
        logger.debug(
            MessageUtil.getText(
                connectionID,
                1500,
                buf.getHeader()));
        // Appended at the tail and taken from the head, so delivery is FIFO.
        messages.addLast(buf);
        //    FIFO
        notifyAll();
    }

	/**
	 * 수신한 메시지가 queue에 남아있는지를 검사한다
	 *
	 * @return WebtBuffer 메시지가 수신된 경우 buffer를 리턴하고, 메시지가 수신안된 경우는 null을
	 *         리턴한다.
	 */
    public synchronized WebtBuffer check() throws WebtIOException, WebtServiceException {

        // Non-blocking: null when empty.
        if (!messages.isEmpty()) {
            return (WebtBuffer) messages.removeFirst();
        }

        return null;
    }
    
    /**
     * 수신 메시지 큐에서 수신한 메시지를 꺼낸다.
	 * @return WebtBuffer 메시지가 수신된 경우 buffer를 리턴하고, timeout 까지 수신안된 경우는
	 *         예외를 발생시킨다.
    */
	 public synchronized WebtBuffer get(WebtTimer timer) throws WebtServiceException {

        logger.debug(
            MessageUtil.getText(
                connectionID,
                1501,
                String.valueOf(timer.remaining())));

        //queue가 empty인 경우는 timeout까지 대기하고, 그래도 메시지가 없으면 timeout 예외를 발생시킨다.
        while (messages.isEmpty() && timer.remaining() > 0) {
            try {
                wait(timer.remaining());
            } catch (InterruptedException e) {
				// interrupt 되면 대기를 중단한다.
                timer.cancel();
            }
            timer.elapsed();
        }
        
        // Takes the head, including a message that arrived just as the timer ran out.
        WebtBuffer buffer = check();

        if (buffer != null) {
			logger.debug(
                MessageUtil.getText(
                    connectionID,
					1502,
                    buffer.getHeader()));

			return buffer;
        } else {
            logger.log(
                MessageUtil.getText(
                    connectionID,
                    9000));
                    
            // Timeout and interruption both end here with code 13.
            throw new WebtServiceException(
                    13,
                    MessageUtil.getText(
                        connectionID,
                    9000));

        }        
    }

    /**
	 * 큐에 수신한 메시지가 있는지를 검사한다.
	 * @return 메시지 있으면 false, 없으면 true 
	 */
    public synchronized boolean isEmpty() {
        // Only a snapshot, since another thread may put or take right after.
        return messages.isEmpty();
    }

}
