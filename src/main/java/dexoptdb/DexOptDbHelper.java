package dexoptdb;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.util2.Logger;

/**
 * Opens dexopt.db, which holds the "dexopt" table behind DexOptProvider: one row per launcher app,
 * with the fields of dexopt.DexOptRecord.
 */
public class DexOptDbHelper extends SQLiteOpenHelper {

    public DexOptDbHelper(Context context) {
        // Schema version 1; raising it runs onUpgrade, which drops every stored record.
        super(context, "dexopt.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // package_name is UNIQUE, so there is one row per package, and a second insert for a
        // stored package fails instead of adding a row. The column names must stay in step with
        // DexOptRecordDb.query, which gives an empty list when one is missing.
        String sql = "CREATE TABLE IF NOT EXISTS " + DexOptRecordDb.TABLE_NAME + "("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT"
                + ", " + DexOptRecordDb.COL_PACKAGE_NAME + " TEXT NOT NULL UNIQUE"
                + ", " + DexOptRecordDb.COL_VERSION_NAME + " TEXT"
                + ", " + DexOptRecordDb.COL_VERSION_CODE + " INTEGER"
                + ", " + DexOptRecordDb.COL_LAST_START_REASON + " TEXT"
                + ", " + DexOptRecordDb.COL_RECORD_COUNT + " INTEGER"
                + ", " + DexOptRecordDb.COL_STATUS + " TEXT"
                + ", " + DexOptRecordDb.COL_COMPILE_INFOS + " TEXT"
                + ")";
        Logger.debugAssert("DexOptDbHelper", "create sql=" + sql);
        db.execSQL(sql);
    }

    /**
     * The records only wait for upload, so a schema change starts the table afresh.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + DexOptRecordDb.TABLE_NAME);
        onCreate(db);
    }
}
