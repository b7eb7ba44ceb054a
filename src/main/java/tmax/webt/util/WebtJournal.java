/*
 * Writes timestamped log lines either to standard output or to a buffered file opened in append
 * mode, dropping messages below the configured level. Each public logging method checks isLoggable
 * and then calls printLog. printLog prefixes the time and thread name, writes the line, and asks
 * checkLogfileDate whether the file has aged past validDays; if so, changeLogFile reopens the
 * writer under a new date-stamped name from getRollingFileName. The writer and lastCreated are
 * shared state, touched only inside synchronized methods.
 */
package tmax.webt.util;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import jeus.util.logging.Journal;

import tmax.webt.WebtSystem;
import tmax.webt.io.WebtLogger;

/**
 *   JEUS Journal 인터페이스 구현
 *
 */

public class WebtJournal implements Journal {
	/**
	 * Reused only inside the synchronized checkLogfileDate, so concurrent callers do not
	 * interleave setTime and get.
	 */
	private Calendar calendar = Calendar.getInstance();
	private SimpleDateFormat logFormat = new SimpleDateFormat("[yyyy.MM.dd HH:mm:ss:SSS] ");

	private int    logLevel;
	private String loggerName;
	private String logDir;
	private String logFile;
	private PrintWriter logout;
	private int bufferSize;
    private String dateFormat = "MMddyyyy";
	/**
	 * A negative validDays disables rolling; lastCreated holds the day-of-year of the current
	 * rolling file and stays -1 until getRollingFileName runs.
	 */
	private int validDays = -1;
	private int lastCreated = -1;

	/**
	 * With a caller-supplied writer, lastCreated stays -1, so checkLogfileDate never triggers a
	 * roll.
	 */
	public WebtJournal(String loggerName, PrintWriter logout) {
		this.loggerName = loggerName;
		this.logout = logout;
	}

	public WebtJournal(String loggerName, String _logDir, String _logFile, int _bufferSize, int _validDays) throws IOException
	{
		this(loggerName, _logDir, _logFile, _bufferSize, _validDays, "MMddyyyy");
	}

	public WebtJournal(String loggerName, String _logDir, String _logFile, int _bufferSize, int _validDays, String dateFormat) throws IOException {
		this.loggerName = loggerName;
		validDays = _validDays;
		bufferSize = _bufferSize;
		this.dateFormat = dateFormat;

		// With no directory, output goes to auto-flushing stdout, and rolling stays off because
		// lastCreated is never set.
		if(_logDir == null) {
			logout = new PrintWriter(System.out, true);
			printLog(new StringBuffer(logFormat.format(new Date())).append("WebT(version:{").append(WebtSystem.version()).append("}) logger start").toString());
			return;
		}

		logDir = _logDir;
		logFile = _logFile;
		// Only a positive validDays gives a dated name; with 0, the plain name is used and
		// lastCreated stays -1, so that file never rolls.
		String fileName = (validDays > 0 ? getRollingFileName() : _logFile);
		logout = createFileWriter(_logDir, fileName, _bufferSize);
		printLog(new StringBuffer(logFormat.format(new Date())).append("WebT(version:{").append(WebtSystem.version()).append("}) logger start").toString());
	}

	public void setDateFormat(String format) {
		dateFormat = format;
	}

	private String getRollingFileName() {
		// A name with no dot keeps the whole name as prefix and gets ".log": "server" becomes
		// prefix "server" and suffix ".log".
		int pos = logFile.lastIndexOf(".");                                                  
		String prefix = (pos < 0 ? logFile : logFile.substring(0, pos));  
		String postFix = (pos < 0 ? ".log" : logFile.substring(pos));  
		Calendar calendar = Calendar.getInstance();            
		lastCreated = calendar.get(Calendar.DAY_OF_YEAR);
		// The prefix and suffix are quoted so they are printed literally around the date:
		// "webt.log" with "MMddyyyy" gives the pattern 'webt_'MMddyyyy'.log', which is "webt_"
		// plus month, day and year digits plus ".log".
		return new SimpleDateFormat(new StringBuffer("'").append(prefix).append("_'").append(dateFormat).append("'").append(postFix).append("'").toString()).format(calendar.getTime());
	}

