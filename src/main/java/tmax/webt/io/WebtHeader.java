/*
 * Reads and writes the binary message header, and the leading magic int picks the wire layout.
 * serialize and deserialize switch on magic. Compressed and encrypted headers carry len, olen and
 * flag, and event headers carry only len. The default and extended layouts carry sequence, type,
 * size, return code, client and XID fields, a service name, and its len, flags and cd. V4 widens
 * the name to 32 bytes and adds thri and reserved, and every extended magic appends four ints.
 * writeGID and readGID pass a GID through reserved1 to reserved3 and are tied to the V4 magic.
 */
package tmax.webt.io;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;

import jeus.util.trace.GID;

import tmax.webt.Serialization;
import tmax.webt.util.MessageUtil;

public class WebtHeader implements Serialization, Serializable {

    /**
     * Holds the four XID ints and the sub-type bytes, and the outer getters and setters read and
     * write its fields directly. It serializes as four ints followed by TMSTYPELEN bytes, 32 bytes
     * in all, in every layout that carries it, V4 included.
     */
    private class BinaryPacket implements Serialization, Serializable {

        public BinaryPacket() {
        }

        /**
         * Zero-fills the buffer, then copies at most TMSTYPELEN-1 bytes, so the last byte always
         * stays zero; a 20-byte type keeps its first 15 bytes. The bytes come from the platform
         * default charset, and null leaves the old value in place.
         */
        public void setSubType(String type) {
            if (type == null) return;
            byte[] bytes = type.getBytes();
            java.util.Arrays.fill(subType, (byte) 0);
            System.arraycopy(bytes, 0, subType, 0, Math.min(subType.length-1, bytes.length));
        }

        public void serialize(DataOutputStream out) throws IOException {
            out.writeInt(txclii);
            out.writeInt(xidNclhno);
            out.writeInt(xidSeqno);
            out.writeInt(xidBqualno);
            out.write(subType);
        }

        /**
         * Reads the fields in the same order serialize writes them; readFully either fills the
         * whole sub-type buffer or throws EOFException.
         */
        public void deserialize(DataInputStream in) throws IOException {
            txclii = in.readInt();
            xidNclhno = in.readInt();
            xidSeqno = in.readInt();
            xidBqualno = in.readInt();
            in.readFully(subType);
        }

        private int txclii;
        private int xidNclhno;
        private int xidSeqno;
        private int xidBqualno;
        private byte[] subType = new byte[TMSTYPELEN]; // tmstype and padding(1)
    }

    // MAGIC NUMBERS
    public static final int MAGIC_LEN = 4;
    public static final int TMSTYPELEN = 16;
    public static final int TMSTYPELEN_V4 = 32;
    public static final int SERVICE_NAME_LENGTH = 16;
    public static final int SERVICE_NAME_LENGTH_V4 = 32;

    /**
     * Byte size of the default layout: magic and eight ints make 36, the XID ints and sub-type add
     * 32, the service name adds 16, and len, flags and cd add 12, for 96 in all, which matches
     * what serialize writes.
     */
    public static final int DEFAULT_HEADER_SIZE =
            MAGIC_LEN + 4 /* seqno */ + 4 /* type */ + 4 /* asize */ +
            4 /* msgtype */ + 4 /* rcode */ + 4 /* clid */ + 4 /*etc*/ + 4 /*etc2*/ +
            4 * 4 + TMSTYPELEN /*xids*/ + SERVICE_NAME_LENGTH /*svci name*/ +
            4 /* svci len */ + 4 /* svci flags*/ + 4 /* svci cd*/;

    /**
     * Magic plus len, 8 bytes.
     */
    public static final int EVENT_HEADER_SIZE = MAGIC_LEN + 4;

    /**
     * Magic plus len, olen and flag, 16 bytes; the encrypted header below has the same shape.
     */
    public static final int CMPR_HEADER_SIZE = 4 * 4;

    public static final int CRYPT_HEADER_SIZE = 4 * 4;

    /**
     * The default layout plus clid2 and reserved1 to reserved3: 96 + 16 = 112 bytes, used by both
     * EXTENDED_MAGIC_NUMBER and the V3 magic.
     */
    public static final int EXTENDED_HEADER_SIZE =
            DEFAULT_HEADER_SIZE +
            4 /* clntid id */ + 4 /*reserved1 */ + 4 /* reserved2*/ + 4 /* reserved3*/;

