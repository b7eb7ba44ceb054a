/*
 * Holds a product name and a format file name as plain mutable strings, each readable and
 * replaceable separately.
 */
package tmax.webt.te;

public class TEApplicationInformation {
	private String productName;
	// tmsvcnm 
	private String formatFile;
	// 응답 format을 위한 format file 이름
	// Enduser Format 관련 filer
	
	public TEApplicationInformation(String productName, String formatFile){
		// Both values are stored as passed, with no null or empty check.
		this.productName = productName;
		this.formatFile = formatFile;
	}
	
	public String getProductName(){
		return productName;
	}
	
	public String getFormatFile(){
		return formatFile;
	}
	
	public void setProductName(String productName){
		this.productName = productName;
	}
	
	public void setFormatFile(String formatFile){
		this.formatFile = formatFile;
	}
}
