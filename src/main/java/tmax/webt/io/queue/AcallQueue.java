package tmax.webt.io.queue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import jeus.util.logging.Journal;

import tmax.webt.WebtBuffer;
import tmax.webt.WebtMessageHandler;
import tmax.webt.WebtServiceException;
import tmax.webt.io.WebtLogger;
import tmax.webt.util.MessageUtil;
import tmax.webt.util.SynchronizedInt;
import tmax.webt.util.WebtConnectionID;
import tmax.webt.util.WebtTimer;

/**
 * AcallQueue 
 * 
 * <p>
 * 요청 메시지별로 CD를 식별자로 하는 응답 수신 대기 큐를 관리한다.
 * CD는 순차적으로 증가하는 정수 값으로 생성된다.
 * </p>
 * 
 */
public class AcallQueue {

    /**
     * Floor applied by resize to a zero or negative limit.
     */
    private final static int MIN_ACALL_SIZE = 1;

    /**
     * Default limit on outstanding requests; resize can set any positive value, including one
     * above this.
     */
    private final static int MAX_ACALL_SIZE = 100;

    /** 최대 대기 가능 Acall request 크기 */
    private int maxSize = MAX_ACALL_SIZE;

    /** Request message queue */
    public final Hashtable requests;

    /** Sequencial request identifier, use CD of message header */
    private final SynchronizedInt sequencer;

    /** Connection Identifier */
    private final WebtConnectionID connectionID;

    /** Error logger */
    private final Journal logger;

    public AcallQueue(WebtConnectionID connectionID) {
        this.connectionID = connectionID;
        this.logger = WebtLogger.getLogger(connectionID);
        this.requests = new Hashtable();
        // Every request registered on this queue draws its CD from this sequencer.
        this.sequencer = new SynchronizedInt(0, 1, Integer.MAX_VALUE);
    }

    /**
     * TP recevie thread 가 사용하는 메소드로, 가상연결 별 수신 메시지를 큐에 저장한다. 
     * 일치하는 CD의 수신 대기 큐가 없으면 메시지를 버린다.
     * 
     * @param buf 수신 메시지
     * @return 대기 큐에 저장했으면 <code>true</code> 그렇지 않으면 <code>false</code> 
     */
    public synchronized boolean put(WebtBuffer buf) {
        // log message

        int cd = buf.getHeader().getSvciCd();

        logger.debug(
            MessageUtil.getText(
                connectionID,
                1200,
                String.valueOf(cd)));

        // find request handler
        WebtRequestHandler request =
            (WebtRequestHandler) this.requests.get(new WebtRequest(cd));

        // No handler is registered for this CD, because it was never registered, already taken or
        // cancelled. The reply is dropped and the caller gets false.
        if (request == null) {
            logger.debug(
                MessageUtil.getText(
                    connectionID,
                    1201,
                    String.valueOf(cd)));
            return false;
        } else {
            // notify arrival
            request.arrived(buf);

            logger.debug(
                MessageUtil.getText(
                    connectionID,
                    1202,
                    String.valueOf(cd)));

            return true;
        }
    }

