/*
 * Keeps one package's memory picture, built from PackageMem snapshots: each ProcessMem becomes a
 * MemProcess keyed by PID, package totals go into total, and each snapshot is appended to buffer.
 * update and syncProcesses keep that map in step with later snapshots. reset fills in pss, dalvik
 * and native totals from Debug.MemoryInfo only while total.pss is zero. checkAbnormal tests the
 * totals against the package watermark and sets or clears the abnormal fields. The reporting
 * methods read the same map, totals and buffer.
 */
package app.memory2;

import android.os.Bundle;
import android.os.SystemClock;
import android.util.ArrayMap;

import com.oplus.athena.client.action.em.MemoryInfoUtils;
import com.oplus.athena.client.info.em.memory.TotalLimitType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import abnormal.memory.LeakType;
import monitor.CheckPolicy;
import app.clear.MemConfig;
import app.util.CollectionUtils;
import app.util.CommonUtils;
import app.util2.Logger;
import athena.core.AthenaContext;

public class PackageMem2 extends MemMonitor {

    /**
     * key: PID
     * value: memory data of that process
     */
    public Map<Integer, MemProcess> processes = new ArrayMap<>();

    /**
     * Builds the first state from one snapshot. total and the processes come from it, and memUsage
     * also becomes the first entry in buffer.
     */
    public PackageMem2(PackageMem from) {
        super(from.pkgName, from.uid, from.userId, from.procType, from.cached, from.foreground);
        this.total.copyFromExt(from.memUsage);
        loadProcesses(from);
        this.buffer.add(from.memUsage);

        // flags is also set inside loadProcesses, so this second assignment writes the same
        // value again.
        this.flags = from.mergedFlags;
    }

    /**
     * Wraps every ProcessMem from the snapshot in a new MemProcess under the same PID. No existing
     * entries are removed, so this relies on being called from the constructor, while the map is
     * still empty.
     */
    private void loadProcesses(PackageMem pm) {
        for (Map.Entry<Integer, ProcessMem> entry : pm.processes.entrySet()) {
            int pid = entry.getKey();
            ProcessMem proc = entry.getValue();

            MemProcess p = new MemProcess(proc);
            this.processes.put(pid, p);
        }

        this.flags = pm.mergedFlags;
    }

    /**
     * Picks the memory category with the largest value as the leak type. Despite the "delta" name,
     * each entry holds the current package total for that category, and other holds whatever
     * freeMemory() returns. Example: with dalvik=200, native=350 and the rest lower, the
     * descending sort puts native first, so TOTAL_LIMIT_NATIVE is returned.
     */
    private TotalLimitType getTotalLimitLeakType() {
        LimitEntry dalvikCG = new LimitEntry(TotalLimitType.TOTAL_LIMIT_DALVIK);
        LimitEntry nativeCG = new LimitEntry(TotalLimitType.TOTAL_LIMIT_NATIVE);
        LimitEntry ionCG = new LimitEntry(TotalLimitType.TOTAL_LIMIT_ION);
        LimitEntry gpuCG = new LimitEntry(TotalLimitType.TOTAL_LIMIT_GPU);
        LimitEntry shmemCG = new LimitEntry(TotalLimitType.TOTAL_LIMIT_SHMEM);
        LimitEntry otherCG = new LimitEntry(TotalLimitType.TOTAL_LIMIT_OTHER);

        dalvikCG.delta = this.total.dalvik;
        nativeCG.delta = this.total.nativeHeap;
        ionCG.delta = this.total.ion;
        gpuCG.delta = this.total.gpu;
        shmemCG.delta = this.total.shmem;
        otherCG.delta = this.total.freeMemory();

        StringBuilder stringBuilder = new StringBuilder();
        // Each value is divided by 1024 for the log only; the comparison below uses the undivided
        // values.
        stringBuilder.append("getTotalLimitLeakType for pkg (").append(pkg).append("), dalvikCG.totalDelta=").append(dalvikCG.delta / 1024);
        stringBuilder.append(", nativeCG.totalDelta=").append(nativeCG.delta / 1024);
        stringBuilder.append(", ionCG.totalDelta=").append(ionCG.delta / 1024);
        stringBuilder.append(", gpuCG.totalDelta=").append(gpuCG.delta / 1024);
        stringBuilder.append(", shmemCG.totalDelta=").append(shmemCG.delta / 1024);
        stringBuilder.append(", otherCG.totalDelta=").append(otherCG.delta / 1024);
        Logger.debugAssert("EmMem", stringBuilder.toString());

        // List.sort on Arrays.asList is stable, so on equal values the earlier category in this
        // order wins; for example, dalvik beats native.
        List<LimitEntry> sortedEntryList = Arrays.asList(dalvikCG, nativeCG, ionCG, gpuCG, shmemCG, otherCG);
        sortedEntryList.sort((o1, o2) -> compareByDelta(o1, o2));
        return sortedEntryList.get(0).type;
    }

