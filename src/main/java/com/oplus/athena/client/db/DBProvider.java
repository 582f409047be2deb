/*
 * Exposes five SQLite tables through a content provider, mapping each table path to a match code
 * from 14 to 18. Each insert, query, update and delete first resolves the URI to a table name. It
 * then runs the statement under one shared ReentrantLock, logs and swallows any database error,
 * and notifies observers of the URI. applyBatch runs the framework's per-operation dispatch inside
 * one transaction under the same lock, and call serves a cleanup count and a white list that
 * WhiteListHelper saves and queries. The helper is built in onCreate, and every other method
 * relies on that.
 */
package com.oplus.athena.client.db;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import app.athena.db.AbnormalCleanupDbm;
import app.athena.db.AbnormalCleanupTable;
import app.athena.db.SyveFenTable;
import app.athena.db.AppMemoryTable;
import app.athena.db.DbOpenHelper;
import app.athena.db.HighMemWaterMarkTable;
import app.athena.db.UnstableRecordTable;

import app.util2.Logger;

import app.frozen.WhiteListHelper;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

public class DBProvider extends ContentProvider {
    /**
     * Each operation asks this helper for the writable database, which SQLiteOpenHelper opens on
     * first use, so query also works on the writable handle.
     */
    private SQLiteOpenHelper dbHelper;
    /**
     * Serialises database work on this provider instance across binder threads. It must be
     * reentrant because applyBatch holds it while the framework calls insert, update or delete on
     * the same thread for each operation, and those methods lock it again.
     */
    private final ReentrantLock lock = new ReentrantLock();
    /**
     * A path that is not registered below matches NO_MATCH and falls into the default branch of
     * every switch; delete, query and update turn codes back into table names, and insert turns
     * them into a table plus its content URI.
     */
    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        URI_MATCHER.addURI("com.oplus.athena.database", "high_mem_water_mark", 14);
        URI_MATCHER.addURI("com.oplus.athena.database", "app_memory", 15);
        URI_MATCHER.addURI("com.oplus.athena.database", "abnormal_application_cleanup", 16);
        URI_MATCHER.addURI("com.oplus.athena.database", "app_frozen", 17);
        URI_MATCHER.addURI("com.oplus.athena.database", "unstable_record", 18);
    }

    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) {
        ContentProviderResult[] result = null;
        // The transaction is opened only after the lock is held, so statements from other threads
        // in this provider cannot interleave with the batch.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        lock.lock();
        try {
            try {
                db.beginTransaction();
                // insert, update and delete catch their own database errors and return null or 0,
                // so those errors do not raise an exception out of them into this batch.
                result = super.applyBatch(operations);
                db.setTransactionSuccessful();
            } catch (Exception e) {
                Logger.info("DBProvider", "applyBatch get error=" + Log.getStackTraceString(e));
            }
        } finally {
            try {
                // A failure while ending the transaction is only logged, so the unlock after it
                // still runs.
                db.endTransaction();
            } catch (Exception e) {
                Logger.info("DBProvider", "applyBatch end transaction get error=" + Log.getStackTraceString(e));
            }
            lock.unlock();
        }
        return result;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {

        // A method name other than the three handled below returns this bundle empty.
        Bundle outBundle = new Bundle();
        if (extras != null) {
            Logger.debugAssert("DBProvider", "get data from provider called: " + extras.toString());
        } else {
            Logger.debugAssert("DBProvider", "get data from provider called: null.");
        }
        if (!"get_count".equals(method)) {
            if (!"getSyveFenWhiteList".equals(method)) {
                if (!"setSyveFenWhiteList".equals(method)) {
                    return outBundle;
                }
                // Without extras the key holds an empty String instead of the Boolean returned by
                // a save, so callers must check the value's type.
                if (extras == null) {
                    Logger.error("DBProvider", "METHOD_SET_WHITE_LIST_APP_FROZEN null extra! args = " + arg);
                    outBundle.putString("setSyveFenWhiteList", "");
                } else {
                    outBundle.putBoolean("setSyveFenWhiteList", WhiteListHelper.saveWhiteList(getContext(), extras));
                }
                return outBundle;
            } else if (extras == null) {
                Logger.error("DBProvider", "METHOD_GET_WHITE_LIST_APP_FROZEN null extra! args = " + arg);
                outBundle.putString("getSyveFenWhiteList", "");
                return outBundle;
            } else {
                ArrayList<String> packageList = WhiteListHelper.queryWhiteList(getContext(), extras);
                outBundle.putStringArrayList("getSyveFenWhiteList", packageList);
                return outBundle;
            }
        } else if (extras == null || !extras.containsKey("caller_package") || !extras.containsKey("caller_query_time")) {
            return outBundle;
        } else {
            String packageName = extras.getString("caller_package");
            // caller_query_time arrives as a String and goes through Integer.parseInt, so it must
            // be a decimal integer or a NumberFormatException leaves call; the package name is
            // only logged.
            String count = extras.getString("caller_query_time");
            Logger.debugAssert("DBProvider", "caller package: " + packageName + ", query time: " + count);
            outBundle.putInt("count", AbnormalCleanupDbm.getInstance(getContext()).countRecentCleanups(Integer.parseInt(count)));
            return outBundle;
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String table;
        // An unknown URI throws before the lock is taken, so no lock is held when the exception
        // propagates.
        switch (URI_MATCHER.match(uri)) {
            case 14 :
                table = "high_mem_water_mark";
                break;
            case 15 :
                table = "app_memory";
                break;
            case 16 :
                table = "abnormal_application_cleanup";
                break;
            case 17 :
                table = "app_frozen";
                break;
            case 18 :
                table = "unstable_record";
                break;
            default:
                throw new RuntimeException("Unknown uri " + uri.toString());
        }
        int result = 0;
        lock.lock();
        try {
            // A database error is logged and 0 is returned, which looks the same as a delete that
            // matched no rows; observers of the request URI are notified whatever the count.
            result = db.delete(table, selection, selectionArgs);
            if (getContext() != null && getContext().getContentResolver() != null) {
                getContext().getContentResolver().notifyChange(uri, null);
            }
        } catch (Exception e) {
            Logger.info("DBProvider", "delete " + e);
        } finally {
            lock.unlock();
        }
        return result;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri result = null;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Each case inserts under the lock. SQLiteDatabase.insert returns -1 on failure, and only
        // a positive row id builds a row URI from that table's CONTENT_URI (id 7 gives
        // CONTENT_URI/7) and notifies observers of it. A failed insert or an exception returns
        // null.
        switch (URI_MATCHER.match(uri)) {
            case 14:
                lock.lock();
                try {
                    long id = db.insert("high_mem_water_mark", null, values);
                    if (id > 0) {
                        result = ContentUris.withAppendedId(HighMemWaterMarkTable.CONTENT_URI, id);
                        if (getContext() != null && getContext().getContentResolver() != null) {
                            getContext().getContentResolver().notifyChange(result, null);
                        }
                    }
                } catch (Exception e) {
                    Logger.info("DBProvider", "hmwm_indicator " + e);
                } finally {
                    lock.unlock();
                }
                return result;
            case 15:
                lock.lock();
                try {
                    long id = db.insert("app_memory", null, values);
                    if (id > 0) {
                        result = ContentUris.withAppendedId(AppMemoryTable.CONTENT_URI, id);
                        if (getContext() != null && getContext().getContentResolver() != null) {
                            getContext().getContentResolver().notifyChange(result, null);
                        }
                    }
                } catch (Exception e) {
                    Logger.info("DBProvider", "insert " + e);
                } finally {
                    lock.unlock();
                }
                return result;
            case 16:
                lock.lock();
                try {
                    long id = db.insert("abnormal_application_cleanup", null, values);
                    if (id > 0) {
                        result = ContentUris.withAppendedId(AbnormalCleanupTable.CONTENT_URI, id);
                        if (getContext() != null && getContext().getContentResolver() != null) {
                            getContext().getContentResolver().notifyChange(result, null);
                        }
                    }
                } catch (Exception e) {
                    Logger.info("DBProvider", "abnormal_application_cleanup insert: " + e);
                } finally {
                    lock.unlock();
                }
                return result;
            case 17:
                lock.lock();
                try {
                    long id = db.insert("app_frozen", null, values);
                    if (id > 0) {
                        result = ContentUris.withAppendedId(SyveFenTable.CONTENT_URI, id);
                        if (getContext() != null && getContext().getContentResolver() != null) {
                            getContext().getContentResolver().notifyChange(result, null);
                        }
                    }
                } catch (Exception e) {
                    Logger.info("DBProvider", "app_frozen_table insert: " + e);
                } finally {
                    lock.unlock();
                }
                return result;
            case 18:
                lock.lock();
                try {
                    long id = db.insert("unstable_record", null, values);
                    if (id > 0) {
                        result = ContentUris.withAppendedId(UnstableRecordTable.CONTENT_URI, id);
                        if (getContext() != null && getContext().getContentResolver() != null) {
                            getContext().getContentResolver().notifyChange(result, null);
                        }
                    }
                } catch (Exception e) {
                    Logger.info("DBProvider", "abnormal_application_cleanup insert: " + e);
                } finally {
                    lock.unlock();
                }
                return result;
            default :
                // Unlike delete, query and update, an unmatched URI here throws
                // android.database.SQLException.
                throw new SQLException("Fail to insert row into " + uri.toString());
        }
    }

    @Override
    public boolean onCreate() {
        Logger.debugAssert("DBProvider", "onCreate()");
        // Only constructs the helper; opening or creating the database waits for the first
        // getWritableDatabase call.
        dbHelper = new DbOpenHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = null;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String table;
        switch (URI_MATCHER.match(uri)) {
            case 14:
                table = "high_mem_water_mark";
                break;
            case 15:
                table = "app_memory";
                break;
            case 16:
                table = "abnormal_application_cleanup";
                break;
            case 17:
                table = "app_frozen";
                break;
            case 18:
                table = "unstable_record";
                break;
            default:
                throw new RuntimeException("Unknown uri " + uri.toString());
        }
        lock.lock();
        try {
            // groupBy and having are passed as null; after an exception the cursor stays null and
            // null is returned.
            cursor = db.query(table, projection, selection, selectionArgs, null, null, sortOrder);
            if (getContext() != null && getContext().getContentResolver() != null) {
                // Registers the cursor on the request URI, so changes notified for that URI reach
                // the cursor's owner.
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
            }
        } catch (Exception e) {
            Logger.info("DBProvider", "query " + e);
        } finally {
            lock.unlock();
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is reported for any URI.
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int result = 0;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String table;
        switch (URI_MATCHER.match(uri)) {
            case 14:
                table = "high_mem_water_mark";
                break;
            case 15:
                table = "app_memory";
                break;
            case 16:
                table = "abnormal_application_cleanup";
                break;
            case 17:
                table = "app_frozen";
                break;
            case 18:
                table = "unstable_record";
                break;
            default:
                throw new RuntimeException("Unknown uri " + uri.toString());
        }
        lock.lock();
        try {
            // As in delete, an error gives 0, and observers of the request URI are notified even
            // when no row changed.
            result = db.update(table, values, selection, selectionArgs);
            if (getContext() != null && getContext().getContentResolver() != null) {
                getContext().getContentResolver().notifyChange(uri, null);
            }
        } catch (Exception e) {
            Logger.info("DBProvider", "update " + e);
        } finally {
            lock.unlock();
        }
        return result;
    }
}
