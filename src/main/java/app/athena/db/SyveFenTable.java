/*
 * Creates and drops the app_frozen table, whose rows hold an autoincrement _id, a required type
 * text and a white_list text; DbOpenHelper creates it on first run, at version 7 and after a
 * downgrade.
 */
package app.athena.db;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;

import app.util2.Logger;

public final class SyveFenTable implements BaseColumns {
    public static final Uri CONTENT_URI = Uri.parse("content://com.oplus.athena.database/" +
            "app_frozen");

    public static void createTable(SQLiteDatabase db) {
        StringBuilder sb = new StringBuilder();
        // type is NOT NULL, so an insert without it fails; white_list may be null.
        sb.append("CREATE TABLE IF NOT EXISTS ").append("app_frozen")
                .append("(").append(_ID).append(" ").append("INTEGER").append(" ")
                .append("PRIMARY KEY").append(" ").append("AUTOINCREMENT").append(", ")
                .append("type").append(" ").append("TEXT").append(" NOT NULL")
                .append(", ").append("white_list").append(" ").append("TEXT")
                .append(")");
        String sql = sb.toString();
        Logger.debugAssert("DBHelper", "create sql=" + sql);
        db.execSQL(sql);
    }

    public static void dropTable(SQLiteDatabase db) {
        StringBuilder sb = new StringBuilder();
        // Without IF EXISTS this fails when the table is absent, which onDowngrade catches and
        // logs.
        sb.append("DROP TABLE ").append("app_frozen");
        String sql = sb.toString();
        Logger.debugAssert("DBHelper", "drop sql=" + sql);
        db.execSQL(sql);
    }
}
