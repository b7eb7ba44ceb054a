/*
 * Base for records holding an access time and a sync flag; each subclass defines synchronize,
 * which can fail with I/O or SQL errors.
 */
package tmax.jtc.remotexidmapper;

import java.io.IOException;
import java.sql.SQLException;

abstract public class Record {
    long accessTime;
    boolean sync;

    public void setSync(boolean sync){
        this.sync = sync;
    }

    public boolean isSync(){
        return sync;
    }

    abstract public void synchronize() throws IOException, SQLException;
}
