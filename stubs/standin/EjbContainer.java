/*
 * Stand-in for an EJB 2.x container and its JNDI naming service (JEUS is not available here),
 * as tmax.jtmax.engine.JtmaxEJBService reaches them: select it with
 * -Djava.naming.factory.initial=standin.EjbContainer. Each export name is configured as
 * standin.ejb.<export>=<class> (a jndi.properties entry or a system property). lookup(export)
 * gives an EJBHome whose public create() makes a new instance of that plain class and returns
 * it as an EJBObject that also implements the class's interfaces and calls through to it.
 */
package standin;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.ejb.EJBHome;
import javax.ejb.EJBObject;
import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.spi.InitialContextFactory;

public class EjbContainer implements InitialContextFactory {

	public static final String PREFIX = "standin.ejb.";

	/** the home of one export: create() is found by reflection on the proxy class */
	public interface Home extends EJBHome {
		EJBObject create() throws Exception;
	}

	public Context getInitialContext(final Hashtable env) {
		return (Context) proxy(Context.class, new InvocationHandler() {
			public Object invoke(Object p, Method m, Object[] args) throws Exception {
				if (m.getName().equals("close"))
					return null;
				if (!m.getName().equals("lookup"))
					throw new UnsupportedOperationException(m.getName());
				String name = String.valueOf(args[0]);
				String className = (String) env.get(PREFIX + name);
				if (className == null)
					className = System.getProperty(PREFIX + name);
				if (className == null)
					throw new NameNotFoundException(name);
				return home(Class.forName(className));
			}
		});
	}

	private static Object home(final Class beanClass) {
		return proxy(Home.class, new InvocationHandler() {
			public Object invoke(Object p, Method m, Object[] args) throws Exception {
				if (!m.getName().equals("create"))
					throw new UnsupportedOperationException(m.getName());
				final Object bean = beanClass.getDeclaredConstructor().newInstance();
				Set types = new LinkedHashSet(Arrays.asList(beanClass.getInterfaces()));
				types.add(EJBObject.class);
				return Proxy.newProxyInstance(beanClass.getClassLoader(),
						(Class[]) types.toArray(new Class[types.size()]), new InvocationHandler() {
					public Object invoke(Object p, Method m, Object[] args) throws Throwable {
						if (!m.getDeclaringClass().isInstance(bean))
							throw new UnsupportedOperationException(m.getName());
						try {
							return m.invoke(bean, args);
						} catch (InvocationTargetException e) {
							throw e.getTargetException();
						}
					}
				});
			}
		});
	}

	private static Object proxy(Class type, InvocationHandler handler) {
		return Proxy.newProxyInstance(EjbContainer.class.getClassLoader(), new Class[] { type }, handler);
	}
}
