/*
 * Keeps a pool of managed WebT connections for one export name. Every live connection is
 * registered by its ID in the connections table, and idle ones also sit in the inner
 * ConnectionPool stack. Callers take connections with getConnection or checkConnection and hand
 * them back with putConnection, which either re-pools or destroys them. The Creator runnable grows
 * the pool toward min, by rate per run or while threads wait, never past max, either on the
 * calling thread (createDirect) or through the Executor (createDelegated). checkConnections sweeps
 * idle connections for failback, idle timeout and liveness, then refills toward min, while
 * subclasses supply the create, prepare and destroy callbacks.
 */
package tmax.webt.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

import jeus.util.logging.Journal;

import tmax.webt.WebtException;
import tmax.webt.WebtManagedConnection;
import tmax.webt.WebtServiceException;
import tmax.webt.io.WebtConnectionPoolInfo;
import tmax.webt.io.WebtLogger;

/**
 * Base class of a pool of managed WebT connections.
 */
public abstract class ManagedConnectionPool
{
	/**
	 * Lower bound, in ms, on the Creator timer value and on a waiter's remaining time before a
	 * creation run is started.
	 */
	private static final int MIN_TIMEOUT = 3000;
	
	/**
	 * Set by initialze and cleared by destroy; when false, getConnection throws, putConnection
	 * destroys returned connections and the wait loops stop.
	 */
	private boolean active;
	private Executor executor;
	private final Journal logger;
	private final String exportName;
	/**
	 * Export name wrapped in brackets, e.g. "[svc]", used as the source prefix of every log
	 * message.
	 */
	private final String exportName2;

	private final Creator creator;
	/**
	 * Every registered connection by ID, whether idle or lent out; its size is the current count
	 * checked against min and max.
	 */
	private final Hashtable connections;
	/**
	 * Holds idle connections only; built with fifo set to false.
	 */
	private final ConnectionPool pool;

	/**
	 * Target size, hard cap, and how many connections one Creator run makes before stopping,
	 * unless the pool is below min or threads are waiting.
	 */
	private int min, max, rate;
	/**
	 * Milliseconds a pooled connection may stay unused before a sweep may drop it; zero or less
	 * turns the check off.
	 */
	private long idleTime;
	
	
	public ManagedConnectionPool(String exportName)
	{
		this.exportName = exportName;
		this.exportName2 = new StringBuffer("[").append(exportName).append("]").toString();
		this.logger = WebtLogger.getLogger(exportName);
		this.connections = new Hashtable();
		this.pool = new ConnectionPool(this, false);
		this.creator = new Creator();
	}

//////////////////////////////////////////////////////////////////////////////////////////////////
	
	public void initialze(int min, int max, int rate, long idleTime)
	{
		// Settings are stored before createDelegated so the Creator sees the new limits; active is
		// set only afterwards, so getConnection still refuses callers while the first run is
		// requested.
		this.min = min;
		this.max = max;
		this.rate = rate;
		this.idleTime = idleTime;
		
		logger.debug(MessageUtil.getText(exportName2, 2500, exportName));

		createDelegated(0);

		active = true;
	}

	
	public int getRate()
	{
		return this.rate;
	}

	public void setRate(int rate)
	{
		this.rate = rate;
	}

	
	public long getIdleTime()
	{
		return this.idleTime;
	}

	public void setIdleTime(long idleTime)
	{
		this.idleTime = idleTime;
	}

	
//////////////////////////////////////////////////////////////////////////////////////////////////
	
	protected abstract WebtManagedConnection createConnection()
		throws WebtException;
	
	protected abstract WebtManagedConnection createConnection(long offset)
		throws WebtException;

	
	/**
	 * A callback method to prepare an already pooled connection.
	 * It is called when a connection is re-used.(i.e, getConnection is called)
	 * 
	 * @param incon managed connection which is about to be re-used.
	 */
	protected abstract WebtManagedConnection prepareConnection(WebtManagedConnection incon);

	
	/**
	 * A callback method to prepare pooling a connection.
	 * It is called when a connection is returned to the pool.
	 * 
	 * @param incon managed connection which is about to be pooled
	 */
	protected abstract WebtManagedConnection preparePooling(WebtManagedConnection incon);

	
	/**
	 * A callback method to destroy a connection.
	 * It is called when a connection is about to be destroyed.
	 * 
	 * @param incon managed connection which is about to be destroyed
	 */
	protected abstract WebtManagedConnection destroyConnection(WebtManagedConnection incon);

	
	/**
	 * A callback method to create a connection to the next (backup) server.
	 */
	protected abstract WebtManagedConnection createConnectionToNext();
	
	
//////////////////////////////////////////////////////////////////////////////////////////////////
	
