/*
 * Captures a confirmed memory anomaly of one process from a MemProcess. create copies identity,
 * priority, flags, the stable and history queues and the snapshot, adds tla settings from
 * MemConfig, marks the status CONFIRM, and computes durations and a one-process memory summary.
 * update refreshes the changing fields from a later MemProcess. Exports go to AbnormalMemoryInfo,
 * a Bundle, ContentValues and a log line. Thresholds in the Bundle and the log come from
 * getProcessConfig at export time, whereas create reads tlaDelta from getWatermark.
 */
package abnormal.memory;

import android.content.ContentValues;
import android.os.Bundle;
import android.os.SystemClock;

import com.oplus.app.athena.AbnormalMemoryInfo;
import com.oplus.athena.client.action.em.MemoryInfoUtils;
import com.oplus.athena.client.info.em.memory.MemoryFlag;

import app.clear.MemConfig;
import app.helper.NativeMethodWrapper;
import app.memory2.AppMemWaterMark;
import app.memory2.MemProcess;
import app.util.CommonUtils;
import app.util2.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * 进程内存泄漏/持续超阈值检测记录
 *
 * @see LeakType
 */
public class ProcessAbnormalRecord extends AbnormalRecord {

    public int pid; // PID
    public int uid; // 进程的UID
    public int userId;
    public String pkg; // 包名
    public String proc; // 进程名
    public String comm; // 进程简短名

    /**
     * Defaults to 2000 until create or update copies the target's adj.
     */
    public int adj = 2000; // 进程优先级
    public int procType = 0; // 进程类型
    public boolean is32Bit = false; // 是否为32位进程
    public boolean system = false; // 系统进程
    public boolean reserved = false; // 保留进程
    public boolean foreground = false; // 是否在前台
    public boolean isDied = false; // 是否已死亡

    /**
     * Set in create and refreshed by update; it is stored as tla_stable_q and may be null.
     */
    public String tlaStableQueue = null; // 持续超阈值 - 触发稳定点的图形记录
    /**
     * tlaDelta and tlaGrowthMin are read from config only in create. The log shows the settings at
     * confirmation, even after a config change.
     */
    public int tlaDelta = 0; // tla超阈值波动区间
    public int tlaGrowthMin = 0; // tla稳定点判断条件（至少持续增长）

    /**
     * Taken from getMemLimitLevel in create and not refreshed by update.
     */
    public int llaCount = 0; // lla持续超阈值检测总次数
    public String llaHistoryQueue = null; // lla - 当前异常确认最近的超阈值图形记录

    public ProcessAbnormalRecord(long time) {
        super(time);
    }

    /**
     * 从{@code target}中创建异常记录
     *
     * @param target 待创建的MemProcess
     * @return ProcessAbnormalRecord
     */
    public static ProcessAbnormalRecord create(MemProcess target) {
        // pkg and procName must both be non-null. Otherwise the method returns null after a debug
        // assertion.
        if (target != null && target.pkg != null && target.procName != null) {
            final ProcessAbnormalRecord info = new ProcessAbnormalRecord(target.abId);

            info.abFlag = target.abFlag;
            // A freshly created record always starts in CONFIRM (code 1).
            info.status = JailStatus.CONFIRM.getCode();
            info.pid = target.pid;
            info.uid = target.uid;
            // userId is derived from uid once here; update does not recompute it.
            info.userId = NativeMethodWrapper.getUserId(info.uid);
            info.pkg = target.pkg;
            info.proc = target.procName; //原进程名称
            info.comm = target.procLabel; //进程简短名
            info.adj = target.adj;
            info.procType = target.procType;
            info.foreground = target.foreground;
            info.system = target.system;
            info.is32Bit = target.bit32;
            info.leakType = target.leakType;
            info.reportCount = target.reportCount;

            // Uses the package-level watermark with procType and system, not the per-process
            // config that the exports read.
            final AppMemWaterMark water = MemConfig.getInstance().getWatermark(target.pkg, target.procType, target.system);
            info.tlaDelta = water.tlaDelta;
            info.tlaGrowthMin = MemConfig.getInstance().getClassifyGrowthMinCount();

            info.tlaStableQueue = target.getStableQueue();
            info.llaCount = target.getMemLimitLevel();
            info.llaHistoryQueue = target.getHistoryQueue();

            info.copyFromExt(target.getSnapshot());
            info.setDurations(target);
            info.setMemInfo(target);
            return info;
        }

        Logger.debugAssert("EmJail", "invalid info: " + target);
        return null;
    }

