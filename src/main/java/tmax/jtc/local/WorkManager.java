/*
 * Accepts local socket connections and serves requests read from them. execute(Socket) wraps each
 * socket in an Executable and runs it on the shared pooled executor. Each Executable reads buffers
 * in a loop and passes each one to its own per-connection executor as a ServiceExecutable. That
 * task calls back into Executable.execute(TuxBuffer), which dispatches on message type to a named
 * service or to the XA terminator, and then writes the reply with sendResult. initialize must run
 * before execute, because the executor and the id counter are created there; the running flag,
 * counter and worker list are shared by all connections.
 */
package tmax.jtc.local;

import java.io.IOException;
import java.net.Socket;
import java.sql.SQLException;
import java.util.Vector;

import javax.ejb.EJBException;
import javax.transaction.xa.XAResource;

import jeus.jms.common.util.JMSPooledExecutor;
import jeus.util.concurrent.PooledExecutor;
import jeus.util.logging.Journal;

import tmax.jtc.io.Tux;
import tmax.jtc.io.TuxBuffer;
import tmax.jtc.io.TuxControlBuffer;
import tmax.jtc.io.TuxHeader;
import tmax.jtc.io.TuxInputStream;
import tmax.jtc.io.TuxOutputStream;
import tmax.jtmax.JtmaxService;
import tmax.jtmax.engine.JTmaxXATerminator;
import tmax.jtmax.engine.JeusServices;
import tmax.jtmax.engine.StartingException;
import tmax.webt.WebtException;
import tmax.webt.WebtIOException;
import tmax.webt.io.WebtLogger;
import tmax.webt.jeus.TuxedoXid;
import tmax.webt.util.SynchronizedInt;
import tmax.webt.util.WebtConnectionID;

/**
 * JTMax WorkManager
 * one WorkManager manages various domain_connections and pooled_executor
 * each domain_connection is Socket instance for each TUXEDO domain
 */
public
class WorkManager {

	// for logging
	private Journal logger;

	// xid manager
	private JTmaxXATerminator xaResource;

	// connector service name
	private String contextName;
	
	/**
	 * Set true by initialize and again by each new Executable, and cleared by shutdown; every
	 * Executable's read loop checks it before reading the next buffer.
	 */
	private boolean running;

	// reference to Service
	private JeusServices services;
	
	/**
	 * Incremented for every buffer that reaches Executable.execute(TuxBuffer), so prepare, commit,
	 * rollback and ping messages are counted along with service calls.
	 */
	private int totalRequests;
	
	private PooledExecutor executor;
	/**
	 * Connections and their individual requests both draw ids from this one sequence; the ids are
	 * used only in log text and thread-pool names.
	 */
	private SynchronizedInt counter;
	/**
	 * Default to 1 until initialize replaces them; they become the minimum and maximum thread
	 * counts of each connection's own service executor.
	 */
	private int servicemin = 1;
	private int servicemax = 1;
	
	// workers of the accepted connections
	private Vector workers = new Vector();

	public 
	WorkManager(String contextName, JeusServices services) {
		this.contextName = contextName;
		this.services = services;
		this.logger = WebtLogger.getLogger(contextName);
	}
	
	public
	void initialize(int min, int max, long period, int servicemin, int servicemax) throws StartingException {		
		xaResource = new JTmaxXATerminator(contextName);
		
		// Runs one Executable per accepted connection, with at most max threads; min threads are
		// started up front.
		executor = new JMSPooledExecutor("JTC_LOCAL", max, true);
		counter = new SynchronizedInt(0);
				
		executor.createThreads(min);		
		running = true;
		
		logger.log(
			new StringBuffer()
			.append("JMSPooledExecutor > ")
			.append("min=").append(min)
			.append(",max=").append(max).toString());
		
		this.servicemin = servicemin;
		this.servicemax = servicemax;
	}
	
