package tmax.webt.te;

import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;

import tmax.webt.WebtAttribute;
import tmax.webt.WebtBuffer;
import tmax.webt.WebtBufferException;
import tmax.webt.WebtConnection;
import tmax.webt.WebtException;
import tmax.webt.WebtServiceException;
import tmax.webt.WebtSystem;
import tmax.webt.io.Webt;
import tmax.webt.io.WebtCarrayBuffer;
import tmax.webt.io.WebtHeader;
import tmax.webt.util.MessageUtil;
import tmax.webt.util.WebtProperties;

/**
 * 이 class는 Web Transaction에서의 TE service를 담당한다.
 * <pre>
 *
 * 1. TEService의 init 함수를 이용하여 TE 사용 전의 init를 한다.
 * 2. TEService 사용을 위해 signOn 메소드를 이용한다.
 * 3. 실제 호출을 위해 send, receive 메소드를 실행시킨다.
 * 4. 사용한 resource를 회수하기 위해 TEService.terminate()를 호출한다.
 *   </pre>
 */

public class TEService {
	/**
	 * Dialogue states. send needs SEND_READY or CONV_SEND_READY, receive needs RECV_READY,
	 * CONV_RECV_READY or SIGNON, and each successful call moves the dialogue to the state the
	 * other one expects.
	 */
	static final int DIAL_NOT_READY      = 0;
	private static final int DIAL_SIGNON          = 1;
	private static final int DIAL_SEND_READY      = 2;
	private static final int DIAL_RECV_READY      = 3;
	private static final int DIAL_CONV_SEND_READY = 4;
	private static final int DIAL_CONV_RECV_READY = 5;

	/** 환경 상수 선언 */
	public static final int TP_ANY_DIALOGUE = -1;
	public static final int TP_SUBORDINATE_DIALOGUE = -2;
	public static final int TP_UNIQUE_DIALOGUE = -3;
	private static final int MAX_DIAL = 8;
	/**
	 * Ids above 0x7f are rejected so the id fits in the top byte that makeDIDFUNCQ builds.
	 */
	private static final int MAX_DIALOGUE_ID = 0x7f;
	/**
	 * Qualifiers go up to 0x7fffff so they stay below bit 24 and never spill into the dialogue id
	 * byte.
	 */
	private static final int MAX_FUNCQ = 0x7fffff;

	private static final int TP_PROD_NAME_LEN = 32;
	private static final int TP_FUNC_NAME_LEN = 8;

	/** TEDialogueInformation var : flags 값*/
	public static final long TP_IGNORE_ADMIN		= 0x4000L;
	public static final long TP_NO_RESPONSE		= 0x8L;
	public static final long TP_SIGNON_EVENT		= 0x10L;
	public static final long TP_MSGTRUNC		= 0x1000L;
	public static final long TP_TRUNCATE		= 0x8000L;

	public static final long TP_ATTACHMENT		= 0x00080000L;

	public static final long TP_NOFLAGS		= 0x00000000L;

		/* TEDialogueInformation : flags 값*/
	public static final long TP_DISSOLVE		= 0x00000001L;
	public static final long TP_APPL_CONTEXT		= 0x00000002L;
	public static final long TP_NON_TRANSACT		= 0x00000004L;
	public static final long TP_SIGNOFF_EVENT	= 0x00000020L;
	public static final long TP_SIGNOFF_IMMED	= 0x00000040L;
	public static final long TP_ROLLBACK_ONLY	= 0x00000080L;
	public static final long TP_SHUTTING_DOWN	= 0x00002000L;
	public static final long TP_RESET_DIALOGUE	= 0x00010000L;
	public static final long TP_CLIENT_MSG		= 0x00020000L;
	public static final long TP_TRANSERR		= 0x00040000L;

		/* attachment 처리 상태 */
	private static final int ATTACH_CLEAR = 0;
	private static final int ATTACH_ARRIVED = 1;
	private static final int ATTACH_PROCESSED = 2;

