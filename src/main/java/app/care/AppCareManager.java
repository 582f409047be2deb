/*
 * Assembles a map from importance value to the apps that fall under it, and can remap those values
 * afterwards. Static tables give each app-care type key a default score and a name. initConfig
 * loads the configured scores and rebuilds three redirect lists; each list is locked on itself and
 * read by resolveAppCareValue and dumpConfiguration. getAppCareInfo and getAppCareInfoForType seed
 * the map from the base class, then call a per-type AppCareSource for each type whose importance
 * is not -1 and union the results into the matching bucket. They then merge recent-task groups,
 * recently locked, downloading and high-priority apps, in that order. computePredictedAppCares
 * replaces low values with ones predicted by AppCareQuery, and dumpAppCare prints the
 * configuration and the selections.
 */
package app.care;

import android.app.ActivityManager;
import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.ArraySet;
import android.util.Pair;
import android.util.SparseArray;

import com.oplus.app.PackageStateInfo;
import com.oplus.app.athena.ProcDetailInfo;
import com.oplus.athena.systemservice.state.StateManager;
import com.oplus.athena.systemservice.state.SystemStateManager;
import com.oplus.athena.systemservice.transact.AthenaAmManagerProxy;

import app.clear.ClearConfigHelper;
import app.clear.StartupFilterManager;
import app.cleaner.SystemResState;
import app.filter.CommonFilterList;
import app.helper.ConfigInfoStore;
import app.helper.NativeMethodWrapper;
import app.helper.ProcAdjLevels;
import app.util2.Logger;
import process.info.AppCareInfo;
import app.process.ProcessInfoTracker;
import traffic.monitor.TrafficMonitor;
import app.util.CollectionUtils;
import app.util.CommonUtils;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

/**
 * Relies on the base class's getImportance, which returns -1 for a type it does not support; each
 * builder here checks for -1 and leaves that type out rather than filing apps under it.
 */
public class AppCareManager extends BaseAppCare {
    private static final String TAG = "BaseAppCare";

    /**
     * Fallback for the clear_filter_downloading_package config list read by getDownloadingApps;
     * packages in the list are filed under type 113's importance instead of type 114's.
     */
    private static final List<String> defaultWhitelist =
            Collections.unmodifiableList(Arrays.asList("com.heytap.market"));
    /**
     * Default score per app-care type key, passed with the clear_appcare_value config key to
     * loadConfig in initConfig; values run from 100 for type 1 down to 1 for type 127.
     */
    private static final Map<Integer, Integer> appTypeScores = new ArrayMap<>();
    /**
     * Name per type key, read by getAppTypeName; keys 3 and 4 share one name, and keys missing
     * here, such as 11, give null.
     */
    private static final Map<Integer, String> appTypeNames = new ArrayMap<>();
    /**
     * Fallback type keys for critical_low_mem_cached_keys; initConfig passes the configured or
     * default list through mapImportances before storing it.
     */
    private static final List<Integer> defaultCriticalKeys = Collections.unmodifiableList(
            Arrays.asList(1, 3, 4, 8));
    /**
     * Fallback type keys for medium_low_mem_cached_keys; key 8 is also in the critical defaults,
     * so both lists can hold its mapped value.
     */
    private static final List<Integer> defaultMediumKeys = Collections.unmodifiableList(
            Arrays.asList(102, 2, 5, 7, 8, 10, 111, 112, 105));
    /**
     * Each redirect list is guarded by synchronizing on the list object itself; initConfig refills
     * the lists and resolveAppCareValue and dumpConfiguration read them under the same locks.
     */
    private final List<Integer> criticalRedirectAppCares = new ArrayList<>();
    private final List<Integer> mediumRedirectAppCares = new ArrayList<>();
    /**
     * Holds the critical and medium values together, sorted ascending so index 0 is the smallest;
     * a value present in both lists appears twice.
     */
    private final List<Integer> cachedRedirectAppCares = new ArrayList<>();

    static {
        // Scores are not unique: 102 and 104 both get 90, and 128 and 129 both get 19.
        appTypeScores.put(1, 100);
        appTypeScores.put(103, 99);
        appTypeScores.put(2, 98);
        appTypeScores.put(3, 96);
        appTypeScores.put(4, 94);
        appTypeScores.put(101, 92);
        appTypeScores.put(102, 90);
        appTypeScores.put(104, 90);
        appTypeScores.put(5, 86);
        appTypeScores.put(108, 84);
        appTypeScores.put(7, 82);
        appTypeScores.put(8, 80);
        appTypeScores.put(9, 78);
        appTypeScores.put(10, 66);
        appTypeScores.put(105, 62);
        appTypeScores.put(111, 60);
        appTypeScores.put(109, 56);
        appTypeScores.put(123, 54);
        appTypeScores.put(112, 52);
        appTypeScores.put(124, 46);
        appTypeScores.put(12, 44);
        appTypeScores.put(113, 42);
        appTypeScores.put(125, 38);
        appTypeScores.put(115, 32);
        appTypeScores.put(120, 30);
        appTypeScores.put(121, 25);
        appTypeScores.put(122, 24);
        appTypeScores.put(106, 22);
        appTypeScores.put(110, 20);
        appTypeScores.put(129, 19);
        appTypeScores.put(128, 19);
        appTypeScores.put(6, 10);
        appTypeScores.put(114, 8);
        appTypeScores.put(126, 7);
        appTypeScores.put(107, 6);
        appTypeScores.put(13, 2);
        appTypeScores.put(127, 1);

        appTypeNames.put(1, "top_related_app");
        appTypeNames.put(103, "high_priority");
        appTypeNames.put(2, "sidebar_suspend_window");
        appTypeNames.put(3, "floating_window");
        appTypeNames.put(4, "floating_window");
        appTypeNames.put(101, "global_white");
        appTypeNames.put(102, "persistent_process");
        appTypeNames.put(104, "app_manager_protected");
        appTypeNames.put(5, "audio");
        appTypeNames.put(108, "high_prior_recently_used");
        appTypeNames.put(7, "linking_bt");
        appTypeNames.put(8, "using_vpn");
        appTypeNames.put(9, "current_launcher");
        appTypeNames.put(10, "current_wallpaper");
        appTypeNames.put(105, "middle_prior");
        appTypeNames.put(111, "super_recently_lock");
        appTypeNames.put(109, "middle_prior_recently_used");
        appTypeNames.put(123, "critical_low_cached");
        appTypeNames.put(112, "common_recently_lock");
        appTypeNames.put(124, "medium_low_cached");
        appTypeNames.put(12, "current_input_method");
        appTypeNames.put(113, "high_prior_downloading");
        appTypeNames.put(125, "high_prior_recently_used_mini_program");
        appTypeNames.put(115, "in_navigation");
        appTypeNames.put(120, "protected_game");
        appTypeNames.put(121, "vip_accelerate");
        appTypeNames.put(122, "hot_spot");
        appTypeNames.put(106, "low_prior");
        appTypeNames.put(110, "low_prior_recently_used");
        appTypeNames.put(6, "using_gps");
        appTypeNames.put(114, "common_prior_downloading");
        appTypeNames.put(126, "low_prior_recently_used_mini_program");
        appTypeNames.put(107, "background_protected");
        appTypeNames.put(13, "launcher_widget");
        appTypeNames.put(127, "prior_recently_used_other_mini_program");
    }

