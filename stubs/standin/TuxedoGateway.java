/*
 * Stand-in for a remote Tuxedo domain and its domain gateway (Tuxedo is not available here).
 * tmax.jtc connects to it as to a Tuxedo domain: it answers TPSTART (14 -> 15), runs its own
 * services (TOUPPER upper-cases STRING or CARRAY data, FSUM sums each numeric FML field and
 * upper-cases each string field, FAIL ends in TPFAIL with TPESVCFAIL, FORWARD "SVC:data" calls
 * SVC of the JTC local domain over the same connection and returns its reply), and answers the
 * XA opcodes 7/9/12 with 8/10/10 while keeping each branch's state. call() and xa() speak to a
 * tmax.jtc.local.LocalListener as the Tuxedo domain does. Frames are written with plain
 * DataInput/DataOutput.
 *   java standin.TuxedoGateway PORT              serves on 127.0.0.1:PORT
 *   java standin.TuxedoGateway PORT SVC DATA     calls SVC of a LocalListener on PORT
 */
package standin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class TuxedoGateway implements Runnable {

	static final int MAGIC = 0x73903842;

	private final String name;

	private final ServerSocket server;

	/**
	 * Branch states live only in this in-memory map and are lost when the process ends. Tuxedo
	 * instead records transactions in a transaction log, so it can recover them after a restart.
	 */
	private final Map branches = new LinkedHashMap();

	public TuxedoGateway(String name, int port) throws IOException {
		this.name = name;
		// Binds only to the loopback address, so only processes on this host can connect. A Tuxedo
		// domain gateway instead listens on the network address set in its domain configuration.
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
	}

	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(args[0]);
		if (args.length > 2) {
			Frame reply = call(port, 1, args[1], args[2], null);
			System.out.println("opcode " + reply.opcode + " diag " + reply.diag + ": " + reply.string());
			return;
		}
		System.out.println("Tuxedo gateway TUXDOM on 127.0.0.1:" + port);
		new TuxedoGateway("TUXDOM", port).run();
	}

	public TuxedoGateway start() {
		Thread t = new Thread(this, "TuxedoGateway");
		t.setDaemon(true);
		t.start();
		return this;
	}

	public int getPort() {
		return server.getLocalPort();
	}

	public void close() throws IOException {
		server.close();
	}

	/** the state of each XA branch seen, by "format:gtrid:bqual" */
	public synchronized Map branches() {
		return new LinkedHashMap(branches);
	}

	public void run() {
		try {
			for (;;) {
				Thread t = new Thread(new Session(server.accept()), "TuxedoGateway session");
				t.setDaemon(true);
				t.start();
			}
		} catch (IOException closed) {
		}
	}

	/** one TPCALL to a LocalListener on 127.0.0.1:port; xid is {format, gtrid, bqual} or null */
	public static Frame call(int port, int seqno, String svc, String data, int[] xid) throws IOException {
		Frame f = new Frame(1, seqno, "TUXDOM");
		f.service = svc;
		f.xid = xid;
		f.buftype = "STRING";
		f.body = Frame.stringBody(data);
		return exchange(port, f);
	}

	/** one XA request (7 prepare, 9 commit, 12 rollback) to a LocalListener on 127.0.0.1:port */
	public static Frame xa(int port, int opcode, int[] xid) throws IOException {
		Frame f = new Frame(opcode, 0, "TUXDOM");
		f.xid = xid;
		return exchange(port, f);
	}

	private static Frame exchange(int port, Frame f) throws IOException {
		Socket s = new Socket(InetAddress.getLoopbackAddress(), port);
		try {
			f.write(s.getOutputStream());
			return Frame.read(new DataInputStream(s.getInputStream()));
		} finally {
			s.close();
		}
	}

	private synchronized int branch(int opcode, int[] xid) {
		String key = xid[0] + ":" + xid[1] + ":" + xid[2];
		String state = (String) branches.get(key);
		boolean open = "ACTIVE".equals(state) || "PREPARED".equals(state);
		switch (opcode) {
		case 1:
			if (state == null)
				branches.put(key, "ACTIVE");
			return 2;
		case 7:
			if (!"ACTIVE".equals(state))
				return 12; // not prepared: roll it back
			branches.put(key, "PREPARED");
			return 8;
		case 9: // only a prepared branch commits
			if ("PREPARED".equals(state))
				branches.put(key, "COMMITTED");
			return "PREPARED".equals(state) || state == null || "COMMITTED".equals(state) ? 10 : 3;
		default:
			if (open)
				branches.put(key, "ROLLEDBACK");
			return open || state == null || "ROLLEDBACK".equals(state) ? 10 : 3;
		}
	}

	/** one connection from tmax.jtc: its requests are served, replies to forwarded calls are passed back */
	private final class Session implements Runnable {
		private final Socket socket;

		private OutputStream out;

		private final Map forwarded = new HashMap();

		private int seqno;

		Session(Socket socket) {
			this.socket = socket;
		}

		public void run() {
			try {
				DataInputStream in = new DataInputStream(socket.getInputStream());
				out = socket.getOutputStream();
				for (;;)
					handle(Frame.read(in));
			} catch (IOException closed) {
			} finally {
				try {
					socket.close();
				} catch (IOException e) {
				}
			}
		}

		private void handle(Frame req) throws IOException {
			Frame reply = new Frame(2, req.seqno, name);
			switch (req.opcode) {
			case 14:
				// TPSTART is accepted without checking the peer in any way. A Tuxedo domain
				// gateway can be configured to require a domain password from a remote domain
				// before it opens the connection.
				reply.opcode = 15;
				break;
			case 1:
				if (req.xid != null)
					branch(1, req.xid);
				if (!serve(req, reply))
					return;
				break;
			case 2:
			case 3:
				Frame caller = (Frame) forwarded.remove(new Integer(req.seqno));
				if (caller == null)
					return;
				reply = req;
				reply.seqno = caller.seqno;
				reply.domain = name;
				break;
			case 7:
			case 9:
			case 12:
				reply.opcode = branch(req.opcode, req.xid);
				reply.xid = req.xid;
				if (reply.opcode == 12)
					reply.info = 0x60;
				break;
			default:
				return;
			}
			reply.write(out);
		}

		private boolean serve(Frame req, Frame reply) throws IOException {
			reply.buftype = req.buftype;
			if ("TOUPPER".equals(req.service) && "CARRAY".equals(req.buftype)) {
				reply.body = new String(req.body, "ISO-8859-1").toUpperCase().getBytes("ISO-8859-1");
			} else if ("TOUPPER".equals(req.service) && "STRING".equals(req.buftype)) {
				reply.body = Frame.stringBody(req.string().toUpperCase());
			} else if ("FSUM".equals(req.service) && req.buftype.startsWith("FML")) {
				reply.body = fsum(req.body, req.buftype.equals("FML32"));
			} else if ("FORWARD".equals(req.service) && "STRING".equals(req.buftype)) {
				String data = req.string();
				int colon = data.indexOf(':');
				Frame call = new Frame(1, ++seqno, name);
				call.service = data.substring(0, colon);
				call.buftype = "STRING";
				call.body = Frame.stringBody(data.substring(colon + 1));
				forwarded.put(new Integer(seqno), req);
				call.write(out);
				return false;
			} else {
				reply.opcode = 3;
				reply.buftype = "";
				reply.diag = "FAIL".equals(req.service) ? 11 : 6; // TPESVCFAIL, TPENOENT
			}
			return true;
		}
	}

	/** FSUM: each numeric field comes back once holding the sum of its occurrences, each string upper-cased */
	static byte[] fsum(byte[] body, boolean fml32) throws IOException {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
		in.readInt();
		in.readInt();
		in.readInt();
		int count = in.readInt();
		in.readInt();
		in.readInt();
		Map sums = new LinkedHashMap();
		ByteArrayOutputStream strings = new ByteArrayOutputStream();
		DataOutputStream s = new DataOutputStream(strings);
		int written = 0;
		for (int i = 0; i < count; i++) {
			int key = in.readInt();
			int type = fml32 ? key >>> 25 : (key >>> 13) & 7;
			Integer k = new Integer(key);
			double value;
			if (type == 5 || type == 6) { // string, carray
				in.readInt();
				byte[] data = new byte[in.readInt()];
				in.readFully(data);
				in.skipBytes((4 - data.length % 4) % 4);
				if (type == 5)
					data = new String(data, "ISO-8859-1").toUpperCase().getBytes("ISO-8859-1");
				s.writeInt(key);
				s.writeInt(data.length + (fml32 ? 8 : 4));
				s.writeInt(data.length);
				s.write(data);
				s.write(new byte[(4 - data.length % 4) % 4]);
				written++;
				continue;
			} else if (type == 3) {
				value = in.readFloat();
			} else if (type == 4) {
				value = in.readDouble();
			} else {
				value = in.readInt();
			}
			Double sum = (Double) sums.get(k);
			sums.put(k, new Double(value + (sum == null ? 0 : sum.doubleValue())));
		}
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(b);
		for (Object o : sums.entrySet()) {
			Map.Entry e = (Map.Entry) o;
			int key = ((Integer) e.getKey()).intValue();
			int type = fml32 ? key >>> 25 : (key >>> 13) & 7;
			double value = ((Double) e.getValue()).doubleValue();
			out.writeInt(key);
			if (type == 3)
				out.writeFloat((float) value);
			else if (type == 4)
				out.writeDouble(value);
			else
				out.writeInt((int) value);
			written++;
		}
		out.write(strings.toByteArray());
		ByteArrayOutputStream reply = new ByteArrayOutputStream();
		DataOutputStream r = new DataOutputStream(reply);
		r.writeInt(fml32 ? -10000 : -9999);
		r.writeInt(24 + b.size());
		r.writeInt(fml32 ? Integer.MAX_VALUE : 65535);
		r.writeInt(written);
		r.writeInt(0);
		r.writeInt(16);
		r.write(b.toByteArray());
		return reply.toByteArray();
	}

	/** one frame: meta header, header remainder, body */
	public static final class Frame {
		public int opcode, seqno, info, flags, diag, urcode;

		public int[] xid;

		public String domain, service, buftype = "";

		public byte[] body = new byte[0];

		Frame(int opcode, int seqno, String domain) {
			this.opcode = opcode;
			this.seqno = seqno;
			this.domain = domain;
		}

		/** the data of a STRING body */
		public String string() throws IOException {
			if (body.length < 4)
				return "";
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
			byte[] data = new byte[in.readInt()];
			in.readFully(data);
			return new String(data, "ISO-8859-1");
		}

		static byte[] stringBody(String data) throws IOException {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(b);
			byte[] bytes = data.getBytes("ISO-8859-1");
			out.writeInt(bytes.length);
			out.write(bytes);
			out.write(new byte[(4 - bytes.length % 4) % 4]);
			return b.toByteArray();
		}

		// opcodes 1, 2, 4, 5 and 6 carry length-prefixed strings, all others one int per character
		private static boolean legacy(int opcode) {
			return !(opcode == 1 || opcode == 2 || opcode == 4 || opcode == 5 || opcode == 6);
		}

		static Frame read(DataInputStream in) throws IOException {
			if (in.readInt() != MAGIC)
				throw new IOException("not a Tuxedo domain frame");
			Frame f = new Frame(in.readInt(), in.readInt(), null);
			in.readInt();
			in.readInt();
			f.info = in.readInt();
			in.readInt();
			byte[] rest = new byte[in.readInt() - 32];
			in.readFully(rest);
			DataInputStream h = new DataInputStream(new ByteArrayInputStream(rest));
			boolean legacy = legacy(f.opcode);
			f.domain = readString(h, legacy, 32);
			f.flags = h.readInt();
			h.readInt();
			int txidlen = h.readInt();
			readString(h, legacy, 32);
			if (legacy || txidlen != 0) {
				int[] xid = new int[3];
				for (int i = 0; i < 32; i++) {
					int b = h.readInt();
					if (i < 12)
						xid[i / 4] = (xid[i / 4] << 8) | (b & 0xFF);
				}
				if (txidlen != 0)
					f.xid = xid;
			}
			f.buftype = readString(h, legacy, 8);
			readString(h, legacy, 16);
			if (f.opcode == 1) {
				h.readInt();
				f.service = readString(h, false, 0);
			} else if (f.opcode == 2) {
				f.urcode = h.readInt();
			} else if (f.opcode == 3 || f.opcode == 6) {
				f.diag = h.readInt();
				f.urcode = h.readInt();
			} else if (f.opcode == 14 || f.opcode == 15) {
				h.skipBytes(f.opcode == 14 ? 16 : 20);
			}
			f.body = new byte[h.available()];
			h.readFully(f.body);
			return f;
		}

		void write(OutputStream os) throws IOException {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(b);
			boolean legacy = legacy(opcode);
			int[] meta = { MAGIC, opcode, seqno, -1, 0, info, 1, 0 };
			for (int i = 0; i < meta.length; i++)
				out.writeInt(meta[i]);
			writeString(out, legacy, domain, 32);
			out.writeInt(flags);
			out.writeInt(xid == null ? 0 : 30);
			if (xid == null && legacy) {
				out.write(new byte[65 * 4]);
			} else if (xid == null) {
				out.writeInt(0);
				out.writeInt(0);
			} else {
				out.writeInt(32);
				writeString(out, legacy, domain, 32);
				for (int i = 0; i < 32; i++)
					out.writeInt(i < 12 ? (xid[i / 4] >>> (24 - 8 * (i % 4))) & 0xFF : 0);
			}
			writeString(out, legacy, buftype, 8);
			writeString(out, legacy, "", 16);
			if (opcode == 1) {
				out.writeInt(service.length() + 1);
				writeString(out, false, service, 0);
			} else if (opcode == 2) {
				out.writeInt(urcode);
			} else if (opcode == 3) {
				out.writeInt(diag);
				out.writeInt(urcode);
			} else if (opcode == 15) {
				int[] start = { 0, 0x40, 0x0D, 1, 0 };
				for (int i = 0; i < start.length; i++)
					out.writeInt(start[i]);
			}
			out.write(body);
			byte[] frame = b.toByteArray();
			int len = frame.length;
			frame[28] = (byte) (len >>> 24);
			frame[29] = (byte) (len >>> 16);
			frame[30] = (byte) (len >>> 8);
			frame[31] = (byte) len;
			os.write(frame);
			os.flush();
		}

		private static String readString(DataInputStream in, boolean legacy, int chars) throws IOException {
			StringBuilder s = new StringBuilder();
			if (legacy) {
				for (int i = 0; i < chars; i++) {
					int c = in.readInt() & 0xFF;
					if (c != 0)
						s.append((char) c);
				}
				return s.toString();
			}
			int len = in.readInt();
			for (int i = 0; i < len; i++)
				s.append((char) in.readUnsignedByte());
			in.skipBytes((4 - len % 4) % 4);
			return s.toString().trim();
		}

		private static void writeString(DataOutputStream out, boolean legacy, String value, int chars)
				throws IOException {
			if (legacy) {
				for (int i = 0; i < chars; i++)
					out.writeInt(i < value.length() ? value.charAt(i) & 0xFF : 0);
				return;
			}
			out.writeInt(value.length());
			for (int i = 0; i < value.length(); i++)
				out.writeByte(value.charAt(i));
			out.write(new byte[(4 - value.length() % 4) % 4]);
		}
	}
}
