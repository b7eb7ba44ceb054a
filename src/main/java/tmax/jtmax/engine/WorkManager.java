/*
 * Runs one worker per accepted socket on a pooled executor; each worker reads request buffers in a
 * loop and writes one reply for each on the same socket. A call request is dispatched to a named
 * service, and the XA control messages (prepare, commit, rollback, one-phase commit) go to a
 * single transaction terminator that all workers share. Workers also share the running flag, the
 * connection counter and the request total. initialize must run before execute, because the
 * executor, the counter and the terminator stay null until then. shutdown clears the flag, which
 * workers check only between requests.
 */
package tmax.jtmax.engine;

import java.io.IOException;
import java.net.Socket;
import java.sql.SQLException;

import javax.ejb.EJBException;
import javax.transaction.xa.XAResource;

import jeus.jms.common.util.JMSPooledExecutor;
import jeus.util.concurrent.PooledExecutor;
import jeus.util.logging.Journal;

import tmax.jtmax.ATMI;
import tmax.jtmax.JtmaxService;
import tmax.webt.WebtBuffer;
import tmax.webt.WebtException;
import tmax.webt.WebtIOException;
import tmax.webt.io.WebtControlBuffer;
import tmax.webt.io.WebtHeader;
import tmax.webt.io.WebtInputStream;
import tmax.webt.io.WebtLogger;
import tmax.webt.io.WebtOutputStream;
import tmax.webt.jeus.TmaxXid;
import tmax.webt.util.SynchronizedInt;
import tmax.webt.util.WebtConnectionID;
import tmax.webt.util.WebtProperties;

/**
 * 메시지를  수신하여 서비스 실행 후 수신한 곳으로 결과를 응답한다.
 *
 */
public class WorkManager {

    /**
     * 처리중인 context name
     */
    private String contextName;

    /**
     * 작업이 수행중인지 여부 false로 설정시 작업 종료
     */
    private boolean running;

    /**
     * Service를 담고 있는 Container
     */
    private JeusServices services;

    /**
     * Connection ID를 관리하기 위한 counter
     */
    private SynchronizedInt counter;

    /**
     * 작업 생성 및 관리를 담당하는 executor.
     */
    private PooledExecutor executor;

    /**
     * Created in initialize and used by every worker to start, end, prepare, commit and roll back
     * branches identified by the XID carried in each request header.
     */
    private JTmaxXATerminator xaResource;

    /**
     * 시작 후 처리된 요청 갯수
     */
    private int totalRequests;

    /**
     * 생성된 Log
     */
    private Journal logger;

    /**
     * WorkManager를 생성한다.
     * @param contextName 처리할 context name
     * @param services 서비스를 담고 있는 Container
     */
    public WorkManager(String contextName, JeusServices services) {
        this.contextName = contextName;
        this.services = services;
        // The logger is taken per context name, so every worker of this manager logs to the same
        // journal.
        this.logger = WebtLogger.getLogger(contextName);
    }

    /**
     * jtmax 용 executor를 생성하고 최소 갯수만큼 thread를 미리 만든다.
     * @param coreSize 미리 생성할 thread 갯수
     * @param maxSize 최대 thread 갯수
     * @param maxTimeout 사용되지 않음
     */
    public void initialize(int coreSize, int maxSize, long maxTimeout)
            throws StartingException {
        // Sets a process-wide property, not one scoped to this manager.
        WebtProperties.USE_JTMAX = true;
        xaResource = new JTmaxXATerminator(contextName);
        // The pool can grow to maxSize threads; coreSize threads are started up front by the next
        // line but one.
        executor = new JMSPooledExecutor("JTMAX", maxSize, true);
        counter = new SynchronizedInt(0);
        executor.createThreads(coreSize);
        running = true;

        // Logged only after running is set, so the line marks a manager ready to accept work.
        logger.log(new StringBuffer("JMSPooledExecutor > min=").append(coreSize).
                append(",max=").append(maxSize).toString());
    }

    /**
     * 연결된 socket을 처리할 작업을 생성하여 실행한다.
     * @param socket 연결된 socket
     * @throws IOException
     * @throws InterruptedException
     */
    public void execute(Socket socket) throws IOException, InterruptedException {

        // The worker's streams are opened here on the calling thread, so an IOException from the
        // socket reaches the caller and nothing is queued.
        Executable worker = new Executable(socket);
        executor.execute(worker);
        logger.log( new StringBuffer("JMSPooledExecutor[size:").
                    append(executor.getPoolSize()).append("] add > [").
                    append(worker.getConnID()).append("]").toString());
    }

    /**
     * 시작 후 처리된 request의 갯수를 반환한다.
     * @return request 갯수
     */
    public int getTotalRequests() {
        // Counts every buffer passed to a worker's execute, including XA control messages and
        // requests that ended in an error reply.
        return totalRequests;
    }

    /**
     * Executor를 종료한다.
     */
    public void shutdown() {
        // Workers check this flag only at the top of their loop, so one blocked in readBuffer
        // keeps waiting until the read returns or fails.
        running = false;
        executor.shutdownNow();
    }

