/*
 * Runs a one-time memory cleanup after boot as a chain of three steps: killing running apps, a GC
 * request and memory compression. A wake-up alarm fires this app's own broadcast, and
 * handleBootOptimize then checks the device state and starts the chain at the first step still
 * pending. Each step sets its bit in actionState and passes on through onActionFinished,
 * findPendingAction and dispatchAction. When no step is left, finishOptimize stores the finish
 * time and drops the event subscriptions, so shouldOptimize refuses further runs during this boot.
 * A screen-on check stops the chain without clearing bits, so a later run resumes where it
 * stopped.
 */
package app.athena.action;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.OplusActivityManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.SystemClock;
import android.os.UserManager;

import java.util.concurrent.TimeUnit;

import app.clear.ClearConfigHelper;
import app.clear.StartupFilterManager;
import scene.AppEventBus;
import app.feature.AppFeatureUtils;
import app.helper.DependUtils;
import app.helper.NativeMethodWrapper;
import app.helper.SharedPrefsHelper;
import app.jalsator.JalsaTorManager2;
import app.listener.ActionCallback;
import app.util2.Logger;
import athena.core.AthenaContext;
import memory.MemoryUtil;

@SuppressWarnings("unused")
public class BootMemOptimizer implements ActionCallback {
    private Context context;
    private AlarmManager alarmManager;
    /**
     * One broadcast PendingIntent serves both the boot alarm and the compress alarm, so setting
     * either one replaces the other and cancelAlarm removes whichever is pending.
     */
    private PendingIntent alarmIntent;

    // completed actions
    private int actionState;

    /**
     * Set only by finishOptimize; once true, shouldOptimize returns false for the rest of the
     * process, which also stops register and onAction from scheduling again.
     */
    private boolean optimizeDone;

    /**
     * Steps in run order; label is what logs print and flag is the step's bit in actionState.
     * ACTION_UNKNOWN has flag 0, which findPendingAction treats as the end of the chain.
     */
    public enum BootAction {
        ACTION_KILL("kill", Const.FLAG_KILL),
        ACTION_GC("active_gc", Const.FLAG_GC),
        ACTION_COMPRESS("compress", Const.FLAG_COMPRESS),
        ACTION_UNKNOWN("unknown", 0);

        private String label;
        private int flag;

