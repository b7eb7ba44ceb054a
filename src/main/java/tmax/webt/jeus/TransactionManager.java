/*
 * Static facade over a container transaction manager found by reflection. Class names come from
 * system properties, with defaults used when unset. Static initialization reads the manager from a
 * public static txManager field and finds the wrapper's constructor taking an XAResource. On any
 * failure manager stays null: lookups then return null and beginTransaction throws
 * NotSupportedException.
 */
package tmax.webt.jeus;

import java.lang.reflect.Constructor;

import javax.transaction.NotSupportedException;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.xa.XAResource;

public class TransactionManager
{
	private static javax.transaction.TransactionManager manager;
    private static Constructor con;

    private static final String JEUS5_MANAGER_NAME = "jeus.transaction.TransactionManagerImpl";
    /**
     * The system property, when set, replaces the default class name.
     */
    private static final String TX_MANAGER_NAME    = System.getProperty("jeus.transaction.manager.classname", JEUS5_MANAGER_NAME);
    private static final String JEUS5_WRAPPER_NAME = "jeus.transaction.resources.XAResourceWrapper";
    private static final String XA_WRAPPER_NAME  = System.getProperty("jeus.transaction.resources.wrapper.classname", JEUS5_WRAPPER_NAME);

    static Class xaResourceClass;
	static
	{
		try
		{
			Class managerClass = Class.forName(TX_MANAGER_NAME);
            Class wrapperClass = Class.forName(XA_WRAPPER_NAME);
            // getField(...).get(null) reads a static field, so no manager instance is created
            // here.
            manager   = (javax.transaction.TransactionManager)managerClass.getField("txManager").get(null);
            Class[] paramTypes = new Class[1];
            // The cached XAResource class is null on first load, so the forName lookup runs then.
            Class resourceClass = xaResourceClass;
            if (resourceClass == null)
            {
                try
                {
                    resourceClass = Class.forName("javax.transaction.xa.XAResource");
                }
                catch (ClassNotFoundException e)
                {
                    throw new NoClassDefFoundError(e.getMessage());
                }
                xaResourceClass = resourceClass;
            }
            paramTypes[0] = resourceClass;
            con = wrapperClass.getConstructor(paramTypes);
		}
		catch (Exception ex)
		{
			// con is assigned last, so a failure anywhere leaves only manager explicitly reset.
			manager = null;
		}
	}

	public static XAResource getResourceWrapper(XAResource resource)
    {
		try
		{
			// Any reflection failure, or a null con when initialization failed, is caught and
			// yields null.
			return (XAResource)con.newInstance(resource);
		}
		catch (Exception ex)
		{
			return null;
		}
	}

	public static Transaction getTransaction()
    {
		try
		{
			return manager == null ? null : manager.getTransaction();
		}
		catch (Exception ex)
		{
			return null;
		}
	}

	public static Transaction beginTransaction() throws NotSupportedException, SystemException
    {
		if (manager == null) throw new NotSupportedException();
		try
		{
			manager.begin();
			return manager.getTransaction();
		}
		catch (Exception ex)
		{
			// Suspends whatever begin may have associated before rethrowing. A SystemException
			// from suspend itself propagates instead.
			manager.suspend();
			throw new NotSupportedException();
		}
	}

	public static Transaction suspendTransaction()
    {
		try
		{
			// Returns the suspended transaction, or null when there is no manager, none is active,
			// or suspend fails.
			return manager == null ? null : manager.suspend();
		}
		catch (Exception ex)
		{
			return null;
		}
	}
}
