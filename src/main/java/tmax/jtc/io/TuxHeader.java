/*
 * Encodes and decodes the header of a domain message: a fixed 32-byte meta header of eight ints,
 * then the domain name, flags, transaction timeout, optional transaction identity, buffer type and
 * subtype, and a tail whose layout depends on the opcode. The opcode in the meta header drives
 * everything after it. It chooses legacy mode, where each string character takes a 4-byte int
 * padded to a fixed count, or the compact length-prefixed form, and it picks which opcode-specific
 * fields are read or written. The setters fill fields for serialize, while deserialize fills them
 * from a stream and keeps the remaining, possibly inflated, stream as the body; setMessageType
 * must run before setSvciName.
 */
package tmax.jtc.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import tmax.webt.Serialization;
import tmax.webt.io.WebtLogger;
import tmax.webt.jeus.TuxedoXid;

public class TuxHeader implements Serialization, Serializable {
	/**
	 * Byte size of the meta header, eight 4-byte ints; SIZE_OFFSET 28 is the byte position of the
	 * last of them, the length int.
	 */
	public static final int METAHDR_SIZE = 32;
	public static final int SIZE_OFFSET = 28;
	/**
	 * Bit in the meta header's type word marking a body that deserialize must inflate with
	 * Inflater before reading the rest of the header.
	 */
	private static final int COMPRESS_FLAG = 0x0100;
	private static final int META_HDR_SIZE = 32;
	public static final int XID_LENGTH = 32;
	
	/**
	 * Value passed to setInfo and written into the meta header's info word, except for TPSTART,
	 * which always writes 0 there.
	 */
	public static final int NOREPLY = 0x60;
	
	private MetaHeader metaHeader;
	private TuxHeaderElement domain;
	private int flags;
	private String serviceName;
	
	private TuxedoXid xid;
	private int txtmout;
	/**
	 * Written only when useTx is set; deserialize overwrites it, and a nonzero value read back
	 * turns useTx on.
	 */
	private int txidlen = XID_LENGTH; 
	private boolean useTx = false;
	/**
	 * Parent domain of the transaction, 32 ints wide in legacy mode.
	 */
	private TuxHeaderElement txparent = new TuxHeaderElement(32);

	private TuxHeaderElement buftype;
	private TuxHeaderElement subbuftype;
	
	private OpcodeSpecificFields osf;
	
	/**
	 * Recomputed from the opcode by MetaHeader.setStringHandling; selects the int-per-character
	 * string form for every TuxHeaderElement and for the service name.
	 */
	private boolean legacy;
	private boolean interop;
	private transient DataInputStream body; // the rest of the message, inflated if it came compressed
	
	public TuxHeader() {
		metaHeader = new MetaHeader();
		domain = new TuxHeaderElement(32);
		buftype = new TuxHeaderElement(8);
		subbuftype = new TuxHeaderElement(16);
		osf = new OpcodeSpecificFields();
	}
	
	/**
	 * Reads a whole header at once; afterwards getBodyInput returns the stream positioned just
	 * past the header.
	 */
	public TuxHeader(DataInputStream input) throws IOException {
		this();
		deserialize(input);
	}

	public void clear() {
		metaHeader.clear();
	}

    /**
     * Field order must mirror deserialize exactly, since the receiver reads by position with no
     * tags. The meta header goes first so it recomputes legacy from the opcode before any string
     * is written.
     */
    public void serialize(DataOutputStream out) throws IOException {
		metaHeader.serialize(out);
		domain.write(out);
		
		out.writeInt(flags);
		out.writeInt(txtmout);
		// Without a transaction, the compact form writes txidlen 0 and then a zero length for an
		// empty parent string, which deserialize reads back as no transaction; the legacy form
		// writes a block of 65 zero ints in place of the fixed-width transaction fields.
		if(!useTx) {
			if(legacy) {
				for(int i = 0; i < 65; i++) {
					out.writeInt(0);
				}
			} else {
				out.writeInt(0);
				out.writeInt(0);
			}
		} else {
			// xid must have been set by setTxInfo or deserialize whenever useTx is true.
			out.writeInt(txidlen);
			txparent.write(out);
			xid.serialize(out);
		}
		
		buftype.write(out);
		subbuftype.write(out);
		
		osf.write(out);
	}
	
