/*
 * Converts between rows of the per-process abnormal memory table and ProcessAbnormalRecord
 * objects, following the same query, read, delete and batch-replace path as PkgEventStore. It also
 * owns the package-private column readers getLong, getInt and getString, which PkgEventStore
 * imports statically, so their fallback for missing columns applies to both tables. Queries return
 * null on error and an empty list when nothing matches; deletes return -1 and saves 0 on error.
 */
package app.athena.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.SystemClock;
import android.util.Log;

import com.oplus.athena.AthenaApplication;

import abnormal.memory.ProcessAbnormalRecord;
import app.helper.NativeMethodWrapper;
import app.util.CollectionUtils;
import app.util2.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Saves, expires and queries rows of the abnormal_process_memory table through the shared
 * AthenaDatabase, in the way AbnormalKernelDbManager does for kernel records.
 */
public class ProcEventStore {
    private static final String TAG = "AbnormalProcDBM";
    /**
     * The table name is a literal here rather than a schema constant, so it must match the table
     * as created.
     */
    private static final String TABLE = "abnormal_process_memory";

    /**
     * Built on the first getInstance call; class initialisation makes that creation thread-safe.
     */
    private static class SingletonHolder {
        static ProcEventStore instance = new ProcEventStore();
    }

    public static ProcEventStore getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * Rows without a positive ab_id, ab_flag or leak_type are left out; never returns null.
     */
    private List<ProcessAbnormalRecord> readRecords(Cursor cursor) {
        List<ProcessAbnormalRecord> records = new ArrayList<>();
        // A null cursor and an empty result both give an empty list.
        if (cursor == null || !cursor.moveToFirst()) {
            return records;
        }
        do {
            ProcessAbnormalRecord record = toRecord(cursor);
            // The null check covers rows whose ab_id is not positive, which toRecord rejects.
            if (record != null && record.abFlag > 0 && record.leakType > 0) {
                records.add(record);
            }
        } while (cursor.moveToNext());
        return records;
    }

    /**
     * Returns 0 for an empty list, -1 on error, else the number of rows deleted.
     */
    public int deleteByIds(List<Long> abIdList) {
        if (CollectionUtils.isEmpty(abIdList)) {
            return 0;
        }
        // Kept at -1 when the delete throws, distinct from 0 for an empty list or no match.
        int deleteNum = -1;
        try {
            // One placeholder per id, e.g. three ids give "ab_id in (?,?,?)", with each id bound
            // as a string argument.
            StringBuilder where = new StringBuilder("ab_id in (");
            String[] args = new String[abIdList.size()];
            for (int i = 0; i < abIdList.size(); i++) {
                where.append(i == 0 ? "?" : ",?");
                args[i] = String.valueOf(abIdList.get(i));
            }
            where.append(")");
            deleteNum = AthenaDatabase.getInstance().delete(TABLE, where.toString(), args);
        } catch (Exception e) {
            Logger.debugAssert(TAG, "delete records get error: " + e);
        }
        return deleteNum;
    }

    /**
     * Records confirmed before this process started or "after" now (an earlier boot), that is,
     * whose confirm_time lies outside [app start, now]. Null on error.
     */
    public List<ProcessAbnormalRecord> getExpiredRecords() {
        // Order matters: the first argument is now for the upper bound, the second the app start
        // for the lower bound. With start 2000 and now 9000, confirm_time 1500 or 12000 is expired
        // and 5000 is kept.
        String[] args = {String.valueOf(SystemClock.elapsedRealtime()),
                String.valueOf(AthenaApplication.startTime)};
        return queryRecords("confirm_time > ? OR confirm_time < ?", args);
    }

    /**
     * Records with create_time at or below maxTime. Null on error.
     */
    public List<ProcessAbnormalRecord> getRecordsCreatedBefore(long maxTime) {
        // A row with create_time exactly equal to maxTime is included.
        return queryRecords("create_time <= ?", new String[]{String.valueOf(maxTime)});
    }

    private List<ProcessAbnormalRecord> queryRecords(String selection, String[] args) {
        // The cursor is closed when the block ends, including when mapping a row throws.
        try (Cursor c = AthenaDatabase.getInstance().query(TABLE, null, selection, args, null)) {
            return readRecords(c);
        } catch (Exception e) {
            Logger.error(TAG, "get abnormal process list from db get error: " + Log.getStackTraceString(e));
            return null;
        }
    }

