/*
 * Decides whether the device should reboot silently and performs that reboot. checkAndSchedule
 * asks buildInfo for a type and label, which weigh hours since the last abnormal reboot, free
 * memory against a threshold, several config switches and a deep-clear flag. A non-zero type is
 * sent as an exact alarm broadcast set for now. When that broadcast reaches requestReboot,
 * readRequest copies the type, label, caller and test flag into instance fields, so they must be
 * read before trySilenceReboot. trySilenceReboot then runs the device-state guards, and doReboot
 * records state in shared preferences before asking PowerManager to reboot.
 */
package app.athena.action;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.format.DateUtils;

import java.io.PrintWriter;
import java.util.Random;

import app.clear.ClearConfigHelper;
import app.feature.AppFeatureUtils;
import app.helper.DependUtils;
import app.helper.NativeMethodWrapper;
import app.helper.SharedPrefsHelper;
import app.util2.Logger;
import athena.core.AthenaContext;
import com.oplus.athena.systemservice.action.prockill.ProcKillManager;
import app.system.SystemAppsHelper;
import memory.MemoryUtil;

/**
 * Evaluates and performs a silent reboot. buildInfo decides type and label, checkAndSchedule posts
 * an immediate alarm, and requestReboot re-checks device state before rebooting.
 */
public class SilenceRebootAction extends BaseProcessKiller {

    // silence reboot
    private boolean unitTestFlag = false;
    /**
     * Taken from the request bundle; when it is null, doReboot logs a default requester name
     * instead.
     */
    private String callerPackage = null;
    private int silenceType; // 1: android, 2:kernel
    private int silenceLabel; // 1: 正常静默重启 2:限内存时的静默重启

    public SilenceRebootAction() {
        super("SilenceRebootAction");
    }

    /**
     * Picks one of two config switches by device feature: the scene-clear switch when silent
     * reboot is supported, otherwise the force-clear switch; buildInfo uses the result to gate
     * deep-clear reboots.
     */
    private static boolean hasRebootFeature(Context context) {
        // 获取 是否有重启特性
        if (AppFeatureUtils.isSilenceRebootSupported(context)) {
            boolean scenceRebootEnabled = ClearConfigHelper.getInstance().getSceneClearEnabled();

            Logger.debugAssert("SilenceRebootAction", "has reboot feature, RomUpdate switchExcludeFeature=" + scenceRebootEnabled);
            return scenceRebootEnabled;
        } else {
            boolean cacheClearEnabled = ClearConfigHelper.getInstance().getForceClearEnabled();

            Logger.debugAssert("SilenceRebootAction", "has no reboot feature, RomUpdate switch=" + cacheClearEnabled);
            return cacheClearEnabled;
        }
    }

    /**
     * Writes nothing when either argument is null; apart from that check, args is not read and
     * nothing is scheduled.
     */
    public static void dump(PrintWriter pw, String[] args) {
        if (pw == null || args == null) {
            return;
        }
        Context context = AthenaContext.peekInstance().getContext();
        //模拟深度清理需要静默重启时条件,传入参数进行评估是否需要获得执行静默重启
        int morningCount = SharedPrefsHelper.getSpInt(context, "deepclear_morning_count", 0);
        int randomRebootTime = SharedPrefsHelper.getSpInt(context, "deepclear_random_reboot_time", 0);
        boolean deepClearReboot = false;
        // A deep-clear reboot counts as due when the morning count is non-zero and has reached the
        // random reboot time; count 3 with time 3 gives true, and count 0 always gives false.
        if (morningCount != 0 && morningCount >= randomRebootTime) {
            deepClearReboot = true;
        }
        SilenceRebootInfo silenceRebootInfo = buildInfo(context, deepClearReboot);
        String result = silenceRebootInfo.toString();
        pw.println(result);
    }