	public static final int TP_BLOCK   = 0x7fffffff;
	public static final int TP_NOBLOCK = 0;
	public static final int TP_INIT_TIME = 20;

		/* processAttachment : ACTION flag */
	static final long TP_ATTACH_TRANSFER = 0x1;
	static final long TP_ATTACH_CANCEL   = 0x2;

	private final String connectionID;
	private final WebtConnection connection;
	private Hashtable dialTable;
	private boolean inited;
	private String defaultCharset;

	private int attachmentFlag = ATTACH_CLEAR;
	private int attachActionFlag;
	private WebtBuffer attachBuffer;

	static {
		// Runs once when the class is loaded. The object is thrown away, so only its constructor's
		// effects matter.
		new WebtProperties();
	}

	/**
	  * <pre>
	  * TEService를 구성한다.
	  * </pre>
	  * @param con : tmax.webt.WebtConnection
	  */
	public TEService(WebtConnection con)
	{
		if(con == null)
		{
			throw new WebtServiceException(
				4,
				MessageUtil.getText("",4000));
		}
		this.connection = con;
		this.connectionID = connection.getConnectionId();
		this.defaultCharset = WebtSystem.getDefaultCharset();
	}

	/**
	  * <pre>
	  * set default charset
	  * </pre>
	  */
	public void setDefaultCharset(String charset)
	{
		this.defaultCharset = charset;
	}

	/**
	  * <pre>
	  * get default charset
	  * </pre>
	  */
	public String getDefaultCharset()
	{
		return this.defaultCharset;
	}

	/**
	  * <pre>
	  * connection을 연결하고 dialogue table을 초기화한다.
	  * </pre>
	  */
	public void init(
		TEApplicationInformation info,
		TEFunctionName fname[],
		long cnt)
	throws TEException
	{
		try
		{
			this.connection.connect();
		}
		catch(WebtException e)
		{
			throw new TEException(TEException.TP_SYSTEM, e);
		}

		// The dialogue table exists only between init and terminate. Every entry point checks
		// inited first, so calls outside that window throw TP_INIT instead of touching a null
		// table.
		this.dialTable = new Hashtable(MAX_DIAL);
		this.inited = true;
	}

	/**
	  * <pre>
	  *  어플리케이션을 종료하기 위해 dialogue table을 비우고 connection을 종료한다.
	  * </pre>
	  */
	public void terminate()
	{
		// inited is cleared before the table is dropped, so later calls fail with TP_INIT.
		this.inited = false;
		if(this.dialTable != null)
			this.dialTable.clear();
		this.dialTable = null;
		this.connection.close();
	}

