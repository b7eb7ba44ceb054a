package example.jtc;

import tmax.jtc.TuxedoLocalDomain;
import tmax.jtc.TuxedoManager;
import tmax.jtc.local.LocalListener;
import tmax.webt.util.WebtProperties;

/**
 * The host's part of starting a LocalListener, through which a Tuxedo domain calls the services of
 * the JTC local domain (JEUS does this in a real deployment; no property key names its port). The
 * connector boots from the webt.properties named by -Dwebt.properties, whose tux.local.name and
 * tux.beans.* keys give the local domain and its services; the listener takes the port given as the
 * first argument. It runs until the JVM is stopped.
 */
public class LocalListenerHost {

	public static void main(String[] args) throws Exception {
		WebtProperties.initProperties();
		TuxedoLocalDomain local = TuxedoManager.getManager().getLocalDomain();
		LocalListener listener = new LocalListener(local.getDomainName(), Integer.parseInt(args[0]), local.getServices());
		listener.setupWorkManager(1, 10, 60000L, 1, 10);
		listener.startListener();
		System.out.println(listener + " started");
		Thread.currentThread().join();
	}
}
