/*
 * Wraps platform and hidden system APIs so that each call catches all exceptions, logs them and
 * returns a fallback instead of throwing. Fallbacks are -1 for user ids, null for objects, and the
 * caller's default for properties. Three lookups are cached in static fields: the process's own
 * user id and two vendor manager classes found by reflection.
 */
package app.helper;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.ActivityThread;
import android.app.INotificationManager;
import android.content.Context;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.ServiceManager;
import android.os.SystemProperties;
import android.os.UserHandle;

import app.util2.Logger;

public class NativeMethodWrapper{
    /**
     * -1 means not yet known; getMyUserId fills it on first success.
     */
    private static int cachedUserId = -1;
    private static Class<?> activityManagerClass;
    private static Class<?> wallpaperManagerClass;

    /**
     * Defaults to true on failure, so a caller that cannot reach the notification service treats
     * notifications as enabled.
     */
    public static boolean areNotificationsEnabled(String pkg, int uid) {
        try {
            return INotificationManager.Stub.asInterface(ServiceManager.getService(Context.NOTIFICATION_SERVICE))
                    .areNotificationsEnabledForPackage(pkg, uid);
        } catch (Exception e) {
            Logger.errorThrowable("NativeMethodWrapper", "failed to get NotificationsEnabledForPackage, package: " + pkg + ",uid: " + uid, e);
        }
        return true;
    }

    public static UserHandle createUserHandle(int i) {
        try {
            return UserHandle.of(i);
        } catch (Exception e) {
            Logger.errorThrowable("NativeMethodWrapper", "createUserHandle", e);
            return null;
        }
    }

    public static boolean getBooleanSystemProperty(String key, boolean def) {
        try {
            return SystemProperties.getBoolean(key, def);
        } catch (Exception e) {
            Logger.errorThrowable("NativeMethodWrapper", "failed to getBooleanSystemProperties, key: " + key + ",def: " + def, e);
        }
        return def;
    }

    public static int getCurrentUser() {
        try {
            return ActivityManager.getCurrentUser();
        } catch (Exception e) {
            Logger.errorThrowable("NativeMethodWrapper", "getCurrentUser", e);
        }
        return -1;
    }

    public static String getSystemProperty(String key, String def) {
        try {
            return SystemProperties.get(key, def);
        } catch (Exception e) {
            Logger.errorThrowable("NativeMethodWrapper", "failed to getSystemProperties, key: " + key + ",def: " + def, e);
        }
        return def;
    }

    public static IBinder getService(String name) {
        try {
            return ServiceManager.getService(name);
        } catch (Exception e) {
            Logger.errorThrowable("NativeMethodWrapper", "failed to getService, name: " + name, e);
        }
        return null;
    }

    /**
     * UserHandle.getUserId divides the uid by the per-user range, so uid 1010123 gives user 10. A
     * failure returns -1, the same value as the cache's unknown marker.
     */
    public static int getUserId(int uid) {
        try {
            return UserHandle.getUserId(uid);
        } catch (Exception e) {
            Logger.errorThrowable("NativeMethodWrapper", "failed to getUserId: " + uid, e);
            return -1;
        }
    }

    /**
     * Caches the class only on success; after a ClassNotFoundException it returns null, and each
     * later call repeats the lookup.
     */
    public static Class<?> getActivityManagerClass() {
        if (activityManagerClass != null) {
            return activityManagerClass;
        }
        try {
            activityManagerClass = Class.forName("android.app.OplusActivityManager");
            return activityManagerClass;
        } catch (ClassNotFoundException e) {
            Logger.errorThrowable("NativeMethodWrapper", "failed to get android.app.OplusActivityManager", e);
            return activityManagerClass;
        }
    }

    @SuppressLint("PrivateApi")
    public static Class<?> getWallpaperManagerClass() {
        if (wallpaperManagerClass != null) {
            return wallpaperManagerClass;
        }
        try {
            wallpaperManagerClass = Class.forName("android.app.OplusWallpaperManager");
            return wallpaperManagerClass;
        } catch (ClassNotFoundException e) {
            Logger.errorThrowable("NativeMethodWrapper", "failed to get android.app.OplusWallpaperManager", e);
            return wallpaperManagerClass;
        }
    }

    /**
     * Uses the current application's PowerManager. If there is no application or the call is
     * refused, the exception is logged and the device stays awake.
     */
    public static void goToSleep(long j) {
        try {
            ActivityThread.currentApplication().getSystemService(PowerManager.class).goToSleep(j);
        } catch (Exception e) {
            Logger.errorThrowable("NativeMethodWrapper", "failed to goToSleep", e);
        }
    }

    /**
     * Because getUserId returns -1 on failure, a failed lookup leaves the cache unset and the next
     * call tries again. The fields are not synchronized, so concurrent first calls may each run
     * the lookup.
     */
    public static int getMyUserId() {
        if (cachedUserId != -1) {
            return cachedUserId;
        }
        try {
            cachedUserId = getUserId(android.os.Process.myUid());
        } catch (Exception e) {
            Logger.errorThrowable("NativeMethodWrapper", "failed to get myUserId", e);
        }
        return cachedUserId;
    }

    public static void removeTask2(int taskId) {
        try {
            ActivityManager.getService().removeTask(taskId);
        } catch (Exception e) {
            Logger.errorThrowable("NativeMethodWrapper", "failed to remove Task, taskId: " + taskId, e);
        }
    }

    public static void setSystemProperty(String key, String val) {
        try {
            SystemProperties.set(key, val);
        } catch (Exception e) {
            Logger.errorThrowable("NativeMethodWrapper", "failed to setSystemProperties, key: " + key + ",val: " + val, e);
        }
    }

    /**
     * Logs success only after setProcessLimit returns normally; a failure logs the requested limit
     * with the exception.
     */
    public static void setProcessLimit2(int maxCached) {
        try {
            ActivityManager.getService().setProcessLimit(maxCached);
            Logger.debugAssert("NativeMethodWrapper", "set max cached success: " + maxCached);
        } catch (Exception e) {
            Logger.errorThrowable("NativeMethodWrapper", "failed to setProcessLimit: " + maxCached, e);
        }
    }
}
