/*
 * Keeps process-wide static maps that link external transaction Xids to server-side ids: one from
 * global transaction id to an integer GTID taken from a sequencer, one from the full external Xid
 * to its TmaxXid. init must run first. It uses file storage when both system properties are set,
 * reloads the saved pairs, and raises the sequencer to the highest stored GTID. New GTIDs are
 * persisted by saveLink and dropped by removeLink, and recovery maps server ids back to external
 * Xids. Every method except the class initializer is synchronized on the class.
 */
package tmax.webt.jeus;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.transaction.xa.XAException;
import javax.transaction.xa.Xid;

import jeus.util.logging.Journal;

import tmax.webt.io.WebtLogger;
import tmax.webt.util.MessageUtil;
import tmax.webt.util.SynchronizedInt;

/**
 * static xid mapper ( Gtrid and Branch qualifier)
 */
public class XidMapper {
    /** mapping file path */
    private static String path = System.getProperty("tmax.webt.mapper.dir");
    /** mapping file name */
    private static String file = System.getProperty("tmax.webt.mapper.file");

    /**
     * Set at the end of init so that later init calls return without rebuilding the maps.
     */
    private static boolean inited = false;
    /** gtrid 2 gtid */
    private static Map gtidMapping;
    /** external 2 tmaxxid */
    private static Map fullMapping;
    /** sequencer used to GTID creation */
    private static SynchronizedInt sequencer;
    /** mapping storage (persistent medium)*/
    private static RelationStorage storage;
    /** system logger */
    private static final Journal logger = WebtLogger.getDefaultLogger();
    
