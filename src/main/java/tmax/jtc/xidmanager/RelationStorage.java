/*
 * Holds the in-memory table of xid relations and the layout constants of the storage file, leaving
 * the file work to subclasses. A running total of entry sizes is kept beside the map so
 * FileRelationStorage can choose between packing and growing.
 */
package tmax.jtc.xidmanager;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import tmax.webt.jeus.ExternalXid;
import tmax.webt.jeus.TuxedoXid;

public abstract class RelationStorage {
	static final int MAGIC_NUMBER = 1980208985;
	static final int STORAGE_VERSION = 327681;

	static final int MAGIC_INDEX = 0;
	static final int VERSION_INDEX = MAGIC_INDEX + 4;
	/**
	 * Layout: magic at offset 0, version at 4, control information from 8, so STORAGE_HEADER comes
	 * to 16 bytes before the first record.
	 */
	static final int CONTROL_INFO_INDEX = VERSION_INDEX + 4;

	static final int STORAGE_INFO_LEN = 8;
	static final int CONTROL_INFO_LEN = 8;

	static final int STORAGE_HEADER = STORAGE_INFO_LEN + CONTROL_INFO_LEN;

	static final String ASYNCHRONOUS_IO_MODE = "rw";

	private final Map table = new HashMap();
	private int size;

	public abstract void initialize() throws IOException;

	public abstract void append(TuxedoXid xid, ExternalXid externalXid, boolean sync)
			throws IOException;

	public abstract void remove(TuxedoXid xid) throws IOException;

	protected synchronized void addEntry(TuxedoXid xid,
			RelationFileRecord entry) {
		table.put(xid, entry);
		size += entry.getSize();
	}

	protected synchronized RelationFileRecord removeEntry(
			TuxedoXid xid) {
		RelationFileRecord entry = (RelationFileRecord) table.remove(xid);
		if (entry != null) {
			// The size total shrinks only when an entry was really present.
			size -= entry.getSize();
		}
		return entry;
	}

	protected synchronized boolean containsKey(TuxedoXid xid) {
		return table.containsKey(xid);
	}

	protected synchronized int sizeofTable() {
		return size;
	}

	protected synchronized void clearAll() {
		table.clear();
		size = 0;
	}

	public synchronized Collection getKeys() {
		// Returns the map's live view, so later adds and removes show through it.
		return table.keySet();
	}

	public synchronized Collection getValues() {
		return table.values();
	}

	public synchronized Collection getEntries() {
		return table.entrySet();
	}
}