	public void createDirect(long timeout)
	{
		logger.debug(MessageUtil.getText(exportName2, 2501, String.valueOf(timeout)));
		
		// Runs the Creator on the calling thread, and only when no run is in progress and
		// checkCompleted(0) says more connections are needed.
		if (creator.checkExecutor(timeout))
		{
			creator.run();
		}
	}

	public void createDelegated(long timeout)
	{
		logger.debug(MessageUtil.getText(exportName2, 2502, String.valueOf(timeout)));
		
		if (creator.checkExecutor(timeout))
		{
			// Same check as createDirect, but the run goes to the executor, so the caller does not
			// block on connection setup.
			executor.execute(creator);
		}
	}

	public void createDirect()
	{
		// Default window of 20000 ms for the Creator timer.
		createDirect(20000);
	}

	public void createDelegated()
	{
		createDelegated(20000);
	}

	public void setExecutor(Executor executor)
	{
		logger.debug(MessageUtil.getText(exportName2, 2503, executor));
		this.executor = executor;
	}

	
	/**
	 * Single shared creation job; the creating flag, guarded by the Creator's lock, keeps a second
	 * run from starting while one is active.
	 */
	private class Creator implements Runnable
	{
		/**
		 * Restarted by checkExecutor with the requested timeout; checkCompleted stops creation
		 * once its elapsed() value is no more than MIN_TIMEOUT.
		 */
		private WebtTimer timer = new WebtTimer();
		private boolean creating;

		public void run()
		{
			create();
		}

		private void create()
		{
			// Once a new connection reports it is not on main, later attempts in this run use
			// createConnectionToNext, but only when CHECK_FIRST_CONNECTION is set.
			boolean nextBackupConnect = false;
			// checkCompleted is re-evaluated before each attempt, and a failed attempt still
			// counts toward created and therefore toward rate.
			for (int created = 0; checkCompleted(created); created++)
			{
				try
				{
					WebtManagedConnection con = null;

					if (WebtProperties.CHECK_FIRST_CONNECTION)
					{
						if( !nextBackupConnect )
						{
							con = createConnection();
						}
						else
						{
							con = createConnectionToNext();
						}
					}
					else
					{
						con = createConnection();
					}
					
					if (con != null)
					{
						// Registered before being pushed, because putConnection destroys any
						// connection whose ID is missing, so a waiter that popped and returned it
						// first would otherwise lose it.
						connections.put(con.getConnectionID(), con);
						pool.push(con);
						
						if(! con.isConnectedToMain())
						{
							nextBackupConnect = true;
						}
					}
				}
				catch (Throwable wce)
				{
					// Any failure, Errors included, is only logged and the loop goes on, so one
					// bad attempt does not end the run.
					logger.debug(MessageUtil.getText(exportName2, 1000, null), wce);
				}
			}
		}

		/**
		 * True while creation should continue: the timer value must exceed MIN_TIMEOUT, current
		 * must be below max, and either current is below min, fewer than rate were made this run,
		 * or waiters outnumber idle connections. Example: min 5, max 10, rate 2, current 6, no
		 * waiters gives created 0 and 1 continue, created 2 stops.
		 */
		private synchronized boolean checkCompleted(int created)
		{
			int current = connections.size();

			if (timer.elapsed() > MIN_TIMEOUT && current < max &&
				(
					current < min ||
					created < rate ||
					pool.isWaiting()
				)
			)
			{
				creating = true;
				return true;
			}

			// Clearing creating here lets the next checkExecutor start a new run.
			creating = false;
			return false;
		}

		private synchronized boolean checkExecutor(long timeout)
		{
			// During a run it only extends the timer to the larger of its current value and
			// timeout and returns false; otherwise it restarts the timer and asks
			// checkCompleted(0).
			if (creating)
			{
				timer.start(Math.max(timer.elapsed(), timeout));
				return false;
			}
			else
			{
				timer.start(timeout);
				return checkCompleted(0);
			}
		}
	}

//////////////////////////////////////////////////////////////////////////////////////////////////
	
