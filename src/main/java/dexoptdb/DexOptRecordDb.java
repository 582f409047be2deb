/*
 * Stores one DexOptRecord per package as rows of a content provider at CONTENT_URI. The query
 * method turns cursor rows into records, and toValues turns a record into the seven column values
 * that inserts and updates write. Single-record reads, updates and deletes all match rows on
 * package_name through the same selection. Every provider call catches its exception and logs it,
 * so callers never see a failure.
 */
package dexoptdb;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import app.util2.Logger;

import dexopt.DexOptRecord;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes DexOptRecord rows through DexOptProvider (table "dexopt"), keyed by package
 * name. Failures are logged and give null, an empty list or nothing.
 */
public class DexOptRecordDb {
    public static final Uri CONTENT_URI = Uri.parse("content://com.oplus.athena.provider.dexopt/dexopt");

    public static final String TABLE_NAME = "dexopt";
    /**
     * These column names are shared by query's reads and toValues' writes, so a column renamed
     * here changes on both sides together.
     */
    public static final String COL_PACKAGE_NAME = "package_name";
    public static final String COL_VERSION_NAME = "version_name";
    public static final String COL_VERSION_CODE = "version_code";
    public static final String COL_LAST_START_REASON = "last_start_reason";
    public static final String COL_RECORD_COUNT = "record_count";
    public static final String COL_STATUS = "status";
    public static final String COL_COMPILE_INFOS = "compile_infos";

    private static final String TAG = "DexOptRecordDb";
    /**
     * The package name goes in as a selection argument, never spliced into the text, so any
     * characters in it need no quoting.
     */
    private static final String WHERE_PACKAGE = COL_PACKAGE_NAME + "=?";

    /** The record of the package, or null when there is none. */
    public static DexOptRecord getRecord(Context context, String packageName) {
        List<DexOptRecord> records = query(context, WHERE_PACKAGE, new String[]{packageName});
        // When several rows share a package name, the first row in the provider's order wins.
        return records.isEmpty() ? null : records.get(0);
    }

    public static List<DexOptRecord> getAllRecords(Context context) {
        // A null selection with null arguments matches every row in the table.
        return query(context, null, null);
    }

    public static void insertRecord(Context context, DexOptRecord record) {
        try {
            context.getContentResolver().insert(CONTENT_URI, toValues(record));
        } catch (Exception e) {
            Logger.error(TAG, "insertRecord " + e);
        }
    }

    public static void updateRecord(Context context, DexOptRecord record) {
        try {
            // All seven columns are rewritten, package_name included, on every row whose package
            // matches record.packageName.
            context.getContentResolver().update(CONTENT_URI, toValues(record), WHERE_PACKAGE,
                    new String[]{record.packageName});
        } catch (Exception e) {
            Logger.error(TAG, "updateRecord " + e);
        }
    }

    public static void deleteRecord(Context context, String packageName) {
        try {
            // Every row of the package is removed. A package with no rows is simply a no-op.
            context.getContentResolver().delete(CONTENT_URI, WHERE_PACKAGE, new String[]{packageName});
        } catch (Exception e) {
            Logger.error(TAG, "deleteRecord " + e);
        }
    }

    private static List<DexOptRecord> query(Context context, String selection, String[] args) {
        List<DexOptRecord> records = new ArrayList<>();
        // Try-with-resources closes the cursor even when a column lookup throws. It accepts a null
        // cursor and skips closing it.
        try (Cursor c = context.getContentResolver().query(CONTENT_URI, null, selection, args, null)) {
            // A null cursor ends the loop at once, which gives an empty list.
            while (c != null && c.moveToNext()) {
                DexOptRecord record = new DexOptRecord();
                // getColumnIndexOrThrow throws when a column is missing. The catch below then
                // keeps whatever rows were read before it.
                record.packageName = c.getString(c.getColumnIndexOrThrow(COL_PACKAGE_NAME));
                record.versionName = c.getString(c.getColumnIndexOrThrow(COL_VERSION_NAME));
                record.versionCode = c.getInt(c.getColumnIndexOrThrow(COL_VERSION_CODE));
                record.lastStartReason = c.getString(c.getColumnIndexOrThrow(COL_LAST_START_REASON));
                record.recordCount = c.getInt(c.getColumnIndexOrThrow(COL_RECORD_COUNT));
                record.status = c.getString(c.getColumnIndexOrThrow(COL_STATUS));
                record.compileInfos = c.getString(c.getColumnIndexOrThrow(COL_COMPILE_INFOS));
                records.add(record);
            }
        } catch (Exception e) {
            Logger.error(TAG, "query " + e);
        }
        // On failure this is the partial list, or an empty one if the first row failed.
        return records;
    }

    private static ContentValues toValues(DexOptRecord record) {
        ContentValues values = new ContentValues();
        values.put(COL_PACKAGE_NAME, record.packageName);
        values.put(COL_VERSION_NAME, record.versionName);
        values.put(COL_VERSION_CODE, record.versionCode);
        values.put(COL_LAST_START_REASON, record.lastStartReason);
        values.put(COL_RECORD_COUNT, record.recordCount);
        values.put(COL_STATUS, record.status);
        values.put(COL_COMPILE_INFOS, record.compileInfos);
        return values;
    }
}
