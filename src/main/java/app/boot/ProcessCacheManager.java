/*
 * Keeps an index from package name to per-uid app entries and pushes a process cache limit and
 * memory-pressure thresholds to the system. The index is filled from the installed package list at
 * construction and then kept current by package and multi-app add/remove events. Every bus event
 * enters through onAction, which dispatches by event id through the handler map; register()
 * subscribes to that map's keys, so it must be called after getInstance. Config changes re-resolve
 * the cache limit from four sources in priority order and restart pressure monitoring only when
 * the threshold list changed. The package map is guarded by its own monitor, and the threshold
 * list is guarded by lock.
 */
package app.boot;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.Pair;

import com.oplus.athena.client.psi.PsiMemoryManager;
import com.oplus.athena.client.psi.PsiThreshold;

import app.listener.ActionCallback;
import athena.core.AthenaContext;
import app.util.CollectionUtils;
import app.util.CommonUtils;
import app.clear.ClearConfigHelper;
import scene.AppEventBus;
import app.feature.AppFeatureUtils;
import process.info.AppCareInfo;
import app.util2.Logger;
import memory.MemoryUtil;
import app.cache.stats.AppStatusStats;
import app.helper.DependUtils;
import app.helper.NativeMethodWrapper;
import app.helper.ExternalServiceUtils;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 监听应用包增删及应用切换事件，记录应用信息
 * 当配置变更时，更新进程缓存上限
 */
public class ProcessCacheManager implements ActionCallback {

    /**
     * Guards psiThresholds together with the start/stop calls on psiManager, so a reload and a
     * config update don't interleave.
     */
    private final Object lock = new Object();
    /**
     * Maps a package name to one AppCareInfo per uid it is installed under, since multi-app events
     * add further uids. Synchronize on the map itself, not on lock.
     */
    private final Map<String, List<AppCareInfo>> packageProcessMap;
    private final PsiMemoryManager psiManager;
    private final List<PsiThreshold> psiThresholds;
    /**
     * Device RAM in GB, used as the lookup key into every per-RAM cache limit table.
     */
    private final int cacheLimit;
    /**
     * Built once in the constructor and only read afterwards, by register() and onAction.
     */
    private Map<Integer, ActionCallback> eventHandlers;
    /**
     * Wall-clock time of the last quality task start. The initial 0 lets the first timer event run
     * it.
     */
    private long lastCleanupTime = 0;
    /**
     * Overwritten by each valid switch event with the next app's package and uid. It is seeded
     * with a fixed default package and uid -1, so getPreviousApp never reads null.
     */
    private Pair<String, Integer> previousApp;

    private void handleAppSwitch(int eventId, Bundle args) {
        //判断单次回调留存的的四个数据
        if (args == null) {
            return;
        }
        // Missing or empty package and a missing uid (-1 sentinel) both drop the event before any
        // state changes.
        String nextAppPkgName = args.getString("next_app_pkgname", "");
        if (TextUtils.isEmpty(nextAppPkgName))
            return;

        int nextAppUid = args.getInt("next_app_uid", -1);
        if (nextAppUid == -1)
            return;
        String preAppPkgName = args.getString("pre_app_pkgname", "");
        // Set before the pre package is checked, so an empty pre package still updates the pair.
        // The pair holds the app now coming to the front.
        previousApp = Pair.create(nextAppPkgName, nextAppUid);
        // A missing key counts as a first start; recordAppStatus receives the negation, so it gets
        // false in that case.
        boolean nextAppStarted = args.getBoolean("next_app_first_start", true);

        //记录打开和关闭状态
        AppStatusStats.getInstance().recordAppStatus(nextAppPkgName, preAppPkgName, nextAppUid, !nextAppStarted);
    }

    private void handleConfigChanged(int eventId, Bundle args) {
        updateMaxCachedProcesses();
        updatePsiThresholds();
    }

    private void handleMultiAppAdded(int eventId, Bundle args) {
        Logger.debugIfDebugEnabled(TAG, "handleMultiAppAdded");
        handlePackageChanged(args, true);
    }

    private void handleMultiAppRemoved(int eventId, Bundle args) {
        Logger.debugIfDebugEnabled(TAG, "handleMultiAppRemoved");
        handlePackageChanged(args, false);
    }

    private void handlePackageAdded(int eventId, Bundle args) {
        Logger.debugIfDebugEnabled(TAG, "handlePackageAdded");
        handlePackageChanged(args, true);
    }

    private void updatePackageState(String pkgName, int uid, boolean addFlag) {
        if (addFlag) {
            addProcess(pkgName, uid);
        } else {
            removeProcess(pkgName, uid);
        }
    }