	public
	void execute(Socket socket)
	throws IOException, InterruptedException {
		// execute a worker for the accepted connection
		Executable worker = new Executable(socket, contextName, servicemin, servicemax);
		// The worker is listed before it is submitted, so a shutdown that happens meanwhile can
		// still close its socket. If the Executable constructor throws IOException, nothing is
		// added.
		workers.add(worker);
		
		executor.execute(worker);

		logger.log(
			new StringBuffer()
			.append("JMSPooledExecutor[size:").append(executor.getPoolSize()).append("] add > [")
			.append(worker.getConnID())
			.append("]").toString());
	}

	public
	int getTotalRequests() {
		return	totalRequests;
	}

	/**
	 * stops the workers and shuts the pooled_executor down.
	 */
	public
	void shutdown() {
		running = false;
		// Iterates over a snapshot because workers remove themselves from the Vector as they exit.
		// Closing a socket makes that worker's blocked read fail, which ends its loop.
		Object[] all = workers.toArray();
		for (int i = 0; i < all.length; i++)
			try {((Executable)all[i]).socket.close();} catch (Throwable t){}
		executor.shutdownNow();
	}
	
	/**
	 * handles service request
	 */
	public
	class ServiceExecutable implements Runnable {

		private TuxBuffer request;

		private JTCEventHandler handler;

		private WebtConnectionID connectionID;
		
		public
		ServiceExecutable(TuxBuffer request, JTCEventHandler handler) {			
			this.request = request;
			this.handler = handler;
			// Each request gets a fresh id from the shared counter; it is used only by getConnID
			// for logging.
			this.connectionID = new WebtConnectionID(contextName, counter.increment());
		}
		
		public
		void run() {					
			// Non-IO WebtExceptions have already been turned into a TPFAIL reply by execute. Only
			// IO failures, other throwables and write errors in sendResult reach errorEvent, which
			// closes the whole connection.
			try {
				TuxBuffer result = handler.execute(request);
				
				handler.sendResult(result);
			} catch (Throwable t) {
				handler.errorEvent(t);
			}
		}
		
		public
		String getConnID() {
			return new StringBuffer()
					.append(connectionID.getGroupName())
					.append(connectionID.getConnectionID())
					.toString();
		}
		
	}
	
	public
	class Executable implements Runnable, JTCEventHandler {

		public static final int WAIT = 0;
		public static final int WORK = 1;
		public static final int OCCUPIED = 2;
		public static final int DEAD = 0xFF;

		private WebtConnectionID connectionID;

		private TuxOutputStream output;
		
		private TuxInputStream input;		
		
		private Socket socket;
		
		private JMSPooledExecutor serviceExecutor;

		public
		Executable(Socket socket, String domainName, int min, int max)
		throws IOException {			
			
			this.socket = socket;
			this.connectionID = new WebtConnectionID(contextName, counter.increment());
			
			this.input = new TuxInputStream(domainName, socket.getInputStream());
			this.output = new TuxOutputStream(domainName, socket.getOutputStream());
			
			// The pool name is built from the domain name and connection id, for example domain D1
			// and id 3 give "D1_JTC_LOCAL_C3". Because it allows up to max threads, several
			// requests from one connection can run at the same time.
			serviceExecutor = new JMSPooledExecutor(
					new StringBuffer(String.valueOf(domainName)).append("_").append("JTC_LOCAL").append("_C").append(this.connectionID.getConnectionID()).toString(), 
					max, 
					true);
			serviceExecutor.createThreads(min);		
			
			logger.log(
					new StringBuffer()
					.append("[Executable]service executor create[").append(min).append("][").append(max).append("]").toString());
						
			running = true;
		}

		/**
		 * run method for dispatching buffers
		 * each thread is blocked until a buffer arrives
		 */
		public
		void run() {

			TuxBuffer buf = null;

			// The loop hands each buffer off without waiting for its reply, so the next read
			// starts at once. On any read failure it closes the socket, drops out of workers and
			// stops this connection's service executor.
			while(running == true) {
				try {
					buf = input.read();
					execute(buf, this);
				} catch (Throwable t) {					
					logger.log("failure occurred", t);
					try {socket.close();} catch (Throwable tt){}
					break;
				} 
			}
			workers.remove(this);
			serviceExecutor.shutdownNow();
			logger.log(
				new StringBuffer().append(this.connectionID).append(" shutdowned").toString());			
		}
		
