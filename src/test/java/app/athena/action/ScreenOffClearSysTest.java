package app.athena.action;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowProcess;

import app.clear.ClearConfigHelper;
import memory.MemoryUtil;
import scene.AppEventBus;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ClearHost.HostProcess.class)
public class ScreenOffClearSysTest {
    @Test
    public void screenOffArmsTheClearAlarmAndItsBroadcastRunsAOneKeyClear() throws Exception {
        Context context = ClearHost.context();
        ClearConfigHelper.getInstance().getPrefs().putBoolean("screen_off_clear_enabled_1", true);
        int threshold = ClearConfigHelper.getInstance().getClearThresholdRam();
        ClearConfigHelper.getInstance().putClearThreshold(MemoryUtil.getSwapRatio(), Integer.MAX_VALUE);
        ClearHost.policy("one_key#com.oplus.athena.scroffclear", false);
        int pid = ClearHost.run("com.example.idle", 10150, "com.example.idle", 900);
        shadowOf(context.getSystemService(PowerManager.class)).setIsInteractive(false);
        ScreenOffClearAction.getInstance().register();

        AppEventBus.getInstance().notifyScene(101, new Bundle());
        assertTrue(hasAlarm(context, "oplus.intent.action.SCROFF_CLEAR"));

        Bundle fired = new Bundle();
        fired.putString("action", "oplus.intent.action.SCROFF_CLEAR");
        ScreenOffClearAction.getInstance().handleRequest(fired);
        ClearHost.idle();
        assertTrue(ShadowProcess.wasKilled(pid) || ClearHost.am.stoppedPackages.contains("com.example.idle|0"));
        ClearConfigHelper.getInstance().putClearThreshold(MemoryUtil.getSwapRatio(), threshold);
    }

    @Test
    public void smartLightAndSuperSavingClearsRunAsTheirOwnCallers() throws Exception {
        Context context = ClearHost.context();
        ClearHost.policy("one_key#com.oplus.athena.lightclear", false);
        int pid = ClearHost.run("com.example.light", 10151, "com.example.light", 900);
        shadowOf(context.getSystemService(PowerManager.class)).setIsInteractive(false);

        new SmartLightClearAction().handleEvent(new Bundle());
        ClearHost.idle();
        assertTrue(ShadowProcess.wasKilled(pid) || ClearHost.am.stoppedPackages.contains("com.example.light|0"));

        ClearHost.policy("one_key#com.oplus.athena.supersavingpowerscroffclear", false);
        int kept = ClearHost.run("com.example.desktop", 10152, "com.example.desktop", 900);
        int other = ClearHost.run("com.example.other", 10153, "com.example.other", 900);
        Settings.System.putInt(context.getContentResolver(), "super_powersave_mode_state", 1);
        Settings.System.putString(context.getContentResolver(), "super_power_save_desktop_app_list",
                "[{\"packageName\":\"com.example.desktop\"}]");
        SuperSavingScreenOffClearAction.getInstance().register();
        AppEventBus.getInstance().notifyScene(101, new Bundle());
        assertTrue(hasAlarm(context, "oplus.intent.action.SUPER_POWER_SAVING_SCROFF_CLEAR"));

        SuperSavingScreenOffClearAction.getInstance().handleRequest(new Bundle());
        ClearHost.idle();
        assertFalse(ShadowProcess.wasKilled(kept));
        assertTrue(ShadowProcess.wasKilled(other) || ClearHost.am.stoppedPackages.contains("com.example.other|0"));
        Settings.System.putInt(context.getContentResolver(), "super_powersave_mode_state", 0);
    }

    private static boolean hasAlarm(Context context, String action) {
        ShadowAlarmManager alarms = shadowOf(context.getSystemService(AlarmManager.class));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return true;
            }
        }
        return false;
    }
}
