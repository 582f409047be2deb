/*
 * Tracks the memory use of configured packages per user, decides which ones leak, and picks at
 * most one app per scan for a tip, force-kill or uninstall prompt. scan gathers PSS and RSS maps,
 * buildRecords merges them into the records cache and keeps the entries that judgeLeak flags,
 * refreshRecords can recompute those from live per-process data, and checkForceKill kills flagged
 * apps that no running-state list shows while ranking the rest against their database history.
 * dcsCacheMap is static and shared by all instances; it holds per-package kill records that are
 * written to ForceLimitPkgMemDb as their processes go away. The remaining methods are shell
 * sub-commands, registered by name, and each of them runs only when the sys.em.mem.test.mode
 * property is true.
 */
package app.memory5;

import app.emergency.MemoryEventNotifier;

import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Intent;
import android.os.Bundle;
import android.os.Debug.MemoryInfo;
import android.os.SystemProperties;
import android.os.UserHandle;
import android.util.ArrayMap;
import android.util.Pair;

import com.oplus.app.PackageStateInfo;
import com.oplus.app.athena.ProcDetailInfo;
import com.oplus.athena.client.action.em.EmActionManager;
import com.oplus.athena.client.action.em.MemoryInfoUtils;
import com.oplus.athena.client.info.em.memory.AppMemInfo;
import com.oplus.athena.client.info.em.memory.AppMemInfo.LeakRecord;
import com.oplus.athena.client.info.em.memory.AppMemInfo.LimitType;

import app.boot.ProcessCacheManager;

import app.clear.ClearConfigHelper;
import app.clear.MemConfig;

import app.athena.db.ForceLimitHistoryDb;
import app.athena.db.ForceLimitPkgMemDb;
import app.athena.db.HistoryRecord;

import abnormal.memory.ForceLimitPkgDcsInfo;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import app.memory2.AppMemWaterMark;
import app.memory2.PackageMem;

import app.util.CollectionUtils;
import app.util.CommonUtils;

import app.process.ProcessInfoTracker;

import app.util2.Logger;

import containers.Emptyable;
import containers.EmptyableTriple;

import util.callbacks.CommandAction;

import process.memory.ProcessInfo;

import model.ProcessSummary;

import app.helper.DependUtils;
import app.helper.NativeMethodWrapper;

import app.system.SystemAppsHelper;

import app.athena.AthenaServiceProxy;

import athena.core.AthenaContext;

public class ForceLimitMonitor {
    /**
     * Maps each sub-command name to its handler. registerCommands fills it once, and
     * dispatchCommand reads it while holding its monitor.
     */
    private final Map<String, CommandAction> commands = new ArrayMap();
    /**
     * Running memory snapshots keyed by package and user id. cleanDeadRecords drops pairs missing
     * from a scan and merges the rest. checkImperceptible removes an entry once its app is gone or
     * has been killed.
     */
    private final Emptyable<AppMemInfo> records;
    /**
     * Capacity last read from MemConfig; onCapacityChanged compares against it to decide whether
     * records must be cleared.
     */
    private int bufferCapacity;
    /**
     * Receives adds, removals, process deaths and the chosen tip target, and also supplies the
     * global tip gate that formatNextTipTime applies.
     */
    private final MemoryEventNotifier recordHelper;
    /**
     * Static, so kill records are shared by every monitor and by the static updateDcsRecord;
     * reloadDcsRecords rebuilds it from the database rows not marked died.
     */
    public static final Emptyable<ForceLimitPkgDcsInfo> dcsCacheMap = new Emptyable();

    /**
     * Seeds one AppMemInfo per package and user from the PSS map, which maps package to user id to
     * value. A package missing from the map is logged and skipped, and an empty or null map skips
     * everything. put overwrites any record already held for the same pair.
     */
    private void loadPssRecords(Map<String, Map<Integer, Integer>> map,
            List<String> list,
            Emptyable<AppMemInfo> records) {
        if (CollectionUtils.isMapEmpty(map)) {
            Logger.debugIfErrorEnabled("EmFL", "get no pss map");
            return;
        }
        for (String p : list) {
            Map<Integer, Integer> pssMap = map.get(p);
            if (pssMap == null) {
                Logger.debugIfErrorEnabled("EmFL", "no pss record for all users for pkg: " + p);
            } else {
                for (Entry<Integer, Integer> entry: pssMap.entrySet()) {
                    AppMemInfo info = new AppMemInfo(p, -99, entry.getKey());
                    // The value is scaled by 1024 in long arithmetic and then cast to int, so it
                    // stays exact only while the product fits in an int; for example 2048 becomes
                    // 2,097,152.
                    info.pss = (int) (entry.getValue() * 1024L);
                    records.put(p, info.userId, info);
                    Logger.debugIfErrorEnabled("EmFL",
                            "From Pss Monitor: get pss: " + entry.getValue() + " userId: " + entry.getKey() + " pkg: " + p);
                }
            }
        }
    }

    /**
     * Runs the kill-or-tip decision on flagged records. collectImperceptible kills imperceptible
     * force-kill candidates on the spot and returns the rest. The history of those is then loaded
     * in one query, and pickTipTarget chooses at most one record to pass on.
     */
    private void checkForceKill(Emptyable<AppMemInfo> records) {
        if (records.isEmpty()) {
            Logger.info("EmFL", "checkForceKill records.isEmpty()");
            return;
        }
        List<AppMemInfo> impceptibleRecords = collectImperceptible(records);
        Emptyable<HistoryRecord> history = ForceLimitHistoryDb.getInstance().queryRecords(impceptibleRecords);
        Pair<Integer, AppMemInfo> info = pickTipTarget(impceptibleRecords, history);
        if (info != null) {
            Logger.debugIfErrorEnabled("EmFL", "the chosen one is " + info.second);
            // The history record passed on may be null when the database had none for this package
            // and user; the fresh one pickTipTarget builds is used only for its own ranking.
            recordHelper.handleAbnormalMemory(((Integer) info.first).intValue(), (AppMemInfo) info.second, (HistoryRecord) history.get(((AppMemInfo) info.second).processName, ((AppMemInfo) info.second).userId));
        }
    }

    /**
     * First checks, from buildRecords, use judgeLeak; later rechecks, from refreshRecord, use
     * judgeAbnormal on the recomputed totals. On a hit, the pair's first value becomes checkCount,
     * which is logged as a LimitType, and the second becomes warnCount, which decideTipType reads
     * with 2 as the force-kill level. On null, both fields keep their previous values.
     */
    private boolean checkLeak(AppMemInfo info, AppMemWaterMark waterMark, boolean isFirst) {
        Pair<Integer, Integer> result;
        if (isFirst) {
            result = info.judgeLeak(waterMark);
        } else {
            result = info.judgeAbnormal(info, waterMark);
        }
        if (result == null) {
            Logger.debugAssert("EmFL", "force-limit monitor check no leak: " + info + ", first check: " + isFirst);
            return false;
        }
        info.checkCount = (Integer) result.first;
        info.warnCount = (Integer) result.second;
        Logger.debugAssert("EmFL", "force-limit monitor tells [" + LimitType.fromValue(((Integer) result.first).intValue()) + "] leak: " + info + ", first check: " + isFirst);
        return true;
    }

    /**
     * Renders the earliest time a tip could appear, for dumpHistoryInfo. The global gate from
     * recordHelper bounds every answer. With no per-app wait (nextTime 0), the result is "anytime"
     * if the gate is open now and the gate time otherwise. With a per-app wait it is the later of
     * the two, so a gate of 5000 and a per-app time of 5300 print 5300.
     */
    private String formatNextTipTime(long now, long nextTime, SimpleDateFormat sdf) {
        long dayStart = recordHelper.getNextAllowedTime();
        if (nextTime == 0) {
            if (recordHelper.isTipIntervalSatisfied(now)) {
                return "anytime";
            }
            return sdf.format(Long.valueOf(dayStart));
        }
        return sdf.format(Long.valueOf(Math.max(dayStart, nextTime)));
    }

    /**
     * When force is set, recomputes each new record from live per-process figures and drops those
     * that no longer judge abnormal; when it is false, records stay as buildRecords left them. The
     * process and memory maps are fetched once and shared by every refreshRecord call, and
     * leakRecords is a scratch map reused for each record.
     */
    private void refreshRecords(boolean force,
            Emptyable<AppMemInfo> records) {
        if (force) {
            Map<Integer, ProcessInfo> procInfoMap = MemoryInfoUtils.getAllMemoryDetailMap();
            List<RunningAppProcessInfo> runningProcList = ProcessInfoTracker.getRunningProcesses2();
            Map<Integer, LeakRecord> leakRecords = new ArrayMap();
            List<Pair<String, Integer>> deadPkgs = new ArrayList();
            records.forEach((pkg, userId, info) -> refreshRecord(leakRecords, procInfoMap, runningProcList, deadPkgs, pkg, userId, info));
            // Removal waits until forEach has finished, so records is never changed while it is
            // being walked.
            if (!deadPkgs.isEmpty()) {
                deadPkgs.forEach(pair -> removeCacheRecord(records, pair));
            }
        }
    }

