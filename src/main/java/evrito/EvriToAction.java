/*
 * Runs memory-release rounds on the looper of the handler passed in. requestRelease and
 * requestSpeedClear set the volatile releasing flag and post a message, and ReleaseHandler
 * dispatches it to onStartRelease or handleSpeedClear. A normal round turns system processes into
 * single items ranked by a custom adj. It groups app processes per package and user and ranks
 * those groups by app-care priority pairs, recent-task order and memory. It interleaves both lists
 * by a sort rule, then kills or force-stops targets until the ReleaseParam reports enough memory.
 * onStartRelease builds the per-round fields (clearRecord, keepRecord, memChecker, memInfoMap,
 * killedProcs) and finishRelease resets them, while recentUsedApps is shared under stateLock.
 */
package evrito;

import app.athena.action.OomAdjKillHelper;
import app.athena.action.ProcClearPolicy;
import app.athena.action.ProcessFilterRules;
import app.athena.action.ScreenOnClearAction;
import app.care.AppCareManager;
import app.care.BaseAppCare;
import app.cleaner.ClearSystemService;
import app.cleaner.RunningServiceHelper;
import app.cleaner.SystemResState;
import app.clear.ClearConfigHelper;
import app.clear.StartupFilterManager;
import app.dcs.SpecialClearStatistics;
import app.filter.CommonFilterList;
import app.filter.LowMemProcessFilter;
import app.helper.DependUtils;
import app.helper.NativeMethodWrapper;
import app.helper.ProcAdjLevels;
import app.policy.CareRule;
import app.process.ProcessInfoTracker;
import app.util.CollectionUtils;
import app.util.CommonUtils;
import app.util2.AppLists;
import app.util2.Logger;
import process.info.AppCareInfo;
import checker.FastClearParam;
import checker.ReleaseParam;
import process.memory.ProcessInfo;
import memory.MemoryUtil;
import recent.task.MiniProgramRecentTaskProvider;
import recent.task.RecentTaskUtils;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.os.SystemClock;
import android.os.Trace;
import android.os.UserHandle;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.ArraySet;
import android.util.Pair;
import android.util.SparseArray;

