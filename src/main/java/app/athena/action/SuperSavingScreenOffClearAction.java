/*
 * Clears background processes after the screen goes off while super power save mode is on, leaving
 * out packages listed in a system setting. register subscribes the singleton to events 101 and
 * 102. onAction does nothing unless super power save mode is on; it then arms an exact wake-up
 * alarm on 101 and cancels it on any other event. When the alarm's broadcast is passed to
 * handleRequest, it checks the clear permission, and startSuperSavingClear reads the package list.
 * If there is no phone call and the screen is off, it posts a request carrying that list as
 * filterapplist.
 */
package app.athena.action;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import app.clear.ClearConfigHelper;
import app.clear.StartupFilterManager;
import app.helper.DependUtils;
import app.util2.Logger;
import scene.AppEventBus;

public class SuperSavingScreenOffClearAction extends BaseProcessKiller {
    /**
     * Its action differs from the normal screen-off alarm, so the two can be pending at once
     * without replacing each other.
     */
    private final PendingIntent clearIntent;

    private SuperSavingScreenOffClearAction() {
        super("SuperSavingScreenOffClearAction");
        Intent intent = new Intent("oplus.intent.action.SUPER_POWER_SAVING_SCROFF_CLEAR");
        intent.setPackage(context.getPackageName());
        clearIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
    }

    private static class InstanceHolder {
        @SuppressLint("StaticFieldLeak")
        private static final SuperSavingScreenOffClearAction instance = new SuperSavingScreenOffClearAction();
    }

    public static SuperSavingScreenOffClearAction getInstance() {
        return SuperSavingScreenOffClearAction.InstanceHolder.instance;
    }

    private void setScreenOffAlarm() {
        // Defaults to 30000 ms but uses its own key, so it can differ from the normal screen-off
        // delay.
        long delay = ClearConfigHelper.getInstance().getPrefLong("super_saving_screen_off_trigger_time_ms", 30000L);
        long triggerAtTime = System.currentTimeMillis() + delay;
        alarmManager.setExact(AlarmManager.RTC_WAKEUP, triggerAtTime, clearIntent);
        Logger.debugAssert("SuperSavingScreenOffClearAction", "set screen off clear alarm");
    }

    private void cancelScreenOffAlarm() {
        alarmManager.cancel(clearIntent);
        Logger.debugAssert("SuperSavingScreenOffClearAction", "cancel screen off clear alarm");
    }

    @Override
    public void onAction(int action, Bundle info) {
        // Outside super power save mode nothing is armed or cancelled, so an alarm armed earlier
        // is not cancelled here.
        if (!StartupFilterManager.getInstance().isSuperPowerSaveMode())
            return;
        if (action == 101) {
            setScreenOffAlarm();
        } else {
            cancelScreenOffAlarm();
        }
    }

    /**
     * Does not re-check super power save mode or memory, and info is not read.
     */
    public void handleRequest(Bundle info) {
        if (!isClearAllowed()) {
            return;
        }
        startSuperSavingClear();
    }

    public void register() {
        AppEventBus.getInstance().register(this, 101);
        AppEventBus.getInstance().register(this, 102);
    }

    private void startSuperSavingClear() {
        ArrayList<String> filterAppList = new ArrayList<>();
        // Read for user 0 and parsed as a JSON array of objects, each with a packageName field.
        String superpowerfilterapp = Settings.System.getStringForUser(context.getContentResolver(), "super_power_save_desktop_app_list", 0);
        if (superpowerfilterapp != null) {
            Logger.info("SuperSavingScreenOffClearAction", "superpowerfilterlist = " + superpowerfilterapp);
            try {
                JSONArray superPowerAppArray = new JSONArray(superpowerfilterapp);
                for (int count = 0; count < superPowerAppArray.length(); count++) {
                    JSONObject superpowerinfo = superPowerAppArray.getJSONObject(count);
                    String packagename = superpowerinfo.getString("packageName");
                    filterAppList.add(packagename);
                }
            } catch (Exception e) {
                // A parse failure keeps the names added before it, and the clean still goes ahead
                // with that partial list.
                e.printStackTrace();
            }
        } else {
            // A missing setting still goes ahead, with an empty filter list.
            Logger.warn("SuperSavingScreenOffClearAction", "superpowerfilterlist is empty");
        }

        // The list is read before these checks, so the setting is read even when the clean is
        // given up.
        if (DependUtils.isTelecomRunning(context)) {
            Logger.warn("SuperSavingScreenOffClearAction", "in phone call, give up");
            return;
        }
        if (DependUtils.isScreenInteractive(context)) {
            Logger.warn("SuperSavingScreenOffClearAction", "screen on, give up");
            return;
        }

        // Held only while the request is posted, with a 1000 ms timeout as a backstop; it is
        // released right after postIntent.
        PowerManager.WakeLock wl = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "athena:supersavingpower_scroffclear_wakelock_tag");
        wl.acquire(1000L);

        Logger.info("SuperSavingScreenOffClearAction", "start screen off clear.");
        Bundle request = new Bundle();
        request.putString("action", "oplus.intent.action.REQUEST_APP_CLEAN_RUNNING");
        request.putString("caller_package", "com.oplus.athena.supersavingpowerscroffclear");
        // Unlike the other clean requests, this one sends neither wake-up nor super-app flags,
        // only the list of packages to leave out.
        request.putStringArrayList("filterapplist", filterAppList);
        OnekeyClearEntry.getInstance().postIntent(request);
        wl.release();
    }
}
