/*
 * Runs the scheduled nightly deep clear and the on-demand smart deep clear, both of which kill
 * background processes that no keep rule protects. handleRequest is the entry point. It picks the
 * mode from the request action, re-arms the nightly alarm when that alarm fired, loads the clear
 * configuration and calls prepareDeepClear. prepareDeepClear checks the time window and device
 * state, then clears now, skips, or sets a delayed alarm. startDeepClear turns the resource state
 * on, takes a wake lock and starts ClearThread, and every path through its run ends in
 * finishClear, which undoes both.
 */
package app.athena.action;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.Process;
import android.os.SystemClock;
import android.util.ArrayMap;

import com.oplus.app.athena.ClearRecord;
import com.oplus.app.athena.KeepRecord;
import com.oplus.app.athena.ProcDetailInfo;

import app.helper.ExternalServiceUtils;
import app.helper.DependUtils;
import app.helper.SharedPrefsHelper;
import app.clear.ClearConfigHelper;
import app.clear.StartupFilterManager;
import app.cleaner.ClearSystemService;
import app.cleaner.SystemResState;
import app.filter.ProcessFilter;
import app.util.CollectionUtils;
import app.util.CommonUtils;
import app.util2.AppLists;
import app.util2.Logger;
import memory.MemoryUtil;
import scene.AppEventBus;
import process.info.AppCareInfo;
import app.system.SystemAppsHelper;
import com.oplus.athena.systemservice.action.prockill.ProcKillManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Single shared instance; the private constructor and the holder class make getInstance the only
 * way to obtain it.
 */
public class DeepClearAction extends BaseProcessKiller {
    /**
     * 30 minutes in milliseconds, used as the retry delay when the device is busy and as the
     * fallback for a non-positive delay.
     */
    private static final long DEFAULT_DELAY_TIME = 30 * 60 * 1000;
    private static final String DELAY_DEEP_CLEAR_KEY = "deepclear_morning_delay";
    /**
     * Default screen-off period of 30 minutes that isEnabled requires before a clear may proceed.
     */
    private static final long DEFAULT_OFF_SCREEN_TIME = 30 * 60 * 1000;
    private static final String MORNING_CLEAR_KEY = "deepclear_morning_count";
    private static final String MORNING_CLEAR_START =
            "com.oplus.android.service.MSSTART";
    private static final String RANDOM_REBOOT_KEY = "deepclear_random_reboot_time";
    private static final Random RANDOM = new Random();
    private static final long START_HOUR_OF_DAY = 1;
    private static final String TIME_KEY = "deepclear_morning_time";
    private static final String TAG = "DeepClearAction";

    private static final int END_HOUR_OF_DAY = 5;
    /**
     * Cached by getDelayIntent so every delayed clear reuses one PendingIntent, and arming a new
     * delay replaces the pending alarm instead of adding a second one.
     */
    private PendingIntent delayIntent;

    /**
     * Set per request in handleRequest and read later by the worker thread; true selects the smart
     * path, which never schedules delays.
     */
    private boolean smartMode = false;
    /**
     * Taken from the request's silence-reboot extra (default true) and checked in
     * updateSilenceReboot.
     */
    private boolean attemptSilenceReboot = true;

    private PowerManager.WakeLock wakeLock = null;

    /**
     * elapsedRealtime of the last screen-off event; while it is still 0, isEnabled measures the
     * off-screen time from boot.
     */
    private long lastScreenOffTime = 0;
    /**
     * When a request sets this, isEnabled skips the screen-off interval check.
     */
    private boolean skipOffScreenDetection = false;

    /**
     * Holder idiom: the JVM creates the instance on the first getInstance call, and class
     * initialization guarantees that happens once across threads.
     */
    private static class InstanceHolder {
        private static final DeepClearAction instance =
                new DeepClearAction();
    }

    public static DeepClearAction getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Sleeps for the configured interval after a persistent or matched process.
     */
    private void pauseAfterKill(KeepTypeTable table, ProcessFilter filter, ProcDetailInfo info) {
        // Sleeps only after a persistent process or one the filter matches with result 0; all
        // other processes are handled back to back.
        if (table != null && info != null && (info.persist || (filter.matchProcess(info, false) == 0))) {
            try {
                // The pause length is the traffic interval from the clear config; an interrupt or
                // any other exception just ends the pause early.
                Thread.sleep(ClearConfigHelper.getInstance().getValidTrafficIntervalMs());
            } catch (Exception e) {
                // ignore
            }
        }
    }

