/*
 * Issues process-wide int IDs from two static counters guarded by the class lock; connection IDs
 * run from 0 to 99998, and group IDs are multiples of 100000.
 */
package tmax.webt.io;

public class WebtIdGenerator {

    public static final int CONNECTION_ID_START = 0;
    public static final int GROUP_ID_START = 100000;
    private static int connectionIDSequencer = CONNECTION_ID_START;
    private static int groupIDSequencer = GROUP_ID_START;

    public static synchronized int createConnectionID() {
        if ((connectionIDSequencer+1) >= GROUP_ID_START) connectionIDSequencer = CONNECTION_ID_START;
        try {
            return connectionIDSequencer;
        } finally {
            // Runs after the return value is fixed, so the caller gets the value from before the
            // increment.
            connectionIDSequencer++;
        }
    }

    public static synchronized int createGroupID() {
        // Resetting here keeps the next addition of 100000 from overflowing int.
        if (groupIDSequencer >= Integer.MAX_VALUE - GROUP_ID_START) groupIDSequencer = GROUP_ID_START;
        try {
            return groupIDSequencer;
        } finally {
            groupIDSequencer += GROUP_ID_START;
        }
    }
}
