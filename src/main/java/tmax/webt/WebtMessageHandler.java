package tmax.webt;

/**
 * Asynchronous Communication을 위한 Listener
 * This class implements the callback model which enables receiving the
 * asynchronous reply buffer.
 */
public interface WebtMessageHandler {

	/**
	 * 해당 메소드는 성공적으로 reply를 수신했을 때 호출된다.
	 */
	public void handleMessage(int cd, WebtBuffer reply);

	/**
	 * 트랜잭션오류 혹은 시스템 오류 등의 예외상황이 발생했을 때 호출된다.
	 */
	public void handleError(int cd, WebtException e);

	/**
	 * 사용자 정의 예외상황(tpfail)이 발생했을 때 호출된다.
	 */
	public void handleFailure(int cd, Throwable cause);
}
