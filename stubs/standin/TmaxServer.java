/*
 * Stand-in for the Tmax server (TmaxSoft's TP monitor), which is not available here.
 * A small TCP server on loopback that speaks the WebT client protocol as tmax.webt.io writes
 * and reads it (96/112/136-byte headers, STRING/CARRAY/FIELD bodies, the DH key exchange and
 * 3DES-encrypted frames), written over plain data streams, not over the client's classes.
 * Its services do real work on the request:
 *   TOUPPER    upper-cases STRING or CARRAY data
 *   FIELDCALC  answers each field of a FIELD buffer computed: numbers doubled, strings and chars
 *              upper-cased, carrays reversed
 *   FAIL       fails (TPESVCFAIL) returning the request upper-cased
 *   DELAY      sleeps the milliseconds its STRING data gives, then returns the data
 *   PUT, GET   PUT stores its STRING data, kept back inside a local transaction until commit
 *              (dropped on rollback, and on commit after a call in it failed); GET returns the
 *              stored data joined by ','
 *   BROADCAST  sends its data to every connected client (broadcast event)
 *   NOTIFY, SENDTOCLI  send its data back to the calling client as a notify / sendtocli event
 *   POST       "event:data" posts data to the clients subscribed to that event
 *   CONV       conversational: answers each message upper-cased and hands control back;
 *              "END" ends the conversation (tpreturn), "DISCON" disconnects it, "WAIT" keeps
 *              control without answering
 *   dus$%@tjq  the ping service
 *   RPCCALC    a TmaxRPC server: function index and name (FUNC_INDEX, FUNC_NAME fields), parameter i
 *              under <type>_BASE+i; 1 "scale"(int n, double x) returns n*x; 2 "after"(string s,
 *              char c, out char up, out char[] rest) returns the char after c in s, up = it
 *              upper-cased, rest = the chars after it; another function fails (TPESVCFAIL)
 * Services set as jtmax.<SVC>=host:port are forwarded to the JTmax engine (tmax.jtmax) listening
 * there, as Tmax routes calls to JTmax; inside a local transaction each such service is an XA
 * branch, prepared/committed (112/113, 116 for one branch) or rolled back (114, 115 after a failed
 * prepare) when the client commits or rolls back.
 * TE: the tpstart reply lists the TE products (te=P1,P2, default TEPROD); each TE message (1052,
 * svc p<product>_<function>) is answered on its dialogue with a 1051 holding the message (and
 * attachment) upper-cased; function CONV keeps the conversation until "END"; a sign-on is refused
 * (2051) unless its message equals teSignOn=, when that is set.
 * Unknown services give TPENOENT. It keeps local transactions per connection, RQ queues in
 * memory, a service-group list and the event subscriptions.
 * XA: it keeps each branch (keyed by the xid the client sends) through start, end, prepare,
 * commit, one-phase commit and rollback; PUT inside a branch is applied on commit and dropped on
 * rollback, a FAIL inside a branch makes it roll back; recover lists the prepared branches.
 * With pipe=<TMAXDIR> it also accepts on the local pipe path <TMAXDIR>/path/cllrcad, a UNIX-domain
 * socket, as Tmax does for clients on its machine (pipe=true; the native libwebt stand-in connects there).
 * Start: java standin.TmaxServer port=8888 [user=U userPassword=P domain=D domainPassword=DP]
 *        [rq=RQ1,RQ2] [jtmax.SVC=host:port ...] [te=P1,P2] [teSignOn=MESSAGE] [pipe=<TMAXDIR>]
 */
package standin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import static java.nio.charset.StandardCharsets.ISO_8859_1;

public class TmaxServer implements Runnable {

	static final int STRING = 3, CARRAY = 4, FIELD = 2, CONTROL = 9;
	static final int TPENOENT = 6, TPEPROTO = 9, TPESVCFAIL = 11, TPESECURITY = 25;
	/** TmaxRPC field keys (tmax.webt.rpc.TmaxRPC) */
	static final int RPC_INDEX = 268535465, RPC_NAME = 469862063, RV_CHAR = 67208865, RV_DOUBLE = 402753190,
			CHAR_BASE = 67308865, INT_BASE = 201726593, DOUBLE_BASE = 403353185, STRING_BASE = 470562049;
	static final int[] SVG_NUMBERS = { 1, 2 };
	/** services of service group 1; group 2 holds TOUPPER only */
	static final String[] SERVICES = { "TOUPPER", "FIELDCALC", "FAIL", "DELAY", "PUT", "GET", "BROADCAST",
			"NOTIFY", "SENDTOCLI", "POST" };

	private final ServerSocket server;
	private final Properties settings;
	private final String[] rqNames;
	private final List queues = new ArrayList();
	private final List sessions = new ArrayList();
	private final List store = new ArrayList();
	private final Map xaBranches = new HashMap();
	private int clientCount;
	private ServerSocketChannel pipe;

	public TmaxServer(Properties settings) throws IOException {
		this.settings = settings;
		server = new ServerSocket(Integer.parseInt(settings.getProperty("port", "0")), 50,
				InetAddress.getLoopbackAddress());
		rqNames = settings.getProperty("rq", "RQ1").split(",");
		for (int i = 0; i < rqNames.length; i++)
			queues.add(new LinkedList());
		if (settings.getProperty("pipe") != null) {
			Path path = Paths.get(settings.getProperty("pipe"), "path", "cllrcad");
			Files.createDirectories(path.getParent());
			Files.deleteIfExists(path);
			pipe = ServerSocketChannel.open(StandardProtocolFamily.UNIX).bind(UnixDomainSocketAddress.of(path));
		}
	}

