/*
 * Collects system memory statistics from periodic samples and uploads them as one event.
 * sampleMemInfo reads MemAvailable and MemFree, counts each into a bucketed histogram, and keeps a
 * running total for the average plus a sliding window of recent available values. When every value
 * in a full window is at or below the critical threshold, it records one low-memory snapshot with
 * meminfo and top-package details. uploadMemStats drains the histograms, adds the average, the
 * sample count and any snapshot, resets that state and sends it as a common tracking event;
 * loadConfig sets the thresholds and dump prints the state or a live snapshot.
 */
package memstats;

import android.os.Debug;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.SparseIntArray;

import com.oplus.athena.client.action.em.MemoryInfoUtils;
import com.oplus.statistics.OplusTrack;

import athena.core.AthenaContext;

import app.memory2.PackageMem;
import app.memory2.ProcessMem;

import app.memory5.MemoryRecords;

import memory.MemoryUtil;

import app.util.CommonUtils;

import app.clear.ConfigParserRegistry;

import app.util2.Logger;

import containers.EmptyableTriple;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class MemStatsCollector {
    private static final String TAG = "MemStats";
    private static final String KEY_SYSMEM_FINE_AVAIL_SECTION_THRESHOLD="sysmem_fine_avail_section_threshold";
    private static final String KEY_SYSMEM_FINE_FREE_SECTION_THRESHOLD="sysmem_fine_free_section_threshold";
    private static final String KEY_CRITICAL_LOW_MEM_CHECK_CNT="critical_low_mem_check_cnt";
    private static final String KEY_CRITICAL_LOW_MEM_UPPER="critical_low_mem_upper";
    private static final String KEY_CRITICAL_LOW_MEM_PERCENT="critical_low_mem_percent";
    private static final String KEY_CRITICAL_LOW_MEM_COLLECT_TOP="critical_low_mem_collect_top_cnt";
    private static final String KEY_CRITICAL_LOW_MEM_COLLECT_PSS="critical_low_mem_collect_pss";

    private static final String VALUE_LOWMEM_TRIGGER_TIME="lowmem_time";
    private static final String VALUE_LOWMEM_TRIGGER_AVAIL="lowmem_avail";
    private static final String VALUE_LOWMEM_SYS_MEMINFO="lowmem_sysinfo";
    private static final String VALUE_LOWMEM_TOP_MEMINFO="lowmem_topinfo";

    private static final String FINE_AVAIL_MEM="avail";
    private static final String FINE_FREE_MEM="free";
    private static final String FINE_RAM="ram";
    private static final String FINE_AVERAGE="avail_avg";
    private static final String FINE_COUNT="count";
    private static final String VERSION="version";
    private static final String VERSION_CODE="16";
    private static final String UNIFIED_CLEANING="unifiedCleaning";
    private static final String SYS_MEMORY_INFO="system_meminfo_new";

    /**
     * Orders packages by RSS, largest first, because o2 is compared against o1.
     */
    private final Comparator<PackageMem> pssComparator = (o1, o2) -> compareMemory(o1, o2);

    /**
     * Maps a bucket number in hundreds of MB (see availBucket) to how many samples fell in it; it
     * is locked where it is updated, drained and dumped.
     */
    private final SparseIntArray availHistogram = new SparseIntArray();
    private final SparseIntArray freeHistogram = new SparseIntArray();

    /**
     * Sliding window of the latest MemAvailable samples in MB, oldest first, capped at
     * criticalCheckCount entries.
     */
    private final List<Integer> recentAvail = new ArrayList<>();

    /**
     * Holds at most one snapshot per upload period; set by recordLowMem and cleared by
     * uploadSystemMemInfo.
     */
    private LowMemSnapshot lowMemSnapshot = null;

    /**
     * Sum and count of MemAvailable samples in MB since the last upload, used for the average.
     */
    private long totalAvail = 0;
    private int sampleCount = 0;
    /**
     * Bucket-width switch points in MB: at or below them buckets are 100 MB wide, above them 500
     * MB.
     */
    private int availThreshold = 4000;
    private int freeThreshold = 1000;

    /**
     * criticalThreshold is in MB and is recomputed from total memory in loadConfig.
     */
    private int criticalCheckCount = 5;
    private int criticalThreshold = 1000;
    private int criticalTopCount = 3;
    private boolean collectPss = true;

    private MemStatsCollector() {
        loadConfig();
    }

    /**
     * The holder class is initialized on the first call, so the JVM builds the single instance
     * lazily and only once, even with concurrent callers.
     */
    public static MemStatsCollector getInstance() {
        return MemStatsCollector.InstanceHolder.INSTANCE;
    }

    public void loadConfig() {
        // Non-positive settings fall back to the defaults, so bucketing never works against a zero
        // or negative threshold.
        availThreshold = ConfigParserRegistry.getInstance().getInt(KEY_SYSMEM_FINE_AVAIL_SECTION_THRESHOLD, 4000);
        if(availThreshold <= 0){
            availThreshold=4000;
        }
        freeThreshold = ConfigParserRegistry.getInstance().getInt(KEY_SYSMEM_FINE_FREE_SECTION_THRESHOLD, 1000);
        if(freeThreshold <= 0){
            freeThreshold=1000;
        }

        criticalCheckCount = ConfigParserRegistry.getInstance().getInt(KEY_CRITICAL_LOW_MEM_CHECK_CNT, 5);
        int criticalLowUpper = ConfigParserRegistry.getInstance().getInt(KEY_CRITICAL_LOW_MEM_UPPER, 1000);
        int criticalLowPercent = ConfigParserRegistry.getInstance().getInt(KEY_CRITICAL_LOW_MEM_PERCENT, 10);

        // Total memory in MB; example: 8192 MB at 10 percent gives 819, below the 1000 cap, while
        // 16384 MB gives 1638 and is capped at 1000.
        int totalMem = (int) (MemoryUtil.getTotalMemoryKb() / 1024);
        criticalThreshold = Math.min(totalMem * criticalLowPercent / 100, criticalLowUpper);

        criticalTopCount = ConfigParserRegistry.getInstance().getInt(KEY_CRITICAL_LOW_MEM_COLLECT_TOP, 3);
        collectPss = ConfigParserRegistry.getInstance().getBoolean(KEY_CRITICAL_LOW_MEM_COLLECT_PSS, true);
    }

    public void sampleMemInfo() {
        try {
            // readProcLines fills the output array with the kB figures in the order of these
            // prefixes; they are converted to MB below.
            String[] lines = new String[]{"MemAvailable:", "MemFree:"};
            long[] availableInfo = new long[lines.length * 4];
            android.os.Process.readProcLines("/proc/meminfo", lines, availableInfo);
            int availableMemory = (int) (availableInfo[0] / 1024);
            int freeMemory = (int) (availableInfo[1] / 1024);

            int interval = availBucket(availableMemory);
            // Values of 0 MB or less give -1 and are not counted.
            if (interval > 0) {
                synchronized (availHistogram) {
                    int count = availHistogram.get(interval);
                    count++;
                    availHistogram.put(interval, count);
                }
            }

            interval = freeBucket(freeMemory);
            if (interval > 0) {
                synchronized (freeHistogram) {
                    int count = freeHistogram.get(interval);
                    count++;
                    freeHistogram.put(interval, count);
                }
            }

            // The running total and the window update only if nothing above threw; any exception
            // skips the rest of the sample silently.
            totalAvail += availableMemory;
            sampleCount++;

            recentAvail.add(availableMemory);
            // Keeps the window at criticalCheckCount entries; with 5, the sixth sample evicts the
            // oldest.
            if (recentAvail.size() > criticalCheckCount) {
                recentAvail.remove(0);
            }
            maybeRecordLowMem(availableMemory);
        } catch (Exception e) {
            // ignored
        }
    }

    /**
     * Rounds up to the bucket's upper bound and expresses it in hundreds of MB: with threshold
     * 4000, 3450 becomes 3500 and then 35, 3500 stays 35, and 4210 rounds to 4500 and gives 45, so
     * keys above the threshold step by 5.
     */
    private int availBucket(int availMem) {
        int interval = -1;
        if (availMem <= 0) {
            return interval;
        }
        if (availMem <= availThreshold) {
            if (availMem % 100 != 0) {
                interval = (availMem / 100 + 1) * 100;
            } else {
                interval = availMem;
            }
            interval /= 100;
        } else {
            if (availMem % 500 != 0) {
                interval = (availMem / 500 + 1) * 500;
            } else {
                interval = availMem;
            }
            interval /= 100;
        }
        return interval;
    }

    /**
     * Same rounding as availBucket, against freeThreshold: with 1000, 750 gives 8 and 1200 rounds
     * to 1500, giving 15.
     */
    private int freeBucket(int freeMem) {
        int interval = -1;
        if (freeMem <= 0) {
            return interval;
        }
        if (freeMem <= freeThreshold) {
            if (freeMem % 100 != 0) {
                interval = (freeMem / 100 + 1) * 100;
            } else {
                interval = freeMem;
            }
            interval /= 100;
        } else {
            if (freeMem % 500 != 0) {
                interval = (freeMem / 500 + 1) * 500;
            } else {
                interval = freeMem;
            }
            interval /= 100;
        }
        return interval;
    }

    private boolean isLowMemSustained(List<Integer> avails, int threshold, int checkCount) {
        // A partly filled window never counts as sustained; with threshold 819 and count 5, the
        // window 800, 790, 810, 700, 805 is sustained, but a single 820 breaks it.
        if (avails.size() < checkCount) return false;
        for (int avail : avails) {
            if (avail > threshold) return false;
        }
        return true;
    }

    private void maybeRecordLowMem(int availMem) {
        if (!isLowMemSustained(recentAvail, criticalThreshold, criticalCheckCount)) return;
        recordLowMem(availMem);
    }

    private void recordLowMem(int availMem) {
        // Only the first sustained episode since the last upload is captured; later ones are
        // ignored until the upload clears the snapshot.
        if (lowMemSnapshot == null) {
            lowMemSnapshot = new LowMemSnapshot(System.currentTimeMillis(), availMem);
            fillSysMemInfo(lowMemSnapshot);
            fillTopInfo(lowMemSnapshot);
        }
    }

    private void fillSysMemInfo(LowMemSnapshot lowMemSnapshot) {
        String[] keys = {"MemAvailable:", "MemFree:", "Buffers:",
                "Cached:", "AnonPages:", "Active(file):",
                "Inactive(file):", "SwapTotal:", "SwapFree:",
                "Shmem:", "Slab:", "SUnreclaim:",
                "KernelStack:", "PageTables:", "VmallocUsed:",
                "IonTotalUsed:", "GPUTotalUsed:", "Mlocked:"};
        long[] values = MemoryUtil.readMemInfoValues(keys);
        StringBuilder builder = new StringBuilder();
        // Builds entries such as MemAvailable:812 joined by |, each value divided by 1024; the key
        // keeps its colon as the separator.
        for (int i = 0; i < keys.length; i++) {
            if (builder.length() > 0) {
                builder.append("|");
            }
            builder.append(keys[i]);
            builder.append(values[i] / 1024);
        }
        lowMemSnapshot.sysInfo = builder.toString();
    }

    private void fillTopInfo(LowMemSnapshot lowMemSnapshot) {
        // Flattens the per-package records, keyed by package name and uid, into one list that is
        // then sorted by RSS, largest first.
        EmptyableTriple<String, Integer, PackageMem> memUsage = MemoryRecords.buildPkgMemory(MemoryInfoUtils.getAllMemoryDetailMap());
        List<PackageMem> pkgUsage = new ArrayList<>();
        memUsage.forEach((pkgName, uid, pkgMem) -> addProcess(pkgUsage, pkgName, uid, pkgMem));
        pkgUsage.sort(pssComparator);

        List<PackageMem> topAppList = new ArrayList<>();
        List<Integer> pidList = new ArrayList<>();
        // Takes up to criticalTopCount packages, also bounded by the outer-key count of memUsage,
        // and gathers every pid of each chosen package.
        for (int i = 0; i < criticalTopCount && i < memUsage.size(); i++) {
            PackageMem pkgMem = pkgUsage.get(i);
            topAppList.add(pkgMem);
            pidList.addAll(pkgMem.processes.keySet());
        }

        Map<Integer, Debug.MemoryInfo> memInfoList = new ArrayMap<>();
        // Per-process Debug.MemoryInfo is fetched only when PSS collection is on; otherwise
        // memInfoList stays empty and accumulatePss returns at once.
        if (collectPss) {
            int[] pids = CommonUtils.toIntArray(pidList);
            if (pids != null && pids.length > 0) {
                memInfoList.putAll(MemoryInfoUtils.getMemoryInfoMap(AthenaContext.peekInstance().getContext(), pids));
            }
        }

        StringBuilder builder = new StringBuilder();
        for (PackageMem pkgMem : topAppList) {
            if (builder.length() > 0) {
                builder.append("#");
            }
            int procCount = pkgMem.processes.size();
            // AtomicIntegers act as mutable holders because the lambda cannot assign captured
            // locals; maxPid stays 0 if no process got memory info.
            AtomicInteger maxPid = new AtomicInteger(0);
            AtomicInteger maxPss = new AtomicInteger(0);
            // Runs before the totals are appended, so the fetched PSS and USS are already added
            // into the package figures.
            pkgMem.processes.forEach((pid, procMem) -> accumulatePss(memInfoList, pkgMem, maxPss, maxPid, pid, procMem));
            // Each package renders as name|process count|rss|pss|swap|uss|gpu, each figure divided
            // by 1024, and packages are separated by #.
            builder.append(pkgMem.pkgName);
            builder.append("|");
            builder.append(procCount);
            builder.append("|");
            builder.append(pkgMem.memUsage.rss / 1024);
            builder.append("|");
            builder.append(pkgMem.memUsage.pss / 1024);
            builder.append("|");
            builder.append(pkgMem.memUsage.swap / 1024);
            builder.append("|");
            builder.append(pkgMem.memUsage.uss / 1024);
            builder.append("|");
            builder.append(pkgMem.memUsage.gpu / 1024);
            // For packages with more than one process, appends __ and the name of the process with
            // the highest PSS, passed through getSuffixOfLength with 10, then that process's own
            // figures.
            if (procCount > 1 && maxPid.get() != 0) {
                ProcessMem processMem = pkgMem.processes.get(maxPid.get());
                builder.append("__");
                builder.append(CommonUtils.getSuffixOfLength(processMem.proc, 10));
                builder.append("|");
                builder.append(processMem.memInfo.rss / 1024);
                builder.append("|");
                builder.append(processMem.memInfo.pss / 1024);
                builder.append("|");
                builder.append(processMem.memInfo.swap / 1024);
                builder.append("|");
                builder.append(processMem.memInfo.uss / 1024);
                builder.append("|");
                builder.append(processMem.memInfo.gpu / 1024);
            }
        }

        lowMemSnapshot.topInfo = builder.toString();
    }

    private static void accumulatePss(Map<Integer, Debug.MemoryInfo> memList, PackageMem pkgMem, AtomicInteger maxPss, AtomicInteger maxPid, Integer pid, ProcessMem procMem) {
        // Mutates the shared PackageMem: the package's PSS and USS are increased, while the
        // process's values are overwritten with the fetched ones.
        if (memList.isEmpty()) {
            return;
        }
        Debug.MemoryInfo memoryInfo = memList.get(pid);
        if (memoryInfo == null) {
            return;
        }
        int pss = memoryInfo.getTotalPss();
        pkgMem.memUsage.pss += pss;
        procMem.memInfo.pss = pss;
        pkgMem.memUsage.uss += memoryInfo.getTotalUss();
        procMem.memInfo.uss = memoryInfo.getTotalUss();
        // The strict comparison keeps the first pid among ties.
        if (pss > maxPss.get()) {
            maxPss.set(pss);
            maxPid.set(pid);
        }
    }

    private static int compareMemory(PackageMem o1, PackageMem o2) {
        return Integer.compare(o2.memUsage.rss, o1.memUsage.rss);
    }

    /**
     * Matches the forEach callback shape; the name and uid are ignored because each PackageMem is
     * collected as is.
     */
    private static void addProcess(List<PackageMem> pkgList, String pkgName, Integer uid, PackageMem pkgMem) {
        pkgList.add(pkgMem);
    }

    /**
     * Returns entries such as 35-3#45-1, bucket then count, and clears the histogram under the
     * same lock so no sample lands between reading and clearing; returns null when the histogram
     * is empty.
     */
    private String drainAvailHistogram() {
        synchronized (availHistogram) {
            int numBuckets = availHistogram.size();
            if (numBuckets > 0) {
                StringBuilder builder = new StringBuilder();
                for (int i = 0; i < numBuckets; i++) {
                    int key = availHistogram.keyAt(i);
                    int value = availHistogram.valueAt(i);
                    if (value <= 0) {
                        continue;
                    }
                    builder.append(key);
                    builder.append("-");
                    builder.append(value);
                    if (i != numBuckets - 1) {
                        builder.append("#");
                    }
                }
                availHistogram.clear();
                return builder.toString();
            }
        }
        return null;
    }

    /**
     * Same format and locking as drainAvailHistogram, for the MemFree buckets.
     */
    private String drainFreeHistogram() {
        synchronized (freeHistogram) {
            int numBuckets = freeHistogram.size();
            if (numBuckets > 0) {
                StringBuilder builder = new StringBuilder();
                for (int i = 0; i < numBuckets; i++) {
                    int key = freeHistogram.keyAt(i);
                    int value = freeHistogram.valueAt(i);
                    if (value <= 0) {
                        continue;
                    }
                    builder.append(key);
                    builder.append("-");
                    builder.append(value);
                    if (i != numBuckets - 1) {
                        builder.append("#");
                    }
                }
                freeHistogram.clear();
                return builder.toString();
            }
        }
        return null;
    }

    private void uploadSystemMemInfo() {
        Map<String, String> eventMap = new ArrayMap<>();
        // Both drains clear their histograms before the check, so an early return still empties
        // them, while the average, the count and the snapshot carry over to the next upload.
        String availMemory = drainAvailHistogram();
        String freeMemory = drainFreeHistogram();
        if (TextUtils.isEmpty(availMemory) || TextUtils.isEmpty(freeMemory)) {
            return;
        }
        eventMap.put(VERSION, VERSION_CODE);
        eventMap.put(FINE_RAM, String.valueOf(MemoryUtil.getRamSizeGb()));
        eventMap.put(FINE_AVAIL_MEM,availMemory);
        eventMap.put(FINE_FREE_MEM,freeMemory);
        // Integer average in MB over the samples of this period.
        eventMap.put(FINE_AVERAGE,String.valueOf(totalAvail / sampleCount));
        eventMap.put(FINE_COUNT,String.valueOf(sampleCount));

        if (lowMemSnapshot != null) {
            eventMap.put(VALUE_LOWMEM_TRIGGER_TIME, CommonUtils.formatTimeEnUs("yyyyMMddHHmmss", lowMemSnapshot.time));
            eventMap.put(VALUE_LOWMEM_TRIGGER_AVAIL, String.valueOf(lowMemSnapshot.avail));
            if (lowMemSnapshot.sysInfo != null) {
                eventMap.put(VALUE_LOWMEM_SYS_MEMINFO, lowMemSnapshot.sysInfo);
            }
            if (lowMemSnapshot.topInfo != null) {
                eventMap.put(VALUE_LOWMEM_TOP_MEMINFO, lowMemSnapshot.topInfo);
            }
        }
        Logger.debugAssert(TAG, "uploadSystemMemInfo eventMap=" + eventMap);
        // State is reset before sending, so it is cleared even if the send throws into the catch
        // in uploadMemStats.
        lowMemSnapshot = null;
        sampleCount = 0;
        totalAvail = 0;
        OplusTrack.onCommon(AthenaContext.peekInstance().getContext(), UNIFIED_CLEANING, SYS_MEMORY_INFO, eventMap);
    }

    public void dumpLowMemNow(PrintWriter pw) {
        // Builds a fresh snapshot for printing without touching the stored one or the sampling
        // window.
        int availMem = (int) MemoryUtil.getAvailableMemoryMb();
        LowMemSnapshot snapshot = new LowMemSnapshot(System.currentTimeMillis(), availMem);
        fillSysMemInfo(snapshot);
        fillTopInfo(snapshot);
        pw.println("lowmem time: " + CommonUtils.formatTimeEnUs("yyyyMMddHHmmss", snapshot.time));
        pw.println("lowmem avail: " + snapshot.avail);
        pw.println("sys_meminfo: " + snapshot.sysInfo);
        pw.println("top_meminfo: " + snapshot.topInfo);
    }

    public void dump(FileDescriptor fd, PrintWriter pw, String prefix, String[] args, int start) {
        if (pw == null) return;

        // A start past the end of args means no subcommand, which prints the regular state;
        // test_lowmem instead captures and prints a live snapshot.
        String subCmd = start < args.length ? args[start] : null;
        if ("test_lowmem".equals(subCmd)) {
            dumpLowMemNow(pw);
        } else {
            pw.println("critical low check count: " + criticalCheckCount);
            pw.println("critical low threshold: " + criticalThreshold);
            pw.println("critical low collect pss: " + collectPss);

            synchronized (availHistogram) {
                pw.println("avail_memory: " + availHistogram);
            }
            synchronized (freeHistogram) {
                pw.println("free_memory: " + freeHistogram);
            }
            // Avoids dividing by zero when there are no samples yet.
            if (sampleCount > 0) {
                pw.println("avg_avail: " + totalAvail / sampleCount);
            }
            pw.println("count: " + sampleCount);

            synchronized (recentAvail) {
                pw.println("recent_avail: " + recentAvail);
            }
            if (lowMemSnapshot != null) {
                pw.println("lowmem time: " + CommonUtils.formatTimeEnUs("yyyyMMddHHmmss", lowMemSnapshot.time));
                pw.println("lowmem avail: " + lowMemSnapshot.avail);
                pw.println("sys_meminfo: " + lowMemSnapshot.sysInfo);
                pw.println("top_meminfo: " + lowMemSnapshot.topInfo);
            }
        }
    }

    /**
     * Any exception from building or sending the event is logged and not rethrown.
     */
    public void uploadMemStats() {
        Logger.info(TAG, "upload memory stats");
        try {
            uploadSystemMemInfo();
        } catch (Exception e) {
            Logger.info(TAG, "upload memory stats get error=" + e);
        }
    }

    /**
     * Holds the wall-clock time in ms and MemAvailable in MB at detection, plus the formatted
     * meminfo and top-package strings, which are filled in afterwards.
     */
    private static class LowMemSnapshot {
        long time;
        int avail;
        String sysInfo = null;
        String topInfo = null;

        LowMemSnapshot(long time, int avail) {
            this.time = time;
            this.avail = avail;
        }
    }

    private static class InstanceHolder {
        private static final MemStatsCollector INSTANCE = new MemStatsCollector();
    }
}
