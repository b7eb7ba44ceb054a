/*
 * A RelationStorage whose initialize, append and remove all do nothing, so it keeps no xid
 * relations.
 */
package tmax.webt.jeus;

public class NullRelationStorage extends RelationStorage
{
    public void initialize()
    {
    }

    public void append(TmaxXid txid, ExternalXid exid, boolean sync)
    {
    }

    public void remove(TmaxXid xid)
    {
    }
}