    /**
     * Replaces each record's row (keyed by ab_id); null entries are skipped. Returns the rows written.
     */
    public int saveRecords(List<ProcessAbnormalRecord> list) {
        if (CollectionUtils.isEmpty(list)) {
            return 0;
        }
        try {
            List<ContentValues> cvList = new ArrayList<>();
            for (ProcessAbnormalRecord record : list) {
                if (record != null) {
                    cvList.add(record.toContentValues());
                }
            }
            // Skips the database call when every entry was null.
            return cvList.isEmpty() ? 0 : AthenaDatabase.getInstance().replaceBatch(TABLE, cvList);
        } catch (Exception e) {
            Logger.debugAssert(TAG, "insert database error: " + e);
            return 0;
        }
    }

    private static ProcessAbnormalRecord toRecord(Cursor c) {
        // A non-positive or missing ab_id makes the whole row invalid.
        long abId = getLong(c, "ab_id");
        if (abId <= 0) {
            return null;
        }
        ProcessAbnormalRecord r = new ProcessAbnormalRecord(abId);
        r.abFlag = getLong(c, "ab_flag");
        r.leakType = getLong(c, "leak_type");
        r.pid = getInt(c, "pid");
        r.uid = getInt(c, "uid");
        // userId is derived from the stored uid rather than read from a column.
        r.userId = NativeMethodWrapper.getUserId(r.uid);
        r.pkg = getString(c, "pkg");
        r.proc = getString(c, "proc");
        r.adj = getInt(c, "adj");
        // Integer flags read as booleans: any positive value is true, 0 or a missing column false.
        r.foreground = getInt(c, "foreground") > 0;
        r.procType = getInt(c, "p_type");
        r.system = getInt(c, "system") > 0;
        r.is32Bit = getInt(c, "bit32") > 0;
        r.createTime = getLong(c, "create_time");
        r.confirmTime = getLong(c, "confirm_time");
        r.normalDuration = getInt(c, "normal_duration");
        r.abnormalDuration = getInt(c, "abnormal_duration");
        r.delayRestoreDeadline = getLong(c, "delay_restore_deadline");
        r.rss = getInt(c, "rss");
        r.pss = getInt(c, "pss");
        r.ion = getInt(c, "ion");
        r.gpu = getInt(c, "gpu");
        r.vss = getInt(c, "vss");
        r.shmem = getInt(c, "shmem");
        r.dalvik = getInt(c, "dalvik");
        r.nativeHeap = getInt(c, "native");
        r.anon = getInt(c, "anon");
        r.file = getInt(c, "file");
        r.swap = getInt(c, "swap");
        r.status = getInt(c, "status");
        r.isDied = getInt(c, "is_died") > 0;
        // Casting to short keeps only the low 16 bits, so a stored 40000 reads back as -25536.
        r.reportCount = (short) getInt(c, "report_count");
        r.becameNormalCount = (short) getInt(c, "became_normal_count");
        r.tlaStableQueue = getString(c, "tla_stable_q");
        r.llaHistoryQueue = getString(c, "lla_history_q");
        r.confirmMemInfo = getString(c, "confirm_mem_info");
        r.note = getString(c, "note");
        r.trace.timeoutList = getString(c, "dump_file_timeout_list");
        r.trace.timeStamps = getString(c, "dump_reserve_one");
        return r;
    }

    // A column missing from the cursor reads as 0 or null.
    static long getLong(Cursor c, String column) {
        // getColumnIndex gives -1 for an unknown name, which selects the fallback instead of an
        // exception.
        int index = c.getColumnIndex(column);
        return index >= 0 ? c.getLong(index) : 0;
    }

    /**
     * Package-private so PkgEventStore in the same package can import these helpers.
     */
    static int getInt(Cursor c, String column) {
        int index = c.getColumnIndex(column);
        return index >= 0 ? c.getInt(index) : 0;
    }

    static String getString(Cursor c, String column) {
        int index = c.getColumnIndex(column);
        return index >= 0 ? c.getString(index) : null;
    }
}
