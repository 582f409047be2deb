/*
 * Gives the rest of the program a single shared access point to the abnormal_kernel_memory table.
 * Both queries hand their open cursor to readRecords. readRecords builds one CursorMapper to cache
 * column indexes, then turns each row into a KernelMemoryRecord, keeping only rows whose ab_id,
 * ab_flag and leak_type are all positive. saveRecords converts records with toContentValues and
 * sends them to replaceBatch in one call. deleteByIds builds an IN clause from the ids it is
 * given. Each public method closes its cursor or catches its own exception, so callers see only
 * the return value.
 */
package app.athena.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.SystemClock;
import android.util.Log;

import com.oplus.athena.AthenaApplication;

import abnormal.memory.KernelMemoryRecord;
import app.util.CollectionUtils;
import app.util2.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads, deletes and replaces rows of the abnormal_kernel_memory table through the shared
 * AthenaDatabase. Every call logs its duration when it runs past 100 ms.
 */
public class AbnormalKernelDbManager {
    /**
     * The holder class is initialized on the first getInstance call, and JVM class initialization
     * guarantees one instance without explicit locking.
     */
    private static class SingletonHolder {
        static AbnormalKernelDbManager instance = new AbnormalKernelDbManager();
    }

    public static AbnormalKernelDbManager getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * Returns an empty list, never null, when the cursor is null or has no rows. The caller still
     * owns the cursor and must close it.
     */
    private List<KernelMemoryRecord> readRecords(Cursor cursor) {
        List<KernelMemoryRecord> records = new ArrayList<>();
        if (cursor == null || !cursor.moveToFirst()) {
            return records;
        }

        // The mapper is built once per cursor so column names are resolved a single time rather
        // than on every row.
        CursorMapper mapper = new CursorMapper(cursor);
        do {
            KernelMemoryRecord record = mapper.toRecord(cursor);
            // A row is dropped when toRecord rejects it (missing or non-positive ab_id) or when
            // ab_flag or leak_type is zero or negative, including when those columns are absent
            // and default to 0.
            if (record != null && record.abFlag > 0 && record.leakType > 0) {
                records.add(record);
            }
        } while (cursor.moveToNext());
        return records;
    }

    /**
     * Returns 0 without touching the database for an empty list, -1 if the delete throws, and
     * otherwise the number of rows removed.
     */
    public int deleteByIds(List<Long> abIdList) {
        if (CollectionUtils.isEmpty(abIdList)) {
            return 0;
        }

        int deleteNum = -1;
        long startTime = SystemClock.uptimeMillis();
        try {
            // The ids are written into the clause directly; for [3, 7, 9] the loop yields "ab_id
            // in (3,7,9)", with a comma only before the second and later ids.
            StringBuilder whereClause3 = new StringBuilder();
            whereClause3.append("ab_id");
            whereClause3.append(" in (");
            for (int i = 0; i < abIdList.size(); i++) {
                if (i != 0) {
                    whereClause3.append(",");
                }
                whereClause3.append(abIdList.get(i));
            }
            whereClause3.append(")");
            // No whereArgs are passed because every value is already inside the clause text.
            deleteNum = AthenaDatabase.getInstance().delete("abnormal_kernel_memory", whereClause3.toString(), null);
        } catch (Exception e) {
            Logger.debugAssert("AbnormalKernelDBM", "remove old data after device boot up get error: " + e);
        }
        // Timing is taken after the try/catch, so a slow failed delete is also logged, with
        // deleteNum still -1.
        long elapsedMs = SystemClock.uptimeMillis() - startTime;
        if (elapsedMs > 100) {
            Logger.debugAssert("AbnormalKernelDBM", "remove old data after device boot up done, use " + elapsedMs + "ms delete " + deleteNum);
        }
        return deleteNum;
    }

