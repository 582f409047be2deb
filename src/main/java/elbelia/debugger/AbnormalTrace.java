package elbelia.debugger;

import android.content.ContentValues;

/**
 * Debugger trail of one abnormal record: when dump status reports arrived (with their status) and
 * which dump files timed out. Stored in the trace columns of the abnormal memory tables.
 */
public class AbnormalTrace {
    /** "ddHHmmss(status)" entries joined by "-", appended by AbnormalRecord.applyDumpStatus. */
    public String timeStamps = null;
    /** Timed-out dump files: "#" within one report, "-" between reports. */
    public String timeoutList = null;

    /**
     * Writes the trace into a table row: the timeout list in dump_file_timeout_list and the time
     * stamps in dump_reserve_one, the two columns the stores read back.
     */
    public void fill(ContentValues values) {
        // Null fields are put too, so filling a row clears the columns the trace has no value for.
        values.put("dump_file_timeout_list", timeoutList);
        values.put("dump_reserve_one", timeStamps);
    }

    @Override
    public String toString() {
        // For logs only; the stored form is the two columns written by fill.
        return "time_stamps=" + timeStamps + ", timeout_list=" + timeoutList;
    }
}