    /**
     * Configuration is loaded here at construction; initConfig is public, so it can be called
     * again later to reload scores and the redirect lists.
     */
    public AppCareManager(Context context) {
        super(context);
        initConfig();
    }

    /**
     * Walks the sorted app queue and, in queue order, takes up to appCareSize apps whose type
     * still has quota and which have an active period containing the current local time of day. A
     * missing queue, type map, period map or quota sequence yields an empty list and a warning.
     * The method is static so that dumpHotSpotApps can call it with a fixed slot count.
     */
    public static List<AppCareInfo> selectHotSpotApps(Context context, int appCareSize) {
        List<AppCareInfo> appCares = new ArrayList<>();

        // A zero or negative slot count returns at once; getHighPriorityAppCares passes one when
        // games and VIP apps have used the whole budget.
        if (appCareSize < 1) {
            return appCares;
        }

        List<String> queueApps = AppCareQuery.getAppQueueSorted(context);
        if (CollectionUtils.isEmpty(queueApps)) {
            Logger.warn(TAG, "queue apps is empty");
            return appCares;
        }

        Map<String, Integer> packageName2Type = AppCareQuery.getAppTypeMap(context, queueApps);
        if (packageName2Type.isEmpty()) {
            Logger.warn(TAG, "app type map is empty");
            return appCares;
        }

        Map<String, Map<Double, Double>> activePeriodMap = AppCareQuery.getAppActivePeriod(context);
        if (CollectionUtils.isMapEmpty(activePeriodMap)) {
            Logger.warn(TAG, "app active period is empty");
            return appCares;
        }

        // Format is type:count pairs joined by '|', where n means unlimited. The default allows
        // any number of apps of types 1, 5, 7 and 12, and at most one of type 4.
        String typeCountSequence = ClearConfigHelper.getInstance().getPrefString("high_priority_app_type_count_sequence",
                "1:n|4:1|5:n|7:n|12:n");
        Map<Integer, Integer> typeCountMap = parseAppTypeCounts(typeCountSequence);
        if (typeCountMap.isEmpty()) {
            Logger.warn(TAG, "high priority app type count is empty");
            return appCares;
        }

        SystemStateManager stateManager = SystemStateManager.getInstance();
        Calendar calendar = Calendar.getInstance();
        long nowTimestamp = System.currentTimeMillis();
        calendar.setTimeInMillis(nowTimestamp);
        int nowHour = calendar.get(Calendar.HOUR_OF_DAY);
        int nowMinute = calendar.get(Calendar.MINUTE);
        // Minutes since local midnight; at 14:05 this is 14*60+5 = 845.
        int nowTime = nowHour * 60 + nowMinute;
        // Stops as soon as every slot is used, so later queue entries are never examined.
        for (String packageName : queueApps) {
            if (appCareSize < 1) {
                break;
            }

            // A package with no known type, or whose type is missing from the quota map, gets a
            // null count and is skipped; so is a type whose quota has dropped to 0.
            Integer appType = packageName2Type.get(packageName);
            Integer appCount = typeCountMap.get(appType);
            if (appCount == null || appCount < 1) {
                continue;
            }

            Map<Double, Double> activePeriods = activePeriodMap.get(packageName);
            if (CollectionUtils.isMapEmpty(activePeriods)) {
                continue;
            }

            // Looks the app up for the current user; a null result skips the package.
            AppCareInfo appCareInfo = stateManager.getAppByPkgAndUid(packageName,
                    NativeMethodWrapper.getCurrentUser());
            if (appCareInfo == null) {
                continue;
            }

            // periods are encoded as hour.minute, e.g. 8.30 means 08:30
            for (Map.Entry<Double, Double> appPeriodEntry : activePeriods.entrySet()) {
                Double beginPeriod = appPeriodEntry.getKey();
                double beginIntegerPart = Math.floor(beginPeriod);

                Double endPeriod = appPeriodEntry.getValue();
                double endIntegerPart = Math.floor(endPeriod);

                double beginFractionalPart = beginPeriod - beginIntegerPart;
                double endFractionalPart = endPeriod - endIntegerPart;

                beginFractionalPart *= 100;
                endFractionalPart *= 100;

                // Worked case: 8.30 gives 8*60+30 = 510 and 22.15 gives 22*60+15 = 1335. At 845
                // the app is inside its period and is taken.
                int appBeginTime = (int) (beginIntegerPart * 60 + beginFractionalPart);
                int appEndTime = (int) (endIntegerPart * 60 + endFractionalPart);
                // Both bounds are inclusive, and the check does not wrap past midnight, so a
                // period whose end is earlier than its start never matches.
                if (appBeginTime <= nowTime && nowTime <= appEndTime) {
                    appCares.add(appCareInfo);
                    // The type's quota and the slot count each drop by one, and the break skips
                    // the app's remaining periods, so one app fills at most one slot.
                    typeCountMap.put(appType, appCount - 1);
                    appCareSize--;
                    break;
                }
            }
        }

        return appCares;
    }

    /**
     * Copies the config value keys into a new list so the caller gets its own list.
     */
    private List<String> getConfiguredPackages() {
        return new ArrayList<>(ClearConfigHelper.getInstance().getConfigValueKeys());
    }

    private List<AppCareInfo> getSilenceRebootApps(List<ProcDetailInfo> procDetails) {
        return BaseAppCare.filterProcDetails(procDetails,
                StartupFilterManager.getInstance().getSilenceRebootList());
    }

    private List<AppCareInfo> getHighPriorityListApps(List<ProcDetailInfo> procDetails) {
        return BaseAppCare.filterProcDetails(procDetails,
                StartupFilterManager.getInstance().getHighPriorityList());
    }

    /**
     * Only processes at a persistent adj level become entries, one per matching process; null or
     * empty input gives an empty list.
     */
    private List<AppCareInfo> toAppCaresFromProcs(List<ProcDetailInfo> procDetails) {
        ArrayList<AppCareInfo> appCares = new ArrayList<>();

        if (CollectionUtils.isEmpty(procDetails)) {
            return appCares;
        }

        return procDetails.stream()
                .filter(ProcAdjLevels::isPersistentAdj)
                .map(AppCareManager::toAppCareFromProc)
                .collect(Collectors.toList());
    }

