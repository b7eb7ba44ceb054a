/*
 * Starts a TuxedoGateway for domain TUXDOM on a free port and writes a webt.properties file that
 * points a connector at it, returning the file path. The local domain JTCDOM gets the bean
 * services REVERSE and TPFAIL, the EJB service EJBREVERSE, and the Fml32Table. Of the three remote
 * domains, TUXDOM reaches the gateway, while DOWNDOM and MAINDOM point at a closed port, and
 * MAINDOM falls back to TUXDOM. Each call starts a new gateway and replaces the static one.
 */
package tmax.jtc;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.ServerSocket;

import standin.TuxedoGateway;

/** starts a Tuxedo gateway stand-in and writes a webt.properties for a connector that talks to it */
public class TuxFixture {

	static TuxedoGateway gateway;

	static String properties() throws IOException {
		gateway = new TuxedoGateway("TUXDOM", 0).start();
		// Opening and closing a ServerSocket gives a port that nothing listens on, which is used
		// for DOWNDOM and MAINDOM.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		// The process id in the file name keeps concurrent test JVMs from overwriting each other's
		// file.
		File file = new File("target/jtc-" + ProcessHandle.current().pid() + ".properties");
		FileWriter w = new FileWriter(file);
		w.write("tux.local.name=JTCDOM\ntux.default.timeout=5\ntux.default.table=tmax.jtc.Fml32Table\n"
				+ "tux.beans.service.list=REVERSE,TPFAIL\ntux.beans.REVERSE.class=example.jtc.ReverseBean\ntux.beans.TPFAIL.class=tmax.jtc.TuxInboundTest$FailBean\n"
				+ "tux.ejbs.service.list=EJBREVERSE\ntux.ejbs.EJBREVERSE.export=reverse\ntux.ejbs.EJBREVERSE.method=reverse\n"
				+ "tux.remote.name.list=TUXDOM,DOWNDOM,MAINDOM\ntux.TUXDOM.addr=127.0.0.1\ntux.TUXDOM.port=" + gateway.getPort()
				+ "\ntux.TUXDOM.interval=1\ntux.DOWNDOM.addr=127.0.0.1\ntux.DOWNDOM.port=" + closed.getLocalPort() + "\ntux.DOWNDOM.default.timeout=2\n"
				+ "tux.MAINDOM.addr=127.0.0.1\ntux.MAINDOM.port=" + closed.getLocalPort() + "\ntux.MAINDOM.default.timeout=1\ntux.MAINDOM.backup=TUXDOM\n");
		w.close();
		return file.getPath();
	}
}
