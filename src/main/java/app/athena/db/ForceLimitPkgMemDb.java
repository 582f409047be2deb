/*
 * Reads, writes and deletes package records in the force_limit_package_memory_dcs table through
 * the shared AthenaDatabase instance. The three query methods run SQL and pass the cursor to
 * readPkgInfoList, which uses PkgInfoCursorReader to turn rows into ForceLimitPkgDcsInfo objects
 * and drops invalid rows. markDiedPkgs chains a full read with an in-memory pass that sets the
 * died flag. If any record changed, it writes every row back in one batch through saveAll. Each
 * method catches its own exceptions and returns -1, 0 or null instead of throwing.
 */
package app.athena.db;

import abnormal.memory.ForceLimitPkgDcsInfo;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.SystemClock;
import android.util.Log;
import app.util2.Logger;
import app.util.CollectionUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Data access for the force_limit_package_memory_dcs table through AthenaDatabase, one shared
 * instance per process.
 */
public class ForceLimitPkgMemDb {
    private static final String TAG = "ForceLimitPkgMemDBM";

    /**
     * Returns null only for a null cursor and an empty list when the cursor has no rows, so
     * callers can tell the two apart. It only moves the cursor and never closes it; the caller
     * closes it.
     */
    private List<ForceLimitPkgDcsInfo> readPkgInfoList(final Cursor cursor) {
        if (cursor == null) {
            Logger.info(TAG, "cursor is null");
            return null;
        }
        List<ForceLimitPkgDcsInfo> infoList = new ArrayList<>();
        if (cursor.moveToFirst()) {
            // Column indices are looked up once per cursor and reused for every row, instead of
            // calling getColumnIndex for each row.
            PkgInfoCursorReader cursorReader = new PkgInfoCursorReader(cursor);
            do {
                // readPkgInfo gives null when ab_id is missing or not positive. A row is kept only
                // if that passed, leakType is above 0 and pkg is non-null.
                ForceLimitPkgDcsInfo memInfo = cursorReader.readPkgInfo(cursor);
                // filter illegal data
                if (memInfo != null && memInfo.leakType > 0 && memInfo.pkg != null) {
                    infoList.add(memInfo);
                }
            } while (cursor.moveToNext());
        }
        Logger.debugAssert(TAG, "getForceLimitPkgDcsInfoListFromCursor list size = " + infoList.size());
        return infoList;
    }

    /**
     * The holder class is initialized on the first call, so the instance is created lazily, and
     * JVM class initialization guarantees it is built only once.
     */
    public static ForceLimitPkgMemDb getInstance() {
        return InstanceHolder.instance;
    }

    private static class InstanceHolder {
        static ForceLimitPkgMemDb instance = new ForceLimitPkgMemDb();
    }

    /**
     * Returns 0 for a null or empty list without touching the database, and -1 if the delete
     * throws. Otherwise it returns the count reported by AthenaDatabase.
     */
    public int deleteByAbIds(List<Long> abIds) {
        // A null or empty list never reaches the database, so an empty "in ()" clause is never
        // built.
        if (CollectionUtils.isEmpty(abIds)) {
            return 0;
        }
        long startTime = SystemClock.uptimeMillis();
        int deleteSuccess = -1;
        try {
            // The ids are written into the SQL text itself. For example, [3, 7, 9] becomes "ab_id
            // in (3,7,9)".
            StringBuilder sb = new StringBuilder();
            sb.append("ab_id").append(" in (");
            for (int i = 0; i < abIds.size(); i++) {
                if (i != 0) {
                    sb.append(",");
                }
                sb.append(abIds.get(i));
            }
            sb.append(")");
            // No where arguments are passed because every value is already inlined in the clause.
            deleteSuccess = AthenaDatabase.getInstance().delete("force_limit_package_memory_dcs", sb.toString(), null);
        } catch (Exception e) {
            Logger.debugAssert(TAG, "remove old data after device boot up get error: " + e);
        }
        // The elapsed time is measured even when the delete failed, but it is logged only when it
        // exceeds 100 ms.
        long useTime = SystemClock.uptimeMillis() - startTime;
        if (useTime > 100) {
            Logger.debugAssert(TAG, "remove old data after device boot up done, use " + useTime + "ms, delete " + deleteSuccess);
        }
        return deleteSuccess;
    }

