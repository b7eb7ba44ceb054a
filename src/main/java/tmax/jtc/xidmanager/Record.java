/*
 * Base record holding an access time and a sync flag; subclasses implement synchronize, which may
 * throw I/O or SQL errors.
 */
package tmax.jtc.xidmanager;

import java.io.IOException;
import java.sql.SQLException;

public abstract class Record {
	long accessTime;
	boolean sync;

	public void setSync(boolean sync) {
		this.sync = sync;
	}

	public boolean isSync() {
		return sync;
	}

	public abstract void synchronize() throws IOException, SQLException;
}
