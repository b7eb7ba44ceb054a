/*
 * Loads the webt.properties settings once, during class initialization, and turns them into static
 * fields for charset, logging, the FDL table, header type and pool monitoring. The file named by
 * the webt.properties system property is tried first, then /webt.properties on the classpath.
 * After loading, the logger is rebuilt from the log.* keys. initSystem then applies the FDL file
 * and charset to WebtSystem, printWebtEnvInfo reports the settings, and initPool builds
 * connection-pool groups and, when tux.local.name is set, a Tuxedo local domain with its services
 * and remote domains. All private getters read the shared props object.
 */
package tmax.webt.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TreeMap;

import jeus.transaction.TMCommonService;
import jeus.transaction.TMException;
import jeus.util.logging.Journal;
import tmax.webt.util.JournalFactory;

import tmax.jtc.TuxedoLocalDomain;
import tmax.jtc.TuxedoManager;
import tmax.jtc.TuxedoRemoteDomain;
import tmax.jtc.external.TuxXAResourceFactory;
import tmax.jtmax.descriptor.BeansServiceDescriptor;
import tmax.jtmax.descriptor.EJBServiceDescriptor;
import tmax.jtmax.engine.StartingException;
import tmax.webt.WebtConfigException;
import tmax.webt.WebtConnectionGroup;
import tmax.webt.WebtConnectionPool;
import tmax.webt.WebtSystem;
import tmax.webt.io.ClusteredWebtConnectionGroup;
import tmax.webt.io.WebtHeader;
import tmax.webt.io.WebtLogger;

public final class WebtProperties
{
	/**
	 * Assigned in initProperties before any getter runs. Every get* helper reads it, so calling
	 * one earlier would fail on a null reference.
	 */
	private static Properties props;

	public static final int DEFAULT_INBUF_SIZE = 4096;
	public static final int DEFAULT_OUTBUF_SIZE = 4096;
	public static final int DEFAULT_TUXBUF_SIZE = 4096;

	/**
	 * Uses the platform line separator, with "\n" as the fallback. Joins the lines of the
	 * environment report built in printWebtEnvInfo.
	 */
	public static final String LS = System.getProperty("line.separator", "\n");

	public static final String DEFAULT_LOG_LEVEL = "info";

	public static final String DEFAULT_FACTORY_NAME = "tmax.webt";
	public static final String DEFAULT_LOGGER_NAME = "tmax.webt";
	public static final String DEFAULT_LOGFILE_NAME = "webt.log";
	public static final String DEFAULT_DATE_FORMAT = "MMddyyyy";
	public static final String DEFAULT_LOG_FORMAT = "[yyyy.MM.dd HH:mm:ss:SSS]";
	public static final int DEFAULT_LOG_BUFFER_SIZE = 512;
	/**
	 * Passed through getPositiveIntegerWithDefault, which does not check the default itself. A
	 * missing or non-positive log.valid.days therefore reaches the journal as -1.
	 */
	public static final int DEFAULT_VALID_DAY = -1;

	public static final boolean DEFAULT_PROVISION = true;
	public static final int DEFAULT_INIT_POOL = 5;
	public static final int DEFAULT_MAX_POOL = 20;
	public static final int DEFAULT_INCREASE_RATE = 3;
	public static final int DEFAULT_IDLE_TIME = 600;
	public static final int DEFAULT_ROLLING_TIMEOUT = 5;
	public static final int DEFAULT_CONNECTION_TIMEOUT = 20;
	public static final int DEFAULT_TP_TIMEOUT = 60;
	public static final int DEFAULT_TX_TIMEOUT = 180;
	public static final int DEFAULT_TXBLOCK_TIMEOUT = 60;

	public static final int DEFAULT_TUX_TP_TIMEOUT = 1000;
	public static final int DEFAULT_TUX_TX_TIMEOUT = 30;
	public static final int DEFAULT_TUX_READ_TIMEOUT = 0;

	public static final int INVALID_TIMEOUT_VALUE = -1;

	public static final int DEFAULT_RETRY_DELAY = 5;
	public static final int DEFAULT_MONITOR_INTERVAL = 60;

	/**
	 * Chosen once, at class load. Boolean.getBoolean is true only when the system property
	 * tmaxapmgid equals "true" ignoring case; in that case this is "extendedV4", otherwise
	 * "default". Serves as the fallback for both headerType and each group's header.type.
	 */
	public static final String DEFAULT_HEADER_TYPE =
			Boolean.getBoolean("tmaxapmgid") ? "extendedV4" : "default";

