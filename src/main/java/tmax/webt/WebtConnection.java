package tmax.webt;

import tmax.webt.io.WebtBufferImpl;
import tmax.webt.io.WebtInnerConnection;
import tmax.webt.io.queue.DialogueQueue;
import tmax.webt.te.TEDialogue;
import tmax.webt.util.MessageUtil;
import tmax.webt.util.WebtProperties;

/**
 * 이 클래스는 WebtConnection 핸들을 선언한다. 
 * tp* call func을 제공한다.
 * 아래의 예문 코드는 WebtConnection 사용 방법을 설명한다. 
 * <p>example code</p>
 * <p><pre>
 * WebtConnection con;
 * con = new WebtConnection(hostname, portno);
 * buffer = new WebtSTRING();
 * buffer.setString("Buffer Test");
 * con.tpcall(buffer,"ECHO", 0);
 * </pre></p>
 * @see WebtTransaction
 */
public class WebtConnection implements tmax.webt.TmaxService {
	/**
	 * These are the special timeout values handed to the inner connection. 0 is used for TPNOTIME
	 * and TPBLOCK. -1 is used for TPNOBLOCK and for a started transaction with no time left.
	 */
	public static final int BLOCK_TIMEOUT = 0;
	public static final int NOBLOCK_TIMEOUT = -1;

	protected WebtInnerConnection connection;

	protected WebtTransaction transaction;

	/**
	 * -1 means unset. The getters fall back to the inner connection's defaults for any negative
	 * value, while 0 is kept as given.
	 */
	protected int userTPtimeout = -1;
	protected int userTXtimeout = -1;
	protected int userTxBlockTimeout = -1;

	static {
		// The object is created only for the side effect of its construction when this class is
		// first loaded, before any connection exists. The instance itself is not kept.
		WebtProperties preloading = new WebtProperties();
	}
	
	/**
	 * Constructs a new WebtConnection from WebtInnerConnection
	 * @param connection WebtInnerConnection
	 */
	public WebtConnection(WebtInnerConnection connection) {
		// Wraps an existing inner connection without calling connect(). A null argument makes
		// every later call fail with IllegalStateException.
		this.connection = connection;
	}
	/**
	 * Constructs a new WebtConnection object connected to the host tmax
	 * @param hostAddr host name or Ip address of tmax
	 * @param hostPort port number of tmax
	 * @exception WebtIOException
	 */
	public WebtConnection(String hostAddr, int hostPort) throws WebtIOException, WebtServiceException {
		init(hostAddr, hostPort, null, 0, 0, true);
	}
	/**
	 * Constructs a new WebtConnection object connected to the host tmax
	 * @param hostAddr host name or Ip address of tmax
	 * @param hostPort port number of tmax
	 * @param conntimeout connection timeout
	 * @exception WebtIOException
	 */
	public WebtConnection(String hostAddr, int hostPort, int conntimeout) throws WebtIOException, WebtServiceException {
		init(hostAddr, hostPort, null, 0, conntimeout, true);
	}
	/**
	 * Constructs a new WebtConnection object connected to the host tmax
	 * @param hostAddr host name or Ip address of tmax
	 * @param hostPort port number of tmax
	 * @param doConnect When an object was constructed, make a connection from application to tmax if true
	 * @exception WebtIOException
	 */
	public WebtConnection(String hostAddr, int hostPort, boolean doConnect) throws WebtIOException, WebtServiceException {
		init(hostAddr, hostPort, null, 0, 0, doConnect);
	}
	/**
	 * Constructs a new WebtConnection object connected to the host tmax
	 * @param hostAddr host name or Ip address of tmax
	 * @param hostPort port number of tmax
	 * @param doConnect When an object was constructed, make a connection from application to tmax if true
	 * @param conntimeout connection timeout
	 * @exception WebtIOException
	 */
	public WebtConnection(String hostAddr, int hostPort, boolean doConnect, int conntimeout) throws WebtIOException, WebtServiceException {
		init(hostAddr, hostPort, null, 0, conntimeout, doConnect);
	}
	/**
	 * Constructs a new WebtConnection throught primary and backup host.<br/>
	 * @param hostAddr host name or Ip address of tmax
	 * @param hostPort port number of tmax
	 * @param backupAddr host name or Ip address of tmax
	 * @param backupPort port number of tmax
	 */
	public WebtConnection(String hostAddr, int hostPort, String backupAddr, int backupPort) throws WebtIOException, WebtServiceException {
		init(hostAddr, hostPort, backupAddr, backupPort, 0, true);
	}
	/**
	 * Constructs a new WebtConnection throught primary and backup host.<br/>
	 * @param hostAddr host name or Ip address of tmax
	 * @param hostPort port number of tmax
	 * @param backupAddr host name or Ip address of tmax
	 * @param backupPort port number of tmax
	 * @param doConnect When an object was constructed, make a connection from application to tmax if true
	 * @param conntimeout connection timeout
	 */
	public WebtConnection(String hostAddr, int hostPort, String backupAddr, int backupPort, boolean doConnect , int conntimeout) throws WebtIOException, WebtServiceException {
		init(hostAddr, hostPort, backupAddr, backupPort, conntimeout, doConnect);
	}
	/**
	 * Constructs a new WebtConnection object connected to the host tmax
	 * @param hostAddr host name or Ip address of tmax
	 * @param hostPort port number of tmax
	 * @param username user name
	 * @param userpwd user password
	 * @param domainname domain name of tmax (if not exist '' or null )
	 * @param domainpwd domain password of tmax (if not exist '' or null )
	 * @exception WebtIOException
	 */
	public WebtConnection(String hostAddr, int hostPort, String username, String userpwd, String domainname, String domainpwd) throws WebtIOException, WebtServiceException {
		init(hostAddr, hostPort, null, 0, 0, true, username, userpwd, domainname, domainpwd);
	}

