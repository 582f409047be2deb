/*
 * Exposes a single SQLite table through a content provider, so other components can insert, query,
 * update and delete rows by URI. onCreate builds the database helper, and every other operation
 * gets a writable database from it. Each operation first matches the URI against the one
 * registered pattern and rejects any other URI with IllegalArgumentException. Delete and insert
 * send change notifications to registered observers after writing.
 */
package com.oplus.athena.client.action.dexopt.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import dexoptdb.DexOptDbHelper;
import dexoptdb.DexOptRecordDb;

public class DexOptProvider extends ContentProvider {
    /**
     * Uri pattern matcher
     */
    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // Only the exact path "dexopt" under this authority matches, with code 1. A URI with an
        // appended row id does not match, so per-row URIs are rejected by every operation.
        URI_MATCHER.addURI("com.oplus.athena.provider.dexopt", "dexopt", 1);
    }

    private Context context = null;

    /**
     * DB Helper
     */
    private DexOptDbHelper dbHelper = null;

    /**
     * Get database table name from URI.
     *
     * @return table name with URI
     */
    private String getTableName(Uri uri) {
        // Code 1 maps to the "dexopt" table. Every operation resolves its table through this, so
        // adding a table needs both a matcher entry and a case here.
        switch (URI_MATCHER.match(uri)) {
            case 1:
                return "dexopt";
            default:
                throw new IllegalArgumentException("Error Uri: " + uri);
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db;

        db = dbHelper.getWritableDatabase();
        int count = 0;
        switch (URI_MATCHER.match(uri)) {
            case 1:
                count = db.delete(getTableName(uri), selection, selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Notify for delete action
        Context cntx = getContext();
        // The notification is sent after every successful delete call, even when count is 0.
        cntx.getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        switch (URI_MATCHER.match(uri)) {
            case 1:
                // A matching URI addresses the whole table, so only the directory type is
                // returned. No item type exists because row URIs never match.
                return "vnd.android.cursor.dir/vnd.oplus.dexopt_record";
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db;
        long rowId;

        db = dbHelper.getWritableDatabase();
        switch (URI_MATCHER.match(uri)) {
            case 1:
                rowId = db.insert(getTableName(uri), null, values);
                // SQLiteDatabase.insert returns -1 on failure, so only a positive row id builds
                // the result URI. Otherwise control breaks out of the switch and reaches the
                // SQLException below.
                if (rowId > 0) {
                    Uri insertUri = ContentUris.withAppendedId(DexOptRecordDb.CONTENT_URI, rowId);
                    Context cntx = getContext();
                    // Observers are notified on the record content URI, not on the URI the caller
                    // passed in.
                    cntx.getContentResolver().notifyChange(DexOptRecordDb.CONTENT_URI, null);
                    return insertUri;
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        throw new SQLException("Failed to insert row into " + uri);
    }

    @Override
    public boolean onCreate() {
        // The context is available only from onCreate onward, so the helper is built here. All
        // other methods assume dbHelper is already set.
        context = getContext();
        dbHelper = new DexOptDbHelper(context);
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor c = null;
        String db = getTableName(uri);
        if (db != null) {
            // The lock on the provider instance serialises queries only with each other; delete,
            // insert and update take no lock. The caller owns the returned cursor and must close
            // it.
            synchronized (this) {
                SQLiteDatabase database = dbHelper.getWritableDatabase();
                c = database.query(db, projection, selection, selectionArgs, null, null, sortOrder);
            }
        }
        return c;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db;
        db = dbHelper.getWritableDatabase();
        switch (URI_MATCHER.match(uri)) {
            case 1:
                // Returns the number of rows changed. Only delete and insert call notifyChange, so
                // no notification is sent from here.
                return db.update(getTableName(uri), values, selection, selectionArgs);
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }
}
