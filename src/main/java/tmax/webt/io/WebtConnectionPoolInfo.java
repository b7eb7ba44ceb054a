/*
 * Carries a snapshot of one connection group's settings and counters. Its only logic derives the
 * active count from the current and free counts, and it is Serializable.
 */
package tmax.webt.io;

import java.io.Serializable;

/**
 * 커넥션 그룹의 모니터링 정보를 담는 class
 */
public class WebtConnectionPoolInfo implements Serializable{
	private int initCapacity;
	private int maxCapacity;
	private int incrementRate;
	private long maxIdleTime ;

	private String groupName ;
	private int currentPoolSize; //pool에 있는 모든 connection수
	private int freeConnectionNum; //pool에 있는 free connection수.
	private int createCount;
	private int closeCount;
	private int waitingThreadCount;

	public WebtConnectionPoolInfo(String groupName){
		this.groupName = groupName;
	}
	/**
	 * min, max, rate and idleTime fill the four configuration fields. The counters stay 0 until
	 * set.
	 */
	public WebtConnectionPoolInfo(String groupName, int min, int max,
																int rate, long idleTime){
		this.groupName = groupName;
		this.initCapacity = min;
		this.maxCapacity = max;
		this.incrementRate = rate;
		this.maxIdleTime = idleTime;
	}

	public void setGroupName(String groupname){
		this.groupName = groupname;
	}
	public void setCurrentPoolSize(int num){
		this.currentPoolSize = num;
	}
	public void setFreeConnectionNum(int num){
		this.freeConnectionNum = num;
	}
	public void setInitCapacity(int cap){
		this.initCapacity = cap;
	}
	public void setMaxCapacity(int cap){
		this.maxCapacity = cap;
	}
	public void setIncrementRate(int rate){
		this.incrementRate = rate;
	}
	/**
	 * Takes an int, though the field and getter are long, so the value is widened.
	 */
	public void setMaxIdleTime(int time){
		this.maxIdleTime = time;
	}

	public String getGroupName(){
		return this.groupName;
	}

	public int getCurrentPoolSize(){
		return this.currentPoolSize;
	}

	public int getFreeConnectionNum(){
		return this.freeConnectionNum;
	}

	/**
	 * Counts connections in use: 10 in the pool with 3 free gives 7. It is only as current as the
	 * last setCurrentPoolSize and setFreeConnectionNum calls.
	 */
	public int getActiveConnectionNum(){
		return this.currentPoolSize - this.freeConnectionNum;
	}
	public int getInitCapacity(){
		return this.initCapacity;
	}
	public int getMaxCapacity(){
		return this.maxCapacity;
	}
	public int getIncrementRate(){
		return this.incrementRate;
	}
	public long getMaxIdleTime(){
		return this.maxIdleTime;
	}

	public void setCreateCount(int count){
		this.createCount = count;
	}
	public void setCloseCount(int count){
		this.closeCount = count;
	}
	public void setWaitingCount(int count){
		this.waitingThreadCount = count;
	}

	public int getCreateCount(){
		return this.createCount;
	}
	public int getCloseCount(){
		return this.closeCount;
	}
	public int getWaitingCount(){
		return this.waitingThreadCount;
	}

	/**
	 * Formats as "[GRPMON-001] A7/F3/T10" for 7 active, 3 free and 10 total.
	 */
	public String toString(){
		return new StringBuffer("[GRPMON-001] A").append(getActiveConnectionNum()).append(
			"/F").append(freeConnectionNum).append("/T").append(currentPoolSize).toString();
	}


}
