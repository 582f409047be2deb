/*
 * Creates and drops the high_mem_water_mark table, one row per package name with uid, version
 * text, update time, process type and a total. DbOpenHelper creates it on first run and at version
 * 3, and at version 8 drops and recreates it, which discards its rows.
 */
package app.athena.db;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import app.util2.Logger;

public class HighMemWaterMarkTable {
    public static final Uri CONTENT_URI = Uri.parse("content://com.oplus.athena.database/"
            + "high_mem_water_mark");

    public static void createTable(SQLiteDatabase db) {
        StringBuilder sb = new StringBuilder();
        // package_name is the primary key, so the database rejects a second plain insert for the
        // same package.
        sb.append("CREATE TABLE IF NOT EXISTS ").append("high_mem_water_mark")
                .append("(").append("package_name").append(" ").append("TEXT")
                .append(" ").append("PRIMARY KEY").append(", ").append("uid")
                .append(" ").append("INTEGER").append(", ").append("version")
                .append(" ").append("TEXT").append(", ").append("update_time")
                .append(" ").append("INTEGER").append(", ").append("proc_type")
                .append(" ").append("INTEGER").append(", ").append("total")
                .append(" ").append("INTEGER").append(")");
        String sql = sb.toString();
        Logger.debugAssert("DBHelper", "create sql=" + sql);
        db.execSQL(sql);
    }

    public static void dropTable(SQLiteDatabase db) {
        StringBuilder sb = new StringBuilder();
        sb.append("DROP TABLE ").append("high_mem_water_mark");
        String sql = sb.toString();
        Logger.debugAssert("DBHelper", "drop sql=" + sql);
        db.execSQL(sql);
    }
}
