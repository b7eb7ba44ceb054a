/*
 * WebtException subclass whose only constructor takes a message.
 */
package tmax.webt;

public class WebtConfigException extends WebtException {
    public WebtConfigException(String msg) {
        super(msg);
    }
}
