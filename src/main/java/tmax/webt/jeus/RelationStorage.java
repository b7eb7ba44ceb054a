/*
 * Abstract base for relation stores. It keeps an in-memory map from TmaxXid to RelationFileRecord
 * and a running total of record sizes. Subclasses implement initialize, append and remove on top
 * of the synchronized add, remove and clear helpers.
 */
package tmax.webt.jeus;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public abstract class RelationStorage
{
    static final int MAGIC_NUMBER  = 1980208985;
    static final int STORAGE_VERSION = 327681;

	static final int MAGIC_INDEX = 0;
	/**
	 * Layout offsets: magic at byte 0, version at 4, control info at 8, so STORAGE_HEADER is 8 + 8
	 * = 16 bytes.
	 */
	static final int VERSION_INDEX = MAGIC_INDEX + 4;
	static final int CONTROL_INFO_INDEX = VERSION_INDEX + 4;
	static final int STORAGE_INFO_LEN = 8;
	static final int CONTROL_INFO_LEN = 8;
	static final int STORAGE_HEADER = CONTROL_INFO_INDEX + CONTROL_INFO_LEN;

	/**
	 * "rw" is the only mode for which FileStorage keeps per-record sync.
	 */
	static final String ASYNCHRONOUS_IO_MODE = "rw";
    private final Map table = new HashMap();
	private int size;

    public abstract void initialize() throws IOException;
	public abstract void append(TmaxXid tmaxXid, ExternalXid extXid, boolean sync) throws IOException;
	public abstract void remove(TmaxXid tmaxXid) throws IOException;

	protected synchronized void addEntry(TmaxXid tmaxXid, RelationFileRecord record)
    {
		table.put(tmaxXid, record);
		// Putting a key already present replaces its record but adds the new size without
		// subtracting the old one.
		size += record.getSize();
	}

	protected synchronized RelationFileRecord removeEntry(TmaxXid tmaxXid)
    {
        RelationFileRecord record = (RelationFileRecord) this.table.remove(tmaxXid);
        // An unknown key returns null and leaves size unchanged.
        if (record != null) this.size -= record.getSize();
		return record;
	}

	protected synchronized boolean containsKey(TmaxXid tmaxXid) { return this.table.containsKey(tmaxXid); }

	protected synchronized int sizeofTable() { return this.size; }

    protected synchronized void clearAll() { this.table.clear(); this.size = 0; }

	/**
	 * These return views backed by the map, so later changes show through them; the lock covers
	 * only getting the view.
	 */
	public synchronized Collection getKeys() { return this.table.keySet(); }

	public synchronized Collection getValues() { return this.table.values(); }

	public synchronized Collection getEntries() { return this.table.entrySet(); }
}