    private void init(
            String hostAddr,
            int hostPort,
            String backupAddr,
            int backupPort,
            int connection_timeout,
            boolean doConnect)
                    throws WebtIOException, WebtServiceException {
        // No backup host is expressed as a null address and port 0, which the single-host
        // constructors pass. With doConnect false nothing is connected until connect() is called.
        connection = new WebtInnerConnection(hostAddr , hostPort,
        		backupAddr, backupPort,
                connection_timeout);

        if (doConnect)
            connection.connect();
    }

    private void init(
            String hostAddr,
            int hostPort,
            String backupAddr,
            int backupPort,
            int connection_timeout,
            boolean doConnect,
            String username,
            String userpwd,
            String domainname,
            String domainpwd)
                    throws WebtIOException, WebtServiceException {
        connection = new WebtInnerConnection(hostAddr , hostPort,
        		backupAddr, backupPort,
                connection_timeout);

        // The security information is set before connect(), so it is already in place when the
        // connection is made. With doConnect false it is kept for a later connect().
        connection.setSecurityInformation(username, userpwd, domainname, domainpwd);

        if (doConnect)
            connection.connect();
    }

    /**
     * Get Group Name of this connection.
     */
    public String getGroupName() {
        return getConnection().getGroupName();
    }

    /**
     * Get ID of this connection.
     */
    public String getConnectionId() {
		// Throws IllegalStateException after close(), like every accessor that goes through
		// getConnection().
		return getConnection().getConnectionID().value();
	}

    
    /**
     * 이 함수는 WebtConnection에 tmax 시스템과 접속을 시도한다
     * @exception WebtIOException
     */
    public void connect() throws WebtIOException, WebtServiceException {
		getConnection().connect();
	}

    
    /**
     * Sets the WebtConnection's TPTIMEOUT (second).
     * A negative value means the connection's default timeout is used.
     */
    public void setTPtimeout(int sec) {
		userTPtimeout = sec;
	}
    
    /**
     * Gets the WebtConnection's TPTIMEOUT.
     * @return timeout timeout
     */
    public int getTPtimeout() {
    	WebtInnerConnection con = getConnection();
		// A negative user value falls back to the connection default. After setTPtimeout(-5) the
		// default is returned; after setTPtimeout(0) the result is 0.
		return userTPtimeout < 0
			? con.getDefaultTimeout()
			: userTPtimeout;
	}

    /**
     * @param txTimeout 트랜잭션 Timeout (second)
     */
	public void setTxtimeout(int txTimeout){
	    userTXtimeout = txTimeout;
	}

    /**
     * Gets the WebtConnection's TXTIMEOUT.
     * @return transaction timeout
     */
	public int getTxTimeout(){
	    WebtInnerConnection con = getConnection();
	    // A negative user value falls back to the connection's default transaction timeout, while
	    // 0 is returned as given.
	    return userTXtimeout < 0 ? con.getDefaultTXtimeout() : userTXtimeout;
	}

    /**
     * @param txBlockTimeout 트랜잭션 Block Timeout (second) 
     */
	public void setTxBlocktimeout(int txBlockTimeout){
	    userTxBlockTimeout = txBlockTimeout;
	}
	
    /**
     * Gets the WebtConnection's TxBlockTimeout.
     * @return transaction bloack timeout
     */
	public int getTxBlocktimeout(){
	    WebtInnerConnection con = getConnection();
	    // A negative user value falls back to the connection's default block timeout.
	    // caculateTimeout multiplies this value by 1000.
	    return userTxBlockTimeout < 0 ? con.getDefaultTXBlocktimeout() : userTxBlockTimeout;
	}
	/**
	 * Gets WebtConnection's IP address.
	 * 
	 * @return address ip address
	 */
	public String getAddress() {
	    return getConnection().getAddress();
	}
	/**
	 * Gets WebtConnection's port number.
	 * 
	 * @return port port number
	 */
	public int getPort() {
	    return getConnection().getPort();
	}

	/**
	 * @return backup address
	 */
	public String getBackupAddress() {
	    return getConnection().getBackupAddress();
	}

	/**
	 * @return backup port
	 */
	public int getBackupPort() {
	    return getConnection().getBackupPort();
	}

    /**
     * Returns current host address
     * 
     * @return current ip address
     */
    public String getCurrentHostAddress() {
        return getConnection().getCurrentAddress();
    }

    /**
     * Returns current host port number
     * 
     * @return current port number
     */
    public int getCurrentHostPortNo() {
        return getConnection().getCurrentPort();
    }
    /**
     * Gets Username
     * @return user name
     */
    public String getUserName() {
		return getConnection().getUserName();
	}

    /**
     * Gets domain name
     * @return domain name
     */
    public String getDomainName() {
	    return getConnection().getDomainName();
    }
    
    /**
     * Rolls back a started local transaction, notifies the inner connection
     * that this handle is closed and invalidates this handle.
     */
    public synchronized boolean close() throws WebtException {
        // The local transaction is rolled back before the inner connection is told that this
        // handle is closed.
        clearLocalTransaction();
        try{
            getConnection().connectionClosed(this);
        }finally{
            // The field is cleared in finally so the handle becomes invalid even when the close
            // notification throws. A second close() then fails with IllegalStateException from
            // getConnection().
            connection = null;
        }
        return true;
    }

