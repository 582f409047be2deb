/*
 * Utility methods for a process-management service: they read device and framework state and
 * return it as plain lists, booleans and numbers. They cover running, top and dependent packages,
 * CPU load, launcher and input-method packages, lock and display settings, and text dump helpers.
 * Framework managers come from lazily built singletons held in static fields. CPU load comes from
 * a perf-service reading when that source is available, and otherwise from two /proc/stat samples
 * taken an interval apart. The supported-or-not answer for the perf source is cached in an atomic
 * flag. Most lookups catch their exceptions, log them, and return an empty, null or false result
 * instead of throwing.
 */
package app.helper;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.OplusActivityManager;
import android.app.OplusActivityTaskManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.OplusPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.location.OplusLocationManager;
import android.os.PowerManager;
import android.os.Process;
import android.os.RemoteException;
import android.os.UserHandle;
import android.provider.Settings;
import android.telephony.OplusOSTelephonyManager;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.Singleton;
import android.util.SparseArray;
import android.view.OplusScreenDragUtil;
import android.view.OplusWindowManager;
import android.webkit.WebViewFactory;

import com.oplus.app.OplusAppInfo;
import com.oplus.app.PackageStateInfo;
import com.oplus.app.athena.ProcDetailInfo;
import com.oplus.athena.systemservice.transact.AthenaAmManagerProxy;
import com.oplus.util.OplusProcDependData;
import com.oplus.util.OplusProcDependData.ProcItem;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import app.athena.AthenaServiceProxy;
import app.clear.StartupFilterManager;
import app.feature.AppFeatureUtils;
import app.process.ProcessInfoTracker;
import app.system.SystemAppsHelper;
import app.util.CollectionUtils;
import app.util.CommonUtils;
import app.util2.AppLists;
import app.util2.Logger;
import athena.core.AthenaContext;
import process.info.AppCareInfo;
import traffic.monitor.TrafficMonitor;

public class DependUtils {
    private static final String TAG = "CommonResState";
    /**
     * Length of the /proc/stat value buffer; readCpuStat reads indices 0 through 6 of it.
     */
    private static final int VALUES_CNT = 7;
    /**
     * One buffer shared by every readCpuStat call. Each read overwrites it, so the snapshot copies
     * the sums out right away.
     */
    private static final long[] cpuStatValues = new long[VALUES_CNT];
    /**
     * Parse descriptors that Process.readProcFile applies to /proc/stat to fill cpuStatValues.
     */
    private static final int[] cpuStatFormat;
    private static ArrayMap<String, Integer> packageInfoOptions;
    // 0 = not checked yet, 1 = supported, -1 = not supported
    private static AtomicInteger aodSwitchState;
    /**
     * Each of these singletons builds its manager on the first get() and hands the same instance
     * back after that.
     */
    private static Singleton<OplusWindowManager> windowManagerSingleton;
    private static Singleton<OplusPackageManager> packageManagerSingleton;
    private static Singleton<OplusActivityManager> activityManagerSingleton;

    static {
        cpuStatFormat = new int[]{288, 8224, 8224, 8224, 8224, 8224, 8224, 8224};
        packageInfoOptions = new ArrayMap();
        aodSwitchState = new AtomicInteger(0);
        windowManagerSingleton = new Singleton<OplusWindowManager>() {
            protected OplusWindowManager create() {
                return new OplusWindowManager();
            }
        };
        packageManagerSingleton = new Singleton<OplusPackageManager>() {
            protected OplusPackageManager create() {
                return new OplusPackageManager();
            }
        };
        activityManagerSingleton = new Singleton<OplusActivityManager>() {
            protected OplusActivityManager create() {
                return new OplusActivityManager();
            }
        };
    }

    /**
     * Keeps the package-user entries from getAllPackageUsers whose user id is in userIds; with an
     * empty userIds list the result is empty.
     */
    private static List<AppCareInfo> filterByUserIds(List<Integer> userIds) {
        return getAllPackageUsers().stream()
                .filter(pkgUser -> isInUserIds(userIds, pkgUser))
                .collect(Collectors.toList());
    }

    /**
     * Prints "tag value" and then a separator line.
     */
    public static void dumpInt(PrintWriter pw, int value, String tag) {
        pw.println(tag + " " + value);
        pw.println("\n------------------------------------------------------");
    }