	public void putConnection(WebtManagedConnection incon)
	{
		logger.debug(MessageUtil.getText(exportName2, 2504, incon));
		
		// A returned connection is destroyed instead of re-pooled if the pool is shut down, the
		// connection is closed, its transaction is not cleared, the table holds more than max, it
		// is no longer registered, or it is flagged for removal as removeAllConnection does.
		if (active == false
			|| incon.isClosed()
			|| incon.isTransactionCleared() == false
			|| connections.size() > max
			|| connections.containsKey(incon.getConnectionID()) == false
			|| incon.getWillRemove())
		{
			removeConnection(incon);
		}
		else
		{
			// Both callbacks run before push, since once it is pushed another thread can pop it.
			preparePooling(incon);
			incon.cleanup();
			pool.push(incon);
		}
	}

	public void removeConnection(WebtManagedConnection incon)
	{
		logger.debug(MessageUtil.getText(exportName2, 2505, incon));
		// Destroy callback first, then the ID leaves the table, which lowers current() and lets
		// the Creator make a replacement.
		destroyConnection(incon);
		unregisterConnection(incon);
	}

	public void unregisterConnection(WebtManagedConnection incon)
	{
		connections.remove(incon.getConnectionID());
	}
	
//////////////////////////////////////////////////////////////////////////////////////////////////
	

	/**
	 * get by default timeout 20sec
	 */
	public WebtManagedConnection getConnection() throws WebtException
	{
		return getConnection(20 * 1000);
	}


	/**
	 * This method finds a available connection or create a new one for the request
	 * @param timeout milliseconds .
	 * @return connection that can be used by client
	 * @throws WebtException if time out is expired before connection is 
	 * 			available, or connection is not usable
	 */
	public WebtManagedConnection getConnection(long timeout) throws WebtException
	{
		if( logger.isLoggable(WebtLogger.LEVEL_DEV) )
		{
			logger.dev(MessageUtil.getText( exportName2, 2508, String.valueOf(timeout) ));
		}

		if (active == false)
		{
			logger.log(MessageUtil.getText(exportName2, 9001));
			// After destroy every request fails with code 24.
			throw new WebtServiceException(24, 
					MessageUtil.getText(exportName2, 9001));
		}

		try
		{
			// A pooled connection is tried without waiting first; the caller blocks only if none
			// passes peekConnection.
			WebtManagedConnection incon = peekConnection();
			if (incon != null)
			{
				return prepareConnection(incon);
			}

			return waitConnection(timeout);
		}
		catch (InterruptedException e)
		{
			logger.log(MessageUtil.getText(exportName2, 2509));
			// Interrupts, including those sent by shutdown, surface as a WebtServiceException with
			// code 15.
			throw new WebtServiceException(15, 
					MessageUtil.getText(exportName2, 2509));
		}
	}

	public WebtManagedConnection checkConnection(long timeout)
	{
		logger.debug( MessageUtil.getText( exportName2, 2510, String.valueOf(timeout)) );

		WebtTimer timer = new WebtTimer(timeout);

		// Same loop as waitConnection, but it returns null instead of throwing on timeout,
		// shutdown or interrupt.
		while (active && timer.remaining() > 0)
		{
			try
			{
				WebtManagedConnection incon = peekConnection(timer);
				if (incon != null)
				{
					return prepareConnection(incon);
				}
			}
			catch (InterruptedException e)
			{
				return null;
			}

			timer.elapsed();
		}

		return null;
	}

	public WebtManagedConnection checkConnection()
	{
		logger.debug( MessageUtil.getText( exportName2, 2511) );

		if (active == false)
		{
			return null;
		}

		try
		{
			// Non-blocking form: any exception from checking or preparing is dropped and null
			// returned.
			WebtManagedConnection incon = peekConnection();

			return (incon == null)? null : prepareConnection(incon);
		}
		catch (Exception e)
		{
		}

		return null;
	}