    /**
     * Weighs three candidates in order, and each later match overwrites the one before: Android
     * (type 1, label 2), kernel (type 2, label 2), then deep clear (type 2, label 1). With no
     * match, type and label stay 0. It only reads config, preferences and memory and changes
     * nothing.
     */
    public static SilenceRebootInfo buildInfo(Context context, boolean deepClearReboot) {
        // 获取当前时间对比上次重启是否已经超过 单位小时
        long lastTime = SharedPrefsHelper.getSpLong(context, "abnormal_reboot_last_time", 0L);
        // Whole hours since the last abnormal reboot, truncated. With no stored time the base is
        // 0, so the interval is huge and passes. For example, 80 hours passes the default 72.
        int intervalHour = (int) ((System.currentTimeMillis() - lastTime) / DateUtils.HOUR_IN_MILLIS);
        int silenceRebootInvHourToAbnormalMem = ClearConfigHelper.getInstance().getPrefInt("silence_reboot_inv_hour_when_abnormal_memory", 72);
        boolean isValidInvHourToSilenceReboot = intervalHour >= silenceRebootInvHourToAbnormalMem;

        // 是否静默重启开关
        boolean enableSilenceRebootAndroid = ClearConfigHelper.getInstance().getBgClearEnabled();

        // 以上时间和开关满足静默重启条件后，再判断是否小于静默重启的可用内存阈值,满足条件则静默重启
        int silenceRebootThreshold = ClearConfigHelper.getInstance().getPrefInt("silence_reboot_threshold_mem_when_abnormal_memory", 1024);
        // 判断拿到设定的阈值
        int threshold = 0;
        int silenceRebootThresholdLow = ClearConfigHelper.getInstance().getPrefInt("silence_reboot_threshold_mem_low_when_abnormal_memory", 600);
        long availableMemoryMb = MemoryUtil.getAvailableMemoryMb();
        // Low-memory devices compare against 600 MB by default instead of 1024 MB; 800 MB free is
        // low on a normal device but not on a low-memory one.
        threshold = AthenaContext.peekInstance().isLowMemory() ? silenceRebootThresholdLow : silenceRebootThreshold;
        boolean isLowMemory = false;
        if (availableMemoryMb < threshold) {
            isLowMemory = true;
        }

        // 静默重启开关
        boolean silenceRebootAndroid = ProcKillManager.getInstance().isTrashCleanEnabled();
        int label = 0;
        int type = 0; // 1: android; 2: kernel
        // The Android candidate needs all four: the trash-clean switch, low memory, enough hours,
        // and the background-clear switch.
        if (silenceRebootAndroid && isLowMemory && isValidInvHourToSilenceReboot && enableSilenceRebootAndroid) {
            type = 1;
            label = 2;
        }

        boolean enableSilenceRebootKernel = ClearConfigHelper.getInstance().getCacheClearEnabled();
        boolean silenceRebootKernel = ProcKillManager.getInstance().isExtraCleanEnabled();
        // Assigned after the Android case, so the kernel type wins when both match.
        if (silenceRebootKernel && isLowMemory && isValidInvHourToSilenceReboot && enableSilenceRebootKernel) {
            type = 2;
            label = 2;
        }

        boolean canSilenceRebootKernelInDeepClear = hasRebootFeature(context);
        // Ignores memory and the interval, overrides both earlier results and switches the label
        // to 1.
        if (deepClearReboot && canSilenceRebootKernelInDeepClear) {

            type = 2;
            label = 1;

        }

        SilenceRebootInfo silenceRebootInfo = new SilenceRebootInfo();
        silenceRebootInfo.isValidInvHourToSilenceReboot = isValidInvHourToSilenceReboot;
        silenceRebootInfo.isLowMemory = isLowMemory;
        silenceRebootInfo.enableSilenceRebootAndroid = enableSilenceRebootAndroid;
        silenceRebootInfo.silenceRebootAndroid = silenceRebootAndroid;
        silenceRebootInfo.enableSilenceRebootKernel = enableSilenceRebootKernel;
        silenceRebootInfo.silenceRebootKernel = silenceRebootKernel;
        silenceRebootInfo.canSilenceRebootKernelInDeepClear = canSilenceRebootKernelInDeepClear;
        silenceRebootInfo.deepClearReboot = deepClearReboot;
        silenceRebootInfo.rebootType = type;
        silenceRebootInfo.rebootLabel = label;
        return silenceRebootInfo;
    }

