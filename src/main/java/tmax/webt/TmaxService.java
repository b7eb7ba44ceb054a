/*
 * Declares the client-side operations of a service connection: synchronous and asynchronous calls,
 * conversations, queue enqueue, dequeue and status, TE send and receive, service-group lookup and
 * calls, and starting and stopping a reader. Most operations come as a pair of overloads. One
 * takes a WebtAttribute and the other takes a raw int flags word, which is the same bit field that
 * WebtAttribute holds. Conversations run through the DialogueQueue that tpconnect returns, and
 * tpsend, tprecv and tpdiscon take it as their first argument.
 */
package tmax.webt;

import tmax.webt.io.WebtBufferImpl;
import tmax.webt.io.queue.DialogueQueue;
import tmax.webt.te.TEDialogue;

public interface TmaxService {
    /**
     * Returns the reply as a WebtBufferImpl; WebtAttribute.MASK_TPCALL lists the flag bits named
     * for this call.
     */
    public WebtBufferImpl tpcall(WebtBuffer sendBuf, String svcName,
            WebtAttribute attribute) throws WebtException;

    public WebtBufferImpl tpcall(WebtBuffer sendBuf, String svcName, int flags)
            throws WebtException;

    /**
     * Returns an int rather than a buffer; tpcancel and tpgetrply take an int cd, and two of these
     * overloads also accept a WebtMessageHandler.
     */
    public int tpacall(WebtBuffer sendBuf, String svcName, int flags)
            throws WebtException;

    public int tpacall(WebtBuffer sendBuf, String svcName, int flags,
            WebtMessageHandler messageHandler) throws WebtException;

    public int tpacall(WebtBuffer sendBuf, String svcName,
            WebtAttribute attribute) throws WebtException;

    public int tpacall(WebtBuffer sendBuf, String svcName,
            WebtAttribute attribute, WebtMessageHandler messageHandler)
            throws WebtException;

    /**
     * Takes an int cd, the same type that the tpacall overloads return.
     */
    public void tpcancel(int cd) throws WebtException;

    public WebtBufferImpl tpgetrply(int cd, WebtAttribute attribute)
            throws WebtException;

    public WebtBufferImpl tpgetrply(int cd, int flags) throws WebtException;

    /**
     * receiveLater is a separate boolean beside the flags, and the returned DialogueQueue is the
     * handle that the conversation methods below take.
     */
    public DialogueQueue tpconnect(WebtBuffer sendBuf, String svcName,
            WebtAttribute attribute, boolean receiveLater)
            throws WebtException;

    public DialogueQueue tpconnect(WebtBuffer sendBuf, String svcName,
            int flags, boolean receiveLater) throws WebtException;

    /**
     * replyLater, like receiveLater on tpconnect, is passed apart from the flag bits.
     */
    public void tpsend(DialogueQueue conv, WebtBuffer sendBuf,
            WebtAttribute attribute, boolean replyLater) throws WebtException;

    public void tpsend(DialogueQueue conv, WebtBuffer sendBuf,
            int flags, boolean replyLater) throws WebtException;

    public WebtBufferImpl tprecv(DialogueQueue conv, WebtAttribute attribute)
            throws WebtException;

    public WebtBufferImpl tprecv(DialogueQueue conv, int flags)
            throws WebtException;

    public void tpdiscon(DialogueQueue conv) throws WebtException;

    /**
     * Queue calls name a queue by qspace and qname; tpenq returns an int, while tpdeq returns a
     * WebtBufferImpl.
     */
    public int tpenq(String qspace, String qname, WebtBuffer sendBuf,
            WebtAttribute attribute) throws WebtException;

    public int tpenq(String qspace, String qname, WebtBuffer sendBuf, int flags)
            throws WebtException;

    public WebtBufferImpl tpdeq(String qspace, String qname,
            WebtAttribute attribute) throws WebtException;

    public WebtBufferImpl tpdeq(String qspace, String qname, int flags)
            throws WebtException;

    /**
     * Takes no flags or attribute, unlike the other queue calls.
     */
    public int tpqstat(String qspace, String qname) throws WebtException;

    public int tpqsvcstat(String qspace, String qname, String replyToQueue,
            int flags) throws WebtException;

    /**
     * teSend takes no dialogue argument, while teReceive needs a TEDialogue.
     */
    public void teSend(WebtBuffer sendBuf, WebtAttribute attribute)
            throws WebtException;

    public WebtBuffer teReceive(TEDialogue conv, WebtAttribute attribute)
            throws WebtException;
        
    /**
     * 서비스를 호출한다.
     * @param sendBuf 전송할 버퍼
     * @param timeout 응답 대기 시간
     * @return 리턴 버퍼
     * @throws WebtException 예외
     */
    public WebtBuffer txcall(WebtBuffer sendBuf, long timeout)
            throws WebtException;
        
    /**
     * Returns an int array; tpcallsvg and tpacallsvg take an int svglid of the same element type,
     * and these overloads look up by service name or by qspace and opt.
     */
    public int[] tpgetsvglist(String svcName, WebtAttribute attributes)
            throws WebtException;

    public int[] tpgetsvglist(String svcName, int flags) throws WebtException;

    public int[] tpgetsvglist(String qspace, String opt, WebtAttribute attributes)
            throws WebtException;

    public int[] tpgetsvglist(String qspace, String opt, int flags)
            throws WebtException;

    /**
     * Each service-group call names the group either by int svglid or by a qspace string.
     */
    public WebtBuffer tpcallsvg(int svglid, String svcName, WebtBuffer sendBuf,
            WebtAttribute attributes) throws WebtException;

    public WebtBuffer tpcallsvg(int svglid, String svcName, WebtBuffer sendBuf,
            int flags) throws WebtException;

    public WebtBuffer tpcallsvg(String qspace, String svcName, WebtBuffer sendBuf,
            WebtAttribute attributes) throws WebtException;

    public WebtBuffer tpcallsvg(String qspace, String svcName, WebtBuffer sendBuf,
            int flags) throws WebtException;

    public int tpacallsvg(int svglid, String svcName, WebtBuffer sendBuf, int flags)
            throws WebtException;

    public int tpacallsvg(int svglid, String svcName, WebtBuffer sendBuf,
            WebtAttribute attributes) throws WebtException;

    public int tpacallsvg(String qspace, String svcName, WebtBuffer sendBuf, 
        int flags) throws WebtException;

    public int tpacallsvg(String qspace, String svcName, WebtBuffer sendBuf,
            WebtAttribute attributes) throws WebtException;

    /**
     * Takes no arguments and returns nothing, so a caller gets no result back from starting or
     * stopping the reader.
     */
    public void startReader();
    public void stopReader();  
}