import com.android.internal.annotations.VisibleForTesting;
import com.android.internal.app.ProcessMap;
import com.oplus.app.PackageStateInfo;
import com.oplus.app.athena.ClearRecord;
import com.oplus.app.athena.KeepRecord;
import com.oplus.app.athena.ProcDetailInfo;
import com.oplus.athena.client.action.em.MemoryInfoUtils;
import com.oplus.athena.systemservice.state.StateManager;
import com.oplus.athena.systemservice.state.SystemStateManager;
import com.oplus.athena.systemservice.transact.AthenaAmManagerProxy;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public class EvriToAction {

    private static final String TAG = "EvriToAction";
    /**
     * Fallback for the config key read in sortSystemProcs; a system process whose process name is
     * in the resulting list gets keep code 6 and never becomes a kill candidate.
     */
    private static final List<String> defaultSkipKillList = Collections.unmodifiableList(Arrays.asList(
            "com.tencent.soter.soterserver"));

    /**
     * Fallback for the list whose process names get custom adj 500 in sortSystemProcs, which
     * places them late in the system order.
     */
    private static final List<String> defaultAdjustAServiceList = Collections.unmodifiableList(Arrays.asList(
            "com.coloros.assistantscreen"));
    /**
     * Fallback for the list whose process names get custom adj 800; empty by default and only read
     * here.
     */
    private static final List<String> defaultAdjustBServiceList= new ArrayList<>();
    /**
     * Fallback for the list whose process names get custom adj 900, the value the default sort
     * rule admits in its first stage.
     */
    private static final List<String> defaultAdjustCachedList = new ArrayList<>();

    /**
     * Default importance values for the OOM-adj scan. setupOomScanFilters maps them through
     * dataHelper.mapImportances, and a process carrying any mapped value matches the isAppCareSkip
     * predicate.
     */
    public static final List<Integer> appCareWhiteList = Collections.unmodifiableList(Arrays.asList(
            1, 3, 4, 5, 7, 8,
            111, 115
    ));

    /**
     * Lower bounds of the app-care ranges used by logMemStats, with labels at the same index.
     * Bucket i covers [adjBounds[i], adjBounds[i+1]), and the last bucket takes every value that
     * matches no earlier bucket.
     */
    private static final int[] adjBounds = new int[]{0, 20, 30, 40, 50, 60, 70, 80};
    private static final String[] adjRangeLabels = new String[]{"0-19", "20-29", "30-39", "40-49", "50-59", "60-69", "70-79", "80-100"};

    /**
     * Stage table for mergeSortedTargets. Each key is the highest app-care priority admitted in
     * that stage, and each value is the lowest system custom adj admitted. Keys are walked in
     * ascending order: 19→900, 39→800, 59→500, 79→500. releaseSystemProcs uses the value under the
     * smallest key (900 here) as its cut-off.
     */
    public static final Map<String, Integer> defaultSortRule = new ArrayMap<>();

    static {
        defaultSortRule.put("79", 500);
        defaultSortRule.put("59", 500);
        defaultSortRule.put("39", 800);
        defaultSortRule.put("19", 900);
    }

    /**
     * Maps a 1-based recent-task position to a custom adj for system processes, as string keys
     * turned into ints in sortSystemProcs. With these defaults position 1 gives 201, position 4
     * gives 502, and position 7 gives -1 through getCustomAdj, which leaves the adj as it is.
     */
    public static final Map<String, Integer> defaultCustomAdj = new ArrayMap<>();

    static {
        defaultCustomAdj.put("1", 201);
        defaultCustomAdj.put("2", 202);
        defaultCustomAdj.put("3", 501);
        defaultCustomAdj.put("4", 502);
        defaultCustomAdj.put("5", 801);
        defaultCustomAdj.put("6", 802);
    }

    private final Context context;
    /**
     * Helper of the same simple name from another package. It supplies running processes, filters,
     * clear levels and record keeping for every round.
     */
    private final app.athena.action.EvriToAction actionHelper;
    /**
     * Owns only the looper of the passed handler, so start-release and speed-clear messages run
     * one after another on that thread.
     */
    private final ReleaseHandler handler;
    private final AppCareManager dataHelper;

    /**
     * These timestamps start at construction, so pickCleanStopType only chooses a kill for the
     * matching importance group once the configured interval (default 300000 ms) has passed since
     * then or since the last such kill.
     */
    private long lastWallpaperKillTime = SystemClock.uptimeMillis();
    private long lastInputMethodKillTime = SystemClock.uptimeMillis();
    private long lastWidgetKillTime = SystemClock.uptimeMillis();

    /**
     * Guards recentUsedApps; isInLauncher also holds it while it reads foreground package states.
     */
    private final Object stateLock = new Object();
    /**
     * pid → memory snapshot for the current round. releaseMemory sets it and finishRelease clears
     * it; an empty map enables the kill-count limit in reachedKillLimit.
     */
    private Map<Integer, ProcessInfo> memInfoMap;
    /**
     * Package keys treated as top-related. skipTopRelated never kills a package found here, and
     * finishRelease clears it.
     */
    private List<AppCareInfo> recentUsedApps;

    private ProcessFilterRules stateFilter;
    private ProcClearPolicy killFilter;

    /**
     * Per-round records, created in onStartRelease before releaseMemory runs; finishRelease reads
     * them and then sets them to null.
     */
    private ClearRecord clearRecord;
    private KeepRecord keepRecord;
    private long availMemAtStart;

    /**
     * Set before a message is posted and cleared at the end of finishRelease or handleSpeedClear.
     * While it is true, requestRelease drops new requests and requestSpeedClear hands them to the
     * screen-on action.
     */
    private volatile boolean releasing = false;
    private volatile boolean fastClear = false;
    /**
     * Combined with fastClear into preRelease in releaseMemoryInner. When both are true, a package
     * marked for force stop has each process killed singly and is then marked stopped.
     */
    private volatile boolean fastClearOnly  = false;
    /**
     * Passed to dataHelper.getAppCareInfoForType on the pre-release path and in preScanOomAdj;
     * onStartRelease reloads it from config, with a default of 0.
     */
    private volatile int minAppCareAdj = 0;
    /**
     * Processes with adj at or above this value are targets of the first pass in scanWithOomAdj.
     */
    private volatile int killSkipMinAdj = 800;
    /**
     * Package names from the request. In a normal round, matching items and groups are kept with
     * code 20, and the OOM-adj scan adds a predicate for them.
     */
    private volatile List<String> customFilterList = null;

    /**
     * Decides per round when enough memory has been freed and which items may be killed.
     * finishRelease calls getDescription on it before setting it to null.
     */
    private ReleaseParam memChecker = null;
    /**
     * First FastClearParam found among memChecker's checkers, or null. It supplies thresholds for
     * the ClearRecord and a trigger statistic.
     */
    private FastClearParam clearConfig = null;
    /**
     * Every process killed this round, from both the normal path and scanWithOomAdj. finishRelease
     * records a kill reason for each one and then empties the list.
     */
    private final List<ProcessItem> killedProcs;

    public EvriToAction(Context c, Handler h, app.athena.action.EvriToAction action, AppCareManager manager) {
        context = c;
        actionHelper = action;
        // The third argument makes the handler asynchronous; only the looper of h is reused.
        handler = new ReleaseHandler(h.getLooper());
        dataHelper = manager;
        killedProcs = new ArrayList<>();
    }


    /**
     * Closes a round after releaseMemory, in this order: it kills orphans against memInfoMap,
     * drops cached state, records kill reasons, then measures available memory to compute what was
     * reclaimed and notifies listeners. The final log reads memChecker and clearRecord, so they
     * are set to null only afterwards, and releasing is cleared last so no new round can overlap
     * this reset.
     */
    private void finishRelease(int reason) {
        // When releaseMemory returned before releaseMemoryInner (no running processes, or system
        // kills already met the target), kill start was never stamped; stamping it here keeps
        // every stage of the timeline set.
        if (clearRecord.getTime(ClearRecord.TimingEvent.EXECUTE_KILL_START) == 0) {
            clearRecord.markTime(ClearRecord.TimingEvent.EXECUTE_KILL_START);
        }
        clearRecord.markTime(ClearRecord.TimingEvent.CLOSE_OUT_WORK_START);
        actionHelper.killOrphanProcesses(memInfoMap, clearRecord);
        synchronized (stateLock) {
            if (null != recentUsedApps) {
                recentUsedApps.clear();
            }
        }

        if (null != memInfoMap) {
            memInfoMap.clear();
        }

        if (null != killedProcs) {
            // Each kill reason is keyed by package, the user id derived from the uid, and pid, and
            // tagged with the effective clear level.
            for (ProcessItem proc: killedProcs) {
                String key = actionHelper.buildProcessKey(proc.getPkgName(), UserHandle.getUserId(proc.getUid()), proc.getPid());
                ClearSystemService.recordKillReason(proc.getPid(), proc.getUid(), actionHelper.getEffectiveLevel(), key);
            }
            killedProcs.clear();
        }

        clearRecord.markTime(ClearRecord.TimingEvent.CLEAR_ACTION_COMPLETE);
        // Available memory after the kills is compared with the start value held in clearRecord to
        // compute the reclaimed amount.
        long memAfter = MemoryUtil.getAvailableMemoryMb();
        actionHelper.computeReclaimed(clearRecord, memAfter);
        actionHelper.notifyRecordsChanged(reason, clearRecord, keepRecord);
        Logger.info(TAG, "[FINISH] clear_type: " + actionHelper.getBaseLevel() + "[" +
                actionHelper.getEffectiveLevel() + "], " + "available memory:" + memAfter + "MB, " +
                "reclaimMem:" + clearRecord.mReclaimMemSizeMB + "MB, fast:" +
                fastClear + ", " + clearRecord.getTotalTime() + "ms" + ", [" +
                memChecker.getDescription() + "]");

        memChecker = null;
        clearConfig = null;
        clearRecord = null;
        keepRecord = null;
        refreshRunningSet(false);
        releasing = false;
    }

    /**
     * Builds entry.groupKey from app-care ids (C), task ids (T) and recent index (U), then appends
     * memory (M) to form the description. Example: ids [4, 22], no tasks, index 2, rss 120, anon
     * 80 gives groupKey "C:[4, 22]|U:2" and description "C:[4, 22]|U:2|M:120,80". With none of the
     * three parts present, groupKey is left unchanged and description is just "M:120,80". A null
     * entry is ignored.
     */
    private void buildDescription(ProcessEntry entry) {
        StringBuilder sb = new StringBuilder();
        if (null != entry) {
            List<Integer> cgroups = entry.getCgroupIds();
            List<Integer> tasks = entry.getTaskIds();
            if (!cgroups.isEmpty()) {
                sb.append("C:");
                sb.append(cgroups);
            }
            if (!tasks.isEmpty()) {
                if (sb.length() > 0)
                    sb.append("|");
                sb.append("T:");
                sb.append(tasks);
            }
            if (entry.getRecentIndex() != -1) {
                if (sb.length() > 0)
                    sb.append("|");
                sb.append("U:");
                sb.append(entry.getRecentIndex());
            }
            if (sb.length() > 0) {
                entry.groupKey = sb.toString();
                sb.append("|");
            }
            sb.append("M:").append(entry.getRssMb()).append(",").append(entry.getAnonMb());
            entry.description = sb.toString();
        }
    }

    /**
     * Returns null for null input; only package name, uid and user id are filled in, which is all
     * the clear record needs here.
     */
    private ProcDetailInfo toProcDetail(AppCareInfo info) {
        if (null == info)
            return null;
        ProcDetailInfo proc = new ProcDetailInfo();
        proc.pkgName = info.getPackageName();
        proc.uid = info.getUid();
        proc.userId = info.getUserId();
        return proc;
    }

    /**
     * Looks up a recent-task position in the sorted position map. A position below the first key
     * takes the first value, a position above the last key gives -1, and a position in range but
     * not a key also gives -1. An empty map logs an assert and returns -1. With the defaults,
     * 1→201, 3→501 and 7→-1.
     */
    private int getCustomAdj(int adj, TreeMap<Integer, Integer> map) {
        if (map.isEmpty()) {
            Logger.debugAssert(TAG, "empty getRecentlyUsedSystemAppCustomAdjMap!");
            return -1;
        }
        if (adj < map.firstKey()) {
            return map.firstEntry().getValue();
        } else if (adj > map.lastKey()) {
            return -1;
        } else {
            return map.getOrDefault(adj, -1);
        }
    }

    /**
     * Turns non-system processes into per-package groups and sorts them into kill order. The order
     * of steps matters: applyAppCare sets the priority pairs that splitCachedAppCare reads, and
     * fillProcMemInfo runs after the split so split groups get memory totals too. setProcessCache
     * receives groups with fresh descriptions. logMemStats reads the field memInfoMap, not the
     * memInfos argument.
     */
    private List<ProcessEntry> buildAppGroups(List<ProcDetailInfo> procs, List<ActivityManager.RecentTaskInfo> tasks, Map<Integer, ProcessInfo> memInfos, boolean preRelease) {
        List<ProcessEntry> entries = groupByPkg(procs);
        Map<Integer, List<AppCareInfo>> appcares;
        // On the pre-release path app-care data is requested with the minAppCareAdj bound;
        // otherwise all app-care data is fetched.
        if (preRelease) {
            appcares = dataHelper.getAppCareInfoForType(procs, tasks, minAppCareAdj);
        } else {
            appcares = dataHelper.getAppCareInfo(procs, tasks);
        }

        // The list under importance 1 becomes recentUsedApps for skipTopRelated. When it is
        // missing, packages in states 1, 8 and 21 are used instead.
        List<AppCareInfo> currTasks = appcares.get(dataHelper.getImportance(1));
        if (null == currTasks) {
            currTasks = collectRunningApps();
        }
        synchronized (stateLock) {
            recentUsedApps = currTasks;
        }
        applyAppCare(entries, BaseAppCare.invertToPackageLevels(appcares));
        appendMiniProgram(procs, entries, tasks);
        splitCachedAppCare(entries);
        markRecentTasks(entries, tasks);
        //fill rss, anon and swap to procItem
        fillProcMemInfo(entries, memInfos);
        actionHelper.setProcessCache(toProcessMap(entries));
        logMemStats(entries, memInfoMap);

        // Groups that compare earlier are merged and killed earlier. The keys, in order, are:
        // originPriority.second ascending, originPriority.first ascending, recent index (no index
        // first, then higher index first), topPriority.first() descending, and finally larger anon
        // first.
        entries.sort(new Comparator<ProcessEntry>() {
            @Override
            public int compare(ProcessEntry o1, ProcessEntry o2) {
                int keepTypeCompare = Integer.compare(o1.originPriority.second, o2.originPriority.second);
                if (keepTypeCompare != 0) {
                    return keepTypeCompare;
                }
                int keepSubTypeCompare = Integer.compare(o1.originPriority.first, o2.originPriority.first);
                if (keepSubTypeCompare != 0) {
                    return keepSubTypeCompare;
                }
                int recentCompare = compareRecentIndex(o1.getRecentIndex(), o2.getRecentIndex());
                if (recentCompare != 0) {
                    return recentCompare;
                }
                int customAdjCompare = Integer.compare(o2.topPriority.first(), o1.topPriority.first());
                if (customAdjCompare != 0) {
                    return customAdjCompare;
                }
                return Long.compare(o2.getAnonMb(), o1.getAnonMb());
            }
        });
        return entries;
    }

    /**
     * Builds one item per system process and orders it for killing. Protected names (keep code 6)
     * and recent-locked packages (keep code 9) are dropped first. Memory is copied in MB, and
     * custom adj comes from the adjust lists checked in order A (500), B (800), cached (900), or
     * from the real adj otherwise. Recent tasks can then only lower the custom adj, and
     * compareProcs gives the final order.
     */
    private List<ProcessItem> sortSystemProcs(List<ProcDetailInfo> procs, List<ActivityManager.RecentTaskInfo> tasks, Map<Integer, ProcessInfo> memInfos) {
        final List<ProcessItem> procList = new ArrayList<>();
        List<String> strings = StartupFilterManager.getInstance().getStringListInto("skip_memory_guard_system_process_to_kill_list", defaultSkipKillList);
        List<AppCareInfo> skipApp = CommonFilterList.getRecentLockList(NativeMethodWrapper.getCurrentUser());
        List<String> adjustAList = StartupFilterManager.getInstance().getStringListInto("memory_guard_adjust_aservice_priority_list", defaultAdjustAServiceList);
        List<String> adjustBList = StartupFilterManager.getInstance().getStringListInto("memory_guard_adjust_bservice_priority_list", defaultAdjustBServiceList);
        List<String> adjustCachedList = StartupFilterManager.getInstance().getStringListInto("memory_guard_adjust_cached_priority_list", defaultAdjustCachedList);

        for (ProcDetailInfo procDetail : procs) {
            // keep the processes in the protected list
            if (strings.contains(procDetail.procName)) {
                actionHelper.recordKeep(keepRecord,procDetail, 6);
                continue;
            }
            if (skipApp.contains(AppCareInfo.of(procDetail.pkgName, procDetail.uid))) {
                actionHelper.recordKeep(keepRecord,procDetail, 9);
                continue;
            }
            // combine with the memInfos
            ProcessItem proc = new ProcessItem(procDetail);
            ProcessInfo memInfo = memInfos.get(proc.getPid());
            if (memInfo != null) {
                // ProcessInfo reports KB, so dividing by 1024 gives MB. fillProcMemInfo and
                // logMemStats use the same scale.
                proc.setRssMb(memInfo.rss / 1024L);
                proc.setAnonMb(memInfo.anon / 1024L);
                proc.setSwapMb(memInfo.swap / 1024L);
            }
            //system app adj reset
            if (adjustAList.contains(procDetail.procName)) {
                proc.setCustomAdj(500);
            } else if(adjustBList.contains(procDetail.procName)) {
                proc.setCustomAdj(800);
            } else if (adjustCachedList.contains(procDetail.procName)) {
                proc.setCustomAdj(900);
            } else {
                proc.setCustomAdj(procDetail.adj);
            }
            procList.add(proc);
        }

        // Example: a process with adj 905 whose package is the third task (taskIndex 2) gets
        // lookup key 3, which is 501 with the defaults; since 501 < 905 its custom adj becomes
        // 501. lruIndex is overwritten by each matching task, so the last match wins, while custom
        // adj keeps the lowest matched value.
        if (!CollectionUtils.isEmpty(tasks)) {
            for (int taskIndex = 0; taskIndex < tasks.size() ; taskIndex++) {
                ActivityManager.RecentTaskInfo task = tasks.get(taskIndex);
                String pkgName = ProcessInfoTracker.getTaskPackageName(task);
                if (TextUtils.isEmpty(pkgName)) continue;
                Map<String, Integer> adjMap = StartupFilterManager.getInstance().getIntMapInto("recent_used_system_app_custom_adj", defaultCustomAdj);
                TreeMap<Integer, Integer> recentlyUsedSystemAppCustomAdjMap = new TreeMap<>(CommonUtils.toIntKeyMap(adjMap));
                int userId = task.userId;
                // a recent task may match several processes of the same package
                for (ProcessItem item : procList) {
                    if (pkgName.equals(item.getPkgName()) && userId == item.getUserId()) {
                        item.setLruIndex(taskIndex);
                        int customAdj = getCustomAdj(taskIndex + 1, recentlyUsedSystemAppCustomAdjMap);
                        // taskIndex + 1 is matched against recentlyUsedSystemAppCustomAdjMap
                        if ((customAdj != -1) && (customAdj < item.getCustomAdj()))
                            item.setCustomAdj(customAdj);
                    }
                }
            }
        }

        procList.sort((a, b) -> compareProcs(a, b));

        return procList;
    }

    /**
     * Chooses the entry-wide stop type, starting from 2. Each of the importance groups 12, 13 and
     * 10 that the entry belongs to either takes the configured stop type (default 1) and resets
     * its timestamp, or forces 0 when the interval has not passed. For groups 13 and 10 it also
     * forces 0 while the launcher is in front. Later groups override earlier ones. An unavailable
     * importance (-1) is ignored, and a split entry still at 2 gets 1.
     */
    private int pickCleanStopType(ProcessEntry entry) {
        int stopType = 2;
        List<Integer> cgroups = entry.getCgroupIds();

        int inputMethodImportance = dataHelper.getImportance(12);
        if (inputMethodImportance != -1 && cgroups.contains(inputMethodImportance)) {
            // Example: with the default 300000 ms threshold, a matching entry whose last kill was
            // 100000 ms ago gets 0 and is kept.
            if ((SystemClock.uptimeMillis() - lastInputMethodKillTime) >
                    ClearConfigHelper.getInstance().getPrefLong("memory_guard_inputmethod_kill_interval_threshold",
                            300000L)) {
                stopType = ClearConfigHelper.getInstance().getPrefInt("memory_guard_input_method_stop_type", 1);
                lastInputMethodKillTime = SystemClock.uptimeMillis();
            } else {
                stopType = 0;
            }
        }

        int LauncherWidgetImportance = dataHelper.getImportance(13);
        if (LauncherWidgetImportance != -1 && cgroups.contains(LauncherWidgetImportance)) {
            if (!isInLauncher() && (SystemClock.uptimeMillis() - lastWidgetKillTime) > ClearConfigHelper.getInstance().getPrefLong("memory_guard_launcher_widget_kill_interval_threshold", 300000L)) {
                stopType = ClearConfigHelper.getInstance().getPrefInt("memory_guard_launcher_widget_stop_type", 1);
                lastWidgetKillTime = SystemClock.uptimeMillis();
            } else {
                stopType = 0;
            }
        }

        int wallpaperImportance = dataHelper.getImportance(10);
        if (wallpaperImportance != -1 && cgroups.contains(wallpaperImportance)) {
            if ((SystemClock.uptimeMillis() - lastWallpaperKillTime > ClearConfigHelper.getInstance().getPrefLong("memory_guard_wallpaper_kill_interval_threshold", 300000L))
                    && !isInLauncher()) {
                stopType = ClearConfigHelper.getInstance().getPrefInt("memory_guard_wallpaper_stop_type", 1);
                lastWallpaperKillTime = SystemClock.uptimeMillis();
            } else {
                stopType = 0;
            }
        }
        if (stopType == 2 && entry.isSplit()) {
            Logger.debugAssert(TAG, "cached process handle, modify stop to kill for " + entry);
            return 1;
        }
        return stopType;
    }

    private List<AppCareInfo> collectRunningApps() {
        // The three state lists are merged into package keys, and distinct removes duplicates by
        // AppCareInfo equality.
        List<PackageStateInfo> states = StateManager.getInstance().getPackageStates(1);
        states.addAll(StateManager.getInstance().getPackageStates(8));
        states.addAll(StateManager.getInstance().getPackageStates(21));
        return states.stream().map(x -> toAppKey(x)).distinct().collect(Collectors.toList());
    }

    /**
     * True only when the entry's package is known, the entry carries the lock importance, and the
     * process name equals the package name. splitCachedAppCare therefore leaves that main process
     * in the original group.
     */
    private boolean isSuperLockMainProcess(ProcessEntry entry, ProcessItem proc, int lockImportance) {
        if (entry.getPkgName() != null && entry.getCgroupIds().contains(lockImportance)) {
            if (entry.getPkgName().equals(proc.getProcName())) {
                Logger.debugAssert(TAG, "skip split super lock main process: " + proc.getProcName() + ", pid=" + proc.getPid());
                return true;
            }
        }
        return false;
    }

    /**
     * Walks the merged targets in order. Before each one it stops when the kill limit is reached,
     * or when memChecker needs no more memory, which sets hasReleased for the final log. Single
     * items are filtered and killed one by one. Groups go through a per-process stop-type decision
     * that ends in a force stop, per-process kills, or nothing. Targets not reached are logged as
     * skipped, and the totals are copied into clearRecord.
     */
    private void releaseMemoryInner(List<Object> elements, TimeBudget protectStore, Map<Integer, ProcessInfo> meminfos) {
        clearRecord.markTime(ClearRecord.TimingEvent.EXECUTE_KILL_START);
        LowMemProcessFilter lowMemFilter = new LowMemProcessFilter(actionHelper.getClearConfig());
        Trace.traceBegin(Trace.TRACE_TAG_VIEW, "releaseMemoryInner");
        boolean hasReleased = false;

        int elementIndex = 0;
        for (; elementIndex < elements.size(); elementIndex++) {
            Object element = elements.get(elementIndex);
            if (reachedKillLimit(meminfos, protectStore)) break;

            if (!memChecker.needsRelease(protectStore)) {
                hasReleased = true;
                break;
            }

            if (element instanceof ProcessItem) {
                ProcessItem proc = (ProcessItem) element;
                if (!CollectionUtils.isEmpty(customFilterList) && customFilterList.contains(proc.getPkgName())) {
                    // skip packages in the custom filter list
                    actionHelper.recordKeep(keepRecord,proc.getDetailInfo(), 20);
                    continue;
                }
                // Items the checker refuses are recorded with keep code 49, the same code
                // mergeSortedTargets uses for system items left out of every stage.
                if(!memChecker.canKillProcess(proc)) {
                    actionHelper.recordKeep(keepRecord,proc.getDetailInfo(), 49);
                    continue;
                }
                if (actionHelper.filterProcess(stateFilter, killFilter, keepRecord,proc.getDetailInfo())) {
                    continue;
                }

                Trace.traceBegin(Trace.TRACE_TAG_VIEW, "releaseMemory kill " + proc.getPid());
                // The reason string carries anon, rss and swap in MB, in that order.
                String reason = proc.getAnonMb() + "MB, " + proc.getRssMb() + "MB, " + proc.getSwapMb() + "MB";
                ClearSystemService.killProcess(proc.getPid(), proc.getUid(), proc.getProcName(), proc.getAdj(),
                        actionHelper.getBaseLevel(), actionHelper.getEffectiveLevel(), "", reason);

                // The budget totals are what memChecker.needsRelease sees on the next iteration,
                // so they must grow before the next target is checked.
                protectStore.reclaimedAnon += proc.getAnonMb();
                protectStore.reclaimedRss += proc.getRssMb();
                protectStore.reclaimedSwap += proc.getSwapMb();
                protectStore.killedCount++;

                actionHelper.recordClearInfoWithPair(clearRecord,proc.getDetailInfo(), 1, actionHelper.getBaseLevel(), null);
                clearRecord.recordMemReclaimData(proc.getProcName(), proc.getRssMb());
                killedProcs.add(proc);
                Trace.traceEnd(Trace.TRACE_TAG_VIEW);
            }
            else if (element instanceof ProcessEntry) {
                ProcessEntry entry = (ProcessEntry) element;
                if (!CollectionUtils.isEmpty(customFilterList) && customFilterList.contains(entry.getPkgName())) {
                    // skip packages in the custom filter list
                    forceKillGroup(entry, 20);
                    continue;
                }
                // Groups the checker refuses, and packages in the custom filter list, have their
                // processes recorded as skipped with codes 51 and 20; nothing is killed.
                if(!memChecker.canKillEntry(entry)) {
                    forceKillGroup(entry, 51);
                    continue;
                }
                if (skipTopRelated(entry)) continue;

                // Mini-program entries release themselves through their own cleanup. Normal
                // entries run the per-process stop-type decision below.
                if (!entry.miniProgram) {
                    List<ProcessItem> toCheck = new ArrayList<>();
                    boolean needKill = false;
                    // stop types: 0 keep, 1 kill, 2 and 4 force stop, 3 kill and clean resources
                    int stopType = 0;
                    boolean stopped = false;
                    Integer entryStopType = null;

                    // Scans the group's processes per uid until a decision is reached. Kept
                    // processes are skipped and their app-care is updated. resolveAction gives a
                    // base type, and 0 keeps the process. Otherwise the entry-wide type is merged
                    // in, 1 or 3 queues the process, and 2 or 4 stops the scan for a package-wide
                    // stop.
                    outerLoop:
                    for (Map.Entry<Integer, List<ProcessItem>> cour : entry.getProcessMap().entrySet()) {
                        for (ProcessItem proc : cour.getValue()) {
                            // Once a process has resolved to 3, every later process of the group
                            // is queued without further keep checks.
                            if (stopType == 3) {
                                toCheck.add(proc);
                                continue;
                            }
                            if (actionHelper.shouldKeep(stateFilter, killFilter, keepRecord,proc.getDetailInfo())) {
                                keepRecord.updateAppCare(proc.getUserId(), proc.getPkgName(), entry.getPriorityPair());
                                continue;
                            }
                            // system resource depends clear type
                            stopType = actionHelper.resolveAction(proc.getPkgName(), proc.getUid(), StartupFilterManager.getInstance().decideKillTypeDefault(proc.getDetailInfo(), lowMemFilter));
                            if (stopType == 0) {
                                String reason = proc.getAnonMb() + "MB, " + proc.getRssMb() + "MB, " + proc.getSwapMb() + "MB";
                                actionHelper.recordKeepWithTag(keepRecord,proc.getDetailInfo(), 6, entry.getPriorityPair(), reason);
                                continue;
                            }

                            // dynamic decision
                            if (entryStopType == null) {
                                entryStopType = pickCleanStopType(entry);
                            }
                            int dynamicStopType = entryStopType;
                            // The entry-wide type replaces the base type when the base is 2, or
                            // when the entry-wide type is anything but 2. Examples: base 3 with
                            // entry-wide 2 stays 3; base 2 with 0 becomes 0; base 1 with 2 stays
                            // 1.
                            if (stopType == 2 || dynamicStopType != 2) {
                                stopType = dynamicStopType;
                            }
                            if (stopType == 0) {
                                String reason = proc.getAnonMb() + "MB, " + proc.getRssMb() + "MB, " + proc.getSwapMb() + "MB";
                                actionHelper.recordKeepWithTag(keepRecord,proc.getDetailInfo(), 6, entry.getPriorityPair(), reason);
                                continue;
                            }

                            // Any type other than 0, 2 and 4 queues the process for a single kill;
                            // 2 and 4 mark the whole package, and 4 passes stopped=true to the
                            // force stop.
                            if (stopType != 2 && stopType != 4) {
                                toCheck.add(proc);
                                continue;
                            }
                            stopped = stopType == 4;
                            needKill = true;
                            break outerLoop;
                        }
                    }

                    boolean preRelease = fastClear && fastClearOnly;
                    String tag = entry.getPriorityPair().toString();
                    String logTag = preRelease ? ", " + "FastClear[" + actionHelper.getEffectiveLevel() + "]": "";

                    // The package-wide path adds the group's totals and process count to the
                    // budget before any kill or stop is issued.
                    if (needKill) {
                        protectStore.reclaimedAnon += entry.getAnonMb();
                        protectStore.reclaimedRss += entry.getRssMb();
                        protectStore.reclaimedSwap += entry.getSwapMb();

                        protectStore.killedCount += entry.getProcessCount();

                        // With preRelease, every process of the group is killed and recorded
                        // singly, and the package is then marked stopped instead of force-stopped.
                        if (preRelease) {
                            for (Map.Entry<Integer, List<ProcessItem>> cour : entry.getProcessMap().entrySet()) {
                                for (ProcessItem proc : cour.getValue()) {
                                    Trace.traceBegin(Trace.TRACE_TAG_VIEW, "releaseMemory kill " + proc.getPid());
                                    String reason = tag + ", " + proc.getAnonMb() + "MB, " + proc.getRssMb() + "MB, " +
                                            proc.getSwapMb() + "MB" + logTag;
                                    actionHelper.recordClearInfoWithPair(clearRecord, proc.getDetailInfo(),
                                            1, actionHelper.getBaseLevel(), entry.getPriorityPair());
                                    ClearSystemService.killProcess(proc.getPid(), proc.getUid(), proc.getProcName(), proc.getAdj(),
                                            actionHelper.getBaseLevel(), actionHelper.getEffectiveLevel(), "", reason);
                                    killedProcs.add(proc);
                                    Trace.traceEnd(Trace.TRACE_TAG_VIEW);
                                }
                            }
                            ClearSystemService.setPackageStopped(entry.getPkgName(), entry.getUserId());
                        } else {
                            Trace.traceBegin(Trace.TRACE_TAG_VIEW, "releaseMemory force stop " + entry.getPkgName());
                            // The uid comes from the first value of the group's index sparse
                            // array, and the clear record lists only the processes stored under
                            // that uid.
                            int uid = entry.getIndexSparse().valueAt(0);
                            String reason = tag + ", " + entry.getAnonMb() + "MB, " + entry.getRssMb() + "MB, " +
                                    entry.getSwapMb() + "MB" + logTag;
                            actionHelper.recordClearList(clearRecord, entry.getProcessMap().get(uid), 2, actionHelper.getBaseLevel(), entry.getPriorityPair());
                            ClearSystemService.doForceStop(context, entry.getPkgName(), entry.getUserId(), actionHelper.getBaseLevel(), actionHelper.getEffectiveLevel(), actionHelper.buildFileKey(entry.getPkgName(), entry.getUserId()), reason, stopped);
                            Trace.traceEnd(Trace.TRACE_TAG_VIEW);
                        }

                        String appKey = CommonUtils.buildProcessKey(entry.getPkgName(), entry.getUserId());
                        clearRecord.recordMemReclaimData(appKey, entry.reclaimMem);
                    } else if (!toCheck.isEmpty()) {
                        List<Integer> pids = new ArrayList<>();
                        for (ProcessItem item : toCheck) {
                            Trace.traceBegin(Trace.TRACE_TAG_VIEW, "releaseMemory kill " + item.getPid());
                            String reason = tag + ", " + item.getAnonMb() + "MB, " + item.getRssMb() + "MB, " +
                                    item.getSwapMb() + "MB" + logTag;
                            if (stopType == 3) {
                                reason = reason + " kill-res";
                            }
                            actionHelper.recordClearInfoWithPair(clearRecord, item.getDetailInfo(),
                                    1, actionHelper.getBaseLevel(), entry.getPriorityPair());
                            ClearSystemService.killProcess(item.getPid(), item.getUid(), item.getProcName(), item.getAdj(),
                                    actionHelper.getBaseLevel(), actionHelper.getEffectiveLevel(), "", reason);
                            pids.add(item.getPid());
                            protectStore.reclaimedAnon += item.getAnonMb();
                            protectStore.reclaimedRss += item.getRssMb();
                            protectStore.reclaimedSwap += item.getSwapMb();
                            protectStore.killedCount++;
                            Trace.traceEnd(Trace.TRACE_TAG_VIEW);
                        }
                        killedProcs.addAll(toCheck);
                        if (stopType == 3) {
                            Logger.debugAssert(TAG, "clean res for: " + entry.getPkgName() +
                                    ":" + entry.getUid());
                            ClearSystemService.setPackageStopped(entry.getPkgName(), entry.getUserId());
                            ProcessInfoTracker.cleanPackageResources(entry.getPkgName(), entry.getUid());
                            actionHelper.checkLeftProcesses(pids, entry.getPkgName(), entry.getUid());
                        }
                        String appKey = CommonUtils.buildProcessKey(entry.getPkgName(), entry.getUserId());
                        clearRecord.recordMemReclaimData(appKey, entry.reclaimMem);
                    }
                } else {
                    // Mini-program groups free themselves through their own cleanup and receive
                    // the checker and budget for their accounting.
                    entry.cleanup(memChecker, protectStore);
                }
            }
        }


        // Starts from the index where the main loop broke. After a complete pass nothing is left;
        // otherwise the target at the break index and all later ones are logged as skipped because
        // memory is enough.
        for (; elementIndex < elements.size(); elementIndex++) {
            Object element = elements.get(elementIndex);
            if(element instanceof ProcessItem) {
                ProcessItem proc = (ProcessItem) element;
                actionHelper.logSkipInfo("skip ", proc.getDetailInfo(), 100, "memory is enough");
            } else if(element instanceof ProcessEntry) {
                ProcessEntry entry = (ProcessEntry) element;
                for (Map.Entry<Integer, List<ProcessItem>> cour : entry.processMap.entrySet()) {
                    for(ProcessItem proc : cour.getValue()) {
                        actionHelper.logSkipInfo("skip ", proc.getDetailInfo(), 100, "memory is enough");
                    }
                }
            }
        }

        if (hasReleased) {
            Logger.info(TAG, "[" + actionHelper.getEffectiveLevel() + "] memory is enough, not to release memory");
        } else {
            Logger.info(TAG, "[" + actionHelper.getEffectiveLevel() + "] there are no more processes to release memory");
        }

        if (clearConfig != null) {
            SpecialClearStatistics.getInstance().recordTriggerHit(clearConfig.appCare);
        }
        // Only the anon, rss and count totals are stored in the record; swap appears only in the
        // log.
        clearRecord.mReclaimedAnon = protectStore.reclaimedAnon;
        clearRecord.mReclaimedRss = protectStore.reclaimedRss;
        clearRecord.mKilledCnt = protectStore.killedCount;
        Trace.traceEnd(Trace.TRACE_TAG_VIEW);
        Logger.info(TAG, "" + " killed " + protectStore.killedCount
                + ", reclaimed " + protectStore.reclaimedAnon + "MB(" + protectStore.reclaimedRss + "MB), " + protectStore.reclaimedSwap);
    }

    /**
     * pkgNames must run parallel to uids, one package per index. For each uid the package is
     * marked stopped for its user, then every pid currently in that uid is killed, and only
     * successful kills are collected per uid. Null or empty uids return an empty array with the
     * trace closed.
     */
    private SparseArray<List<Integer>> killUids(List<Integer> uids, List<String> pkgNames, int clearType) {
        Trace.traceBegin(Trace.TRACE_TAG_VIEW, "killUids");
        SparseArray<List<Integer>> killedPids = new SparseArray<>();
        if (uids == null || uids.size() == 0) {
            Logger.info(TAG, "no uids to kill");
            Trace.traceEnd(Trace.TRACE_TAG_VIEW);
            return killedPids;
        }
        int size = uids.size();
        for (int i = 0; i < size; i++) {
            int uid = uids.get(i);
            int userId = UserHandle.getUserId(uid);

            String pkgName = pkgNames.get(i);
            Trace.traceBegin(Trace.TRACE_TAG_VIEW, "kill " + uid + ":" + pkgName);
            List<Integer> pids = ProcessInfoTracker.getPidsInUid(uid);
            ClearSystemService.setPackageStopped(pkgName, userId);
            for (Integer pid : pids) {
                // clearType is passed as both the base and the effective level, along with the
                // fixed value 1001 and the tag "kill_uid".
                boolean killRes = ClearSystemService.killProcess(pid, uid, pkgName, clearType, clearType, 1001, "", "kill_uid");
                if (killRes) {
                    List<Integer> killList = killedPids.get(uid);
                    if (killList == null) {
                        killList = new ArrayList<>();
                        killedPids.put(uid, killList);
                    }
                    killList.add(pid);
                }
            }
            Trace.traceEnd(Trace.TRACE_TAG_VIEW);
        }
        Trace.traceEnd(Trace.TRACE_TAG_VIEW);
        return killedPids;
    }

    private static void recordAppCare(Map appCareInfos) {
        SpecialClearStatistics.getInstance().recordAppCare(appCareInfos);
    }

    /**
     * When both custom adjs are at least 800, recent position decides first: no index comes first,
     * then the higher index. Otherwise, or on a tie, higher custom adj comes first, then larger
     * anon. Example: 900 with no index precedes 850 with index 3; 500 follows 900.
     */
    private int compareProcs(ProcessItem a, ProcessItem b) {
        if ((a.getCustomAdj() >= 800) && (b.getCustomAdj() >= 800)) {
            int compare = compareRecentIndex(a.getLruIndex(), b.getLruIndex());
            if (compare != 0) {
                return compare;
            }
        }
        int adjDiff = Integer.compare(b.getCustomAdj(), a.getCustomAdj());
        if (adjDiff != 0) {
            return adjDiff;
        } else {
            return Long.compare(b.getAnonMb(), a.getAnonMb());
        }
    }

    private static AppCareInfo toAppKey(PackageStateInfo state) {
        return AppCareInfo.of(state.getPackageName(), state.getUid());
    }

    /**
     * Used as a predicate in setupOomScanFilters; matches any process whose adj is 0 or below.
     */
    private static boolean hasNoAdj(ProcessItem a) {
        return a.getAdj() <= 0;
    }

    private static boolean isInList(List<String> protectedPackages, ProcessItem a) {
        return protectedPackages.contains(a.getPkgName());
    }

    private static boolean isForceSkip(List<String> forceSkipApps, ProcessItem a) {
        if (forceSkipApps.contains(a.getPkgName())) {
            Logger.debugAssert(TAG, "skip for forceSkipApps: " + a.getProcName());
            return true;
        } else {
            return false;
        }
    }

    /**
     * Matches as soon as any whitelisted importance is among the process's app-care ids and logs
     * that importance.
     */
    private static boolean isAppCareSkip(List<Integer> importanceWhiteList, ProcessItem a) {
        for (Integer importance : importanceWhiteList) {
            List<Integer> appcares = a.getAppCares();
            if (appcares.contains(importance)) {
                Logger.debugAssert(TAG, "skip for appcare: " + importance + ", " + a.getProcName());
                return true;
            }
        }
        return false;
    }

    private static boolean isSelfProtect(List<String> selfProtectApps, ProcessItem a) {
        if (selfProtectApps.contains(a.getPkgName())) {
            Logger.debugAssert(TAG, "skip for selfProtectApps: " + a.getProcName());
            return true;
        } else {
            return false;
        }
    }

    /**
     * Registered only when customFilterList was non-empty while the predicates were built.
     */
    private boolean isCustomFiltered(ProcessItem a) {
        if (customFilterList.contains(a.getPkgName())) {
            Logger.debugAssert(TAG, "skip for customFilterList: " + a.getProcName());
            return true;
        }
        return false;
    }

    /**
     * Orders higher adj first; it is the comparator handed to OomAdjKillHelper.preScan.
     */
    private static int compareAdj(ProcessItem a, ProcessItem b) {
        return b.getAdj() - a.getAdj();
    }

    private static boolean containsPkg(List<String> targets, ProcessItem a) {
        return targets.contains(a.getPkgName());
    }

    /**
     * The predicate for the first scan pass in scanWithOomAdj.
     */
    private boolean adjAboveSkip(ProcessItem a) {
        return a.getAdj() >= killSkipMinAdj;

    }

    /**
     * Kills system items from the front of the sorted list while custom adj is at least stopAdj,
     * the value under the smallest sort-rule key (900 with the defaults). It stops at the first
     * item below that value, at the kill limit, or once memory is enough. Returns the unvisited
     * tail as a subList view of orderedSys, so items kept before the break are not returned. An
     * empty rule returns the list unchanged.
     */
    private List<ProcessItem> releaseSystemProcs(List<ProcessItem> orderedSys, Map<Integer, Integer> customSortRule, TimeBudget protectStore, Map<Integer, ProcessInfo> meminfos) {
        // doClean system
        Map<Integer, Integer> sortRule;
        if (customSortRule != null) {
            sortRule = customSortRule;
        } else {
            Map<String, Integer> sortRuleMap = ClearConfigHelper.getInstance().getIntMapInto("memory_guard_proc_sort_rule", defaultSortRule);
            sortRule = CommonUtils.toIntKeyMap(sortRuleMap);
        }
        if (CollectionUtils.isMapEmpty(sortRule)) {
            return orderedSys;
        }

        int stopAdj = new TreeMap<>(sortRule).firstEntry().getValue();
        int i = 0;
        for (; i < orderedSys.size(); i++) {
            ProcessItem proc = orderedSys.get(i);
             // Example: custom adjs [950, 905, 900, 800] with stopAdj 900 make the first three
             // candidates, and the returned tail starts at 800.
             if (proc.getCustomAdj() < stopAdj) {
                 break;
             }

            if (reachedKillLimit(meminfos, protectStore)) break;
            if (!memChecker.needsRelease(protectStore)) break;

            if (!CollectionUtils.isEmpty(customFilterList) && customFilterList.contains(proc.getPkgName())) {
                // skip packages in the custom filter list
                actionHelper.recordKeep(keepRecord,proc.getDetailInfo(), 20);
                continue;
            }
            if(!memChecker.canKillProcess(proc)) {
                actionHelper.recordKeep(keepRecord,proc.getDetailInfo(), 49);
                continue;
            }

            if (actionHelper.filterProcess(stateFilter, killFilter, keepRecord, proc.getDetailInfo())) {
                continue;
            }

            Trace.traceBegin(Trace.TRACE_TAG_VIEW, "releaseMemory kill " + proc.getPid());
            String reason = proc.getAnonMb() + "MB, " + proc.getRssMb() + "MB, " + proc.getSwapMb() + "MB";
            ClearSystemService.killProcess(proc.getPid(), proc.getUid(), proc.getProcName(), proc.getAdj(),
                    actionHelper.getBaseLevel(), actionHelper.getEffectiveLevel(), "", reason);

            protectStore.reclaimedAnon += proc.getAnonMb();
            protectStore.reclaimedRss += proc.getRssMb();
            protectStore.reclaimedSwap += proc.getSwapMb();
            protectStore.killedCount++;
            actionHelper.recordClearInfoWithPair(clearRecord, proc.getDetailInfo(), 1, actionHelper.getBaseLevel(), null);
            clearRecord.recordMemReclaimData(proc.getProcName(), proc.getRssMb());
            killedProcs.add(proc);
            Trace.traceEnd(Trace.TRACE_TAG_VIEW);
        }
        return orderedSys.subList(i, orderedSys.size());
    }

    /**
     * Logs three summaries and adds them to system status: rss and anon of groups per app-care
     * range, memory of all processes per oom-adj level, and uids per level mapped to the group key
     * of their package. Nothing is logged when either argument is null.
     */
    public static void logMemStats(List<ProcessEntry> entries, Map<Integer, ProcessInfo> memInfos) {
        List<String> adjNames = ProcAdjLevels.ADJ_NAMES;
        int adjNamesSize = adjNames.size();
        long[] anonSize = new long[adjNamesSize];
        long[] rssSize = new long[adjNames.size()];
        SparseArray<String>[] uids = new SparseArray[adjNames.size()];
        int adjRangeCount = adjBounds.length;
        long[] appCareAnon = new long[adjRangeCount];
        long[] appCareRss = new long[adjBounds.length];
        SparseArray<String> appUids = new SparseArray<>();
        if(memInfos == null || entries == null) {
            return;
        }
        for(ProcessEntry entry : entries) {
            if (null == entry)
                continue;
            StringBuilder sb = new StringBuilder();
            sb.append(entry.groupKey);
            SparseArray<ProcessItem> processMap = entry.getProcessSparse();
            for(int i = processMap.size() - 1; i >= 0; i--) {
                ProcessItem process = processMap.valueAt(i);
                if (process != null){
                    // Later groups overwrite earlier ones for the same uid, so a uid maps to the
                    // group key of the last group that holds it.
                    appUids.put(process.getUid(), sb.toString());
                }
            }
            // Groups with rank 0 or below are counted in the last bucket without checking their
            // priority.
            if(entry.getRank() <= 0) {
                appCareRss[adjBounds.length - 1] += entry.getRssMb();
                appCareAnon[adjBounds.length - 1] += entry.getAnonMb();
                continue;
            }
            int appCare = entry.getPriorityPair().first;
            for (int i = 0; i < adjRangeCount; i++) {
                // Every index but the last is skipped when the value falls outside its range, so
                // the last bucket takes anything unmatched. Example: 45 goes to "40-49"; 85 and
                // any negative value go to "80-100".
                if (i != adjRangeCount - 1 && (appCare < adjBounds[i] || appCare >= adjBounds[i + 1])) continue;
                appCareRss[i] += entry.getRssMb();
                appCareAnon[i] += entry.getAnonMb();
                break;
            }
        }

        for(Map.Entry<Integer, ProcessInfo> item : memInfos.entrySet()) {
            ProcessInfo memInfo = item.getValue();
            int adj = memInfo.oomScoreAdj;
            for (int i = 0; i < adjNamesSize; i++) {
                // The last oom-adj level takes every value that matched no earlier level,
                // including values below the first level.
                if (i != adjNamesSize - 1 && (adj < ProcAdjLevels.ADJ_VALUES.get(i) || adj >= ProcAdjLevels.ADJ_VALUES.get(i + 1))) continue;
                anonSize[i] += (memInfo.rss / 1024L);
                rssSize[i] += (memInfo.anon / 1024L);

                if (adj > -1000) { // group original native and user
                    if (uids[i] == null)
                        uids[i] = new SparseArray<String>();
                    // A uid not held by any group maps to null.
                    uids[i].put(memInfo.uid, appUids.get(memInfo.uid));
                }
                break;
            }
        }

        StringBuilder memBd = new StringBuilder();
        StringBuilder uidBd = new StringBuilder();
        StringBuilder appCareBd = new StringBuilder();
        for(int i = 0; i < adjNamesSize; i++) {
            if(anonSize[i] != 0) {
                memBd.append(ProcAdjLevels.ADJ_NAMES.get(i)).append("=").append(anonSize[i]).append(",").append(rssSize[i]);
                if (i != adjNamesSize - 1) {
                    memBd.append(" ");
                }
            }
            if(uids[i] != null) {
                uidBd.append(ProcAdjLevels.ADJ_NAMES.get(i)).append("=").append(uids[i]);
                if (i != adjNamesSize - 1) {
                    uidBd.append(" ");
                }
            }
        }
        for(int i = 0; i < adjRangeCount; i++) {
            if(appCareRss[i] != 0) {
                appCareBd.append(adjRangeLabels[i]).append("=").append(appCareRss[i]).append(",").append(appCareAnon[i]);
                if (i != adjRangeCount - 1) {
                    appCareBd.append(" ");
                }
            }
        }
        Logger.info("OplusClearSystemService ", "APPCARE MemInfo: " + appCareBd.toString());
        Logger.info("OplusClearSystemService ", "OOM MemInfo: " + memBd.toString());
        Logger.info("OplusClearSystemService ", "OOM UidInfo: " + uidBd.toString());
        AthenaAmManagerProxy.getInstance().addSystemStatus("OOM MemInfo", memBd.toString());
        AthenaAmManagerProxy.getInstance().addSystemStatus("OOM UidInfo", uidBd.toString());
        AthenaAmManagerProxy.getInstance().addSystemStatus("APPCARE MemInfo", appCareBd.toString());
    }

    /**
     * Reads the round's config, unpacks the ReleaseRequest, and creates clearRecord and
     * keepRecord, which must exist before releaseMemory runs. It then runs releaseMemory and
     * finishRelease in that order while the thread is flagged as UX. A null message or payload
     * returns before any per-round state is built.
     */
    private void onStartRelease(Message message) {
        if (message == null || message.obj == null)  {
            Logger.warn(TAG, "message is null");
            return;
        }
        availMemAtStart = MemoryUtil.getAvailableMemoryMb();
        int lruKeepCount = ClearConfigHelper.getInstance().getPrefInt("memory_guard_min_lru_keep", 8);
        fastClearOnly = ClearConfigHelper.getInstance().getPrefBoolean("athena_lmk_fast_clear_only_use_kill1",
                true);
        minAppCareAdj = ClearConfigHelper.getInstance().getPrefInt("fast_clear_skip_update_min_appcare",
                0);
        killSkipMinAdj = ClearConfigHelper.getInstance().getPrefInt("oomadj_kill_skip_min_adj", 800);
        int minScanAdj = ClearConfigHelper.getInstance().getPrefInt("scan_oom_adj_min_appcare", 59);

        ReleaseRequest params = (ReleaseRequest) message.obj;
        fastClear = params.fastClear;
        memChecker = params.clearChecker;
        Map<Integer, Integer> customSortRule= params.adjMap;
        customFilterList = params.customFilters;
        int reason = message.arg1;

        // The first FastClearParam found among the checkers is used; any later ones are ignored.
        for (ReleaseParam actionParams : memChecker.getCheckers()) {
            if (actionParams instanceof FastClearParam) {
                clearConfig = (FastClearParam) actionParams;
                break;
            }
        }

        // With a FastClearParam, the record also carries its trigger and target memory, adj
        // threshold and app-care value.
        if (clearConfig != null) {
            clearRecord = new ClearRecord(TAG, actionHelper.getEffectiveLevel(), availMemAtStart, clearConfig.triggerMem,
                    clearConfig.purposeMem, 1, clearConfig.adjThreshold, clearConfig.appCare);
        } else {
            clearRecord =  new ClearRecord(TAG, actionHelper.getEffectiveLevel(), availMemAtStart);
        }

        keepRecord = new KeepRecord(TAG, actionHelper.getEffectiveLevel());
        Logger.info(TAG, "[START] clear_type=" + actionHelper.getBaseLevel() + "[" +
                actionHelper.getEffectiveLevel() + "]," + " available memory:" + MemoryUtil.getAvailableMemoryMb() +
                ", fast=" + fastClear + ", ["+ memChecker.getDescription() + "]");
        clearRecord.markTime(ClearRecord.TimingEvent.CLEAR_ACTION_START);
        ClearSystemService.setUxThread(Process.myTid(), true);
        Trace.traceBegin(Trace.TRACE_TAG_VIEW, "releaseMemory by " + actionHelper.getBaseLevel() + "[" + actionHelper.getEffectiveLevel() + "]");
        releaseMemory(customSortRule);
        finishRelease(reason);
        Trace.traceEnd(Trace.TRACE_TAG_VIEW);
        ClearSystemService.setUxThread(Process.myTid(), false);
    }

    /**
     * Records each uid's processes of the group as skipped with the given reason code and the
     * group's priority pair; nothing is killed here.
     */
    private void forceKillGroup(ProcessEntry appList, int reason) {
        for (Map.Entry<Integer, List<ProcessItem>> cour : appList.processMap.entrySet()) {
            actionHelper.recordSkip(keepRecord,cour.getKey(), appList.getPkgName(),
                    cour.getValue(), appList.getPriorityPair(), reason);
        }
    }

    /**
     * Builds the kill helper with the reclaim goal, installs the skip predicates, then scans in
     * two passes: first processes with adj at or above killSkipMinAdj, then packages on the core
     * list, which runs only if the first pass did not stop the scan. Killed processes join
     * killedProcs. Returns {anon, rss, killed count}.
     */
    private long[] scanWithOomAdj(ArrayList<ProcessItem> sorted, long reclaimedGoal) {
        Logger.debugAssert(TAG, "scanWithOomAdj reclaim target: " + reclaimedGoal);
        long start = SystemClock.uptimeMillis();
        long[] reclaimData= new long[3];
        OomAdjKillHelper helper = new OomAdjKillHelper(sorted, clearRecord, actionHelper, reclaimedGoal);
        setupOomScanFilters(helper);
        List<String> coreAppList = ClearConfigHelper.getInstance().getStringListInto("super_critical_kill_target_list", AppLists.bundledServicePackages);
        Logger.debugAssert(TAG, "super critical target list: " + coreAppList);
        Predicate<ProcessItem> matchCore = proc -> containsPkg(coreAppList, proc);
        boolean limitReached = helper.scanAndKill("adj", false, proc -> adjAboveSkip(proc));
        if (!limitReached) {
            limitReached = helper.scanAndKill("core app", false, matchCore);
        }
        killedProcs.addAll(helper.getKilledList());
        reclaimData[0] = helper.getReclaimedAnon();
        reclaimData[1] = helper.getReclaimedRss();
        reclaimData[2] = helper.getKilledCount();
        Logger.debugAssert(TAG, "scan stopped: " + limitReached + ", anon: " + helper.getReclaimedAnon()
                + ", rss: " + helper.getReclaimedRss() + ", kill cnt=" + helper.getKilledCount()
                + ", time=" + (SystemClock.uptimeMillis() - start) + "ms");
        return reclaimData;
    }

    /**
     * The count limit (default 16) applies only when meminfos is empty; with memory data present
     * this always returns false.
     */
    private boolean reachedKillLimit(Map<Integer, ProcessInfo> meminfos, TimeBudget protectStore) {
        int maxKillCount = ClearConfigHelper.getInstance().getPrefInt("athena_max_killings_in_one_round", 16);
        return meminfos.isEmpty() && protectStore.killedCount >= maxKillCount;
    }

    /**
     * Interleaves system items and app groups stage by stage, system items first within each
     * stage. Example with defaults: system custom adjs [950, 900, 850, 600, 300] and group
     * priorities [10, 25, 45, 70, 90] give 950, 900, 10, 850, 25, 600, 45, 70. The leftover 300
     * item gets keep code 49 and the 90 group is recorded as skipped with 51.
     */
    private List<Object> mergeSortedTargets(List<ProcessItem> sysApps, List<ProcessEntry> appEntries, Map<Integer, Integer> customSortRule) {
        List<Object> elements = new ArrayList<>();
        int sysApp = 0;
        int appEntry = 0;
        Map<Integer, Integer> sortRuleMap;

        if (customSortRule == null) {
            sortRuleMap = CommonUtils.toIntKeyMap(ClearConfigHelper.getInstance().getIntMapInto("memory_guard_proc_sort_rule", defaultSortRule));
        } else {
            sortRuleMap = customSortRule;
        }
        TreeMap<Integer,Integer> sortRule = new TreeMap<>(sortRuleMap);
        for (Map.Entry<Integer,Integer> stage : sortRule.entrySet()) {
            int keepType = stage.getKey();
            int adj = stage.getValue();

            // Each list stops at its first mismatch, so a target behind a mismatch waits for a
            // later stage even if it would qualify now.
            for (; sysApp < sysApps.size(); sysApp++) {
                ProcessItem proc = sysApps.get(sysApp);
                if (proc.getCustomAdj() < adj) break;
                elements.add(proc);
            }

            for (; appEntry < appEntries.size(); appEntry++) {
                ProcessEntry entry = appEntries.get(appEntry);
                if (entry.getPriorityPair().first > keepType) break;
                elements.add(entry);
            }
        }

        for (; sysApp < sysApps.size(); sysApp++) {
            ProcessItem proc = sysApps.get(sysApp);
            actionHelper.recordKeep(keepRecord,proc.getDetailInfo(), 49);
        }
        for (;appEntry < appEntries.size(); appEntry++) {
            ProcessEntry entry = appEntries.get(appEntry);
            forceKillGroup(entry, 51);
        }

        return elements;
    }

    /**
     * For groups whose resolved app-care differs from originPriority.first, it moves processes
     * with adj 900 or above into one new split group per entry, except the main process of a
     * super-locked package. The split group gets the resolved value paired with the old second
     * value, and both groups are flagged split. Emptied uid lists and groups are removed, pid and
     * adj lists are rebuilt, and split groups are appended at the end.
     */
    private void splitCachedAppCare(List<ProcessEntry> appList) {
        boolean enableSplit = ClearConfigHelper.getInstance().getPrefBoolean("split_cached_appcare_enable", true);
        if (!enableSplit) {
            Logger.warn(TAG, "no support to split cached appcare");
            return;
        }
        List<ProcessEntry> splits = new ArrayList<>();
        List<Integer> pids = new ArrayList<>();
        int lockImportance = dataHelper.getImportance(111);
        Iterator<ProcessEntry> appIter = appList.listIterator();
        while (appIter.hasNext()) {
            ProcessEntry entry = appIter.next();
            ProcessEntry split = null;
            int adjImportance = dataHelper.resolveAppCareValue(entry.getPriorityPair().first, entry.getCgroupIds());
            // Equal values mean the processes keep their current app-care, so nothing is split.
            if (adjImportance == entry.originPriority.first) continue;

            Iterator<Map.Entry<Integer, List<ProcessItem>>> cgroup = entry.getProcessMap().entrySet().iterator();
            while (cgroup.hasNext()) {
                List<ProcessItem> procList = cgroup.next().getValue();
                Iterator<ProcessItem> iterator = procList.listIterator();
                while (iterator.hasNext()) {
                    ProcessItem item = iterator.next();
                    if (item.getAdj() >= 900 && !isSuperLockMainProcess(entry, item, lockImportance)) {
                        if (split == null) {
                            split = new ProcessEntry(entry.packageName, entry.userId);
                            split.setPriorityPair(new Pair<>(adjImportance, entry.getPriorityPair().second));
                            split.setAppCareValue(adjImportance);
                            splits.add(split);
                            split.setSplit(true);
                            entry.setSplit(true);
                        }
                        split.addProcess(item);
                        pids.add(item.getPid());
                        iterator.remove();
                    }
                }
                if (procList.isEmpty()) {
                    cgroup.remove();
                }
            }
            if (entry.getProcessMap().isEmpty()) {
                appIter.remove();
                continue;
            }
            // The pid and adj lists are rebuilt from the processes that remain so they do not list
            // moved processes.
            entry.getPidList().clear();
            entry.getAdjList().clear();

            Iterator<List<ProcessItem>> itr = entry.getProcessMap().values().iterator();
            while (itr.hasNext()) {
                List<ProcessItem> procList = itr.next();
                for (ProcessItem item : procList) {
                    entry.getPidList().add(item.getPid());
                    entry.getAdjList().add(item.getAdj());
                }
            }
        }
        appList.addAll(splits);
    }

    /**
     * Copies memory per process from KB to MB and sums it per group. Integer division truncates,
     * so 1535 KB gives 1 MB and group totals are sums of truncated values. Processes without data
     * add 0 and keep the values they had before.
     */
    public static void fillProcMemInfo(List<ProcessEntry> entries, Map<Integer, ProcessInfo> memInfos) {
        for (ProcessEntry entry : entries) {
            long totalRss = 0;
            long totalAnon = 0;
            long swapAnon = 0;
            Iterator<Map.Entry<Integer, List<ProcessItem>>> iterator = entry.getProcessMap().entrySet().iterator();
            while (iterator.hasNext()) {
                List<ProcessItem> procList = iterator.next().getValue();
                for (ProcessItem proc : procList) {
                    ProcessInfo memInfo = memInfos.get(proc.getPid());
                    if (memInfo != null) {
                        proc.setRssMb(memInfo.rss / 1024L);
                        proc.setAnonMb(memInfo.anon / 1024L);
                        proc.setSwapMb(memInfo.swap / 1024L);
                        totalRss += proc.getRssMb();
                        totalAnon += proc.getAnonMb();
                        swapAnon += proc.getSwapMb();
                    }
                }
            }
            entry.setRss(totalRss);
            entry.setAnon(totalAnon);
            entry.setSwap(swapAnon);
        }
    }

    /**
     * For each importance group of recent tasks, adds one RecentTaskCleanup group keyed by the
     * first task's package and user, with priority (importance, max app-care value). miniProgram
     * is set so releaseMemoryInner hands it to cleanup. Nothing is added when the feature is off
     * or the launcher is in front.
     */
    private void appendMiniProgram(List<ProcDetailInfo> procs, List<ProcessEntry> entries, List<ActivityManager.RecentTaskInfo> latestTasks) {
        boolean enableAppend = ClearConfigHelper.getInstance().getPrefBoolean("memory_guard_append_remove_mini_program_enable", true);
        if (!enableAppend) {
            Logger.warn(TAG, "no support to append remove mini program");
            return;
        }
        if (isInLauncher()) {
            Logger.warn(TAG, "current is in launcher, no support to handle mini program");
            return;
        }
        Map<Integer, List<ActivityManager.RecentTaskInfo>> miniGroups = dataHelper.groupRecentTasks(latestTasks);
        for (Map.Entry<Integer, List<ActivityManager.RecentTaskInfo>> entry : miniGroups.entrySet()) {
            Integer importance = entry.getKey();
            List<ActivityManager.RecentTaskInfo> taskInfos = entry.getValue();

            if (CollectionUtils.isEmpty(taskInfos)) {
                continue;
            }
            String packageName = ProcessInfoTracker.getTaskPackageName(taskInfos.get(0));
            boolean isPkgValid = !TextUtils.isEmpty(packageName);
            if (isPkgValid) {
                int userId = taskInfos.get(0).userId;
                ProcessEntry appEntry = new RecentTaskCleanup(procs, taskInfos, packageName, userId);
                appEntry.setPriorityPair(Pair.create(importance, dataHelper.getMaxAppCareValue()));
                appEntry.miniProgram = true;
                entries.add(appEntry);
            }
        }
    }

    private void markRecentTasks(List<ProcessEntry> entries, List<ActivityManager.RecentTaskInfo> tasks) {
        if (CollectionUtils.isEmpty(tasks)) {
            return;
        }
        // match by package name and user id
        for (int taskIndex = 0; taskIndex < tasks.size(); taskIndex++) {
            ActivityManager.RecentTaskInfo task = tasks.get(taskIndex);
            String pkgName = ProcessInfoTracker.getTaskPackageName(task);
            boolean isPkgValid = !TextUtils.isEmpty(pkgName);
            if (isPkgValid) {
                int userId = task.userId;
                for (ProcessEntry app : entries) {
                    if (pkgName.equals(app.getPkgName()) && userId == app.getUserId()) {
                        app.setRecentIndex(taskIndex);
                    }
                }
            }
        }
    }

    /**
     * Flattens all groups into their processes, dropping null items; null input gives an empty
     * list.
     */
    private ArrayList<ProcessItem> collectProcs(List<ProcessEntry> apps) {
        ArrayList<ProcessItem> result = new ArrayList<>();

        if (apps != null) {
            for(ProcessEntry entry : apps) {
                for(Map.Entry<Integer, List<ProcessItem>> cour : entry.getProcessMap().entrySet()) {
                    for(ProcessItem proc : cour.getValue()) {
                        if (proc != null) {
                            result.add(proc);
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * No index (-1) sorts first; otherwise the higher index comes first. Example: (-1, 3) gives
     * -1, and (2, 5) gives 1, putting 5 before 2.
     */
    private int compareRecentIndex(int rc1, int rc2) {
        if (rc1 == -1 && rc2 == -1) {
            return 0;
        } else if (rc1 == -1) {
            // Set the process to the front of the list
            return -1;
        } else if (rc2 == -1) {
            return 1;
        } else {
            int compare = Integer.compare(rc2, rc1);
            return compare;
        }
    }


    /**
     * Splits processes with splitByForceCast. The first half becomes ranked system items,
     * pre-killed when releaseSys is true, and the second half becomes ranked groups, then both are
     * merged. Returns null when memChecker exists and system kills already freed enough memory, so
     * app groups are never built in that case.
     */
    private List<Object> collectTargets(List <ProcDetailInfo> processDetailInfos, Map<Integer, ProcessInfo> meminfos, Map<Integer, Integer> customSortRule, TimeBudget protectStore, boolean preRelease, boolean releaseSys) {
        Pair<List<ProcDetailInfo>, List<ProcDetailInfo>> splitData = actionHelper.splitByForceCast(processDetailInfos);

        Trace.traceBegin(Trace.TRACE_TAG_VIEW, "obtain all tasks");
        List<ActivityManager.RecentTaskInfo> allTasks = RecentTaskUtils.getAllRecentTasks(NativeMethodWrapper.getCurrentUser());
        Trace.traceEnd(Trace.TRACE_TAG_VIEW);

        Trace.traceBegin(Trace.TRACE_TAG_VIEW, "sort system app");
        List<ProcessItem> orderedSys = sortSystemProcs(splitData.first, allTasks, meminfos);
        Trace.traceEnd(Trace.TRACE_TAG_VIEW);
        if (releaseSys) {
            Trace.traceBegin(Trace.TRACE_TAG_VIEW, "pre release system app");
            orderedSys = releaseSystemProcs(orderedSys, customSortRule, protectStore, meminfos);
            Trace.traceEnd(Trace.TRACE_TAG_VIEW);
        }
        if (memChecker != null && !memChecker.needsRelease(protectStore)) {
            Logger.warn(TAG, "the memory of  releasing system app processes  is enough");
            Logger.info(TAG, "" + " killed " + protectStore.killedCount
                    + ", reclaimed " + protectStore.reclaimedAnon + "MB(" + protectStore.reclaimedRss + "MB), " + protectStore.reclaimedSwap);
            return null;
        }
        Trace.traceBegin(Trace.TRACE_TAG_VIEW, "sort no system app");
        List<ProcessEntry> orderedApps = buildAppGroups(splitData.second, allTasks, meminfos, preRelease);
        Trace.traceEnd(Trace.TRACE_TAG_VIEW);

        List<Object> elements = mergeSortedTargets(orderedSys, orderedApps, customSortRule);
        if (elements == null) {
            Logger.warn(TAG, "this is no process in running");
        }
        return elements;
    }

    /**
     * Groups processes by package and user id. A group takes its uid from the last non-isolated
     * process seen. The output order follows the ArrayMap, not the input.
     */
    @VisibleForTesting
    public static List<ProcessEntry> groupByPkg(List<ProcDetailInfo> processDetailInfos) {
        Map<Pair<String, Integer>, ProcessEntry> map = new ArrayMap<>();
        for (ProcDetailInfo detailInfo : processDetailInfos) {
            Pair<String, Integer> pair = Pair.create(detailInfo.pkgName, detailInfo.userId);
            ProcessEntry entry = map.getOrDefault(pair, new ProcessEntry(detailInfo.pkgName, detailInfo.userId));
            if (!Process.isIsolated(detailInfo.uid)) {
                entry.setUid(detailInfo.uid);
            }
            entry.addProcDetail(detailInfo);
            map.put(pair, entry);
        }
        return new ArrayList<>(map.values());
    }

    /**
     * Prints the ranked targets without pre-killing system items (releaseSys false). The fifth
     * argument selects the pre-release app-care path. Its rule is the defaults plus a last stage
     * 100→200, so groups up to priority 100 and system items down to custom adj 200 are listed.
     */
    public void dump(PrintWriter pw, String[] args) {
        if (pw == null || args == null) return;
        boolean fastClear =  args.length >= 5 ? Boolean.parseBoolean(args[4]): false;
        Map<Integer, ProcessInfo> memInfos = MemoryInfoUtils.getAllMemoryDetailMap();
        List<ProcDetailInfo> processDetailInfos = actionHelper.getRunningProcesses();
        if(CollectionUtils.isEmpty(processDetailInfos)) {
            pw.println("this is no process in running");
            return;
        }
        TimeBudget protectStore = new TimeBudget();
        Map<Integer, Integer> customSortRule= new ArrayMap<>();
        customSortRule.put(100, 200);
        customSortRule.put(79, 500);
        customSortRule.put(59, 500);
        customSortRule.put(39, 800);
        customSortRule.put(19, 900);
        List<Object> elements = collectTargets(processDetailInfos, memInfos, customSortRule, protectStore, fastClear, false);
        pw.println("Currently running process by sorted:");
        for(Object element : elements) {
            if(element instanceof ProcessEntry) {
                ProcessEntry entry = (ProcessEntry) element;
                pw.println("Package:" + entry.getPkgName()
                        + " u" + entry.getUserId()
                        + " uid:" + entry.getUid()
                        + " appcare:" + entry.getPriorityPair()
                        + " appcares:" + entry.getCgroupIds().toString()
                        + " proc split:" + (entry.isSplit() ? "true" : "false")
                        + " adj:" + entry.getAdjList().toString()
                        + " lru:" + entry.getRecentIndex()
                        + " rss:" + entry.getRssMb() + "MB"
                        + " anon:" + entry.getAnonMb() + "MB"
                        + " swap:" + entry.getSwapMb() + "MB");
                for(Map.Entry<Integer, List<ProcessItem>> cour : entry.getProcessMap().entrySet()) {
                    for(ProcessItem procE : cour.getValue()) {
                        pw.println("  -  Process:" + procE.getProcName()
                                + " u" + procE.getUserId()
                                + " uid:" + procE.getUid()
                                + " adj:" + procE.getAdj()
                                + " custom adj:" + procE.getCustomAdj()
                                + " rss:" + procE.getRssMb() + "MB"
                                + " anon:" + procE.getAnonMb() + "MB"
                                + " swap:" + procE.getSwapMb() + "MB"
                                + " packageName:" + procE.getPkgName());
                    }
                }
            } else if(element instanceof ProcessItem) {
                ProcessItem procE = (ProcessItem) element;
                pw.println("Process:" + procE.getProcName()
                        + " u" + procE.getUserId()
                        + " uid:" + procE.getUid()
                        + " adj:" + procE.getAdj()
                        + " custom adj:" + procE.getCustomAdj()
                        + " lru:" + procE.getLruIndex()
                        + " rss:" + procE.getRssMb() + "MB"
                        + " anon:" + procE.getAnonMb() + "MB"
                        + " swap:" + procE.getSwapMb() + "MB"
                        + " packageName:" + procE.getPkgName());
            }
        }
    }

    public void dumpAction(PrintWriter pw, String[] args) {
        if (pw == null || args == null) return;
        dataHelper.dumpAppCare(pw, args);
    }

    /**
     * Keeps one value per package key: the first id, or the minimum app-care value for an empty
     * list. Keys with null lists are dropped.
     */
    @VisibleForTesting
    Map<AppCareInfo, Integer> toAppcareMap(Map<AppCareInfo, List<Integer>> appIdMap) {
        Map<AppCareInfo, Integer> appcareMap = new ArrayMap<>();
        for (Map.Entry<AppCareInfo, List<Integer>> entry : appIdMap.entrySet()) {
            List<Integer> ids = entry.getValue();
            if (ids == null) continue;
            appcareMap.put(entry.getKey(), ids.isEmpty() ? dataHelper.getMinAppCareValue() : ids.get(0));
        }
        return appcareMap;
    }

    /**
     * Runs the same grouping pipeline as buildAppGroups but with fresh memory data and no sorting.
     * Returns null when there are no processes.
     */
    public ProcessMap<ProcessEntry> buildProcessMap(List<ProcDetailInfo> procList) {
        if (CollectionUtils.isEmpty(procList)) return null;
        List<ActivityManager.RecentTaskInfo> allTasks = RecentTaskUtils.getAllRecentTasks(NativeMethodWrapper.getCurrentUser());
        List<ProcessEntry> entries = groupByPkg(procList);
        Map<Integer, List<AppCareInfo>> appcares = dataHelper.getAppCareInfo(procList, allTasks);
        applyAppCare(entries, BaseAppCare.invertToPackageLevels(appcares));
        appendMiniProgram(procList, entries, allTasks);
        splitCachedAppCare(entries);
        markRecentTasks(entries, allTasks);
        Map<Integer, ProcessInfo> memInfos = MemoryInfoUtils.getAllMemoryDetailMap();
        fillProcMemInfo(entries, memInfos);
        return toProcessMap(entries);
    }

    /**
     * True when any package in foreground state 1 matches a launcher package by name; user ids are
     * not compared.
     */
    public boolean isInLauncher() {
        List<AppCareInfo> launcherApps = SystemResState.getCurrentUserDepends(context);
        synchronized (stateLock) {
            List<PackageStateInfo> foregrounds = StateManager.getInstance().getPackageStates(1);
            for (PackageStateInfo fg : foregrounds) {
                for (AppCareInfo home : launcherApps) {
                    if (home.getPackageName().equals(fg.getPackageName())) {
                        return true;
                    }
                }
            }

            return false;
        }
    }

    /**
     * Matches the group against recentUsedApps by package name and user id. On a match it records
     * the group's processes under its first uid as skipped with code 15, using -1 as the key when
     * the sparse array is empty.
     */
    public boolean skipTopRelated(ProcessEntry entry) {
        String pkgName = entry.getPkgName();
        synchronized (stateLock) {
            if (null == recentUsedApps) return false;
            for (AppCareInfo app : recentUsedApps) {
                if (app.getPackageName().equals(pkgName) && NativeMethodWrapper.getUserId(app.getUid()) == entry.getUserId()) {
                    Logger.debugAssert(TAG, "skip top related app " + pkgName);
                    int uid = entry.getIndexSparse().size() == 0 ? -1 : entry.getIndexSparse().valueAt(0);
                    actionHelper.recordSkip(keepRecord,entry.getUid(), entry.getPkgName(), entry.getProcessMap().get(uid), entry.getPriorityPair(),
                            15);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Drops the request while a round is running, when the checker is null, or when the config
     * fails to load. releasing is set before the message is posted, so a second caller sees it at
     * once. The override level is set here, and reason travels in arg1 to finishRelease.
     */
    public void requestRelease(int reason, ReleaseParam thresholdParam, boolean fastClear, int clearType, Map<Integer, Integer> customSortRule, List<String> allowedApps) {
        if (releasing) {
            Logger.info(TAG, "[" + actionHelper.getEffectiveLevel() + "] memory is being released, no need to release repeatedly");
            return;
        }

        if (thresholdParam == null) {
            Logger.warn(TAG, "[" + actionHelper.getEffectiveLevel() + "] memory checker is null");
            return;
        }

        if (!actionHelper.loadClearConfig("memory_guard_2", 392)) {
            Logger.warn(TAG, "failed to initialize with config.");
            return;
        }

        releasing = true;
        actionHelper.setOverrideLevel(clearType);
        ReleaseRequest params = new ReleaseRequest();
        params.fastClear = fastClear;
        params.clearChecker = thresholdParam;
        params.customFilters = allowedApps;
        params.adjMap = customSortRule;
        // obtainMessage stores this as obj, but obj is then replaced by the request, which is what
        // onStartRelease reads.
        Message message = handler.obtainMessage(ReleaseHandler.MSG_START_RELEASE, this);
        message.arg1 = reason;
        message.obj = params;
        handler.sendMessage(message);
    }

    public void releaseMemory(Map<Integer, Integer> customSortRule) {
        refreshRunningSet(false);
        // An empty snapshot is only logged; the round goes on and the kill-count limit applies.
        memInfoMap = MemoryInfoUtils.getAllMemoryDetailMap();
        if (memInfoMap.isEmpty()) {
            Logger.warn(TAG, "get mem data failed");
        }

        Trace.traceBegin(Trace.TRACE_TAG_VIEW, "obtain processDetailInfos");
        List <ProcDetailInfo> procList = actionHelper.getRunningProcesses();
        Trace.traceEnd(Trace.TRACE_TAG_VIEW);

        // With no processes the method returns, and onStartRelease still runs finishRelease
        // afterwards.
        if(CollectionUtils.isEmpty(procList)) {
            Logger.warn(TAG, "this is no process in running");
            return;
        }
        clearRecord.recordAliveThirdPartyPackage(procList);
        // Filters are rebuilt each round, so they reflect the state at the start of this round.
        stateFilter = actionHelper.createStaticList();
        killFilter = actionHelper.createDynamicList();
        TimeBudget protectStore = new TimeBudget();

        Trace.traceBegin(Trace.TRACE_TAG_VIEW, "obtain releasedApps");
        List<Object> elements = collectTargets(procList, memInfoMap, customSortRule, protectStore, fastClear, true);
        Trace.traceEnd(Trace.TRACE_TAG_VIEW);

        if (elements!= null) {
            releaseMemoryInner(elements, protectStore, memInfoMap);
        }
    }

    /**
     * Installs the skip predicates and comparator for the OOM-adj scan. A process matches when its
     * adj is 0 or below, its package is in the recent task list, on the force-skip list, carries a
     * whitelisted app-care, is self-protected, or is in the custom filter list (when non-empty).
     * The order is higher adj first.
     */
    void setupOomScanFilters(OomAdjKillHelper helper) {

        List<String> recentUsedApps = SystemResState.getTaskPackages(context, 1, false);
        Logger.debugAssert(TAG, "recentUsedApps: " + recentUsedApps);

        List<String> forceSkipApps = ClearConfigHelper.getInstance().getStringListInto("scan_oom_adj_force_skip_list", AppLists.wechatPackages);
        Logger.debugAssert(TAG, "scan oomadj force skip list: " + forceSkipApps);

        List<Integer> appcareWhiteList = dataHelper.mapImportances(ClearConfigHelper.getInstance().getIntListInto("scan_oom_adj_appcare_white_list", appCareWhiteList));
        Logger.debugAssert(TAG, "scan oomadj appcare white list: " + appcareWhiteList);

        List<String> selfProtectApps = CommonFilterList.loadStageOneList(context);
        Logger.debugAssert(TAG, "scan oomadj selfProtectApps: " + selfProtectApps);


        Logger.debugAssert(TAG, "scan oomadj customFilterList: " + customFilterList);

        ArrayList<Predicate<ProcessItem>> predicates = new ArrayList<>();
        predicates.add(a -> hasNoAdj(a));
        predicates.add(a -> isInList(recentUsedApps, a));
        predicates.add(a -> isForceSkip(forceSkipApps, a));
        predicates.add(a -> isAppCareSkip(appcareWhiteList, a));
        predicates.add(a -> isSelfProtect(selfProtectApps, a));
        if (!CollectionUtils.isEmpty(customFilterList)) {
            predicates.add(a -> isCustomFiltered(a));
        }

        helper.preScan(((o1, o2) -> compareAdj(o1, o2)), predicates.toArray(new Predicate[predicates.size()]));
    }


    /**
     * When a round is already running, the request is passed to the screen-on action instead of
     * being queued. The flag is set before sending, and it is cleared only by handleSpeedClear.
     */
    public void requestSpeedClear(Bundle extras) {
        boolean enableSplit = ClearConfigHelper.getInstance().getPrefBoolean("simple_speed_clear_enabled", false);
        if (!enableSplit) {
            Logger.warn(TAG, "no support to handle simple speed clear process");
            return;
        }
        if (releasing) {
            Logger.warn(TAG, "memory releaser is being releasing, trigger scene-speed clear");
            // While a round runs, the extras go to the screen-on action and nothing is queued
            // here.
            ScreenOnClearAction.getInstance().onRemainingCountChanged(extras);
        } else {
            releasing = true;
            Message message = handler.obtainMessage(ReleaseHandler.MSG_HANDLE_SPEED_CLEAR, extras);
            handler.sendMessage(message);
        }
    }

    /**
     * Kills or stops apps from the LRU list that are active but in no protection bucket. The
     * current app is kept at importance 0 and the previous one at 26, and remainingCount limits
     * the recent apps kept at importance 26. Missing Bundle ints read as 0, and any zero among
     * count, current uid and previous uid ends the call early with releasing cleared.
     */
    public void handleSpeedClear(Message msg) {
        long t0 = SystemClock.uptimeMillis();

        ClearSystemService.setUxThread(Process.myTid(), true);
        ClearRecord cRec = new ClearRecord("", 73);
        cRec.markTime(ClearRecord.TimingEvent.CLEAR_ACTION_START);
        Bundle data = (Bundle) msg.obj;

        int remainingCount = data.getInt("remainingCount", 0);
        int requestId = data.getInt("requestId", -2);
        int curUid = data.getInt("curUid", 0);
        int lastUseUid = data.getInt("prevUid", 0);
        String curPkgName = data.getString("curPkgName", null);
        String prevPkgName = data.getString("prevPkgName", null);

        if (remainingCount == 0 || curUid == 0 || lastUseUid == 0) {
            Logger.info(TAG, "do not have Pkg info, skip.");
            releasing = false;
            ClearSystemService.setUxThread(Process.myTid(), false);
            return;
        }

        AppCareInfo currentApp = AppCareInfo.of(curPkgName, curUid);
        AppCareInfo alterPrev = AppCareInfo.of(prevPkgName, lastUseUid);

        long availBefore = MemoryUtil.getAvailableMemoryMb();
        String logTag = "[START] clear_type:speed, " + availBefore + "MB, " + remainingCount + ", " + currentApp + ", " + alterPrev;
        Logger.info(TAG, logTag);
        Trace.traceBegin(Trace.TRACE_TAG_VIEW, logTag);
        List<AppCareInfo> activeApps = SystemStateManager.getInstance().getActiveApps();
        List<AppCareInfo> historyApps = SystemStateManager.getInstance().getLruApps();
        ImportanceBuckets importanceBuckets = new ImportanceBuckets(activeApps, remainingCount);
        importanceBuckets.addPriorityEntry(0, currentApp);
        importanceBuckets.addPriorityEntry(26, alterPrev);

        // The process cache gets the bucket groups, each tagged with every importance it was
        // assigned.
        actionHelper.setProcessCache(importanceBuckets.getGroups());

        logSlowOp(t0, "speed clear: finish get filter list");

        Trace.traceBegin(Trace.TRACE_TAG_VIEW, "find targets");

        List<String> packageNames = new ArrayList<>();
        List<Integer> userIds = new ArrayList<>();
        ArrayList<Integer> uids = new ArrayList<>();
        ArrayList<String> procTags = new ArrayList<>();
        Map<Integer, Set<Integer>> keepInfo = new ArrayMap<>();
        // Walks the LRU list from its last entry to its first and considers only active apps in
        // the app uid range. Apps found in a bucket are recorded in keepInfo under their
        // importance; the rest become targets.
        for (int i = historyApps.size() - 1; i >= 0; i--) {
            AppCareInfo historyApp = historyApps.get(i);
            if (!activeApps.contains(historyApp) || !UserHandle.isApp(historyApp.getUid())) {
                continue;
            }

            int keepType = importanceBuckets.findKeepType(historyApp);
            if (keepType != -1) {
                Set<Integer> uidKeeps = keepInfo.get(keepType);
                if (null == uidKeeps) {
                    uidKeeps = new ArraySet<>();
                    keepInfo.put(keepType, uidKeeps);
                }
                uidKeeps.add(historyApp.getUid());
                Logger.debugAssert(TAG, "skip pkg: " + historyApp + " for keeptype: " + keepType);
                continue;
            }
            cRec.recordAppClearInfo(toProcDetail(historyApp), 73, null);
            uids.add(historyApp.getUid());
            packageNames.add(historyApp.getPackageName());
            userIds.add(UserHandle.getUserId(historyApp.getUid()));
            procTags.add(historyApp.getPackageName() + "|" + historyApp.getUid());
        }

        Logger.debugAssert(TAG, "speed clear, target pkgname: " + packageNames + "target user list: " + userIds);
        logSlowOp(t0, "speed clear: finish find targets");
        Trace.traceEnd(Trace.TRACE_TAG_VIEW);

        Trace.traceBegin(Trace.TRACE_TAG_VIEW, "perform clear apps");
        cRec.markTime(ClearRecord.TimingEvent.EXECUTE_KILL_START);

        int numClear = 0;
        boolean onlyKill = data.getBoolean("onlyKill");
        // onlyKill kills each pid of the target uids and counts successful kills. Otherwise pids
        // are counted before the packages are force-stopped.
        if (onlyKill) {
            SparseArray<List<Integer>> killdInfo = killUids(uids, packageNames, 73);
            Logger.info(TAG, "finish kill targets: " + (SystemClock.uptimeMillis() - t0) + "ms");
            cRec.markTime(ClearRecord.TimingEvent.CLOSE_OUT_WORK_START);
            for (int k = 0; k < killdInfo.size(); k++) {
                int uid = killdInfo.keyAt(k);
                for (Integer pid : killdInfo.valueAt(k)) {
                    ClearSystemService.recordKillReason(pid, uid, 73, "");
                    numClear++;
                }
            }
        } else {
            for (Integer uid : uids) {
                numClear += ProcessInfoTracker.getPidsInUid(uid).size();
            }
            AthenaAmManagerProxy.getInstance().forceStopPackages(packageNames, userIds);
            cRec.markTime(ClearRecord.TimingEvent.CLOSE_OUT_WORK_START);
        }

        // releasing is cleared before the report so a new request can be accepted while reporting
        // runs.
        releasing = false;
        ClearSystemService.setUxThread(Process.myTid(), false);
        Trace.traceEnd(Trace.TRACE_TAG_VIEW);

        cRec.markTime(ClearRecord.TimingEvent.CLEAR_ACTION_COMPLETE);
        long availAfter = MemoryUtil.getAvailableMemoryMb();
        // Target uids fill the force-stop slot or the kill slot depending on onlyKill, and the
        // other slot gets null.
        AthenaAmManagerProxy.getInstance().reportKill(
                requestId,
                "speedclear",
                onlyKill ? null : uids,
                onlyKill ? uids : null,
                keepInfo,
                cRec.getAllStageTime(),
                0L,
                0L,
                numClear,
                procTags);
        logSlowOp(t0, "speedclear: finish doClean: " + availBefore + ", " + availAfter +
                ", clear pkgs:" + packageNames + ", killed pid count:" + numClear);

        Logger.info(TAG, "[FINISH] type=speed, " + availAfter + "MB, pkgSize:" + packageNames.size() + ", duration:"
                + cRec.getTotalTime() + "ms");
        Trace.traceEnd(Trace.TRACE_TAG_VIEW);
    }

    /**
     * Gives each group the highest predicted pair values across its uids, starting from the
     * minimum app-care value, and collects the raw importances. Example: uid A predicted (30, 5)
     * and uid B (20, 40) give (30, 40). A group with no match gets (min, min). Null or empty input
     * leaves every group unchanged.
     */
    public void applyAppCare(List<ProcessEntry> entries, Map<AppCareInfo, List<Integer>> appCares) {
        if (appCares == null || appCares.isEmpty()) return;
        Map<AppCareInfo, Integer> appIdMap = toAppcareMap(appCares);
        Map<AppCareInfo, Pair<Integer, Integer>> appresult = dataHelper.computePredictedAppCares(context, appIdMap);
        if (CommonUtils.isPreRelease(context)) {
            // Statistics are recorded on the handler thread, and only when
            // CommonUtils.isPreRelease(context) is true.
            handler.post(() -> recordAppCare(appresult));
        }
        for (ProcessEntry entry : entries) {
            int adjImportance = dataHelper.getMinAppCareValue();
            int groupImportance = dataHelper.getMinAppCareValue();
            Iterator<Integer> it = entry.getProcessMap().keySet().iterator();
            while (it.hasNext()) {
                int uid = it.next();
                AppCareInfo key = AppCareInfo.of(entry.getPkgName(), uid);
                Pair<Integer, Integer> result = appresult.get(key);
                if (null != result) {
                    adjImportance = Math.max(adjImportance, result.first);
                    groupImportance = Math.max(groupImportance, result.second);
                }
                List<Integer> importances = appCares.get(key);
                if (null != importances) {
                    entry.addAppCares(importances);
                }
            }
            entry.setPriorityPair(Pair.create(adjImportance, groupImportance));
        }
    }

    /**
     * Runs the OOM-adj scan outside a round with an 8000 reclaim goal. It reloads killSkipMinAdj
     * and uses whatever minAppCareAdj the last round set (0 before any round).
     */
    public void preScanOomAdj() {
        killSkipMinAdj = ClearConfigHelper.getInstance().getPrefInt("oomadj_kill_skip_min_adj", 800);
        int minScanAdj = ClearConfigHelper.getInstance().getPrefInt("scan_oom_adj_min_appcare", 59);

        List <ProcDetailInfo> procList = actionHelper.getRunningProcesses();

        if(CollectionUtils.isEmpty(procList)) {
            Logger.warn(TAG, "this is no process in running");
            return;
        }
        Map<Integer, ProcessInfo> meminfos = MemoryInfoUtils.getAllMemoryDetailMap();
        List<ProcessEntry> entries = groupByPkg(procList);
        List<ActivityManager.RecentTaskInfo> allTasks = RecentTaskUtils.getAllRecentTasks(NativeMethodWrapper.getCurrentUser());
        Map<Integer, List<AppCareInfo>> appcares = dataHelper.getAppCareInfoForType(procList, allTasks, minAppCareAdj);
        applyAppCare(entries, BaseAppCare.invertToPackageLevels(appcares));
        fillProcMemInfo(entries, meminfos);

        ArrayList<ProcessItem> procs = collectProcs(entries);
        scanWithOomAdj(procs, 8000L);
    }

    /**
     * Does nothing unless a round is running and refresh is true; then the running-app list
     * replaces recentUsedApps.
     */
    public void refreshRunningSet(boolean refresh) {
        if (!releasing) return;
        synchronized (stateLock) {
            if (refresh) {
                recentUsedApps = collectRunningApps();
            }
        }
    }

    /**
     * Measures from t0, not from the previous call, so each log shows the total time spent so far
     * once it exceeds 10 ms.
     */
    void logSlowOp(long t0, String tag) {
        long elapsed = SystemClock.uptimeMillis() - t0;
        if (elapsed > 10) {
            Logger.debugAssert(TAG, "Slow operation: took " + elapsed + "ms, now at " + tag);
        }
    }

    /**
     * Builds each group's description as a side effect. Null groups are skipped, and a later group
     * with the same package and user replaces an earlier one.
     */
    public ProcessMap<ProcessEntry> toProcessMap(List<ProcessEntry> apps) {
        ProcessMap<ProcessEntry> procMap = new ProcessMap<>();
        for (ProcessEntry entry : apps) {
            if (null == entry)
                continue;
            buildDescription(entry);
            procMap.put(entry.getPkgName(), entry.getUserId(), entry);
        }
        return procMap;
    }

    /**
     * Carries request parameters from requestRelease to onStartRelease through the message
     * payload.
     */
    static class ReleaseRequest {
        public boolean fastClear;
        public ReleaseParam clearChecker;
        public List<String> customFilters;
        public Map<Integer, Integer> adjMap;
    }

    /**
     * Handles the two messages on the shared looper; unknown codes are ignored.
     */
    private final class ReleaseHandler extends Handler {
        private static final int MSG_START_RELEASE = 0;
        private static final int MSG_HANDLE_SPEED_CLEAR = 2;

        public ReleaseHandler(Looper thread) {
            super(thread, null, true);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case ReleaseHandler.MSG_START_RELEASE:
                    onStartRelease(msg);
                    break;
                case ReleaseHandler.MSG_HANDLE_SPEED_CLEAR:
                    handleSpeedClear(msg);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Protection buckets for speed clear. groupsByImportance maps each importance to its apps, and
     * groups holds one ProcessEntry per package and user with every importance it received.
     * findKeepType returns the first importance, in map iteration order, whose list holds the app,
     * or -1.
     */
    private class ImportanceBuckets {

        public int findKeepType(AppCareInfo target) {
            for (Map.Entry<Integer, List<AppCareInfo>> entry: groupsByImportance.entrySet()) {
                List<AppCareInfo> value = entry.getValue();
                if (value != null && value.contains(target)) {
                    return entry.getKey();
                }
            }
            return -1;
        }

        public ProcessMap<ProcessEntry> getGroups() {
            return groups;
        }

        ArrayMap<Integer, List<AppCareInfo>> groupsByImportance;
        ProcessMap<ProcessEntry> groups;

        private ProcessEntry getOrCreateGroup(AppCareInfo app) {
            if (null == app)
                return null;
            ProcessEntry process = groups.get(app.getPackageName(), app.getUserId());
            if (null == process) {
                process = new ProcessEntry(app.getPackageName(), app.getUserId());
                groups.put(app.getPackageName(), app.getUserId(), process);
            }
            return process;
        }

        /**
         * Creates a group for every active app with its index in the recent list (-1 when absent),
         * then fills the buckets. The same app can land in several buckets. targetSize caps the
         * recent apps protected at importance 26.
         */
        public ImportanceBuckets(List<AppCareInfo> activeApps, int targetSize) {
            groupsByImportance = new ArrayMap<>();
            groups = new ProcessMap<>();
            Trace.traceBegin(Trace.TRACE_TAG_VIEW, "ClearImportance");
            List<AppCareInfo> recentApps = new MiniProgramRecentTaskProvider(NativeMethodWrapper.getCurrentUser()).getRecentAppInfos(ClearConfigHelper.getInstance().getPrefInt("recent_used_app_count_threshold", Integer.MAX_VALUE));

            for (AppCareInfo app: activeApps) {
                ProcessEntry process = getOrCreateGroup(app);
                if(null != process) {
                    process.setRecentIndex(recentApps.indexOf(AppCareInfo.of(app.getPackageName(), app.getUid())));
                }
            }

            addPriority(0, SystemResState.getForegroundDepends(context));
            List<String> homeApps = DependUtils.toStringList(DependUtils.getHomeComponents(context));
            addPriority(15, SystemStateManager.getInstance().getAppsByPackages(homeApps));
            addPriority(48, dataHelper.filterDeepClearPolicyApps(activeApps));
            addPriority(28, SystemResState.getPipAppDepends());
            addPriority(15, SystemResState.getGpsDepends());
            addPriority(4, dataHelper.getAppCaresBySource(activeApps));
            addPriority(4, dataHelper.filterHeavyAppCares(activeApps));
            addPriority(22, dataHelper.getFixedAppCaresFiltered(activeApps));
            addPriority(2, SystemResState.getAudioAppDepends(context));
            addPriority(40, SystemResState.getBluetoothDepends());
            addPriority(36, SystemResState.getVpnDepends());
            addPriority(23, SystemResState.getGpsDepends());
            addPriority(1, SystemResState.getSystemDepends());
            addPriority(3, DependUtils.getAllPackageUsers());
            addPriority(7, SystemResState.getRunningUsersWallpaperDepends(context));
            addPriority(33, SystemResState.getAudioDepends());
            addPriority(8, SystemResState.getBackgroundDepends());
            addPriority(9, CommonFilterList.getRecentLockListAllUsers());
            addPriority(26, new MiniProgramRecentTaskProvider(NativeMethodWrapper.getCurrentUser()).getRecentAppInfos(targetSize));
            addSystemPriorities();
            Trace.traceEnd(Trace.TRACE_TAG_VIEW);
        }

        /**
         * Adds the protect lists, then the policy-based buckets. A missing policy skips those.
         * filterType above 0 sets how many user packages get importance 6, and the
         * foreground-service flag adds importance 41.
         */
        private void addSystemPriorities() {
            SystemStateManager manager = SystemStateManager.getInstance();
            addPriority(5, manager.getAppsByPackages(CommonFilterList.getCustomizeProtectList(context)));
            addPriority(11, manager.getAppsByPackages(CommonFilterList.getPersistProtectList()));
            addPriority(32, manager.getAppsByPackages(CommonFilterList.getCommonPackageList()));
            addPriority(39, manager.getAppsByPackages(CommonFilterList.getExtraProtectList()));
            addPriority(37, manager.getAppsByPackages(AppLists.getForceProtectedList()));
            CareRule info = ClearConfigHelper.getInstance().getPolicy("memory_guard_2");
            if (null == info)
                return;
            int userPackageCount = info.filterType;
            if(userPackageCount > 0) {
                addPriority(6, manager.getAppsByPackages(CommonFilterList.getUserPackages(userPackageCount)));
            }
            if (info.foregroundService) {
                addPriority(41, manager.getAppsForServices(RunningServiceHelper.getNonExcludedServices(context)));
            }
        }

        private void assignImportance(AppCareInfo app, int importance) {
            ProcessEntry process = getOrCreateGroup(app);
            if(null != process) {
                process.addGroup(importance);
            }
        }

        /**
         * A null list is ignored; apps are appended without removing duplicates.
         */
        public void addPriority(int importance, List<AppCareInfo> apps) {
            if (null == apps)
                return;
            List<AppCareInfo> priorities = groupsByImportance.getOrDefault(importance, new ArrayList<>());
            priorities.addAll(apps);
            groupsByImportance.put(importance, priorities);
            for (AppCareInfo app : apps) {
                assignImportance(app, importance);
            }
        }

        /**
         * A null app is still appended to the bucket list but gets no group.
         */
        public void addPriorityEntry(int importance, AppCareInfo app) {
            List<AppCareInfo> priorities = groupsByImportance.getOrDefault(importance, new ArrayList<>());
            priorities.add(app);
            groupsByImportance.put(importance, priorities);
            assignImportance(app, importance);
        }
    }
}