	/**
	  * <pre>
	  * dialogue를 등록하고 server와의 connection을 연결한다.
	  * service가 주어지면 signon event flag를 설정하여 메시지를 send한다.
	  * </pre>
	  * @param info : tmax.webt.te.TEDialogueInformation
	  * @param user : tmax.webt.te.TEDialogueUser
	  * @param reserved : 현재 사용하지 않음
	  * @param service : tmax.webt.te.TEServiceName
	  * @param inputFormat : tmax.webt.te.TEInputFormat
	  * @param msgLen : long
	  * @param msg : java.lang.String
	  * @return int 성공시에는 0반환 (signon성공)
	  */
	public int signOn(
		TEDialogueInformation info,
		TEDialogueUser user,
		long reserved,
		TEServiceName service,
		TEInputFormat inputFormat,
		long msgLen,
		String msg
	) throws TEException
	{
		if(!this.inited)
		{
			throw new TEException(TEException.TP_INIT);
		}

		// Negative ids are allowed only for the three TP_*_DIALOGUE constants. For example, -4 is
		// rejected, and so is anything above 0x7f.
		int did = (int)info.getUserDialogueId();
		if( did < 0 &&
			did != TEService.TP_ANY_DIALOGUE &&
			did != TEService.TP_SUBORDINATE_DIALOGUE &&
			did != TEService.TP_UNIQUE_DIALOGUE)
		{
			throw new TEException(
				TEException.TP_PARAMERR,
				MessageUtil.getText(
					this.connectionID,
					4500,
					String.valueOf(did)));
		}

		if(did > MAX_DIALOGUE_ID)
		{
			throw new TEException(
				TEException.TP_PARAMERR,
				MessageUtil.getText(
					this.connectionID,
					4501,
					String.valueOf(did)));
		}

		TEDialogue dialogue = new TEDialogue();
		dialogue.userId = did;
		// Insert-then-check uses one lookup. If the id was already taken, the earlier dialogue is
		// put back unchanged before TP_DUPLICATE is thrown.
		TEDialogue prev = (TEDialogue)dialTable.put(new Integer(did), dialogue);
		if(prev != null)
		{
			dialTable.put(new Integer(did), prev);
			throw new TEException(TEException.TP_DUPLICATE);
		}

		try
		{
			this.connection.connect();
		}
		catch(WebtException e)
		{
			throw new TEException(TEException.TP_SYSTEM, e);
		}

		// With no service, nothing is sent. The next receive on this dialogue returns an empty
		// message and makes it send-ready.
		if(service == null) // if there's no service to execute on signon.
		{
			dialogue.status = DIAL_SIGNON;
			return 0;
		}

		// The state must be SEND_READY before calling send, which rejects any other state. The
		// caller's info flags are changed in place so that send marks the message as a sign-on.
		dialogue.status = DIAL_SEND_READY;
		info.setFlags(info.getFlags() | TEService.TP_SIGNON_EVENT);

		return send(info, service, inputFormat, msgLen, msg, null);
	}

	/**
	  * <pre>
	  * client가 server와의 통신을 종료할 때 사용하며,
	  * dialogue table에서 해당 dialogue를 제거한다.
	  * </pre>
	  * @param info : tmax.webt.te.TEDialogueInformation
	  */
	public int signOff(TEDialogueInformation info) throws TEException
	{
		if(!inited)
		{
			throw new TEException(TEException.TP_INIT);
		}

		int did = (int)info.getUserDialogueId();
		if( did < 0 &&
			did != TEService.TP_ANY_DIALOGUE &&
			did != TEService.TP_SUBORDINATE_DIALOGUE &&
			did != TEService.TP_UNIQUE_DIALOGUE)
		{
			throw new TEException(
				TEException.TP_PARAMERR,
				MessageUtil.getText(
					this.connectionID,
					4500,
					String.valueOf(did)));
		}

		if(did > MAX_DIALOGUE_ID)
		{
			throw new TEException(
				TEException.TP_PARAMERR,
				MessageUtil.getText(
					this.connectionID,
					4501,
					String.valueOf(did)));
		}

		// Only the local entry is removed. Nothing is sent to the server and the connection stays
		// open. An unknown id throws TP_DIALOGUE.
		Object obj = this.dialTable.remove(new Integer(did));
		if(obj == null)
		{
			throw new TEException(
				TEException.TP_DIALOGUE,
				MessageUtil.getText(
					this.connectionID,
					4504,
					String.valueOf(did)));
		}

		return 0;

		}

	/**
	  * <pre>
	  * TEService 에서 메시지를 서버로 보내려면 다음과 같은 메소드의 사용이 필요하다.
	  * 메시지는 defaultCharset으로 변환되어 전송된다.
	  * </pre>
	  * @param info : tmax.webt.te.TEDialogueInformation
	  * @param service : tmax.webt.te.TEServiceName
	  * @param inputFormat : tmax.webt.te.TEInputFormat
	  * @param msgLen : long
	  * @param msg : java.lang.String
	  * @param attachInfo : tmax.webt.te.TEAttachInformation
	  * @return int
	  */
	public int send(
		TEDialogueInformation info,
		TEServiceName service,
		TEInputFormat inputFormat,
		long msgLen,
		String msg,
		TEAttachInformation attachInfo)
	throws TEException
	{
		byte[] bmsg;

		// A null message is sent as zero bytes, and the byte overload then cuts msgLen down to 0.
		if( msg == null )
			return send(info,service,inputFormat,msgLen,new byte[0],attachInfo);

		try
		{
			// A null or unsupported charset falls back to the platform default encoding without an
			// error.
			if( defaultCharset == null )
				bmsg = msg.getBytes();
			else
				bmsg = msg.getBytes(defaultCharset);
		}
		catch( UnsupportedEncodingException uee )
		{
			bmsg = msg.getBytes();
		}
		return send(info,service,inputFormat,msgLen,bmsg,attachInfo);
	}