    /**
     * Shared by all four add/remove handlers. It ignores events that lack the package name or
     * carry no uid (-1).
     */
    private void handlePackageChanged(Bundle args, boolean addFlag) {
        if (args == null)
            return;

        String pkgName = args.getString("package_name");
        if (pkgName == null)
            return;

        int uid = args.getInt("package_uid", -1);
        if (uid == -1)
            return;

        Logger.verbose(TAG, "handlePackageChangedEvent: " + (addFlag ? "add " : "remove ") + pkgName + "\t" + uid);

        updatePackageState(pkgName, uid, addFlag);
    }

    private void handlePackageRemoved(int eventId, Bundle args) {
        Logger.debugIfDebugEnabled(TAG, "handlePackageRemoved");
        handlePackageChanged(args, false);
    }

    private void handleTimerEvent(int eventId, Bundle args) {
        cleanupIfDue();
    }

    /**
     * Starts the quality task at most once per period, where the period is getMinRecentTasks
     * hours. For example, a value of 2 gives 7,200,000 ms, and a value of 0 lets every timer event
     * run it.
     */
    private void cleanupIfDue() {
        long now = System.currentTimeMillis();
        long period = 60 * 60 * 1000L * ClearConfigHelper.getInstance().getMinRecentTasks();
        if (now - lastCleanupTime >= period) {
            // Updated before the task starts, so a task that throws still waits a full period
            // before the next attempt.
            lastCleanupTime = now;

            ExternalServiceUtils.startQualityProtectTask();
        }
    }


    /**
     * These ids are exactly the set register() subscribes to, so adding an entry here is enough to
     * start receiving that event.
     */
    private void registerEventHandlers() {
        eventHandlers = new ArrayMap<>();
        eventHandlers.put(8, this::handlePackageAdded);
        eventHandlers.put(9, this::handlePackageRemoved);

        eventHandlers.put(203, this::handleMultiAppAdded);
        eventHandlers.put(204, this::handleMultiAppRemoved);

        eventHandlers.put(3, this::handleAppSwitch);

        eventHandlers.put(1, this::handleTimerEvent);

        eventHandlers.put(301, this::handleConfigChanged);
    }

    /**
     * Fallback that onAction builds for ids without a handler. Both id parameters carry the same
     * action id.
     */
    private static void onUnregisteredScene(int eventId, int eventId2, Bundle args) {
        Logger.warn(TAG, "scene " + eventId + " is not registered");
    }

    private static boolean hasUid(int uid, AppCareInfo appInfo) {
        return appInfo.getUid() == uid;
    }

    private static boolean hasApplicationInfo(PackageInfo info) {
        return info.applicationInfo != null;
    }

    private void addPackageInfo(PackageInfo packageInfo) {
        addProcess(packageInfo.packageName, packageInfo.applicationInfo.uid);
    }

    private static void logInitThreshold(PsiThreshold threshold) {
        Logger.info(TAG, "init," + threshold.toString());
    }

    private static void logListThreshold(PsiThreshold threshold) {
        Logger.info(TAG, "list," + threshold.toString());
    }

    private static void logCachedThreshold(PsiThreshold threshold) {
        Logger.info(TAG, "mPsiThresholds," + threshold.toString());
    }

    /**
     * Called from register(). It replaces the cached list with the config list and starts
     * monitoring without stopping first, whereas updatePsiThresholds stops before restarting.
     */
    private void reloadPsiThresholds() {
        synchronized (lock) {
            psiThresholds.clear();
            psiThresholds.addAll(ClearConfigHelper.getInstance().getPsiThresholds());
            psiManager.startMonitoring(psiThresholds);
            psiThresholds.forEach(ProcessCacheManager::logInitThreshold);
        }
    }

    /**
     * Removes the entry equal to AppCareInfo.of(pkgName, uid), relying on AppCareInfo equality.
     * The key is dropped once its list is empty, so later lookups get null rather than an empty
     * list.
     */
    private void removeProcess(String pkgName, int uid) {
        synchronized (packageProcessMap) {
            List<AppCareInfo> appList = packageProcessMap.get(pkgName);
            if (CollectionUtils.isEmpty(appList))
                return;

            appList.remove(AppCareInfo.of(pkgName, uid));
            if (appList.isEmpty()) {
                packageProcessMap.remove(pkgName);
            }
        }
    }

