/*
 * Answers which apps are currently tied to some system resource or state, returning each as an
 * AppCareInfo of package and uid. Most lookups read a list from AthenaAmManagerProxy and resolve
 * it through SystemStateManager by package, uid or package-and-user, or through
 * DependUtils.toPackageUserList. Wallpaper lookups combine WallpaperManager, LiveWallpaperManager
 * and a reflective WallpaperManager call for each user. dump prints several of these lists plus
 * the AOD flag and each running user's recent tasks for diagnostics.
 */
package app.cleaner;

import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.ArraySet;
import android.util.SparseArray;

import com.oplus.app.OplusAppInfo;
import com.oplus.app.PackageStateInfo;
import com.oplus.athena.systemservice.state.SystemStateManager;
import com.oplus.athena.systemservice.state.StateManager;
import com.oplus.athena.systemservice.transact.AthenaAmManagerProxy;
import com.oplus.athena.systemservice.utils.LiveWallpaperManager;

import app.clear.ClearConfigHelper;
import app.clear.StartupFilterManager;
import app.helper.DependUtils;
import app.helper.NativeMethodWrapper;
import app.util.CollectionUtils;
import app.util.CommonUtils;
import app.util2.Logger;

import athena.core.AthenaContext;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import app.system.SystemAppsHelper;
import widget.WidgetUtils;
import recent.task.MiniProgramRecentTaskProvider;
import recent.task.RecentTaskProvider;

import process.info.AppCareInfo;

public class SystemResState {
    /**
     * Read-only map from a navigation package to an extra package, passed with the gps_depend
     * setting name to ClearConfigHelper when getGpsDepends builds its remap.
     */
    public static final Map<String, String> packageRemap = Collections.unmodifiableMap(new HashMap<String, String>() {{
        put("com.autonavi.minimap", "com.amap.ams");
    }});

    /**
     * Read-only activity class names; add or remove on these lists throws
     * UnsupportedOperationException.
     */
    public static final List<String> appBrandActivities = Collections.unmodifiableList(Arrays.asList(
            "com.tencent.mm.plugin.appbrand.ui.AppBrandUI",
            "com.tencent.mm.plugin.appbrand.ui.AppBrandInToolsUI",
            "com.tencent.mm.plugin.appbrand.ui.AppBrandPreLoadingUI"
    ));

    public static final List<String> launcherActivities = Collections.singletonList("com.nearme.instant.platform.AppLauncherActivity");

    public static List<AppCareInfo> getAudioDepends() {
        return DependUtils.toPackageUserList(AthenaAmManagerProxy.getInstance().getScreenRecordList());
    }

    public static List<AppCareInfo> getGpsDepends() {
        ArrayList<String> list = AthenaAmManagerProxy.getInstance().getNavigationList();
        // A null or empty navigation list returns a new empty list without reading the config.
        if (CollectionUtils.isEmpty(list)) {
            return new ArrayList<>();
        }
        // For each navigation package the map contains, its mapped package is looked up too:
        // navigation list [X] with X mapped to Y resolves both X and Y.
        Map<String, String> map = ClearConfigHelper.getInstance().getStringMapInto("gps_depend", packageRemap);
        List<String> tempList = new ArrayList<>(list);
        for (String pkg : list) {
            String key = map.get(pkg);
            if (map.containsKey(pkg)) {
                tempList.add(key);
            }
        }
        return SystemStateManager.getInstance().getAppsByPackages(tempList);
    }

    public static List<AppCareInfo> getPerceptibleDepends() {
        ArrayList<Integer> list = AthenaAmManagerProxy.getInstance().getVisibleWindowList();
        // The visible-window list holds uids, so apps are resolved by uid rather than by package.
        return SystemStateManager.getInstance().getAppsByUids(list);
    }

    public static boolean isMiniProgramActivity(String activityName) {
        return StartupFilterManager.getInstance().matchesMiniProgramClass(activityName);
    }

    private static AppCareInfo toAppDepend(OplusAppInfo info) {
        ApplicationInfo appInfo = info.appInfo;
        return AppCareInfo.of(appInfo.packageName, appInfo.uid);
    }

    private static boolean containsUid(List<Integer> userIds, AppCareInfo depend) {
        return userIds.contains(depend.getUid());
    }

    private static AppCareInfo toStateDepend(PackageStateInfo info) {
        return AppCareInfo.of(info.getPackageName(), info.getUid());
    }