    private List<AppCareInfo> getDefaultProtectedApps() {
        return StartupFilterManager.getPreloadProtectList();
    }

    /**
     * Parses HeatGameConfig entries of the form package|uid for the current user. Entries that do
     * not split into exactly two parts are skipped, while a non-numeric uid throws
     * NumberFormatException out of the method. The list keeps config order, which matters because
     * getHighPriorityAppCares keeps only its first entries. Each parsed app is logged.
     */
    private static List<AppCareInfo> getHeatGameApps() {
        List<AppCareInfo> list = new ArrayList<>();
        String configKey = "HeatGameConfig";
        List<String> configValues = ConfigInfoStore.getConfigStringListForCurrentUser(configKey, configKey);

        for (String configValue : configValues) {
            String[] parts = configValue.split("\\|");
            if (parts.length != 2) {
                continue;
            }

            list.add(AppCareInfo.of(parts[0], Integer.parseInt(parts[1])));
        }

        list.forEach(AppCareManager::logHeatGameConfig);
        return list;
    }

    private Map<Integer, List<AppCareInfo>> getExtraAppCares() {
        return new ArrayMap<>();
    }

    private static void writeHotSpotApp(PrintWriter pw, AppCareInfo app) {
        pw.println(app.getPackageName());
    }

    private static void writeProtectedGameApp(PrintWriter pw, AppCareInfo app) {
        pw.println(app.getPackageName());
    }

    private static void writeVipAccelerateApp(PrintWriter pw, AppCareInfo app) {
        pw.println(app.getPackageName());
    }

    private static void writeProtectedApp(PrintWriter pw, AppCareInfo app) {
        pw.println(app.getPackageName());
    }

    private static void writeVipPreloadApp(PrintWriter pw, AppCareInfo app) {
        pw.println(app.getPackageName());
    }

    /**
     * Passes the clear_appcare_value config key and the default score table to loadConfig, then
     * rebuilds the three redirect lists. Each list is cleared and refilled under its own lock, so
     * a reader sees either the old or the new contents of one list, but the three lists are not
     * swapped as a unit.
     */
    public void initConfig() {
        loadConfig("clear_appcare_value", appTypeScores);

        // Both key lists come from config, with the static defaults as fallback, and are passed
        // through mapImportances before they are stored; resolveAppCareValue compares app-care
        // values against the stored lists.
        List<Integer> criticalKeys = mapImportances(ClearConfigHelper.getInstance().getIntListInto("critical_low_mem_cached_keys", defaultCriticalKeys));
        List<Integer> mediumKeys = mapImportances(ClearConfigHelper.getInstance().getIntListInto("medium_low_mem_cached_keys", defaultMediumKeys));

        synchronized (criticalRedirectAppCares) {
            criticalRedirectAppCares.clear();
            criticalRedirectAppCares.addAll(criticalKeys);
        }
        synchronized (mediumRedirectAppCares) {
            mediumRedirectAppCares.clear();
            mediumRedirectAppCares.addAll(mediumKeys);
        }
        synchronized (cachedRedirectAppCares) {
            cachedRedirectAppCares.clear();
            cachedRedirectAppCares.addAll(criticalKeys);
            cachedRedirectAppCares.addAll(mediumKeys);
            // The ascending sort puts the smallest value at index 0, which resolveAppCareValue
            // uses as its cut-off.
            cachedRedirectAppCares.sort(Integer::compare);
        }
    }

    private List<AppCareInfo> getVipPreloadApps() {
        return StartupFilterManager.getPreloadVipProtectList();
    }

    /**
     * Gets (package, integer) preload pairs from the activity manager proxy and lets
     * ProcessInfoTracker match them against the running processes.
     */
    private List<AppCareInfo> getSystemServiceApps(List<ProcDetailInfo> procDetails) {
        List<Pair<String, Integer>> preloadApps = AthenaAmManagerProxy.getInstance().getPreloadApps();
        return ProcessInfoTracker.getInstance().matchPackages(procDetails, preloadApps);
    }

    /**
     * Same as getSystemServiceApps, but uses the preload game list.
     */
    private List<AppCareInfo> getSystemServiceAltApps(List<ProcDetailInfo> procDetails) {
        List<Pair<String, Integer>> preloadApps = AthenaAmManagerProxy.getInstance().getPreloadGameApps();
        return ProcessInfoTracker.getInstance().matchPackages(procDetails, preloadApps);
    }

    /**
     * Ignores procDetails and returns the all-users filter list.
     */
    private List<AppCareInfo> getFixedAppCares(List<ProcDetailInfo> procDetails) {
        return CommonFilterList.getAllUsersFilterList(true);
    }

    /**
     * Combines the default protected list with the processes that match configured package keys;
     * the ArraySet drops an entry found by both before the result is copied into a list.
     */
    private List<AppCareInfo> getDefaultAndFilteredApps(List<ProcDetailInfo> procDetails) {
        Set<AppCareInfo> result = new ArraySet<>();
        result.addAll(getDefaultProtectedApps());
        List<String> pkgList = getConfiguredPackages();
        result.addAll(BaseAppCare.filterProcDetails(procDetails, pkgList));
        return new ArrayList<>(result);
    }

    /**
     * Ignores its argument and returns the background protect list.
     */
    private List<AppCareInfo> getPreloadApps(List<ProcDetailInfo> unused) {
        return StartupFilterManager.getBackgroundProtectList();
    }

    private List<AppCareInfo> getStageTwoApps(List<ProcDetailInfo> procDetails) {
        return BaseAppCare.filterProcDetails(procDetails,
                CommonFilterList.loadStageTwoList(context));
    }