    /**
     * Retires kill records whose processes no longer appear in the monitor cache. It runs only
     * when both caches hold entries. One HashSet is reused for every entry, and checkDcsDead
     * clears it before each use.
     */
    private void checkCacheConsistency() {
        HashSet<Integer> aliveSet = new HashSet();
        if (dcsCacheMap.isEmpty() || this.records.isEmpty()) {
            Logger.info("EmFL", "mDCSCacheMap is " + (dcsCacheMap.isEmpty() ? "empty" : "not empty. ") + "mCacheMap is " + (this.records.isEmpty() ? "empty" : "not empty"));
        } else {
            dcsCacheMap.forEach((pkg, userId, info) -> checkDcsDead(aliveSet, pkg, userId, info));
        }
    }

    /**
     * Lists each monitored package together with its watermark detail from MemConfig.
     */
    private void dumpFkList(FileDescriptor fd,
            PrintWriter pw,
            String cmd,
            String[] args,
            int nextArgIndex) {
        // The test-mode property defaults to false, so on a device that does not set it this
        // command, like every other gated one, prints "No permission".
        if (SystemProperties.getBoolean("sys.em.mem.test.mode", false)) {
            List<String> watchList = MemConfig.getInstance().getAppsNeedingMonitor();
            pw.println("Monitor list overall: " + watchList);
            for (String pkg : watchList) {
                AppMemWaterMark waterMark = MemConfig.getInstance().getAppConfig(pkg);
                pw.println(pkg + "-" + waterMark.toDetailString());
            }
            return;
        }
        pw.println("No permission");
    }

    /**
     * Prints every cached snapshot together with its buffer contents.
     */
    private void dumpCacheMap(FileDescriptor fd,
            PrintWriter pw,
            String cmd,
            String[] args,
            int nextArgIndex) {
        if (SystemProperties.getBoolean("sys.em.mem.test.mode", false)) {
            pw.println("#####    dump all records in cache map    #####");
            this.records.forEach((pkg, userId, info) -> dumpCacheRecord(pw, pkg, userId, info));
            pw.println("#####    dump done    #####");
            return;
        }
        pw.println("No permission");
    }

    /**
     * Reads an optional package argument and prints that package's tip history and prediction only
     * when MemConfig reports tip values for it.
     */
    private void dumpAppStatus(FileDescriptor fd,
            PrintWriter pw,
            String cmd,
            String[] args,
            int nextArgIndex) {
        if (SystemProperties.getBoolean("sys.em.mem.test.mode", false)) {
            String pkg = nextArgIndex < args.length ? args[nextArgIndex] : null;
            if (MemConfig.getInstance().getAppConfig(pkg).hasTipValues()) {
                dumpHistoryInfo(pkg, pw);
                return;
            }
            pw.println(pkg + " is not in force-limit monitor list!");
            return;
        }
        pw.println("No permission");
    }

    /**
     * Order matters here. PSS values seed the snapshot, RSS values merge into it or add to it, and
     * cleanDeadRecords folds it into the records field. checkCacheConsistency then compares kill
     * records against that updated field, and only after that is each cached entry checked with
     * judgeLeak. Only entries judged as leaking go into result, which the caller refines further.
     */
    private void buildRecords(List<String> monitorList,
            Map<String, Map<Integer, Integer>> pssMap,
            EmptyableTriple<String, Integer, PackageMem> rssMap,
            Emptyable<AppMemInfo> result) {
        Emptyable<AppMemInfo> pssRecords = new Emptyable();
        loadPssRecords(pssMap, monitorList, pssRecords);
        loadRssRecords(rssMap, monitorList, pssRecords);
        cleanDeadRecords(pssRecords);
        checkCacheConsistency();
        this.records.forEach((pkg, userId, info) -> checkLeakAndPut(result, pkg, userId, info));
    }

    /**
     * Picks the single app to act on. decideTipType derives the tip type from history, and rankTip
     * turns it into a rank where lower wins; equal ranks go to the larger rss. For example, app A
     * at type 2 with detectCount 2 ranks 2 and app B at type 3 with detectCount 1 ranks 3, so A is
     * chosen. Returns the chosen type with its record, or null when nothing ranked below 99.
     */
    private Pair<Integer, AppMemInfo> pickTipTarget(List<AppMemInfo> msList, Emptyable<HistoryRecord> history) {
        // The interval and window checks measure from now.
        long now = System.currentTimeMillis();
        int maxAbnormalTipCount = MemConfig.getInstance().getTipAbCountToForceKill();
        // Both start at 99, the rank rankTip gives an ineligible app, so a candidate must rank
        // lower than that to be chosen.
        int highest = 99;
        int maxTipRank = 99;
        AppMemInfo suit = null;
        for (AppMemInfo info : msList) {
            if (info != null) {
                HistoryRecord tipHis;
                if (history != null) {
                    tipHis = (HistoryRecord) history.get(info.processName, info.userId);
                } else {
                    tipHis = null;
                }
                if (tipHis == null) {
                    // A missing history is treated as an empty one, so the app counts as never
                    // tipped; this object is not stored anywhere.
                    tipHis = new HistoryRecord(info.processName, info.uid, info.userId);
                }
                int tipType = decideTipType(info, tipHis, now, maxAbnormalTipCount);
                // decideTipType never returns 0, so -1 also passes this check. rankTip maps -1 to
                // 99, which can never beat the starting rank, so such an app appears only in the
                // logs.
                if (tipType != 0) {
                    int tipRank = rankTip(tipType, info);
                    if (tipRank < maxTipRank) {
                        maxTipRank = tipRank;
                        highest = tipType;
                        suit = info;
                    } else if (tipRank == maxTipRank && maxTipRank != 99 && info.rss > suit.rss) {
                        highest = tipType;
                        suit = info;
                    }
                    Logger.debugIfErrorEnabled("EmFL", info.processName + " tip type: " + tipType + ", rank: " + tipRank);
                    Logger.debugIfErrorEnabled("EmFL", info.toString());
                }
            }
        }
        if (maxTipRank != 99) {
            return Pair.create(Integer.valueOf(highest), suit);
        }
        return null;
    }

    /**
     * Prints each kill record held in the shared dcsCacheMap.
     */
    private void dumpDcsCache(FileDescriptor fd, PrintWriter pw, String cmd, String[] args, int nextArgIndex) {
        if (SystemProperties.getBoolean("sys.em.mem.test.mode", false)) {
            pw.println("#####    dump all records in dcs cache map    #####");
            dcsCacheMap.forEach((pkg, userId, info) -> dumpDcsRecord(pw, pkg, userId, info));
            pw.println("#####    dump done    #####");
            return;
        }
        pw.println("No permission");
    }

    /**
     * Fallback handler for names that are not registered; cmd here is the unmatched sub-command
     * name.
     */
    private void handleUnknownCmd(FileDescriptor fd,
            PrintWriter pw,
            String cmd,
            String[] args,
            int nextArgIndex) {
        pw.println(new StringBuilder().append("Error! unknown sub cmd [").append(cmd).
                append("]").toString());
        pw.println();
    }

    /**
     * The parameter records is this scan's snapshot, while this.records is the cache. Cached pairs
     * absent from the snapshot are gathered first and removed after the walk, and then every
     * snapshot entry is merged in through mergeRecord. After this, a cached pair survives only if
     * this scan saw it.
     */
    private void cleanDeadRecords(Emptyable<AppMemInfo> records) {
        List<Pair<String, Integer>> deadPkgs = new ArrayList();
        this.records.forEach((pkg, userId, info) -> collectDeadPkgs(records, deadPkgs, pkg, userId, info));
        deadPkgs.forEach(pair -> removeDeadPair(pair));
        records.forEach((pkg, userId, info) -> mergeRecord(pkg, userId, info));
    }

    /**
     * Prints every row ForceLimitPkgMemDb returns, whether live or died; a null or empty list
     * prints only the banners.
     */
    private void dumpFkHistory(FileDescriptor fd, PrintWriter pw,
            String cmd, String[] args, int nextArgIndex) {
        if (SystemProperties.getBoolean("sys.em.mem.test.mode", false)) {
            pw.println("#####    dump all records in dcs db map    #####");
            List<ForceLimitPkgDcsInfo> allPkgs = ForceLimitPkgMemDb.getInstance().getAllPkgs();
            if (!CollectionUtils.isEmpty(allPkgs)) {
                allPkgs.forEach((info) -> dumpDbRecord(pw, info));
            }
            pw.println("#####    dump done    #####");
            return;
        }
        pw.println("No permission");
    }

    /**
     * Folds a flagged record into the shared kill cache and returns the entry to persist.
     * isNewRecord decides whether an existing entry describes the same processes. If it does not,
     * a fresh ForceLimitPkgDcsInfo is built with the release code; if it does, the code and record
     * are merged into the existing entry. A null record returns null.
     */
    public static ForceLimitPkgDcsInfo updateDcsRecord(AppMemInfo newRecord, int releaseCode) {
        if (newRecord == null) {
            Logger.info("EmFL", "update record is empty!!!");
            return null;
        }
        Emptyable<ForceLimitPkgDcsInfo> dcsCache = dcsCacheMap;
        ForceLimitPkgDcsInfo existRecord = (ForceLimitPkgDcsInfo) dcsCache.get(newRecord.processName, newRecord.userId);
        // isNewRecord may already have marked the old entry died, written it to the database and
        // removed it from the cache before this branch runs.
        if (isNewRecord(newRecord, existRecord)) {
            existRecord = new ForceLimitPkgDcsInfo(newRecord, releaseCode);
            Logger.debugAssert("EmFL", "newRecord = " + existRecord.toString());
            dcsCache.put(newRecord.processName, newRecord.userId, existRecord);
        } else {
            Logger.debugAssert("EmFL", "existRecord = " + existRecord.toString());
            ForceLimitPkgDcsInfo.mergeRecord(existRecord, newRecord, releaseCode);
            Logger.debugAssert("EmFL", "after merge existRecord = " + existRecord);
        }
        return existRecord;
    }

