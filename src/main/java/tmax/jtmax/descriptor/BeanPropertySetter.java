package tmax.jtmax.descriptor;

import java.lang.reflect.InvocationTargetException;

/**
* Jtmax에서 Java Bean 서비스의 Property 초기화를 위한 인터페이스를 정의하고 있다.
*/
public interface BeanPropertySetter
{
	/**
	* 전달받은 Java Bean의 초기화를 수행한다.  
	*
	* @exception IllegalAccessException 설정에 접근할 수 없는 경우.
	* @exception InvocationTargetException 설정 중 예외가 발생한 경우.
	*/
	public void invoke(Object bean) throws IllegalAccessException, InvocationTargetException;

}