    /**
     * Splits apps with downloading traffic between type 113's importance, for packages in the
     * configured whitelist, and type 114's importance, for all others. If type 113 is unsupported,
     * a whitelisted package is dropped rather than moved to 114. If both types are unsupported,
     * traffic is never queried.
     */
    private Map<Integer, List<AppCareInfo>> getDownloadingApps() {
        Map<Integer, List<AppCareInfo>> appCareMap = new ArrayMap<>();
        int downloadingKey = getImportance(113);
        int commonDownloadingKey = getImportance(114);
        if (downloadingKey == -1 && commonDownloadingKey == -1) {
            return appCareMap;
        }

        List<AppCareInfo> appCares = TrafficMonitor.getInstance().getDownloadingTrafficList();
        if (CollectionUtils.isEmpty(appCares)) {
            Logger.warn(TAG, "downloading apps is null");
            return appCareMap;
        }

        List<String> whitelist = ClearConfigHelper.getInstance().getStringListInto("clear_filter_downloading_package", defaultWhitelist);
        for (AppCareInfo appCare : appCares) {
            if (whitelist.contains(appCare.getPackageName())) {
                if (downloadingKey != -1) {
                    // getOrDefault followed by put creates each bucket the first time it is needed
                    // and appends to it afterwards.
                    List<AppCareInfo> appList = appCareMap.getOrDefault(downloadingKey, new ArrayList<>());
                    appList.add(appCare);
                    appCareMap.put(downloadingKey, appList);
                }
                continue;
            }
            if (commonDownloadingKey != -1) {
                List<AppCareInfo> appList = appCareMap.getOrDefault(commonDownloadingKey, new ArrayList<>());
                appList.add(appCare);
                appCareMap.put(commonDownloadingKey, appList);
            }
        }
        return appCareMap;
    }

    /**
     * For each low-priority package mapped in gps_depend, adds the mapped package once for every
     * running process that lists it, using that process's uid. Several such processes, or several
     * states mapping to one package, therefore give several entries.
     */
    private List<AppCareInfo> getGpsDependentApps(List<ProcDetailInfo> procDetails, List<PackageStateInfo> packageStates) {
        Map<String, String> pkgMapping = ClearConfigHelper.getInstance().getStringMapInto("gps_depend", SystemResState.packageRemap);
        List<AppCareInfo> result = new ArrayList<>();

        for (PackageStateInfo state : packageStates) {
            if (pkgMapping.containsKey(state.getPackageName())) {
                String boundPkg = pkgMapping.get(state.getPackageName());
                for (ProcDetailInfo proc : procDetails) {
                    List<String> procPkgList = proc.pkgList;
                    if (!CollectionUtils.isEmpty(procPkgList) && procPkgList.contains(boundPkg)) {
                        result.add(AppCareInfo.of(boundPkg, proc.uid));
                    }
                }
            }
        }
        return result;
    }

    private List<AppCareInfo> getDeepClearPolicyApps(List<ProcDetailInfo> procDetails) {
        return BaseAppCare.filterProcDetails(procDetails,
                StartupFilterManager.getInstance().getDeepClearPolicyList());
    }

    public List<AppCareInfo> filterDeepClearPolicyApps(List<AppCareInfo> input) {
        return BaseAppCare.filterPackageKeys(input, StartupFilterManager.getInstance().getDeepClearPolicyList());
    }

    /**
     * Unions each non-empty high-priority bucket into the map; merge inserts the list when the key
     * is absent and otherwise combines both lists with CommonUtils.union.
     */
    private void mergeHighPriorityApps(Map<Integer, List<AppCareInfo>> appCareMap) {
        for (Map.Entry<Integer, List<AppCareInfo>> entry : getHighPriorityAppCares().entrySet()) {
            final List<AppCareInfo> appCares = entry.getValue();
            if (CollectionUtils.isEmpty(appCares)) {
                continue;
            }
            appCareMap.merge(entry.getKey(), appCares, CommonUtils::union);
        }
    }

    /**
     * Fills three buckets, keyed by the importance of types 120 (heat games), 121 (VIP preload)
     * and 122 (hot spot apps), that share one slot budget. Hot spot apps get what
     * clear_high_priority_slot (default 5) leaves after games and VIP apps: with 1 game and 2 VIP
     * apps, hot spot selection asks for 5-1-2 = 2 slots.
     */
    protected Map<Integer, List<AppCareInfo>> getHighPriorityAppCares() {
        Map<Integer, List<AppCareInfo>> appCareMap = new ArrayMap<>();

        int maxTotalMemoryThreshold = ClearConfigHelper.getInstance().getPrefInt("clear_high_priority_memory_threshold",
                8);
        // Devices whose totalMemoryGb is below the threshold (default 8) get an empty map; an 8 GB
        // device with the default threshold still goes on.
        if (maxTotalMemoryThreshold > totalMemoryGb) {
            Logger.warn(TAG, "high priority do not take effect on this memory machine");
            return appCareMap;
        }

        int protectedGameKey = getImportance(120);
        int vipAccelerateKey = getImportance(121);
        int hotSpotKey = getImportance(122);
        if (protectedGameKey == -1 && vipAccelerateKey == -1 && hotSpotKey == -1) {
            return appCareMap;
        }

        int protectedGameCount = 0;
        int vipAccelerateCount = 0;
        if (protectedGameKey != -1) {
            int maxProtectedGameCount = ClearConfigHelper.getInstance().getPrefInt("clear_protected_game_slot", 1);
            List<AppCareInfo> protectedGameApps = AppCareManager.getHeatGameApps();
            // A list shorter than its slot count is taken whole; otherwise subList keeps its first
            // entries.
            protectedGameCount = Math.min(protectedGameApps.size(), maxProtectedGameCount);
            appCareMap.put(protectedGameKey, protectedGameApps.subList(0, protectedGameCount));
        }

        if (vipAccelerateKey != -1) {
            int maxVipAccelerateCount = ClearConfigHelper.getInstance().getPrefInt("clear_vip_accelerate_slot", 2);
            List<AppCareInfo> vipAccelerateApps = getVipPreloadApps();
            vipAccelerateCount = Math.min(vipAccelerateApps.size(), maxVipAccelerateCount);
            appCareMap.put(vipAccelerateKey, vipAccelerateApps.subList(0, vipAccelerateCount));
        }

        if (hotSpotKey != -1) {
            int maxHotSpotCount = ClearConfigHelper.getInstance().getPrefInt("clear_high_priority_slot", 5);
            // The count of a disabled type stays 0, so its slots go to hot spot apps; a negative
            // remainder makes selectHotSpotApps return an empty list.
            List<AppCareInfo> hotSpotApps = selectHotSpotApps(context, maxHotSpotCount - protectedGameCount - vipAccelerateCount);
            appCareMap.put(hotSpotKey, hotSpotApps);
        }

        return appCareMap;
    }

    /**
     * Same merge pattern as mergeHighPriorityApps, applied to the downloading buckets.
     */
    private void mergeDownloadingApps(Map<Integer, List<AppCareInfo>> appCareMap) {
        for (Map.Entry<Integer, List<AppCareInfo>> entry : getDownloadingApps().entrySet()) {
            final List<AppCareInfo> appCares = entry.getValue();
            if (CollectionUtils.isEmpty(appCares)) {
                continue;
            }
            appCareMap.merge(entry.getKey(), appCares, CommonUtils::union);
        }
    }

