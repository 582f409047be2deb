/*
 * Shared base for process-clearing actions: it loads a clear config and level for a run, builds
 * the static and dynamic keep lists from that config, decides per process whether to keep it, kill
 * it or force-stop its package, and writes each outcome into a ClearRecord or KeepRecord. A
 * ProcessMap cache of ProcessEntry, keyed by package and user and guarded by its own lock, is
 * filled through updateProcessCache or setProcessCache and emptied by notifyRecordsChanged;
 * buildProcessKey and buildFileKey read it to build the reason keys passed with each kill.
 * loadClearConfig must run before the list builders and record methods, because they read
 * clearConfig and test getBaseLevel() >= 0. A separate path, killOrphans, finds app processes
 * reparented to init and kills them.
 */
package app.athena.action;

import android.app.AlarmManager;
import android.content.Context;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.UserHandle;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.ArraySet;
import android.util.Pair;

import com.android.internal.app.ProcessMap;
import com.oplus.app.athena.ClearRecord;
import com.oplus.app.athena.KeepRecord;
import com.oplus.app.athena.ProcDetailInfo;
import com.oplus.athena.client.action.em.MemoryInfoUtils;
import com.oplus.athena.systemservice.action.pelnovia.PelnoViaManager;
import com.oplus.athena.systemservice.action.prockill.TerminateObserverManager;
import com.oplus.athena.systemservice.state.SystemStateManager;
import com.oplus.athena.systemservice.transact.AthenaAmManagerProxy;
import com.oplus.athena.systemservice.transact.AthenaCallbackManager;
import com.oplus.util.OplusPackageFreezeData;

import app.clear.ClearConfigHelper;
import app.clear.StartupFilterManager;
import app.athena.clear.AthenaClearCodes;
import app.athena.notify.AthenaCleanManager;
import app.cleaner.ClearSystemService;
import app.dcs.SpecialClearStatistics;
import app.feature.AppFeatureUtils;
import app.filter.ProcessFilter;
import app.helper.DependUtils;
import app.listener.ActionCallback;
import process.memory.ProcessInfo;
import app.policy.CareRule;
import app.process.ProcessInfoTracker;
import app.util.CollectionUtils;
import app.util.CommonUtils;
import app.util2.AppLists;
import app.util2.Logger;
import athena.core.AthenaContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import evrito.ProcessEntry;
import evrito.ProcessItem;

/**
 * Subclasses can override the isEnabled and isExempt hooks; here they default to enabled and to
 * never exempting a process.
 */
public abstract class BaseProcessKiller implements ActionCallback {
    /**
     * Passed to StartupFilterManager in splitByForceCast for the "system_process_force_cast_list"
     * key; packages in the resulting list go to the system side whatever their system flag.
     */
    public static final List<String> CARLIFE_PACKAGES;
    /**
     * Counterpart for "no_system_process_force_cast_list"; matching packages go to the non-system
     * side, but only after the system force list has been checked.
     */
    public static final List<String> CAMERA_PACKAGES;
    /**
     * Base level from loadClearConfig; -1 means no config is loaded, and the recordSkip and
     * recordKeep paths do nothing while it is negative.
     */
    private int level = -1;
    /**
     * Values <= 0 mean no override; see getEffectiveLevel.
     */
    private int overrideLevel = -1;
    /**
     * Tag for the current level, used to build the "(kill-res)" reason in cleanProcesses; a failed
     * loadClearConfig leaves the previous tag here.
     */
    private String stateName = "unknown";
    /**
     * Null until loadClearConfig succeeds; every list builder passes it on as is.
     */
    CareRule clearConfig = null;
    /**
     * Each read and write synchronizes on this map itself, so replacement in setProcessCache is
     * seen whole by getEntry.
     */
    private final ProcessMap<ProcessEntry> processCache = new ProcessMap<>();
    String logTag;
    Context context;
    PowerManager powerManager;
    AlarmManager alarmManager;
    SpecialClearStatistics resourceManager;
    PelnoViaManager pelnoViaManager;
    SystemStateManager stateManager;

    static {
        CARLIFE_PACKAGES = Collections.unmodifiableList(Arrays.asList("com.baidu.carlife.oppo"));
        CAMERA_PACKAGES = Collections.unmodifiableList(Arrays.asList("com.oplus.camera", "com.oneplus.camera"));
    }

    /**
     * Reads services from the AthenaContext singleton, so that context must exist before any
     * subclass is built.
     */
    BaseProcessKiller(String logTag) {
        Logger.debugAssert(logTag, "init");
        this.logTag = logTag;
        this.context = AthenaContext.peekInstance().getContext();
        AthenaContext.peekInstance().getPackageManager();
        AthenaContext.peekInstance().getActivityManager();
        this.powerManager = AthenaContext.peekInstance().getPowerManager();
        this.alarmManager = AthenaContext.peekInstance().getAlarmManager();
        this.resourceManager = SpecialClearStatistics.getInstance();
        this.pelnoViaManager = PelnoViaManager.getInstance();
        this.stateManager = SystemStateManager.getInstance();
    }

    /**
     * Pairs a process snapshot with its command line; procName stays null until
     * killOrphanProcesses fills it from the cmdline map.
     */
    private static class ProcessRecord {
        ProcessInfo processInfo = null;
        String procName = null;

