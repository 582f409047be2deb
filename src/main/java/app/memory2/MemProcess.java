/*
 * Holds the memory picture of one process. The constructor and updateState copy each ProcessMem
 * sample into total and append it to buffer. reset fills pss, dalvik and native from
 * Debug.MemoryInfo, but only while pss is still zero. checkAbnormal runs the reporter's limit
 * check over buffer, and the trend check when a TrendMonitor exists, then sets level and derives
 * abFlag, leakType, abId, reportCount and activeSinceRealtime from the results. The trendSupport
 * switch decides whether a TrendMonitor exists, first in the constructor and later in
 * updateTrendMonitor. toBundle, toString and toDebugString format the fields that these steps
 * fill.
 */
package app.memory2;

import android.os.Bundle;
import android.os.Debug;
import android.os.SystemClock;

import com.oplus.athena.client.action.em.MemoryInfoUtils;
import com.oplus.athena.client.info.em.memory.MemoryFlag;

import java.util.Arrays;
import java.util.List;

import abnormal.memory.LeakType;
import app.clear.MemConfig;
import athena.core.AthenaContext;
import app.util2.Logger;
import monitor.CheckPolicy;
import monitor.TrendMonitor;
import app.util.CommonUtils;

/**
 * Per-process memory monitor: keeps the latest sample in total, appends every sample to buffer,
 * and combines limit and trend checks into abFlag and leakType leak flags.
 */
public class MemProcess extends MemMonitor {

    /**
     * Taken from the sample at construction and refreshed by every updateState.
     */
    public int adj;
    /**
     * Decides whether checkAbnormal adds the vss32 limit and which formatSections argument
     * toDebugString uses for the history queue.
     */
    public boolean bit32;

    /**
     * Null when trend monitoring is off: checkAbnormal then skips the trend check, and
     * getStableQueue returns "-".
     */
    private TrendMonitor trendMonitor = null;
    public int pid;
    public String procName;
    public String procLabel;

    public MemProcess(ProcessMem procMem) {
        super(procMem.pkg, procMem.uid, procMem.userId, procMem.pType, procMem.system, procMem.front);
        this.pid = procMem.pid;
        this.procLabel = procMem.comm;
        this.procName = procMem.proc;
        this.adj = procMem.adj;
        this.bit32 = procMem.bit32;
        total.copyFromExt(procMem.memInfo);
        buffer.add(procMem.memInfo);
        // trend monitoring: always when the switch is positive, for non-system processes when it is negative
        short trendSwitch = MemConfig.getInstance().getWatermark(pkg,procType,system).trendSupport;
        // A switch of 0 never creates a monitor. A switch of -1 creates one only when system is
        // false.
        if(trendSwitch>0||(trendSwitch<0&&!system)){
            trendMonitor = new TrendMonitor(this);
        }
        // flags starts from the sample's level. Nothing else in this class updates it.
        this.flags = procMem.level;
    }