	public static void main(String[] args) throws IOException {
		Properties settings = new Properties();
		for (int i = 0; i < args.length; i++) {
			int eq = args[i].indexOf('=');
			settings.setProperty(args[i].substring(0, eq), args[i].substring(eq + 1));
		}
		TmaxServer server = new TmaxServer(settings);
		System.out.println("Tmax stand-in listening on 127.0.0.1:" + server.getPort());
		server.run();
	}

	/** Starts accepting on a daemon thread. */
	public TmaxServer start() {
		Thread t = new Thread(this, "TmaxServer");
		t.setDaemon(true);
		t.start();
		return this;
	}

	public int getPort() {
		return server.getLocalPort();
	}

	public void close() throws IOException {
		server.close();
		if (pipe != null)
			pipe.close();
		synchronized (sessions) {
			for (Iterator i = sessions.iterator(); i.hasNext();)
				((Session) i.next()).close();
		}
	}

	public void run() {
		if (pipe != null) {
			Thread p = new Thread(new Runnable() {
				public void run() {
					acceptPipe();
				}
			}, "TmaxServer-pipe");
			p.setDaemon(true);
			p.start();
		}
		try {
			while (true)
				serve(server.accept());
		} catch (IOException e) {
			// closed
		}
	}

	/** serves one client connection on its own thread */
	void serve(Socket socket) throws IOException {
		Session session = new Session(socket);
		synchronized (sessions) {
			sessions.add(session);
		}
		Thread t = new Thread(session, "TmaxServer-" + session.clid);
		t.setDaemon(true);
		t.start();
	}

	/** Accepts on the pipe path as run() does on TCP. */
	void acceptPipe() {
		try {
			while (true)
				serve(new ChannelSocket(pipe.accept()));
		} catch (IOException e) {
			// closed
		}
	}

	/**
	 * A UNIX-domain channel accepted on the pipe path, as the Socket a Session serves (its own streams:
	 * those of Channels hold one lock while a read blocks, so a write from another session would wait).
	 */
	static class ChannelSocket extends Socket {
		final SocketChannel channel;

		ChannelSocket(SocketChannel channel) {
			this.channel = channel;
		}

		public InputStream getInputStream() {
			return new InputStream() {
				public int read() throws IOException {
					byte[] b = new byte[1];
					return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
				}

				public int read(byte[] b, int off, int len) throws IOException {
					return channel.read(ByteBuffer.wrap(b, off, len));
				}
			};
		}

		public OutputStream getOutputStream() {
			return new OutputStream() {
				public void write(int b) throws IOException {
					write(new byte[] { (byte) b }, 0, 1);
				}

				public void write(byte[] b, int off, int len) throws IOException {
					for (ByteBuffer buf = ByteBuffer.wrap(b, off, len); buf.hasRemaining();)
						channel.write(buf);
				}
			};
		}

		public void close() throws IOException {
			channel.close();
		}

		public boolean isClosed() {
			return !channel.isOpen();
		}
	}

	/** One WebT frame: the header fields and the body. */
	static class Frame {
		int magic = 9999, seqno, type = CONTROL, msgtype, rcode, clid, etc, etc2;
		int txclii, xidNclhno, xidSeqno, xidBqualno;
		byte[] subtype = new byte[16];
		String svc = "";
		int flags, cd, thri, reserved, clid2, res1, res2, res3;
		byte[] body = new byte[0];

		/** a reply to req: same magic, sequence, service, descriptor and xid */
		static Frame reply(Frame req, int msgtype, int type, byte[] body) {
			Frame f = new Frame();
			f.magic = req.magic;
			f.seqno = req.seqno;
			f.msgtype = msgtype;
			f.type = type;
			f.body = body;
			f.svc = req.svc;
			f.cd = req.cd;
			f.txclii = req.txclii;
			f.xidNclhno = req.xidNclhno;
			f.xidSeqno = req.xidSeqno;
			f.xidBqualno = req.xidBqualno;
			return f;
		}

		static Frame read(DataInputStream in) throws IOException {
			Frame f = new Frame();
			f.magic = in.readInt();
			if (f.magic == 77777777) {
				f.body = new byte[in.readInt()];
				f.rcode = in.readInt(); // original length
				f.flags = in.readInt();
				in.readFully(f.body);
				return f;
			}
			if (f.magic != 9999 && f.magic != 0x544D4158 && f.magic != 4444 && f.magic != -1875566462)
				throw new IOException("bad magic " + f.magic);
			f.seqno = in.readInt();
			f.type = in.readInt();
			in.readInt(); // aligned size
			f.msgtype = in.readInt();
			f.rcode = in.readInt();
			f.clid = in.readInt();
			f.etc = in.readInt();
			f.etc2 = in.readInt();
			f.txclii = in.readInt();
			f.xidNclhno = in.readInt();
			f.xidSeqno = in.readInt();
			f.xidBqualno = in.readInt();
			in.readFully(f.subtype);
			byte[] name = new byte[f.magic == -1875566462 ? 32 : 16];
			in.readFully(name);
			f.svc = cstring(name, 0, name.length);
			int len = in.readInt();
			f.flags = in.readInt();
			f.cd = in.readInt();
			if (f.magic == -1875566462) {
				f.thri = in.readInt();
				f.reserved = in.readInt();
			}
			if (f.magic != 9999) {
				f.clid2 = in.readInt();
				f.res1 = in.readInt();
				f.res2 = in.readInt();
				f.res3 = in.readInt();
			}
			f.body = new byte[len];
			in.readFully(f.body);
			return f;
		}

