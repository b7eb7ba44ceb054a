package tmax.webt;

import tmax.webt.io.Webt;
import tmax.webt.io.WebtHeader;
import tmax.webt.io.WebtLogger;
import tmax.webt.util.MessageUtil;

/**
 * 서비스 Queuing 연동을 담당하는 원격 서비스 클래스
 */
public class WebtRQService extends WebtRemoteService
{
	/**
	 * 요청 큐 타입
	 */
	public static final String RQ_REQ_QUEUE = ".RQ_REQ";

	/**
	 * 응답 큐 타입
	 */
	public static final String RQ_RPLY_QUEUE = ".RQ_RPLY";

	/**
	 * 실패 큐 타입
	 */
	public static final String RQ_FAIL_QUEUE = ".RQ_FAIL";

	/**
	 * 모든 큐 타입
	 */
	public static final String RQ_ANY_QUEUE = ".RQ_ANY";

	/**
	 * checkError 결과: 오류
	 */
	public static final int TPERR = -1;

	/**
	 * checkError 결과: 서비스 실패
	 */
	public static final int TPFAIL = 1;

	/**
	 * checkError 결과: 성공
	 */
	public static final int TPSUCCESS = 2;

	/**
	 * checkError 결과: 요청
	 */
	public static final int TPREQ = 0;

	/**
	 * checkQType returns an index into this array, and tpqsvcstat sends that index to the
	 * connection. Reordering the entries changes the index sent for each queue type. For example,
	 * ".RQ_RPLY" is currently 3.
	 */
	private static final String qtypeList[] = { RQ_ANY_QUEUE, RQ_FAIL_QUEUE,
			RQ_REQ_QUEUE, RQ_RPLY_QUEUE };

	/**
	 * WebtRQService에서 사용될 queue의 이름
	 */
	private String queueName;

	/**
	 * WebtRQService를 생성한다. WebtRQService를 사용하려면 queue의 이름과 service의
	 * 이름을 반드시 넘겨야 한다.
	 *
	 * @param qname Queue name
	 * @param svcname Service name
	 * @param con WebT connection instance
	 */
	public WebtRQService(String qname, String svcname, WebtConnection con)
	{
		// super(con) rejects a null or invalid connection before any field is set. serviceName is
		// assigned directly, so a null svcname is accepted here, unlike in setServiceName.
		super(con);
		this.queueName = qname;
		this.serviceName = svcname;
	}

	/**
	 * 현재 생성된 WebtRQService에 사용되는 queue의 이름을 반환한다.
	 */
	public String getQueueName()
	{
		return queueName;
	}

	/**
	 * WebtRQService에 사용될 queue의 이름을 설정한다.
	 */
	public void setQueueName(String qname)
	{
		this.queueName = qname;
	}

	/**
	 * getQueueName()으로 얻어낸 queue로 메시지를 전송한다. 이 때, queue에
	 * 저장되는 service는 현재 WebtRQService에 설정된 service이다.
	 *
	 * @param tx 전송할 버퍼
	 */
	public int tpenq(WebtBuffer tx) throws WebtServiceException, WebtServiceFailException, WebtIOException, WebtTXException
	{
		// The session attribute is passed through duplicate() rather than as the field itself. The
		// same applies to the other overloads that take no attribute.
		return tpenq(queueName, serviceName, tx, attribute.duplicate());
	}

	/**
	 * setQueueName(String)에서 설정한 queue로 메시지를 전송한다.
	 *
	 * @param tx 전송할 버퍼
	 *
	 * @param attr WebtAttribute 구성된 값
	 */
	public int tpenq(WebtBuffer tx, WebtAttribute attr) throws WebtServiceException, WebtServiceFailException, WebtIOException, WebtTXException
	{
		return tpenq(queueName, serviceName, tx, attr);
	}

	/**
	 * setQueueName(String)에서 설정한 queue로 지정한 service의 메시지를 전송한다.
	 *
	 * @param tx 전송할 버퍼
	 *
	 * @param attr WebtAttribute 구성된 값
	 */
	public int tpenq(String svcname, WebtBuffer tx, WebtAttribute attr) throws WebtServiceException, WebtServiceFailException, WebtIOException, WebtTXException
	{
		return tpenq(queueName, svcname, tx, attr);
	}