        public ProcessRecord(ProcessInfo info) {
            this.processInfo = info;
        }
    }

    /**
     * One match, on either the command line or the comm name, pauses the whole orphan pass; a null
     * map counts as no crash dump.
     */
    private boolean hasCrashDumpRunning(Map<Integer, ProcessRecord> map) {
        if (map != null) {
            for (ProcessRecord procInfo : map.values()) {
                if (AppLists.crashDumpProcesses.contains(procInfo.procName) || AppLists.crashDumpProcesses.contains(procInfo.processInfo.comm)) {
                    Logger.info(this.logTag, "crash dump is running " + procInfo.processInfo.comm + "(" + procInfo.procName + "), pause orphan process kill");
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A null record is only logged; otherwise the info goes in with the given clear type and no
     * care pair.
     */
    private void recordClear(ClearRecord clearRecord, ProcDetailInfo procInfo, int clearType, int clearReason) {
        if (clearRecord == null) {
            Logger.warn(this.logTag, "clearRecord is null");
        } else {
            clearRecord.recordAppClearInfo(procInfo, clearType, null);
        }
    }

    /**
     * uid > 0 adds the uid in brackets, e.g. tag "skip ", type 6, uid 10123, package "a.b", null
     * pair gives "skip 6: [10123] a.b,appCare:null".
     */
    private void logSkip(String tag, int uid, String pkgName, Pair<Integer, Integer> appCare, int type, String ext) {
        String body = "";
        if (!TextUtils.isEmpty(ext)) {
            body = ", " + ext;
        }
        if (uid > 0) {
            Logger.debugAssert(this.logTag, tag + type + ": [" + uid + "] " + pkgName + ",appCare:" + appCare + body);
        } else {
            Logger.debugAssert(this.logTag, tag + type + ": " + pkgName + ",appCare:" + appCare + body);
        }
    }

    /**
     * Memory summary of one bucket of the cached entry; null when the package and user are not
     * cached.
     */
    private String describeProcess(String pkgName, int userId, int buck) {
        return describeEntry(getEntry(pkgName, userId), buck);
    }

    /**
     * For an item with rss 120 and anon 80 this returns "M:120,80"; a missing entry or bucket
     * returns null.
     */
    private String describeEntry(ProcessEntry entry, int buck) {
        ProcessItem item;
        if (entry == null || (item = entry.getItem(buck)) == null) {
            return null;
        }
        return "M:" + item.getRssMb() + "," + item.getAnonMb();
    }

    /**
     * Returns null when no entry is cached for this package and user.
     */
    public ProcessEntry getEntry(String pkgName, int userId) {
        synchronized (this.processCache) {
            return this.processCache.get(pkgName, userId);
        }
    }

    /**
     * The override wins only when positive: level 2 with override -1 or 0 gives 2, with override 5
     * gives 5.
     */
    public int getEffectiveLevel() {
        int i = this.overrideLevel;
        return i <= 0 ? this.level : i;
    }

    /**
     * All three fields are reset before the lookup, so a failed lookup leaves level -1 and
     * clearConfig null, which turns the record methods into no-ops until a later call succeeds.
     */
    public boolean loadClearConfig(String whitePkg, int level2) {
        this.level = -1;
        this.overrideLevel = -1;
        this.clearConfig = null;
        CareRule config = ClearConfigHelper.getInstance().getPolicy(whitePkg);
        if (config == null) {
            Logger.warn(this.logTag, "clear config of " + whitePkg + " is null");
            return false;
        }
        this.clearConfig = config;
        this.level = level2;
        this.stateName = AthenaClearCodes.getClearTag(level2);
        return true;
    }

    /**
     * Built from the current config, which may still be null if no config has loaded.
     */
    public ProcessFilter buildFilter() {
        return new ProcessFilter(this.clearConfig);
    }

    /**
     * Dynamic keep list from the current config, with its groups loaded before it is returned.
     */
    public ProcClearPolicy createDynamicList() {
        ProcClearPolicy procRule = new ProcClearPolicy(this.logTag, this.clearConfig);
        procRule.loadConfigGroups();
        return procRule;
    }

    /**
     * Same as createDynamicList, but passes true as the extra flag when the base level is 2.
     */
    ProcClearPolicy createRuntimeList() {
        ProcClearPolicy procRule = new ProcClearPolicy(this.logTag, this.clearConfig, getBaseLevel() == 2);
        procRule.loadConfigGroups();
        return procRule;
    }

    /**
     * Builds the dynamic list from a caller-given rule instead of the loaded config.
     */
    public ProcClearPolicy createDynamicListFrom(CareRule clearRule) {
        ProcClearPolicy procRule = new ProcClearPolicy(this.logTag, clearRule);
        procRule.loadConfigGroups();
        return procRule;
    }

    /**
     * Static keep list with its rules added before it is returned.
     */
    public ProcessFilterRules createStaticList() {
        ProcessFilterRules filterRules = new ProcessFilterRules(this.logTag, this.clearConfig);
        filterRules.addRules();
        return filterRules;
    }

    /**
     * Takes a fresh pid-to-process snapshot and runs the orphan pass on it.
     */
    public void killOrphans(ClearRecord clearRecord) {
        Map<Integer, ProcessInfo> processInfos = MemoryInfoUtils.getAllMemoryDetailMap();
        killOrphanProcesses(processInfos, clearRecord);
    }

    /**
     * Needs a non-empty map, a record, and the "orphan_kill_enable" preference, which defaults to
     * true; any failed guard returns before scanning.
     */
    public void killOrphanProcesses(Map<Integer, ProcessInfo> pidMap, ClearRecord clearRecord) {
        if (CollectionUtils.isMapEmpty(pidMap)) {
            Logger.warn(this.logTag, "map is empty");
            return;
        }
        if (clearRecord == null) {
            Logger.warn(this.logTag, "clearRecord is null");
            return;
        }
        if (!ClearConfigHelper.getInstance().getPrefBoolean("orphan_kill_enable", true)) {
            Logger.warn(this.logTag, "orphan process kill is disabled.");
            return;
        }
        Logger.info(this.logTag, "check & kill orphan process...");
        // orphanList is keyed by pid; uidSet holds each uid that owns at least one orphan.
        Map<Integer, ProcessRecord> orphanList = new ArrayMap<>();
        Set<Integer> uidSet = new ArraySet<>();
        for (Map.Entry<Integer, ProcessInfo> entry : pidMap.entrySet()) {
            ProcessInfo procInfo = entry.getValue();
            int uid = procInfo.uid;
            int ppid = procInfo.ppid;
            // an app process whose parent is init has been orphaned
            if (ppid == 1 && uid >= 10000) {
                // 10000 is the first application uid on Android, so system processes reparented to
                // init are never collected.
                orphanList.put(Integer.valueOf(procInfo.pid), new ProcessRecord(procInfo));
                uidSet.add(Integer.valueOf(uid));
                Logger.info(this.logTag, "found orphan process [" + ppid + "][" + procInfo.pid + "][" + uid + "]" + procInfo.comm);
            }
        }
        if (!orphanList.isEmpty()) {
            // drop a uid when one of its processes is neither an orphan nor a child of one
            for (Map.Entry<Integer, ProcessInfo> entry2 : pidMap.entrySet()) {
                ProcessInfo procInfo2 = entry2.getValue();
                // Only direct children of an orphan are tolerated: uid 10100 with orphan 500 and
                // child 501 (ppid 500) stays, but a process with ppid 300, or a grandchild with
                // ppid 501, drops the uid.
                if (uidSet.contains(Integer.valueOf(procInfo2.uid)) && procInfo2.ppid != 1 && !orphanList.containsKey(Integer.valueOf(procInfo2.ppid))) {
                    uidSet.remove(Integer.valueOf(procInfo2.uid));
                    Logger.info(this.logTag, "skip to kill orphan process found [" + procInfo2.pid + "] " + procInfo2.comm + " and its parent " + procInfo2.ppid + " is not orphan process for uid " + procInfo2.uid);
                }
            }
            // Removes orphans whose uid was dropped, so each uid is killed wholly or not at all.
            Iterator<Map.Entry<Integer, ProcessRecord>> iterator = orphanList.entrySet().iterator();
            while (iterator.hasNext()) {
                if (!uidSet.contains(Integer.valueOf(iterator.next().getValue().processInfo.uid))) {
                    iterator.remove();
                }
            }
        }
        if (!orphanList.isEmpty()) {
            int i = 0;
            int[] allPids = new int[pidMap.size()];
            Iterator<Integer> pidIterator = orphanList.keySet().iterator();
            while (pidIterator.hasNext()) {
                allPids[i] = pidIterator.next().intValue();
                i++;
            }
            // Command lines are read only for the remaining orphans; a pid absent from the result
            // gets a null procName.
            Map<Integer, String> cmdlineMap = CommonUtils.getProcCmdlineMap(allPids);
            for (Map.Entry<Integer, ProcessRecord> entry3 : orphanList.entrySet()) {
                String cmdline = cmdlineMap.get(Integer.valueOf(entry3.getKey().intValue()));
                entry3.getValue().procName = cmdline;
            }
            // Runs after the command lines are filled because the crash-dump match also compares
            // procName.
            if (hasCrashDumpRunning(orphanList)) {
                return;
            }
            // A keep list entry matches either the command line or the comm name.
            List<String> keepOrphans = StartupFilterManager.getInstance().getStringListInto("orphan_kill_keep_list", new ArrayList<>());
            for (ProcessRecord procRecord : orphanList.values()) {
                ProcessInfo procInfo3 = procRecord.processInfo;
                int pid = procInfo3.pid;
                int uid2 = procInfo3.uid;
                int adj = procInfo3.oomScoreAdj;
                int ppid2 = procInfo3.ppid;
                String cmdline2 = procRecord.procName;
                String procName = procInfo3.comm;
                if (keepOrphans.contains(cmdline2) || keepOrphans.contains(procName)) {
                    Logger.info(this.logTag, "skip to kill orphan process: [" + ppid2 + "][" + pid + "][" + uid2 + "]" + procName + "(" + cmdline2 + ")(" + adj + ")");
                } else {
                    Logger.info(this.logTag, "kill orphan process [" + ppid2 + "][" + pid + "][" + uid2 + "]" + procName + "(" + cmdline2 + ")(" + adj + ")");
                    // The clear is recorded before the kill; the command line stands in for both
                    // package and process name.
                    recordClear(clearRecord, new ProcDetailInfo.Builder().pid(pid).uid(uid2).adj(adj).pkgName(cmdline2).procName(cmdline2).builder(), 1, 71);
                    ClearSystemService.killAndRecord(pid, uid2, cmdline2, adj, 71, 71, "orphan process", "orphan process");
                }
            }
            return;
        }
        // Reached when no orphan was found or every orphan's uid was dropped above.
        Logger.info(this.logTag, "none orphan process found.");
    }

    /**
     * Package and uid come from the first entry, so the list must hold one package's processes.
     * Each is recorded and killed, then the package is marked stopped for that user and its
     * resources are cleaned; with checkLeftProc, any other pid still in the uid is killed too.
     */
    public void cleanProcesses(List<ProcDetailInfo> removing, ClearRecord record, boolean checkLeftProc) {
        if (!CollectionUtils.isEmpty(removing)) {
            String pkgName = removing.get(0).pkgName;
            int uid = removing.get(0).uid;
            List<Integer> counted = new ArrayList<>();
            for (ProcDetailInfo info : removing) {
                if (record != null) {
                    recordClearInfoWithPair(record, info, 1, getEffectiveLevel(), null);
                }
                killProcess(info.pid, info.uid, info.procName, info.adj, getBaseLevel(), getEffectiveLevel(), buildKey(info), getStateName() + "(kill-res)");
                counted.add(Integer.valueOf(info.pid));
            }
            ClearSystemService.setPackageStopped(pkgName, UserHandle.getUserId(uid));
            ProcessInfoTracker.cleanPackageResources(pkgName, uid);
            Logger.debugAssert(this.logTag, "clean res for " + pkgName + ":" + uid);
            if (checkLeftProc) {
                checkLeftProcesses(counted, pkgName, Integer.valueOf(uid));
            }
        }
    }

    /**
     * Same as recordSkipWithTag with no extra text.
     */
    public void recordSkip(KeepRecord record, int uid, String pkgName, List<ProcessItem> list, Pair<Integer, Integer> appCarePair, int logType) {
        recordSkipWithTag(record, uid, pkgName, list, appCarePair, logType, null);
    }

    /**
     * Records only with a record, a logType other than -1, a package name, a non-empty list and a
     * loaded level; otherwise nothing is logged or stored.
     */
    public void recordSkipWithTag(KeepRecord record, int uid, String pkgName, List<ProcessItem> list, Pair<Integer, Integer> appCarePair, int logType, String ext) {
        if (record != null && logType != -1 && !TextUtils.isEmpty(pkgName) && !CollectionUtils.isEmpty(list) && getBaseLevel() >= 0) {
            logSkip("skip ", uid, pkgName, appCarePair, logType, ext);
            List<ProcDetailInfo> procList = new ArrayList<>();
            for (ProcessItem item : list) {
                procList.add(item.getDetailInfo());
            }
            record.recordKeepInfo(uid, pkgName, procList, appCarePair, logType);
        }
    }

    /**
     * Convenience form with no care pair and no extra text.
     */
    public void recordKeep(KeepRecord record, ProcDetailInfo procInfo, int logType) {
        recordKeepWithPair(record, procInfo, logType, null);
    }

    /**
     * Convenience form that adds a care pair but no extra text.
     */
    public void recordKeepWithPair(KeepRecord record, ProcDetailInfo procInfo, int logType, Pair<Integer, Integer> appCarePair) {
        recordKeepWithTag(record, procInfo, logType, appCarePair, null);
    }

    /**
     * Same guards as recordSkipWithTag for a single process: needs a record, a logType other than
     * -1, a process and a loaded level.
     */
    public void recordKeepWithTag(KeepRecord record, ProcDetailInfo procInfo, int logType, Pair<Integer, Integer> appCarePair, String ext) {
        if (record != null && logType != -1 && procInfo != null && getBaseLevel() >= 0) {
            logSkipInfo("skip ", procInfo, logType, ext);
            record.recordKeepInfo(procInfo, logType, appCarePair);
        }
    }

    public void recordClearInfo(ClearRecord record, ProcDetailInfo procInfo, int killWay, int killReason) {
        recordClearInfoWithPair(record, procInfo, killWay, killReason, null);
    }

    /**
     * Unlike the keep methods there is no level check; only a null record or null info makes this
     * a no-op.
     */
    public void recordClearInfoWithPair(ClearRecord record, ProcDetailInfo procInfo, int killWay, int killReason, Pair<Integer, Integer> pair) {
        if (record != null && procInfo != null) {
            record.recordAppClearInfo(procInfo, killWay, pair);
        }
    }

    /**
     * Records each item's detail info with the same kill way and pair; an empty list records
     * nothing.
     */
    public void recordClearList(ClearRecord record, List<ProcessItem> list, int killWay, int killReason, Pair<Integer, Integer> pair) {
        if (CollectionUtils.isEmpty(list)) {
            return;
        }
        for (ProcessItem item : list) {
            recordClearInfoWithPair(record, item.getDetailInfo(), killWay, killReason, pair);
        }
    }

    public void sendTransactBundle(Bundle bundle) {
        AthenaCallbackManager.getInstance().reportClearResult2(bundle);
    }

    /**
     * Fans the records out to each listener in turn, then clears the process cache so keys in the
     * next run are not built from stale entries.
     */
    public void notifyRecordsChanged(int source, ClearRecord clearRecord, KeepRecord keepRecord) {
        AthenaKillNotifier.getInstance().notifyAppKilled(clearRecord);
        AthenaCleanManager.getInstance().submitRecords(clearRecord, keepRecord);
        AthenaAmManagerProxy.getInstance().reportClearRecord(source, this, clearRecord, keepRecord);
        AthenaCallbackManager.getInstance().reportRecords(clearRecord, keepRecord);
        this.resourceManager.onClearRecord(this, clearRecord);
        clearProcessCache();
    }

    /**
     * A value <= 0 turns the override off again; see getEffectiveLevel.
     */
    public void setOverrideLevel(int level2) {
        this.overrideLevel = level2;
    }

    /**
     * Format example: tag "skip ", type 6, process a.b pid 1234 uid 10123 adj 900 gives "skip 6:
     * a.b [1234,10123,<procName>,900]".
     */
    public void logSkipInfo(String tag, ProcDetailInfo procInfo, int logType, String ext) {
        if (procInfo == null) {
            return;
        }
        String body = "";
        if (!TextUtils.isEmpty(ext)) {
            body = ", " + ext;
        }
        Logger.debugAssert(this.logTag, tag + logType + ": " + procInfo.pkgName + " [" + procInfo.pid + "," + procInfo.uid + "," + procInfo.procName + "," + procInfo.adj + "]" + body);
    }

    /**
     * shouldSkip with child checking on.
     */
    public boolean shouldKeep(ProcessFilterRules filter, ProcClearPolicy rule, KeepRecord recorder, ProcDetailInfo procInfo) {
        return shouldSkip(filter, rule, recorder, procInfo, true);
    }

    /**
     * The test-mode check comes first, so it blocks clearing even when the subclass is enabled.
     */
    boolean isClearAllowed() {
        if (AppFeatureUtils.isTestSkipEnabled(context)) {
            Logger.info(this.logTag, "phone is running ct test, do not to clear");
            return false;
        } else if (isEnabled()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Checks run static, then dynamic, then exempt, and stop at the first hit, so only one keep
     * type is recorded per process; null inputs count as skip.
     */
    public boolean shouldSkip(ProcessFilterRules filter, ProcClearPolicy rule, KeepRecord recorder, ProcDetailInfo procInfo, boolean checkChild) {
        if (filter == null || rule == null || procInfo == null) {
            Logger.warn(this.logTag, "filter or process info is null, skip");
            return true;
        } else if (skipStaticList(filter, recorder, procInfo) || skipDynamicList(rule, recorder, procInfo, checkChild) || isExempt(recorder, procInfo)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Same order and short-circuit as shouldSkip, with ruleMap passed to each check.
     */
    public boolean shouldSkipWithMap(ProcessFilterRules filter, ProcClearPolicy rule, KeepRecord recorder, ProcDetailInfo procInfo, boolean checkChild, Map<Integer, List<String>> ruleMap) {
        if (filter == null || rule == null || procInfo == null) {
            Logger.warn(this.logTag, "filter or process info is null, skip");
            return true;
        } else if (skipStaticListWithMap(filter, recorder, procInfo, ruleMap) || skipDynamicListWithMap(rule, recorder, procInfo, checkChild, ruleMap) || isExemptWithMap(recorder, procInfo, ruleMap)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Only app uids whose package is not shared are checked; every pid in the uid that was not
     * killed already is killed with adj 1001 and the package name as process name.
     */
    public void checkLeftProcesses(List<Integer> counted, String pkgName, Integer uid) {
        if (UserHandle.isApp(uid.intValue()) && !this.stateManager.isSharedPkg(pkgName, uid.intValue())) {
            for (Integer pid : ProcessInfoTracker.getPidsInUid(uid.intValue())) {
                if (!counted.contains(pid)) {
                    killProcess(pid.intValue(), uid.intValue(), pkgName, 1001, getBaseLevel(), getEffectiveLevel(), "left process", "left process");
                }
            }
            return;
        }
        Logger.debugAssert(this.logTag, pkgName + ":" + uid + " isn't normal app, skip check left processes");
    }

    /**
     * decideKillFull with the runtime conversion step on.
     */
    int decideKill(ProcDetailInfo procInfo, ClearRecord clearRecord, KeepRecord keepRecord, ProcessFilter filter, List<String> hitInclude, boolean forceClean, String reason) {
        return decideKillFull(procInfo, clearRecord, keepRecord, filter, hitInclude, forceClean, reason, true);
    }

    /**
     * Type 1 kills the process, 2 and 4 force-stop the package (4 with forceClean set), 0 records
     * a keep, and other values act on nothing. Example: type 2 with forceCast on a non-system
     * process becomes 1 with markForceStop set, so the process is killed and the package marked
     * stopped. The runtime conversion and the terminate-target check run after that, and if they
     * yield 2 or 4 the early return skips setPackageStopped.
     */
    int decideKillFull(ProcDetailInfo procInfo, ClearRecord clearRecord, KeepRecord recorder, ProcessFilter filter, List<String> hitInclude, boolean forceCast, String reason, boolean checkRuntime) {
        int nType = StartupFilterManager.getInstance().decideKillType(procInfo, filter, hitInclude);
        boolean markForceStop = false;
        if (nType == 2 && forceCast) {
            markForceStop = !procInfo.system;
            nType = 1;
        }
        if (checkRuntime) {
            nType = resolveAction(procInfo.pkgName, procInfo.uid, nType);
        }
        if (TerminateObserverManager.getInstance().isTerminateTargetPkg(getBaseLevel(), procInfo.pkgName) && nType != 1) {
            nType = 1;
        }
        if (nType == 2 || nType == 4) {
            boolean forceClean2 = nType == 4;
            recordClearInfoWithPair(clearRecord, procInfo, 2, getEffectiveLevel(), null);
            ClearSystemService.doForceStop(this.context, procInfo.pkgName, procInfo.userId, getBaseLevel(), getEffectiveLevel(), buildFileKey(procInfo.pkgName, procInfo.userId), reason, forceClean2);
            return nType;
        }
        if (nType == 1) {
            recordClearInfoWithPair(clearRecord, procInfo, 1, getEffectiveLevel(), null);
            killProcess(procInfo.pid, procInfo.uid, procInfo.procName, procInfo.adj, getBaseLevel(), getEffectiveLevel(), buildKey(procInfo), reason);
        } else if (nType == 0) {
            recordKeep(recorder, procInfo, 6);
        }
        if (markForceStop) {
            ClearSystemService.setPackageStopped(procInfo.pkgName, procInfo.userId);
        }
        return nType;
    }

    /**
     * A rule-group hit records the matched group as the keep type; a null rule counts as skip.
     */
    boolean skipDynamicList(ProcClearPolicy rule, KeepRecord recorder, ProcDetailInfo procInfo, boolean checkChild) {
        if (rule == null) {
            Logger.warn(this.logTag, "skip rt for dynamic list null!");
            return true;
        }
        int type = rule.resolveGroup(procInfo, checkChild);
        if (type == -1) {
            return false;
        }
        recordKeep(recorder, procInfo, type);
        return true;
    }

    /**
     * True only when the record already has a force-stop entry for this app; the process is then
     * noted as another process of that force-stop.
     */
    protected boolean markForceStop(ClearRecord record, ProcDetailInfo info) {
        if (record == null || info == null) {
            return false;
        }
        ClearRecord.AppClearInfo appClearInfo = record.getAppClearInfo(info);
        if (appClearInfo == null || !appClearInfo.mIsForceStop) {
            return false;
        }
        record.recordOtherForcestopInfo(appClearInfo, info);
        return true;
    }

    /**
     * Same as skipDynamicList, with ruleMap passed to the group lookup.
     */
    boolean skipDynamicListWithMap(ProcClearPolicy rule, KeepRecord recorder, ProcDetailInfo procInfo, boolean checkChild, Map<Integer, List<String>> ruleMap) {
        if (rule == null) {
            Logger.warn(this.logTag, "skip rt for dynamic list null!");
            return true;
        }
        int type = rule.resolveGroupWithMap(procInfo, checkChild, ruleMap);
        if (type == -1) {
            return false;
        }
        recordKeep(recorder, procInfo, type);
        return true;
    }

    /**
     * If the pid is a terminate target for this creator code, the kill is queued and runs after
     * the terminate callback; otherwise it happens now.
     */
    public void killProcess(int pid, int uid, String pkgName, int adj, int recordCreaterCode, int recordHandlerCode, String who, String why) {
        if (!TerminateObserverManager.getInstance().isTerminateTarget(recordCreaterCode, pid)) {
            ClearSystemService.killAndRecord(pid, uid, pkgName, adj, recordCreaterCode, recordHandlerCode, who, why);
            return;
        }
        TerminateObserverManager.getInstance().addTerminateInfo(pid, uid, pkgName, adj, recordCreaterCode, recordHandlerCode, who, why);
        Logger.warn(this.logTag, "pid" + pid + ", pkgOrProcName:" + pkgName + " will be killed after terminate callback");
    }

    /**
     * A hit in the static list records that keep type; a null filter counts as skip.
     */
    boolean skipStaticList(ProcessFilterRules filter, KeepRecord recorder, ProcDetailInfo procInfo) {
        if (filter == null) {
            Logger.warn(this.logTag, "skip rt for static list null!");
            return true;
        }
        int type = filter.findKeepType(procInfo);
        if (type == -1) {
            return false;
        }
        recordKeep(recorder, procInfo, type);
        return true;
    }

    /**
     * Takes the same lock as the other cache methods.
     */
    public void clearProcessCache() {
        synchronized (this.processCache) {
            this.processCache.clear();
        }
    }

    /**
     * Same as skipStaticList, with ruleMap passed to the lookup.
     */
    boolean skipStaticListWithMap(ProcessFilterRules filter, KeepRecord recorder, ProcDetailInfo procInfo, Map<Integer, List<String>> ruleMap) {
        if (filter == null) {
            Logger.warn(this.logTag, "skip rt for static list null!");
            return true;
        }
        int type = filter.findKeepTypeWithSkip(procInfo, ruleMap);
        if (type == -1) {
            return false;
        }
        recordKeep(recorder, procInfo, type);
        return true;
    }

    /**
     * Only a positive pre-clear size is used: pre 1000 and end 1300 store 300; the alive state is
     * refreshed whenever the record is non-null.
     */
    public void computeReclaimed(ClearRecord clearRecord, long endMemorySize) {
        if (clearRecord == null) {
            return;
        }
        long startMemorySize = clearRecord.mPreMemSizeMB;
        if (startMemorySize > 0) {
            clearRecord.mReclaimMemSizeMB = endMemorySize - startMemorySize;
        }
        PelnoViaManager.getInstance().refreshAliveState();
    }

    /**
     * Exempt is checked first, then dynamic groups 9, 0 and 43, then static group 5; a hit records
     * a keep, and missing lists count as skip.
     */
    boolean skipByLists(ProcessFilterRules filter, ProcClearPolicy rule, KeepRecord rcd, ProcDetailInfo info) {
        if (filter == null || rule == null) {
            Logger.error(this.logTag, "skip rt for static or dynamic list null!");
            return true;
        } else if (isExempt(rcd, info)) {
            return true;
        } else {
            int type = rule.resolveGroupIn(Arrays.asList(9, 0, 43), info, true);
            if (type != -1) {
                recordKeep(rcd, info, type);
                return true;
            }
            int type2 = filter.findKeepTypeIn(Arrays.asList(5), info);
            if (type2 == -1) {
                return false;
            }
            recordKeep(rcd, info, type2);
            return true;
        }
    }

    /**
     * An empty package name is never skipped. A default kill type other than 2 skips, logged as 38
     * for type 1 and as 6 otherwise; type 2 falls through to skipFsLists. This path logs only and
     * records nothing.
     */
    boolean skipFsCheck(ProcessFilterRules filter, ProcClearPolicy rule, ProcDetailInfo info, ProcessFilter welneNia) {
        if (TextUtils.isEmpty(info.pkgName)) {
            return false;
        }
        int type = StartupFilterManager.getInstance().decideKillTypeDefault(info, welneNia);
        if (type != 2) {
            logSkipInfo("skip fs, ", info, type != 1 ? 6 : 38, null);
            return true;
        } else {
            return skipFsLists(filter, rule, info);
        }
    }

    /**
     * Subclass hook; by default no process is exempt.
     */
    public boolean isExempt(KeepRecord keepRecord, ProcDetailInfo info) {
        return false;
    }

    /**
     * Checks dynamic groups 1, 8, 3, 7, 4 and 41, then the whole static list; a hit is logged but
     * not recorded.
     */
    boolean skipFsLists(ProcessFilterRules filter, ProcClearPolicy rule, ProcDetailInfo info) {
        if (filter == null || rule == null) {
            Logger.error(this.logTag, "skip rt for static or dynamic list null!");
            return true;
        }
        int type = rule.resolveGroupIn(Arrays.asList(1, 8, 3, 7, 4, 41), info, true);
        if (type != -1) {
            logSkipInfo("skip fs ", info, type, null);
            return true;
        }
        int type2 = filter.findKeepType(info);
        if (type2 == -1) {
            return false;
        }
        logSkipInfo("skip fs ", info, type2, null);
        return true;
    }

    /**
     * Map-aware hook; by default no process is exempt.
     */
    public boolean isExemptWithMap(KeepRecord keepRecord, ProcDetailInfo info, Map<Integer, List<String>> map) {
        return false;
    }

    public String getTag() {
        return this.logTag;
    }

    /**
     * Narrower than skipFsLists: only dynamic groups 7 and 4, then the whole static list; a hit is
     * logged only.
     */
    boolean skipKillLists(ProcessFilterRules filter, ProcClearPolicy rule, ProcDetailInfo info) {
        if (filter == null || rule == null) {
            Logger.error(this.logTag, "skip rt for static or dynamic list null!");
            return true;
        }
        int type = rule.resolveGroupIn(Arrays.asList(7, 4), info, true);
        if (type != -1) {
            logSkipInfo("skip k ", info, type, null);
            return true;
        }
        int type2 = filter.findKeepType(info);
        if (type2 == -1) {
            return false;
        }
        logSkipInfo("skip k ", info, type2, null);
        return true;
    }

    /**
     * Lets the alive-state manager change the chosen kill type for this package and uid.
     */
    public int resolveAction(String pkgName, int uid, int setKillType) {
        return this.pelnoViaManager.convertCleanType(pkgName, uid, setKillType);
    }

    /**
     * A null map is ignored and the old cache stays; otherwise the contents are swapped under the
     * lock.
     */
    public void setProcessCache(ProcessMap<ProcessEntry> processMap) {
        if (processMap != null) {
            synchronized (this.processCache) {
                this.processCache.clear();
                this.processCache.putAll(processMap);
            }
        }
    }

    /**
     * The pid serves as the bucket for the memory summary.
     */
    public String buildKey(ProcDetailInfo procInfo) {
        if (procInfo != null) {
            return buildProcessKey(procInfo.pkgName, procInfo.userId, procInfo.pid);
        }
        return null;
    }

    /**
     * The state manager turns the process list into a package/user map that replaces the cache.
     */
    public void updateProcessCache(List<ProcDetailInfo> processes) {
        setProcessCache(this.stateManager.getProcessMap(processes));
    }

    /**
     * Head "desc" and tail "M:120,80" give "K|desc|M:120,80"; with an empty head the tail alone
     * follows "K|", so an uncached package gives "K|null".
     */
    public String buildProcessKey(String pkgName, int userId, int buck) {
        String head = getProcessTag(pkgName, userId, false);
        String tail = describeProcess(pkgName, userId, buck);
        if (TextUtils.isEmpty(head)) {
            return "K|" + tail;
        } else if (TextUtils.isEmpty(tail)) {
            return "K|" + head;
        } else {
            return "K|" + head + "|" + tail;
        }
    }

    /**
     * An empty package name returns an empty list without scanning; otherwise running processes
     * are filtered by package and user.
     */
    public List<ProcDetailInfo> getProcessesOf(String pkgName, int userId) {
        List<ProcDetailInfo> pkgInfoList = new ArrayList<>();
        if (TextUtils.isEmpty(pkgName)) {
            return pkgInfoList;
        }
        long timeStart = System.currentTimeMillis();
        List<ProcDetailInfo> allList = getRunningProcesses();
        Logger.debugIfDebugEnabled(this.logTag, "get running process total time: " + (System.currentTimeMillis() - timeStart) + "ms");
        if (CollectionUtils.isEmpty(allList)) {
            return pkgInfoList;
        }
        for (ProcDetailInfo p : allList) {
            if (pkgName.equals(p.pkgName) && userId == p.userId) {
                pkgInfoList.add(p);
            }
        }
        return pkgInfoList;
    }

    /**
     * Returns -1 until loadClearConfig succeeds.
     */
    public int getBaseLevel() {
        return this.level;
    }

    /**
     * The tag for the last level loaded.
     */
    public String getStateName() {
        return this.stateName;
    }

    /**
     * Null until loadClearConfig succeeds.
     */
    public CareRule getClearConfig() {
        return this.clearConfig;
    }

    /**
     * Null info yields null instead of a key.
     */
    public String buildFileKeyOf(ProcDetailInfo procInfo) {
        if (procInfo != null) {
            return buildFileKey(procInfo.pkgName, procInfo.userId);
        }
        return null;
    }

    /**
     * "F" alone when the package is not cached, else "F|" plus its group key.
     */
    public String buildFileKey(String pkgName, int userId) {
        String head = getProcessTag(pkgName, userId, true);
        if (TextUtils.isEmpty(head)) {
            return "F";
        }
        return "F|" + head;
    }

    /**
     * isShort picks the group key, otherwise the description; null when uncached.
     */
    public String getProcessTag(String pkgName, int userId, boolean isShort) {
        ProcessEntry procRec = getEntry(pkgName, userId);
        if (procRec != null) {
            return isShort ? procRec.groupKey : procRec.description;
        }
        return null;
    }

    /**
     * An uncached package yields an empty bundle.
     */
    public Bundle buildBundle(String pkgName, int userId) {
        Bundle bundle = new Bundle();
        ProcessEntry lruRec = getEntry(pkgName, userId);
        if (lruRec != null) {
            bundle.putInt("lru_idx", lruRec.getRecentIndex());
            bundle.putIntegerArrayList("appcare_list", new ArrayList<>(lruRec.getCgroupIds()));
        }
        return bundle;
    }

    /**
     * The system force list is checked first, so a package named in both lists goes to the system
     * side; only unlisted packages fall back to their system flag.
     */
    public Pair<List<ProcDetailInfo>, List<ProcDetailInfo>> splitByForceCast(List<ProcDetailInfo> runningList) {
        if (CollectionUtils.isEmpty(runningList)) {
            return Pair.create(new ArrayList(), new ArrayList());
        }
        List<ProcDetailInfo> systemPkgList = new ArrayList<>();
        List<ProcDetailInfo> noSystemPkgList = new ArrayList<>();
        List<String> forceCastSysApp = StartupFilterManager.getInstance().getStringListInto("system_process_force_cast_list", CARLIFE_PACKAGES);
        List<String> forceCastNoSysApp = StartupFilterManager.getInstance().getStringListInto("no_system_process_force_cast_list", CAMERA_PACKAGES);
        for (ProcDetailInfo info : runningList) {
            if (forceCastSysApp.contains(info.pkgName)) {
                systemPkgList.add(info);
            } else if (forceCastNoSysApp.contains(info.pkgName)) {
                noSystemPkgList.add(info);
            } else if (info.system) {
                systemPkgList.add(info);
            } else {
                noSystemPkgList.add(info);
            }
        }
        return Pair.create(systemPkgList, noSystemPkgList);
    }

    /**
     * An empty freeze snapshot returns a new empty list rather than converting.
     */
    public List<ProcDetailInfo> getRunningProcesses() {
        List<OplusPackageFreezeData> procList = ProcessInfoTracker.getAllFreezeData();
        if (CollectionUtils.isEmpty(procList)) {
            return new ArrayList<>();
        }
        return ProcessInfoTracker.getInstance().toDetails(procList);
    }

    /**
     * Subclass hook read by isClearAllowed; defaults to enabled.
     */
    public boolean isEnabled() {
        return true;
    }
}