    /**
     * Sections are written in a fixed order, each under its bracketed label; only the AOD state is
     * a number, 1 when enabled and 0 otherwise. fd, prefix, args and i are not read.
     */
    public static void dump(FileDescriptor fd, PrintWriter writer, String prefix, String[] args, int i) {
        Context context = AthenaContext.peekInstance().getContext();

        // The AUDIO section uses getAudioAppDepends, not getAudioDepends, so it shows audio focus,
        // audio record and system running apps.
        DependUtils.dumpList(writer, getAudioAppDepends(context), "[AUDIO]");
        DependUtils.dumpList(writer, getGpsDepends(), "[GPS]");
        DependUtils.dumpList(writer, getVpnDepends(), "[VPN]");
        DependUtils.dumpList(writer, getBluetoothDepends(), "[BLUETOOTH]");
        DependUtils.dumpList(writer, WidgetUtils.getWidgetDepends(context), "[WIDGET]");
        DependUtils.dumpList(writer, getPerceptibleDepends(), "[PERCEPTIBLE]");
        DependUtils.dumpList(writer, getPipAppDepends(), "[PIP]");
        DependUtils.dumpList(writer, getLiveWallpaperDepends(context), "[LIVEWP]");
        DependUtils.dumpList(writer, getForegroundDepends(context), "[FG]");
        DependUtils.dumpInt(writer, DependUtils.isAodEnabled(context) ? 1 : 0, "[AOD]");

        dumpRecentTasks(writer, context);
    }

    private static void dumpRecentTasks(PrintWriter pw, Context context) {
        for (Integer userId : CommonUtils.listRunningUsers()) {
            RecentTaskProvider recentTask = new RecentTaskProvider(userId);
            // One provider is built per running user and its list is dumped under RecentTask- plus
            // the user id.
            DependUtils.dumpList(pw, recentTask.getRecentAppInfos(Integer.MAX_VALUE), "RecentTask-" + userId);
        }
    }

    public static List<AppCareInfo> getRunningUsersWallpaperDepends(Context context) {
        return getWallpaperDepends(context, CommonUtils.listRunningUsers());
    }

    public static List<AppCareInfo> getForegroundDepends(Context context) {
        ArrayMap<Integer, ArrayList<String>> topMap = AthenaAmManagerProxy.getInstance().getTopApps();
        if (topMap == null || topMap.isEmpty()) {
            // With a null or empty top-app map, the result comes from DependUtils' top app infos
            // alone, deduplicated, and the focus check below is skipped.
            return DependUtils.getTopAppInfos(context).stream().map(SystemResState::toAppDepend).distinct().collect(Collectors.toList());
        }

        ArrayList<AppCareInfo> list = new ArrayList<>();
        SystemStateManager stateManager = SystemStateManager.getInstance();
        for (Map.Entry<Integer, ArrayList<String>> entry : topMap.entrySet()) {
            int userId = entry.getKey();
            ArrayList<String> pkgList = entry.getValue();
            if (pkgList != null) {
                for (String pkg : pkgList) {
                    // The map key is a user id; the app's uid is that user's install of the package.
                    AppCareInfo depend = stateManager.getAppByPkgAndUid(pkg, userId);
                    // list.contains drops later repeats across users and leaves insertion order
                    // intact.
                    if (depend != null && !list.contains(depend)) {
                        list.add(depend);
                    }
                }
            }
        }

        // The focused package is added when no entry in the list has that package name, bringing
        // in every app SystemStateManager returns for it.
        String pkg = DependUtils.getCurrentFocusPackage();
        boolean contain = false;
        for (AppCareInfo app : list) {
            if (app.getPackageName().equals(pkg)) {
                contain = true;
                break;
            }
        }

        if (!contain) {
            list.addAll(SystemStateManager.getInstance().getAppsByPackage(pkg));
        }
        return list;
    }

    public static List<AppCareInfo> getActiveDepends() {
        return DependUtils.toPackageUserList(AthenaAmManagerProxy.getInstance().getVpnConnections());
    }

    public static List<AppCareInfo> getBackgroundDepends() {
        return DependUtils.toPackageUserList(AthenaAmManagerProxy.getInstance().getWidgets());
    }

    public static List<AppCareInfo> getLiveWallpaperDepends(Context context) {
        List<Integer> users = new ArrayList<>();
        // Only the current user is checked here, while getRunningUsersWallpaperDepends covers
        // every running user.
        users.add(NativeMethodWrapper.getCurrentUser());
        return getWallpaperDepends(context, users);
    }

    public static List<AppCareInfo> getVpnDepends() {
        List<Integer> users = new ArrayList<>();
        users.add(NativeMethodWrapper.getCurrentUser());
        return getDependsForUsers(users);
    }