		byte[] toBytes() throws IOException {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeInt(magic);
			out.writeInt(seqno);
			out.writeInt(type);
			out.writeInt(body.length);
			out.writeInt(msgtype);
			out.writeInt(rcode);
			out.writeInt(clid);
			out.writeInt(etc);
			out.writeInt(etc2);
			out.writeInt(txclii);
			out.writeInt(xidNclhno);
			out.writeInt(xidSeqno);
			out.writeInt(xidBqualno);
			out.write(subtype);
			byte[] name = new byte[magic == -1875566462 ? 32 : 16];
			byte[] s = svc.getBytes("ISO-8859-1");
			System.arraycopy(s, 0, name, 0, Math.min(s.length, name.length - 1));
			out.write(name);
			out.writeInt(body.length);
			out.writeInt(flags);
			out.writeInt(cd);
			if (magic == -1875566462) {
				out.writeInt(thri);
				out.writeInt(reserved);
			}
			if (magic != 9999) {
				out.writeInt(clid2);
				out.writeInt(res1);
				out.writeInt(res2);
				out.writeInt(res3);
			}
			out.write(body);
			return bytes.toByteArray();
		}

		/** the data of a STRING (without its NUL) or CARRAY body */
		byte[] data() {
			int n = (type == STRING && body.length > 0) ? body.length - 1 : body.length;
			return Arrays.copyOf(body, n);
		}

		String text() {
			return cstring(body, 0, body.length);
		}
	}

