/*
 * Stand-in for JEUS's jeus.util.concurrent.SynchronizedInt: Doug Lea's
 * EDU.oswego.cs.dl.util.concurrent.SynchronizedInt under the JEUS name.
 */
package jeus.util.concurrent;

public class SynchronizedInt extends EDU.oswego.cs.dl.util.concurrent.SynchronizedInt {

	public SynchronizedInt(int initialValue) {
		super(initialValue);
	}
}
