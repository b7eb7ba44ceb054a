package tmax.webt.util;

/**
 * 각 작업을 새 daemon thread에서 실행한다. socket reader처럼 끝나지 않는 작업도
 * 넘겨지므로 thread를 재사용하지 않는다.
 */
public class DefaultExecutor implements Executor
{
	public void execute(Runnable command)
	{
		executeThis(command);
	}

	public static void executeThis(Runnable command)
	{
		Thread thread = new Thread(command);
		thread.setDaemon(true);
		thread.start();
	}
}
