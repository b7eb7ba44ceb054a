/*
 * Keeps a pool of shared managed connections for one group and counts how many it has opened and
 * destroyed. The nested pool supplies the hooks ManagedConnectionPool calls: opening a connection
 * to the primary address with or without a timeout, opening one to the backup, resetting a
 * connection in prepareConnection and preparePooling, and destroying it. A connection handed out
 * as a handle first has its read buffer cleared and gets a fresh listener, then the data source
 * wraps it.
 */
package tmax.webt.io;

import tmax.webt.WebtConnection;
import tmax.webt.WebtException;
import tmax.webt.WebtManagedConnection;
import tmax.webt.util.ManagedConnectionPool;
import tmax.webt.util.MessageUtil;

public class SharedConnectionGroup extends AbstractSharedConnectionGroup {
	/**
	 * Raised by each of the three create hooks and reported as the create count; destroy likewise
	 * counts destroyConnection calls. Neither is reset anywhere here.
	 */
	private int create;
	private int destroy;

	public SharedConnectionGroup(String groupname, String hostAddr,
			int hostPort, String backupAddr, int backupPort) {
		super(groupname, hostAddr, hostPort, backupAddr, backupPort);
		pool = new ConnectionPool(this);
	}

	/**
	 * Drops leftover read data and replaces any earlier listener before the data source wraps the
	 * connection.
	 */
	protected WebtConnection returnConnectionHandle(WebtManagedConnection incon)
			throws WebtException {
		if (logger.isLoggable(WebtLogger.LEVEL_DEBUG)) {
			logger.debug(MessageUtil.getText(groupName2, 2104, incon, Thread
					.currentThread()));
		}

		incon.clearReadBuffer();
		incon.setEventListener(new AbstractSharedConnectionGroup.DefaultWebtConnectionEventListener());

		return datasource.getConnection(incon);
	}

	public WebtConnectionPoolInfo getConnectionPoolInfo() {
		WebtConnectionPoolInfo info = super.getConnectionPoolInfo();
		info.setWaitingCount(pool.waiting());
		info.setCreateCount(create);
		info.setCloseCount(destroy);

		return info;
	}

	private static class ConnectionPool extends ManagedConnectionPool {
		final SharedConnectionGroup owner;

		public ConnectionPool(SharedConnectionGroup group) {
			super(group.groupName);
			this.owner = group;
		}

		/**
		 * The count rises only after creation succeeds; if creation throws, create stays as it
		 * was.
		 */
		protected WebtManagedConnection createConnection() throws WebtException {
			WebtManagedConnection incon = owner.createManagedConnection();
			if (owner.logger.isLoggable(WebtLogger.LEVEL_DEBUG)) {
				this.owner.logger.debug(MessageUtil.getText(
						this.owner.groupName2, 2112, incon));
			}
			owner.create += 1;
			return incon;
		}

		protected WebtManagedConnection createConnection(long timeout)
				throws WebtException {
			WebtManagedConnection incon = owner
					.createManagedConnection(timeout);
			if (owner.logger.isLoggable(WebtLogger.LEVEL_DEBUG)) {
				this.owner.logger.debug(MessageUtil.getText(
						this.owner.groupName2, 2112, incon));
			}
			owner.create += 1;
			return incon;
		}

		protected WebtManagedConnection prepareConnection(
				WebtManagedConnection incon) {
			if (owner.logger.isLoggable(WebtLogger.LEVEL_DEBUG)) {
				this.owner.logger.debug(MessageUtil.getText(
						this.owner.groupName2, 2113, incon));
			}
			// Records the current time as the connection's start time, then cleans it;
			// preparePooling cleans without touching the time.
			incon.setStartTime(System.currentTimeMillis());
			incon.cleanup();

			return incon;
		}

		protected WebtManagedConnection preparePooling(
				WebtManagedConnection incon) {
			if (this.owner.logger.isLoggable(WebtLogger.LEVEL_DEBUG)) {
				this.owner.logger.debug(MessageUtil.getText(
						this.owner.groupName2, 2114, incon));
			}
			incon.cleanup();
			return incon;
		}

		protected WebtManagedConnection destroyConnection(
				WebtManagedConnection incon) {
			if (owner.logger.isLoggable(WebtLogger.LEVEL_DEV)) {
				this.owner.logger.dev(MessageUtil.getText(this.owner.groupName2, 2506, incon));
			}
			this.owner.destroy += 1;
			incon.destroy();
			return incon;
		}

		protected WebtManagedConnection createConnectionToNext() {
			WebtManagedConnection incon = owner
					.createManagedConnectionToBackup();
			if (owner.logger.isLoggable(WebtLogger.LEVEL_DEBUG)) {
				this.owner.logger.debug(MessageUtil.getText(
						this.owner.groupName2, 2112, incon));
			}
			owner.create += 1;
			return incon;
		}
	}
}
