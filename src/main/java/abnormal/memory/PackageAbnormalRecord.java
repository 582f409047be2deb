/*
 * Captures a confirmed memory anomaly of a whole package from a PackageMem2. create copies the
 * package's flags, process map, history and snapshot, marks the status CONFIRM, and computes
 * durations and a text memory summary once. update later refreshes the changing fields from a
 * newer PackageMem2. The record is exported as an AbnormalMemoryInfo, a Bundle and ContentValues,
 * and toString gives a one-line log entry. Memory totals such as rss and pss are inherited fields
 * and are not assigned directly here.
 */
package abnormal.memory;

import android.content.ContentValues;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.ArrayMap;

import com.oplus.app.athena.AbnormalMemoryInfo;
import com.oplus.athena.client.action.em.MemoryInfoUtils;
import com.oplus.athena.client.info.em.memory.TotalLimitType;

import app.clear.MemConfig;
import app.memory2.AppMemWaterMark;
import app.memory2.MemProcess;
import app.memory2.PackageMem2;
import app.util.CommonUtils;
import app.util2.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * 包内存异常检测记录
 *
 * @see LeakType
 */
public class PackageAbnormalRecord extends AbnormalRecord {

    /**
     * Read only by buildMemInfo, which runs inside create right after construction. The cap used
     * there is therefore the default 15.
     */
    public int maxLogProcs = 15;//dump memory日志时，最多列出的进程个数

    /**
     * Stays -1 until create copies the target's uid.
     */
    public int uid = -1;
    public int userId = 0;
    public String pkg = null; // 包名
    public int procType = 0; // 进程类型
    public boolean system = false; // 系统进程
    public boolean foreground = false; // 是否在前台
    public boolean isDied = false; // 是否已死亡
    public String historyQueue = null; // 包突破内存记录队列图
    /**
     * Process count at the last create or update, persisted as proc_cnt. toString reports
     * procs.size() instead, which is equal right after either call.
     */
    public int procCount = 0;
    /**
     * Keyed by PID. getPids and toBundle both follow this map's iteration order.
     */
    public Map<Integer, MemProcess> procs = new ArrayMap<>();

    public PackageAbnormalRecord(long time) {
        super(time);
    }

    /**
     * 从{@code target}对象中创建新的对象
     *
     * @param target PackageMem2
     * @return PackageAbnormalRecord
     */
    public static PackageAbnormalRecord create(PackageMem2 target) {
        // A null target or a null package name returns null after a debug assertion, so callers
        // must check the result.
        if (target != null && target.pkg != null) {
            PackageAbnormalRecord info = new PackageAbnormalRecord(target.abId);

            info.abFlag = target.abFlag;
            // A freshly created record always starts in CONFIRM (code 1).
            info.status = JailStatus.CONFIRM.getCode();
            info.uid = target.uid;
            info.pkg = target.pkg;
            info.foreground = target.foreground;
            info.system = target.system;
            info.procType = target.procType;
            // Copies map entries, not the MemProcess objects themselves, so the record shares
            // those objects with the target.
            info.procs.putAll(target.processes);
            info.procCount = target.processes.size();
            info.reportCount = target.reportCount;
            info.leakType = target.leakType;
            info.historyQueue = target.getHistory();
            info.copyFromExt(target.getSnapshot());
            info.setDurations(target);
            // The confirmMemInfo text is built only here. update does not rebuild it, so it keeps
            // the state at confirmation.
            info.buildMemInfo(target);
            return info;
        }

        Logger.debugAssert("EmJail", "invalid info: " + target);
        return null;
    }

