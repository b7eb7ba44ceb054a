/*
 * Management interface that lists a domain's active transactions and commits or rolls back one of
 * them by xid, returning an int result.
 */
package tmax.jtc;

import tmax.webt.jeus.TuxedoXid;

public interface TuxSystemMBean {

    public TuxedoXid[] getActiveTransactions(String domainName);

    public int commitTransaction(String domainName, TuxedoXid xid);
    public int rollbackTransaction(String domainName, TuxedoXid xid);

    public String Test(String input);

    public void Test2();

}
