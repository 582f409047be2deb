/*
 * Gathers details about running app processes and turns them into ProcDetailInfo records,
 * per-package summaries and uid-to-package answers. Process lists come from one of three sources.
 * The main process uses reflective calls on the extended activity manager when the static
 * initializer found those methods, and the standard ActivityManager otherwise. Any other process
 * uses AthenaAmManagerProxy. Each raw record passes through buildDetail, which resolves package
 * info, derives bit flags and fills two static caches, keyed by package name and by uid, that
 * later lookups read first. Pids within a uid are read directly from a cgroup directory chosen
 * once at class load.
 */
package app.process;

import android.app.ActivityManager;
import android.app.ActivityManager.RecentTaskInfo;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.OplusActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.Pair;
import android.util.Singleton;

import com.oplus.app.athena.ProcDetailInfo;
import com.oplus.athena.systemservice.transact.AthenaAmManagerProxy;
import com.oplus.util.OplusPackageFreezeData;

import app.helper.NativeMethodWrapper;

import athena.core.AthenaContext;

import app.util.CollectionUtils;
import app.util.CommonUtils;
import app.util2.Logger;

import process.info.AppCareInfo;
import model.ProcessSummary;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 进程信息追踪器，收集和管理进程相关信息。
 * 支持进程缓存、进程包名查询、进程详情构建等功能。
 */
public class ProcessInfoTracker {

    /**
     * Filled by putCacheEntry and read by getCachedEntry. Access is guarded by synchronizing on
     * the map itself, because ArrayMap is not thread-safe.
     */
    private static final Map<String, CachedProcessEntry> packageCache = new ArrayMap();

    /**
     * Uid-keyed twin of packageCache, read by getPackageNameForUid. When several packages share a
     * uid, the last entry stored wins.
     */
    private static final Map<Integer, CachedProcessEntry> uidCache = new ArrayMap();

    /**
     * detectCgroupIndex picks one prefix, and getPidsInUid appends the uid; e.g. uid 10123 with
     * index 0 gives /acct/uid_10123.
     */
    private static final String[] uidCgroupPaths = {"/acct/uid_", "/sys/fs/cgroup/uid_"};//通过 uidCgroupPaths + uid 找到对应的进程

    /**
     * android.util.Singleton builds the manager on the first get() and returns that same instance
     * afterwards, so every reflective call and fallback shares one object.
     */
    private static final Singleton<OplusActivityManager> activityManagerSingleton = new Singleton<OplusActivityManager>() {
        protected OplusActivityManager create() {
            return new OplusActivityManager();
        }
    };
    /**
     * These four handles are looked up in the static block. If any lookup throws, all four are
     * reset to null together.
     */
    private static Method getRunningProcessInfosMethod = null;
    private static Method getPackageFreezeDataInfosMethod = null;
    private static Method cleanPackageResourcesMethod = null;
    private static Method forceStopPackageMethod = null;
    /**
     * Memo for isNotMainProcess: 1 means not yet computed, then 2 for the main process or 4 for
     * any other process.
     */
    private static int stateFlags = 1;
    /**
     * This initializer sits above the static block, so it runs first and does not overwrite the
     * value detectCgroupIndex picks.
     */
    private static int cgroupIndex = 0;

    /**
     * Bits that computeFlags and buildDetail place in a detail's flags; isEligible and
     * hasStateFlag test the same bits by their literal values.
     */
    private static final int FLAG_VALID = 16;
    private static final int FLAG_PRIORITIZED = 32;
    private static final int FLAG_RESTRICTED = 8;
    private static final int FLAG_IMPORTANT = 4;

