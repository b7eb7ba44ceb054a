/*
 * Base for named connection groups, holding the type, the name, an active flag and a wait timeout.
 * The no-argument getConnection converts the timeout into the argument for the getConnection(int)
 * overload, which subclasses provide.
 */
package tmax.webt.io;

import tmax.webt.WebtConnection;
import tmax.webt.WebtConnectionGroup;
import tmax.webt.WebtException;

public abstract class AbstractWebtConnectionGroup implements WebtConnectionGroup {

    /**
     * Not assigned in this class, so it stays false unless a subclass sets it.
     */
    protected boolean active;

    protected final String groupType;
    protected final String groupName;
    protected final String groupName2;
    protected int timeout;

    public AbstractWebtConnectionGroup(String type, String groupname) {
        this.groupType = type;
        this.groupName = groupname;
        // Bracketed form of the name, for example "g1" becomes "[g1]".
        this.groupName2 = new StringBuffer("[").append(groupname).append("]").toString();
    }

    public String getName() {
        return groupName;
    }

    public String getType() {
        return groupType;
    }

    public boolean isActive() {
        return this.active;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public WebtConnection getConnection() throws WebtException {
        // Zero or a negative timeout falls back to 20, so an unset timeout passes 20000 to the
        // overload and a timeout of 5 passes 5000.
        int waiting = (timeout > 0) ? timeout : 20;
        return getConnection(waiting * 1000);
    }

} // end of abstract class AbstractWebtConnectionGroup
