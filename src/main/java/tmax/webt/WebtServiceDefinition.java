/*
 * Declares the service operations of a client connection as one contract: opening and closing with
 * tpstart and tpend, synchronous and asynchronous calls addressed by a service name or an int
 * shmkey, conversations carried by a DialogueQueue, queue enqueue and dequeue, event subscription,
 * TE, tx and xa exchanges, and starting and stopping a reader. Every operation except the two
 * reader methods declares WebtException, so callers of the rest must catch or propagate it.
 */
package tmax.webt;

import tmax.webt.io.queue.DialogueQueue;
import tmax.webt.te.TEDialogue;

/**
 * WebtServiceDefinition defines service functions.
 */
public interface WebtServiceDefinition
{
	//////////////////////////////////////////////////////////////////////
	// Service Functions
	//////////////////////////////////////////////////////////////////////
	public void tpstart() throws WebtException;
	public void tpend() throws WebtException;

	public void setEventMask(int mask) throws WebtException;

	/**
	 * Takes the mask together with the handler, unlike setEventMask, which receives only a mask.
	 */
	public void setEventHandler(WebtEventHandler handler, int eventMask)
			throws WebtException;

	public WebtBuffer tpcall(String svcnm, WebtBuffer sndbuf,
		String routingKey, WebtAttribute attribute, long timeout)
		throws WebtException;
	/**
	 * Same shape as the service-name call, but the target is chosen by an int shmkey instead of a
	 * name.
	 */
	public WebtBuffer tpcall(int shmkey, WebtBuffer sndbuf,
		String routingKey, WebtAttribute attribute, long timeout)
		throws WebtException;

	public int tpacall(String svcnm, WebtBuffer sndbuf,
		String routingKey, WebtAttribute attribute, long timeout)
		throws WebtException;
	/**
	 * Unlike the service-name overload, this one also accepts a WebtMessageHandler; both return an
	 * int of the same type that tpcancel and tpgetrply take as callid.
	 */
	public int tpacall(int shmkey, WebtBuffer sndbuf,
		String routingKey, WebtAttribute attribute, long timeout, WebtMessageHandler handler)
		throws WebtException;
	public void tpcancel(int callid)
		throws WebtException;
	public WebtBuffer tpgetrply(int callid,
		WebtAttribute attribute, long timeout)
		throws WebtException;

	public void teSend(WebtBuffer sndbuf, WebtAttribute attribute)
			throws WebtException;
	/**
	 * Only the receiving side names a TEDialogue; teSend takes just a buffer and an attribute.
	 */
	public WebtBuffer teReceive(TEDialogue dialogue, WebtAttribute attribute)
			throws WebtException;

	public WebtBuffer txcall(WebtBuffer txsndbuf, long timeout)
			throws WebtException;
	public WebtBuffer xacall(WebtBuffer xarsndbuf, long timeout)
			throws WebtException;

	public void tpsubscribe(String evtnm, WebtAttribute attribute, long timeout)
		throws WebtException;
	public void tpunsubscribe(String evtnm, WebtAttribute attribute, long timeout)
		throws WebtException;
	/**
	 * Returns the DialogueQueue that tpsend, tprecv and tpdiscon each take as their first
	 * argument.
	 */
	public DialogueQueue tpconnect(WebtBuffer sndbuf, String svcnm,
		WebtAttribute attribute, long timeout) throws WebtException;
	public void tpsend(DialogueQueue dq, WebtBuffer sndbuf,
		WebtAttribute attribute, long timeout) throws WebtException;
	public WebtBuffer tprecv(DialogueQueue dq,
		WebtAttribute attribute, long timeout) throws WebtException;
	public void tpdiscon(DialogueQueue dq) throws WebtException;

	public int tpenq(String qspnm, String queuenm, WebtBuffer sndbuf,
		WebtAttribute attribute, long timeout) throws WebtException;
	public WebtBuffer tpdeq(String qspnm, String queuenm,
		WebtAttribute attribute, long timeout) throws WebtException;

	/**
	 *	Get the number of messages of a specific queue
	 */
	public int tpqstat(String qspnm, String queuenm, long timeout)
		throws WebtException;

	/**
	 *	Get information about a specific service
	 */
	public int tpqsvcstat(String qspnm, String qnm, String svcnm,
		int stattype, long timeout)
		throws WebtException;

	public int[] tpgetsvglist(String pgnm, WebtAttribute attribute, long timeout)
		throws WebtException;
	/**
	 * Adds a domain name ahead of the name accepted by the shorter overload.
	 */
	public int[] tpgetsvglist(String dmnnm, String pgnm,
		WebtAttribute attribute, long timeout)
		throws WebtException;

	//////////////////////////////////////////////////////////////////////
	// Reader Functions
	//////////////////////////////////////////////////////////////////////
	public void startReader();
	/**
	 * Neither reader method declares WebtException, so implementations cannot throw it from here
	 * as a checked exception.
	 */
	public void stopReader();
}
