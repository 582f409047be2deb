/*
 * Models one app exit and the repeats grouped with it. Each record keeps a set of ExitRecordItem
 * snapshots (timestamp, pid, pss, importance), and both factory methods seed that set with the
 * record's own snapshot, so a fresh record counts one occurrence. buildSummary and summaryHashCode
 * fold the snapshot set into a compact string and a grouping key that ignore uid and user.
 * toContentValues writes the record as one database row, serializing every snapshot into the
 * repeat_time column.
 */
package app.athena.db;

import android.app.ApplicationExitInfo;
import android.content.ContentValues;
import android.icu.text.SimpleDateFormat;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.ArraySet;
import android.util.Log;

import app.helper.NativeMethodWrapper;
import app.util2.Logger;

import java.util.Calendar;
import java.util.Comparator;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

/**
 * The timestamp, pid, pss and importance fields come from ExitRecordItem. This class adds the
 * identity and reason fields.
 */
public class ExitInfoRecord extends ExitRecordItem {
    public String description = null;
    public String packageName = null;
    public String processName = null;
    public int reason = 0;
    /**
     * Every occurrence folded into this record. Its size is reported as repeat_cnt and as the
     * repeat count in the summary.
     */
    public Set<ExitRecordItem> repeatSet = new ArraySet<>();
    public int subReason = 0;
    public int uid = -1;
    public int userId = 0;

    /**
     * Orders records by ascending timestamp, so the oldest exit comes first.
     */
    public static class TimestampComparator implements Comparator<ExitInfoRecord> {
        @Override
        public int compare(ExitInfoRecord o1, ExitInfoRecord o2) {
            return Long.compare(o1.timestamp, o2.timestamp);
        }
    }

    /**
     * Any text starting with "empty for" collapses to one fixed label. Longer text keeps only its
     * tail: a 30-character description gives substring(9), the last 21 characters. Null or empty
     * text is returned as is.
     */
    private static String truncateDescription(String description) {
        if (TextUtils.isEmpty(description)) {
            return description;
        }
        if (description.startsWith("empty for")) {
            return "empty for 1800+s";
        } else if (description.length() > 20) {
            return description.substring(description.length() - 20 - 1);
        } else {
            return description;
        }
    }

    /**
     * Copies identity, reason and occurrence fields from the platform record. The uid is resolved
     * to a user id through NativeMethodWrapper, and pss is narrowed from long to int.
     */
    public static ExitInfoRecord fromExitInfo(ApplicationExitInfo exitInfo) {
        ExitInfoRecord ret = new ExitInfoRecord();
        ret.uid = exitInfo.getPackageUid();
        ret.userId = NativeMethodWrapper.getUserId(ret.uid);
        ret.timestamp = exitInfo.getTimestamp();
        ret.packageName = exitInfo.getPackageName();
        ret.processName = exitInfo.getProcessName();
        ret.reason = exitInfo.getReason();
        ret.subReason = exitInfo.getSubReason();
        ret.pid = exitInfo.getPid();
        ret.pss = (int) exitInfo.getPss();
        ret.importance = exitInfo.getImportance();
        ret.description = truncateDescription(exitInfo.getDescription());
        ret.repeatSet.add(ret.toSnapshot());
        return ret;
    }

    /**
     * Builds a record with the identity and reason of info but the timestamp, pid, pss and
     * importance of snapshot. Its repeatSet holds only that one snapshot, not the repeats of info.
     */
    public static ExitInfoRecord copyWithSnapshot(ExitInfoRecord info, ExitRecordItem snapshot) {
        ExitInfoRecord ret = new ExitInfoRecord();
        ret.uid = info.uid;
        ret.userId = info.userId;
        ret.packageName = info.packageName;
        ret.processName = info.processName;
        ret.reason = info.reason;
        ret.subReason = info.subReason;
        ret.description = info.description;
        ret.timestamp = snapshot.timestamp;
        ret.pid = snapshot.pid;
        ret.pss = snapshot.pss;
        ret.importance = snapshot.importance;
        ret.repeatSet.add(ret.toSnapshot());
        return ret;
    }

    @Override
    public boolean equals(Object o) {
        boolean z = false;
        if (o == null || !(o instanceof ExitInfoRecord)) {
            return false;
        }
        ExitInfoRecord orig = (ExitInfoRecord) o;
        // Two records are equal when uid, userId, pid, timestamp, package name and process name
        // all match. Reason, description and the snapshot set are not compared.
        if (this.uid == orig.uid && this.userId == orig.userId && this.pid == orig.pid && this.timestamp == orig.timestamp && TextUtils.equals(this.packageName, orig.packageName) && TextUtils.equals(this.processName, orig.processName)) {
            z = true;
        }
        return z;
    }

    @Override
    public int hashCode() {
        // Combines uid, userId, reason, subReason, description, package name and process name in
        // the usual multiply-by-31 chain, with null strings hashing to 0.
        int hash = ((((this.uid * 31) + this.userId) * 31) + this.reason) * 31;
        int hash2 = hash + this.subReason;
        int hash3 = ((((hash2 * 31) + Objects.hashCode(this.description)) * 31) + Objects.hashCode(this.packageName)) * 31;
        return hash3 + Objects.hashCode(this.processName);
    }

    public ExitRecordItem toSnapshot() {
        return new ExitRecordItem(this);
    }

