/*
 * Wraps one mutable node name string.
 */
package tmax.webt.te;

public class TELocation {
	private String nodeName;
	
	/**
	 * This form leaves nodeName null until setNodeName is called.
	 */
	public TELocation(){
	}
	
	public TELocation(String nodeName){
		this.nodeName = nodeName;
	}

	public void setNodeName(String nodeName){
		this.nodeName = nodeName;
	}

	public String getNodeName(){
		return this.nodeName;
	}
}
