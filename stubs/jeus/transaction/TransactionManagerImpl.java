/*
 * Stand-in for the JEUS transaction manager's jeus.transaction.TransactionManagerImpl (JEUS is
 * not available here): tmax.webt.jeus.TransactionManager loads it by name and takes its static
 * txManager, which here is the Narayana JTA transaction manager. Its object store is kept under
 * target/ unless ObjectStoreEnvironmentBean.objectStoreDir is set.
 */
package jeus.transaction;

import com.arjuna.ats.arjuna.common.ObjectStoreEnvironmentBean;
import com.arjuna.common.internal.util.propertyservice.BeanPopulator;

public class TransactionManagerImpl {

	public static javax.transaction.TransactionManager txManager;

	static {
		String dir = System.getProperty("ObjectStoreEnvironmentBean.objectStoreDir", "target/narayana-store");
		BeanPopulator.getDefaultInstance(ObjectStoreEnvironmentBean.class).setObjectStoreDir(dir);
		BeanPopulator.getNamedInstance(ObjectStoreEnvironmentBean.class, "communicationStore").setObjectStoreDir(dir);
		BeanPopulator.getNamedInstance(ObjectStoreEnvironmentBean.class, "stateStore").setObjectStoreDir(dir);
		txManager = com.arjuna.ats.jta.TransactionManager.transactionManager();
	}
}
