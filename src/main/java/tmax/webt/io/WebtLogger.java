package tmax.webt.io;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

import jeus.util.logging.Journal;
import tmax.webt.util.JournalFactory;

import tmax.webt.jeus.XidMapper;
import tmax.webt.util.DelegatedJournal;
import tmax.webt.util.WebtConnectionID;
import tmax.webt.util.WebtJournal;

/**
 * <code>WebtLogger</code> is a primary logging manager in Webtos.
 */
public class WebtLogger {
    /**
     * Falls back to "\n" when the line.separator property is not set.
     */
    public static final String ls = System.getProperty("line.separator", "\n");
    /**
     * It represents a logging mode which make Webtos redirect all logging message to System.out.
     */
    public static final int LOGGING_SYSTEM_OUT = -1;
    /**
     * This level turns logging off.
     */
    public static final int LEVEL_OFF    = 2147483647;
    /**
     * This logging topic represents telling something fatal is happened.  It's normally used for reporting of abnormal status of the system where the application is running.
     */
    public static final int LEVEL_FATAL  = 1000;
    /**
     * This logging topic points out an abnormal condition requiring special attention.  It might not be fatal but it may indicate a problem.
     */
    public static final int LEVEL_NOTICE = 900;
    /**
     * This logging topic means some debugging information to be used by the application programmer.
     * In DEBUG mode, the system will generates much more information into log file to debug specific problems.
     */
    public static final int LEVEL_DEBUG  = 500;
    /**
     * This logging topic is used to trace some information about system operations in rare cases.  This topic is not related to the DEBUG topic.
     * In INFO mode, the system will generate some messages to inform users the current system operation status at exceptional cases.
     */
    public static final int LEVEL_INFO   = 700;
    /**
     * You can activ this logging topic in order to make the zack system provider and developer trace the logging information to find errors in the system.
     */
    public static final int LEVEL_DEV    = -2147483647;

    /** <code>factories</code> is a map of <code>JournalFactory</code> mapped with application group name. */
    private static Map factories;
    /** <code>loggers</code> is a map of logger mapped with application group name. */
    private static Map loggers;

