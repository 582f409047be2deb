/*
 * Decides when to run an abnormal-memory cleanup and runs it on the HandlerHolder looper. After
 * registerListeners, onAction handles bus event 101 by arming an exact wake-up alarm when
 * available memory is at or below the configured threshold, and event 102 by cancelling that
 * alarm. handleAbnormalMemory and forceTrigger both lead to triggerClear, which checks the clear
 * config and posts runClear; runClear refreshes the process cache and hands the static and dynamic
 * filter lists to the clearer. The remaining methods relay abnormal-memory info and cleanup
 * reports through AthenaCallbackManager.
 */
package app.athena.action;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.text.TextUtils;

import app.clear.ClearConfigHelper;
import app.clear.MemConfig;
import scene.AppEventBus;
import app.feature.AppFeatureUtils;
import handler.HandlerHolder;
import app.helper.DependUtils;
import app.helper.NativeMethodWrapper;
import app.util2.Logger;
import com.oplus.app.athena.AbnormalMemoryInfo;
import com.oplus.app.athena.ProcDetailInfo;
import com.oplus.athena.systemservice.transact.AthenaCallbackManager;
import memory.MemoryUtil;

import java.io.PrintWriter;
import java.util.List;

/**
 * 处理操作内存异常的APP
 */
public class AbnormalMemoryAction extends BaseProcessKiller {

    /**
     * Handler on the shared HandlerHolder looper; triggerClear posts runClear here instead of
     * clearing inline.
     */
    private final Handler handler;
    /**
     * Does the actual clearing in runClear; it gets the context, the handler and this action at
     * construction.
     */
    private final app.evdavia.AbnormalMemoryAction clearer;

    /**
     * Immutable broadcast limited to this app's own package; the same instance is used to set and
     * to cancel the alarm, which lets cancelAlarm match the alarm that scheduleAlarm set.
     */
    private final PendingIntent alarmIntent;