        BootAction(String label, int flag) {
            this.label = label;
            this.flag = flag;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    private BootMemOptimizer() {
        actionState = Const.FLAG_OLD_MADE;
        optimizeDone = false;
        alarmIntent = null;
        context = AthenaContext.peekInstance().getContext();
        alarmManager = AthenaContext.peekInstance().getAlarmManager();
        {
            Intent intent = new Intent("oplus.intent.action.BOOT_MEM_OPTIMIZE");
            // Restricting the broadcast to this app's own package keeps the alarm from reaching
            // receivers in other apps.
            intent.setPackage(context.getPackageName());
            alarmIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        }
        // Schedules at construction only while the screen is off and a run is still allowed;
        // otherwise scheduling waits for event 101 in onAction.
        if (shouldOptimize() && !DependUtils.isScreenInteractive(context)) {
            scheduleOptimize();
        }
    }

    /**
     * Holder idiom: the instance, and with it the alarm setup in the constructor, is created on
     * the first call, and JVM class initialization makes that happen once.
     */
    public static BootMemOptimizer getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * Each guard returns without touching actionState, so a skipped run can be repeated later from
     * the same step.
     */
    public void handleBootOptimize(Bundle bundle) {
        if (AppFeatureUtils.isTestSkipEnabled(context)) {
            Logger.warn(Const.TAG, "phone is running ct, skip");
            return;
        }
        if (StartupFilterManager.getInstance().isSuperPowerSaveMode()) {
            Logger.warn(Const.TAG, "in superpowersaving mode, skip");
            return;
        }
        if (DependUtils.isScreenInteractive(context)) {
            Logger.warn(Const.TAG, "screen on, give up clear");
            return;
        }
        startOptimize();
    }

    /**
     * Subscribes only while a run is still allowed; the unregister call in finishOptimize later
     * removes both subscriptions.
     */
    public void register() {
        if (!shouldOptimize()) {
            return;
        }
        AppEventBus.getInstance().register(this, 101);
        AppEventBus.getInstance().register(this, 102);
    }

    public void unregister() {
        AppEventBus.getInstance().unregister(this, 101);
        AppEventBus.getInstance().unregister(this, 102);
    }

    /**
     * Marks compression done and continues the chain; since compress is the last step, this
     * reaches UNKNOWN and ends in finishOptimize.
     */
    public void onCompressDone() {
        BootAction action = BootAction.ACTION_COMPRESS;
        Logger.debugAssert(Const.TAG, action +  " done"
                + ", cur_state=" + actionState
                + ", mem=" + MemoryUtil.getAvailableMemoryMb() + "MB");
        markActionDone(action.flag);
        onActionFinished(action);
    }

    /**
     * clearRunningApps does not mark the kill step itself; this marks it and sets the compress
     * alarm, whose broadcast starts a new run at the first step still pending, which is GC if that
     * step is enabled.
     */
    void scheduleAfterKill() {
        markActionDone(Const.FLAG_KILL);
        scheduleCompress();
    }

    /**
     * Four gates: not yet finished, still inside the allowed time since boot, the user unlocked
     * when running in credential-protected storage, and no finished run recorded during this boot.
     */
    private boolean shouldOptimize() {
        if (optimizeDone) {
            return false;
        }
        long alarmLimit = ClearConfigHelper.getInstance()
                .getPrefLong("maximum_alarm_time_allowed_for_boot_optimize", Const.MAX_ALARM_ALLOWED);
        long now = SystemClock.elapsedRealtime();
        // elapsedRealtime counts from boot, so with the default 5-minute limit a call 6 minutes
        // after boot gives 360000 > 300000 and returns false.
        if (now > alarmLimit) {
            Logger.debugAssert(Const.TAG, "boot mem optimize timeout: " + now);
            return false;
        }
        if (context.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.O) {
            if (context.isCredentialProtectedStorage()) {
                UserManager userManager = context.getSystemService(UserManager.class);
                if (userManager != null) {
                    final int user = NativeMethodWrapper.getCurrentUser();
                    if(!userManager.isUserUnlockingOrUnlocked(user)) {
                        return false;
                    }
                }
            }
        }
        long lastTime = SharedPrefsHelper.getSpLong(context, "boot_clear_last_time", 0);
        long uptime = SystemClock.uptimeMillis();
        // Compares time since boot with time since the last finish: a stored 0 passes, while a
        // finish 2 minutes ago with uptime at 4 minutes gives 240000 < 120000, which is false, so
        // one boot runs the chain once.
        return uptime < (System.currentTimeMillis() - lastTime);
    }

    private void startOptimize() {
        // The search always starts at the kill step; steps already done or switched off in config
        // are passed over.
        BootAction action = findPendingAction(BootAction.ACTION_KILL);
        Logger.debugAssert(Const.TAG, "get real init action: " + action);

        // No step is left, for example because all are switched off in config, so the run is
        // closed at once.
        if (action == BootAction.ACTION_UNKNOWN) {
            finishOptimize();
            return;
        }

        dispatchAction(action);
    }

    private void finishOptimize() {
        optimizeDone = true;
        SharedPrefsHelper.setSpLong(context, "boot_clear_last_time", System.currentTimeMillis());
        unregister();
        Logger.debugAssert(Const.TAG, "all actions have done");
    }

    /**
     * Null or UNKNOWN closes the run. The screen check returns with actionState unchanged, so the
     * next run restarts at this same step.
     */
    private void dispatchAction(BootAction action) {
        if (action == null || action == BootAction.ACTION_UNKNOWN) {
            finishOptimize();
            return;
        }

        if (DependUtils.isScreenInteractive(context)) {
            Logger.warn(Const.TAG, "get screen on, give up boot mem optimization");
            return;
        }
        Logger.debugAssert(Const.TAG, "before " + action +
                " mem=" + MemoryUtil.getAvailableMemoryMb() + "MB");
        if (action == BootAction.ACTION_KILL) {
            if (isActionPending(BootAction.ACTION_KILL.flag)) {
                clearRunningApps();
            }
        } else if (action == BootAction.ACTION_GC) {
            if (isActionPending(BootAction.ACTION_GC.flag)) {
                runGc();
            }
        } else if (action == BootAction.ACTION_COMPRESS) {
            if (isActionPending(BootAction.ACTION_COMPRESS.flag)) {
                compressMemory();
            }
        }
    }

    BootAction nextAction(BootAction action) {
        if (action == BootAction.ACTION_KILL) {
            return BootAction.ACTION_GC;
        } else if (action == BootAction.ACTION_GC) {
            return BootAction.ACTION_COMPRESS;
        } else if (action == BootAction.ACTION_COMPRESS) {
            return BootAction.ACTION_UNKNOWN;
        }
        return BootAction.ACTION_UNKNOWN;
    }

    /**
     * find the action we should do
     * @return if return ACTION_UNKNOWN, the task has finished
     */
    BootAction findPendingAction(BootAction domain) {
        // flag <= 0 catches ACTION_UNKNOWN, so the recursion stops after at most three steps.
        if (domain == null || domain.flag <= 0) {
            return BootAction.ACTION_UNKNOWN;
        }

        if (!isActionPending(domain.flag)) {
            return findPendingAction(nextAction(domain));
        }

        // A step switched off in config is marked done here, so it is never offered again in this
        // process.
        if (ClearConfigHelper.getInstance().getBootActionSwitch(domain.flag)) {
            return domain;
        } else {
            markActionDone(domain.flag);
            return findPendingAction(nextAction(domain));
        }
    }

    private boolean isActionPending(int action) {
        // A step is pending while its bit is clear; for example, state 0b001 leaves GC (0b010)
        // pending but not KILL.
        return (actionState & action) == Const.FLAG_OLD_MADE;
    }

    private void onActionFinished(BootAction action) {
        BootAction nextAction = nextAction(action);
        Logger.debugAssert(Const.TAG, action + " done"
                        + ", cur_state=" + actionState
                        + ", next_action=" + nextAction
                        + ", mem=" + MemoryUtil.getAvailableMemoryMb() + "MB");
        // Runs the next step on the same thread, so finishing GC calls compressMemory before runGc
        // returns.
        dispatchAction(findPendingAction(nextAction));
    }

    private void markActionDone(int actionFlag) {
        actionState |= actionFlag;
    }

    @Override
    public void onAction(int event, Bundle bundle) {
        // event 101 schedules the alarm, any other event cancels it
        if (event == 101) {
            if (shouldOptimize()) {
                scheduleOptimize();
            }
        } else {
            cancelAlarm();
        }
    }

    private static class SingletonHolder {
        @SuppressLint("StaticFieldLeak")
        private static final BootMemOptimizer instance = new BootMemOptimizer();
    }

    private static class Const {
        private static final String TAG = "BootMemOptimize";

        /**
         * Value of actionState with no step done, also the "bit clear" result that isActionPending
         * tests for.
         */
        private static final int FLAG_OLD_MADE = 0x0;

        /**
         * Pause in milliseconds after the chain continues from GC, before the wake lock is
         * released.
         */
        private static final int TIME_WAIT = 200;

        private static final int FLAG_KILL = 1 << 0;
        private static final int FLAG_GC = 1 << 1;
        private static final int FLAG_COMPRESS = 1 << 2;

        /**
         * Milliseconds slept after the GC request before the step counts as done.
         */
        private static final int TIMEOUT_GC = 1500;
        /**
         * Wake lock timeout in milliseconds, above the 1500 + 200 ms of sleeps in runGc, so the
         * lock also ends by itself.
         */
        private static final int WAKELOCK_TIME = 3000;

        /**
         * Default boot window that shouldOptimize checks against elapsedRealtime.
         */
        private static final long MAX_ALARM_ALLOWED = TimeUnit.MINUTES.toMillis(5);
    }

    /**
     * Hands the app-clean request to OnekeyClearEntry and leaves the kill bit unset for
     * scheduleAfterKill to mark; during a phone call nothing is posted and the bit stays clear.
     */
    private void clearRunningApps() {
        if (DependUtils.isTelecomRunning(context)) {
            Logger.warn(Const.TAG, "in phone call, give up");
            return;
        }
        Logger.debugAssert(Const.TAG, "start boot clear.");
        Bundle bundle = new Bundle();
        bundle.putString("action", "oplus.intent.action.REQUEST_APP_CLEAN_RUNNING");
        bundle.putString("caller_package", "com.oplus.athena.bootclear");
        bundle.putBoolean("need_wake_up", true);
        OnekeyClearEntry.getInstance().postIntent(bundle);
    }

    /**
     * The compress request is only posted to JalsaTorManager2, yet the step is marked done and
     * the chain moves on without waiting for it to finish.
     */
    private void compressMemory(){
        Logger.debugAssert(Const.TAG, "start boot compress.");
        Bundle bundle = new Bundle();
        bundle.putInt("compress_scene", 1001);
        JalsaTorManager2.getInstance().handleCompressRequest(bundle);
        BootAction action = BootAction.ACTION_COMPRESS;
        markActionDone(action.flag);
        onActionFinished(action);
    }

    private void runGc(){
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wl = null;
        if (pm != null) {
            // A partial wake lock with a timeout keeps the CPU running through the sleeps while
            // the screen stays off.
            wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "athena:bootmem_gc_wakelock_tag");
            wl.acquire(Const.WAKELOCK_TIME);
        }
        Logger.debugAssert(Const.TAG, "start gc.");
        try {
            new OplusActivityManager().activeGc(null);
            Thread.sleep(Const.TIMEOUT_GC);
        } catch (RemoteException | InterruptedException e) {
            Logger.error(Const.TAG, "active gc get error: " + e);
        }
        BootAction action = BootAction.ACTION_GC;
        markActionDone(action.flag);
        onActionFinished(action);
        try {
            Thread.sleep(Const.TIME_WAIT);
        } catch (InterruptedException ie) {
            Logger.errorThrowable(Const.TAG, "interrupted error", ie);
        }
        // isHeld guards against the timeout having already released the lock, since releasing an
        // unheld lock throws.
        if (wl != null && wl.isHeld()) {
            wl.release();
        }
    }