    /**
     * Reports each switch that gates the monitor and combines them. The monitor counts as working
     * when the general switch, the force-limit switch and a non-empty list all hold, together with
     * either the abnormal switch plus the kernel interface or the PSS source. For example,
     * general, force-limit and list true with the abnormal switch off but PSS on gives true.
     */
    private void dumpFeatureStatus(FileDescriptor fd,
            PrintWriter pw,
            String cmd,
            String[] args,
            int nextArgIndex) {
        if (SystemProperties.getBoolean("sys.em.mem.test.mode", false)) {
            boolean general = ClearConfigHelper.getInstance().getPrefBoolean("mem_general_monitor_enable", true);
            boolean aeMonitor = ClearConfigHelper.getInstance().getPrefBoolean("mem_abnormal_monitor_enable", true);
            boolean fkMonitor = MemConfig.getInstance().getPrefBoolean("force_kill_monitor_enable", false);
            boolean kernel = MemoryInfoUtils.isMemMonitorSupported();
            boolean appListNotEmpty = !CollectionUtils.isEmpty(MemConfig.getInstance().getAppsNeedingMonitor());
            boolean pss = AthenaServiceProxy.isProcStatsFeatureEnable();
            boolean isWorking = general && fkMonitor && appListNotEmpty && ((aeMonitor && kernel) || pss);
            pw.println("general monitor feature switch: " + general);
            pw.println("abnormal memory monitor feature switch: " + aeMonitor);
            pw.println("kernel interface available: " + kernel);
            pw.println("force limit monitor feature switch: " + fkMonitor);
            pw.println("force limit monitor list not empty: " + appListNotEmpty);
            pw.println("pss monitor available: " + pss);
            pw.println("so force limit monitor work status: " + isWorking);
            return;
        }
        pw.println("No permission");
    }

    /**
     * Forwards the whole argument array and index to EmActionManager's own command handler.
     */
    private void dumpScan(FileDescriptor fd,
            PrintWriter pw,
            String cmd,
            String[] args,
            int nextArgIndex) {
        if (SystemProperties.getBoolean("sys.em.mem.test.mode", false)) {
            EmActionManager.getInstance().dumpMemMonitorCommand(fd, pw, cmd, args, nextArgIndex);
        } else {
            pw.println("No permission");
        }
    }

    /**
     * Parses the key=value arguments pkg, uid and userid, then prints the stored history for that
     * package. pkg is required. A missing user id falls back to the current user, and a missing
     * uid is derived from the package and user.
     */
    private void getHistoryRecord(FileDescriptor fd, PrintWriter pw,
            String cmd, String[] args, int nextArgIndex) {
        if (SystemProperties.getBoolean("sys.em.mem.test.mode", false)) {
            String pkg = null;
            int userId = -1;
            int uid = -1;
            while (true) {
                try {
                    if (nextArgIndex >= args.length) {
                        break;
                    }
                    int nextArgIndex2 = nextArgIndex + 1;
                    String[] strings = args[nextArgIndex].split("=");
                    String configKey = strings[0];
                    char c = 65535;
                    // The hash switch only narrows the candidates; each case still confirms the
                    // key with equals. A key that matches none leaves c at 65535, which lands in
                    // default.
                    switch (configKey.hashCode()) {
                        case -836029914:
                            if (configKey.equals("userid")) {
                                c = 2;
                                break;
                            }
                            break;
                        case 111052:
                            if (configKey.equals("pkg")) {
                                c = 0;
                                break;
                            }
                            break;
                        case 115792:
                            if (configKey.equals("uid")) {
                                c = 1;
                                break;
                            }
                            break;
                    }
                    switch (c) {
                        case 0:
                            // An argument without '=' splits to one element, so this index throws;
                            // the catch prints the exception and stops the command.
                            pkg = strings[1];
                            break;
                        case 1:
                            uid = Integer.parseInt(strings[1]);
                            break;
                        case 2:
                            userId = Integer.parseInt(strings[1]);
                            break;
                        default:
                            // Unknown keys are reported, but parsing continues with the next
                            // argument.
                            pw.println(new StringBuilder().append("no such arg: ").
                                    append(strings[0]).toString());
                            break;
                    }
                    nextArgIndex = nextArgIndex2;
                } catch (Exception e) {
                    pw.println(e);
                    return;
                }
            }
            if (pkg == null) {
                pw.println("pkg is null!");
                return;
            }
            if (userId == -1) {
                userId = NativeMethodWrapper.getCurrentUser();
            }
            if (uid == -1) {
                uid = CommonUtils.getPackageUid(pkg, userId);
            }
            // Only package and uid identify the record for this query; userId matters only in
            // deriving uid.
            AppMemInfo leakApp = new AppMemInfo(pkg, uid);
            HistoryRecord hisRecord = ForceLimitHistoryDb.getInstance().queryRecord(leakApp);
            if (hisRecord == null) {
                pw.println("history record is null");
                return;
            } else {
                pw.println("history record:");
                pw.println(hisRecord.toString());
                return;
            }
        }
        pw.println("No permission");
    }

    /**
     * Writes synthetic history rows for testing. It accepts the key=value arguments pkg, uid,
     * userid, eventType (default 1), eventTime as yyyyMMddHHmmss (default now) and repeat (default
     * 1). Any argument that fails to parse prints the exception and aborts the command before
     * anything is written.
     */
    private void insertHistoryRecord(FileDescriptor fd, PrintWriter pw, String cmd, String[] args, int nextArgIndex) {
        if (SystemProperties.getBoolean("sys.em.mem.test.mode", false)) {
            SimpleDateFormat sdf;
            String pkg = null;
            long eventTime = System.currentTimeMillis();
            int eventType = 1;
            int userId = -1;
            int uid = -1;
            int repeat = 1;
            sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
            while (true) {
                try {
                    if (nextArgIndex >= args.length) {
                        break;
                    }
                    int nextArgIndex2 = nextArgIndex + 1;
                    String[] strings = args[nextArgIndex].split("=");
                    String configKey = strings[0];
                    char c = 65535;
                    switch (configKey) {
                        case "pkg":
                            c = 0;
                            break;
                        case "uid":
                            c = 1;
                            break;
                        case "userid":
                            c = 2;
                            break;
                        case "eventType":
                            c = 3;
                            break;
                        case "eventTime":
                            c = 4;
                            break;
                        case "repeat":
                            c = 5;
                            break;
                    }
                    switch (c) {
                        case 0:
                            pkg = strings[1];
                            break;
                        case 1:
                            uid = Integer.parseInt(strings[1]);
                            break;
                        case 2:
                            userId = Integer.parseInt(strings[1]);
                            break;
                        case 3:
                            eventType = Integer.parseInt(strings[1]);
                            break;
                        case 4:
                            Calendar calendar = Calendar.getInstance();
                            // The text is parsed by the default-locale formatter built above; a
                            // string that does not match throws ParseException, which the catch
                            // reports.
                            calendar.setTime(sdf.parse(strings[1]));
                            eventTime = calendar.getTimeInMillis();
                            break;
                        case 5:
                            repeat = Integer.parseInt(strings[1]);
                            break;
                        default:
                            pw.println(new StringBuilder().append("no such arg: ").
                                    append(strings[0]).toString());
                            break;
                    }
                    nextArgIndex = nextArgIndex2;
                } catch (Exception e) {
                    pw.println(e);
                    return;
                }
            }
            if (pkg == null) {
                pw.println("pkg is null!");
                return;
            }
            if (userId == -1) {
                userId = NativeMethodWrapper.getCurrentUser();
            }
            if (uid == -1) {
                uid = CommonUtils.getPackageUid(pkg, userId);
            }
            AppMemInfo leakApp = new AppMemInfo(pkg, uid, userId);
            pw.println("inserting record count: " + repeat);
            // Each pass re-reads the record before saving, so every save builds on the rows
            // written by the previous pass; repeat=3 writes three events with the same time. A
            // repeat of zero or less writes nothing yet still reports success.
            for (int i = repeat; i > 0; i--) {
                HistoryRecord hisRecord = ForceLimitHistoryDb.getInstance().queryRecord(leakApp);
                ForceLimitHistoryDb.getInstance().saveRecord(leakApp, hisRecord, eventType, eventTime);
            }
            pw.println("insert success!");
            return;
        }
        pw.println("No permission");
    }

    /**
     * Prints the raw PSS values per package and user as the proxy returns them, without the 1024
     * scaling that loadPssRecords applies.
     */
    private void dumpPssMonitor(FileDescriptor fd, PrintWriter pw, String cmd, String[] args, int nextArgIndex) {
        if (SystemProperties.getBoolean("sys.em.mem.test.mode", false)) {
            pw.println("###    dump Quarilor Pss Monitor    ###");
            List<String> monitorList = MemConfig.getInstance().getAppsNeedingMonitor();
            pw.println("Monitor list: " + monitorList);
            Map<String, Map<Integer, Integer>> pssMap = AthenaServiceProxy.getPssData(monitorList);
            if (CollectionUtils.isMapEmpty(pssMap)) {
                pw.println("get no pss map!");
                return;
            }
            for (String p : monitorList) {
                Map<Integer, Integer> pssMapOfApp = (Map) pssMap.get(p);
                if (pssMapOfApp == null) {
                    pw.println("no pss record for all users for pkg: " + p);
                } else {
                    for (Entry<Integer, Integer> pssItem: pssMapOfApp.entrySet()) {
                        pw.println("#" + p + ": userId: " + pssItem.getKey() + " pss: " + pssItem.getValue());
                    }
                }
            }
            return;
        }
        pw.println("No permission");
    }

