/*
 * Keeps an integer counter, starting at zero, whose methods all lock the instance.
 */
package tmax.webt.io;

/**
 * 클러스터의 index를 유지하는 클래스.
 */
class WebtClusterLastIndex{
	private int lastIndex = 0;

	public WebtClusterLastIndex(){
	}

	public synchronized int increaseIndex(){
		this.lastIndex++;
		return this.lastIndex;
	}

	public synchronized int getLastIndex(){
		return this.lastIndex;
	}

	/**
	 * Stores one past the target: setLastIndex(4) leaves the counter at 5.
	 */
	public synchronized void setLastIndex(int targetIndex){
		this.lastIndex = targetIndex;
		this.lastIndex++;
	}
}
