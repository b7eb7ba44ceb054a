/*
 * Keeps a static registry of connection groups keyed by name. createGroup configures a
 * SharedConnectionGroup and registers it, and getConnection looks a group up by name and borrows
 * from it. An optional daemon monitor thread periodically asks every registered group to check its
 * connections. Every read and write of the map locks on the map itself, so groups can be
 * registered while the monitor runs.
 */
package tmax.webt;

import java.util.HashMap;

import tmax.webt.io.SharedConnectionGroup;
import tmax.webt.io.WebtLogger;
import tmax.webt.util.MessageUtil;
import tmax.webt.util.WebtProperties;

/**
 * webt.properties에 정의된 connection group들을 이름으로 관리한다.
 * <pre>
 * WebtConnection con = WebtConnectionPool.getConnection("group1");
 * ...
 * WebtConnectionPool.putConnection(con);
 * </pre>
 */
public final class WebtConnectionPool
{
	/**
	 * Maps a group name to its WebtConnectionGroup; putting a second group under the same name
	 * replaces the first.
	 */
	private static final HashMap groups = new HashMap();

	/**
	 * The single monitor thread; it is set under the class lock, so any later startMonitor call
	 * returns without starting another.
	 */
	private static Thread monitor;

	static
	{
		// webt.properties의 connectionPool.groups를 여기서 만든다.
		WebtProperties preloading = new WebtProperties();
	}

	private WebtConnectionPool()
	{
	}

	public static WebtConnectionGroup createGroup(String groupName, String hostAddr, int hostPort,
			String backupAddr, int backupPort, boolean encryption, String userName, String userPasswd,
			String domainName, String domainPasswd, int initCapacity, int maxCapacity, int incrementRate,
			int maxIdleTime, boolean fairProvision, int connTimeout, int tpTimeout, int txTimeout,
			int txBlockTimeout, String headerType, boolean check, boolean enableEvent, int eventFlag,
			String handlerName)
	{
		SharedConnectionGroup group =
				new SharedConnectionGroup(groupName, hostAddr, hostPort, backupAddr, backupPort);
		group.setSecurityInformation(encryption, userName, userPasswd, domainName, domainPasswd);
		group.setTimeoutInformation(connTimeout, tpTimeout, txTimeout, txBlockTimeout);
		group.setHeaderType(headerType);
		group.setCheckConnection(check);
		group.setEventInformation(enableEvent, eventFlag, handlerName);
		// maxIdleTime은 초 단위, pool은 ms 단위로 비교한다.
		group.initializePool(initCapacity, maxCapacity, incrementRate, maxIdleTime * 1000L, fairProvision);
		// Registration comes after every setting is applied, so a lookup by this name finds the
		// group already configured.
		putConnectionGroup(groupName, group);
		return group;
	}

	public static void putConnectionGroup(String groupName, WebtConnectionGroup group)
	{
		synchronized (groups)
		{
			groups.put(groupName, group);
		}
	}

	public static WebtConnectionGroup getGroup(String groupName)
	{
		synchronized (groups)
		{
			return (WebtConnectionGroup) groups.get(groupName);
		}
	}

	public static WebtConnection getConnection(String groupName) throws WebtException
	{
		WebtConnectionGroup group = getGroup(groupName);
		// An unknown group name raises tperrno 4 instead of returning null.
		if (group == null)
		{
			throw new WebtServiceException(4, MessageUtil.getText("", 2102, groupName));
		}
		return group.getConnection();
	}

	/**
	 * 사용이 끝난 connection을 그 group에 돌려준다.
	 */
	public static void putConnection(WebtConnection con)
	{
		con.close();
	}

	public static synchronized void startMonitor(final int interval, final boolean checkAlive,
			final boolean failback)
	{
		if (monitor != null)
		{
			return;
		}
		monitor = new Thread("WebtConnectionPool-monitor")
		{
			public void run()
			{
				while (true)
				{
					try
					{
						// The thread sleeps before each pass, so with interval 30 the first check
						// comes 30000 ms after start; an interrupt ends the thread.
						Thread.sleep(interval * 1000L);
					}
					catch (InterruptedException e)
					{
						return;
					}
					Object[] list;
					// The groups are copied under the lock and checked outside it, so slow checks
					// do not block putConnectionGroup or getGroup.
					synchronized (groups)
					{
						list = groups.values().toArray();
					}
					for (int i = 0; i < list.length; i++)
					{
						try
						{
							((WebtConnectionGroup) list[i]).checkConnections(checkAlive, failback);
						}
						catch (Throwable t)
						{
							// A failure in one group is logged and the loop goes on to the next
							// group, so one failing group does not stop the monitor.
							WebtLogger.getDefaultLogger().log(MessageUtil.getText("", 2201, t), t);
						}
					}
				}
			}
		};
		// As a daemon, the monitor does not keep the JVM alive.
		monitor.setDaemon(true);
		monitor.start();
	}
}
