/*
 * Runs a delayed process clean-up after the screen goes off, outside super power save mode.
 * register subscribes the shared instance to events 101 and 102, and onAction arms or cancels one
 * exact wake-up alarm for them, but only while the screen_off_clear_enabled_1 preference is true.
 * When the alarm's broadcast is passed to handleRequest, the clear permission, power-save mode,
 * phone call, screen state and memory are all checked again. Only after every check passes does it
 * post a clean request to OnekeyClearEntry.
 */
package app.athena.action;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;

import app.clear.ClearConfigHelper;
import app.clear.StartupFilterManager;
import app.helper.DependUtils;
import app.util2.Logger;
import scene.AppEventBus;

/**
 * Singleton that arms a wake-up alarm when event 101 arrives and cancels it on any other event;
 * the alarm's broadcast is later handled by handleRequest.
 */
public class ScreenOffClearAction extends BaseProcessKiller {
    /**
     * Created once with request code 0 and a fixed intent, so setExact replaces any alarm still
     * pending and cancel can match it.
     */
    private final PendingIntent clearIntent;

    /**
     * Private so the holder's instance is the only one; it relies on context being available right
     * after super(...).
     */
    private ScreenOffClearAction() {
        super("ScreenOffClearAction");
        Intent intent = new Intent("oplus.intent.action.SCROFF_CLEAR");
        intent.setPackage(context.getPackageName());
        clearIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Holder idiom: the JVM creates the instance once, on the first getInstance call.
     */
    private static class InstanceHolder {
        @SuppressLint("StaticFieldLeak")
        private static final ScreenOffClearAction instance = new ScreenOffClearAction();
    }

    public static ScreenOffClearAction getInstance() {
        return ScreenOffClearAction.InstanceHolder.instance;
    }

    private void setScreenOffAlarm() {
        // The delay defaults to 30000 ms; with that default and the current time T, the alarm
        // fires at wall-clock T+30000 and wakes the device if it is asleep.
        long delay = ClearConfigHelper.getInstance().getPrefLong("screen_off_trigger_time_ms", 30000L);
        long triggerAtTime = System.currentTimeMillis() + delay;
        alarmManager.setExact(AlarmManager.RTC_WAKEUP, triggerAtTime, clearIntent);
        Logger.debugAssert("ScreenOffClearAction", "set screen off clear alarm");
    }

    private void cancelScreenOffAlarm() {
        alarmManager.cancel(clearIntent);
        Logger.debugAssert("ScreenOffClearAction", "cancel screen off clear alarm");
    }

    @Override
    public void onAction(int action, Bundle info) {
        // When this flag is off, nothing is armed or cancelled, so an alarm set while it was on
        // stays pending.
        if (!ClearConfigHelper.getInstance().getPrefBoolean("screen_off_clear_enabled_1", false)) {
            Logger.warn("ScreenOffClearAction", "no support to handle old screen off clear process");
            return;
        }
        if (action == 101) {
            // Memory is checked both here and again when the alarm fires, since it can change
            // during the delay.
            if (ClearConfigHelper.getInstance().shouldAutoClear(context) ) {
                setScreenOffAlarm();
            } else {
                Logger.debugAssert("ScreenOffClearAction", "Available memory is enough, no need to set alarm.");
            }
        } else {
            // Every action other than 101 cancels, including 102, the other event this class
            // registers for.
            cancelScreenOffAlarm();
        }
    }

    /**
     * info is not read; in super power save mode this path does nothing, and
     * SuperSavingScreenOffClearAction acts instead.
     */
    public void handleRequest(Bundle info) {
        if (!isClearAllowed()) {
            return;
        }
        if (!StartupFilterManager.getInstance().isSuperPowerSaveMode()) {
            startScreenOffClear();
        }
    }

    public void register() {
        AppEventBus.getInstance().register(this, 101);
        AppEventBus.getInstance().register(this, 102);
    }

    private void startScreenOffClear() {
        // The checks run in the order phone call, screen, memory; each one logs and gives up
        // without re-arming the alarm.
        if (DependUtils.isTelecomRunning(context)) {
            Logger.warn("ScreenOffClearAction", "in phone call, give up");
            return;
        }
        if (DependUtils.isScreenInteractive(context)) {
            Logger.warn("ScreenOffClearAction", "screen on, give up");
            return;
        }
        if (!ClearConfigHelper.getInstance().shouldAutoClear(context)) {
            Logger.warn("ScreenOffClearAction", "Available memory is enough, no need to cleanup process.");
            return;
        }

        Logger.info("ScreenOffClearAction", "start screen off clear.");
        Bundle request = new Bundle();
        request.putString("action", "oplus.intent.action.REQUEST_APP_CLEAN_RUNNING");
        request.putString("caller_package", "com.oplus.athena.scroffclear");
        // Differs from SmartLightClearAction's request only in caller_package.
        request.putBoolean("superAppShouldBeKill", ClearConfigHelper.getInstance().shouldSappClear(context));
        request.putBoolean("need_wake_up", true);
        OnekeyClearEntry.getInstance().postIntent(request);
    }
}
