/*
 * Loads a binary field-definition table, from a file path or a classpath resource, into two maps
 * (name to key and key to name) and answers lookups against them. loadFDLKeys reads a 4-byte magic
 * that sets the byte order readInt uses, then an entry count, then one 4-byte word it discards,
 * and then fixed 52-byte entries. Each entry is a NUL-terminated name of up to 48 bytes followed
 * by a 4-byte id. getKey and getType return -1 until a load has finished, while getKeyName reads
 * the map directly.
 */
package tmax.webt;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import tmax.common.FieldAccess;
import tmax.webt.util.MessageUtil;

/**
 * JRI단의 모든 Field에 대한 관리를 담당한다.
 *
 *
 */
public class WebtFDLKeyTable
{
    private Map fieldKeyTable;
    private Map fieldNameTable;
    private boolean loaded;

    private static final int MAX_FLDNAME_SIZE  = 48;
    /**
     * Static, so a load by any instance sets the byte order for every instance's later readInt
     * calls.
     */
    private static boolean littleEndian = true;

    /**
     * The two magic arrays are byte-reversed forms of one value, and whichever one matches selects
     * the byte order.
     */
    private static final byte[]  LFDL_MAGIC = new byte[]{(byte)0xb8, 0x22,0x00,0x00 };
    private static final byte[]  BFDL_MAGIC = new byte[]{0x00, 0x00, 0x22, (byte)0xb8 };


    /**
     * 해쉬 테이블을 생성한다.
     *
     */
    public WebtFDLKeyTable()
    {
        fieldKeyTable = new HashMap();
        fieldNameTable = new HashMap();
        loaded = false;
    }


    /**
     * 해쉬 테이블의 크기
     *
     */
    public int size()
    {
        return fieldKeyTable.size();
    }

    public void loadFDLKeys(String filepath)
            throws IOException
    {
        InputStream is = getTableStream(filepath);

        int ret;
        byte [] headerBuffer = new byte[4];

        ret = readFully(is, headerBuffer);
        if (ret != 4)
        {
            throw new IOException(MessageUtil.getText("",
                    5100, filepath));
        }

        if (! checkEndian(headerBuffer))
        {
            throw new IOException(MessageUtil.getText("",
                    5101,
                    "0x00"+Integer.toHexString(ret),
                    filepath));
        }


        // KEY COUNT
        ret = readFully(is, headerBuffer);
        if (ret != 4)
        {
            throw new IOException(MessageUtil.getText("",
                    5100, filepath));
        }
        // The count fixes the table size at count times 52 bytes; for example, 3 entries need 156
        // bytes.
        int hashcount = readInt(headerBuffer, 0);


        // DUMMY 4 BYTES
        ret = readFully(is, headerBuffer);
        if (ret != 4)
        {
           throw new IOException(MessageUtil.getText("",
                   5100, filepath));
        }
        // The value is discarded; the read only moves the stream past this word.
        readInt(headerBuffer, 0);

        // read field Entry ( 52 )

        int size = hashcount * 52;
        byte [] table = new byte[size];

        ret = readFully(is, table);
        if (ret < size)
        {
            throw new IOException(MessageUtil.getText("",
                    5102,
                    String.valueOf(size), String.valueOf(ret)));
        }

        int pos = 0;
        byte fnamebuf[] = new byte[MAX_FLDNAME_SIZE];
        int nullpos;
        String fnameStr;
        Integer fldid;

        while (pos < size)
        {
            // parse field name
            nullpos = 0;
            System.arraycopy(table, pos, fnamebuf, 0, MAX_FLDNAME_SIZE);
            pos += MAX_FLDNAME_SIZE;
            // If no NUL is found, nullpos ends at 48 and all 48 bytes form the name.
            for(nullpos = 0; nullpos < MAX_FLDNAME_SIZE ; nullpos++)
            {
                if (fnamebuf[nullpos] == 0) break;
            }

            // An entry whose name starts with NUL is skipped, but pos still advances past its id
            // so the 52-byte stride holds.
            if (nullpos == 0)
            {
                // empty entry: skip its field id
                pos += 4;
                continue;
            }

            // This String constructor decodes the name with the platform default charset.
            fnameStr = new String(fnamebuf, 0, nullpos);

            // parse field id
            fldid = new Integer(readInt(table, pos));

            // A repeated name or id overwrites the earlier entry in that map, so the two maps can
            // disagree after duplicates.
            fieldKeyTable.put(fnameStr, fldid);
            fieldNameTable.put(fldid, fnameStr);

            pos += 4;
        }

        // Set only after the whole table parses; a second load adds to the existing maps rather
        // than replacing them.
        loaded = true;
    }

