/*
 * Builds the session-start request sent to the server. The constructor fills a header marked as a
 * start message with the service name "_tpstart" and a fixed 76-byte body. serialize writes that
 * header, then four zero-terminated 18-byte identity fields, then the flag. Bytes passed to
 * setBytes are only held for getBytes and are not used by serialize, and deserialize reads
 * nothing.
 */
package tmax.webt.io;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import tmax.webt.WebtBufferException;

/**
 * <p>
 * Webtob 서버와 클라이언트 간의 초기 데이터를 교환하기 위해 사용한다.
 * </p>
 */
public class WebtStartBuffer extends WebtBufferImpl {
	/**
	 * Each of the four identity fields takes exactly this many bytes on the wire, so at most 17
	 * bytes of text fit before the terminating zero.
	 */
	private static final short MAXTIDENT = 18;
	private static final short MAX_PASSWD_LENGTH = 18;
	/**
	 * Body length is four 18-byte fields plus a 4-byte int flag: 4 × 18 + 4 = 76.
	 */
	private static final short TPSTART_DATA_LEN = 76;

	private String userName;
	private String userPassword;
	private String domainName;
	private String domainPassword;
	private int flag;
	private byte[] data;

	/**
	 * 클라이언트와 서버간의 초기 세션 정보를 교환하기 위한 버퍼를 생성한다.
	 *
	 * @param username
	 * @param userpwd
	 * @param domainname
	 * @param domainpwd
	 * @param flag
	 */
	public WebtStartBuffer(String username, String userpwd, String domainname, String domainpwd, int flag) {
		super(Webt.START_TYPE, TPSTART_DATA_LEN);
		header.setMessageType(Webt.TM_TPSTART);
		header.setSvciLen(TPSTART_DATA_LEN);
		header.setSvciName("_tpstart");

		this.userName = username;
		this.userPassword = userpwd;
		this.domainName = domainname;
		this.domainPassword = domainpwd;
		this.flag = flag;
	}

	public WebtStartBuffer(WebtHeader header) {
		super(header);
	}

	public void setBytes(byte[] val) throws WebtBufferException {
		this.data = val;
	}

	public byte[] getBytes() throws WebtBufferException {
		return this.data;
	}

	/**
	 * 여기는 reply 와 관련된 부분이므로 구현하지 않는다.
	 */
	public void deserialize(DataInputStream in) throws IOException {
	}

	/**
	 * 저장된 데이터를 서버와 교환 가능한 형태로 변환한다. 클라이언트와 서버간의 초기 세션 정보를 교환하기 위한
	 * 데이터를 outputstream 에 적어준다.
	 */
	public void serialize(DataOutputStream out) throws IOException {
		header.setSvciCd(1);
		header.serialize(out);
		// One scratch block is reused for all four fields. Each field is encoded as ISO-8859-1, or
		// the platform default if that fails, cut to 17 bytes and followed by a zero. For example,
		// a 20-byte name keeps bytes 0–16 and gets a zero at index 17.
		byte[] buf = new byte[MAXTIDENT];
		if (userName != null) {
			byte value[] = null;
			try {
				value = userName.getBytes("8859_1");
			} catch (UnsupportedEncodingException uee) {
				value = userName.getBytes();
			}
			int length = value.length;
			if (length >= MAXTIDENT) length = MAXTIDENT - 1;
			System.arraycopy(value, 0, buf, 0, length);
			buf[length] = 0;
		} else buf[0] = 0;
		out.write(buf);

		// Field order on the wire is user name, domain name, domain password, user password, which
		// differs from the constructor's parameter order.
		if (domainName != null) {
			byte value[] = null;
			try {
				value = domainName.getBytes("8859_1");
			} catch (UnsupportedEncodingException uee) {
				value = domainName.getBytes();
			}
			int length = value.length;
			if (length >= MAXTIDENT) length = MAXTIDENT - 1;
			System.arraycopy(value, 0, buf, 0, length);
			buf[length] = 0;
		} else buf[0] = 0;
		out.write(buf);

		if (domainPassword != null) {
			byte value[] = null;
			try {
				value = domainPassword.getBytes("8859_1");
			} catch (UnsupportedEncodingException uee) {
				value = domainPassword.getBytes();
			}
			int length = value.length;
			if (length >= MAXTIDENT) length = MAXTIDENT - 1;
			System.arraycopy(value, 0, buf, 0, length);
			buf[length] = 0;
		} else buf[0] = 0;
		out.write(buf);

		if (userPassword != null) {
			byte value[] = null;
			try {
				value = userPassword.getBytes("8859_1");
			} catch (UnsupportedEncodingException uee) {
				value = userPassword.getBytes();
			}
			int length = value.length;
			if (length >= MAXTIDENT) length = MAXTIDENT - 1;
			System.arraycopy(value, 0, buf, 0, length);
			buf[length] = 0;
		} else buf[0] = 0;
		out.write(buf);

		// DataOutputStream writes the flag big-endian as the last 4 bytes of the body.
		out.writeInt(flag);
	}
}
