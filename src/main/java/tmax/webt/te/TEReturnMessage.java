package tmax.webt.te;

/**
 * tprecv에 의해 수신된 데이터에 대한 정보를 갖기위한 Class
 */
public class TEReturnMessage {
	private byte[] message; //응답받은 메시지
	private long length; //응답받은 메시지의 길이
	

	/**
	  * TEReturnMessage를 위한 전형적인 생성자
	*/
	public TEReturnMessage(){
		length=0;
	}

	public TEReturnMessage(long length){
		this.message=null;
		this.length=length;
	}

	/**
	  * 응답받은 메시지를 반환하기 위한 메소드
	  * @return 응답받은 메시지
	*/
	public byte[] getMessage(){
		return this.message;
	}

	/**
	  * 응답받은 메시지의 길이를 반환하기 위한 메소드
	  * @return 응답받은 메시지의 길이
	*/
	public long getLength(){
		return this.length;
	}

	/**
	  * 응답받은 메시지를 지정하기 위한 메소드
	  * @param message 응답받은 메시지
	*/
	void setMessage(byte[] message){
		this.message=message;
	}

	/**
	  * 응답받은 메시지의 길이를 지정하기 위한 메소드
	  * @param length 응답받은 메시지의 길이
	*/
	public void setLength(long length){
		this.length=length;
	}
}
