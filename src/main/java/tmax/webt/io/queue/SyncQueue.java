package tmax.webt.io.queue;

import jeus.util.logging.Journal;

import tmax.webt.WebtBuffer;
import tmax.webt.WebtIOException;
import tmax.webt.WebtServiceException;
import tmax.webt.io.WebtLogger;
import tmax.webt.util.MessageUtil;
import tmax.webt.util.WebtConnectionID;
import tmax.webt.util.WebtTimer;

/**
 * 최고 하나의 메시지만 버퍼링하여 해당 TP 연결을 동기화시킨다.
 */
public class SyncQueue {

    /**
	 * 현재 상태 체크
	 */
    private boolean active;

    /**
	 * 저장된 메시지
	 */
    private WebtBuffer message;

    /**
	 * 에러/트레이스 메시지 출력을 위한 Journal
	 */
    private final Journal logger;

    /**
	 * Webt 가상연결 식별자
	 */
    private final WebtConnectionID connectionID;

    /**
	 * 네트웍 에러 발생 시 설정되며, 대기 중인 스레드에 전달된 후 지워진다.
	 */
    private WebtIOException networkException;

    /**
	* 메시지 수신 동기화 큐 생성
	* @param connectionID
	*/
    public SyncQueue(WebtConnectionID connectionID) {
        this.connectionID = connectionID;
        this.logger = WebtLogger.getLogger(connectionID);
        this.active = true;
    }

    /**
	 * 해당 메시지를 저장하며 notify 시켜준다.
	 * @param buffer 수신 메시지
	 */
    public synchronized void put(WebtBuffer buffer) {
        logger.debug(
            MessageUtil.getText(
                connectionID,
                1700,
                buffer.getHeader()));
        message = buffer;
        notifyAll();
    }

    /**
	* 해당 메시지 수신을 스레드 블록 상태로 대기한다.
	* timeout 시 예외 처리됨
	* @param timeout
	*/
    public synchronized WebtBuffer get(long timeout)
        throws WebtIOException, WebtServiceException {

        WebtTimer timer = new WebtTimer(timeout);
        return get(timer);
    }

    public synchronized WebtBuffer get(WebtTimer timer)
        throws WebtIOException, WebtServiceException {

        logger.debug(
            MessageUtil.getText(
                connectionID,
                1701,
                String.valueOf(timer.remaining())));

        while (timer.remaining() > 0) {
            if (message != null) {
                WebtBuffer rcvbuf = message;
                message = null;
                return rcvbuf;
            }

            try {
                wait(timer.remaining());
            } catch (InterruptedException e) {
                throw new WebtServiceException(
                    15,
                    MessageUtil.getText(
                        connectionID,
                        2509));
            }

            checkSessionStatus();

            timer.elapsed();
        }

        logger.log(
            MessageUtil.getText(connectionID, 9000));

        throw new WebtServiceException(
            13,
            MessageUtil.getText(connectionID, 9000));
    }

    private void checkSessionStatus() {
        if (!active) {
            logger.log(
                MessageUtil.getText(
                    connectionID,
                    9001));
            throw new WebtServiceException(
                12,
                MessageUtil.getText(
                    connectionID,
                    9001));
        }

        checkNetworkException();
    }

    private void checkNetworkException() throws WebtIOException {
        if (networkException != null) {
            WebtIOException copy = networkException;
            networkException = null;
            throw copy;
        }
    }

    /**
     * 서비스 이상 상황을 알린다. network error 가 발생일때 수신 대기 중인 스레드를
     * 깨워준다.
     */
    public synchronized void setNetworkException(WebtIOException ioe) {
        networkException = ioe;

        // notify waiting thread
        notifyAll();
    }

    /**
     * webt 가상연결 disconnect 에 의해 대기하고 있는 클라이언트 스레드를 block 상태 해제한다.
     */
    public synchronized void destroy() {
        active = false;
        notifyAll();
    }

    public synchronized void clear() {

        if (message != null) {
            logger.log(
                MessageUtil.getText(
                    connectionID,
                    1311,
                    message.toString()));
        }
        message = null;
    }
}
