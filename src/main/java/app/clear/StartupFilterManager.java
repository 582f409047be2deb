/*
 * Holds the filter state used when clearing processes: whitelists, blacklist deltas, per-package
 * scope masks and per-package protected processes, all in one lazily created singleton. init loads
 * the feature whitelists from AppFeatureUtils and registers one ContentObserver on the startup
 * provider's auto-start and associate-start URIs. Each change notification re-queries the provider
 * and replaces the boot-allow or associate-start list. Other components fill the lists through the
 * add and put methods, empty them through the clear and reset methods, and hand them to
 * ConfigInfoStore with pushAllListsToAms. computeKillType and decideKillType read the lists to map
 * a process to keep, kill or force-stop, and dumpFilterState prints them per command. Most shared
 * lists are guarded by locking on the list object itself, and most getters return copies taken
 * under that lock.
 */
package app.clear;

import android.content.ContentProviderClient;
import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.UserHandle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.ArraySet;
import android.util.SparseArray;

import com.oplus.app.OplusAppInfo;
import com.oplus.app.athena.ProcDetailInfo;
import com.oplus.athena.client.action.oplusguardelf.GuardElfDataManager;
import com.oplus.athena.systemservice.action.pelnovia.PelnoViaManager;
import com.oplus.util.OplusCommonConfig;

import app.athena.action.EvriToAction;
import app.athena.action.SilenceRebootAction;
import athena.core.AthenaContext;
import process.info.AppCareInfo;
import app.feature.AppFeatureUtils;
import app.filter.CommonFilterList;
import app.filter.ProcessFilter;
import app.helper.ConfigInfoStore;
import app.helper.DependUtils;
import app.helper.NativeMethodWrapper;
import app.helper.SharedPrefsHelper;
import app.process.ProcessInfoTracker;
import app.util.CollectionUtils;
import app.util.CommonUtils;
import app.util2.AppLists;
import app.util2.Logger;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Extends StoreHub. The constructor is private and SingletonHolder holds the only instance, so
 * getInstance is the one way to reach it.
 */
public class StartupFilterManager extends StoreHub {

    /**
     * Appended after every entry by joinListToString and joinMapToString, so each dump entry ends
     * with the platform line separator.
     */
    private static final String LINE_SEPARATOR = System.lineSeparator();

    /**
     * Replaced as a whole by updateBootAllowList, and read by isBootAllowed and computeKillType.
     * If the first provider query in registerProviderObservers yields nothing, a fixed AppLists
     * set is added instead. The next successful update clears that set.
     */
    private final List<String> bootAllowList = new ArrayList();

    /**
     * Replaced by updateAssociateStartList. A null bundle, an empty list or a provider failure
     * leaves the previous contents unchanged.
     */
    private final List<String> associateStartAllowList = new ArrayList();

    /**
     * Package-private, with no writer in this class. getStrongWhiteList returns a copy taken under
     * this list's lock.
     */
    final List<String> guardStrongWhiteList = new ArrayList();

    /**
     * Read only through getNotifyWhiteList, which copies it under its own lock.
     */
    final List<String> guardNotifyWhiteList = new ArrayList();

    /**
     * Read only through getKillRestartList, which copies it under its own lock.
     */
    final List<String> guardKillRestartList = new ArrayList();

    /**
     * Package name to scope flags.
     */
    final Map<String, Integer> scopeFlags = new ArrayMap();

    /**
     * Merged into the result of getGlobalBlackList. Packages already in the configured list are
     * not added twice. clearAll empties it.
     */
    final List<String> appendBlackList = new ArrayList();

    /**
     * Removed from the global blacklist after the appends, so a package in both delta lists ends
     * up excluded.
     */
    final List<String> subtractBlackList = new ArrayList();

    /**
     * While a package is listed here, the force-stop branch of computeKillType that records it
     * with PelnoViaManager is skipped. It is pushed as kill_restart_filter_pkg.
     */
    final List<String> killRestartFilterPkgs = new ArrayList();

    /**
     * Holds process names despite the addRemoveTaskProc parameter name. It is pushed as
     * remove_task_filter_proc and is always printed at the end of the main-process dump branch.
     */
    final List<String> removeTaskFilterProcs = new ArrayList();

    /**
     * Receives every general-carrier package through applyGeneralCarrierList, in addition to
     * packages added with addRemoveTaskPkg.
     */
    final List<String> removeTaskFilterPkgs = new ArrayList();

    /**
     * Entries are substrings, not full names. matchesMiniProgramClass tests each one against an
     * activity name with contains.
     */
    final List<String> miniProgramClasses = new ArrayList();

    /**
     * Emptied both by clearFilterLists and by resetFilterState(false).
     */
    final List<String> quickRestartWhiteList = new ArrayList();

    /**
     * Seeded by loadDefaultLists from the DefaultProtectSelfWhiteList plugin array, but only while
     * the list is empty.
     */
    final List<String> protectSelfWhiteList = new ArrayList();

    /**
     * Bundles shaped by buildProtectBundle, either added one at a time or parsed from
     * DefaultProtectSelfPolicy. pushBundleListConfig pushes them under protect_self_policy.
     */
    final List<Bundle> protectSelfPolicies = new ArrayList();

    /**
     * Also the first source in isAssociateStartAllowed. While this list is empty, that check uses
     * AppLists.persistBlackPackages instead.
     */
    final List<String> emptyProcProtectList = new ArrayList();

    /**
     * Seeded from DefaultEmptyProcBootupProtectList only while empty. addUpdateList appends to it.
     * clearFilterLists does not touch it; only resetFilterState(false) empties it.
     */
    final List<String> emptyProcBootupProtectList = new ArrayList();

    /**
     * Package name to the names of its protected processes.
     */
    final Map<String, List<String>> procProtectMap = new ArrayMap();

    /**
     * Keyed by uid. getClearTypeName returns a fixed default name for any uid without an entry.
     */
    final SparseArray<String> clearTypes = new SparseArray();

    /**
     * Written by putAssociateMap and read by getProcProtect. clearProcProtectMaps clears it
     * together with procProtectMap.
     */
    final Map<String, List<String>> associateMap = new ArrayMap();

    /**
     * Queried by isRemoveTaskFiltered under its own lock.
     */
    final List<String> removeTaskFilteredList = new ArrayList();

    final List<String> extraFilterList = new ArrayList();

    /**
     * The second source in isAssociateStartAllowed. addAgWhite fills it, and while it is empty the
     * check uses AppLists.cameraPackages.
     */
    final List<String> additionalProtectList = new ArrayList();

    /**
     * While this list is empty, isMustForceStop uses AppLists.galleryPackages. clearAll empties it
     * and so brings back that default.
     */
    final List<String> mustForceStopList = new ArrayList();

    /**
     * Packages the morning clear kills, published by MorningClearParser.
     */
    final List<String> morningKillPackages = new ArrayList();

    /**
     * False once SystemConfigParser has restored the default lists in the app's pass.
     */
    private volatile boolean switchState = true;

    /**
     * Union of the carrier and region whitelists built in loadConfigLists. It is read through
     * copies, and applyGeneralCarrierList spreads it into two filter lists.
     */
    private final List<String> generalCarrierList = new ArrayList();

    /**
     * Appended once in loadConfigLists from the operator whitelist. getOpWhiteList returns this
     * list object rather than a copy.
     */
    private final List<String> opWhiteList = new ArrayList();

    /**
     * Appended in loadConfigLists from the aging whitelist. getAgWhiteList returns the list object
     * itself.
     */
    private final List<String> agWhiteList = new ArrayList();

    /**
     * Appended in loadConfigLists from the NFC Felica whitelist. getSfWhiteList returns the list
     * object itself.
     */
    private final List<String> sfWhiteList = new ArrayList();

