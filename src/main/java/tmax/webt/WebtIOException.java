package tmax.webt;

/**
 * WebT 소켓 입출력 과정에서 발생하는 오류에 대한 예외를 정의한다.
 *
 *
 */
public class WebtIOException extends WebtException
{
    public WebtIOException(String msg) {
        super(msg);
    }
    /**
     * WebtIOException의 기본 생성자.
     * 
     * @param errno
     * @param msg
     */
    public WebtIOException(int errno, String msg) {
        super(errno, msg, null);
    }
    
    /**
     * 예외를 포함하는 WebtIOException
     * 
     * @param errno
     * @param msg
     * @param t
     */
    public WebtIOException(int errno, String msg, Throwable t) {
        super(errno, msg, t);
    }
}