	public void deserialize(DataInputStream in) throws IOException {
		// metaHeader.deserialize checks the magic number, recomputes legacy and may return a new
		// stream over inflated bytes; every later read uses that returned stream, and body keeps
		// it for the caller.
		body = in = metaHeader.deserialize(in);
		domain.read(in); flags = in.readInt(); txtmout = in.readInt(); txidlen = in.readInt();
				
		txparent.read(in);
		// Legacy messages always carry the xid slot, so it is parsed even when txidlen is 0; only
		// a nonzero txidlen marks the header as transactional.
		if(legacy || txidlen != 0) {
			xid = new TuxedoXid(in);
			WebtLogger.getDefaultLogger().dev("deserialize xid analyze : legacy["+legacy+"],txidlen["+txidlen+"]");
			if(txidlen != 0)
				useTx = true;
		}
		
		buftype.read(in);
		subbuftype.read(in);
		
		osf.read(in);
	}

	/**
	 * Setting the opcode also recomputes legacy, so later string fields and the service name use
	 * the matching encoding.
	 */
	public void setMessageType(int type) {
		metaHeader.opcode = type;
		metaHeader.setStringHandling();
	}

	public void setSequenceNumber(int no) {
		metaHeader.seqno = no;
	}

	public void setDomain(String name) {
		domain.setValue(name);
	}

	/**
	 * A null xid only clears useTx and leaves the other transaction fields unchanged. For TPCALL
	 * the timeout is raised to at least 10, so 3 becomes 10 and 30 stays 30; every other opcode
	 * sends 0.
	 */
	public void setTxInfo(TuxedoXid jxid, int timeout, String parent) {
		if(jxid == null) { 
			useTx = false;
			return;
		}
		
		useTx = true;
		if(metaHeader.opcode == Tux.TPCALL) {
			txtmout = Math.max(timeout, 10);
		} else txtmout = 0;
		
		txparent.setValue(parent);
		xid = jxid;
	}

	/**
	 * An unknown code, such as the -1 used for control messages, leaves the type null; serialize
	 * writes it as an empty string and getBufferType maps it back to BT_CONTROL. The subtype is
	 * always cleared.
	 */
	public void setBufferType(int btype) {
			
		switch(btype) {
		case TuxBuffer.BT_STRING:
			buftype.setValue("STRING"); break;
		case TuxBuffer.BT_CARRAY:
			buftype.setValue("CARRAY"); break;
		case TuxBuffer.BT_FML16:
			buftype.setValue("FML"); break;
		case TuxBuffer.BT_FML32:
			buftype.setValue("FML32"); break;
		default:
			buftype.setValue(null); break;
		}
		subbuftype.setValue(null);
	}
	
	/**
	 * Only IOException becomes IllegalArgumentException; the IllegalStateException for an opcode
	 * other than TPCALL or TPCONNECT passes through. serviceName is stored only once encoding
	 * succeeded.
	 */
	public void setSvciName(String name) {
		try {
			osf.setServiceName(name, legacy);
			this.serviceName = name;
		} catch (IOException ex) {
			throw new IllegalArgumentException(name);
		}
	}

	public void setSvciFlags(int f) { flags = f; }

	public int getMessageType() { return metaHeader.opcode; }

	/**
	 * Inverse of setBufferType: null or empty gives BT_CONTROL, and any name not listed gives -1.
	 */
	public int getBufferType() { 
		String bufType = buftype.getValue();
		if( bufType == null || bufType.length() == 0 ) return TuxBuffer.BT_CONTROL;
		if( bufType.equals("STRING") ) 
			return TuxBuffer.BT_STRING;
		else if( bufType.equals("CARRAY") ) 
			return TuxBuffer.BT_CARRAY;
		else if( bufType.equals("FML") ) 
			return TuxBuffer.BT_FML16;
		else if( bufType.equals("FML32") ) 
			return TuxBuffer.BT_FML32;
		else return -1;
	}
	
	public String getBufferTypeString() {
		return buftype.getValue();
	}

	/**
	 * The same slots mean different things per opcode: TPSUCCESS carries the return code in
	 * value1, while TPFAIL and TPDISCON carry the diagnostic in value1 and the return code in
	 * value2. Other opcodes give 0.
	 */
	public int getReturnCode() {
		if(metaHeader.opcode == Tux.TPSUCCESS) return osf.getValue1();
		else if(metaHeader.opcode == Tux.TPFAIL 
				|| metaHeader.opcode == Tux.TPDISCON) return osf.getValue2();
		return 0;
	}

