/*
 * Keeps app limit history in the force_kill_history table of AthenaDatabase, where rows are looked
 * up by package and uid and hold the last tip time, dash-joined lists of tip and force-limit
 * times, and the last uninstall tip. Callers read a row with queryRecord or queryRecords and pass
 * the result to saveRecord. saveRecord inserts a new row when that record is null, and otherwise
 * appends the new time to the existing list and updates the row. CursorReader turns each cursor
 * row into a HistoryRecord. checkHistoryRecord prunes rows whose last_tip is older than the
 * configured retention period.
 */
package app.athena.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.SystemClock;

import app.clear.MemConfig;
import app.util.CollectionUtils;
import app.util2.Logger;
import containers.Emptyable;

import com.oplus.athena.client.info.em.memory.AppMemInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 管理应用强制限制历史
 *
 */
public class ForceLimitHistoryDb {

    /**
     * 获取管理类实例
     */
    public static ForceLimitHistoryDb getInstance() {
        // Holder idiom: the instance is created when InstanceHolder is first initialized, and the
        // JVM runs that class initialization once.
        return InstanceHolder.instance;
    }

    /**
     * 删除比某个时间点早的数据记录
     */
    private int removeDataBeforeTime(long beginTime) {
        // Uptime only measures how long the delete took, for the log below.
        long start = SystemClock.uptimeMillis();
        Logger.debugAssert("ForceLimitHistoryDb", "removeDataBeforeTime beginTime: " + beginTime);
        int removeCount = -1;
        // A zero or negative cutoff skips the delete and returns -1; -1 is also returned when the
        // delete throws.
        if (beginTime > 0) {
            try {
                // The cutoff is concatenated into the where clause as a number, and rows with
                // last_tip strictly below it are removed.
                removeCount = AthenaDatabase.getInstance().delete("force_kill_history",
                        "last_tip < " + beginTime, null);
            } catch (Exception e) {
                Logger.debugAssert("ForceLimitHistoryDb", "remove old data before "
                        + beginTime + " get error: " + e);
            }
        }
        Logger.debugAssert("ForceLimitHistoryDb", "removeDataBeforeTime total time: "
                + (SystemClock.uptimeMillis() - start) + "ms, deleteCount=" + removeCount);
        return removeCount;
    }

    /**
     * 检查历史记录的时间范围
     */
    public void checkHistoryRecord() {
        // The cutoff is now minus the configured period; e.g. now 1,000,000 ms with a period of
        // 600,000 ms deletes rows whose last_tip is before 400,000.
        int removeCount = removeDataBeforeTime(
                System.currentTimeMillis() - MemConfig.getInstance().getMaxPeriodOfRecord());
        Logger.info("ForceLimitHistoryDb", "check history record done, remove count=" + removeCount);
    }