    public static List<AppCareInfo> getPinnedDepends() {
        return DependUtils.toPackageUserList(AthenaAmManagerProxy.getInstance().getDefaultDialers());
    }

    public static List<AppCareInfo> getNotificationDepends() {
        return DependUtils.toPackageUserList(AthenaAmManagerProxy.getInstance().getDefaultSmsApps());
    }

    public static List<AppCareInfo> getNonWhitelistedDepends() {
        List<AppCareInfo> allServices = DependUtils.toPackageUserList(AthenaAmManagerProxy.getInstance().getForegroundServices());
        StartupFilterManager filter = StartupFilterManager.getInstance();
        List<String> excludedPkgs = filter.getGlobalBlackList();
        // An empty global black list leaves every foreground-service app in; otherwise an app is
        // dropped by package name, whatever its uid.
        if (excludedPkgs.isEmpty()) {
            return allServices;
        }
        List<AppCareInfo> validServices = new ArrayList<>();
        for (AppCareInfo app : allServices) {
            if (!excludedPkgs.contains(app.getPackageName())) {
                validServices.add(app);
            }
        }
        return validServices;
    }

    public static List<AppCareInfo> getSystemDepends() {
        return DependUtils.toPackageUserList(AthenaAmManagerProxy.getInstance().getDefaultLaunchers());
    }

    private static List<AppCareInfo> getUserDepends(Context context, List<Integer> users) {
        List<AppCareInfo> depends = new ArrayList<>();
        SystemStateManager stateManager = SystemStateManager.getInstance();
        for (int userId : users) {
            // Each user's launcher package is looked up for that user; users whose launcher does
            // not resolve add nothing.
            AppCareInfo depend = stateManager.getAppByPkgAndUid(DependUtils.getLauncherPackage(context, userId), userId);
            if (depend != null) {
                depends.add(depend);
            }
        }
        return depends;
    }

    public static List<AppCareInfo> getCurrentUserDepends(Context context) {
        int user = NativeMethodWrapper.getCurrentUser();

        List<Integer> users = new ArrayList<>();
        users.add(user);

        return getUserDepends(context, users);
    }

    private static List<AppCareInfo> getWallpaperDepends(Context context, List<Integer> users) {
        // An ArraySet keeps each app once even when several sources below name it, and the
        // returned list follows the set's order, not the lookup order.
        Set<AppCareInfo> depends = new ArraySet<>();

        SystemStateManager stateManager = SystemStateManager.getInstance();
        for (Integer userId : users) {
            String pkgName = getWallpaperPackage(context, userId);
            if (pkgName != null) {
                AppCareInfo depend = stateManager.getAppByPkgAndUid(pkgName, userId);
                if (depend != null) {
                    depends.add(depend);
                }
            }

            String livePkg = LiveWallpaperManager.getInstance().getLiveWallpaperAsUser(userId);
            // The live wallpaper package is skipped when it equals the one WallpaperManager
            // reported, saving a second lookup.
            if (livePkg != null && !livePkg.equals(pkgName)) {
                AppCareInfo depend = stateManager.getAppByPkgAndUid(livePkg, userId);
                if (depend != null) {
                    depends.add(depend);
                }
            }

            // The reflective lookup runs for which values 32 and 16 on every user; a null answer
            // from either is simply not added.
            AppCareInfo depend = getWallpaperInfoDepend(stateManager, userId, 32);
            if (depend != null) {
                depends.add(depend);
            }

            depend = getWallpaperInfoDepend(stateManager, userId, 16);
            if (depend != null) {
                depends.add(depend);
            }
        }
        return new ArrayList<>(depends);
    }

    private static List<AppCareInfo> getDependsForUsers(List<Integer> users) {
        return getActiveDepends().stream().filter(item -> containsUid(users, item)).collect(Collectors.toList());
    }

    public static List<AppCareInfo> getBluetoothDepends() {
        // The bluetooth list holds uids, resolved like the visible-window list in
        // getPerceptibleDepends.
        ArrayList<Integer> uids = AthenaAmManagerProxy.getInstance().getBluetoothList();
        return SystemStateManager.getInstance().getAppsByUids(uids);
    }

    /**
     * Gives null when the user has no live wallpaper, since WallpaperManager returns no
     * WallpaperInfo then, or when no manager is available.
     */
    public static String getWallpaperPackage(Context context, int userId) {
        WallpaperManager wallpaperManager = WallpaperManager.getInstance(context);
        if (wallpaperManager != null) {
            WallpaperInfo wallpaperInfo = wallpaperManager.getWallpaperInfo(userId);
            if (wallpaperInfo != null) {
                return wallpaperInfo.getPackageName();
            }
        }
        return null;
    }

