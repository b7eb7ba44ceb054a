package tmax.jtc.xidmanager;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.transaction.xa.XAException;
import javax.transaction.xa.Xid;

import jeus.util.logging.Journal;

import tmax.webt.io.WebtLogger;
import tmax.webt.jeus.ExternalXid;
import tmax.webt.jeus.TuxedoXid;
import tmax.webt.util.MessageUtil;
import tmax.webt.util.SynchronizedInt;

/**
	<code>ExternalXid</code> 를 <code>TuxedoXid</code>에 1대1로 매핑하는 역할을 합니다. 
	<P>
	매핑 상태는 static 으로 JVM에 하나만 존재하므로, methods들은 synchronized가 됩니다.
	init() 을 호출하여 초기화 합니다.
*/
public class XidMapper {

	private static String path = System.getProperty("tmax.jtc.mapper.dir");
	private static String file = System.getProperty("tmax.jtc.mapper.file");

	// singleton
	private static boolean inited = false;

	// ExternalXid의 GlobalTransactionID 와 TuxedoXid의 GlobalTransactionID 매핑 
	private static Map 	gtidMapping;		
	
	// ExternalXid 와 TuxedoXid 매핑 
	private static Map	fullMapping;		
	private static SynchronizedInt sequencer;

	// relations
	private static RelationStorage storage;

	private static final Journal logger = WebtLogger.getDefaultLogger();
	
	/**
		매핑 상태를 JVM에서 한번만 초기화합니다.	
        @throws IOException 매핑을 처리하는 저장파일에 액세스 에러를 만나는 경우 던집니다. 
	*/
	public static synchronized void init() throws IOException {
		if (inited) {
			return;
		}
		
		sequencer = new SynchronizedInt(0, 1, Integer.MAX_VALUE);
		gtidMapping = new HashMap();
		fullMapping = new HashMap();
		
		try {
			// The buffer size is 64 << 10 = 65536. Both system properties must be set, otherwise
			// nothing is persisted.
			storage = (path != null && file != null) ? new FileRelationStorage(path, file, 64 << 10) : new NullRelationStorage();
			storage.initialize();
		} catch (Throwable t) {
			// Any failure while recovering falls back to storage that persists nothing, and
			// initialization still completes.
			logger.directLog("failed to recover storage by exception..", t);

			logger.directLog("mapping storage is disabled");
			storage = new NullRelationStorage();
			storage.initialize();
		}
		
		for (Iterator i = storage.getEntries().iterator(); i.hasNext(); ) {
			Map.Entry entry = (Map.Entry) i.next();
			
			TuxedoXid txid = (TuxedoXid) entry.getKey();
			// Raise the sequencer to the highest recovered GTID, so that GTIDs handed out after a
			// restart do not collide with ones already in storage.
			sequencer.set(Math.max(sequencer.get(), txid.getGTIDValue()));

			RelationFileRecord record = (RelationFileRecord) entry.getValue();
			ExternalXid exid = record.getExternal();
			
			fullMapping.put(exid, txid);
			gtidMapping.put(exid.getGTID(), new Integer(txid.getGTIDValue()));
			
			if (logger.isLoggable(WebtLogger.LEVEL_DEBUG))
				logger.debug(MessageUtil.getText("", 8300, record.getExternal(), txid));
		}
		
		if (logger.isLoggable(WebtLogger.LEVEL_INFO))
			logger.debug(MessageUtil.getText("", 8301, String.valueOf(sequencer.get())));

		// Set only at the end, so an exception thrown above leaves the mapper uninitialized and a
		// later call runs init again.
		inited = true;
	}	
	