		/**
		 * closes the connection when a service execution fails.
		 */
		public
		void errorEvent(Throwable t) {
			logger.log("failure errorEvent occurred", t);
			try {socket.close();} catch (Throwable tt){}
		}
		
		private
		void execute(TuxBuffer buf, JTCEventHandler handler)
		throws IOException, InterruptedException {
			ServiceExecutable ex = new ServiceExecutable(buf, handler);
			
			serviceExecutor.execute(ex);		

			logger.log(
					new StringBuffer()
					.append("ServicePooledExecutor[size:").append(serviceExecutor.getPoolSize()).append("] add > [")
					.append(ex.getConnID())
					.append("]").toString());
		}
		
		/** 
		 * @param request request buffer from the remote domain
		 * @return reply buffer, or an error result if the service failed
		 * @throws WebtException
		 */
		public
		TuxBuffer execute(TuxBuffer request)
		throws WebtException {
			TuxHeader reqHeader;
			TuxBuffer response;
			
			// Counted before dispatch, so failed requests are included.
			totalRequests++;

			reqHeader = request.getHeader();
			
			logger.debug("[Executable/execute] request : "+reqHeader.toString());
			
			try {
				// performs the service which requested from remote domain
				response = service(request);
				
				logger.debug("[Executable/execute] reply : "+response.toString());
				
				return response;
			} catch (WebtIOException we) {
				// An IO failure propagates so that the caller closes the connection.
				throw we;
			} catch (WebtException we) {
				logger.log("service failed", we);
				// The user return code is taken from the SQL error code, either of the root cause
				// directly or of the exception wrapped by an EJBException.
				int urcode = 0;
				Throwable rootCause = we.getRootCause();
				if (rootCause instanceof SQLException) {
					urcode = ((SQLException)rootCause).getErrorCode();
				} else if (rootCause instanceof EJBException) {
					Exception e = ((EJBException)rootCause).getCausedByException();
					if (e instanceof SQLException) {
						urcode = ((SQLException)e).getErrorCode();
					}
				}
				return returnErrorResult(request, we.getTPError(), urcode);
			}
		}

		/**
		 * dispatches the service request from the tuxedo domain
		 */		
		private
		TuxBuffer service(TuxBuffer request) {

			TuxHeader reqHeader = request.getHeader();

			int msgtype = reqHeader.getMessageType();
			TuxedoXid xid = reqHeader.getXid();

			TuxBuffer result,temp;
			
			logger.debug("[Executable/service] request msgType : "+msgtype);

			switch (msgtype) {
				// service request
				case Tux.TPCALL :
					// The XA association is opened only when the header asks for a transaction. It
					// is ended in finally so that it closes even if the service throws. The reply
					// reuses the service's result header, with its sequence number set to the
					// request's svci code.
					if(reqHeader.isUseTx())
						xaResource.xaStart(xid);
					
					try {
						temp=executeService(request);
						temp.getHeader().setMessageType(Tux.TPSUCCESS);
						temp.getHeader().setSequenceNumber(reqHeader.getSvciCd());
						temp.getHeader().setDomain(contextName);
					} finally {
						if (reqHeader.isUseTx()) 
							xaResource.xaEnd(xid);						
					}
					
					return temp;

				// xa prepare
				case Tux.TPPREPARE :
					// Prepare expects TPREADY, while commit and rollback expect TPDONE. For
					// example, an xaPrepare that returns XA_RDONLY still yields TPREADY, with
					// XA_RDONLY carried in the svci flags.
					int xaResult =
						xaResource.xaPrepare(xid);
					return
						returnXAResult(reqHeader, Tux.TPREADY, xaResult);
						
				// xa commit
				case Tux.TPCOMMIT :
					xaResult =
						xaResource.xaCommit(xid, false);
					return
						returnXAResult(reqHeader, Tux.TPDONE, xaResult);
						
				// xa rollback
				case Tux.TPROLLBACK :
					xaResult =
						xaResource.xaRollback(xid);
					return
						returnXAResult(reqHeader, Tux.TPDONE, xaResult);

				// ping
				case Tux.TPSTART :
					// A TPSTART ping needs no service and is answered directly with a TPSTART_RPLY
					// control buffer.
					result = new TuxControlBuffer(Tux.TPSTART_RPLY , 0);
					TuxHeader resHeader = result.getHeader();
					resHeader.setSequenceNumber(reqHeader.getSvciCd());
					resHeader.setDomain(contextName);
					return result;

				default :
					// execute catches this and converts it into a TPFAIL reply, so an unknown type
					// does not close the connection.
					throw
						new WebtException(10, " invalid msg type : "+msgtype);
			}
		}