    /**
     * Random day in the inclusive range [startDay, endDay]; 2 and 5 give nextInt(4)+2, one of 2 to
     * 5. When start is not below end, it returns startDay without any randomness.
     */
    public static int pickRebootDay() {
        int startDay = ClearConfigHelper.getInstance().getFastClearDelta();
        int endDay = ClearConfigHelper.getInstance().getFastClearRecentKeep();
        if (startDay >= endDay) {
            return startDay;
        }
        Random ran = new Random();
        Logger.debugAssert("SilenceRebootAction", "startDay:" + startDay + ", endDay:" + endDay + ", random:" + ran);
        return ran.nextInt(endDay - startDay + 1) + startDay;
    }

    /**
     * Missing keys fall back to false, null, 0 and 0; label 0 makes recordRebootState write
     * neither timestamp key.
     */
    private void readRequest(Bundle info) {
        unitTestFlag = info.getBoolean("extra_unit_test_flag", false);
        callerPackage = info.getString("caller_package");
        // 1： Android 静默重启； 2： Kernel 静默重启
        silenceType = info.getInt("silence_type", 0);
        silenceLabel = info.getInt("silence_label", 0);
    }

    /**
     * Each guard returns without rebooting, in this order: clear permission, setup running, phone
     * call, screen on, non-basic version, non-system user, active audio, active record, PIN lock,
     * foreground package. Nothing is written until every guard passes.
     */
    private void trySilenceReboot() {
        if (!isClearAllowed()) {
            return;
        }

        if (DependUtils.isSetupRunning(context)) {
            Logger.warn(logTag, "sau is running, do not to execute silence reboot");
            return;
        }

        if (DependUtils.isTelecomRunning(context)) {
            Logger.warn(logTag, "current is on phone, do not to execute silence reboot");
            return;
        }

        if (DependUtils.isScreenInteractive(context)) {
            Logger.warn("SilenceRebootAction", "current is screen on, do not to execute silence reboot");
            return;
        }

        if (!AthenaContext.peekInstance().isBasicVersion()) {
            Logger.warn("SilenceRebootAction", "special version, do not to execute silence reboot");
            return;
        }

        int currentUser = NativeMethodWrapper.getCurrentUser();
        // User 0 is the system user; no reboot happens while another user is current.
        boolean isSystemUser = (currentUser == 0);
        if (!isSystemUser) {
            Logger.warn("SilenceRebootAction", "current is not system user, do not to execute silence reboot");
            return;
        }

        if (SystemAppsHelper.getActiveAudio(context) != null) {
            Logger.warn("SilenceRebootAction", "Current phone has active audio, do not to execute silence reboot");
            return;
        }

        if (SystemAppsHelper.getActiveRecord(context) != null) {
            Logger.warn("SilenceRebootAction", "Current phone has active record, do not to execute silence reboot");
            return;
        }

        if (DependUtils.hasPinLock(context)) {
            Logger.warn("SilenceRebootAction", "Current phone has pin lock, do not to execute silence reboot");
            return;
        }

        if (DependUtils.hasForegroundPackage(context)) {
            Logger.warn("SilenceRebootAction", "Current phone is qe test, do not to execute silence reboot");
            return;
        }

        // 记录静默重启时机
        long nowTime = SystemClock.elapsedRealtime();
        Settings.Global.putLong(context.getContentResolver(), "silent_reboot", nowTime);

        // Only label 1 (normal) reboots update the resource manager's saved time.
        if (silenceLabel == 1) {
            resourceManager.saveSilentRebootTime(context);
        }
        // Both properties are written before doReboot, so they are already set when
        // PowerManager.reboot is called.
        NativeMethodWrapper.setSystemProperty("debug.sf.nobootanimation", "1");
        NativeMethodWrapper.setSystemProperty("persist.sys.silencereboot", "1");

        doReboot();
    }

    private void doReboot() {
        // State is recorded before the test-flag check, so a unit-test request updates preferences
        // without rebooting.
        recordRebootState();

        if (unitTestFlag) {
            Logger.warn("SilenceRebootAction", "currently doing automatic testing, do not silence reboot");
            return;
        }
        String requester = callerPackage;
        if (requester == null) {
            requester = "com.oplus.exsystemservice.athena";
        }
        Logger.info("SilenceRebootAction", "execute silence reboot, requester is " + requester);

        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // On success this call does not return.
        pm.reboot("silence");
    }