    private AbnormalMemoryAction() {
        super("AbnormalMemoryAction");
        handler = new Handler(HandlerHolder.getInstance().getLooper());
        clearer = new app.evdavia.AbnormalMemoryAction(context, handler, this);
        Intent alarm = new Intent("oplus.intent.action.ABNORMAL_MEMORY");
        alarm.setPackage(context.getPackageName());
        alarmIntent = PendingIntent.getBroadcast(context, 0, alarm,
                PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Holder idiom: class initialization builds the singleton the first time getInstance touches
     * ActionHolder.
     */
    private static class ActionHolder {
        @SuppressLint("StaticFieldLeak")
        private static final AbnormalMemoryAction instance = new AbnormalMemoryAction();
    }

    public static AbnormalMemoryAction getInstance() {
        return ActionHolder.instance;
    }

    /**
     * True only when available memory is strictly above the threshold in MB (default 2048); with
     * exactly 2048 available it returns false, so onAction schedules the alarm.
     */
    private boolean isMemoryOverThreshold() {
        long prefThreshold = ClearConfigHelper.getInstance().getPrefLong(
                "abnormal_memory_trigger_threshold", 2048L);
        long currentValue = MemoryUtil.getAvailableMemoryMb();
        if (currentValue > prefThreshold) {
            return true;
        } else {
            return false;
        }
    }

    private void scheduleAlarm() {
        int delaySecond = ClearConfigHelper.getInstance().getPrefInt(
                "abnormal_memory_trigger_delay_second",
                120);
        // Multiplies as a long; the default 120 s becomes 120000 ms added to wall-clock time, and
        // RTC_WAKEUP lets the alarm fire while the device sleeps.
        long delay = delaySecond * 1000L;
        long triggerTime = System.currentTimeMillis() + delay;
        alarmManager.setExact(AlarmManager.RTC_WAKEUP, triggerTime, alarmIntent);
        Logger.debugAssert("AbnormalMemoryAction", "set delay " + delaySecond + "s alarm when screen off for abnormal memory");
    }

    private void cancelAlarm() {
        alarmManager.cancel(alarmIntent);
        Logger.debugAssert("AbnormalMemoryAction", "cancel alarm when screen on for abnormal memory");
    }

    public void reportMemoryInfo(List<AbnormalMemoryInfo> infos) {
        AthenaCallbackManager.getInstance().markHandledAbnormalMemoryInfo2(infos);
    }

    public void registerListeners() {
        AppEventBus.getInstance().register(this, 101);
        AppEventBus.getInstance().register(this, 102);
    }

    @Override
    public void onAction(int event, Bundle args) {
        // Both gates run before the event is checked, so a disabled config also keeps event 102
        // from cancelling an alarm that is already armed.
        boolean prefEnabled = ClearConfigHelper.getInstance().getPrefBoolean(
                "abnormal_memory_enabled", true);
        if (!prefEnabled) {
            Logger.warn("AbnormalMemoryAction", "no support to handle abnormal memory");
            return;
        }
        boolean isAgingMode = AppFeatureUtils.isRunningAgingEnabled(context);
        boolean agingVersionEnabled = ClearConfigHelper.getInstance().getPrefBoolean(
                "abnormal_memory_aging_version_enabled",
                false);
        if (isAgingMode && !agingVersionEnabled) {
            Logger.warn("AbnormalMemoryAction", "no support to handle abnormal memory in aging version");
            return;
        }
        if (event == 101) {
            // Without abnormal-memory info in the callback manager, event 101 arms nothing.
            if (isServiceConnected()) {
                if (isMemoryOverThreshold()) {
                    Logger.debugAssert("AbnormalMemoryAction", "Memory is sufficient, no need to release this time");
                } else {
                    scheduleAlarm();
                }
            }
        } else if (event == 102) {
            cancelAlarm();
        }
    }

    /**
     * Parses options from index start, e.g. --label foo --type 2 --strategy 1 adds force limit (2,
     * foo, 1); unknown tokens are skipped, and a flag given last makes args[++i] throw, which the
     * catch prints.
     */
    public void addStrategyCommand(PrintWriter pw, String[] args, int start) {
        if (start >= args.length) {
            pw.println("Invalid params, please check");
            return;
        }
        String label = null;
        int type = 0;
        int strategy = 0;
        try {
            for (int i = start; i < args.length; i++) {
                String option = args[i];
                if (option.equals("--label")) {
                    label = args[++i];
                } else if (option.equals("--type")) {
                    type = Integer.parseInt(args[++i]);
                } else if (option.equals("--strategy")) {
                    strategy = Integer.parseInt(args[++i]);
                }
            }
            // Without --label nothing is added or printed; type and strategy stay 0 when omitted.
            if (label != null) {
                MemConfig.getInstance().addForceLimit(type, label, strategy);
                pw.println("add abnormal memory strategy type=" + type + ", label=" + label + ", strategy=" + strategy);
            }
        } catch (Exception e) {
            pw.println("add abnormal memory strategy get error: " + e);
        }
    }

    public void reportAbnormalApp(String pkgName, long time, String label, int reason) {
        if (TextUtils.isEmpty(pkgName)) {
            return;
        }
        Bundle args = new Bundle();
        args.putString("pkgName", pkgName);
        args.putLong("time", time);
        args.putString("label", label);
        args.putInt("reason", reason);
        AthenaCallbackManager.getInstance().collectAbnormalCleanupInfo2(args);
    }

    /**
     * args is not read; clearing runs only when isClearAllowed passes and the screen is not
     * interactive.
     */
    public void handleAbnormalMemory(Bundle args) {
        if (!isClearAllowed()) {
            return;
        }
        clearIfScreenOff();
    }

    private void triggerClear() {
        boolean envValid = loadClearConfig("abnormal_memory_clear", 70);
        if (!envValid) {
            return;
        }
        handler.post(this::runClear);
    }

    private void clearIfScreenOff() {
        if (DependUtils.isScreenInteractive(this.context)) {
            Logger.warn("AbnormalMemoryAction", "current is screen on, do not to execute abnormal memory");
        } else {
            triggerClear();
        }
    }

    private void runClear() {
        // The partial wake lock keeps the CPU up during the cleanup; its 30 s timeout may release
        // it first, so release is done only if it is still held.
        final PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "athena:abnormal_memory_wakelock_tag");
        wakeLock.acquire(30000L);
        ProcessFilterRules staticApps = createStaticList();
        ProcClearPolicy dynamicApps = createDynamicList();
        //获取应用缓存
        List<ProcDetailInfo> appCaches = getRunningProcesses();
        // A null process list only skips the cache update; the clear still runs.
        if (appCaches != null) {
            updateProcessCache(appCaches);
        }
        Logger.info(logTag, "deal abnormal memory");
        clearer.process(staticApps, dynamicApps);

        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    /**
     * Requires the test-mode system property to be true, then skips the isClearAllowed and
     * screen-off checks that handleAbnormalMemory applies.
     */
    public void forceTrigger(PrintWriter pw) {
        if (!NativeMethodWrapper.getBooleanSystemProperty("sys.em.mem.test.mode", false)) {
            pw.println("No permission");
            return;
        }
        triggerClear();
        pw.println("force trigger abnormal memory clear done");
    }

    public List<AbnormalMemoryInfo> getMemoryInfoList() {
        return AthenaCallbackManager.getInstance().getAbnormalMemoryInfos2();
    }

    /**
     * Serves as the connection check in onAction: true when the callback manager holds abnormal
     * memory info.
     */
    public boolean isServiceConnected() {
        return AthenaCallbackManager.getInstance().hasAbnormalMemoryInfo2();
    }
}