    private void setMemInfo(MemProcess target) {
        StringBuilder builder = new StringBuilder();
        // Holds a single snapshot, "proc_mem=[detail]", without the pkg_mem part or the list of
        // processes that a package record has.
        builder.append("proc_mem=[");
        builder.append(target.getSnapshot().toDetailString());
        builder.append("]");

        confirmMemInfo = builder.toString();
    }

    private void setDurations(MemProcess target) {
        // Both values come from the elapsed-realtime clock and are truncated to whole seconds. For
        // example, created at 5 000 ms, active since 65 000 ms and now at 95 900 ms gives 60 and
        // 30.
        this.normalDuration = (int)TimeUnit.MILLISECONDS.toSeconds(target.activeSinceRealtime - target.createdRealtime);
        this.abnormalDuration = (int)TimeUnit.MILLISECONDS.toSeconds(SystemClock.elapsedRealtime() - target.activeSinceRealtime);
    }

    @Override
    public AbnormalMemoryInfo toAbnormalMemoryInfo() {
        // procType 1 maps to level 1 and every other type to level 2. The record type 1 and a
        // one-element PID list mark a process record.
        int level = procType == 1 ? 1 : 2;

        List<Integer> pids = new ArrayList<>();
        pids.add(pid);
        return new AbnormalMemoryInfo(abId, 1, level, procType, pkg,
                pids, uid, isFinished(), status);
    }

    @Override
    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putInt("pid", pid);
        bundle.putInt("uid", uid);
        bundle.putInt("user_id", userId);
        bundle.putString("pkg", pkg);
        bundle.putString("proc", proc);
        bundle.putString("comm", comm);
        bundle.putLong("ab_id", abId);
        bundle.putLong("ab_flag", abFlag);

        bundle.putInt("p_type", procType);
        bundle.putInt("adj", adj);
        bundle.putBoolean("foreground", foreground);
        bundle.putBoolean("bit32", is32Bit);
        bundle.putInt("leak_type", (int)leakType);

        // Each total is divided by 1024 before narrowing to int; for example, rss 2 097 152
        // becomes 2048. total_mem repeats total_rss.
        bundle.putInt("total_mem",(int)(rss / 1024L));
        bundle.putInt("total_rss", (int)(rss / 1024L));
        bundle.putInt("total_pss", (int)(pss / 1024L));
        bundle.putInt("total_ion", (int)(ion / 1024L));
        bundle.putInt("total_gpu", (int)(gpu / 1024L));
        bundle.putInt("total_vss", (int)(vss / 1024L));
        bundle.putInt("total_shmem", (int)(shmem / 1024L));
        bundle.putInt("nativeheap_pss", (int)(nativeHeap / 1024L));

        // Looked up by package and process name at export time, so the thresholds reflect the
        // current config.
        final AppMemWaterMark water = MemConfig.getInstance().getProcessConfig(pkg, proc, procType, system);

        bundle.putInt("rss_t", water.rss);
        bundle.putInt("pss_t", water.pss);
        bundle.putInt("ion_t", water.ion);
        bundle.putInt("gpu_t", water.gpu);
        bundle.putInt("shmem_t", water.shmem);
        // Only 32-bit processes get the vss32 threshold; 64-bit ones get -1, and toString uses the
        // same rule.
        if (is32Bit) {
            bundle.putInt("vss_t", water.vss32);
        } else {
            bundle.putInt("vss_t", -1);
        }