	public int send(
		TEDialogueInformation info,
		TEServiceName service,
		TEInputFormat inputFormat,
		long msgLen,
		byte[]         msg,
		TEAttachInformation attachInfo)
	throws TEException
	{
		if(!this.inited)
		{
			throw new TEException(TEException.TP_INIT);
		}

		// msgLen is narrowed to int, so values beyond the int range wrap.
		int len = (int)msgLen;
		int did = (int)info.getUserDialogueId();
		if( did < 0 &&
			did != TEService.TP_ANY_DIALOGUE &&
			did != TEService.TP_SUBORDINATE_DIALOGUE &&
			did != TEService.TP_UNIQUE_DIALOGUE)
		{
			throw new TEException(
				TEException.TP_PARAMERR,
				MessageUtil.getText(
					this.connectionID,
					4500,
					String.valueOf(did)));
		}

		if(did > MAX_DIALOGUE_ID)
		{
			throw new TEException(
				TEException.TP_PARAMERR,
				MessageUtil.getText(
					this.connectionID,
					4501,
					String.valueOf(did)));
		}

		int funcq = (int)service.getFunctionQualifier();
		if(funcq < 0 || funcq > MAX_FUNCQ)
		{
			throw new TEException(
				TEException.TP_PARAMERR,
				MessageUtil.getText(
					this.connectionID,
					4502,
					String.valueOf(did)));
		}

		TEDialogue dialogue =
			(TEDialogue)this.dialTable.get(new Integer(did));
		if(dialogue == null)
		{
			throw new TEException(
				TEException.TP_DIALOGUE,
				MessageUtil.getText(
					this.connectionID,
					4504,
					String.valueOf(did)));
		}

		// A dialogue still waiting for a reply, or only signed on, must be received on first.
		if( dialogue.status != DIAL_SEND_READY &&
			dialogue.status != DIAL_CONV_SEND_READY)
		{
			throw new TEException(
				TEException.TP_PROTOERR,
				MessageUtil.getText(
					this.connectionID,
					4503));
		}

		WebtAttribute attribute = new WebtAttribute();
		String serviceName;
		boolean isConv = false;

		// Blank product and function names mean "continue the conversation". This is only legal
		// right after a conversational reply, and the header then carries no service name.
		if( TEUtil.isAllSpace(service.getProductName(),TEService.TP_PROD_NAME_LEN) &&
			TEUtil.isAllSpace(service.getFunctionName(), TEService.TP_FUNC_NAME_LEN) )
		{
			if(dialogue.status != DIAL_CONV_SEND_READY)
			{
				throw new TEException(
					TEException.TP_PROTOERR,
					MessageUtil.getText(
						this.connectionID,
						4505));
			}
			serviceName = null;
			isConv = true;
			attribute.add(Webt.TOPEND_CONV);
		}
		else
		{
			// The product name is cut at the first space and at 32 bytes, then resolved through
			// the connection's product dictionary. An unknown name throws TP_SERVICE.
			byte[] prodname = TEUtil.toBytes(service.getProductName(),	TEService.TP_PROD_NAME_LEN);
			String prodnameStr = new String(prodname);
			Integer pid = connection.getTEProductId(prodnameStr);
			if( pid == null )
			{
				// not found product in the product dictionary.
				throw new TEException( TEException.TP_SERVICE,
					MessageUtil.getText(this.connectionID,
										4506,
										prodnameStr));
			}
			int prodId = pid.intValue();

			byte[] funcname = TEUtil.toBytes(
									service.getFunctionName(),
									TEService.TP_FUNC_NAME_LEN);
			// For example, product id 12 and function "ABC" give "p0012_ABC".
			serviceName = TEUtil.makeServiceName(prodId, funcname);
			// Naming a service while a conversation is open is sent as a function switch.
			if(dialogue.status == DIAL_CONV_SEND_READY)
			{
				attribute.add(Webt.TOPEND_FUNCSW);
			}
		}

		// set attribute by info
		int iflag = (int)info.getFlags();
		// Flags are narrowed to int. All bits tested here are below bit 31, so they survive the
		// cast.
		if( (iflag&TEService.TP_IGNORE_ADMIN)==TEService.TP_IGNORE_ADMIN )
			attribute.add(32768);
		if( (iflag&TEService.TP_SIGNON_EVENT)==TEService.TP_SIGNON_EVENT )
		{
			attribute.add(Webt.TOPEND_SIGNON);
			dialogue.flags = (int)TEService.TP_SIGNON_EVENT;
		}
		if( (iflag&TEService.TP_NO_RESPONSE)==TEService.TP_NO_RESPONSE )
			attribute.add(WebtAttribute.TPNOREPLY);
		int attach_size = 0;
		if( attachInfo != null )
		{
			attach_size = attachInfo.getAttachFileSize();
			// A negative attachment size is returned to the caller as-is and nothing is sent.
			if( attach_size < 0 )
				return attach_size;
			attribute.add(Webt.TOPEND_ATTACH);
		}

		// dialogue id / function qualifier를 DIDFUNCQ에 설정
		int funcQual = TEUtil.makeDIDFUNCQ( did, funcq );

		WebtBuffer txBuffer = new WebtCarrayBuffer(defaultCharset); // tx buffer
		byte[] data;// tx message
		if( attach_size == 0 )
		{
			// msgLen only ever shortens the message; it never pads. For example, msgLen 10 with a
			// 4-byte message sends 4 bytes. When the lengths match, the caller's array is sent
			// without copying.
			if( len != msg.length)
			{
				len = len>msg.length?msg.length:len;
				data = new byte[len];
				System.arraycopy(msg,0,data,0,len);
			}
			else
				data = msg;
		}
		else // 넘어온 attachment data가 있을 경우
		{
			// attach data와 메시지 데이터가 합쳐진 데이터를 만든다.
			if( len != msg.length)
				len = len>msg.length?msg.length:len;
			// The message bytes come first and the attachment follows at offset len. The header's
			// etc field carries the attachment size so the receiver can split them.
			int size = len + attach_size;
			data = new byte[size];
			System.arraycopy(msg,0,data,0,len); // write tx message
			attachInfo.readAttachData(data,len); // write attach data
		}

		try
		{
			txBuffer.setBytes(data);
		}
		catch(WebtBufferException b)
		{
			throw new TEException(b);
		}

		// set flags to tx header
		WebtHeader header = txBuffer.getHeader();
		header.setMessageType(Webt.TM_CLIENT_SEND);
		header.setReturnCode(0);
		header.setSvciCd(funcQual);
		// spri echoes the value taken from the last conversational reply, or -1 when there is
		// none.
		header.setEtc2(dialogue.spri);
		header.setEtc(attach_size);
		header.setSvciName(serviceName);

		try // send tx message
		{
			this.connection.teSend(txBuffer, attribute);

			// The state advances only after teSend succeeds. On failure the dialogue stays
			// send-ready.
			if(isConv)
				dialogue.status = DIAL_CONV_RECV_READY;
			else
			{
				dialogue.status = DIAL_RECV_READY;
				dialogue.spri = -1;
			}
		}
		catch(WebtException e)
		{
			throw new TEException(e);
		}

		return 0;
	}

