package tmax.jtmax;

import tmax.common.BufferAccess;
import tmax.webt.WebtException;

/**
* Jtmax에서 Server에서 동작하는 Service가 구현하여야 하는 인터페이스를 정의하고 있다.
*/
public interface JtmaxService
{
	/**
	* 서비스의 초기화를 수행한다.
	*
	* 예외는 초기화를 하지 못했다는 의미이다.
	* @exception Exception 오류에 대한 원인.
	*/
	public void initialize() throws Exception;
	/**
	* Service에서 사용된 모든 Resource(initialize()에서 할당된 Resource들)들을 해제한다. 
	* @exception Exception 오류에 대한 원인.
	*/
	public void destroy() throws Exception;	
	/**
	* 서비스의 입력 데이터를 받아 요청된 서비스를 수행하고, 수행된 결과 buffer를 Return한다.
	*/
	public BufferAccess service(BufferAccess input) throws WebtException;
	
}
