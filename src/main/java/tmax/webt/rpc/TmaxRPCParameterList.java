package tmax.webt.rpc;

import java.util.Enumeration;
import java.util.Vector;

/**
 * TmaxRPCParameterList is a capsule for input/output parameters to be passed
 * and retrieved from WebtRPC call.
 *
 */
public class TmaxRPCParameterList {
		
	private Vector list = new Vector();
	
	public void add(Object obj) {
		list.addElement(obj);
	}
	
	public Object get(int i) {
		return list.elementAt(i);	
	}
	
	public Object remove(int i) {
		Object obj = list.elementAt(i);
		list.removeElementAt(i);
		
		return obj;
	}
	
	public void insertElementAt(Object obj, int i) {
		list.insertElementAt(obj, i);
	}
	
	public Enumeration elements() {
		return list.elements();
	}
	
	public int size() {
		return list.size();
	}
	
}