		/**
		 * handles a service request message
		 * 
		 * @param request	request buffer
		 */
		private
		TuxBuffer executeService(TuxBuffer request)
		throws WebtException {
			TuxHeader reqHeader = request.getHeader();
			String serviceName = reqHeader.getServiceName();

			logger.debug("[Executable/executeService] serviceName : "+serviceName);

			JtmaxService service = services.getService(serviceName);
			TuxBuffer result;
			// A missing service becomes a TPFAIL reply through execute's catch, and the connection
			// stays open.
			if (service == null) {
				logger.log("service not found : "+serviceName);
				throw new WebtException(6, "service not found : "+serviceName);
			} else {
				result = (TuxBuffer)service.service(request);
			}

			return result;
		}
		
		/**
		 * handles xa request messagetype
		 * messagetype = XA_PREPARE, XA_COMMIT, XA_ROLLBACK
		 * 
		 * @param reqHeader header of request message
		 * @param messageType expected type of reply message.
		 * @param xaResult
		 * @return
		 */
		private
		TuxBuffer returnXAResult(TuxHeader reqHeader, int messageType, int xaResult) {
			TuxBuffer reply = new TuxControlBuffer(reqHeader);
			TuxHeader header = reply.getHeader();
	
			logger.dev("xa result ["+xaResult+"]");
			header.setDomain(contextName);
			// XA_OK or XA_RDONLY
			if (xaResult == XAResource.XA_OK || xaResult == XAResource.XA_RDONLY)
				header.setMessageType(messageType);
			else
				header.setMessageType(Tux.TPFAIL);
			
			// The raw XA code is always returned in the svci flags, so the caller can tell which
			// failure produced a TPFAIL.
			header.setSvciFlags(xaResult);
			return reply;
		}
		
		/**
		 * send error result to domain
		 *
		 * @param request request buffer
		 * @param tperrno tperrno
		 * @param urcode urcode
		 */
		private
		TuxBuffer	returnErrorResult(TuxBuffer request, int tperrno, int urcode) {
			// The diagnostic code carries only the tperrno; the reply is built from the request
			// header.
			TuxBuffer response = new TuxControlBuffer(request.getHeader());
			TuxHeader resHeader = response.getHeader();
			resHeader.setMessageType(Tux.TPFAIL);
			resHeader.setDiagCode(tperrno);
			return response;
		}
		
		/**
		 * Synchronized because several ServiceExecutables of one connection may finish
		 * concurrently, and their buffers must not interleave on the shared output stream.
		 */
		public synchronized
		void sendResult(TuxBuffer response)
		throws WebtException {
			
			TuxHeader resHeader = response.getHeader();
			
			logger.debug("[Executable/sendResult] "+resHeader.toString());
			logger.debug("[Executable/sendResult] ouput "+output);
			
			output.writeBuffer(response);
			
			logger.log("[Executable/sendResult] "+response);
		}
		
		public
		String getConnID() {
			return new StringBuffer()
					.append(this.connectionID.getGroupName())
					.append(this.connectionID.getConnectionID())
					.toString();
		}
	}
}
