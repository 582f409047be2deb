/*
 * Opens athena.db at schema version 8 and keeps its tables in step with that version. A new file
 * gets every table from onCreate. An older file is moved up one version at a time through
 * upgradeTo. A newer file is rebuilt by dropping and recreating all five tables, which discards
 * their rows.
 */
package app.athena.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import app.util2.Logger;

public class DbOpenHelper extends SQLiteOpenHelper {

    public DbOpenHelper(Context context) {
        super(context, "athena.db", null, 8);
    }

    /**
     * Applies the changes for exactly one target version; versions below 3 and above 8 change
     * nothing.
     */
    private void upgradeTo(SQLiteDatabase db, int version) {
        Logger.debugAssert("DBHelper", "database upgrade to " + version);
        switch(version) {
            case 3:
                HighMemWaterMarkTable.createTable(db);
                break;
            case 4:
            // Versions 4 and 5 both create app_memory; when both are crossed, IF NOT EXISTS makes
            // the second call a no-op.
            case 5:
                AppMemoryTable.createTable(db);
                break;
            case 6:
                AbnormalCleanupTable.createTable(db);
                break;
            case 7:
                UnstableRecordTable.createTable(db);
                SyveFenTable.createTable(db);
                break;
            case 8:
                // recreate the high memory water mark table
                HighMemWaterMarkTable.dropTable(db);
                HighMemWaterMarkTable.createTable(db);
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Logger.debugAssert("DBHelper", "DBHelper onCreate()");
        // A failure here is only logged, so the tables after the failing one are not created.
        try {
            UnstableRecordTable.createTable(db);
            SyveFenTable.createTable(db);
            HighMemWaterMarkTable.createTable(db);
            AppMemoryTable.createTable(db);
            AbnormalCleanupTable.createTable(db);
        } catch (Exception e) {
            Logger.debugAssert("DBHelper", "DBHelper onCreate() get error: "
                    + Log.getStackTraceString(e));
        }
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A failing drop or create ends the sequence at that step and is only logged.
        try {
            HighMemWaterMarkTable.dropTable(db);
            AppMemoryTable.dropTable(db);
            AbnormalCleanupTable.dropTable(db);
            UnstableRecordTable.dropTable(db);
            SyveFenTable.dropTable(db);
            UnstableRecordTable.createTable(db);
            SyveFenTable.createTable(db);
            HighMemWaterMarkTable.createTable(db);
            AppMemoryTable.createTable(db);
            AbnormalCleanupTable.createTable(db);
        } catch (Exception e) {
            Logger.debugAssert("DBHelper", "onDowngrade dropTable() get error: "
                    + Log.getStackTraceString(e));
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Runs every step between the two versions in order. For example, going from old 5 to new
        // 8 calls upgradeTo with 6, 7 and 8.
        for (int version = oldVersion + 1; version <= newVersion; ++version) {
            upgradeTo(db, version);
        }
    }
}