    /**
     * 도착한 메시지를 대기사용자가 없더라도 큐에서 꺼내준다.
     */
    public synchronized WebtBuffer getAny(WebtTimer timer)
        throws WebtServiceException {

        // Check before waiting so a reply that has already arrived is returned at once.
        WebtBuffer buffer = checkAny();

        while (buffer == null && timer.remaining() > 0) {
            try {
                wait(timer.remaining());
            } catch (InterruptedException e) {
                // Interruption cancels the timer rather than retrying the wait.
                timer.cancel();

            }
            // Charges the time spent waiting, so remaining() shrinks towards zero.
            timer.elapsed();

            buffer = checkAny();
        }

        if (buffer != null) {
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
     * 요청메시지 전송 후 응답 수신 대기 큐 메소드
     * 
     * 응답이 오지 않고 timeout 되거나 취소되면 예외를 발생시킨다.
     */
    public synchronized WebtBuffer get(int cd, WebtTimer timer)
        throws WebtServiceException {

        logger.debug(
            MessageUtil.getText(
                connectionID,
                1203,
                String.valueOf(cd)));

        WebtRequestHandler request =
            (WebtRequestHandler) this.requests.get(new WebtRequest(cd));
        // The CD was never registered, or was already taken or cancelled.
        if (request == null) {
            throw new WebtServiceException(
                2,
                MessageUtil.getText(
                    connectionID,
                    1201,
                    String.valueOf(cd)));
        }

        // The wait releases this queue's lock, so put() can deliver the reply meanwhile.
        WebtBuffer buffer = request.waitReply(timer);

        if (buffer != null) {
            // Removed only on success. After a timeout the handler stays registered, so check() or
            // checkAny() can still take a late reply.
            this.requests.remove(request);
            logger.debug(
                MessageUtil.getText(
                    connectionID,
                    1204,
                    String.valueOf(cd)));
            return buffer;
        } else {
            logger.log(
                MessageUtil.getText(
                    connectionID,
                    9000));
            // Time still left means the wait ended through cancel (code 2). Otherwise the timer
            // ran out (code 13).
            throw new WebtServiceException(
                timer.remaining() > 0
                    ? 2
                    : 13,
                MessageUtil.getText(
                    connectionID,
                    9000));
        }
    }

    /**
     * 미리 도착되어 있는 수신메시지를 검사한다. 
     * 여러개의 메시지가 도착되어 있으면 순서도 보장되지 않으므로 무작위로 수신될 수 있다.
     * 
     * @return 메시지 도착 했으면 buffer, 그렇지 않으면 <code>null</code>
     */
    public synchronized WebtBuffer checkAny() throws WebtServiceException {
        // Hashtable order is unspecified, so with several replies waiting any one may be returned.
        for (Iterator i = this.requests.values().iterator(); i.hasNext();) {
            WebtRequestHandler request = (WebtRequestHandler) i.next();
            if (request.isArrived()) {
                // Removed through the iterator so the table is not changed behind the running
                // iteration.
                i.remove();

                // canceled() here acts as "take": it marks the handler done, wakes waiters and
                // hands out the reply once.
                return request.canceled();
            }
        }

        return null;
    }

    /**
     * 도착한 메시지가 있는지 확인한다.
     * 응답 수신 대기 큐에 메시지가 도착했으면 큐에서 buffer를 가져온다. 
     * @param cd 응답 메시지의 CD 값
     * @return 도착 했으면 buffer, 그렇지 않으면 <code>null</code>
     */
    public synchronized WebtBuffer check(int cd) throws WebtServiceException {
        WebtRequest request = new WebtRequest(cd);
        WebtRequestHandler handler =
            (WebtRequestHandler) this.requests.get(request);
        // A handler still waiting for its reply stays registered.
        if (handler != null && handler.isArrived()) {
            this.requests.remove(request);
            return handler.canceled();
        }
        return null;
    }

    /**
     * 요청 메시지 송신 전에 응답 대기 큐를 등록한다.
     * @return request identifier
     */
    public synchronized WebtRequest registerRequest(
        WebtMessageHandler callback)
        throws WebtServiceException {

        // The limit counts every registered handler, including arrived replies not yet taken.
        // Lowering maxSize evicts nothing; it only refuses new registrations until the count
        // drops.
        if (requests.size() < maxSize) {
            WebtRequest request = createNextRequest(callback);
            this.requests.put(request, request);
            return request;
        } else {
            logger.log(
                MessageUtil.getText(
                    connectionID,
                    1205,
                    String.valueOf(requests.size())));

            throw new WebtServiceException(
                5,
                MessageUtil.getText(
                    connectionID,
                    1205,
                    String.valueOf(this.requests.size())));
        }
    }

    /**
     * 응답 수신 대기 리스트 제거 
     * @param cd 요청 메시지 cd
     */
    public synchronized void cancel(int cd) {
        WebtRequestHandler handler =
            (WebtRequestHandler) requests.remove(new WebtRequest(cd));

        if (handler != null) {
            // Wakes a thread blocked in get() for this CD. It then receives null and fails with
            // code 2 while time remains.
            handler.canceled();
        }
    }

    /**
     * 응답 수신 대기 리스트 제거 
     * @param request 요청 식별자
     */
    public synchronized void cancel(WebtRequest request) {
        WebtRequestHandler handler =
            (WebtRequestHandler) this.requests.remove(request);

        if (handler != null) {
            handler.canceled();
        }
    }

    /**
     * 요청 메시지 식별자 생성 (식별자로 메시지 CD를 사용, 정수 값 순서로 생성)
     */
    private synchronized WebtRequest createNextRequest(
        WebtMessageHandler callback) {

        if (callback == null) {
            return new WebtRequestHandler(sequencer.increment());
        } else {
            // A callback handler never stores its reply, so get() and check() never see replies
            // for its CD. The callback runs inside put() while this queue is locked.
            return new WebtRequestHandler(sequencer.increment()) {
                public void arrived(WebtBuffer reply) {
                    requests.remove(this);
                    callback.handleMessage(this.cd(), reply);
                }
            };
        }
    }
    

    /**
     * 하나의 클라이언트가 동시에 TP에 보낼 수 있는 요청  최대 크기를 재설정한다. 
     * @param maxacall 재설정할 수 있는 요청 최대크기, <code>maxacall</code> 
     * 		  &lt;=0 이면 1
     */
    public synchronized void resize(int maxacall) {
        // For example, resize(0) and resize(-5) both give 1.
        this.maxSize = maxacall > 0 ? maxacall : MIN_ACALL_SIZE;
    }

    /**
     * 수신 대기 메시지 큐를 Clear 한다.
     */
    public synchronized void clear() {
        for (Iterator i = this.requests.values().iterator(); i.hasNext();) {
            WebtRequestHandler handler = (WebtRequestHandler) i.next();
            // Cancels first so threads blocked in get() wake up; any stored replies are discarded.
            handler.canceled();
        }
        this.requests.clear();
    }

    /**
     * 도착된 메시지가 있으면 return
     * @return list of arrived messages
     */
    public synchronized List cancelAll() {
        if (requests.isEmpty()) {
            // Shared immutable list; callers must not modify it.
            return Collections.EMPTY_LIST;
        }

        List messages = new ArrayList();
        for (Iterator i = this.requests.values().iterator(); i.hasNext();) {
            WebtRequestHandler handler = (WebtRequestHandler) i.next();
            // canceled() does not reset the arrived flag, so arrived handlers still hand over
            // their reply here.
            WebtBuffer buffer = handler.canceled();
            if (handler.isArrived()) {
                messages.add(buffer);
            }
        }

        requests.clear();

        return messages;
    }

    /**
     * 응답 메시지 수신 대기 큐 
     */
    private class WebtRequestHandler extends WebtRequest {

        /**
         * Set by arrived(), read by isArrived(), waitReply() and cancelAll().
         */
        private boolean arrived;

        private boolean canceled;

        private WebtBuffer reply;

        public WebtRequestHandler(int cd) {
            super(cd);
        }

        public void arrived(WebtBuffer reply) {
            this.reply = reply;
            arrived = true;
            // notifyAll on the outer monitor requires the AcallQueue lock. Every shown caller
            // holds it through a synchronized method.
            AcallQueue.this.notifyAll();
        }

        public boolean isArrived() {
            return arrived;
        }

        public WebtBuffer waitReply(WebtTimer timer) {
            while (!canceled && !arrived && timer.remaining() > 0) {
                try {
                    // Waits on the queue's monitor because arrivals and cancellations notify that
                    // monitor. Interrupts are ignored, so only arrival, cancel or timer expiry
                    // ends the loop.
                    AcallQueue.this.wait(timer.remaining());
                } catch (InterruptedException e) {
                    // ignore it
                }
                timer.elapsed();
            }
            return this.returnReply();
        }

        /**
         * Hands the reply out once; a second call returns null.
         */
        public WebtBuffer returnReply() {
            WebtBuffer reply = this.reply;
            this.reply = null;
            return reply;
        }

        public WebtBuffer canceled() {
            this.canceled = true;
            // Wakes every waiter on this queue; each rechecks its own flags and the others wait
            // again.
            AcallQueue.this.notifyAll();
            return this.returnReply();
        }
    }
}
