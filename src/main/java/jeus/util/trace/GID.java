/*
 * Builds and tracks trace identifiers: an 8-byte id made of two ints plus a 4-byte sequence
 * number, held per thread in an inheritable thread local. Static setup reads a name and product id
 * from a properties class to form the fixed second int, while locally created ids take the first
 * int from a shared counter. The static helpers do nothing unless the system property
 * tmax.apm.useGID is true. The byte form written by toBytes is what setCurrentGID(byte[]) parses.
 */
package jeus.util.trace;

import java.io.Serializable;
import java.lang.reflect.Field;

import jeus.util.ByteUtil;

public class GID implements Serializable {
	private static final long serialVersionUID = 5732754365746778465L;
	private static final ThreadLocal currentGID;
	public static boolean useGID;
	/**
	 * Second int of every id made by the no-argument constructor; it is fixed once the class has
	 * loaded.
	 */
	private static final int uniqueID;
	private int[] gid;
	private int seqNumber;
	public static final int GID_LENGTH = 8;
	public static final int SEQ_LENGTH = 4;
	public static final int GID_TOTAL_LENGTH = 12;
	/**
	 * Adding this to the sequence number raises its upper 16 bits by one and keeps the lower 16,
	 * so 3 becomes 65539.
	 */
	private static final int BRANCH_UNIT = 65536;
	private String gidString;
	private byte[] gidBytes = new byte[GID_LENGTH];
	private static final SynchronizedInt clientID;
	
