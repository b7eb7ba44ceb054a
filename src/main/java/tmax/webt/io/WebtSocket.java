package tmax.webt.io;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

import jeus.util.logging.Journal;

import tmax.webt.WebtIOException;
import tmax.webt.net.PipeSocket;
import tmax.webt.net.TmaxSocket;
import tmax.webt.util.MessageUtil;
import tmax.webt.util.TmaxAddress;
import tmax.webt.util.WebtConnectionID;
import tmax.webt.util.WebtProperties;
import tmax.webt.util.WebtTimer;

/**
 * <p>
 * 서버와의 socket 연결 및 socket 기반의 input/output stream 을 관리한다.
 * </p>
 */
class WebtSocket {
	/**
	 * Pause handed to the timer between failed connection attempts in connectSocket.
	 */
	private static final int MIN_CONNECTION_INTERVAL = 6000;
	private static final int CONNECTION_TIMEOUT_MIN_VALUE = 1000;
	private static final int CONNECTION_TIMEOUT_INCREASE_VALUE = 1000;

	private final Journal logger;

	private Socket socket;
	private WebtInputStream in;
	private WebtOutputStream out;
	private WebtConnectionID connectionID;
	private boolean connected;
	private boolean usePipe = WebtProperties.ENABLE_PIPE;

	/**
	 * 새로운 {@link WebtSocket}을 생성한다.
	 */
	WebtSocket(WebtConnectionID connectionID) {
		this.connectionID = connectionID;
		logger = WebtLogger.getLogger(connectionID.getGroupName());
	}

	/**
	 * 현재 소켓이 열려진 상태인지를 반환한다.
	 */
	synchronized boolean isConnected() {
		return connected;
	}

	synchronized boolean isClosed() {
		return !connected;
	}

	/**
	 * 주어진 주소로 연결한다.
	 */
	synchronized void connect(TmaxAddress address, long timeout) throws WebtIOException {
		logger.debug(MessageUtil.getText(connectionID, 1109, address, String.valueOf(timeout)));
		socket = this.connectSocket(address.getHostAddress(), address.getHostPort(), timeout);
	}

	/**
	 * 현재 소켓 및 스트림을 닫는다.
	 */
	synchronized void close() throws WebtIOException {
		if (!connected) return;
		try {
			// checkLive skips any pending input before the probe read.
			if (WebtProperties.CHECK_FIRST_CONNECTION) {
				if (!checkLive()) {
					// 새소켓은 먼저 write 를 해준다.
					socket.getOutputStream().write(1);
				}
				// In this mode the socket came from SocketChannel.open, so the channel is closed,
				// which also closes the socket.
				socket.getChannel().close();
			} else {
				socket.close();
			}
		} catch (IOException ioe) {
			throw new WebtIOException(12, MessageUtil.getText(connectionID, 1100, socket));
		} finally {
			// Runs even when closing fails, so a failed close still leaves the object
			// disconnected.
			socket = null;
			connected = false;
		}
	}

	/**
	 * 강제로 소켓 및 스트림을 닫는다.
	 */
	synchronized void closeForced() {
		if (!connected) return;
		try {
			if (WebtProperties.CHECK_FIRST_CONNECTION) {
				if (!checkLive()) {
					try {// 새소켓은 먼저 write 를 해준다. 소켓이 이미 닫혀있다면 예외가 발생하므로
						 // 예외를 무시한다.
						socket.getOutputStream().write(1);
					} catch (Throwable th) {
					}
				}
				socket.getChannel().close();
			} else {
				socket.close();
			}
		} catch (IOException ioe) {
			// Unlike close, a failure here is only logged.
			logger.debug(MessageUtil.getText(connectionID, 1100, socket));
		} finally {
			socket = null;
			connected = false;
		}
	}

	/**
	 * input stream 을 반환한다.
	 */
	synchronized WebtInputStream getInputStream() {
		return in;
	}

	/**
	 * output stream 을 반환한다.
	 */
	synchronized WebtOutputStream getOutputStream() {
		return out;
	}

	/**
	 * 해당 주소로 소켓 연결을 시도한다. 제한된 시간이 만료될때까지 지정한 시간 간격으로 서버와의 연결을 시도한다. 서버에 연결할 수 없을 경우,
	 * WebtIOException 을 발생시킨다.
	 */
	private Socket connectSocket(String address, int port, long timeout) throws WebtIOException {
		WebtTimer timer = new WebtTimer(timeout);
		// If the timer has nothing remaining at the start, no attempt is made and WebtIOException
		// 13 is thrown.
		while (timer.remaining() > 0) {
			// SocketTimeoutException is a subclass of InterruptedIOException, so it has to be
			// caught first. A timed-out attempt is retried, while any other InterruptedIOException
			// ends the loop at once.
			try {
				Socket socket = connectToServer(address, port, timer);
				return prepareSocket(socket);
			} catch (SocketTimeoutException e) {
				logger.debug(MessageUtil.getText(connectionID, 1101, new StringBuffer(String.valueOf(address)).append(":").append(port).toString()));
			} // Thread가 interrupted 되면 timer가 expired 되지 않았더라도
			// InterruptedIOException을 발생시킨다. 이 예외가 발생하면
			// retry 하지 않도록 한다.
			catch (InterruptedIOException e) {
				logger.debug(MessageUtil.getText(connectionID, 1110, new StringBuffer(String.valueOf(address)).append(":").append(port).toString()));
				throw new WebtIOException(15, MessageUtil.getText(connectionID, 1110));
			} catch (IOException e) {
				logger.debug(MessageUtil.getText(connectionID, 1101, new StringBuffer(String.valueOf(address)).append(":").append(port).toString()));
			} // MIN_CONNECTION_INTERVAL 만큼 쉬었다가 다시 접속을 시도한다.
			timer.elapsWhile(MIN_CONNECTION_INTERVAL);
		}
		throw new WebtIOException(13, MessageUtil.getText(connectionID, 1105));
	}