    /**
     * Selects rows whose confirm_time is later than the current elapsedRealtime or earlier than
     * AthenaApplication.startTime. With bootTime 5000 and now 90000, rows at 3000 or 120000 are
     * returned and a row at 60000 is not. Returns an empty list when nothing matches and null when
     * the query fails, so callers must handle both.
     */
    public List<KernelMemoryRecord> getExpiredRecords() {
        long bootTime = AthenaApplication.startTime;
        long now = SystemClock.elapsedRealtime();
        long startTime = SystemClock.uptimeMillis();
        Cursor c = null;
        try {
            try {
                // Records whose confirm time lies outside the range [bootTime, now]
                c = AthenaDatabase.getInstance().rawQuery("SELECT * FROM abnormal_kernel_memory WHERE confirm_time > " + now + " OR confirm_time < " + bootTime, null);
                // readRecords consumes the whole cursor before the finally block closes it, so the
                // returned list does not depend on the cursor.
                return readRecords(c);
            } catch (Exception e) {
                Logger.error("AbnormalKernelDBM", "get abnormal kernel list before device reboot from db get error: " + Log.getStackTraceString(e));
                return null;
            }
        } finally {
            // The finally block runs on both the return and the error path, so the cursor is
            // closed and slow calls are logged either way.
            if (c != null) {
                c.close();
            }
            long elapsedMs = SystemClock.uptimeMillis() - startTime;
            if (elapsedMs > 100) {
                Logger.debugAssert("AbnormalKernelDBM", "get abnormal kernel list before device reboot from db done, use " + elapsedMs + "ms");
            }
        }
    }

    /**
     * The bound is inclusive: with maxTime 1000, a row created at 1000 is returned. Returns null
     * if the query throws and an empty list if nothing qualifies.
     */
    public List<KernelMemoryRecord> getRecordsCreatedBefore(long maxTime) {
        Cursor c = null;
        long startTime = SystemClock.uptimeMillis();
        try {
            c = AthenaDatabase.getInstance().rawQuery("SELECT * FROM abnormal_kernel_memory WHERE create_time <= " + maxTime, null);
            return readRecords(c);
        } catch (Exception e) {
            Logger.error("AbnormalKernelDBM", "get abnormal kernel list data from db get error: " + Log.getStackTraceString(e));
            return null;
        } finally {
            if (c != null) {
                c.close();
            }
            long elapsedMs = SystemClock.uptimeMillis() - startTime;
            if (elapsedMs > 100) {
                Logger.debugAssert("AbnormalKernelDBM", "get abnormal kernel list before device reboot from db done, use " + elapsedMs + "ms");
            }
        }
    }

    /**
     * Returns 0 for a null or empty list and 0 if conversion or the batch write throws. Otherwise
     * it returns replaceBatch's result. Null entries are skipped, so the total logged may be
     * smaller than list.size().
     */
    public int saveRecords(List<KernelMemoryRecord> list) {
        if (list == null || list.size() <= 0) {
            return 0;
        }

        int successCount = 0;
        long startTime = SystemClock.uptimeMillis();
        try {
            List<ContentValues> cvList = new ArrayList<>();
            for (KernelMemoryRecord record : list) {
                if (record == null) {
                    continue;
                }
                cvList.add(record.toContentValues());
            }
            // When every entry was null, replaceBatch is not called at all and the result stays 0.
            if (!cvList.isEmpty()) {
                successCount = AthenaDatabase.getInstance().replaceBatch("abnormal_kernel_memory", cvList);
            }
            if (SystemClock.uptimeMillis() - startTime > 100) {
                Logger.debugAssert("AbnormalKernelDBM", "db replace total=" + cvList.size() + ", success=" + successCount + ", use time = " + (SystemClock.uptimeMillis() - startTime));
            }
            return successCount;
        } catch (Exception e) {
            Logger.debugAssert("AbnormalKernelDBM", "insert database error: " + e);
            return 0;
        }
    }

    /**
     * Holds the column index of each field for one cursor. A value of -1 marks a column that is
     * absent, and the matching field then keeps its default.
     */
    private static class CursorMapper {
        private int abFlagIndex;
        private int abIdIndex;
        private int abnormalDurationIndex;
        private int becameNormalCountIndex;
        private int confirmMemInfoIndex;
        private int confirmTimeIndex;
        private int createTimeIndex;
        private int delayRestoreDeadlineIndex;
        private int dumpFileTimeoutListIndex;
        private int dumpReserveOneIndex;
        private int historyQIndex;
        private int leakTypeIndex;
        private int memIndex;
        private int noteIndex;
        private int normalDurationIndex;
        private int reportCountIndex;
        private int statusIndex;
        private int thresholdIndex;

