package tmax.webt.io.queue;

import tmax.webt.WebtBuffer;
import tmax.webt.util.WebtTimer;

/**
 * Represents request object that holds data related to Webt request, such as
 * request data, descriptor and reply buffer.
 * 
 */
public class WebtRequestHandler extends WebtRequest {
	private boolean arrived = false;
	private WebtBuffer reply;

	/**
	 * Creates a WebtRequestHandler object with a descriptor.
	 *
	 * @param reqDes request descriptor
      */
	public WebtRequestHandler(int reqDes) {
         super(reqDes);
    }

	/**
	 * Signals to all threads that may waiting for this request data
	 * to receive the new reply data.
	 * 
	 * @param reply reply data buffer
	 */
	public synchronized void arrived(WebtBuffer reply) {
		this.reply = reply;
		this.arrived = true;
		notifyAll();
	}

	/**
	 * Checks if reply data has already been set. If it is true, then it will be
	 * returned back else null value gets returned back.
	 * 
	 * @return <code>WebtBuffer</code> reply object
	 * @see #arrived(WebtBuffer)
	 */
	public synchronized WebtBuffer checkReply() {
		if(arrived) {
		    arrived = false;
		    return(this.reply);
		}
		return null;
	}

	/**
	 * Waits for the reply until it arrives or the timer runs out.
	 * 
	 * @param timer the timer associated with a waiting thread
	 * @return <code>WebtBuffer</code> reply object
	 * @see Object#wait()
	 */
	public synchronized WebtBuffer waitReply(WebtTimer timer) {
		while ( !arrived && timer.remaining() > 0) {
			try { 
				wait(timer.remaining()); 
			} catch(InterruptedException e) {
			    /* ignore */
			}
			timer.elapsed();
		}
		return(returnReply());
	}

	/**
	 * Returns reply data buffer and clears it from this request.
	 * 
	 * @return <code>WebtBuffer</code> reply object
	 */
	public synchronized WebtBuffer returnReply() {
		WebtBuffer buff = this.reply;
		this.reply = null;
		return buff;
	}
	
	/**
	 * Marks this request as done without a reply and wakes up waiting threads.
	 * 
	 */
	public synchronized void canceled() {
		arrived = true;
		notifyAll();
	}
}