	public int getDiagCode() {
		if(metaHeader.opcode == Tux.TPFAIL 
				|| metaHeader.opcode == Tux.TPDISCON) return osf.getValue1();
		return 0;
	}
	
	/**
	 * Only fills value1, which is written for TPSUCCESS, TPFAIL and TPDISCON and, for the latter
	 * two, read back as the diagnostic.
	 */
	public void setDiagCode(int diag) {
		osf.setValue1(diag);
	}
	
	/**
	 * Total length from the received meta header, including its own 32 bytes; it stays 0 for a
	 * locally built header.
	 */
	public int getSvciLen() { return metaHeader.length; }		

	public DataInputStream getBodyInput() { return body; }
	
	public int getSvciCd() { return metaHeader.seqno; }

	public TuxedoXid getXid() { return xid; }

	public String getTxParent() { return txparent.getValue(); }
	
	public int getTxTimeout() { return this.txtmout; }

	public boolean isCommonType() { return metaHeader.isCommonType(); }
	
	/**
	 * Compact form: an int length, the low byte of each char, then zero bytes up to a multiple of
	 * 4. For "ABCDE" it writes length 5, five bytes and three pad bytes, 12 bytes in all.
	 */
	public void writeString(DataOutputStream dos, String value) 
			throws IOException {
		int dataLen = value.length();
		dos.writeInt(dataLen);
		int align = ((dataLen+ 3)&(~(3)));
		int pad = align - dataLen;
		for(int i = 0; i < dataLen; i++) dos.writeByte(
				value.charAt(i) & 0xFF);
		for(int j = 0; j < pad; j++) dos.writeByte(0);	
	}						
	
	/**
	 * Legacy form: one int per character, then zero ints until limit ints are written, so "AB"
	 * with limit 8 takes 32 bytes. No length is written, and a value longer than limit is written
	 * in full.
	 */
	public void writeLegacyString(DataOutputStream dos, String value, 
			int limit) throws IOException {		
		int i;
		for(i = 0; i < value.length(); i++) 
			dos.writeInt(value.charAt(i) & 0xFF);
		for(int j = i; j < limit; j++) dos.writeInt(0);
	}

	/**
	 * One unsigned int per byte, with no length prefix or padding.
	 */
	public void writeLegacyCarray(DataOutputStream dos, byte[] value) throws IOException {		
		for(int i = 0; i < value.length; i++) 
			dos.writeInt(value[i] & 0xFF);
	}


	/**
	 * Reads the compact form of writeString and skips the pad bytes so the stream stays 4-byte
	 * aligned; trim then drops leading and trailing whitespace and control characters.
	 */
	public String readString(DataInputStream dis) throws IOException {
		int dataLen = dis.readInt();
		int align = ((dataLen+ 3)&(~(3)));
		int pad = align - dataLen;
		
		StringBuffer buf = new StringBuffer(dataLen+1);
		for(int i = 0; i < dataLen; i++) 
			buf.append((char) dis.readByte());
		for(int j = 0; j < pad; j++) 
			dis.readByte();
		return buf.toString().trim();
	}
	
	/**
	 * Reads exactly limit ints whatever the text length, dropping zero characters, so padding
	 * vanishes and the stream ends past the whole fixed field.
	 */
	public String readLegacyString(DataInputStream dis, int limit) 
			throws IOException {
		StringBuffer buf = new StringBuffer(limit+1);
		for(int i = 0; i < limit; i++) {
			int character = dis.readInt() & 0xFF;
			if(character == 0) continue;
			buf.append((char) character);
		}
		return buf.toString().trim();
	}
	
	public String getServiceName() { return serviceName; }

	public String getDomain() { return domain.getValue(); }

	public int getTxtmout() { return txtmout; }

	public void setTxtmout(int txtmout) {
		this.txtmout = txtmout;
	}

	public boolean isInterop() { return interop; }

	public void setInterop(boolean interop) {
		this.interop = interop;
	}

	public String toString() {
		return "[" + metaHeader + "::" + buftype + "]";
	}

	/**
	 * Fixed 32-byte prefix: magic, opcode, sequence number, conversation id, an unused word, info,
	 * type and length, each a 4-byte int.
	 */
	private class MetaHeader {
		private int magic = Tux.MAGIC;
		private int opcode;
		private int seqno;
		private int convid = -1;
		private int notused1;
		private int info = 0;
		private int type = 1;
		private int length;
		