    /**
     * Builds entries from the package states of type 106, then appends GPS-dependent packages
     * found from those same states and the running processes.
     */
    protected List<AppCareInfo> getLowPriorityApps(List<ProcDetailInfo> procDetails) {
        List<PackageStateInfo> lowPriorityList = StateManager.getInstance().getPackageStates(106);
        List<AppCareInfo> appCares =
                lowPriorityList
                        .stream()
                        .map(AppCareManager::toAppCareFromState)
                        .collect(Collectors.toList());
        appCares.addAll(getGpsDependentApps(procDetails, lowPriorityList));
        return appCares;
    }

    /**
     * Same merge pattern as mergeHighPriorityApps, applied to the recently locked buckets.
     */
    private void mergeRecentlyLockApps(Map<Integer, List<AppCareInfo>> appCareMap) {
        for (Map.Entry<Integer, List<AppCareInfo>> entry : getRecentlyLockApps().entrySet()) {
            final List<AppCareInfo> appCares = entry.getValue();
            if (CollectionUtils.isEmpty(appCares)) {
                continue;
            }
            appCareMap.merge(entry.getKey(), appCares, CommonUtils::union);
        }
    }

    /**
     * Read from config on each call, default 110; computePredictedAppCares gives this value to
     * entries above its prediction threshold.
     */
    public int getMaxAppCareValue() {
        return ClearConfigHelper.getInstance().getPrefInt("clear_max_appcare_value", 110);
    }

    /**
     * Read from config on each call, default 0.
     */
    public int getMinAppCareValue() {
        return ClearConfigHelper.getInstance().getPrefInt("clear_min_appcare_value", 0);
    }

    private void mergeExtraApps(Map<Integer, List<AppCareInfo>> appCareMap) {
        Map<Integer, List<AppCareInfo>> extraAppCares = getExtraAppCares();
        for (Map.Entry<Integer, List<AppCareInfo>> entry : extraAppCares.entrySet()) {
            final List<AppCareInfo> appCares = entry.getValue();
            if (CollectionUtils.isEmpty(appCares)) {
                continue;
            }
            appCareMap.merge(entry.getKey(), appCares, CommonUtils::union);
        }
    }

    /**
     * Splits the current user's recently locked apps the way getDownloadingApps splits downloads.
     * Packages that are config value keys go to type 111's importance and the rest go to type
     * 112's. The 111 group is dropped, not moved, when that type is unsupported.
     */
    protected Map<Integer, List<AppCareInfo>> getRecentlyLockApps() {
        Map<Integer, List<AppCareInfo>> appCareMap = new ArrayMap<>();
        int recentlyLockKey = getImportance(111);
        int commonRecentlyLockKey = getImportance(112);
        if (recentlyLockKey == -1 && commonRecentlyLockKey == -1) {
            return appCareMap;
        }

        List<AppCareInfo> appCares = CommonFilterList.getCurrentUserRecentLocks();
        if (CollectionUtils.isEmpty(appCares)) {
            Logger.warn(TAG, "recently lock apps is null");
            return appCareMap;
        }

        Set<String> pkgList = ClearConfigHelper.getInstance().getConfigValueKeys();
        for (AppCareInfo appCare : appCares) {
            if (pkgList.contains(appCare.getPackageName())) {
                if (recentlyLockKey != -1) {
                    List<AppCareInfo> appList = appCareMap.getOrDefault(recentlyLockKey, new ArrayList<>());
                    appList.add(appCare);
                    appCareMap.put(recentlyLockKey, appList);
                }
                continue;
            }
            if (commonRecentlyLockKey != -1) {
                List<AppCareInfo> appList = appCareMap.getOrDefault(commonRecentlyLockKey, new ArrayList<>());
                appList.add(appCare);
                appCareMap.put(commonRecentlyLockKey, appList);
            }
        }
        return appCareMap;
    }

    /**
     * One source of apps per type, given the current process list; the builders keep a table of
     * these keyed by type.
     */
    @FunctionalInterface
    public interface AppCareSource {
        List<AppCareInfo> getAppCares(List<ProcDetailInfo> procDetails);
    }

    /**
     * Maps an app-care value found in a redirect list to the importance of type 123 (critical) or
     * type 124 (medium). The medium check runs second, so a value in both lists ends with type
     * 124's importance, and a value in neither list comes back unchanged. The redirect is
     * cancelled, and the input returned, when executedAppCares holds a value outside the cached
     * list that is larger than the smallest cached value.
     */
    public int resolveAppCareValue(int appCareKey, List<Integer> executedAppCares) {
        int appCareValue = appCareKey;
        boolean miniProgramEnabled = false;
        synchronized (criticalRedirectAppCares) {
            if (criticalRedirectAppCares.contains(appCareKey)) {
                appCareValue = getImportance(123);
                miniProgramEnabled = true;
            }
        }

        synchronized (mediumRedirectAppCares) {
            if (mediumRedirectAppCares.contains(appCareKey)) {
                appCareValue = getImportance(124);
                miniProgramEnabled = true;
            }
        }

        synchronized (cachedRedirectAppCares) {
            // The cached list is the union of the other two, so it is empty only when neither
            // could have matched.
            if (cachedRedirectAppCares.isEmpty()) {
                Logger.warn(TAG, "cached redirect appcares is empty");
                return appCareKey;
            }
            // no redirect when a higher app care outside the redirect set is already executed
            if (miniProgramEnabled) {
                // Example: cached [80, 86, 94] and executed [90, 94, 100] leave [90, 100], whose
                // largest value 100 exceeds 80, so the original key is returned. With executed
                // [80, 94] nothing remains and the redirect stands.
                List<Integer> remainAppCares = new ArrayList<>(executedAppCares);
                remainAppCares.removeAll(cachedRedirectAppCares);
                if (!remainAppCares.isEmpty()) {
                    remainAppCares.sort((Integer pre, Integer next) -> compareIntegersDesc(pre, next));
                    if (remainAppCares.get(0) > cachedRedirectAppCares.get(0)) {
                        return appCareKey;
                    }
                }
            }
        }

        return appCareValue;
    }