    /**
     * Selects rows whose is_died column is 0. Returns the filtered list, an empty list for no
     * matches, or null if the query throws.
     */
    public List<ForceLimitPkgDcsInfo> getNotDiedPkgs() {
        Logger.debugAssert(TAG, "getForceKillAlivePkgListDate");
        long startTime = SystemClock.uptimeMillis();
        Cursor cursor = null;
        try {
            StringBuilder sb = new StringBuilder();
            sb.append("SELECT * FROM " + "force_limit_package_memory_dcs" + " WHERE ")
                    .append("is_died")
                    .append(" = ").append(0);

            cursor = AthenaDatabase.getInstance().rawQuery(sb.toString(), null);
            // The list is fully built before the finally block closes the cursor, so the returned
            // objects do not depend on the cursor.
            return readPkgInfoList(cursor);
        } catch (Exception e) {
            Logger.error(TAG, "get abnormal pkg list before device reboot from db get error: " + Log.getStackTraceString(e));
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            long useTime = SystemClock.uptimeMillis() - startTime;
            if (useTime > 100) {
                Logger.debugAssert(TAG, "get abnormal pkg list before device reboot from db done, use " + useTime + "ms");
            }
        }
        // Reached only when the try block threw, because a successful query returns from inside
        // it.
        return null;
    }

    /**
     * Reads every row regardless of its died state. markDiedPkgs uses it as its source. Returns
     * null if the query throws.
     */
    public List<ForceLimitPkgDcsInfo> getAllPkgs() {
        long startTime = SystemClock.uptimeMillis();
        Cursor cursor = null;
        try {
            StringBuilder sb = new StringBuilder();
            sb.append("SELECT * FROM " + "force_limit_package_memory_dcs");
            cursor = AthenaDatabase.getInstance().rawQuery(sb.toString(), null);
            return readPkgInfoList(cursor);
        } catch (Exception e) {
            Logger.error(TAG, "get abnormal pkg list before device reboot from db get error: " + Log.getStackTraceString(e));
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            long useTime = SystemClock.uptimeMillis() - startTime;
            if (useTime > 100) {
                Logger.debugAssert(TAG, "get abnormal pkg list before device reboot from db done, use " + useTime + "ms");
            }
        }
        return null;
    }

    /**
     * Selects only rows with is_died = 1. It has the same null and empty results as
     * getNotDiedPkgs.
     */
    public List<ForceLimitPkgDcsInfo> getDiedPkgs() {
        long startTime = SystemClock.uptimeMillis();
        Cursor cursor = null;
        try {
            StringBuilder sb = new StringBuilder();
            sb.append("SELECT * FROM " + "force_limit_package_memory_dcs")
                    .append(" WHERE " + "is_died" + "=1");

            cursor = AthenaDatabase.getInstance().rawQuery(sb.toString(), null);
            return readPkgInfoList(cursor);
        } catch (Exception e) {
            Logger.error(TAG, "get abnormal pkg list data from db get error: " + Log.getStackTraceString(e));
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            long useTime = SystemClock.uptimeMillis() - startTime;
            if (useTime > 100) {
                Logger.debugAssert(TAG, "get abnormal pkg list before device reboot from db done, use " + useTime + "ms");
            }
        }
        return null;
    }