    static {
        // Runs before the reflection lookups, so the cgroup choice is made even when those lookups
        // throw.
        detectCgroupIndex();
        try {
            Class<?> oplusActivityManagerClass = Class.forName("android.app.OplusActivityManager");
            // A method that is absent throws NoSuchMethodException, which the catch below turns
            // into null handles and a log line.
            getRunningProcessInfosMethod = oplusActivityManagerClass.getMethod("getRunningAppProcessInfos", List.class);
            getPackageFreezeDataInfosMethod = oplusActivityManagerClass.getMethod("getPackageFreezeDataInfos", List.class);
            cleanPackageResourcesMethod = oplusActivityManagerClass.getMethod("cleanPackageResources", String.class, Integer.TYPE);
            forceStopPackageMethod = oplusActivityManagerClass.getMethod("forceStopPackageAndSaveActivity", String.class, Integer.TYPE);
        } catch (Exception e) {
            getRunningProcessInfosMethod = null;
            getPackageFreezeDataInfosMethod = null;
            cleanPackageResourcesMethod = null;
            forceStopPackageMethod = null;

            Logger.info("ProcessBaseTracer", "get method error: " + e);
        }
    }

    /**
     * When targetPackages is non-empty, a process whose package (per getProcessPackage) is not
     * listed is dropped before any package lookup. The running-process source carries no adj, so
     * the result gets the fixed 1001.
     */
    private ProcDetailInfo toDetailFromProcess(RunningAppProcessInfo processInfo, List<String> targetPackages) {
        if (processInfo == null) {
            return null;
        } else {
            String packageName = getProcessPackage(processInfo);
            if (!CollectionUtils.isEmpty(targetPackages) && !targetPackages.contains(packageName)) {
                return null;
            }
            ProcDetailInfo detailInfo = this.buildDetail(processInfo.pid, processInfo.uid, NativeMethodWrapper.getUserId(processInfo.uid), processInfo.processName, packageName, Arrays.asList(processInfo.pkgList));
            if (detailInfo != null) {
                detailInfo.adj = 1001;
            }
            return detailInfo;
        }
    }

    /**
     * Same as toDetailFromProcess, but pid, uid, userId and the current adj come straight from the
     * freeze record instead of being derived.
     */
    private ProcDetailInfo toDetailFromFreezeData(OplusPackageFreezeData freezeData, List<String> targetPackages) {
        if (freezeData == null) {
            return null;
        } else {
            String packageName = getFreezePackage(freezeData);
            if (!CollectionUtils.isEmpty(targetPackages) && !targetPackages.contains(packageName)) {
                return null;
            }
            ProcDetailInfo detailInfo = this.buildDetail(freezeData.getPid(), freezeData.getUid(), freezeData.getUserId(), freezeData.getProcessName(), packageName, freezeData.getPackageList());
            if (detailInfo != null) {
                detailInfo.adj = freezeData.getCurAdj();
            }
            return detailInfo;
        }
    }

