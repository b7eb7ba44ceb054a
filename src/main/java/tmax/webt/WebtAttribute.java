/*
 * Holds one int word of call flags and lets callers set, clear, test, mask and print its bits. The
 * public constants are the bit values, plus per-operation MASK_ constants that mask() can apply to
 * keep only the bits named for a given call. The flags field is the only state, and every setter
 * changes it in place, so an instance already handed to a call reflects any later change;
 * duplicate() gives an independent copy. The transaction and RSS constants lie outside MASK_ALL,
 * which affects setAttribute and toString.
 */
package tmax.webt;

import tmax.webt.util.WebtProperties;

public class WebtAttribute {
    
    // Attributed bit field
    public final static int TPNOFLAGS = 0x00000000; // No flags
    public final static int TPNOBLOCK = 0x00000001; // Non-blocking call
    public final static int	TPNOREPLY = 0x00000004; // Caller does not want a reply.
    public final static int TPNOTRAN =	0x00000008; // Non-transactional call
    public final static int TPNOTIME =	0x00000020; // No timeout
    public final static int TPGETANY =	0x00000080; // Get any buffer, if possible
    public final static int TPNOCHANGE =     0x00000100; // The returned buffer must be of the same type as the input buffer.
    public final static int TPBLOCK =	0x00000200; // Blocking call
    public final static int TPRQS =	0x00004000; // WebtRequest
    public final static int TPFUNC =	0x00008000; // WebtFunction
    public final static int	TP_CALL_SVG =	0x00800000; // WebtSvgCall
    /**
     * MASK_ALL works out to 0xC3AD; TP_CALL_SVG and the RSS and transaction flags are not part of
     * it.
     */
    public final static int	MASK_ALL = (TPNOBLOCK | TPNOREPLY | TPNOTRAN | TPNOTIME | TPGETANY | TPNOCHANGE | TPBLOCK | TPRQS | TPFUNC);
    public final static int	MASK_TPCALL = (TPNOBLOCK | TPNOTRAN | TPNOTIME | TPNOCHANGE);
    public final static int	MASK_TPACALL = (TPNOBLOCK | TPNOREPLY | TPNOTRAN | TPNOTIME | TPBLOCK);
    public final static int	MASK_TPGETRPLY = (TPNOBLOCK | TPNOTIME | TPGETANY | TPNOCHANGE);
    public final static int	MASK_TPCONNECT = (TPNOBLOCK | TPNOTRAN | TPNOTIME);
    public final static int	MASK_TPRECV = (TPNOBLOCK | TPNOTIME | TPNOCHANGE);
    public final static int	MASK_TPSEND = (TPNOBLOCK | TPNOTIME);
    public final static int	MASK_TPENQ = (TPNOBLOCK | TPNOREPLY | TPNOTRAN | TPNOTIME | TPRQS | TPFUNC);
    public final static int	MASK_TPDEQ = (TPNOBLOCK | TPNOTRAN | TPNOTIME | TPGETANY | TPBLOCK | TPRQS | TPFUNC); 
    /**
     * These masks are zero, so mask(MASK_TPREISSUE) or mask(MASK_TPGETSVG) clears every bit, e.g.
     * 0x5 becomes 0.
     */
    public final static int	MASK_TPREISSUE = TPNOFLAGS;
    public final static int	MASK_TPGETSVG = TPNOFLAGS;
	public final static int	MASK_TPMCALL = TPNOREPLY;	
    public final static int	MASK_TPGETUNSOL = (TPNOBLOCK | TPNOTIME | TPBLOCK);	
    //RSS prop
    public final static int	ALL_NODE        =		0x00000100; // for TPQCTL2 flag
    public final static int	ALL_USERNAME    =		0x00000200; // for TPQCTL2 flag
    public final static int	ALL_CLTNAME     =		0x00000400; // for TPQCTL2 flag

    // Transaction flag
    // WebtTransaction begin시 사용되는 attributed flag
    // 트랜잭션 참여 여부
    public final static int	TM_XID_JOIN     =		0x10000000;
    // 하나의 서버 그룹내에서 발생했던 직렬 트랜잭션 처리가
    // 두 서버 그룹사이에서도 하나의 트랜잭션 처리가 되도록 함
    public final static int	TM_TX_ON        =		0x02000000;
    // PGB에 의해 요청되었음을 나타냄
    public final static int	TXBEGIN_PGB     =		0x04000000;

    /**
     * final fixes only the reference; the setters can still change this instance's flags, and
     * every holder of the constant sees that change.
     */
    public final static WebtAttribute EMPTY_ATTRIBUTE;
    
    /**
     * The only state; it starts at TPNOFLAGS, and both constructors assign it again.
     */
    private int flags = TPNOFLAGS;

    static {
        // 초기화
        new WebtProperties();
        // WebtProperties is constructed just before this line, when the class loads, and that
        // instance is not kept; EMPTY_ATTRIBUTE starts with TPNOFLAGS.
        EMPTY_ATTRIBUTE = new WebtAttribute();
    }

   
    //생성자.
    public WebtAttribute() {
        flags = TPNOFLAGS;
    }

    // 호출시에 해당 속성들을 Attribute값으로 해서 비트 마스킹 처리한다.
    public WebtAttribute(int flag) {
        flags = flag;
    }

    //파라 매터로 설정한 속성으로 속성 처리해주는 method
    public void setAttribute(int attr, boolean value) {
        // Returns unchanged when attr has no bit in MASK_ALL, e.g. TP_CALL_SVG (0x00800000 &
        // 0xC3AD is 0); a mixed attr such as TPNOBLOCK | TP_CALL_SVG passes this check and sets
        // both bits.
        if((attr & MASK_ALL) == TPNOFLAGS) {
            return;
        }
        if (value) flags |= attr; else flags &= ~attr;
    }