	/**
	 * 해당 호스트로 접속을 시도한다.
	 */
	private Socket connectToServer(String address, int port, WebtTimer timer) throws IOException {
		try {
			Socket sock = null;
			if (usePipe) {
				sock = TmaxSocket.getWebtSocket(address, port);
			} else {
				// Example: elapsed() of 4000 gives a connect timeout of 5000. Only results below
				// -1000 are raised to CONNECTION_TIMEOUT_MIN_VALUE.
				int timeout = (int) timer.elapsed();
				// 기본값을 1초 더 준다. 음수가 되면 1초로 설정한다.
				timeout += CONNECTION_TIMEOUT_INCREASE_VALUE;
				if (timeout < 0) {
					timeout = CONNECTION_TIMEOUT_MIN_VALUE;
				}
				InetAddress iadr = InetAddress.getByName(address);
				SocketAddress saddr = new InetSocketAddress(iadr, port);
				if (WebtProperties.CHECK_FIRST_CONNECTION) {
					// Opened through SocketChannel so that checkLive, close and closeForced can
					// use socket.getChannel(); a plain Socket has no channel.
					SocketChannel sc = SocketChannel.open();
					sc.socket().connect(saddr, timeout);
					sock = sc.socket();
				} else {
					sock = new Socket();
					sock.connect(saddr, timeout);
				}
			}

			logger.log(MessageUtil.getText(connectionID, 1102, new StringBuffer(String.valueOf(sock instanceof PipeSocket ? "pipe(" : "socket(")).append(address).toString(), new StringBuffer(String.valueOf(port)).append(")").toString()));
			// Set before prepareSocket runs, so a stream failure there still passes the guard in
			// closeForced, which resets it to false.
			connected = true;
			return sock;
		} catch (UnknownHostException uhe) {
			throw new WebtIOException(4, uhe.getMessage());
		}
	}

	/**
	 * 새로 생성한 socket 을 초기화한다. 소켓의 SO_KEEPALIVE, SO_TCPNODELAY, SO_TIMEOUT 옵션을 지정한다.
	 */
	private Socket prepareSocket(Socket socket) throws WebtIOException {
		try {
			// Option failures are ignored, and the socket is used with whatever settings it
			// already has.
			socket.setKeepAlive(WebtProperties.SOCKET_KEEP_ALIVE);
		} catch (Throwable e) {
		}
		try {
			socket.setTcpNoDelay(true);
		} catch (SocketException se) {
			// ignore
		}
		try {
			// 0 means reads block without limit until setSoTimeout is called.
			socket.setSoTimeout(0);
		} catch (SocketException se) {
			// ignore
		}
		try {
			in = new WebtInputStream(connectionID, socket.getInputStream());
			out = new WebtOutputStream(connectionID, socket.getOutputStream());
		} catch (IOException e) {
			this.closeForced();
			throw new WebtIOException(28, MessageUtil.getText(connectionID, 1103));
		}
		return socket;
	}

	/**
	 * 소켓의 timeout 시간을 설정한다. 이 시간은 입력 스트림에서 read()를 호출할 때, 해당 시간을 초과하게 되면,
	 * SocketTimeoutException 을 발생시킨다. timeout 시간이 음수일 경우, socket의 timeout 을 1로
	 * 설정한다.
	 *
	 * @param timeout
	 *            timeout duration in ms
	 */
	public synchronized void setSoTimeout(int timeout) throws WebtIOException {
		// 음수값이면 1을 설정한다.
		timeout = timeout < 0 ? 1 : timeout;
		// 0 passes through unchanged and means no read timeout. Socket rejects negative values,
		// which is why they become 1 ms.
		try {
			socket.setSoTimeout(timeout);
		} catch (SocketException se) {
			// A failure closes the connection, so the caller has to connect again.
			this.closeForced();
			String msg = MessageUtil.getText(connectionID, 1104, String.valueOf(timeout));
			logger.log(msg, se);
			throw new WebtIOException(28, msg, se);
		}
	}

	/**
	 * Socket의 상태를 체크한다. non-blocking 모드로 read()를 호출하여 연결이 끊어졌는지 확인한다.
	 *
	 * @return boolean 연결이 살아 있으면 true, 끊어졌거나 예외가 발생하면 false
	 */
	public boolean checkLive() {
		if (socket == null) return false;

		// Needs a socket opened through SocketChannel; for other sockets getChannel() returns
		// null.
		SocketChannel sc = socket.getChannel();
		// Pending input is skipped first so the one-byte probe normally has nothing to consume. A
		// read of 0 bytes means alive, and -1 means the peer closed.
		clearInputStream();
		try {
			// Blocking mode is restored on every path because the socket's streams cannot be used
			// while the channel is non-blocking.
			sc.configureBlocking(false);

			ByteBuffer testBuffer = ByteBuffer.allocate(1);
			int size = sc.read(testBuffer);

			if (size == -1) {
				testBuffer.clear();
				sc.configureBlocking(true);
				return false;
			}

			sc.configureBlocking(true);
		} catch (IOException ioe) {
			try {
				sc.configureBlocking(true);
			} catch (Throwable th) {
			}
			return false;
		}
		return true;
	}

	/**
	 * 사용한 소켓의 inbound queue 를 clear시킨다.
	 */
	public void clearInputStream() {
		try {
			if (socket == null) return;
			// available() is an estimate, so bytes it does not count stay queued. All errors are
			// ignored.
			long available = socket.getInputStream().available();
			if (available > 0) socket.getInputStream().skip(available);
		} catch (Throwable th) {
		}
	}
}