	static String cstring(byte[] b, int off, int max) {
		int n = 0;
		while (n < max && off + n < b.length && b[off + n] != 0)
			n++;
		try {
			return new String(b, off, n, "ISO-8859-1");
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	static byte[] stringBody(String s) {
		return Arrays.copyOf(s.getBytes(ISO_8859_1), s.getBytes(ISO_8859_1).length + 1);
	}

	static byte[] upper(byte[] data) {
		byte[] out = new byte[data.length];
		for (int i = 0; i < data.length; i++)
			out[i] = (byte) (data[i] >= 'a' && data[i] <= 'z' ? data[i] - 32 : data[i]);
		return out;
	}

	/** FIELDCALC: reads a FIELD body and writes each element computed. */
	static byte[] fieldCalc(byte[] body) throws IOException {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		if (body.length > 0) {
			if (in.readInt() != 8888)
				throw new IOException("not a field buffer");
			int fblen = in.readInt() - 8;
			while (fblen > 0) {
				int key = in.readInt();
				out.writeInt(key);
				int before = in.available();
				switch (key >>> 26) {
				case 1:
					out.write(upper(new byte[] { in.readByte() }));
					out.write(new byte[3]);
					in.skipBytes(3);
					break;
				case 2:
					out.writeShort(in.readShort() * 2);
					out.writeShort(0);
					in.skipBytes(2);
					break;
				case 3:
				case 4:
					out.writeInt(in.readInt() * 2);
					break;
				case 5:
					out.writeFloat(in.readFloat() * 2);
					break;
				case 6:
					in.skipBytes(4);
					out.writeInt(0);
					out.writeDouble(in.readDouble() * 2);
					break;
				case 7: {
					ByteArrayOutputStream s = new ByteArrayOutputStream();
					int c;
					while ((c = in.readUnsignedByte()) != 0)
						s.write(c);
					byte[] value = upper(s.toByteArray());
					int size = (4 + value.length + 1 + 7) / 8 * 8;
					in.skipBytes(size - 4 - value.length - 1);
					out.write(value);
					out.write(new byte[size - 4 - value.length]);
					break;
				}
				case 8: {
					byte[] value = new byte[in.readInt()];
					in.readFully(value);
					int pad = (value.length + 7) / 8 * 8 - value.length;
					in.skipBytes(pad);
					byte[] reversed = new byte[value.length];
					for (int i = 0; i < value.length; i++)
						reversed[i] = value[value.length - 1 - i];
					out.writeInt(value.length);
					out.write(reversed);
					out.write(new byte[pad]);
					break;
				}
				default:
					throw new IOException("bad field key " + key);
				}
				fblen -= 4 + before - in.available();
			}
		}
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		DataOutputStream head = new DataOutputStream(all);
		head.writeInt(8888);
		head.writeInt(bytes.size() + 8);
		bytes.writeTo(all);
		return all.toByteArray();
	}

	/** the elements of a FIELD body by key: Byte, Integer, Double or String (char, int/long, double, string) */
	static Map fields(byte[] body) throws IOException {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
		Map fields = new HashMap();
		in.readInt(); // 8888
		int end = body.length - in.readInt();
		while (in.available() > end) {
			Integer key = new Integer(in.readInt());
			Object value;
			switch (key.intValue() >>> 26) {
			case 1:
				value = new Byte(in.readByte());
				in.skipBytes(3);
				break;
			case 3:
			case 4:
				value = new Integer(in.readInt());
				break;
			case 6:
				in.skipBytes(4);
				value = new Double(in.readDouble());
				break;
			case 7:
				value = cstring(body, body.length - in.available(), body.length);
				in.skipBytes((4 + ((String) value).length() + 1 + 7) / 8 * 8 - 4);
				break;
			default:
				throw new IOException("field type not served: " + key);
			}
			if (!fields.containsKey(key))
				fields.put(key, new ArrayList());
			((List) fields.get(key)).add(value);
		}
		return fields;
	}

	/** writes one element of a FIELD body: a char or a double */
	static void field(DataOutputStream out, int key, Object value) throws IOException {
		out.writeInt(key);
		if (value instanceof Byte) {
			out.writeByte(((Byte) value).byteValue());
			out.write(new byte[3]);
		} else {
			out.writeInt(0);
			out.writeDouble(((Double) value).doubleValue());
		}
	}

	/** The 3DES/SHA1 frame cipher after the DH key exchange, the server's side of it. */
	static class Crypto {
		private final BigInteger p = BigInteger.probablePrime(1024, new SecureRandom());
		private final BigInteger g = BigInteger.valueOf(5);
		private KeyPair pair;
		private byte[] rMac, wMac, rIv, wIv;
		private SecretKeySpec rKey, wKey;
		private final byte[] rSeq = new byte[8], wSeq = new byte[8];

		String prime() {
			return p.toString(16);
		}

		String exchange(String clientY) throws Exception {
			KeyPairGenerator gen = KeyPairGenerator.getInstance("DH");
			gen.initialize(new DHParameterSpec(p, g));
			pair = gen.genKeyPair();
			KeyAgreement agree = KeyAgreement.getInstance("DH");
			agree.init(pair.getPrivate());
			agree.doPhase(KeyFactory.getInstance("DH").generatePublic(
					new DHPublicKeySpec(new BigInteger(clientY, 16), p, g)), true);
			byte[] m = agree.generateSecret();
			// the client writes with bytes 0..52 and reads with 52..104: crosswise here
			rMac = Arrays.copyOfRange(m, 0, 20);
			rKey = new SecretKeySpec(Arrays.copyOfRange(m, 20, 44), "DESede");
			rIv = Arrays.copyOfRange(m, 44, 52);
			wMac = Arrays.copyOfRange(m, 52, 72);
			wKey = new SecretKeySpec(Arrays.copyOfRange(m, 72, 96), "DESede");
			wIv = Arrays.copyOfRange(m, 96, 104);
			return ((DHPublicKey) pair.getPublic()).getY().toString(16);
		}

		static byte[] mac(byte[] data, byte[] key, byte[] seq) throws Exception {
			MessageDigest sha = MessageDigest.getInstance("SHA");
			sha.update(key);
			for (int i = 0; i < 40; i++)
				sha.update((byte) 0x36);
			sha.update(seq);
			sha.update(new byte[] { (byte) (data.length >>> 8), (byte) data.length });
			sha.update(data);
			byte[] inner = sha.digest();
			sha.update(key);
			for (int i = 0; i < 40; i++)
				sha.update((byte) 0x5C);
			sha.update(inner);
			for (int j = 7; j >= 0 && ++seq[j] == 0; j--)
				;
			return sha.digest();
		}

		synchronized byte[] encrypt(byte[] data) throws Exception {
			int padLen = 8 - (data.length + 20) % 8;
			byte[] input = new byte[data.length + 20 + padLen];
			System.arraycopy(data, 0, input, 0, data.length);
			System.arraycopy(mac(data, wMac, wSeq), 0, input, data.length, 20);
			input[input.length - 1] = (byte) (padLen - 1);
			Cipher c = Cipher.getInstance("DESede/CBC/NoPadding");
			c.init(Cipher.ENCRYPT_MODE, wKey, new IvParameterSpec(wIv));
			byte[] out = c.doFinal(input);
			wIv = Arrays.copyOfRange(out, out.length - 8, out.length);
			return out;
		}

		synchronized byte[] decrypt(byte[] data) throws Exception {
			Cipher c = Cipher.getInstance("DESede/CBC/NoPadding");
			c.init(Cipher.DECRYPT_MODE, rKey, new IvParameterSpec(rIv));
			byte[] out = c.doFinal(data);
			rIv = Arrays.copyOfRange(data, data.length - 8, data.length);
			int len = out.length - (out[out.length - 1] + 1 + 20);
			byte[] plain = Arrays.copyOf(out, len);
			if (!MessageDigest.isEqual(mac(plain, rMac, rSeq), Arrays.copyOfRange(out, len, len + 20)))
				throw new IOException("MAC mismatch");
			return plain;
		}
	}

	/** One client connection. */
	class Session implements Runnable {
		final Socket socket;
		final int clid;
		final DataOutputStream out;
		Crypto crypto, pending;
		boolean inTx, rollbackOnly;
		final List txWrites = new ArrayList();
		final Set events = new HashSet();
		int dialogues;
		final Set openDialogues = new HashSet();
		final Map engines = new HashMap();
		final List branches = new ArrayList();
		int txNo;
		XaBranch xaBranch;

		Session(Socket socket) throws IOException {
			this.socket = socket;
			this.out = new DataOutputStream(socket.getOutputStream());
			synchronized (TmaxServer.this) {
				clid = ++clientCount;
			}
		}

		void close() {
			try {
				socket.close();
				for (Iterator i = engines.values().iterator(); i.hasNext();)
					((Socket) i.next()).close();
			} catch (IOException e) {
			}
		}

		synchronized void send(Frame f) throws IOException {
			f.clid = clid;
			byte[] bytes = f.toBytes();
			if (crypto != null) {
				try {
					bytes = crypto.encrypt(bytes);
				} catch (Exception e) {
					throw new IOException(e);
				}
				out.writeInt(77777777);
				out.writeInt(bytes.length);
				out.writeInt(10);
				out.writeInt(f.msgtype);
			}
			out.write(bytes);
			out.flush();
		}

		/** a handshake frame of the key exchange, sent in clear */
		synchronized void sendNego(byte code, String value) throws IOException {
			byte[] v = value.getBytes("US-ASCII");
			out.writeInt(77777777);
			out.writeInt(4 + v.length);
			out.writeInt(10);
			out.writeInt(1);
			out.write(new byte[] { code, 0, 0, 0 });
			out.write(v);
			out.flush();
		}

		public void run() {
			try {
				DataInputStream in = new DataInputStream(socket.getInputStream());
				while (true) {
					Frame f = Frame.read(in);
					if (f.magic == 77777777) {
						if (crypto == null) {
							negotiate(f);
							continue;
						}
						f = Frame.read(new DataInputStream(new ByteArrayInputStream(crypto.decrypt(f.body))));
					}
					if (!handle(f))
						break;
				}
			} catch (EOFException e) {
				// client gone
			} catch (Exception e) {
				if (!socket.isClosed())
					e.printStackTrace();
			} finally {
				close();
				synchronized (sessions) {
					sessions.remove(this);
				}
			}
		}

		void negotiate(Frame f) throws Exception {
			if (f.body[0] == 0x30) {
				pending = new Crypto();
				sendNego((byte) 0x31, pending.prime());
			} else if (f.body[0] == 0x32) {
				String y = pending.exchange(cstring(f.body, 4, f.body.length - 4));
				sendNego((byte) 0x33, y);
				crypto = pending;
			}
		}

		/** Answers one client message; false ends the connection. */
		boolean handle(Frame f) throws Exception {
			switch (f.msgtype) {
			case 1:
				tpstart(f);
				return true;
			case 2:
				send(Frame.reply(f, 1002, CONTROL, new byte[0]));
				return false;
			case 3:
			case 4:
				call(f);
				return true;
			case 5:
			case 6:
				dialogue(f);
				return true;
			case 8:
				openDialogues.remove(new Integer(f.cd));
				return true;
			case 15:
				events.add(f.svc);
				return true;
			case 16:
				events.remove(f.svc);
				return true;
			case 17:
			case 18:
			case 27:
				queue(f);
				return true;
			case 32:
			case 33:
				if (decide(f))
					return true;
				if (f.msgtype == 32)
					synchronized (store) {
						store.addAll(txWrites);
					}
				txWrites.clear();
				inTx = false;
				send(Frame.reply(f, f.msgtype + 1000, CONTROL, new byte[0]));
				return true;
			case 46:
				svglist(f);
				return true;
			case 1014: // notify acknowledged
				return true;
			case 112:
			case 113:
			case 114:
			case 116:
			case 149:
			case 150:
			case 178:
				xaControl(f);
				return true;
			case 1052:
				te(f);
				return true;
			default:
				Frame error = Frame.reply(f, f.msgtype + 2000, CONTROL, new byte[0]);
				error.flags = TPEPROTO;
				send(error);
				return true;
			}
		}

		void tpstart(Frame f) throws IOException {
			String[] given = { cstring(f.body, 0, 18), cstring(f.body, 18, 18), cstring(f.body, 36, 18),
					cstring(f.body, 54, 18) };
			String[] keys = { "user", "domain", "domainPassword", "userPassword" };
			for (int i = 0; i < keys.length; i++) {
				String expected = settings.getProperty(keys[i]);
				if (expected != null && !expected.equals(given[i])) {
					Frame refused = Frame.reply(f, 2001, CONTROL, new byte[0]);
					refused.etc = TPESECURITY;
					send(refused);
					return;
				}
			}
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream info = new DataOutputStream(bytes);
			info.writeInt(1);
			info.writeInt(rqNames.length);
			String[] te = settings.getProperty("te", "TEPROD").split(",");
			info.writeInt(te.length);
			info.write(Arrays.copyOf("tmaxnode".getBytes(), 16));
			info.write(Arrays.copyOf("node1".getBytes(), 16));
			info.write(InetAddress.getLoopbackAddress().getAddress());
			info.writeInt(getPort());
			for (int i = 0; i < rqNames.length; i++)
				info.write(Arrays.copyOf(rqNames[i].getBytes(), 16));
			for (int i = 0; i < te.length; i++)
				info.write(Arrays.copyOf(te[i].getBytes(), 32));
			Frame reply = Frame.reply(f, 1001, CARRAY, bytes.toByteArray());
			reply.rcode = 100; // tpacalls outstanding at most
			reply.cd = 16; // conversations at most
			reply.etc2 = 0x05050000;
			reply.xidSeqno = 50; // system tx timeout - 10
			reply.xidBqualno = 20; // tp timeout - 10
			reply.xidNclhno = clid;
			send(reply);
		}

		void call(Frame f) throws Exception {
			boolean noReply = f.msgtype == 4 && (f.flags & 0x4) != 0;
			if (f.msgtype == 4 && (f.flags & 0x200) != 0)
				send(Frame.reply(f, 1028, CONTROL, new byte[0]));
			if ((f.flags & 0x4000000) != 0)
				inTx = true;
			Frame reply = service(f);
			if (xaBranch != null && (f.flags & 0x2000000) != 0 && reply.flags == TPESVCFAIL)
				xaBranch.rollbackOnly = true;
			if (inTx && (f.flags & 0x8) == 0 && reply.flags == TPESVCFAIL)
				rollbackOnly = true;
			if (!noReply)
				send(reply);
		}

		/** runs service f.svc on f and gives its reply (msgtype +1000, +2000 or +3000) */
		Frame service(Frame f) throws Exception {
			String svc = f.svc;
			int ok = f.msgtype + 1000;
			if ((f.flags & 0x800000) != 0 && !(f.etc == SVG_NUMBERS[0] ? Arrays.asList(SERVICES).contains(svc)
					: f.etc == SVG_NUMBERS[1] && svc.equals("TOUPPER")))
				return error(f, TPENOENT);
			if (svc.equals("dus$%@tjq"))
				return Frame.reply(f, ok, CARRAY, new byte[0]);
			if (svc.equals("TOUPPER"))
				return Frame.reply(f, ok, f.type, f.type == STRING ? stringBody(new String(upper(f.data()), ISO_8859_1))
						: upper(f.data()));
			if (svc.equals("FIELDCALC"))
				return Frame.reply(f, ok, FIELD, fieldCalc(f.body));
			if (svc.equals("FAIL")) {
				Frame fail = Frame.reply(f, f.msgtype + 3000, f.type,
						f.type == STRING ? stringBody(new String(upper(f.data()), ISO_8859_1)) : upper(f.data()));
				fail.flags = TPESVCFAIL;
				return fail;
			}
			if (svc.equals("DELAY")) {
				Thread.sleep(Long.parseLong(f.text().trim()));
				return Frame.reply(f, ok, f.type, f.body);
			}
			if (svc.equals("PUT")) {
				if (xaBranch != null && (f.flags & 0x2000000) != 0)
					synchronized (xaBranches) {
						xaBranch.writes.add(f.text());
					}
				else if (inTx && (f.flags & 0x8) == 0)
					txWrites.add(f.text());
				else
					synchronized (store) {
						store.add(f.text());
					}
				return Frame.reply(f, ok, STRING, stringBody(f.text()));
			}
			if (svc.equals("GET")) {
				synchronized (store) {
					return Frame.reply(f, ok, STRING, stringBody(String.join(",", store)));
				}
			}
			if (svc.equals("BROADCAST") || svc.equals("POST")) {
				String event = null, data = f.text();
				if (svc.equals("POST")) {
					event = data.substring(0, data.indexOf(':'));
					data = data.substring(data.indexOf(':') + 1);
				}
				int sent = 0;
				Object[] all;
				synchronized (sessions) {
					all = sessions.toArray();
				}
				for (int i = 0; i < all.length; i++) {
					Session s = (Session) all[i];
					if (event == null || s.events.contains(event)) {
						s.send(event(event == null ? 13 : 12, data, 0));
						sent++;
					}
				}
				return Frame.reply(f, ok, STRING, stringBody(String.valueOf(sent)));
			}
			if (svc.equals("NOTIFY") || svc.equals("SENDTOCLI")) {
				send(svc.equals("NOTIFY") ? event(14, f.text(), 0x8000) : event(19, f.text(), 0));
				return Frame.reply(f, ok, STRING, stringBody(f.text()));
			}
			if (svc.equals("RPCCALC"))
				return rpc(f, ok);
			if (settings.getProperty("jtmax." + svc) != null)
				return forward(f);
			return error(f, TPENOENT);
		}

		/** the call f routed to its JTmax engine; inside a transaction it runs as the service's XA branch */
		Frame forward(Frame f) throws IOException {
			boolean tx = inTx && (f.flags & 0x8) == 0;
			f.flags = 0;
			if (tx) {
				if (branches.isEmpty())
					txNo++;
				if (!branches.contains(f.svc))
					branches.add(f.svc);
				f.flags = 0x2000000 | 0x8000000;
				f.xidNclhno = clid;
				f.xidSeqno = txNo;
				f.xidBqualno = branches.indexOf(f.svc) + 1;
			}
			Frame r = jtmax(f.svc, f);
			Frame reply = Frame.reply(f, r.msgtype, r.flags != 0 ? CONTROL : r.type, r.body);
			reply.flags = r.flags;
			reply.rcode = r.rcode;
			return reply;
		}

		/** sends f to the engine of service svc (one connection per engine) and reads its reply */
		Frame jtmax(String svc, Frame f) throws IOException {
			String target = settings.getProperty("jtmax." + svc);
			Socket engine = (Socket) engines.get(target);
			if (engine == null) {
				int colon = target.lastIndexOf(':');
				engine = new Socket(target.substring(0, colon), Integer.parseInt(target.substring(colon + 1)));
				engines.put(target, engine);
			}
			engine.getOutputStream().write(f.toBytes());
			return Frame.read(new DataInputStream(engine.getInputStream()));
		}

		/** the XA message msgtype for JTmax branch i; gives 0 or the XA error code */
		int xa(int i, int msgtype) throws IOException {
			Frame m = new Frame();
			m.msgtype = msgtype;
			m.xidNclhno = clid;
			m.xidSeqno = txNo;
			m.xidBqualno = i + 1;
			Frame r = jtmax((String) branches.get(i), m);
			return r.msgtype == msgtype + 1000 ? 0 : r.flags;
		}

		/**
		 * At the client's commit (32) or rollback (33): completes the JTmax branches of the
		 * transaction. If one fails, answers +2000 with rcode = its XA code, and gives true; so does
		 * a commit after a call in the transaction failed (XA_RBROLLBACK), which rolls it back.
		 */
		boolean decide(Frame f) throws IOException {
			int n = branches.size(), result = 0;
			boolean commit = f.msgtype == 32 && !rollbackOnly, twoPhase = commit && n > 1;
			for (int i = 0; i < n && (result == 0 || !twoPhase); i++) {
				int r = xa(i, !commit ? 114 : twoPhase ? 112 : 116);
				result = result == 0 ? r : result;
			}
			int prepared = result;
			for (int i = 0; twoPhase && i < n; i++) {
				int r = xa(i, prepared == 0 ? 113 : 115);
				result = result == 0 ? r : result;
			}
			branches.clear();
			if (rollbackOnly && f.msgtype == 32)
				result = XaBranch.XA_RBROLLBACK; // a failed call rolled it back
			rollbackOnly = false;
			if (result == 0)
				return false;
			txWrites.clear();
			inTx = false;
			Frame failed = Frame.reply(f, f.msgtype + 2000, CONTROL, new byte[0]);
			failed.rcode = result;
			send(failed);
			return true;
		}

		/** RPCCALC: runs the function the request names on its parameters */
		Frame rpc(Frame f, int ok) throws IOException {
			Map in = fields(f.body);
			String name = (String) param(in, RPC_NAME);
			int index = ((Integer) param(in, RPC_INDEX)).intValue();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			if (index == 1 && name.equals("scale")) {
				field(out, RV_DOUBLE, new Double(((Integer) param(in, INT_BASE)).intValue()
						* ((Double) param(in, DOUBLE_BASE + 1)).doubleValue()));
			} else if (index == 2 && name.equals("after")) {
				String s = (String) param(in, STRING_BASE);
				int at = s.indexOf(((Byte) param(in, CHAR_BASE + 1)).byteValue()) + 1;
				field(out, RV_CHAR, new Byte((byte) s.charAt(at)));
				field(out, CHAR_BASE + 2, new Byte((byte) Character.toUpperCase(s.charAt(at))));
				for (int i = at + 1; i < s.length(); i++)
					field(out, CHAR_BASE + 3, new Byte((byte) s.charAt(i)));
			}
			Frame reply = Frame.reply(f, bytes.size() > 0 ? ok : f.msgtype + 3000, FIELD, new byte[0]);
			if (bytes.size() == 0)
				reply.flags = TPESVCFAIL;
			ByteArrayOutputStream all = new ByteArrayOutputStream();
			DataOutputStream head = new DataOutputStream(all);
			head.writeInt(8888);
			head.writeInt(bytes.size() + 8);
			bytes.writeTo(all);
			reply.body = all.toByteArray();
			return reply;
		}

		Object param(Map fields, int key) {
			return ((List) fields.get(new Integer(key))).get(0);
		}

		/** a TE message: answered on its dialogue (cd = did<<24|funcq) */
		void te(Frame f) throws IOException {
			String message = new String(f.body, 0, f.body.length - f.etc, "ISO-8859-1");
			String signOn = settings.getProperty("teSignOn");
			if ((f.flags & 0x40000) != 0 && signOn != null && !signOn.equals(message)) {
				Frame refused = error(f, TPESECURITY);
				refused.msgtype = 2051;
				send(refused);
				return;
			}
			Frame reply = Frame.reply(f, 1051, CARRAY, upper(f.body));
			reply.etc = f.etc;
			reply.flags = f.flags & 0x80000; // attachment
			if ((f.svc.endsWith("_CONV") || (f.flags & 0x20000) != 0) && !message.equalsIgnoreCase("END"))
				reply.flags |= 0x20000; // the conversation continues
			send(reply);
		}

		Frame error(Frame f, int tperrno) {
			Frame error = Frame.reply(f, f.msgtype + 2000, CONTROL, new byte[0]);
			error.flags = tperrno;
			return error;
		}

		Frame event(int msgtype, String data, int flags) {
			Frame e = new Frame();
			e.msgtype = msgtype;
			e.type = STRING;
			e.body = stringBody(data);
			e.flags = flags;
			return e;
		}

		void dialogue(Frame f) throws IOException {
			Integer cd;
			if (f.msgtype == 5) {
				if (!f.svc.equals("CONV")) {
					Frame error = error(f, TPENOENT);
					send(error);
					return;
				}
				cd = new Integer(++dialogues);
				openDialogues.add(cd);
				Frame connected = Frame.reply(f, 1005, CONTROL, new byte[0]);
				connected.cd = cd.intValue();
				send(connected);
			} else {
				cd = new Integer(f.cd);
				if (!openDialogues.contains(cd))
					return;
			}
			if ((f.flags & 0x1000) == 0 || (f.type != CONTROL && new String(upper(f.data()), ISO_8859_1).equals("WAIT")))
				return; // the client keeps control, or the service keeps it and waits
			String text = f.type == CONTROL ? "" : new String(upper(f.data()), ISO_8859_1);
			Frame answer = Frame.reply(f, 6, STRING, stringBody(text));
			answer.seqno = 0;
			answer.cd = cd.intValue();
			if (text.equals("END")) {
				answer.msgtype = 1007;
				openDialogues.remove(cd);
			} else if (text.equals("DISCON")) {
				answer = Frame.reply(answer, 8, CONTROL, new byte[0]);
				openDialogues.remove(cd);
			} else {
				answer.flags = 0x1000; // control back to the client
			}
			send(answer);
		}

		void queue(Frame f) throws Exception {
			if (f.cd < 0 || f.cd >= queues.size()) {
				send(error(f, TPENOENT));
				return;
			}
			LinkedList q = (LinkedList) queues.get(f.cd);
			synchronized (q) {
				if (f.msgtype == 17 && (f.flags & 0x4000) != 0) {
					// TPRQS: kept as a request under its service name
					q.add(new Object[] { f.svc, ".RQ_REQ", f.type, f.body });
				} else if (f.msgtype == 17) {
					Frame result = service(f);
					String qtype = result.flags == 0 ? ".RQ_RPLY" : ".RQ_FAIL";
					if ((f.flags & 0x4) != 0) {
						q.add(new Object[] { f.svc, qtype, result.type, result.body });
					} else {
						Frame reply = Frame.reply(f, 1017, CONTROL, new byte[0]);
						send(reply);
						Frame rq = Frame.reply(f, 1025, result.type, result.body);
						rq.flags = result.flags;
						send(rq);
						return;
					}
				} else if (f.msgtype == 18) {
					for (Iterator i = q.iterator(); i.hasNext();) {
						Object[] m = (Object[]) i.next();
						if (m[0].equals(f.svc)) {
							i.remove();
							send(Frame.reply(f, 1018, ((Integer) m[2]).intValue(), (byte[]) m[3]));
							return;
						}
					}
					Frame empty = Frame.reply(f, 2018, CONTROL, new byte[0]);
					empty.rcode = TPENOENT;
					send(empty);
					return;
				} else {
					// tpqstat (svc = queue type) or tpqsvcstat (svc = service name)
					String[] types = { ".RQ_ANY", ".RQ_FAIL", ".RQ_REQ", ".RQ_RPLY" };
					int[] count = new int[4];
					int byType = 0;
					for (Iterator i = q.iterator(); i.hasNext();) {
						Object[] m = (Object[]) i.next();
						if (f.svc.equals(".RQ_ANY") || f.svc.equals(m[1]))
							byType++;
						for (int t = 0; t < 4; t++)
							if (m[0].equals(f.svc) && (t == 0 || types[t].equals(m[1])))
								count[t]++;
					}
					ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					DataOutputStream body = new DataOutputStream(bytes);
					for (int t = 0; t < 4; t++)
						body.writeInt(count[t]);
					Frame stat = Frame.reply(f, 1027, CARRAY,
							Arrays.asList(types).contains(f.svc) ? new byte[0] : bytes.toByteArray());
					stat.rcode = byType;
					send(stat);
					return;
				}
			}
			send(Frame.reply(f, 1017, CONTROL, new byte[0]));
		}

		void svglist(Frame f) throws IOException {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream body = new DataOutputStream(bytes);
			if (Arrays.asList(SERVICES).contains(f.svc))
				body.writeInt(SVG_NUMBERS[0]);
			if (f.svc.equals("TOUPPER"))
				body.writeInt(SVG_NUMBERS[1]);
			send(Frame.reply(f, 1046, CARRAY, bytes.toByteArray()));
		}

		/** XA: 149 start, 150 end, 112 prepare, 113 commit, 116 one-phase commit, 114 rollback, 178 recover */
		void xaControl(Frame f) throws IOException {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream list = new DataOutputStream(bytes);
			String key = new String(f.body, "ISO-8859-1");
			int rcode = 0, prepared = 0;
			synchronized (xaBranches) {
				XaBranch b = (XaBranch) xaBranches.get(key);
				if (f.msgtype == 178) {
					for (Iterator i = xaBranches.values().iterator(); i.hasNext();) {
						XaBranch p = (XaBranch) i.next();
						if (p.state == XaBranch.PREPARED) {
							list.writeInt(0); // version
							list.write(p.xid);
							prepared++;
						}
					}
				} else if (f.msgtype == 149) {
					if (b == null)
						xaBranches.put(key, b = new XaBranch(f.body));
					if (b.state == XaBranch.PREPARED)
						rcode = XaBranch.XAER_PROTO;
					else {
						b.state = XaBranch.ACTIVE; // new, joined or resumed
						xaBranch = b;
					}
				} else if (b == null) {
					rcode = XaBranch.XAER_NOTA;
				} else if (f.msgtype == 150) {
					b.state = XaBranch.ENDED;
					if (xaBranch == b)
						xaBranch = null;
				} else if (f.msgtype == 112) {
					if (b.rollbackOnly)
						rcode = XaBranch.XA_RBROLLBACK; // kept until the rollback
					else if (b.writes.isEmpty()) {
						rcode = XaBranch.XA_RDONLY;
						xaBranches.remove(key);
					} else
						b.state = XaBranch.PREPARED;
				} else if (f.msgtype == 113 && b.state != XaBranch.PREPARED) {
					rcode = XaBranch.XAER_PROTO;
				} else {
					xaBranches.remove(key);
					if (f.msgtype != 114 && b.rollbackOnly)
						rcode = XaBranch.XA_RBROLLBACK;
					else if (f.msgtype != 114)
						synchronized (store) {
							store.addAll(b.writes);
						}
				}
			}
			if (f.msgtype == 178) {
				Frame reply = Frame.reply(f, 1173, CARRAY, bytes.toByteArray());
				reply.rcode = prepared;
				send(reply);
				return;
			}
			// success +1000 (rcode XA_OK or XA_RDONLY), failure +2000 with rcode the XA error
			Frame reply = Frame.reply(f, f.msgtype + (rcode < 0 || rcode >= 100 ? 2000 : 1000), CONTROL, new byte[0]);
			reply.rcode = rcode;
			send(reply);
		}
	}

	/** An XA branch: its state and the writes made inside it. */
	static class XaBranch {
		static final int ACTIVE = 1, ENDED = 2, PREPARED = 3;
		static final int XA_RDONLY = 3, XA_RBROLLBACK = 100, XAER_NOTA = -4, XAER_PROTO = -6;
		final byte[] xid;
		int state;
		boolean rollbackOnly;
		final List writes = new ArrayList();

		XaBranch(byte[] xid) {
			this.xid = xid;
		}
	}
}