	private WebtManagedConnection waitConnection(long timeout) throws InterruptedException, WebtException
	{
		WebtTimer timer = new WebtTimer(timeout);

		while (active && timer.remaining() > 0)
		{
			WebtManagedConnection incon = peekConnection(timer);
			if (incon != null)
			{
				return prepareConnection(incon);
			}

			timer.elapsed();
		}

		logger.log(MessageUtil.getText(exportName2, 9000));
		// Code 13 for a timeout while the pool is active, 15 if it was destroyed during the wait.
		throw new WebtServiceException(active? 13 : 15, MessageUtil.getText(exportName2, 9000));
	}

	/**
	 * Takes idle connections with check() until one passes validation or the stack is empty. With
	 * CHECK_FIRST_CONNECTION only the first taken gets both checkAvailable and checkLive, and
	 * later ones get checkLive alone; without it, each gets checkAvailable.
	 */
	private WebtManagedConnection peekConnection()
	{
		WebtManagedConnection con = null;

		boolean checkLive = false;

		while (con == null && pool.isEmpty() == false)
		{
			con = (WebtManagedConnection) pool.check();
			if (con != null)
			{
				if (WebtProperties.CHECK_FIRST_CONNECTION)
				{
					if (checkLive == false)
					{
						if (con.checkAvailable() == false || con.checkLive() == false)
						{
							// Ping fail reason 13 on the first connection condemns the whole pool:
							// every idle connection is destroyed and the lent-out ones are
							// flagged.
							if( con.getPingFailReason()== 13 )
							{
								removeAllConnection();
							}
							removeConnection(con);
							con = null;
						}

						// Set whether or not the first connection passed, so the full check runs
						// once per call.
						checkLive = true;
					}
					else
					{
						if (con.checkLive() == false)
						{
							removeConnection(con);
							con = null;
						}
					}
				}
				else
				{
					if (con.checkAvailable() == false)
					{
						removeConnection(con);
						con = null;
					}
				}
			}
		}

		return con;
	}
	
	private void removeAllConnection()
	{
		// Idle connections are destroyed at once.
		WebtManagedConnection[] con = pool.popAll();
		
		for (int i = 0; i < con.length; i++)
		{
			con[i].setPingFailReason( 13 );
			removeConnection( con[i] );
		}
		
		// Lent-out connections cannot be destroyed here, so they are flagged and putConnection
		// destroys them on return; a copy of the table is iterated so it may change meanwhile.
		Iterator it = new ArrayList(connections.values()).iterator();
		while( it.hasNext() )
		{
			WebtManagedConnection incon = (WebtManagedConnection)it.next();
			
			incon.setPingFailReason( 13 );
			incon.setWillRemove(true);
		}
		
	}

	/**
	 * Blocking form: pops with the timer, destroys connections failing checkAvailable and retries
	 * while time remains; returns null when time runs out.
	 */
	private WebtManagedConnection peekConnection(WebtTimer timer) throws InterruptedException
	{
		WebtManagedConnection con = null;
		while (con == null && timer.remaining() > 0)
		{
			con = (WebtManagedConnection) pool.pop(timer);
			if (con != null)
			{
				if (con.checkAvailable() == false)
				{
					removeConnection(con);
					con = null;
				}
			}

			timer.elapsed();
		}

		return con;
	}

	
	private boolean isIdleTimedout(WebtManagedConnection incon)
	{
		// Example: idleTime 60000 and last access 61000 ms ago gives true; idleTime 0 never times
		// out.
		if (this.idleTime > 0 && System.currentTimeMillis() - incon.getLastAccessTime() >= idleTime)
		{
			return true;
		}
		return false;
	}

//////////////////////////////////////////////////////////////////////////////////////////////////
	
	public void checkConnections(boolean checkAlive, boolean failback)
	{
		logger.debug( MessageUtil.getText( exportName2, 2512, new Boolean(checkAlive), new Boolean(failback)) );

		pool.checkConnections(checkAlive, failback);
	}

	
	public void checkConnectionsNow(boolean checkAlive, boolean failback)
	{
		logger.debug( MessageUtil.getText( exportName2, 2513, new Boolean(checkAlive), new Boolean(failback)) );

		pool.checkConnections(checkAlive, failback);
	}

	
	public void setProvisionPolicy(boolean fair)
	{
		pool.setProvisionPolicy(fair);
	}