    private void buildMemInfo(PackageMem2 target) {
        StringBuilder builder = new StringBuilder();

        builder.append("pkg_mem=[");
        builder.append(target.getSnapshot().toDetailString());
        builder.append("],");

        builder.append("proc_mem=[");

        // The counter is checked after each append. With 20 processes and a cap of 15, the loop
        // stops after the 15th entry; with 3 processes it ends after the 3rd. An empty map leaves
        // "proc_mem=[]".
        int max = Math.min(maxLogProcs, target.processes.size());
        int counter = 0;
        // Each entry is written as suffix#detail followed by a space, so the last entry keeps a
        // trailing space before "]".
        for (Map.Entry<Integer, MemProcess> entry : target.processes.entrySet()) {
            // 最多只列出maxLogProcs个进程
            MemProcess procInfo = entry.getValue();
            // 进程名称只打印其后缀部分
            builder.append(CommonUtils.getSuffix(procInfo.procName));
            builder.append("#");
            builder.append(procInfo.getSnapshot().toDetailString());
            builder.append(" ");

            counter++;
            if (counter >= max) {
                break;
            }
        }

        builder.append("]");
        confirmMemInfo = builder.toString();
    }

    private void setDurations(PackageMem2 target) {
        // Both values come from the elapsed-realtime clock and are truncated to whole seconds. For
        // example, created at 10 000 ms, active since 70 000 ms and now at 100 500 ms gives 60 and
        // 30.
        this.normalDuration = (int)TimeUnit.MILLISECONDS.toSeconds(target.activeSinceRealtime - target.createdRealtime);
        this.abnormalDuration = (int)TimeUnit.MILLISECONDS.toSeconds(SystemClock.elapsedRealtime() - target.activeSinceRealtime);
    }

    @Override
    public AbnormalMemoryInfo toAbnormalMemoryInfo() {
        // procType 1 maps to level 1 and every other type to level 2. The second argument 0 marks
        // a package record, while the process record passes 1.
        int level = procType == 1 ? 1 : 2;
        return new AbnormalMemoryInfo(abId, 0, level, procType, pkg,
                getPids(), uid, isFinished(), status);
    }

    @Override
    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putLong("ab_id", abId);
        bundle.putLong("ab_flag", abFlag);
        bundle.putBoolean("foreground", foreground);
        bundle.putInt("uid", uid);
        bundle.putInt("user_id", userId);
        bundle.putString("pkg", pkg);
        bundle.putInt("p_type", procType);

        int[] pids = null;
        int[] pMems = null;
        int[] procsType = null;
        int[] nativeHeaps = null;
        // Four parallel arrays share one index per PID, so entry i of each array describes the
        // same process. With no processes, the array keys are left out instead of being written
        // empty.
        if (!procs.isEmpty()) {
            pids = new int[procs.size()];
            pMems = new int[procs.size()];
            procsType = new int[procs.size()];
            nativeHeaps = new int[procs.size()];
            Iterator<Integer> iter = procs.keySet().iterator();
            int index = 0;
            while (iter.hasNext()) {
                pids[index] = iter.next(); // 进程的PID
                // Looking up by the PID just stored keeps all four arrays aligned with the key
                // order.
                MemProcess procInfo = procs.get(pids[index]);
                pMems[index] = procInfo.getSnapshot().pss; // 进程的内存信息
                procsType[index] = procInfo.procType; // 进程的类型
                // The value is divided by 1024 before narrowing to int; for example, 524 288
                // becomes 512.
                nativeHeaps[index] = (int)(procInfo.getSnapshot().nativeHeap / 1024L);
                index++;
            }
        }

        if (pids != null) {
            bundle.putIntArray("pids", pids);
            bundle.putIntArray("p_mem", pMems);
            bundle.putIntArray("procs_type", procsType);
            bundle.putIntArray("nativeheap_list", nativeHeaps);
        }

        bundle.putInt("leak_type", (int)leakType);

        // Thresholds are read from the current config at export time, not stored at confirmation.
        final AppMemWaterMark water = MemConfig.getInstance().getWatermark(pkg, procType, system);
        bundle.putInt("rss_t", water.rss);
        bundle.putInt("pss_t", water.pss);
        // total_mem carries the same rss / 1024 value as total_rss.
        bundle.putInt("total_mem",(int)(rss / 1024L));
        bundle.putInt("total_rss", (int)(rss / 1024L));
        bundle.putInt("total_pss", (int)(pss / 1024L));

