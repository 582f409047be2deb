/*
 * Creates and drops the abnormal_application_cleanup table, whose rows hold an autoincrement _id,
 * a TEXT record time and two INTEGER cleanup counts; DbOpenHelper creates it on first run, on
 * upgrade to version 6 and after a downgrade.
 */
package app.athena.db;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;

import app.util2.Logger;

public class AbnormalCleanupTable implements BaseColumns {
    /**
     * Content URI whose last path segment is this table's name.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://com.oplus.athena.database/" +
            "abnormal_application_cleanup");

    public static void createTable(SQLiteDatabase db) {
        StringBuilder sb = new StringBuilder();
        // IF NOT EXISTS turns a second call into a no-op, so the create and upgrade paths can both
        // run it without error.
        sb.append("CREATE TABLE IF NOT EXISTS ").append("abnormal_application_cleanup")
                .append("(").append(_ID).append(" ").append("INTEGER").append(" ")
                .append("PRIMARY KEY").append(" ").append("AUTOINCREMENT").append(", ")
                .append("record_time").append(" ").append("TEXT")
                .append(", ").append("record_abnormal_mem_cleanup").append(" ").append("INTEGER")
                .append(", ").append("record_abnormal_app_cleanup").append(" ").append("INTEGER")
                .append(")");
        String sql = sb.toString();
        Logger.debugAssert("DBHelper", "create sql=" + sql);
        db.execSQL(sql);
    }

    public static void dropTable(SQLiteDatabase db) {
        StringBuilder sb = new StringBuilder();
        sb.append("DROP TABLE ").append("abnormal_application_cleanup");
        String sql = sb.toString();
        Logger.debugAssert("DBHelper", "drop sql=" + sql);
        db.execSQL(sql);
    }
}
