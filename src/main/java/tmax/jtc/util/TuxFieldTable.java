package tmax.jtc.util;

/**
 * FML field table. The class named by tux.default.table implements it and
 * needs a public no-arg constructor.
 */
public interface TuxFieldTable {

	/**
	 * @return the buffer type of the table: 5 for FML, 6 for FML32
	 */
	int getVersion();

	/**
	 * @return the field id of the name, or a negative value if it is unknown
	 */
	int getFieldId(String name);

	/**
	 * @return the name of the field id, or null if it is unknown
	 */
	String getFieldName(int id);
}