		/**
		 * legacy is recomputed after the opcode is written and before any string follows; the
		 * length slot is always written as 0.
		 */
		private void serialize(DataOutputStream out) throws IOException {
			out.writeInt(magic);
			out.writeInt(opcode);
			setStringHandling();
			out.writeInt(seqno); out.writeInt(convid);
			out.writeInt(notused1); out.writeInt(opcode == Tux.TPSTART ? 0: info);
			out.writeInt(type); out.writeInt(0);
		}
		
		/**
		 * Fails before reading on when the first int is not Tux.MAGIC. When the type word has
		 * COMPRESS_FLAG, the rest of the message is inflated and a stream over the plain bytes is
		 * returned instead of in.
		 */
		private DataInputStream deserialize(DataInputStream in) throws IOException {
			magic = in.readInt();
			if(magic != Tux.MAGIC)
				throw new IOException("magic number mismatch : " + magic);
			opcode = in.readInt(); setStringHandling(); 
			seqno = in.readInt(); convid = in.readInt(); notused1 = in.readInt(); 
			info = in.readInt();
			type = in.readInt();
			length = in.readInt(); 
			return (type & COMPRESS_FLAG) != 0 ? uncompress(in) : in;
		}

		private DataInputStream uncompress(DataInputStream input) throws IOException {
			// length counts the 32 header bytes already read, so a message of length 132 has 100
			// compressed bytes left.
			byte[] compressed = new byte[length - META_HDR_SIZE];
			input.readFully(compressed);
			
			Inflater inflator = new Inflater();
			inflator.setInput(compressed);
			
			// Sizing guesses only: for length 132 the output starts at 528 bytes and grows as
			// needed, and the chunk buffer is max(1024, 16) = 1024 bytes.
			ByteArrayOutputStream bos = new ByteArrayOutputStream(length << 2 );
			byte[] buf = new byte[Math.max(1024, length >> 3)];
			while(!inflator.finished()) {
				try {
					int uncompressed = inflator.inflate(buf);
					// Zero output while the inflater still wants input means the data ended before
					// the compressed stream finished; without this check the loop would never end.
					if(uncompressed == 0 && inflator.needsInput())
						throw new IOException("incomplete compressed data");
					bos.write(buf, 0, uncompressed);
				} catch (DataFormatException e) {
					throw new IOException(e.getMessage());
				}
			}
			
			return new DataInputStream(new ByteArrayInputStream(bos.toByteArray()));
		}
		
		// only opcodes 1, 2, 4, 5 and 6 use length-prefixed strings; all others use the legacy int-per-char form
		private void setStringHandling() {
			legacy = (opcode == 14) || (opcode == 15)
					|| !((opcode == 1) 
									|| (opcode == 5)
									|| (opcode == 4)
									|| (opcode == 6)
									|| (opcode == 2)
									); 
		}

		/**
		 * Opcodes from TPPREPARE through TPHERURISTC inclusive are not common types; every other
		 * opcode is.
		 */
		public boolean isCommonType() {
			if((opcode >= Tux.TPPREPARE && opcode <= Tux.TPHERURISTC))
				return false;
			return true;
		}

		private void clear() {
		}

		public String toString() { 
			return (opcode + ":" + seqno + ":" + Integer.toHexString(type) + ":" + Integer.toHexString(length));
		}

		public void setInfo(int flag) {
			this.info = flag;
		}
	}
	
	/**
	 * String field whose width depends on legacy: fixedLength ints in legacy mode, a
	 * length-prefixed padded string otherwise. The header uses 32 for domain and parent, 8 for
	 * buffer type and 16 for subtype.
	 */
	private class TuxHeaderElement implements Tux, Serializable {
		private String strdata;
		private int fixedLength;

		public TuxHeaderElement(int fixedLength) {
			this.fixedLength = fixedLength;
		}
		
		public void setValue(String value) {
			this.strdata = value;
		}

		public String getValue() { return strdata;}
		
		public void write(DataOutputStream out) throws IOException {
			// A null value is replaced with "" here, so getValue returns "" rather than null after
			// a write.
			if(strdata == null) strdata = "";
			if(legacy) writeLegacyString(out, strdata, fixedLength);
			else writeString(out, strdata);
		}

		
		public void read(DataInputStream in) throws IOException {
			if(!legacy) strdata = readString(in);
			else strdata = readLegacyString(in, fixedLength);
		}