    /**
     * The default layout with a 32-byte service name (+16), thri and reserved (+8) and the four
     * trailing ints (+16), giving 136 bytes; the XID sub-type stays TMSTYPELEN bytes, not
     * TMSTYPELEN_V4.
     */
    public static final int EXTENDED_HEADER_SIZE_V4 =
            MAGIC_LEN + 4 /* seqno */ + 4 /* type */ + 4 /* asize */ +
            4 /* msgtype */ + 4 /* rcode */ + 4 /* clid */ + 4 /*etc*/ + 4 /*etc2*/ +
            4 * 4 + TMSTYPELEN /*xids*/ + SERVICE_NAME_LENGTH_V4 /*svci name*/ +
            4 /* svci len */ + 4 /* svci flags*/ + 4 /* svci cd*/ +
            4 /* thri */ + 4 /* reserved */ +
            4 /* clntid id */ + 4 /*reserved1 */ + 4 /* reserved2*/ + 4 /* reserved3*/;

    public static final int DEFAULT_MAGIC_NUMBER = 9999;
    public static final int EVENT_MAGIC_NUMBER = 6666;
    public static final int CMPR_MAGIC_NUMBER = 99999999;
    public static final int CRYPT_MAGIC_NUMBER = 77777777;
    public static final int EXTENDED_MAGIC_NUMBER = 'T'<<24 | 'M'<<16 | 'A'<<8 | 'X'; //"TMAX"
    public static final int EXTENDED_MAGIC_NUMBER_V3 = 4444;
    public static final int EXTENDED_MAGIC_NUMBER_V4 = -1875566462;

    /**
     * Indexed by the value getHeaderTypeIndex returns: 0 default, 1 extendedV2, 2 extendedV3, 3
     * extendedV4.
     */
    public static final int[] MAGIC_NUMBERS = { DEFAULT_MAGIC_NUMBER, EXTENDED_MAGIC_NUMBER, EXTENDED_MAGIC_NUMBER_V3, EXTENDED_MAGIC_NUMBER_V4 };

    /* fields */
    private int magic;
    private int seqno;
    private int type;
    private int asize;
    private int msgtype;
    private int rcode;
    private int clid;
    private int etc;
    private int etc2;
    private BinaryPacket xids = new BinaryPacket();//txclii, xidNclhno, xidSeqno, xidBqualno, subType
    /**
     * Sized for the V4 name so one buffer serves every layout; non-V4 headers write and read only
     * its first SERVICE_NAME_LENGTH bytes.
     */
    private byte[] svciName = new byte[SERVICE_NAME_LENGTH_V4];
    private int len;
    private int flags;
    private int cd;
    //extended field
    private int thri;
    private int reserved;
    /**
     * Written and read only in the extended layouts; within this class only deserialize assigns
     * it.
     */
    private int clid2;
    private int reserved1;
    private int reserved2;
    private int reserved3;
    //for compressed
    private int olen;
    //for compressed
    private int flag;


    public WebtHeader() {
        magic = DEFAULT_MAGIC_NUMBER;
    }

    /**
     * Sets the magic, and so the layout serialize will use; every other field starts at zero.
     */
    public WebtHeader(int magic) {
        this.magic = magic;
    }

    /**
     * Builds the header by reading it from the stream; an unknown magic or the end of the stream
     * ends in an IOException.
     */
    public WebtHeader(DataInputStream in) throws IOException {
        deserialize(in);
    }


    public int getMagic() {
        return magic;
    }

    // default setter
    public void setMagic(int magic) {
        this.magic = magic;
    }

    public void setSequenceNumber(int seqno) {
        this.seqno = seqno;
    }

    public void setBufferType(int type) {
        this.type = type;
    }

    public void setAlignedSize(int asize) {
        this.asize = asize;
    }

    public void setMessageType(int msgtype) {
        this.msgtype = msgtype;
    }

    public void setReturnCode(int rcode) {
        this.rcode = rcode;
    }

    public void setClientIndex(int clid) {
        this.clid = clid;
    }

    public void setEtc(int etc) {
        this.etc = etc;
    }

    public void setEtc2(int etc2) {
        this.etc2 = etc2;
    }

    // XID Header Setter
    public void setTxClii(int txclii) {
        this.xids.txclii = txclii;
    }

    public void setXidNclhno(int xidNclhno) {
        this.xids.xidNclhno = xidNclhno;
    }

    public void setXidSeqno(int xidSeqno) {
        this.xids.xidSeqno = xidSeqno;
    }