    /**
     * Deletes the history for one package, or every row when pkg is "all", using the same
     * key=value parsing as getHistoryRecord, then prints how many rows were removed.
     */
    private void removeHistoryRecord(FileDescriptor fd, PrintWriter pw, String cmd, String[] args, int nextArgIndex) {
        if (SystemProperties.getBoolean("sys.em.mem.test.mode", false)) {
            String pkg = null;
            int userId = -1;
            int uid = -1;
            while (true) {
                try {
                    if (nextArgIndex >= args.length) {
                        break;
                    }
                    int nextArgIndex2 = nextArgIndex + 1;
                    String[] strings = args[nextArgIndex].split("=");
                    String configKey = strings[0];
                    char c = 65535;
                    switch (configKey.hashCode()) {
                        case -836029914:
                            if (configKey.equals("userid")) {
                                c = 2;
                                break;
                            }
                            break;
                        case 111052:
                            if (configKey.equals("pkg")) {
                                c = 0;
                                break;
                            }
                            break;
                        case 115792:
                            if (configKey.equals("uid")) {
                                c = 1;
                                break;
                            }
                            break;
                    }
                    switch (c) {
                        case 0:
                            pkg = strings[1];
                            break;
                        case 1:
                            uid = Integer.parseInt(strings[1]);
                            break;
                        case 2:
                            userId = Integer.parseInt(strings[1]);
                            break;
                        default:
                            pw.println(new StringBuilder().append("no such arg: ").
                                    append(strings[0]).toString());
                            break;
                    }
                    nextArgIndex = nextArgIndex2;
                } catch (Exception e) {
                    pw.println(e);
                    return;
                }
            }
            if (pkg == null) {
                pw.println("pkg is null!");
                return;
            }
            int removeCount;
            // "all" is checked before any uid lookup, so a package literally named all is never
            // looked up.
            if ("all".equals(pkg)) {
                removeCount = ForceLimitHistoryDb.getInstance().deleteAll();
            } else {
                if (userId == -1) {
                    userId = NativeMethodWrapper.getCurrentUser();
                }
                if (uid == -1) {
                    uid = CommonUtils.getPackageUid(pkg, userId);
                }
                removeCount = ForceLimitHistoryDb.getInstance().onAppRemoved(pkg, uid);
            }
            // The helper's last tip time is reset after either kind of removal, even when no rows
            // were removed.
            this.recordHelper.resetLastTipTime();
            pw.println("remove history record count: " + removeCount);
            return;
        }
        pw.println("No permission");
    }

    /**
     * Installs a watermark for one package from arguments such as "pss=300-500". The number before
     * '-' sets the abnormal-tip threshold for that memory type and the number after it sets the
     * force-kill threshold. The accepted keys are rss, pss, ion and gpu. Any exception prints
     * "wrong info format." and stores nothing.
     */
    private void setThreshold(FileDescriptor fd, PrintWriter pw, String cmd, String[] args, int nextArgIndex) {
        if (SystemProperties.getBoolean("sys.em.mem.test.mode", false)) {
            String pkg = null;
            AppMemWaterMark am = new AppMemWaterMark();
            try {
                // Only the first argument is the package; every later argument must be a
                // type=ab-fk pair.
                if (nextArgIndex < args.length) {
                    pkg = args[nextArgIndex];
                    nextArgIndex++;
                }
                while (nextArgIndex < args.length) {
                    int nextArgIndex2 = nextArgIndex + 1;
                    String[] configStr = args[nextArgIndex].split("=");
                    String key = configStr[0];
                    // configStr[1] throws when an argument has no '=', and split[1] throws when a
                    // value has no '-'; both reach the catch below.
                    String[] split = ((String) configStr[1]).split("-");

                    int indicator = -1;
                    switch (key) {
                        case "rss":
                            indicator = 0;
                            break;
                        case "pss":
                            indicator = 1;
                            break;
                        case "ion":
                            indicator = 2;
                            break;
                        case "gpu":
                            indicator = 3;
                            break;
                    }

                    switch (indicator) {
                        case 0:
                            am.tipAbRss = CommonUtils.parseShort(split[0]);
                            am.tipFkRss = CommonUtils.parseShort(split[1]);
                            break;
                        case 1:
                            am.tipAbPss = CommonUtils.parseShort(split[0]);
                            am.tipFkPss = CommonUtils.parseShort(split[1]);
                            break;
                        case 2:
                            am.tipAbIon = CommonUtils.parseShort(split[0]);
                            am.tipFkIon = CommonUtils.parseShort(split[1]);
                            break;
                        case 3:
                            am.tipAbGpu = CommonUtils.parseShort(split[0]);
                            am.tipFkGpu = CommonUtils.parseShort(split[1]);
                            break;
                        default:
                            // An unknown type aborts the whole command before anything is stored,
                            // even when earlier pairs were valid.
                            pw.println("no such mem type: " + key);
                            return;
                    }
                    nextArgIndex = nextArgIndex2;
                }
                // The monitor list is re-read after the save, so the proxy receives the list as it
                // stands after this change.
                MemConfig.getInstance().putAppConfig(pkg, am);
                AthenaServiceProxy.updateAppList(MemConfig.getInstance().getAppsNeedingMonitor());
                Logger.info("EmFL", "add watermark : " + am);
                pw.println(am);
                return;
            } catch (Exception e) {
                pw.println("wrong info format.");
                return;
            }
        }
        pw.println("No permission");
    }

    /**
     * Builds a bare record for a running package. It returns null when the cached uid is -1 or
     * when the tracker has no process summary for the package and user.
     */
    private AppMemInfo createRecord(String pkg, int userId) {
        int uid = ProcessCacheManager.getInstance().getProcessValue(pkg, userId);
        int current = uid;
        Logger.info("EmFL", "get " + pkg + " user: " + userId + " uid: " + uid);
        if (current == -1) {
            return null;
        }
        AppMemInfo records = new AppMemInfo(pkg, current, userId);
        ProcessSummary entry = ProcessInfoTracker.getInstance().getProcessSummary(pkg, userId);
        if (entry == null) {
            return null;
        }
        return records;
    }

    /**
     * Returns when the next abnormal tip becomes possible: the last history entry plus the
     * configured minimum interval if that lies in the future, and 0 otherwise. For example, last
     * 4700, interval 600 and now 5000 give 5300, while now 5400 gives 0. The last entry is taken
     * to be the most recent one.
     */
    private long getNextAbnormalTipTime(List<Long> tipHis, long currentTime) {
        long nextTip = 0;
        if (CollectionUtils.isEmpty(tipHis)) {
            return nextTip;
        }
        long minAbInv = MemConfig.getInstance().getMinTipAbInvPerApp();
        if (minAbInv + ((Long) tipHis.get(tipHis.size() - 1)).longValue() - currentTime > 0) {
            nextTip = minAbInv + ((Long) tipHis.get(tipHis.size() - 1)).longValue();
        }
        return nextTip;
    }

    /**
     * Same rule as getNextAbnormalTipTime, applied to the force-kill history and its own interval.
     */
    private long getNextFkTipTime(List<Long> tipHis, long currentTime) {
        long nextTip = 0;
        if (CollectionUtils.isEmpty(tipHis)) {
            return nextTip;
        }
        long minFkInv = MemConfig.getInstance().getMinTipFkInvPerApp();
        if (minFkInv + ((Long) tipHis.get(tipHis.size() - 1)).longValue() - currentTime > 0) {
            nextTip = minFkInv + ((Long) tipHis.get(tipHis.size() - 1)).longValue();
        }
        return nextTip;
    }

    // Lower rank is picked first; 99 means the app is not eligible.
    private int rankTip(int tipType, AppMemInfo ae) {
        // detectCount 2 means the package and uid appear among package states, 1 means the package
        // is among the local process details, and 0 means neither, as set in checkImperceptible.
        // Ranks from best to worst: type 3 at detect 2, type 2 at detect 2, type 3 at 1, type 2 at
        // 1, type 1 at 2, type 1 at 1, type 3 at 0, type 2 at 0. A type 1 tip at detect 0 is never
        // eligible.
        int rank = 99;
        switch (tipType) {
            case 1:
                if ((ae.detectCount & 2) != 0) {
                    return 5;
                }
                if ((ae.detectCount & 1) != 0) {
                    return 6;
                }
                return rank;
            case 2:
                if ((ae.detectCount & 2) != 0) {
                    return 2;
                }
                if ((ae.detectCount & 1) != 0) {
                    return 4;
                }
                return 8;
            case 3:
                if ((ae.detectCount & 2) != 0) {
                    return 1;
                }
                if ((ae.detectCount & 1) != 0) {
                    return 3;
                }
                return 7;
            default:
                return 99;
        }
    }

    /**
     * Counts the history timestamps younger than the configured maximum period. For example,
     * period 1000 and now 5000 with entries 3500, 4200 and 4900 give 2, since 5000 - 3500 = 1500
     * is too old. A null or empty history counts 0.
     */
    private int countTipsInWindow(List<Long> tipHis, long currentTime) {
        int tipCount = 0;
        if (CollectionUtils.isEmpty(tipHis)) {
            return 0;
        }
        long maxPeriod = MemConfig.getInstance().getMaxPeriodOfRecord();
        Iterator it = tipHis.iterator();
        while (it.hasNext()) {
            Long tipTime = (Long) it.next();
            if (currentTime - tipTime.longValue() < maxPeriod) {
                tipCount++;
            }
        }
        return tipCount;
    }