		public void init() {
			this.strdata = null;
		}
		
		public String toString() { return strdata; }
	}
	
	/**
	 * Opcode-dependent tail of the header; only TPCALL, TPSUCCESS, TPFAIL, TPDISCON, TPSTART and
	 * TPSTART_RPLY carry anything, and any other opcode writes and reads nothing.
	 */
	private class OpcodeSpecificFields implements Tux, Serializable {
		private byte[] data = null;
		/**
		 * Legacy width of the service name, in ints.
		 */
		private int fixedLength = 78;
		
		private int value1;
		private int value2;
		private int value3;
		private int value4;
		private int value5;
		
		/**
		 * Encodes the name into data ahead of time so write can copy it out: an int holding length
		 * plus one, then the name in the current string form. A null name encodes as empty, giving
		 * a prefix of 1.
		 */
		public void setServiceName(String svcname, boolean isLegacy) throws IOException {
			if(metaHeader.opcode != Tux.TPCALL && metaHeader.opcode != Tux.TPCONNECT)
				throw new IllegalStateException("illegal access");
			
			if( svcname == null ) svcname = "";
			
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bos);
			out.writeInt(svcname.length() + 1);
			if(isLegacy) writeLegacyString(out, svcname, fixedLength);
			else writeString(out, svcname);
			
			this.data = bos.toByteArray();
		}
		
		public int getValue1() { return value1; }

		public void setValue1(int diag) {
			this.value1 = diag;
		}
		
		public int getValue2() { return value2; }

		public int getValue3() { return value3; }

		public int getValue4() { return value4; }

		public int getValue5() { return value5; }

		/**
		 * Must match read case by case. For TPCALL, data must already hold the encoded name from
		 * setSvciName. TPSTART_RPLY differs from TPSTART only by a leading zero int.
		 */
		public void write(DataOutputStream out) throws IOException {
			switch(metaHeader.opcode) {
			case Tux.TPCALL:
				out.write(data);
				break;
			case Tux.TPSUCCESS: 
				out.writeInt(value1);
				break;
			case Tux.TPFAIL: 
			case Tux.TPDISCON: 
				out.writeInt(value1);
				out.writeInt(value2);
				break;
			case Tux.TPSTART:
				if(interop) { out.writeInt(0x00000048); out.writeInt(0x00000010); }
				else {out.writeInt(0x00000040); out.writeInt(0x0000000D);}
				out.writeInt(0x00000001); out.writeInt(0x00000000);
				break;
			case Tux.TPSTART_RPLY:
				out.writeInt(0);
				if(interop) { out.writeInt(0x00000048); out.writeInt(0x00000010); }
				else {out.writeInt(0x00000040); out.writeInt(0x0000000D);}
				out.writeInt(0x00000001); out.writeInt(0x00000000);
				break;
			default :
				break;
			}				
		}

		public void read(DataInputStream in) throws IOException {
			switch(metaHeader.opcode) {
			// Skips the length-plus-one prefix, reads the name in compact form, then routes it
			// through setSvciName so data and serviceName are rebuilt for a later write.
			case Tux.TPCALL: { 
				in.readInt();
				String serviceName = readString(in);
				setSvciName(serviceName);
				break;
			}
			case Tux.TPSUCCESS: 
				value1 = in.readInt(); 
				break;
			case Tux.TPFAIL: 
			case Tux.TPDISCON: 
				value1 = in.readInt(); 
				value2 = in.readInt();
				break;
			// TPSTART fills four values and its reply five, matching the extra leading int written
			// for TPSTART_RPLY.
			case Tux.TPSTART:
				value1 = in.readInt(); 
				value2 = in.readInt();
				value3 = in.readInt(); 
				value4 = in.readInt();
				break;
			case Tux.TPSTART_RPLY:
				value1 = in.readInt(); 
				value2 = in.readInt();
				value3 = in.readInt(); 
				value4 = in.readInt();
				value5 = in.readInt();
				break;
			default:
				break;
			}
		}
		
	}

	public boolean isUseTx() { return useTx; }

	public void setInfo(int flag) {
		metaHeader.setInfo(flag);
	}
}