	/**	<pre>
	  * server로부터 메시지를 수신한다.
	  * processAttachment로 처리가 요청된 attachment가 있으면 attach data를 먼저 처리한다.
	  *
	  * 여기서 사용되어 지는 값은 다음과 같다.
	  * 1) wtime : TP_NOBLOCK / TP_BLOCK / 대기 시간
	  * 2) dinfo flags : TP_TRUNCATE
	  * </pre>
	  * @param dinfo : tmax.webt.te.TEDialogueInformation
	  * @param wtime : long
	  * @param outputFormat : tmax.webt.te.TEOutputFormat
	  * @param service : tmax.webt.te.TEServiceName
	  * @param location : tmax.webt.te.TELocation
	  * @param message : tmax.webt.te.TEReturnMessage
	  * @param attachInfo : tmax.webt.te.TEAttachInformation
	  * @return int 리턴값이 0 이 나오면 성공
	  */
	public int receive(
		TEDialogueInformation dinfo,
		long wtime,
		TEOutputFormat outputFormat,
		TEServiceName service,
		TELocation location,
		TEReturnMessage message,
		TEAttachInformation attachInfo) throws TEException
	{
		if(!this.inited)
		{
			throw new TEException(TEException.TP_INIT);
		}

		// The message length is the caller's output capacity. A negative value is rejected.
		if( message == null || message.getLength() < 0 )
		{
			throw new TEException(
				TEException.TP_PARAMERR,
				MessageUtil.getText(
					this.connectionID,
					4507));
		}

		int did = (int)dinfo.getUserDialogueId();
		if( did < 0 &&
			did != TEService.TP_ANY_DIALOGUE &&
			did != TEService.TP_SUBORDINATE_DIALOGUE &&
			did != TEService.TP_UNIQUE_DIALOGUE)
		{
			throw new TEException(
				TEException.TP_PARAMERR,
				MessageUtil.getText(
					this.connectionID,
					4500,
					String.valueOf(did)));
		}

		if(did > MAX_DIALOGUE_ID)
		{
			throw new TEException(
				TEException.TP_PARAMERR,
				MessageUtil.getText(
					this.connectionID,
					4501,
					String.valueOf(did)));
		}

		// Attachment handshake. After an attachment arrives, a receive that passes attachInfo
		// fails until processAttachment is called. The next such receive then writes the saved
		// data, returns its result and reads no new message. A receive without attachInfo skips
		// this check.
		if( attachInfo != null )
		{
			if( attachmentFlag == ATTACH_ARRIVED ) // user have to process previous attach data.
				throw new TEException(
					TEException.TP_PROTOERR,
					MessageUtil.getText(this.connectionID,
						4508));
			else if( attachmentFlag == ATTACH_PROCESSED ) // write attach data as requested by processAttachment.
			{
				int n = attachInfo.writeAttachData(attachBuffer, attachActionFlag);
				attachBuffer = null;
				attachmentFlag = ATTACH_CLEAR;
				return n;
			}
		}

		WebtAttribute attribute = new WebtAttribute();
		TEDialogue dialogue; // dialogue to process
		if(did == TP_ANY_DIALOGUE)
		{
			// The caller's capacity is passed so that a zero-length request can pick up a pending
			// sign-on first.
			dialogue = getAnyReceivedDialogue(message.getLength());
			if(dialogue == null)
			{
				/* not found received buffer */
				throw new TEException(
					TEException.TP_DIALOGUE,
					MessageUtil.getText(
						this.connectionID,
						4509));
			}

			attribute.add(WebtAttribute.TPGETANY);
		}
		else
		{
			dialogue =
				(TEDialogue)this.dialTable.get(new Integer(did));
			if(dialogue == null)
			{
				throw new TEException(
					TEException.TP_DIALOGUE,
					MessageUtil.getText(
						this.connectionID,
						4502,
						String.valueOf(did)));
			}
		}
		// Sign-on without a service: nothing is read from the server. The caller gets an empty
		// message and the dialogue becomes send-ready.
		if(dialogue.status == DIAL_SIGNON)
		{
			dialogue.status = DIAL_SEND_READY;
			message.setLength(0);
			message.setMessage(null);
			return 0;
		}

		if( dialogue.status != DIAL_RECV_READY &&
			dialogue.status != DIAL_CONV_RECV_READY &&
			dialogue.status != DIAL_SIGNON)
		{
			throw new TEException(
				TEException.TP_PROTOERR,
				MessageUtil.getText(
					this.connectionID,
					4510,
					String.valueOf(dialogue.status)));
		}

		// 수신 매시지의 blocking 설정
		if( wtime == TEService.TP_NOBLOCK )
			attribute.add(WebtAttribute.TPNOBLOCK); // NON-block mode.
		else if( wtime == TEService.TP_BLOCK )
			attribute.add(WebtAttribute.TPBLOCK); // force block mode.
		else
			this.connection.setTPtimeout((int)wtime);

		WebtBuffer rxBuffer; // received message buffer
		try
		{
			rxBuffer = this.connection.teReceive(dialogue, attribute);
			dialogue.buffer = rxBuffer;
		}
		catch(WebtException e)
		{
			throw new TEException(e);
		}

		int attach_size;
		int data_size;
		WebtHeader rxHeader = rxBuffer.getHeader();
		// svciLen counts message plus attachment and etc holds the attachment size. For example,
		// svciLen 150 and etc 50 give 100 message bytes. The buffer is kept for processAttachment.
		if( (rxHeader.getSvciFlags() & TEService.TP_ATTACHMENT) == TEService.TP_ATTACHMENT )
		{
			attach_size = rxHeader.getEtc();
			data_size = rxHeader.getSvciLen()-attach_size;
			attachmentFlag = ATTACH_ARRIVED; // set attachment flag
			attachBuffer = rxBuffer; // save received buffer : with attach data.
		}
		else
		{
			attach_size = 0;
			data_size = rxHeader.getSvciLen();
		}

		long olen = message.getLength();
		// Without TP_TRUNCATE an oversized reply throws TP_BUFFSIZE, the buffer stays on the
		// dialogue and the state stays receive-ready. With it, TP_MSGTRUNC is reported and the
		// length keeps the caller's value.
		if(olen < data_size) // check received buffer size < output argument size
		{
			int dflag = (int)dinfo.getFlags();
			if( (dflag & TEService.TP_TRUNCATE) != TEService.TP_TRUNCATE )
			{
				dialogue.buffer = rxBuffer;
				throw new TEException(TEException.TP_BUFFSIZE);
			}
			dinfo.setFlags(dflag|TEService.TP_MSGTRUNC);
		}
		else
			message.setLength(data_size);

		// Every flag except TP_MSGTRUNC is cleared here, before the reply flags below are added.
		dinfo.setFlags(dinfo.getFlags() & TEService.TP_MSGTRUNC);

		// set received message flag to dialogue information.
		int rxflag = rxHeader.getSvciFlags();
		// A conversational reply makes the next send continue the conversation. The server's etc2
		// value is kept in spri and echoed in that send's header.
		if((rxflag & Webt.TOPEND_CONV) == Webt.TOPEND_CONV)
		{
			dialogue.status = DIAL_CONV_SEND_READY;
			dialogue.spri = rxHeader.getEtc2();
			dinfo.setFlags(dinfo.getFlags()|TEService.TP_APPL_CONTEXT);
		}
		else
		{
			dialogue.status = DIAL_SEND_READY;
			dialogue.spri = -1;
		}
		// The sign-on mark set by send is reported on the first reply only, then cleared from the
		// dialogue.
		if( (rxflag & TEService.TP_TRANSERR) == TEService.TP_TRANSERR ||
			(dialogue.flags & TEService.TP_SIGNON_EVENT)==TEService.TP_SIGNON_EVENT )
		{
			dinfo.setFlags(dinfo.getFlags()|TEService.TP_SIGNON_EVENT);
			dialogue.flags = 0;
		}

		try // get buffer and copy to output buffer.
		{
			byte rcvmsg[] = rxBuffer.getBytes();
			if( attach_size == 0 )
				message.setMessage(rcvmsg);
			else
			{
				// With an attachment, only the leading message bytes are handed to the caller.
				byte outmsg[] = new byte[data_size];
				System.arraycopy(rcvmsg,0,outmsg,0,data_size);
				message.setMessage(outmsg);
			}
		}
		catch(WebtBufferException b)
		{
			throw new TEException(b);
		}

		return 0;
	}