	// getConnection() 할때 getConnectionCheckedAlive()
	public static final boolean DEFAULT_CHECK_ACQUIRED =
			Boolean.getBoolean("connectionPool.getConnectionCheckedAlive");

	/**
	 * Read from a JVM system property, not from webt.properties. Becomes the default for each pool
	 * group's encryption key.
	 */
	public static final boolean DEFAULT_ENCRYPTION_POLICY = Boolean.getBoolean("enableCryptService");

	// checking connection during monitoring
	public static final boolean CHECK_FIRST_CONNECTION =
			Boolean.getBoolean("monitoring.checkFirstConnection");

	/**
	 * These fields have no initializers, so values set by initProperties during static
	 * initialization are kept. When no properties stream is found, they stay at their Java
	 * defaults (null, false or 0).
	 */
	public static String FDL_FILE;
	public static boolean ENABLE_PIPE;
	public static boolean SERVER_MODE;
	public static boolean USE_JTMAX;
	public static String DEFAULT_CHARSET;

	public static boolean EXTENDED_HEADER;
	/**
	 * 1 when extendedHeader is true; otherwise the index WebtHeader returns for the headerType
	 * string.
	 */
	public static int HEADER_TYPE;
	public static int MONITOR_INTERVAL;
	public static boolean ENABLE_FAILBACK;
	public static boolean ENABLE_CHECKALIVE;

	public static boolean ENABLE_FAST_BACKUP;
	public static boolean SOCKET_KEEP_ALIVE;

	private static Journal logger;

	public static boolean EVENT_NO_THREAD;

	public static boolean JTC_TEST_RECOVER;

	public static boolean JTC_TEST_XID;

	/**
	 * Set to true only at the end of a complete successful load. An exception anywhere in the load
	 * resets it to false, so a later call repeats the whole process.
	 */
	public static boolean inited;

	// temporary journal definition
	static
	{
		// Static initializers run in textual order. This block therefore creates a console journal
		// before the next block calls initProperties, which logs through it.
		logger = new WebtJournal(DEFAULT_LOGGER_NAME, new PrintWriter(System.out, true));
		EVENT_NO_THREAD = Boolean.getBoolean("webt.event.nothread");
		JTC_TEST_RECOVER = false;
		JTC_TEST_XID = false;
	}

	static
	{
		// Runs the load as part of class initialization, so the first use of any static member
		// here triggers it.
		initProperties();
	}

