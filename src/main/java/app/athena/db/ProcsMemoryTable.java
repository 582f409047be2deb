/*
 * Schema helper for one SQLite table. createTable and dropTable build DDL strings from the column
 * names below and the shared names and types in TableBase, log them, and execute them on the
 * database passed in.
 */
package app.athena.db;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import app.util2.Logger;

public class ProcsMemoryTable extends TableBase implements BaseColumns {
    public static void createTable(SQLiteDatabase db) {
        // ab_id becomes INTEGER PRIMARY KEY, SQLite's rowid alias, so rows inserted without it get
        // the next id. ab_flag and leak_type are NOT NULL, so a ContentValues lacking either makes
        // insert return -1. Counts, times and durations are INTEGER, while the history, memory
        // info, list, reserve and note columns are TEXT. IF NOT EXISTS lets repeat calls leave an
        // existing table untouched.
        String sql = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME +"(" + COL_ID +" " + TYPE_INT
                + " " + TYPE_INT_EXTRA + ", " + COL_ABNORMAL_FLAG + " " + TYPE_INT + " NOT NULL"
                + ", " + COL_LEAK_TYPE + " " + TYPE_INT + " NOT NULL" + ", " + COL_MEM_RAM + " " + TYPE_INT
                + ", " + COL_THRESHOD + " " + TYPE_INT + ", " + COL_STATUS + " " + TYPE_INT
                + ", " + COL_REPORT_CNT + " " + TYPE_INT + ", " + COL_NORMAL_CNT + " " + TYPE_INT
                + ", " + COL_CONFIRM_TIME + " " + TYPE_INT + ", " + COL_NORMAL_DURING + " " + TYPE_INT
                + ", " + COL_ABNORMAL_DURING + " " + TYPE_INT
                + ", " + COL_CREATE_TIME + " " + TYPE_INT
                + ", " + COL_DELAY_RESTORE_DEADLINE + " " + TYPE_INT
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

        Logger.debugAssert("LogDbProvider", "create sql=" + sql);
        // A malformed statement makes execSQL throw SQLException, which reaches the caller.
        db.execSQL(sql);
    }

    public static void dropTable(SQLiteDatabase db) {
        // There is no IF EXISTS, so dropping a table that is absent throws.
        String sql = "DROP TABLE "+ TABLE_NAME;
        Logger.debugAssert("LogDbProvider", "drop sql=" + sql);
        db.execSQL(sql);
    }

    /**
     * Public so callers can pass it as the tableName argument to AthenaDatabase; the column names
     * below are private to this class.
     */
    public static final String TABLE_NAME = "abnormal_kernel_memory";

    // column name define
    private static final String COL_MEM_RAM = "mem";

    /**
     * Changing any of these strings does not alter a table that already exists, because
     * createTable uses IF NOT EXISTS.
     */
    private static final String COL_THRESHOD = "threshold";
    private static final String COL_STATUS = "status";
    private static final String COL_REPORT_CNT = "report_count";
    private static final String COL_NORMAL_CNT = "became_normal_count";
    private static final String COL_CONFIRM_TIME = "confirm_time";
    private static final String COL_NORMAL_DURING = "normal_duration";
    private static final String COL_ABNORMAL_DURING = "abnormal_duration";
    private static final String COL_CREATE_TIME = "create_time";
    private static final String COL_DELAY_RESTORE_DEADLINE = "delay_restore_deadline";
    private static final String COL_CONFIRM_MEM_INFO = "confirm_mem_info";
    private static final String COL_HISTORY_Q = "history_q";
    private static final String COL_DEBUG_STATUS_LIST = "debug_status_list";
    private static final String COL_DUMP_STATUS_LIST = "dump_status_list";
    private static final String COL_DUMP_FILE_TIMEOUT_LIST = "dump_file_timeout_list";
    private static final String COL_HPROF_FILE_SIZE_LIST = "hprof_file_size_list";
    private static final String COL_RESERVE_ONE = "dump_reserve_one";
    private static final String COL_RESERVE_TWO = "dump_reserve_two";
    private static final String COL_NOTE = "note";
}