    /**
     * Scans the whole running list for the first entry with this pid. Returns null if the service
     * is missing, the list is empty, or no entry matches.
     */
    public static String getProcessNameByPid(Context context, int pid) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService("activity");
        if (activityManager == null) {
            return null;
        } else {
            List<RunningAppProcessInfo> runningProcesses = activityManager.getRunningAppProcesses();
            return CollectionUtils.isEmpty(runningProcesses) ? null : (String) runningProcesses.stream().filter((processInfo) -> {
                return matchesPid(pid, processInfo);
            }).findAny().map((processInfo) -> {
                return processNameOf(processInfo);
            }).orElse(null);
        }
    }

    /**
     * The main-process branch passes null pids, which requests the unfiltered list.
     */
    public static List<RunningAppProcessInfo> getRunningProcesses2() {
        Context context = AthenaContext.peekInstance().getContext();
        // isNotMainProcess returns true when stateFlags holds bit 4.
        // Those callers go through AthenaAmManagerProxy. The main-package process reads through
        // reflection or ActivityManager.
        if (isNotMainProcess(context)) {
            return AthenaAmManagerProxy.getInstance().getRunningAppProcesses();
        } else {
            return getRunningAppProcessInfos(null);
        }
    }

    /**
     * Tries the reflective method with the given pids. If the method is missing or its call
     * throws, this falls back to the standard ActivityManager list, which ignores pids.
     */
    public static List<RunningAppProcessInfo> getRunningAppProcessInfos(List<Integer> pids) {
        if (getRunningProcessInfosMethod != null) {
            try {
                return (List) getRunningProcessInfosMethod.invoke(activityManagerSingleton.get(), pids);
            } catch (Exception e) {
                Logger.info("ProcessBaseTracer", "call getRunningAppProcessInfos error: " + e);
            }
        }

        return AthenaContext.peekInstance().getActivityManager().getRunningAppProcesses();
    }

    /**
     * Reads every cgroup.procs file under subdirectories whose names contain "pid", e.g.
     * /acct/uid_10123/pid_4567/cgroup.procs. It merges their lines as integers in first-seen
     * order, keeping each pid once even if several files list it. A missing directory gives an
     * empty list, and a procs file that fails with an IOException is logged and skipped.
     */
    public static List<Integer> getPidsInUid(int uid) {
        List<Integer> result = new ArrayList();
        String pathPrefix = uidCgroupPaths[cgroupIndex];
        String filePath = pathPrefix + uid;
        File dir = new File(filePath);
        if (!dir.isDirectory()) {
            return result;
        } else {
            String[] fileNames = dir.list();
            if (fileNames == null) {
                return result;
            } else {
                int count = fileNames.length;

                for (int index = 0; index < count; ++index) {
                    String fileDir = fileNames[index];
                    if (fileDir.contains("pid")) {
                        String procsFile = filePath + "/" + fileDir + "/cgroup.procs";

                        try {
                            BufferedReader reader = new BufferedReader(new FileReader(procsFile));

                            try {
                                for (String pidStr = reader.readLine(); pidStr != null; pidStr = reader.readLine()) {
                                    Integer pid = Integer.valueOf(pidStr);
                                    if (!result.contains(pid)) {
                                        result.add(pid);
                                    }
                                }
                            } catch (Throwable readError) {
                                try {
                                    reader.close();
                                } catch (Throwable closeError) {
                                    readError.addSuppressed(closeError);
                                }

                                throw readError;
                            }

                            reader.close();
                        } catch (IOException e) {
                            Logger.errorThrowable("ProcessBaseTracer", "read " + procsFile + " error", e);
                        }
                    }
                }

                return result;
            }
        }
    }

    /**
     * INSTANCE is created when getInstance first touches this holder class, and JVM class
     * initialization guarantees that happens once.
     */
    private static class SingletonHolder {
        private static final ProcessInfoTracker INSTANCE = new ProcessInfoTracker();
    }

    /**
     * Entries without a package name are ignored. The two maps are locked one after the other, not
     * together, so a concurrent reader can briefly see the package entry before the uid entry.
     */
    private void putCacheEntry(CachedProcessEntry entry) {
        if (entry != null && entry.getPackageName() != null) {
            synchronized (packageCache) {
                packageCache.put(entry.getPackageName(), entry);
            }

            synchronized (uidCache) {
                uidCache.put(entry.getUid(), entry);
            }
        }
    }

    /**
     * Requires bit 16 set, bit 8 clear and bit 32 set. E.g. 49 (1|16|32) passes, 57 fails because
     * of bit 8, and 17 fails for lack of bit 32.
     */
    public static boolean isPrioritized(int flags) {
        return isEligible(flags) && hasStateFlag(flags);
    }

    /**
     * True in the system service's process (any process other than the app's main one, see
     * isNotMainProcess). Config parsers then take the tags their acceptRemoteTag allows.
     */
    public static boolean isCompatMode(Context context) {
        return isNotMainProcess(context);
    }

    /**
     * The role is computed once. While bit 1 of stateFlags is set, this compares the package name
     * with the name of the current pid's process, then stores 2 or 4 so later calls skip the
     * ActivityManager scan. If the current pid is not found, the name is null, which counts as not
     * the main process.
     */
    public static boolean isNotMainProcess(Context context) {
        if ((stateFlags & 1) == 0) {
            return (stateFlags & 4) != 0;
        } else {
            int currentPid = android.os.Process.myPid();
            String packageName = context.getPackageName();
            String processName = getProcessNameByPid(context, currentPid);
            if (TextUtils.equals(packageName, processName)) {
                stateFlags = 2;
            } else {
                stateFlags = 4;
            }

            return (stateFlags & 4) != 0;
        }
    }

    /**
     * Predicate used by the stream in getProcessNameByPid; processNameOf below is its mapper.
     */
    private static boolean matchesPid(int pid, ActivityManager.RunningAppProcessInfo processInfo) {
        return processInfo.pid == pid;
    }

    private static String processNameOf(ActivityManager.RunningAppProcessInfo processInfo) {
        return processInfo.processName;
    }

    /**
     * Probes uid 1000's directory under each prefix from last to first and keeps the first that
     * exists, so the later prefix wins when both exist. If neither exists, the index stays 0.
     */
    private static void detectCgroupIndex() {
        for (int i = uidCgroupPaths.length - 1; i >= 0; --i) {
            String path = uidCgroupPaths[i] + "1000";
            if (new File(path).exists()) {
                cgroupIndex = i;
                break;
            }
        }

    }

    /**
     * Checks only the handles used by cleanPackageResources and forceStopPackage; the list and
     * freeze-data calls have their own fallbacks.
     */
    public static boolean isReflectionAvailable() {
        return forceStopPackageMethod != null && cleanPackageResourcesMethod != null;
    }

    /**
     * Tests one bit of ApplicationInfo.flags. A missing PackageInfo or applicationInfo, or a
     * non-positive flag, gives false. Callers pass 1 (ApplicationInfo.FLAG_SYSTEM) and 8
     * (ApplicationInfo.FLAG_PERSISTENT).
     */
    private boolean hasAppFlag(PackageInfo packageInfo, int flag) {
        if (packageInfo != null && packageInfo.applicationInfo != null) {
            return flag <= 0 ? false : (packageInfo.applicationInfo.flags & flag) > 0;
        } else {
            return false;
        }
    }

    /**
     * Invokes the reflective method for the package in the given user. Access failures, and
     * exceptions thrown inside the target, are logged as warnings and not rethrown.
     */
    public static void cleanPackageResources(String packageName, int userId) {
        try {
            cleanPackageResourcesMethod.invoke(activityManagerSingleton.get(), packageName, userId);
        } catch (IllegalAccessException e) {
            Logger.warn("ProcessBaseTracer", "call  cleanPackageResources error:  " + e);
        } catch (InvocationTargetException e) {
            Logger.warn("ProcessBaseTracer", "call  cleanPackageResources error:  " + e);
        }

    }

    /**
     * Folds every package sharing the process into one record: the system and freedom booleans are
     * ORed, the flag bits are ORed, and resolvedUid ends as the value from the last package
     * processed. Cached packages reuse their stored values; others are looked up and cached.
     * Returns null for an empty package list.
     */
    private ProcDetailInfo buildDetail(int pid, int uid, int userId, String processName, String targetPackage, List<String> packageList) {
        if (CollectionUtils.isEmpty(packageList)) {
            Logger.debugIfDebugEnabled("ProcessBaseTracer", "pkgList is null");
            return null;
        } else {
            boolean hasTargetPackage = false;
            int resolvedUid = uid;
            boolean systemFlag = false;
            boolean freedomFlag = false;
            int combinedFlags = 0;
            for (String packageName : packageList) {
                CachedProcessEntry cachedEntry = this.getCachedEntry(packageName);
                if (cachedEntry != null) {
                    systemFlag = systemFlag | cachedEntry.hasSystemFlag();
                    freedomFlag = freedomFlag | cachedEntry.hasHiddenFlag();
                    resolvedUid = cachedEntry.getUid();
                    combinedFlags |= cachedEntry.getFlags();
                } else {
                    // On a cache miss the package info may be null. In that case resolveUid keeps
                    // the process uid, and both app flags read false.
                    PackageInfo packageInfo = this.getPackageInfo2(packageName);
                    resolvedUid = this.resolveUid(uid, packageInfo);
                    boolean isSystem = this.hasAppFlag(packageInfo, 1);
                    boolean isFreedom = this.hasAppFlag(packageInfo, 8);
                    systemFlag = systemFlag | isSystem;
                    freedomFlag = freedomFlag | isFreedom;
                    // Flags use targetPackage rather than the loop's package, together with this
                    // package's system bit and the process uid; e.g. a non-system package with uid
                    // 10123 and no known prefix yields 1|16 = 17.
                    int flags = this.computeFlags(targetPackage, isSystem, 1, uid);
                    combinedFlags |= flags;
                    // The target package is not cached here with its single values; after the loop
                    // it is cached with the aggregate values instead.
                    if (!targetPackage.equals(packageName)) {
                        this.putCacheEntry(new CachedProcessEntry(packageName, uid, resolvedUid, isSystem, isFreedom, flags));
                    }
                    // Set on any cache miss, so the aggregate entry for targetPackage is rewritten
                    // only when at least one package needed a fresh lookup.
                    hasTargetPackage = true;
                }
            }
            if (hasTargetPackage) {
                this.putCacheEntry(new CachedProcessEntry(targetPackage, uid, resolvedUid, systemFlag, freedomFlag, combinedFlags));
            }
            // A process named exactly like its target package gets bit 32; e.g. 17 becomes 49,
            // which isPrioritized accepts.
            if (processName != null && processName.equals(targetPackage)) {
                combinedFlags |= FLAG_PRIORITIZED;
                combinedFlags |= combinedFlags;
            }
            return new ProcDetailInfo(pid, uid, resolvedUid, userId, processName, targetPackage, systemFlag, freedomFlag, packageList, combinedFlags);
        }
    }

    /**
     * Same invoke-and-log handling as cleanPackageResources, using the
     * forceStopPackageAndSaveActivity handle.
     */
    public static void forceStopPackage(String packageName, int userId) {
        try {
            forceStopPackageMethod.invoke(activityManagerSingleton.get(), packageName, userId);
        } catch (IllegalAccessException e) {
            Logger.warn("ProcessBaseTracer", "call  forceStopPackageAndSaveActivity error:  " + e);
        } catch (InvocationTargetException e) {
            Logger.warn("ProcessBaseTracer", "call  forceStopPackageAndSaveActivity error:  " + e);
        }
    }

    /**
     * Goes through the proxy's forceStopWithReason with every identifying field, not through the
     * reflective handles.
     */
    public static void reportProcess(String packageName, int userId, int pid, int uid, String processName, String reason) {
        AthenaAmManagerProxy.getInstance().forceStopWithReason(packageName, userId, pid, uid, processName, reason);
    }

    /**
     * Passes the given list to the reflective call. The fallback getRunningProcesses takes no
     * filter, and a RemoteException there leaves the empty list in place.
     */
    public static List<OplusPackageFreezeData> getFreezeDataList(List<Integer> uidList) {
        if (getPackageFreezeDataInfosMethod != null) {
            try {
                return (List) getPackageFreezeDataInfosMethod.invoke(activityManagerSingleton.get(), uidList);
            } catch (Exception e) {
                Logger.info("ProcessBaseTracer", "call getPackageFreezeDataInfos error: " + e);
            }
        }

        List<OplusPackageFreezeData> runningProcesses = new ArrayList();

        try {
            runningProcesses = activityManagerSingleton.get().getRunningProcesses();
        } catch (RemoteException e) {
            Logger.errorThrowable("ProcessBaseTracer", "getRunningProcesses error", e);
        }

        return (List) runningProcesses;
    }

    /**
     * Same role split as getRunningProcesses2: other processes ask the proxy, and the main process
     * reads the unfiltered freeze list.
     */
    public static List<OplusPackageFreezeData> getAllFreezeData() {
        Context context = AthenaContext.peekInstance().getContext();
        if (isNotMainProcess(context)) {
            return AthenaAmManagerProxy.getInstance().getCustomRunningProcesses();
        } else {
            return getFreezeDataList(null);
        }
    }

    public static ProcessInfoTracker getInstance() {
        return ProcessInfoTracker.SingletonHolder.INSTANCE;
    }

    /**
     * Returns null for an empty name or any lookup failure, such as a package that is not
     * installed; the failure is logged only when debug logging is on.
     */
    private PackageInfo getPackageInfo2(String packageName) {
        if (!TextUtils.isEmpty(packageName)) {
            try {
                return AthenaContext.peekInstance().getPackageManager().getPackageInfo(packageName, 0);
            } catch (Exception e) {
                Logger.debugIfDebugEnabled("ProcessBaseTracer", "get NameNotFoundException: " + e);
            }
        }

        return null;
    }

    /**
     * Package of the task's base intent component, or null when that intent names no component.
     */
    public static String getTaskPackageName(RecentTaskInfo taskInfo) {
        return taskInfo.baseIntent.getComponent() != null ? taskInfo.baseIntent.getComponent().getPackageName() : null;
    }

    /**
     * A process hosting several packages is identified by its process name, and a single-package
     * process by that package. E.g. pkgList {"a.b","a.c"} with processName "a.b:remote" gives
     * "a.b:remote", while {"a.b"} gives "a.b".
     */
    public static String getProcessPackage(RunningAppProcessInfo processInfo) {
        if (processInfo == null) {
            return null;
        } else {
            String[] packageList = processInfo.pkgList;
            return packageList.length > 1 ? processInfo.processName : packageList[0];
        }
    }

    /**
     * Same rule as getProcessPackage applied to a detail; also null when the detail has no package
     * list.
     */
    public static String getDetailPackage(ProcDetailInfo detail) {
        if (detail == null) {
            return null;
        } else {
            List<String> packageList = detail.pkgList;
            if (packageList == null) {
                return null;
            } else {
                return packageList.size() > 1 ? detail.procName : (String) detail.pkgList.get(0);
            }
        }
    }

    /**
     * Same rule as getProcessPackage applied to a freeze record's package list and process name.
     */
    public static String getFreezePackage(OplusPackageFreezeData freezeData) {
        if (freezeData == null) {
            return null;
        } else {
            List<String> packageList = freezeData.getPackageList();
            return packageList.size() > 1 ? freezeData.getProcessName() : (String) packageList.get(0);
        }
    }

    /**
     * Starts from baseFlags, adds bit 4 for system apps and bit 8 when CommonUtils.hasKnownPrefix
     * matches. Bit 16 is added only when bit 4 is absent and uid is at least 10000, Android's
     * first application uid. E.g. a system app with uid 1000 gives 1|4 = 5; a non-system app with
     * uid 10050 and a known prefix gives 1|8|16 = 25, which isEligible rejects.
     */
    private int computeFlags(String packageName, boolean isSystem, int baseFlags, int uid) {
        int result = baseFlags;
        if (isSystem) {
            result = baseFlags | FLAG_IMPORTANT;
        }
        if (CommonUtils.hasKnownPrefix(packageName)) {
            result |= FLAG_RESTRICTED;
        }
        if ((result & FLAG_IMPORTANT) == 0 && uid >= 10000) {
            result |= FLAG_VALID;
        }
        return result;
    }

    /**
     * Prefers the uid the package manager reports for the app, falling back to the process uid
     * when no info is available.
     */
    private int resolveUid(int defaultValue, PackageInfo packageInfo) {
        return packageInfo != null && packageInfo.applicationInfo != null ? packageInfo.applicationInfo.uid : defaultValue;
    }

    /**
     * No package filter is applied, so any record with a non-empty package list yields a detail.
     */
    public ProcDetailInfo getDetailOfFreezeData(OplusPackageFreezeData freezeData) {
        return this.toDetailFromFreezeData(freezeData, null);
    }

    /**
     * Maps pid to detail for the fetched records; a later record with the same pid replaces an
     * earlier one. Returns null, not an empty map, when nothing is fetched or no record converts.
     */
    public Map<Integer, ProcDetailInfo> getDetailMap(List<Integer> pids) {
        Map<Integer, ProcDetailInfo> processDetailInfoMap = new ArrayMap();
        long totalTime = System.currentTimeMillis();
        List<OplusPackageFreezeData> processDataList = getFreezeDataList(pids);
        Logger.debugIfDebugEnabled("ProcessBaseTracer", "get running process total time: " + (System.currentTimeMillis() - totalTime) + "ms");
        if (processDataList != null && !processDataList.isEmpty()) {
            Iterator iterator = processDataList.iterator();

            while (iterator.hasNext()) {
                OplusPackageFreezeData pData = (OplusPackageFreezeData) iterator.next();
                ProcDetailInfo detailInfo = this.getDetailOfFreezeData(pData);
                if (detailInfo != null) {
                    processDetailInfoMap.put(pData.getPid(), detailInfo);
                }
            }

            return processDetailInfoMap.size() == 0 ? null : processDetailInfoMap;
        } else {
            return null;
        }
    }

    /**
     * Does a fresh package lookup on each call and does not consult the caches.
     */
    public boolean isSystemApp(String packageName) {
        return this.hasAppFlag(this.getPackageInfo2(packageName), 1);
    }

    /**
     * The null list makes buildProcessSummary fetch the current running processes itself.
     */
    public ProcessSummary getProcessSummary(String packageName, int userId) {
        return this.buildProcessSummary(null, packageName, userId);
    }

    /**
     * Uses the given list, or fetches one when it is null or empty, and keeps processes whose
     * package resolves to packageName in userId. The first match seeds name, uid, system and
     * persist; every match then adds its pid and packages. Returns null for an empty name or when
     * nothing matches.
     */
    public ProcessSummary buildProcessSummary(List<RunningAppProcessInfo> processInfos, String packageName, int userId) {
        if (TextUtils.isEmpty(packageName)) {
            return null;
        } else {
            long totalTime = System.currentTimeMillis();
            ProcessSummary processSummary = null;
            List<RunningAppProcessInfo> processList = processInfos;
            if (CollectionUtils.isEmpty(processInfos)) {
                processList = getRunningProcesses2();
            }

            Logger.debugIfDebugEnabled("ProcessBaseTracer", "get running process total time: " + (System.currentTimeMillis() - totalTime) + "ms");
            if (processList != null && !processList.isEmpty()) {
                List<String> pkgNames = new ArrayList();
                pkgNames.add(packageName);

                for (RunningAppProcessInfo processInfo : processList) {
                    // Matching goes through getProcessPackage, so a process hosting several
                    // packages matches only when its process name equals packageName.
                    ProcDetailInfo detailInfo = this.toDetailFromProcess(processInfo, pkgNames);
                    if (detailInfo != null && detailInfo.userId == userId) {
                        if (processSummary == null) {
                            processSummary = new ProcessSummary();
                            processSummary.packageName = detailInfo.pkgName;
                            processSummary.uid = detailInfo.uid;
                            processSummary.system = detailInfo.system;
                            processSummary.persist = detailInfo.persist;
                        }

                        // Only the process named exactly like the package sets mainPid; if just
                        // secondary processes such as "a.b:remote" match, mainPid is never
                        // assigned here.
                        if (processInfo.processName.equals(processSummary.packageName)) {
                            processSummary.mainPid = processInfo.pid;
                        }

                        // Keyed by process name, so two matches with the same name keep the later
                        // pid.
                        processSummary.processPids.put(processInfo.processName, processInfo.pid);

                        String[] pkgList = processInfo.pkgList;
                        if (pkgList != null && pkgList.length > 0) {
                            for (String pkg : pkgList) {
                                if (!processSummary.packageNames.contains(pkg)) {
                                    processSummary.packageNames.add(pkg);
                                }
                            }
                        }
                    }
                }
            }

            return processSummary;
        }
    }

    /**
     * Returns an empty list, never null, for an empty name or no data. Otherwise it returns every
     * freeze-based detail for the package in that user, using the same multi-package rule as
     * buildProcessSummary.
     */
    public List<ProcDetailInfo> getDetailsForPackage(String packageName, int userId) {
        List<ProcDetailInfo> filteredList = new ArrayList();
        if (TextUtils.isEmpty(packageName)) {
            return filteredList;
        } else {
            long totalTime = System.currentTimeMillis();
            List<OplusPackageFreezeData> freezeData = getAllFreezeData();
            Logger.debugIfDebugEnabled("ProcessBaseTracer", "get running process total time: " + (System.currentTimeMillis() - totalTime) + "ms");
            if (CollectionUtils.isEmpty(freezeData)) {
                return filteredList;
            } else {
                List<String> pkgNames = new ArrayList();
                pkgNames.add(packageName);

                for (OplusPackageFreezeData data : freezeData) {
                    ProcDetailInfo detailInfo = this.toDetailFromFreezeData(data, pkgNames);
                    if (detailInfo != null && detailInfo.userId == userId) {
                        filteredList.add(detailInfo);
                    }
                }

                return filteredList;
            }
        }
    }

    /**
     * Compares each detail with each pair by package (via getDetailPackage) and uid. Every
     * matching pair adds an entry, so duplicate pairs produce duplicate results; null or empty
     * inputs give an empty list.
     */
    public List<AppCareInfo> matchPackages(List<ProcDetailInfo> detailInfos, List<Pair<String, Integer>> targetPairs) {
        List<AppCareInfo> result = new ArrayList();
        if (!CollectionUtils.isEmpty(detailInfos) && !CollectionUtils.isEmpty(targetPairs)) {
            Iterator detailIterator = detailInfos.iterator();

            while (detailIterator.hasNext()) {
                ProcDetailInfo detailInfo = (ProcDetailInfo) detailIterator.next();
                Iterator pairIterator = targetPairs.iterator();

                while (pairIterator.hasNext()) {
                    Pair<String, Integer> pair = (Pair) pairIterator.next();
                    if (getDetailPackage(detailInfo) != null && getDetailPackage(detailInfo).equals(pair.first) && detailInfo.uid == (Integer) pair.second) {
                        result.add(new AppCareInfo(getDetailPackage(detailInfo), detailInfo.uid));
                    }
                }
            }
        }

        return result;
    }

    /**
     * Only buildDetail stores entries, so null means no processed process has included this
     * package yet.
     */
    public CachedProcessEntry getCachedEntry(String packageName) {
        synchronized (packageCache) {
            return (CachedProcessEntry) packageCache.get(packageName);
        }
    }

    /**
     * Checks the uid cache first, then the first package the package manager reports for the uid.
     * A uid shared by several packages still yields one name, and any exception or an empty answer
     * gives null.
     */
    public String getPackageNameForUid(int uid) {
        try {
            CachedProcessEntry entry;
            synchronized (uidCache) {
                entry = (CachedProcessEntry) uidCache.get(uid);
            }

            if (entry != null) {
                return entry.getPackageName();
            } else {
                String[] packageNames = AthenaContext.peekInstance().getPackageManager().getPackagesForUid(uid);
                if (packageNames != null && packageNames.length > 0) {
                    return packageNames[0];
                }
            }
        } catch (Exception ignored) {
            // Intentionally suppressed
        }
        return null;
    }

    /**
     * Converts each record without a package filter and drops those that yield null, keeping input
     * order.
     */
    public List<ProcDetailInfo> toDetails(List<OplusPackageFreezeData> processDataList) {
        List<ProcDetailInfo> processDetailInfos = new ArrayList();
        Iterator iterator = processDataList.iterator();

        while (iterator.hasNext()) {
            OplusPackageFreezeData pData = (OplusPackageFreezeData) iterator.next();
            ProcDetailInfo detailInfo = this.getDetailOfFreezeData(pData);
            if (detailInfo != null) {
                processDetailInfos.add(detailInfo);
            }
        }

        return processDetailInfos;
    }

    /**
     * No package filter is applied; adj is set to the fixed value used for running-process
     * records.
     */
    public ProcDetailInfo toDetail(RunningAppProcessInfo processInfo) {
        return this.toDetailFromProcess(processInfo, null);
    }

    /**
     * Bit 32 is set by buildDetail for a process named after its target package.
     */
    public static boolean hasStateFlag(int baseFlag) {
        return (baseFlag & 32) != 0;
    }

    /**
     * Requires bit 16 set and bit 8 clear; e.g. 17 passes and 25 fails.
     */
    public static boolean isEligible(int baseFlag) {
        return (baseFlag & 16) != 0 && (baseFlag & 8) == 0;
    }

    /**
     * Immutable cache value: package name and uid are held by AppCareInfo, plus the system, hidden
     * and flag values that buildDetail computed.
     */
    private static class CachedProcessEntry extends AppCareInfo {
        private final boolean systemFlag;
        private final boolean hiddenFlag;
        private final int flags;

        public CachedProcessEntry(String packageName, int uid, int userId, boolean systemFlag, boolean hiddenFlag, int flags) {
            super(packageName, uid);
            this.systemFlag = systemFlag;
            this.hiddenFlag = hiddenFlag;
            this.flags = flags;
        }

        public int getFlags() {
            return this.flags;
        }

        public boolean hasHiddenFlag() {
            return this.hiddenFlag;
        }

        public boolean hasSystemFlag() {
            return this.systemFlag;
        }
    }
}