	static {
		// Threads started later begin with their parent's GID object, so sequence updates through
		// either thread change that same object.
		currentGID = new InheritableThreadLocal();
		useGID = Boolean.getBoolean("tmax.apm.useGID");
		String gidPropertiesClass;
		
		try {
			gidPropertiesClass = System.getProperty("gid.class");
		} catch (Exception e) {
			gidPropertiesClass = null;
		}
		
		if (gidPropertiesClass == null) {
			gidPropertiesClass = "jeus.util.trace.GIDProperties";
		}
		
		String uniqueNameValue;
		int productIdValue = 0;
		try {
			// Any failure to load the class or read UNIQUE_NAME or PRODUCT_ID is rethrown
			// unchecked, which makes class initialization fail.
			Class propertiesClass = GID.class.getClassLoader().loadClass(gidPropertiesClass);
			Field uniqueName = propertiesClass.getField("UNIQUE_NAME");
			uniqueNameValue = (String) uniqueName.get(null);

			Field id = propertiesClass.getField("PRODUCT_ID");
			productIdValue = id.getInt(null);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		// The mask keeps only bits 4 through 15 of the name's hash, clearing the low four, and
		// then the product id is added.
		uniqueID = (uniqueNameValue.hashCode() & 0xFFF0) + productIdValue;
		clientID = new SynchronizedInt(0);
	}
	
	public GID() {
		// Resets the counter to 0 once it reaches Integer.MAX_VALUE, so the next increment returns
		// 1 and never overflows.
		clientID.commit(Integer.MAX_VALUE, 0);
		gid = new int[2];
		gid[0] = clientID.increment();
		gid[1] = uniqueID;
		applyGID();
	}
	
	public GID(int[] gid) {
		this.gid = gid;
		applyGID();
	}
	
	public GID(int[] gid, int seqNumber) {
		this(gid);
		this.seqNumber = seqNumber;
	}
	
	public GID(byte[] gid, int seqNumber) {
		this(gid);
		this.seqNumber = seqNumber;
	}
	
	/**
	 * Caches the 8 id bytes and the string prefix; the sequence number stays out of both and is
	 * appended by toBytes and toString.
	 */
	private void applyGID() {
		ByteUtil.putInt(gidBytes, 0, gid[0]);
		ByteUtil.putInt(gidBytes, 4, gid[1]);
		updateGIDString();
	}
	
	private void updateGIDString() {
		gidString = new StringBuffer().append("0x")
		.append(ByteUtil.toHexString(gidBytes))
		.append('-').toString();
	}
	
	public GID(byte[] gid) {
		this.gid = new int[2];
		this.gid[0] = ByteUtil.convertToInt(gid, 0);
		this.gid[1] = ByteUtil.convertToInt(gid, 4);
		applyGID();
	}
	
	public int[] getGid() {
		return gid;
	}
	
	public int getSeqNumber() {
		return seqNumber;
	}
	
	/**
	 * Layout is id bytes 0 to 7, then the sequence int at bytes 8 to 11.
	 */
	public byte[] toBytes() {
		byte[] bytes = new byte[GID_TOTAL_LENGTH];
		System.arraycopy(gidBytes, 0, bytes, 0, GID.GID_LENGTH);
		ByteUtil.putInt(bytes, GID.GID_LENGTH, seqNumber);
		return bytes;
	}
	
	public static GID getCurrentGID() {
		return (GID) currentGID.get();
	}
	
	public static String getCurrentGIDString() {
		GID gid = (GID) currentGID.get();
		if (gid == null) {
			return null;
		}
		return gid.toString();
	}
	
	public static void setCurrentGID(GID gid) {
		if (useGID) {
			currentGID.set(gid);
		}
	}
	
	public static void createCurrentGID() throws IllegalAccessException, NoSuchFieldException, ClassNotFoundException {
		if (useGID) {
			currentGID.set(new GID());
			setCurrentGIDForLogger();
		}
	}
	
	/**
	 * Expects at least 12 bytes in the layout toBytes writes.
	 */
	public static void setCurrentGID(byte[] gidTotal) throws ClassNotFoundException, NoSuchFieldException, IllegalAccessException {
		if (useGID) {
			byte[] gid = new byte[GID.GID_LENGTH];
			System.arraycopy(gidTotal, 0, gid, 0, GID.GID_LENGTH);
			
			int seqNumber = ByteUtil.convertToInt(gidTotal, GID.GID_LENGTH);
			
			currentGID.set(new GID(gid, seqNumber));
			
			setCurrentGIDForLogger();
		}
	}
	
	/**
	 * Stores the thread local itself into the public static field GID of the logging formatter,
	 * found by reflection.
	 */
	private static void setCurrentGIDForLogger() throws ClassNotFoundException, NoSuchFieldException, IllegalAccessException {
		// set static field
		Class simpleFormatterClass = GID.class.getClassLoader().loadClass("jeus.util.logging.SimpleFormatter");
		Field field = simpleFormatterClass.getField("GID");
		field.set(null, currentGID);
	}
	
	public static byte[] getCurrentGIDBytes() {
		GID gid = (GID) currentGID.get();
		if (gid == null) {
			return null;
		}
		return gid.toBytes();
	}
	
	public static void increaseSeqNumber() {
		if(useGID) {	
			increaseSeqNumber(1);
		}
	}
	
	/**
	 * Does nothing when the thread has no GID; otherwise it changes the shared object in place.
	 */
	private static void increaseSeqNumber(int increment) {
		GID gid = (GID) currentGID.get();
		if (gid == null) {
			return;
		}
		
		int seq = gid.getSeqNumber();
		
		seq += increment;
		
		gid.setSeqNumber(seq);
	}
	
	public static void increaseBranchNumber() {
		if (useGID) {
			increaseSeqNumber(BRANCH_UNIT);
		}
	}
	
	public void setSeqNumber(int newSeq) {
		seqNumber = newSeq;
	}
	
	/**
	 * Gives 0x, the hex of the 8 id bytes, a dash, then the sequence in decimal.
	 */
	public String toString() {
		return new StringBuffer().append(gidString).append(seqNumber).toString();
	}
	
	public static void main(String[] args) {
		GID gid = new GID(new int[] {28, 48});
		GID.setCurrentGID(gid);
	}
	
	private static class SynchronizedInt {
		private int value;
		
		public SynchronizedInt(int initial) {
			value = initial;
		}
		
		/**
		 * Replaces the value only when it equals expected, under the object's lock.
		 */
		public synchronized void commit(int expected, int change) {
			value = (value == expected) ? change : value;
		}
		
		public synchronized int increment() {
			return ++value;
		}
	}
}