	/**
	 * Finds a stream in this order: the file at the webt.properties system property path, then
	 * /webt.properties from the classpath. It then parses the stream and runs the setup steps.
	 * Returns at once when an earlier call already succeeded.
	 */
	public static void initProperties()
	{
		System.out.println("[webt] init properties start");
		if (inited)
		{
			System.out.println("[webt] recall initProperties()");
			return;
		}
		// Set before the stream lookup, so it is updated even when no properties file is found.
		SERVER_MODE = Boolean.getBoolean("webt.server");
		String initPath = null;
		try
		{
			// If reading the system property throws (for example a SecurityException), initPath
			// becomes null and the classpath lookup is used instead.
			initPath = System.getProperty("webt.properties");
			logger.log("webt.properties system properties > " + initPath);
		}
		catch (Throwable e)
		{
			initPath = null;
		}
		InputStream in = null;
		try
		{
			if (initPath != null)
			{
				try
				{
					File file = new File(initPath);
					// A missing file, or a failure opening it, leaves in as null, so control falls
					// through to the classpath resource.
					if (file.exists())
						in = new FileInputStream(file);
				}
				catch (Exception e)
				{
					in = null;
				}
			}
			if (in == null)
			{
				// Resolves this class once through Class.forName and caches it in
				// webtPropertiesClass for later calls.
				Class clazz = webtPropertiesClass;
				if (clazz == null)
				{
					try
					{
						clazz = Class.forName("tmax.webt.util.WebtProperties");
					}
					catch (ClassNotFoundException e)
					{
						throw new NoClassDefFoundError(e.getMessage());
					}
					webtPropertiesClass = clazz;
				}
				// The leading slash resolves the name from the classpath root, not from this
				// class's package.
				URL propurl = clazz.getResource("/webt.properties");
				if (propurl != null)
				{
					logger.log("webt.properties url > " + propurl.getPath());
					in = clazz.getResourceAsStream("/webt.properties");
				}
			}
			// A fresh, empty Properties replaces any earlier one even when no stream was found, so
			// later getter calls see no keys instead of a null object.
			props = new Properties();
			if (in != null)
			{
				props.load(in);

				// A blank or whitespace-only defaultCharset leaves DEFAULT_CHARSET unchanged.
				String tmpStr = props.getProperty("defaultCharset");
				if (tmpStr != null)
				{
					tmpStr = tmpStr.trim();
					if (!tmpStr.equals(""))
						DEFAULT_CHARSET = tmpStr;
				}
				// A null log.dir makes the factory write to System.out instead of a file.
				String LOG_DIR = getStringWithDefault("log.dir", null);
				String LOG_FILE = getStringWithDefault("log.file", DEFAULT_LOGFILE_NAME);
				String LOG_LEVEL = getStringWithDefault("log.level", DEFAULT_LOG_LEVEL);
				String LOG_DATE_FORMAT =
						getStringWithDefault("log.file.date.format", DEFAULT_DATE_FORMAT);
				// A value of zero, a negative value or a non-numeric value each fall back to 512.
				int LOG_BUFSIZE =
						getPositiveIntegerWithDefault("log.bufsize", DEFAULT_LOG_BUFFER_SIZE);
				int LOG_VALID_DAYS = getPositiveIntegerWithDefault("log.valid.days", DEFAULT_VALID_DAY);

				// Installs the configured factory as the default and swaps the temporary console
				// journal for its logger. All later messages in this class go to the new
				// destination.
				WebtJournalFactory factory = new WebtJournalFactory(WebtLogger.getLogLevel(LOG_LEVEL),
						LOG_DIR, LOG_FILE, LOG_BUFSIZE, LOG_VALID_DAYS, LOG_DATE_FORMAT);
				WebtLogger.setDefaultFactory(factory);
				logger = WebtLogger.getDefaultLogger();
				logger.info("default logger file created!!");
				System.out.println("Logger gogo!!");
				FDL_FILE = getStringWithDefault("fdl.file", null);
				ENABLE_PIPE = getBooleanWithDefault("pipe", false);
				EXTENDED_HEADER = getBooleanWithDefault("extendedHeader", false);

				// Read even when extendedHeader is true, but in that case the fixed index 1 wins.
				String headerType = getStringWithDefault("headerType", DEFAULT_HEADER_TYPE);
				if (EXTENDED_HEADER)
					HEADER_TYPE = 1;
				else
					HEADER_TYPE = WebtHeader.getHeaderTypeIndex(headerType);

				ENABLE_FAILBACK = getBooleanWithDefault("monitoring.pool.failback", false);
				ENABLE_CHECKALIVE = getBooleanWithDefault("monitoring.pool.checkAlive", false);
				MONITOR_INTERVAL = getIntegerWithDefault("monitoring.pool.interval",
						DEFAULT_MONITOR_INTERVAL);

				ENABLE_FAST_BACKUP = getBooleanWithDefault("enableFastBackup", false);
				SOCKET_KEEP_ALIVE = getBooleanWithDefault("enableJavaSocketKeepAlive", false);

				// These steps run in order, and inited is set only after all of them finish. An
				// exception in any step skips the rest and lands in the catch below.
				initSystem();
				printWebtEnvInfo();
				initPool();
				inited = true;
			}
			else
				logger.log("webt.properties file is not found");
		}
		catch (Exception e)
		{
			// WebtConfigException is thrown from methods that do not declare it, so it is
			// unchecked and also ends up here, along with I/O and parsing errors.
			e.printStackTrace();
			inited = false;
		}
		finally
		{
			// The stream is closed whichever branch was taken, including after a failed load.
			if (in != null)
			{
				try
				{
					in.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * A failure loading the FDL file is logged with message 5106 and does not stop the load. The
	 * charset is applied only when defaultCharset was set.
	 */
	private static void initSystem()
	{
		if (FDL_FILE != null)
			try
			{
				WebtSystem.createDefaultFieldKeyTable(FDL_FILE);
				logger.directLog(MessageUtil.getText(null, 5105, FDL_FILE));
			}
			catch (Exception e)
			{
				logger.directLog(MessageUtil.getText(null, 5106, FDL_FILE), e);
			}
		if (DEFAULT_CHARSET != null)
			WebtSystem.setDefaultCharset(DEFAULT_CHARSET);
	}

	private static void printWebtEnvInfo()
	{
		// Returns before building the report when INFO messages would be dropped.
		if (!logger.isLoggable(WebtLogger.LEVEL_INFO))
			return;

		StringBuffer buf = new StringBuffer(512);
		buf.append(LS).append("\t>>>>> WebtSystem Properties <<<<< ");
		buf.append(LS).append(logger.toString());
		buf.append(LS).append("\tfdl file                  : ").append(FDL_FILE);
		buf.append(LS).append("\tenable/disable pipe       : ").append(ENABLE_PIPE);
		buf.append(LS).append("\tdefault character set     : ").append(DEFAULT_CHARSET);
		buf.append(LS).append("\textended tmax header size : ").append(EXTENDED_HEADER);
		buf.append(LS).append("\tpool alive check          : ").append(ENABLE_CHECKALIVE);
		buf.append(LS).append("\tmonitoring interval time  : ").append(MONITOR_INTERVAL).append(LS);

		logger.log(buf.toString());
	}

	/**
	 * For required keys. Returns the trimmed value; an absent key throws WebtConfigException.
	 */
	private static String getStringValue(String key) throws WebtConfigException
	{
		String ret = props.getProperty(key);
		if (ret != null)
			return ret.trim();
		else
			throw new WebtConfigException("required key '" + key + "' is not set");
	}

	/**
	 * For required integer keys. For example, " 8080 " gives 8080, while "80a" or an absent key
	 * throws WebtConfigException.
	 */
	private static int getIntegerValue(String key) throws WebtConfigException
	{
		String ret = props.getProperty(key);
		if (ret != null)
		{
			try
			{
				return Integer.parseInt(ret.trim());
			}
			catch (NumberFormatException e)
			{
				throw new WebtConfigException(
						"invalid value '" + ret + "' for required key '" + key + "'");
			}
		}
		else
			throw new WebtConfigException("required key '" + key + "' is not set");
	}

	/**
	 * A key that is present but empty returns "", not def. Only an absent key gives the default.
	 */
	private static String getStringWithDefault(String key, String def)
	{
		String val = props.getProperty(key);
		if (val != null)
			return val.trim();
		else
			return def;
	}

	/**
	 * Only "true", ignoring case and surrounding spaces, gives true. A present value such as "yes"
	 * or "1" gives false, not def.
	 */
	private static boolean getBooleanWithDefault(String key, boolean def)
	{
		String val = props.getProperty(key);
		if (val != null)
			return "true".equalsIgnoreCase(val.trim());
		else
			return def;
	}

	/**
	 * A value that does not parse is logged at debug level and replaced by def. For example, "abc"
	 * gives def.
	 */
	private static int getIntegerWithDefault(String key, int def)
	{
		String val = props.getProperty(key);
		if (val != null)
		{
			try
			{
				return Integer.parseInt(val.trim());
			}
			catch (NumberFormatException e)
			{
				logger.debug("invalid value '" + val + "' for key '" + key + "'");
				return def;
			}
		}
		else
			return def;
	}

	/**
	 * Zero or negative values fall back to def. For example, tpTimeout=0 gives 60.
	 */
	private static int getPositiveIntegerWithDefault(String key, int def)
	{
		int val = getIntegerWithDefault(key, def);
		if (val > 0)
			return val;
		else
			return def;
	}

	/**
	 * Pool groups are built only when enableConnectionPool is true and connectionPool.groups is
	 * present; the monitor starts only in that case. The Tuxedo setup below is checked separately,
	 * whatever the pool settings.
	 */
	private static void initPool()
	{
		boolean ENABLE_CONNECTIONPOOL = getBooleanWithDefault("enableConnectionPool", false);
		String value = getStringWithDefault("connectionPool.groups", null);
		if (ENABLE_CONNECTIONPOOL && value != null)
		{
			// PoolGroup configurations
			configureConnectionPools(value);
			WebtConnectionPool.startMonitor(MONITOR_INTERVAL, ENABLE_CHECKALIVE, ENABLE_FAILBACK);
		}
		// Initialize JTC connection
		String localName = getStringWithDefault("tux.local.name", null);
		// An absent or empty tux.local.name skips all Tuxedo configuration.
		if (localName != null && !localName.equals(""))
		{
			JTC_TEST_RECOVER = getBooleanWithDefault("tux.test.recover", false);
			JTC_TEST_XID = getBooleanWithDefault("tux.test.xid.add", false);
			int bufferSize = getIntegerWithDefault("tux.buffer.size", DEFAULT_TUXBUF_SIZE);
			int blockTimeout = getIntegerWithDefault("tux.default.timeout", DEFAULT_TUX_TP_TIMEOUT);
			int txtimeout = getIntegerWithDefault("tux.default.txtimeout", DEFAULT_TUX_TX_TIMEOUT);
			int readTimeout = getIntegerWithDefault("tux.default.readtimeout", DEFAULT_TUX_READ_TIMEOUT);
			TuxedoLocalDomain local = new TuxedoLocalDomain(localName, bufferSize, blockTimeout, txtimeout,
					readTimeout);
			// The manager is initialized with the local domain before the FML table, services and
			// remote domains are attached to it.
			TuxedoManager runtime = TuxedoManager.init(local);
			String table = getStringWithDefault("tux.default.table", null);
			if (table != null)
				local.setFMLTable(table);
			String beans = getStringWithDefault("tux.beans.service.list", null);
			if (beans != null)
				configureBeansService(local, beans.trim());
			String ejbs = getStringWithDefault("tux.ejbs.service.list", null);
			if (ejbs != null)
				configureEjbsService(local, ejbs.trim());

			// Stays null when tux.remote.name.list is absent, and in that case runtime.start is
			// never called.
			TreeMap remotes = null;
			String remoteNames = getStringWithDefault("tux.remote.name.list", null);
			if (remoteNames != null)
				remotes = configureRemoteDomain(runtime, remoteNames.trim());

			String defaultDomain = getStringWithDefault("tux.default.remote", null);
			runtime.setDefaultRemote(defaultDomain);

			if (logger.isLoggable(WebtLogger.LEVEL_INFO))
				logger.log(local.configuration());

			if (remotes != null)
				runtime.start(remotes);
		}
	}

	/**
	 * Each comma-separated name needs both its .export and .method keys, or WebtConfigException
	 * aborts the rest of the list. A StartingException from setInputArgs is printed, but the
	 * service is still added.
	 */
	private static void configureEjbsService(TuxedoLocalDomain local, String value)
	{
		StringTokenizer tokens = new StringTokenizer(value, ",");
		while (tokens.hasMoreTokens())
		{
			String serviceName = tokens.nextToken().trim();
			String exportName = getStringValue("tux.ejbs." + serviceName + ".export");
			String methodName = getStringValue("tux.ejbs." + serviceName + ".method");

			EJBServiceDescriptor service = new EJBServiceDescriptor("inbound_tux", serviceName);
			service.setEJBExportName(exportName);
			service.setMethodName(methodName);
			try
			{
				service.setInputArgs("tux");
			}
			catch (StartingException e)
			{
				e.printStackTrace();
			}
			local.addService(service);
		}
	}

	/**
	 * Each listed service needs a tux.beans.<name>.class key; a missing key throws and ends the
	 * loop.
	 */
	private static void configureBeansService(TuxedoLocalDomain local, String value)
	{
		StringTokenizer tokens = new StringTokenizer(value, ",");
		while (tokens.hasMoreTokens())
		{
			String serviceName = tokens.nextToken().trim();
			String className = getStringValue("tux.beans." + serviceName + ".class");
			BeansServiceDescriptor service = new BeansServiceDescriptor(serviceName, className);
			local.addService(service);
		}
	}

	/**
	 * Groups are created in list order, with type "shared" when none is given. An unknown type
	 * throws outside the try, which ends the loop and the load. Errors while creating a group are
	 * only logged, and the loop moves on.
	 */
	private static void configureConnectionPools(String value)
	{
		// connection pool configuration
		StringTokenizer tokens = new StringTokenizer(value, ",");
		while (tokens.hasMoreTokens())
		{
			int GROUP_TYPE;
			String groupName = tokens.nextToken().trim();
			String type = getStringWithDefault("connectionPool." + groupName + ".type", "shared");
			if ("shared".equalsIgnoreCase(type))
				GROUP_TYPE = WebtConnectionGroup.SHARED_TYPE_VALUE;
			else if ("clustered".equalsIgnoreCase(type))
				GROUP_TYPE = WebtConnectionGroup.CLUSTERED_TYPE_VALUE;
			else
				throw new WebtConfigException("invalid pool type " + type);
			try
			{
				WebtConnectionGroup group = null;
				if (GROUP_TYPE == WebtConnectionGroup.CLUSTERED_TYPE_VALUE)
					group = createClusteredGroup(groupName);
				else
					group = createConnectionGroup(groupName);
				if (logger.isLoggable(WebtLogger.LEVEL_INFO))
					logger.log(group.toString());
			}
			catch (Throwable e)
			{
				WebtLogger.getDefaultLogger()
						.log("fail to initialize connection group " + groupName, e);
			}
		}
	}

	/**
	 * Member groups are looked up through WebtConnectionPool.getGroup when this group is
	 * configured. Each target must already be present there with type "shared", so in
	 * connectionPool.groups its members should be listed before it.
	 */
	private static WebtConnectionGroup createClusteredGroup(String groupName)
	{
		int CONNECTION_TIMEOUT = getPositiveIntegerWithDefault(
				"connectionPool." + groupName + ".connectTimeout", DEFAULT_CONNECTION_TIMEOUT);
		// Required. A missing .cluster key throws, and configureConnectionPools logs the failure
		// and skips this group.
		String clusteres = getStringValue("connectionPool." + groupName + ".cluster");
		ClusteredWebtConnectionGroup group = new ClusteredWebtConnectionGroup(groupName);
		{
			StringTokenizer tokens2 = new StringTokenizer(clusteres, ",");
			while (tokens2.hasMoreTokens())
			{
				String targetName = tokens2.nextToken().trim();
				WebtConnectionGroup target = WebtConnectionPool.getGroup(targetName);
				if (target == null || !("shared".equalsIgnoreCase(target.getType())))
					throw new WebtConfigException("invalid cluster target " + targetName);
				group.addConnectionGroup(targetName, target);
			}
		}
		group.setTimeout(CONNECTION_TIMEOUT);
		// Registers the clustered group under its own name only after every target has been
		// validated and added.
		WebtConnectionPool.putConnectionGroup(groupName, group);
		return group;
	}

	/**
	 * Reads every per-group key, falling back to the class defaults. Only hostAddr and hostPort
	 * are required, plus eventSvcType and eventHandler when events are enabled. All values are
	 * then passed to WebtConnectionPool.createGroup.
	 */
	private static WebtConnectionGroup createConnectionGroup(String groupName) throws Exception
	{
		WebtConnectionGroup ret = null;
		String HOSTADDR = getStringValue("connectionPool." + groupName + ".hostAddr");
		int HOSTPORT = getIntegerValue("connectionPool." + groupName + ".hostPort");
		String HOSTBACKUPADDR =
				getStringWithDefault("connectionPool." + groupName + ".hostBackupAddr", null);
		// -1 when no backup port is configured.
		int HOSTBACKUPPORT =
				getIntegerWithDefault("connectionPool." + groupName + ".hostBackupPort", -1);
		boolean ENCRYPTION = getBooleanWithDefault("connectionPool." + groupName + ".encryption",
				DEFAULT_ENCRYPTION_POLICY);
		boolean CHECK = getBooleanWithDefault("connectionPool." + groupName + ".check",
				DEFAULT_CHECK_ACQUIRED);
		String USERNAME = getStringWithDefault("connectionPool." + groupName + ".userName", null);
		String USERPASSWD = getStringWithDefault("connectionPool." + groupName + ".userPasswd", null);
		String DOMAINNAME = getStringWithDefault("connectionPool." + groupName + ".domainName", null);
		String DOMAINPASSWD =
				getStringWithDefault("connectionPool." + groupName + ".domainPasswd", null);
		boolean PROVISION = getBooleanWithDefault(
				"connectionPool." + groupName + ".fair.provision", DEFAULT_PROVISION);
		int POOL_INITSIZE = getIntegerWithDefault(
				"connectionPool." + groupName + ".initCapacity", DEFAULT_INIT_POOL);
		int POOL_MAXSIZE = getIntegerWithDefault("connectionPool." + groupName + ".maxCapacity",
				DEFAULT_MAX_POOL);
		int POOL_RATE = getIntegerWithDefault("connectionPool." + groupName + ".incrementRate",
				DEFAULT_INCREASE_RATE);
		int MAXIDLE_TIME = getIntegerWithDefault("connectionPool." + groupName + ".maxIdleTime",
				DEFAULT_IDLE_TIME);
		int TPTIMEOUT = getPositiveIntegerWithDefault("connectionPool." + groupName + ".tpTimeout",
				DEFAULT_TP_TIMEOUT);
		int TXTIMEOUT = getPositiveIntegerWithDefault("connectionPool." + groupName + ".txTimeout",
				DEFAULT_TX_TIMEOUT);
		int TX_BLOCKTIMEOUT = getPositiveIntegerWithDefault(
				"connectionPool." + groupName + ".txBlockTimeout", DEFAULT_TXBLOCK_TIMEOUT);
		int CONNECTION_TIMEOUT = getPositiveIntegerWithDefault(
				"connectionPool." + groupName + ".connectTimeout", DEFAULT_CONNECTION_TIMEOUT);

		String HEADER_TYPE = getStringWithDefault("connectionPool." + groupName + ".header.type",
				DEFAULT_HEADER_TYPE);
		// Built by OR-ing bits for each listed event type. For example, "broadcast, notify" gives
		// 0x02|0x04 = 0x06. Unknown names add nothing, and "all" sets every bit at once.
		int EVENT_FLAG = 0;
		boolean ENABLE_EVENT =
				getBooleanWithDefault("connectionPool." + groupName + ".enableEvent", false);
		String HANDLER_NAME = null;
		if (ENABLE_EVENT)
		{
			String events = getStringValue("connectionPool." + groupName + ".eventSvcType");
			StringTokenizer lists = new StringTokenizer(events, ",");
			// event type bits: broadcast 0x02, notify 0x04, sendtocli 0x08, acall 0x10, all 0x1f
			while (lists.hasMoreTokens())
			{
				String eventType = lists.nextToken().trim();
				if (eventType.equalsIgnoreCase("all"))
					EVENT_FLAG = EVENT_FLAG | 0x1f;
				else if (eventType.equalsIgnoreCase("broadcast"))
					EVENT_FLAG = EVENT_FLAG | 0x02;
				else if (eventType.equalsIgnoreCase("sendtocli"))
					EVENT_FLAG = EVENT_FLAG | 0x08;
				else if (eventType.equalsIgnoreCase("notify"))
					EVENT_FLAG = EVENT_FLAG | 0x04;
				else if (eventType.equalsIgnoreCase("acall"))
					EVENT_FLAG = EVENT_FLAG | 0x10;
			}
			// Required when events are enabled. Class.forName checks that the handler class can be
			// loaded; a ClassNotFoundException propagates, and this group is logged and skipped.
			HANDLER_NAME = getStringValue("connectionPool." + groupName + ".eventHandler");

			Class.forName(HANDLER_NAME);
		}
		ret = WebtConnectionPool.createGroup(groupName, HOSTADDR, HOSTPORT, HOSTBACKUPADDR,
				HOSTBACKUPPORT, ENCRYPTION, USERNAME, USERPASSWD, DOMAINNAME, DOMAINPASSWD,
				POOL_INITSIZE, POOL_MAXSIZE, POOL_RATE, MAXIDLE_TIME, PROVISION, CONNECTION_TIMEOUT,
				TPTIMEOUT, TXTIMEOUT, TX_BLOCKTIMEOUT, HEADER_TYPE, CHECK, ENABLE_EVENT, EVENT_FLAG,
				HANDLER_NAME);
		return ret;
	}

	/**
	 * Builds one TuxedoRemoteDomain per comma-separated name and returns them keyed by name. Each
	 * domain's services are routed to it, and each domain is registered with the JEUS transaction
	 * service.
	 */
	private static TreeMap configureRemoteDomain(TuxedoManager runtime, String value)
	{
		TreeMap remotes = new TreeMap();
		StringTokenizer tokenizer = new StringTokenizer(value, ",");
		while (tokenizer.hasMoreTokens())
		{
			String domainName = tokenizer.nextToken().trim();
			// Per-domain buffer size and timeouts default to -1 when their keys are absent.
			int bufferSize = getIntegerWithDefault("tux." + domainName + ".buffer.size", -1);
			int tpTimeout = getIntegerWithDefault("tux." + domainName + ".default.timeout", -1);
			int txtimeout = getIntegerWithDefault("tux." + domainName + ".default.txtimeout", -1);
			int readTimeout = getIntegerWithDefault("tux." + domainName + ".default.readtimeout", -1);
			TuxedoRemoteDomain remote = new TuxedoRemoteDomain(domainName, bufferSize, tpTimeout,
					txtimeout, readTimeout);
			// The inner lookup supplies the fallback: .addr is used when present, otherwise
			// .addr.0.
			String mainAddr = getStringWithDefault("tux." + domainName + ".addr",
					getStringWithDefault("tux." + domainName + ".addr.0", null));
			int mainPort = getIntegerWithDefault("tux." + domainName + ".port",
					getIntegerWithDefault("tux." + domainName + ".port.0", 0));
			int mainInterval = getIntegerWithDefault("tux." + domainName + ".interval",
					getIntegerWithDefault("tux." + domainName + ".interval.0", 20));
			// The main address is required, with a port of at least 1024. For example, port 80 or
			// no port at all throws and stops the whole Tuxedo setup.
			if (mainAddr == null || mainPort < 1024)
				throw new WebtConfigException(
						"tuxedo domain address of " + domainName + " is not specified for");
			remote.setMainAddress(mainAddr, mainPort, mainInterval);
			remote.setNotx(
					getBooleanWithDefault("tux." + domainName + ".notx", false));
			remote.setBackupInfo(getStringWithDefault("tux." + domainName + ".backup", null));
			// Mirrors are read only at indexes 1 and 2. Each needs an address and a port above
			// 1024; otherwise it is skipped. For example, port.1=1024 adds no mirror.
			for (int i = 1; i < 3; i++)
			{
				String addr = getStringWithDefault("tux." + domainName + ".addr." + i, null);
				int port = getIntegerWithDefault("tux." + domainName + ".port." + i, 0);

				int interval = getIntegerWithDefault("tux." + domainName + ".interval." + i, 20);
				if (addr != null && port > 1024)
					remote.addMirrorAddress(addr, port, interval);
			}
			String svcs = getStringWithDefault("tux." + domainName + ".svc", null);
			if (svcs != null)
			{
				// Service names may be separated by commas, whitespace or both.
				StringTokenizer tokenizer1 = new StringTokenizer(svcs, ", \t\n\r\f");
				while (tokenizer1.hasMoreTokens())
				{
					String svcName = tokenizer1.nextToken().trim();
					runtime.add(svcName, domainName);
				}
			}
			remotes.put(domainName, remote);

			// May be null when the properties were loaded from the classpath. The value is passed
			// to the XA resource factory as it is.
			String propertyPath = System.getProperty("webt.properties");
			// register with the JEUS transaction service
			try
			{
				// A registration failure is logged and printed, and the domain remains in the
				// returned map.
				TMCommonService.registerDataSource(new TuxXAResourceFactory(domainName, propertyPath),
						domainName);
			}
			catch (TMException e)
			{
				logger.info("jeus transaction register fail");
				e.printStackTrace();
			}
		}
		return remotes;
	}

	/**
	 * Holds the log settings read in initProperties and builds a journal for each requested name,
	 * applying the configured level to each.
	 */
	private static class WebtJournalFactory implements JournalFactory
	{
		private int logLevel;
		private String logDir;
		private String fileName;
		private int bufferSize;
		private int validDays;
		private String dateFormat;

		public WebtJournalFactory(int logLevel, String logDir, String fileName, int bufferSize,
				int validDays, String dateFormat)
		{
			this.logLevel = logLevel;
			this.logDir = logDir;
			this.fileName = fileName;
			this.bufferSize = bufferSize;
			this.validDays = validDays;
			this.dateFormat = dateFormat;
		}

		// implement jeus.util.logging.JournalFactory
		public Journal createLogger(String name)
		{
			try
			{
				// Without a log directory, the journal writes to System.out with buffer size 0. An
				// IOException while creating the file journal also falls back to System.out.
				if (logDir == null)
					return createStreamLogger(name, System.out, 0);
				else
					return createFileLogger(name, logDir, fileName, bufferSize, validDays, dateFormat);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				return createStreamLogger(name, System.out, 0);
			}
		}

		public Journal createFileLogger(String name, String logdir, String logFile, int buffersize,
				int validDays, String dateFormat) throws IOException
		{
			Journal journal = new WebtJournal(name, logdir, logFile, buffersize, validDays, dateFormat);
			journal.setLogLevel(logLevel);
			return journal;
		}

		public Journal createStreamLogger(String name, OutputStream out, int buffersize)
		{
			PrintWriter writer = new PrintWriter(out, true);
			Journal journal = new WebtJournal(name, writer);
			journal.setLogLevel(logLevel);
			return journal;
		}
	}

	/**
	 * Has no initializer, so the class cached by initProperties during static initialization is
	 * not reset when initialization reaches this declaration.
	 */
	static Class webtPropertiesClass;
}