    /**
     * Turns a check's memType bit mask into MemoryFlag bits. abType must equal exactly one
     * LeakType bit, because a combined value matches neither branch and returns NONE. Example:
     * trend memType 0x60 gives DALVIK_LEAK | NATIVE_LEAK. In the trend branch, bits 0x10 and 0x04
     * map to nothing.
     */
    private long getLeakFlags(long abType,int memType) {
        long type = MemoryFlag.NONE.getFlag();
        if (abType == LeakType.MEM_PROC_TREND.getBit()) {
            final int FLAG_delta_dalvik = 0x20;
            final int FLAG_trend_delta_native = 0x40;
            final int FLAG_trend_delta_shmem = 0x08;
            final int FLAG_trend_delta_gfx = 0x02;
            final int FLAG_trend_delta_egl = 0x01;
            if((memType & FLAG_delta_dalvik)>0){
                type |= MemoryFlag.DALVIK_LEAK.getFlag();
            }
            if((memType & FLAG_trend_delta_native)>0){
                type |= MemoryFlag.NATIVE_LEAK.getFlag();
            }
            if((memType & FLAG_trend_delta_gfx)>0){
                type |= MemoryFlag.ION_LEAK.getFlag();
            }
            if((memType & FLAG_trend_delta_egl)>0){
                type |= MemoryFlag.GPU_LEAK.getFlag();
            }
            if((memType & FLAG_trend_delta_shmem)>0){
                type |= MemoryFlag.SHMEM_LEAK.getFlag();
            }
        } else if (abType == LeakType.MEM_PROC_LIMIT.getBit()) {
            final int FLAG_limit_rss = 0x10;
            final int FLAG_limit_shmem = 0x08;
            final int FLAG_limit_gfx = 0x02;
            final int FLAG_limit_egl = 0x01;
            final int FLAG_limit_vss = 0x04;
            // The rss bit maps to no single flag. It is replaced by the TOTAL_LIMIT flag of
            // whichever component of total is largest.
            if((memType & FLAG_limit_rss)>0){
                type |= getTotalLimitLeakType();
            }
            if((memType & FLAG_limit_egl)>0){
                type |= MemoryFlag.GPU_LIMIT.getFlag();
            }
            if((memType & FLAG_limit_gfx)>0){
                type |= MemoryFlag.ION_LIMIT.getFlag();
            }
            if((memType & FLAG_limit_vss)>0){
                type |= MemoryFlag.VSS_LIMIT.getFlag();
            }
            if((memType & FLAG_limit_shmem)>0){
                type |= MemoryFlag.SHMEM_LIMIT.getFlag();
            }
        }
        return type;
    }

    /**
     * Picks the one component of total with the largest value and returns its TOTAL_LIMIT flag.
     * Example: dalvik 300000, native 500000, with the rest smaller, returns TOTAL_LIMIT_NATIVE.
     * otherCG uses the value returned by total.freeMemory().
     */
    private long getTotalLimitLeakType() {
        CgDelta dalvikCG = new CgDelta(MemoryFlag.TOTAL_LIMIT_DALVIK);
        CgDelta nativeCG = new CgDelta(MemoryFlag.TOTAL_LIMIT_NATIVE);
        CgDelta ionCG = new CgDelta(MemoryFlag.TOTAL_LIMIT_ION);
        CgDelta gpuCG = new CgDelta(MemoryFlag.TOTAL_LIMIT_GPU);
        CgDelta shmemCG = new CgDelta(MemoryFlag.TOTAL_LIMIT_SHMEM);
        CgDelta otherCG = new CgDelta(MemoryFlag.TOTAL_LIMIT_OTHER);
        // dalvik and native take their numbers from the dalvik and nativeHeap fields, which
        // reset() fills with dalvik and native PSS.
        dalvikCG.delta = this.total.dalvik;
        nativeCG.delta = this.total.nativeHeap;
        ionCG.delta = this.total.ion;
        gpuCG.delta = this.total.gpu;
        shmemCG.delta = this.total.shmem;
        otherCG.delta = this.total.freeMemory();
        // The logged values are divided by 1024, while the comparison uses the raw values.
        Logger.debugAssert("EmMem", "getTotalLimitLeakType for proc [" + pid + "] " + procName + "(" + pkg + "), " +
                "dalvikCG.totalDelta=" + (dalvikCG.delta / 1024) + ", nativeCG.totalDelta=" + (nativeCG.delta / 1024) + ", " +
                "ionCG.totalDelta=" + (ionCG.delta / 1024) + ", gpuCG.totalDelta=" + (gpuCG.delta / 1024) + ", " +
                "shmemCG.totalDelta=" + (shmemCG.delta / 1024) + ", otherCG.totalDelta=" + (otherCG.delta / 1024));
        // Arrays.asList gives a fixed-size list, which can still be sorted in place. List.sort is
        // stable, so on a tie the earlier entry in this order wins, with dalvik ahead of native
        // and so on.
        List<CgDelta> cgs = Arrays.asList(dalvikCG, nativeCG, ionCG, gpuCG, shmemCG, otherCG);
        // largest delta first
        cgs.sort((CgDelta o1, CgDelta o2)-> (compareByDelta(o1,o2)));
        return cgs.get(0).memType.getFlag();
    }
    /**
     * Puts o2 before o1, so the order is descending and the largest delta lands at index 0.
     */
    private static int compareByDelta(CgDelta o1, CgDelta o2) {
        return Long.compare(o2.delta, o1.delta);
    }