	private PrintWriter createFileWriter(String dir, String file, int bufferSize) throws FileNotFoundException {
		File fileObj = new File(dir, file);
        // Missing parent directories are created so that opening the stream does not fail for a
        // new path.
        if (fileObj.getParent() != null) new File(fileObj.getParent()).mkdirs();
		// 파일을 append mode로 연다.
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(fileObj, true);
		} catch(Throwable tr) {
			// If opening in append mode throws anything, the file is opened again without append,
			// which truncates it.
			fos = new FileOutputStream(fileObj);
		}
        BufferedOutputStream bos = new BufferedOutputStream(fos, bufferSize);
        // With auto-flush on, each println pushes its line through the buffer to the file.
        return new PrintWriter(bos, true);
	}

	private synchronized boolean checkLogfileDate(long current) {
		if(lastCreated == -1 || validDays < 0)
			return false;
		calendar.setTime(new Date(current));
		int today = calendar.get(Calendar.DAY_OF_YEAR);

		if(today == lastCreated)
			return false;
		boolean change;
		// Day-of-year differences roll over the year end using 365: lastCreated 360, today 3,
		// validDays 7 gives 365-360+3=8, so a roll happens. Same year: 10 to 15 gives 5, so no
		// roll.
		if(today > lastCreated)
			change = (today - lastCreated >= validDays);
		else
			change = ((365 - lastCreated + today) >= validDays);
			
		if(change) {                                                                                           
			lastCreated = today;                                                                        
		} 
		return change;
	}

	/**
	 * The old writer is closed first; if reopening fails, output falls back to stdout and both
	 * fields are reset, so checkLogfileDate returns false from then on.
	 */
	private void changeLogFile() {
		try {
			logout.close();
			String fileName = (validDays > 0 ? getRollingFileName() : logFile);
			logout = createFileWriter(logDir, fileName, bufferSize);
		} catch(Exception ioe) {
			logout = new PrintWriter(System.out, true);	
			validDays = -1;
			lastCreated = -1;
		}
	}

	public boolean isLoggable(int level) {
		// Only messages whose level value is at least logLevel pass.
		if(level >= logLevel)
			return true;
		else
			return false;
	}

	public void info(String message) {
		if(!isLoggable(WebtLogger.LEVEL_INFO))
			return;
		printLog(message);
	}

	public void info(String message, Throwable t) {
		if(!isLoggable(WebtLogger.LEVEL_INFO))
			return;
		printLog(message);
		printLog(t);
	}

	public void warning(String message) {
		if(!isLoggable(WebtLogger.LEVEL_NOTICE))
			return ;
		printLog(message);
	}

	public void warning(String message, Throwable t) {
		if(!isLoggable(WebtLogger.LEVEL_NOTICE))
			return ;
		printLog(message);
		printLog(t);
	}

	public void severe(String message) {
		if(!isLoggable(WebtLogger.LEVEL_FATAL))
			return ;
		printLog(message);
	}

	public void severe(String message, Throwable t) {
		if(!isLoggable(WebtLogger.LEVEL_FATAL))
			return ;
		printLog(message);
		printLog(t);
	}
	
	/**
	 * Writes regardless of logLevel.
	 */
	public void directLog(String message) {
		printLog(message);
	}

	public void directLog(String message, Throwable t) {
		printLog(message);
		printLog(t);
	}
	
//////////////////////////////jeus.util.logging.Journal interface//////////////////////////////////////
	public void setUseParentHandlers(boolean val) {
	}
//////////////////////////////////////////////////////////////////////////////////////////////////////

	public void log(String message) {
		if(!isLoggable(WebtLogger.LEVEL_INFO))
			return ;
		printLog(message);
	}

	public void debug(String message) {
		if(!isLoggable(WebtLogger.LEVEL_DEBUG))
			return ;
		printLog(message);
	}

	public void debug(String message, Throwable t) {
		if(!isLoggable(WebtLogger.LEVEL_DEBUG))
			return ;
		printLog(message);
		printLog(t);
	}

	public void dev(String message) {
		if(!isLoggable(WebtLogger.LEVEL_DEV))
			return;
		// Tags the line with the low 16 bits of the thread's hashCode in hex; a hash of 0x1234ABCD
		// gives "[THRD-abcd]".
		StringBuffer threadNum = new StringBuffer("[THRD-").append(Integer.toHexString(Thread.currentThread().hashCode()&0x0000FFFF)).append("]");
		printLog(new StringBuffer(threadNum).append(message).toString());
	}

	public int getLogLevel() {
		return this.logLevel;
	}

	/**
	 * Unlike the one-argument log, this overload skips the level check.
	 */
	public void log(String msg, Throwable tr) {
		printLog(msg);
		printLog(tr);
	}

	private synchronized void printLog(String str) {
		long current = System.currentTimeMillis();
		// The date check runs after writing, so the line that triggers a roll still lands in the
		// old file.
		logout.println(new StringBuffer(logFormat.format(new Date(current))).append("[T:").append(Thread.currentThread().getName()).append("]").append(str).toString());

		// 로그파일이 정해진 날짜로부터 validDays 이상이 경과되었다면 파일을 새롭게 변경해준다.
		if(checkLogfileDate(current))
			changeLogFile();
	}

	/**
	 * Stack traces get no timestamp and never trigger the roll check.
	 */
	private synchronized void printLog(Throwable tr) {
		tr.printStackTrace(logout);
	}

	private synchronized void flush() {
		logout.flush();
	}

	public String getLoggerName() {
		return this.loggerName;
	}

	public void setLogLevel(int logLevel) {
		this.logLevel = logLevel;
	}

	public String getLogLevelString() {
		// Any value other than these three cases is reported as "dev".
		switch(this.logLevel) {
		case WebtLogger.LEVEL_INFO :
			return "info";
		case WebtLogger.LEVEL_DEBUG :
			return "debug";
		case WebtLogger.LEVEL_OFF :
			return "none";
		default :
			return "dev";
		}
	}

	public String toString() {
		StringBuffer buf = new StringBuffer(128);
		buf.append("\tlog level                 : ").append(this.getLogLevelString());
		// For a stdout or writer-based journal, logDir and logFile are null and append as "null".
		buf.append(WebtProperties.LS).append("\tlog file places           : ").append(logDir);
		buf.append(WebtProperties.LS).append("\tlog file name             : ").append(logFile);
		buf.append(WebtProperties.LS).append("\tlog buffer size           : ").append(bufferSize);
		return buf.toString();
	}
}