    private void clearLocalTransaction(){
        // Rollback failures are swallowed so that close() always goes on to notify the inner
        // connection. The transaction reference is dropped in every case.
        try{
            if( transaction != null && transaction.isTransactionStarted() ){
                transaction.rollback();
            }
        }catch(WebtException e){
            // ignore
        }finally{
            transaction = null;
        }
    }
    /**
     * Check if valid connection
     */
    public synchronized boolean isValidHandle() {
        // Synchronized like close(), so a close() that has finished is always seen here.
        if( connection != null )
            return true;
        else
            return false;
    }

	/**
	 * Returns this connection's transaction
	 */
	public WebtTransaction getTransaction() {
		return transaction;
	}

    /**
     * returns the availability status of the connection.
     * @return false if the connection is not available or this handle is closed.
     */
    public boolean isAlive() {
    	try {
			// A closed handle reports false instead of throwing.
			return getConnection().checkAvailable(false);
		}
    	catch (IllegalStateException ise) {
    		return false;
    	}
    }
    
    public boolean checkConnection(int timeout) {
    	try {
			// Passes true to checkAvailable, whereas isAlive passes false. A closed handle also
			// gives false here.
			return getConnection().checkAvailable(true);
		}
    	catch (IllegalStateException ise) {
    		return false;
    	}
    }
    
	/**
	 * Every flag-masking step consults the transaction only while this reference is non-null.
	 * close() resets it to null.
	 */
	void setTransaction(WebtTransaction t) {
		transaction = t;
	}

	public WebtInnerConnection getConnection() {
		// The field is read once into a local so that a concurrent close() setting it to null
		// cannot fall between the null check and the return. After close() every method that goes
		// through here throws IllegalStateException.
		WebtInnerConnection copy = connection;
		if( copy == null )
			throw new IllegalStateException(MessageUtil.getText("",9004,this));
		return copy;
	}
    
    /**
     * This method send message to TmaxManager and returns<br/>
     * Replied messge if WebtBUS has no network error.<br/>
     * If TPTIMEOUT is expired, WebtTimeoutException will occurs.
     * @param txBuffer transaction buffer
     * @param svcname 서비스 이름
     * @param flag 서비스 결과 받는 flag. 
     *      <ul>This may be set to some combination of the following values : 
     *          <li>R_WAIT_ALL // default // Forces tpgetrply to block until all replies are received. 
     *          <li>R_WAIT_ANY // Allows tpgetrply to return the first reply sent, and to ignore any other replies. 
     *          <li>R_WAIT_DEFAULT // Allows tpgetrply to block until all replies are received. (default) 
     *          <li>R_NO_SVC_NAME // do not include service name in received buffer.
     *      </ul>      
     * @exception tmax.webt.WebtException
     * @exception WebtNoMessageException
     * @exception WebtTimeoutException
     * @see tmax.webt.WebtAttribute
     */
    public WebtBufferImpl tpcall(WebtBuffer txBuffer, String svcname, int flag) throws WebtException {
		WebtAttribute attribute = new WebtAttribute(flag);
		return tpcall(txBuffer, svcname, attribute);
	}

	/**
	 * This is method send message to TmaxManager and returns<br/>
	 * Replied messge if WebtBUS has no network error. <br/>
	 * If TPTIMEOUT is expired, WebtTimeoutException will occurs.
	 * @param txBuffer transaction buffer
	 * @param svcname 서비스 이름
	 * @param attribute 서비스 결과 받는 flag 설정용 Attribute
	 *      <ul>This may be set to some combination of the following values : 
	 *          <li>R_WAIT_ALL // default // Forces tpgetrply to block until all replies are received. 
	 *          <li>R_WAIT_ANY // Allows tpgetrply to return the first reply sent, and to ignore any other replies. 
	 *          <li>R_WAIT_DEFAULT // Allows tpgetrply to block until all replies are received. (default) 
	 *          <li>R_NO_SVC_NAME // do not include service name in received buffer.
	 *      </ul>
	 */
	public WebtBufferImpl tpcall(WebtBuffer txBuffer, String svcname, WebtAttribute attribute) throws WebtException {
		// The order matters. The flags are first restricted with the tpcall mask, then passed
		// through the transaction only if one is attached, and only then is the timeout derived
		// from the result. A null attribute is replaced by a default one.
		attribute = maskNull(attribute ).mask(WebtAttribute.MASK_TPCALL);
		attribute = transaction == null ? attribute : transaction.maskTransactionFlag(attribute);
		long timeout = caculateTimeout(attribute);
		// -1 as the group number means no service group. tpcallsvg follows the same convention: a
		// negative group number does not add TP_CALL_SVG.
		return (WebtBufferImpl) getConnection().tpcall(-1, txBuffer,svcname, attribute, timeout);
	}
    /**
     * This is method send message to TmaxManager and returns<br/>
     * Call descripter if WebtBUS has no network error.<br/>
     * If TPTIMEOUT is expired, WebtTimeoutException will occurs.<br/>
     * @param txBuffer transaction buffer
     * @param svcname 서비스 이름
     * @param flag 메시지 전송시 flag 설정
     *      <ul>This may be set to some combination of the following values : 
     *          <li> TPNOTRAN // default //The call is to be made outside of any global transaction. 
     *          <li> TPNOBLOCK // default //If user block is detected, return immediately and do not queue the call or block the timer.
     *          <li> TPNOTIME // default //Do not timeout to call timer while executing this call.
     *      </ul>
     * @exception tmax.webt.WebtException
     * @exception WebtNoMessageException
     * @exception WebtTimeoutException
     * @see tmax.webt.WebtAttribute
     */
    public int tpacall(WebtBuffer txBuffer, String svcname, int flag) throws WebtException {
		WebtAttribute attribute = new WebtAttribute(flag);
		return tpacall(txBuffer, svcname, attribute);
	}
	