    /**
     * 查询数据库中，对应应用的记录
     */
    public HistoryRecord queryRecord(AppMemInfo memInfo) {
        // Returns null for null input, when no row matches, and when the query throws.
        if (memInfo == null) {
            return null;
        }
        Cursor cursor = null;
        try {
            // processName is matched against the pkg column and uid is passed as text; only the
            // first matching row is read.
            cursor = AthenaDatabase.getInstance().query("force_kill_history",
                    null,
                    "pkg = ? and uid = ?",
                    new String[]{memInfo.processName, String.valueOf(memInfo.uid)},
                    null);
            if (cursor != null && cursor.moveToFirst()) {
                // The reader resolves column indexes once for this cursor, then reads the current
                // row.
                CursorReader reader = new CursorReader(cursor);
                return reader.readRecord(cursor);
            }
        } catch (Exception e) {
            Logger.error("ForceLimitHistoryDb", "insert abnormal cleanup info error: " + e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * 查询多个应用在强制限制中的记录
     *
     * @param list 需要查询历史的应用
     * @return 查询到的记录。列表为空或查询失败时返回null
     */
    public Emptyable<HistoryRecord> queryRecords(List<AppMemInfo> list) {
        // A null or empty list returns null rather than an empty container.
        if (CollectionUtils.isEmpty(list)) {
            return null;
        }
        Cursor cursor = null;
        Emptyable<HistoryRecord> records = new Emptyable<>();
        try {
           for (AppMemInfo info : list) {
               // Each app gets its own query; apps without a row are simply absent from the
               // result.
               cursor = AthenaDatabase.getInstance().query("force_kill_history",
                       null,
                       "pkg = ? and uid = ?",
                       new String[] {info.processName, String.valueOf(info.uid)},
                       null);

               if (cursor != null && cursor.moveToFirst()) {
                   CursorReader reader = new CursorReader(cursor);
                   HistoryRecord record = reader.readRecord(cursor);
                   Logger.debugIfErrorEnabled("EmFL", "get history record: " + record);
                   records.put(record.pkg, record.userId, record);
               }
               // Each cursor is closed before the next iteration reassigns the variable, so at
               // most one is open at a time.
               if (cursor != null) {
                   cursor.close();
               }
           }
        } catch (Exception e) {
            Logger.error("ForceLimitHistoryDb", "insert abnormal cleanup info error: " + e);
            // Any failure discards the records gathered so far and returns null.
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return records;
    }

    /**
     * 删除某个包的记录
     *
     * @param pkg 应用包名
     * @param uid 应用uid
     * @return 删除的记录条数
     */
    public int onAppRemoved(String pkg, int uid) {
        Logger.debugAssert("ForceLimitHistoryDb", "handleAppRemoved: remove " + pkg + " " + uid);
        int removeCount = 0;
        try {
            removeCount = AthenaDatabase.getInstance().delete("force_kill_history",
                    "pkg = ? and uid = ?",
                    new String[]{pkg, String.valueOf(uid)});
            // The count is only logged: 1 is the expected case, 0 means no row matched, and more
            // than 1 means several rows were deleted together; the caller gets the count either
            // way.
            if (removeCount == 1) {
                Logger.debugAssert("ForceLimitHistoryDb", "handleAppRemoved: successfully remove.");
            } else if (removeCount == 0) {
                Logger.debugAssert("ForceLimitHistoryDb", "handleAppRemoved: fail remove: not in db. ");
            } else {
                Logger.debugAssert("ForceLimitHistoryDb", "handleAppRemoved: remove error: "
                        + "more then one record in db.");
            }
        } catch (Exception e) {
            // On failure the method returns 0, the same value as when nothing matched.
            Logger.debugAssert("ForceLimitHistoryDb", "handleAppRemoved: remove  get error: " + e);
        }
        return removeCount;
    }

    /**
     * 删除所有数据库记录
     *
     * @return 删除成功记录的条数
     */
    public int deleteAll() {
        int removeCount = 0;
        try {
            // A null where clause deletes every row in the table; a failure yields 0.
            removeCount = AthenaDatabase.getInstance().delete("force_kill_history",
                    null, null);
        } catch (Exception e) {
            Logger.debugAssert("ForceLimitHistoryDb", "handleAppRemoved: remove  get error: " + e);
        }
        return removeCount;
    }

    /**
     * 更新应用的历史记录
     *
     * @param update 要更新的内容
     * @param memInfo 要更新的记录对应的应用信息
     */
    public void updateRecord(ContentValues update, AppMemInfo memInfo) {
        // Null arguments make this a no-op; the row is matched by processName and uid as in the
        // queries, so an unmatched app writes nothing.
        if (memInfo == null || update == null) {
            return;
        }

        try {
            AthenaDatabase.getInstance().update("force_kill_history", update,
                    "pkg = ? and uid = ?",
                    new String[]{memInfo.processName, String.valueOf(memInfo.uid)});
        } catch (Exception e) {
            Logger.error("ForceLimitHistoryDb", "update force limit info error: " + e);
        }
    }

    /**
     * 保存应用的记录，这个记录代表app最近一次的限制情况
     * @param memInfo 被限制的应用
     * @param curRecord 历史中该应用的记录，不存在表示没有
     * @param recordType 记录的类型：1 提示，2 强制限制，3 卸载提示
     * @param time 时间戳
     */
    public void saveRecord(AppMemInfo memInfo, HistoryRecord curRecord,
                           int recordType, long time) {
        // last_tip is set for every record type, so each save, including an uninstall tip,
        // refreshes the timestamp that the retention cleanup compares against.
        ContentValues values = new ContentValues();
        values.put("last_tip", time);
        // With no previous record a new row is inserted; identity columns are written only here,
        // and the chosen history starts with just this time. Any other record type still inserts a
        // row with identity and last_tip only.
        if (curRecord == null) {
            values.put("pkg", memInfo.processName);
            values.put("uid", memInfo.uid);
            values.put("user_id", memInfo.userId);

            if (recordType == 1) {
                values.put("tip_his", HistoryRecord.joinTimes(time, null));
            } else if (recordType == 2) {
                values.put("fk_his", HistoryRecord.joinTimes(time, null));
            } else if (recordType == 3) {
                // The uninstall column holds a single latest time, not a list.
                values.put("uninstall_his", time);
            }

            AthenaDatabase.getInstance().insert("force_kill_history", values);
        } else {
            if (recordType == 1) {
                // The existing list is extended; e.g. a stored tipHistory of [100, 200] and time
                // 300 writes tip_his as "100-200-300".
                values.put("tip_his",
                        HistoryRecord.joinTimes(time, curRecord.tipHistory));
            } else if (recordType == 2) {
                values.put("fk_his",
                        HistoryRecord.joinTimes(time, curRecord.fkHistory));
            } else if (recordType == 3) {
                values.put("uninstall_his", time);
            }
            // Identity columns are not rewritten; the update targets the row by memInfo's
            // processName and uid.
            updateRecord(values, memInfo);
        }
    }


    /**
     * Caches the column indexes of one cursor so readRecord can be called per row; a column absent
     * from the cursor keeps index -1, and its field keeps the HistoryRecord default.
     */
    private static class CursorReader {

        private int pkgIndex = -1;
        private int uidIndex = -1;
        private int userIdIndex = -1;

        private int uninstallHisIndex = -1;
        private int tipHisIndex = -1;
        private int fkHisIndex = -1;

        private int lastTipIndex = -1;

        CursorReader(Cursor c) {
            if (c != null) {
                pkgIndex = c.getColumnIndex("pkg");
                uidIndex = c.getColumnIndex("uid");
                userIdIndex = c.getColumnIndex("user_id");
                uninstallHisIndex = c.getColumnIndex("uninstall_his");
                tipHisIndex = c.getColumnIndex("tip_his");
                fkHisIndex = c.getColumnIndex("fk_his");
                lastTipIndex = c.getColumnIndex("last_tip");
            }
        }

        /**
         * Reverses HistoryRecord.joinTimes: "100-200" becomes [100, 200]. A null column stays
         * null, and a non-numeric piece makes Long.valueOf throw NumberFormatException, which
         * reaches the callers' catch blocks.
         */
        private List<Long> parseTimes(String joinedTimes) {
            if (joinedTimes == null) {
                return null;
            }
            String[] timeStrs = joinedTimes.split("-");
            List<Long> times = new ArrayList<>(timeStrs.length);
            for (String s : timeStrs) {
                times.add(Long.valueOf(s));
            }
            return times;
        }

        /**
         * 根据游标读取限制记录
         *
         * @return 返回一条记录
         */
        HistoryRecord readRecord(Cursor c) {
            HistoryRecord record = new HistoryRecord();
            if (pkgIndex >= 0) {
                record.pkg = c.getString(pkgIndex);
            }
            if (uidIndex >= 0) {
                c.getInt(uidIndex);
            }
            if (userIdIndex >= 0) {
                record.userId = c.getInt(userIdIndex);
            }
            if (uninstallHisIndex >= 0) {
                record.lastUninstallTip = c.getLong(uninstallHisIndex);
            }
            if (tipHisIndex >= 0) {
                record.tipHistory = parseTimes(c.getString(tipHisIndex));
            }
            if (fkHisIndex >= 0) {
                record.fkHistory = parseTimes(c.getString(fkHisIndex));
            }
            if (lastTipIndex >= 0) {
                record.lastTip = c.getLong(lastTipIndex);
            }
            return record;
        }
    }

    /**
     * 记录单例
     */
    private static class InstanceHolder {

        public static ForceLimitHistoryDb instance = new ForceLimitHistoryDb();
    }
}
