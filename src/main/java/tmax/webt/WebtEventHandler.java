package tmax.webt;

/**
 * Tmax가 보내는 unsolicited 메시지(notify, broadcast, sendtocli 등)를 받는 handler.
 * 클래스 이름으로 생성되므로 구현 클래스는 public 기본 생성자를 가져야 한다.
 */
public interface WebtEventHandler
{
	/**
	 * This is the only method here that may throw a WebtException.
	 */
	public void handleEvent(int eventCode, WebtBuffer data, int len, int flags) throws WebtException;

	public void handleError(WebtException e);
}