    /**
     * This is method send messe to TmaxManager and returns<br/>
     * Call descripter if WebtBUS has no network error.<br/>
     * If TPTIMEOUT is expired, WebtTimeoutException will occurs.
     * @param txBuffer transaction buffer
     * @param svcname 서비스 이름
     * @param flag 메시지 전송시 flag 설정
     * @param layer message handler
     *      <ul>This may be set to some combination of the following values           
     *          <li> TPNOTRAN // default image/bullet_arrow.png"/> The call is to be made outside of any global transaction.
     *          <li> TPNOBLOCK // default image/bullet_arrow.png"/> If user block is detected, return immediately and do not queue the call or block the timer
     *          <li> TPNOTIME // default image/bullet_arrow.png"/> Do not timeout to call timer while executing this call.
     *
     *         Following Value is only used with tpacall method.       
     *          <li> TPASYNC image/bullet_arrow.png"/> return reply outside tpgetrply call the layer instance's  callback method / response 로 오는 message 을 받아 해당 layer 의 callback method 인 sendResponseMessage() 를 riase 한다.
     *  </ul>
     * @exception tmax.webt.WebtException
     * @exception WebtNoMessageException
     * @exception WebtTimeoutException
     * @see tmax.webt.WebtAttribute
     */
	public int tpacall(WebtBuffer txBuffer, String svcname, int flag, WebtMessageHandler layer)
		throws WebtException {
		WebtAttribute attribute = new WebtAttribute(flag);
		return tpacall(txBuffer, svcname, attribute, layer);
	}
	
	
	/** 
	 * This is method send message to TmaxManager and returns
	 * Call descripter if TOP ENDPOINT has no network error.<br/>
	 * If TPTIMEOUT is expired, WebtTimeoutException will occurs.                   
     * @param txBuffer transaction buffer
     * @param svcname 서비스 이름
	 * @param attribute 메시지 전송시 flag 설정용 Attribute
	 *      <ul>This may be set to some combination of the following values : 
	 *          <li> TPNOTRAN	// default image/bullet_arrow.png"/> The call is to be made outside of any global transaction.
	 *          <li> TPNOBLOCK	// default image/bullet_arrow.png"/> If user block is detected, return immediately and do not queue the call or block the timer
	 *          <li> TPNOTIME	// default image/bullet_arrow.png"/> Do not timeout to call timer while executing this call.
     *
     *         Following Value is only used with tpacall method.       
	 *          <li> TPASYNC image/bullet_arrow.png"/> return reply outside tpgetrply call the layer instance's callback method / response 로 오는 message 을 받아 해당 layer 의 callback method 인 sendResponseMessage() 를 riase 한다.
	 *      </ul>
	 */
	public int tpacall(WebtBuffer txBuffer, String svcname, WebtAttribute attribute)
		throws WebtException {
		return tpacall(txBuffer, svcname, attribute, null);
	}
	/**
	 * This is method send message to TmaxManager and returns 
	 * Call descripter if TOP ENDPOINT has no network error. <br/>
	 * If TPTIMEOUT is expired, WebtTimeoutException will occurs. <br/>
     * @param txBuffer transaction buffer
     * @param svcname 서비스 이름
	 * @param attribute 메시지 전송시 flag 설정용 Attribute
	 *      <ul>This may be set to some combination of the following values : 
	 *          <li> TPNOTRAN	// default image/bullet_arrow.png"/> The call is to be made outside of any global transaction.
	 *          <li> TPNOBLOCK	// default image/bullet_arrow.png"/> If user block is detected, return immediately and do not queue the call or block the timer
	 *          <li> TPNOTIME	// default image/bullet_arrow.png"/> Do not timeout to call timer while executing this call.
     *
     *         Following Value is only used with tpacall method.    
	 *          <li> TPASYNC image/bullet_arrow.png"/> return reply outside tpgetrply call the layer instance's callback method / response 로 오는 message 을 받아 해당 layer 의 callback method 인 sendResponseMessage() 를 riase 한다.
	 *      </ul>
     * @param handler message hander /callbackf의 onmessage() 를 등록한다.
	 */
	public int tpacall(WebtBuffer txBuffer, String svcname, WebtAttribute attribute, WebtMessageHandler handler)
		throws WebtException {
		attribute = maskNull(attribute).mask(WebtAttribute.MASK_TPACALL);
		attribute = transaction == null ? attribute : transaction.maskTransactionFlag(attribute);
		long timeout = caculateTimeout(attribute);
		return getConnection().tpacall(-1, txBuffer,svcname, attribute, timeout , handler);

	}

    /**
     * Cancels any outstanding call associated with call descriptor
     * @param cd call descrioptor
     */
    public void tpcancel(int cd) {
        // Cancelling is refused with error 14 while a transaction is started. Without a
        // transaction, or when the attached transaction has not started, the call is cancelled.
        if( transaction != null && transaction.isTransactionStarted() )
            throw new WebtServiceException(14, MessageUtil.getText(getConnectionId(),9007));
        getConnection().tpcancel(cd);
    }


