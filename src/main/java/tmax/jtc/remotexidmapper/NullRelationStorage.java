/*
 * A RelationStorage whose initialize, append and remove do nothing, so no mapping is stored.
 */
package tmax.jtc.remotexidmapper;

import tmax.webt.jeus.ExternalXid;
import tmax.webt.jeus.TuxedoXid;

public class NullRelationStorage extends RelationStorage {

    public void initialize() {}

    public void append(TuxedoXid txid, ExternalXid exid, boolean sync) {}

    public void remove(TuxedoXid txid){}

}
