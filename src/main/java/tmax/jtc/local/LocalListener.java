package tmax.jtc.local;

import java.net.ServerSocket;
import java.net.Socket;

import jeus.util.logging.Journal;

import tmax.jtmax.engine.JeusServices;
import tmax.jtmax.engine.StartingException;
import tmax.webt.io.WebtLogger;

/**
 * JTC LocalListener for each IBFS Context. This class gets JTC Request
 * from J2EE domain that follows JTC Protocol.
 */
public
class LocalListener
implements	Runnable {

	// module name
	private String contextName;

	// server socket port number
	private int port;

	// referenced JEUS Connector Service
	private JeusServices services;

	// server socket
	private ServerSocket serverSocket;

	private WorkManager manager;

	// whether the listener keeps accepting connections
	private boolean running;

	// Journal to use
	private Journal logger;

	public LocalListener(String domainName, int port,
		JeusServices services)
		{
		this.contextName = domainName;
		this.services = services;
		this.port = port;
		this.logger = WebtLogger.getLogger(contextName);
	}

	public
	void setupWorkManager(int min, int max, long period, int servicemin, int servicemax)
	throws StartingException {
		this.manager =
			new WorkManager(contextName, services);

		this.manager.initialize(min, max, period, servicemin, servicemax);
	}

	/**
	 * to start the Local Listener in background. If the LocalListener
	 * fails in network I/O from remote domain, it closes the failed
	 * server socket and creates a new one.
	 */
	public
	void startListener()
	throws StartingException {

		initListener();

		Thread listener =
			new Thread(this);
		listener.setName(
			"JTC-LOCALDOMAIN-LISTENER ("+contextName+")");
		listener.setDaemon(true);

		running = true;
		listener.start();
	}

	private
	void initListener()
	throws StartingException {

		try {
			this.serverSocket = new ServerSocket(port);
		} catch(Exception e) {
			throw	new StartingException("fail to create server socket("+port+")");
		}
	}

	/**
	 * to listen request from local jeus servers
	 * and to distribute that request to workmanager.
	 */
	public
	void run() {
		Socket socket = null;

		while (running) {
			try {
				// it block until the client connected to this server
				socket = serverSocket.accept();

				if (running == false) break;

				// make logs of client socket accepted
				logger.log("accepted .. "+socket.toString());

				// to process the client's request
				manager.execute(socket);
			} catch(Exception e)	{
				if (running == false) break;

				logger.log(this+" listener failed by ", e);

				try {
					serverSocket.close();
				} catch(Exception ex) {
				}

				// try to recreate the server socket
				try {
					initListener();
				} catch (Exception ex) {
					logger.directLog(
						"fail to create server socket for "+this, ex);
					// reports fail to run and stops listener
					running = false;
					break;
				}
			}
		} // while end

		logger.log(
			"jtc service context "+this+" is terminated");
	}

	/**
	 * call when jeus connector service is stopping
	 */
	public
	void shutdown() {
		logger.directLog(
			"shutdown start for jtmax context "+this);

		running = false;

		try {
			serverSocket.close();
		} catch(Throwable t) {
		} finally {
			serverSocket = null;
		}

		manager.shutdown();
	}

	/**
	 * get name of jeus ibfs module
	 *
	 * @return jeus ibfs module name
	 */
	public
	String getContextName() {

		return	contextName;
	}

	/**
	 * get total count of userRequests performed.
	 *
	 * @return total count of userRequests
	 */
	public
	int	getTotalRequests() {

		return	manager.getTotalRequests();
	}

	public
	String toString() {

		return
			new StringBuffer()
			.append("JTC-LOCAL[")
			.append(contextName)
			.append(":")
			.append(port)
			.append("]")
			.toString();
	}
}
