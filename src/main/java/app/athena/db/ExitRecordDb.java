/*
 * Works on rows of app_exit_info through AthenaDatabase. queryRecords builds a SELECT with bound
 * arguments on time and, optionally, package names, then turns the cursor into ExitInfoRecord
 * objects through RecordParser. insertRecords converts records to ContentValues and passes them to
 * insertBatch in one call. checkHistoryRecords turns an hour count into a wall-clock cutoff and
 * deletes older rows. A failure in any of these paths is logged and becomes a return value of
 * null, 0 or -1 rather than an exception.
 */
package app.athena.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import app.util.CollectionUtils;
import app.util2.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.TimeUnit;

/**
 * Reads, inserts and prunes rows of the app_exit_info table through AthenaDatabase. One shared
 * instance is reached through getInstance.
 */
public class ExitRecordDb {

    public static ExitRecordDb getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Walks every row from the first, reusing one RecordParser whose column indices are looked up
     * once; rows with a null package name are dropped. A null or empty cursor gives an empty list,
     * never null.
     */
    private List<ExitInfoRecord> parseCursor(Cursor cursor) {
        List<ExitInfoRecord> result = new ArrayList<>();
        if (cursor != null && cursor.moveToFirst()) {
            RecordParser parser = new RecordParser(cursor);
            do {
                ExitInfoRecord record = parser.parseRecord(cursor);
                if (record.packageName != null) {
                    result.add(record);
                }
            } while (cursor.moveToNext());
        }
        return result;
    }

    /**
     * Deletes rows whose time is strictly below beginTime. Returns -1 when beginTime is not
     * positive or the delete throws. Otherwise returns the count from AthenaDatabase.
     */
    private int removeDataBeforeTime(long beginTime) {
        // Uptime is used only to time the delete for the log, not to compute the cutoff.
        final long timeBegin = SystemClock.uptimeMillis();
        Logger.debugAssert("AppExitInfoDb", "removeDataBeforeTime beginTime: " + beginTime);
        int deleteCount = -1;

        if (beginTime > 0) {
            try {
                // beginTime goes into the WHERE text as a decimal number; the null argument means
                // no bound values.
                deleteCount = AthenaDatabase.getInstance().delete("app_exit_info",
                        "time" + " < " + beginTime, null);
            } catch (Exception e) {
                Logger.debugAssert("AppExitInfoDb", "remove old data before " + beginTime
                        +  " get error: " + e);
            }
        }

        long timeEnd = SystemClock.uptimeMillis();
        Logger.debugAssert("AppExitInfoDb", "removeDataBeforeTime total time: " + (timeEnd - timeBegin)
                + "ms, deleteCount=" + deleteCount);
        return deleteCount;
    }

    /**
     * Deletes exit records older than keepHours before now; a zero or negative keepHours only logs
     * and deletes nothing.
     */
    public void checkHistoryRecords(int keepHours) {
        Logger.info("AppExitInfoDb", "check history record keep_hours=" + keepHours);
        if (keepHours <= 0) {
            Logger.debugAssert("AppExitInfoDb", "check data with error keep days: " + keepHours);
        } else {
            // For example, keepHours 24 gives currentTimeMillis minus 86,400,000 ms.
            long oldTime = System.currentTimeMillis() - TimeUnit.HOURS.toMillis(keepHours);
            int removeCount = removeDataBeforeTime(oldTime);
            Logger.info("AppExitInfoDb", "check history record done, remove count=" + removeCount);
        }
    }

