/*
 * Kernel-memory form of an abnormal record, built from a KernelMemMonitor. fromSnapshot creates a
 * CONFIRM record, and updateFrom later refreshes its counters, level, queue summary and durations
 * from the same monitor. The record can be turned into a reporting Bundle, an AbnormalMemoryInfo,
 * a ContentValues row that includes the trace columns, and a one-line log string.
 */
package abnormal.memory;

import android.content.ContentValues;
import android.os.Bundle;
import android.os.SystemClock;

import com.oplus.app.athena.AbnormalMemoryInfo;
import com.oplus.athena.client.info.em.memory.SlabType;

import java.util.concurrent.TimeUnit;

import app.memory2.KernelMemMonitor;
import app.util.CommonUtils;

public class KernelMemoryRecord extends AbnormalRecord {
    /**
     * Holds the monitor's pendingLevel at snapshot or update time, shown as "mem|threshold" in
     * toString.
     */
    public int mem = 0;
    public int threshold = 0;
    public String historyQ = null;

    public KernelMemoryRecord(long id) {
        super(id);
    }

    /**
     * Returns null for a null monitor; otherwise flags, counts and level are copied once, and the
     * status is always CONFIRM regardless of the monitor.
     */
    public static KernelMemoryRecord fromSnapshot(KernelMemMonitor monitor) {
        if (monitor != null) {
            KernelMemoryRecord jail = new KernelMemoryRecord(monitor.abId);
            jail.abFlag = monitor.abFlag;
            jail.leakType = monitor.leakType;
            jail.status = JailStatus.CONFIRM.getCode();
            jail.reportCount = monitor.reportCount;
            jail.mem = monitor.pendingLevel;
            jail.threshold = monitor.threshold;
            jail.historyQ = monitor.queueSummary();
            jail.setDurations(monitor);
            jail.setKernelMemInfo(monitor);
            return jail;
        }
        return null;
    }

    private void setKernelMemInfo(KernelMemMonitor monitor) {
        // Fixed at creation; updateFrom does not refresh it, so it keeps the level from the first
        // snapshot.
        confirmMemInfo = "kernel_mem=[" + monitor.pendingLevel + "]";
    }

    /**
     * The normal span runs from the monitor's creation to when it became active, and the abnormal
     * span runs from then to now; both are truncated to whole seconds, e.g. 125400 ms gives 125.
     * The monitor times must be on the elapsedRealtime clock for the second value to make sense.
     */
    private void setDurations(KernelMemMonitor monitor) {
        normalDuration = (int) TimeUnit.MILLISECONDS.toSeconds(monitor.activeSinceRealtime - monitor.createdRealtime);
        abnormalDuration = (int) TimeUnit.MILLISECONDS.toSeconds(SystemClock.elapsedRealtime() - monitor.activeSinceRealtime);
    }

    @Override
    public AbnormalMemoryInfo toAbnormalMemoryInfo() {
        // Only abId, isFinished() and status vary here; every other argument is a constant for
        // every kernel record.
        return new AbnormalMemoryInfo(abId, 2, 3, -1, "kernel_abnormal_memory", null, -1, isFinished(), status);
    }

    @Override
    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putLong("ab_id", abId);
        bundle.putLong("ab_flag", abFlag);
        bundle.putInt("threshold", threshold);
        bundle.putInt("mem", mem);
        // leakType is written twice: whole as a long under mem_flag, and narrowed to its low 32
        // bits under leak_type, e.g. 0x100000002 becomes 2.
        bundle.putLong("mem_flag", leakType);
        bundle.putInt("leak_type", (int) leakType);
        return bundle;
    }

    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("ab_id", abId);
        values.put("create_time", createTime);
        values.put("confirm_time", confirmTime);
        values.put("normal_duration", normalDuration);
        values.put("abnormal_duration", abnormalDuration);
        // A null confirmMemInfo is stored as an empty string, whereas historyQ is put as-is and
        // may be null.
        values.put("confirm_mem_info", confirmMemInfo != null ? confirmMemInfo : "");
        values.put("ab_flag", abFlag);
        values.put("status", status);
        values.put("report_count", reportCount);
        values.put("became_normal_count", becameNormalCount);
        values.put("leak_type", leakType);
        values.put("mem", mem);
        values.put("threshold", threshold);
        values.put("history_q", historyQ);
        values.put("delay_restore_deadline", delayRestoreDeadline);
        // Adds the trace's own columns to the same row, so those column names must not clash with
        // the ones above.
        trace.fill(values);
        return values;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(CommonUtils.formatTime(createTime));
        sb.append(", ab_flag=");
        sb.append(LeakType.toLabels(abFlag));
        sb.append(", leak_type=");
        sb.append(SlabType.nameOfValue(leakType));
        sb.append(", delayHandleFlag=");
        sb.append(isDelayHandling());
        sb.append(", status=");
        sb.append(JailStatus.labelForCode(status));
        sb.append(", mem=");
        sb.append(mem);
        sb.append("|");
        sb.append(threshold);
        sb.append(", duration=");
        sb.append(normalDuration);
        sb.append("|");
        sb.append(abnormalDuration);
        sb.append(", reportCnt=");
        sb.append(reportCount);
        sb.append(", becameNormal=");
        sb.append(becameNormal);
        sb.append(", becameNormalCnt=");
        sb.append(becameNormalCount);
        sb.append(", history_q=");
        sb.append(historyQ);
        sb.append(", ab_id=");
        sb.append(abId);
        // note appears only when set, while the trace text is always appended last.
        if (note != null) {
            sb.append(", note=");
            sb.append(note);
        }
        sb.append(", ").append(trace.toString());
        return sb.toString();
    }

    /**
     * Leaves abFlag, leakType, status and confirmMemInfo untouched; only the values that change
     * while the monitor runs are refreshed.
     */
    public void updateFrom(KernelMemMonitor monitor) {
        reportCount = monitor.reportCount;
        mem = monitor.pendingLevel;
        threshold = monitor.threshold;
        historyQ = monitor.queueSummary();
        setDurations(monitor);
    }
}