    /**
     * An abnormal tip (1) wins whenever its interval has passed and the windowed tip count is at
     * most the limit, even for a force-kill warning. Otherwise only warnCount 2 goes further: an
     * elapsed force-kill interval gives 3 when the uninstall prompt is also due and 2 when it is
     * not. Every other case returns -1. For example, with the abnormal count over the limit,
     * warnCount 2, the kill interval passed and fkCount below the uninstall threshold, the result
     * is 2.
     */
    private int decideTipType(AppMemInfo ae, HistoryRecord tipHis, long currentTime, int maxAbTipCount) {
        int warnType = ae.warnCount;
        boolean forceKill = false;
        if (warnType == 2) {
            forceKill = true;
        }
        int tipCount = countTipsInWindow(tipHis.tipHistory, currentTime);
        int fkCount = countTipsInWindow(tipHis.fkHistory, currentTime);
        Logger.debugIfErrorEnabled("EmFL", "pkg: " + ae.processName + ", type: " + (forceKill ? "fk" : "tip") + ", tipCount: " + tipCount + ", fkCount: " + fkCount);
        // Because the test is <=, an app may receive one more abnormal tip than the limit inside
        // the window before a force-kill type is considered.
        if (canTipAbnormal(tipHis.tipHistory, currentTime) && tipCount <= maxAbTipCount) {
            return 1;
        }
        if (forceKill) {
            if (canTipFk(tipHis.fkHistory, currentTime)) {
                if (canTipUninstall(tipHis.lastUninstallTip, currentTime, fkCount)) {
                    return 3;
                }
                return 2;
            }
            Logger.info("EmFL", ae.processName + ": can't tip fk because not enough tip inv;");
            return -1;
        }
        Logger.debugIfErrorEnabled("EmFL", ae.processName + ": can't tip abnormal because " + (tipCount < maxAbTipCount ? "not enough tip inv" : "out of max abnormal tip count"));
        return -1;
    }

    /**
     * Maps each shell sub-command name to its handler. Because the constructor calls this,
     * dispatchCommand can find every name from its first call.
     */
    private void registerCommands() {
        this.commands.put("send_event", this::sendEvent);
        this.commands.put("scan", (fd, pw, cmd, args, nextArgIndex) -> dumpScan(fd, pw, cmd, args, nextArgIndex));
        this.commands.put("set_threshold", (fd, pw, cmd, args, nextArgIndex) -> setThreshold(fd, pw, cmd, args, nextArgIndex));
        this.commands.put("app_status", (CommandAction) (fd, pw, cmd, args, nextArgIndex) -> {
            dumpAppStatus(fd, pw, cmd, args, nextArgIndex);
        });
        this.commands.put("feature_status", (CommandAction) (fd, pw, cmd, args, nextArgIndex) -> {
            dumpFeatureStatus(fd, pw, cmd, args, nextArgIndex);
        });
        this.commands.put("insert_his_record", (CommandAction) (fd, pw, cmd, args, nextArgIndex) -> {
            insertHistoryRecord(fd, pw, cmd, args, nextArgIndex);
        });
        this.commands.put("get_his_record", (CommandAction) (fd, pw, cmd, args, nextArgIndex) -> {
            getHistoryRecord(fd, pw, cmd, args, nextArgIndex);
        });
        this.commands.put("remove_his_record", (CommandAction) (fd, pw, cmd, args, nextArgIndex) -> {
            removeHistoryRecord(fd, pw, cmd, args, nextArgIndex);
        });
        this.commands.put("config", this::dumpConfig);
        this.commands.put("limit_app", this::dumpLimitApp);
        this.commands.put("pss_monitor", (CommandAction) (fd, pw, cmd, args, nextArgIndex) -> {
            dumpPssMonitor(fd, pw, cmd, args, nextArgIndex);
        });
        this.commands.put("all_fk_list", (CommandAction) (fd, pw, cmd, args, nextArgIndex) -> {
            dumpFkList(fd, pw, cmd, args, nextArgIndex);
        });
        this.commands.put("record_in_monitor", (CommandAction) (fd, pw, cmd, args, nextArgIndex) -> {
            dumpCacheMap(fd, pw, cmd, args, nextArgIndex);
        });
        this.commands.put("fk_record_in_mem", (CommandAction) (fd, pw, cmd, args, nextArgIndex) -> {
            dumpDcsCache(fd, pw, cmd, args, nextArgIndex);
        });
        this.commands.put("fk_history_record", (CommandAction) (fd, pw, cmd, args, nextArgIndex) -> {
            dumpFkHistory(fd, pw, cmd, args, nextArgIndex);
        });
    }

