/*
 * Classifies Webt message types after reducing them modulo 1000, so a type equal to 2000 plus a
 * base type counts as that base type.
 */
package tmax.webt.io;

public class WebtTypes implements Webt {
  /**
   * True for request types whose reply a caller awaits through receiveSyncMessage; enqueue sends
   * such replies to the sync queue.
   */
  public static boolean syncMessage(int msgtype) {
    switch(msgtype%1000) {
    case TM_TPSTART:
    case TM_TPEND:
    case TM_TPCALL:
    case TM_TPCONNECT:
    case TM_TPENQ:
    case TM_TPDEQ:
    case TM_TPQSTAT:
    case TM_TPACALL_BLOCK:
    case TM_TPREISSUE:
    case TM_TX_COMMIT:
    case TM_TX_ROLLBACK:
    case TM_TPGETSVG:
    case TM_XA_PREPARE:
    case TM_XA_COMMIT:
    case TM_XA_RBACK:
    case TM_XA_RECOVER:
    case TM_XA_START:
    case TM_XA_END:
    case TM_GET_ACTIVESVR:
    case TM_TX_RECOVER:
      return true;
    default:
      break;
    }

    return false;
  }

  /**
   * True for the types EventHandler may consume: acall replies and four notification kinds.
   */
  public static boolean eventMessage(int msgtype) {
    switch(msgtype%1000) {
    case TM_TPACALL:
    case TM_TPPOST:
    case TM_TPBROADCAST:
    case TM_TPNOTIFY:
    case TM_TPSENDTOCLI:
      return true;
    default:
      break;
    }

    return false;
  }
}
