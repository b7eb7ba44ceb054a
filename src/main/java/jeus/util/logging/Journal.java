/*
 * Declares a logger contract that is addressed by name, with an integer level that can be read,
 * set and tested through isLoggable before a message is built. It offers several message methods,
 * most of them with a variant that also takes a Throwable.
 */
package jeus.util.logging;

public interface Journal {
	public String getLoggerName();
	
	public boolean isLoggable(int level);
	
	public void info(String msg) ;
	public void info(String msg, Throwable e);
	
	public void warning(String msg);
	public void warning(String msg, Throwable e);
	
	public void severe(String msg);
	public void severe(String msg, Throwable e);
	
	public void log(String msg);
	public void log(String msg, Throwable e);
	
	public void debug(String msg);
	public void debug(String msg, Throwable e);
	
	public void dev(String msg);
	
	public int getLogLevel();
	public void setLogLevel(int lvl);
	
	public void directLog(String msg);
	public void directLog(String msg, Throwable e);
	
	public void setUseParentHandlers(boolean b);
	
}
