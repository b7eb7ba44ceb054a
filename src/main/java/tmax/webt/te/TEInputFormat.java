package tmax.webt.te;

/**
 * 응답받으려는 데이터의 format 정보를 갖기위한 Class
 */
public class TEInputFormat {
	private String formatName; 
	//Format file의 이름
	private String formatLanguage; 
	//Name 필드를 위한 언어 코드
	private String formatType; 
	//"ANSI" 또는 "NDX" 

	public TEInputFormat(){
		formatName=null;
		formatLanguage=null;
		formatType=null;
	}

	public TEInputFormat(String formatName, String formatLanguage, String formatType){
		this.formatName=formatName;
		this.formatLanguage=formatLanguage;
		this.formatType=formatType;
	}
	
	/**
	  * Format file의 이름을 지정하기 위한 메소드
	  * @param name format file의 이름
	*/
	public void setFormatName(String name){
		this.formatName=name;
	}

	/**
	  * Name 필드를 위한 언어 코드를 지정하기 위한 메소드
	  * @param language Name 필드를 위한 언어 코드
	*/
	public void setFormatLanguage(String language){
		this.formatLanguage=language;
	}

	/**
	  * "ANSI" 또는 "NDX" 를 지정하기 위한 메소드
	  * @param type "ANSI" 또는 "NDX" 
	*/
	public void setFormatType(String type){
		this.formatType=type;
	}

	/**
	  * Format file의 이름을 반환하기 위한 메소드
	  * @return format file의 이름
	*/
	public String getFormatName(){
		return this.formatName;
	}

	/**
	  * Name 필드를 위한 언어 코드를 반환하기 위한 메소드
	  * @return Name 필드를 위한 언어 코드
	*/
	public String getFormatLanguage(){
		return this.formatLanguage;
	}

	/**
	  * "ANSI" 또는 "NDX" 를 반환하기 위한 메소드
	  * @return "ANSI" 또는 "NDX" 
	*/
	public String getFormatType(){
		return this.formatType;
	}
}
