/*
 * Stores and reads per-process memory entries through a ContentResolver on
 * HighMemWaterMarkTable.CONTENT_URI. Callers write with insertOrUpdate, read entries newer than a
 * timestamp with queryAppListSince, and trim old rows with deleteOldData, all keyed by the
 * update_time column. One lazily created instance holds the resolver, and query and delete lock on
 * it.
 */
package app.athena.db;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.SystemClock;
import athena.core.AthenaContext;
import app.util2.Logger;
import app.memory2.MemEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * 持久化进程内存信息的存取
 */
public class HmwmDb {
    /**
     * Taken from AthenaContext when the singleton is first built, so that context must already be
     * set up by the first getInstance call.
     */
    private final ContentResolver resolver;

    private HmwmDb() {
        resolver = AthenaContext.peekInstance().getContext().getContentResolver();
    }

    public static HmwmDb getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * 查询beginTime之后的内存信息
     * @param beginTime 开始时间
     * @return 查询到的MemEntry列表
     */
    public List<MemEntry> queryAppListSince(long beginTime) {
        // The filter is strict: an entry whose update_time equals beginTime is not returned.
        // Returns null both when nothing matches and when the query throws.
        Cursor cursor = null;
        try {
            synchronized (resolver) {
                cursor = resolver.query(HighMemWaterMarkTable.CONTENT_URI, null,
                        "update_time" + " > " + beginTime,
                        null, null);
                return readAppList(cursor);
            }
        } catch (Exception e) {
            Logger.error("HmwmDBM", "get app hmwm list fromDB get error: " + e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * 删除持久化时间早于beginTime的内存信息
     * @param beginTime 最早内存信息时间戳
     * @return 删除成功的内存信息数量
     */
    public int deleteOldData(long beginTime) {
        long startTime = SystemClock.uptimeMillis();
        Logger.debugAssert("HmwmDBM", "removeOldData beginTime: " + beginTime);
        int removeCount = -1;
        synchronized (resolver) {
            // A beginTime of 0 or less skips the delete and returns -1, the same value returned
            // when the delete throws.
            if (beginTime > 0) {
                try {
                    removeCount = resolver.delete(HighMemWaterMarkTable.CONTENT_URI,
                            "update_time" + " < " + beginTime, null);
                } catch (Exception e) {
                    Logger.debugAssert("HmwmDBM", "remove old data error: " + e);
                }
            }
        }
        long useTime = SystemClock.uptimeMillis() - startTime;
        Logger.debugAssert("HmwmDBM", "removeOldData total time: " + useTime + "ms, deleteCount=" + removeCount);
        return removeCount;
    }

    /**
     * 插入或更新持久化的进程内存信息
     */
    public boolean insertOrUpdate(int sysLevel, List<MemEntry> appList) {
        // Background entries become inserts keyed by a new package_name. Foreground entries become
        // updates of the row whose package_name equals procName. An update that matches no row
        // adds nothing. Returns false for a null or empty list or an exception; otherwise it
        // returns true, even when every entry was skipped.
        boolean insertOrUpdateSuc = false;
        try {
            if (appList == null || appList.isEmpty()) {
                return insertOrUpdateSuc;
            }
            long startTime = System.currentTimeMillis();
            ArrayList<ContentProviderOperation> insertBatch = new ArrayList<>();
            ArrayList<ContentProviderOperation> updateBatch = new ArrayList<>();
            for (MemEntry appMemInfo : appList) {
                if (appMemInfo == null || appMemInfo.procName == null) {
                    continue;
                }
                ContentValues values = new ContentValues();
                putTotal(sysLevel, values, appMemInfo);
                values.put("update_time", appMemInfo.timeMillis);
                // Columns are filled from differently named fields: uid holds pid, version holds
                // label and proc_type holds level. readAppList maps them back the same way.
                values.put("uid", appMemInfo.pid);
                values.put("proc_type", appMemInfo.level);
                values.put("version", appMemInfo.label);
                if (appMemInfo.foreground) {
                    updateBatch.add(ContentProviderOperation.newUpdate(HighMemWaterMarkTable.CONTENT_URI)
                            .withValues(values)
                            .withSelection("package_name" + "=?", new String[]{appMemInfo.procName})
                            .build());
                } else {
                    values.put("package_name", appMemInfo.procName);
                    insertBatch.add(ContentProviderOperation.newInsert(HighMemWaterMarkTable.CONTENT_URI)
                            .withValues(values).build());
                }
            }
            if (!insertBatch.isEmpty()) {
                // The two batches are applied separately, inserts first. If the update batch
                // throws, the inserts stay applied while the method returns false.
                resolver.applyBatch("com.oplus.athena.database", insertBatch);
            }
            if (!updateBatch.isEmpty()) {
                resolver.applyBatch("com.oplus.athena.database", updateBatch);
            }
            Logger.debugAssert("HmwmDBM", "bg hmwm db insert size=" + insertBatch.size());
            Logger.debugAssert("HmwmDBM", "bg hmwm db update size=" + updateBatch.size());
            long useTime = System.currentTimeMillis() - startTime;
            Logger.debugAssert("HmwmDBM", "update bg hmwm total time: " + useTime + "ms");
            insertOrUpdateSuc = true;
        } catch (Exception e) {
            Logger.debugAssert("HmwmDBM", "insert database error: " + e);
        }
        return insertOrUpdateSuc;
    }

    /**
     * Background entries always get a total. Foreground entries get one only when sysLevel is 0.
     * For example, with sysLevel 2 a foreground update leaves the stored total unchanged.
     */
    private void putTotal(int sysLevel, ContentValues values, MemEntry appMemInfo) {
        if (!appMemInfo.foreground) {
            values.put("total", String.valueOf(appMemInfo.ratio));
        } else {
            if (sysLevel == 0) {
                values.put("total", String.valueOf(appMemInfo.ratio));
            }
        }
    }

    /**
     * Returns null for a null cursor or an empty result. Every entry read back is marked
     * foreground, and total, stored as the text of a float, is read back with getFloat.
     */
    private List<MemEntry> readAppList(Cursor cursor) {
        if (cursor == null || !cursor.moveToFirst()) {
            return null;
        }
        List<MemEntry> infoList = new ArrayList<>();
        int pkgIndex = cursor.getColumnIndex("package_name");
        int uidIndex = cursor.getColumnIndex("uid");
        int verIndex = cursor.getColumnIndex("version");
        int typeIndex = cursor.getColumnIndex("proc_type");
        int totalIndex = cursor.getColumnIndex("total");
        int timeIndex = cursor.getColumnIndex("update_time");
        do {
            MemEntry memInfo = new MemEntry();
            memInfo.procName = cursor.getString(pkgIndex);
            memInfo.timeMillis = cursor.getLong(timeIndex);
            memInfo.pid = cursor.getInt(uidIndex);
            memInfo.label = cursor.getString(verIndex);
            memInfo.ratio = cursor.getFloat(totalIndex);
            memInfo.level = cursor.getInt(typeIndex);
            memInfo.foreground = true;
            infoList.add(memInfo);
        } while (cursor.moveToNext());
        return infoList;
    }

    private static class InstanceHolder{
        private static HmwmDb instance = new HmwmDb();
    }
}