    /**
     * Returns a reply to a previously initiated request.<br/>
     * If no reply is already available, the application blocks until a reply message is received.<br/>
     * If user-specified response time value is expired, WebtTimeoutException will occurs<br/>
     * @param cd call descriptor
     * @param flag option flag
     *      <ul>This may be set to some combination of the following values :
     *          <li> TPNOTRAN image/bullet_arrow.png"/> The call is to be made outside of any global transaction.
     *          <li> TPNOCHANGE image/bullet_arrow.png"/> The buffer type. and subtype returned in obuf may differ from those originally set in obuf (depending on service). If this vaule is not set, tmax.webt.WebtException will be thrown<br/>
     *          <li> TPGETANY image/bullet_arrow.png"/> handle the first reply sent to handle, ignoring all request descripter except cd values. Because of problems caused by multiple returned replies, TPGETANY should be used only when the service can guarantee that it will only be sent one reply to handle..
     *          <li> TPSIGRSTRT image/bullet_arrow.png"/> If tpgetrply() is interrupted by a signal, it will transparently continue. Otherwise, when a signal is caught, this function will return with WebtEINTRException.Note that WebtEINTRException may be returned on any system call which can possibly block, to permit the use of timers.
     *          <li> TPNOTIME image/bullet_arrow.png"/> Do not timeout to call timer while executing this call.<br/> Only used with TPGETANY.
     *      </ul>
     */
    public WebtBufferImpl tpgetrply(int cd, int flag) throws WebtException {
		WebtAttribute attribute = new WebtAttribute(flag);
		return tpgetrply(cd, attribute);
	}
	
	/**
     * Returns a reply to a previously initiated request.<br/>
     * If no reply is already available, the application blocks until a reply message is received.<br/>
	 * @param handle call descriptor
	 * @param attribute option flag set Attribute
	 *      <ul>This may be set to some combination of the following values :
	 *          <li> TPNOTRAN image/bullet_arrow.png"/> The call is to be made outside of any global transaction.
	 *      	<li> TPNOCHANGE image/bullet_arrow.png"/> The buffer type. and subtype returned in obuf may differ from those originally set in obuf (depending on service). If this vaule is not set, tmax.webt.WebtException will be thrown<br/>
     *          <li> TPGETANY image/bullet_arrow.png"/> handle the first reply sent to handle, ignoring all request descripter except cd values. Because of problems caused by multiple returned replies, TPGETANY should be used only when the service can guarantee that it will only be sent one reply to handle..
     *          <li> TPSIGRSTRT image/bullet_arrow.png"/> If tpgetrply() is interrupted by a signal, it will transparently continue. Otherwise, when a signal is caught, this function will return with WebtEINTRException.Note that WebtEINTRException may be returned on any system call which can possibly block, to permit the use of timers.
     *          <li> TPNOTIME image/bullet_arrow.png"/> Do not timeout to call timer while executing this call.<br/> Only used with TPGETANY.
	 *      </ul>
	 */
	public WebtBufferImpl tpgetrply(int handle, WebtAttribute attribute)
		throws WebtException {
		attribute = maskNull(attribute).mask(WebtAttribute.MASK_TPGETRPLY);
		attribute = transaction == null ? attribute : transaction.maskTransactionFlag(attribute);
		long timeout = caculateTimeout(attribute);
		return (WebtBufferImpl)getConnection().tpgetrply(handle, attribute, timeout);
	}

	/**
	 * Send message to target service (compatible with webbss, serivce call) 
	 * @param txBuffer transaction buffer
	 * @param timeout 메시지 응답을 대기 할 시간
	 */
	public WebtBuffer txcall(WebtBuffer txBuffer, long timeout)
		throws WebtException{
		try{
		    return getConnection().txcall(txBuffer, timeout);
		}catch(WebtIOException e){
		    // transaction id setRollbackOnly
		    if( transaction != null ){
		        // Only an I/O failure marks the transaction rollback-only. Other WebtExceptions
		        // pass through without touching the transaction, and the I/O exception is rethrown
		        // after marking.
		        transaction.setRollbackOnly();
		    }
		    throw e;
		}
	}

	/**
	 * Start a conversation with the service, requesting that the invoked<br/>
	 * service maintain a connection dedicated to this client (i.e., a conversation).<br/>
	 * After the connection is established, this application may treat tpconnect() as it<br/>
	 * would any other tpcall().
	 * @param sndbuf transaction buffer
	 * @param service name of service
	 * @param flag message flag
	 * @param recvNext If true, receive first message after tpconnect return.
	 */
	public DialogueQueue tpconnect(WebtBuffer sndbuf , String service , int flag, boolean recvNext)
	    throws WebtException{
	    WebtAttribute attribute = new WebtAttribute(flag);
		return tpconnect(sndbuf, service, attribute, recvNext);
	}
	
	/**
	 * Start a conversation with the service, requesting that the invoked<br/>
	 * service maintain a connection dedicated to this client (i.e., a conversation).<br/>
	 * After the connection is established, this application may treat tpconnect() as it<br/>
	 * would any other tpcall().
	 * @param sndbuf transaction buffer
	 * @param service name of service
	 * @param attribute message flag
	 * @param recvNext If true, receive first message after tpconnect return.
	 */
	public DialogueQueue tpconnect(WebtBuffer sndbuf , String service , WebtAttribute attribute, boolean recvNext)
		throws WebtException{
		attribute = maskNull(attribute);
		// recvNext sets the direction after the call: true adds TPRECVONLY and false adds
		// TPSENDONLY. The transaction mask is applied after the direction flag is added.
		attribute.mask(WebtAttribute.MASK_TPCONNECT).add(recvNext ? Dialogue.TPRECVONLY : Dialogue.TPSENDONLY);
		attribute = transaction == null ? attribute : transaction.maskTransactionFlag(attribute);
		long timeout = caculateTimeout(attribute);
		return getConnection().tpconnect( sndbuf , service , attribute, timeout );
	}

	/**
	 * Sends a message to a correspondent identified by handle.
	 * @param handle connection oriented call handle
	 * @param tx transaction buffer
	 * @param flag message send option
	 * @param recvNext If true, receive first message after tpsend return.
	 */
	public void tpsend(DialogueQueue handle, WebtBuffer tx, int flag, boolean recvNext)
		throws WebtException{
		WebtAttribute attribute = new WebtAttribute(flag);
		tpsend(handle, tx, attribute, recvNext);
	}
	