    /**
     * Clearing activeSinceRealtime lets the next abnormal check count as a new entry and raise
     * reportCount again. reportCount itself is not reset.
     */
    private void resetAbnormal() {
        this.abFlag = LeakType.NONE.getBit();
        this.leakType = MemoryFlag.NONE.getFlag();
        this.activeSinceRealtime = 0;
    }

    @Override
    public ExtMemUsage getSnapshot() {
        return total;
    }

    @Override
    public String getSummary() {
        return pkg;
    }

    @Override
    public String getDescription() {
        return procName;
    }

    @Override
    public void reset() {
        // A non-zero pss, from setMemory or an earlier reset, is kept. Only a zero pss triggers
        // the query below.
        if (total.pss != 0) {
            Logger.debugAssert("EmMem", "ignore update pss for process [" + pid + "] " + procName + "(" + pkg + "), " +
                    "pss=" + total.pss + ", dalvik=" + total.dalvik + ", native=" + total.nativeHeap);
            return;
        }
        Debug.MemoryInfo debugMemInfo = MemoryInfoUtils.getMemoryInfo(AthenaContext.peekInstance().getContext(),pid);
        if(debugMemInfo != null) {
            // Debug.MemoryInfo reports PSS in kB, which is why the logs and hasFlag divide by
            // 1024.
            total.pss = debugMemInfo.getTotalPss();
            // dalvik adds the other-PSS bucket at index 0 to dalvik PSS, and each part includes
            // its swapped-out PSS.
            total.dalvik=debugMemInfo.dalvikPss + debugMemInfo.dalvikSwappedOutPss +
                    debugMemInfo.getOtherPss(0) + debugMemInfo.getOtherSwappedOutPss(0);
            total.nativeHeap= debugMemInfo.nativePss + debugMemInfo.nativeSwappedOutPss;
            Logger.debugAssert("EmMem", "# PSS-Proc # update pss for [" + pid + "] " + procName + "(" + pkg + "), "
                    + "pss=" + (debugMemInfo.getTotalPss()/1024) + ", dalvik=" + (total.dalvik/1024) +
                    ", native=" + (total.nativeHeap/1024));
        } else {
            Logger.debugAssert("EmMem", "# PSS-Proc # update pss for [" + pid + "] " + procName + "(" + pkg + ") " +
                    "get pss data failed");
        }
    }

    @Override
    public boolean hasFlag(int pssThreshold, int memType) {
        // egl, gfx, shmem and vss limits are not gated by pss
        if(((memType & 0x01) > 0) ||
                ((memType & 0x02) > 0) ||
                ((memType & 0x08) > 0) ||
                ((memType & 0x04) > 0)) {
            Logger.debugAssert("EmMem", "checkPssMemCondition skip to check pss for limit mem_type=" + memType);
            return true;
        }
        // pss is compared in whole units after dividing by 1024. Example: pss 204800 gives 200,
        // which against a threshold of 300 returns false, and against 200 returns true.
        return total.pss/1024<pssThreshold?false:true;
    }