    /**
     * Returns null when the class wrapper gives none, when no info or no package name comes back,
     * or when reflection fails; the failure is logged with which and userId.
     */
    private static AppCareInfo getWallpaperInfoDepend(SystemStateManager stateManager, int userId, int which) {
        try {
            Class<?> wallpaperManagerClass = NativeMethodWrapper.getWallpaperManagerClass();
            if (wallpaperManagerClass == null) {
                return null;
            }
            // static getWallpaperInfo(userId, which) is looked up reflectively
            Method getWallpaperInfo = wallpaperManagerClass.getMethod("getWallpaperInfo", int.class, int.class);
            // invoke with a null receiver works only for a static method; otherwise it throws and
            // the catch below returns null.
            WallpaperInfo wallpaperInfo = (WallpaperInfo) getWallpaperInfo.invoke(null, userId, which);
            if (wallpaperInfo == null) {
                Logger.debugAssert("SystemResState", "which:" + which + " wallpaperInfo is empty, userId:" + userId);
                return null;
            }
            String pkgName = wallpaperInfo.getPackageName();
            if (TextUtils.isEmpty(pkgName)) {
                Logger.debugAssert("SystemResState", "which:" + which + " packageName is empty, userId:" + userId);
                return null;
            }
            return stateManager.getAppByPkgAndUid(pkgName, userId);
        } catch (Exception e) {
            Logger.errorThrowable("SystemResState", "getWallpaperInfo " + which + " in user " + userId, e);
        }
        return null;
    }

    public static List<AppCareInfo> getPipAppDepends() {
        // Every package state for code 13 becomes a package and uid pair, with duplicates removed.
        return StateManager.getInstance().getPackageStates(13).stream().map(SystemResState::toStateDepend).distinct().collect(Collectors.toList());
    }

    public static List<AppCareInfo> getRunningAppDepends() {
        ArrayList<AppCareInfo> list = new ArrayList<>();

        SparseArray<String> audioFocusList = AthenaAmManagerProxy.getInstance().getAudioFocusList();
        SparseArray<String> audioRecordList = AthenaAmManagerProxy.getInstance().getAudioRecordList();
        SystemStateManager stateManager = SystemStateManager.getInstance();
        if (audioFocusList != null) {
            // Iterates backward over the keys, user ids, of both the audio focus and the audio
            // record lists, so an app in both appears twice; each resolves to that user's app.
            for (int i = audioFocusList.size() - 1; i >= 0; i--) {
                AppCareInfo depend = stateManager.getAppByPkgAndUid(audioFocusList.valueAt(i), audioFocusList.keyAt(i));
                if (depend != null) {
                    list.add(depend);
                }
            }
        }
        if (audioRecordList != null) {
            for (int i = audioRecordList.size() - 1; i >= 0; i--) {
                AppCareInfo depend = stateManager.getAppByPkgAndUid(audioRecordList.valueAt(i), audioRecordList.keyAt(i));
                if (depend != null) {
                    list.add(depend);
                }
            }
        }
        // No deduplication is done here, unlike most other queries in this class.
        return list;
    }

    /**
     * System running apps join the audio result only when there are at least two of them: a single
     * such app is left out and the audio list is returned as is.
     */
    public static List<AppCareInfo> getAudioAppDepends(Context context) {
        List<AppCareInfo> systemApps = SystemAppsHelper.getRunningApps(context);
        List<AppCareInfo> runningApps = getRunningAppDepends();
        if (systemApps.size() > 1) {
            return CommonUtils.union(runningApps, systemApps);
        }
        return runningApps;
    }

    /**
     * Collects, in the provider's order, the package names of the current user's mini-program
     * recent tasks for the given flag, skipping null entries and keeping repeats; context and
     * contain are not read.
     */
    public static List<String> getTaskPackages(Context context, int flag, boolean contain) {
        List<String> pkgNames = new ArrayList<>();
        // uid here holds the current user value that the provider is built for.
        int uid = NativeMethodWrapper.getCurrentUser();
        MiniProgramRecentTaskProvider recentTaskProvider = new MiniProgramRecentTaskProvider(uid);
        List<AppCareInfo> list = recentTaskProvider.getRecentAppInfos(flag);
        for (AppCareInfo appDepend : list) {
            if (appDepend != null) {
                pkgNames.add(appDepend.getPackageName());
            }
        }
        return pkgNames;
    }
}