    /**
     * Swapping the arguments gives descending order. Long.compare avoids the overflow that
     * subtracting two longs could cause.
     */
    private static int compareByDelta(LimitEntry o1, LimitEntry o2) {
        return Long.compare(o2.delta, o1.delta);
    }

    /**
     * Pairs a leak category with the value it is ranked by; delta starts at 0 until
     * getTotalLimitLeakType fills it.
     */
    private static class LimitEntry {
        TotalLimitType type;
        long delta = 0;

        public LimitEntry(TotalLimitType type) {
            this.type = type;
        }
    }

    /**
     * Called once per map entry from toBundle, so procArr follows the map's iteration order.
     */
    private static void addProcessData(ArrayList procArr, Integer pid, MemProcess proc) {
        procArr.add(proc.toBundle());
    }

    /**
     * Clears the abnormal flag, leak type and start time. abId and reportCount are kept, so a
     * later episode reuses the same request id.
     */
    private void reset2() {
        this.abFlag = LeakType.NONE.getBit();
        this.leakType = TotalLimitType.NONE.getFlag();
        this.activeSinceRealtime = 0L;
    }

    /**
     * Returns the live total object, not a copy, so changes made by a caller show up in this
     * package's state.
     */
    @Override
    public ExtMemUsage getSnapshot() {
        return this.total;
    }

    @Override
    public String getDescription() {
        return null;
    }

    @Override
    public String getSummary() {
        return this.pkg;
    }

    /**
     * Pss is queried only while total.pss is still zero; once it is set, later calls only log.
     * pids[i] is paired with memInfos[i], so the array from getPids must line up with the returned
     * infos. If the query returns null, the totals stay unchanged and a failure is logged.
     */
    @Override
    public void reset() {
        if (this.total.pss != 0) {
            Logger.debugAssert("EmMem", "ignore update pss for package " + this.pkg + ", pss=" + this.total.pss + ", dalvik=" + this.total.dalvik + ", native=" + this.total.nativeHeap);
        } else {
            int[] pids = getPids();
            android.os.Debug.MemoryInfo[] memInfos = MemoryInfoUtils.getMemoryInfos(AthenaContext.peekInstance().getContext(), pids);
            if (memInfos != null) {
                int totalPss = 0;
                int dalvikUsage = 0;
                int nativeUsage = 0;

                for (int i = 0; i < pids.length; i++) {
                    int pid = pids[i];
                    android.os.Debug.MemoryInfo mi = memInfos[i];
                    int pss = mi.getTotalPss();
                    // Dalvik usage adds the swapped-out parts and the getOtherPss(0) bucket to
                    // dalvikPss; native adds its swapped-out part.
                    int dalvik = mi.dalvikPss + mi.dalvikSwappedOutPss + mi.getOtherPss(0) + mi.getOtherSwappedOutPss(0);
                    int nativec = mi.nativePss + mi.nativeSwappedOutPss;
                    dalvikUsage += dalvik;
                    nativeUsage += nativec;
                    totalPss += pss;

                    // The PIDs come from this same map, but only processes still present get their
                    // per-process values. Every reading is still added to the package sums.
                    MemProcess proc = this.processes.get(pid);
                    if (proc != null) {
                        proc.setMemory(pss, dalvik, nativec);
                        Logger.debugIfErrorEnabled("EmMem", "# PSS-Proc # update pss for, pid=" + pid + ", pss=" + proc.getSnapshot().pss / 1024);
                    }
                }

                // The totals are replaced, not added to. Because pss is now non-zero, reset will
                // skip the query until total.pss becomes zero again.
                this.total.pss = totalPss;
                this.total.dalvik = dalvikUsage;
                this.total.nativeHeap = nativeUsage;

                Logger.debugIfErrorEnabled("EmMem", "# PSS-Pkg # update pss for [" + this.uid + "] " + this.pkg + ", foreground=" + this.foreground
                        + ", pss=" + this.total.pss / 1024
                        + ", dalvik=" + this.total.dalvik / 1024
                        + ", native=" + this.total.nativeHeap / 1024
                        + ", pids=" + Arrays.toString(pids));
            } else {
                Logger.debugAssert("EmMem", "# PSS-Pkg # update pss for [" + this.uid + "] " + this.pkg + " get pss data failed");
            }
        }
    }