    /**
     * Returns this.abFlag in every path. The return is the stored flag, not the local abType.
     */
    public long checkAbnormal() {
        long abType = LeakType.NONE.getBit();
        int memType = 0;
        AppMemWaterMark waterMark = MemConfig.getInstance().getProcessConfig(pkg,procName,procType,system);
        int[]memConfig;
        int[]memThreshold;
        // flags: rss, egl, gfx, shmem, vss
        if(bit32){
            // memConfig and memThreshold are parallel arrays, and each mask bit lines up with the
            // threshold at the same index. 64-bit processes leave out the vss check.
            memConfig = new int[]{0x10,0x01,0x02,
                    0x08,0x04};
            memThreshold = new int[]{waterMark.rss,waterMark.gpu,waterMark.ion,waterMark.shmem,waterMark.vss32};
        } else {
            memConfig = new int[]{0x10,0x01,0x02,
                    0x08};
            memThreshold = new int[]{waterMark.rss,waterMark.gpu,waterMark.ion,waterMark.shmem};
        }
        // The limit check also gets the pss watermark and the whole sample history in buffer.
        CheckPolicy.CheckResult limitRet = reporter.checkLimit(memConfig,memThreshold,waterMark.pss,buffer);
        // When trendMonitor is null, this freshly constructed result is used as it is.
        CheckPolicy.CheckResult trendRet = new CheckPolicy.CheckResult();
        if(trendMonitor!=null){
            trendRet = trendMonitor.checkTrend(waterMark,buffer);
        }
        // Both checks at state 0 means level 0 and an early return, and abFlag keeps whatever value
        // the previous check left.
        if(limitRet.checkState == 0 && trendRet.checkState == 0){
            level = 0;
            return this.abFlag;
        }
        // Any check at state 1 escalates to level 1. Every other combination falls through to
        // level 2 without touching abFlag or leakType.
        if(limitRet.checkState == 1 ||
                trendRet.checkState == 1){
            level = 1;
            abType = LeakType.NONE.getBit();
            // Example: limit memType 0x10 and trend memType 0x40 give abType = MEM_PROC_LIMIT |
            // MEM_PROC_TREND and memType 0x50.
            if (limitRet.memType != 0) {
                abType |= LeakType.MEM_PROC_LIMIT.getBit();
                memType |= limitRet.memType;
            }
            if (trendRet.memType != 0) {
                abType |= LeakType.MEM_PROC_TREND.getBit();
                memType |= trendRet.memType;
            }
            Logger.debugIfErrorEnabled("Em", "# Proc-Abnormal # checkAbnormal proc: " + procName + " (" + pkg + "), "
                    + "limitResult.checkState=" + limitRet.checkState
                    + ", trendResult.checkState=" + trendRet.checkState
                    + ", limitResult.memType=" + limitRet.memType
                    + ", trendResult.memType=" + trendRet.memType
                    + ", checkAbFlag=" + abType + ", abMemType=" + memType + ", waterMark=" + waterMark
                    + ", info=" + this);

            // State 1 with no memType from either check clears the abnormal state entirely.
            if (memType == 0) {
                resetAbnormal();
            } else {
                // abFlag is replaced outright, unlike leakType below.
                this.abFlag = abType;
                if (limitRet.memType != 0) {
                    // leakType is OR-ed, never replaced, so leak flags pile up across checks
                    // until resetAbnormal clears them.
                    this.leakType |= getLeakFlags(LeakType.MEM_PROC_LIMIT.getBit(), limitRet.memType);
                }
                if (trendRet.memType != 0) {
                    this.leakType |= getLeakFlags(LeakType.MEM_PROC_TREND.getBit(), trendRet.memType);
                }
                // abId is taken once and kept across resets, because resetAbnormal does not
                // clear it.
                if (this.abId == 0) {
                    this.abId = MemoryInfoUtils.generateRequestId();
                }
                // reportCount rises only on entering the abnormal state. activeSinceRealtime stays
                // non-zero until resetAbnormal, so repeated abnormal checks count as a single
                // entry.
                if (this.activeSinceRealtime == 0) {
                    this.activeSinceRealtime = SystemClock.elapsedRealtime();
                    this.reportCount++;
                }
                Logger.error("EmMem", "# Proc-Abnormal # [GET] abnormal proc: " + procName + " (" + pkg + ")"
                        + " ab_flag=" + LeakType.toLabels(abType) + " leak_type=" + MemoryFlag.describe(this.leakType)
                        + ", cur_rss=" + total.rss / 1024 + "|" + waterMark.rss + ""
                        + ", cur_pss=" + total.pss / 1024 + "|" + waterMark.pss + ""
                        + ", info=" + this);
            }
        } else {
            // Level 2 still returns the abFlag left by an earlier check.
            level = 2;
        }
        return this.abFlag;
    }
    public int getMemLimitLevel(){
        // Hands back the reporter's own level, which is separate from the level field that
        // checkAbnormal sets.
        return reporter.getLimitLevel();
    }