    /**
     * Get PreloadVip Protect List.
     *
     * @return PreloadVip Protect App List
     */
    public static List<AppCareInfo> getPreloadVipProtectList() {
        // Only the current user is queried. The vip name and uid keys select paired lists inside
        // the preload_protect_list config.
        int currentUser = NativeMethodWrapper.getCurrentUser();
        List<Integer> userList = new ArrayList<>();
        userList.add(currentUser);
        return collectPreloadProtect("preload_vip_extra_name", "preload_vip_extra_uid", userList);
    }

    /**
     * Appends to the four lists rather than replacing them. Each source contributes only when it
     * returns a non-empty list.
     */
    private void loadConfigLists(Context context) {
        List<String> carrierList = AppFeatureUtils.getCarrierWhitelist(context);
        List<String> regionList = AppFeatureUtils.getRegionWhitelist(context);

        // The carrier and region lists are combined by CommonUtils.unionDistinct, and the result
        // is added in one addAll when it is not empty.
        List<String> selfStartList = CommonUtils.unionDistinct(carrierList, regionList);
        if (!CollectionUtils.isEmpty(selfStartList)) {
            generalCarrierList.addAll(selfStartList);
        }

        List<String> operatorList = AppFeatureUtils.getOperatorWhitelist(context);
        if (operatorList != null && !operatorList.isEmpty()) {
            opWhiteList.addAll(operatorList);
        }

        List<String> agingList = AppFeatureUtils.getAgingWhitelist(context);
        if (agingList != null && !agingList.isEmpty()) {
            agWhiteList.addAll(agingList);
        }

        List<String> nfcList = AppFeatureUtils.getNfcFelicaWhitelist(context);
        if (nfcList != null && !nfcList.isEmpty()) {
            sfWhiteList.addAll(nfcList);
        }
    }

    /**
     * Parses one default policy string of exactly seven pipe-separated fields: scope, pkg,
     * process, reason, timeout, maxtime, scene. Any other field count yields null, and
     * loadDefaultLists filters that out. Example: "s|com.x|p1, p2|r|100|200|3" gives process [p1,
     * p2], timeout 100, maxtime 200 and scene 3.
     */
    private static Bundle parseProtectEntry(String val) {
        // String.split drops trailing empty strings. An entry with an empty scene, such as
        // "s|com.x|NA|r|1|2|", therefore has six fields and is rejected.
        String[] protects = val.split("\\|");
        if (protects.length != 7) {
            return null;
        }
        String scope = protects[0];
        String pkgName = protects[1];
        String process = protects[2];
        String reason = protects[3];
        String timeout = protects[4];
        String maxTime = protects[5];
        String scene = protects[6];
        return buildProtectBundle(scope, pkgName, process, reason, timeout, maxTime, scene);
    }

    /**
     * Runs once for each parsed heat-game entry. The second value printed is the level stored
     * through AppCareInfo.of and read back with getRawUid.
     */
    private static void logHeatGameConfig(AppCareInfo info) {
        Logger.error("Filter", "HeatGameConfig:" + info.getPackageName() + "," + info.getRawUid());
    }

    private static boolean isNotEmpty(String value) {
        return !TextUtils.isEmpty(value);
    }

    /**
     * Prints one top app, then one AppDepend line for each package that DependUtils reports for
     * it, then a blank line that separates the blocks.
     */
    private static void dumpForegroundApp(PrintWriter writer, OplusAppInfo info) {
        List<OplusAppInfo> args = new ArrayList<>();
        args.add(info);
        List<String> deps = DependUtils.getDependentPackages(args);
        writer.print("[FOREGROUND] ");
        writer.println(info);
        dumpList(writer, deps, "AppDepend");
        writer.println();
    }

    /**
     * Runs only in the main process and only under the peculiar kill policy. It asks
     * GuardElfDataManager to refresh its whitelist after the boot-allow list changes.
     */
    private void updateWhiteListOnBoot() {
        // Skipped in the main process. Only other processes ask GuardElfDataManager to refresh.
        if (ProcessInfoTracker.isNotMainProcess(AthenaContext.peekInstance().getContext())) {
            return;
        }
        if (AthenaContext.peekInstance().isPeculiarKillPolicy()) {
            GuardElfDataManager manager = GuardElfDataManager.getInstance(null);
            // A null manager is only logged; no retry follows.
            if (manager != null) {
                Logger.debugAssert("Filter", "updateWhiteList boot!");
                manager.updateWhiteList(null, null, null);
            } else {
                Logger.debugAssert("Filter", "guardElfDataManager is null!");
            }
        }
    }

    /**
     * joinListToString returns null for a null list and an empty string for an empty list. Both
     * cases print nothing.
     */
    private static <R> void dumpList(PrintWriter pw, List<R> items, String tag) {
        String s = joinListToString(items, tag);
        if (!TextUtils.isEmpty(s)) pw.print(s);
    }

    /**
     * Uses ConfigInfoStore.getConfigList rather than the current-user variant used by
     * getBackgroundProtectConfigList. The config name and key are the same string.
     */
    public static List<AppCareInfo> getBackgroundProtectList() {
        return ConfigInfoStore.getConfigList("background_protect_list", "background_protect_list");
    }

    /**
     * Same pattern as dumpList. A null or empty map prints nothing.
     */
    private static <R, T> void dumpMap(PrintWriter pw, Map<R, T> items, String tag) {
        String s = joinMapToString(items, tag);
        if (!TextUtils.isEmpty(s)) pw.print(s);
    }

    /**
     * Dump the deep clear state information.
     */
    private static void dumpDeepClearInfo(PrintWriter pw) {
        // The output reads foreground_user when this process's user id equals the current user.
        // The morning and reboot values come from shared preferences, with defaults when they are
        // unset.
        int user = NativeMethodWrapper.getMyUserId();
        int currentUser = NativeMethodWrapper.getCurrentUser();
        pw.print(
                "[DeepClearInfo]"
                        + " user:" + NativeMethodWrapper.getMyUserId()
                        + ","
                        + (user == currentUser ? "foreground_user" : "background_user")
                        + ",morning_time:["
                        + SharedPrefsHelper.getSpString(AthenaContext.peekInstance().getContext(), "deepclear_morning_time", "")
                        + "],morning_delay:["
                        + SharedPrefsHelper.getSpString(AthenaContext.peekInstance().getContext(), "deepclear_morning_delay", "")
                        + "],morning_count:"
                        + SharedPrefsHelper.getSpInt(AthenaContext.peekInstance().getContext(), "deepclear_morning_count", 0)
                        + ",reboot_time:"
                        + SharedPrefsHelper.getSpInt(
                        AthenaContext.peekInstance().getContext(),
                        "deepclear_random_reboot_time",
                        0
                )
        );
        pw.println();
    }

    private void dumpForegroundApps(PrintWriter pw) {
        // Prints one block per top app reported by DependUtils, each with its dependent packages.
        DependUtils.getTopAppInfos(AthenaContext.peekInstance().getContext()).forEach(info -> StartupFilterManager.dumpForegroundApp(pw, info));
    }

    /**
     * Copies under the scopeFlags lock so that dumpMap can format the entries without holding it.
     */
    private Map<String, Integer> getScopeSnapshot() {
        Map<String, Integer> result = new ArrayMap();
        synchronized (this.scopeFlags) {
            result.putAll(this.scopeFlags);
        }
        return result;
    }

    /**
     * Dump the screen-on information.
     */
    private void dumpScreenOnInfo(PrintWriter pw) {
        // The value printed under the enableCompressSwapSpace label comes from
        // ClearConfigHelper.isEvriToAllowed.
        pw.print("[ScreenOnInfo]"
                + " enableCompressSwapSpace:"
                + ClearConfigHelper.getInstance().isEvriToAllowed());
        pw.println();
    }

