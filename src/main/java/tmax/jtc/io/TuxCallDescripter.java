/*
 * Tracks one outstanding call: arrived hands in the reply while another thread blocks in
 * waitReply, and both synchronize on this object. hashCode and equals come only from the Key built
 * from the call's header.
 */
package tmax.jtc.io;

import tmax.jtc.util.TuxFieldTable;
import tmax.webt.io.WebtLogger;
import tmax.webt.util.WebtTimer;

public class TuxCallDescripter {
    private Key key;
    private TuxBuffer rcvData;
    private TuxFieldTable table;

    public TuxCallDescripter(TuxHeader header, TuxFieldTable table){
        key = new Key(header);
        this.table = table;
    }

    public synchronized void arrived(TuxBuffer data ){
        rcvData = data;
        WebtLogger.getDefaultLogger().dev("data arrived");
        notifyAll();
    }
    
    public synchronized boolean isArrived(){
        if(rcvData != null) return true;
        else return false;
    }
    
    public Key getKey(){ return key; }
    public void setTable(TuxFieldTable fieldTable){this.table = fieldTable;}
    public TuxFieldTable getTable(){ return table; }
    /**
     * The loop waits again after early or spurious wakeups, until a reply is present or the timer
     * runs out. On timeout it returns a TuxControlBuffer carrying Tux.TPFAIL, never null.
     */
    public synchronized TuxBuffer waitReply(WebtTimer timer) throws InterruptedException {
        WebtLogger.getDefaultLogger().dev("start wait reply");
        while (rcvData == null && timer.remaining() > 0) {
            this.wait(timer.remaining());
            timer.elapsed();
        }
        WebtLogger.getDefaultLogger().dev("exit wait reply");

        // no reply within the timeout: return a control buffer instead
        return rcvData != null ? rcvData : new TuxControlBuffer(Tux.TPFAIL, 13);
    }

    public int hashCode(){
        return key.hashCode();
    }
    
    public boolean equals(Object obj){
        if(obj == null || !(obj instanceof TuxCallDescripter))
            return false;
        Key another = ((TuxCallDescripter)obj).key;
        return key.equals(another);
    }
    
    public String toString(){
      // Prefixes Object's identity hash, so two descriptors with equal keys still print
      // differently.
      return "["+super.hashCode()+"] "+key.toString();
    }
    
}
