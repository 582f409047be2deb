/*
 * Builds and removes the SQLite table app_exit_info, one row per recorded process exit with
 * package, process, reason codes, ids and memory figures. Both methods run directly on the
 * database the caller passes.
 */
package app.athena.db;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import app.util2.Logger;

public class AppExitInfoTable implements BaseColumns {

    public static void createTable(SQLiteDatabase db) {
        StringBuilder sb = new StringBuilder();
        // IF NOT EXISTS leaves an existing table and its old columns untouched; _ID comes from
        // BaseColumns, and AUTOINCREMENT keeps SQLite from reusing an id even after the highest
        // row is deleted.
        sb.append("CREATE TABLE IF NOT EXISTS ")
                .append("app_exit_info")
                .append("(")
                .append(_ID).append(" ").append("INTEGER").append(" ").append("PRIMARY KEY").append(" ").append("AUTOINCREMENT")
                .append(", ").append("time").append(" ").append("INTEGER")
                .append(", ").append("pkg").append(" ").append("TEXT")
                .append(", ").append("proc").append(" ").append("TEXT")
                .append(", ").append("reason").append(" ").append("INTEGER")
                .append(", ").append("sub_reason").append(" ").append("INTEGER")
                .append(", ").append("description").append(" ").append("TEXT")
                .append(", ").append("repeat_cnt").append(" ").append("INTEGER")
                .append(", ").append("pid").append(" ").append("INTEGER")
                .append(", ").append("uid").append(" ").append("INTEGER")
                .append(", ").append("pss").append(" ").append("INTEGER")
                .append(", ").append("importance").append(" ").append("INTEGER")
                .append(", ").append("repeat_time").append(" ").append("TEXT")
                .append(")");

        String sql = sb.toString();
        Logger.debugAssert("LogDbProvider", "create sql=" + sql);

        db.execSQL(sql);
    }

    public static void dropTable(SQLiteDatabase db) {
        String sql = "DROP TABLE " + "app_exit_info";
        Logger.debugAssert("LogDbProvider", "drop sql=" + sql);

        // A missing table makes this DROP TABLE throw SQLException to the caller, since it has no
        // IF EXISTS.
        db.execSQL(sql);
    }
}