	/**
		External Xid에 매핑되는 TuxedoXid이 있는 경우에는 그 TuxedoXid을 돌려주고, 매핑되는 TuxedoXid이 없는 경우에는 GTID의 값을 증가시켜 새로운 TuxedoXid을 생성하고 매핑시킨 후 돌려줍니다. 

		@param  exid 매핑할 ExternalXid
		@param  bqid 새로운 bqid값.
		@return ExternalXid에 해당하는 TuxedoXid을 돌려줍니다.
		@throws XAException 위의 절차에서 문제가 발생한 경우에 던집니다.
	*/
	public static synchronized TuxedoXid acquireTuxedoXid(ExternalXid exid, int bqid) throws XAException {
		// gtid 치환값 확보
		Integer tgtid = (Integer) gtidMapping.get(exid.getGTID());
		
		// 1) 기존에 연관 알고리즘이 동작한 경우 Mapping 상태를 갱신하고, 새 branch 이면 관계를 저장한 후 종료
		if (tgtid != null) {
			TuxedoXid txid = new TuxedoXid(exid.getFormatId(), tgtid.intValue(), bqid);
			// put returns null only for a branch not seen before, so only a new branch is
			// persisted. A known one just has its entry replaced with the new bqid.
			if (fullMapping.put(exid, txid) == null)
				saveLink(exid, txid);

			return txid;
		}
		
		// 2) 신규로 연관 알고리즘 동작
		tgtid = new Integer(sequencer.increment());
		gtidMapping.put(exid.getGTID(), tgtid);

		if (logger.isLoggable(WebtLogger.LEVEL_DEBUG))
			logger.debug(MessageUtil.getText("", 8302, exid.getGTID(), tgtid));


		TuxedoXid txid = new TuxedoXid(exid.getFormatId(), tgtid.intValue(), bqid);
		fullMapping.put(exid, txid);
		
		// saveLink rejects an ExternalXid that is not yet in fullMapping, so the put above must
		// come first.
		saveLink(exid, txid);
		
		return txid;
	}
	
	public static synchronized TuxedoXid getTuxedoXid(ExternalXid exid) throws XAException {
		TuxedoXid txid = ((TuxedoXid) fullMapping.get(exid));
		
		if (txid != null) {
			return txid;
		} else {
			// An ExternalXid with no mapping is reported as an unknown transaction.
			throw new XAException(XAException.XAER_NOTA);
		}
	}
	
	// fullMapping에서 역으로 검색하여 TuxedoXid에 매핑된 ExternalXid를 돌려준다.
	public static synchronized ExternalXid getRecoveredXid(TuxedoXid txid)
		throws XAException {
		if (logger.isLoggable(WebtLogger.LEVEL_DEBUG))
			logger.debug(MessageUtil.getText("", 8305, txid));
		
		// Linear scan over all mappings. Returns null when nothing matches, and marks the match as
		// recovered.
		for (Iterator i = fullMapping.entrySet().iterator(); i.hasNext(); ) {
			Map.Entry entry = (Map.Entry) i.next();
			
			TuxedoXid value = (TuxedoXid) entry.getValue();
			if (value.equals(txid)) {
				// recover 된 것으로 표시한다.
				value.setRecover(true);
				return (ExternalXid) entry.getKey();
			}
		}
		
		return null;
	}

	public static synchronized Xid[] getExternalXidList() {
		if (logger.isLoggable(WebtLogger.LEVEL_DEBUG))
			logger.debug(MessageUtil.getText("", 8306));

		// 매핑된 ExternalXid 목록을 넘겨준다. 
		return (Xid[]) fullMapping.keySet().toArray(new Xid[fullMapping.size()]);
	}
	
	
	public static synchronized void saveLink(ExternalXid exid, TuxedoXid txid)
		throws XAException {
		if (logger.isLoggable(WebtLogger.LEVEL_DEBUG))
			logger.debug(MessageUtil.getText("", 8303, exid, txid));

		if (!fullMapping.containsKey(exid)) {
			throw new XAException(XAException.XAER_NOTA);
		}
					
		// 관계를 저장한다.
		try {
			storage.append(txid, exid, false);
		} catch (IOException e) {
			throw new XAException(XAException.XAER_RMERR);
		}	

	}

	public static synchronized void removeLink(ExternalXid exid) {
		if (logger.isLoggable(WebtLogger.LEVEL_DEBUG))
			logger.debug(MessageUtil.getText("", 8304, exid));

		TuxedoXid txid = (TuxedoXid) fullMapping.remove(exid);
		if (txid == null) {
			return;
		}
			
		gtidMapping.remove(exid.getGTID());
		
		try {
			// The in-memory link is already gone at this point; a failure to remove it from
			// storage is ignored.
			storage.remove(txid);
		} catch (IOException ignored) { }
	}
	
	/* 주어진 xid를 ExternalXid로 감싸서 그에 매핑된 TuxedoXid를 찾는다.
	*/ 
	public static synchronized Xid getMappedXid(Xid xid) throws XAException {

		ExternalXid exid = new ExternalXid(xid);
		
		return getTuxedoXid(exid);
	}
}
