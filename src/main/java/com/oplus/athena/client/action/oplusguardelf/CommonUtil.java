/*
 * Static helpers that gather package lists and yes/no facts about apps from platform managers, the
 * package manager, secure settings and dumped notification-service output. Audio detection goes
 * from the audio pid list, through the running processes, to their packages. getAudioPackages then
 * filters those packages by notification state parsed from a notification dump, while
 * getPlaybackPackages adds the packages that the playing processes depend on. Dumps are written to
 * a temporary file, read line by line and deleted in a finally block. Four static switches are
 * changed by setters and read by isChargingEnabled, isScreenOffEnabled and isExemptType, and every
 * caller in the process shares them.
 */
package com.oplus.athena.client.action.oplusguardelf;

import android.app.ActivityManager;
import android.app.OplusActivityManager;
import android.app.OplusNotificationManager;
import android.app.OplusWhiteListManager;
import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.provider.Settings;

import com.oplus.app.OplusAppInfo;
import com.oplus.util.OplusProcDependData;

import app.system.SystemAppsHelper;
import app.clear.StartupFilterManager;
import app.filter.CommonFilterList;
import app.helper.DependUtils;
import app.helper.DumpUtils;
import app.helper.NativeMethodWrapper;
import app.util2.Logger;
import app.process.ProcessInfoTracker;
import athena.core.AthenaContext;
import recent.task.RecentTaskUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds no instance state; every member is static, so the switches below are shared by all
 * callers.
 */
public class CommonUtil {
  private static final String TAG = "CommonUtil";
  private static final String FLAGS = "flags=0x";
  private static final String PKG_NAME = "pkg=";
  /**
   * Sensor, screen-off and charging start on and wakelock starts off, until a setter changes them.
   */
  private static boolean sensorEnabled = true;
  private static boolean screenOffEnabled = true;
  private static boolean chargingEnabled = true;
  private static boolean wakelockEnabled = false;

  /**
   * Asks the notification manager whether the package should be kept alive for the current user;
   * any exception yields false, so a failing query reads as not navigating.
   */
  public static boolean isPkgNavigating(String pkgName) {
    boolean isNavi = false;
    try {
      final OplusNotificationManager notificationManager = new OplusNotificationManager();
      isNavi = notificationManager.shouldKeepAlive(pkgName, NativeMethodWrapper.getCurrentUser());
      if (isNavi) {
        Logger.debugAssert(TAG, "isPkgNavigating: pkg(" + pkgName + ") is navigating.");
      }
    } catch (Exception ex) {
      Logger.debugAssert(TAG, "isPkgNavigating: exception");
    }
    return isNavi;
  }