    /**
     * Matches by package name alone, ignoring user and pid, and skips null entries.
     */
    private boolean containsProcess(List<ProcDetailInfo> procs, ProcessSummary entry) {
        for (ProcDetailInfo info : procs) {
            if (info != null && entry.packageName.equals(info.pkgName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Allows an abnormal tip when the history is empty or its most recent entry is older than the
     * minimum interval; an entry exactly that old still blocks. For example, with interval 600 and
     * last 4700, now 5300 gives false and now 5301 gives true.
     */
    private boolean canTipAbnormal(List<Long> history, long currentTime) {
        boolean result = true;
        if (CollectionUtils.isEmpty(history)) {
            return true;
        }
        long minAbInv = MemConfig.getInstance().getMinTipAbInvPerApp();
        if (currentTime - ((Long) history.get(history.size() - 1)).longValue() <= minAbInv) {
            result = false;
        }
        return result;
    }

    /**
     * Same rule as canTipAbnormal, applied to the force-kill history and its own interval.
     */
    private boolean canTipFk(List<Long> history, long currentTime) {
        boolean result = true;
        if (CollectionUtils.isEmpty(history)) {
            return true;
        }
        long minFkInv = MemConfig.getInstance().getMinTipFkInvPerApp();
        if (currentTime - ((Long) history.get(history.size() - 1)).longValue() <= minFkInv) {
            result = false;
        }
        return result;
    }

    /**
     * The uninstall prompt needs two things at once: more than the maximum record period since the
     * last uninstall tip, and at least the configured number of force kills within the window.
     * With lastTipUninstall 0, the elapsed time is the whole of currentTime, so the first
     * condition holds for any period shorter than that.
     */
    private boolean canTipUninstall(long lastTipUninstall, long currentTime, int fkCount) {
        boolean result = true;
        long moreThanConfigTime = currentTime - lastTipUninstall;
        long minUninstallInv = MemConfig.getInstance().getMaxPeriodOfRecord();
        boolean gtUninstall = moreThanConfigTime > minUninstallInv;
        boolean overFkCount = fkCount >= MemConfig.getInstance().getTipFkCountToUninstall();
        if (!(gtUninstall && overFkCount)) {
            result = false;
        }
        if (!result) {
            Logger.debugAssert("EmFL", "can't tip uninstall, notTipUninstallRecently: " + gtUninstall + ", enoughTipFkCount: " + overFkCount);
        }
        return result;
    }

    /**
     * Treats a record as new when there is no stored entry, or when the new record's
     * recordsByUserId keys and the old entry's procMemRecords keys have nothing in common. In that
     * no-overlap case, the old entry is marked died, written to the database and dropped from the
     * cache before returning true. An empty recordsByUserId, as on records refreshRecord never
     * filled, always makes the record count as new.
     */
    private static boolean isNewRecord(AppMemInfo newRecord, ForceLimitPkgDcsInfo oldRecord) {
        Set<Integer> resSet = new HashSet();
        boolean newRecordFlag = true;
        if (oldRecord != null) {
            resSet.addAll(newRecord.recordsByUserId.keySet());
            resSet.retainAll(oldRecord.procMemRecords.keySet());
            if (resSet.isEmpty()) {
                Logger.info("EmFL", "remove existRecord = " + oldRecord);
                oldRecord.died = true;
                ForceLimitPkgMemDb.getInstance().replaceInfo(oldRecord);
                dcsCacheMap.remove(oldRecord.pkg, oldRecord.userId);
            } else {
                newRecordFlag = false;
            }
        }
        Logger.debugAssert("EmFL", "isNewRecord = " + newRecordFlag);
        return newRecordFlag;
    }

    /**
     * Gathers running processes, local process details and package states once, then lets
     * checkImperceptible sort each record. Imperceptible force-kill candidates are killed there,
     * and the returned list holds only records with a non-zero detectCount.
     */
    private List<AppMemInfo> collectImperceptible(Emptyable<AppMemInfo> records) {
        Logger.info("EmFL", "killThoseImperceptible");
        List<AppMemInfo> perceptibleApps = new ArrayList();
        List<RunningAppProcessInfo> runningProcs = ProcessInfoTracker.getRunningProcesses2();
        List<ProcDetailInfo> localApps = SystemAppsHelper.getProcDetails(AthenaContext.peekInstance().getContext(), runningProcs, 3);
        List<PackageStateInfo> pStates = DependUtils.getPackageStates();
        records.forEach((pkg, userId, info) -> checkImperceptible(runningProcs, pStates, localApps, perceptibleApps, pkg, userId, info));
        return perceptibleApps;
    }

    /**
     * Each record is followed by its buffer dump and a blank separator line.
     */
    private static void dumpCacheRecord(PrintWriter pw, String pkg, Integer userId, AppMemInfo info) {
        pw.println(info);
        pw.println(info.dumpBuffer());
        pw.println(" ");
    }

    private static void dumpDcsRecord(PrintWriter pw, String pkg, Integer userId, ForceLimitPkgDcsInfo info) {
        pw.println(info.toString());
        pw.println(" ");
    }

    private static void dumpDbRecord(PrintWriter pw, ForceLimitPkgDcsInfo info) {
        pw.println(info.toString());
        pw.println(" ");
    }

    /**
     * Classifies one flagged record by visibility. detectCount is reset, then set to 2 if the
     * package and uid appear among package states, or to 1 if the package is among the local
     * process details. A record whose app has no running process is dropped from the cache. With
     * detectCount 0, a force-kill record is written as a kill record with release code 4,
     * persisted, killed and removed from the cache. A tip-only record at detectCount 0 is simply
     * left out.
     */
    private void checkImperceptible(List<RunningAppProcessInfo> runningProcessList,
            List<PackageStateInfo> pStates,
            List<ProcDetailInfo> localApps,
            List<AppMemInfo> perceptibleApps,
            String pkg,
            Integer userId,
            AppMemInfo info) {
        if (info.warnCount == 0) {
            Logger.warn("EmFL", "error: get tip nothing flag here.");
            return;
        }
        ProcessSummary entry = ProcessInfoTracker.getInstance().buildProcessSummary(runningProcessList, pkg, userId);
        if (entry == null) {
            // Removal is from the cache field, not from the map that collectImperceptible is
            // iterating.
            this.records.remove(pkg, userId);
            Logger.debugAssert("EmFL", pkg + "is dead");
            return;
        }
        info.detectCount = 0;
        if (DependUtils.containsPackageUid(pStates, info.processName, info.uid)) {
            info.detectCount = 2;
        } else if (containsProcess(localApps, entry)) {
            info.detectCount = 1;
        }
        if (info.detectCount == 0) {
            if (info.warnCount == 2) {
                Logger.debugAssert("EmFL", pkg + " is imperceptible app, kill it!");
                ForceLimitPkgDcsInfo dcsInfo = updateDcsRecord(info, 4);
                ForceLimitPkgMemDb.getInstance().replaceInfo(dcsInfo);
                requestKillApp(entry);
                this.records.remove(pkg, userId);
                return;
            }
            return;
        }
        Logger.debugAssert("EmFL", pkg + " is perceptible, remaining to be sorted!");
        perceptibleApps.add(info);
    }

    /**
     * Puts one database row into the shared cache under its own package and user.
     */
    private static void copyDbToMemory(ForceLimitPkgDcsInfo info) {
        Logger.debugIfErrorEnabled("EmFL", " copy db data to memory record = " + info.toString());
        dcsCacheMap.put(info.pkg, info.userId, info);
    }

    /**
     * Adds one process to the record when its uid matches the record's uid, keyed by procInfoMap's
     * key, and adds its rss, ion and gpu to the record's totals. The process name comes from comm
     * here and may be replaced later by fillProcessInfo.
     */
    private static void fillPssProcess(AppMemInfo p, Map<Integer, LeakRecord> leakRecords, Integer k, ProcessInfo v) {
        if (v.uid == p.uid) {
            LeakRecord r = new LeakRecord();
            r.rss = v.rss;
            r.ion = v.ion;
            r.gpu = v.gpu;
            r.processName = v.comm;
            leakRecords.put(k, r);
            p.rss += r.rss;
            p.ion += r.ion;
            p.gpu += r.gpu;
        }
    }

    /**
     * Covers running processes of this package and user. A pid already in leakRecords only takes
     * the running process name. A new pid is added from procInfoMap and its memory added to the
     * totals, and a pid absent from procInfoMap is skipped.
     */
    private static void fillProcessInfo(String pkg,
            Integer userId,
            Map<Integer, LeakRecord> leakRecords,
            Map<Integer, ProcessInfo> procInfoMap,
            AppMemInfo p,
            RunningAppProcessInfo apProcInfo) {
        String procPkg = ProcessInfoTracker.getProcessPackage(apProcInfo);
        int userId2 = NativeMethodWrapper.getUserId(apProcInfo.uid);
        // Both checks are needed: one package can run under several users, and only the record's
        // own user counts.
        if (pkg.equals(procPkg) && userId2 == userId.intValue()) {
            LeakRecord r = (LeakRecord) leakRecords.get(Integer.valueOf(apProcInfo.pid));
            if (r == null) {
                ProcessInfo v = (ProcessInfo) procInfoMap.get(Integer.valueOf(apProcInfo.pid));
                if (v != null) {
                    LeakRecord r2 = new LeakRecord();
                    r2.rss = v.rss;
                    r2.ion = v.ion;
                    r2.gpu = v.gpu;
                    r2.processName = apProcInfo.processName;
                    leakRecords.put(Integer.valueOf(apProcInfo.pid), r2);
                    p.rss += r2.rss;
                    p.ion += r2.ion;
                    p.gpu += r2.gpu;
                    return;
                }
                return;
            }
            r.processName = apProcInfo.processName;
        }
    }

    /**
     * Adds a process's total PSS from the platform MemoryInfo to both the per-process record and
     * the package total; a pid without MemoryInfo adds nothing.
     */
    private static void fillTotalPss(Map<Integer, MemoryInfo> memoryInfoMap,
            AppMemInfo p,
            Integer k,
            LeakRecord leak) {
        MemoryInfo memInfo = (MemoryInfo) memoryInfoMap.get(k);
        if (memInfo != null) {
            int totalPss = memInfo.getTotalPss();
            leak.pss = totalPss;
            p.pss += totalPss;
        }
    }

    /**
     * Rebuilds one record's totals from scratch: reset, then uid-matched processes, then running
     * processes of the package and user, then per-pid PSS. recordsByUserId is replaced only when
     * at least one process was found. The record is then judged with judgeAbnormal, and one that
     * no longer passes is queued for removal.
     */
    private void refreshRecord(Map<Integer, LeakRecord> leakRecords,
            Map<Integer, ProcessInfo> procInfoMap,
            List<RunningAppProcessInfo> runningProcList,
            List<Pair<String, Integer>> deadPkgs,
            String pkg,
            Integer userId,
            AppMemInfo p) {
        p.reset();
        // leakRecords is shared across every record in the walk, so it must start empty here. The
        // putAll below copies its entries, so the next clear does not empty this record's map.
        leakRecords.clear();
        procInfoMap.forEach((k, v) -> fillPssProcess(p, leakRecords, k, v));
        runningProcList.forEach(apProcInfo -> fillProcessInfo(pkg, userId, leakRecords, procInfoMap, p, apProcInfo));
        if (!leakRecords.isEmpty()) {
            // PSS is fetched in a single call for all pids collected for this record.
            int[] pidArray = CommonUtils.toIntArray(new ArrayList(leakRecords.keySet()));
            Map<Integer, MemoryInfo> memoryInfoMap = MemoryInfoUtils.getMemoryInfoMap(AthenaContext.peekInstance().getContext(), pidArray);
            leakRecords.forEach((k, v) -> fillTotalPss(memoryInfoMap, p, k, v));
            p.recordsByUserId.clear();
            p.recordsByUserId.putAll(leakRecords);
        }
        if (!checkLeak(p, MemConfig.getInstance().getAppConfig(pkg), false)) {
            deadPkgs.add(new Pair(pkg, userId));
        }
    }

    private static void removeCacheRecord(Emptyable<?> records, Pair<String, Integer> pair) {
        records.remove((String) pair.first, (Integer) pair.second);
    }

    /**
     * Uses resSet as scratch space: the kill record's keys intersected with the cached snapshot's
     * recordsByUserId keys. An empty intersection, or no cached snapshot for the pair, marks the
     * kill record died, writes it to the database and removes it from the shared cache.
     */
    private void checkDcsDead(HashSet<Integer> resSet, String pkg, Integer userId, ForceLimitPkgDcsInfo dcsInfo) {
        resSet.clear();
        resSet.addAll(dcsInfo.procMemRecords.keySet());
        AppMemInfo cacheInfo = (AppMemInfo) this.records.get(pkg, userId);
        if (cacheInfo != null) {
            resSet.retainAll(cacheInfo.recordsByUserId.keySet());
        } else {
            Logger.info("EmFL", "resSet.clear()");
            resSet.clear();
        }
        if (resSet.isEmpty()) {
            Logger.info("EmFL", pkg + " is died. Remove it from Dcs cache map,and write this info to DB.");
            dcsInfo.died = true;
            ForceLimitPkgMemDb.getInstance().replaceInfo(dcsInfo);
            dcsCacheMap.remove(dcsInfo.pkg, dcsInfo.userId);
        }
    }

    /**
     * Adds a cached entry to the scan result only when judgeLeak flags it. The same object is put,
     * so later changes made through result also change the cache.
     */
    private void checkLeakAndPut(Emptyable<AppMemInfo> result,
            String pkg,
            Integer userId,
            AppMemInfo info) {
        if (checkLeak(info, MemConfig.getInstance().getAppConfig(pkg), true)) {
            result.put(pkg, userId, info);
        }
    }

    /**
     * Flags a cached pair as dead when this scan's snapshot has no record for it.
     */
    private static void collectDeadPkgs(Emptyable<AppMemInfo> newRecords,
            List<Pair<String, Integer>> deadList,
            String pkg,
            Integer userId,
            AppMemInfo oldInfo) {
        if (((AppMemInfo) newRecords.get(pkg, userId)) == null) {
            Logger.debugIfErrorEnabled("EmFL", "pkg died: " + pkg);
            deadList.add(Pair.create(pkg, userId));
        }
    }

    private void removeDeadPair(Pair<String, Integer> pair) {
        this.records.remove((String) pair.first, (Integer) pair.second);
    }

    /**
     * Folds a snapshot record into the cache. Records with rss 0 are skipped, so they neither
     * create nor update an entry. A new pair stores the record itself after recordCurrent, while
     * an existing entry takes the values through addSnapshotFrom and keeps its own object.
     */
    private void mergeRecord(String pkg,
            Integer userId,
            AppMemInfo p) {
        if (p.rss == 0) {
            Logger.debugAssert("EmFL", "ignore invalid record for rss = 0");
            return;
        }
        AppMemInfo old = (AppMemInfo) this.records.get(pkg, userId);
        if (old == null) {
            p.recordCurrent();
            this.records.put(pkg, userId, p);
            return;
        }
        old.addSnapshotFrom(p);
    }

    /**
     * Merges RSS-side data into the PSS records per package and user, logging and skipping
     * packages without a bucket. A pair already seeded from PSS is updated in place. Otherwise a
     * record is built from the PackageMem alone and stored under the user id that record reports.
     */
    private void loadRssRecords(EmptyableTriple<String, Integer, PackageMem> rssMap,
            List<String> monitorList,
            Emptyable<AppMemInfo> pssRecords) {
        for (String p : monitorList) {
            Map<Integer, PackageMem> listOfPkg = (Map) rssMap.getBucket(p);
            if (CollectionUtils.isMapEmpty(listOfPkg)) {
                Logger.debugAssert("EmFL", p + " not in ab monitor list.");
            } else {
                for (Entry<Integer, PackageMem> uKV: listOfPkg.entrySet()) {
                    int u = ((Integer) uKV.getKey()).intValue();
                    PackageMem v = (PackageMem) uKV.getValue();
                    AppMemInfo pp = (AppMemInfo) pssRecords.get(p, u);
                    Logger.debugIfErrorEnabled("EmFL", "From Rss Monitor: " + v.formatSummary());
                    if (pp != null) {
                        pp.updateFrom(v);
                        Logger.debugIfErrorEnabled("EmFL", "merge it to pss record: " + v);
                    } else {
                        pp = new AppMemInfo(v);
                        pssRecords.put(p, pp.userId, pp);
                        Logger.debugIfErrorEnabled("EmFL", "no pss record, new a record: " + pp);
                    }
                }
            }
        }
    }

    /**
     * The capacity is read here so the first onCapacityChanged has a value to compare against. The
     * handlers capture this; they are registered before recordHelper is set but only run later.
     */
    public ForceLimitMonitor() {
        this.records = new Emptyable();
        this.bufferCapacity = MemConfig.getInstance().getForceLimitRecordCapacity();
        registerCommands();
        this.recordHelper = new MemoryEventNotifier();
    }

    /**
     * Passes the dead process's uid and pid from the bundle to the helper; a missing key reads as
     * 0 through Bundle.getInt.
     */
    public void onProcessDead(Bundle bundle) {
        this.recordHelper.notifyPendingRemovals(bundle.getInt("uid"), bundle.getInt("pid"));
    }

    /**
     * Discards every cached snapshot when the configured capacity differs from the last one seen,
     * then remembers the new value, so later snapshots build up under the new capacity.
     */
    public void onCapacityChanged() {
        int configCapacity = MemConfig.getInstance().getForceLimitRecordCapacity();
        if (configCapacity != this.bufferCapacity) {
            this.records.clear();
            Logger.debugIfErrorEnabled("EmFL", "buffer capacity change from: " + this.bufferCapacity + " to: " + configCapacity);
            this.bufferCapacity = configCapacity;
        }
    }

    /**
     * Marks died packages in the database first, then rebuilds the shared cache from the rows not
     * marked died; a null or empty result leaves the cache empty.
     */
    public void reloadDcsRecords() {
        ForceLimitPkgMemDb.getInstance().markDiedPkgs();
        dcsCacheMap.clear();
        List<ForceLimitPkgDcsInfo> liveDbRecords = ForceLimitPkgMemDb.getInstance().getNotDiedPkgs();
        if (!CollectionUtils.isEmpty(liveDbRecords)) {
            liveDbRecords.forEach(ForceLimitMonitor::copyDbToMemory);
        }
    }

    /**
     * Looks up the handler for args[nextArgIndex] and runs it with that name as cmd and the index
     * advanced past it; unknown names fall to handleUnknownCmd. For example, args ["x",
     * "limit_app", "fk", "pkg"] with index 1 runs dumpLimitApp at index 2. The lock on commands
     * runs one shell command at a time.
     */
    public void dispatchCommand(FileDescriptor fd, PrintWriter pw, String cmd, String[] args, int nextArgIndex) {
        if (nextArgIndex < args.length) {
            String subCmd = args[nextArgIndex];
            synchronized (this.commands) {
                this.commands.getOrDefault(subCmd, (fd2, pw2, cmd2, args2, nextArgIndex2) -> {
                    handleUnknownCmd(fd2, pw2, cmd2, args2, nextArgIndex2);
                }).execute(fd, pw, subCmd, args, nextArgIndex + 1);
            }
            return;
        }
        pw.println("ERROR! Null sub cmd");
    }

    /**
     * Full scan: both maps are fetched inside scan, and refreshRecords recomputes and prunes the
     * flagged records.
     */
    public void scanAll() {
        scan(null, null, true);
    }

    /**
     * Callers may supply either map, and a null one is fetched for the current monitor list. A
     * null RSS map ends the scan, but a null PSS map only makes loadPssRecords skip. When nothing
     * is flagged, the helper flushes its pending removals and nothing else runs. Otherwise the
     * flagged set is optionally refreshed, announced as pending adds and passed to checkForceKill.
     */
    public void scan(Map<String, Map<Integer, Integer>> pssMap, EmptyableTriple<String, Integer, PackageMem> rssMap, boolean okToRemove) {
        long startTime = System.currentTimeMillis();
        Logger.info("EmFL", "start to scan force-limit app");
        List<String> monitorList = MemConfig.getInstance().getAppsNeedingMonitor();
        if (monitorList.isEmpty()) {
            Logger.debugAssert("EmFL", "no need to scan because empty monitor list");
            return;
        }
        if (pssMap == null) {
            pssMap = AthenaServiceProxy.getPssData(monitorList);
        }
        if (rssMap == null) {
            rssMap = EmActionManager.getInstance().queryMemoryRecords(monitorList);
        }
        // A null result after the fallback fetch still ends the scan, with only a log line.
        if (rssMap == null) {
            Logger.debugAssert("EmFL", "get null rss map.");
            return;
        }
        Emptyable<AppMemInfo> newRecords = new Emptyable();
        buildRecords(monitorList, pssMap, rssMap, newRecords);
        if (newRecords.isEmpty()) {
            // The helper flushes its pending removals even when nothing is flagged.
            this.recordHelper.flushRemovals();
            return;
        }
        refreshRecords(okToRemove, newRecords);
        // Adds are announced only after the refresh, so entries it pruned are never reported.
        this.recordHelper.notifyPendingAdds(newRecords);
        checkForceKill(newRecords);
        Logger.debugAssert("EmFL", "scan app force-limit memory used time=" + (System.currentTimeMillis() - startTime) + "ms");
    }

    /**
     * Prints the windowed tip and kill counts, then predicts the next action by running
     * decideTipType twice on a dummy record: first as a tip-level warning, then as a force-kill
     * one. The record uses the current user's uid, so only that user's history is reported.
     */
    public void dumpHistoryInfo(String pkg, PrintWriter pw) {
        int maxTipCount = MemConfig.getInstance().getTipAbCountToForceKill();
        long now = System.currentTimeMillis();
        AppMemInfo ae = new AppMemInfo(pkg, CommonUtils.getPackageUid(pkg, NativeMethodWrapper.getCurrentUser()));
        HistoryRecord tipHisRecord = ForceLimitHistoryDb.getInstance().queryRecord(ae);
        if (tipHisRecord == null) {
            pw.println("no history record in database");
            pw.println("it will tip in the very next scan period if this app leaks.");
            return;
        }
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm::ss", Locale.US);
        int tipCount = countTipsInWindow(tipHisRecord.tipHistory, now);
        int fkCount = countTipsInWindow(tipHisRecord.fkHistory, now);
        pw.println("------------- history info -------------");
        pw.println("history tip count: " + tipCount);
        pw.println("history force kill count: " + fkCount);
        if (tipHisRecord.lastUninstallTip != 0) {
            pw.println("history uninstall tip: " + sdf.format(Long.valueOf(tipHisRecord.lastUninstallTip)));
        } else {
            pw.println("history uninstall tip: None");
        }
        pw.println(" ");
        pw.println("------------- Tip Time Prediction -------------");
        pw.println("#if leak type is [tip abnormal]:");
        ae.warnCount = 1;
        // Type 1 means the interval has passed, so getNextAbnormalTipTime returns 0 and only the
        // global gate decides. Otherwise, an elapsed interval means the count limit is what
        // blocked, and an unelapsed one means the wait ends at the last tip plus the interval.
        if (decideTipType(ae, tipHisRecord, now, maxTipCount) == 1) {
            long nextTipTime = getNextAbnormalTipTime(tipHisRecord.tipHistory, now);
            pw.println("next tip type: tip");
            pw.println("next tip time: " + formatNextTipTime(now, nextTipTime, sdf));
        } else if (canTipAbnormal(tipHisRecord.tipHistory, now)) {
            pw.println("will not continue to tip abnormal because history tip count is out of max tip count");
        } else {
            long nextTipTime = getNextAbnormalTipTime(tipHisRecord.tipHistory, now);
            pw.println("next tip type: tip");
            pw.println("next tip time: " + formatNextTipTime(now, nextTipTime, sdf));
        }
        pw.println(" ");
        pw.println("#if leak type is [tip force kill]:");
        ae.warnCount = 2;
        // With warnCount 2 the result is 1, 2, 3 or -1. Here -1 means the force-kill interval has
        // not passed, so the prediction uses the last kill plus that interval.
        int nextTipType = decideTipType(ae, tipHisRecord, now, maxTipCount);
        if (nextTipType == 1) {
            long nextTipTime = getNextAbnormalTipTime(tipHisRecord.tipHistory, now);
            pw.println("next tip type: tip");
            pw.println("next tip time: " + formatNextTipTime(now, nextTipTime, sdf));
        } else if (nextTipType == 2) {
            pw.println("next tip type: force kill");
            pw.println("next tip time: " + formatNextTipTime(now, 0, sdf));
        } else if (nextTipType == 3) {
            pw.println("next tip type: uninstall");
            pw.println("next tip time: " + formatNextTipTime(now, 0, sdf));
        } else if (nextTipType == -1) {
            pw.println("next tip type: force kill");
            pw.println("next tip time: " + formatNextTipTime(now, getNextFkTipTime(tipHisRecord.fkHistory, now), sdf));
        }
    }

    /**
     * Prints every force-limit setting read from MemConfig.
     */
    public void dumpConfig(FileDescriptor fd, PrintWriter pw, String cmd, String[] args, int nextArgIndex) {
        if (SystemProperties.getBoolean("sys.em.mem.test.mode", false)) {
            pw.println("###    dump force-limit config    ###");
            pw.println("[App force-limit monitor sample time]: " + MemConfig.getInstance().getForceLimitCycle() + "ms");
            pw.println("[App force-limit monitor sample capacity]: " + MemConfig.getInstance().getForceLimitRecordCapacity() + "times");
            pw.println("[Max valid tip period]: " + MemConfig.getInstance().getMaxPeriodOfRecord() + "ms");
            pw.println("[Min inv between two abnormal tips for same app]: " + MemConfig.getInstance().getMinTipAbInvPerApp() + "ms");
            pw.println("[Min inv between two fk tips for same app]: " + MemConfig.getInstance().getMinTipFkInvPerApp() + "ms");
            pw.println("[Min tip inv for user]: " + MemConfig.getInstance().getMinTipInvForUser() + "ms");
            pw.println("[Max abnormal tip count to tip force kill]: " + MemConfig.getInstance().getTipAbCountToForceKill() + "ms");
            pw.println("[Max force-kill count to tip uninstall]: " + MemConfig.getInstance().getTipFkCountToUninstall() + "ms");
            return;
        }
        pw.println("No permission");
    }

    /**
     * Asks a service to clear the app by sending an explicit intent with caller, uid, user id,
     * package, type 12 and reason extras. The user id comes from UserHandle.getUserId, which
     * divides the uid by the per-user range, so uid 1010123 gives user 10. A failure to start the
     * service is logged, not thrown.
     */
    public void requestKillApp(ProcessSummary apRecord) {
        try {
            Intent intent = new Intent("oplus.intent.action.REQUEST_CLEAR_SPEC_APP");
            intent.setPackage("com.oplus.athena");
            intent.putExtra("caller_package", "com.oplus.athena.abmem_force_kill_inner");
            intent.putExtra("uid", apRecord.uid);
            intent.putExtra("user_id", UserHandle.getUserId(apRecord.uid));
            intent.putExtra("p_name", apRecord.packageName);
            intent.putExtra("type", 12);
            intent.putExtra("reason", "abnormal_mem_kill_inner");
            AthenaContext.peekInstance().getContext().startService(intent);
        } catch (Exception e) {
            Logger.error("EmFL", "Exception: " + e);
        }
    }

    /**
     * Drops all cached snapshots; kill records in dcsCacheMap are left untouched.
     */
    public void clearCache() {
        this.records.clear();
    }

    /**
     * Runs checkForceKill on records built for one package, for testing. Arguments are read in a
     * fixed order: tip type ("fk" or "tip"), then package, then an optional user id. The first
     * argument is always taken as the tip type, so a package given alone is rejected. Without a
     * user id, every running user is tried.
     */
    public void dumpLimitApp(FileDescriptor fd, PrintWriter pw, String cmd, String[] args, int nextArgIndex) {
        if (SystemProperties.getBoolean("sys.em.mem.test.mode", false)) {
            pw.println("###    dump force limit app    ###");
            int tipType = 0;
            if (nextArgIndex < args.length) {
                int nextArgIndex2 = nextArgIndex + 1;
                String tipTypeStr = args[nextArgIndex];
                if (tipTypeStr.equals("fk")) {
                    tipType = 2;
                } else if (tipTypeStr.equals("tip")) {
                    tipType = 1;
                } else {
                    pw.println("wrong tip type: " + tipTypeStr);
                    return;
                }
                nextArgIndex = nextArgIndex2;
            }
            String pkg = null;
            if (nextArgIndex < args.length) {
                pkg = args[nextArgIndex];
                nextArgIndex++;
            }
            int userId = -1;
            if (nextArgIndex < args.length) {
                // A non-numeric user id throws NumberFormatException out of this handler, because
                // nothing here catches it.
                userId = Integer.parseInt(args[nextArgIndex]);
            }
            if (pkg == null) {
                pw.println("empty pkg name!");
                return;
            }
            Emptyable<AppMemInfo> records = new Emptyable();
            // -1 marks that no user id was given.
            if (userId == -1) {
                List<Integer> userArray = CommonUtils.getRunningUsers();
                int i = 0;
                int length = userArray.size();
                while (i < length) {
                    userId = ((Integer) userArray.get(i)).intValue();
                    Logger.info("EmFL", "get running userId: " + userId);
                    AppMemInfo p = createRecord(pkg, userId);
                    if (p != null) {
                        // In checkImperceptible, the warnCount set here decides whether an
                        // imperceptible app is killed (2) or left out (1).
                        p.warnCount = tipType;
                        records.put(pkg, userId, p);
                    }
                    i++;
                }
            } else {
                AppMemInfo p = createRecord(pkg, userId);
                if (p != null) {
                    p.warnCount = tipType;
                    records.put(pkg, userId, p);
                }
            }
            pw.println("find " + records.size() + " " + pkg);
            // Real kills and notifications follow from this call, just as they do in a scan.
            checkForceKill(records);
            return;
        }
        pw.println("No permission");
    }

    /**
     * Sends a notification of the given kind (tip 1, kill 2, uninstall 3) for a running package of
     * the current user, with detectCount computed the same way as in checkImperceptible. It needs
     * both a sub-command and a package; with fewer arguments it prints the null-sub-command error.
     */
    public void sendEvent(FileDescriptor fd, PrintWriter pw, String cmd, String[] args, int nextArgIndex) {
        if (SystemProperties.getBoolean("sys.em.mem.test.mode", false)) {
            int nextArgIndex2 = nextArgIndex + 1;
            // nextArgIndex2 is the package's index, so requiring it to be in range guarantees that
            // both the sub-command and the package exist.
            if (nextArgIndex2 < args.length) {
                String eventSub = args[nextArgIndex];
                String pkg = args[nextArgIndex2];
                int eventType;
                if ("tip".equals(eventSub)) {
                    eventType = 1;
                } else if ("kill".equals(eventSub)) {
                    eventType = 2;
                } else if ("uninstall".equals(eventSub)) {
                    eventType = 3;
                } else {
                    pw.println("ERROR! wrong sub cmd: " + eventSub);
                    return;
                }
                List<RunningAppProcessInfo> runningProcs = ProcessInfoTracker.getRunningProcesses2();
                ProcessSummary apRecord = ProcessInfoTracker.getInstance().buildProcessSummary(runningProcs, pkg, NativeMethodWrapper.getCurrentUser());
                if (apRecord == null) {
                    pw.println(pkg + " is not alive!");
                    return;
                }
                List<ProcDetailInfo> localWhiteList = SystemAppsHelper.getProcDetails(AthenaContext.peekInstance().getContext(), runningProcs, 3);
                List<PackageStateInfo> pStates = DependUtils.getPackageStates();
                AppMemInfo p = new AppMemInfo(pkg, apRecord.uid);
                if (DependUtils.containsPackageUid(pStates, p.processName, p.uid)) {
                    p.detectCount = 2;
                } else if (containsProcess(localWhiteList, apRecord)) {
                    p.detectCount = 1;
                }
                String versionName = MemoryInfoUtils.getAppVersion(pkg, NativeMethodWrapper.getCurrentUser());
                this.recordHelper.notifyAlriVioMemory(eventType, versionName, p);
                this.recordHelper.recordNotification(p);
                pw.println("Notify done.");
                return;
            }
            pw.println("ERROR! Null sub cmd");
            return;
        }
        pw.println("No permission");
    }
}