    /**
     * initialize method
     */
    public static synchronized void init() throws IOException {
        if (inited) {
            return;
        }
        
        sequencer = new SynchronizedInt(0, 1, Integer.MAX_VALUE);
        gtidMapping = new HashMap();
        fullMapping = new HashMap();

        try {
            // File storage is used only when both tmax.webt.mapper.dir and tmax.webt.mapper.file
            // are set. Any Throwable from building or initializing it switches to
            // NullRelationStorage and logs that mapping storage is disabled.
            storage = (path != null && file != null) 
                ? new FileRelationStorage(path, file, 65536) 
                : new NullRelationStorage();
            storage.initialize();
        } catch (Throwable t) {
            logger.directLog("failed to recover storage by exception..", t);
            logger.directLog("mapping storage is disabled");
            storage = new NullRelationStorage();
            storage.initialize();
        }

        // read mapping storage
        Iterator it = storage.getEntries().iterator();
        // Each stored entry is restored into both maps, and the sequencer ends at the largest
        // stored GTID, e.g. 9 for stored GTIDs 5 and 9.
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry)it.next();
            TmaxXid txid = (TmaxXid)entry.getKey();
            sequencer.set(Math.max(sequencer.get(), txid.getGTIDValue()));
            RelationFileRecord record = (RelationFileRecord)entry.getValue();
            ExternalXid exid = record.getExternal();
            fullMapping.put(exid, txid);
            gtidMapping.put(exid.getGTID(), new Integer(txid.getGTIDValue()));
            if (logger.isLoggable(WebtLogger.LEVEL_DEBUG))
                logger.debug(MessageUtil.getText("", 8300, record.getExternal(), txid));
        }
        
        if (logger.isLoggable(WebtLogger.LEVEL_INFO))
            logger.debug(MessageUtil.getText("", 8301, String.valueOf(sequencer.get())));

        inited = true;
              
    }

    /** 
     * get TMAX Xid 
     */
    public static synchronized TmaxXid acquireTmaxXid(ExternalXid exid, int bqid) throws XAException {
        // A known global id reuses its GTID. The new TmaxXid with this branch id replaces the full
        // mapping entry but is not written to storage again.
        Integer tgtid = (Integer)gtidMapping.get(exid.getGTID());
        if (tgtid != null) {
            TmaxXid txid = new TmaxXid(exid.getFormatId(), tgtid.intValue(), bqid);
            fullMapping.put(exid, txid);
         
            return txid;
        } 

        // Only a global id seen for the first time takes a new value from the sequencer.
        tgtid = new Integer(sequencer.increment());
        gtidMapping.put(exid.getGTID(), tgtid);
        
        if (logger.isLoggable(WebtLogger.LEVEL_DEBUG))
            logger.debug(MessageUtil.getText("", 8302, exid.getGTID(), tgtid));

        TmaxXid txid = new TmaxXid(exid.getFormatId(), tgtid.intValue(), bqid);    
        fullMapping.put(exid, txid);
        
        // fullMapping must already hold exid here, because saveLink rejects an unmapped Xid with
        // XAER_NOTA.
        saveLink(exid, txid);
        
        return txid;
    }

    /** 
     * get Tuxedo Xid
     */
    public static synchronized TuxedoXid acquireTuxedoXid(ExternalXid exid, int bqid) throws XAException {
        // Works like acquireTmaxXid but builds a TuxedoXid; it shares the same maps and sequencer,
        // so both kinds draw GTIDs from one sequence.
        Integer tgtid = (Integer)gtidMapping.get(exid.getGTID());
        if (tgtid != null) {
            TuxedoXid txid = new TuxedoXid(exid.getFormatId(), tgtid.intValue(), bqid);
            fullMapping.put(exid, txid);
         
            return txid;
        } 

        tgtid = new Integer(sequencer.increment());
        gtidMapping.put(exid.getGTID(), tgtid);
        
        if (logger.isLoggable(WebtLogger.LEVEL_DEBUG))
            logger.debug(MessageUtil.getText("", 8302, exid.getGTID(), tgtid));

        TuxedoXid txid = new TuxedoXid(exid.getFormatId(), tgtid.intValue(), bqid);    
        fullMapping.put(exid, txid);
        
        saveLink(exid, txid);
        
        return txid;        
    }

    public static synchronized TmaxXid getTmaxXid(ExternalXid exid) throws XAException { 
        // An Xid with no entry yields XAER_NOTA, which callers report to the transaction manager.
        TmaxXid txid = (TmaxXid)fullMapping.get(exid);
        
        if (txid != null) { 
            return txid;
        } else {
            throw new XAException(XAException.XAER_NOTA);
        } 
    }

    /** 
     * get TUXEDO Xid 
     */
    public static synchronized TuxedoXid getTuxedoXid(ExternalXid exid) throws XAException {
        TuxedoXid txid = (TuxedoXid)fullMapping.get(exid);
        
        if (txid != null) { 
            return txid;
        } else {
            throw new XAException(XAException.XAER_NOTA);
        } 
    }

    /**
     * get recovered xid using either Tmax or Tuxedo xid
     */
    public static synchronized ExternalXid getRecoveredXid(TmaxXid txid) throws XAException {
        if (logger.isLoggable(WebtLogger.LEVEL_DEBUG))
            logger.debug(MessageUtil.getText("", 8305, txid));

        // Linear scan using equals; the first match is marked recovered and its external Xid
        // returned.
        Iterator it = fullMapping.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry)it.next();

            TmaxXid recovered = (TmaxXid)entry.getValue();

            if (recovered.equals(txid)) {
                recovered.setRecover(true);
                return (ExternalXid)entry.getKey();
            }

        }

        // WebtXAResource.recover catches this and skips the id.
        throw new XAException(XAException.XAER_NOTA);
    }

    /**
     * get all mapped external xid ( for xa recover )
     */
    public static synchronized Xid[] getExternalXidList() {
        if (logger.isLoggable(WebtLogger.LEVEL_DEBUG))
            logger.debug(MessageUtil.getText("", 8306));

        // Returns every mapped external Xid as an array, whatever its stage.
        return (Xid[])fullMapping.keySet().toArray(new Xid[fullMapping.size()]);
    }

    public static synchronized void saveLink(ExternalXid exid, TmaxXid txid) throws XAException {
        if (logger.isLoggable(WebtLogger.LEVEL_DEBUG))
            logger.debug(MessageUtil.getText("", 8303, exid, txid));

        // Only Xids already put into fullMapping can be saved.
        if (!fullMapping.containsKey(exid)) {
            throw new XAException(XAException.XAER_NOTA);
        }
        
        try {
            // An IOException from storage becomes XAER_RMERR, which fails the acquire that called
            // saveLink.
            storage.append(txid, exid, false);
        } catch (IOException e) {
            throw new XAException(XAException.XAER_RMERR);
        }
    }

    public static synchronized void removeLink(ExternalXid exid) {
        if (logger.isLoggable(WebtLogger.LEVEL_DEBUG))
            logger.debug(MessageUtil.getText("", 8304, exid));

        // Removing an unknown Xid returns quietly, so repeated removal has no effect.
        TmaxXid txid = (TmaxXid)fullMapping.remove(exid);
        if (txid == null) { // mapping not found
            return;
        }
        // Drops the GTID for the whole global id, so a later acquire for that global id allocates
        // a new GTID.
        gtidMapping.remove(exid.getGTID());

        try {
            // A storage IOException is ignored; the in-memory maps are already updated.
            storage.remove(txid);
        } catch (IOException e) {
        }
    }

    /**
     * Wraps any Xid and returns its TmaxXid, or XAER_NOTA when it has no mapping.
     */
    public static synchronized Xid getMappedXid(Xid xid) throws XAException {
        ExternalXid exid = new ExternalXid(xid);

        return getTmaxXid(exid);
    }
    
}