    public void setXidBqualno(int xidBqualno) {
        this.xids.xidBqualno = xidBqualno;
    }

    public void setSubType(String type) {
        this.xids.setSubType(type);
    }

    /**
     * Zero-fills the 32-byte buffer and copies at most 31 bytes of the name, encoded in the
     * platform default charset; null leaves the name unchanged. Non-V4 headers write only the
     * first 16 bytes, so a 20-byte name goes out cut to 16 with no zero byte after it.
     */
    public void setSvciName(String name) {
        if (name == null) return;
        byte[] bytes = name.getBytes();
        java.util.Arrays.fill(this.svciName, (byte) 0);
        System.arraycopy(bytes, 0, this.svciName, 0, Math.min(svciName.length-1, bytes.length));
    }

    /**
     * Replaces the buffer itself. serialize and deserialize index it up to 16 bytes, or 32 for V4,
     * so it must be at least that long.
     */
    public void setSvciName(byte[] svciName) {
        this.svciName = svciName;
    }

    public void setSvciLen(int len) {
        this.len = len;
    }

    public void setSvciFlags(int flags) {
        this.flags = flags;
    }

    public void setSvciCd(int cd) {
        this.cd = cd;
    }

    //for compressed
    public void setOriginLen(int olen) {
        this.olen = olen;
    }

    //for compressed
    public void setCmprFlag(int flag) {
        this.flag = flag;
    }

    public void setThri(int thri) {
        this.thri = thri;
    }

    public void setReserved(int reserved) {
        this.reserved = reserved;
    }

    public void setReserved1(int reserved1) {
        this.reserved1 = reserved1;
    }

    public void setReserved2(int reserved2) {
        this.reserved2 = reserved2;
    }

    public void setReserved3(int reserved3) {
        this.reserved3 = reserved3;
    }

    // default getter
    public int getSequenceNumber() {
        return seqno;
    }

    public int getBufferType() {
        return type;
    }

    public int getAlignedSize() {
        return asize;
    }

    public int getMessageType() {
        return msgtype;
    }

    public int getReturnCode() {
        return rcode;
    }

    public int getClientIndex() {
        return clid;
    }

    public int getEtc() {
        return etc;
    }

    public int getEtc2() {
        return etc2;
    }

    // XID Header getter
    public int getTxClii() {
        return xids.txclii;
    }

    public int getXidNclhno() {
        return xids.xidNclhno;
    }

    public int getXidSeqno() {
        return xids.xidSeqno;
    }

    public int getXidBqualno() {
        return xids.xidBqualno;
    }

    /**
     * Returns the live sub-type array, so a caller's changes alter the header.
     */
    public byte[] getSubType() {
        return xids.subType;
    }

    public byte[] getSvciName() {
        return svciName;
    }

    /**
     * Trims trailing zero bytes and decodes the rest with the platform default charset. The bytes
     * ABC followed by 29 zeros give "ABC", an all-zero buffer gives "---", and a null buffer gives
     * an empty string.
     */
    public String getSvciNameString() {
        if (svciName == null) return "";
        int i = svciName.length-1;
        for (; i >= 0; i--) {
            if (svciName[i] != 0) break;
        }
        return i < 0 ? "---" : new String(svciName, 0, i+1);
    }

    public int getSvciLen() {
        return len;
    }

    public int getSvciFlags() {
        return flags;
    }

    public int getSvciCd() {
        return cd;
    }

    public int getClientIndex2() {
        return clid2;
    }

    public int getReserved1() {
        return reserved1;
    }

    public int getReserved2() {
        return reserved2;
    }

    public int getReserved3() {
        return reserved3;
    }

    public int getOriginLen() {
        return olen;
    }

    public int getCmprFlag() {
        return flag;
    }

    public int getThri() {
        return thri;
    }

    public int getReserved() {
        return reserved;
    }

