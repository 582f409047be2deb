/*
 * Takes a snapshot of recent tasks once, when constructed, either fetched for a user through
 * RecentTaskUtils.getAllRecentTasks or passed in by the caller. getFilteredRecentTasks walks that
 * snapshot in order and keeps at most max tasks that have a package name and are not rejected by
 * isExcluded, which subclasses override to apply their own filter. getRecentAppInfos maps those
 * kept tasks to AppCareInfo records looked up by package and user.
 */
package recent.task;

import android.app.ActivityManager;
import android.text.TextUtils;

import com.oplus.athena.systemservice.state.SystemStateManager;

import app.process.ProcessInfoTracker;

import app.util.CollectionUtils;

import app.util2.Logger;

import process.info.AppCareInfo;

import java.util.ArrayList;
import java.util.List;

public class RecentTaskProvider {

    /**
     * Never refreshed after construction and may be null or empty, which the filtering method
     * handles by returning an empty list.
     */
    private final List<ActivityManager.RecentTaskInfo> recentTasks;

    public RecentTaskProvider(final int userId) {
        this(RecentTaskUtils.getAllRecentTasks(userId));
    }

    public List<AppCareInfo> getRecentAppInfos(int max) {
        final List<AppCareInfo> appInfos = new ArrayList<>();
        // The cap applies before the AppCareInfo lookup, so tasks with no matching record make the
        // result shorter than max.
        final List<ActivityManager.RecentTaskInfo> recentTaskInfos = getFilteredRecentTasks(max);
        final SystemStateManager appProfile = SystemStateManager.getInstance();
        for (ActivityManager.RecentTaskInfo taskInfo : recentTaskInfos) {
            final String taskPkg = ProcessInfoTracker.getTaskPackageName(taskInfo);
            if (TextUtils.isEmpty(taskPkg)) {
                continue;
            }
            final AppCareInfo info = appProfile.getAppByPkgAndUid(taskPkg, taskInfo.userId);
            if (info != null) {
                appInfos.add(info);
            }
        }
        return appInfos;
    }

    /**
     * Base behaviour keeps every task; this is the hook subclasses override.
     */
    protected boolean isExcluded(final ActivityManager.RecentTaskInfo recentTaskInfo) {
        return false;
    }

    /**
     * For max 2 and tasks [A without package, B, C excluded, D, E], A and C are skipped and the
     * loop stops after D, giving [B, D].
     */
    public List<ActivityManager.RecentTaskInfo> getFilteredRecentTasks(int max) {
        if (max <= 0) {
            Logger.warn("RecentTask", "count " + max + " is less than 0");
            return new ArrayList<>();
        }
        if (CollectionUtils.isEmpty(recentTasks)) {
            Logger.warn("RecentTask", "recent task is null");
            return new ArrayList<>();
        }
        final List<ActivityManager.RecentTaskInfo> allowedTasks = new ArrayList<>();
        for (ActivityManager.RecentTaskInfo taskInfo : recentTasks) {
            if (TextUtils.isEmpty(ProcessInfoTracker.getTaskPackageName(taskInfo))) {
                continue;
            }
            // check exclusion logic
            if (isExcluded(taskInfo)) {
                continue;
            }
            // Checked after the package and exclusion tests, so the loop stops at the first
            // allowed task once the quota is used up.
            if (max <= 0) {
                break;
            }
            allowedTasks.add(taskInfo);
            --max;
        }
        return allowedTasks;
    }

    public RecentTaskProvider(List<ActivityManager.RecentTaskInfo> recentTasks) {
        this.recentTasks = recentTasks;
    }
}