	/**
	 * 사용자가 지정한 queue로 메시지를 전송한다. 이 때, queue에 저장되는 service는
	 * 파라미터로 지정한 service가 된다.
	 *
	 * @param tx 전송할 버퍼
	 */
	public int tpenq(String qname, String svcname, WebtBuffer tx, WebtAttribute attr) throws WebtServiceException, WebtServiceFailException, WebtIOException, WebtTXException
	{
		// Only the queue name is checked. A null queue is rejected with code 4 before any logging
		// or sending, and the message always receives null as its argument.
		if (qname == null)
		{
			throw new WebtServiceException(4, MessageUtil.getText(connectionID, 4200, qname));
		}

		if (logger.isLoggable(WebtLogger.LEVEL_DEBUG))
		{
			logger.debug(MessageUtil.getText(connectionID, 4201, attr));
		}

		int cd;
		cd = connection.tpenq(qname, svcname, tx, attr);
		if (logger.isLoggable(WebtLogger.LEVEL_DEBUG))
		{
			logger.debug(MessageUtil.getText(connectionID, 4202));
		}
		return cd;
	}

	/**
	 * 현재 WebtRQService에서 정의된 queue의 메시지를 queue로부터 하나 꺼낸다.
	 * 이 때, 꺼내진 메시지를 받는 remote service는 현재 WebtRQService 객체에
	 * 지정된 remote service가 된다.
	 *
	 * @return 꺼내진 메시지가 저장돼있는 WebtBuffer
	 */
	public WebtBuffer tpdeq() throws WebtServiceException, WebtServiceFailException, WebtIOException, WebtTXException
	{
		return tpdeq(queueName, serviceName, attribute.duplicate());
	}

	/**
	 * 현재 WebtRQService에서 정의된 queue의 메시지를 queue로부터 하나 꺼낸다.
	 * 이 때, 꺼내진 메시지를 receive하는 service는 현재 WebtRQService 객체에
	 * 지정된 remote service가 된다.
	 */
	public WebtBuffer tpdeq(WebtAttribute attr) throws WebtServiceException, WebtServiceFailException, WebtIOException, WebtTXException
	{
		return tpdeq(queueName, serviceName, attr);
	}

	/**
	 * 현재 WebtRQService에서 정의된 queue의 메시지를 queue로부터 하나 꺼낸다.
	 * 이 때, 꺼내진 메시지를 receive하는 service는 파라미터로 지정된
	 * remote service가 된다.
	 */
	public WebtBuffer tpdeq(String svcname, WebtAttribute attr) throws WebtServiceException, WebtServiceFailException, WebtIOException, WebtTXException
	{
		return tpdeq(queueName, svcname, attr);
	}

	/**
	 * 사용자가 지정한 queue의 메시지를 queue로부터 하나 꺼낸다. 이 때, 꺼내진
	 * 메시지를 receive하는 service는 파라미터로 지정된 remote service가
	 * 된다.
	 */
	public WebtBuffer tpdeq(String qname, String svcname, WebtAttribute attr)
		throws WebtServiceException, WebtServiceFailException, WebtIOException, WebtTXException
	{
		if (logger.isLoggable(WebtLogger.LEVEL_DEBUG))
		{
			logger.debug(MessageUtil.getText(connectionID, 4203, attr));
		}

		WebtBuffer rx;
		rx = connection.tpdeq(qname, svcname, attr);
		if (logger.isLoggable(WebtLogger.LEVEL_DEBUG))
		{
			logger.debug(MessageUtil.getText(connectionID, 4204));
		}
		return rx;
	}