    /**
     * A null or empty list prints nothing at all, not even the separator.
     */
    public static <T> void dumpList(PrintWriter pw, List<T> values, String tag) {
        if (values != null && !values.isEmpty()) {
            for (T value : values) {
                pw.println(tag + " " + value);
            }
            pw.println("\n------------------------------------------------------");
        }
    }

    public static List<PackageInfo> getInstalledPackages(Context context) {
        return getInstalledPackagesForUsers(context, CommonUtils.listRunningUsers());
    }

    /**
     * Joins the per-user results of getInstalledPackagesAsUser with flags 0, so a package
     * installed for two users appears twice. A null result for a user is skipped.
     */
    private static List<PackageInfo> getInstalledPackagesForUsers(Context context, List<Integer> users) {
        List<PackageInfo> result = new ArrayList<>();
        PackageManager pm = context.getPackageManager();
        for (Integer userId : users) {
            List<PackageInfo> packs = pm.getInstalledPackagesAsUser(0, userId);
            if (packs != null) {
                result.addAll(packs);
            }
        }
        return result;
    }

    public static List<String> getAllRunningPackageNames(Context context) {
        return getRunningPackageNames(context, false);
    }

    public static List<String> getCurrentUserRunningPackages(Context context) {
        return getRunningPackageNames(context, true);
    }