    /**
     * replace db data
     */
    public long replaceInfo(ForceLimitPkgDcsInfo forceLimitPkgDcsInfo) {
        // A null record is rejected with -1, the same value the method returns when the replace
        // throws.
        if (forceLimitPkgDcsInfo == null) {
            Logger.info(TAG, "report data forceLimitPkgDcsInfo is null");
            return -1;
        }
        long insertOrUpdateSuc = -1;
        try {
            long startTime = SystemClock.uptimeMillis();
            ContentValues initialValues = forceLimitPkgDcsInfo.toContentValues();
            Logger.debugAssert(TAG, "force_limit_package_memory_dcs" + " replace forceLimitPkgDcsInfo = "
                    + forceLimitPkgDcsInfo.toString());
            // Replace inserts the row or overwrites an existing row that clashes on a unique key.
            // The returned long comes straight from AthenaDatabase.replace.
            insertOrUpdateSuc = AthenaDatabase.getInstance().replace("force_limit_package_memory_dcs", initialValues);
            long useTime = SystemClock.uptimeMillis() - startTime;
            if (useTime > 100) {
                Logger.debugAssert(TAG, "replace success=" + insertOrUpdateSuc + ", use time = " + useTime);
            }
        } catch (Exception e) {
            Logger.debugAssert(TAG, "insert database error: " + e);
        }
        return insertOrUpdateSuc;
    }

    /**
     * Returns how many records were newly flagged as died. It returns 0 when the table is empty or
     * cannot be read, because getAllPkgs then gives an empty list or null.
     */
    public int markDiedPkgs() {
        // elapsedRealtime counts milliseconds since the current boot, so each stored confirm time
        // is compared against time since boot, not wall-clock time.
        long nowTime = SystemClock.elapsedRealtime();

        List<ForceLimitPkgDcsInfo> allPkgs = getAllPkgs();
        // An AtomicInteger is used because the forEach lambda cannot assign to a local int. The
        // counting itself happens on this one thread.
        AtomicInteger diedCount = new AtomicInteger();
        if (CollectionUtils.isEmpty(allPkgs)) {
            Logger.info(TAG, "force_limit_package_memory_dcs" + " no data");
            return diedCount.get();
        }
        allPkgs.forEach(record -> markDied(nowTime, diedCount, record));
        // Every record read is written back, not just the newly flagged ones, and nothing is
        // written when none changed. Rows that already had died set are not counted again unless
        // their confirm time also passes the test.
        if (diedCount.get() > 0) {
            saveAll(allPkgs);
        }
        Logger.debugAssert(TAG, diedCount.get() + " app is die in dbDcs.");
        return diedCount.get();
    }

    /**
     * Marks the record as died when its confirm time is later than the given elapsed realtime.
     */
    private static void markDied(long nowTime, AtomicInteger diedCount, ForceLimitPkgDcsInfo record) {
        // Example: with nowTime 50000 and confirmTime 120000 the record is flagged and the count
        // grows. With confirmTime 30000 it is left unchanged.
        Logger.debugAssert("EmFL", "records record = " + record.toString());
        if (record.confirmTime > nowTime) {
            record.died = true;
            diedCount.getAndIncrement();
        }
    }