    /**
     * Keeps the text after the last colon, so "com.example.app:remote" gives "remote". Without a
     * colon, or with a colon at the very end, it keeps the last five characters, so "com.example"
     * gives "ample".
     */
    private static String shortProcessName(String procName) {
        if (TextUtils.isEmpty(procName)) {
            return procName;
        }
        if (procName.contains(":")) {
            int idx = procName.lastIndexOf(":");
            if (idx + 1 < procName.length()) {
                return procName.substring(idx + 1);
            }
        }
        return procName.length() > 5 ? procName.substring(procName.length() - 5) : procName;
    }

    private static void appendImportanceCount(StringBuilder builder, Integer importance, Integer count) {
        if (builder.length() > 0) {
            builder.append(",");
        }
        builder.append(importance);
        builder.append("#");
        builder.append(count);
    }

    /**
     * Fields are joined with "=" in this order: process, count, reason, subReason, description,
     * pss, importance counts. For example, a main process with three snapshots of pss 100, 0 and
     * 200 and importances 100, 100 and 400 ends in "=150#200=" followed by the pairs 100#2 and
     * 400#1. packageName must be non-null here.
     */
    public String buildSummary() {
        StringBuilder summary = new StringBuilder();
        if (!this.packageName.equals(this.processName)) {
            summary.append(shortProcessName(this.processName));
        } else {
            // "m" stands for a process whose name equals its package name. Other processes use
            // their shortened name.
            summary.append("m");
        }
        summary.append("=").append(this.repeatSet.size());
        summary.append("=").append(this.reason);
        summary.append("=").append(this.subReason);
        summary.append("=");
        if (this.description != null) {
            // Every "=" is replaced with "__" so the description cannot be mistaken for a field
            // separator.
            summary.append(this.description.replace("=", "__"));
        } else {
            summary.append("null");
        }
        ArrayMap<Integer, Integer> importanceCount = new ArrayMap<>();
        int avg_pss = 0;
        int i = 0;
        int count = 0;
        int max_pss = 0;
        for (ExitRecordItem record : this.repeatSet) {
            Integer val = importanceCount.get(Integer.valueOf(record.importance));
            importanceCount.put(Integer.valueOf(record.importance), Integer.valueOf(val != null ? 1 + val.intValue() : 1));
            // Snapshots with no positive pss still count toward importance but are left out of
            // both the average and the maximum.
            if (record.pss > 0) {
                i += record.pss;
                count++;
                if (max_pss < record.pss) {
                    max_pss = record.pss;
                }
            }
        }
        if (count > 0) {
            // Integer division truncates: 101 and 200 average to 150. When no snapshot has pss,
            // both values stay 0.
            avg_pss = i / count;
        }
        summary.append("=").append(avg_pss);
        summary.append("#").append(max_pss);
        StringBuilder sb = new StringBuilder();
        importanceCount.forEach((key, value) -> appendImportanceCount(sb, key, value));
        summary.append("=").append(sb.toString());
        return summary.toString();
    }

    /**
     * Uses the same chain as hashCode but starts from 0 and leaves out uid and userId. Records of
     * different users or uids share a key when reason, subReason, description, package and process
     * match.
     */
    public int summaryHashCode() {
        int hash = ((((0 * 31) + this.reason) * 31) + this.subReason) * 31;
        return ((((hash + Objects.hashCode(this.description)) * 31) + Objects.hashCode(this.packageName)) * 31) + Objects.hashCode(this.processName);
    }

    /**
     * The top-level time, pid, pss and importance are those of this record, while repeat_time
     * carries every snapshot.
     */
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("time", Long.valueOf(this.timestamp));
        values.put("pkg", this.packageName);
        values.put("proc", this.processName);
        values.put("reason", Integer.valueOf(this.reason));
        values.put("sub_reason", Integer.valueOf(this.subReason));
        values.put("repeat_cnt", Integer.valueOf(this.repeatSet.size()));
        values.put("pid", Integer.valueOf(this.pid));
        values.put("uid", Integer.valueOf(this.uid));
        values.put("pss", Integer.valueOf(this.pss));
        values.put("importance", Integer.valueOf(this.importance));
        // When description is null, no description entry is added at all.
        if (this.description != null) {
            values.put("description", this.description);
        }
        StringBuilder sb = new StringBuilder();
        // Each snapshot's key string (the form ExitRecordItem.parse reads) is followed by a space,
        // so the stored text ends with a trailing space.
        for (ExitRecordItem record : this.repeatSet) {
            sb.append(record.toKeyString()).append(" ");
        }
        values.put("repeat_time", sb.toString());
        return values;
    }

    /**
     * Formats the timestamp in the device's default time zone, then lists each snapshot separated
     * by ", ". Any exception is logged and an empty string is returned.
     */
    @Override
    public String toString() {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(this.timestamp);
            StringBuilder sb = new StringBuilder();
            sb.append("AppExitInfo {").append("timestamp=").append(sdf.format(calendar.getTime())).append(" pid=").append(this.pid).append(" uid=").append(this.uid).append(" pkg=").append(this.packageName).append(" proc=").append(this.processName).append(" reason=").append(this.reason).append(" subReason=").append(this.subReason).append(" repeat=").append(this.repeatSet.size()).append(" importance=").append(this.importance).append(" pss=").append(this.pss).append("MB").append(" description=").append(this.description).append(" repeat_list=[");
            int idx = 0;
            for (ExitRecordItem record : this.repeatSet) {
                String str = record.toDisplayString(sdf);
                if (idx == 0) {
                    sb.append(str);
                } else {
                    sb.append(", ").append(str);
                }
                idx++;
            }
            sb.append("] }");
            return sb.toString();
        } catch (Exception e) {
            Logger.debugAssert("AppExitInfo", "toString get error=" + Log.getStackTraceString(e));
            return "";
        }
    }
}
