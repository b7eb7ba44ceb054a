/*
 * Keeps what the local domain serves: a registry of bean and EJB service descriptors, an optional
 * FML field table loaded by class name, and an executor that runs submitted work. Service lookups
 * pass straight to the shared JeusServices registry. configuration() renders the domain name, the
 * table class and the registry as one text block.
 */
package tmax.jtc;

import java.lang.reflect.Method;

import tmax.jtc.util.TuxFieldTable;
import tmax.jtmax.JtmaxService;
import tmax.jtmax.descriptor.BeansServiceDescriptor;
import tmax.jtmax.descriptor.EJBServiceDescriptor;
import tmax.jtmax.engine.JeusServices;
import tmax.webt.WebtException;
import tmax.webt.util.DefaultExecutor;
import tmax.webt.util.Executor;
import tmax.webt.util.Utility;

public class TuxedoLocalDomain extends TuxedoDomain {
	private JeusServices services;

	private TuxFieldTable table;

	/**
	 * Created with the domain, so executeWork can be called at once, before any other setup.
	 */
	private Executor executor = new DefaultExecutor();

	public TuxedoLocalDomain(String domainName, int buffer, int timeout,
			int txTimeout, int readTimeout) {
		super(domainName, buffer, timeout, txTimeout, readTimeout);

		services = new JeusServices();
	}

	public void addService(BeansServiceDescriptor service) {
		services.addService(service);
	}

	public void addService(EJBServiceDescriptor service) {
		services.addService(service);
	}

	public JtmaxService getService(String serviceName) throws WebtException {
		return services.getService(serviceName);
	}

	/**
	 * A failure to load, instantiate or cast the class leaves any earlier table in place, because
	 * the field is assigned last.
	 */
	public void setFMLTable(String fml) throws WebtException {
		try {
			Class clazz = Class.forName(fml);
			Method method;
			try {
				// An optional static no-argument start method is called first with a null
				// receiver; any failure there, including its absence, is swallowed.
				method = clazz.getMethod("start", null);
				method.invoke(null, null);
			} catch (Exception e) {// ignore it, its optional
			}

			table = (TuxFieldTable) clazz.newInstance();
		} catch (Exception e) {
			// Load, constructor and cast failures are all reported as a WebtException with code 4,
			// keeping the cause.
			throw new WebtException(4,
					"failed to initialize FML table " + fml, e);
		}
	}

	public TuxFieldTable getFMLTable() {
		return table;
	}

	public void executeWork(Runnable work) {
		executor.execute(work);
	}

	public String configuration() {
		return new StringBuffer().append("\n\t>>>>> Local Tuxedo Domain ").append(
				domainName).append(" <<<<<\n\t")
				.append(Utility.leftAllign("FML table", 26)).append(": ")
				.append(
						(table == null) ? "<not specified>" : table.getClass()
								.getName()).append('\n').append(services)
				.toString();
	}

	public JeusServices getServices() {
		return services;
	}
}
