/*
 * Creates and drops the app_memory table, keyed by package name, with foreground PSS and RSS
 * values each paired with a count column; DbOpenHelper creates it on first run, on upgrade to
 * version 4 or 5 and after a downgrade.
 */
package app.athena.db;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import app.util2.Logger;

public class AppMemoryTable {
    public static final Uri CONTENT_URI = Uri.parse("content://com.oplus.athena.database/" +
            "app_memory");

    public static void createTable(SQLiteDatabase db) {
        StringBuilder sb = new StringBuilder();
        // package_name is the primary key, so each package has at most one row.
        sb.append("CREATE TABLE IF NOT EXISTS ").append("app_memory")
                .append("(").append("package_name").append(" ").append("TEXT")
                .append(" ").append("PRIMARY KEY").append(", ").append("fg_pss")
                .append(" ").append("INTEGER").append(", ").append("fg_pss_count")
                .append(" ").append("INTEGER").append(", ").append("fg_rss")
                .append(" ").append("INTEGER").append(", ").append("fg_rss_count")
                .append(" ").append("INTEGER").append(")");
        String sql = sb.toString();
        Logger.debugAssert("DBHelper", "create sql=" + sql);
        db.execSQL(sql);
    }

    public static void dropTable(SQLiteDatabase db) {
        StringBuilder sb = new StringBuilder();
        // Without IF EXISTS this throws when the table is absent.
        sb.append("DROP TABLE ").append("app_memory");
        String sql = sb.toString();
        Logger.debugAssert("DBHelper", "drop sql=" + sql);
        db.execSQL(sql);
    }
}
