/*
 * Freezes and unfreezes apps for the current user through OplusPackageManager, and schedules the
 * broadcast that triggers this. scheduleFrozenTasks sends the broadcast at once when called
 * between 02:00 and 06:59. It then arms a repeating RTC alarm, whose night time is stored in the
 * "frozen_alarm_interval" preference. onHandleIntent checks switches, battery, launcher and
 * frequency, then merges the suggested open and close lists. It decides for each package from
 * usage counts or, with the AI switch on and a screen-off trigger, from stored background times
 * compared with a predict map. The context and manager fields are set at the start of each handled
 * intent and are read by the helper methods.
 */
package com.oplus.athena.client.action.syvefen.services;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.OplusPackageManager;
import android.os.SystemClock;

import com.oplus.content.OplusFeatureConfigManager;
import com.oplus.statistics.OplusTrack;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import app.freeze.DaldeLiaSettings;
import app.syvefen.FreezeManager;
import app.util2.Logger;
import model.FreezeAppInfo;
import app.process.ProcessInfoTracker;
import app.frozen.PackageNameUtils;
import app.frozen.PackageStatsUtils;

public class SyveFenService extends IntentService {
    private Context context;
    /**
     * Auto-frozen usage threshold, read again for each intent; 0 means the user turned auto
     * disable off.
     */
    private long frequency;
    private OplusPackageManager packageManager;
    private DevicePolicyManager devicePolicyManager;

    public SyveFenService() {
        super(SyveFenService.class.getSimpleName());
    }

    /**
     * Returns a value from min inclusive to max exclusive, since nextInt(n) yields 0 to n-1, so
     * randomInRange(r, 1, 6) gives an hour from 1 to 5. Negative or reversed bounds give 0, and
     * equal bounds give min without using the generator.
     */
    private static int randomInRange(Random random, int min, int max) {
        if (min < 0 || max < 0 || min > max) {
            return 0;
        } else if (min == max) {
            return min;
        }

        return min + random.nextInt(max - min);
    }

    /**
     * Returns, in seconds, how long an app would have stayed unfrozen; uploadPredictTime reports
     * this as the saving. The stored alarm time is tried first. If it does not give 1 to 86 399
     * 999 ms, the auto-frozen time minus the time since the app went to background is used. With
     * no background time or no predict entry, the result is 0.
     */
    private static long getRemainingPredictTime(Context context, String pkgName, Map<String, String> predictMap) {
        long setTime = PackageNameUtils.getLongPreference(context, "frozen_alarm_interval");
        if (setTime != -1) {
            long crtTime = System.currentTimeMillis();
            long remain = setTime - crtTime;
            if (remain < 0) {
                // the stored alarm time is in the past, take the time left to its next daily occurrence
                remain = 86400000L - (crtTime - setTime) % 86400000L;
            }
            // A remain of exactly 0, or one a full day or more ahead, is not used here, and the
            // background-based estimate is taken instead.
            if (remain > 0 && remain < 86400000L) {
                return remain / 1000L;
            }
        }
        long currentTime = SystemClock.elapsedRealtime();
        long backgroundTime = PackageNameUtils.getFrozenLongPreference(context, pkgName);
        String predictTime = predictMap.get(pkgName);
        if (backgroundTime != -1 && predictTime != null) {
            // The frequency is multiplied by 60 to compare in seconds, so frequency 30 and 600 s
            // elapsed gives 1200 s remaining.
            long elapsed = (currentTime - backgroundTime) / 1000L;
            long remainingToFrozen = FreezeManager.getAutoFrozenTime(context) * 60L - elapsed;
            // When the app has been in background longer than the auto-frozen time the difference
            // is negative; it is clamped to 0, so nothing gets uploaded.
            return remainingToFrozen > 0 ? remainingToFrozen : 0;
        }
        return 0L;
    }

