/*
 * Creates and migrates the SQLite file athena_log.db at schema version 5. It holds six log and
 * memory tables, each built and removed by its table class. Upgrades step through each version in
 * turn, while any downgrade drops and recreates all tables.
 */
package app.athena.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import app.util2.Logger;

public class LogDbHelper extends SQLiteOpenHelper {

    public LogDbHelper(Context context) {
        super(context, "athena_log.db", null, 5);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Logger.debugAssert("LogDbHelper", "LogDbHelper onCreate()");
        try {
            AppExitInfoTable.createTable(db);
            ForceKillHistoryTable.createTable(db);
            AbnormalProcessMemoryTable.createTable(db);
            PackageMemoryTable.createTable(db);
            ProcsMemoryTable.createTable(db);
            ForceLimitPackageTable.createTable(db);
        } catch (Exception e) {
            Logger.debugAssert("LogDbHelper", "LogDbHelper get error: " + e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Each intermediate step runs in order. For example, going from 2 to 5 runs steps 3, 4 and
        // 5.
        for (int version = oldVersion + 1; version <= newVersion; ++version) {
            upgradeTo(db, version);
        }
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Each step down repeats the same full drop and recreate, so every stored row is lost. For
        // example, going from 7 to 5 runs it twice.
        for (int version = oldVersion - 1; version >= newVersion; --version) {
            downgradeTo(db, version);
        }
    }

    private void upgradeTo(SQLiteDatabase db, int newVersion) {
        Logger.debugAssert("LogDbHelper", "database upgrade to " + newVersion);
        // No step creates AppExitInfoTable, so upgrades assume it already exists from version 1.
        // Step 4 rebuilds the three memory tables, which discards their rows.
        switch (newVersion) {
            case 2:
                ForceKillHistoryTable.createTable(db);
                break;
            case 3:
                AbnormalProcessMemoryTable.createTable(db);
                PackageMemoryTable.createTable(db);
                ProcsMemoryTable.createTable(db);
                break;
            case 4:
                AbnormalProcessMemoryTable.dropTable(db);
                PackageMemoryTable.dropTable(db);
                ProcsMemoryTable.dropTable(db);
                AbnormalProcessMemoryTable.createTable(db);
                PackageMemoryTable.createTable(db);
                ProcsMemoryTable.createTable(db);
                break;
            case 5:
                ForceLimitPackageTable.createTable(db);
                break;
            default:
                break;
        }
    }

    private void downgradeTo(SQLiteDatabase db, int version) {
        Logger.debugAssert("LogDbHelper", "database downgrade to " + version);
        try {
            // All tables are dropped before any is recreated. The version argument is used only in
            // the log message.
            AppExitInfoTable.dropTable(db);
            ForceKillHistoryTable.dropTable(db);
            AbnormalProcessMemoryTable.dropTable(db);
            PackageMemoryTable.dropTable(db);
            ProcsMemoryTable.dropTable(db);
            ForceLimitPackageTable.dropTable(db);

            AppExitInfoTable.createTable(db);
            ForceKillHistoryTable.createTable(db);
            AbnormalProcessMemoryTable.createTable(db);
            PackageMemoryTable.createTable(db);
            ProcsMemoryTable.createTable(db);
            ForceLimitPackageTable.createTable(db);
        } catch (Exception e) {
            Logger.debugAssert("LogDbHelper", "onDowngrade dropTable() get error: " + Log.getStackTraceString(e));
        }
    }
}
