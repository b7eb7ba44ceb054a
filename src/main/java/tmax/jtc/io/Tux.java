/*
 * Protocol constants: a magic number, control and XA message opcodes, and their printable names.
 */
package tmax.jtc.io;

public interface Tux {
    String issue = "2004.01.29 09:44";

    //MAGIC --> 0x73
    int MAGIC = 0x73903842;

    //Control message
    int TPCALL = 1;
    int TPSUCCESS = 2;
    int TPFAIL = 3;
    int TPCONNECT = 4;
    // RESERVED 5
    int TPDISCON = 6;
    // XA Control message
    int TPPREPARE = 7;
    int TPREADY = 8;
    int TPCOMMIT = 9;
    int TPDONE = 10;
    int TPCOMPLETE = 11;
    int TPROLLBACK = 12;
    int TPHERURISTC = 13;
    
    int TPSTART = 14;
    int TPSTART_RPLY = 15;
    
    /**
     * The array is indexed by opcode minus one, so TPCALL 1 maps to msg[0] and TPPREPARE 7 to
     * msg[6]. Opcodes without a name, such as TPCONNECT 4, map to an empty string.
     */
    String[] msg = { "tpcall",  "tpsuccess", "tpfail", "", "",
                    "", "prepare", "ready", "commit", "done", "",
                    "rollback", "", "start", "session"
                    };
}