    private void cancelAlarm() {
        alarmManager.cancel(alarmIntent);
        Logger.debugAssert(Const.TAG, "cancel boot mem optimize all alarm");
    }

    private void scheduleCompress() {
        long compressDelay = ClearConfigHelper.getInstance()
                .getPrefLong("boot_mem_optimize_compress_delay_time_ms", TimeUnit.MINUTES.toMillis(1));
        // Wall-clock trigger with RTC_WAKEUP; with the default delay this is now + 60000 ms.
        long triggerTime = System.currentTimeMillis() + compressDelay;
        alarmManager.setExact(AlarmManager.RTC_WAKEUP, triggerTime, alarmIntent);
        Logger.debugAssert(Const.TAG, "set compress optimize alarm");
    }

    private void scheduleOptimize() {
        long delayByRom = AppFeatureUtils.getBootOptimizeDelayMs(context, 0);
        long config = ClearConfigHelper.getInstance().getPrefLong("boot_mem_optimize_delay_time_ms", TimeUnit.MINUTES.toMillis(4) + TimeUnit.SECONDS.toMillis(30));
        // A positive ROM delay wins over config; with neither set, the alarm fires 270000 ms (4
        // min 30 s) from now.
        long triggerTime = delayByRom > 0 ? System.currentTimeMillis() + delayByRom : System.currentTimeMillis() + config;
        alarmManager.setExact(AlarmManager.RTC_WAKEUP, triggerTime, alarmIntent);
        Logger.debugAssert(Const.TAG, "set boot mem optimize alarm");
    }
}
