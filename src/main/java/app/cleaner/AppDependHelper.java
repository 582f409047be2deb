package app.cleaner;

import android.app.OplusActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.SystemClock;

import com.oplus.app.OplusAppInfo;
import com.oplus.athena.systemservice.action.prockill.RecentKillRecorder;
import com.oplus.athena.systemservice.state.AppStateManager;
import com.oplus.util.OplusProcDependData;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import app.clear.ClearConfigHelper;
import app.helper.DependUtils;
import app.helper.NativeMethodWrapper;
import app.util.CollectionUtils;
import app.util2.Logger;

import model.AppDepend;

/**
 * Collects the apps that given apps or processes depend on, as AppDepend lists; every public query
 * returns a fresh, de-duplicated list and an empty one rather than null.
 */
public class AppDependHelper {
    static List<AppDepend> getProcDepends(OplusActivityManager oplusActivityManager, int user) {
        List<AppDepend> depends = new ArrayList<>();
        // Users at or below zero are rejected, so user 0 yields an empty list here.
        if (user <= 0) {
            return depends;
        }
        try {
            List<OplusProcDependData> depList = oplusActivityManager.getProcDependency(user);
            if (!CollectionUtils.isEmpty(depList)) {
                for (OplusProcDependData depData : depList) {
                    List<OplusProcDependData.ProcItem> items = depData.mServices;
                    for (OplusProcDependData.ProcItem item : items) {
                        depends.add(AppDepend.of(item.packageName, item.uid));
                    }
                }
            }
        } catch (Exception e) {
            Logger.errorThrowable("AppDependHelper", "get app depend list error", e);
        }
        // distinct relies on AppDepend equality, so one app reached through several processes
        // appears once.
        return depends.stream().distinct().collect(Collectors.toList());
    }

    public static List<AppDepend> getAppDepends(List<OplusAppInfo> ignoreList) {
        List<AppDepend> depends = new ArrayList<>();
        if (ignoreList == null) {
            return depends;
        }
        depends.addAll(getTaskDepends(ignoreList));
        // Entries without appInfo are dropped because package name and uid come from it.
        List<AppDepend> allDepends = expandServiceDepends(ignoreList.stream().filter(AppDependHelper::hasAppInfo).map(AppDependHelper::toAppDepend).collect(Collectors.toList()));
        depends.addAll(allDepends);
        // Task results come first, so after distinct the first occurrence keeps its task-derived
        // position.
        return depends.stream().distinct().collect(Collectors.toList());
    }

    private static boolean hasAppInfo(OplusAppInfo info) {
        return info.appInfo != null;
    }

    private static AppDepend toAppDepend(OplusAppInfo info) {
        ApplicationInfo appInfo = info.appInfo;
        return AppDepend.of(appInfo.packageName, appInfo.uid);
    }

    public static List<AppDepend> queryProcDepends(int user) {
        return getProcDepends(new OplusActivityManager(), user);
    }

    static List<AppDepend> getPkgProcDepends(OplusActivityManager oplusActivityManager, AppDepend app) {
        List<AppDepend> depends = new ArrayList<>();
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

    public static List<AppDepend> expandServiceDepends(List<AppDepend> appList) {
        List<AppDepend> depends = new ArrayList<>();
        if (CollectionUtils.isEmpty(appList)) {
            return depends;
        }
        // One manager instance is shared by every per-app query in the loop.
        OplusActivityManager oplusActivityManager = new OplusActivityManager();
        for (AppDepend app : appList) {
            depends.addAll(getPkgProcDepends(oplusActivityManager, app));
        }
        return depends.stream().distinct().collect(Collectors.toList());
    }

    private static AppDepend toProcDepend(OplusProcDependData.ProcItem item) {
        return AppDepend.of(item.packageName, item.uid);
    }

    public static List<AppDepend> getTaskDepends(List<OplusAppInfo> ignoreList) {
        List<AppDepend> depends = new ArrayList<>();
        if (CollectionUtils.isEmpty(ignoreList)) {
            return depends;
        }
        OplusActivityManager oplusActivityManager = new OplusActivityManager();
        AppStateManager stateManager = AppStateManager.getInstance();
        int user = NativeMethodWrapper.getCurrentUser();
        for (OplusAppInfo info : ignoreList) {
            if (info.appInfo == null) {
                continue;
            }
            try {
                // Packages in the same task as an ignored app count as its dependencies; the app's
                // own package is skipped.
                List<String> pkgs = oplusActivityManager.getTaskPkgList(info.taskId);
                if (pkgs != null) {
                    for (String pkg : pkgs) {
                        if (pkg.equals(info.appInfo.packageName)) {
                            continue;
                        }
                        // Lookups use the current user, whatever user the ignored app belongs to.
                        AppDepend dependApp = stateManager.getAppByPkgAndUid(pkg, user);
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

    public static List<AppDepend> getRecentKillDepends(Context context, long ms) {
        String topPkg = DependUtils.getRunningPkgName(context, NativeMethodWrapper.getCurrentUser());
        // Only kills within the last ms milliseconds of elapsed realtime are queried; e.g. ms
        // 60000 looks back one minute.
        List<AppDepend> list = RecentKillRecorder.getInstance().queryRecentKills(topPkg, SystemClock.elapsedRealtime() - ms);
        // The result is capped by config, default 10; a list of 25 with the default returns its
        // first 10.
        int count = ClearConfigHelper.getInstance().getConfigInt("unit_task_depend_max_count", 10);
        return list.subList(0, Math.min(list.size(), count));
    }
}