    /**
     * Returns false for any package that must stay unfrozen: exception-list entries, packages
     * prefixed "com.oplus.autotest", packages FreezeManager marks as not frozen, system apps,
     * plugin apps, packages with a running process, and device owner or active admin packages. The
     * checks run in that order and stop at the first match.
     */
    private boolean shouldAutoFreeze(String pkgName, ArrayList<String> exceptionList) {
        if (exceptionList.contains(pkgName)) {
            return false;
        }

        if (pkgName.startsWith("com.oplus.autotest")) {
            return false;
        }

        if (FreezeManager.getInstance().isNotFrozen(context, pkgName)) {
            return false;
        } else if (ProcessInfoTracker.getInstance().isSystemApp(pkgName)) {
            return false;
        } else if (PackageStatsUtils.isPluginApp(context, pkgName)) {
            return false;
        } else if (PackageStatsUtils.isProcessRunning(ProcessInfoTracker.getRunningProcesses2(), pkgName)) {
            return false;
        } else {
            // device owner and active device admin apps are never frozen
            boolean isDeviceAdmin = false;
            // Without a DevicePolicyManager the admin check is skipped and the package counts as
            // freezable.
            if (devicePolicyManager != null) {
                isDeviceAdmin = devicePolicyManager.isDeviceOwnerApp(pkgName);
                List<ComponentName> activeAdmins = devicePolicyManager.getActiveAdmins();
                if (activeAdmins != null) {
                    for (ComponentName admin : activeAdmins) {
                        if (pkgName.equals(admin.getPackageName())) {
                            isDeviceAdmin = true;
                            break;
                        }
                    }
                }
            }
            if (isDeviceAdmin) {
                return false;
            }
        }

        return true;
    }

    /**
     * Called on its own thread after a prediction-driven freeze. It reports the estimated saving
     * in seconds as a common track event with id 20092, and sends no event when the estimate is 0.
     */
    private void uploadPredictTime(String pkgName, Map predictMap) {
        long predictSaveTime = getRemainingPredictTime(context, pkgName, predictMap);
        if (predictSaveTime > 0) {
            Map<String, String> eventMap = new HashMap<>();
            eventMap.put("AF_ai_pkg", pkgName);
            eventMap.put("AF_ai_val", String.valueOf(predictSaveTime));
            eventMap.put("AF_ai_result", "1");
            eventMap.put("AF_ai_version", "1");
            OplusTrack.onCommon(context, String.valueOf(20092), "AF_syvefen_switch", eventMap);
            Logger.info("SyveFen.Settings", "uploadStatics predictSaveTime eventMap:" + eventMap);
        }
    }

    /**
     * Returns true when the app has been in background, measured on the elapsedRealtime clock, at
     * least as long as its predict map entry, which is compared as milliseconds. For example, a
     * stored time of 1 000 000 and a current time of 4 600 000 give 3 600 000 ms, which matches an
     * entry of "3000000".
     */
    private static boolean matchPredictRule(Context context, String pkgName, Map<String, String> predictMap) {
        boolean matchRule = false;
        long currentTime = SystemClock.elapsedRealtime();
        long backgroundTime = PackageNameUtils.getFrozenLongPreference(context, pkgName);
        String predictTime = predictMap.get(pkgName);
        if (backgroundTime != -1 && predictTime != null) {
            long timeset = currentTime - backgroundTime;
            // elapsedRealtime restarts from zero at boot, so a stored time ahead of now is
            // replaced with now. This call still returns false, because timeset is negative.
            if (timeset < 0) {
                PackageNameUtils.putFrozenLongPreference(context, pkgName, currentTime);
            }
            Logger.debugAssert("SyveFen.Settings", "matchPredictRule packageName:" + PackageNameUtils.maskPackageName(pkgName) + ",backgroundTime:" + timeset + ",predictTime:" + predictTime + ",save time:" + backgroundTime + ",currentTime:" + currentTime);
            if (timeset > 0 && timeset >= Long.parseLong(predictTime)) {
                matchRule = true;
            }
        } else {
            Logger.info("SyveFen.Settings", "time: " + backgroundTime + "  predictTime: " + predictTime);
        }

        return matchRule;
    }

