/*
 * A hash key that matches messages by header: by call descriptor for common-type messages, and by
 * transaction XID otherwise.
 */
package tmax.jtc.io;

import tmax.webt.jeus.TuxedoXid;

public class Key{
	private int intKey;
	private TuxedoXid xidKey;
	private boolean commonType;

	public Key(TuxHeader header){
		commonType = header.isCommonType();
		intKey = header.getSvciCd();
		xidKey = header.getXid();
	}	
	public boolean isCommonType() { return commonType; } 
	public void flipType() { commonType = !commonType; } 

	
	/**
	 * flipType changes which field drives the hash. Flip a key only while it is outside any hash
	 * collection, or lookups will miss it.
	 */
	public int hashCode(){
		//공통타입일경우는
		if (!commonType) return xidKey.hashCode();
		else return intKey;
	}

	public boolean equals( Object obj ){
		if ( !(obj instanceof Key) ) return false;
		Key key = (Key)obj;
		//공통타입일경우는
		if(commonType){ 
			if ( intKey == key.intKey ) return true;
			else return false;
		}else{		
			return xidKey.equals( key.xidKey );
		}
	}

	public String toString(){ 
		// A null XID prints as NO-TX.
		return intKey+" ::: " +((xidKey==null) ? "NO-TX" : xidKey.toString());
	}

}