	// get dialogue after receive
	// 1. if len is 0, a signed-on dialogue comes first
	// 2. then conv received with buffer > received with buffer > conv received > received
	private TEDialogue getAnyReceivedDialogue(long len)
	{
		Enumeration elemnum;
		TEDialogue dial;

		if(len == 0)
		{
			elemnum = this.dialTable.elements();
			while(elemnum.hasMoreElements())
			{
				dial = (TEDialogue)elemnum.nextElement();
				if( dial.userId >= 0 && dial.status == DIAL_SIGNON )
					return dial;
			}
		}
		elemnum = this.dialTable.elements();
		while(elemnum.hasMoreElements())
		{
			dial = (TEDialogue)elemnum.nextElement();
			if( dial.userId >= 0 && dial.status == DIAL_CONV_RECV_READY && dial.buffer != null)
				return dial;
		}
		elemnum = this.dialTable.elements();
		while(elemnum.hasMoreElements())
		{
			dial = (TEDialogue)elemnum.nextElement();
			if( dial.userId >= 0 && dial.status == DIAL_RECV_READY && dial.buffer != null)
				return dial;
		}
		elemnum = this.dialTable.elements();
		while(elemnum.hasMoreElements())
		{
			dial = (TEDialogue)elemnum.nextElement();
			if( dial.userId >= 0 &&	dial.status == DIAL_CONV_RECV_READY)
				return dial;
		}
		elemnum = this.dialTable.elements();
		while(elemnum.hasMoreElements())
		{
			dial = (TEDialogue)elemnum.nextElement();
			if( dial.userId >= 0 &&	dial.status == DIAL_RECV_READY)
				return dial;
		}
		return null;
	}

