/*
 * Gathers the apps that other apps depend on and turns each result into a package-and-uid
 * AppCareInfo, mostly by asking the platform activity manager. getAppDepends joins two sources:
 * apps sharing a task with each given app, from getTaskDepends, and apps serving the given apps'
 * processes, from expandServiceDepends, which calls getPkgProcDepends once per app with one shared
 * manager. Manager failures are logged, and whatever was collected before the failure is kept.
 * getRecentKillDepends reads instead the kills that ClearSystemService.killProcess records.
 */
package app.cleaner;

import android.app.OplusActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.SystemClock;

import com.oplus.app.OplusAppInfo;
import com.oplus.athena.systemservice.action.prockill.RecentKillRecorder;
import com.oplus.athena.systemservice.state.SystemStateManager;
import com.oplus.util.OplusProcDependData;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import app.clear.ClearConfigHelper;
import app.helper.DependUtils;
import app.helper.NativeMethodWrapper;
import app.util.CollectionUtils;
import app.util2.Logger;

import process.info.AppCareInfo;

/**
 * Collects the apps that given apps or processes depend on, as AppCareInfo lists; every public query
 * returns a fresh, de-duplicated list and an empty one rather than null.
 */
public class AppDependHelper {
    /**
     * Only a positive user value is queried; 0 or below returns the empty list at once. Each
     * dependency record contributes every ProcItem in its mServices, and an exception part-way
     * keeps the items already added.
     */
    static List<AppCareInfo> getProcDepends(OplusActivityManager oplusActivityManager, int user) {
        List<AppCareInfo> depends = new ArrayList<>();
        if (user <= 0) {
            return depends;
        }
        try {
            List<OplusProcDependData> depList = oplusActivityManager.getProcDependency(user);
            if (!CollectionUtils.isEmpty(depList)) {
                for (OplusProcDependData depData : depList) {
                    List<OplusProcDependData.ProcItem> items = depData.mServices;
                    for (OplusProcDependData.ProcItem item : items) {
                        depends.add(AppCareInfo.of(item.packageName, item.uid));
                    }
                }
            }
        } catch (Exception e) {
            Logger.errorThrowable("AppDependHelper", "get app depend list error", e);
        }
        // distinct relies on AppCareInfo equality, so one app reached through several processes
        // appears once.
        return depends.stream().distinct().collect(Collectors.toList());
    }

    public static List<AppCareInfo> getAppDepends(List<OplusAppInfo> ignoreList) {
        List<AppCareInfo> depends = new ArrayList<>();
        if (ignoreList == null) {
            return depends;
        }
        // Task dependencies go in first, so after distinct an app found by both sources keeps its
        // task-side position: task [B] and service [B, C] give [B, C].
        depends.addAll(getTaskDepends(ignoreList));
        // Entries without appInfo are dropped before the service lookup, as getTaskDepends also
        // skips them.
        List<AppCareInfo> allDepends = expandServiceDepends(ignoreList.stream().filter(AppDependHelper::hasAppInfo).map(AppDependHelper::toAppDepend).collect(Collectors.toList()));
        depends.addAll(allDepends);
        return depends.stream().distinct().collect(Collectors.toList());
    }

    private static boolean hasAppInfo(OplusAppInfo info) {
        return info.appInfo != null;
    }

    private static AppCareInfo toAppDepend(OplusAppInfo info) {
        ApplicationInfo appInfo = info.appInfo;
        return AppCareInfo.of(appInfo.packageName, appInfo.uid);
    }

    public static List<AppCareInfo> queryProcDepends(int user) {
        return getProcDepends(new OplusActivityManager(), user);
    }

    /**
     * Queries by the app's package and uid; NoSuchMethodError is caught along with exceptions, so
     * a manager lacking this overload yields an empty list rather than a crash.
     */
    static List<AppCareInfo> getPkgProcDepends(OplusActivityManager oplusActivityManager, AppCareInfo app) {
        List<AppCareInfo> depends = new ArrayList<>();
        if (app == null) {
            return depends;
        }
        try {
            List<OplusProcDependData> depList = oplusActivityManager.getProcDependency(app.getPackageName(), app.getUid());
            if (!CollectionUtils.isEmpty(depList)) {
                for (OplusProcDependData depData : depList) {
                    depends.addAll(depData.mServices.stream().map(AppDependHelper::toProcDepend).collect(Collectors.toList()));
                }
            }
        } catch (Exception | NoSuchMethodError e) {
            Logger.errorThrowable("AppDependHelper", "get app depend list error", e);
        }
        return depends.stream().distinct().collect(Collectors.toList());
    }

    public static List<AppCareInfo> expandServiceDepends(List<AppCareInfo> appList) {
        List<AppCareInfo> depends = new ArrayList<>();
        if (CollectionUtils.isEmpty(appList)) {
            return depends;
        }
        // One manager serves every app in the loop, and since getPkgProcDepends catches its own
        // failures, one app's error does not stop the rest.
        OplusActivityManager oplusActivityManager = new OplusActivityManager();
        for (AppCareInfo app : appList) {
            depends.addAll(getPkgProcDepends(oplusActivityManager, app));
        }
        return depends.stream().distinct().collect(Collectors.toList());
    }

    private static AppCareInfo toProcDepend(OplusProcDependData.ProcItem item) {
        return AppCareInfo.of(item.packageName, item.uid);
    }

    public static List<AppCareInfo> getTaskDepends(List<OplusAppInfo> ignoreList) {
        List<AppCareInfo> depends = new ArrayList<>();
        if (CollectionUtils.isEmpty(ignoreList)) {
            return depends;
        }
        OplusActivityManager oplusActivityManager = new OplusActivityManager();
        SystemStateManager stateManager = SystemStateManager.getInstance();
        // Every task package is resolved for the current user, whatever user the ignored app
        // belongs to.
        int user = NativeMethodWrapper.getCurrentUser();
        for (OplusAppInfo info : ignoreList) {
            if (info.appInfo == null) {
                continue;
            }
            try {
                // A failure for one app's task is logged and the loop moves on to the next app.
                List<String> pkgs = oplusActivityManager.getTaskPkgList(info.taskId);
                if (pkgs != null) {
                    for (String pkg : pkgs) {
                        // The app's own package is skipped, so only other packages in the same
                        // task count as its dependencies.
                        if (pkg.equals(info.appInfo.packageName)) {
                            continue;
                        }
                        AppCareInfo dependApp = stateManager.getAppByPkgAndUid(pkg, user);
                        if (dependApp != null) {
                            depends.add(dependApp);
                        }
                    }
                }
            } catch (Exception | NoSuchMethodError e) {
                Logger.debugAssert("AppDependHelper", "get top app depend list error: " + e);
            }
        }
        return depends.stream().distinct().collect(Collectors.toList());
    }

    /**
     * The context is not read. The cutoff is ms before now on the elapsedRealtime clock, e.g.
     * 60000 at an uptime of 500000 asks for kills since 440000, recorded against the current top
     * activity's package.
     */
    public static List<AppCareInfo> getRecentKillDepends(Context context, long ms) {
        String topPkg = DependUtils.getTopActivityPackage();
        List<AppCareInfo> list = RecentKillRecorder.getInstance().queryRecentKills(topPkg, SystemClock.elapsedRealtime() - ms);
        // The result is capped at the configured count, default 10, keeping the first entries: 15
        // kills give the first 10. The count must not be negative for subList, and the returned
        // list is a subList view of what queryRecentKills gave.
        int count = ClearConfigHelper.getInstance().getPrefInt("unit_task_depend_max_count", 10);
        return list.subList(0, Math.min(list.size(), count));
    }
}
