package tmax.webt;

/**
 * WebtConnection에서 이벤트를 리스너에게 알려줄수 있는 방법을 제공한다. 
 * 연결이 Grouping되었을때, WebtConnectionEventHandler를 사용하여 Grouping된 
 * WebtConnection를 리스너를 통해 알려준다.
 * @see WebtConnectionEventListener
 */
public interface WebtConnectionEventHandler {

    /**
     * Sets Connection Event handler for this connection
     */
    void setEventListener(WebtConnectionEventListener listener);
    /**
     * Removes Connection Event Listener for this connection
     */
    void removeEventListener();
    /**
     * Announce connection closed event to connection listener.
     */
    void connectionClosed(WebtConnection con);
    /**
     * Announce connection error event to conection listener.
     */
    void connectionErrorOccurred(WebtConnection con, WebtIOException e);

}