	public WebtConnectionPoolInfo getConnectionPoolInfo()
	{
		return new WebtConnectionPoolInfo(exportName, min, max, rate, idleTime);
	}

	
	public int free()
	{
		// Idle connections only, whereas current() counts all registered ones, so current() -
		// free() is the number lent out.
		return pool.size();
	}

	public int current()
	{
		return connections.size();
	}

	
	public int waiting()
	{
		// Threads currently blocked in ConnectionPool.pop.
		return pool.waiting();
	}

	
	public void refresh()
	{
		// Only idle connections are destroyed; lent-out ones stay registered and come back through
		// putConnection. A refill is then delegated.
		pool.destroyAll();
		createDelegated(20000);
	}

	
	public void destroy()
	{
		// active goes false first, so later returns are destroyed and wait loops exit; shutdown
		// then interrupts blocked waiters.
		active = false;
		connections.clear();
		pool.destroyAll();
		pool.shutdown();
	}


	public List webtConAddressPortInfo()
	{
		List list = new ArrayList(pool.size());

		// Lists idle connections only; lent-out ones do not appear.
		WebtManagedConnection[] incons = (WebtManagedConnection[]) pool.toArray(new WebtManagedConnection[pool.size()]);
		for (int i = 0; i < incons.length; i++)
		{
			WebtManagedConnection incon = incons[i];

			WebtConnectionInfo info = new WebtConnectionInfo(incon.getConnectionID(),
					incon.getCurrentAddress() , incon.getCurrentPort() );
			info.setLastAccessTime(incon.getLastAccessTime());
			info.setUseStartTime(incon.getStartTime());
			
			list.add( info );
		}

		return list;
	}


	public String getConfiguration()
	{
		StringBuffer buf = new StringBuffer(256);

		buf.append("\n\tconnection provisioning    : ").append(pool.getPolicy());
		buf.append("\n\tinitial pool size          : ").append(min);
		buf.append("\n\tmax pool size              : ").append(max);
		buf.append("\n\tincrement step             : ").append(rate);
		buf.append("\n\tconnection idle time       : ").append(idleTime);

		return buf.toString();
	}

//////////////////////////////////////////////////////////////////////////////////////////////////

	private static class ConnectionPool extends StackList
	{
		/**
		 * Threads inside pop, added before the wait and removed in finally, so waiting() and
		 * isWaiting() count current blockers even when pop throws.
		 */
		private final List waiters;
		final ManagedConnectionPool owner;

		public ConnectionPool(ManagedConnectionPool pool, boolean fifo)
		{
			super(fifo);
			this.owner = pool;
			this.waiters = Collections.synchronizedList(new LinkedList());
		}
		
		public WebtManagedConnection[] popAll()
		{
			Vector cons = new Vector();
			while (true)
			{
				// Drains by repeated check() until it returns null; the result may be empty.
				Object con = check();
				if (con == null)
				{
					return (WebtManagedConnection[]) cons.toArray(new WebtManagedConnection[0]);
				}
	
				cons.add(con);
			}
		}

		public void push(Object item)
		{
			super.push(item);
		}

		public Object pop() throws InterruptedException
		{
			Thread thread = Thread.currentThread();
			waiters.add(thread);

			try
			{
				return super.pop();
			}
			finally
			{
				waiters.remove(thread);
			}
		}

		public Object pop(WebtTimer timer) throws InterruptedException
		{
			Thread thread = Thread.currentThread();
			waiters.add(thread);

			try
			{
				return super.pop(timer);
			}
			finally
			{
				waiters.remove(thread);
			}
		}

		public Object check()
		{
			return super.check();
		}

		public int waiting()
		{
			return waiters.size();
		}

		public boolean isWaiting()
		{
			// True when more threads wait than idle connections exist, e.g. 1 idle and 3 waiters;
			// checkCompleted uses this to keep creating.
			if (size() < waiters.size())
			{
				return true;
			}
			
			return false;
		}