	/**
	 * Sends a message to a correspondent identified by handle.
	 * @param handle connection oriented call handle
	 * @param tx transaction buffer
	 * @param attribute message send option
	 * @param recvNext If true, receive first message after return.
	 */
	public void tpsend(DialogueQueue handle, WebtBuffer tx, WebtAttribute attribute, boolean recvNext)
		throws WebtException{
		attribute = maskNull(attribute);
		// Same direction rule as tpconnect: true adds TPRECVONLY and false adds TPSENDONLY, before
		// the transaction mask is applied.
		attribute.mask(WebtAttribute.MASK_TPSEND).add(recvNext ? Dialogue.TPRECVONLY : Dialogue.TPSENDONLY);
		attribute = transaction == null ? attribute : transaction.maskTransactionFlag(attribute);
		long timeout = caculateTimeout(attribute);
		getConnection().tpsend( handle, tx, attribute, timeout );
	}

	/**
	 * Receives a message from a correspondent identified by handle.
	 * @param handle connection oriented call handle
	 * @param flag message receive flag
	 */
	public WebtBufferImpl tprecv(DialogueQueue handle, int flag)
		throws WebtException{
		WebtAttribute attribute = new WebtAttribute(flag);
		return tprecv(handle, attribute);
	}
	
	/**
	 * Receives a message from a correspondent identified by handle.
	 * @param handle connection oriented call handle
	 * @param attribute message receive flag
	 */
	public WebtBufferImpl tprecv(DialogueQueue handle, WebtAttribute attribute)
			throws WebtException{
		attribute = maskNull(attribute);
		// Unlike the other calls, receive flags are not passed through the transaction mask. The
		// timeout still follows a started transaction through caculateTimeout.
		attribute.mask(WebtAttribute.MASK_TPRECV);
		long timeout = caculateTimeout(attribute);
		return (WebtBufferImpl)getConnection().tprecv( handle, attribute, timeout );
	}

	/**
	 * Explicitely terminates a conversational call.
	 * @param handle connection oriented call handle
	 */
	public void tpdiscon(DialogueQueue handle)
		throws WebtException{
        getConnection().tpdiscon(handle);
	}

	/**
	 * Enqueues a message to the UBBT-MsgServer attached to the current node.
	 * @param qname queue 이름
	 * @param svcname 서비스 이름
	 * @param tx The message to be enqueued.
	 * @param flag send option flag
	 */
	public int tpenq( String qname, String svcname, WebtBuffer tx, int flag )
		throws WebtException{
		WebtAttribute attribute = new WebtAttribute(flag);
		return tpenq( qname,  svcname, tx, attribute );
	}
	
	/**
	 * Enqueues a message to the UBBT-MsgServer attached to the current node.
	 * @param qname queue 이름
	 * @param svcname 서비스 이름
	 * @param tx The message to be enqueued.
	 * @param attribute send option flag
	 */
	public int tpenq( String qname, String svcname, WebtBuffer tx, WebtAttribute attribute )
		throws WebtException{
		attribute = maskNull(attribute).mask(WebtAttribute.MASK_TPENQ);
		attribute = transaction == null ? attribute : transaction.maskTransactionFlag(attribute);
		long timeout = caculateTimeout(attribute);
		return getConnection().tpenq( qname, svcname, tx, attribute, timeout );
	}

	/**
	 * Dequeues the message associated with a queued reply message
	 * @param qname queue 이름
	 * @param svcname 서비스 이름
	 * @param flag send option flag
	 */
	public WebtBufferImpl tpdeq( String qname, String svcname, int flag )
		throws WebtException{
	    WebtAttribute attribute = new WebtAttribute(flag);
	    return tpdeq(qname, svcname, attribute);
	}

	/**
	 * Dequeues the message associated with a queued reply message
	 * @param qname queue 이름
	 * @param svcname 서비스 이름
	 * @param attribute send option flag
	 */
	public WebtBufferImpl tpdeq( String qname, String svcname, WebtAttribute attribute)
			throws WebtException{
	    attribute = maskNull(attribute).mask(WebtAttribute.MASK_TPDEQ);
	    attribute = transaction == null ? attribute : transaction.maskTransactionFlag(attribute);
	    long timeout = caculateTimeout(attribute);
		return (WebtBufferImpl)getConnection().tpdeq( qname, svcname, attribute, timeout );
	}

	/**
	 * This method returns the number of message in the queue.
	 * @param qname queue name to query
	 * @param qtype queue type (mevent, enqueued , dequeued , mevent_enqueue , mevent_dequeue, enqueued_dequeue, all )
	 */
	public int tpqstat( String qname, String qtype )
	    throws WebtException {
		// The TP timeout is used directly in milliseconds, ignoring flags and any started
		// transaction. For example, a TP timeout of 10 gives 10000.
		return getConnection().tpqstat( qname, qtype, getTPtimeout() * 1000 );
	}

    /**
     * This method returns the number of message in the queue according to the server name.
     * @param qname queue name to query
     * @param svcname server name
     * @param qtype queue type (mevent, enqueued , dequeued , mevent_enqueue , mevent_dequeue, enqueued_dequeue, all )
     * @param ind the type of server name ( 0: SVR , 1:MSVR )
     */
    public int tpqsvcstat( String qname, String svcname, String qtype, int ind )
        throws WebtException {
        // Uses the same timeout rule as tpqstat: the TP timeout in milliseconds, regardless of
        // flags or transaction.
        return getConnection().tpqsvcstat( qname, svcname, qtype, ind, getTPtimeout() * 1000 );
    }

