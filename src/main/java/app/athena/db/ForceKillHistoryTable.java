/*
 * Builds and removes the SQLite table force_kill_history, one row per package and user with two
 * timestamps and two TEXT history fields.
 */
package app.athena.db;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import app.util2.Logger;

public class ForceKillHistoryTable implements BaseColumns {

    public static void createTable(SQLiteDatabase db) {
        StringBuilder sb = new StringBuilder();
        // last_tip and uninstall_his are declared LONG, which under SQLite's affinity rules is
        // NUMERIC rather than INTEGER; whole numbers are still stored as integers.
        sb.append("CREATE TABLE IF NOT EXISTS ")
                .append("force_kill_history")
                .append("(")
                .append(_ID).append(" ").append("INTEGER").append(" ").append("PRIMARY KEY").append(" ").append("AUTOINCREMENT")
                .append(", ").append("pkg").append(" ").append("TEXT")
                .append(", ").append("uid").append(" ").append("INTEGER")
                .append(", ").append("user_id").append(" ").append("INTEGER")
                .append(", ").append("last_tip").append(" ").append("LONG")
                .append(", ").append("uninstall_his").append(" ").append("LONG")
                .append(", ").append("tip_his").append(" ").append("TEXT")
                .append(", ").append("fk_his").append(" ").append("TEXT")
                .append(")");

        String sql = sb.toString();
        db.execSQL(sql);

        // Logged after execSQL, so nothing is logged when the statement throws.
        Logger.debugAssert("LogDbTables", "createForceLimitTipHistoryTable sql=" + sql);
    }

    public static void dropTable(SQLiteDatabase db) {
        String sql = "DROP TABLE " + "force_kill_history";
        Logger.debugAssert("LogDbProvider", "drop sql=" + sql);

        // Throws SQLException when the table does not exist, as there is no IF EXISTS.
        db.execSQL(sql);
    }
}