    /**
     * Uses flags as a threshold compared with total.pss/1024, and ignores size. Example: flags=300
     * with pss=307200 gives 300>=300, so it returns true; a threshold of zero or less always
     * returns true.
     */
    @Override
    public boolean hasFlag(int flags, int size) {
        return flags <= 0 || (this.total.pss / 1024 >= flags);
    }

    /**
     * States 0 and 2 only store level and leave the abnormal fields as they are. Any other state
     * either clears them (memType 0) or marks the package with MEM_PKG_LIMIT. The return value is
     * the abFlag after this check.
     */
    public long checkAbnormal() {
        AppMemWaterMark waterMark = MemConfig.getInstance().getWatermark(this.pkg, this.procType, this.system);
        // This is a single-element check: type 16 is paired with the watermark's rss limit, and the
        // pss limit is passed separately.
        int[] typeA = new int[]{16};
        int[] valueA = new int[]{waterMark.rss};
        CheckPolicy.CheckResult result = this.reporter.checkLimit(typeA, valueA, waterMark.pss, buffer);
        if (result.checkState == 0 || result.checkState == 2) {
            this.level = (short) result.checkState;
        } else {
            Logger.debugIfErrorEnabled("Em", "# Pkg-Abnormal # checkAbnormal pkg: " + this.pkg
                    + ", limitResult.checkState=" + result.checkState
                    + ", limitResult.memType=" + result.memType
                    + ", waterMark=" + waterMark
                    + ", info=" + this);

            if (result.memType == 0) {
                this.reset2();
            } else {
                // An id and a start time are created only on first detection. Repeated abnormal
                // checks keep them until reset2 clears the start time.
                this.leakType = getTotalLimitLeakType().getFlag();
                if (this.abId == 0) {
                    this.abId = MemoryInfoUtils.generateRequestId();
                }

                if (this.activeSinceRealtime == 0) {
                    this.activeSinceRealtime = SystemClock.elapsedRealtime();
                }

                // reportCount goes up only on a transition out of NONE, so repeated abnormal checks
                // count as one episode.
                if (this.abFlag == LeakType.NONE.getBit()) {
                    this.reportCount++;
                }

                this.abFlag = LeakType.MEM_PKG_LIMIT.getBit();
                StringBuilder logb = new StringBuilder();
                logb.append("# Pkg-Abnormal # [GET] package abnormal")
                        .append(" pkg: ").append(this.pkg)
                        .append(", ab_flag=").append(LeakType.toLabels(this.abFlag))
                        .append(", leak_type=").append(TotalLimitType.describeFlags(this.leakType));
                // The log pairs each total (divided by 1024) with its watermark limit for
                // comparison.
                logb.append(", rss=").append(this.total.rss / 1024)
                        .append("|").append((int) waterMark.rss)
                        .append(", pss=").append(this.total.pss / 1024)
                        .append("|").append((int) waterMark.pss);
                Logger.error("EmMem", logb.toString());
            }
        }

        return abFlag;
    }

    public String getHistory() {
        return formatSections(this.buffer.toArray(), 16);
    }

    /**
     * The order follows the map's key iteration. reset depends on this array being the one passed
     * to getMemoryInfos so that indexes match.
     */
    public int[] getPids() {
        int[] pids = new int[this.processes.size()];
        int i = 0;
        Iterator<Integer> it = this.processes.keySet().iterator();
        while (it.hasNext()) {
            pids[i] = it.next();
            i++;
        }
        return pids;
    }

    /**
     * Returns a new list sorted in ascending order, so callers may change it freely; an empty list
     * is returned as is.
     */
    public java.util.List<Integer> getPidList() {
        java.util.List<Integer> pids = new java.util.ArrayList<>(this.processes.keySet());
        if (!CollectionUtils.isEmpty(pids)) {
            pids.sort((o1, o2) -> Integer.compare(o1, o2));
        }
        return pids;
    }