	/**
	 * Call service asynchronously
	 * (compatible with webbss)
	 */
	public void teSend( WebtBuffer txBuffer, WebtAttribute attribute)
		throws WebtException{
		// No timeout is computed here. The send goes out with only the null-guarded,
		// transaction-masked flags, and no call-specific mask is applied.
		attribute = maskNull(attribute);
		attribute = transaction == null ? attribute : transaction.maskTransactionFlag(attribute);
		getConnection().teSend(txBuffer, attribute);
	}

	/**
	 * Receives reply from WebtBUS asynchronously
	 * After sending a request by teSend(), this API returns replied message asynchronously.
	 * (compatible with webbss)
	 *
	 * If TE ENDPOINT has no network error.
	 * If the replied message is not arrived yet, returns null.
	 * @param dialogue TE dialogue
	 * @param attribute attribute flag
	 * @exception tmax.webt.WebtException
	 * @see tmax.webt.te.TEDialogue
	 */
	public WebtBuffer teReceive(TEDialogue dialogue, WebtAttribute attribute )
		throws WebtException {

		// No call-specific mask and no timeout apply here; the flags are only null-guarded and
		// passed through the transaction.
		attribute = maskNull(attribute);
		attribute = transaction == null ? attribute : transaction.maskTransactionFlag(attribute);
		return getConnection().teReceive( dialogue, attribute );
	}


	/**
	 * This method returns svg list running the requested service in node.
	 * @param svcname service name list.
	 * @param flag send option flag
	 * @see tmax.webt.WebtAttribute
	 */
	public int[] tpgetsvglist( String svcname, int flag) throws WebtException  {
	    WebtAttribute attribute = new WebtAttribute(flag);
	    return tpgetsvglist( svcname,attribute);
	}

	/**
	 * This method returns svg list running the requested service in node.
	 * @param svcname service name list.
	 * @param attribute send option flag
	 */
	public int[] tpgetsvglist( String svcname, WebtAttribute attribute) throws WebtException  {
		attribute = maskNull(attribute).mask(WebtAttribute.MASK_TPGETSVG);
		attribute = transaction == null ? attribute : transaction.maskTransactionFlag(attribute);
		// The node-less and node-name forms share the same mask and the same timeout rule.
		long timeout = caculateTimeout(attribute);
		return getConnection().tpgetsvglist( svcname, attribute, timeout );

	}

	/**
	 * This method returns svg list running the requested service in node.
	 * @param nodename local node name.
	 * @param svcname service name list.
	 * @param flag send option flag
	 * @see tmax.webt.WebtAttribute
	 */
	public int[] tpgetsvglist( String nodename, String svcname, int flag) throws WebtException  {
	    WebtAttribute attribute = new WebtAttribute(flag);
	    return tpgetsvglist( nodename, svcname, attribute);
	}

	/**
	 * This method returns svg list running the requested service in node.
	 * @param nodename local node name.
	 * @param svcname service name list.
	 * @param attribute send option flag
	 */
	public int[] tpgetsvglist( String nodename, String svcname, WebtAttribute attribute) throws WebtException  {
	    attribute = maskNull(attribute).mask(WebtAttribute.MASK_TPGETSVG);
		attribute = transaction == null ? attribute : transaction.maskTransactionFlag(attribute);
		long timeout = caculateTimeout(attribute);
	    return getConnection().tpgetsvglist( nodename, svcname, attribute, timeout );

	}

	/**
	 * This is method send message to Service Group and execute
	 * @param svgno Group number
	 * @param svcname service name
	 * @param txBuffer transaction buffer
	 * @param flag send option flag
	 */
	public WebtBuffer tpcallsvg(int svgno, String svcname, WebtBuffer txBuffer, int flag)
	    throws WebtException {
        WebtAttribute attribute = new WebtAttribute(flag);
		return tpcallsvg( svgno, svcname, txBuffer, attribute );
	}
	
	/**
	 * Sends message to Service Group and waits for the reply.
	 * @param svgno Group number
	 * @param svcname Server name
	 * @param txBuffer transaction buffer
	 * @param attribute send option flag
	 */
	public WebtBuffer tpcallsvg(int svgno, String svcname, WebtBuffer txBuffer, WebtAttribute attribute)
		throws WebtException{
		// A negative group number adds no flag (0), so the request goes out without TP_CALL_SVG.
		attribute = maskNull(attribute).mask(WebtAttribute.MASK_TPCALL).add(svgno < 0 ? 0 : WebtAttribute.TP_CALL_SVG);
		attribute = transaction == null ? attribute : transaction.maskTransactionFlag(attribute);
		long timeout = caculateTimeout(attribute);
		return getConnection().tpcall(svgno,txBuffer,svcname, attribute, timeout);
	}

	/**
	 * Sends message to the service group of the node and waits for the reply.
	 * @param nodename node name
	 * @param svcname service name
	 * @param txBuffer transaction buffer
	 * @param flag send option flag
	 */
	public WebtBuffer tpcallsvg(String nodename, String svcname, WebtBuffer txBuffer, int flag)
		throws WebtException{
		WebtAttribute attribute = new WebtAttribute(flag);
		return tpcallsvg( nodename, svcname, txBuffer, attribute );
	}
	
	/**
	 * Sends message to the service group of the node and waits for the reply.
	 * @param nodename node name
	 * @param svcname Server name
	 * @param txBuffer transaction buffer
	 * @param attribute send option flag
	 */
	public WebtBuffer tpcallsvg(String nodename, String svcname, WebtBuffer txBuffer, WebtAttribute attribute)
		throws WebtException{
		// The node-name form always sets TP_CALL_SVG, whatever the flags passed in.
		attribute = maskNull(attribute).mask(WebtAttribute.MASK_TPCALL).add(WebtAttribute.TP_CALL_SVG);
		attribute = transaction == null ? attribute : transaction.maskTransactionFlag(attribute);
		long timeout = caculateTimeout(attribute);
		return getConnection().tpcall(nodename,txBuffer,svcname, attribute, timeout );
	}
    /**
     * This is method send message to Service Group and execute
     * @param svgno Group number
     * @param svcname service name
     * @param txBuffer transaction buffer
     * @param flag send option flag
     */
    public int tpacallsvg(int svgno, String svcname, WebtBuffer txBuffer, int flag)
        throws WebtException {
        WebtAttribute attribute = new WebtAttribute(flag);
        return tpacallsvg( svgno, svcname, txBuffer, attribute );
    }
    