        return bundle;
    }

    public List<Integer> getPids() {
        // Returns a new list on every call, so callers can change it without touching procs.
        return new ArrayList<>(procs.keySet());
    }

    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        builder.append(CommonUtils.formatTime(this.createTime));

        // 任务信息
        builder.append(", ab_flag=").append(LeakType.toLabels(this.abFlag));
        // ab_flag is described with LeakType labels, whereas leak_type is described with
        // TotalLimitType flags.
        builder.append(", leak_type=").append(TotalLimitType.describeFlags(this.leakType));
        builder.append(", delayHandleFlag=").append(isDelayHandling());
        builder.append(", status=").append(JailStatus.labelForCode(this.status));

        builder.append(", uid=").append(this.uid);
        builder.append(", pkg=").append(this.pkg);
        builder.append(", p_type=").append(MemoryInfoUtils.memoryTypeName(this.procType));
        builder.append(", system=").append(this.system);
        builder.append(", foreground=").append(this.foreground);
        builder.append(", proc_cnt=").append(this.procs.size());
        builder.append(", reportCnt=").append(this.reportCount);
        builder.append(", becameNormal=").append(this.becameNormal);
        builder.append(", becameNormalCnt=").append(this.becameNormalCount);

        builder.append(", total_rss=").append(this.rss / 1024L);
        builder.append(", total_pss=").append(this.pss / 1024L);

        // 内存阈值信息
        final AppMemWaterMark water = MemConfig.getInstance().getWatermark(pkg, procType, system);
        // rss_t and pss_t come from the package watermark looked up just above, with the same
        // arguments as toBundle.
        builder.append(", rss_t=").append(water.rss);
        builder.append(", pss_t=").append(water.pss);
        builder.append(", duration=").append(this.normalDuration).append("|").append(this.abnormalDuration);
        builder.append(", lla_q=").append(this.historyQueue);
        builder.append(", ab_id=").append(this.abId);
        if (note != null) {
            builder.append(", note=").append(this.note);
        }
        builder.append(", ").append(trace.toString());
        return builder.toString();
    }

    /**
     * 判断进程PID列表是否相同
     *
     * @param pid 进程PID列表
     * @return true, same
     */
    public boolean samePids(List<Integer> pid) {
        // List equality depends on order, so the same PIDs in another order compare as different,
        // and a null argument gives false. The argument must follow the iteration order of procs.
        return getPids().equals(pid);
    }

    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("ab_id", abId);
        values.put("create_time", createTime);

        values.put("ab_flag", abFlag);
        values.put("uid", uid);
        values.put("pkg", pkg);
        values.put("p_type", procType);
        // Booleans are stored as 1 or 0.
        values.put("system", system ? 1 : 0);
        values.put("status", status);
        values.put("foreground", foreground ? 1 : 0);
        values.put("is_died", isDied ? 1 : 0);
        values.put("report_count", reportCount);
        values.put("became_normal_count", becameNormalCount);
        values.put("leak_type", leakType);
        values.put("delay_restore_deadline", delayRestoreDeadline);

        values.put("rss", rss);
        values.put("pss", pss);
        values.put("ion", ion);
        values.put("gpu", gpu);
        values.put("shmem", shmem);
        values.put("dalvik", dalvik);
        values.put("native", nativeHeap);
        values.put("anon", anon);
        values.put("file", file);
        values.put("swap", swap);

        values.put("proc_cnt", procCount);
        values.put("confirm_time", confirmTime);
        values.put("normal_duration", normalDuration);
        values.put("abnormal_duration", abnormalDuration);
        // A null summary is stored as an empty string, while historyQueue is stored as it is,
        // including null.
        values.put("confirm_mem_info", confirmMemInfo != null ? confirmMemInfo : "");
        values.put("history_q", historyQueue);
        // trace adds its own columns after the record's fields.
        trace.fill(values);
        return values;
    }

    public void update(PackageMem2 target) {
        // The process map is replaced entirely, so PIDs that have left the package drop out. The
        // target must not be null. uid, pkg, system, procType, status and confirmMemInfo keep
        // their values from create.
        this.procs.clear();
        this.procs.putAll(target.processes);
        this.procCount = target.processes.size();

        this.abFlag = target.abFlag;
        this.leakType = target.leakType;
        this.historyQueue = target.getHistory();
        this.reportCount = target.reportCount;
        this.foreground = target.foreground;
        copyFromExt(target.getSnapshot());

        setDurations(target);
    }
}