    @Override
    public void serialize(DataOutputStream out) throws IOException {
        // Writes magic first so a reader can choose the layout before reading anything else.
        out.writeInt(magic);
        switch (magic) {
            case CMPR_MAGIC_NUMBER:
                out.writeInt(len);
                out.writeInt(olen);
                out.writeInt(flag);
                break;
            case CRYPT_MAGIC_NUMBER:
                out.writeInt(len);
                out.writeInt(olen);
                out.writeInt(flag);
                break;
            case EVENT_MAGIC_NUMBER:
                out.writeInt(len);
                break;
            // Any magic not matched above, unknown values included, is written in the default
            // layout, whereas deserialize rejects an unknown magic.
            default:
                // Raises asize to at least len and keeps the raised value in the header: asize 0
                // with len 120 writes 120.
                asize = Math.max(asize, len);
                out.writeInt(seqno);
                out.writeInt(type);
                out.writeInt(asize);
                out.writeInt(msgtype);
                out.writeInt(rcode);
                out.writeInt(clid);
                out.writeInt(etc);
                out.writeInt(etc2);
                xids.serialize(out);
                // Writes 32 name bytes for V4 and 16 otherwise.
                out.write(svciName, 0, magic==EXTENDED_MAGIC_NUMBER_V4 ? SERVICE_NAME_LENGTH_V4 : SERVICE_NAME_LENGTH);
                out.writeInt(len);
                out.writeInt(flags);
                out.writeInt(cd);
                // Only V4 adds thri and reserved, and they come before the shared extended tail.
                if (magic == EXTENDED_MAGIC_NUMBER_V4) {
                    out.writeInt(thri);
                    out.writeInt(reserved);
                }
                // EXTENDED and V3 write the same tail, which is why both report
                // EXTENDED_HEADER_SIZE.
                if (magic == EXTENDED_MAGIC_NUMBER || magic == EXTENDED_MAGIC_NUMBER_V3 || magic == EXTENDED_MAGIC_NUMBER_V4) {
                    out.writeInt(clid2);
                    out.writeInt(reserved1);
                    out.writeInt(reserved2);
                    out.writeInt(reserved3);
                }
                break;
        }
    }

    /**
     * Fields outside the layout being read are not reset. A header reused for a default message
     * after a V4 one keeps the old thri, clid2 and reserved values.
     */
    public void deserialize(DataInputStream in) throws IOException {
        magic = in.readInt();
        switch (magic) {
            case CMPR_MAGIC_NUMBER:
                len = in.readInt();
                olen = in.readInt();
                flag = in.readInt();
                break;
            case CRYPT_MAGIC_NUMBER:
                len = in.readInt();
                // For encrypted headers the second int lands in both olen and type.
                type = olen = in.readInt();
                flag = in.readInt();
                break;
            case EVENT_MAGIC_NUMBER:
                // An event header is turned into a default one: magic becomes DEFAULT, type and
                // msgtype take fixed values, and asize equals len. Serializing it again therefore
                // writes the 96-byte layout rather than 8 bytes, and getHeaderLength reports 96.
                magic = DEFAULT_MAGIC_NUMBER; // Magic changed
                type = Webt.CARRAY_TYPE;
                msgtype = Webt.TM_TPSENDTOCLI;
                asize = len = in.readInt();
                break;
            case DEFAULT_MAGIC_NUMBER:
            case EXTENDED_MAGIC_NUMBER:
            case EXTENDED_MAGIC_NUMBER_V3:
            case EXTENDED_MAGIC_NUMBER_V4:
                seqno = in.readInt();
                type = in.readInt();
                asize = in.readInt();
                msgtype = in.readInt();
                rcode = in.readInt();
                clid = in.readInt();
                etc = in.readInt();
                etc2 = in.readInt();
                xids.deserialize(in);
                in.readFully(svciName, 0, magic==EXTENDED_MAGIC_NUMBER_V4 ? SERVICE_NAME_LENGTH_V4 : SERVICE_NAME_LENGTH);
                len = in.readInt();
                flags = in.readInt();
                cd = in.readInt();
                if (magic == EXTENDED_MAGIC_NUMBER_V4) {
                    thri = in.readInt();
                    reserved = in.readInt();
                }
                if (magic == EXTENDED_MAGIC_NUMBER || magic == EXTENDED_MAGIC_NUMBER_V3 || magic == EXTENDED_MAGIC_NUMBER_V4) {
                    clid2 = in.readInt();
                    reserved1 = in.readInt();
                    reserved2 = in.readInt();
                    reserved3 = in.readInt();
                }
                break;
            default:
                // An unknown magic stops the read, and the message carries the magic value.
                throw new IOException(MessageUtil.getText("", 9999, String.valueOf(magic)));
        }
    }

