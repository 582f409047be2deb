/*
 * Holds the per-request keep rules for deep clear, where each keep type number maps to matchers
 * for apps that must not be killed. loadConfigGroups wipes the table and fills one keep type per
 * enabled CareRule switch from system state such as foreground apps, widgets, audio, navigation or
 * VPN users. smartMode switches the data source for the input-method, widget and wallpaper types.
 * The resolveGroup methods can first refresh the foreground list, then look a process up in the
 * inherited table, and finally fall back to a fixed classification, with -1 meaning no keep type.
 * removeFromGroup later rebuilds the recent-lock type without the given packages.
 */
package app.athena.action;

import app.policy.CareRule;

import app.care.AppCareManager;

import android.content.Context;
import android.text.TextUtils;

import com.oplus.app.OplusAppInfo;
import com.oplus.app.athena.ProcDetailInfo;

import app.util2.AppLists;
import app.util2.Logger;
import app.clear.ClearConfigHelper;
import app.clear.StartupFilterManager;
import athena.core.AthenaContext;
import app.filter.CommonFilterList;
import app.helper.DependUtils;
import app.helper.NativeMethodWrapper;
import app.welnenia.AppInfoMatcher;
import app.welnenia.PackageNameMatcher;
import app.welnenia.ProcessInfoMatcher;
import process.info.AppCareInfo;
import recent.task.MiniProgramRecentTaskProvider;
import app.cleaner.SystemResState;
import app.util.CollectionUtils;
import widget.WidgetUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ProcClearPolicy extends KeepTypeTable {

    /**
     * Switches read by loadConfigGroups and removeFromGroup; when it is null, both only log, and
     * refreshAppList returns early.
     */
    private final CareRule config;
    /**
     * Foreground apps captured by loadConfigGroups when config.foreground is set; while it stays
     * null, refreshAppList never refreshes.
     */
    private List<OplusAppInfo> appInfoList = null;
    /**
     * Lazily built list holding keep types 0 and 15 for isKeepInList.
     */
    private List<Integer> keepUids;
    /**
     * Set once refreshAppList sees a different foreground list, and reset only by clear.
     */
    private boolean appListChanged;

    /**
     * Fixed at construction; the two-argument constructor leaves it false.
     */
    private boolean smartMode = false;

    ProcClearPolicy(String tag
            , CareRule policy) {
        super(tag);
        config = policy;
    }

    public CareRule getConfig() {
        return config;
    }

    ProcClearPolicy(String tag, CareRule policy, boolean smartMode) {
        super(tag);
        config = policy;
        this.smartMode = smartMode;
    }

    /**
     * Refresh running foreground application list.
     */
    private void refreshAppList(boolean isRefresh) {
        if (config == null) {
            Logger.warn(tag, "clear mConfig is NULL!!");
            return;
        }
        Context context = AthenaContext.peekInstance().getContext();
        // Refreshes only when asked to and only when a foreground list was loaded, so without
        // config.foreground, types 0 and 15 keep their loaded state.
        if (!isRefresh || appInfoList == null) {
            return;
        }
        List<OplusAppInfo> refreshAppList = DependUtils.getCurrentUserTopApps(context);
        // Only a changed list rewrites types 0 and 15, so an unchanged foreground costs one query
        // and no table update.
        if (isAppListChanged(appInfoList, refreshAppList)) {
            appListChanged = true;
            appInfoList = refreshAppList;
            List<String> pkgList = DependUtils.getDependentPackages(appInfoList);
            // Update KeepTypeTable
            putConditions(0, AppInfoMatcher.wrapAppInfos(appInfoList));
            putConditions(15, PackageNameMatcher.wrapPackageNames(pkgList));
        }
    }

    private boolean isAppListChanged(List<OplusAppInfo> oldList, List<OplusAppInfo> newList) {
        // First check null case.
        if (oldList == null && newList == null) {
            return false;
        }
        if (oldList == null) {
            return true;
        }
        if (newList == null) {
            return true;
        }
        // Check size changed
        if (oldList.size() != newList.size()) {
            return true;
        }
        // Sizes are compared first, then every old entry must have a match by uid and package
        // name.
        return !isSameAppList(oldList, newList);
    }

    /**
     * Returns the keep type of the process.
     */
    private int classifyGroup(ProcDetailInfo procInfo) {
        // Checked in this order, so a protected package gets 15 even if it would also pass the
        // secure-payment (16) or dialer (18) check.
        if (DependUtils.isProtectedPackage(procInfo.pkgName)) {
            return 15;
        }
        if (DependUtils.isSecurePayForeground(procInfo.pkgName)) {
            return 16;
        }
        if (DependUtils.isDialerApp(AthenaContext.peekInstance().getContext(), procInfo.pkgName)) {
            return 18;
        }
        return -1;
    }

    private boolean isSameAppList(List<OplusAppInfo> oldList, List<OplusAppInfo> newList) {
        // Any exception during the comparison makes the lists count as the same, so no refresh
        // follows.
        try {
            for (OplusAppInfo info : oldList) {
                boolean isSame = false;
                for (OplusAppInfo info2 : newList) {
                    // Entries match when both uid and package name are equal; the order of the
                    // lists does not matter.
                    if (info.appInfo.uid == info2.appInfo.uid && info.appInfo.packageName.equals(info2.appInfo.packageName)) {
                        isSame = true;
                        break;
                    }
                }
                if (!isSame) {
                    return false;
                }
            }
        // CHECKSTYLE:OFF IllegalCatch
        } catch (Exception e) {
        // CHECKSTYLE:ON IllegalCatch
            return true;
        }
        return true;
    }

    @Override
    void clear() {
        // Clears the inherited table first, then the foreground state, so a later load starts from
        // nothing.
        super.clear();
        if (appInfoList != null) {
            appInfoList.clear();
            appInfoList = null;
        }
        if (keepUids != null) {
            keepUids.clear();
            keepUids = null;
        }
        appListChanged = false;
    }

    /**
     * Returns whether the process needs to be reserved.
     */
    boolean isKeepInList(ProcDetailInfo procInfo) {
        boolean result = false;
        if (procInfo != null && !TextUtils.isEmpty(procInfo.pkgName)) {
            // True only after a foreground change and only when the process matches keep type 0 or
            // 15; a null process or empty package name gives false.
            if (appListChanged) {
                // Keep table changed, it should be rechecked.
                if (keepUids == null) {
                    keepUids = new ArrayList<>();
                    keepUids.add(0);
                    keepUids.add(15);
                }
                if (findKeepTypeIn(keepUids, procInfo) != -1) {
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Obtain related information by process name, and obtain application-based protection.
     */
    int resolveGroup(ProcDetailInfo procInfo, boolean isNeedRefresh) {
        // Stays -1 when procInfo is null.
        int groupKey = -1;

        if (procInfo != null) {
            refreshAppList(isNeedRefresh);
            // A table match wins; the fixed classification is tried only when no keep type
            // matched.
            groupKey = super.findKeepType(procInfo);
            if (groupKey == -1) {// relation application
                groupKey = classifyGroup(procInfo);
            }
        }

        return groupKey;
    }

    int resolveGroupIn(Collection<Integer> keepTypes, ProcDetailInfo procInfo, boolean isNeedRefresh) {
        int groupKey = -1;

        if (procInfo != null) {
            refreshAppList(isNeedRefresh);
            // The table lookup is limited to the given keep types, but the fallback classification
            // is not, so the result can still be 15, 16 or 18.
            groupKey = super.findKeepTypeIn(keepTypes, procInfo);
            if (groupKey == -1) {// relation application
                groupKey = classifyGroup(procInfo);
            }
        }

        return groupKey;
    }

    int resolveGroupWithMap(ProcDetailInfo procInfo, boolean isNeedRefresh, Map<Integer, List<String>> skipAppConfigs) {
        int groupKey = -1;

        if (procInfo != null) {
            refreshAppList(isNeedRefresh);
            // The caller's skip map, such as the persist black list ClearThread sets for types 13,
            // 0 and 15, goes to the table lookup.
            groupKey = super.findKeepTypeWithSkip(procInfo, skipAppConfigs);
            if (groupKey == -1) {// relation application
                groupKey = classifyGroup(procInfo);
            }
        }

        return groupKey;
    }

    /**
     * Load constraint application.
     */
    void loadConfigGroups() {
        if (config == null) {
            Logger.warn(tag, "clear mConfig is NULL!!");
            return;
        }
        // Clean first
        clear();

        Context context = AthenaContext.peekInstance().getContext();
        //insert stage two
        List<String> stageTwoApps = CommonFilterList.loadStageTwoList(context);
        // The stage-two list goes in as type 4 whatever the config switches are.
        putConditions(4, PackageNameMatcher.wrapPackageNames(stageTwoApps));
        // add recent lock application
        if (config.recentLock) {
            List<AppCareInfo> recentAppList = CommonFilterList.getRecentLockListAllUsers();
            putConditions(9, ProcessInfoMatcher.wrapProcessInfos(recentAppList));
        }
        //insert launcher application
        if (config.home) {
            List<AppCareInfo> homeDepend = SystemResState.getSystemDepends();
            putConditions(1, ProcessInfoMatcher.wrapProcessInfos(homeDepend));
        }
        //insert input method
        if (config.inputMethod) {
            // Smart mode uses smart input-method, widget and wallpaper sources; the
            // scheduled mode uses the plain ones.
            List<AppCareInfo> inputMethodList = smartMode ? DependUtils.getCurrentUserPackageUsers() : DependUtils.getAllPackageUsers();
            // Type 3 comes from the current user's package users in smart mode and from all users'
            // package users otherwise.
            putConditions(3, ProcessInfoMatcher.wrapProcessInfos(inputMethodList));
        }
        //insert widget app
        if (config.widget) {
            List<AppCareInfo> widgetList = smartMode ? WidgetUtils.getSmartWidgetDepends(context) : WidgetUtils.getWidgetDepends(context);
            putConditions(8, ProcessInfoMatcher.wrapProcessInfos(widgetList));
        }
        //insert wallpaper
        if (config.livePaper) {
            // Without smart mode keep type 7 is filled from the wallpapers of all running users.
            List<AppCareInfo> wallpaperList = smartMode ? SystemResState.getLiveWallpaperDepends(context) : SystemResState.getRunningUsersWallpaperDepends(context);
            putConditions(7, ProcessInfoMatcher.wrapProcessInfos(wallpaperList));
        }
        // Keeps the recentKeepNum most recent tasks of the current user as type 26.
        if (config.recentKeepNum > 0) {
            MiniProgramRecentTaskProvider taskFetcher = new MiniProgramRecentTaskProvider(NativeMethodWrapper.getCurrentUser());
            List<AppCareInfo> recentTasks = taskFetcher.getRecentAppInfos(config.recentKeepNum);
            putConditions(26, ProcessInfoMatcher.wrapProcessInfos(recentTasks));
        }
        //insert downloading apps
        if (config.downloading) {
            List<AppCareInfo> downDepend = DependUtils.getRecentPackages();
            putConditions(24, ProcessInfoMatcher.wrapProcessInfos(downDepend));
        }
        //insert audio app
        if (config.audio) {
            List<AppCareInfo> audioList = SystemResState.getAudioAppDepends(context);
            putConditions(2, ProcessInfoMatcher.wrapProcessInfos(audioList));
        }
        //insert navigating apps
        if (config.navigating) {
            List<AppCareInfo> navigatingDepend = SystemResState.getGpsDepends();
            putConditions(23, ProcessInfoMatcher.wrapProcessInfos(navigatingDepend));
        }
        // insert common sensitive/perceptible system apps
        if (config.perceptible) {
            List<String> perceptibles = AppLists.sensitivePackages;
            putConditions(33, PackageNameMatcher.wrapPackageNames(perceptibles));
        }
        // insert foreground application
        if (config.foreground) {
            // Also stored in appInfoList, which enables later refreshes in refreshAppList.
            appInfoList = DependUtils.getCurrentUserTopApps(context);
            putConditions(0, AppInfoMatcher.wrapAppInfos(appInfoList));
            List<String> pkgList = DependUtils.getDependentPackages(appInfoList);
            // Type 15 holds the packages that the foreground apps depend on.
            putConditions(15, PackageNameMatcher.wrapPackageNames(pkgList));
        }
        // insert picture-in-picture apps
        if (config.pip) {
            List<AppCareInfo> pipAppList = SystemResState.getPipAppDepends();
            putConditions(28, ProcessInfoMatcher.wrapProcessInfos(pipAppList));
        }
        if (config.vpn) {
            List<AppCareInfo> vpnList = SystemResState.getVpnDepends();
            putConditions(36, ProcessInfoMatcher.wrapProcessInfos(vpnList));
        }
        //insert bluetooth app
        if (config.bluetooth) {
            List<AppCareInfo> bluetoothList = SystemResState.getBluetoothDepends();
            putConditions(40, ProcessInfoMatcher.wrapProcessInfos(bluetoothList));
        }

        if (config.foregroundService) {
            // protect all foreground service apps
            List<AppCareInfo> fgServiceList = SystemResState.getNonWhitelistedDepends();
            putConditions(41, ProcessInfoMatcher.wrapProcessInfos(fgServiceList));
        } else {
            // Without full foreground-service protection, only apps on the configured list (game
            // packages by default) get type 41; for example, if the list holds one game and three
            // apps run foreground services, only that game's entry is kept.
            List<String> fgImportantAppList = ClearConfigHelper.getInstance().getStringListInto("important_foreground_service_list", AppLists.gamePackages);
            // With an empty list or no foreground-service apps, type 41 is not set at all.
            if (!CollectionUtils.isEmpty(fgImportantAppList)) {
                List<AppCareInfo> fgServiceList = SystemResState.getNonWhitelistedDepends();
                if (!CollectionUtils.isEmpty(fgServiceList)) {
                    List<AppCareInfo> whiteList = new ArrayList<>();
                    for (AppCareInfo info : fgServiceList) {
                        if (fgImportantAppList.contains(info.getPackageName())) {
                            whiteList.add(info);
                        }
                    }
                    putConditions(41, ProcessInfoMatcher.wrapProcessInfos(whiteList));
                }
            }
        }

        if (config.backgroundProtect) {
            List<AppCareInfo> actProtectList = StartupFilterManager.getBackgroundProtectList();
            putConditions(42, ProcessInfoMatcher.wrapProcessInfos(actProtectList));
        }

        if (config.protectedGame) {
            List<AppCareInfo> gamePolicyList = StartupFilterManager.getHeatGameList();
            putConditions(43, ProcessInfoMatcher.wrapProcessInfos(gamePolicyList));
        }

        if (config.preloadProtect) {
            List<AppCareInfo> preloadList = StartupFilterManager.getPreloadProtectList();
            putConditions(44, ProcessInfoMatcher.wrapProcessInfos(preloadList));
        }
        // A positive highPriorityCount keeps that many hot-spot apps as type 48; zero or less adds
        // none.
        int hotAppCount = config.highPriorityCount;
        if (hotAppCount > 0) {
            List<AppCareInfo> hotAppList = AppCareManager.selectHotSpotApps(context, hotAppCount);
            putConditions(48, ProcessInfoMatcher.wrapProcessInfos(hotAppList));
        }
    }

    /**
     * Remove risk group from white list
     *
     * @param riskList risk list
     */
    void removeFromGroup(List<String> riskList) {
        if (config == null) {
            Logger.warn(tag, "clear mConfig is NULL!!");
            return;
        }
        List<AppCareInfo> recentAppList;
        // Returns early for an empty or null risk list, and type 9 is left untouched when
        // recentLock is off.
        if (riskList == null || riskList.isEmpty()) {
            return;
        }
        if (config.recentLock) {
            // Reads the current user's recent locks and returns early if none come back.
            recentAppList = CommonFilterList.getCurrentUserRecentLocks();
            if (recentAppList == null) {
                return;
            }
            Iterator<AppCareInfo> iter = recentAppList.iterator();
            while (iter.hasNext()) {
                AppCareInfo info = iter.next();
                if (info != null && riskList.contains(info.getPackageName())) {
                    iter.remove();
                }
            }
            // Type 9 is rewritten with the filtered list; for example, with locks for A, B and C
            // and risk list [B], only A and C stay protected.
            putConditions(9, ProcessInfoMatcher.wrapProcessInfos(recentAppList));
        }
    }
}