    /**
     * Socket을 받아 각 Socket마다 하나씩 생성되며 Thread에서 실행된다.
     * 
     */
    public class Executable implements Runnable {

        /** 연결을 기다리는 상태 */
        public static final int WAIT = 0;

        /** 작업하는 중인 상태 */
        public static final int WORK = 1;

        /** 연결 기다리는 중이 아닌 상태 */
        public static final int OCCUPIED = 2;

        /** 죽은 상태 */
        public static final int DEAD = 255;

        /** Connection ID */
        private WebtConnectionID connectionID;

        /** 사용하는 Socket */
        private Socket socket;

        /** WebtBuffer input stream */
        private WebtInputStream input;

        /** WebtBuffer output stream */
        private WebtOutputStream output;

        /**
         * Executable의 생성자.
         * @param socket 다른 프로세스와 통신을 하기 위한 것.
         */
        public Executable(Socket socket) throws IOException {
            // The socket is held so that run can close it after a failure.
            this.socket = socket;
            // Each worker gets the next value of the shared counter, so IDs are distinct within
            // one manager and context.
            connectionID = new WebtConnectionID(contextName,
                    counter.increment());
            this.input = new WebtInputStream(connectionID,
                    socket.getInputStream());
            this.output = new WebtOutputStream(connectionID,
                    socket.getOutputStream());

            // This writes the manager's shared flag, so building any worker sets it back to true.
            running = true;
        }

        /**
         * Socket으로 부터 WebtBuffer를 읽어온 후 WebtBuffer의 종류, service name에 따라
         * service를 구동한 후, 그 결과를 다시 socket에 write한다.
         */
        public void run() {

            // A single try wraps the whole loop, so the first exception ends this connection
            // rather than just the current request.
            try {
                while (running) {
                    // Each reply is built and sent before the next request is read, so requests on
                    // one socket are handled strictly in order.
                    WebtBuffer request = input.readBuffer();
                    WebtBuffer reply = execute(request);
                    sendResult(reply);
                }
            } catch (Throwable t) {
                logger.log("failure occurred", t);

                try {
                    // Close failures are ignored because the worker is ending anyway.
                    socket.close();
                } catch (Throwable ignore) {
                }
            }

            logger.log(new StringBuffer().append(connectionID).append(
                    " shutdowned").toString());
        }

        /**
         * 서비스를 실행한다.
         * @param request 요청 버퍼
         * @return 응답 버퍼
         * @throws WebtException
         */
        public WebtBuffer execute(WebtBuffer request) throws WebtException {

            // Counted before the header is read, so a request that then fails is still included.
            ++totalRequests;

            WebtHeader reqHeader = request.getHeader();

            logger.debug(new StringBuffer(
                    "[Executable/execute] request : ").append(
                    reqHeader.toString()).toString());

            try {
                WebtBuffer reply = service(request);
                logger.debug(new StringBuffer("[Executable/execute] reply : ").
                        append(reply.toString()).toString());

                return reply;
            } catch (WebtIOException we) {
                // Transport errors are rethrown so that run ends the connection, since a reply
                // could not be sent on a broken stream anyway.
                throw we;
            } catch (WebtException we) {
                logger.log("service failed", we);

                // The user return code stays 0 unless the root cause is an SQLException, or an
                // EJBException wrapping one, whose vendor error code is then used.
                int urcode = 0;
                Throwable rootCause = we.getRootCause();
                if (rootCause instanceof SQLException) {
                    urcode = ((SQLException) rootCause).getErrorCode();
                } else if (rootCause instanceof EJBException) {
                    Exception e = ((EJBException) rootCause).
                                                    getCausedByException();
                    if (e instanceof SQLException) {
                        urcode = ((SQLException) e).getErrorCode();
                    }
                }

                // Service failures, unknown services and unknown message types all become an error
                // reply, so the connection stays open.
                return returnErrorResult(request, we.getTPError(), urcode);
            }
        }