    /**
     * Example: "1:n|4:1|x:2|7" gives {1: Integer.MAX_VALUE, 4: 1}. Here "x:2" fails to parse and
     * is logged, while "7" has no colon and is skipped silently. The n is matched in any case, a
     * repeated type keeps its last count, and a null or empty string gives an empty map.
     */
    protected static Map<Integer, Integer> parseAppTypeCounts(String typeCountSequence) {
        Map<Integer, Integer> typeCountMap = new ArrayMap<>();

        if (TextUtils.isEmpty(typeCountSequence)) {
            return typeCountMap;
        }

        String[] typeCounts = typeCountSequence.split("\\|");
        for (String typeCount : typeCounts) {
            String[] tempTypeCount = typeCount.split(":");
            if (tempTypeCount.length != 2) {
                continue;
            }

            try {
                int appType = Integer.parseInt(tempTypeCount[0]);
                String tempAppCountName = tempTypeCount[1].toLowerCase();
                int appCount = tempAppCountName.equals("n") ? Integer.MAX_VALUE : Integer.parseInt(tempAppCountName);
                typeCountMap.put(appType, appCount);
            } catch (NumberFormatException ignored) {
                Logger.error(TAG, typeCount + " is invalid app type count sequence");
            }
        }
        return typeCountMap;
    }

    /**
     * Ignores its argument and returns the all-users filter list, as getFixedAppCares does.
     */
    public List<AppCareInfo> getFixedAppCaresFiltered(List<AppCareInfo> appCares) {
        return CommonFilterList.getAllUsersFilterList(true);
    }

    /**
     * Filters the given entries against the stage-two list loaded with this manager's context.
     */
    public List<AppCareInfo> getAppCaresBySource(List<AppCareInfo> pkgList) {
        return BaseAppCare.filterPackageKeys(pkgList, CommonFilterList.loadStageTwoList(context));
    }

    /**
     * Delegates to a new RecentAppGrouper built around this manager, so the grouper can read its
     * importance lookups.
     */
    public Map<Integer, List<ActivityManager.RecentTaskInfo>> groupRecentTasks(List<ActivityManager.RecentTaskInfo> tasks) {
        return new RecentAppGrouper(this).groupRecentMiniPrograms(tasks);
    }

    /**
     * Starts from the base getPackagesByLevel map and adds each source in the table under its
     * type's importance. It then merges recent-task groups, recently locked apps, downloading apps
     * and high-priority buckets, in that order. Each merge unions into any existing bucket, so
     * types that share an importance value share one list. Elapsed time is logged after the base
     * step and at the end.
     */
    public Map<Integer, List<AppCareInfo>> getAppCareInfo(List<ProcDetailInfo> procDetails, List<ActivityManager.RecentTaskInfo> recentTasks) {
        final long begin = SystemClock.uptimeMillis();

        Map<Integer, List<AppCareInfo>> appCareMap = getPackagesByLevel();
        Logger.debugAssert("EvriTo", "getBaseAppCare: " + (SystemClock.uptimeMillis() - begin) + "ms");

        SparseArray<AppCareSource> appCareValues = new SparseArray<>();
        // SparseArray iterates its keys in ascending order, so the sources run as 11, 101, 102 ...
        // 129 whatever the put order; a type whose importance is -1 is logged and its source is
        // never called.
        appCareValues.put(101, this::getStageTwoApps);

        appCareValues.put(102, this::toAppCaresFromProcs);
        appCareValues.put(104, this::getFixedAppCares);
        appCareValues.put(11, this::getDefaultAndFilteredApps);
        appCareValues.put(103, this::getDeepClearPolicyApps);
        appCareValues.put(105, this::getHighPriorityListApps);
        appCareValues.put(106, this::getSilenceRebootApps);
        appCareValues.put(107, this::getPreloadApps);
        appCareValues.put(115, this::getLowPriorityApps);
        appCareValues.put(128, this::getSystemServiceApps);
        appCareValues.put(129, this::getSystemServiceAltApps);

        for (int i = 0; i < appCareValues.size(); i++) {
            int key = appCareValues.keyAt(i);
            int appCareKey = getImportance(key);
            if (appCareKey == -1) {
                Logger.debugAssert(TAG, "key " + key + " is not support");
                continue;
            }

            List<AppCareInfo> appCares = appCareValues.valueAt(i).getAppCares(procDetails);
            appCareMap.merge(appCareKey, appCares, (BiFunction<List<AppCareInfo>, List<AppCareInfo>, List<AppCareInfo>>) CommonUtils::union);
        }
        Logger.debugAssert(TAG, "appCareMap: " + appCareMap);

        RecentAppGrouper grouper = new RecentAppGrouper(this);
        grouper.mergeRecentAppGroups(appCareMap, recentTasks);

        mergeRecentlyLockApps(appCareMap);

        mergeDownloadingApps(appCareMap);

        mergeExtraApps(appCareMap);

        mergeHighPriorityApps(appCareMap);

        Logger.debugAssert("EvriTo", "getAppCareInfo: " + (SystemClock.uptimeMillis() - begin) + "ms");

        return appCareMap;
    }

    /**
     * Runs the same steps as getAppCareInfo, but is seeded with
     * getPackagesAtLeast(startImportance) and has no timing logs; only the downloading step is
     * gated on startImportance.
     */
    public Map<Integer, List<AppCareInfo>> getAppCareInfoForType(List<ProcDetailInfo> procDetails, List<ActivityManager.RecentTaskInfo> recentTasks, int startImportance) {
        Map<Integer, List<AppCareInfo>> appCareMap = getPackagesAtLeast(startImportance);

        SparseArray<AppCareSource> appCareValues = new SparseArray<>();
        appCareValues.put(101, this::getStageTwoApps);
        appCareValues.put(102, this::toAppCaresFromProcs);
        appCareValues.put(104, this::getFixedAppCares);
        appCareValues.put(11, this::getDefaultAndFilteredApps);
        appCareValues.put(103, this::getDeepClearPolicyApps);
        appCareValues.put(105, this::getHighPriorityListApps);
        appCareValues.put(106, this::getSilenceRebootApps);
        appCareValues.put(107, this::getPreloadApps);
        appCareValues.put(115, this::getLowPriorityApps);
        appCareValues.put(128, this::getSystemServiceApps);
        appCareValues.put(129, this::getSystemServiceAltApps);

        for (int i = 0; i < appCareValues.size(); i++) {
            int key = appCareValues.keyAt(i);
            int appCareKey = getImportance(key);
            if (appCareKey == -1) {
                Logger.debugAssert(TAG, "key " + key + " is not support");
                continue;
            }

            List<AppCareInfo> appCares = appCareValues.valueAt(i).getAppCares(procDetails);
            appCareMap.merge(appCareKey, appCares, (BiFunction<List<AppCareInfo>, List<AppCareInfo>, List<AppCareInfo>>) CommonUtils::union);
        }

        RecentAppGrouper grouper = new RecentAppGrouper(this);
        grouper.mergeRecentAppGroups(appCareMap, recentTasks);

        mergeRecentlyLockApps(appCareMap);

        int downloadingKey = getImportance(114);
        // The gate uses type 114's importance alone. With startImportance 50, a value of 40 skips
        // all downloading apps, including the type-113 group, while 60 merges both groups.
        boolean downloadingAppEnabled = downloadingKey != -1 && downloadingKey >= startImportance;
        if (downloadingAppEnabled) {
            mergeDownloadingApps(appCareMap);
        } else {
            Logger.debugAssert(TAG, "skip get 114/" + downloadingKey + ", min=" + startImportance);
        }

        mergeExtraApps(appCareMap);

        mergeHighPriorityApps(appCareMap);

        return appCareMap;
    }