    /**
     * 判断包是否在指定的pid数组中
     *
     * @param pids 待比较的pid列表
     * @return 如果无重合的PID则返回true;反之(有部分或全部PID相同则返回false)
     */
    public boolean isDisjoint(java.util.List<Integer> pids) {
        // An empty pids list shares nothing, so the answer is true. Otherwise each own PID is
        // checked with a linear contains, and the first match returns false.
        if (CollectionUtils.isEmpty(pids)) {
            return true;
        }
        java.util.List<Integer> mPids = new java.util.ArrayList<>(this.processes.keySet());
        for (Integer pid : mPids) {
            if (pids.contains(pid)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public String toString() {
        // Memory values are divided by 1024 here. formatSections is given a larger second argument
        // than in describe or getHistory.
        return "PackageMem{ " +
                "uid=" + this.uid +
                ", pkg=" + this.pkg +
                ", p_type=" + this.procType +
                ", front=" + (this.foreground ? "Y" : "N") +
                ", proc_cnt=" + this.processes.size() +
                ", rss=" + this.total.rss / 1024 +
                ", ion=" + this.total.ion / 1024 +
                ", gpu=" + this.total.gpu / 1024 +
                ", shmem=" + this.total.shmem / 1024 +
                ", history_q=[" +
                formatSections(this.buffer.toArray(), 511) +
                "]" +
                " }";
    }

    /**
     * Bundle values are the raw totals, not divided by 1024. Per-process bundles go under
     * "proc_data" only when populateProcess is set.
     */
    public Bundle toBundle(boolean populateProcess) {
        Bundle bundle = new Bundle();
        bundle.putString("pkg", pkg);
        bundle.putInt("uid", uid);
        bundle.putInt("p_type", procType);
        bundle.putInt("rss", total.rss);
        bundle.putInt("ion", total.ion);
        bundle.putInt("gpu", total.gpu);
        bundle.putInt("shmem", total.shmem);
        bundle.putInt("anon", total.anon);
        bundle.putInt("file", total.file);
        bundle.putInt("swap", total.swap);
        if (populateProcess) {
            ArrayList<Bundle> procArr = new ArrayList<>();
            processes.forEach((pid, proc) -> addProcessData(procArr, pid, proc));
            bundle.putParcelableArrayList("proc_data", procArr);
        }
        return bundle;
    }

    public String describe() {
        // Padding each field to a fixed width lets describe lines for different packages line up
        // as columns.
        return CommonUtils.padLongRight(this.uid, 7) + " "
                + CommonUtils.padStringRight(this.pkg, 40)
                + " p_type=" + CommonUtils.padLongRight(this.procType, 2)
                + " front=" + CommonUtils.padStringRight(this.foreground ? "Y" : "N", 2)
                + " proc_cnt=" + CommonUtils.padLongRight(this.processes.size(), 4)
                + " rss=" + CommonUtils.padLongRight(this.total.rss / 1024, 6)
                + " ion=" + CommonUtils.padLongRight(this.total.ion / 1024, 4)
                + " gpu=" + CommonUtils.padLongRight(this.total.gpu / 1024, 4)
                + " shmem=" + CommonUtils.padLongRight(this.total.shmem / 1024, 4)
                + " history_q=[" + formatSections(this.buffer.toArray(), 27) + "]";
    }

    /**
     * The new sample goes into buffer before total is overwritten. syncProcesses then applies the
     * same snapshot's processes and sets flags again.
     */
    public void update(PackageMem from) {
        // The foreground flag is updated before syncProcesses, because existing processes get the
        // new foreground value in updateState.
        this.foreground = from.foreground;
        this.flags = from.mergedFlags;
        this.buffer.add(from.memUsage);
        this.total.copyFromExt(from.memUsage);
        syncProcesses(from);
    }

    /**
     * Works in two passes. First, PIDs missing from the snapshot are removed through the iterator,
     * which avoids a ConcurrentModificationException. Then existing PIDs are updated and new ones
     * added. Example: old {10,11} and new {11,12} gives 10 removed, 11 updated with the current
     * foreground, and 12 added from its ProcessMem.
     */
    public void syncProcesses(PackageMem from) {
        for (Iterator<Map.Entry<Integer, MemProcess>> iterator = processes.entrySet().iterator(); iterator.hasNext(); ) {
            int pid = iterator.next().getKey();
            if (!from.processes.containsKey(pid)) {
                iterator.remove();
            }
        }

        for (Map.Entry<Integer, ProcessMem> entry : from.processes.entrySet()) {
            int pid = entry.getKey();
            ProcessMem fromPm = entry.getValue();
            MemProcess proc = processes.get(pid);
            if (proc != null) {
                proc.updateState(foreground, fromPm);
            } else {
                proc = new MemProcess(fromPm);
                processes.put(pid, proc);
            }
        }

        this.flags = from.mergedFlags;
    }

}