    /**
     * Sets the calendar to a random time from 01:00:00 to 05:59:59, moved to the next day when
     * forWorkday is set, then arms the alarm on a background thread. The calendar object belongs
     * to the caller and is changed in place before the thread reads it.
     */
    private static void scheduleAutoFrozenAlarm(Context context, Calendar calendar, boolean forWorkday) {
        Random random = new Random();
        int hour = randomInRange(random, 1, 6);
        int minute = randomInRange(random, 0, 60);
        int second = randomInRange(random, 0, 60);

        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, second);
        if (forWorkday) {
            calendar.add(Calendar.DAY_OF_YEAR, 1);
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                long triggerWhen = calendar.getTimeInMillis();
                // The night time is stored before the override below, so getRemainingPredictTime
                // sees it even when the alarm itself starts from now.
                PackageNameUtils.putLongPreference(context, "frozen_alarm_interval", triggerWhen);
                // The period is multiplied by 60 000, so it is used as minutes. A period of 30
                // gives a first alarm 1 800 000 ms from now and a repeat every 1 800 000 ms. A
                // period of 120 keeps the night time and repeats every 7 200 000 ms.
                long frozenIntervalTimeHour = FreezeManager.getAutoFrozenPeriod(context);
                // short intervals start counting from now instead of the random night time
                if (frozenIntervalTimeHour <= 60L) {
                    triggerWhen = System.currentTimeMillis() + frozenIntervalTimeHour * 60L * 1000L;
                }

                Intent action = new Intent("oplus.intent.action.AUTO_FROZEN_APPS");
                action.setPackage("com.oplus.athena");
                // Request code 0 and the same explicit action make every call resolve to the same
                // PendingIntent, so setRepeating replaces the alarm from an earlier call instead
                // of adding another.
                PendingIntent pIntent = PendingIntent.getBroadcast(context, 0, action,
                        PendingIntent.FLAG_IMMUTABLE);
                AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, triggerWhen,
                        frozenIntervalTimeHour * 60L * 1000L, pIntent);
            }
        }, "auto_frozen_alarm").start();
    }

    /**
     * Entry point for scheduling; a null context does nothing. When forOtaUpdate is set, a
     * separate thread also unfreezes stale entries and refreshes the filter list, so the caller
     * does not wait for that work.
     */
    public static void scheduleFrozenTasks(Context context, boolean forOtaUpdate) {
        if (context == null) {
            return;
        }
        Calendar calendar = Calendar.getInstance();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        // Hours 2 to 6 count as inside the night window, so an immediate freeze pass is requested
        // in addition to the alarm for the next night. Receivers of this broadcast must hold
        // oplus.permission.OPLUS_COMPONENT_SAFE.
        if (hour > 1 && hour <= 6) {
            Intent intent = new Intent("oplus.intent.action.AUTO_FROZEN_APPS");
            intent.setPackage("com.oplus.athena");
            context.sendBroadcast(intent, "oplus.permission.OPLUS_COMPONENT_SAFE");
        }

        scheduleAutoFrozenAlarm(context, calendar, true);

        if (forOtaUpdate) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    updateFrozenDataOta(context);
                    FreezeManager.getInstance().updateFilterList(context);
                }
            }, "update_frozen_ota").start();
        }
    }

    /**
     * Pauses 3 s after each freeze or unfreeze, so consecutive package state changes are at least
     * 3 s apart. Any exception, including interruption, is only logged.
     */
    private void waitBetweenChecks() {
        try {
            Thread.sleep(3000);
        } catch (Exception e) {
            Logger.info("SyveFen.Settings", e.toString());
        }
    }

    /**
     * Runs after an OTA update when the app disable switch is on. Each package that FreezeManager
     * lists as frozen, that is not in the frozen switch list and that is still in freeze state 2
     * is unfrozen. Each package has its own try block, so one failing query or unfreeze does not
     * stop the rest.
     */
    public static void updateFrozenDataOta(Context context) {
        OplusPackageManager packageManager2 = new OplusPackageManager(context);
        if (!FreezeManager.getInstance().isAppDisableSwitchOn(context)) {
            return;
        }
        List<String> frozenList = FreezeManager.getInstance().getFrozenPackages(context);
        if (frozenList != null && frozenList.size() > 0) {
            for (String pkgName : frozenList) {
                if (!PackageNameUtils.isInFrozenSwitchList(context, pkgName, false)) {
                    try {
                        if (packageManager2.getOplusFreezePackageState(pkgName, context.getUserId()) == 2) {
                            Logger.info("SyveFen.service", "updateFrozenDataOta oplusUnFreezePackage packageName:" + PackageNameUtils.maskPackageName(pkgName));
                            packageManager2.oplusUnFreezePackage(pkgName, context.getUserId(), 1, 0, "com.oplus.athena");
                        }
                    } catch (Exception e) {
                        Logger.info("SyveFen.Settings", e.toString());
                    }
                }
            }
        }
    }

    /**
     * Runs one freeze pass on the IntentService worker thread. It returns early, leaving every
     * package untouched, when the feature switch is off, the sell-mode feature is present, the
     * battery level is below 5, the frequency is 0, the default home is not com.android.launcher,
     * or the auto switch is off.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (!FreezeManager.getInstance().isAppDisableSwitchOn(this)
                || OplusFeatureConfigManager.getInstance().hasFeature("oplus.software.pms_sellmode")) {
            Logger.info("SyveFen.Settings", " start app frozen service return for feature ");
            return;
        }

        // Registering a null receiver returns the current sticky battery intent without
        // subscribing. A missing level extra defaults to 5 and so passes the check.
        Intent res = registerReceiver(null, new IntentFilter("android.intent.action.BATTERY_CHANGED"));
        if (res != null) {
            int level = res.getIntExtra("level", 5);
            if (level < 5) {
                Logger.info("SyveFen.Settings", "battery is too low:" + level);
                return;
            }
        }

        // These fields are refreshed for every intent because helpers such as shouldAutoFreeze and
        // uploadPredictTime read them.
        context = this;
        packageManager = new OplusPackageManager(context);
        devicePolicyManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);

        frequency = FreezeManager.getAutoFrozenTime(context);
        boolean switchOn = FreezeManager.getInstance().isAiSwitchOn(context);
        boolean screenOff = intent.getBooleanExtra("screen_off", false);
        // Prediction rules replace the usage-count rule only when the AI switch is on and the
        // intent came from screen off.
        boolean checkFromSmartDoze = switchOn && screenOff;

        Logger.info("SyveFen.Settings", "mFrequency:" + frequency + ",aiPredictSwitch:" + switchOn + ",user:" + context.getUserId() + ",fromScreenOff:" + screenOff+",fromAiPredict:" + checkFromSmartDoze);
        if (frequency == 0) {
            Logger.info("SyveFen.Settings", "user turn off auto disable");
            return;
        }

        String launcher = PackageStatsUtils.getHomePackage(context);
        if (!"com.android.launcher".equals(launcher)) {
            Logger.info("SyveFen.Settings", "oplus launcher is not default, disable auto disable");
            return;
        }

        if (!FreezeManager.getInstance().isAutoSwitchOn(context)) {
            Logger.info("SyveFen.Settings", "auto frozen is disable");
            return;
        }

        int userId = context.getUserId();
        ConcurrentHashMap<String, Long> todayData = DaldeLiaSettings.getLastUsedTimes(context);
        List<FreezeAppInfo> suggestOpenList = DaldeLiaSettings.getInstance(context).getSuggestOpenList(todayData);
        ArrayList<FreezeAppInfo> suggestCloseList = DaldeLiaSettings.getInstance(context).getSuggestCloseList(todayData);
        // Close suggestions are appended to the open list, so both are walked in the single loop
        // below.
        if (suggestCloseList != null && suggestCloseList.size() > 0) {
            suggestOpenList.addAll(suggestCloseList);
        }

        List<String> frozenList = FreezeManager.getInstance().getFrozenPackages(context);
        if (suggestOpenList == null || suggestOpenList.size() == 0) {
            return;
        }

        ArrayList<String> pluginApps = PackageStatsUtils.getPluginApps(context);
        ArrayList<String> lockedApps = PackageStatsUtils.getRecentLockList(context);
        ArrayList<String> startUpApps = PackageStatsUtils.getStartUpList();
        // Plugin, recently locked, start-up and FreezeManager-listed frozen packages are combined
        // into one exception list, and shouldAutoFreeze returns false for all of them.
        ArrayList<String> exceptionApps = new ArrayList<>();
        exceptionApps.addAll(pluginApps);
        exceptionApps.addAll(lockedApps);
        exceptionApps.addAll(startUpApps);
        exceptionApps.addAll(frozenList);

        Map predictMap = PackageNameUtils.getPredictMap(context);
        Logger.info("SyveFen.Settings", "lockedApps:" + lockedApps + ",pluginApps:" + pluginApps + ",normalApps.size:" + suggestOpenList.size() + ",predictMap:" + predictMap + ",startUpApps:" + startUpApps);

        // For each package: one that must not be frozen but is in state 2 is unfrozen. Otherwise
        // nothing happens until its time is up, and then it is frozen if it is allowed and not yet
        // frozen. Frozen packages that are allowed, and unfrozen packages that are not, are left
        // alone.
        for (FreezeAppInfo appInfo : suggestOpenList) {
            String pkgName = appInfo.getPackageName();
            if (pkgName == null) {
                continue;
            }
            int times = appInfo.getUsageTimes();
            boolean timeIsUp;
            if (checkFromSmartDoze) {
                timeIsUp = matchPredictRule(context, pkgName, predictMap);
            } else {
                // Under the usage-count rule, a package is due once its usage times reach the
                // frequency, e.g. 3 or more when frequency is 3.
                timeIsUp = times >= frequency;
            }

            boolean isFreeze = false;
            try {
                // A failed state query leaves isFreeze false, so the package is treated as not
                // frozen.
                isFreeze = (2 == packageManager.getOplusFreezePackageState(pkgName, userId));
            } catch (Exception e) {
                Logger.info("SyveFen.Settings", "onHandleIntent : " + e);
            }
            boolean shouldFreeze = shouldAutoFreeze(pkgName, exceptionApps);
            if (!shouldFreeze && isFreeze) {
                Logger.info("SyveFen.Settings", PackageNameUtils.maskPackageName(pkgName) + " should not frozen, unfrozen");
                try {
                    packageManager.oplusUnFreezePackage(pkgName, userId, 1, 0, "com.oplus.athena");
                } catch (Exception e) {
                    Logger.info("SyveFen.Settings", "onHandleIntent:" + e);
                }
                waitBetweenChecks();
            } else if (!timeIsUp) {
                Logger.debugAssert("SyveFen.Settings", "time is not up, should not frozen. pkgName:" + PackageNameUtils.maskPackageName(pkgName) + ",timeMatch: " + timeIsUp + ",isFrozen:" + isFreeze + ",frozenSwitch:" + shouldFreeze);
            } else if (!isFreeze && shouldFreeze) {
                Logger.info("SyveFen.Settings", "oplus disable package auto:" + PackageNameUtils.maskPackageName(pkgName) + ",from ai:" + checkFromSmartDoze);
                try {
                    packageManager.oplusFreezePackage(pkgName, userId, 2, 0, "com.oplus.athena");
                } catch (Exception e) {
                    Logger.info("SyveFen.Settings", e.toString());
                }
                // After a prediction-driven freeze, the freeze time is stored and the estimated
                // saving is uploaded on another thread, so the loop goes straight on to the 3 s
                // pause.
                if (checkFromSmartDoze) {
                    PackageNameUtils.putPredictFrozenTimePreference(context, pkgName, SystemClock.elapsedRealtime());
                    new Thread(() -> uploadPredictTime(pkgName, predictMap), "upload_predict_time").start();
                }
                waitBetweenChecks();
            }
        }
    }
}
