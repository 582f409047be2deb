/*
 * Shared column names and SQLite type keywords that table classes such as ProcsMemoryTable
 * concatenate into CREATE TABLE statements.
 */
package app.athena.db;

public class TableBase {
    public TableBase() {
    }

    // Common columns
    public static final String COL_ID = "ab_id";
    public static final String COL_ABNORMAL_FLAG = "ab_flag";
    public static final String COL_LEAK_TYPE = "leak_type";

    // Type info
    public static final String TYPE_INT = "INTEGER";
    public static final String TYPE_INT_EXTRA = "PRIMARY KEY";

    public static final String TYPE_TEXT = "TEXT";

}
