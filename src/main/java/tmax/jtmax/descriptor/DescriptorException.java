package tmax.jtmax.descriptor;

import tmax.jtmax.engine.StartingException;

/**
 * descriptor load와 관련된 예외를 처리하는 클래스
 */
public class DescriptorException extends StartingException {

	/**
	 * Constructor for DescriptorException.
	 */
	public DescriptorException() {
		super();
	}

	/**
	 * Constructor for DescriptorException.
	 * @param msg 오류 메시지
	 */
	public DescriptorException(String msg) {
		super(msg);
	}

}