    /**
     * Converts each non-null record to ContentValues and writes them all with one replaceBatch
     * call. Returns that call's count, or 0 for a null or empty list, an all-null list or an
     * exception.
     */
    private int saveAll(List<ForceLimitPkgDcsInfo> dbDcs) {
        int replaceOrUpdateCount = 0;
        try {
            if (dbDcs != null && dbDcs.size() > 0) {
                long startTime = SystemClock.uptimeMillis();
                List<ContentValues> infoList = new ArrayList<>();
                for (ForceLimitPkgDcsInfo info : dbDcs) {
                    // Null entries are skipped rather than failing the whole batch.
                    if (info == null) {
                        continue;
                    }
                    infoList.add(info.toContentValues());
                }
                // If every entry was null, replaceBatch is not called and the count stays 0.
                if (!infoList.isEmpty()) {
                    replaceOrUpdateCount = AthenaDatabase.getInstance().replaceBatch("force_limit_package_memory_dcs",
                            infoList);
                }
                long useTime = SystemClock.uptimeMillis() - startTime;
                if (useTime > 100) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("replace total=").append(infoList.size())
                            .append(", success=").append(replaceOrUpdateCount)
                            .append(", use time = ").append(useTime);
                    Logger.debugAssert(TAG, sb.toString());
                }
                return replaceOrUpdateCount;
            }
        } catch (Exception e) {
            Logger.debugAssert(TAG, "insert database error: " + e);
        }
        return 0;
    }

    /**
     * Maps cursor columns to ForceLimitPkgDcsInfo fields. A missing column leaves its index at -1,
     * and the field then gets a default value instead of a cursor read that would throw.
     */
    private static class PkgInfoCursorReader {
        /**
         * A value of -1 means not found. It matches what Cursor.getColumnIndex returns for an
         * unknown column.
         */
        private int abIdIndex = -1;
        private int leakTypeIndex = -1;
        private int uidIndex = -1;
        private int pkgIndex = -1;
        private int abProcsCntIndex = -1;
        private int isDiedIndex = -1;

        private int fgAbTipsCntIndex = -1;
        private int fgAbKillTipsCntIndex = -1;
        private int fgAbUninstallTipsCntIndex = -1;
        private int bgPerceptibleAbTipsCntIndex = -1;
        private int bgPerceptibleAbKillTipsCntIndex = -1;
        private int bgPerceptibleAbUninstallTipsCntIndex = -1;
        private int bgImperceptibleAbKillCntIndex = -1;

        private int createTimeIndex = -1;
        private int lastUpdateTimeIndex = -1;
        private int firstAbAvailableMemoryIndex = -1;
        private int lastAbAvailableMemoryIndex = -1;
        private int firstAbMemoryIntoIndex = -1;
        private int lastAbMemoryIntoIndex = -1;
        private int firstProcsAbMemoryIntoIndex = -1;
        private int lastProcsAbMemoryIntoIndex = -1;
        private int confirmTimeIndex = -1;

        /**
         * With a null cursor every index stays -1, so readPkgInfo returns null for every call.
         */
        PkgInfoCursorReader(Cursor cursor) {
            if (cursor == null) {
                return;
            }
            abIdIndex = cursor.getColumnIndex("ab_id");
            leakTypeIndex = cursor.getColumnIndex("leak_type");
            uidIndex = cursor.getColumnIndex("uid");
            pkgIndex = cursor.getColumnIndex("pkg");
            abProcsCntIndex = cursor.getColumnIndex("ab_procs_cnt");
            isDiedIndex = cursor.getColumnIndex("is_died");
            fgAbTipsCntIndex = cursor.getColumnIndex("fg_ab_tips_cnt");
            fgAbKillTipsCntIndex = cursor.getColumnIndex("fg_ab_kill_tips_cnt");
            fgAbUninstallTipsCntIndex = cursor.getColumnIndex("fg_ab_uninstall_tips_cnt");
            bgPerceptibleAbTipsCntIndex = cursor.getColumnIndex("bg_perceptible_ab_tips_cnt");
            bgPerceptibleAbKillTipsCntIndex = cursor.getColumnIndex("bg_perceptible_ab_kill_tips_cnt");
            bgPerceptibleAbUninstallTipsCntIndex = cursor.getColumnIndex("bg_perceptible_ab_uninstall_tips_cnt");
            bgImperceptibleAbKillCntIndex = cursor.getColumnIndex("bg_imperceptible_ab_kill_cnt");

            createTimeIndex = cursor.getColumnIndex("create_time");
            lastUpdateTimeIndex = cursor.getColumnIndex("last_update_time");
            firstAbAvailableMemoryIndex = cursor.getColumnIndex("first_ab_available_memory");
            lastAbAvailableMemoryIndex = cursor.getColumnIndex("last_ab_available_memory");
            firstAbMemoryIntoIndex = cursor.getColumnIndex("first_ab_memory_into");
            lastAbMemoryIntoIndex = cursor.getColumnIndex("last_ab_memory_into");
            firstProcsAbMemoryIntoIndex = cursor.getColumnIndex("first_procs_ab_memory_into");
            lastProcsAbMemoryIntoIndex = cursor.getColumnIndex("last_procs_ab_memory_into");
            confirmTimeIndex = cursor.getColumnIndex("confirm_time");

        }

        ForceLimitPkgDcsInfo readPkgInfo(Cursor cursor) {
            // ab_id is the only required column. Without it, or with a value of 0 or less, no
            // object is built.
            if (abIdIndex < 0) {
                return null;
            }
            long abId = cursor.getLong(abIdIndex);
            if (abId <= 0) {
                return null;
            }
            ForceLimitPkgDcsInfo info = new ForceLimitPkgDcsInfo();
            info.adId = abId;
            // Numeric fields default to 0 and string fields to null when their column is absent. A
            // null pkg or a leakType of 0 causes readPkgInfoList to drop the row.
            info.leakType = leakTypeIndex > -1 ? cursor.getLong(leakTypeIndex) : 0L;
            info.uid = uidIndex > -1 ? cursor.getInt(uidIndex) : 0;
            info.pkg = pkgIndex > -1 ? cursor.getString(pkgIndex) : null;
            info.procCnt = abProcsCntIndex > -1 ? cursor.getInt(abProcsCntIndex) : null;
            // is_died is stored as an integer, and any value above 0 reads as true.
            info.died = (isDiedIndex > -1 ? cursor.getInt(isDiedIndex) : 0) > 0;

            info.fgAbTipsCnt = fgAbTipsCntIndex > -1 ? cursor.getInt(fgAbTipsCntIndex) : 0;
            info.fgAbKillTipsCnt = fgAbKillTipsCntIndex > -1 ? cursor.getInt(fgAbKillTipsCntIndex) : 0;
            info.fgAbUninstallTipsCnt = fgAbUninstallTipsCntIndex > -1 ? cursor.getInt(fgAbUninstallTipsCntIndex) : 0;
            info.bgPerAbTipsCnt = bgPerceptibleAbTipsCntIndex > -1 ? cursor.getInt(bgPerceptibleAbTipsCntIndex) : 0;
            info.bgPerAbKillTipsCnt = bgPerceptibleAbKillTipsCntIndex > -1 ? cursor.getInt(bgPerceptibleAbKillTipsCntIndex) : 0;
            info.bgPerAbUninstallTipsCnt = bgPerceptibleAbUninstallTipsCntIndex > -1 ? cursor.getInt(bgPerceptibleAbUninstallTipsCntIndex) : 0;
            info.bgImperAbKillCnt = bgImperceptibleAbKillCntIndex > -1 ? cursor.getInt(bgImperceptibleAbKillCntIndex) : 0;

            info.createTime = createTimeIndex > -1 ? cursor.getLong(createTimeIndex) : 0L;
            info.confirmTime = createTimeIndex > -1 ? cursor.getLong(createTimeIndex) : 0L;
            info.lastUpdateTime = lastUpdateTimeIndex > -1 ? cursor.getLong(lastUpdateTimeIndex) : 0L;
            info.firstAbAvailMem = firstAbAvailableMemoryIndex > -1 ? cursor.getLong(firstAbAvailableMemoryIndex) : 0L;
            info.lastAbAvailMem = lastAbAvailableMemoryIndex > -1 ? cursor.getLong(lastAbAvailableMemoryIndex) : 0L;
            info.firstAbPkgMemInfo = firstAbMemoryIntoIndex > -1 ? cursor.getString(firstAbMemoryIntoIndex) : null;
            info.lastAbPkgMemInfo = lastAbMemoryIntoIndex > -1 ? cursor.getString(lastAbMemoryIntoIndex) : null;
            info.firstAbProcMemInfo = firstProcsAbMemoryIntoIndex > -1 ? cursor.getString(firstProcsAbMemoryIntoIndex) : null;
            info.lastAbProcMemInfo = lastProcsAbMemoryIntoIndex > -1 ? cursor.getString(lastProcsAbMemoryIntoIndex) : null;
            // This final assignment decides confirmTime: the confirm_time column when present,
            // otherwise 0.
            info.confirmTime = confirmTimeIndex > -1 ? cursor.getLong(confirmTimeIndex) : 0L;

            return info;
        }
    }
}
