package tmax.webt.io.queue;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import jeus.util.logging.Journal;

import tmax.webt.WebtBuffer;
import tmax.webt.WebtIOException;
import tmax.webt.WebtServiceException;
import tmax.webt.io.WebtHeader;
import tmax.webt.io.WebtLogger;
import tmax.webt.util.MessageUtil;
import tmax.webt.util.WebtConnectionID;

/**
 * WebTOB Server와 Dialogue 통신을 위한 수신 메시지 큐 객체 테이블<br>
 * 
 * WebTOB Server와 Dialogue 서비스 요청시 각 요청별<br>
 * 수신메시지 큐 객체를 생성 후 메시지 Dispatch 쓰레드에서 수신 메시지가 도착되면<br>
 *  Dialogue 요청 클라이언트로 메시지를 전달할 수 있다.<br>
 * 
 * @see DialogueQueue
 */
public final class DialogueTable {
	
	/**
	 * Dialogue 최소 지원 크기 
	 */
	private final static int MIN_CONV_SIZE = 1;

	/**
	 * Dialogue 최대 지원 크기
	 */
	private final static int MAX_CONV_SIZE = 100;

	/**
	 * Dialogue service 에 대하여 각 세션 별 메시지를 저장하는 큐의 맵
	 */
	private final Map dialogues;

	/**
	 * 최대 지원 dialogue 크기
	 * 기본값은 MAX_CONV_SIZE
	 */
	private int maxDialogues = MAX_CONV_SIZE;

    /** 
     * 에러/트레이스 메시지 출력을 위한 Journal
     */
    private final Journal logger;

    /** 프로세스 단위의 식별자 */
    private final WebtConnectionID connectionID;

	/**
	 * WebtConnectionID 를 파라메터로 갖는 DialogueTable 생성자
	 * @param connectionID 프로세스단위의 식별자
	 */
	public DialogueTable(WebtConnectionID connectionID) {
        this.connectionID = connectionID;
		this.dialogues = new HashMap();
		this.logger = WebtLogger.getLogger(connectionID);
	}

    /**
	* 현재 최대 지원 dialogue 연결 지원 가능한 dialgoue 크기 설정
	* @param size 현재 Dialogue 최대 지원 접속 크기
	*/
    public synchronized void setMaxDialogues(int size) {
        // Non-positive sizes become 1. Lowering the limit removes no existing dialogue.
        this.maxDialogues = size > 0 ? size : MIN_CONV_SIZE;

        if (logger.isLoggable(WebtLogger.LEVEL_DEBUG)) {
            logger.debug(
                MessageUtil.getText(
                connectionID,
                    1305,
                    String.valueOf(this.maxDialogues)));
        }
    }

	/**
	 * index에 해당하는 dialogue 큐를 리턴한다. 
	 * 
	 * 해당 index 에 해당하는 dialogue 큐가 없는 경우에는 새로운 dialogue 큐를 생성 등록한다.<br> 
	 * @param index Webt 가상연결 CD
	 * @param direction 송/수신 방향
	 * @return 가상 연결 CD 에 대한 dialogue 큐
	 * @throws WebtServiceException 클라이언트가 요청한 dialogue service 크기가 최대 크기를 넘어설 시
	 */
	public synchronized DialogueQueue register(
		int index,
		boolean direction)
		throws WebtServiceException {

		// An existing queue is returned unchanged; direction applies only to a new one.
		DialogueQueue queue = (DialogueQueue) this.dialogues.get(new Integer(index));

		if (queue == null) {

			// The limit is checked only when a new queue would be created.
			if (dialogues.size() < maxDialogues) {

				queue = new DialogueQueue(index, connectionID, direction);

				dialogues.put(new Integer(index), queue);

				if (logger.isLoggable(WebtLogger.LEVEL_DEBUG)) {
					logger.debug(
                        MessageUtil.getText(
                            connectionID,
							1307,
							String.valueOf(index)));
				}
			} else {
                logger.log(
                    MessageUtil.getText(
                        connectionID,
                        1306,
                        String.valueOf(maxDialogues)));

				throw new WebtServiceException(
					5,
                    MessageUtil.getText(
                        connectionID,
                        1306,
						String.valueOf(maxDialogues)));
			}
		}

		return queue;
	}

	/**
	 * 해당 가상연결 index 에 해당하는 dialogue 큐를 테이블에서 제거한다.
	 * @param index 가상연결 index
	 */
	public synchronized void unregister(int index) {

		// Removing an unknown index is a silent no-op.
		Object removed = dialogues.remove(new Integer(index));

		if (removed != null && logger.isLoggable(WebtLogger.LEVEL_DEBUG)) {
            logger.debug(
                MessageUtil.getText(
                    connectionID,
                    1308,
                    String.valueOf(index)));
		}
	}

	/**
	 * 해당 index에 해당하는 dialogue 큐를 리턴한다.<br>
	 * @param index 가상연결 index
	 * @return dialgoue queue
	 */
    private synchronized DialogueQueue getDialogueQueue(int index)
        throws WebtServiceException {

        DialogueQueue queue = (DialogueQueue) dialogues.get(new Integer(index));

        if (queue == null) {
            // No dialogue is registered for this CD; code 9.
            throw new WebtServiceException(
                9,
                MessageUtil.getText(connectionID, 1309));
        }

        return queue;
    }

	/**
	 * 수신메시지를 해당 index의 수신 메시지 큐에 삽입<br>
	 * 
	 * @param rcvbuf WebtBuffer 객체
	 * @throws WebtServiceException
	 */
    public void put(WebtBuffer rcvbuf) throws WebtServiceException {

        // Not synchronized: the table lock and the queue lock are taken one after the other, never
        // nested.
        WebtHeader header = rcvbuf.getHeader();

        try {
            // The header CD is used as the dialogue descriptor.
            DialogueQueue queue =
                this.getDialogueQueue(header.getSvciCd());

            // True means a closing message. The queue leaves the table, but its reader still holds
            // it and can take the queued messages.
            if (queue.put(rcvbuf)) {
                // discard connection
                this.unregister(queue.getHandle());
            }
        } catch (WebtServiceException e) {
            // The unknown-CD error is logged here, then passed on to the dispatcher.
            logger.log(
                MessageUtil.getText(
                    connectionID,
                    1043,
                    header));
            throw e;
        }
    }

	/**
	* network exception의 경우 데이터가 들어오더라도 무시한다.
	* 
	* @param ioe 
	*/
	public synchronized void setNetworkException(WebtIOException ioe) {
		// reserved method
	}

	/**
	 * 종료되지 않은 dialogue 에 대해 종료를 요청하고 모든 dialogue 큐를 정리한다.
	 */
	public synchronized void shutdown(Shutdown shutdown) {

		for (Iterator i = this.dialogues.values().iterator();
			i.hasNext();) {

			DialogueQueue session = (DialogueQueue) i.next();

			// Only dialogues not already closed by the server get a terminate request. It runs
			// while the table lock is held.
			if (!session.isClosed()) {
				shutdown.shutdown(session.getHandle());
			}
			// Queued messages are logged and dropped, and waiters are woken.
			session.clear();
		}
		this.dialogues.clear();
	}

    public static interface Shutdown {

        /**
         * send terminate message to server
         * @param handle dialogue descriptor
         */
        public void shutdown(int handle);
    }
}
