/*
 * Accepts TCP connections on one port in a background daemon thread and passes each accepted
 * socket to a WorkManager. setupWorkManager must run before startListener, since run and shutdown
 * use the manager without a null check. startListener opens the server socket, sets the running
 * flag and starts the thread. If accept fails, run closes and reopens the socket and keeps going;
 * it stops when the flag is cleared. shutdown clears the flag, closes the socket so the blocked
 * accept throws, then shuts the manager down.
 */
package tmax.jtmax.engine;

import java.net.ServerSocket;
import java.net.Socket;

import jeus.util.logging.Journal;

import tmax.webt.io.WebtLogger;

public class EJBListener implements Runnable {
    private String contextName;
    private int port;
    private JeusServices services;
    private ServerSocket serverSocket;
    private WorkManager manager;
    /**
     * Cleared by shutdown or by a failed socket recreation; the loop in run ends once it reads
     * false.
     */
    private boolean running;
    private Journal logger;

    public EJBListener(String contextName, int port, JeusServices services) {
        this.contextName = contextName;
        this.services = services;
        this.port = port;
        this.logger = WebtLogger.getLogger(contextName);
    }

    /**
     * The pool bounds and period go unchanged to WorkManager.initialize, which may itself throw
     * StartingException.
     */
    public void setupWorkManager(int min, int max, long period) throws StartingException {
        this.manager = new WorkManager(this.contextName, this.services);
        this.manager.initialize(min, max, period);
    }

    public void startListener() throws StartingException {
        this.initListener();
        Thread listener = new Thread(this);
        listener.setName("JTMAX-LISTENER (" + this.contextName + ")");
        listener.setDaemon(true);
        // Set before the thread starts so the loop's first check already sees true.
        this.running = true;
        listener.start();
    }

    private void initListener() throws StartingException {
        try {
            this.serverSocket = new ServerSocket(this.port);
        } catch (Exception e) {
            // Any failure to bind, such as the port being in use, becomes a StartingException
            // naming the port.
            throw new StartingException("fail to create server socket(" + this.port + ")");
        }
    }

    public void run() {
        while(this.running) {
            try {
                Socket socket = this.serverSocket.accept();
                // Checked again after accept, so a socket accepted while shutdown is under way is
                // not handed to the manager.
                if (this.running) {
                    this.logger.log("accepted .. " + socket.toString());
                    this.manager.execute(socket);
                }
            } catch (Exception e) {
                // After shutdown, closing the socket makes accept throw; this check keeps that
                // expected exception from being logged or causing a reopen.
                if (this.running) {
                    this.logger.log(this + " listener failed by ", e);

                    try {
                        this.serverSocket.close();
                    } catch (Exception ignored) {
                    }

                    // recreate the server socket; give up if that fails too
                    try {
                        this.initListener();
                    } catch (Exception initException) {
                        this.logger.directLog("fail to create server socket for " + this, initException);
                        this.running = false;
                    }
                }
            }
        }

        this.logger.log("jtmax service context " + this + " is terminated");
    }

    public void shutdown() {
        this.logger.directLog("shutdown start for jtmax context " + this);
        this.running = false;

        try {
            this.serverSocket.close();
        } catch (Throwable ignored) {
        } finally {
            this.serverSocket = null;
        }

        // Runs after the socket is closed, so no new sockets reach the manager while it shuts
        // down.
        this.manager.shutdown();
    }

    public String getContextName() {
        return this.contextName;
    }

    public int getTotalRequests() {
        return this.manager.getTotalRequests();
    }

    public String toString() {
        return "JTMAX[" + this.contextName + ":" + this.port + "]";
    }
}