    private void updateMaxCachedProcesses() {
        // A result of -1 means no source gave a positive limit, and the system value is left
        // unchanged.
        int maxCachedProcess = resolveCacheLimit();
        if (maxCachedProcess == -1) {
            Logger.error(TAG, "cached value is -1");
            return;
        }

        Logger.info(TAG, "update ams max cached processes with " + maxCachedProcess);
        CommonUtils.stopProcess(maxCachedProcess);
    }

    private void updatePsiThresholds() {
        int myUserId = NativeMethodWrapper.getMyUserId();
        int currentUserId = NativeMethodWrapper.getCurrentUser();
        Logger.info(TAG, "updatePsiThreshold, myUserId:" + myUserId + ",currentUserId:" + currentUserId);
        // Only the instance running as the current foreground user applies thresholds; other user
        // instances return here.
        if (myUserId != currentUserId) {
            return;
        }
        List<PsiThreshold> psiThresholds = ClearConfigHelper.getInstance().getPsiThresholds();
        psiThresholds.forEach(ProcessCacheManager::logListThreshold);
        synchronized (lock) {
            this.psiThresholds.forEach(ProcessCacheManager::logCachedThreshold);
            // Monitoring is stopped and restarted only when the element sets differ, so repeated
            // config broadcasts with the same thresholds cost nothing.
            if (!CommonUtils.sameElements(psiThresholds, this.psiThresholds)) {
                this.psiThresholds.clear();
                this.psiThresholds.addAll(psiThresholds);
                psiManager.stopMonitoring();
                psiManager.startMonitoring(this.psiThresholds);
            }
        }
    }

    private AppCareInfo addProcess(String pkgName, int uid) {
        synchronized (packageProcessMap) {
            // The default list is put back into the map, so the first uid of a package creates the
            // key. Adding the same uid twice appends a second equal entry.
            List<AppCareInfo> appList = packageProcessMap.getOrDefault(pkgName, new ArrayList<>(1));
            AppCareInfo appInfo = AppCareInfo.of(pkgName, uid);
            appList.add(appInfo);
            packageProcessMap.put(pkgName, appList);
            return appInfo;
        }
    }

    // =============================== load cache limit config =========================================

    private int getRemoteCacheLimit() {
        Map<String, Integer> limmits = ClearConfigHelper.getInstance().getIntMap("ams_max_cached_processes");
        return parseCacheLimit(limmits);
    }

    /**
     * Null config yields -1. Otherwise picks a value keyed by the RAM size in cacheLimit,
     * through floorIntValue.
     */
    private int parseCacheLimit(Map<String, Integer> configMap) {
        if (configMap == null)
            return -1;

        // Config keys are RAM sizes in GB stored as strings; toIntKeyMap turns them into ints
        // before floorIntValue looks up cacheLimit.
        return CommonUtils.floorIntValue(cacheLimit, CommonUtils.toIntKeyMap(configMap));
    }

    private int getCustomCacheLimit() {
        Map<String, Integer> limits = ClearConfigHelper.getInstance().getIntMap("feature_ams_max_cached_processes");
        return parseCacheLimit(limits);
    }

    private int getLocalCacheLimit() {
        return parseCacheLimit(cachedProcessLimits);
    }

    private int getProductCacheLimit() {
        Context context = AthenaContext.peekInstance().getContext();
        // Passes -1 as the fallback, so a product without this feature yields a non-positive value
        // that resolveCacheLimit skips.
        return AppFeatureUtils.getMaxCachedProcesses(context, cacheLimit, -1);
    }

    /**
     * The first positive value wins, in the order custom remote, product, common remote, local
     * table, so 0 or a negative config value counts as unset. For example, custom gives -1 and
     * product gives 64, so 64 is returned and the remote maps are never read.
     */
    private int resolveCacheLimit() {
        int maxCachedProcess = getCustomCacheLimit();
        if (maxCachedProcess > 0) {
            Logger.info(TAG, "get cache=" + maxCachedProcess + " from custom remote");
            return maxCachedProcess;
        }

        maxCachedProcess = getProductCacheLimit();
        if (maxCachedProcess > 0) {
            Logger.info(TAG, "get cache=" + maxCachedProcess + " from product");
            return maxCachedProcess;
        }

        maxCachedProcess = getRemoteCacheLimit();
        if (maxCachedProcess > 0) {
            Logger.info(TAG, "get cache=" + maxCachedProcess + " from common remote");
            return maxCachedProcess;
        }

        maxCachedProcess = getLocalCacheLimit();
        if (maxCachedProcess > 0) {
            Logger.info(TAG, "get cache=" + maxCachedProcess + " from local default");
            return maxCachedProcess;
        }

        return -1;
    }

