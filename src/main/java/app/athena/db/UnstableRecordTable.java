/*
 * Creates and drops the unstable_record table; DbOpenHelper creates it on first run, at version 7
 * and after a downgrade. Each row has an autoincrement _id; text fields for key, package,
 * exception class, message and reason; an INTEGER user id; two INTEGER times; and an INTEGER
 * count.
 */
package app.athena.db;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;

import app.util2.Logger;

public class UnstableRecordTable implements BaseColumns {
    public static final Uri CONTENT_URI = Uri.parse("content://com.oplus.athena.database/" +
            "unstable_record");

    public static void createTable(SQLiteDatabase db) {
        StringBuilder sb = new StringBuilder();
        // No column except _id is unique or required, so duplicate keys and nulls are stored as
        // given.
        sb.append("CREATE TABLE IF NOT EXISTS ").append("unstable_record")
                .append("(").append(_ID).append(" ").append("INTEGER").append(" ")
                .append("PRIMARY KEY").append(" ").append("AUTOINCREMENT").append(", ")
                .append("unstable_key").append(" ").append("TEXT")
                .append(", ").append("user_id").append(" ").append("INTEGER")
                .append(", ").append("package_name").append(" ").append("TEXT")
                .append(", ").append("exception_class").append(" ").append("TEXT")
                .append(", ").append("exception_msg").append(" ").append("TEXT")
                .append(", ").append("unstable_reason").append(" ").append("TEXT")
                .append(", ").append("restrict_begin_time").append(" ").append("INTEGER")
                .append(", ").append("last_unstable_time").append(" ").append("INTEGER")
                .append(", ").append("frequent_unstable_count").append(" ").append("INTEGER")
                .append(")");
        String sql = sb.toString();
        Logger.debugAssert("DBHelper", "create sql=" + sql);
        db.execSQL(sql);
    }

    public static void dropTable(SQLiteDatabase db) {
        StringBuilder sb = new StringBuilder();
        // Plain DROP TABLE throws when the table is missing, so callers must expect an
        // SQLException.
        sb.append("DROP TABLE ").append("unstable_record");
        String sql = sb.toString();
        Logger.debugAssert("DBHelper", "drop sql=" + sql);
        db.execSQL(sql);
    }
}