	/**
	  * <pre>
	  * 수신된 attachment를 어떻게 처리할지 지정하는 메소드이다.
	  * 실제 attach data는 다음 receive 호출시 처리된다.
	  * </pre>
	  * @param dinfo : tmax.webt.te.TEDialogueInformation
	  * @param action_flags : long TP_ATTACH_TRANSFER 또는 TP_ATTACH_CANCEL
	  * @param attachInfo : tmax.webt.te.TEAttachInformation
	  */
	public int processAttachment(
		TEDialogueInformation dinfo,
		long action_flags,
		TEAttachInformation attachInfo) throws TEException
	{
		if(!this.inited)
		{
			throw new TEException(TEException.TP_INIT);
		}

		// Valid only after a receive has flagged an attachment. The chosen action is applied by
		// the next receive that passes attachInfo.
		if( this.attachmentFlag != ATTACH_ARRIVED ) // no attachment has arrived.
			throw new TEException(TEException.TP_PROTOERR,
				MessageUtil.getText(this.connectionID,
					4511));

		if( action_flags != TEService.TP_ATTACH_TRANSFER &&
			action_flags != TEService.TP_ATTACH_CANCEL)
		{
			throw new TEException(
				TEException.TP_ATTACH_FLAGERR,
				MessageUtil.getText(
					this.connectionID,
					4512,
					String.valueOf(action_flags)));
		}

		this.attachmentFlag = ATTACH_PROCESSED;
		this.attachActionFlag = (int)action_flags;

		return 0;
	}
}