  /**
   * Looks the package up and tests FLAG_SYSTEM; an unknown package leaves PackageInfo null and so
   * gives false.
   */
  public static boolean isSystemApp(Context ctx, String pkg) {
    PackageManager pm = ctx.getPackageManager();
    PackageInfo pi = null;
    try {
      pi = pm.getPackageInfo(pkg, PackageManager.GET_META_DATA);
    } catch (PackageManager.NameNotFoundException e) {
        // ignore
    }
    return pi != null && (pi.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
  }

  public static void setChargingEnabled(boolean enableCharging) {
     chargingEnabled = enableCharging;
  }

  public static void setSensorEnabled(boolean enabled) {
    sensorEnabled = enabled;
  }

  public static void setScreenOffEnabled(boolean enabled) {
    screenOffEnabled = enabled;
  }

  public static void setWakelockEnabled(boolean enabled) {
    wakelockEnabled = enabled;
  }

  /**
   * Collects the package of every service item in each dependency record for the pid, in
   * first-seen order and without repeats. NoSuchMethodError is caught as well as Exception, so a
   * platform without getProcDependency gives an empty list instead of failing the caller.
   */
  public static List<String> getDependentPackages(int pid) {
        List<String> pkgLists = new ArrayList<>();
        try {
            final OplusActivityManager activityManager = new OplusActivityManager();
            final List<OplusProcDependData> oppProcs = activityManager.getProcDependency(pid);
            if ((oppProcs != null) && (!oppProcs.isEmpty())) {
                for (OplusProcDependData oppProc : oppProcs) {
                    for (OplusProcDependData.ProcItem serviceProc : oppProc.mServices) {
                        if (!pkgLists.contains(serviceProc.packageName)) {
                            pkgLists.add(serviceProc.packageName);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            Logger.debugAssert(TAG, "get top app depend list error: " + ex);
        } catch (NoSuchMethodError noSuchMethodError) {
            Logger.debugAssert(TAG, "get top app depend list error: " + noSuchMethodError);
        }
        return pkgLists;
    }

    /**
     * Same walk as the pid overload, but the dependency records are looked up by process name and
     * uid.
     */
    public static List<String> getDependentPackages(String processName, int uid) {
        List<String> pkgLists = new ArrayList<>();
        try {
            final OplusActivityManager activityManager = new OplusActivityManager();
            final List<OplusProcDependData> oppProcs = activityManager.getProcDependency(processName, uid);
            if ((oppProcs != null) && (!oppProcs.isEmpty())) {
                for (OplusProcDependData oppProc : oppProcs) {
                    for (OplusProcDependData.ProcItem serviceProc : oppProc.mServices) {
                        if (!pkgLists.contains(serviceProc.packageName)) {
                            pkgLists.add(serviceProc.packageName);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            Logger.debugAssert(TAG, "get top app depend list error: " + ex);
        } catch (NoSuchMethodError noSuchMethodError) {
            Logger.debugAssert(TAG, "get top app depend list error: " + noSuchMethodError);
        }
        return pkgLists;
    }

    /**
     * Returns the label from the package manager, or "" when the package is not installed.
     */
    public static String getAppLabel(Context ctx, String pkg) {
        String appLabel = "";
        PackageManager pm = ctx.getPackageManager();
        ApplicationInfo info = null;
        try {
            info = pm.getApplicationInfo(pkg, PackageManager.GET_META_DATA);
        } catch (final PackageManager.NameNotFoundException e) {
            Logger.infoAssert(TAG, "failed getAppLabel "+ e);
        }
        if (info != null) {
            appLabel += pm.getApplicationLabel(info).toString();
        }
        return appLabel;
    }

    /**
     * GET_UNINSTALLED_PACKAGES lets the lookup also match packages removed with their data kept;
     * returns null, after an error log, when nothing matches.
     */
    public static ApplicationInfo getApplicationInfo(Context ctx, String pkg) {
        ApplicationInfo info = null;
        PackageManager pm = ctx.getPackageManager();
        try {
            info = pm.getApplicationInfo(pkg, PackageManager.GET_UNINSTALLED_PACKAGES);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.error(TAG, "getApplicationInfo: failed getApplicationInfo. pkgName=" + pkg);
        }

        return info;
    }

    /**
     * Appends to pkgList, in place, the packages each pid depends on, skipping those already
     * present and "system"; a null argument makes it a no-op. Example: pids [100], pkgList [a],
     * and dependencies of 100 [a, b, system] leave pkgList as [a, b].
     */
    public static void addAssociatedApps(ArrayList<Integer> pids, ArrayList<String> pkgList) {
        if ((pids == null) || (pkgList == null)) {
            return;
        }

        int pid = 0;

        for (int i = 0; i < pids.size(); i++) {
            List<String> associatedPkgList = null;
            pid = pids.get(i);
            try {
                associatedPkgList = CommonUtil.getDependentPackages(pid);
            } catch (Exception ex) {
                Logger.debugAssert(TAG, "getAssociatedAppForPid Exception");
            }
            if (associatedPkgList == null) {
                continue;
            }

            String pkgNameNew = "";
            for (int j = 0; j < associatedPkgList.size(); j++) {
                pkgNameNew = associatedPkgList.get(j);
                if (!pkgList.contains(pkgNameNew) && !"system".equals(pkgNameNew)) {
                    pkgList.add(pkgNameNew);
                    Logger.debugAssert(TAG,"getAssociatedAppForPid pid=" + pid + ", associated pkg(" + pkgNameNew + ")");
                }
            }
        }
    }

    /**
     * Returns the token after key on a dump line, up to the next space, or "" when an input is
     * empty or no value can be cut out. The last character of the line is left out of the search.
     * Example: "NotificationRecord(x: pkg=com.a user=0 flags=0x62 y)" gives "com.a" for "pkg=" and
     * "62" for "flags=0x".
     */
    private static String parseValueAfterKey(String dumpLine, String key) {
        String pkgName = "";
        if (dumpLine == null || dumpLine.equals("") || key == null || key.equals("")) {
            return pkgName;
        }
        int start =  dumpLine.indexOf(key) + key.length();
        int end =  dumpLine.length() - 1;
        if (start < 0 || start > end) {
            return pkgName;
        }
        String rest = dumpLine.substring(start, end);
        if (rest == null || rest.equals("")) {
            return pkgName;
        }
        // A value with no space after it gives index -1, so "" is returned.
        int index = rest.indexOf(" ");
        if (index >= 0 && index <= rest.length()) {
            pkgName = rest.substring(0, index);
        }
        return pkgName;
    }

    /**
     * Returns packages of running processes that hold audio pids, filtered by notification state.
     * When the dump reports mNotificationNoClear, only packages named on NoClearNotification lines
     * qualify; otherwise a package qualifies if its notifications are off or one of its records
     * has a flag bit from 0x22.
     */
    public static ArrayList<String> getAudioPackages(Context ctx) {
        ArrayList<String> pkgList = new ArrayList<>();
        List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = ProcessInfoTracker.getRunningProcesses2();
        // Builds a string such as "pids:12:34"; splitting on ':' gives [pids, 12, 34], so real
        // pids start at index 1, and a lone "pids" means there are no audio pids.
        String audiopids = "pids" + SystemAppsHelper.getAudioPids(ctx).stream().map(pid -> ":" + pid).collect(java.util.stream.Collectors.joining());
        Logger.debugAssert(TAG, "audio pids: " + audiopids);
        if (audiopids == null) {
            return pkgList;
        }

        String[] audiopidarr = audiopids.split(":");
        if(audiopidarr.length <= 1){
            return pkgList;
        }

        ArrayList<String> safeAudioPkgList = new ArrayList<>();
        ArrayList<String> noificationPkgList = new ArrayList<>();
        // One notification dump fills both lists: safeAudioPkgList gets packages whose records
        // carry a 0x22 flag bit, and noificationPkgList gets the NoClearNotification entries.
        boolean hasNoClearNotification = parseNotificationRecords(ctx, safeAudioPkgList, noificationPkgList);
        for (int i = 1; i < audiopidarr.length; i++) {
            int pid = Integer.parseInt(audiopidarr[i]);
            for (final ActivityManager.RunningAppProcessInfo appProcess : runningAppProcesses) {
                // Processes named "system" never contribute packages.
                if (appProcess.processName.equals("system")) {
                    continue;
                }
                if (pid == appProcess.pid) {
                    for (String pkgName : appProcess.pkgList) {
                        if (hasNoClearNotification) {
                            if (noificationPkgList.contains(pkgName)) {
                                pkgList.add(pkgName);
                                Logger.debugAssert(TAG, "getAudioList: add audio list: " + pkgName);
                            }
                        } else {
                            // An unknown package counts as enabled (see isNotificationEnabled), so
                            // it is added only if it is in safeAudioPkgList.
                            boolean isNotificationEnable = isNotificationEnabled(ctx, pkgName);
                            Logger.debugAssert(TAG, "notification enable:" + isNotificationEnable + ", audio package: " + pkgName);
                            if (!isNotificationEnable || safeAudioPkgList.contains(pkgName)) {
                                pkgList.add(pkgName);
                            }
                        }
                    }
                    // Only the first process whose pid matches is used; all of its packages have
                    // been tested by now.
                    break;
                }
            }
        }
        return pkgList;
    }

    /**
     * registerReceiver with a null receiver returns the last sticky ACTION_BATTERY_CHANGED
     * broadcast without registering anything. Any non-zero EXTRA_PLUGGED means charging, and a
     * missing sticky intent means false.
     */
    public static boolean isCharging(Context context) {
      Intent batteryChangedIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
      boolean isCharging = false;
      if (batteryChangedIntent != null) {
          int plugType = batteryChangedIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
          if (plugType != 0) {
              isCharging = true;
          }
          Logger.debugAssert(TAG, "getChargStateScreenOff: plugType=" + plugType);
      }
        return isCharging;
    }

    /**
     * The secure setting holds a component such as "com.example.ime/.ImeService", and the part
     * before '/' ("com.example.ime") is returned. An unset, empty or slash-less value keeps the
     * hard-coded fallback package.
     */
    public static String getDefaultInputMethod(Context ctx) {
        String defIM = "com.sohu.inputmethod.sogouoem";
        String defaultInputMethod = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD);
        if (defaultInputMethod != null && !defaultInputMethod.isEmpty()) {
            int index = defaultInputMethod.indexOf("/");
            if (index != -1) {
                defIM = defaultInputMethod.substring(0, index);
            }
        } else {
            Logger.debugAssert(TAG, "can't get default input method");
        }
        Logger.debugAssert(TAG, "input method=" + defIM);
        return defIM;
    }

    /**
     * Copies the kill-restart list into a new ArrayList, so callers may change the result without
     * touching the source list.
     */
    public static ArrayList<String> getProtectedPackages(Context context) {
        List<String> protectedApps = StartupFilterManager.getInstance().getKillRestartList();
        return new ArrayList<>(protectedApps);
    }

    public static boolean isChargingEnabled() {
        return chargingEnabled;
    }

    public static boolean isScreenOffEnabled() {
        return screenOffEnabled;
    }

    /**
     * True only for "wakelock" while its switch is on, or for "sensor" while its switch is on.
     * With the defaults, "sensor" is exempt and "wakelock" is not; null or any other type gives
     * false.
     */
    public static boolean isExemptType(String type) {
        if (wakelockEnabled && "wakelock".equals(type)) {
            return true;
        } else if (sensorEnabled && "sensor".equals(type)) {
            return true;
        }
        return false;
    }

    /**
     * Returns the global white list fetched with argument 101; getGlobalWhiteList2 uses the
     * no-argument form.
     */
    public static List<String> getWhiteList(Context context) {
        OplusWhiteListManager whiteListManager = new OplusWhiteListManager(context);
        final List<String> globalWhiteList = whiteListManager.getGlobalWhiteList(101);
        return globalWhiteList;
    }

    /**
     * Dumps the notification service with the "noClear" argument and appends each non-empty
     * package named after "NoClearNotification:" to outLists. Returns true if any line contains
     * "mNotificationNoClear:", whatever follows that marker. A missing dump returns false and
     * leaves outLists untouched.
     */
    public static boolean loadNoClearNotifications(Context context, ArrayList<String> outLists) {
        boolean isNoClearNoifi = false;
        File logFile = DumpUtils.dumpServiceToFileWithArg(context, "notification", "noClear");
        if (logFile == null || !logFile.exists()) {
            return isNoClearNoifi;
        }
        try (BufferedReader reader = new BufferedReader(new FileReader((logFile)))) {
            String line = "";
            while ((line = reader.readLine()) != null) {
                if (line.contains("NoClearNotification:")) {
                    // "NoClearNotification:" is 20 characters long, so the rest of the line after
                    // the marker is taken as the package.
                    String pkgName = line.substring(line.indexOf("NoClearNotification:") + 20);
                    if (pkgName != null && !"".equals(pkgName)) {
                        outLists.add(pkgName);
                    }
                    continue;
                }
                if (line.contains("mNotificationNoClear:")) {
                    isNoClearNoifi = true;
                    Logger.debugAssert(TAG, "NoClear Noti true");
                }
            }
        } catch (IOException ex) {
            Logger.infoAssert(TAG, "failed parsing dumpsys notification  " + ex);
        } finally {
            if (logFile.exists()) {
                logFile.delete();
            }
        }
        return isNoClearNoifi;
    }

    /**
     * Parses a full notification dump. Non-record lines feed outAudio (NoClearNotification
     * entries) and the returned flag (mNotificationNoClear present). NotificationRecord lines that
     * have both a package and hex flags add the package to outSafe when a 0x22 bit is set. Both
     * lists are appended to, not cleared, and a package may be added more than once.
     */
    public static boolean parseNotificationRecords(Context context, ArrayList<String> outSafe, ArrayList<String> outAudio) {
        boolean isNoClearNoifi = false;
        File logFile = DumpUtils.dumpServiceToFile(context, "notification");
        if (logFile == null || !logFile.exists()) {
            return isNoClearNoifi;
        }
        try (BufferedReader reader = new BufferedReader(new FileReader((logFile)))) {
            String line = "";
            while ((line = reader.readLine()) != null) {
                if (!line.contains("NotificationRecord")) {
                    if (line.contains("NoClearNotification:")) {
                        String pkgName = line.substring(line.indexOf("NoClearNotification:") + 20);
                        if (pkgName != null && !"".equals(pkgName)) {
                            outAudio.add(pkgName);
                        }
                        continue;
                    }
                    if (line.contains("mNotificationNoClear:")) {
                        isNoClearNoifi = true;
                    }
                    continue;
                }

                String pkgName = parseValueAfterKey(line, PKG_NAME);
                String flags = parseValueAfterKey(line, FLAGS);
                if (pkgName == null || pkgName.equals("") || flags == null || flags.equals("")) {
                    continue;
                }
                int b = -1;
                try {
                    // The flags are hex digits after "0x"; a malformed value leaves b at -1, and
                    // the line is logged and skipped.
                    b = Integer.parseInt(flags.trim(), 16);
                } catch (NumberFormatException ignore) {
                    // ignore
                }

                if (-1 != b) {
                    // The mask 2 | 32 is 0x22. Example: flags 0x62 & 0x22 = 0x22, so the package
                    // is added; flags 0x10 & 0x22 = 0, so it is not.
                    int flag = 2 | 32;
                    if ((b & flag) != 0) {
                        outSafe.add(pkgName);
                    }
                } else {
                    Logger.debugAssert(TAG, "parsing dumpsys notification fail: " + line);
                }
            }
        } catch (IOException ex) {
            Logger.infoAssert(TAG, "failed parsing dumpsys notification  " + ex);
        } finally {
            if (logFile.exists()) {
                logFile.delete();
            }
        }
        return isNoClearNoifi;
    }

    public static List<String> getGlobalWhiteList2(Context context) {
        OplusWhiteListManager whiteListManager = new OplusWhiteListManager(context);
        final List<String> globalWhiteList = whiteListManager.getGlobalWhiteList();
        return globalWhiteList;
    }

    /**
     * Returns the text between the first "[ " and the last " ]"; for example, "a[ x y ]b" gives "x
     * y". Both markers must be present with the opening one first, or substring throws.
     */
    public static String extractBracketedText(String originalString) {
        String ret = "";
        ret += originalString.substring(originalString.indexOf("[ ") + 2, originalString.lastIndexOf(" ]"));
        return ret;
    }

    /**
     * Unlike getAudioPackages, applies no notification filter: each package of each non-system
     * audio process is kept once, and then the packages those processes depend on are appended
     * through addAssociatedApps.
     */
    public static ArrayList<String> getPlaybackPackages(Context ctx) {
        ArrayList<Integer> playbackPids = new ArrayList<Integer>();
        ArrayList<String> pkgList = new ArrayList<>();
        String audiopids = "pids" + SystemAppsHelper.getAudioPids(ctx).stream().map(pid -> ":" + pid).collect(java.util.stream.Collectors.joining());
        Logger.debugAssert(TAG, "getPlaybackPkgList: audio pids: " + audiopids);
        if(audiopids == null){
            return pkgList;
        }

        List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = ProcessInfoTracker.getRunningProcesses2();
        String[] audiopidarr = audiopids.split(":");
        for (int i = 1, audioPidLen = audiopidarr.length; i < audioPidLen; i++) {
            int pid = Integer.parseInt(audiopidarr[i].toString());
            for (int p = 0; p < runningAppProcesses.size(); p++) {
                final ActivityManager.RunningAppProcessInfo appProcess = runningAppProcesses.get(p);
                if (pid == appProcess.pid && !appProcess.processName.equals("system")) {
                    for (String pkgName : appProcess.pkgList) {
                        if (!pkgList.contains(pkgName)) {
                            pkgList.add(pkgName);
                            // A pid is recorded only when it contributes a new package, so
                            // dependency lookups cover just those processes; the same pid can be
                            // recorded more than once.
                            playbackPids.add(pid);
                            Logger.debugAssert(TAG, "getPlaybackPkgList: playback process pid(" + pid + "), add pkg:" + pkgName);
                        }
                    }
                    break;
                }
            }
        }
        CommonUtil.addAssociatedApps(playbackPids, pkgList);
        return pkgList;
    }

    /**
     * Synchronized on the CommonUtil class, so concurrent calls to this method run one at a time;
     * the list comes straight from CommonFilterList.
     */
    public static synchronized ArrayList<String> getCachedPackages() {
        return CommonFilterList.getRecentLockPackages();
    }

    /**
     * Lists the package of each top-app entry and skips entries without an ApplicationInfo; an
     * exception is logged, and whatever was collected before it is returned.
     */
    public static List<String> getTopAppPackages(Context mContext) {
        List<String> pkgList = new ArrayList<>();

        try {
            final OplusActivityManager activityManager = new OplusActivityManager();
            List<OplusAppInfo> appInfos = activityManager.getAllTopAppInfos();
            for (int i = 0; i < appInfos.size(); ++i) {
                OplusAppInfo appInfo = appInfos.get(i);
                if (appInfo != null && appInfo.appInfo != null) {
                    pkgList.add(appInfo.appInfo.packageName);
                }
            }
        } catch (Exception e) {
            Logger.errorThrowable(TAG, "getTopApps exception.", e);
        }
        return pkgList;
    }

    /**
     * Returns the package's uid, or -1 when it is not installed; isNotificationEnabled relies on
     * -1 as that marker.
     */
    public static int getPackageUid(Context ctx, String pkg) {
        int uid = -1;
        PackageManager pm = ctx.getPackageManager();
        ApplicationInfo info = null;
        try {
            info = pm.getApplicationInfo(pkg, PackageManager.GET_META_DATA);
        } catch (final PackageManager.NameNotFoundException e) {
            Logger.infoAssert(TAG, "failed get uid for package  " + e);
        }
        if (info != null) {
            uid = info.uid;
        }
        return uid;
    }

    /**
     * Returns the live wallpaper's package, or "" when getWallpaperInfo gives null, as it does for
     * a static image wallpaper.
     */
    public static String getWallpaperPackage(Context context) {
        String pkgName = "";
        WallpaperManager wallpaperManager = WallpaperManager.getInstance(context);
        if (wallpaperManager == null) {
            Logger.debugAssert(TAG, "WallpaperManager is null");
            return pkgName;
        }
        final WallpaperInfo wallpaperInfo = wallpaperManager.getWallpaperInfo();
        if (wallpaperInfo == null) {
            Logger.debugAssert(TAG, "WallpaperInfo is null");
            return pkgName;
        } else {
            pkgName = wallpaperInfo.getPackageName();
            Logger.debugAssert(TAG, "getWallpaperPkg pkgName:" + pkgName);
        }
        return pkgName;
    }

    /**
     * Unknown packages (uid -1) count as enabled; for any other package the answer comes from
     * NativeMethodWrapper for that package and uid.
     */
    public static boolean isNotificationEnabled(Context context, String pkg) {
        boolean isNotificationEnabled = false;
        int uid = getPackageUid(context, pkg);
        if (uid == -1) {
            isNotificationEnabled = true;
        } else {
            isNotificationEnabled = NativeMethodWrapper.areNotificationsEnabled(pkg, uid);
        }
        return isNotificationEnabled ;
    }

    /**
     * A plain substring test, so a match anywhere counts; for example, "com.oplus.camera.extra"
     * matches. A null name throws.
     */
    public static boolean isVendorCamera(String packageName) {
        return packageName.contains("com.oplus.camera");
    }

    public static boolean isVendorPackage(String packageName) {
        // Needs a dot on both sides: "com.oplus.x" matches and "oplus.x" does not.
        return packageName.contains(".oplus.");
    }

    /**
     * Packages of the current user's recent tasks, each once, in task order.
     */
    public static List<String> getRecentTaskPkgs() {
        List<String> pkgs = new ArrayList<>();
        List<ActivityManager.RecentTaskInfo> tasks =
                RecentTaskUtils.getRecentTasks2(NativeMethodWrapper.getCurrentUser());
        if (tasks == null) {
            return pkgs;
        }
        for (ActivityManager.RecentTaskInfo task : tasks) {
            // Tasks without a base intent or component are skipped; the contains check keeps the
            // first occurrence, so the order follows the task list.
            ComponentName component = task.baseIntent != null ? task.baseIntent.getComponent() : null;
            if (component != null && !pkgs.contains(component.getPackageName())) {
                pkgs.add(component.getPackageName());
            }
        }
        return pkgs;
    }

    /**
     * True while music is playing on the device (AudioManager.isMusicActive).
     */
    public static boolean isPlayerMode() {
        // When peekInstance returns null, no AudioManager is fetched and the answer is false.
        AthenaContext athena = AthenaContext.peekInstance();
        AudioManager am = athena == null ? null
                : (AudioManager) athena.getContext().getSystemService(Context.AUDIO_SERVICE);
        return am != null && am.isMusicActive();
    }

    /**
     * Adds the packages whose processes play audio now to out, and returns whether a call is in
     * progress.
     */
    public static boolean collectAudioDecodePkgs(Context ctx, ArrayList<String> out) {
        // out is appended to, not cleared, and it also receives the associated packages that
        // getPlaybackPackages adds.
        out.addAll(getPlaybackPackages(ctx));
        return DependUtils.isTelecomRunning(ctx);
    }

    /**
     * A guard-elf entry names a package, optionally followed by a process (":name") or a
     * component ("/class"); the package is the part before the first ':' or '/'. Null gives "".
     */
    public static String getPkgName(String apkFullName) {
        if (apkFullName == null) {
            return "";
        }
        // The name is trimmed first and then cut at whichever of ':' or '/' comes first. Example:
        // " com.a:remote/x " trims to "com.a:remote/x" with the colon at 5 and the slash at 12, so
        // end is 5 and the result is "com.a"; "com.a/.Main" gives "com.a".
        String pkg = apkFullName.trim();
        int end = pkg.length();
        int colon = pkg.indexOf(':');
        int slash = pkg.indexOf('/');
        if (colon >= 0) {
            end = colon;
        }
        if (slash >= 0 && slash < end) {
            end = slash;
        }
        return pkg.substring(0, end);
    }
}
