/*
 * Stress test for FileRelationStorage: 50 threads each run 100 rounds that append a record and
 * sometimes remove it again, all against one storage and one shared random generator.
 */
package tmax.webt.jeus;

import java.io.IOException;
import java.util.Random;

import javax.transaction.xa.Xid;

import tmax.webt.util.SynchronizedInt;

public class StorageTest {
	private static int threadCount = 50;
	private static int roundCount = 100;
	
	private Random rnd;
	private FileRelationStorage storage;
	
	private StorageTest() throws IOException {
		rnd = new Random(System.currentTimeMillis());
		storage = new FileRelationStorage("logs/jms", "test", 256);
		storage.initialize();
	}
	
	private void test() throws InterruptedException {
		Thread[] threads = new Thread[threadCount];
		for ( int i = 0 ; i<threads.length ; i++) {
			threads[i] = new Thread(new Testor());
			threads[i].start();
		}
		
		for ( int i = 0 ; i<threads.length ; i++) {
			threads[i].join();
		}
	}
	
	private class Testor implements Runnable {
		private SynchronizedInt sequencer;
		private int bqid;

		private Testor() {
			this.sequencer = new SynchronizedInt(0, 1, Integer.MAX_VALUE);
			// Each thread's keys share this random value; the sequence tells its own records
			// apart.
			this.bqid = rnd.nextInt();
		}
		
		public void run() {
			int rounds = roundCount;
			while(rounds-- > 0) {
				try {
					TmaxXid txid = writeLink();
					// nextInt(10) returns 0 to 9, so values 0, 1 and 2 remove the record: about 3
					// rounds in 10.
					if ( rnd.nextInt(10) < 3) {
						removeLink(txid);
					}
				} catch (IOException e) {
					// An I/O failure ends this thread's rounds; the other threads keep running.
					e.printStackTrace();
					break;
				}
			}
		}
		private TmaxXid writeLink() throws IOException {
			Xid xid = createXid();
			ExternalXid exid = new ExternalXid(xid);
			// The key takes the format id from the random Xid, the next value of this thread's
			// sequence and the thread's fixed value.
			TmaxXid txid = new TmaxXid(exid.getFormatId(), sequencer.increment(), bqid);
			storage.append(txid, exid, false);
			return txid;
		}
		
		private void removeLink(TmaxXid txid) throws IOException {
			storage.remove(txid);
		}
		
		private Xid createXid() {
			byte[] gtid = new byte[24];
			byte[] bqid = new byte[8];
			rnd.nextBytes(gtid);
			rnd.nextBytes(bqid);
			return new WebtXidImpl(gtid, bqid);
		}
	}
	
	public static void main(String[] args) throws IOException, InterruptedException {
		StorageTest test = new StorageTest();
		test.test();
	}
}
