/*
 * Holds the schema of the per-package abnormal memory table: column name constants plus static
 * statements that create or drop it on a database the caller supplies. createTable builds one
 * CREATE TABLE statement from these names together with the type constants and id, flag and
 * leak-type column names inherited from TableBase, and PkgEventStore reads rows back through the
 * same column names.
 */
package app.athena.db;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import app.util2.Logger;

public class PackageMemoryTable extends TableBase implements BaseColumns {

    public static void createTable(SQLiteDatabase db) {
        // IF NOT EXISTS leaves an existing table untouched, so this can run on every open. The id
        // column gets TYPE_INT followed by TYPE_INT_EXTRA; the abnormal flag, leak type, uid and
        // pkg columns are NOT NULL, so a row missing any of them is rejected, while the rest may
        // be null.
        String sql = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME +"(" + COL_ID +" " + TYPE_INT + " " + TYPE_INT_EXTRA
                + ", " + COL_ABNORMAL_FLAG + " " + TYPE_INT + " NOT NULL"
                + ", " + COL_LEAK_TYPE + " " + TYPE_INT + " NOT NULL"
                + ", " + COL_UID + " " + TYPE_INT + " NOT NULL"
                + ", " + COL_PKG + " " + TYPE_TEXT + " NOT NULL"
                + ", " + COL_FOREGROUND + " " + TYPE_INT + ""
                + ", " + COL_PRIORITY + " " + TYPE_INT
                + ", " + COL_IS_SYSTEM_APP + " " + TYPE_INT
                + ", " + COL_CONFIRM_TIME + " " + TYPE_INT
                + ", " + COL_NORMAL_DURING + " " + TYPE_INT
                + ", " + COL_ABNORMAL_DURING + " " + TYPE_INT
                + ", " + COL_DELAY_RESTORE_DEADLINE + " " + TYPE_INT
                + ", " + COL_PROC_CNT + " " + TYPE_INT
                + ", " + COL_TOTAL_RSS + " " + TYPE_INT
                + ", " + COL_TOTAL_PSS + " " + TYPE_INT
                + ", " + COL_TOTAL_ION + " " + TYPE_INT
                + ", " + COL_TOTAL_GPU + " " + TYPE_INT
                + ", " + COL_TOTAL_SHMEM + " " + TYPE_INT
                + ", " + COL_DALVIK + " " + TYPE_INT
                + ", " + COL_NATIVE + " " + TYPE_INT
                + ", " + COL_FILE + " " + TYPE_INT
                + ", " + COL_SWAP + " " + TYPE_INT
                + ", " + COL_ANON + " " + TYPE_INT
                + ", " + COL_STATUS + " " + TYPE_INT
                + ", " + COL_IS_DIED + " " + TYPE_INT
                + ", " + COL_REPORT_CNT + " " + TYPE_INT
                + ", " + COL_NORMAL_CNT + " " + TYPE_INT
                + ", " + COL_CREATE_TIME + " " + TYPE_INT
                + ", " + COL_HISTORY_Q + " " + TYPE_TEXT
                + ", " + COL_CONFIRM_MEM_INFO + " " + TYPE_TEXT
                + ", " + COL_DEBUG_STATUS_LIST + " " + TYPE_TEXT
                + ", " + COL_DUMP_STATUS_LIST + " " + TYPE_TEXT
                + ", " + COL_DUMP_FILE_TIMEOUT_LIST + " " + TYPE_TEXT
                + ", " + COL_HPROF_FILE_SIZE_LIST + " " + TYPE_TEXT
                + ", " + COL_RESERVE_ONE + " " + TYPE_TEXT
                + ", " + COL_RESERVE_TWO + " " + TYPE_TEXT
                + ", " + COL_NOTE + " " + TYPE_TEXT
                + ")";

        // Logs the full statement under the LogDbProvider tag before running it.
        Logger.debugAssert("LogDbProvider", "create sql=" + sql);
        db.execSQL(sql);
    }

    public static void dropTable(SQLiteDatabase db) {
        // Has no IF EXISTS, so execSQL throws SQLException when the table is absent; call it only
        // when the table exists.
        String sql = "DROP TABLE "+ TABLE_NAME;
        Logger.debugAssert("LogDbProvider", "drop sql=" + sql);
        db.execSQL(sql);
    }

    // table name
    public static final String TABLE_NAME = "abnormal_package_memory";

    // column name define
    public static final String COL_UID = "uid";
    public static final String COL_PKG = "pkg";

    public static final String COL_FOREGROUND = "foreground";
    public static final String COL_PRIORITY = "p_type";
    public static final String COL_IS_SYSTEM_APP = "system";
    /**
     * Compared against SystemClock.elapsedRealtime() and the app start time when PkgEventStore
     * looks for expired rows.
     */
    public static final String COL_CONFIRM_TIME = "confirm_time";
    public static final String COL_NORMAL_DURING = "normal_duration";
    public static final String COL_ABNORMAL_DURING = "abnormal_duration";
    /**
     * Read back as a long, unlike most other integer columns here.
     */
    public static final String COL_DELAY_RESTORE_DEADLINE = "delay_restore_deadline";
    public static final String COL_PROC_CNT = "proc_cnt";
    public static final String COL_TOTAL_RSS = "rss";
    public static final String COL_TOTAL_PSS = "pss";
    public static final String COL_TOTAL_ION = "ion";

    public static final String COL_TOTAL_GPU = "gpu";
    public static final String COL_TOTAL_SHMEM = "shmem";
    public static final String COL_DALVIK = "dalvik";
    public static final String COL_NATIVE = "native";
    public static final String COL_FILE = "file";
    public static final String COL_SWAP = "swap";
    public static final String COL_ANON = "anon";
    public static final String COL_STATUS = "status";
    public static final String COL_IS_DIED = "is_died";
    /**
     * report_count and became_normal_count are read back cast to short, so stored values above
     * 32767 wrap.
     */
    public static final String COL_REPORT_CNT = "report_count";
    public static final String COL_NORMAL_CNT = "became_normal_count";
    /**
     * Used as the cut-off column in PkgEventStore.getRecordsCreatedBefore.
     */
    public static final String COL_CREATE_TIME = "create_time";
    public static final String COL_CONFIRM_MEM_INFO = "confirm_mem_info";
    public static final String COL_HISTORY_Q = "history_q";
    public static final String COL_DEBUG_STATUS_LIST = "debug_status_list";
    public static final String COL_DUMP_STATUS_LIST = "dump_status_list";
    public static final String COL_DUMP_FILE_TIMEOUT_LIST = "dump_file_timeout_list";
    public static final String COL_HPROF_FILE_SIZE_LIST = "hprof_file_size_list";
    /**
     * PkgEventStore reads dump_reserve_one back as the trace time stamps.
     */
    public static final String COL_RESERVE_ONE = "dump_reserve_one";
    public static final String COL_RESERVE_TWO = "dump_reserve_two";
    /**
     * Private, unlike the other names, so only createTable can use it; readers spell "note" out.
     */
    private static final String COL_NOTE = "note";

}
