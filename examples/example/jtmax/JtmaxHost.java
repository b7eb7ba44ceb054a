package example.jtmax;

import tmax.jtmax.descriptor.BeansServiceDescriptor;
import tmax.jtmax.descriptor.EJBServiceDescriptor;
import tmax.jtmax.engine.EJBListener;
import tmax.jtmax.engine.JeusServices;

/**
 * The host's part of starting the JTmax engine (JEUS does this in a real deployment):
 * a bean service UPPER and an EJB service ADD (export "calc", add(int,int)) behind an
 * EJBListener on the port given as the first argument. It runs until the JVM is stopped.
 */
public class JtmaxHost {

	public static void main(String[] args) throws Exception {
		JeusServices services = new JeusServices();
		services.addService(new BeansServiceDescriptor("jtmax", "UPPER", UpperBean.class.getName()));
		EJBServiceDescriptor add = new EJBServiceDescriptor("jtmax", "ADD");
		add.setEJBExportName("calc");
		add.setMethodName("add");
		add.setInputArgs("int,int");
		services.addService(add);

		EJBListener listener = new EJBListener("jtmax", Integer.parseInt(args[0]), services);
		listener.setupWorkManager(2, 10, 60000L);
		listener.startListener();
		System.out.println(listener + " started");
		Thread.currentThread().join();
	}
}
