/*
 * Implements WebtEventHandler with empty bodies, so every event and error is ignored.
 */
package tmax.webt;

public class NullEventHandler implements WebtEventHandler {

	public void handleEvent(int eventCode, WebtBuffer data, 
				int flags, int cd) {
	}

	public void handleError(WebtException we) {
	}
}
