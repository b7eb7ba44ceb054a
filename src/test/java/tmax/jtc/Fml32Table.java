package tmax.jtc;

import tmax.jtc.util.TuxFieldTable;

/** the FML32 table named by tux.default.table: AMOUNT is a long, NAME a string with a field number past 2^24 */
public class Fml32Table implements TuxFieldTable {

	/**
	 * 1 << 25 = 0x2000000, so AMOUNT = 0x200000A. NAME's number 0x1000001 is one past 2^24 =
	 * 0x1000000.
	 */
	static final int AMOUNT = (1 << 25) | 10, NAME = (5 << 25) | 0x1000001;

	public int getVersion() {
		return 6;
	}

	public int getFieldId(String name) {
		return "AMOUNT".equals(name) ? AMOUNT : "NAME".equals(name) ? NAME : -1;
	}

	public String getFieldName(int id) {
		return id == AMOUNT ? "AMOUNT" : id == NAME ? "NAME" : null;
	}
}
