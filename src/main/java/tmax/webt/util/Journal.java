/*
 * Declares a named logging sink with an adjustable integer level, an isLoggable check, and plain,
 * Throwable-carrying, debug, dev and direct message methods.
 */
package tmax.webt.util;

public interface Journal
{
	public String getLoggerName();

	public boolean isLoggable(int level);

	public void log(String msg);

	public void log(String msg, Throwable t);

	public void debug(String msg);

	public void dev(String msg);

	public int getLogLevel();

	public void setLogLevel(int level);

	public void directLog(String msg);

	public void directLog(String msg, Throwable t);
}