    private InputStream getTableStream(String filepath)
        throws IOException
    {
        InputStream is;

        // A path counts as absolute if it starts with the separator or has a colon after its first
        // character, as in a drive-letter path; any other path is looked up from the classpath
        // root.
        if (filepath.startsWith(File.separator) ||
            (filepath.indexOf(":") > 0))
        {
            File fdlfile = new File(filepath);
            is = new FileInputStream(fdlfile);
        }
        else
        {
            is = this.getClass().getResourceAsStream("/" + filepath);
        }

        // Only the resource lookup can yield null, since FileInputStream throws when the file is
        // missing.
        if (is == null)
        {
            throw new IOException(MessageUtil.getText("",
                    5104, filepath));
        }

        return is;
    }

    private int readFully(InputStream is, byte b[])
        throws IOException
    {
        int len = b.length;
        int n = 0;

        while (n < len) {
            // read may fill only part of the array, so the loop repeats until all of it is filled
            // or the stream ends with EOFException.
            int count = is.read(b, n, len - n);
            if (count < 0)
            {
                throw new EOFException();
            }
            n += count;
        }
        return n;
    }

    private boolean checkEndian(byte[] buffer)
    {
        boolean ret = true;

        // check magic number ( little endian ) b8 22 00 00
        for (int i = 0; i < 4; i++)
        {
            if (buffer[i] != LFDL_MAGIC[i])
            {
                ret = false;
                break;
            }
        }

        if (ret)
        {
            // little endian
            littleEndian = true;
            return ret;
        }

        ret = true;
        // check magic number ( big endian ) 00 00 22 b8
        for (int i = 0; i < 4; i++)
        {
            if (buffer[i] != BFDL_MAGIC[i])
            {
                ret = false;
                break;
            }
        }

        if (ret)
        {
            // big endian
            littleEndian = false;
        }

        return ret;
    }

    private int readInt(byte[] buffer, int pos)
    {
        if (littleEndian)
        {
            // little endian
            return (buffer[pos] & 0xff) +
                ((buffer[pos + 1] & 0xff) << 8) +
                ((buffer[pos + 2] & 0xff) << 16) +
                ((buffer[pos + 3] & 0xff) << 24);
        }
        else
        {
            // big endian
            return
                ((buffer[pos] & 0xff) << 24) +
                ((buffer[pos + 1] & 0xff) << 16) +
                ((buffer[pos + 2] & 0xff) << 8) +
                (buffer[pos + 3] & 0xff);
        }
    }


    /**
     * 필드 키값을 받아 이에 대응되는 필드 명을 반환한다.
     * @param fldkey 필드 키값
     * @return 필드에 대응되는 이름 또는 null
     *
     */
    public String getKeyName(int fldkey)
    {
        return (String)fieldNameTable.get(new Integer(fldkey));
    }


    /**
     * 필드 문자열을 받아 이에 대응되는 필드 키값을 반환한다.
     * @param keyString 필드 문자열
     * @return 필드에 대응되는 키값 또는 -1
     *
     */
    public int getKey(String keyString)
    {
        // getKeyName has no such check; before a load its map is empty, so it returns null.
        if(!loaded)
            return -1;

        Integer key = (Integer)fieldKeyTable.get(keyString);
        if (key == null)
            return -1;

        return key.intValue();
    }


    /**
     * 문자열로 표현된 필드에 대한 타입을 반환한다.
     * @param keyString 필드 문자열
     * @return 필드 타입 또는 -1
     *
     */
    public int getType(String keyString)
    {
        int key = getKey(keyString);
        if (key < 0)
            return -1;

        // The type sits in the bits above the field number, so this shift reverses makeFDLKey.
        return (key >> FieldAccess.FBUF_STATUS_FLDNO_SIZE);
    }


    /**
     * 필드 키값을 생성한다.
     *
     * @param type 필드 타입 (ushort)
     * @param no 필드 순번 (ushort)
     *
     * @return 생성된 필드 키값
     */
    public static int makeFDLKey(int type, int no)
    {
        // The number is added, not masked, so it must fit below FBUF_STATUS_FLDNO_SIZE bits or it
        // carries into the type bits.
        return (type << FieldAccess.FBUF_STATUS_FLDNO_SIZE) + no;
    }


}
