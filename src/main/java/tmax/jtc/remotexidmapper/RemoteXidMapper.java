/*
 * Keeps, for one remote domain and one direction, a map from TuxedoXid to an ExternalXid that
 * packs a caller's int value and state, and mirrors every change into a RelationStorage. The
 * storage writes a file only when tmax.jtc.mapper.dir is set; otherwise it is a
 * NullRelationStorage and the map lives in memory alone. The constructor rebuilds the map from
 * whatever the storage recovered, so entries written before a restart come back. Every public
 * method is synchronized on the mapper, so put, remove and the queries never interleave.
 */
package tmax.jtc.remotexidmapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.transaction.xa.XAException;

import jeus.util.logging.Journal;

import tmax.webt.io.WebtLogger;
import tmax.webt.jeus.ByteArray;
import tmax.webt.jeus.ExternalXid;
import tmax.webt.jeus.TuxedoXid;

/**
	원격 도메인 하나의 inbound 혹은 outbound 트랜잭션 상태를 <code>TuxedoXid</code> 별로 보관합니다.
	<P>
	상태는 ExternalXid(formatId = value, gtid = state의 4 byte big-endian, bqid = NULL_KEY)로 저장되며,
	tmax.jtc.mapper.dir 이 설정된 경우 &lt;dir&gt;/&lt;domain&gt;.&lt;in|out&gt;.lfs 파일에 기록됩니다.
*/
public class RemoteXidMapper {

	/**
	 * Read once when the class loads; a null directory selects the NullRelationStorage for every
	 * mapper.
	 */
	private static String path = System.getProperty("tmax.jtc.mapper.dir");

	private final Map mapping = new HashMap();

	private RelationStorage storage;

	private static final Journal logger = WebtLogger.getDefaultLogger();

	public RemoteXidMapper(String domainName, String direction) throws IOException {
		try {
			// The record name is "<domain>.<direction>", and 64 << 10 is 65536.
			storage = (path != null) ? new FileRelationStorage(path, domainName + "." + direction, 64 << 10) : new NullRelationStorage();
			storage.initialize();
		} catch (Throwable t) {
			logger.directLog("failed to recover storage by exception..", t);

			logger.directLog("mapping storage is disabled");
			storage = new NullRelationStorage();
			storage.initialize();
		}

		// Recovered entries map each TuxedoXid to a RelationFileRecord; only its ExternalXid is
		// kept in memory.
		for (Iterator i = storage.getEntries().iterator(); i.hasNext(); ) {
			Map.Entry entry = (Map.Entry) i.next();
			mapping.put(entry.getKey(), ((RelationFileRecord) entry.getValue()).getExternal());
		}
	}

	public synchronized void put(TuxedoXid txid, int value, int state) throws XAException {
		// The state becomes the gtid as four big-endian bytes: state 0x01020304 gives {1, 2, 3,
		// 4}, and state 5 gives {0, 0, 0, 5}.
		byte[] gtid = { (byte) (state >>> 24), (byte) (state >>> 16), (byte) (state >>> 8), (byte) state };
		ExternalXid exid = new ExternalXid(value, new ByteArray(gtid), ByteArray.NULL_KEY);
		try {
			// Removing the old record before appending keeps one stored record per xid when a
			// state is overwritten.
			if (mapping.containsKey(txid))
				storage.remove(txid);
			storage.append(txid, exid, false);
		} catch (IOException e) {
			// Storage is written before the map, so when the write fails the map keeps its
			// previous entry for the xid.
			throw new XAException(XAException.XAER_RMERR);
		}
		mapping.put(txid, exid);
	}

	public synchronized int get(TuxedoXid txid) {
		ExternalXid exid = (ExternalXid) mapping.get(txid);
		// Returns -1 for an unknown xid.
		return (exid == null) ? -1 : exid.getFormatId();
	}

	public synchronized ExternalXid getEx(TuxedoXid txid) {
		return (ExternalXid) mapping.get(txid);
	}

	public synchronized TuxedoXid remove(TuxedoXid txid) {
		// An unknown xid returns null and leaves the storage untouched.
		if (mapping.remove(txid) == null)
			return null;
		try {
			// A storage failure is ignored; the entry is already gone from memory and the xid is
			// still returned.
			storage.remove(txid);
		} catch (IOException ignored) { }
		return txid;
	}

	public synchronized boolean containsKey(TuxedoXid txid) {
		return mapping.containsKey(txid);
	}

	// 복사본을 돌려주므로 순회 중에 remove 해도 된다.
	public synchronized Iterator keySetIterator() {
		return new ArrayList(mapping.keySet()).iterator();
	}

	public synchronized Set keySet() {
		// Returns the map's own key set, so it changes with later put and remove calls;
		// keySetIterator gives a copy.
		return mapping.keySet();
	}

	public synchronized int size() {
		return mapping.size();
	}

	public synchronized boolean isEmpty() {
		return mapping.isEmpty();
	}
}