        return bundle;
    }

    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("ab_id", abId);
        values.put("ab_flag", abFlag);
        values.put("status", status);
        values.put("create_time", createTime);
        values.put("pid", pid);
        values.put("uid", uid);

        values.put("adj", adj);
        // foreground, bit32 and is_died are stored as 1 or 0.
        values.put("foreground", foreground ? 1 : 0);
        values.put("bit32", is32Bit ? 1 : 0);
        values.put("system", system);
        values.put("p_type", procType);
        values.put("pkg", pkg);
        values.put("proc", proc);
        values.put("is_died", isDied ? 1 : 0);
        values.put("report_count", reportCount);
        values.put("became_normal_count", becameNormalCount);
        values.put("leak_type", leakType);
        values.put("rss", rss);
        values.put("pss", pss);
        values.put("ion", ion);
        values.put("gpu", gpu);
        values.put("vss", vss);
        values.put("shmem", shmem);
        values.put("dalvik", dalvik);
        values.put("native", nativeHeap);
        values.put("anon", anon);
        values.put("file", file);
        values.put("swap", swap);
        values.put("confirm_time", confirmTime);
        values.put("normal_duration", normalDuration);
        values.put("abnormal_duration", abnormalDuration);
        // A null summary is stored as an empty string; the two queue columns below are stored as
        // they are, including null.
        values.put("confirm_mem_info", confirmMemInfo != null ? confirmMemInfo : "");

        values.put("tla_stable_q", tlaStableQueue);
        values.put("lla_history_q", llaHistoryQueue);
        // trace adds its own columns after the record's fields.
        trace.fill(values);
        return values;
    }

    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        builder.append(CommonUtils.formatTime(this.createTime));

        // 任务信息
        builder.append(", ab_flag=").append(LeakType.toLabels(this.abFlag));
        // leak_type is described with MemoryFlag here, while the package record uses
        // TotalLimitType.
        builder.append(", leak_type=").append(MemoryFlag.describe(this.leakType));
        builder.append(", delayHandleFlag=").append(isDelayHandling());
        builder.append(", status=").append(JailStatus.labelForCode(this.status));

        builder.append(", pid=").append(this.pid);
        builder.append(", uid=").append(this.uid);
        builder.append(", proc=").append(this.proc);
        builder.append(", pkg=").append(this.pkg);
        builder.append(", duration=").append(this.normalDuration).append("|").append(this.abnormalDuration);
        builder.append(", reportCnt=").append(this.reportCount);
        builder.append(", becameNormal=").append(this.becameNormal);
        builder.append(", becameNormalCnt=").append(this.becameNormalCount);
        builder.append(", p_type=").append(MemoryInfoUtils.memoryTypeName(this.procType));
        builder.append(", front=").append(this.foreground ? "Y" : "N");
        // Booleans are shown as Y or N.
        builder.append(", bit32=").append(!this.is32Bit ? "N" : "Y");

        // 内存信息
        builder.append(", rss=").append(this.rss / 1024L);
        builder.append(", pss=").append(this.pss / 1024L);
        builder.append(", ion=").append(this.ion / 1024L);
        builder.append(", gpu=").append(this.gpu / 1024L);
        builder.append(", vss=").append(this.vss / 1024L);
        builder.append(", shmem=").append(this.shmem / 1024L);

        // 内存阈值信息
        final AppMemWaterMark water = MemConfig.getInstance().getProcessConfig(pkg, proc, procType, system);
        builder.append(", rss_t=").append(water.rss);
        builder.append(", pss_t=").append(water.pss);
        builder.append(", gpu_t=").append(water.gpu);
        builder.append(", ion_t=").append(water.ion);
        builder.append(", shmem_t=").append(water.shmem);
        // Prints -1 for 64-bit processes, matching vss_t in toBundle.
        builder.append(", vss_t=").append(this.is32Bit ? water.vss32 : -1);

        // 判断堆被持续超阈值 - 辅助调试信息
        builder.append(", tla_growth_min=").append(tlaGrowthMin);
        builder.append(", tlaDelta=").append(tlaDelta);
        builder.append(", tla_q=[").append(this.tlaStableQueue).append("]");
        builder.append(", lla_count=").append(this.llaCount);
        builder.append(", lla_q=[").append(this.llaHistoryQueue).append("]");

        builder.append(", ab_id=").append(this.abId);
        if (note != null) {
            builder.append(", note=").append(this.note);
        }
        // trace text always closes the line; note appears before it only when it is non-null.
        builder.append(", ").append(trace.toString());
        return builder.toString();
    }

    public void update(MemProcess procInfo) {
        // A null argument leaves the record unchanged. pid, uid, userId, pkg, proc, procType,
        // system, is32Bit, status, llaCount, the tla settings and confirmMemInfo keep their values
        // from create.
        if (procInfo != null) {
            this.adj = procInfo.adj; // 进程优先级
            this.foreground = procInfo.foreground;
            this.reportCount = procInfo.reportCount;
            this.abFlag = procInfo.abFlag;
            this.leakType = procInfo.leakType;
            this.tlaStableQueue = procInfo.getStableQueue();
            this.llaHistoryQueue = procInfo.getHistoryQueue();

            copyFromExt(procInfo.getSnapshot());
            setDurations(procInfo);
        }
    }

}
