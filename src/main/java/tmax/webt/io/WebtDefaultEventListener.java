/*
 * Listener that destroys a managed connection whenever it is closed or reports an error, and
 * passes submitted tasks to its own executor.
 */
package tmax.webt.io;

import tmax.webt.WebtConnectionEventListener;
import tmax.webt.WebtIOException;
import tmax.webt.WebtManagedConnection;
import tmax.webt.util.DefaultExecutor;
import tmax.webt.util.Executor;

/**
 * 커넥션이 닫히거나 오류가 발생하면 해당 커넥션을 제거하는 기본 리스너.
 */
public class WebtDefaultEventListener	implements WebtConnectionEventListener{
	private Executor executor = new DefaultExecutor();

	public void execute(Runnable runnable){
		this.executor.execute(runnable);
	}

	public void connectionClosed(WebtManagedConnection connection){
		connection.destroy();
	}

	public void connectionErrorOccurred(WebtManagedConnection connection
															, WebtIOException ioe){
		// The exception is not inspected, so every error leads to destroy, the same as a normal
		// close.
		connection.destroy();
	}
}
