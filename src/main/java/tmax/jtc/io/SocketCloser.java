/*
 * Closes one socket on its own thread, writing dev-level log lines before and after the close. It
 * swallows any Exception or Throwable that the close raises.
 */
package tmax.jtc.io;

import java.net.Socket;

import jeus.util.logging.Journal;

import tmax.webt.io.WebtLogger;

class SocketCloser  extends Thread {
		private Socket socket;
		private Journal logger;

		public SocketCloser(Socket socket, Journal logger) {
			this.socket = socket;
			this.logger = logger;
		}

		public void run() {
			try{
				// The closed check skips a second close and its log lines when the socket already
				// reports closed.
				if(!socket.isClosed()) {
				    if ( logger.isLoggable(WebtLogger.LEVEL_DEV))
				        logger.dev("socket close start");
					socket.close();
					if ( logger.isLoggable(WebtLogger.LEVEL_DEV))
					    logger.dev("socket close end");
				}else {
	                if ( logger.isLoggable(WebtLogger.LEVEL_DEV))
	                    logger.dev("socket is closed");
	
				}
			}catch(Exception e){
				// close failures are ignored
			}catch(Throwable e){				
				// close failures are ignored
			}
		}
		
	}
