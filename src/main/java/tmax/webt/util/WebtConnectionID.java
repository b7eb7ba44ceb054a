/*
 * Holds a connection's number and optional group name, with a bracketed label such as [000042] or
 * [grp.000042] for logs. Equality and hashing use only the number, so two IDs with different
 * groups but the same number are equal.
 */
package tmax.webt.util;

import java.text.DecimalFormat;

import tmax.webt.io.WebtIdGenerator;

public class WebtConnectionID {
	/**
	 * Pads to six digits; numbers above 999999 simply print more digits.
	 */
	private static final DecimalFormat poolIdFormat = new DecimalFormat("000000");

    private final String connectionValue;
	private final String groupName;
	private final int connectionID;

	public WebtConnectionID() {
		groupName = null;
		// The number comes from the shared generator, and no group is set.
		connectionID = WebtIdGenerator.createConnectionID();
		connectionValue = new StringBuffer("[").append(poolIdFormat.format(connectionID)).append("]").toString();
	}

	public WebtConnectionID(String groupName, int connectionID) {
		this.connectionID = connectionID;
		this.groupName = groupName;
		connectionValue = new StringBuffer("[").append(groupName).append(".").append(poolIdFormat.format(connectionID)).append("]").toString();
	}

	public boolean isPooledConnection() {
		// Counts as pooled only when a group is set and the number is at least 100000, so a
		// grouped ID numbered 42 returns false.
		if(groupName != null && connectionID >= 100000)
			return true;
		else
			return false;
	}

	public int getConnectionID() {
		return connectionID;
	}

	public String getGroupName() {
		return groupName;
	}

	public String value() {
		return connectionValue;
	}

	public int hashCode() {
		return connectionID;
	}

	public boolean equals(Object obj) {
		if(!(obj instanceof WebtConnectionID))
			return false;
		WebtConnectionID another = (WebtConnectionID) obj;
		if(this.connectionID == another.connectionID)
			return true;
		return false;
	}
	
	public String toString() {
		return connectionValue;
	}
}
