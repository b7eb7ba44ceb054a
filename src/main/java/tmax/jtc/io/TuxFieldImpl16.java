package tmax.jtc.io;

import tmax.webt.WebtBufferException;
import tmax.webt.util.MessageUtil;

/**
 * FML16 field key 에 대한 tmax.webt.WebtFieldElement container 역할을 한다.
 * TuxFieldImpl16에 WebtFieldElement 객체를 삽입, 삭제, 갱신, 검색할 수 있다.
 *
 * @see tmax.webt.WebtFieldElement
 */
public class TuxFieldImpl16 extends TuxFieldImpl {

    /* field ids for FML16 */
    private static final int     TUX_FB_CHAR      = 0x4000;
    private static final int     TUX_FB_SHORT     = 0x0000;
    private static final int     TUX_FB_LONG      = 0x2000;
    private static final int     TUX_FB_FLOAT     = 0x6000;
    private static final int     TUX_FB_DOUBLE    = 0x8000;
    private static final int     TUX_FB_STRING    = 0xA000;
    private static final int     TUX_FB_CARRAY    = 0xC000;

    /**
     * fbuf, key, charset 값을 설정한다.
     *
     * @param fbuf TuxFieldBuffer 객체를 전달받아 설정한다.
     * @param key FieldKey 객체 값을 전달받아 설정한다.
     * @param charset 문자열 인코딩 방식을 전달 받아 설정한다.
     *
     * @throws tmax.webt.WebtBufferException FieldKey의 field type이 올바르지 않은 경우 예외가 발생한다.
     */
    public TuxFieldImpl16(TuxFieldBuffer fbuf, int key, String charset) throws WebtBufferException {
        super(fbuf, key, charset);
    }

    /**
     * FML16이면 false, FML32이면 true를 리턴한다.
     */
	boolean isFML32() {
		return false;
	}

    /**
     * FieldKey 값에 대한 field type을 결정한다.
     *
     * @param key 필드키
     *
     * @return 해당 필드 키에 따른 field type을 리턴한다.
     */
    protected int resolveTuxFieldType(int key) {
        int type = (key & 0x0000E000);

        switch (type) {
            case TUX_FB_SHORT:
                numericType = true;
                return 2;
            case TUX_FB_LONG:
                numericType = true;
                return 4;
            case TUX_FB_FLOAT:
                numericType = true;
                return 5;
            case TUX_FB_DOUBLE:
                numericType = true;
                return 6;
            case TUX_FB_STRING:
                numericType = false;
                return 7;
            case TUX_FB_CARRAY:
                numericType = false;
                return 8;
            case TUX_FB_CHAR:
                numericType = true;
                return 1;
		default:
		    throw new WebtBufferException(MessageUtil.getText("", 5012, String.valueOf(type)));
	    }
    }
}