		public void checkConnections(boolean checkAlive, boolean failback)
		{
			boolean isCheckFirst = false;
			
			// Drains the idle stack and pushes back only survivors; connections lent out meanwhile
			// are untouched by this sweep.
			WebtManagedConnection[] pooled = popAll();


			for (int i = 0; i < pooled.length; i++)
			{
				WebtManagedConnection incon = pooled[i];
				
				if( failback && incon.isConnectedToMain() == false )
				{
					owner.logger.debug( MessageUtil.getText( owner.exportName2, 2514, incon ));
					
					this.owner.removeConnection(incon);
				}
				else if( owner.connections.size() > owner.min
						&& owner.isIdleTimedout(incon) )
				{
					owner.logger.debug(MessageUtil.getText(owner.exportName2, 2515, incon));
					
					this.owner.removeConnection(incon);
				}
				else
				{
					if( WebtProperties.CHECK_FIRST_CONNECTION )
					{
						if( isCheckFirst == false )
						{
							// The returned index is where checkFirstConnection stopped; after a
							// reason-13 wipe it is pooled.length, which ends this loop.
							i = checkFirstConnection( i, pooled );
							
							isCheckFirst = true;
						}
						else
						{
							if( incon.checkLive() == false )
							{
								this.owner.removeConnection(incon);
							}
							else
							{
								this.push(incon);
							}
						}
					}
					else
					{
						if( incon.checkAvailable(checkAlive) == false)
						{
							this.owner.removeConnection(incon);
						}
						else
						{
							this.push(incon);
						}
					}
				}

			}

			// Refill toward min after the sweep, delegated so the sweeping thread does not create.
			if (owner.active && owner.connections.size() < owner.min)
			{
				owner.createDelegated(0);
			}
		}
		
		
		private int checkFirstConnection(int startIndex, WebtManagedConnection[] pooled)
		{
			// On failure with reason 13, this entry and every later one in pooled are destroyed
			// and every registered connection is flagged; other failures destroy only this one;
			// success pushes it back.
			int i = startIndex;
			
			// Check the first connection; on ping fail reason 13 remove all the remaining ones
			if( pooled[startIndex].checkAvailable(true) == false )
			{
				if( pooled[startIndex].getPingFailReason()== 13 )
				{
					for(; i < pooled.length;i++)
					{
						pooled[i].setPingFailReason( 13 );
						owner.removeConnection( pooled[i] );
					}
					
					Iterator it = new ArrayList(owner.connections.values()).iterator();
					while( it.hasNext() )
					{
						WebtManagedConnection incon = (WebtManagedConnection)it.next();
						
						incon.setPingFailReason( 13 );
						incon.setWillRemove(true);
					}
				}
				else
				{
					owner.removeConnection( pooled[i] );
				}
			}
			else
			{				
				this.push(pooled[i]);
			}
			
			return i;
		}

		public void destroyAll()
		{
			WebtManagedConnection[] incons = popAll();
			for (int i = 0; i < incons.length; i++)
			{
				this.owner.removeConnection(incons[i]);
			}
		}

		public void shutdown()
		{
			// Interrupts each registered waiter, then notifyAll on this stack's monitor wakes
			// threads waiting on it.
			Thread[] threads = (Thread[]) waiters.toArray(new Thread[size()]);
			for (int i = 0; i < threads.length; i++)
			{
				threads[i].interrupt();
			}

			waiters.clear();

			synchronized (this)
			{
				notifyAll();
			}
		}

		protected final void waitForInfinite() throws InterruptedException
		{
			// Before a blocking wait, asks the owner to create with a 20000 ms window if the table
			// is below max.
			if (owner.active && owner.connections.size() < owner.max)
			{
				owner.createDelegated(20000);
			}

			super.waitForInfinite();
		}

		protected final void waitFor(WebtTimer timer) throws InterruptedException
		{
			// Creation is requested only if more than MIN_TIMEOUT remains, passing the remaining
			// time: 12000 ms left gives createDelegated(12000), 2000 ms left requests nothing.
			if (owner.active && owner.connections.size() < owner.max && timer.remaining() > MIN_TIMEOUT)
			{
				owner.createDelegated(timer.remaining());
			}

			super.waitFor(timer);
		}

		private synchronized WebtManagedConnection[] removeAllConnections()
		{
			try
			{
				return (WebtManagedConnection[]) this.toArray(new WebtManagedConnection[this.size()]);
			}
			finally
			{
				this.clear();
			}
		}

		public String toString()
		{
			return new StringBuffer("MCP").append(owner.exportName2).toString();
		}
	}
	
}
