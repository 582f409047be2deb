/*
 * Gathers facts about the device and its packages for freezing decisions: the network type,
 * install times, how long a package has been idle, and which packages are tied to the home screen,
 * the live wallpaper, custom Quick Settings tiles, the input method, startup allow lists or the
 * recent-apps lock list. Most methods query a system service, a setting or a content provider once
 * and return a list, a package name or a flag. Lookup failures are mostly logged and turned into
 * an empty, zero or false result, but getWidgetPackages returns null, and getDesktopPackages uses
 * that null to fall back to a launcher table query. getIdleMinutes combines a caller-owned map of
 * stop times with the install time and the "base_time" preference from PackageNameUtils.
 */
package app.frozen;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;

import com.oplus.util.OplusCommonConfig;

import app.clear.StartupFilterManager;

import app.util2.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class PackageStatsUtils {
    /**
     * @return 0 无网络, 1 移动网络, 2 WiFi
     */
    public static int getNetworkType(Context context) {
        // Returns 0 when no active network is available. Otherwise WiFi is checked before mobile,
        // and a connection still in progress already counts, so WiFi connecting while mobile is
        // connected gives 2.
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivityManager.getActiveNetworkInfo();
        if (null == network || !network.isAvailable()) {
            return 0;
        }
        NetworkInfo.State wifi = NetworkInfo.State.UNKNOWN;
        NetworkInfo wifiNetwork = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (wifiNetwork != null) {
            wifi = wifiNetwork.getState();
        }
        NetworkInfo.State mobile = NetworkInfo.State.UNKNOWN;
        NetworkInfo mobileNetwork = connectivityManager
                .getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (mobileNetwork != null) {
            mobile = mobileNetwork.getState();
        }
        if (NetworkInfo.State.CONNECTED == wifi || NetworkInfo.State.CONNECTING == wifi) {
            return 2;
        }
        if (NetworkInfo.State.CONNECTED == mobile || NetworkInfo.State.CONNECTING == mobile) {
            return 1;
        }
        return 0;
    }

    /**
     * Returns the package's first install time in epoch milliseconds, or 0 when the package is not
     * found.
     */
    public static long getAppInstallTime(Context context, String pkgName) {
        long intallTime = 0;
        try {
            intallTime = context
                    .getPackageManager()
                    .getPackageInfo(pkgName, 0).firstInstallTime;

        } catch (PackageManager.NameNotFoundException e) {
            Logger.debugAssert("SyveFen.Settings", "getAppInstallTime " + e);
        }

        return intallTime;
    }

    /**
     * Returns whole minutes since the package was last seen stopped, falling back to its install
     * time and then to the stored base time. Each result is clamped to at least 0, and an empty
     * package name gives 0.
     */
    public static long getIdleMinutes(Context context,
                                      ConcurrentHashMap<String, Long> stopTimes, String pkgName) {
        long timeStamp = System.currentTimeMillis();
        if (TextUtils.isEmpty(pkgName)) {
            return 0;
        }

        long lastStopTimestamp = 0;
        if (stopTimes.get(pkgName) != null) {
            lastStopTimestamp = stopTimes.get(pkgName);
            // For example, a stop time recorded 90.5 minutes ago gives 90. A stop time a year or
            // more in the past is ignored, and the install-time path below is used instead.
            long idleTimeMinutes = (timeStamp - lastStopTimestamp) / 60000L;
            // 525600 minutes = 365 days
            if (idleTimeMinutes < 525600L) {
                return (idleTimeMinutes > 0 ? idleTimeMinutes : 0);
            }
        }

        // When the package is not found, installTime is 0, so timeSinceIntall counts minutes since
        // the epoch.
        long installTime = getAppInstallTime(context, pkgName);
        long timeSinceIntall = (timeStamp - installTime) / 60000L;
        long baseTime = PackageNameUtils.getLongPreference(context,
                "base_time");
        if (baseTime != -1) {
            // Installed after the base time and less than a year ago: the install time is used.
            // Otherwise the idle time starts at the base time, which caps it for packages that
            // were installed earlier.
            if (installTime >= baseTime
                    && timeSinceIntall < 525600L) {
                return timeSinceIntall > 0 ? timeSinceIntall : 0;
            }
            // For example, a base time 2 days old gives 2880 minutes, even for a package installed
            // long before it.
            long timeSinceBaseLine = (timeStamp - baseTime) / 60000L;
            return timeSinceBaseLine > 0 ? timeSinceBaseLine : 0;
        } else {
            // Without a stored base time, only the install time is used.
            return timeSinceIntall > 0 ? timeSinceIntall : 0;
        }
    }

    /**
     * True only when the current wallpaper is a live wallpaper owned by pkgName. A static
     * wallpaper has no WallpaperInfo, so the list stays empty and the result is false.
     */
    public static boolean isLiveWallpaper(Context context, String pkgName) {
        ArrayList<String> liveWallPaperList = new ArrayList<>();
        WallpaperManager wallpaperManager = WallpaperManager.getInstance(context);
        if (wallpaperManager == null) {
            return false;
        }
        WallpaperInfo wallpaper = wallpaperManager.getWallpaperInfo();
        if (TextUtils.isEmpty(pkgName)) {
            return false;
        }
        if (wallpaper != null) {
            liveWallPaperList.add(wallpaper.getPackageName());
        }
        boolean ret = liveWallPaperList.contains(pkgName);
        if (ret) {
            Logger.debugAssert("SyveFen.Settings", "isLiveWallpaper pkgName:"
                    + PackageNameUtils.maskPackageName(pkgName) + ",liveWallPaperList:" + liveWallPaperList);
        }

        return ret;
    }

    /**
     * Apps plugged into the system UI: the current live wallpaper or a custom Quick Settings tile.
     */
    public static boolean isPluginApp(Context context, String pkgName) {
        return isLiveWallpaper(context, pkgName) || isShownInStatusBar(context, pkgName);
    }

    /**
     * The packages with a widget or item on the launcher desktop.
     */
    public static ArrayList<String> getPluginApps(Context context) {
        return getDesktopPackages(context);
    }

    /**
     * Reads the global "auto_time" setting. Only the exact string "1" counts as enabled, and a
     * missing value counts as disabled.
     */
    public static boolean isAutoTimeEnabled(Context context) {
        boolean autoTimeEnabled = false;
        String autoTime = null;
        autoTime = android.provider.Settings.Global.getString(context.getContentResolver(),
                "auto_time");
        autoTimeEnabled = (autoTime != null && autoTime.equals("1"));
        return autoTimeEnabled;
    }

    /**
     * Searches the Quick Settings tile spec list for a custom tile owned by pkgName. Built-in
     * tiles without the "custom(" prefix are skipped.
     */
    public static boolean isShownInStatusBar(Context context, String pkgName) {
        String defaultTileList = Settings.Secure.getString(context.getContentResolver(),
                "sysui_qs_tiles");
        if (TextUtils.isEmpty(defaultTileList)) {
            return false;
        }
        String[] arrayOfString = defaultTileList.split(",");
        for (String tileInfo : arrayOfString) {
            if (tileInfo.startsWith("custom(")) {
                // Strips the 7-character "custom(" prefix and the closing parenthesis, so
                // "custom(com.a/.Tile)" yields "com.a/.Tile" for ComponentName to parse.
                String componentInfo = tileInfo.substring(7, tileInfo.length() - 1);
                ComponentName componentName = ComponentName
                        .unflattenFromString(componentInfo);
                if (componentName != null
                        && componentName.getPackageName().equals(pkgName)) {
                    Logger.debugAssert("SyveFen.Settings", "showInStatusBar "
                            + PackageNameUtils.maskPackageName(pkgName) + ",defaultTileList:"
                            + defaultTileList);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Concatenates the boot allow list and the associate-start allow list from
     * StartupFilterManager. A package in both lists appears twice.
     */
    public static ArrayList<String> getStartUpList() {
        ArrayList<String> startUpStringList = new ArrayList<>();
        StartupFilterManager startupFilterManager = StartupFilterManager.getInstance();
        startUpStringList.addAll(startupFilterManager.getBootAllowList());
        startUpStringList.addAll(startupFilterManager.getAssociateStartAllowList());
        // The joined string is built only when Logger.assertPanic is set, so the loop adds no work
        // when that logging is off.
        if (Logger.assertPanic) {
            StringBuilder startUpList = new StringBuilder();
            for (String startUp : startUpStringList) {
                startUpList.append(startUp).append(",");
            }
            Logger.debugAssert("SyveFen.Settings", "getStartUpList : " + startUpList);
        }

        return startUpStringList;
    }

    /**
     * Returns the package part of the default input method ID. The hardcoded package above is used
     * when the setting is empty or contains no "/".
     */
    public static String getDefaultInputMethod(Context context) {
        String inputMethod = "com.sohu.inputmethod.sogouoem";
        String imeId = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.DEFAULT_INPUT_METHOD);
        if (imeId == null || imeId.isEmpty()) {
            Logger.debugAssert("SyveFen.Settings", "can't get default input method");
            return inputMethod;
        }

        // An IME ID has the form "package/service", so "com.a/.Ime" gives "com.a".
        int imeIdx = imeId.indexOf("/");
        if (imeIdx != -1) {
            inputMethod = imeId.substring(0, imeIdx);
        }

        return inputMethod;
    }

    /**
     * Lists the package of each enabled activity that handles MAIN/LAUNCHER. A package with
     * several launcher activities appears once for each activity.
     */
    public static ArrayList<String> getLauncherPackages(Context mContext) {
        ArrayList<String> launcherList = new ArrayList<>();

        PackageManager mPm = mContext.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> mApps = mPm.queryIntentActivities(intent, 0);
        for (ResolveInfo info : mApps) {
            ActivityInfo ai = info.activityInfo;
            if (ai == null) {
                continue;
            }
            String pkgStr = ai.packageName;
            if (pkgStr == null) {
                continue;
            }
            if (!ai.enabled) {
                continue;
            }
            launcherList.add(pkgStr);
        }

        return launcherList;
    }

    /**
     * Resolves the default HOME activity and returns its package, or "" when nothing resolves or
     * the resolved package is "android".
     */
    public static String getHomePackage(Context mContext) {
        String defaultHome = "";
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        ResolveInfo resolveInfo = mContext.getPackageManager().resolveActivity(
                intent, 0);
        if (resolveInfo != null && resolveInfo.activityInfo != null) {
            if (resolveInfo.activityInfo.packageName != null
                    && !resolveInfo.activityInfo.packageName.equals("android")) {
                defaultHome = resolveInfo.activityInfo.packageName;
            }
        }

        return defaultHome;
    }

    /**
     * Asks the launcher settings provider, through a provider call, for the packages that have
     * widgets. Returns null when the resolver or the provider is unavailable, the call throws, or
     * the call returns no bundle. Callers use that null to choose a fallback.
     */
    @TargetApi(24)
    public static ArrayList<String> getWidgetPackages(Context context) {
        ArrayList<String> widgetPackageName = null;
        ContentProviderClient mContentProviderClient = null;

        try {
            ContentResolver contentResolver = context.getContentResolver();
            if (contentResolver == null) {
                return null;
            }
            mContentProviderClient = contentResolver
                    .acquireUnstableContentProviderClient(
                            "com.android.launcher.settings");
            if (mContentProviderClient == null) {
                return null;
            }
            Bundle extra = new Bundle();
            // The caller's own package name is passed as the call argument, and the reply list is
            // read under "package_name_list".
            Bundle res = mContentProviderClient
                    .call("requestGetWidgetPackageName", context.getPackageName(), extra);
            if (res != null) {
                widgetPackageName = res.getStringArrayList("package_name_list");
            }
        } catch (Exception e) {
            Logger.infoAssert("SyveFen.Settings", e.toString());
        } finally {
            // The unstable client is released in finally, so it is closed both after a successful
            // call and after one that threw.
            if (mContentProviderClient != null) {
                try {
                    mContentProviderClient.close();
                } catch (Exception e) {
                    Logger.infoAssert("SyveFen.Settings", e.toString());
                }
            }
        }

        return widgetPackageName;
    }

    /**
     * Uses the widget package list when the provider call works. Otherwise it queries the
     * launcher's item table for rows whose itemType is 5. A failed query or a null cursor gives an
     * empty list.
     */
    public static ArrayList<String> getDesktopPackages(Context context) {
        ArrayList<String> widgetPackageName = getWidgetPackages(context);
        if (widgetPackageName != null) {
            return widgetPackageName;
        }

        ArrayList<String> desktopPackages = new ArrayList<>();
        Cursor cursor = null;
        ContentResolver contentResolver = context.getContentResolver();
        Uri uri = Uri.parse("content://com.android.launcher.settings/singledesktopitems?notify=true");
        String[] projection = new String[]{"packageName", "className"};
        String selection = "itemType = ?";
        String[] selectionArgs = new String[1];
        selectionArgs[0] = String.valueOf(5);
        try {
            cursor = contentResolver.query(uri, projection, selection, selectionArgs, null);
        } catch (Exception e) {
            Logger.infoAssert("SyveFen.Settings", e.toString());
        }
        if (cursor != null) {
            int pkgIndex = cursor.getColumnIndex("packageName");
            // Rows with a null package are skipped. Duplicates are kept, because each matching row
            // adds an entry.
            while (cursor.moveToNext()) {
                String pkgName = cursor.getString(pkgIndex);
                if (pkgName != null) {
                    desktopPackages.add(pkgName);
                }
            }
        }
        if (cursor != null) {
            cursor.close();
        }

        return desktopPackages;
    }

    /**
     * Reads the recent lock list from the platform's common config as "package#userId" entries,
     * keeping only the packages whose user matches the context's user. For example, with user 0,
     * "com.a#0" is kept and "com.a#10" is dropped.
     */
    public static ArrayList<String> getRecentLockList(Context context) {
        ArrayList<String> recentLockList = new ArrayList<>();

        try {
            Object recentProperty = OplusCommonConfig.getInstance()
                    .getConfigInfo("recent_lock_list", 1);
            if (recentProperty != null) {
                ArrayList<String> temp = ((Bundle) recentProperty)
                        .getStringArrayList("recent_lock_list");
                String skipStr = "skip invalid content: ";
                if (temp != null) {
                    for (String item : temp) {
                        // Entries without "#" cannot carry a user ID, so they are logged and
                        // skipped.
                        if (!item.contains("#")) {
                            Logger.debugAssert("SyveFen.Settings", skipStr + item);
                            continue;
                        }
                        String[] st = item.split("#");

                        String pkgName = st[0];
                        String str = st[1];
                        int userId = context.getUserId();
                        // An entry with nothing after "#" is skipped without being added.
                        if (!TextUtils.isEmpty(str)) {
                            if ((userId == Integer.parseInt(str))
                                    && !TextUtils.isEmpty(pkgName)) {
                                recentLockList.add(pkgName);
                            }
                        }
                    }
                }
            }
        } catch (NoSuchMethodError e) {
            Logger.error("SyveFen.Settings", "get recent lock list get error: " + e);
        } catch (Exception e) {
            Logger.error("SyveFen.Settings", "get recent lock get error: " + e);
            Logger.infoAssert("SyveFen.Settings", e.toString());
        }

        Logger.debugAssert("SyveFen.Settings", "getRecentLockList: " + recentLockList);
        return recentLockList;
    }

    /**
     * Treats a package as installed when the package manager has any record of it.
     * GET_UNINSTALLED_PACKAGES makes that lookup also return packages that were removed but kept
     * their data.
     */
    public static boolean isPackageInstalled(Context context, String pkgName) {
        PackageInfo packageInfo;
        try {
            packageInfo = context.getPackageManager().getPackageInfo
                    (pkgName, PackageManager.GET_UNINSTALLED_PACKAGES);
        } catch (PackageManager.NameNotFoundException e) {
            packageInfo = null;
        }

        return packageInfo != null;
    }

    /**
     * 是否有进程名与包名相同的进程在运行
     */
    public static boolean isProcessRunning(
            List<ActivityManager.RunningAppProcessInfo> processInfoList, String pkgName) {
        if (processInfoList == null || processInfoList.isEmpty() || TextUtils.isEmpty(pkgName)) {
            return false;
        }
        // The match is made against each running process name, not against its package list, so
        // only a process named exactly pkgName makes the result true. An empty or null list, or an
        // empty name, gives false.
        for (ActivityManager.RunningAppProcessInfo info : processInfoList) {
            for (int j = 0; j < info.pkgList.length; j++) {
                if (pkgName.equals(info.processName)) {
                    Logger.debugAssert("SyveFen.Settings", "is Running "
                            + PackageNameUtils.maskPackageName(pkgName));
                    return true;
                }
            }
        }
        return false;
    }
}