    public boolean getAttribute(int attr) {
        // True when any bit of attr is set, not all of them: flags 0x1 with attr 0x5 gives true,
        // and attr 0 always gives false.
        if ((flags&attr) != 0 ) {
            return true;
        }

        return false;
    }

    //속성을 깨끗하게 지워 주는 method
    public void clearAttribute() {
        flags = TPNOFLAGS; 
    }

    // Add or Remove the attribute given by parameter
    public void setTPNOBLOCK(boolean value) {
        // Unlike setAttribute, these setters and add() apply the bit without checking it against
        // MASK_ALL.
        if (value) flags |= TPNOBLOCK; else flags &= ~TPNOBLOCK;
    }

    public void setTPNOREPLY(boolean value) {
        if (value) flags |= TPNOREPLY; else flags &= ~TPNOREPLY;
    }

    public void setTPNOTRAN(boolean value) {
        if (value) flags |= TPNOTRAN; else flags &= ~TPNOTRAN;
    }

    public void setTPNOTIME(boolean value) {
        if (value) flags |= TPNOTIME; else flags &= ~TPNOTIME;
    }

    public void setTPGETANY(boolean value) {
        if (value) flags |= TPGETANY; else flags &= ~TPGETANY;
    }

    public void setTPNOCHANGE(boolean value) {
        if (value) flags |= TPNOCHANGE; else flags &= ~TPNOCHANGE;
    }

    public void setTPBLOCK(boolean value) {
        if (value) flags |= TPBLOCK; else flags &= ~TPBLOCK;
    }

    public void setTPFUNC(boolean value) {
        if (value) flags |= TPFUNC; else flags &= ~TPFUNC;
    }

    public void setTPRQS(boolean value) {
        if (value) flags |= TPRQS; else flags &= ~TPRQS;
    }

    //특정한 flag가 세트 되어 있는가를 조사
    public boolean isSet(int mask) {
        // Same any-bit test as getAttribute.
        if( (flags & mask) != 0 ) { 
            return true;
        }
        return false;
    }

    public WebtAttribute remove(int mask) {
        // remove, mask and add change this object and return it for chaining; new
        // WebtAttribute(0x5).mask(MASK_TPCALL) keeps only 0x1, because TPNOREPLY is not in
        // MASK_TPCALL.
        flags &= ~mask;
        return this;
    }

    public WebtAttribute mask(int mask) {
        flags &= mask;
        return this;
    }

    public WebtAttribute add(int mask) {
        flags |= mask;
        return this;
    }

    // Test the attribute flags
    public boolean isTPNOBLOCK() {
        if ((flags & TPNOBLOCK) != 0) {
            return true;
        }
        return false;
    }

    public boolean isTPNOREPLY() {
        if ((flags & TPNOREPLY) != 0) {
            return true;
        }
        return false;
    }

    public boolean isTPNOTRAN() {
        if ((flags & TPNOTRAN) != 0) {
            return true;
        }
        return false;
    }

    public boolean isTPNOTIME() {
        if ((flags & TPNOTIME) != 0) {
            return true;
        }
        return false;
    }

    public boolean isTPGETANY() {
        if ((flags & TPGETANY) != 0) {
            return true;
        }
        return false;
    }

    public boolean isTPNOCHANGE() {
        if ((flags & TPNOCHANGE) != 0) {
            return true;
        }
        return false;
    }

    public boolean isTPBLOCK() {
        if ((flags & TPBLOCK) != 0) {
            return true;
        }
        return false;
    }

    
    public boolean isTPFUNC() {
        if ((flags & TPFUNC) != 0) {
            return true;
        }
        return false;
    }

    

    public boolean isTPRQS() {
        if ((flags & TPRQS) != 0) {
            return true;
        }
        return false;
    }
    
	public boolean valueOf(int flag) {
		// Compares the whole word exactly, unlike isSet: flags 0x5 gives false for valueOf(0x1).
		if (flags == flag) {
			return true;
		}
		return false;
	}

    public int value() {
        return flags;
    }
    
    public WebtAttribute value(int flags) {
    	// Replaces the whole word with no MASK_ALL check.
    	this.flags = flags;
    	return this;
    }

    public WebtAttribute duplicate() {
        // The copy shares no state, so later changes to either object leave the other alone.
        return new WebtAttribute(flags);
    }

    public String toString() {
        // Returns "TPNOFLAGS" whenever no MASK_ALL bit is set, even if bits such as TM_XID_JOIN
        // are. Otherwise it names each set bit after the prefix, TPBLOCK first, so 0x201 prints
        // "attribute : TPBLOCK TPNOBLOCK".
        String result = "attribute :";

        if( (MASK_ALL&flags) == 0 ) {
            return "TPNOFLAGS";
        }
        if ((flags & TPBLOCK) != 0) {
            result += " TPBLOCK";
        }
        if ((flags & TPNOBLOCK) != 0) {
            result += " TPNOBLOCK";
        }
        if ((flags & TPNOREPLY) != 0) {
            result += " TPNOREPLY";
        }
        if ((flags & TPNOTRAN) != 0) {
            result += " TPNOTRAN";
        }
        if ((flags & TPNOTIME) != 0) {
            result += " TPNOTIME";
        }
        if ((flags & TPGETANY) != 0) {
            result += " TPGETANY";
        }
        if ((flags & TPNOCHANGE) != 0) {
            result += " TPNOCHANGE";
        }
        if ((flags & TPFUNC) != 0) {
            result += " TPFUNC";
        }
        if ((flags & TPRQS) != 0) {
            result += " TPRQS";
        }
        return result;
    }

}