    /**
     * A blank line, a dashed rule, then a line break. Used between sections of the same dump.
     */
    private static void dumpSeparator(PrintWriter pw) {
        pw.println();
        pw.print("------------------------------------------------------");
        pw.println();
    }

    /**
     * A copy taken under lock, so that the black_list dump can iterate it freely.
     */
    private List<String> getAppendBlackList() {
        synchronized (this.appendBlackList) {
            return new ArrayList(this.appendBlackList);
        }
    }

    private List<String> getSubtractBlackList() {
        synchronized (this.subtractBlackList) {
            return new ArrayList(this.subtractBlackList);
        }
    }

    /**
     * Both URIs are registered before the first queries, so a change that arrives meanwhile still
     * reaches onChange on the given handler and triggers a refresh.
     */
    private void registerProviderObservers(Context context, Handler handler) {
        ProviderObserver observer = new ProviderObserver(context, handler);
        observer.registerUri("content://com.oplus.startup.provider/auto_start");
        observer.registerUri("content://com.oplus.startup.provider/associate_start");
        // updateBootAllowList returns false on any failure or empty answer. Only then is the fixed
        // fallback set added; the associate-start list has no fallback.
        if (!updateBootAllowList()) {
            synchronized (this.bootAllowList) {
                this.bootAllowList.addAll(AppLists.wechatQqPackages);
            }
        }
        updateAssociateStartList();
    }

    public static List<AppCareInfo> getBackgroundProtectConfigList() {
        return ConfigInfoStore.getConfigListForCurrentUser("background_protect_list", "background_protect_list");
    }

    private void updateAssociateStartList() {
        Context context = AthenaContext.peekInstance().getContext();
        // An unstable client means a crash of the provider does not bring down this process.
        // Try-with-resources closes the client on every path.
        try (ContentProviderClient client = context
                .getContentResolver().acquireUnstableContentProviderClient(
                        Uri.parse("content://com.oplus.startup.provider/associate_start"))) {
            if (client == null) {
                Logger.error("Filter", "failed to get provider client.");
                return;
            }
            // Calls the provider method getAssociateStartList with an empty argument and an empty
            // extras bundle. A null reply leaves the list as it was.
            Bundle bundle = client.call("getAssociateStartList", "", new Bundle());
            if (bundle == null) {
                return;
            }
            ArrayList<String> startAppList = bundle.getStringArrayList("associateStartAllowList");
            if (CollectionUtils.isEmpty(startAppList)) {
                return;
            }
            // Clear and addAll run under one lock, so readers copying the list never see it
            // half-filled.
            synchronized (associateStartAllowList) {
                associateStartAllowList.clear();
                associateStartAllowList.addAll(startAppList);
                Logger.debugAssert("Filter", "update associate start allow list end, size: " + associateStartAllowList.size());
            }
        } catch (Exception e) {
            Logger.errorThrowable("Filter", "failed to update associate start allow list.", e);
        }
    }

    /**
     * Returns true only when the provider returned a non-empty list and it replaced bootAllowList.
     * A missing client, a null bundle, an empty list or any exception returns false and keeps the
     * old contents.
     */
    private boolean updateBootAllowList() {
        Context context = AthenaContext.peekInstance().getContext();
        try (ContentProviderClient client = context
                .getContentResolver().acquireUnstableContentProviderClient(
                        Uri.parse("content://com.oplus.startup.provider/auto_start"))) {
            if (client == null) {
                Logger.error("Filter", "failed to get provider client.");
                return false;
            }
            // The list is read under the autoStartAllowList key of the reply.
            Bundle bundle = client.call("getAutoStartList", "", new Bundle());
            if (bundle == null) {
                return false;
            }
            ArrayList<String> bootAppList = bundle.getStringArrayList("autoStartAllowList");
            if (CollectionUtils.isEmpty(bootAppList)) {
                return false;
            }
            synchronized (bootAllowList) {
                bootAllowList.clear();
                bootAllowList.addAll(bootAppList);
                Logger.debugAssert("Filter", "update boot allow end, size: " + bootAllowList.size());
            }
            return true;
        } catch (Exception e) {
            Logger.errorThrowable("Filter", "failed to update boot allow list.", e);
        }
        return false;
    }

    /**
     * Logs the list, then stores it with the same string as config name and key.
     */
    private void pushBundleListConfig(String name, List<Bundle> value) {
        Logger.debugAssert("Filter", "updateConfigToAms " + name + ", list=" + value);
        ConfigInfoStore.putConfigBundleList(value, name, name);
    }

    /**
     * Each item becomes "[tag] item" followed by the line separator. For example, [a, b] with tag
     * X gives "[X] a", then "[X] b", each on its own line. A null list yields null and an empty
     * list yields an empty string.
     */
    public static <R> String joinListToString(List<R> items, String tag) {
        if (items == null) return null;
        StringBuilder sb = new StringBuilder();
        for (R item : items) {
            sb.append("[").append(tag).append("]").append(" ").append(item).append(LINE_SEPARATOR);
        }
        return sb.toString();
    }

