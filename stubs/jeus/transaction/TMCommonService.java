/*
 * Stand-in for the JEUS transaction manager's jeus.transaction.TMCommonService (JEUS is
 * not available here): it keeps the data sources registered for recovery by name.
 */
package jeus.transaction;

import java.util.HashMap;
import java.util.Map;

public class TMCommonService {

	private static final Map dataSources = new HashMap();

	public static synchronized void registerDataSource(XAResourceFactory factory, String name) throws TMException {
		dataSources.put(name, factory);
	}
}
