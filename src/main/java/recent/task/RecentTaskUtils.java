/*
 * Wraps ActivityTaskManager to fetch running tasks and recent tasks for a user. getAllRecentTasks
 * queries the system service directly with flag value 2. getRecentTasks2 first tries a vendor
 * activity manager class loaded through NativeMethodWrapper and reflection, and falls back to the
 * system query with flag value 1 when that yields null. Failures are logged and turned into an
 * empty list, or into null where null is the signal to fall back.
 */
package recent.task;

import android.app.ActivityManager;
import android.app.ActivityTaskManager;
import android.text.TextUtils;

import app.helper.NativeMethodWrapper;

import app.util.CollectionUtils;

import app.util2.Logger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RecentTaskUtils {

    public static List<ActivityManager.RecentTaskInfo> getRecentTasks2(int userId) {
        int maxRecentTasks = ActivityTaskManager.getMaxRecentTasksStatic();
        return getRecentTasksOfType(maxRecentTasks, userId);
    }

    public static List<ActivityManager.RecentTaskInfo> getAllRecentTasks(int userId) {
        int maxRecentTasks = ActivityTaskManager.getMaxRecentTasksStatic();
        return getRecentTasksOfUser(maxRecentTasks, userId);
    }

    /**
     * Any exception from the service call, not only RemoteException, is logged and turned into an
     * empty list, so callers never see null from here.
     */
    public static List<ActivityManager.RecentTaskInfo> queryRecentTasks(int count, int flags, int userId) {
        // a non-positive count means the system maximum
        int maxCount = count <= 0 ? ActivityTaskManager.getMaxRecentTasksStatic() : count;
        try {
            return ActivityTaskManager.getService().getRecentTasks(maxCount, flags, userId).getList();
        } catch (Exception e) {
            Logger.errorThrowable("RecentTask", "getRecentTasks", e);
            return new ArrayList<>();
        }
    }

    /**
     * Returns null when no valid running task comes back, including when getTasks throws
     * SecurityException.
     */
    public static ActivityManager.RunningTaskInfo getTopRunningTask() {
        final List<ActivityManager.RunningTaskInfo> runningTasks = getRunningTasks(1);
        if (runningTasks.isEmpty()) {
            return null;
        }
        return runningTasks.get(0);
    }

    /**
     * Only SecurityException is caught; it leaves runningTasks null and yields an empty list. Null
     * entries and tasks without a base activity package are dropped.
     */
    public static List<ActivityManager.RunningTaskInfo> getRunningTasks(int count) {
        List<ActivityManager.RunningTaskInfo> runningTasks = null;
        try {
            runningTasks = ActivityTaskManager.getInstance().getTasks(count);
        } catch (SecurityException e) {
            Logger.errorThrowable("RecentTask", "getTasks", e);
        }
        List<ActivityManager.RunningTaskInfo> validRunningTasks = new ArrayList<>();
        if (CollectionUtils.isEmpty(runningTasks)) {
            return validRunningTasks;
        }
        for (ActivityManager.RunningTaskInfo task : runningTasks) {
            if (task == null || task.baseActivity == null ||
                    TextUtils.isEmpty(task.baseActivity.getPackageName())) {
                continue;
            }
            validRunningTasks.add(task);
        }
        return validRunningTasks;
    }

    public static List<ActivityManager.RecentTaskInfo> getRecentTasksOfType(int maxNum, int userId) {
        return getRecentTasksWithFallback(maxNum, 1, userId);
    }

    /**
     * Each call creates a new vendor instance through its no-argument constructor and invokes
     * getAllVisibleTasksInfo(int). The returned list is reversed in place, and null is returned
     * when the class is absent or reflection fails, which is what triggers the fallback below.
     */
    public static List<ActivityManager.RecentTaskInfo> getVendorVisibleTasks(int userId) {
        List<ActivityManager.RecentTaskInfo> vendorTasks;
        try {
            Class vendorActivityManagerClass = NativeMethodWrapper.getActivityManagerClass();
            if (vendorActivityManagerClass == null) {
                Logger.warn("RecentTask", "vendor activity manager is not exists");
                return null;
            }
            Object vendorAmsInstance = vendorActivityManagerClass
                    .getDeclaredConstructor().newInstance();
            Method method = vendorActivityManagerClass.getMethod("getAllVisibleTasksInfo", int.class);
            vendorTasks = (List<ActivityManager.RecentTaskInfo>) method.invoke(vendorAmsInstance, userId);
            if (vendorTasks != null) {
                Collections.reverse(vendorTasks);
            }
            return vendorTasks;
        } catch (InstantiationException | InvocationTargetException | NoSuchMethodException | IllegalAccessException e) {
            Logger.errorThrowable("RecentTask", "fail to get all visible recent task", e);
        }
        return null;
    }

    /**
     * The vendor result is cut to a subList view of at most range items; with range 10 and 4
     * vendor tasks all 4 are returned. Range must not be negative on this path, since subList(0,
     * negative) throws.
     */
    public static List<ActivityManager.RecentTaskInfo> getRecentTasksWithFallback(int range, int flags, int userId) {
        final List<ActivityManager.RecentTaskInfo> vendorTasks = getVendorVisibleTasks(userId);
        if (vendorTasks != null) {
            return vendorTasks.subList(0, Math.min(range, vendorTasks.size()));
        }
        Logger.warn("RecentTask", "vendor task list is null, use default");
        return queryRecentTasks(range, flags, userId);
    }

    /**
     * Unlike getRecentTasksOfType, this path never tries the vendor source.
     */
    public static List<ActivityManager.RecentTaskInfo> getRecentTasksOfUser(int maxNum, int userId) {
        return queryRecentTasks(maxNum, 2, userId);
    }
}