    /**
     * Holder idiom: the instance and its package scan are built on the first getInstance call,
     * with class-initialisation thread safety.
     */
    private static class InstanceHolder {
        @SuppressLint("StaticFieldLeak")
        private static final ProcessCacheManager INSTANCE = new ProcessCacheManager();
    }

    public static ProcessCacheManager getInstance() {
        return ProcessCacheManager.InstanceHolder.INSTANCE;
    }

    /**
     * Returns the uid of the entry of this package for the given user id (every caller passes a
     * user id), or -1 when the package or user is unknown.
     */
    public int getProcessValue(String processPackageName, int uid) {
        synchronized (packageProcessMap) {
            List<AppCareInfo> appList = packageProcessMap.get(processPackageName);
            if (appList != null) {
                for (AppCareInfo appInfo : appList) {
                    if (appInfo.getUserId() == uid) {
                        return appInfo.getUid();
                    }
                }
            }
        }
        return -1;
    }

    public void register() {
        // Subscribes to every id in eventHandlers, then loads thresholds and starts pressure
        // monitoring.
        AppEventBus.getInstance().registerAll(this, eventHandlers.keySet());
        reloadPsiThresholds();
    }

    @Override
    public void onAction(int actionId, Bundle args) {
        // An unknown id gets a logging fallback instead of a null handler.
        ActionCallback handler = eventHandlers.getOrDefault(actionId,
                (eventId, eventArgs) -> onUnregisteredScene(actionId, eventId, eventArgs));
        handler.onAction(actionId, args);
    }


    /**
     * Each source is queried again, so the dump shows current config rather than the limit last
     * pushed.
     */
    public void dump(PrintWriter pw) {
        pw.println("custom remote  : " + getCustomCacheLimit());
        pw.println("product feature: " + getProductCacheLimit());
        pw.println("common remote  : " + getRemoteCacheLimit());
        pw.println("local default  : " + getLocalCacheLimit());
        int value = resolveCacheLimit();
        pw.println("FINAL CACHE CONFIG=[" + value + "]");
    }

    public AppCareInfo findProcess(String pkg, int uid) {
        synchronized (packageProcessMap) {
            List<AppCareInfo> appList = packageProcessMap.get(pkg);
            if (CollectionUtils.isEmpty(appList))
                return null;

            // Matches by uid within the package's list only; it returns null for an unknown
            // package or uid.
            AppCareInfo appInfo = appList.stream()
                    .filter(info -> hasUid(uid, info))
                    .findAny()
                    .orElse(null);
            return appInfo;
        }
    }

    public Pair<String, Integer> getPreviousApp() {
        // Reads the field once, so both halves come from the same switch event even if another
        // switch replaces the field meanwhile.
        Pair<String, Integer> previousApp = this.previousApp;
        return Pair.create(previousApp.first, previousApp.second);
    }

    /**
     * Handlers are registered first. The map is sized for the package count plus one eighth (200
     * packages give 225), and the limit is pushed once at startup. Pressure monitoring only starts
     * later, in register().
     */
    private ProcessCacheManager() {
        Context context = AthenaContext.peekInstance().getContext();

        cacheLimit = MemoryUtil.getRamSizeGb();
        previousApp = Pair.create("com.android.launcher", -1);

        // register event handlers
        registerEventHandlers();

        List<PackageInfo> packageList = DependUtils.getInstalledPackages(context);
        packageProcessMap = new ArrayMap<>(packageList.size() + (packageList.size() >> 3));
        // Packages without applicationInfo are skipped because addPackageInfo reads its uid.
        packageList.stream().filter(ProcessCacheManager::hasApplicationInfo).forEach(this::addPackageInfo);
        updateMaxCachedProcesses();

        psiManager = new PsiMemoryManager(this, context);
        psiThresholds = new ArrayList<>();
    }

    /**
     * local default process cache limit configurations
     */
    private static final int U_DEFAULT_CACHE = 8;

    /**
     * Last-resort table from RAM size in GB, as a string key, to cache limit. It is read through
     * parseCacheLimit like the remote maps.
     */
    private static final Map<String, Integer> cachedProcessLimits = new ArrayMap<>();

    static {
        cachedProcessLimits.put("2", U_DEFAULT_CACHE);
        cachedProcessLimits.put("3", U_DEFAULT_CACHE);
        cachedProcessLimits.put("4", 16);
        cachedProcessLimits.put("6", 48);
        cachedProcessLimits.put("8", 96);
        cachedProcessLimits.put("12", 128);
        cachedProcessLimits.put("16", 200);
        cachedProcessLimits.put("18", 300);
    }

    private static final String TAG = "CommonAction";
}