	/**
	 * 큐의 요소와 관련된 정보를 얻어내는 함수이다. qname이 null이면 현재
	 * WebtRQService에 설정된 큐를 사용한다. 이 함수에 의해 리턴되는 값은
	 * qtype parameter의 값에 따라 의미가 달라질 수 있다.
	 *
	 * @param qname Queue name which the information is
	 * requested
	 * @param qtype Queue Type
	 * @return Integer value according to the information type
	 * @see tmax.webt.WebtConnection#tpqstat(String, String)
	 */
	public int tpqstat(String qname, String qtype) throws WebtIOException, WebtServiceException
	{
		// A null qname falls back to the configured queue. The second check covers the case where
		// that queue is also unset.
		if (qname == null)
		{
			qname = getQueueName();
		}
		if (qname == null)
		{
			throw new WebtServiceException(4, MessageUtil.getText(connectionID, 4200, qname));
		}
		// The returned index is discarded here, so this call only validates qtype.
		checkQType(qtype);
		return connection.tpqstat(qname, qtype);
	}

	/**
	 * 큐의 요소 중 지정한 service에 해당하는 요소와 관련된 정보를 얻어내는
	 * 함수이다. qname이 null이면 현재 WebtRQService에 설정된 큐를 사용한다.
	 * 이 함수에 의해 리턴되는 값은 qtype parameter의 값에 따라 의미가 달라질
	 * 수 있다.
	 *
	 * @param qname Queue name which the information is
	 * requested
	 * @param svcname specified service name
	 * @param qtype Queue Type
	 * @return Integer value according to the information type
	 * @see tmax.webt.WebtConnection#tpqsvcstat(String, String, String, int)
	 */
	public int tpqsvcstat(String qname, String svcname, String qtype)
			throws WebtIOException, WebtServiceException
	{
		if (qname == null)
		{
			qname = getQueueName();
		}
		if (qname == null)
		{
			throw new WebtServiceException(
				4, MessageUtil.getText(connectionID, 4200, qname));
		}
		// Unlike tpqstat, the position in qtypeList is also forwarded to the connection.
		int ind = checkQType(qtype);

		return connection.tpqsvcstat(qname, svcname, qtype, ind);
	}

	/**
	 * qtype이 알려진 큐 타입인지 확인하고 qtypeList에서의 위치를 반환한다.
	 */
	private int checkQType(String qtype) throws WebtServiceException
	{
    	// A null type and an unknown type both raise code 4 with message 4205.
    	if ( qtype == null )
		{
			throw new WebtServiceException(
				4, MessageUtil.getText(connectionID, 4205, qtype));
		}

    	for (int i=0 ; i<qtypeList.length ; i++ )
		{
	    	// Matching is exact and case-sensitive with equals, including the leading dot.
	    	// "RQ_REQ" or ".rq_req" is rejected.
	    	if ( qtypeList[i].equals(qtype) )
			{
				return i;
			}
		}

		throw new WebtServiceException(
			4, MessageUtil.getText(connectionID, 4205, qtype));
    }

	/**
	 * reply 혹은 fail queue에서 꺼낸 WebtBuffer의 header 값으로 상태를
	 * 확인한다.
	 *
	 * @param rqbuf WebtBuffer instance in reply or fail queue
	 * @return integer status value
	 * @see #TPREQ
	 * @see #TPSUCCESS
	 * @see #TPERR
	 * @see #TPFAIL
	 */
	public static int checkError(WebtBuffer rqbuf)
	{
		// This method is static and has no connectionID, so a null buffer raises a plain
		// IllegalArgumentException instead of a WebtServiceException with a message.
		if (rqbuf == null)
		{
			throw new IllegalArgumentException();
		}
		WebtHeader wch = rqbuf.getHeader();
		int rcode = wch.getEtc2();

		// The ranges are half-open and tested in order, which relies on REPLY_START < EREPLY_START
		// < EREPLY_START2. Below REPLY_START gives TPREQ. From REPLY_START up to EREPLY_START
		// gives TPSUCCESS. From EREPLY_START up to EREPLY_START2 gives TPERR. Anything at or above
		// EREPLY_START2 gives TPFAIL.
		if (rcode < Webt.REPLY_START)
		{
			return WebtRQService.TPREQ;
		}
		else if (rcode < Webt.EREPLY_START)
		{
			return WebtRQService.TPSUCCESS;
		}
		else if (rcode < Webt.EREPLY_START2)
		{
			return WebtRQService.TPERR;
		}
		else
		{
			return WebtRQService.TPFAIL;
		}
	}
}