    public String getHistoryQueue() {
        // Uses the same formatSections argument as toString.
        return  formatSections(buffer.toArray(),511);
    }

    public String getStableQueue() {
        if(trendMonitor!=null){
            return trendMonitor.formatStableQueue();
        }
        return "-";
    }

    public Bundle toBundle() {
        // The values are the raw total fields without the division by 1024 that toString and
        // toDebugString apply.
        Bundle ret = new Bundle();
        ret.putString("proc", procName);
        ret.putInt("pid", pid);
        ret.putInt("p_type", procType);
        ret.putInt("rss", total.rss);
        ret.putInt("ion", total.ion);
        ret.putInt("gpu", total.gpu);
        ret.putInt("shmem", total.shmem);
        ret.putInt("anon", total.anon);
        ret.putInt("file", total.file);
        ret.putInt("swap", total.swap);
        return ret;
    }

    public String toDebugString() {
        // Builds fixed-width columns with CommonUtils padding, so that lines for several processes
        // align. The memory values are divided by 1024.
        StringBuilder sb = new StringBuilder();
        sb.append(CommonUtils.padLongRight(this.pid, 6));
        sb.append(" ").append(CommonUtils.padLongRight(this.uid, 6));
        sb.append(" adj=").append(CommonUtils.padLongRight(this.adj, 6));
        sb.append(" p_type=").append(CommonUtils.padLongRight(this.procType, 2));
        sb.append(" system=").append(CommonUtils.padStringRight(this.system ? "Y" : "N", 2));
        sb.append(" bit32=").append(CommonUtils.padStringRight(this.bit32 ? "Y" : "N", 2));
        // "front" shows the foreground field, which updateState sets from its front argument.
        sb.append(" front=").append(CommonUtils.padStringRight(this.foreground ? "Y" : "N", 2));
        sb.append(" support_trend=").append(CommonUtils.padStringRight((trendMonitor==null)? "N" : "Y", 2));
        sb.append(" report_cnt=").append(CommonUtils.padLongRight(this.reportCount, 6));
        sb.append(" vss=").append(CommonUtils.padLongRight(this.total.vss / 1024, 6));
        sb.append(" rss=").append(CommonUtils.padLongRight(this.total.rss / 1024, 6));
        sb.append(" pss=").append(CommonUtils.padLongRight(this.total.pss / 1024, 6));
        sb.append(" ion=").append(CommonUtils.padLongRight(this.total.ion / 1024, 4));
        sb.append(" gpu=").append(CommonUtils.padLongRight(this.total.gpu / 1024, 4));
        sb.append(" shmem=").append(CommonUtils.padLongRight(this.total.shmem / 1024, 4));
        sb.append(" dalvik=").append(CommonUtils.padLongRight(this.total.dalvik / 1024, 4));
        sb.append(" native=").append(CommonUtils.padLongRight(this.total.nativeHeap / 1024, 4));
        sb.append(" proc=").append(CommonUtils.padStringRight(this.procName, 40));
        sb.append(" pkg=").append(CommonUtils.padStringRight(this.pkg, 40));
        sb.append(" stable_q=[").append(this.getStableQueue()).append("]");
        // bit32 only changes the second formatSections argument for the history queue.
        if (this.bit32) {
            sb.append(" history_q=[").append(formatSections(this.buffer.toArray(),
                    31)).append("]");
        } else {
            sb.append(" history_q=[").append(formatSections(this.buffer.toArray(),
                    27)).append("]");
        }
        return sb.toString();
    }

