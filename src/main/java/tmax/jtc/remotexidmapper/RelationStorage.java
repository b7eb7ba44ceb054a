/*
 * Holds the live mappings in a map keyed by TuxedoXid, together with a running total of the sizes
 * of the records in it; FileRelationStorage compares that total with the file length when it
 * decides whether to compact. The constants fix the file header: the magic number at offset 0, the
 * version at 4 and control info at 8, 16 bytes in all.
 */
package tmax.jtc.remotexidmapper;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import tmax.webt.jeus.ExternalXid;
import tmax.webt.jeus.TuxedoXid;

/**
 * recoverable local storage to store tid mapping data for uncompleted external
 * resource based transaction. mapping information consists of localxid and
 * externalxid pair
 */
public abstract class RelationStorage {

	// Layout Header
	static final int MAGIC_NUMBER = 0x76079759;
	static final int STORAGE_VERSION = 0x00050001; // mjr:5, mod:1
	static final int MAGIC_INDEX = 0;
	static final int VERSION_INDEX = 4;
	static final int CONTROL_INFO_INDEX = MAGIC_INDEX + 4 * 2;

	static final int STORAGE_INFO_LEN = 4 + 4;
	static final int CONTROL_INFO_LEN = 4 + 4;

	static final int STORAGE_HEADER = STORAGE_INFO_LEN + CONTROL_INFO_LEN;

	static final String ASYNCHRONOUS_IO_MODE = "rw";

	private final Map table = new HashMap();

	/**
	 * Sum of getSize over the stored records; removeEntry subtracts only when the xid was present.
	 */
	private int size;

	public abstract void initialize() throws IOException;

	public abstract void append(TuxedoXid txid, ExternalXid exid, boolean sync) throws IOException;

	public abstract void remove(TuxedoXid txid) throws IOException;

	protected synchronized void addEntry(TuxedoXid txid, RelationFileRecord record) {
		table.put(txid, record);
		size += record.getSize();
	}

	protected synchronized RelationFileRecord removeEntry(TuxedoXid txid) {
		RelationFileRecord record = (RelationFileRecord) table.remove(txid);
		if (record != null)
			size -= record.getSize();
		return record;
	}

	protected synchronized boolean containsKey(TuxedoXid txid) {
		return table.containsKey(txid);
	}

	protected synchronized int sizeofTable() {
		return size;
	}

	protected synchronized void clearAll() {
		table.clear();
		size = 0;
	}

	/**
	 * Returns the map's own view, so the lock covers only this call and not any later iteration.
	 */
	synchronized public Collection getKeys() {
		return table.keySet();
	}

	synchronized public Collection getValues() {
		return table.values();
	}

	synchronized public Collection getEntries() {
		return table.entrySet();
	}
}
