package tmax.webt;

import tmax.webt.util.Executor;

/**
 * 연결에 발생하는 이벤트를 수신 하기 위한 리스너의 인터페이스.
 * @see WebtConnectionEventHandler
 */
public interface WebtConnectionEventListener extends Executor {

    /**
     * User close managed connection.
     * Connection listener remove connection from its connection group
     */
    void connectionClosed(WebtManagedConnection mc);

    /**
     * Error occurred while managed connection work.
     * Connection listener remove connection from its connection group and execute connection check thread.
     */
    void connectionErrorOccurred(WebtManagedConnection mc, WebtIOException e);

}