    /**
     * Fires immediately by the wall clock, so the request comes back as a broadcast whose action,
     * type and label match what requestReboot and readRequest expect.
     */
    private static void scheduleSilenceReboot(Context context, int type, int label) {
        Intent intent = new Intent("oplus.intent.action.REQUEST_SILENCE_REBOOT");
        intent.putExtra("silence_type", type);
        intent.putExtra("silence_label", label);
        intent.setPackage(context.getPackageName());
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), pendingIntent);
    }

    /**
     * 检查是否需要静默重启，并且安排静默重启任务
     * @param context 需要的context
     * @param deepClearReboot 需要依据深度清理的时候传入的特殊数值
     */
    static void checkAndSchedule(Context context, boolean deepClearReboot) {
        SilenceRebootInfo info = buildInfo(context, deepClearReboot);
        // Logs the full evaluation even when no reboot gets scheduled.
        Logger.debugAssert("SilenceRebootAction", info.toString());
        if (info.rebootType != 0) {
            scheduleSilenceReboot(context, info.rebootType, info.rebootLabel);
        }
    }

    /**
     * Label 1 stamps normal_reboot_last_time and label 2 stamps abnormal_reboot_last_time, which
     * buildInfo reads for its interval check; other labels stamp neither.
     */
    private void recordRebootState() {
        long now = System.currentTimeMillis();
        if (silenceLabel == 1) {
            SharedPrefsHelper.setSpLong(context, "normal_reboot_last_time", now);
        } else if (silenceLabel == 2) {
            SharedPrefsHelper.setSpLong(context, "abnormal_reboot_last_time", now);
        }
        SharedPrefsHelper.setSpInt(context, "silence_reboot_flag", 1);
        SharedPrefsHelper.setSpInt(context, "reboot_last_type", silenceType);
        SharedPrefsHelper.setSpInt(context, "reboot_last_label", silenceLabel);
    }

    /**
     * Empty; this action runs through requestReboot, not through event callbacks.
     */
    @Override
    public void onAction(int action, Bundle info) {

    }

    /**
     * Rejects a null bundle or any other action before any instance field changes.
     */
    public void requestReboot(Bundle info) {
        if (info == null) {
            Logger.warn("SilenceRebootAction", "bundle is null");
            return;
        }
        // 处理数据, 判断是不是需要的action
        String action = info.getString("action");
        if (!"oplus.intent.action.REQUEST_SILENCE_REBOOT".equals(action)) {
            Logger.warn("SilenceRebootAction", "action " + action + " is not equals to oplus.intent.action.REQUEST_SILENCE_REBOOT");
            return;
        }

        readRequest(info);
        trySilenceReboot();
    }

    /**
     * Snapshot of every input buildInfo weighed plus its result, used for logging and dump output.
     */
    static class SilenceRebootInfo {
        boolean isValidInvHourToSilenceReboot;
        boolean isLowMemory;
        boolean enableSilenceRebootAndroid;
        boolean silenceRebootAndroid;
        boolean enableSilenceRebootKernel;
        boolean silenceRebootKernel;
        boolean canSilenceRebootKernelInDeepClear;
        boolean deepClearReboot;
        int rebootType;
        int rebootLabel;

        @Override
        public String toString() {
            return "[SilenceRebootInfo]" + " isValidInvHourToSilenceReboot:" + isValidInvHourToSilenceReboot +
                    ",isLowMemory:" + isLowMemory +
                    ",enableSilenceRebootAndroid:" + enableSilenceRebootAndroid +
                    ",silenceRebootAndroid:" + silenceRebootAndroid +
                    ",enableSilenceRebootKernel:" + enableSilenceRebootKernel +
                    ",silenceRebootKernel:" + silenceRebootKernel +
                    ",canSilenceRebootKernelInDeepClear:" + canSilenceRebootKernelInDeepClear +
                    ",deepClearReboot:" + deepClearReboot +
                    ",rebootType:" + rebootType +
                    ",rebootLabel:" + rebootLabel;
        }
    }
}
