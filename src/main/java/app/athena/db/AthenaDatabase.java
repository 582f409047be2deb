/*
 * A process-wide SQLite access point. A lazily created singleton wraps one open helper, and every
 * delete, insert, query, replace and update runs under a single ReentrantLock, so threads take
 * turns at one statement or one batch transaction. Methods that take a table name first reject
 * null with a sentinel value, then get the writable database and do the work under the lock.
 * Failures differ by method: insert, insertBatch, replace and replaceBatch rethrow as
 * SQLException, while delete, update, query and rawQuery log the error and return 0 or null.
 */
package app.athena.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import app.util2.Logger;
import athena.core.AthenaContext;

import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public class AthenaDatabase {
    /**
     * Holder idiom: instance is built on the first getInstance call, when the JVM initialises this
     * nested class, not when AthenaDatabase itself is loaded.
     */
    private static class InstanceHolder {
        private static AthenaDatabase instance = new AthenaDatabase();
    }

    public static AthenaDatabase getInstance() {
        return InstanceHolder.instance;
    }
    private AthenaDatabase() {
        Logger.debugAssert("LogDbProvider", "init");
        // AthenaContext.peekInstance must already hold a context by the first getInstance call;
        // the helper is created only once, here.
        dbHelper = new LogDbHelper(AthenaContext.peekInstance().getContext());
    }

    /**
     * Returns -1 for a null table, 0 when the delete throws, and otherwise the affected row count.
     * As with SQLiteDatabase.delete, a null whereClause deletes every row.
     */
    public int delete(String tableName, String whereClause, String[] whereArgs) {
        if (tableName == null) {
            return -1;
        } else {
            SQLiteDatabase dbase = dbHelper.getWritableDatabase();

            int result = 0;
            lock.lock();
            try {
                result = dbase.delete(tableName, whereClause, whereArgs);
            } catch (Exception e) {
                Logger.info("LogDbProvider", "db delete get error: " + Log.getStackTraceString(e));
                result = 0;
            } finally {
                lock.unlock();
            }
            return result;
        }
    }

    /**
     * Returns -1 for a null table or null values. SQLiteDatabase.insert reports a constraint
     * conflict as -1 rather than throwing; other errors are logged and rethrown as SQLException
     * after finally releases the lock.
     */
    public long insert(String tableName, ContentValues values) {
        if (values != null && tableName != null) {
            SQLiteDatabase dbase = dbHelper.getWritableDatabase();

            long rowId = 0L;
            lock.lock();
            try {
                rowId = dbase.insert(tableName, null, values);
            } catch (Exception e) {
                Logger.info("LogDbProvider", "db insert get error: " + Log.getStackTraceString(e));
                throw new SQLException("Fail to insert row into " + e);
            } finally {
                lock.unlock();
            }
            return rowId;
        } else {
            return -1L;
        }
    }

    /**
     * Inserts all rows in one transaction and returns how many got a non-negative row id. For
     * example, three rows where the second hits a constraint return 2, and rows one and three are
     * committed. An exception skips setTransactionSuccessful, so endTransaction rolls back the
     * whole batch before the SQLException leaves.
     */
    public int insertBatch(String tableName, List<ContentValues> valuesList) {
        if (valuesList != null && !valuesList.isEmpty() && tableName != null) {
            SQLiteDatabase dbase = dbHelper.getWritableDatabase();

            int successCount = 0;
            lock.lock();
            try {
                dbase.beginTransaction();
            } catch (RuntimeException e) {
                // beginTransaction failed, so the finally below would call endTransaction with no
                // open transaction; the lock is released here and the error rethrown instead.
                lock.unlock();
                throw e;
            }
            try {
                for (int i = 0; i < valuesList.size(); ++i) {
                    long result = dbase.insert(tableName, null, valuesList.get(i));
                    if (result >= 0L) {
                        successCount++;
                    }
                }
                dbase.setTransactionSuccessful();
            } catch (Exception err) {
                Logger.info("LogDbProvider", "db insert batch get error: " + Log.getStackTraceString(err));
                throw new SQLException("Fail to insert row into " + err);
            } finally {
                dbase.endTransaction();
                lock.unlock();
            }
            return successCount;
        } else {
            return 0;
        }
    }

    /**
     * Returns null for a null table or on error. The lock covers only creating the cursor; the
     * caller reads the rows later, outside the lock, and must close the cursor.
     */
    public Cursor query(String tableName, String[] columns, String selection, String[] selectionArgs,
            String orderBy) {
        if (tableName == null) {
            return null;
        } else {
            SQLiteDatabase dbase = dbHelper.getWritableDatabase();

            Cursor cursor = null;
            lock.lock();
            try {
                cursor = dbase.query(tableName, columns, selection, selectionArgs, null, null, orderBy);
            } catch (Exception e) {
                Logger.info("LogDbProvider", "db query get error: " + Log.getStackTraceString(e));
            } finally {
                lock.unlock();
            }
            return cursor;
        }
    }

    /**
     * Same contract as query but for arbitrary SQL; an invalid statement is logged and yields
     * null.
     */
    public Cursor rawQuery(String sql, String[] selectionArgs) {
        SQLiteDatabase dbase = dbHelper.getWritableDatabase();

        Cursor cursor = null;
        lock.lock();
        try {
            cursor = dbase.rawQuery(sql, selectionArgs);
        } catch (Exception e) {
            Logger.info("LogDbProvider", "db raw query get error: " + Log.getStackTraceString(e));
        } finally {
            lock.unlock();
        }
        return cursor;
    }

    // replace 成功返回行 id，失败返回 0
    public long replace(String tableName, ContentValues values) {
        if (tableName == null) {
            return 0L;
        }
        SQLiteDatabase dbase = dbHelper.getWritableDatabase();

        long rowId = 0L;
        lock.lock();
        dbase.beginTransaction();
        try {
            rowId = dbase.replace(tableName, null, values);
            dbase.setTransactionSuccessful();
            // SQLiteDatabase.replace reports a failed row as -1; that is folded into 0, and the
            // transaction still commits.
            if (rowId < 0) {
                rowId = 0;
            }
        } catch (Exception e) {
            Logger.info("LogDbProvider", "db replace  get error: " + Log.getStackTraceString(e));
            throw new SQLException("Fail to replace row into " + e);
        } finally {
            dbase.endTransaction();
            lock.unlock();
        }
        return rowId;
    }

    // 批量 replace，返回成功的条数
    public int replaceBatch(String tableName, List<ContentValues> valuesList) {
        if (valuesList == null || valuesList.isEmpty() || tableName == null) {
            return 0;
        }
        SQLiteDatabase dbase = dbHelper.getWritableDatabase();

        int successCount = 0;
        lock.lock();
        dbase.beginTransaction();
        try {
            for(ContentValues value : valuesList) {
                long result = dbase.replace(tableName, null, value);
                // Counted as in insertBatch. A replace that removes a conflicting row and inserts
                // the new one counts once.
                if (result >= 0) {
                    successCount++;
                }
            }
            dbase.setTransactionSuccessful();
        } catch (Exception err) {
            Logger.info("LogDbProvider", "db replace batch get error: " + Log.getStackTraceString(err));
            throw new SQLException("Fail to replace row into " + err);
        } finally {
            dbase.endTransaction();
            lock.unlock();
        }
        return successCount;
    }

    /**
     * Returns -1 for a null table or null values, and 0 both when no row matched and when the
     * update threw.
     */
    public int update(String tableName, ContentValues values, String whereClause, String[] whereArgs) {
        if (tableName != null && values != null) {
            SQLiteDatabase dbase = dbHelper.getWritableDatabase();

            int updateCount = 0;
            lock.lock();
            try {
                updateCount = dbase.update(tableName, values, whereClause, whereArgs);
            } catch (Exception e) {
                Logger.info("LogDbProvider", "db update get error: " + Log.getStackTraceString(e));
            } finally {
                lock.unlock();
            }
            return updateCount;
        }
        return -1;
    }

    /**
     * Created once in the constructor; getWritableDatabase opens the database on first use and
     * later returns the same instance.
     */
    private SQLiteOpenHelper dbHelper;
    /**
     * Serialises every operation on the singleton across threads.
     */
    private ReentrantLock lock = new ReentrantLock();
}