    /**
     * Returns rows whose time is at or after beginTime, limited to pkgList when it is non-empty.
     * Returns an empty list when nothing matches and null when the query or parsing throws. The
     * cursor is closed in every case.
     */
    public List<ExitInfoRecord> queryRecords(long beginTime, List<String> pkgList) {
        List<ExitInfoRecord> recordList = null;
        Cursor cursor = null;
        try {
            // pos is the next free slot in the argument array; after the time argument it is 1,
            // which the package loop relies on.
            int pos = 0;
            String timeStr = String.valueOf(beginTime);
            String[] arr = new String[1];
            arr[pos++] = timeStr;

            StringBuilder selection = new StringBuilder();
            selection.append("SELECT " + "*" + " FROM ").append("app_exit_info")
                    .append(" WHERE ").append("time").append(" >= ?");

            // With no packages, only the time argument is bound, using the one-element array.
            if (CollectionUtils.isEmpty(pkgList)) {
                cursor = AthenaDatabase.getInstance().rawQuery(selection.toString(), arr);
            } else {
                // package names are passed as bound arguments after the time argument
                arr = new String[pkgList.size() + 1];
                arr[0] = timeStr;
                selection.append(" AND ").append("pkg").append(" in (");
                // For pkgList [a, b] this yields the arguments [time, a, b] and the clause pkg in
                // (?,?). A null element is bound as the text null through String.valueOf.
                for (int i = 0; i < pkgList.size(); ++i) {
                    String pkg = pkgList.get(i);
                    arr[pos++] = String.valueOf(pkg);
                    selection.append("?");
                    if (i + 1 != pkgList.size()) {
                        selection.append(",");
                    }
                }
                selection.append(")");
                cursor = AthenaDatabase.getInstance().rawQuery(selection.toString(), arr);
            }

            // the sort clause is appended after the query has already been run
            String sortOrderStr = new StringBuilder()
                    .append("time").append(" ASC").toString();
            selection.append(" ").append(sortOrderStr);
            // parseCursor reads every row before the finally block closes the cursor.
            recordList = parseCursor(cursor);
        } catch (Exception e) {
            Logger.error("AppExitInfoDb", "get app exit data get error: " + Log.getStackTraceString(e));
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return recordList;
    }

    /**
     * Converts each non-null record with toContentValues and writes all of them in one insertBatch
     * call. Returns the count insertBatch reports, or 0 when the set is null, empty or all nulls,
     * or when the insert throws.
     */
    public int insertRecords(Set<ExitInfoRecord> records) {
        int successCount = 0;
        try {
            if (records != null && records.size() > 0) {
                final long begin = SystemClock.uptimeMillis();
                List<ContentValues> values = new ArrayList<>();
                for (ExitInfoRecord record : records) {
                    if (record == null) {
                        continue;
                    }
                    ContentValues value = record.toContentValues();
                    values.add(value);
                }
                if (!values.isEmpty()) {
                    successCount += AthenaDatabase.getInstance().insertBatch("app_exit_info", values);
                }
                final long end = SystemClock.uptimeMillis();
                Logger.debugAssert("AppExitInfoDb", "db insert total=" + values.size()
                        + ", success=" + successCount + ", use time = " + (end - begin));
            }
        } catch (Exception e) {
            Logger.debugAssert("AppExitInfoDb", "insert database error: " + e);
        }
        return successCount;
    }

    /**
     * Loading this holder class creates the single instance lazily, on the first getInstance call.
     */
    private static class InstanceHolder {
        public static ExitRecordDb INSTANCE = new ExitRecordDb();
    }

    /**
     * Maps the columns of one cursor to ExitInfoRecord fields. An index stays -1 for a null cursor
     * or for a column the cursor lacks, since getColumnIndex returns -1 then, and parseRecord
     * leaves that field at its default.
     */
    private static class RecordParser {

        private int timeColumn = -1;
        private int pkgColumn = -1;
        private int procColumn = -1;
        private int reasonColumn = -1;
        private int subReasonColumn = -1;
        private int descriptionColumn = -1;
        private int uidColumn = -1;
        private int pidColumn = -1;
        private int pssColumn = -1;
        private int importanceColumn = -1;
        private int repeatTimeColumn = -1;

        /**
         * Each index is fetched once here, so per-row reads avoid name lookups.
         */
        RecordParser(Cursor cursor) {
            if (cursor != null) {
                timeColumn = cursor.getColumnIndex("time");
                pkgColumn = cursor.getColumnIndex("pkg");
                procColumn = cursor.getColumnIndex("proc");
                reasonColumn = cursor.getColumnIndex("reason");
                subReasonColumn = cursor.getColumnIndex("sub_reason");
                descriptionColumn = cursor.getColumnIndex("description");
                uidColumn = cursor.getColumnIndex("uid");
                pidColumn = cursor.getColumnIndex("pid");
                pssColumn = cursor.getColumnIndex("pss");
                importanceColumn = cursor.getColumnIndex("importance");
                cursor.getColumnIndex("repeat_cnt");
                repeatTimeColumn = cursor.getColumnIndex("repeat_time");
            }
        }

        /**
         * Reads the current row only; it does not move the cursor.
         */
        ExitInfoRecord parseRecord(Cursor cursor) {
            ExitInfoRecord record = new ExitInfoRecord();
            if (timeColumn >= 0) {
                record.timestamp = cursor.getLong(timeColumn);
            }
            if (pkgColumn >= 0) {
                record.packageName = cursor.getString(pkgColumn);
            }
            if (procColumn >= 0) {
                record.processName = cursor.getString(procColumn);
            }
            if (reasonColumn >= 0) {
                record.reason = cursor.getInt(reasonColumn);
            }
            if (subReasonColumn >= 0) {
                record.subReason = cursor.getInt(subReasonColumn);
            }
            if (uidColumn >= 0) {
                record.uid = cursor.getInt(uidColumn);
            }
            if (pidColumn >= 0) {
                record.pid = cursor.getInt(pidColumn);
            }
            if (pssColumn >= 0) {
                record.pss = cursor.getInt(pssColumn);
            }
            if (importanceColumn >= 0) {
                record.importance = cursor.getInt(importanceColumn);
            }
            if (descriptionColumn >= 0) {
                record.description = cursor.getString(descriptionColumn);
            }
            // repeat_time holds items separated by spaces, each in ExitRecordItem's slash form;
            // for example, "1000/12/300/200 2000/13/0/100" adds two items. A token that throws is
            // logged and skipped, and the rest are still read.
            if (repeatTimeColumn >= 0) {
                String listStr = cursor.getString(repeatTimeColumn);
                if (!TextUtils.isEmpty(listStr)) {
                    StringTokenizer tokenizer = new StringTokenizer(listStr, " ");
                    while (tokenizer.hasMoreTokens()) {
                        try {
                            String item = tokenizer.nextToken();
                            ExitRecordItem innerItem = ExitRecordItem.parse(item);
                            if (innerItem != null) {
                                record.repeatSet.add(innerItem);
                            }
                        } catch (Exception e) {
                            Logger.debugAssert("AppExitInfoDb", "parse time list get error: "
                                    + Log.getStackTraceString(e));
                        }
                    }
                }
            }
            return record;
        }
    }

}
