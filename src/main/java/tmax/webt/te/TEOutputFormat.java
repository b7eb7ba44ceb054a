package tmax.webt.te;

/**
 * 응답을 받은 데이터의 format 정보를 갖기위한 Class
 */
public class TEOutputFormat {
	private String formatName; //Data에서 요구되는 format의 이름
	private long formatQualifier; //Exit() 함수를 위한 데이터
	private long formatRevision; //Step 번호

	/**
	  * TEOutputFormat을 위한 전형적인 생성자
	  */
	public TEOutputFormat(){
		this.formatName=null;
	}
	
	/**
	  * TEOutputFormat을 생성하기 위한 생성자
	  * @param  formatName format file의 이름
	  * @param  formatQualifier format file의 Qualifier
	  * @param  formatRevision format file의 Revision
	*/
	public TEOutputFormat(String formatName, long formatQualifier, long formatRevision){
		this.formatName=formatName;
		this.formatQualifier=formatQualifier;
		this.formatRevision=formatRevision;
	}
	
	/**
	  * Format file의 이름을 지정하기 위한 메소드
	  * @param  formatName Format file의 이름
	*/
	public void setFormatName(String formatName){
		this.formatName=formatName;
	}

	/**
	  * Format file의 Qualifier를 지정하기 위한 메소드
	  * @param  formatQualifier Format file의 Qualifier
	*/
	public void setFormatQualifier(long formatQualifier){
		this.formatQualifier=formatQualifier;
	}

	/**
	  * Format file의 Revision을 지정하기 위한 메소드
	  * @param  formatRevision Format file의 Revision 
	*/
	public void setFormatRevision(long formatRevision){
		this.formatRevision=formatRevision;
	}

	/**
	  * Format file의 이름을 반환하기 위한 메소드
	  * @return Format file의 이름 
	*/
	public String getFormatName(){
		return this.formatName;
	}

	/**
	  * Format file의 Qualifier를 반환하기 위한 메소드
	  * @return Format file의 Qualifier
	*/
	public long getFormatQualifier(){
		return this.formatQualifier;
	}

	/**
	  * Format file의 Revision을 반환하기 위한 메소드
	  * @return Format file의 Revision
	*/
	public long getFormatRevision(){
		return this.formatRevision;
	}
}