    /**
     * Despite the caller names, only processes with foreground-service or perceptible importance
     * count. Each one adds the first name in its pkgList, and duplicates are dropped. With
     * currentUserOnly set, processes of other users are skipped. A null process list yields an
     * empty result.
     */
    private static List<String> getRunningPackageNames(Context context, boolean currentUserOnly) {
        List<String> result = new ArrayList<>();
        List<RunningAppProcessInfo> processInfos = ProcessInfoTracker.getRunningProcesses2();
        int currentUser = NativeMethodWrapper.getCurrentUser();
        if (processInfos != null) {
            for (RunningAppProcessInfo ps : processInfos) {
                int procUserId = NativeMethodWrapper.getUserId(ps.uid);
                if (currentUserOnly && currentUser != procUserId) {
                    continue;
                }
                int importance = ps.importance;
                if (importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND_SERVICE || importance == RunningAppProcessInfo.IMPORTANCE_PERCEPTIBLE) {
                    // Only the first package of a process sharing several packages is recorded.
                    String pkgName = ps.pkgList[0];
                    if (!result.contains(pkgName)) {
                        result.add(pkgName);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Gathers the packages each top app relies on, from three sources: the startup filter's
     * protect list, the framework's process-dependency services, and the packages sharing the
     * app's task. Entries whose appInfo is null are skipped, and a null input returns an empty
     * list.
     */
    public static List<String> getDependentPackages(List<OplusAppInfo> appInfos) {
        List<String> depServices = new ArrayList<>();
        if (appInfos == null) {
            return depServices;
        }
        for (OplusAppInfo app : appInfos) {
            if (app.appInfo == null) {
                continue;
            }
            // Added without a duplicate check, so names repeated here or already present stay in
            // the list; the two later sources do check.
            List<String> deps = StartupFilterManager.getInstance().getProcProtect(app.appInfo.packageName);
            if (!CollectionUtils.isEmpty(deps)) {
                depServices.addAll(deps);
            }
            try {
                OplusActivityManager oam = activityManagerSingleton.get();
                List<OplusProcDependData> procDepends = oam.getProcDependency(app.appInfo.packageName, NativeMethodWrapper.getUserId(app.appInfo.uid));
                if (procDepends != null && !procDepends.isEmpty()) {
                    for (OplusProcDependData dep : procDepends) {
                        List<ProcItem> services = dep.mServices;
                        for (ProcItem item : services) {
                            if (!depServices.contains(item.packageName)) {
                                depServices.add(item.packageName);
                            }
                        }
                    }
                }
                // Uses the app's taskId, so entries built by buildAppInfo contribute whatever that
                // default id returns.
                List<String> sharedTaskPackages = oam.getTaskPkgList(app.taskId);
                if (sharedTaskPackages != null) {
                    for (String pkg : sharedTaskPackages) {
                        if (!depServices.contains(pkg)) {
                            depServices.add(pkg);
                        }
                    }
                }
            } catch (Exception | NoSuchMethodError e) {
                Logger.debugAssert(TAG, "get top app depend list error: " + e);
            }
        }
        return depServices;
    }

    /**
     * Cumulative CPU time from /proc/stat at one moment: busy time and busy-plus-idle time.
     */
    static class CpuSnapshot {
        public long active;
        public long total;

        CpuSnapshot() {
            total = 0;
            active = 0;
        }
    }

    /**
     * Returns null when /proc/stat can't be read or parsed.
     */
    private static CpuSnapshot readCpuStat() {
        long[] cpuStats = DependUtils.cpuStatValues;
        if (!Process.readProcFile("/proc/stat", DependUtils.cpuStatFormat, null, cpuStats, null)) {
            Logger.error(TAG, "read /proc/stat error");
            return null;
        }
        CpuSnapshot snapshot = new CpuSnapshot();
        // every field except idle (index 3) counts as active time
        snapshot.active = (cpuStats[0] + cpuStats[1] + cpuStats[2] + cpuStats[4] + cpuStats[5] + cpuStats[6]);
        snapshot.total = (snapshot.active + cpuStats[3]);
        return snapshot;
    }

    /**
     * Usage is the share of the elapsed total that was busy, truncated to an int. For example,
     * prev (100, 400) and curr (160, 600) give 60 / 200 = 30. Equal totals return 0 to avoid
     * dividing by zero.
     */
    private static int computeCpuUsage(CpuSnapshot prev, CpuSnapshot curr) {
        long activeTime = curr.active - prev.active;
        long totalTime = curr.total - prev.total;
        if (totalTime != 0L) {
            return (int) (((float) activeTime / (float) totalTime) * 100.0f);
        }
        return 0;
    }

    /**
     * Blocks the calling thread for interval milliseconds between the two samples. A failed read,
     * an interrupted sleep or any other exception returns 0.
     */
    public static int getCpuPercent(long interval) {
        try {
            CpuSnapshot first = readCpuStat();
            if (first == null) {
                return 0;
            }
            Thread.sleep(interval);
            CpuSnapshot second = readCpuStat();
            if (second == null) {
                return 0;
            }
            return computeCpuUsage(first, second);
        } catch (Exception e) {
            Logger.debugAssert(TAG, "get cpu percent old get error: " + e);
            return 0;
        }
    }

    /**
     * Scans the perf-service text line by line. A line "cur_cpuloading: 42" sets the result to 42,
     * and when several lines match, the last one wins. The method returns -1 when the text is
     * empty or no line matches. If parsing throws, the last value already set is kept.
     */
    public static int readCpuLoading() {
        int result = -1;
        String cpuLoading = PerfServiceHelper.getHiCpuLoading();
        if (TextUtils.isEmpty(cpuLoading)) {
            Logger.debugAssert(TAG, "cpu_loading is empty");
            return result;
        }
        try (Scanner scanner = new Scanner(cpuLoading)) {
            while (scanner.hasNext()) {
                String line = scanner.nextLine();
                if (line.startsWith("cur_cpuloading:")) {
                    result = Integer.parseInt(line.split(": ")[1]);
                }
            }
        } catch (Exception e) {
            Logger.errorThrowable(TAG, "getCpuPercentNew error: ", e);
        }
        return result;
    }

    /**
     * Prefers the perf-service reading. When that source is unsupported or gives a negative value,
     * it falls back to a one-second /proc/stat sample, which blocks the caller for about a second.
     */
    public static boolean isCpuLoadAtLeast(int load) {
        int percent = -1;
        if (isCpuLoadSupported()) {
            percent = readCpuLoading();
        }
        if (percent >= 0) {
            return percent >= load;
        }
        percent = getCpuPercent(1000L);
        return percent >= load;
    }

    /**
     * The first call asks the perf service and stores 1 or -1; later calls read the cached value
     * and don't ask again.
     */
    private static boolean isCpuLoadSupported() {
        int state = aodSwitchState.get();
        if (state == 0) {
            int value = PerfServiceHelper.hasHiCpuLoading() ? 1 : -1;
            aodSwitchState.set(value);
        }
        return aodSwitchState.get() == 1;
    }

    public static boolean isScreenDragOffset() {
        return OplusScreenDragUtil.isOffsetState();
    }

    /**
     * Returns null when the window manager call fails.
     */
    public static String getCurrentFocusPackage() {
        String result = null;
        try {
            result = windowManagerSingleton.get().getCurrentFocus();
        } catch (Exception e) {
            Logger.debugAssert(TAG, "get current focus error: " + e);
        }
        return result;
    }

    /**
     * Compares against the launcher resolved for the current user; see getLauncherPackage for its
     * fixed fallback.
     */
    public static boolean isDefaultLauncher(Context context, String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            return false;
        }
        int currentUserId = NativeMethodWrapper.getCurrentUser();
        String launcherPackage = getLauncherPackage(context, currentUserId);
        return packageName.equals(launcherPackage);
    }

    /**
     * Only the exact secure-pay package name is checked. In that case the answer comes from asking
     * the package manager whether the top activity's package is a secure-pay app, so the argument
     * itself is never looked up.
     */
    public static boolean isSecurePayForeground(String packageName) {
        boolean isSecurePayApp = false;
        if (!TextUtils.isEmpty(packageName) && packageName.equals("com.oplus.securepay")) {
            String topActivity = getTopActivityPackage();
            try {
                isSecurePayApp = packageManagerSingleton.get().isSecurePayApp(topActivity);
            } catch (Exception e) {
                Logger.errorThrowable(TAG, "isInSecurePayProtect error: ", e);
            }
        }
        return isSecurePayApp;
    }

    /**
     * Needs both a matching dialer package name and a running telecom service.
     */
    public static boolean isDialerApp(Context context, String packageName) {
        return !TextUtils.isEmpty(packageName)
                && (packageName.equals("com.android.incallui") || packageName.equals("com.google.android.dialer")) && isTelecomRunning(context);
    }

    /**
     * A running app matches when the fixed telecom package string contains its package name.
     */
    public static boolean isTelecomRunning(Context context) {
        List<AppCareInfo> runningApps = SystemAppsHelper.getRunningApps(context);
        boolean result = false;
        for (AppCareInfo runningApp : runningApps) {
            if ("com.android.server.telecom".contains(runningApp.getPackageName())) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Asks the telephony manager about SIM slots 0 and 1, and any enabled lock returns true. If
     * the query throws, the method logs it and falls through to false.
     */
    public static boolean hasPinLock(Context context) {
        OplusOSTelephonyManager manager = OplusOSTelephonyManager.getDefault(context);
        try {
            boolean lock1Enable;
            boolean lock2Enable = manager.oplusGetIccLockEnabled(0);
            lock1Enable = manager.oplusGetIccLockEnabled(1);
            if (lock2Enable || lock1Enable) {
                Logger.debugAssert(TAG, "Phone set pin");
                return true;
            }
        } catch (Exception e) {
            Logger.infoAssert(TAG, "get pin RemoteException!!");
        }
        Logger.infoAssert(TAG, "no pin !!");
        return false;
    }

    /**
     * True only when some running process lists the test package name from AthenaContext among its
     * packages. A null process list returns false, and with no name configured the list to match
     * is empty.
     */
    public static boolean hasForegroundPackage(Context context) {
        List<RunningAppProcessInfo> processInfos = ProcessInfoTracker.getRunningProcesses2();
        if (processInfos == null) {
            return false;
        }
        int processSize = processInfos.size();
        List<String> qetestNames = new ArrayList<>();
        String nativeService = AthenaContext.peekInstance().getQetestName();
        if (!TextUtils.isEmpty(nativeService)) {
            qetestNames.add(nativeService);
        }
        boolean isMatched = false;
        for (int i = 0; i < processSize; i++) {
            RunningAppProcessInfo info = processInfos.get(i);
            if (CollectionUtils.containsAny(qetestNames, info.pkgList)) {
                isMatched = true;
                break;
            }
        }
        return isMatched;
    }

    /**
     * Both the super-firewall check and the permission-intercept check must agree. Any exception
     * from either manager yields false.
     */
    public static boolean isSuperFirewallBlocking() {
        boolean result = false;
        try {
            result = packageManagerSingleton.get().isClosedSuperFirewall()
                    && !activityManagerSingleton.get().isPermissionInterceptEnabled();
        } catch (Exception e) {
            Logger.debugAssert(TAG, "check running program get error: " + e);
        }
        return result;
    }

    /**
     * Any non-zero value of this system setting counts as running; a missing setting reads as 0.
     */
    public static boolean isSetupRunning(Context context) {
        return Settings.System.getInt(context.getContentResolver(), "com.oplus.sau.setup_running", 0) != 0;
    }

    /**
     * Needs the exact package name and the screen-drag offset state together.
     */
    public static boolean isExServiceUi(String packageName) {
        return !TextUtils.isEmpty(packageName) && packageName.equals("com.oplus.exserviceui") && isScreenDragOffset();
    }

    public static boolean isScreenInteractive(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return powerManager.isInteractive();
    }

    /**
     * Entries without a positive task id are treated as having no live task.
     */
    private static boolean hasActiveTask(OplusAppInfo topInfo) {
        return topInfo.taskId > 0;
    }

    /**
     * Builds the top-app list from the task manager and keeps only entries with a positive task
     * id. It then adds an entry for the focused window's package if no entry has that name yet.
     * The result is never null.
     */
    public static List<OplusAppInfo> getTopAppInfos(Context context) {
        List<OplusAppInfo> allTopAppInfos = null;
        try {
            OplusActivityTaskManager oatm = OplusActivityTaskManager.getInstance();
            allTopAppInfos = oatm.getAllTopAppInfos();
        } catch (Exception e) {
            Logger.errorThrowable(TAG, "get all top app error", e);
        }
        if (allTopAppInfos != null) {
            allTopAppInfos = allTopAppInfos.stream()
                    .filter(topInfo -> hasActiveTask(topInfo))
                    .collect(Collectors.toList());
        }
        if (allTopAppInfos == null) {
            allTopAppInfos = new ArrayList<>();
        }
        // With no focused package known, the filtered list is returned as is.
        String focusPkg = getCurrentFocusPackage();
        if (TextUtils.isEmpty(focusPkg)) {
            return allTopAppInfos;
        }
        boolean isContains = false;
        for (OplusAppInfo info : allTopAppInfos) {
            if (info.appInfo != null && focusPkg.equals(info.appInfo.packageName)) {
                isContains = true;
                break;
            }
        }
        if (!isContains) {
            // The added entry carries only package name and uid, and it is dropped if the package
            // can't be found.
            OplusAppInfo appInfo = buildAppInfo(context, focusPkg);
            if (appInfo != null) {
                allTopAppInfos.add(appInfo);
            }
        }
        return allTopAppInfos;
    }

    /**
     * The current user's top apps, plus user 999's apps when the current user is 0.
     */
    public static List<OplusAppInfo> getCurrentUserTopApps(Context context) {
        List<OplusAppInfo> currentUserTopApps = new ArrayList<>();
        List<OplusAppInfo> ais = getTopAppInfos(context);
        int currentUserId = NativeMethodWrapper.getCurrentUser();
        for (OplusAppInfo ai : ais) {
            int userId = NativeMethodWrapper.getUserId(ai.appInfo.uid);
            if (currentUserId == 0 && userId == 999) {
                currentUserTopApps.add(ai);
            } else if (currentUserId == userId) {
                currentUserTopApps.add(ai);
            }
        }
        return currentUserTopApps;
    }

    /**
     * The uid comes from getPackageUid for the calling context's user. An unknown package is
     * logged and returns null.
     */
    private static OplusAppInfo buildAppInfo(Context context, String pkgName) {
        ApplicationInfo appInfo = new ApplicationInfo();
        appInfo.packageName = pkgName;
        int uid;
        try {
            uid = context.getPackageManager().getPackageUid(pkgName, 0);
        } catch (NameNotFoundException e) {
            Logger.errorThrowable(TAG, pkgName + " not found", e);
            return null;
        }
        appInfo.uid = uid;
        OplusAppInfo oplusAppInfo = new OplusAppInfo();
        oplusAppInfo.appInfo = appInfo;
        return oplusAppInfo;
    }

    /**
     * Null for an empty name or when the lookup throws.
     */
    public static PackageInfo getPackageInfoSafe(String packageName) {
        PackageInfo packageInfo = null;
        if (!TextUtils.isEmpty(packageName)) {
            PackageManager pm = AthenaContext.peekInstance().getPackageManager();
            try {
                packageInfo = pm.getPackageInfo(packageName, 0);
            } catch (Exception e) {
                Logger.error(TAG, "unable to get app information.");
            }
        }
        return packageInfo;
    }

    /**
     * Null when the activity manager call fails.
     */
    public static List<String> getSharedTaskPackages(int taskId) {
        List<String> taskPgkList = null;
        try {
            OplusActivityManager oam = activityManagerSingleton.get();
            taskPgkList = oam.getTaskPkgList(taskId);
        } catch (Exception e) {
            Logger.errorThrowable(TAG, "retrieveSharedTaskPackages exception: ", e);
        }
        return taskPgkList;
    }

    /**
     * Never returns null: a failed call, a missing component or a null package name all give an
     * empty string.
     */
    public static String getTopActivityPackage() {
        ComponentName cn = null;
        try {
            OplusActivityManager oam = activityManagerSingleton.get();
            cn = oam.getTopActivityComponentName();
        } catch (Exception e) {
            Logger.errorThrowable(TAG, "get top activity error: ", e);
        }
        String pkgName = "";
        if (cn != null) {
            pkgName = cn.getPackageName();
        }
        if (pkgName == null) {
            pkgName = "";
        }
        return pkgName;
    }

    /**
     * Lists running processes whose uid appears in the configured ids from getConfiguredUserIds.
     * With no ids configured, it returns early without querying processes.
     */
    public static List<ProcDetailInfo> getProcessDetails(Context context) {
        List<ProcDetailInfo> procDetailInfos = new ArrayList<>();
        List<Integer> safeConnectUids = DependUtils.getConfiguredUserIds();
        if (safeConnectUids.isEmpty()) {
            return procDetailInfos;
        }
        List<ActivityManager.RunningAppProcessInfo> procs = ProcessInfoTracker.getRunningProcesses2();
        if (CollectionUtils.isEmpty(procs)) {
            Logger.warn(TAG, "get bt, no running process");
            return procDetailInfos;
        }
        for (ActivityManager.RunningAppProcessInfo atProcItem : procs) {
            // The process named "system" is excluded even when its uid is configured.
            if (atProcItem.processName.equals("system")) {
                continue;
            }
            if (!safeConnectUids.contains(atProcItem.uid)) {
                continue;
            }
            ProcDetailInfo procDetailInfo = new ProcDetailInfo();
            procDetailInfo.pid = atProcItem.pid;
            procDetailInfo.uid = atProcItem.uid;
            procDetailInfo.userId = NativeMethodWrapper.getUserId(procDetailInfo.uid);
            // The package name is taken from ProcessInfoTracker, while pkgList keeps every package
            // the process reports.
            procDetailInfo.pkgName = ProcessInfoTracker.getProcessPackage(atProcItem);
            procDetailInfo.procName = atProcItem.processName;
            procDetailInfo.pkgList = Arrays.asList(atProcItem.pkgList);
            procDetailInfos.add(procDetailInfo);
        }
        return procDetailInfos;
    }

    /**
     * Converts the uid-keyed package lists returned by getCurrentInputMethod into de-duplicated
     * package-user entries.
     */
    public static List<AppCareInfo> getAllPackageUsers() {
        SparseArray<ArrayList<String>> result = AthenaAmManagerProxy.getInstance().getCurrentInputMethod();
        return toPackageUserList(result);
    }

    /**
     * Filters the entries down to the current user's id through filterByUserIds.
     */
    public static List<AppCareInfo> getCurrentUserPackageUsers() {
        List<Integer> userIds = new ArrayList<Integer>();
        userIds.add(NativeMethodWrapper.getCurrentUser());
        return filterByUserIds(userIds);
    }

    /**
     * Each property in bluetoothUidProps holds uids separated by colons; for example, "1002:1003"
     * adds 1002 and 1003. Empty properties are skipped, and a token that doesn't parse is logged
     * and dropped while the rest are kept.
     */
    public static List<Integer> getConfiguredUserIds() {
        List<String> userIdProperties = AppLists.bluetoothUidProps;
        List<Integer> configuredUids = new ArrayList<>();
        for (String userIdProp : userIdProperties) {
            String uidValue = NativeMethodWrapper.getSystemProperty(userIdProp, "");
            if (uidValue.isEmpty()) {
                continue;
            }
            String[] uids = uidValue.split(":");
            for (String curId : uids) {
                try {
                    configuredUids.add(Integer.parseInt(curId));
                } catch (NumberFormatException e) {
                    Logger.errorThrowable(TAG, "parse exception", e);
                }
            }
        }
        return configuredUids;
    }

    /**
     * Requests the state codes 1 and 13 together and flattens every returned list into one, in the
     * map's iteration order.
     */
    public static List<PackageStateInfo> getPackageStates() {
        List<Integer> stateCodes = new ArrayList<>();
        stateCodes.add(1);
        stateCodes.add(13);
        Map<Integer, List<PackageStateInfo>> stateInfos = AthenaServiceProxy.getStateWithPackages(stateCodes);
        List<PackageStateInfo> result = new ArrayList<>();
        for (List<PackageStateInfo> infos : stateInfos.values()) {
            result.addAll(infos);
        }
        return result;
    }

    /**
     * Raw List, so contains relies on equals between the boxed user id and the list elements.
     */
    private static boolean isInUserIds(List userIds, AppCareInfo pkgUser) {
        return userIds.contains(pkgUser.getUserId());
    }

    /**
     * Null when the WebView update service call throws RemoteException.
     */
    public static String getWebViewPackageName() {
        String result = null;
        try {
            result = WebViewFactory.getUpdateService().getCurrentWebViewPackageName();
        } catch (RemoteException e) {
            Logger.error(TAG, e.toString());
        }
        return result;
    }

    /**
     * Walks the array from its last index down, turning each (key, package) pair into an entry and
     * skipping entries already present. A null array gives an empty list.
     */
    public static List<AppCareInfo> toPackageUserList(SparseArray<ArrayList<String>> pkgUsers) {
        ArrayList<AppCareInfo> pkgUserList = new ArrayList<>();
        if (pkgUsers == null) {
            return pkgUserList;
        }
        for (int i = pkgUsers.size() - 1; i >= 0; i--) {
            int uid = pkgUsers.keyAt(i);
            ArrayList<String> curPkgs = pkgUsers.valueAt(i);
            for (String pkgName : curPkgs) {
                AppCareInfo pud = AppCareInfo.of(pkgName, uid);
                if (!pkgUserList.contains(pud)) {
                    pkgUserList.add(pud);
                }
            }
        }
        return pkgUserList;
    }

    /**
     * The setting holds "package/service". For example, "com.example.ime/.Service" yields
     * "com.example.ime". A value without a slash, or an empty or missing setting, leaves the fixed
     * fallback package.
     */
    public static String getDefaultInputMethodPackage(Context context) {
        String defaultInputMethod = Settings.Secure.getString(context.getContentResolver(), "default_input_method");
        String ret = "com.sohu.inputmethod.sogouoem";
        if (defaultInputMethod != null && !defaultInputMethod.isEmpty()) {
            int index = defaultInputMethod.indexOf("/");
            if (index != -1) {
                ret = defaultInputMethod.substring(0, index);
            }
        } else {
            Logger.debugAssert(TAG, "can't get default input method");
        }
        return ret;
    }

    public static List<AppCareInfo> getRecentPackages() {
        // Returns the traffic monitor's list directly, with no copy.
        List<AppCareInfo> recentPackageUserList = TrafficMonitor.getInstance().getDownloadingTrafficList();
        return recentPackageUserList;
    }

    public static boolean isDeviceStateOk(Context context) {
        return AppFeatureUtils.isRunningAgingEnabled(context);
    }

    /**
     * Unless the peculiar kill policy is active, the fixed default launcher name is returned
     * without resolving anything. Otherwise the HOME intent is resolved for userId, and the fixed
     * name is used if that finds nothing or throws.
     */
    public static String getLauncherPackage(Context ctx, int userId) {
        if (!AthenaContext.peekInstance().isPeculiarKillPolicy()) {
            return "com.android.launcher";
        }
        try {
            Intent launcherIntent = new Intent(Intent.ACTION_MAIN);
            launcherIntent.addCategory(Intent.CATEGORY_HOME);
            PackageManager pm = ctx.getPackageManager();
            ResolveInfo info = pm.resolveActivityAsUser(launcherIntent, PackageManager.MATCH_DEFAULT_ONLY, userId);
            if (info != null && info.activityInfo != null) {
                return info.activityInfo.packageName;
            }
        } catch (RuntimeException e) {
            Logger.errorThrowable(TAG, "get launcher exception", e);
        }
        return "com.android.launcher";
    }

    /** True for a package on the force-protected list (config "force_protected_list", built-in default). */
    public static boolean isProtectedPackage(String packageName) {
        return packageName != null && AppLists.getForceProtectedList().contains(packageName);
    }

    /**
     * Every activity that answers the HOME intent for the current user; empty when none resolves
     * or the query fails.
     */
    public static List<ComponentName> getHomeComponents(Context context) {
        List<ComponentName> homes = new ArrayList<>();
        try {
            Intent homeIntent = new Intent(Intent.ACTION_MAIN);
            homeIntent.addCategory(Intent.CATEGORY_HOME);
            List<ResolveInfo> infos = context.getPackageManager().queryIntentActivitiesAsUser(homeIntent,
                    PackageManager.MATCH_DEFAULT_ONLY, NativeMethodWrapper.getCurrentUser());
            if (infos != null) {
                for (ResolveInfo info : infos) {
                    // Resolve results without activity info are skipped.
                    if (info.activityInfo != null) {
                        homes.add(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
                    }
                }
            }
        } catch (RuntimeException e) {
            Logger.errorThrowable(TAG, "get home components exception", e);
        }
        return homes;
    }

    /** The distinct package names of the components, in order. */
    public static List<String> toStringList(List<ComponentName> components) {
        List<String> packages = new ArrayList<>();
        if (components != null) {
            for (ComponentName cn : components) {
                // Null components and repeated package names are skipped, so the first occurrence
                // sets the order.
                if (cn != null && !packages.contains(cn.getPackageName())) {
                    packages.add(cn.getPackageName());
                }
            }
        }
        return packages;
    }

    /**
     * Packages the location manager reports as in use. Any failure is logged and gives an empty
     * list.
     */
    public static List<String> getInUsePackages() {
        List<String> inUsePackages = new ArrayList<>();
        try {
            OplusLocationManager olm = new OplusLocationManager();
            List<String> locationUsePackages = olm.getInUsePackagesList();
            if (!CollectionUtils.isEmpty(locationUsePackages)) {
                inUsePackages.addAll(locationUsePackages);
            }
        } catch (Exception e) {
            Logger.errorThrowable(TAG, "getInUsePackagesList error: ", e);
        }
        return inUsePackages;
    }

    /**
     * Looks for an entry matching both package name and uid. A null name or list returns false.
     */
    public static boolean containsPackageUid(List<PackageStateInfo> packageUserList, String pkgName, int uid) {
        if (pkgName == null || packageUserList == null) {
            return false;
        }
        // Uids below Process.FIRST_APPLICATION_UID are rejected before the scan, so system uids
        // never match.
        if (uid < Process.FIRST_APPLICATION_UID) {
            return false;
        }

        for (PackageStateInfo pi : packageUserList) {
            if (pkgName.equals(pi.getPackageName()) && pi.getUid() == uid) {
                return true;
            }
        }
        return false;
    }

    /**
     * AOD counts as on when either of two current-user secure settings equals 1. The second is
     * read only if the first isn't 1, and a missing setting reads as 0.
     */
    public static boolean isAodEnabled(Context context) {
        ContentResolver contentResolver = context.getContentResolver();
        boolean isAodEnabled = false;
        int aodSwValue1 = Settings.Secure.getIntForUser(contentResolver, "Setting_AodEnableImmediate", 0, UserHandle.USER_CURRENT);
        if (aodSwValue1 == 1) {
            isAodEnabled = true;
        }
        if (!isAodEnabled) {
            int aodSwValue2 = Settings.Secure.getIntForUser(context.getContentResolver(), "Setting_AodUserSetTime", 0, UserHandle.USER_CURRENT);
            if (aodSwValue2 == 1) {
                isAodEnabled = true;
            }
        }
        return isAodEnabled;
    }

}
