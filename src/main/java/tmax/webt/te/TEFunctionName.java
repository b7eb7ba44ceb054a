package tmax.webt.te;

/**
 * 서비스 이름을 저장하는 Class
 */
public class TEFunctionName {
	private String functionName; //서비스 이름

	/**
	  * TEFunctionName을 생성하기 위한 생성자
	  * @param functionName 서비스 이름
	*/
	public TEFunctionName(String functionName){
		this.functionName=functionName;
	}

	/**
	  * 서비스 이름을 반환하기 위한 메소드
	  * @return 서비스 이름
	*/
	public String getName(){
		return this.functionName;
	}
	
	/**
	  * 서비스 이름을 지정하기 위한 메소드
	  * @param functionName 서비스 이름
	*/
	public void setName(String functionName){
		this.functionName=functionName;
	}
}
