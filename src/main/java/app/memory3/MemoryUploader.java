/*
 * Collects per-package memory data from two sources and reports it, together with stored
 * abnormal-memory records, as statistics events under the "unifiedCleaning" module. Periodic
 * samples arrive through handleMemRecords, which folds each package's RSS into a running
 * MemSummary keyed by package and uid and counts newly seen prioritized packages, while
 * collectPackageMemStats reads about one day of procstats and builds per-process time shares and
 * PSS figures. getPackageMemMap merges both into PackageMemInfo rows that feed the app-memory
 * upload and the text dumps. uploadDcs drives one reporting round: app memory, abnormal counters,
 * pending abnormal events, force-limit records and the database-backed kernel, package and process
 * records, which are deleted by id after their batch is sent. memRecords, pendingEvents and
 * statsCounter are each locked on themselves, while the static LOCK serializes procstats reading
 * and PSS string building. A single instance is created lazily through getInstance.
 */
package app.memory3;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.os.ServiceManager;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.ArraySet;
import android.util.LongSparseArray;
import android.util.SparseArray;

import com.android.internal.app.procstats.DumpUtils;
import com.android.internal.app.procstats.IProcessStats;
import com.android.internal.app.procstats.ProcessState;
import com.android.internal.app.procstats.ProcessStats;
import com.oplus.athena.AthenaApplication;
import com.oplus.athena.client.action.em.EmActionManager;
import com.oplus.athena.client.action.em.MemoryInfoUtils;
import com.oplus.athena.client.action.em.monitor.MemoryMonitor;
import com.oplus.athena.client.info.em.memory.MemoryFlag;
import com.oplus.athena.client.info.em.memory.TotalLimitType;
import com.oplus.statistics.OplusTrack;

import app.clear.ConfigParserRegistry;
import app.clear.MemConfig;

import app.athena.db.AbnormalKernelDbManager;
import app.athena.db.ForceLimitPkgMemDb;
import app.athena.db.PkgEventStore;
import app.athena.db.ProcEventStore;

import app.helper.NativeMethodWrapper;
import app.helper.PkgNameUtils;
import app.helper.SharedPrefsHelper;

import app.memory.HmwmDataManager;

import app.memory2.AppHmwmInfo;
import app.memory2.AppMemWaterMark;
import app.memory2.PackageMem;
import app.memory2.PackageMem2;
import app.memory2.ProcessInfo;

import app.cache.stats.AppStatusStats;

import app.process.ProcessInfoTracker;

import app.util.CollectionUtils;
import app.util.CommonUtils;

import app.util2.Logger;

import athena.core.AthenaContext;

import memory.MemoryUtil;

import abnormal.memory.AbnormalRecord;
import abnormal.memory.ForceLimitPkgDcsInfo;
import abnormal.memory.JailStatus;
import abnormal.memory.KernelMemoryRecord;
import abnormal.memory.LeakType;
import abnormal.memory.PackageAbnormalRecord;
import abnormal.memory.ProcessAbnormalRecord;

import containers.Emptyable;
import containers.EmptyableTriple;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Singleton whose private constructor reads the context and sizes the alive-count history, so the
 * shared context holder's peekInstance() must already return an instance when getInstance is first
 * called.
 */
public class MemoryUploader {

