/*
 * Base for records that carry a sync flag and access time; each subclass defines synchronize.
 */
package tmax.webt.jeus;

import java.io.IOException;
import java.sql.SQLException;

public abstract class Record
{
	boolean sync;
	long accessTime;

    public void setSync(boolean sync) { this.sync = sync; }

    public boolean isSync() { return this.sync;  }

    public abstract void synchronize() throws IOException, SQLException;
}