    /**
	 * This is method send message to node group execute service
	 * @param nodename node name
	 * @param svcname service name
	 * @param txBuffer transaction buffer
	 * @param flag send option flag
	 */
	public int tpacallsvg(String nodename, String svcname, WebtBuffer txBuffer, int flag)
		throws WebtException{
		WebtAttribute attribute = new WebtAttribute(flag);
		return tpacallsvg( nodename, svcname, txBuffer, attribute );
	}

	/**
	 * This is method send message to node group execute service
	 * @param nodename node name
	 * @param svcname Server name
	 * @param txBuffer transaction buffer
	 * @param attribute send option flag
	 */
	public int tpacallsvg(String nodename, String svcname, WebtBuffer txBuffer, WebtAttribute attribute)
		throws WebtException{
	    attribute = maskNull(attribute).mask(WebtAttribute.MASK_TPACALL).add(WebtAttribute.TP_CALL_SVG);
		attribute = transaction == null ? attribute : transaction.maskTransactionFlag(attribute);
		long timeout = caculateTimeout(attribute);
		return getConnection().tpacall(nodename, txBuffer,svcname, attribute, timeout );
	}

    /**
     * This is method send message to server group execute service
     * @param svgno server group number
     * @param svcname Server name
     * @param txBuffer transaction buffer
     * @param attribute send option flag
     */
	public int tpacallsvg(int svgno, String svcname, WebtBuffer txBuffer, WebtAttribute attribute)
		throws WebtException{
	    // Same rule as tpcallsvg: TP_CALL_SVG is added only for a group number of 0 or more.
	    attribute = maskNull(attribute).mask(WebtAttribute.MASK_TPACALL).add(svgno < 0 ? 0 : WebtAttribute.TP_CALL_SVG);
		attribute = transaction == null ? attribute : transaction.maskTransactionFlag(attribute);
		long timeout = caculateTimeout(attribute);
		// Service-group asynchronous calls register no message handler.
		return getConnection().tpacall(svgno,txBuffer,svcname, attribute, timeout, null );
	}

    /**
     * This method connect the corresponding conversational event queue 
     */
    public void startReader(){
        getConnection().startReader();
    }

    /**
     * This method disconnect all conversational event queue.
     */
    public void stopReader(){
        getConnection().stopReader();
    }

    /**
     * 제품 종류(webt, hptmax)에 따른 해당 제품의 TEID 리턴.
     * @param prodnameStr : product name, WEBT or HPT
     * @return Integer teid
     */
    public Integer getTEProductId(String prodnameStr) {
        return getConnection().getTEProductId(prodnameStr);
    }

    /**
     * calculate timeout of message
     */
    protected long caculateTimeout(WebtAttribute attribute) {
        // Inside a started transaction the transaction's timing overrides every flag. The call
        // waits for the larger of the time left in the transaction and the block timeout converted
        // to milliseconds. For example, 3000 remaining with a block timeout of 5 seconds gives
        // 5000, and 8000 remaining with the same block timeout gives 8000.
        if( transaction != null && transaction.isTransactionStarted() ) {
            long timeout = Math.max(transaction.getTransactionRemaining(), getTxBlocktimeout() * 1000);
            // When both values are zero the result is -1, the same value as NOBLOCK_TIMEOUT. It is
            // not 0, which is the BLOCK_TIMEOUT value.
            return timeout == 0 ? -1 : timeout;
        } else if (attribute.isSet(WebtAttribute.TPNOTIME) || attribute.isSet(WebtAttribute.TPBLOCK)) {
            return BLOCK_TIMEOUT;
        } else if (attribute.isSet(WebtAttribute.TPNOBLOCK)) {
            return NOBLOCK_TIMEOUT;
        } else {
            // The TP timeout is converted from seconds to milliseconds: a TP timeout of 30 gives
            // 30000. A user TP timeout of 0 gives 0, which is the same value as BLOCK_TIMEOUT.
            return getTPtimeout() * 1000;
        }
    }
    
    private WebtAttribute maskNull(WebtAttribute a){
        // A null attribute becomes a new default WebtAttribute, so callers may pass null to send
        // no flags. A non-null attribute is used as given.
        return a == null ? new WebtAttribute() : a;
    }
    
    /**
     * 연결의 정보들을 열람하기 위한 문자열을 얻기 위해.
     * @return 연결의 정보들을 열람할 수 있는 문자열
     */
    public String toString(){
        
        // The field is read directly rather than through getConnection(), so this works after
        // close() and prints "---" in place of the connection. The suffix is the low 16 bits of
        // the identity hash in lowercase hex; a hash of 0x1A2B3C4D gives "3c4d", and a closed
        // handle prints as WC[---][3c4d].
        return new StringBuffer("WC[")
        .append( (connection == null ? "---][" : new StringBuffer().append(connection).append("][").toString() ))
        .append(Integer.toHexString(System.identityHashCode(this) & 0xFFFF))
        .append("]").toString();
        
    }
  public void setHeaderType(String headerType){
    // Goes through getConnection(), so it throws IllegalStateException after close().
    getConnection().setHeaderType(headerType);
  }

}