    public void updateState(boolean front, ProcessMem procMem) {
        // pid, procName, procLabel, bit32, flags and trendMonitor stay as the constructor set
        // them. Only adj, foreground, total and buffer change.
        this.adj = procMem.adj;
        this.foreground = front;
        total.copyFromExt(procMem.memInfo);
        // checkAbnormal reads buffer, so it sees this sample only when it is called after
        // updateState.
        buffer.add(procMem.memInfo);
    }

    @Override
    public String toString() {
        // Unpadded form, which checkAbnormal's logs embed through info=this.
        StringBuilder sb = new StringBuilder();
        sb.append("Process{ ");
        sb.append("pid=").append(this.pid);
        sb.append(" uid=").append(this.uid);
        sb.append(" adj=").append(this.adj);
        sb.append(" p_type=").append(this.procType);
        sb.append(" system=").append(this.system ? "Y" : "N");
        sb.append(" bit32=").append(this.bit32 ? "Y" : "N");
        sb.append(" front=").append(this.foreground ? "Y" : "N");
        sb.append(" support_trend=").append(trendMonitor==null? "N" : "Y");
        sb.append(" report_cnt=").append(this.reportCount);
        sb.append(" vss=").append(this.total.vss / 1024);
        sb.append(" rss=").append(this.total.rss / 1024);
        sb.append(" pss=").append(this.total.pss / 1024);
        sb.append(" ion=").append(this.total.ion / 1024);
        sb.append(" gpu=").append(this.total.gpu / 1024);
        sb.append(" shmem=").append(this.total.shmem / 1024);
        sb.append(" dalvik=").append(this.total.dalvik / 1024);
        sb.append(" native=").append(this.total.nativeHeap / 1024);
        sb.append(" proc=").append(this.procName);
        sb.append(" pkg=").append(this.pkg);
        sb.append(" stable_q=[").append(this.getStableQueue()).append("]");
        sb.append(" history_q=[").append(formatSections(this.buffer.toArray(), 511)).append("]").append(" }");
        return sb.toString();
    }

    /**
     * Writes the three fields that reset fills. A non-zero pss then makes reset skip its query,
     * while setMemory(0, ...) leaves reset free to query again.
     */
    public void setMemory(int pss, int dalvik, int nativePss) {
        this.total.pss= pss;
        this.total.dalvik= dalvik;
        this.total.nativeHeap= nativePss;
    }

    /**
     * Applies the constructor's rule again. An existing monitor is kept rather than recreated, and
     * turning the feature off drops the monitor together with whatever it held.
     */
    public void updateTrendMonitor() {
        short trendSwitch = MemConfig.getInstance().getWatermark(pkg,procType,system).trendSupport;
        if(trendSwitch>0||(trendSwitch<0&&!system)){
            if(trendMonitor==null){
                trendMonitor = new TrendMonitor(this);
                Logger.debugAssert("EmMem","enable trend monitor for ("+ pid
                        +") "+procName+"["+pkg+"]");
            }
        } else {
            if(trendMonitor!=null){
                trendMonitor = null;
                Logger.debugAssert("EmMem","disable trend monitor for ("+ pid
                        +") "+procName+"["+pkg+"]");
            }
        }
    }

    /**
     * Pairs a TOTAL_LIMIT flag with its component value so that getTotalLimitLeakType can sort on
     * the value.
     */
    private static class CgDelta {

        MemoryFlag memType;
        long delta = 0;

        public CgDelta(MemoryFlag memType) {
            this.memType = memType;
        }
    }
}