    /**
     * Stores the GID in reserved1 (gid[0]), reserved2 (gid[1]) and reserved3 (sequence number)
     * and switches the header to the V4 magic.
     * @param gid
     */
    public void writeGID(GID gid) {
        if (gid == null) {
            return;
        }
        // The GID array must hold at least two ints.
        int[] aGid = gid.getGid();
        int seqNum = gid.getSeqNumber();
        // Forces the V4 magic so serialize writes the tail that carries the GID; the header grows
        // to EXTENDED_HEADER_SIZE_V4.
        this.magic = EXTENDED_MAGIC_NUMBER_V4;
        this.reserved1 = aGid[0];
        this.reserved2 = aGid[1];
        this.reserved3 = seqNum;
    }

    /**
     * Acts only on V4 headers, and only when the system property tmaxapmgid is "true", as
     * Boolean.getBoolean requires. It then rebuilds the GID from reserved1 to reserved3 and makes
     * it the current GID.
     */
    public void readGID() {
        if (magic != EXTENDED_MAGIC_NUMBER_V4) return;
        if (!Boolean.getBoolean("tmaxapmgid")) {
            return;
        }
        int reserved1 = getReserved1();
        int reserved2 = getReserved2();
        int seqNum = getReserved3();
        GID gid = new GID(new int[]{reserved1, reserved2}, seqNum);
        GID.setCurrentGID(gid);

    }

    /**
     * With flags 16 this yields, for example,
     * [SVC(0x10):seq(7):type(2):cd(3):errcode(16):rcode(0):asize(96)]. The flags value appears
     * twice, in hex after the name and as errcode, and type shows msgtype.
     */
    public String toString() {
        StringBuffer buffer = new StringBuffer(32);
        buffer.append('[').append(getSvciNameString()).append("(0x").append(Integer.toHexString(flags)).append(")");
        buffer.append(":seq(").append(seqno).append(")");
        buffer.append(":type(").append(msgtype).append(")");
        buffer.append(":cd(").append(cd).append(")");
        buffer.append(":errcode(").append(flags).append(")");
        buffer.append(":rcode(").append(rcode).append(")");
        buffer.append(":asize(").append(asize).append(")]");
        return buffer.toString();
    }

    /**
     * Maps a header type name, ignoring case, to an index into MAGIC_NUMBERS; null or any
     * unrecognised name gives 0, the default layout.
     */
    public static int getHeaderTypeIndex(String headerType){

        if(headerType == null) return 0;

        if (headerType.equalsIgnoreCase("default"))
            return 0;
        else if (headerType.equalsIgnoreCase("extendedV2"))
            return 1;
        else if (headerType.equalsIgnoreCase("extendedV3"))
            return 2;
        else if (headerType.equalsIgnoreCase("extendedV4"))
            return 3;
        else
            return 0;

    }

    /**
     * Returns the byte count serialize writes for the current magic; an unknown magic falls back
     * to 96, matching serialize's default branch.
     */
    public int getHeaderLength(){

        if(magic == DEFAULT_MAGIC_NUMBER)
            return DEFAULT_HEADER_SIZE;
        else if(magic == EVENT_MAGIC_NUMBER)
            return EVENT_HEADER_SIZE;
        else if(magic == CMPR_MAGIC_NUMBER)
            return CMPR_HEADER_SIZE;
        else if(magic == CRYPT_MAGIC_NUMBER)
            return CRYPT_HEADER_SIZE;
        else if(magic ==  EXTENDED_MAGIC_NUMBER)
            return EXTENDED_HEADER_SIZE;
        else if(magic == EXTENDED_MAGIC_NUMBER_V3)
            return EXTENDED_HEADER_SIZE;
        else if(magic == EXTENDED_MAGIC_NUMBER_V4)
            return EXTENDED_HEADER_SIZE_V4;
        else return DEFAULT_HEADER_SIZE;

    }

    /**
     * False only for the event, compressed and encrypted magics, which have their own short
     * layouts. True for the default and extended magics and for any unknown value.
     */
    public boolean isChangeMagic(){

        if(magic == DEFAULT_MAGIC_NUMBER) return true;
        else if(magic == EVENT_MAGIC_NUMBER) return false;
        else if(magic == CMPR_MAGIC_NUMBER) return false;
        else if(magic == CRYPT_MAGIC_NUMBER) return false;
        else if(magic ==  EXTENDED_MAGIC_NUMBER) return true;
        else if(magic == EXTENDED_MAGIC_NUMBER_V3) return true;
        else if(magic == EXTENDED_MAGIC_NUMBER_V4) return true;
        else return true;

    }

}
