/*
 * Pairs a time value with an attach id as two mutable longs, set together by the constructor and
 * changeable separately afterward.
 */
package tmax.webt.te;

public class TEAttachId {
	private long timeVal;
	private long attachId;
	
	public TEAttachId(long time, long attachId){
		this.timeVal = time;
		this.attachId = attachId;
	}
	
	public void setTimeVal(long time){
		this.timeVal = time;
	}

	public void setAttachId(long attachId){
		this.attachId = attachId;
	}

	public long getTimeVal(){
		return this.timeVal;
	}

	public long getAttachId(){
		return this.attachId;
	}
}
