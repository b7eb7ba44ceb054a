package tmax.webt.te;

/**
 * 이 class는 TEService.signOn, send 메소드의 service 이름으로
 * 사용되어진다.
 */
public class TEServiceName
{
	private String       productName;
	private String       functionName;
	private long       functionQualifier;
	private String       messageRoutingQualifier;

	/**
	  * <pre>
	  * TEServiceName을 구성한다.
	  * </pre>
	  */
	public TEServiceName(){}

	public TEServiceName(String productName,
				String functionName,
				long functionQualifier,
				String messageRoutingQualifier)
	{
		this.productName = productName;
		this.functionName= functionName;
		this.functionQualifier = functionQualifier;
		this.messageRoutingQualifier = this.messageRoutingQualifier; //  RFU set parameter null
	}

	/**
	  * <pre>
	  * productName을 서버의 서비스명으로 사용하도록 함
	  * </pre>
	  * @param name : java.lang.String
	  */
	public void setProductName(String name)
	{ this.productName = name; }

	/**
	  * <pre>
	  * functionName을 요청에 사용하도록 함
	  * </pre>
	  * @param name : java.lang.String 요청할 서비스명
	  */
	public void setFunctionName(String name)
	{ this.functionName = name; }

	/**
	  * <pre>
	  * functionQualifier를 요청에 사용하도록 함
	  * </pre>
	  * @param value : long
	  */
	public void setFunctionQualifier(long value)
	{ this.functionQualifier = value; }

	/**
	  * <pre>
	  * messageRoutingQualifier 값을 할당,
	  * RFU상태로 사용되지 않으므로 설정 불필요
	  * </pre>
	  * @param qual : java.lang.String
	  */
	public void setMessageRoutingQualifier(String qual)
	{ this.messageRoutingQualifier = qual; }

	/**
	  * <pre>
	  * productName을 얻음
	  * </pre>
	  */
	public String getProductName() { return this.productName; }

	/**
	  * <pre>
	  * functionName을 얻음
	  * </pre>
	  *
	  */
	public String getFunctionName() { return this.functionName; }

	/**
	  * <pre>
	  * functionQualifier를 얻음
	  * </pre>
	  */
	public long getFunctionQualifier() { return this.functionQualifier; }

	/**
	  * <pre>
	  * messageRoutingQualifier를 얻음
	  * </pre>
	  */
	public String getMessageRoutingQualifier()
	{
		return messageRoutingQualifier;
	}
}
