/*
 * Keeps a table of abnormal-cleanup counts behind a ContentResolver at
 * AbnormalCleanupTable.CONTENT_URI. insertRecord writes one row stamped with the current time,
 * holding memory and app counts taken from DcsStatistics. countRecentCleanups adds both counts
 * across rows newer than a day window. deleteExpiredRecords drops rows older than a configured
 * retention. Every resolver call runs while holding the resolver's monitor, and failures are
 * logged and returned as 0 or null.
 */
package app.athena.db;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import app.clear.ClearConfigHelper;
import app.memory3.DcsStatistics;
import app.util.CollectionUtils;
import app.util2.Logger;

import java.util.List;

public class AbnormalCleanupDbm {
    /**
     * Volatile so the unlocked first check in getInstance sees a fully built instance published by
     * another thread.
     */
    private static volatile AbnormalCleanupDbm instance = null;
    private final ContentResolver contentResolver;

    public AbnormalCleanupDbm(Context context) {
        this.contentResolver = context.getContentResolver();
    }

    public static AbnormalCleanupDbm getInstance(Context context) {
        if (instance == null) {
            synchronized (AbnormalCleanupDbm.class) {
                if (instance == null) {
                    // Holding the application context keeps the long-lived singleton from pinning
                    // whatever Activity or Service was passed in.
                    instance = new AbnormalCleanupDbm(context.getApplicationContext());
                }
            }
        }

        return instance;
    }

    public int deleteExpiredRecords() {
        // Retention in days, 30 when unset; a negative value turns pruning off, while 0 deletes
        // every row stamped before now.
        int savedTime = ClearConfigHelper.getInstance().getPrefInt("data_recording_time_limit", 30);
        if (savedTime < 0) {
            return 0;
        }

        Logger.debugAssert("AbnormalCleanupDBM", "abnormal cleanup data save time: " + savedTime);
        // The long literal keeps the product in long arithmetic: 30 days gives 30 × 86,400,000 =
        // 2,592,000,000 ms, which would overflow int.
        long beforeTime = System.currentTimeMillis() - savedTime * (24 * 60 * 60 * 1000L);
        int delete = 0;
        try {
            synchronized (contentResolver) {
                delete = contentResolver.delete(AbnormalCleanupTable.CONTENT_URI, "record_time" + "<" + beforeTime, null);
            }
        } catch (Exception e) {
            Logger.error("AbnormalCleanupDBM", "fail to delete data: " + e);
        }

        Logger.debugAssert("AbnormalCleanupDBM", "abnormal cleanup info: save time: " + savedTime + ", deleted: " + delete);
        return delete;
    }

    public int countRecentCleanups(int days) {
        if (days <= 0) {
            return 0;
        }

        // Same day-to-millisecond math as the delete cutoff; days = 7 keeps rows stamped within
        // the last 604,800,000 ms.
        long beforeToday = System.currentTimeMillis() - days * (24 * 60 * 60 * 1000L);
        int sum = 0;
        synchronized (contentResolver) {
            try (Cursor cursor = contentResolver.query(AbnormalCleanupTable.CONTENT_URI, null, "record_time" + ">" + beforeToday, null, null, null)) {
                if (cursor == null || !cursor.moveToFirst()) {
                    return sum;
                }

                do {
                    // getColumnIndex returns -1 for an absent column, which the checks below skip
                    // so that column adds nothing.
                    int memI = cursor.getColumnIndex("record_abnormal_mem_cleanup");
                    int appI = cursor.getColumnIndex("record_abnormal_app_cleanup");
                    if (memI >= 0) {
                        sum += cursor.getInt(memI);
                    }
                    if (appI >= 0) {
                        sum += cursor.getInt(appI);
                    }
                } while (cursor.moveToNext());
            } catch (Exception e) {
                Logger.error("AbnormalCleanupDBM", "get total record count error: " + e);
            }
        }

        return sum;
    }

    public Uri insertRecord(List<ExitRecord> list) {
        if (CollectionUtils.isEmpty(list)) {
            return null;
        }

        Uri uri = null;
        try {
            ContentValues values = new ContentValues();
            values.put("record_time", System.currentTimeMillis());
            values.put("record_abnormal_mem_cleanup", DcsStatistics.getInstance().countMemAbnormal());
            // Storing pending count minus memory count makes the two columns of a row sum to the
            // pending count, which is what countRecentCleanups adds back up.
            values.put("record_abnormal_app_cleanup", DcsStatistics.getInstance().getPendingCount() - DcsStatistics.getInstance().countMemAbnormal());
            synchronized (contentResolver) {
                uri = contentResolver.insert(AbnormalCleanupTable.CONTENT_URI, values);
            }
        } catch (Exception e) {
            Logger.error("AbnormalCleanupDBM", "insert abnormal cleanup info error: " + e);
        }

        return uri;
    }
}