        /**
         * Every index is set to -1 first, so a null cursor leaves all columns marked absent.
         * Cursor.getColumnIndex also returns -1 for a name the result set does not contain.
         */
        CursorMapper(Cursor cursor) {
            this.abIdIndex = -1;
            this.abFlagIndex = -1;
            this.createTimeIndex = -1;
            this.leakTypeIndex = -1;
            this.confirmTimeIndex = -1;
            this.normalDurationIndex = -1;
            this.abnormalDurationIndex = -1;
            this.confirmMemInfoIndex = -1;
            this.delayRestoreDeadlineIndex = -1;
            this.memIndex = -1;
            this.statusIndex = -1;
            this.reportCountIndex = -1;
            this.becameNormalCountIndex = -1;
            this.historyQIndex = -1;
            this.thresholdIndex = -1;
            this.noteIndex = -1;
            this.dumpFileTimeoutListIndex = -1;
            this.dumpReserveOneIndex = -1;
            if (cursor != null) {
                this.abIdIndex = cursor.getColumnIndex("ab_id");
                this.abFlagIndex = cursor.getColumnIndex("ab_flag");
                this.leakTypeIndex = cursor.getColumnIndex("leak_type");
                this.createTimeIndex = cursor.getColumnIndex("create_time");
                this.confirmTimeIndex = cursor.getColumnIndex("confirm_time");
                this.normalDurationIndex = cursor.getColumnIndex("normal_duration");
                this.abnormalDurationIndex = cursor.getColumnIndex("abnormal_duration");
                this.confirmMemInfoIndex = cursor.getColumnIndex("confirm_mem_info");
                this.delayRestoreDeadlineIndex = cursor.getColumnIndex("delay_restore_deadline");
                this.memIndex = cursor.getColumnIndex("mem");
                this.thresholdIndex = cursor.getColumnIndex("threshold");
                this.statusIndex = cursor.getColumnIndex("status");
                this.reportCountIndex = cursor.getColumnIndex("report_count");
                this.becameNormalCountIndex = cursor.getColumnIndex("became_normal_count");
                this.historyQIndex = cursor.getColumnIndex("history_q");
                this.noteIndex = cursor.getColumnIndex("note");
                this.dumpFileTimeoutListIndex = cursor.getColumnIndex("dump_file_timeout_list");
                this.dumpReserveOneIndex = cursor.getColumnIndex("dump_reserve_one");
            }
        }

        /**
         * Returns null when the ab_id column is missing or its value is 0 or less. Any other
         * missing column yields 0 for numeric fields and null for text fields.
         */
        KernelMemoryRecord toRecord(Cursor cursor) {
            if (this.abIdIndex < 0) {
                return null;
            }
            long abId = cursor.getLong(this.abIdIndex);
            if (abId <= 0) {
                return null;
            }
            KernelMemoryRecord record = new KernelMemoryRecord(abId);
            record.abFlag = this.abFlagIndex >= 0 ? cursor.getLong(this.abFlagIndex) : 0;
            record.leakType = this.leakTypeIndex >= 0 ? cursor.getLong(this.leakTypeIndex) : 0;
            record.createTime = this.createTimeIndex >= 0 ? cursor.getLong(this.createTimeIndex) : 0;
            record.confirmTime = this.confirmTimeIndex >= 0 ? cursor.getLong(this.confirmTimeIndex) : 0;
            record.normalDuration = this.normalDurationIndex >= 0 ? cursor.getInt(this.normalDurationIndex) : 0;
            record.abnormalDuration = this.abnormalDurationIndex >= 0 ? cursor.getInt(this.abnormalDurationIndex) : 0;
            record.confirmMemInfo = this.confirmMemInfoIndex >= 0 ? cursor.getString(this.confirmMemInfoIndex) : null;
            record.delayRestoreDeadline = this.delayRestoreDeadlineIndex >= 0 ? cursor.getLong(this.delayRestoreDeadlineIndex) : 0;
            record.mem = this.memIndex >= 0 ? cursor.getInt(this.memIndex) : 0;
            record.threshold = this.thresholdIndex >= 0 ? cursor.getInt(this.thresholdIndex) : 0;
            record.status = this.statusIndex >= 0 ? cursor.getInt(this.statusIndex) : 0;
            record.reportCount = this.reportCountIndex >= 0 ? cursor.getShort(this.reportCountIndex) : (short) 0;
            record.becameNormalCount = this.becameNormalCountIndex >= 0 ? cursor.getShort(this.becameNormalCountIndex) : (short) 0;
            record.historyQ = this.historyQIndex >= 0 ? cursor.getString(this.historyQIndex) : null;
            record.note = this.noteIndex >= 0 ? cursor.getString(this.noteIndex) : null;
            // The dump_file_timeout_list and dump_reserve_one columns fill the record's trace
            // object rather than top-level fields.
            record.trace.timeoutList = this.dumpFileTimeoutListIndex >= 0 ? cursor.getString(this.dumpFileTimeoutListIndex) : null;
            record.trace.timeStamps = this.dumpReserveOneIndex >= 0 ? cursor.getString(this.dumpReserveOneIndex) : null;
            return record;
        }
    }

}