    static {
        // The root key "tmax.webt" is registered up front. Every recursive getLogger lookup ends
        // there, and getDefaultLogger depends on it.
        factories = new HashMap();
        loggers = new HashMap();
        JournalFactory factory = new JournalFactory() {
            public Journal createLogger(String name) {
                // The writer auto-flushes, so each println reaches System.out straight away.
                return new WebtJournal(name, new PrintWriter(System.out, true));
            }
        };
        factories.put("tmax.webt", factory);
        loggers.put("tmax.webt", factory.createLogger("tmax.webt"));
    }
    /**
     * Sets a default factory when intialized loggerManager can't handle with the group id in which there are no individually factory.
     * The default factory which was previously set if any will be replaced by the one you register.
     * @param factory which would be used to return a logger facility when there is no avaialble logger for requested group id.<br>
     *                The default factory prints logging message to System.out.
     */
    public static synchronized void setDefaultFactory(JournalFactory factory) {
        factories.put("tmax.webt", factory);
        // The root logger is rebuilt at once. Delegated loggers created earlier stay in the map
        // and keep the parent they were built with.
        loggers.put("tmax.webt", factory.createLogger("tmax.webt"));
    }
    /**
     * Sets an individual factory according to the application group id(namespace).
     * The factory which was previously set if any will be replaced by the one you register.
     * @param xmlns represents the application group id.
     * @param factory is set for the group id.
     */
    public static synchronized void addFactory(String xmlns, JournalFactory factory) {
        // null maps to the root key; otherwise the key is "tmax.webt." plus xmlns, e.g. "app.sub"
        // gives "tmax.webt.app.sub".
        String key = new StringBuffer("tmax.webt").append(xmlns == null ? "" : new StringBuffer(".").append(xmlns).toString()).toString();
        // Only the factory is stored. A logger already cached under this key is still returned by
        // getLogger.
        factories.put(key, factory);
    }
    /**
     * @param xmlns represents the application group id.
     * @return a factory which was previously set, or null.
     */
    public static synchronized JournalFactory getFactory(String xmlns) {
        String key = new StringBuffer("tmax.webt").append(xmlns == null ? "" : new StringBuffer(".").append(xmlns).toString()).toString();
        return (JournalFactory)factories.get(key);
    }
    /**
     * @param logLevel an appropriate value which corresponds to the log level. Values are {info, debug, dev}.
     * @return log level value.
     */
    public static int getLogLevel(String logLevel) {
        if ("info".equalsIgnoreCase(logLevel))
            return LEVEL_INFO;
        if ("debug".equalsIgnoreCase(logLevel))
            return LEVEL_DEBUG;
        if ("dev".equalsIgnoreCase(logLevel))
            return LEVEL_DEV;
        // A null or unrecognised name turns logging off.
        return LEVEL_OFF;
    }
    /**
     * creates a delegated journal to its parent.
     * @param parent is parent of the delegated journal.
     * @param id is specific id of delegated journal.
     * @return a journal which is delegated to the parent's through the specific id.
     */
    public static synchronized Journal createDelegated(Journal parent, String id) {
        String key = new StringBuffer("tmax.webt").append(".").append(id).toString();
        Journal delegated = new DelegatedJournal(parent);
        // The parent's level is copied once, at creation.
        delegated.setLogLevel(parent.getLogLevel());
        loggers.put(key, delegated);
        return delegated;
    }
    /**
     * get logger for certain namespace(xmlns).
     * @param xmlns is namespace related with request from client.
     */
    public static synchronized Journal getLogger(String xmlns) {
        String key = new StringBuffer("tmax.webt").append(xmlns == null ? "" : new StringBuffer(".").append(xmlns).toString()).toString();
        Journal logger = (Journal)loggers.get(key);
        if (logger == null) {
            JournalFactory factory = getFactory(xmlns);
            if (factory == null) {
                // With no factory registered, the lookup walks up the dotted name, e.g. "a.b.c" to
                // "a.b" to "a" and then null, the root. It ends because the root is always
                // present, and each missing level is cached as a delegated journal.
                int dot = xmlns == null ? -1 : xmlns.lastIndexOf('.');
                Journal parent = getLogger(xmlns == null || dot < 0 ? null : xmlns.substring(0, dot));
                return createDelegated(parent, xmlns);
            } else {
                loggers.put(key, logger = factory.createLogger(xmlns));
            }
        }
        return logger;
    }
    /**
     * get logger for certain client's connection ID.
     * @param id is logging request's connection id.
     */
    public static Journal getLogger(WebtConnectionID id) {
        // Non-pooled connections always log through the root logger.
        if (!id.isPooledConnection())
            return getDefaultLogger();
        return getLogger(id.getGroupName());
    }
    /**
     * create logger for certain Zack.
     * @param logLevel is the log level flag for Zack (0: off, 2: debug, otherwise info).
     * @param writer is the output to store logging information that occurs in Zack.
     */
    public static void createLogger(final int logLevel, final PrintWriter writer) {
        JournalFactory factory = new JournalFactory() {
            public Journal createLogger(String loggerName) {
                Journal ret = new WebtJournal(loggerName, writer);
                // 0 turns logging off, 2 selects debug, and any other value selects info.
                ret.setLogLevel(logLevel == 0 ? LEVEL_OFF : logLevel == 2 ? LEVEL_DEBUG : LEVEL_INFO);
                return ret;
            }
        };
        setDefaultFactory(factory);
    }
    /**
     * get default logger.
     * @return logger which is mapped with its default namespace.
     */
    public static Journal getDefaultLogger() {
        return (Journal)loggers.get("tmax.webt");
    }
    
    public static void main(String[] args) throws IOException {
    	XidMapper.init();
	}
}
