/*
 * A RelationStorage whose initialize, append and remove do nothing, so no relation is kept.
 */
package tmax.jtc.xidmanager;

import tmax.webt.jeus.ExternalXid;
import tmax.webt.jeus.TuxedoXid;

public class NullRelationStorage extends RelationStorage {
	public void initialize() {
	}

	public void append(TuxedoXid xid, ExternalXid externalXid, boolean sync) {
	}

	public void remove(TuxedoXid xid) {
	}
}
