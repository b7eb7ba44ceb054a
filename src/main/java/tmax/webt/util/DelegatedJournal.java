/*
 * Wraps another Journal and forwards each level-named call to the wrapped journal's directLog only
 * if that call's level passes a threshold held here. Each of info, log, warning, severe, debug and
 * dev is tied to one WebtLogger level and is dropped early when isLoggable rejects it. directLog,
 * setUseParentHandlers and getLoggerName go straight to the wrapped journal with no check.
 */
package tmax.webt.util;

import jeus.util.logging.Journal;

import tmax.webt.io.WebtLogger;

public class DelegatedJournal
	implements Journal {

	/**
	 * Threshold used by isLoggable; it starts at 0 until setLogLevel is called, so until then any
	 * level of 0 or more passes.
	 */
	private int 	logLevel;
	private Journal	journal;

	public DelegatedJournal( Journal journal )
	{
		this.journal = journal;
	}

	public String getLoggerName()
	{
		return journal.getLoggerName();
	}

	public boolean isLoggable(int level) {
        // A level passes when it is at or above the threshold: with logLevel 3, levels 3 and 5
        // pass and level 2 is dropped.
        if ( level >= logLevel ) return true;
        else return false;
    }

	public void info( String message )
	{
        if ( !isLoggable( WebtLogger.LEVEL_INFO ) ) {
        	return;
		}

		journal.directLog( message );
	}

	public void info( String message, Throwable t )
	{
        if ( !isLoggable( WebtLogger.LEVEL_INFO ) ) {
			return;
        }

		journal.directLog( message, t );
	}

	public void warning( String message )
	{
        // Warnings are checked against LEVEL_NOTICE.
        if ( !isLoggable( WebtLogger.LEVEL_NOTICE ) ) {
			return;
        }

		journal.directLog( message );
	}

	public void warning( String message, Throwable t )
	{
        if ( !isLoggable( WebtLogger.LEVEL_NOTICE ) ) {
			return;
        }

		journal.directLog( message, t );
	}

	public void severe( String message )
	{
        if ( !isLoggable( WebtLogger.LEVEL_FATAL ) ) {
			return;
        }

		journal.directLog( message );
	}

	public void severe( String message, Throwable t )
	{
        if ( !isLoggable( WebtLogger.LEVEL_FATAL ) ) {
			return;
        }

		journal.directLog( message, t );
	}

    /**
     * Forwards unconditionally, bypassing the threshold.
     */
    public void directLog( String message )
    {
		journal.directLog( message );
	}

	public void directLog( String message, Throwable t )
	{
		journal.directLog( message, t );
	}

	public void setUseParentHandlers( boolean useParentHandlers ) {
		journal.setUseParentHandlers( useParentHandlers );
	}

	public void log( String message )
	{
		// log is filtered exactly like info.
		if ( !isLoggable( WebtLogger.LEVEL_INFO ) ) {
        	return;
		}

		journal.directLog( message );
	}

	public void log( String message, Throwable t )
	{
        if ( !isLoggable( WebtLogger.LEVEL_INFO ) ) {
        	return;
		}

		journal.directLog( message, t );
	}

	public void debug( String message )
	{
        if ( !isLoggable( WebtLogger.LEVEL_DEBUG ) ) {
        	return;
		}

		journal.directLog( message );
	}

	public void debug( String message, Throwable t )
	{
        if ( !isLoggable( WebtLogger.LEVEL_DEBUG ) ) {
        	return;
		}

		journal.directLog( message, t );
	}

	public void dev( String message )
	{
        if ( !isLoggable( WebtLogger.LEVEL_DEV ) ) {
        	return;
		}

		journal.directLog( message );
	}

	public int getLogLevel() {
		return logLevel;
	}

	public void setLogLevel( int level ) {
		logLevel = level;
	}

}
