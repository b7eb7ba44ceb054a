package example;

import tmax.webt.WebtBuffer;
import tmax.webt.WebtConnection;
import tmax.webt.WebtRemoteService;

/**
 * WebT client example: connects to Tmax, calls a service with the given text and prints the reply.
 * Usage: WebtClientExample host port service text
 */
public class WebtClientExample {

	public static void main(String[] args) {
		WebtConnection con = new WebtConnection(args[0], Integer.parseInt(args[1]));
		try {
			WebtRemoteService svc = new WebtRemoteService(args[2], con);
			WebtBuffer tx = svc.createStringBuffer();
			tx.setString(args[3]);
			WebtBuffer rx = svc.tpcall(tx);
			System.out.println(rx.getString());
		} finally {
			con.close();
		}
	}
}