        private WebtBuffer service(WebtBuffer request) {

            WebtHeader reqHeader = request.getHeader();

            int msgtype = reqHeader.getMessageType();
            int flags = reqHeader.getSvciFlags();
            int xid1 = reqHeader.getXidNclhno();
            int xid2 = reqHeader.getXidSeqno();
            int xid3 = reqHeader.getXidBqualno();
            // The XID is built from the header for every message type, though call requests use it
            // only when both transaction bits are set.
            TmaxXid xid = new TmaxXid(xid1, xid2, xid3);

            logger.debug( new StringBuffer(
                    "[Executable/service] request msgType : ").
                    append(msgtype).toString());

            switch (msgtype) {
                case ATMI.TM_TPCALL:
                case ATMI.TM_TPACALL:

                    // 트랜잭션 플래그가 모두 설정된 경우 서비스 실행을 XA 분기로 감싼다.
                    if (((flags & ATMI.TM_TX_ON)!=0) &&
                            ((flags & ATMI.XID_ATTACHED)!=0)) {
                        // Both TM_TX_ON and XID_ATTACHED must be set; with only one of them the
                        // service runs outside any XA branch.
                        xaResource.xaStart(xid);
                    }

                    // The finally ends the branch even when the service throws, so a failed call
                    // does not leave it started on this thread.
                    try {
                        return executeService(request);
                    } finally {
                        if (((flags & ATMI.TM_TX_ON)!=0) &&
                                ((flags & ATMI.XID_ATTACHED)!=0)) {
                            xaResource.xaEnd(xid);
                        }
                    }
                // Each XA case returns the terminator's int result through returnXAResult instead
                // of throwing, so the caller always gets a control reply.
                case ATMI.TM_XA_PREPARE:
                    int xaResult = xaResource.xaPrepare(xid);
                    return returnXAResult(reqHeader, xaResult);
                case ATMI.TM_XA_COMMIT:
                    xaResult = xaResource.xaCommit(xid, false);
                    return returnXAResult(reqHeader, xaResult);
                case ATMI.TM_XA_RBACK:
                case ATMI.TM_XA_RBACK_INTERNAL:
                    xaResult = xaResource.xaRollback(xid);
                    return returnXAResult(reqHeader, xaResult);
                case ATMI.TM_XA_COMMIT_ONEPHASE:
                    xaResult = xaResource.xaCommit(xid, true);
                    return returnXAResult(reqHeader, xaResult);
                default:
                    // Unknown message types reach execute as a TPESVCERR error reply.
                    throw new WebtException(ServiceException.TPESVCERR,
                            new StringBuffer(" invalid msg type : ").
                            append(msgtype).toString());
            }
        }

        private WebtBuffer executeService(WebtBuffer request)
                throws WebtException {

            WebtHeader reqHeader = request.getHeader();

            String serviceName = reqHeader.getSvciNameString();

            logger.debug(new StringBuffer(
                    "[Executable/executeService] serviceName : ").append(
                    serviceName).toString());

            // Services are looked up by the name in the request header on every call, with no
            // caching here.
            JtmaxService service = services.getService(serviceName);

            if (service == null) {
                logger.log(new StringBuffer("service not found : ").append(
                        serviceName).toString());

                // Caught in execute and turned into an error reply that carries TPENOENT.
                throw new WebtException(ServiceException.TPENOENT, new StringBuffer(
                        "service not found : ").append(serviceName).toString());
            }

            WebtBuffer result = (WebtBuffer) service.service(request);
            // The reply type is the request type shifted by REPLY_START; the flags are cleared so
            // no error code is reported.
            result.getHeader().setMessageType(
                    reqHeader.getMessageType() + ATMI.REPLY_START);
            result.getHeader().setSvciFlags(0);

            return result;
        }

        private WebtBuffer returnXAResult(WebtHeader reqHeader, int xaResult) {

            WebtBuffer reply = new WebtControlBuffer(reqHeader);
            WebtHeader header = reply.getHeader();

            // XA_RDONLY (3) counts as success like XA_OK (0): a prepare returning 3 gives a normal
            // reply whose return code is 3, while any other result gives an error reply with the
            // result placed in the flags field.
            if ((xaResult == XAResource.XA_OK) || (xaResult == XAResource.XA_RDONLY)) {
                header.setMessageType(header.getMessageType()
                        + ATMI.REPLY_START);
                header.setSvciFlags(0);
                header.setReturnCode(xaResult);
            } else {
                header.setMessageType(header.getMessageType()
                        + ATMI.EREPLY_START);
                header.setSvciFlags(xaResult);
            }
            return reply;
        }

        /**
         * Error replies put the TP error in the flags and the user code in the return code; length
         * 0 means no data follows the header.
         */
        private WebtBuffer returnErrorResult(WebtBuffer request, int tperrno,
                int urcode) {

            WebtBuffer response = new WebtControlBuffer(request.getHeader());
            WebtHeader resHeader = response.getHeader();
            resHeader.setMessageType(resHeader.getMessageType()
                    + ATMI.EREPLY_START);
            resHeader.setSvciFlags(tperrno);
            resHeader.setReturnCode(urcode);
            resHeader.setSvciLen(0);

            return response;
        }

        /**
         * Any write failure propagates to run and ends the connection.
         */
        private void sendResult(WebtBuffer response) throws WebtException {
            WebtHeader resHeader = response.getHeader();

            logger.debug(new StringBuffer("[Executable/sendResult] ").
                    append(resHeader.toString()).toString());

            this.output.writeBuffer(response);

            // Logged after the write, so it records a reply that was actually handed to the
            // stream.
            logger.log(new StringBuffer("[Executable/sendResult] (").append(
                    response.getServiceName()).append(") end. XID = ").append(
                    resHeader.getXidNclhno()).append(":").append(
                    resHeader.getXidSeqno()).append(":").append(
                    resHeader.getXidBqualno()).toString());

        }

        /**
         * 
         * @return group name과 connection ID를 이은 문자열
         */
        public String getConnID() {
            // The group name and connection number are joined with no separator.
            return new StringBuffer(String.valueOf(connectionID.getGroupName())).
                append(connectionID.getConnectionID()).toString();
        }
    }
}