    /**
     * Each entry becomes "[tag] key - value". For example, {p=5} with tag W gives "[W] p - 5". A
     * null map yields null.
     */
    public static <R, T> String joinMapToString(Map<R, T> items, String tag) {
        if (items == null) return null;
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<R, T> entry : items.entrySet()) {
            sb.append("[").append(tag).append("]").append(" ")
                    .append(entry.getKey()).append(" - ")
                    .append(entry.getValue()).append(LINE_SEPARATOR);
        }
        return sb.toString();
    }

    /**
     * The first call initializes SingletonHolder. The JVM class-initialization lock then builds
     * the instance exactly once.
     */
    public static StartupFilterManager getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * Needs AthenaContext to already hold a context. The handler becomes the thread on which
     * provider change callbacks run.
     */
    public void init(Handler handler) {
        Context context = AthenaContext.peekInstance().getContext();
        // Load whitelists
        loadConfigLists(context);
        // Listen to the allow-list changes of the startup provider.
        registerProviderObservers(context, handler);
    }

    /**
     * Return a copy of the per-package process protection map.
     */
    private Map<String, List<String>> copyProcProtectMap() {
        // Each value list is copied as well, so the dump iterates lists detached from the map.
        Map<String, List<String>> copy = new ArrayMap<>();
        synchronized (procProtectMap) {
            for (Map.Entry<String, List<String>> entry : procProtectMap.entrySet()) {
                copy.put(entry.getKey(), new ArrayList<>(entry.getValue()));
            }
        }
        return copy;
    }

    /**
     * Collect preload protect records for multiple users.
     */
    private static List<AppCareInfo> collectPreloadProtect(String nameKey, String uidKey, List<Integer> users) {
        List<AppCareInfo> result = new ArrayList<>();
        // Concatenates the per-user results. distinct is applied only inside each user's list, so
        // equal entries from different users would both remain.
        for (Integer current : users) {
            result.addAll(getPreloadProtectListForUser(nameKey, uidKey, current));
        }
        return result;
    }

    /**
     * Get PreloadProtect List.
     *
     * @return PreloadProtect List
     */
    public static List<AppCareInfo> getPreloadProtectList() {
        // Same flow as getPreloadVipProtectList, but with the preload_extra_name and
        // preload_extra_uid keys.
        int currentUser = NativeMethodWrapper.getCurrentUser();
        List<Integer> userList = new ArrayList<>();
        userList.add(currentUser);
        return collectPreloadProtect("preload_extra_name", "preload_extra_uid", userList);
    }

    /**
     * Get PreloadProtect List for User
     *
     * @return PreloadProtect List for User
     */
    public static List<AppCareInfo> getPreloadProtectListForUser(String nameKey, String uidKey, Integer userId) {
        List<AppCareInfo> result = new ArrayList<>();
        // Empty key names return an empty list without reading any config.
        if (TextUtils.isEmpty(nameKey) || TextUtils.isEmpty(uidKey)) {
            return result;
        }

        Bundle preloadProtectListBd = OplusCommonConfig.getInstance().getConfigInfoAsUser("preload_protect_list", 1, userId);
        if (preloadProtectListBd == null) {
            return result;
        }

        List<String> preloadProtectPkgList = preloadProtectListBd.getStringArrayList(nameKey);
        List<Integer> preloadProtectUidList = preloadProtectListBd.getIntegerArrayList(uidKey);
        // Names and uids are paired by index, so both lists must be non-empty and of equal length.
        // Otherwise nothing is returned. For example, three names with two uids give an empty
        // result.
        if (CollectionUtils.isEmpty(preloadProtectPkgList) || CollectionUtils.isEmpty(preloadProtectUidList) || preloadProtectPkgList.size() != preloadProtectUidList.size()) {
            return result;
        }

        for (int index = 0; index < preloadProtectPkgList.size(); index++) {
            // A failing pair is logged and skipped, and the rest still load. A null uid entry
            // throws from intValue and ends up here.
            try {
                result.add(AppCareInfo.of(preloadProtectPkgList.get(index), preloadProtectUidList.get(index).intValue()));
            } catch (Exception e) {
                Logger.error("Filter", "the uid " + preloadProtectUidList.get(index) + " of " + preloadProtectPkgList.get(index) + " is not number");
            }
        }

        // Removes entries that are equal under AppCareInfo.equals and keeps the first occurrence
        // in index order.
        return result.stream().distinct().collect(Collectors.toList());
    }

    /**
     * Get HeatGameList.
     *
     * @return HeatGameList
     */
    public static List<AppCareInfo> getHeatGameList() {
        List<AppCareInfo> heatList = new ArrayList<>();
        // Each entry has the form pkg|level. For example, "com.x|3" gives AppCareInfo.of("com.x",
        // 3). Entries without exactly two fields, or with a level that is not a number, are
        // skipped.
        for (String source : ConfigInfoStore.getConfigStringListForCurrentUser("HeatGameConfig", "HeatGameConfig")) {
            String[] params = source.split("\\|");
            if (params.length != 2) {
                continue;
            }
            String pkgName = params[0];
            int level;
            try {
                level = Integer.parseInt(params[1]);
            } catch (NumberFormatException e) {
                Logger.warn("Filter", params[1] + " is not number");
                continue;
            }
            heatList.add(AppCareInfo.of(pkgName, level));
        }
        // Every kept entry is logged before the list is returned.
        heatList.forEach(info -> logHeatGameConfig(info));
        return heatList;
    }

    /**
     * Get the race support list
     *
     * @return The race support list.
     */
    public static List<String> getRaceSupportList() {
        // Reads the clear_whitelist key of the race_support_data config for the current user.
        return ConfigInfoStore.getConfigStringListForCurrentUser("race_support_data", "clear_whitelist");
    }

    /**
     * Create protected Bundle
     *
     * @param scope   The protected scope
     * @param pkgName protected pkgName
     * @param process Protected processes, comma separated, or "NA"
     * @param reason  The protect reason
     * @param timeout Process or app Timeout
     * @param maxTime Process or app max time
     * @param scene   Process or app scene
     * @return Bundle protect bundle
     */
    public static Bundle buildProtectBundle(String scope, String pkgName, String process,
                                            String reason, String timeout, String maxTime, String scene) {
        // An empty package name yields null, and loadDefaultLists drops such results.
        if (TextUtils.isEmpty(pkgName)) {
            return null;
        }
        List<String> procList = new ArrayList<>();
        // An empty value or "NA" means no processes. Otherwise the value is split on commas, each
        // part trimmed and blank parts dropped. For example, " p1, ,p2 " gives [p1, p2].
        if (!TextUtils.isEmpty(process) && !"NA".equals(process)) {
            String[] procs = process.split(",");
            if (!CollectionUtils.isEmptyArray(procs)) {
                procList = Arrays.stream(procs).map(String::trim).filter(item -> isNotEmpty(item)).collect(Collectors.toList());
            }
        }

        Bundle bundle = new Bundle();
        bundle.putString("scope", scope);
        bundle.putString("pkg", pkgName);
        bundle.putStringArrayList("process", (ArrayList<String>) procList);
        bundle.putString("reason", reason);
        // Timeout and maxtime are stored as longs and scene as an int. Values CommonUtils cannot
        // parse become 0.
        bundle.putLong("timeout", CommonUtils.parseLongOrDefault(timeout, 0L));
        bundle.putLong("maxtime", CommonUtils.parseLongOrDefault(maxTime, 0L));
        bundle.putInt("scene", CommonUtils.parseIntOrDefault(scene, 0));
        return bundle;
    }

    /**
     * Decide the process kill state.
     *
     * @param info         Process information
     * @param welneNia   Process filter
     * @param recentLocked Lists where recent tasks are locked
     */
    public int decideKillType(ProcDetailInfo info, ProcessFilter welneNia, List<String> recentLocked) {
        // A must-force-stop package always gets 2 and bypasses computeKillType and the
        // recent-locked downgrade. Otherwise computeKillType decides, and its 2 becomes 1 when the
        // caller's recent-locked list names the package.
        int killType;
        if (isMustForceStop(info.pkgName)) {
            Logger.debugAssert("Filter", "MUST kill by force-stop: " + info.pkgName);
            killType = 2;
        } else {
            // Get default killing method for a common process
            killType = computeKillType(info, welneNia);
            // Only a 2 is corrected; 0 and 1 pass through. A null or empty locked list changes
            // nothing.
            if (killType == 2
                    && !CollectionUtils.isEmpty(recentLocked)
                    && recentLocked.contains(info.pkgName)) {
                // Recent-locked apps are killed instead of force-stopped.
                Logger.debugAssert("Filter", "correct type from stop to kill: " + info.pkgName);
                killType = 1;
            }
        }
        return killType;
    }

    /**
     * Each list takes its plugin default only while it is still empty, so defaults are never mixed
     * into entries already added. The early return sits in the final block, so it skips no other
     * list.
     */
    public void loadDefaultLists() {
        synchronized (protectSelfWhiteList) {
            if (CollectionUtils.isEmpty(protectSelfWhiteList)) {
                List<String> defaultProtectSelfWhiteList = AthenaContext
                        .peekInstance().getPluginArray("DefaultProtectSelfWhiteList");
                if (!CollectionUtils.isEmpty(defaultProtectSelfWhiteList)) {
                    protectSelfWhiteList.addAll(defaultProtectSelfWhiteList);
                }
            }
        }
        synchronized (emptyProcProtectList) {
            if (CollectionUtils.isEmpty(emptyProcProtectList)) {
                List<String> defaultEmptyProcProtectList = AthenaContext
                        .peekInstance().getPluginArray("DefaultEmptyProcProtectList");
                if (!CollectionUtils.isEmpty(defaultEmptyProcProtectList)) {
                    emptyProcProtectList.addAll(defaultEmptyProcProtectList);
                }
            }
        }
        synchronized (emptyProcBootupProtectList) {
            if (CollectionUtils.isEmpty(emptyProcBootupProtectList)) {
                List<String> defaultEmptyProcBootupProtectList = AthenaContext
                        .peekInstance().getPluginArray("DefaultEmptyProcBootupProtectList");
                if (!CollectionUtils.isEmpty(defaultEmptyProcBootupProtectList)) {
                    emptyProcBootupProtectList.addAll(defaultEmptyProcBootupProtectList);
                }
            }
        }
        synchronized (protectSelfPolicies) {
            if (CollectionUtils.isEmpty(protectSelfPolicies)) {
                List<String> defaultProtectSelfPolicy = AthenaContext
                        .peekInstance().getPluginArray("DefaultProtectSelfPolicy");
                if (CollectionUtils.isEmpty(defaultProtectSelfPolicy)) {
                    return;
                }
                // Default policy strings go through parseProtectEntry, and null results from
                // malformed entries are filtered out before the add.
                List<Bundle> loadList = defaultProtectSelfPolicy.stream()
                        .map(StartupFilterManager::parseProtectEntry)
                        .filter(Objects::nonNull)
                        .collect(Collectors.toList());
                if (!CollectionUtils.isEmpty(loadList)) {
                    protectSelfPolicies.addAll(loadList);
                }
            }
        }
    }

    /**
     * Returns 0 to keep the process, 1 to kill it and 2 to force-stop its package.
     */
    public int computeKillType(ProcDetailInfo info, ProcessFilter welneNia) {
        // The checks run in a fixed order and the first decisive one wins, so reordering them
        // changes the results. A null info or package name keeps the process.
        if (info == null || info.pkgName == null) {
            return 0;
        }

        // A persistent process always gets a plain kill, never a force-stop.
        if (info.persist) {
            return 1;
        }

        if (welneNia != null) {
            // A filter answer of 2 falls through to the next check. Any other value is returned as
            // is. matchProtectList below follows the same rule.
            int r = welneNia.matchProcess(info, true);
            if (r != 2) {
                return r;
            }
        }

        if (welneNia != null) {
            int r = welneNia.matchProtectList(info);
            if (r != 2) {
                return r;
            }
        }

        // When the package has an entry, the process is kept only if it is listed and either super
        // power save is off or the process is a system one. Every other process of that package is
        // killed. Example: entry [a:push], procName a:push, save mode on, not system: the result
        // is 1.
        synchronized (procProtectMap) {
            List<String> list = procProtectMap.get(info.pkgName);
            if (list != null) {
                if (list.contains(info.procName) && (!isSuperPowerSaveMode() || info.system)) {
                    return 0;
                }
                return 1;
            }
        }

        // A match on either the package name or the process name leads to a plain kill.
        List<String> filterNotifications = AppLists.notificationManagerPackages;
        if (filterNotifications.contains(info.pkgName) || filterNotifications.contains(info.procName)) {
            return 1;
        }

        // Force-stop is chosen only when the package is not kill-restart filtered and the filter
        // allows it. Outside the main process the package is also recorded with PelnoViaManager
        // before 2 is returned.
        if (!isKillRestartFiltered(info.pkgName) && welneNia != null && welneNia.isAllowed(info.pkgName)) {
            if (ProcessInfoTracker.isNotMainProcess(AthenaContext.peekInstance().getContext())) {
                PelnoViaManager.getInstance().addForceStopPkg(info.pkgName);
            }
            return 2;
        }

        // Packages that are allowed to boot never reach a force-stop. They are kept only when the
        // filter protects the process and super power save is off.
        if (getInstance().isBootAllowed(info.pkgName)) {
            if (welneNia != null && welneNia.isProtected(info.procName)
                    && !isSuperPowerSaveMode()) {
                return 0;
            }
            return 1;
        }

        // Under the peculiar kill policy, anything still undecided is killed rather than
        // force-stopped.
        if (AthenaContext.peekInstance().isPeculiarKillPolicy()) {
            return 1;
        }

        // A process hosting more than one package gets a plain kill.
        if (info.pkgList != null && info.pkgList.size() > 1) {
            return 1;
        }

        if (welneNia != null && welneNia.matchFilter(info)) {
            return 1;
        }

        // App id 1000 is the Android system uid, so processes running under it are killed rather
        // than force-stopped.
        if (UserHandle.getAppId(info.uid) == 1000) {
            return 1;
        }

        if (welneNia != null && welneNia.isDefaultHome(info.pkgName)) {
            return 1;
        }

        // Reached only when no earlier check decided. Unlike the force-stop branch above, nothing
        // is recorded with PelnoViaManager.
        return 2;
    }

    /**
     * The add methods all follow this pattern: lock the list and append only if absent, so a list
     * filled only this way holds no duplicates.
     */
    public void addUpdateList(String pkg) {
        synchronized (emptyProcBootupProtectList) {
            if (!emptyProcBootupProtectList.contains(pkg)) {
                emptyProcBootupProtectList.add(pkg);
            }
        }
    }

    /**
     * A uid never passed to setClearType gets the fixed default name.
     */
    public String getClearTypeName(int uid) {
        synchronized (clearTypes) {
            return clearTypes.get(uid, "com.oplus.battery.thermalcontrol_lowlevel");
        }
    }

    public void addProtectProc(String proc) {
        synchronized (emptyProcProtectList) {
            if (!emptyProcProtectList.contains(proc)) {
                emptyProcProtectList.add(proc);
            }
        }
    }

    public void addAgWhite(String pkg) {
        synchronized (additionalProtectList) {
            if (!additionalProtectList.contains(pkg)) {
                additionalProtectList.add(pkg);
            }
        }
    }

    public void addKillRestartPkg(String pkg) {
        synchronized (killRestartFilterPkgs) {
            if (!killRestartFilterPkgs.contains(pkg)) {
                killRestartFilterPkgs.add(pkg);
            }
        }
    }

    public void addProtectBundle(Bundle b) {
        synchronized (protectSelfPolicies) {
            if (!protectSelfPolicies.contains(b)) {
                protectSelfPolicies.add(b);
            }
        }
    }

    /**
     * An unknown package reports false. Otherwise CommonUtils.hasFlag tests the package's stored
     * mask against flag.
     */
    public boolean hasScopeFlag(String pkgName, int flag) {
        synchronized (scopeFlags) {
            Integer mask = scopeFlags.get(pkgName);
            return mask != null ? CommonUtils.hasFlag(mask, flag) : false;
        }
    }

    public void addProtectSelf(String pkg) {
        synchronized (protectSelfWhiteList) {
            if (!protectSelfWhiteList.contains(pkg)) {
                protectSelfWhiteList.add(pkg);
            }
        }
    }

    /**
     * Null or empty names are never allowed.
     */
    public boolean isBootAllowed(String pkg) {
        if (TextUtils.isEmpty(pkg)) {
            return false;
        }
        synchronized (bootAllowList) {
            return this.bootAllowList.contains(pkg);
        }
    }

    public void addMiniProgramClass(String cn) {
        synchronized (miniProgramClasses) {
            if (!miniProgramClasses.contains(cn)) {
                miniProgramClasses.add(cn);
            }
        }
    }

    /**
     * Once the configured list has any entry, it replaces the galleryPackages default entirely
     * rather than adding to it.
     */
    public boolean isMustForceStop(String pkg) {
        synchronized (mustForceStopList) {
            if (mustForceStopList.isEmpty()) {
                return AppLists.galleryPackages.contains(pkg);
            }
            return mustForceStopList.contains(pkg);
        }
    }

    public void addRemoveTaskPkg(String pkg) {
        synchronized (removeTaskFilterPkgs) {
            if (!removeTaskFilterPkgs.contains(pkg)) {
                removeTaskFilterPkgs.add(pkg);
            }
        }
    }

    /**
     * Only checks whether the process is listed for its package. Unlike computeKillType, it
     * ignores super power save mode and the system flag.
     */
    public boolean isProcProtected(ProcDetailInfo info) {
        if (info == null) {
            return false;
        }
        synchronized (procProtectMap) {
            List<String> list = procProtectMap.get(info.pkgName);
            return CollectionUtils.contains(list, info.procName);
        }
    }

    public void addRemoveTaskProc(String pkgName) {
        synchronized (removeTaskFilterProcs) {
            if (!removeTaskFilterProcs.contains(pkgName)) {
                removeTaskFilterProcs.add(pkgName);
            }
        }
    }

    public boolean isKillRestartFiltered(String pkgName) {
        synchronized (killRestartFilterPkgs) {
            return killRestartFilterPkgs.contains(pkgName);
        }
    }

    public void addQuickRestartPkg(String pkg) {
        synchronized (quickRestartWhiteList) {
            if (!quickRestartWhiteList.contains(pkg)) {
                quickRestartWhiteList.add(pkg);
            }
        }
    }

    public boolean isRemoveTaskFiltered(String pkg) {
        synchronized (removeTaskFilteredList) {
            return removeTaskFilteredList.contains(pkg);
        }
    }

    /**
     * Empty names are rejected, so every value stored in clearTypes is non-empty.
     */
    public void setClearType(int uid, String clearType) {
        if (TextUtils.isEmpty(clearType)) {
            Logger.debugAssert("Filter", "clearType is null.");
            return;
        }
        synchronized (clearTypes) {
            clearTypes.put(uid, clearType);
        }
    }

    /**
     * Two sources are combined with OR. The first is emptyProcProtectList, or persistBlackPackages
     * while that list is empty. The second is additionalProtectList, or cameraPackages while that
     * list is empty. Each lock is taken on its own, never both at once.
     */
    public boolean isAssociateStartAllowed(String caller) {
        boolean result = false;
        if (TextUtils.isEmpty(caller)) {
            return false;
        }
        synchronized (emptyProcProtectList) {
            if (emptyProcProtectList.isEmpty()) {
                result = AppLists.persistBlackPackages.contains(caller);
            } else {
                result = emptyProcProtectList.contains(caller);
            }
        }
        if (!result) {
            synchronized (additionalProtectList) {
                result = additionalProtectList.isEmpty() ? AppLists.cameraPackages.contains(caller) : additionalProtectList.contains(caller);
            }
        }
        return result;
    }

    /**
     * Resets the scope masks, the blacklist deltas, the must-force-stop list and the clear types.
     * clearFilterLists and clearProcProtectMaps cover the other lists.
     */
    public void clearAll() {
        synchronized (scopeFlags) {
            scopeFlags.clear();
        }
        synchronized (appendBlackList) {
            appendBlackList.clear();
        }
        synchronized (subtractBlackList) {
            subtractBlackList.clear();
        }
        synchronized (mustForceStopList) {
            mustForceStopList.clear();
        }
        clearClearTypeMap();
    }

    /**
     * Matches by substring, so a class entry matches any activity name that contains it.
     */
    public boolean matchesMiniProgramClass(String activityName) {
        // Iterates a copy, so no lock is held while matching. For example, an entry "Mini" matches
        // "com.x.MiniHostActivity". A null or empty name matches nothing.
        if (activityName == null || activityName.isEmpty()) {
            return false;
        }
        ArrayList<String> list = getMiniProgramClassList();
        if (list == null) {
            return false;
        }
        for (String name : list) {
            if (name != null && activityName.contains(name)) {
                return true;
            }
        }
        return false;
    }

    public void clearProcProtectMaps() {
        synchronized (procProtectMap) {
            procProtectMap.clear();
        }
        synchronized (associateMap) {
            associateMap.clear();
        }
    }

    /**
     * Leaves protectSelfWhiteList and emptyProcBootupProtectList untouched.
     * resetFilterState(false) empties both of those.
     */
    public void clearFilterLists() {
        synchronized (emptyProcProtectList) {
            emptyProcProtectList.clear();
        }
        synchronized (extraFilterList) {
            extraFilterList.clear();
        }
        synchronized (additionalProtectList) {
            additionalProtectList.clear();
        }
        synchronized (quickRestartWhiteList) {
            quickRestartWhiteList.clear();
        }
        synchronized (killRestartFilterPkgs) {
            killRestartFilterPkgs.clear();
        }
        synchronized (removeTaskFilterPkgs) {
            removeTaskFilterPkgs.clear();
        }
        synchronized (removeTaskFilterProcs) {
            removeTaskFilterProcs.clear();
        }
        synchronized (miniProgramClasses) {
            miniProgramClasses.clear();
        }
        synchronized (protectSelfPolicies) {
            protectSelfPolicies.clear();
        }
    }

    public void clearClearTypeMap() {
        synchronized (clearTypes) {
            clearTypes.clear();
        }
    }

    /**
     * Only a false argument clears anything. Because the cleared lists are empty afterwards,
     * loadDefaultLists can seed them again.
     */
    public void resetFilterState(boolean clearCache) {
        if (!clearCache) {
            synchronized (quickRestartWhiteList) {
                quickRestartWhiteList.clear();
            }
            synchronized (miniProgramClasses) {
                miniProgramClasses.clear();
            }
            synchronized (protectSelfWhiteList) {
                protectSelfWhiteList.clear();
            }
            synchronized (emptyProcProtectList) {
                emptyProcProtectList.clear();
            }
            synchronized (emptyProcBootupProtectList) {
                emptyProcBootupProtectList.clear();
            }
            synchronized (protectSelfPolicies) {
                protectSelfPolicies.clear();
            }
        }
    }

    public void dumpFilterState(FileDescriptor fd, PrintWriter pw, String prefix, String[] args, int opti) {
        // Nothing is printed when no command follows the options.
        if (opti >= args.length) {
            return;
        }
        String cmd = args[opti];
        // Outside the main process the full command set is served. The main process handles only a
        // subset and then prints the remove-task process list.
        if (ProcessInfoTracker.isNotMainProcess(AthenaContext.peekInstance().getContext())) {
            if (cmd.equals("onekeyclear")) {
                dumpList(pw, getAppsByScope(1), "ONEKEY");
            } else if (cmd.equals("scroffclear")) {
                dumpList(pw, getAppsByScope(2), "SCROFF CLEAR");
            } else if (cmd.equals("supersavingdeeppower")) {
                dumpList(pw, getAppsByScope(2048), "SUPER POWER SAVING DEEP CLEAR");
            } else if (cmd.equals("supersavingscroffpower")) {
                dumpList(pw, getAppsByScope(4096), "SUPER POWER SAVING SCROFF CLEAR");
            } else if (cmd.equals("scronclear")) {
                // 259 is the bit union 256 | 2 | 1. The screen-on info follows the app list.
                dumpList(pw, getAppsByScope(259), "SCRON CLEAR");
                dumpSeparator(pw);
                dumpScreenOnInfo(pw);
            } else if (cmd.equals("deepclear")) {
                dumpList(pw, getAppsByScope(4), "DEEP CLEAR");
                dumpSeparator(pw);
                dumpDeepClearInfo(pw);
            } else if (cmd.equals("guardelf")) {
                dumpList(pw, getAppsByScope(16), "GUARDELF");
            } else if (cmd.equals("removetask")) {
                dumpList(pw, getAppsByScope(512), "REMOVE TASK");
            } else if (cmd.equals("compress")) {
                dumpList(pw, getAppsByScope(1024), "COMPRESS");
            } else if (cmd.equals("black_list")) {
                dumpList(pw, getGlobalBlackList(), "BLACK");
                dumpList(pw, getAppendBlackList(), "APPEND BLACK");
                dumpList(pw, getSubtractBlackList(), "SUBTRACT BLACK");
            } else if (cmd.equals("recent_lock")) {
                dumpList(pw, CommonFilterList.getCurrentUserRecentLocks(), "RECENT LOCK");
            } else if (cmd.equals("abnormal_memory_clear")) {
                dumpList(pw, MemConfig.getInstance().getForceLimitList(), "ABNORMAL MEMORY");
                dumpList(pw, MemConfig.getInstance().getStringListInto("abnormal_kill_skip_fg", AppLists.systemUiPackages), "ABNORMAL KILL SKIP FG");
            } else if (cmd.equals("silence_reboot")) {
                SilenceRebootAction.dump(pw, args);
            } else if (cmd.equals("foreground")) {
                dumpForegroundApps(pw);
            } else if (cmd.equals("em_filter")) {
                dumpList(pw, MemConfig.getInstance().getSkipMonitorList(), "EM_ FILTER");
            } else if (cmd.equals("high_prior")) {
                dumpList(pw, getAppsByScope(8192), "HIGH_PRIOR");
            } else if (cmd.equals("middle_prior")) {
                dumpList(pw, getAppsByScope(16384), "MIDDLE_PRIOR");
            } else if (cmd.equals("low_prior")) {
                dumpList(pw, getAppsByScope(32768), "LOW_PRIOR");
            } else if (cmd.equals("app_feature_whitelist")) {
                dumpList(pw, getGeneralCarrierList(), "GENERAL CARRIER");
                dumpSeparator(pw);
                dumpList(pw, getOpWhiteList(), "OP");
                dumpSeparator(pw);
                dumpList(pw, getSfWhiteList(), "SF");
                dumpSeparator(pw);
                dumpList(pw, getAgWhiteList(), "AG");
            } else if (cmd.equals("sys_dft_guard_strong_whitelist")) {
                dumpList(pw, getStrongWhiteList(), "Default Guard Strong");
            } else if (cmd.equals("sys_dft_guard_notify_whitelist")) {
                dumpList(pw, getNotifyWhiteList(), "Default Guard Notify");
            } else if (cmd.equals("sys_dft_guard_kill_restart_list")) {
                dumpList(pw, getKillRestartList(), "Default Guard Kill Restart");
            } else if ("memory_guard".equals(cmd)) {
                EvriToAction.dump(pw, args);
            } else if ("config".equals(cmd)) {
                ClearConfigHelper.getInstance().dumpBootActions(pw);
            } else {
                // Any unknown command prints the full state: the scope map tagged W, the protected
                // process map tagged K, the blacklist, the whitelists, the morning packages and
                // the switch state.
                dumpMap(pw, getScopeSnapshot(), "W");
                dumpSeparator(pw);
                dumpMap(pw, copyProcProtectMap(), "K");
                dumpSeparator(pw);
                dumpList(pw, getGlobalBlackList(), "BLACK");
                dumpSeparator(pw);
                dumpList(pw, MemConfig.getInstance().getSkipMonitorList(), "EF");
                dumpList(pw, getOpWhiteList(), "OP");
                dumpList(pw, getGeneralCarrierList(), "GC");
                dumpSeparator(pw);
                dumpList(pw, getSfWhiteList(), "SF");
                dumpSeparator(pw);
                dumpList(pw, getAgWhiteList(), "AG");
                dumpList(pw, getMorningKillPackages(), "MORNING");
                pw.println("switch state: " + switchState);
                ClearConfigHelper.getInstance().dumpBootActions(pw);
            }
        } else {
            if (cmd.equals("guardelf")) {
                dumpList(pw, getAppsByScope(16), "GUARDELF");
            } else if (cmd.equals("black_list")) {
                dumpList(pw, getGlobalBlackList(), "BLACK");
                dumpList(pw, getAppendBlackList(), "APPEND BLACK");
                dumpList(pw, getSubtractBlackList(), "SUBTRACT BLACK");
            } else if (cmd.equals("em_filter")) {
                dumpList(pw, MemConfig.getInstance().getSkipMonitorList(), "EM_ FILTER");
            } else if (cmd.equals("app_feature_whitelist")) {
                dumpList(pw, getGeneralCarrierList(), "GENERAL CARRIER");
                dumpSeparator(pw);
                dumpList(pw, getOpWhiteList(), "OP");
                dumpSeparator(pw);
                dumpList(pw, getSfWhiteList(), "SF");
                dumpSeparator(pw);
                dumpList(pw, getAgWhiteList(), "AG");
            } else if (cmd.equals("sys_dft_guard_strong_whitelist")) {
                dumpList(pw, getStrongWhiteList(), "Default Guard Strong");
            } else if (cmd.equals("sys_dft_guard_notify_whitelist")) {
                dumpList(pw, getNotifyWhiteList(), "Default Guard Notify");
            } else if (cmd.equals("sys_dft_guard_kill_restart_list")) {
                dumpList(pw, getKillRestartList(), "Default Guard Kill Restart");
            }
            // Printed after every command in this branch, including unknown ones.
            dumpList(pw, getRemoveTaskFilterProcessList(), "removetaskfilterprocess");
        }
    }

    public List<String> getAgWhiteList() {
        return this.agWhiteList;
    }

    public ArrayList<String> getAssociateStartAllowList() {
        synchronized (associateStartAllowList) {
            return new ArrayList<String>(associateStartAllowList);
        }
    }

    /**
     * Adds each package whose mask passes CommonUtils.hasFlag for scope. The ArraySet removes
     * repeats, and the returned order follows the set.
     */
    public List<String> getAppsByScope(int scope) {
        Set<String> result = new ArraySet();
        synchronized (scopeFlags) {
            for (Map.Entry<String, Integer> entry : scopeFlags.entrySet()) {
                if (CommonUtils.hasFlag(entry.getValue(), scope)) {
                    result.add(entry.getKey());
                }
            }
        }
        return new ArrayList<String>(result);
    }

    /**
     * Builds a new list on every call: the configured ex_global_black_list, plus appended packages
     * not already present, minus subtracted ones. For example, config [a, b], append [c, a] and
     * subtract [b] give [a, c]. On an error, whatever was built so far is returned.
     */
    public List<String> getGlobalBlackList() {
        List<String> globalBlackList = new ArrayList();
        try {
            Bundle bundle = OplusCommonConfig.getInstance().getConfigInfo("ex_global_black_list", 1);
            if (bundle != null) {
                ArrayList<String> tempList = bundle.getStringArrayList("ex_global_black_list");
                if (tempList != null) {
                    globalBlackList.addAll(tempList);
                }
            }
            synchronized (appendBlackList) {
                if (!appendBlackList.isEmpty()) {
                    for (String pkg : appendBlackList) {
                        if (!globalBlackList.contains(pkg)) {
                            globalBlackList.add(pkg);
                        }
                    }
                }
            }
            if (!globalBlackList.isEmpty()) {
                synchronized (subtractBlackList) {
                    if (!subtractBlackList.isEmpty()) {
                        for (String pkg : subtractBlackList) {
                            globalBlackList.remove(pkg);
                        }
                    }
                }
            }
        } catch (NoSuchMethodError e) {
            Logger.error("Filter", "get black list get error: " + e);
        } catch (Exception e2) {
            Logger.error("Filter", "get black list get error: " + e2);
            e2.printStackTrace();
        }
        return globalBlackList;
    }

    /**
     * Stores the caller's list itself and replaces any earlier entry for the key. An empty key or
     * a null list is ignored.
     */
    public void putProcProtect(String key, List<String> list) {
        if (TextUtils.isEmpty(key) || list == null) return;
        synchronized (procProtectMap) {
            procProtectMap.put(key, list);
        }
    }

    /**
     * Same rules as putProcProtect, but writes associateMap.
     */
    public void putAssociateMap(String key, List<String> value) {
        if (TextUtils.isEmpty(key) || value == null) return;
        synchronized (associateMap) {
            associateMap.put(key, value);
        }
    }

    public ArrayList<String> getBootAllowList() {
        synchronized (bootAllowList) {
            return new ArrayList<String>(bootAllowList);
        }
    }

    /**
     * Reads the system setting for user 0. Only the value 1 counts as on, and a missing setting
     * reads as 0.
     */
    public boolean isSuperPowerSaveMode() {
        return Settings.System.getIntForUser(AthenaContext.peekInstance().getContext().getContentResolver(), "super_powersave_mode_state", 0, 0) == 1;
    }

    public List<String> getKillRestartList() {
        synchronized (guardKillRestartList) {
            return new ArrayList<String>(guardKillRestartList);
        }
    }

    public List<String> getNotifyWhiteList() {
        synchronized (guardNotifyWhiteList) {
            return new ArrayList<String>(guardNotifyWhiteList);
        }
    }

    public List<String> getStrongWhiteList() {
        synchronized (guardStrongWhiteList) {
            return new ArrayList<String>(guardStrongWhiteList);
        }
    }

    public List<String> getGeneralCarrierList() {
        return new ArrayList(generalCarrierList);
    }

    /**
     * Each list is pushed while its own lock is held, so its contents cannot change between the
     * log line and the store call.
     */
    public void pushAllListsToAms() {
        synchronized (quickRestartWhiteList) {
            pushListConfig("quick_restart_whitelist", quickRestartWhiteList);
        }
        synchronized (killRestartFilterPkgs) {
            pushListConfig("kill_restart_filter_pkg", killRestartFilterPkgs);
        }
        synchronized (removeTaskFilterPkgs) {
            pushListConfig("remove_task_filter_pkg", removeTaskFilterPkgs);
        }
        synchronized (removeTaskFilterProcs) {
            pushListConfig("remove_task_filter_proc", removeTaskFilterProcs);
        }
        synchronized (miniProgramClasses) {
            pushListConfig("mini_program_class_list", miniProgramClasses);
        }
        synchronized (protectSelfWhiteList) {
            pushListConfig("protect_self_whitelist", protectSelfWhiteList);
        }
        synchronized (emptyProcProtectList) {
            pushListConfig("empty_proc_protect_list", emptyProcProtectList);
        }
        synchronized (emptyProcBootupProtectList) {
            pushListConfig("empty_proc_bootup_protect_list", emptyProcBootupProtectList);
        }
        synchronized (protectSelfPolicies) {
            pushBundleListConfig("protect_self_policy", protectSelfPolicies);
        }
    }

    /**
     * Logs the value, then stores it with the name serving as both config name and key.
     */
    public void pushLongConfig(String name, long value) {
        Logger.debugAssert("Filter", "updateConfigToAms " + name + ", value=" + value);
        ConfigInfoStore.putConfigLong(value, name, name);
    }

    public void pushListConfig(String name, List<String> list) {
        Logger.debugAssert("Filter", "updateConfigToAms " + name + ", list=" + list);
        ConfigInfoStore.putConfigStringList(list, name, name);
    }

    /**
     * Unlike the other push methods, this one does not log.
     */
    public void pushBooleanConfig(String name, boolean value) {
        ConfigInfoStore.putConfigBoolean(value, name, name);
    }

    public List<String> getSfWhiteList() {
        return sfWhiteList;
    }

    /**
     * Works on a copy of generalCarrierList. Each package is added, if absent, to both
     * removeTaskFilterPkgs and emptyProcProtectList, one lock at a time. An empty list only logs.
     */
    public void applyGeneralCarrierList() {
        List<String> generalCarrierList = getGeneralCarrierList();
        if (CollectionUtils.isEmpty(generalCarrierList)) {
            Logger.debugAssert("Filter", "generalCarrierList is empty.");
            return;
        }
        for (String dep : generalCarrierList) {
            synchronized (this.removeTaskFilterPkgs) {
                if (!removeTaskFilterPkgs.contains(dep)) {
                    removeTaskFilterPkgs.add(dep);
                }
            }
            synchronized (this.emptyProcProtectList) {
                if (!emptyProcProtectList.contains(dep)) {
                    emptyProcProtectList.add(dep);
                }
            }
        }
    }

    public List<String> getOpWhiteList() {
        return this.opWhiteList;
    }

    public ArrayList<String> getMiniProgramClassList() {
        synchronized (miniProgramClasses) {
            return new ArrayList<String>(miniProgramClasses);
        }
    }

    public List<String> getRemoveTaskFilterProcessList() {
        synchronized (removeTaskFilterProcs) {
            return new ArrayList<String>(removeTaskFilterProcs);
        }
    }

    /**
     * Returns the packages whose mask matches scope 8192.
     */
    public List<String> getDeepClearPolicyList() {
        return getAppsByScope(8192);
    }

    public List<String> getSilenceRebootList() {
        return getAppsByScope(32768);
    }

    public List<String> getHighPriorityList() {
        return getAppsByScope(16384);
    }

    public List<String> getMorningKillPackages() {
        synchronized (morningKillPackages) {
            return new ArrayList<String>(morningKillPackages);
        }
    }

    /**
     * switchState is volatile, so a dump on another thread reads the latest value.
     */
    public void setSwitchState(boolean on) {
        this.switchState = on;
    }

    /**
     * Reads associateMap, not procProtectMap. Returns the stored list itself, or null for an
     * unknown key.
     */
    public List<String> getProcProtect(String key) {
        synchronized (associateMap) {
            return associateMap.get(key);
        }
    }

    /**
     * Passes no recent-locked list, so a force-stop is never downgraded to a kill.
     */
    public int decideKillTypeDefault(ProcDetailInfo info, ProcessFilter filter) {
        return decideKillType(info, filter, null);
    }

    private StartupFilterManager() {
    }

    /**
     * A non-static inner class, so onChange can call the outer refresh methods. One instance
     * observes both startup URIs.
     */
    private final class ProviderObserver extends ContentObserver {

        Context context;

        ProviderObserver(Context context, Handler handler) {
            super(handler);
            this.context = context;
        }

        /**
         * notifyForDescendants is false, so only changes to this exact URI are reported. A failed
         * registration is logged for the matching URI and not rethrown.
         */
        void registerUri(String uriStr) {
            Uri uri;
            try {
                uri = Uri.parse(uriStr);
                context.getContentResolver()
                        .registerContentObserver(uri, false, this);
            } catch (Exception e) {
                if ("content://com.oplus.startup.provider/auto_start".equals(uriStr)) {
                    Logger.errorThrowable("Filter", "failed to register boot allow provider.", e);
                }
                if ("content://com.oplus.startup.provider/associate_start".equals(uriStr)) {
                    Logger.errorThrowable("Filter", "failed to register associate start provider.", e);
                }
            }
        }

        @Override
        public void onChange(final boolean selfChange, final Uri uri) {
            // A null uri is ignored. Changes are matched by comparing the full URI string with
            // each registered one.
            if (uri == null) {
                return;
            }
            if ("content://com.oplus.startup.provider/auto_start".equals(uri.toString())) {
                // updateWhiteListOnBoot runs even when the refresh failed and the old list was
                // kept.
                updateBootAllowList();
                updateWhiteListOnBoot();
            }
            if ("content://com.oplus.startup.provider/associate_start".equals(uri.toString())) {
                updateAssociateStartList();
            }
        }
    }

    /**
     * The instance is built when getInstance first initializes this holder class.
     */
    private static class SingletonHolder {
        private static final StartupFilterManager instance = new StartupFilterManager();
    }
}