    /**
     * Adj-index groups used by computeMemStats to split each process's time and PSS samples into
     * cached, foreground, perceptible and background buckets. Together the four arrays cover each
     * index 0..15 exactly once, and each must stay sorted ascending because membership is tested
     * with Arrays.binarySearch.
     */
    private static final int[] cachedAdjIndexes = {1};
    private static final int[] foregroundAdjIndexes = {0, 2, 3, 4};
    private static final int[] perceptibleAdjIndexes = {5, 6, 7, 8, 9, 10, 11, 12};
    private static final int[] backgroundAdjIndexes = {13, 14, 15};
    /**
     * Passed as the least-memory adj set to collectProcessStates; because it is a different array
     * object from allAdjIndexes, the second computeProcessTimeLocked call there runs for every
     * kept process in the collectPackageMemStats call.
     */
    private static final int[] lowMemAdjIndexes = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10};
    /**
     * All sixteen adj indexes in order, so in computeMemStats index k and value allAdjIndexes[k]
     * are equal, which is what lets the bucket tests search for k directly.
     */
    private static final int[] allAdjIndexes = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15};
    /**
     * Serializes the procstats read in collectPackageMemStats and the proc_pss string building in
     * buildProcPssJson.
     */
    private static final Object LOCK = new Object();
    /**
     * Default for the app_upload_list config key; nothing in this class adds to it, so without a
     * configured list no package is forced into the release-build upload.
     */
    private static final ArrayList<String> defaultUploadList = new ArrayList<>();
    /**
     * Orders package entries by totalPss, largest first; used to pick the top third-party packages
     * in uploadAppMemInfo.
     */
    public static final Comparator<Map.Entry<String, MemoryUploader.PackageMemInfo>> PSS_ORDER = (lhs, rhs) -> compareByPss(lhs, rhs);
    /**
     * Counts of abnormal leak flags since the last uploadAbnormalStats; guarded by synchronizing
     * on the counter object itself.
     */
    private final MemStatsCounter statsCounter = new MemoryUploader.MemStatsCounter();
    /**
     * Abnormal events queued by addPendingEvent and drained by uploadAbnormalMemInfo; the list
     * object is its own lock.
     */
    private final List<AbnormalEvent> pendingEvents = new ArrayList<>();
    /**
     * Running memory summaries keyed by package name and uid, fed by recordMemSample; this object
     * also serves as the lock when the summaries, or the copies held by package rows, are read or
     * changed.
     */
    private final Emptyable<MemSummary> memRecords = new Emptyable<>();
    /**
     * History of per-round new-package counts appended by recordAliveCount and trimmed from the
     * front once it exceeds maxAliveSize.
     */
    private final ArrayList<Integer> aliveCounts = new ArrayList<Integer>();
    /**
     * Cap on aliveCounts; updateConfig replaces this default with the number of sample periods in
     * one day.
     */
    private int maxAliveSize = 288;
    /**
     * Number of distinct prioritized package/uid pairs counted since the last recordAliveCount,
     * which stores and resets it.
     */
    private int uploadCount = 0;
    /**
     * Context captured once in the constructor and passed to each statistics upload call.
     */
    private final Context context;

    /**
     * Comparator body behind PSS_ORDER. A null entry or null value counts as 0.0, and the operands
     * are swapped in Double.compare so larger values sort first: totals 30.0 and 50.0 order as
     * 50.0, 30.0.
     */
    private static int compareByPss(
            Entry<String, PackageMemInfo> lhs, Entry<String, PackageMemInfo> rhs) {
        double totalPssLhs = 0.0;
        if (lhs != null && lhs.getValue() != null) {
            totalPssLhs = ((PackageMemInfo) lhs.getValue()).totalPss;
        }

        double totalPssRhs = 0.0;
        if (rhs != null && rhs.getValue() != null) {
            totalPssRhs = ((PackageMemInfo) rhs.getValue()).totalPss;
        }

        return Double.compare(totalPssRhs, totalPssLhs);
    }

    /**
     * Writes the merged package table without draining the summaries (clear false) and with
     * procstats-only packages included, grouped into four sections by flags. The groups are
     * HashMaps, so rows within a section come out in no fixed order.
     */
    private void dumpData(PrintWriter pw) {
        pw.println("***** proc memory data BEGIN *****");
        ArrayMap<String, PackageMemInfo> packageMemInfoMap =
                this.getPackageMemMap(Boolean.FALSE, Boolean.TRUE);
        Map<String, PackageMemInfo> nativeProcMemInfo = new HashMap();
        Map<String, PackageMemInfo> softwareMemInfo = new HashMap();
        Map<String, PackageMemInfo> thirdAppMemInfo = new HashMap();
        Map<String, PackageMemInfo> otherMemInfo = new HashMap();

        int i;
        for (i = 0; i < packageMemInfoMap.size(); ++i) {
            String pkgName = (String) packageMemInfoMap.keyAt(i);
            PackageMemInfo memInfo = (PackageMemInfo) packageMemInfoMap.valueAt(i);
            // Classification order matters: a flags value of exactly 2 is native; otherwise bit 1
            // must be set for the finer split, where bit 4 or 8 wins over bit 16. Example: flags
            // 17 (1|16) goes to third party, 21 (1|4|16) to system, and 16 without bit 1 falls to
            // others.
            int flags = memInfo.flags;
            if (flags == 2) {
                nativeProcMemInfo.put(pkgName, memInfo);
            } else if ((flags & 1) != 0) {
                if ((flags & 4) != 0 || (flags & 8) != 0) {
                    softwareMemInfo.put(pkgName, memInfo);
                } else if ((flags & 16) != 0) {
                    thirdAppMemInfo.put(pkgName, memInfo);
                } else {
                    otherMemInfo.put(pkgName, memInfo);
                }
            } else {
                otherMemInfo.put(pkgName, memInfo);
            }
        }

        // Header widths 60/30/15/35 match the padding formatPackageRow applies to each column, so
        // headers and rows line up.
        pw.println(
                CommonUtils.padStringRight("packageName", 60)
                        + CommonUtils.padStringRight("totalRss", 30)
                        + CommonUtils.padStringRight("packageType", 15)
                        + CommonUtils.padStringRight("version", 35)
                        + "pss\n");
        pw.println("***** native process data *****");
        Iterator iterator = nativeProcMemInfo.entrySet().iterator();

        Entry entry;
        while (iterator.hasNext()) {
            entry = (Entry) iterator.next();
            pw.println(this.formatPackageRow((PackageMemInfo) entry.getValue()));
        }

        pw.println("\n");
        pw.println("***** system or self develop app data *****");
        iterator = softwareMemInfo.entrySet().iterator();

        while (iterator.hasNext()) {
            entry = (Entry) iterator.next();
            pw.println(this.formatPackageRow((PackageMemInfo) entry.getValue()));
        }

        pw.println("\n");
        pw.println("***** third party app data *****");
        iterator = thirdAppMemInfo.entrySet().iterator();

        while (iterator.hasNext()) {
            entry = (Entry) iterator.next();
            pw.println(this.formatPackageRow((PackageMemInfo) entry.getValue()));
        }

        pw.println("\n");
        pw.println("***** others app data *****");
        iterator = otherMemInfo.entrySet().iterator();

        while (iterator.hasNext()) {
            entry = (Entry) iterator.next();
            pw.println(this.formatPackageRow((PackageMemInfo) entry.getValue()));
        }

        pw.println("\n");
        pw.println("***** proc memory data END *****\n\n");
    }

    /**
     * Prints the effective upload configuration using the same keys and defaults the upload path
     * reads, so the output reflects what isNeedUpload and uploadAppMemInfo would see. It only
     * reads config and shared preferences and changes no state.
     */
    private void dumpConfig(PrintWriter pw) {
        pw.println("***** proc memory config BEGIN *****");
        Context context = AthenaContext.peekInstance().getContext();
        boolean peculiarClear = AthenaContext.peekInstance().isPeculiarKillPolicy();
        // Uploading defaults to enabled unless the peculiar kill policy is active, the same rule
        // isUploadEnabled applies.
        boolean appMemUploadEnable =
                ConfigParserRegistry.getInstance()
                        .getBoolean("app_mem_upload_enable", !peculiarClear);
        boolean isPreVersion = AthenaContext.peekInstance().isPreVersion();
        int uploadInterval =
                ConfigParserRegistry.getInstance().getInt("app_mem_upload_interval", 7);
        // Stored interval and random day are the values isNeedUpload last persisted; both read 0
        // before the first release-build check has run.
        int appMemUploadInterval = SharedPrefsHelper.getSpInt(
                context, "local_app_mem_upload_interval", 0);
        int randomUploadDay = SharedPrefsHelper.getSpInt(
                context, "local_random_upload_day", 0);
        int deadline = ConfigParserRegistry
                .getInstance().getInt("dcs_upload_deadline", 12);
        int minRecordPss = MemConfig.getInstance().getProcCheckMinRss();
        List<String> appUploadList =
                ConfigParserRegistry.getInstance()
                        .getStringList("app_upload_list", defaultUploadList);
        // Guard for a null list so the line below prints [] rather than null.
        if (appUploadList == null) {
            appUploadList = new ArrayList<>();
        }

        int thirdPartyAppUploadNum =
                ConfigParserRegistry.getInstance().getInt("third_party_app_upload_num", 10);
        pw.println(CommonUtils.padStringRight("peculiarClear", 35) + peculiarClear);
        pw.println(CommonUtils.padStringRight("appMemUploadEnable", 35) + appMemUploadEnable);
        pw.println(CommonUtils.padStringRight("isPreVersion", 35) + isPreVersion);
        pw.println(CommonUtils.padStringRight("minRecordPss", 35) + minRecordPss);
        pw.println(
                CommonUtils.padStringRight("thirdPartyAppUploadNum", 35) + thirdPartyAppUploadNum);
        pw.println(CommonUtils.padStringRight("appUploadList", 35) + appUploadList);
        pw.println(CommonUtils.padStringRight("uploadInterval", 35) + uploadInterval);
        pw.println(CommonUtils.padStringRight("appMemUploadInterval", 35) +
                appMemUploadInterval);
        pw.println(CommonUtils.padStringRight("randomUploadDay", 35) +
                randomUploadDay);
        pw.println(CommonUtils.padStringRight("appMemUploadDeadline", 35) +
                deadline);

        // When the first-boot time is 0, the elapsed-day lines are replaced by the date-change
        // counter from shared preferences.
        long firstBootTime = BootTimeSchedule.getFirstBootTime();
        if (firstBootTime != 0L) {
            long currentTime = System.currentTimeMillis();
            pw.println(
                    CommonUtils.padStringRight("firstBootTime", 35)
                            + CommonUtils.padStringRight(CommonUtils.formatTimeEnUs(
                            "yyyy/MM/dd HH:mm:ss", firstBootTime), 35)
                            + firstBootTime);
            pw.println(
                    CommonUtils.padStringRight("currentTime", 35)
                            + CommonUtils.padStringRight(CommonUtils.formatTimeEnUs(
                            "yyyy/MM/dd HH:mm:ss", currentTime), 35)
                            + currentTime);
            // Elapsed whole days by plain division, e.g. 90000000 ms gives 1; daysBetween gives
            // the same value from the absolute difference, so it stays non-negative if the current
            // clock is earlier than the first boot time.
            pw.println(
                    CommonUtils.padStringRight("pass days", 35)
                            + (currentTime - firstBootTime) / 86400000L);
            pw.println(CommonUtils.padStringRight(
                    "diffDays", 35) + daysBetween(firstBootTime, currentTime));
        } else {
            int invokeDateChangedCnt = SharedPrefsHelper.getSpInt(
                    context, "date_changed_count", 0);
            pw.println(
                    CommonUtils.padStringRight("lastDateChangedCount", 35) + invokeDateChangedCnt);
        }

        pw.println("***** proc memory config END *****\n\n");
    }

    /**
     * Whole days between two millisecond timestamps, order-independent and truncated toward zero:
     * 1.5 days (129600000 ms) gives 1, and 23 hours gives 0.
     */
    private static int daysBetween(long first, long second) {
        long diff = Math.abs(second - first);
        return (int) (diff / 86400000L);
    }

    /**
     * Builds one fixed-width dump row: name, the sampled summary as [avg, max, samples], flags,
     * version, then the proc_pss JSON from buildProcPssJson. Each missing piece prints as ---, and
     * a null argument yields just ---.
     */
    private String formatPackageRow(PackageMemInfo packageMemInfo) {
        if (packageMemInfo == null) {
            return "---";
        } else {
            StringBuilder builder = new StringBuilder();
            builder.append(CommonUtils.padStringRight(packageMemInfo.pkgName, 60));
            String memString;
            // Reads the row's summary under the memRecords lock, as the other readers of
            // PackageMemInfo.memSummary do.
            synchronized (this.memRecords) {
                if (packageMemInfo.memSummary != null) {
                    int maxMem = packageMemInfo.memSummary.maxMem;
                    int sampleCount = packageMemInfo.memSummary.sampleCount;
                    memString =
                            "["
                                    + packageMemInfo.memSummary.avgMem
                                    + ", "
                                    + maxMem
                                    + ", "
                                    + sampleCount
                                    + "]";
                } else {
                    memString = "---";
                }
            }

            builder.append(CommonUtils.padStringRight(memString, 30));
            builder.append(CommonUtils.padLongRight(packageMemInfo.flags, 15));
            builder.append(CommonUtils.padStringRight(packageMemInfo.version, 35));
            JSONArray procMemInfo = this.buildProcPssJson(packageMemInfo);
            if (procMemInfo != null) {
                builder.append(procMemInfo);
            } else {
                builder.append("---");
            }

            return builder.toString();
        }
    }

    /**
     * Builds the app_mem payload: a one-element JSON array holding bg_mem as "avg max", pkg and
     * ver. Returns null when there is no summary or it has no samples, which uploadAppMemData
     * treats as nothing to send for that part.
     */
    private JSONArray buildAppMemJson(PackageMemInfo packageMemInfo) {
        synchronized (this.memRecords) {
            String pkgName = packageMemInfo.pkgName;
            int uid = packageMemInfo.uid;
            MemSummary memSummary = packageMemInfo.memSummary;
            if (packageMemInfo.memSummary == null) {
                return null;
            } else {
                ArrayMap<String, String> map = new ArrayMap();
                if (memSummary.sampleCount <= 0) {
                    return null;
                } else {
                    map.put("bg_mem", memSummary.avgMem + " " + memSummary.maxMem);
                    map.put("pkg", pkgName);
                    // limit is the procType the summary was created with in recordMemSample; only
                    // value 1 looks up the app's own version, any other value reports the OS
                    // release string.
                    if (memSummary.limit == 1) {
                        map.put("ver", MemoryInfoUtils.getAppVersion(pkgName, uid));
                    } else {
                        map.put("ver", Build.VERSION.RELEASE);
                    }

                    JSONObject json = new JSONObject(map);
                    JSONArray appMemJsonArray = new JSONArray();
                    appMemJsonArray.put(json);
                    return appMemJsonArray;
                }
            }
        }
    }

    /**
     * Encodes all processes of a package into one proc_pss string inside a one-element JSON array,
     * or returns null when the package is null or has no process stats. Each process becomes 21
     * dash-separated fields and processes are joined by |.
     */
    private JSONArray buildProcPssJson(PackageMemInfo packageMemInfo) {
        synchronized (LOCK) {
            ArrayMap<String, String> procPssMap = new ArrayMap<>();
            JSONArray procArray = new JSONArray();
            List<ProcessMemStat> procMemStats = null;
            if (packageMemInfo != null) {
                procMemStats = packageMemInfo.procStats;
            }

            if (procMemStats == null || procMemStats.size() == 0) {
                return null;
            }

            // Safe after the check above: a null packageMemInfo leaves procMemStats null, which
            // has already returned.
            String pkgName = packageMemInfo.pkgName;
            boolean first = true;
            StringBuilder builder = new StringBuilder();


            // Field order per process: tag, the five time shares truncated to int, then
            // min/avg/max PSS for all states, cached, active, perceptible and background. A main
            // process with a 12.7% total share and all-state PSS 51200/61440/81920 starts "m-12-"
            // and its all-state triple reads 50-60-80 after integer division by 1024.
            for (ProcessMemStat procMemStat : procMemStats) {
                if (!first) {
                    builder.append("|");
                } else {
                    first = false;
                }

                builder.append(this.getProcessTag(procMemStat.procName, pkgName));
                builder.append("-");
                builder.append((int) procMemStat.totalPercent);
                builder.append("-");
                builder.append((int) procMemStat.cachedPercent);
                builder.append("-");
                builder.append((int) procMemStat.activePercent);
                builder.append("-");
                builder.append((int) procMemStat.perceptiblePercent);
                builder.append("-");
                builder.append((int) procMemStat.backgroundPercent);
                builder.append("-");
                builder.append(procMemStat.pssMinAll / 1024L);
                builder.append("-");
                builder.append(procMemStat.pssAvgAll / 1024L);
                builder.append("-");
                builder.append(procMemStat.pssMaxAll / 1024L);
                builder.append("-");
                builder.append(procMemStat.cachedPssMin / 1024L);
                builder.append("-");
                builder.append(procMemStat.cachedPssAvg / 1024L);
                builder.append("-");
                builder.append(procMemStat.cachedPssMax / 1024L);
                builder.append("-");
                builder.append(procMemStat.activePssMin / 1024L);
                builder.append("-");
                builder.append(procMemStat.activePssAvg / 1024L);
                builder.append("-");
                builder.append(procMemStat.activePssMax / 1024L);
                builder.append("-");
                builder.append(procMemStat.perceptiblePssMin / 1024L);
                builder.append("-");
                builder.append(procMemStat.perceptiblePssAvg / 1024L);
                builder.append("-");
                builder.append(procMemStat.perceptiblePssMax / 1024L);
                builder.append("-");
                builder.append(procMemStat.backgroundPssMin / 1024L);
                builder.append("-");
                builder.append(procMemStat.backgroundPssAvg / 1024L);
                builder.append("-");
                builder.append(procMemStat.backgroundPssMax / 1024L);
            }

            procPssMap.put("proc_pss", builder.toString());
            JSONObject json = new JSONObject(procPssMap);
            procArray.put(json);
            return procArray;
        }
    }

    /**
     * Closes a counting round: appends uploadCount to the history, drops the oldest entry once the
     * size passes maxAliveSize, and zeroes the counter. With maxAliveSize 288 the 289th append
     * removes index 0, leaving 288.
     */
    private void recordAliveCount() {
        this.aliveCounts.add(this.uploadCount);
        if (this.aliveCounts.size() > this.maxAliveSize) {
            this.aliveCounts.remove(0);
        }

        this.uploadCount = 0;
    }

    /**
     * Copies the pending events under their lock while dropping duplicates, then empties the queue
     * and sends one abnormal_memory_info event with the distinct total, the handled count and a
     * per-label tally of unhandled events.
     */
    private void uploadAbnormalMemInfo() {
        List<AbnormalEvent> uploadList = new ArrayList<>();
        synchronized (this.pendingEvents) {

            // 如果在 pendingList 中已经存在相同的事件，那么用当前事件替换同事件
            for (AbnormalEvent event : pendingEvents) {
                // indexOf uses AbnormalEvent.equals (type, label, userId, timestamp), so a later
                // duplicate overwrites the earlier copy in place and keeps its position.
                int index = uploadList.indexOf(event);
                if (index >= 0) {
                    uploadList.set(index, event);
                } else {
                    uploadList.add(event);
                }
            }
        }

        this.clearPendingEvents();
        // all counts distinct events only; with none, nothing is uploaded and just a warning is
        // logged.
        int all = uploadList.size();
        if (all == 0) {
            Logger.warn("EmDcs", "abnormal memory info is null");
        } else {
            List<AbnormalEvent> noHandleList = uploadList.stream().filter(AbnormalEvent::isNotHandled)
                    .collect(Collectors.toList());
            int noHandleCount = noHandleList.size();
            Map<String, Integer> labelMap = new ArrayMap<>();

            // Tallies unhandled events per label: labels a, a, b produce a→2 and b→1.
            int count;
            for (AbnormalEvent event : noHandleList) {
                Integer curCount = labelMap.get(event.label);
                count = curCount != null ? curCount + 1 : 1;
                labelMap.put(event.label, count);
            }

            // Serialized as label|count pairs joined by commas, e.g. a|2,b|1, in the map's
            // iteration order.
            StringBuilder noHandledItems = new StringBuilder();

            for (Map.Entry<String, Integer> entry : labelMap.entrySet()) {
                if (noHandledItems.length() != 0) {
                    noHandledItems.append(",");
                }

                noHandledItems.append(entry.getKey());
                noHandledItems.append("|");
                noHandledItems.append(entry.getValue());
            }

            Map<String, String> eventMap = new ArrayMap<>();
            eventMap.put("version", "16");
            eventMap.put("total", String.valueOf(all));
            // handled is derived as total minus unhandled: 5 distinct events with 2 unhandled
            // report handled 3.
            eventMap.put("handled", String.valueOf(all - noHandleCount));
            eventMap.put("no_handle_list", noHandledItems.toString());
            OplusTrack.onCommon(this.context, "unifiedCleaning", "abnormal_memory_info", eventMap);
            Logger.debugIfErrorEnabled("EmDcs", "upload abnormal memory info:" + eventMap.toString());
        }
    }

    /**
     * Snapshots and resets the leak counters inside one lock, so each countAbnormal increment
     * lands in exactly one report, then uploads outside the lock.
     */
    private void uploadAbnormalStats() {
        Map<String, String> eventMap = new HashMap<>();

        synchronized (this.statsCounter) {
            eventMap.put("version", "16");
            eventMap.put("total", String.valueOf(this.statsCounter.totalCount));
            eventMap.put("kernel_stack", String.valueOf(this.statsCounter.kernelCount));
            eventMap.put("proc_limit", String.valueOf(this.statsCounter.procCount));
            eventMap.put("proc_leak", String.valueOf(this.statsCounter.trendCount));
            eventMap.put("pkg_limit", String.valueOf(this.statsCounter.pkgCount));
            this.statsCounter.reset();
        }

        Logger.debugIfErrorEnabled("EmDcs", "uploadAbnormalStats eventMap=" + eventMap);
        OplusTrack.onCommon(this.context, "unifiedCleaning", "abnormal_mem_stats", eventMap);
    }

    /**
     * Chooses which packages' memory to report and hands them to uploadAppMemData. Pre-release
     * builds send each package whose average sampled value reaches the configured minimum; release
     * builds send the configured package list followed by the largest third-party packages. The
     * merged map is taken with clear true, so the sampled summaries are emptied whether or not any
     * package qualifies.
     */
    private void uploadAppMemInfo() {
        boolean isPreVersion = AthenaContext.peekInstance().isPreVersion();
        if (this.isNeedUpload(isPreVersion)) {
            ArrayMap<String, PackageMemInfo> packageMemInfoMap = this.getPackageMemMap(Boolean.TRUE, Boolean.FALSE);
            List<PackageMemInfo> uploadPackageList = new ArrayList<>();
            int procCheckMinRss;
            if (isPreVersion) {
                procCheckMinRss = MemConfig.getInstance().getProcCheckMinRss();

                for (Entry<String, PackageMemInfo> info : packageMemInfoMap.entrySet()) {
                    MemoryUploader.PackageMemInfo packageMemInfo = (MemoryUploader.PackageMemInfo) ((Entry) info).getValue();
                    // Keeps a package when its average sampled value is at least procCheckMinRss;
                    // an exactly equal average passes.
                    if (packageMemInfo != null && packageMemInfo.memSummary != null && packageMemInfo.memSummary.avgMem >= procCheckMinRss) {
                        uploadPackageList.add(packageMemInfo);
                    }
                }
            } else {
                List<String> specificList = ConfigParserRegistry.getInstance()
                        .getStringList("app_upload_list", defaultUploadList);
                int thirdPartyAppUploadNum = ConfigParserRegistry.getInstance()
                        .getInt("third_party_app_upload_num", 10);
                Map<String, MemoryUploader.PackageMemInfo> customedPkgList = new HashMap<>();
                for (int i = 0; i < packageMemInfoMap.size(); ++i) {
                    String pkgName = (String) packageMemInfoMap.keyAt(i);
                    MemoryUploader.PackageMemInfo packageMemInfo = (MemoryUploader.PackageMemInfo) packageMemInfoMap.valueAt(i);
                    int flags = packageMemInfo.flags;
                    // Third-party candidates have bit 16 set and bit 8 clear. Rows also seen in
                    // procstats carry adjustFlags bits OR'd with the summary's limit, while
                    // sample-only rows carry just the limit value.
                    if ((flags & 16) != 0 && (flags & 8) == 0) {
                        customedPkgList.put(pkgName, packageMemInfo);
                    }
                }


                // Configured packages go first, in list order, and only when they have a row in
                // this round; names without a row are ignored.
                if (!CollectionUtils.isEmpty(specificList)) {
                    Iterator iterator = specificList.iterator();

                    while (iterator.hasNext()) {
                        String specificPkg = (String) iterator.next();
                        MemoryUploader.PackageMemInfo specificPkgMemInfo = (MemoryUploader.PackageMemInfo) packageMemInfoMap.get(specificPkg);
                        if (specificPkgMemInfo != null) {
                            uploadPackageList.add(specificPkgMemInfo);
                        }
                    }
                }

                List sortedList = new ArrayList<>(customedPkgList.entrySet());
                Collections.sort(sortedList, PSS_ORDER);

                // Takes the first thirdPartyAppUploadNum sorted entries; a package already sent
                // through the configured list is skipped but still uses one of those slots, so
                // with a limit of 10 and one overlap at most 9 are added here.
                for (int i = 0; i < sortedList.size() && i < thirdPartyAppUploadNum; ++i) {
                    Entry<String, PackageMemInfo> entry = (Entry) sortedList.get(i);
                    if (entry != null) {
                        String pkgName = (String) entry.getKey();
                        MemoryUploader.PackageMemInfo packageMemInfo = (MemoryUploader.PackageMemInfo) entry.getValue();
                        if ((specificList == null || !specificList.contains(pkgName)) && packageMemInfo != null) {
                            uploadPackageList.add(packageMemInfo);
                        }
                    }
                }
            }

            uploadAppMemData(uploadPackageList);
        }
    }

    /**
     * Turns each chosen package into an app_mem_data event with app_mem, the display name from
     * getPackageDisplayName, ver, rss as "avg max" and pss, skipping packages whose two JSON parts
     * are both null. Events go out in batches of 200: 450 events leave as 200, 200 and a final 50.
     */
    private void uploadAppMemData(List<PackageMemInfo> uploadPackageList) {
        if (uploadPackageList != null && uploadPackageList.size() > 0) {
            List<Map<String, String>> eventMapList = new ArrayList<>();
            for (PackageMemInfo packageMemInfo : uploadPackageList) {
                JSONArray appMemJson = this.buildAppMemJson(packageMemInfo);
                JSONArray procPssJson = this.buildProcPssJson(packageMemInfo);
                if (appMemJson == null && procPssJson == null) {
                    continue;
                }

                Map<String, String> eventMap = new HashMap<>();
                eventMap.put("version", "16");
                if (appMemJson != null) {
                    eventMap.put("app_mem", appMemJson.toString());
                }

                eventMap.put("pkg", this.getPackageDisplayName(packageMemInfo.flags, packageMemInfo.pkgName));
                eventMap.put("ver", packageMemInfo.version);
                synchronized (this.memRecords) {
                    MemSummary memSummary = packageMemInfo.memSummary;
                    if (memSummary != null) {
                        int maxMem = memSummary.maxMem;
                        eventMap.put("rss", memSummary.avgMem + " " + maxMem);
                    }
                }

                if (procPssJson != null) {
                    eventMap.put("pss", procPssJson.toString());
                }

                Logger.debugIfErrorEnabled("EmDcs", "upload app memory eventMap = " + eventMap);
                eventMapList.add(eventMap);
                // 每 200 条分批上传
                if (eventMapList.size() >= 200) {
                    // A copy is sent so clearing eventMapList right after cannot affect the batch
                    // handed to the uploader.
                    List<Map<String, String>> batchList = new ArrayList<>();
                    batchList.addAll(eventMapList);
                    OplusTrack.onCommonBatch(this.context, "unifiedCleaning", "app_mem_data", batchList, 1);
                    eventMapList.clear();
                }
            }

            if (eventMapList.size() > 0) {
                OplusTrack.onCommonBatch(this.context, "unifiedCleaning", "app_mem_data", eventMapList, 1);
            }
        }
    }

    /**
     * Decides whether app memory goes out this round. A disabled config stops it and pre-release
     * builds pass; release builds pass only on one randomly chosen day per configured interval and
     * not once the boot-time deadline is reached.
     */
    private boolean isNeedUpload(boolean isPreVersion) {
        boolean isEnabled = this.isUploadEnabled();
        if (!isEnabled) {
            Logger.debugAssert("EmDcs", "isNeedUpload return by appMemUploadEnable = false");
            return false; // 预发布版本一直上传，正式版本按照近N天内的随机日期上传
        } else if (isPreVersion) {
            return true;
        } else {
            int appMemUploadInterval =
                    ConfigParserRegistry.getInstance().getInt(
                            "app_mem_upload_interval", 7); // 正式统计上传
            Context context = AthenaContext.peekInstance().getContext();

            // 如果保存上传间隔与采样获取的上传间隔不一致，需要重新采样确定上传日期
            int localAppMemUploadInterval = SharedPrefsHelper.getSpInt(
                    context, "local_app_mem_upload_interval", 0);
            int localRandomUploadDay = SharedPrefsHelper
                    .getSpInt(context, "local_random_upload_day", 0);

            // Clamps the interval to at least 1 so Random.nextInt gets a positive bound; a
            // configured 0 or negative value behaves as a one-day cycle.
            if (appMemUploadInterval < 1) {
                appMemUploadInterval = 1;
            }

            // When the configured interval differs from the stored one, a new day in [0, interval)
            // is drawn and both are persisted; with interval 7 the day is 0..6 and stays fixed
            // until the interval changes. The stored interval starts at 0 and the clamped one is
            // at least 1, so the first check draws a day.
            if (appMemUploadInterval != localAppMemUploadInterval) {
                localRandomUploadDay = new Random().nextInt(appMemUploadInterval);
                SharedPrefsHelper.setSpInt(
                        context, "local_app_mem_upload_interval", appMemUploadInterval);
                SharedPrefsHelper.setSpInt(
                        context, "local_random_upload_day", localRandomUploadDay);
                localAppMemUploadInterval = appMemUploadInterval;
            }

            // The deadline check comes first, so past the deadline nothing is sent even on the
            // chosen day.
            boolean result = true;
            if (BootTimeSchedule.isDeadlineReached()) {
                Logger.warn(
                        "EmDcs",
                        "exceed the app mem upload deadline, skip to upload");
                result = false;
            } else if (!BootTimeSchedule.isDayOfCycle(localAppMemUploadInterval,
                    localRandomUploadDay)) {
                Logger.warn("EmDcs", "have not reach app mem random upload day, inv="
                        + localAppMemUploadInterval
                        + ", random=" + localRandomUploadDay);
                result = false;
            }

            return result;
        }
    }

    /**
     * Adds one pkg_mem_abnormal_data map for a single TotalLimitType taken from the record's
     * leakType. Memory sizes are integer-divided by 1024 while the watermark fields rss_t and
     * pss_t are sent as stored; mem and rss carry the same value, as do total_pss and pss.
     */
    private void addPkgEventMap(
            PackageAbnormalRecord event,
            String version,
            AppMemWaterMark watermark,
            boolean isOutOfDate,
            List<Map<String, String>> eventMapList,
            TotalLimitType child) {
        Map<String, String> eventMap = new HashMap();
        this.putCommonFields(eventMap, event);
        eventMap.put("version", "16");
        eventMap.put("ab_flag", String.valueOf(event.abFlag));
        eventMap.put("leak_type", String.valueOf(child.getFlag()));
        eventMap.put("uid", String.valueOf(event.uid));
        eventMap.put("pkg", event.pkg);
        eventMap.put("ver", version);
        eventMap.put("p_type", MemoryInfoUtils.memoryTypeName(event.procType));
        eventMap.put("system", event.system ? "1" : "0");
        eventMap.put("front", event.foreground ? "1" : "0");
        eventMap.put("died", event.isDied ? "1" : "0");
        eventMap.put("mem", String.valueOf(event.rss / 1024L));
        eventMap.put("total_pss", String.valueOf(event.pss / 1024L));
        eventMap.put("rss", String.valueOf(event.rss / 1024L));
        eventMap.put("pss", String.valueOf(event.pss / 1024L));
        eventMap.put("ion", String.valueOf(event.ion / 1024L));
        eventMap.put("gpu", String.valueOf(event.gpu / 1024L));
        eventMap.put("shmem", String.valueOf(event.shmem / 1024L));
        eventMap.put("dalvik", String.valueOf(event.dalvik / 1024L));
        eventMap.put("native", String.valueOf(event.nativeHeap / 1024L));
        eventMap.put("anon", String.valueOf(event.anon / 1024L));
        eventMap.put("file", String.valueOf(event.file / 1024L));
        eventMap.put("swap", String.valueOf(event.swap / 1024L));
        eventMap.put("rss_t", String.valueOf(watermark.rss));
        eventMap.put("pss_t", String.valueOf(watermark.pss));
        eventMap.put("proc_cnt", String.valueOf(event.procCount));
        eventMap.put("history_q", event.historyQueue);
        // isOutOfDate selects the note source: out-of-date maps take fillOutOfDateNote's note,
        // others at most the "other kill" note, so a map gets no more than one note field.
        if (isOutOfDate) {
            this.fillOutOfDateNote(eventMap, event.confirmTime);
        } else {
            this.fillKillNote(eventMap, event.status, event.isDied);
        }

        eventMapList.add(eventMap);
    }

    /**
     * Process counterpart of addPkgEventMap, adding one proc_mem_leak_data map per MemoryFlag
     * type. ab_flag and the optional queues derive from the trend flags of that one type, so lla_q
     * appears only when the process-limit bit is present and stable_q only when the process-trend
     * bit is present.
     */
    private void addProcEventMap(
            ProcessAbnormalRecord event,
            String version,
            AppMemWaterMark memWatermark,
            boolean isOutOfDate,
            List<Map<String, String>> eventMapList,
            MemoryFlag child) {
        Map<String, String> eventMap = new HashMap();
        this.putCommonFields(eventMap, event);
        eventMap.put("version", "16");
        eventMap.put("ab_flag", String.valueOf(MemoryFlag.getTrendFlags(child.getFlag())));
        eventMap.put("leak_type", String.valueOf(child.getFlag()));
        eventMap.put("uid", String.valueOf(event.uid));
        eventMap.put("proc", event.proc);
        eventMap.put("pkg", event.pkg);
        eventMap.put("ver", version);
        eventMap.put("p_type", MemoryInfoUtils.memoryTypeName(event.procType));
        eventMap.put("adj", String.valueOf(event.adj));
        eventMap.put("system", event.system ? "1" : "0");
        eventMap.put("large_heap", event.reserved ? "1" : "0");
        eventMap.put("bit32", event.is32Bit ? "1" : "0");
        eventMap.put("front", event.foreground ? "1" : "0");
        eventMap.put("died", event.isDied ? "1" : "0");
        eventMap.put("mem", String.valueOf(event.rss / 1024L));
        eventMap.put("total_pss", String.valueOf(event.pss / 1024L));
        eventMap.put("vss", String.valueOf(event.vss / 1024L));
        eventMap.put("rss", String.valueOf(event.rss / 1024L));
        eventMap.put("pss", String.valueOf(event.pss / 1024L));
        eventMap.put("ion", String.valueOf(event.ion / 1024L));
        eventMap.put("gpu", String.valueOf(event.gpu / 1024L));
        eventMap.put("shmem", String.valueOf(event.shmem / 1024L));
        eventMap.put("dalvik", String.valueOf(event.dalvik / 1024L));
        eventMap.put("native", String.valueOf(event.nativeHeap / 1024L));
        eventMap.put("anon", String.valueOf(event.anon / 1024L));
        eventMap.put("file", String.valueOf(event.file / 1024L));
        eventMap.put("swap", String.valueOf(event.swap / 1024L));
        // 32-bit processes report the vss32 watermark truncated to int; others report -1.
        eventMap.put("vss_t", String.valueOf(event.is32Bit ? (int) memWatermark.vss32 : -1));
        eventMap.put("rss_t", String.valueOf(memWatermark.rss));
        eventMap.put("pss_t", String.valueOf(memWatermark.pss));
        eventMap.put("ion_t", String.valueOf(memWatermark.ion));
        eventMap.put("gpu_t", String.valueOf(memWatermark.gpu));
        eventMap.put("shmem_t", String.valueOf(memWatermark.shmem));
        long procFlags = MemoryFlag.getTrendFlags(child.getFlag());
        if ((LeakType.MEM_PROC_LIMIT.getBit() & procFlags) > 0L) {
            eventMap.put("lla_q", event.llaHistoryQueue);
        }

        if ((LeakType.MEM_PROC_TREND.getBit() & procFlags) > 0L) {
            eventMap.put("stable_q", event.tlaStableQueue);
        }

        if (isOutOfDate) {
            this.fillOutOfDateNote(eventMap, event.confirmTime);
        } else {
            this.fillKillNote(eventMap, event.status, event.isDied);
        }

        eventMapList.add(eventMap);
    }

    /**
     * Fields shared by kernel, package and process maps. time_out_files is added only when the
     * trace's timeout list is non-empty, while time_stamps is put unconditionally.
     */
    private void putCommonFields(Map<String, String> eventMap, AbnormalRecord event) {
        eventMap.put("create_time", String.valueOf(event.createTime));
        eventMap.put("norm_du", String.valueOf(event.normalDuration));
        eventMap.put("ab_du", String.valueOf(event.abnormalDuration));
        eventMap.put("report_cnt", String.valueOf(event.reportCount));
        eventMap.put("benormal_cnt", String.valueOf(event.becameNormalCount));
        eventMap.put("status", JailStatus.labelForCode(event.status));
        eventMap.put("confirm_meminfo", event.confirmMemInfo);
        eventMap.put("is_aging",
                String.valueOf(MemConfig.getInstance().isAging() ? 1 : 0));
        if (!TextUtils.isEmpty(event.trace.timeoutList)) {
            eventMap.put("time_out_files", event.trace.timeoutList);
        }

        eventMap.put("time_stamps", event.trace.timeStamps);
    }

    /**
     * Marks a died record whose status is anything other than KILL as "other kill"; a record that
     * is alive, or died with KILL status, gets no note.
     */
    private void fillKillNote(Map<String, String> eventMap, int status, boolean isDied) {
        if (isDied && status != JailStatus.KILL.getCode()) {
            eventMap.put("note", "other kill");
        }

    }

    /**
     * Notes for out-of-date records by comparing confirmTime with SystemClock.elapsedRealtime(): a
     * confirm time later than now gives "phone reboot"; one earlier than the application class's
     * recorded start time gives the second note; otherwise no note is added. The first test wins
     * when both hold.
     */
    private void fillOutOfDateNote(Map<String, String> eventMap, long confirmTime) {
        long athenaInitTime = AthenaApplication.startTime;
        long curTime = SystemClock.elapsedRealtime();
        Logger.info("EmDcs", "fillOutOfDateNote athenaInitTime=" + athenaInitTime + ", curTime=" + curTime + ", confirmTime=" + confirmTime);
        if (confirmTime > curTime) {
            eventMap.put("note", "phone reboot");
        } else if (confirmTime < athenaInitTime) {
            eventMap.put("note", "athena died");
        }

    }

    /**
     * Logs each map and sends the whole list as one batch; an empty or null list sends nothing.
     */
    private void uploadEventBatch(String module, String eventId, List<Map<String, String>> eventMapList) {
        if (!CollectionUtils.isEmpty(eventMapList)) {
            eventMapList.forEach(map -> {
                logEventMap(eventId, map);
            });

            OplusTrack.onCommonBatch(this.context, module, eventId, eventMapList, 1);
        }
    }

    /**
     * Records whose status is BECAME_NORMAL or BECAME_NORMAL_CHANGE produce no map, but their abId
     * is still collected, so they are deleted along with the uploaded ones.
     */
    private void buildKernelEventMapIfNeeded(
            KernelMemoryRecord elbeLiaInfo,
            List<Map<String, String>> eventMapList,
            List<Long> abIdList) {
        if (elbeLiaInfo.status != JailStatus.BECAME_NORMAL.getCode()
                && elbeLiaInfo.status != JailStatus.BECAME_NORMAL_CHANGE.getCode()) {
            eventMapList.addAll(this.buildKernelEventMaps(elbeLiaInfo, false));
        }

        abIdList.add(elbeLiaInfo.abId);
    }

    /**
     * Package-record variant of the same status filter; ids of records that became normal are
     * still collected for deletion.
     */
    private void buildPkgEventMapIfNeeded(
            PackageAbnormalRecord pkgElbeLiaInfo,
            List<Map<String, String>> eventMapList,
            List<Long> abIdList) {
        if (pkgElbeLiaInfo.status != JailStatus.BECAME_NORMAL.getCode()
                && pkgElbeLiaInfo.status != JailStatus.BECAME_NORMAL_CHANGE.getCode()) {
            eventMapList.addAll(this.buildPkgEventMaps(pkgElbeLiaInfo, false));
        }

        abIdList.add(pkgElbeLiaInfo.abId);
    }

    /**
     * Process-record variant: same filter, and the id is collected whatever the status.
     */
    private void buildProcEventMapIfNeeded(
            ProcessAbnormalRecord procElbeLiaInfo,
            List<Map<String, String>> eventMapList,
            List<Long> abIdList) {
        if (procElbeLiaInfo.status != JailStatus.BECAME_NORMAL.getCode()
                && procElbeLiaInfo.status != JailStatus.BECAME_NORMAL_CHANGE.getCode()) {
            eventMapList.addAll(this.buildProcEventMaps(procElbeLiaInfo, false));
        }

        abIdList.add(procElbeLiaInfo.abId);
    }

    /**
     * Force-limit entries have no status filter: each becomes zero or one map, per
     * buildForceLimitMaps validation, and its adId is queued for deletion.
     */
    private void buildForceLimitEventInfosIfNeeded(
            ForceLimitPkgDcsInfo forceLimitPkgDcsInfo,
            List<Map<String, String>> eventMapList,
            List<Long> dbIdList) {
        Logger.info("EmDcs", "app force limit dcs data，rd ：" + forceLimitPkgDcsInfo.toString());
        eventMapList.addAll(this.buildForceLimitMaps(forceLimitPkgDcsInfo));
        dbIdList.add(forceLimitPkgDcsInfo.adId);
    }

    /**
     * Same filter as buildKernelEventMapIfNeeded, but maps are built with isOutOfDate true so
     * fillOutOfDateNote can add its note.
     */
    private void buildKernelOutOfDateIfNeeded(
            KernelMemoryRecord eventRecord, List<Map<String, String>> eventMapList, List<Long> abIdList) {
        if (eventRecord.status != JailStatus.BECAME_NORMAL.getCode()
                && eventRecord.status != JailStatus.BECAME_NORMAL_CHANGE.getCode()) {
            eventMapList.addAll(this.buildKernelEventMaps(eventRecord, true));
        }

        abIdList.add(eventRecord.abId);
    }

    /**
     * Out-of-date package variant; the maps built here carry the out-of-date note instead of the
     * kill note.
     */
    private void buildPkgOutOfDateIfNeeded(
            PackageAbnormalRecord eventRecord, List<Map<String, String>> eventMapList, List<Long> abIdList) {
        if (eventRecord.status != JailStatus.BECAME_NORMAL.getCode()
                && eventRecord.status != JailStatus.BECAME_NORMAL_CHANGE.getCode()) {
            eventMapList.addAll(this.buildPkgEventMaps(eventRecord, true));
        }

        abIdList.add(eventRecord.abId);
    }

    /**
     * Out-of-date process variant, mirroring the package one.
     */
    private void buildProcOutOfDateIfNeeded(
            ProcessAbnormalRecord eventRecord, List<Map<String, String>> eventMapList, List<Long> abIdList) {
        if (eventRecord.status != JailStatus.BECAME_NORMAL.getCode()
                && eventRecord.status != JailStatus.BECAME_NORMAL_CHANGE.getCode()) {
            eventMapList.addAll(this.buildProcEventMaps(eventRecord, true));
        }

        abIdList.add(eventRecord.abId);
    }

    /**
     * Force-limit variant of uploadEventBatch; it differs only in the logging helper it calls.
     */
    private void uploadForceLimitBatch(String module, String eventId, List<Map<String, String>> eventMapList) {
        if (!CollectionUtils.isEmpty(eventMapList)) {
            eventMapList.forEach(map -> {
                logEventMapQuiet(eventId, map);
            });

            OplusTrack.onCommonBatch(this.context, module, eventId, eventMapList, 1);
        }
    }

    private static void logEventMap(String eventId, Map<String, String> eventMap) {
        Logger.debugIfErrorEnabled("EmDcs", "event_id=" + eventId + ", map=" + eventMap);
    }

    private static void logEventMapQuiet(String eventId, Map<String, String> eventMap) {
        Logger.debugIfErrorEnabled("EmDcs", "event_id=" + eventId + ", map=" + eventMap);
    }

    /**
     * Upload switch read from config on each call; default is on unless the peculiar kill policy
     * is active. It also gates handleMemRecords, so turning it off stops sampling as well as
     * uploading.
     */
    private boolean isUploadEnabled() {
        boolean peculiarClear = AthenaContext.peekInstance().isPeculiarKillPolicy();
        return ConfigParserRegistry.getInstance().getBoolean("app_mem_upload_enable", !peculiarClear);
    }

    /**
     * Counts a package/uid at most once per handleMemRecords round: flagMap remembers pairs
     * already counted, and only records whose flags pass isPrioritized are considered.
     */
    private void countNewProcess(PackageMem2 memRecord, Emptyable<Boolean> flagMap) {
        if (ProcessInfoTracker.isPrioritized(memRecord.flags) && !flagMap.contains(memRecord.pkg, memRecord.uid)) {
            flagMap.put(memRecord.pkg, memRecord.uid, true);
            ++this.uploadCount;
        }
    }

    /**
     * Gathers distinct common ProcessStates from procstats, optionally filtered, and returns those
     * with positive time in the given screen, memory and adj states, sorted by
     * ProcessState.COMPARATOR. A null procNameFilter keeps everything; otherwise a process passes
     * when its package name or its own name is in the filter.
     */
    private ArrayList<ProcessState> collectProcessStates(
            int[] screenStates,
            int[] memStates,
            int[] mostMemAdjs,
            int[] leastMemAdjs,
            long now,
            List<String> procNameFilter,
            boolean isInUse,
            ProcessStats stats) {
        ArraySet<ProcessState> area = new ArraySet<ProcessState>();
        // Walks package → uid → version → process; the same common process can be reached from
        // several packages, and the ArraySet keeps one copy.
        ArrayMap<String, SparseArray<LongSparseArray<ProcessStats.PackageState>>> pkgMap = stats.mPackages.getMap();


        for (int primaryIndex = 0; primaryIndex < pkgMap.size(); ++primaryIndex) {

            boolean inFilter = true; // 是否需要在过滤范围内
            String packageName = pkgMap.keyAt(primaryIndex);

            // 在指定过滤范围时，判断当前包名是否在过滤范围内
            if (procNameFilter != null) {
                inFilter = procNameFilter.contains(packageName);
            }

            SparseArray<LongSparseArray<ProcessStats.PackageState>> uids = pkgMap.valueAt(primaryIndex);

            for (int each = 0; each < uids.size(); ++each) {

                LongSparseArray<ProcessStats.PackageState> versions = uids.valueAt(each);
                int uidLen = versions.size();


                for (int idx = 0; idx < uidLen; ++idx) {

                    ProcessStats.PackageState pkgState = versions.valueAt(idx);
                    int pLen = pkgState.mProcesses.size();


                    for (int i = 0; i < pLen; ++i) {
                        ProcessState procState = pkgState.mProcesses.valueAt(i);

                        // inFilter is true whenever procNameFilter is null, so the contains call
                        // on the right is reached only with a non-null filter; isInUse false keeps
                        // processes regardless of use.
                        if (inFilter || procNameFilter.contains(procState.getName())) {
                            if (!isInUse || procState.isInUse()) {
                                area.add(procState.getCommonProcess());
                            }
                        }
                    }

                }
            }
        }

        ArrayList<ProcessState> results = new ArrayList<ProcessState>(area.size());


        for (int index = 0; index < area.size(); ++index) {
            ProcessState state = area.valueAt(index);
            // Inclusion is decided by the time computed over the full adj set; the second
            // computation with the smaller set runs only when the two arrays are different
            // objects.
            if (state.computeProcessTimeLocked(screenStates, memStates, mostMemAdjs, now) > 0L) {
                results.add(state);
                if (mostMemAdjs != leastMemAdjs) {
                    state.computeProcessTimeLocked(screenStates, memStates, leastMemAdjs, now);
                }
            }
        }

        Collections.sort(results, ProcessState.COMPARATOR);


        return results;
    }

    /**
     * Fills memStat with time and PSS statistics over every screen × memory × adj state. Each
     * state's duration is summed into totalTime and one of four buckets, and each state's PSS
     * samples are merged into overall and per-bucket min/avg/max with sample-weighted averaging.
     * Only the overall fields are reset here, so the bucket fields rely on memStat being freshly
     * constructed.
     */
    private void computeMemStats(
            ProcessState state,
            MemoryUploader.ProcessMemStat memStat,
            long now,
            long totalTime) {
        // 重置总体统计字段

        memStat.totalTime = 0L;
        memStat.pssSampleCount = 0L;
        memStat.pssMinAll = 0L;
        memStat.pssAvgAll = 0L;
        memStat.pssMaxAll = 0L;
        long cachedTime = 0L;
        long activeTime = 0L;
        long perceptibleTime = 0L;
        long backgroundTime = 0L;
        // 遍历所有内存状态和特权级别组合
        // 遍历所有屏幕状态
        for (int i = 0; i < ProcessStats.ALL_SCREEN_ADJ.length; ++i) {
            for (int j = 0; j < ProcessStats.ALL_MEM_ADJ.length; ++j) {
                int group = 0;
                for (int k = 0; k < allAdjIndexes.length; ++k) {
                    // State index as procstats lays it out: (screen adj + mem adj) × 16 + adj
                    // index. With a screen-plus-memory sum of 5 and adj index 3, totalState is 83.
                    int totalState = (ProcessStats.ALL_SCREEN_ADJ[i] + ProcessStats.ALL_MEM_ADJ[j]) * 16 + allAdjIndexes[k]; // 计算组合后的totalState
                    long duration = state.getDuration(totalState, now);
                    // Every state's duration counts toward totalTime; the bucket is then chosen by
                    // k: index 1 cached, 0/2/3/4 foreground, 5..12 perceptible, 13..15 background.
                    // The final else leaves group 0, which the switch below merges nowhere.
                    memStat.totalTime += duration;
                    // 根据状态分组累加时间
                    if (Arrays.binarySearch(cachedAdjIndexes, k) >= 0) {
                        cachedTime += duration;
                        group = 1;
                    } else if (Arrays.binarySearch(foregroundAdjIndexes, k) >= 0) {
                        activeTime += duration;
                        group = 2;
                    } else if (Arrays.binarySearch(perceptibleAdjIndexes, k) >= 0) {
                        perceptibleTime += duration;
                        group = 3;
                    } else if (Arrays.binarySearch(backgroundAdjIndexes, k) >= 0) {
                        backgroundTime += duration;
                        group = 4;
                    } else {
                        group = 0;
                    }


                    long pssSampleCountForState = state.getPssSampleCount(totalState);
                    if (pssSampleCountForState > 0L) {

                        long pssMin = state.getPssMinimum(totalState);
                        long pssAvg = state.getPssAverage(totalState);
                        long pssMax = state.getPssMaximum(totalState);
                        // Merging rule: the first state with samples copies its min/avg/max; later
                        // ones keep the smaller min, the larger max and a sample-weighted mean.
                        // Example: avg 100 over 2 samples plus avg 130 over 1 gives (200 + 130) /
                        // 3 = 110, truncated by the long cast.
                        long originAllCount = memStat.pssSampleCount;

                        // 合并总Pss统计

                        if (originAllCount == 0L) {
                            memStat.pssMinAll = pssMin;
                            memStat.pssAvgAll = pssAvg;
                            memStat.pssMaxAll = pssMax;
                        } else {
                            if (pssMin < memStat.pssMinAll) {
                                memStat.pssMinAll = pssMin;
                            }

                            memStat.pssAvgAll = (long) (((double) memStat.pssAvgAll * (double) originAllCount + (double) pssAvg * (double) pssSampleCountForState) / (originAllCount + (long) pssSampleCountForState));

                            if (pssMax > memStat.pssMaxAll) {
                                memStat.pssMaxAll = pssMax;
                            }
                        }

                        memStat.pssSampleCount = originAllCount + (long) pssSampleCountForState;


                        long originCount;


                        // Same merge applied to the bucket chosen above, using that bucket's own
                        // sample count; group 0 falls through every case and merges nothing.
                        switch (group) {

                            case 1:
                                originCount = memStat.cachedSampleCount;
                                if (originCount == 0L) {
                                    memStat.cachedPssMin = pssMin;
                                    memStat.cachedPssAvg = pssAvg;
                                    memStat.cachedPssMax = pssMax;
                                } else {
                                    if (pssMin < memStat.cachedPssMin) {
                                        memStat.cachedPssMin = pssMin;
                                    }

                                    memStat.cachedPssAvg = (long) (((double) memStat.cachedPssAvg * (double) originCount + (double) pssAvg * (double) pssSampleCountForState) / (originCount + (long) pssSampleCountForState));
                                    if (pssMax > memStat.cachedPssMax) {
                                        memStat.cachedPssMax = pssMax;
                                    }
                                }

                                memStat.cachedSampleCount = originCount + (long) pssSampleCountForState;
                                break;

                            case 2:
                                originCount = memStat.activeSampleCount;
                                if (originCount == 0L) {
                                    memStat.activePssMin = pssMin;
                                    memStat.activePssAvg = pssAvg;
                                    memStat.activePssMax = pssMax;
                                } else {
                                    if (pssMin < memStat.activePssMin) {
                                        memStat.activePssMin = pssMin;
                                    }

                                    memStat.activePssAvg = (long) (((double) memStat.activePssAvg * (double) originCount + (double) pssAvg * (double) pssSampleCountForState) / (originCount + (long) pssSampleCountForState));
                                    if (pssMax > memStat.activePssMax) {
                                        memStat.activePssMax = pssMax;
                                    }
                                }

                                memStat.activeSampleCount = originCount + (long) pssSampleCountForState;
                                break;

                            case 3:
                                originCount = memStat.perceptibleSampleCount;
                                if (originCount == 0L) {
                                    memStat.perceptiblePssMin = pssMin;
                                    memStat.perceptiblePssAvg = pssAvg;
                                    memStat.perceptiblePssMax = pssMax;
                                } else {
                                    if (pssMin < memStat.perceptiblePssMin) {
                                        memStat.perceptiblePssMin = pssMin;
                                    }

                                    memStat.perceptiblePssAvg = (long) (((double) memStat.perceptiblePssAvg * (double) originCount + (double) pssAvg * (double) pssSampleCountForState) / (originCount + (long) pssSampleCountForState));

                                    if (pssMax > memStat.perceptiblePssMax) {
                                        memStat.perceptiblePssMax = pssMax;
                                    }
                                }

                                memStat.perceptibleSampleCount = originCount + (long) pssSampleCountForState;
                                break;

                            case 4:
                                originCount = memStat.backgroundSampleCount;
                                if (originCount == 0L) {
                                    memStat.backgroundPssMin = pssMin;
                                    memStat.backgroundPssAvg = pssAvg;
                                    memStat.backgroundPssMax = pssMax;
                                } else {
                                    if (pssMin < memStat.backgroundPssMin) {
                                        memStat.backgroundPssMin = pssMin;
                                    }

                                    memStat.backgroundPssAvg = (long) (((double) memStat.backgroundPssAvg * (double) originCount + (double) pssAvg * (double) pssSampleCountForState) / (originCount + (long) pssSampleCountForState));

                                    if (pssMax > memStat.backgroundPssMax) {
                                        memStat.backgroundPssMax = pssMax;
                                    }
                                }

                                memStat.backgroundSampleCount = originCount + (long) pssSampleCountForState;
                        }

                    }

                }
            }
        }

        // Shares are percentages of the procstats window: 6 h of state time in a 24 h window gives
        // 25.0. With totalTime 0 the percent fields keep their previous values, 0.0 for a fresh
        // object.
        if (totalTime > 0L) {
            memStat.totalPercent = (double) memStat.totalTime / (double) totalTime * 100.0D;
            memStat.cachedPercent = (double) cachedTime / (double) totalTime * 100.0D;
            memStat.activePercent = (double) activeTime / (double) totalTime * 100.0D;
            memStat.perceptiblePercent = (double) perceptibleTime / (double) totalTime * 100.0D;
            memStat.backgroundPercent = (double) backgroundTime / (double) totalTime * 100.0D;
        }


    }

    /**
     * 根据提供的进程名称和包名生成进程标签。
     *
     * @param processName 进程名称
     * @param pkgName     包名
     * @return 返回生成的进程标签，如果进程名称与包名相同，则标签为"m"；
     * 如果进程名称以"com.google.android.webview"开头，则标签为"web"；
     * 否则，标签为处理后的进程名称
     */
    private String getProcessTag(String processName, String pkgName) {
        if (processName.equals(pkgName)) {
            return "m";
        } else {
            // Checked before trimming, so a process starting with the WebView package prefix is
            // tagged web even if it also begins with pkgName.
            return processName.startsWith("com.google.android.webview")
                    ? "web"
                    : this.trimProcessName(pkgName, processName, 10);
        }
    }

    /**
     * Shortens a process name for the proc_pss tag: strips a "pkg:" prefix, then keeps at most the
     * last rightNum characters. Example: package com.a.b and process com.a.b:pushservice give
     * pushservice (11 chars), then ushservice with rightNum 10.
     */
    private String trimProcessName(String pkgName, String procName, int rightNum) {
        String processShortName = procName;

        // 如果processName以packageName开头，则去除packageName及其后的":"
        if (processShortName.startsWith(pkgName)) {
            int pkgLength = pkgName.length();
            int process_name_length = processShortName.length();
            // Requires at least one character after the colon; com.a.b: and com.a.bc keep their
            // full name at this step.
            if (process_name_length > pkgLength + 1
                    && processShortName.charAt(pkgLength) == ':') {
                processShortName = processShortName.substring(pkgLength + 1,
                        process_name_length);
            }
        }

        // 如果processName的长度大于rightNum，则截取最后rightNum个字符
        int length = processShortName.length();
        if (length > rightNum) {
            processShortName = processShortName.substring(length - rightNum,
                    length);
        }

        return processShortName;
    }

    /**
     * Adds classification bits to the incoming flags: 4 for system apps, 8 for names with a known
     * prefix, and 16 for non-system apps whose uid is at least 10000. Example: a non-system app
     * with uid 10123 and no known prefix turns flags 1 into 17; with a known prefix it becomes 25
     * (1|8|16).
     */
    private int adjustFlags(String pkgName, int flags, int uid) {
        if (ProcessInfoTracker.getInstance().isSystemApp(pkgName)) {
            flags |= 4;
        }

        if (CommonUtils.hasKnownPrefix(pkgName)) {
            flags |= 8;
        }

        // Tested after bit 4 may have been set above, so a system app does not get bit 16 here.
        if ((flags & 4) == 0 && uid >= 10000) {
            flags |= 16;
        }

        return flags;
    }

    /**
     * 根据标志位调整上报的包名。
     *
     * @param flags   包的标志位
     * @param pkgName 原始的包名
     * @return 标志位包含 1 且包名不是 "system" 时返回转换后的包名，否则返回原始包名
     */
    private String getPackageDisplayName(int flags, String pkgName) {
        return (flags & 1) != 0 && !"system".equals(pkgName)
                ? PkgNameUtils.getPackageHash(pkgName)
                : pkgName;
    }

    /**
     * Version string for a row: without bit 1 the OS release; with bit 1 the installed
     * versionName, falling back to the OS release when the package is not in the map or its
     * versionName was stored as null.
     */
    private String resolveVersion(String pkgName, int flags, ArrayMap<String, String> verMap) {
        if ((flags & 1) == 0) {
            return Build.VERSION.RELEASE;
        } else {
            if (pkgName != null) {
                if (verMap != null) {
                    String result = verMap.get(pkgName);
                    if (result != null) {
                        return result;
                    }
                }
            }

            return Build.VERSION.RELEASE;
        }
    }

    /**
     * Accepts non-empty names made only of ASCII letters, digits, _, @, ., / and -; anything else,
     * such as a space, fails and mergeProcessRecord drops that package.
     */
    private boolean isValidPackageName(String pkg) {
        if (!TextUtils.isEmpty(pkg)) {
            Pattern pattern = Pattern.compile("^[a-zA-Z0-9_@.//-]*$");
            Matcher pkgMatcher = pattern.matcher(pkg);
            return pkgMatcher.matches();
        } else {
            return false;
        }
    }

    /**
     * Adds one sample to the package/uid summary. RSS is integer-divided by 1024 and results of 0
     * or below are ignored, so an RSS under 1024 never counts. A new summary takes its limit from
     * record.procType, which then stays fixed for that entry.
     */
    public void recordMemSample(PackageMem2 record) {
        int newMem = (int) (record.getSnapshot().rss / 1024L);
        if (newMem > 0) {
            synchronized (this.memRecords) {
                MemSummary stats = this.memRecords.get(record.pkg, record.uid);
                if (stats == null) {
                    stats = new MemoryUploader.MemSummary(record.level, record.procType);
                }

                stats.addSample(newMem);
                this.memRecords.put(record.pkg, record.uid, stats);
            }
        }
    }

    /**
     * Skips the database call when no ids were collected.
     */
    private void deleteForceLimitEvents(List<Long> dbIdList) {
        if (!CollectionUtils.isEmpty(dbIdList)) {
            ForceLimitPkgMemDb.getInstance().deleteByAbIds(dbIdList);
        }
    }

    /**
     * Uploads and deletes stored abnormal records created more than one day ago, in the order
     * process, package, kernel; skipped entirely in test mode.
     */
    public void uploadAbnormalEvents() {
        if (MemConfig.getInstance().isTestMode()) {
            Logger.info("EmDcs", "ignore upload abnormal proc memory for debug mode");
        } else {
            Logger.info("EmDcs", "start upload abnormal memory event");
            this.uploadProcEvents();
            this.uploadPkgEvents();
            this.uploadKernelEvents();
        }
    }

    /**
     * Counterpart for records the stores return as expired; each is sent with the out-of-date note
     * and then deleted.
     */
    public void uploadOutOfDateEvents() {
        if (MemConfig.getInstance().isTestMode()) {
            Logger.info("EmDcs", "ignore upload abnormal proc memory for debug mode");
        } else {
            this.uploadProcOutOfDate();
            this.uploadPkgOutOfDate();
            this.uploadKernelOutOfDate();
        }
    }

    /**
     * Sends one pkg_mem_force_limit_data batch from the died-package records and deletes them by
     * id. Deletion happens only in the upload branch, so if no record passes validation the ids
     * are collected but the rows stay.
     */
    public void uploadForceLimitEvents() {
        List<ForceLimitPkgDcsInfo> forceLimitPkgDcsInfos = ForceLimitPkgMemDb.getInstance().getDiedPkgs();
        if (CollectionUtils.isEmpty(forceLimitPkgDcsInfos)) {
            Logger.debugAssert("EmDcs", "upload force limit dcs data, get empty data");
        } else {
            List<Map<String, String>> forceLimitEventInfos = new ArrayList<>();
            List<Long> deleteIds = new ArrayList<>();
            forceLimitPkgDcsInfos.forEach((forceLimitPkgDcsInfo) ->
                            // forceLimitEventInfos表示最终的batch数据
                            this.buildForceLimitEventInfosIfNeeded(forceLimitPkgDcsInfo,
                                    forceLimitEventInfos, deleteIds)
            );

            if (CollectionUtils.isEmpty(forceLimitEventInfos)) {
                Logger.info("EmDcs", "pkg_mem_force_limit_data" +
                        "uploadList is empty");
            } else {

                this.uploadForceLimitBatch("unifiedCleaning", "pkg_mem_force_limit_data",
                        forceLimitEventInfos);
                this.deleteForceLimitEvents(deleteIds);
            }

        }
    }

    /**
     * Sizes the alive history to one day of sample periods: a getSampleTimeProc() of 300000 ms
     * gives 86400000 / 300000 = 288, the default. The sample time must be non-zero or the division
     * throws.
     */
    public void updateConfig() {
        this.maxAliveSize = (int) (86400000L / (long) MemConfig.getInstance().getSampleTimeProc());
        Logger.debugAssert("EmDcs", "dcs config updated mAliveListMaxSize = " + this.maxAliveSize);
    }

    /**
     * Lists each package/uid from the memory monitor as a ProcessInfo; returns an empty list when
     * the monitor or its map is missing.
     */
    public List<ProcessInfo> getRunningApps() {
        List<ProcessInfo> result = new ArrayList<>();
        MemoryMonitor memMonitor = EmActionManager.getInstance().getMemMonitor();
        if (memMonitor == null) {
            return result;
        } else {
            EmptyableTriple<String, Integer, PackageMem> pkgMems =
                    memMonitor.queryProcMemoryMap(null);
            if (pkgMems == null) {
                return result;
            } else {
                pkgMems.forEach((pkgName, uid, pkgMem) ->
                        collectRunningApp(result, pkgName, uid, pkgMem)
                );
                return result;
            }
        }
    }

    /**
     * Builds the entry from the uid, procType and cached flag stored in the PackageMem rather than
     * from the map's uid key.
     */
    private static void collectRunningApp(
            List<ProcessInfo> results,
            String pkgName,
            Integer uid,
            PackageMem packageMem) {
        int pkgUid = packageMem.uid;
        int procClassName = packageMem.procType;
        boolean isBgProcess = packageMem.cached;
        results.add(new ProcessInfo(pkgName, pkgUid, procClassName, isBgProcess));
    }

    /**
     * Like getRunningApps but keeps only packages that are not cached and have no known prefix.
     */
    public List<ProcessInfo> getNonSystemApps() {
        List<ProcessInfo> retList = new ArrayList<>();
        MemoryMonitor monitor = EmActionManager.getInstance().getMemMonitor();

        if (monitor == null) {
            return retList;
        }
        EmptyableTriple<String, Integer, PackageMem> infos = monitor.queryProcMemoryMap(null);
        if (infos == null) {
            return retList;
        }
        infos.forEach(
                (pkgName, uid, pkgMem) -> collectNonSystemApp(retList, pkgName, uid, pkgMem));
        return retList;
    }

    /**
     * Both conditions must hold, so a cached package is left out even when its name has no known
     * prefix.
     */
    private static void collectNonSystemApp(List<ProcessInfo> results, String pkgName, Integer uid, PackageMem packageMem) {
        if (!packageMem.cached && !CommonUtils.hasKnownPrefix(pkgName)) {
            results.add(new ProcessInfo(pkgName, packageMem.uid, packageMem.procType, packageMem.cached));
        }

    }

    /**
     * Hands the caller a copy of the history and clears the stored list.
     */
    public ArrayList<Integer> drainAliveList() {
        ArrayList<Integer> diedList = new ArrayList<>(this.aliveCounts);
        this.aliveCounts.clear();
        return diedList;
    }

    /**
     * Kernel records created more than one day ago go out as kernel_mem_leak_data and are then
     * deleted by id, including records that produced no map.
     */
    public void uploadKernelEvents() {
        long oneDayTime = TimeUnit.DAYS.toMillis(1L);
        long thresholdTime = System.currentTimeMillis() - oneDayTime;
        List<KernelMemoryRecord> dataList = AbnormalKernelDbManager.getInstance().getRecordsCreatedBefore(thresholdTime);
        if (CollectionUtils.isEmpty(dataList)) {
            Logger.debugAssert("EmDcs", "upload abnormal pkg event, get empty data");
        } else {
            Logger.debugAssert("EmDcs", "upload abnormal pkg event, count=" + dataList.size());
            List<Map<String, String>> eventInfos = new ArrayList<>();
            List<Long> deleteIds = new ArrayList<>();
            dataList.forEach((kernelMemoryRecord) -> {
                this.buildKernelEventMapIfNeeded(kernelMemoryRecord, eventInfos, deleteIds);
            });
            this.uploadEventBatch("unifiedCleaning", "kernel_mem_leak_data", eventInfos);
            this.deleteKernelEvents(deleteIds);
        }
    }

    /**
     * Expired kernel records are sent under the same event id as live ones, distinguished only by
     * the note that fillOutOfDateNote may add.
     */
    public void uploadKernelOutOfDate() {
        List<KernelMemoryRecord> dataList = AbnormalKernelDbManager.getInstance().getExpiredRecords();
        if (CollectionUtils.isEmpty(dataList)) {
            Logger.debugAssert("EmDcs", "upload abnormal kernel event out of date, get empty data");
        } else {
            Logger.debugAssert("EmDcs", "upload abnormal kernel event out of date, count=" + dataList.size());
            List<Map<String, String>> eventInfos = new ArrayList<>();
            List<Long> deleteIds = new ArrayList<>();
            dataList.forEach((kernelMemoryRecord) -> {
                this.buildKernelOutOfDateIfNeeded(kernelMemoryRecord, eventInfos, deleteIds);
            });
            this.uploadEventBatch("unifiedCleaning", "kernel_mem_leak_data", eventInfos);
            this.deleteKernelEvents(deleteIds);
        }
    }

    /**
     * Builds at most one force-limit map. Valid input needs a non-empty pkg and positive adId and
     * leakType; otherwise an empty list is returned. The version falls back to the OS release when
     * the package lookup throws, for example for a package that is no longer installed.
     */
    public List<Map<String, String>> buildForceLimitMaps(ForceLimitPkgDcsInfo pkgElbeLiaInfo) {
        List<Map<String, String>> eventMapList = new ArrayList<>();
        if (pkgElbeLiaInfo != null && !TextUtils.isEmpty(pkgElbeLiaInfo.pkg) && pkgElbeLiaInfo.adId > 0L && pkgElbeLiaInfo.leakType > 0L) {
            String version = Build.VERSION.RELEASE;

            try {
                PackageInfo pkgInfo = AthenaContext.peekInstance().
                        getPackageManager().getPackageInfo(pkgElbeLiaInfo.pkg, 0);
                version = pkgInfo.versionName;
            } catch (Exception e) {
            }

            Map<String, String> eventMap = new HashMap();
            eventMap.put("version", "16");
            eventMap.put("create_time", String.valueOf(pkgElbeLiaInfo.createTime));
            eventMap.put("last_update_time", String.valueOf(pkgElbeLiaInfo.lastUpdateTime));
            eventMap.put("is_aging",
                    String.valueOf(MemConfig.getInstance().isAging() ? 1 : 0));
            // ab_flag carries the record's adId here, while the kernel, package and process
            // builders send abFlag.
            eventMap.put("ab_flag", String.valueOf(pkgElbeLiaInfo.adId));
            eventMap.put("leak_type", String.valueOf(pkgElbeLiaInfo.leakType));
            eventMap.put("uid", String.valueOf(pkgElbeLiaInfo.uid));
            eventMap.put("pkg", pkgElbeLiaInfo.pkg);
            eventMap.put("ver", version);
            eventMap.put("proc_cnt", String.valueOf(pkgElbeLiaInfo.procCnt));
            eventMap.put("fg_ab_tips_count", String.valueOf(pkgElbeLiaInfo.fgAbTipsCnt));
            eventMap.put("fg_ab_kill_tips_count", String.valueOf(pkgElbeLiaInfo.fgAbKillTipsCnt));
            eventMap.put("fg_ab_uninstall_tips_count", String.valueOf(pkgElbeLiaInfo.fgAbUninstallTipsCnt));
            eventMap.put("bg_per_ab_tips_count", String.valueOf(pkgElbeLiaInfo.bgPerAbTipsCnt));
            eventMap.put("bg_per_ab_kill_tips_count", String.valueOf(pkgElbeLiaInfo.bgPerAbKillTipsCnt));
            eventMap.put("bg_imper_ab_kill_count", String.valueOf(pkgElbeLiaInfo.bgImperAbKillCnt));
            eventMap.put("first_ab_avail_mem", String.valueOf(pkgElbeLiaInfo.firstAbAvailMem));
            eventMap.put("last_ab_avail_mem", String.valueOf(pkgElbeLiaInfo.lastAbAvailMem));
            eventMap.put("first_ab_pkg_mem", pkgElbeLiaInfo.firstAbPkgMemInfo);
            eventMap.put("last_ab_pkg_mem", pkgElbeLiaInfo.lastAbPkgMemInfo);
            eventMap.put("first_ab_proc_mem", pkgElbeLiaInfo.firstAbProcMemInfo);
            eventMap.put("last_ab_proc_mem", pkgElbeLiaInfo.lastAbProcMemInfo);
            eventMapList.add(eventMap);
            if (CollectionUtils.isEmpty(eventMapList)) {
                Logger.info("EmDcs", "eventMapList is empty");
            }

            return eventMapList;
        } else {
            Logger.debugAssert("EmDcs", "invalid abnormal proc event: " + pkgElbeLiaInfo);
            return eventMapList;
        }
    }


    /**
     * Kernel records need positive abFlag and leakType; unlike package and process records they
     * produce a single map however many leak bits are set, and live records get no kill note.
     */
    public List<Map<String, String>> buildKernelEventMaps(KernelMemoryRecord elbeLiaInfo, boolean isOutOfDate) {
        List<Map<String, String>> eventMapList = new ArrayList<>();
        Map<String, String> eventMap;
        if (elbeLiaInfo != null && elbeLiaInfo.abFlag > 0L && elbeLiaInfo.leakType > 0L) {
            eventMap = new HashMap();
            this.putCommonFields(eventMap, elbeLiaInfo);
            eventMap.put("version", "16");
            eventMap.put("ab_flag", String.valueOf(elbeLiaInfo.abFlag));
            eventMap.put("ram", String.valueOf(MemoryUtil.getRamSizeGb()));
            eventMap.put("mem", String.valueOf(elbeLiaInfo.mem));
            eventMap.put("threshold", String.valueOf(elbeLiaInfo.threshold));
            eventMap.put("mem_type", String.valueOf(elbeLiaInfo.leakType));
            eventMap.put("history_q", elbeLiaInfo.historyQ);
            if (isOutOfDate) {
                this.fillOutOfDateNote(eventMap, elbeLiaInfo.confirmTime);
            }

            eventMapList.add(eventMap);
            return eventMapList;
        } else {
            Logger.debugAssert("EmDcs", "invalid abnormal kernel event: " + elbeLiaInfo);
            return eventMapList;
        }
    }

    /**
     * Package records created more than one day ago go out as pkg_mem_abnormal_data, then each
     * collected id is deleted.
     */
    public void uploadPkgEvents() {
        long oneDayTime = TimeUnit.DAYS.toMillis(1L);
        long thresholdTime = System.currentTimeMillis() - oneDayTime;
        List<PackageAbnormalRecord> dataList = PkgEventStore.getInstance().getRecordsCreatedBefore(thresholdTime);
        if (CollectionUtils.isEmpty(dataList)) {
            Logger.debugAssert("EmDcs", "upload abnormal pkg event, get empty data");
        } else {
            Logger.debugAssert("EmDcs", "upload abnormal pkg event, count=" + dataList.size());
            List<Map<String, String>> eventInfos = new ArrayList<>();
            List<Long> deleteIds = new ArrayList<>();
            dataList.forEach((event) -> {
                this.buildPkgEventMapIfNeeded(event, eventInfos, deleteIds);
            });
            this.uploadEventBatch("unifiedCleaning", "pkg_mem_abnormal_data", eventInfos);
            this.deletePkgEvents(deleteIds);
        }
    }

    /**
     * One map per TotalLimitType listed in event.leakType, all sharing the version and watermark
     * looked up once. The version falls back to the OS release when getPackageInfo throws.
     */
    public List<Map<String, String>> buildPkgEventMaps(PackageAbnormalRecord event, boolean isOutOfDate) {
        List<Map<String, String>> eventMapList = new ArrayList<>();
        Map<String, String> eventMap;
        if (event != null && !TextUtils.isEmpty(event.pkg) && event.abFlag > 0L && event.leakType > 0L) {

            String version = Build.VERSION.RELEASE;
            try {
                PackageInfo pkgInfo =
                        AthenaContext.peekInstance().getPackageManager().getPackageInfo(event.pkg, 0);
                version = pkgInfo.versionName;
            } catch (Exception e) {
                // do nothing
            }

            AppMemWaterMark watermark = MemConfig.getInstance()
                    .getWatermark(event.pkg, event.procType, event.system);

            // Effectively-final copy so the lambda below can capture the version, which the try
            // block reassigns.
            String pkgVersion = version;
            TotalLimitType.listFromFlags(event.leakType).forEach((child) ->
                    addPkgEventMap(event, pkgVersion, watermark, isOutOfDate, eventMapList, child)
            );
            return eventMapList;
        } else {
            Logger.debugAssert("EmDcs", "invalid abnormal proc event: " + event);
            return eventMapList;
        }
    }

    /**
     * Expired package records are sent under the same event id as live ones and deleted
     * afterwards.
     */
    public void uploadPkgOutOfDate() {
        List<PackageAbnormalRecord> dataList = PkgEventStore.getInstance().getExpiredRecords();
        if (CollectionUtils.isEmpty(dataList)) {
            Logger.debugAssert("EmDcs", "upload abnormal pkg event out of date, get empty data");
        } else {
            Logger.debugAssert("EmDcs", "upload abnormal pkg event out of date, count=" + dataList.size());
            List<Map<String, String>> eventInfos = new ArrayList<>();
            List<Long> deleteIds = new ArrayList<>();
            dataList.forEach((event) -> {
                this.buildPkgOutOfDateIfNeeded(event, eventInfos, deleteIds);
            });
            this.uploadEventBatch("unifiedCleaning", "pkg_mem_abnormal_data", eventInfos);
            this.deletePkgEvents(deleteIds);
        }
    }

    /**
     * Process records created more than one day ago go out as proc_mem_leak_data, then their ids
     * are deleted.
     */
    public void uploadProcEvents() {
        long oneDayTime = TimeUnit.DAYS.toMillis(1L);
        long thresholdTime = System.currentTimeMillis() - oneDayTime;
        List<ProcessAbnormalRecord> dataList = ProcEventStore.getInstance().getRecordsCreatedBefore(thresholdTime);
        if (CollectionUtils.isEmpty(dataList)) {
            Logger.debugAssert("EmDcs", "upload abnormal proc event, get empty data");
        } else {
            Logger.debugAssert("EmDcs", "upload abnormal proc event, count=" + dataList.size());
            List<Map<String, String>> eventInfos = new ArrayList<>();
            List<Long> deleteIds = new ArrayList<>();
            dataList.forEach((event) -> {
                this.buildProcEventMapIfNeeded(event, eventInfos, deleteIds);
            });
            this.uploadEventBatch("unifiedCleaning", "proc_mem_leak_data", eventInfos);
            this.deleteProcEvents(deleteIds);
        }
    }

    /**
     * Requires non-empty pkg and proc plus positive abFlag and leakType. The process watermark is
     * looked up once, and each MemoryFlag type in leakType yields its own map.
     */
    public List<Map<String, String>> buildProcEventMaps(ProcessAbnormalRecord procElbeLiaInfo, boolean isOutOfDate) {
        List<Map<String, String>> eventMapList = new ArrayList<>();
        Map<String, String> eventMap;
        if (procElbeLiaInfo != null && !TextUtils.isEmpty(procElbeLiaInfo.pkg) && !TextUtils.isEmpty(procElbeLiaInfo.proc) && procElbeLiaInfo.abFlag > 0L && procElbeLiaInfo.leakType > 0L) {
            AppMemWaterMark memWatermarks = MemConfig.getInstance().getProcessConfig(procElbeLiaInfo.pkg, procElbeLiaInfo.proc, procElbeLiaInfo.procType, procElbeLiaInfo.system);
            String version = Build.VERSION.RELEASE;

            try {
                PackageInfo pkgInfo = AthenaContext.peekInstance().getPackageManager().getPackageInfo(procElbeLiaInfo.pkg, 0);
                version = pkgInfo.versionName;
            } catch (Exception e) {
            }

            // Effectively-final copy for the lambda, since version is reassigned in the try block.
            String pkgVersion = version;
            MemoryFlag.typesOf(procElbeLiaInfo.leakType).forEach((child) -> {
                this.addProcEventMap(procElbeLiaInfo, pkgVersion, memWatermarks, isOutOfDate, eventMapList, child);
            });
            return eventMapList;
        } else {
            Logger.debugAssert("EmDcs", "invalid abnormal proc event: " + procElbeLiaInfo);
            return eventMapList;
        }
    }

    /**
     * Expired process records follow the same path as live ones but carry the out-of-date note.
     */
    public void uploadProcOutOfDate() {
        List<ProcessAbnormalRecord> dataList = ProcEventStore.getInstance().getExpiredRecords();
        if (CollectionUtils.isEmpty(dataList)) {
            Logger.debugAssert("EmDcs", "upload abnormal proc event out of date, get empty data");
        } else {
            Logger.debugAssert("EmDcs", "upload abnormal proc event out of date, count=" + dataList.size());
            List<Map<String, String>> eventInfos = new ArrayList<>();
            List<Long> deleteIds = new ArrayList<>();
            dataList.forEach((event) -> {
                this.buildProcOutOfDateIfNeeded(event, eventInfos, deleteIds);
            });
            this.uploadEventBatch("unifiedCleaning", "proc_mem_leak_data", eventInfos);
            this.deleteProcEvents(deleteIds);
        }
    }

    /**
     * 上报hmwm web请求信息
     *
     * @param rspCode  响应码
     * @param hmwmCode hmwm命令码
     */
    public void uploadHmwmWebEvent(String rspCode, String hmwmCode) {
        // Skipped in test mode; otherwise the two codes are sent as given.
        if (MemConfig.getInstance().isTestMode()) {
            Logger.info("EmDcs", "ignore upload hmwm web event");
        } else {
            Map<String, String> eventMap = new HashMap();
            eventMap.put("version", "16");
            eventMap.put("rsp_code", rspCode);
            eventMap.put("hmwm_code", hmwmCode);
            OplusTrack.onCommon(this.context, "unifiedCleaning", "hmwm_web_req_info", eventMap);
        }
    }

    /**
     * Null events are ignored; others are queued under the list's lock until the next
     * uploadAbnormalMemInfo.
     */
    public void addPendingEvent(AbnormalEvent event) {
        if (event == null) {
            return;
        }
        synchronized (this.pendingEvents) {
            this.pendingEvents.add(event);
        }
    }

    /**
     * Called by uploadAbnormalMemInfo once it has copied the queue.
     */
    void clearPendingEvents() {
        synchronized (this.pendingEvents) {
            this.pendingEvents.clear();
        }
    }

    /**
     * Each leak bit present increments its own counter and the total, so a flag holding both the
     * process-limit and process-trend bits adds 1 to each of those and 2 to totalCount.
     */
    public void countAbnormal(long leakFlag) {
        synchronized (this.statsCounter) {
            if ((LeakType.MEM_KERNEL_LIMIT.getBit() & leakFlag) > 0L) {
                MemoryUploader.MemStatsCounter counter = this.statsCounter;
                ++counter.kernelCount;
                counter = this.statsCounter;
                ++counter.totalCount;
            }

            if ((LeakType.MEM_PROC_LIMIT.getBit() & leakFlag) > 0L) {
                MemoryUploader.MemStatsCounter counter = this.statsCounter;
                ++counter.procCount;
                counter = this.statsCounter;
                ++counter.totalCount;
            }

            if ((LeakType.MEM_PROC_TREND.getBit() & leakFlag) > 0L) {
                MemoryUploader.MemStatsCounter counter = this.statsCounter;
                ++counter.trendCount;
                counter = this.statsCounter;
                ++counter.totalCount;
            }

            if ((LeakType.MEM_PKG_LIMIT.getBit() & leakFlag) > 0L) {
                MemoryUploader.MemStatsCounter counter = this.statsCounter;
                ++counter.pkgCount;
                counter = this.statsCounter;
                ++counter.totalCount;
            }

        }
    }

    /**
     * Skips the database call when no ids were collected.
     */
    private void deleteKernelEvents(List<Long> deleteIds) {
        if (!CollectionUtils.isEmpty(deleteIds)) {
            AbnormalKernelDbManager.getInstance().deleteByIds(deleteIds);
        }
    }

    private void deletePkgEvents(List<Long> deleteIds) {
        if (!CollectionUtils.isEmpty(deleteIds)) {
            PkgEventStore.getInstance().deleteByIds(deleteIds);
        }
    }

    private void deleteProcEvents(List<Long> deleteIds) {
        if (!CollectionUtils.isEmpty(deleteIds)) {
            ProcEventStore.getInstance().deleteByIds(deleteIds);
        }
    }

    /**
     * Merges sampled memory summaries with procstats data. Packages that have a summary come
     * first, using procstats info where it exists. If clear is set the summaries are drained. If
     * includeProcStatsOnly is set, procstats-only packages are appended after them.
     */
    public ArrayMap<String, PackageMemInfo> getPackageMemMap(Boolean clear, Boolean includeProcStatsOnly) {
        ArrayMap<String, PackageMemInfo> packageMemInfoMap = new ArrayMap<>();
        // Installed versions are fetched first because both the procstats pass and the merge below
        // resolve versions from them.
        ArrayMap<String, String> installedPackageMap = this.getInstalledPackageVersions();
        ArrayMap<String, PackageMemInfo> result =
                this.collectPackageMemStats(installedPackageMap);

        // mergeProcessRecord removes each matched package from result, so afterwards result holds
        // only procstats-only packages; the append below relies on this.
        synchronized (this.memRecords) {
            this.memRecords.forEach((pkgName, uid, memSummary) ->
                    this.mergeProcessRecord(
                            result, installedPackageMap, packageMemInfoMap, pkgName, uid, memSummary)
            );

            // clear is a Boolean unboxed here, so a null argument throws NullPointerException; the
            // same holds for includeProcStatsOnly below.
            if (clear) {
                this.memRecords.clear();
            }
        }

        int i;
        String pkg;
        if (includeProcStatsOnly) {
            for (i = 0; i < result.size(); ++i) {
                pkg = (String) result.keyAt(i);
                if (!packageMemInfoMap.containsKey(pkg)) {
                    packageMemInfoMap.put(pkg, (PackageMemInfo) result.valueAt(i));
                }
            }
        }

        return packageMemInfoMap;
    }

    /**
     * Merges one sampled summary into the output. A procstats row gains a copy of the summary with
     * the summary's limit OR'd into its flags; otherwise a new row is made with flags equal to
     * limit. The first row stored for a name wins, so a second uid of the same package adds
     * nothing.
     */
    private void mergeProcessRecord(
            ArrayMap<String, PackageMemInfo> procStatsMap,
            ArrayMap<String, String> installedPackageMap,
            ArrayMap<String, PackageMemInfo> packageMemInfoMap,
            String pkgName,
            Integer uid,
            MemSummary memSummary) {
        if (!this.isValidPackageName(pkgName)) {
            Logger.error("EmDcs", "invalid package name: " + pkgName);
            return;
        }

        PackageMemInfo info = procStatsMap.get(pkgName);
        if (info != null) {
            // 合并进程统计数据中已有的包信息
            info.memSummary = new MemSummary(memSummary);
            info.flags |= memSummary.limit;
            procStatsMap.remove(pkgName);
        } else {
            String version = this.resolveVersion(pkgName, memSummary.limit, installedPackageMap);
            info = new PackageMemInfo(pkgName, uid, version, memSummary.limit, new MemSummary(memSummary));
        }

        if (!packageMemInfoMap.containsKey(pkgName)) {
            packageMemInfoMap.put(pkgName, info);
        }
    }

    /**
     * Maps package name to versionName across running users, calling getInstalledPackagesAsUser
     * with flag value 512. A package present for several users keeps the last user's entry. The
     * map is filled only after all users are read, so an exception in the loop returns it empty.
     */
    private ArrayMap<String, String> getInstalledPackageVersions() {
        ArrayMap<String, String> installedPackageMap = new ArrayMap<>();
        PackageManager pm =
                AthenaContext.peekInstance().getPackageManager();
        List<Integer> userIds = CommonUtils.getRunningUsers();

        try {
            List<PackageInfo> packages = new ArrayList<>();


            List<PackageInfo> userPackagesList;
            for (Integer userId : userIds) {
                userPackagesList = AthenaContext.peekInstance().getPackageManager().getInstalledPackagesAsUser(512, userId);
                if (userPackagesList != null && userPackagesList.size() > 0) {
                    packages.addAll(userPackagesList);
                }
            }

            if (packages.size() > 0) {
                Iterator iterator = packages.iterator();

                while (iterator.hasNext()) {
                    PackageInfo info = (PackageInfo) iterator.next();
                    installedPackageMap.put(info.packageName, info.versionName);
                }
            }
        } catch (Exception ignored) {
        }

        return installedPackageMap;
    }

    /**
     * 收集包内存数据
     */
    public ArrayMap<String, PackageMemInfo> collectPackageMemStats(ArrayMap<String, String> installedPackageMap) {
        // Reads procstats for one day minus half a commit period, turns each process with time or
        // PSS samples into a ProcessMemStat, and groups them by package into rows flagged with bit
        // 1 plus adjustFlags bits. Any exception empties the map, so callers get either the full
        // result or nothing.
        long areaNow = SystemClock.uptimeMillis();
        long start_points = 0L;
        // Timing is measured only when Logger.assertPanic is set.
        if (Logger.assertPanic) {
            start_points = System.nanoTime();
        }


        ArrayMap<String, PackageMemInfo> packageMemInfo = new ArrayMap<>();
        try {
            // Held for the whole read-and-process step so concurrent callers do not read and parse
            // procstats at the same time.
            synchronized (LOCK) {
                ParcelFileDescriptor descriptor = IProcessStats.Stub
                        .asInterface(ServiceManager.getService("procstats"))
                        .getStatsOverTime(
                                86400000L - (ProcessStats.COMMIT_PERIOD / 2));

                // 生成进程统计信息数据
                ProcessStats stats = new ProcessStats(false);

                InputStream stream = new ParcelFileDescriptor.AutoCloseInputStream(descriptor);
                stats.read(stream);
                try {
                    stream.close();
                } catch (IOException e) {
                    Logger.warn("EmDcs", "getPackageMemStats IOException e = " + e);
                    return packageMemInfo;
                }

                if (stats.mReadError != null) {
                    Logger.warn("EmDcs", "Failure reading process stats: " + stats.mReadError);
                    return packageMemInfo;
                }

                // Total time span of the stats, used as the denominator for each percentage in
                // computeMemStats.
                long totalTime = DumpUtils.dumpSingleTime(null,
                        null, stats.mMemFactorDurations, stats.mMemFactor, stats.mStartTime, areaNow);


                ArrayList<ProcessState> procSync = collectProcessStates(ProcessStats.ALL_SCREEN_ADJ,
                        ProcessStats.ALL_MEM_ADJ, allAdjIndexes, lowMemAdjIndexes, areaNow, null, false, stats);

                int N = procSync.size();
                // 遍历 ProcessStateList
                if (N > 0) {
                    // Iterates from the end of the sorted list, which sets the order of a
                    // package's procStats entries.
                    for (int i = N - 1; i >= 0; i--) {
                        ProcessMemStat memStat;
                        String pkgName;

                        ProcessState ps = procSync.get(i);
                        // 创建一个ProcessMemStat对象，用于存储进程内存统计数据
                        memStat = new ProcessMemStat(ps.getName(), ps.getPackage(), ps.getVersion(), ps.getUid());

                        // 计算进程内存统计数据
                        computeMemStats(ps, memStat, areaNow, totalTime);

                        // 仅统计运行时间占比大于 0 或有 PSS 采样的进程
                        if (!(memStat.totalPercent > 1.0E-5D || memStat.pssSampleCount != 0L)) {
                            // Skips a process whose total share is at most 0.00001% and that has
                            // no PSS samples.
                            continue;
                        }

                        // 计算包的标志位
                        int flags = adjustFlags(memStat.pkgName, 1, ps.getUid());
                        // pkgName defaults to the process's package and may be replaced just
                        // below.
                        pkgName = memStat.pkgName;
                        // 多包进程且不属于第三方应用时，使用进程名作为包名
                        boolean needUseProcessName = false;
                        // A process shared by several packages that is not third-party is keyed by
                        // its process name; its version then falls back to the OS release when
                        // that name differs from the package name.
                        if (ps.isMultiPackage() && (flags & 16) == 0) {
                            pkgName = memStat.procName;
                            // 进程名与包名不同时，版本号使用系统版本
                            needUseProcessName = pkgName != null
                                    && !pkgName.equals(memStat.pkgName);
                        }


                        // 如果包信息已存在，添加当前进程内存统计数据
                        if (packageMemInfo.containsKey(pkgName)) {
                            PackageMemInfo info = packageMemInfo.get(pkgName);
                            if (info != null) {
                                info.procStats.add(memStat);
                                // totalPss accumulates each process's cachedPercent, and this sum
                                // is what PSS_ORDER sorts by: cached shares 12.5 and 3.0 give
                                // 15.5.
                                info.totalPss += memStat.cachedPercent;
                            }
                            // 如果包信息不存在，创建新的PackageMemInfo对象，并添加当前进程内存统计数据
                        } else {
                            String version = Build.VERSION.RELEASE;
                            if (!needUseProcessName) {
                                version = resolveVersion(pkgName, flags, installedPackageMap);
                            }

                            PackageMemInfo info = new PackageMemInfo(pkgName,
                                    NativeMethodWrapper.getUserId(ps.getUid()), version, flags, null);
                            info.procStats.add(memStat);
                            info.totalPss = memStat.cachedPercent;
                            packageMemInfo.put(pkgName, info);
                        }
                    }
                }

            } // synchronized (LOCK)
        } catch (Exception e) {
            packageMemInfo.clear();
            Logger.warn("EmDcs", "getPackageMemStats Exception = " + e);
        }


        if (Logger.assertPanic) {
            Logger.warn("EmDcs", "getPackageMemStats spendTime(ns) = " + (System.nanoTime() - start_points));
        }
        return packageMemInfo;
    }

    /**
     * Private so InstanceHolder is the only creator.
     */
    private MemoryUploader() {
        this.context = AthenaContext.peekInstance().getContext();
        this.updateConfig();
    }

    /**
     * Returns the single instance, creating it on first call through InstanceHolder.
     */
    public static MemoryUploader getInstance() {
        return MemoryUploader.InstanceHolder.INSTANCE;
    }

    /**
     * Returns the stored list itself, so callers see later appends and their changes alter the
     * history.
     */
    public ArrayList<Integer> getAliveList() {
        return this.aliveCounts;
    }

    /**
     * With args[opti] equal to config the configuration is printed; any other argument, or none,
     * prints the data table.
     */
    public void dump(FileDescriptor fd, PrintWriter writer, String prefix, String[] args, int opti) {
        if (opti < args.length) {
            String key = args[opti];
            if ("config".equals(key)) {
                this.dumpConfig(writer);
                return;
            }
        }
        this.dumpData(writer);
    }

    /**
     * Prints one line per running package with its HMWM info, or a notice when the monitor yields
     * no packages.
     */
    public void dumpHmwm(FileDescriptor fd, PrintWriter writer, String prefix, String[] args, int opti) {
        writer.println("***** App HMWM data BEGIN *****");
        List<ProcessInfo> runningApps = getInstance().getRunningApps();
        if (runningApps != null && !runningApps.isEmpty()) {
            runningApps.forEach(info -> printAppHmwm(writer, info));
            return;
        }
        writer.println("None app info got, please waiting for the first app memory checkout action, Bye bye~");
    }

    /**
     * HMWM data is looked up by the ProcessInfo's processName and printed after a 40-character
     * padded name.
     */
    private static void printAppHmwm(PrintWriter writer, ProcessInfo info) {
        AppHmwmInfo hmwmInfo = HmwmDataManager.getInstance().getAppHmwm(info.processName);
        writer.println(CommonUtils.padStringRight(info.processName, 40) + "      " + hmwmInfo.toString());
    }

    /**
     * Only trim level 16 discards the sampled summaries; other levels leave them.
     */
    public void onTrimMemory(int level) {
        if (level == 16) {
            synchronized (this.memRecords) {
                this.memRecords.clear();
            }
        }
    }

    /**
     * One reporting round, skipped in test mode and when the memory monitor is not running. The
     * steps run in a fixed order inside one try, so an exception in an early step skips the later
     * ones and is only logged.
     */
    void uploadDcs() {
        Logger.info("EmDcs", "upload em dcs");
        if (MemConfig.getInstance().isTestMode()) {
            Logger.info("EmDcs", "ignore upload dcs for debug mode");
        } else {
            try {
                boolean isMonitorRunning =
                        EmActionManager.getInstance().isMonitorRunning();
                if (isMonitorRunning) {
                    this.uploadAppMemInfo();
                    this.uploadAbnormalStats();
                    this.uploadAbnormalMemInfo();
                    this.uploadForceLimitEvents();
                    this.uploadAbnormalEvents();
                }
            } catch (Exception e) {
                Logger.info("EmDcs", "upload dcs get error=" + e);
            }

        }
    }

    /**
     * Entry for one sampling round: records each package's sample and, when launch counting is
     * enabled, counts new prioritized packages and closes the round with recordAliveCount. Nothing
     * happens while uploading is disabled.
     */
    public void handleMemRecords(Emptyable<PackageMem2> memRecords) {
        if (!this.isUploadEnabled()) {
            return;
        }
        // 同一个进程多次启动，只计1次。无需同步，在当前线程处理完毕。
        Emptyable<Boolean> flagMap = new Emptyable<>();

        boolean isCountNewEnabled = AppStatusStats.getInstance().isLaunchCountEnabled();
        memRecords.forEach((pkg, uid, memRecord) -> {
            this.handleMemRecord(isCountNewEnabled, flagMap, pkg, uid, memRecord);
        });
        // 记录数量
        if (isCountNewEnabled) this.recordAliveCount();
    }

    /**
     * The sample is recorded before counting, and counting shares flagMap across the whole round.
     */
    private void handleMemRecord(boolean isCountNewEnabled, Emptyable<Boolean> flagMap, String pkg, Integer uid, PackageMem2 memRecord) {
        // 记录采样数据
        this.recordMemSample(memRecord);
        if (isCountNewEnabled) {
            this.countNewProcess(memRecord, flagMap);
        }
    }

    /**
     * Per-process statistics filled by computeMemStats. Percent fields are shares of the procstats
     * window; PSS fields hold min/avg/max over all states and per bucket, each with its own sample
     * count that weights later means.
     */
    public static class ProcessMemStat {
        public String procName;
        public String pkgName;
        public long totalTime; // 毫秒
        public double totalPercent;
        public double cachedPercent;
        public double activePercent;
        public double perceptiblePercent;
        public double backgroundPercent;
        public long pssSampleCount;
        public long pssMinAll;
        public long pssAvgAll;
        public long pssMaxAll;
        public long cachedSampleCount;
        public long cachedPssMin;
        public long cachedPssAvg;
        public long cachedPssMax;
        public long activeSampleCount;
        public long activePssMin;
        public long activePssAvg;
        public long activePssMax;
        public long perceptibleSampleCount;
        public long perceptiblePssMin;
        public long perceptiblePssAvg;
        public long perceptiblePssMax;
        public long backgroundSampleCount;
        public long backgroundPssMin;
        public long backgroundPssAvg;
        public long backgroundPssMax;

        public ProcessMemStat(String procName, String pkgName, long pkgVersion, int uid) {
            this.procName = procName;
            this.pkgName = pkgName;
        }
    }

    /**
     * One package row. procStats and totalPss come from procstats and memSummary from sampling;
     * totalPss stays -1.0 for rows built only from samples, and memSummary is null for
     * procstats-only rows.
     */
    public static class PackageMemInfo {
        public ArrayList<ProcessMemStat> procStats = new ArrayList<>();
        // 包名
        public String pkgName;
        public String version;
        public double totalPss = -1.0D;
        public int flags;
        public MemoryUploader.MemSummary memSummary;
        public int uid;


        public PackageMemInfo(String pkgName, int uid, String version, int flags, MemSummary memSummary) {
            this.pkgName = pkgName;
            this.version = version;
            this.flags = flags;
            this.memSummary = memSummary;
            this.uid = uid;
        }

    }

    /**
     * Counters bumped by countAbnormal and zeroed by reset in each uploadAbnormalStats.
     */
    private static class MemStatsCounter {
        int totalCount = 0;  //总记录的数量
        int kernelCount = 0;
        int procCount = 0;
        int trendCount = 0;
        int pkgCount = 0;

        public MemStatsCounter() {
        }

        public void reset() {
            this.totalCount = 0;
            this.kernelCount = 0;
            this.procCount = 0;
            this.trendCount = 0;
            this.pkgCount = 0;
        }

    }

    /**
     * Running mean and maximum of sampled memory values for one package/uid, plus the limit value
     * that is OR'd into row flags.
     */
    private static class MemSummary {
        public int avgMem = 0;
        public int maxMem = 0;
        public int sampleCount = 0;
        public int limit;

        /**
         * Integer running mean: the sum uses the old sampleCount before the divisor is
         * incremented. Example: avg 100 over 2 samples plus 130 gives (200 + 130) / 3 = 110, with
         * fractions truncated at each step.
         */
        public void addSample(int newMem) {
            this.avgMem = (this.avgMem * this.sampleCount + newMem) / ++this.sampleCount;
            if (newMem > this.maxMem) {
                this.maxMem = newMem;
            }
        }

        public MemSummary(int bgType, int limit) {
            this.limit = limit;
        }

        /**
         * Copy constructor; rows get their own copy, so later samples do not change a row already
         * built.
         */
        public MemSummary(MemoryUploader.MemSummary other) {
            this.avgMem = other.avgMem;
            this.maxMem = other.maxMem;
            this.sampleCount = other.sampleCount;
            this.limit = other.limit;
        }

        /**
         * Pipe-separated avg|max|samples|limit, e.g. 110|130|3|1.
         */
        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append(this.avgMem);
            builder.append("|");
            builder.append(this.maxMem);
            builder.append("|");
            builder.append(this.sampleCount);
            builder.append("|");
            builder.append(limit);
            return builder.toString();
        }
    }

    /**
     * Abnormal event queued for the summary upload. Equality and hash use type, label, userId and
     * timestamp but not noHandle, so two events differing only in noHandle are duplicates; label
     * must be non-null for equals.
     */
    public static class AbnormalEvent {
        private long timestamp;
        private int type;
        private String label;
        private int userId;
        //是否处理，为true代表没有对异常进程做处理，用来进行统计近一段时间的未处理个数
        private boolean noHandle;

        /**
         * The only place the fields are set, since the class has no setters.
         */
        public static AbnormalEvent create(int type, String label, int userId, long timestamp, boolean noHandle) {
            AbnormalEvent event = new AbnormalEvent();
            event.type = type;
            event.label = label;
            event.userId = userId;
            event.timestamp = timestamp;
            event.noHandle = noHandle;
            return event;
        }

        @Override
        public boolean equals(Object obj) {
            boolean result;
            if (obj == null) {
                return false;
            }
            if (this == obj) {
                return true;
            }
            // Exact class match, so a subclass instance never equals an AbnormalEvent.
            if (obj.getClass() != AbnormalEvent.class) {
                return false;
            }
            AbnormalEvent mem = (AbnormalEvent) obj;
            boolean isOk = this.type == mem.type
                    && label.equals(mem.label)
                    && userId == mem.userId
                    && timestamp == mem.timestamp;
            result = isOk;
            return result;
        }

        /**
         * Hashes the same four fields equals compares, keeping the two consistent for hashed
         * collections.
         */
        @Override
        public int hashCode() {
            return Objects.hash(type, label, userId, timestamp);
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("type:");
            builder.append(this.type);
            builder.append(", mLabel:");
            builder.append(this.label);
            builder.append(", mUserId:");
            builder.append(this.userId);
            builder.append(", mNoHandle:");
            builder.append(this.noHandle);
            builder.append(", mTimestamp:");
            builder.append(this.timestamp);
            return builder.toString();
        }

        private static boolean isNotHandled(AbnormalEvent event) {
            return event.noHandle;
        }

    }

    /**
     * Holder idiom: INSTANCE is built on the first getInstance call, with class initialization
     * making the creation thread-safe.
     */
    private static final class InstanceHolder {
        private static final MemoryUploader INSTANCE = new MemoryUploader();

        private InstanceHolder() {
        }
    }
}
