/*
 * Holds the settings for one service backed by a class: context name, service name, class name, a
 * create-per-invoke flag and a list of property setters. initialize loads the class by name,
 * creates it through its no-argument constructor, casts it to JtmaxService and applies each
 * BeanPropertySetter in list order. Equality and hashing use the service name alone, so
 * descriptors differing only in context or class are equal.
 */
package tmax.jtmax.descriptor;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import tmax.jtmax.JtmaxService;
import tmax.webt.util.Utility;

/**
* Java Bean을 위한 descriptor을 정의하고 있다.
*/
public class BeansServiceDescriptor
{
	private String contextName;
	private String serviceName;
	private String className;
	private boolean create;
	/**
	 * Starts as the shared immutable empty list, so initialize applies no setters unless
	 * setInitializer supplies a list.
	 */
	private List initializer = Collections.EMPTY_LIST;

	public BeansServiceDescriptor(String contextName, String serviceName, String className)
	{
		this.contextName = contextName;
		this.serviceName = serviceName;
		this.className = className;
	}
	
	/**
	 * Leaves contextName null, which configuration renders with no "context." prefix.
	 */
	public BeansServiceDescriptor(String serviceName,String className){
		this.serviceName =serviceName;
		this.className = className;
	}

	public String getContextName()
	{
		return contextName;
	}

	public String getServiceName()
	{
		return serviceName;
	}

	public String getClassName()
	{
		return className;
	}

	public void setServiceName (String serviceName) {
		this.serviceName=serviceName;
	 }
	
	public void setInitializer (List Initializer) {
		this.initializer=Initializer;
	}

	public void setCreatePerInvoke(boolean create)
	{
		this.create = create;
	}

	public boolean isCreatePerInvoke()
	{
		return create;
	}

	/**
	 * Class.forName and newInstance exceptions propagate to the caller. A class that is not a
	 * JtmaxService fails at the cast, and every list element must be a BeanPropertySetter.
	 */
	public JtmaxService initialize() throws Exception
	{
		Class clazz = Class.forName(className);
		JtmaxService target = (JtmaxService) clazz.newInstance();

		Iterator it = initializer.iterator();

		while (it.hasNext())
		{
			BeanPropertySetter init	= (BeanPropertySetter) it.next();

			init.invoke(target);
		}

		return target;
	}

	/**
	 * Matches equals by hashing serviceName only; a null serviceName throws NullPointerException
	 * here.
	 */
	public int hashCode()
	{
		return serviceName.hashCode();
	}

	public boolean equals(Object obj)
	{
		if (!(obj instanceof BeansServiceDescriptor))
		{
			return false;
		}
		else
		{
			BeansServiceDescriptor another = (BeansServiceDescriptor) obj;

			return serviceName.equals(another.serviceName);
		}
	}

	/**
	 * With context "ctx", service "svc", class "a.B" and create false, "ctx.svc" goes to
	 * leftAllign with width 26, followed by ": a.B:false".
	 */
	public String configuration()
	{
		return Utility.leftAllign(((contextName == null) 
			? "" : (contextName + ".")) + serviceName, 26) 
			+ ": " + className + ":" + create;
	 }

	
}
