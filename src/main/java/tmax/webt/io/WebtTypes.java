package tmax.webt.io;

public class WebtTypes implements Webt {
  public static boolean syncMessage(int msgtype) {
    switch(msgtype%1000) {
    case 1:
    case 2:
    case 3:
    case 5:
    case 17:
    case 18:
    case 27:
    case 28:
    case 30:
    case 32:
    case 33:
    case 46:
    case 112:
    case 113:
    case 114:
    case 127:
    case 149:
    case 150:
    case 166:
    case 173:
      return true;
    default:
      break;
    }

    return false;
  }

  public static boolean eventMessage(int msgtype) {
    switch(msgtype%1000) {
    case 4:
    case 12:
    case 13:
    case 14:
    case 19:
      return true;
    default:
      break;
    }

    return false;
  }
}