    /**
     * Returns null for keys that have no name.
     */
    public String getAppTypeName(int key) {
        return appTypeNames.get(key);
    }

    /**
     * Pairs each input entry with its old and new values. Entries at or below
     * ai_prediction_max_appcare_threshold (default 0) are sent to AppCareQuery.getAppImportance
     * and take the predicted value, or keep their own if none comes back. Entries above the
     * threshold get getMaxAppCareValue. With threshold 50 and max 110: 80 becomes (80, 110), 30
     * predicted as 45 becomes (30, 45), and 20 with no prediction stays (20, 20). Null input
     * returns null.
     */
    public Map<AppCareInfo, Pair<Integer, Integer>> computePredictedAppCares(Context context, Map<AppCareInfo, Integer> appCareValues) {
        if (appCareValues == null) {
            return null;
        }

        int maxNeedPrecitedAppcareValue = ClearConfigHelper.getInstance().getPrefInt("ai_prediction_max_appcare_threshold", 0);
        Logger.debugAssert(TAG, "predicate max appcare threshold is " + maxNeedPrecitedAppcareValue);

        List<Map.Entry<AppCareInfo, Integer>> appCareEntries = appCareValues
                .entrySet()
                .stream()
                .filter((appCareEntry) -> isAtOrBelowThreshold(maxNeedPrecitedAppcareValue, appCareEntry))
                .collect(Collectors.toList());

        // The entries go out keyed by string and come back through parseKeyedMap; a prediction is
        // used only when the parsed key equals the original entry's key.
        Map<String, Integer> appCareList = BaseAppCare.toStringKeyedMap(appCareEntries.stream().collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue)));
        Map<String, Integer> predictedAppCareList =
                AppCareQuery.getAppImportance(context, appCareList);
        Map<AppCareInfo, Integer> keyedPredictedAppCareList = BaseAppCare.parseKeyedMap(predictedAppCareList);

        Map<AppCareInfo, Pair<Integer, Integer>> result = new ArrayMap<>();
        int maxAppCare = getMaxAppCareValue();
        for (Map.Entry<AppCareInfo, Integer> appCareEntry : appCareValues.entrySet()) {
            AppCareInfo appCare = appCareEntry.getKey();
            int oldValue = appCareEntry.getValue();
            int newValue;
            if (oldValue > maxNeedPrecitedAppcareValue) {
                newValue = maxAppCare;
            } else {
                Integer predictValue = keyedPredictedAppCareList.get(appCare);
                newValue = predictValue == null ? oldValue : predictValue;
            }

            result.put(appCare, Pair.create(oldValue, newValue));
        }

        return result;
    }

    /**
     * Filters the given entries against the stage-one list loaded with this manager's context.
     */
    public List<AppCareInfo> filterHeavyAppCares(List<AppCareInfo> input) {
        return BaseAppCare.filterPackageKeys(input, CommonFilterList.loadStageOneList(context));
    }

    /**
     * Builds lists for a few type keys on request. 111 and 112 split the current user's recent
     * locks by whether the package is a config value key, 10 takes live wallpaper dependencies,
     * 120 takes the heat game list, and any other key gets an empty list. A key is stored only
     * when its importance is positive, so types at -1 or 0 are left out, and a repeated key
     * overwrites its earlier list. Null input gives an empty result.
     */
    public SparseArray<List<AppCareInfo>> getAppCaresByKeys(List<Integer> keys) {
        SparseArray<List<AppCareInfo>> appCareMap = new SparseArray<>();
        if (keys == null) {
            return appCareMap;
        }
        Set<String> recentLockLimitPkgList = ClearConfigHelper.getInstance().getConfigValueKeys();
        // Fetched once before the loop, so 111 and 112 split the same list.
        List<AppCareInfo> recentLocks = CommonFilterList.getCurrentUserRecentLocks();
        for (int key : keys) {
            List<AppCareInfo> appCares = new ArrayList<>();
            switch (key) {
                case 111:
                    appCares.addAll(recentLocks.stream().filter((appCare) -> isInSet(recentLockLimitPkgList, appCare)).collect(Collectors.toList()));
                    break;
                case 112:
                    appCares.addAll(recentLocks.stream().filter((appCare) -> isNotInSet(recentLockLimitPkgList, appCare)).collect(Collectors.toList()));
                    break;
                case 10:
                    appCares.addAll(SystemResState.getLiveWallpaperDepends(context));
                    break;
                case 120:
                    appCares.addAll(getHeatGameApps());
                    break;
            }
            if (getImportance(key) > 0) {
                appCareMap.put(key, appCares);
            }
        }
        return appCareMap;
    }

    private static void logHeatGameConfig(AppCareInfo app) {
        Logger.error("EvriToAction", "HeatGameConfig:" + app.getPackageName() + "," + app.getUid());
    }

    private static AppCareInfo toAppCareFromProc(ProcDetailInfo procDetailInfo) {
        return AppCareInfo.of(procDetailInfo.pkgName, procDetailInfo.uid);
    }

    private static AppCareInfo toAppCareFromState(PackageStateInfo statePackageInfo) {
        return AppCareInfo.of(statePackageInfo.getPackageName(), statePackageInfo.getUid());
    }


    /**
     * The subcommand is the fifth argument; with fewer than five arguments cmd is null and
     * "unknown cmd :null" is printed.
     */
    public void dumpAppCare(PrintWriter pw, String[] args) {
        String cmd = args.length >= 5 ? args[4] : null;
        if ("configuration".equals(cmd)) {
            dumpConfiguration(pw);
        } else if ("hot_spot".equals(cmd)) {
            dumpHotSpotApps(pw);
        } else if ("protected_app".equals(cmd)) {
            dumpProtectedApps(pw);
        } else if ("vip_preload_app".equals(cmd)) {
            dumpVipPreloadApps(pw);
        } else if ("high_priority_app".equals(cmd)) {
            dumpHighPriorityApps(pw);
        } else {
            pw.println("unknown cmd :" + cmd);
        }
    }

    /**
     * Orders entries by descending value, computed by subtracting the values after casting them to
     * int; each value must be an Integer for the cast to succeed.
     */
    private static int compareEntryValuesDesc(Map.Entry lhs, Map.Entry rhs) {
        return (int) rhs.getValue() - (int) lhs.getValue();
    }

    /**
     * Copies importanceMap under its lock so that sorting and printing run without holding the
     * lock. Prints state and appcare pairs from highest to lowest value, then the critical and
     * medium redirect lists.
     */
    private void dumpConfiguration(PrintWriter pw) {
        Map<Object, Object> appCareValues = null;
        synchronized (importanceMap) {
            appCareValues = new HashMap<>(importanceMap);
        }
        List<Map.Entry<Object, Object>> appCareValuesList = new ArrayList<>(appCareValues.size());
        appCareValuesList.addAll(appCareValues.entrySet());
        appCareValuesList.sort((lhs, rhs) -> compareEntryValuesDesc(lhs, rhs));
        for (Map.Entry<Object, Object> entry : appCareValuesList) {
            pw.println("state:" + entry.getKey() + ",appcare:" + entry.getValue());
        }
        synchronized (criticalRedirectAppCares) {
            pw.println();
            pw.println("critical cached redirect appcares:");
            pw.println(criticalRedirectAppCares.stream().map(String::valueOf).collect(Collectors.joining(",")));
        }
        synchronized (mediumRedirectAppCares) {
            pw.println("medium cached redirect appcares:");
            pw.println(mediumRedirectAppCares.stream().map(String::valueOf).collect(Collectors.joining(",")));
            pw.println();
        }
    }

    /**
     * Prints every queued package with its type and active periods, then runs selectHotSpotApps
     * with a fixed 5 slots, which can differ from the budget that getHighPriorityAppCares
     * computes.
     */
    private void dumpHotSpotApps(PrintWriter pw) {
        List<String> queueApps = AppCareQuery.getAppQueueSorted(context);
        if (CollectionUtils.isEmpty(queueApps)) {
            pw.println("queue apps is empty");
            return;
        }

        Map<String, Integer> packageName2Type = AppCareQuery.getAppTypeMap(context, queueApps);
        if (packageName2Type.isEmpty()) {
            pw.println("app type map is empty");
            return;
        }

        Map<String, Map<Double, Double>> activePeriodMap = AppCareQuery.getAppActivePeriod(context);
        if (activePeriodMap == null || activePeriodMap.isEmpty()) {
            pw.println("app active period map is empty");
            return;
        }

        for (String packageName : queueApps) {
            pw.println("packagename:" + packageName + ",appType:" + packageName2Type.get(packageName));
            Map<Double, Double> activePeriod = activePeriodMap.get(packageName);
            if (CollectionUtils.isMapEmpty(activePeriod)) {
                pw.println("packagename:" + packageName + " is not active");
                continue;
            }
            for (Map.Entry<Double, Double> activePeriodEntry : activePeriod.entrySet()) {
                pw.println("packageName:" + packageName + " active time from " + activePeriodEntry.getKey() + " to " + activePeriodEntry.getValue());
            }
        }

        List<AppCareInfo> hotSpotApps = selectHotSpotApps(context, 5);
        if (!hotSpotApps.isEmpty()) {
            pw.println("----------------hot_spot-----------------");
            hotSpotApps.forEach((hotSpotApp) -> pw.println(hotSpotApp));
        }
    }

    /**
     * Looks up the buckets by the importance of types 120, 121 and 122. An unsupported type gives
     * -1, finds no bucket and prints as empty; on a device below the memory threshold all three
     * print as empty.
     */
    private void dumpHighPriorityApps(PrintWriter pw) {
        Map<Integer, List<AppCareInfo>> appCareMap = getHighPriorityAppCares();

        List<AppCareInfo> protectedApps = appCareMap.get(getImportance(120));
        if (CollectionUtils.isEmpty(protectedApps)) {
            pw.println("protected apps is empty");
        } else {
            pw.println("protected apps:");
            protectedApps.forEach((protectedApp) -> writeProtectedGameApp(pw, protectedApp));
        }

        List<AppCareInfo> vipPreloadApps = appCareMap.get(getImportance(121));
        if (CollectionUtils.isEmpty(vipPreloadApps)) {
            pw.println("vip preload apps is empty");
        } else {
            pw.println("vip preload apps:");
            vipPreloadApps.forEach((vipPreloadApp) -> writeVipAccelerateApp(pw, vipPreloadApp));
        }

        List<AppCareInfo> hotSpotApps = appCareMap.get(getImportance(122));
        if (CollectionUtils.isEmpty(hotSpotApps)) {
            pw.println("hot spot apps is empty");
        } else {
            pw.println("hot spot apps:");
            hotSpotApps.forEach((hotSpotApp) -> writeHotSpotApp(pw, hotSpotApp));
        }
    }

    /**
     * Reads the heat game config directly, so the whole list is printed without the slot limit.
     */
    private void dumpProtectedApps(PrintWriter pw) {
        List<AppCareInfo> protectedApps = getHeatGameApps();
        if (protectedApps.isEmpty()) {
            pw.println("protected app is empty");
        } else {
            pw.println("protected app:");
            protectedApps.forEach((protectedApp) -> writeProtectedApp(pw, protectedApp));
        }
    }

    /**
     * Prints the full VIP preload list, not the slot-limited part used for type 121.
     */
    private void dumpVipPreloadApps(PrintWriter pw) {
        List<AppCareInfo> vipPreloadApps = getVipPreloadApps();
        if (vipPreloadApps.isEmpty()) {
            pw.println("vip preload app is empty");
        } else {
            pw.println("vip preload app:");
            vipPreloadApps.forEach((vipPreloadApp) -> AppCareManager.writeVipPreloadApp(pw, vipPreloadApp));
        }
    }

    /**
     * True when the package name is absent from the set; getAppCaresByKeys uses it to pick type
     * 112 apps.
     */
    private static <K, V> boolean isNotInSet(Set<String> set, AppCareInfo appCare) {
        return !set.contains(appCare.getPackageName());
    }

    /**
     * True when the package name is in the set; getAppCaresByKeys uses it to pick type 111 apps.
     */
    private static <K, V> boolean isInSet(Set<String> set, AppCareInfo appCare) {
        return set.contains(appCare.getPackageName());
    }

    /**
     * Selects the entries sent for prediction; the value is cast to Integer before it is compared
     * with the threshold.
     */
    private static <K, V> boolean isAtOrBelowThreshold(int threshold, Map.Entry<K, V> entry) {
        return ((Integer) entry.getValue()).intValue() <= threshold;
    }

    /**
     * Orders values from largest to smallest by subtraction; resolveAppCareValue uses it to put
     * the largest remaining value first.
     */
    private static int compareIntegersDesc(Integer lhs, Integer rhs) {
        return rhs - lhs;
    }
}