    private PendingIntent getDelayIntent() {
        if (delayIntent != null) {
            return delayIntent;
        }
        // Request code 0 with an immutable flag, and delivery restricted to this package.
        Intent intent = new Intent("com.oplus.android.service.DELAYSTART");
        intent.setPackage(context.getPackageName());
        delayIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        return delayIntent;
    }


    public static String formatTime(long timeInMillis) {
        // Formats in the default time zone with a fixed US locale; a new formatter per call avoids
        // sharing a SimpleDateFormat between threads.
        return new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.US).format(Long.valueOf(timeInMillis));
    }

    static int randomMorningHour() {
        // The hour range [startHour, endHour) is read from two config values; for example, 2 and 5
        // give 2, 3 or 4.
        int startHour = ClearConfigHelper.getInstance().getBootRetryCount();
        int endHour = ClearConfigHelper.getInstance().getAppActiveLimit();
        if (startHour < endHour) {
            // The nextInt bound is exclusive, so endHour itself is never picked.
            return RANDOM.nextInt(endHour - startHour) + startHour;
        }
        Logger.warn(TAG, "wrong parameter for morning clear random hour! end hour " + endHour + " must be bigger than start hour " + startHour);
        // Fallback hour for a misconfigured range
        return 2;
    }

    static int randomMorningMinute() {
        // Uniform minute from 0 to 59.
        return RANDOM.nextInt(60);
    }


    /**
     * Whether the given offset from now falls between 01:58 and 05:32.
     */
    private boolean isInMorningWindow(long offsetMs) {
        // offsetMs shifts the instant being tested, so isEnabled can ask whether the moment a
        // delay would end still falls in the window.
        long now = System.currentTimeMillis() + offsetMs;

        Calendar morningStart = Calendar.getInstance();
        morningStart.setTimeInMillis(now);
        // Both bounds are built on the same calendar day as the tested instant, so the window
        // never spans midnight.
        morningStart.set(Calendar.HOUR_OF_DAY, (int) START_HOUR_OF_DAY);
        morningStart.set(Calendar.MINUTE, 58);
        morningStart.set(Calendar.SECOND, 0);
        morningStart.set(Calendar.MILLISECOND, 0);
        long startTime = morningStart.getTimeInMillis();

        Calendar morningEnd = Calendar.getInstance();
        morningEnd.setTimeInMillis(now);
        morningEnd.set(Calendar.HOUR_OF_DAY, (int) END_HOUR_OF_DAY);
        morningEnd.set(Calendar.MINUTE, 32);
        morningEnd.set(Calendar.SECOND, 0);
        morningEnd.set(Calendar.MILLISECOND, 0);
        long endTime = morningEnd.getTimeInMillis();

        // Both ends are exclusive, so exactly 01:58:00.000 and 05:32:00.000 fall outside.
        return startTime < now && now < endTime;
    }


    /**
     * End the quality protect period
     */
    private void finishQualityProtect() {
        ExternalServiceUtils.notifyQualityProtect2();
    }


    /**
     * Release Wake lock
     */
    private void releaseWakeLock() {
        // Releasing only when held avoids the exception Android throws for an under-locked wake
        // lock, e.g. after the 60-second timeout; the field is cleared either way, so the next
        // acquire creates a fresh lock.
        if (wakeLock != null) {
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
            wakeLock = null;
        }
    }

    /**
     * Set calendar
     */
    static long setCalendarTime(Calendar calendar, long time, long seconds) {
        // seconds is an offset from midnight of the day that contains time; the default lenient
        // Calendar rolls hours of 24 or more into following days.
        calendar.setTimeInMillis(time);
        // For example, 98100 seconds gives hour 27, which becomes 03:00 the next day; the
        // 900-second remainder then gives minute 15 and second 0.
        calendar.set(Calendar.HOUR_OF_DAY, (int) (seconds / 3600));
        long remainingSeconds = seconds % 3600;
        calendar.set(Calendar.MINUTE, (int) (remainingSeconds / 60));
        calendar.set(Calendar.SECOND, (int) (remainingSeconds % 60));
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * Reschedule Morning Clear (reset count and reschedule)
     */
    public static void rescheduleMorningClear(Context context) {
        // Restarting the counter at 0 also restarts the comparison with the reboot day made in
        // handleMorningClear.
        SharedPrefsHelper.setSpInt(context, MORNING_CLEAR_KEY, 0);
        scheduleMorningAlarm(context);
    }

    /**
     * Schedule new Morning Clear
     */
    public static void scheduleMorningAlarm(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(MORNING_CLEAR_START);
        intent.setPackage(context.getPackageName());
        // Same action, package and request code each time, so a new schedule replaces the previous
        // morning alarm rather than adding another.
        PendingIntent startIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        long morningTime = computeNextClearTime();
        // An exact RTC_WAKEUP alarm fires at the wall-clock time even while the device sleeps.
        am.setExact(AlarmManager.RTC_WAKEUP, morningTime, startIntent);
        String formatTime = formatTime(morningTime);
        // Stored as text; nothing in this class reads it back.
        SharedPrefsHelper.setSpString(context, TIME_KEY, formatTime);
        Logger.debugAssert(TAG, "next deep clear check formatTime: " + formatTime);
    }

    /**
     * Send Morning Clear finished broadcast
     */
    @SuppressLint("WrongConstant")
    public static void sendMorningFinished(Context context) {
        Intent intent = new Intent("oplus.intent.MORNING_CLEAR_FINISH");
        // Lets receivers in background apps get the broadcast; the permission argument limits
        // delivery to receivers holding it.
        intent.addFlags(Intent.FLAG_RECEIVER_INCLUDE_BACKGROUND);
        context.sendBroadcast(intent, "oplus.permission.OPLUS_COMPONENT_SAFE");
    }


    /**
     * Prepare Deep Clear(first stage)
     */
    private void prepareDeepClear() {
        Logger.debugAssert(logTag, "Prepare for deep clear");

        // The scheduled path clears any stored delay time and runs only between 01:58 and 05:32,
        // while smart requests are accepted at any hour.
        if (!smartMode) {
            SharedPrefsHelper.setSpString(context, DELAY_DEEP_CLEAR_KEY, "");
            if (!isInMorningWindow(0)) {
                Logger.info(logTag, "Time is not is 2:00 to 5:00,so return");
                return;
            }
        }

        boolean isSpeakerOn = DependUtils.isSetupRunning(context);

        boolean isPhoneInUse = DependUtils.isTelecomRunning(context);

        boolean isScreenOn = DependUtils.isScreenInteractive(context);

        // Clears only when all three checks are false: setup idle, telecom idle and screen off.
        if (!isSpeakerOn && !isPhoneInUse && !isScreenOn) {
            if (!smartMode) {
                handleMorningClear();
            } else {
                runDeepClearNow();
            }
            return;
        }

        Logger.debugAssert(logTag, "skip, sau=" + isSpeakerOn + ",incall=" + isPhoneInUse +
                ",scron=" + isScreenOn);
        // The scheduled path retries in 30 minutes; a smart request that finds the device busy is
        // simply dropped.
        if (!smartMode) {
            Logger.warn(logTag, "Delay " + (DEFAULT_DELAY_TIME / (60 * 1000)) + " minutes since phone busy and screen on");
            delayDeepClear(DEFAULT_DELAY_TIME);
        }
    }

    private void handleMorningClear() {
        // clearCount is the value before this run but is stored incremented, so on the first night
        // updateSilenceReboot receives 0.
        int clearCount = SharedPrefsHelper.getSpInt(context, MORNING_CLEAR_KEY, 0);
        SharedPrefsHelper.setSpInt(context, MORNING_CLEAR_KEY, clearCount + 1);
        // A new reboot day is drawn and stored on every morning run.
        int rebootTime = SilenceRebootAction.pickRebootDay();
        SharedPrefsHelper.setSpInt(context, RANDOM_REBOOT_KEY, rebootTime);
        Logger.debugAssert(logTag, "clearCount is " + clearCount + ", rebootTime is " + rebootTime + ", attempt silence reboot is "
                + attemptSilenceReboot);
        updateSilenceReboot(clearCount, rebootTime);
        long lastTime = SharedPrefsHelper.getSpLong(context, "deep_clear_last_time", 0);
        // Whole hours since the last recorded clear, rounded down, so 5 h 59 min gives 5; within
        // this class only runDeepClearNow writes this timestamp, and an unset value of 0 yields a
        // very large count, so the clear runs.
        int hours = (int) ((System.currentTimeMillis() - lastTime) / (60L * 60 * 1000));
        // For example, with a limit of 8 a clear recorded 5 hours ago causes this run to be
        // skipped.
        if (hours < ClearConfigHelper.getInstance().getActiveTaskHours()) {
            Logger.warn(logTag, "execute " + hours + " hour ago, just skip now");
        } else {
            startDeepClear();
        }
    }

    private void waitQualityProtect() {
        try {
            // Starts the quality-protect period, then blocks the worker thread for the configured
            // monitor period; finishQualityProtect, called from finishClear, ends the period.
            ExternalServiceUtils.startQualityProtectOnce();
            long qualityTime = ClearConfigHelper.getInstance().getMonitorPeriodMs();
            Logger.debugAssert(logTag, "sleep " + qualityTime + "ms for the quality protect");
            Thread.sleep(qualityTime);
        } catch (Exception e) {
            //ignore
        }
    }


    /**
     * Update Silence Reboot state and receiver
     */
    private void updateSilenceReboot(int clearCount, int rebootTime) {
        // For example, clearCount 4 with rebootTime 3 and the flag set passes true; the call is
        // made either way, so false is passed on as well.
        boolean scheduleReboot = clearCount >= rebootTime && attemptSilenceReboot;
        SilenceRebootAction.checkAndSchedule(context, scheduleReboot);
    }

    /**
     * Record the clear time and start deep clear
     */
    private void runDeepClearNow() {
        long now = System.currentTimeMillis();
        // Recorded before startDeepClear, so the timestamp checked by handleMorningClear is
        // refreshed even if startDeepClear then skips.
        SharedPrefsHelper.setSpLong(context, "deep_clear_last_time", now);
        startDeepClear();
    }

    /**
     * Create the Wake lock(prevent sleep)
     */
    private void acquireWakeLock() {
        if (powerManager != null) {
            // A partial lock keeps the CPU running with the screen off; the tag differs by mode.
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, smartMode ? "athena:smartdeepclear_wakelock_tag" : "athena:deepclear_wakelock_tag");
            if (wakeLock != null) {
                // Auto-released after 60 seconds, so a clear that runs longer continues without
                // the lock after that point.
                wakeLock.acquire(60 * 1000);
            }
        }
    }

    /**
     * Undoes the setup from startDeepClear and reports completion; called on both the normal path
     * and the early-exit path of ClearThread.
     */
    private void finishClear() {// Set Res state
        ProcKillManager.getInstance().setResStateEnabled(false);
        // Stop Idle user
        if (!DependUtils.isScreenInteractive(context) && ClearConfigHelper.getInstance().getFlag("stop_idle_user_enabled", true)) {
            ClearSystemService.stopBackgroundUsers();
        }
        // Finish deep clear scheduler
        if (!smartMode) {
            resourceManager.uploadMorningClearFinish(context, true);
        } else {
            resourceManager.uploadSmartDeepClearFinish(context, true);
        }
        ProcKillManager.getInstance().sendTrashCleanBroadcast(context, 1);
        finishQualityProtect();
        AppEventBus.getInstance().notifyScene(115, null);
        releaseWakeLock();
    }

    private void startDeepClear() {
        Logger.info(logTag, "Starting deep clear.");
        // The resource state, wake lock and worker thread are set up only when the one-key clear
        // switch is off.
        boolean abMemSwitchOn = ProcKillManager.getInstance().isAbmemSwitchOn();
        if (!abMemSwitchOn) {
            ProcKillManager.getInstance().setResStateEnabled(true);
            acquireWakeLock();
            new ClearThread("athena_deepclear").start();
        } else if (!smartMode) {
            Logger.warn(logTag, "one key clear is running, delay deep clear");
            delayDeepClear(DEFAULT_DELAY_TIME);
        } else {
            Logger.warn(logTag, "one key clear is running, skip");
        }
    }

    /**
     * When delay, schedule the next clear event
     */
    private void delayDeepClear(long timeInMillis) {
        // A zero or negative delay becomes 30 minutes.
        if (timeInMillis <= 0) {
            timeInMillis = DEFAULT_DELAY_TIME;
        }
        long delayClearTime = System.currentTimeMillis() + timeInMillis;
        // Uses the cached delay PendingIntent, so this replaces any earlier delay alarm.
        alarmManager.setExact(AlarmManager.RTC_WAKEUP, delayClearTime, getDelayIntent());
        String formatTime = formatTime(delayClearTime);
        SharedPrefsHelper.setSpString(context, DELAY_DEEP_CLEAR_KEY, formatTime);
        Logger.debugAssert(logTag, "delay deep clear at time: " + formatTime);
    }

    /**
     * The next scheduled deep clear time
     */
    static long computeNextClearTime() {
        // For example, hour 3 and minute 15 give 3*3600 + 86400 + 15*60 = 98100 seconds, which
        // setCalendarTime turns into 03:15 tomorrow; the added 86400 is the one-day shift.
        long hourNumber = (long) randomMorningHour();
        long minuteNumber = (long) randomMorningMinute();
        Logger.debugAssert(TAG, "hourNumber = " + hourNumber + " minuteNumber = " + minuteNumber);
        long randomTime = (hourNumber * 3600) + 86400 + (minuteNumber * 60);
        return setCalendarTime(Calendar.getInstance(), System.currentTimeMillis(), randomTime);
    }

    /**
     * Runs one full clear off the caller's thread, killing single processes first, then force-stop
     * candidates, then grouped same-package processes.
     */
    private class ClearThread extends Thread {

        public ClearThread(String name) {
            super(name);
        }

        @Override
        public void run() {
            if (ClearConfigHelper.getInstance().getPrefBoolean("deepclear_thread_bind_small_core", true)) {
                // With the preference on (default true), the thread's group and cpuset are changed
                // before any work starts.
                Process.setThreadGroupAndCpuset(Process.myTid(), 0);
            }
            long startTime = System.currentTimeMillis();
            long beforeMem = MemoryUtil.getAvailableMemoryMb();
            ClearRecord clearRecord = new ClearRecord(logTag, getEffectiveLevel(), beforeMem);
            KeepRecord keepRecord = new KeepRecord(logTag, getEffectiveLevel());
            clearRecord.markTime(ClearRecord.TimingEvent.CLEAR_ACTION_START);
            Logger.debugAssert(logTag, "[START] type=" + getBaseLevel() + ", mem=" + beforeMem + "MB");

            // The wait comes before the process list is read, so the list reflects the state after
            // the quality-protect period.
            waitQualityProtect();

            List<ProcDetailInfo> procDetailInfos = getRunningProcesses();
            updateProcessCache(procDetailInfos);
            boolean autoClearEnabled = ClearConfigHelper.getInstance().getAutoClearEnabled();
            // With no running processes or auto clear disabled, nothing is killed, but orphan
            // cleanup, the finish broadcast and finishClear still run.
            if (!CollectionUtils.isEmpty(procDetailInfos) && autoClearEnabled) {
                ProcessFilterRules staticList = createStaticList();
                ProcClearPolicy dynamicList = createDynamicList();
                // Distinct package names of background dependencies and package users, passed to
                // decideKillFull for every process.
                List<String> aliveProcs = CommonUtils.union(SystemResState.getBackgroundDepends(), DependUtils.getAllPackageUsers()).stream().map(AppCareInfo::getPackageName).distinct().collect(Collectors.toList());
                // This early return skips orphan cleanup, the finish broadcast and the record
                // notification, but still calls finishClear so the resource state and wake lock
                // are released.
                if (staticList == null || dynamicList == null) {
                    Logger.warn(logTag, "skip remove task for static or dynamic list null!");
                    finishClear();
                    return;
                }
                // When app clear is enabled, the configured packages are taken out of the dynamic
                // list's recent-lock group, so recent locking no longer protects them.
                if (ClearConfigHelper.getInstance().getAppClearEnabled()) {
                    Set<String> configValueKeys = ClearConfigHelper.getInstance().getConfigValueKeys();
                    Logger.debugAssert(logTag, "force kill super app, remove lock temp: " + configValueKeys);
                    dynamicList.removeFromGroup(new ArrayList<>(configValueKeys));
                }
                List<ProcDetailInfo> specialProcs = new ArrayList<>();
                ProcessFilter filter = buildFilter();
                Map<String, List<ProcDetailInfo>> dupProcesses = new ArrayMap<>();
                clearRecord.markTime(ClearRecord.TimingEvent.EXECUTE_KILL_START);
                boolean lastRes = false;
                // Maps keep types to package lists for shouldSkipWithMap; it is filled only when
                // keepBlackList is off, giving types 13, 0 and 15 the persist black list.
                Map<Integer, List<String>> skipConfig = new HashMap<>();
                if (!clearConfig.keepBlackList) {
                    skipConfig.put(13, AppLists.getPersistBlackList());
                    skipConfig.put(0, AppLists.getPersistBlackList());
                    skipConfig.put(15, AppLists.getPersistBlackList());
                }

                for (ProcDetailInfo info : procDetailInfos) {
                    // Collected before the force-stop check below, so a process can enter
                    // specialProcs even when it is then skipped in this loop.
                    if (StartupFilterManager.getInstance().isMustForceStop(info.pkgName) ||
                            ClearConfigHelper.getInstance().getStringListInto("deepclear_force_kill_apps", AppLists.reservedPackages).contains(info.pkgName)) {
                        specialProcs.add(info);
                    }
                    if (markForceStop(clearRecord, info)) {
                        Logger.warn(logTag, "skip app that stopped: " + info.pkgName);
                        continue;
                    }
                    // The key combines package and user, so processes of one app under different
                    // users form separate groups.
                    String procKey = CommonUtils.buildProcessKey(info.pkgName, info.userId);
                    List<ProcDetailInfo> dupProc = dupProcesses.get(procKey);
                    if (dupProc != null) {// Further processes of a collected package are handled together later
                        dupProc.add(info);
                        continue;
                    }
                    // lastRes carries whether the previously evaluated process was not skipped
                    // into the next skip decision.
                    boolean skip = shouldSkipWithMap(staticList, dynamicList, keepRecord, info, lastRes, skipConfig);
                    lastRes = !skip;
                    if (skip) {
                        continue;
                    }
                    // When decideKillFull returns 3, a group is opened for this key, and later
                    // processes with the same key are appended above without their own skip or
                    // kill decision.
                    int killRes = decideKillFull(info, clearRecord, keepRecord, filter, aliveProcs, false, getStateName(), true);
                    if (killRes == 3) {
                        if (!dupProcesses.containsKey(procKey)) {
                            List<ProcDetailInfo> list = new ArrayList<>();
                            list.add(info);
                            dupProcesses.put(procKey, list);
                        }
                    }
                    // Runs for every process that reached decideKillFull, whatever its result.
                    pauseAfterKill(staticList, filter, info);
                }
                //Kill force stop process
                clearNonKeptProcs(specialProcs, clearRecord, keepRecord);

                // Each group is handled by one cleanProcesses call, after the single-process pass
                // and the force-stop kills.
                if (!dupProcesses.isEmpty()) {
                    for (String key : dupProcesses.keySet()) {
                        List<ProcDetailInfo> instanceList = dupProcesses.get(key);
                        cleanProcesses(instanceList, clearRecord, true);
                    }
                }
            }
            clearRecord.markTime(ClearRecord.TimingEvent.CLOSE_OUT_WORK_START);
            // Clear orphan processes
            killOrphans(clearRecord);
            // Notify Morning clear finished
            sendMorningFinished(context);
            // The post-kill free memory goes to computeReclaimed, while the starting value was
            // stored in clearRecord at the beginning.
            long afterClearAvailableMemory = MemoryUtil.getAvailableMemoryMb();
            computeReclaimed(clearRecord, afterClearAvailableMemory);

            clearRecord.markTime(ClearRecord.TimingEvent.CLEAR_ACTION_COMPLETE);
            notifyRecordsChanged(0, clearRecord, keepRecord);
            Logger.debugAssert(logTag, "[FINISH] type=" + getBaseLevel() + ", time=" + (System.currentTimeMillis() - startTime) + "ms, mem=" + afterClearAvailableMemory + "MB");
            //Finish Deep clear
            finishClear();
        }
    }

    private void clearNonKeptProcs(List<ProcDetailInfo> specialProcs, ClearRecord clearRecord, KeepRecord keepRecord) {
        // Nothing happens for an empty list, and nothing is killed while the screen is on.
        if (specialProcs.isEmpty()) {
            return;
        }
        if (DependUtils.isScreenInteractive(context)) {
            Logger.warn(logTag, "current is screen on");
            return;
        }
        // Dynamic check for forceStop list
        ProcClearPolicy forceStopList = createDynamicListFrom(ClearConfigHelper.getInstance().getPolicy("deep_clear_force_kill"));
        // Each candidate must also pass the dynamic list built from the force-kill policy; when
        // skipDynamicList returns true, the process is kept alive.
        for (ProcDetailInfo procInfo : specialProcs) {
            if (skipDynamicList(forceStopList, keepRecord, procInfo, false)) {
                continue;
            }
            // The system UI process is spared while screen recording is active or always-on
            // display is enabled.
            if ("com.android.systemui".equals(procInfo.pkgName)) {
                if (SystemAppsHelper.getScreenRecordingInfo(context) != null) {
                    Logger.warn(logTag, "skip com.android.systemui for recording");
                    continue;
                }
                if (DependUtils.isAodEnabled(context)) {
                    Logger.warn(logTag, "skip com.android.systemui for aod");
                    continue;
                }
            }
            // The kill is recorded before it is issued, and the reason "morning clear" is used in
            // both modes.
            recordClearInfo(clearRecord, procInfo, 1, getBaseLevel());
            killProcess(procInfo.pid, procInfo.uid, procInfo.procName, procInfo.adj, getBaseLevel(), getEffectiveLevel(), buildKey(procInfo), "morning clear");
        }
    }

    public void registerScreenOffListener() {
        // Subscribes to event 101, which onAction treats as screen-off and timestamps.
        AppEventBus.getInstance().register(this, 101);
    }

    @Override
    public void onAction(int action, Bundle bundle) {
        switch (action) {
            case 101:
                // elapsedRealtime keeps wall-clock changes from affecting the measured off-screen
                // time.
                lastScreenOffTime = SystemClock.elapsedRealtime();
                break;
            default:
                break;
        }
    }

    @Override
    public boolean isEnabled() {
        // For example, with a 30-minute interval and the screen off for 10 minutes, the delay is
        // 20 minutes; a delayed clear is armed only if now plus 20 minutes lies in the window, and
        // the call returns false either way.
        long confOffScrTime = ClearConfigHelper.getInstance().getPrefLong("deep_clear_off_screen_trigger_interval", DEFAULT_OFF_SCREEN_TIME);
        long realOffScrTime = SystemClock.elapsedRealtime() - lastScreenOffTime;
        if (!skipOffScreenDetection && realOffScrTime < confOffScrTime) {
            long delayTime = confOffScrTime - realOffScrTime;
            if (isInMorningWindow(delayTime)) {
                delayDeepClear(delayTime);
            }
            return false;
        }
        return true;
    }

    /**
     * Entry method for deep clear and smart deep clear requests
     */
    public void handleRequest(Bundle bundle) {
        if (bundle == null) {
            Logger.warn(logTag, "intent is null");
            return;
        }
        if (!ProcKillManager.getInstance().canRunClean(false, true)) {
            Logger.warn(logTag, "other clear is running now, just return");
            return;
        }
        String action = bundle.getString("action");
        skipOffScreenDetection = bundle.getBoolean("extra_skip_off_screen_time_detection", false);
        // Only the smart action selects smart mode; any other action runs the scheduled path.
        smartMode = "oplus.intent.action.REQUEST_SMART_DEEP_CLEAR".equals(action);
        boolean alarmAction = !smartMode && MORNING_CLEAR_START.equals(action);
        // The morning alarm is one-shot, so it is re-armed for the next night here, before the
        // allowed and config checks can return.
        if (alarmAction) {
            scheduleMorningAlarm(context);
        }
        if (!isClearAllowed()) {
            return;
        }
        // Assigned after isClearAllowed, so a rejected request leaves the previous value in place.
        attemptSilenceReboot = bundle.getBoolean("extra_attempt_do_silence_reboot", true);
        // Level 32 is used for smart mode and 3 for scheduled mode; a failed config load ends the
        // request.
        if (!loadClearConfig("deep_clear", smartMode ? 32 : 3)) {
            return;
        }
        logTag = smartMode ? "SmartDeepClear" : "DeepClear";
        prepareDeepClear();
    }


    /**
     * Private, so instances come only from getInstance.
     */
    private DeepClearAction() {
        super(TAG);
    }
}
