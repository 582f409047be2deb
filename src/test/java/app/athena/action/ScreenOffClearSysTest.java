/*
 * Tests the clears that follow screen-off. ClearHost.screenOff signals the screen going off.
 * hasAlarm then looks for the scheduled clear in the program's own alarm manager. The clear is run
 * either by sending the alarm's broadcast directly or by calling the action class. The second test
 * turns super power-save on and lists one desktop app, then checks that this app survives the
 * super-saving clear while another app goes. At the end it sets the mode back to 0.
 */
package app.athena.action;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import com.oplus.athena.systemservice.ShadowHostActivityManager;
import com.oplus.athena.systemservice.ShadowHostWallpaperManager;
import com.oplus.athena.systemservice.ShadowServiceManager;
import com.oplus.athena.systemservice.SysHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowProcess;

import athena.core.AthenaContext;

/** Screen-off, smart light and super-saving clears of the system service, on the shipped config, memory shown low. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowServiceManager.class, ShadowHostActivityManager.class, ShadowHostWallpaperManager.class,
        ClearHost.LowMemory.class})
public class ScreenOffClearSysTest {
    @Test
    public void screenOffArmsTheClearAlarmAndItsBroadcastRunsAOneKeyClear() throws Exception {
        ClearHost.start();
        // The broadcast below is sent from SysHost's context, while hasAlarm reads alarms from
        // AthenaContext's context.
        Context context = SysHost.context();
        int pid = ClearHost.run("com.example.idle", 10150, "com.example.idle", 900);
        int media = ClearHost.run("com.android.providers.media", 10045, "com.android.providers.media", 900);

        ClearHost.screenOff();
        assertTrue(hasAlarm("oplus.intent.action.SCROFF_CLEAR"));

        // The alarm is not waited for; its broadcast is sent at once. The second argument limits
        // delivery to receivers that hold that permission.
        context.sendBroadcast(new Intent("oplus.intent.action.SCROFF_CLEAR"), "oplus.permission.OPLUS_COMPONENT_SAFE");
        ClearHost.idle();
        assertTrue(ShadowProcess.wasKilled(pid) || ClearHost.am.stoppedPackages.contains("com.example.idle|0"));
        // The media provider has the same 900 as the idle app but must not be killed.
        assertFalse(ShadowProcess.wasKilled(media));
    }

    @Test
    public void smartLightAndSuperSavingClearsRunAsTheirOwnCallers() throws Exception {
        ClearHost.start();
        Context context = SysHost.context();
        int pid = ClearHost.run("com.example.light", 10151, "com.example.light", 900);
        ClearHost.screenOff();

        // The smart light clear is called directly with an empty Bundle rather than reached
        // through an alarm.
        new SmartLightClearAction().handleEvent(new Bundle());
        ClearHost.idle();
        assertTrue(ShadowProcess.wasKilled(pid) || ClearHost.am.stoppedPackages.contains("com.example.light|0"));

        int kept = ClearHost.run("com.example.desktop", 10152, "com.example.desktop", 900);
        int other = ClearHost.run("com.example.other", 10153, "com.example.other", 900);
        // Mode state 1 turns super power-save on, and the JSON list names the one desktop app the
        // super-saving clear must keep.
        Settings.System.putInt(context.getContentResolver(), "super_powersave_mode_state", 1);
        Settings.System.putString(context.getContentResolver(), "super_power_save_desktop_app_list",
                "[{\"packageName\":\"com.example.desktop\"}]");
        // Screen-off is signalled again now that the mode is on, and this time the super-saving
        // alarm must be set.
        ClearHost.screenOff();
        assertTrue(hasAlarm("oplus.intent.action.SUPER_POWER_SAVING_SCROFF_CLEAR"));

        // As with smart light, the action is called directly instead of firing the armed alarm.
        SuperSavingScreenOffClearAction.getInstance().handleRequest(new Bundle());
        ClearHost.idle();
        assertFalse(ShadowProcess.wasKilled(kept));
        assertTrue(ShadowProcess.wasKilled(other) || ClearHost.am.stoppedPackages.contains("com.example.other|0"));
        Settings.System.putInt(context.getContentResolver(), "super_powersave_mode_state", 0);
    }

    /** Whether the program's alarm manager holds an alarm for the action. */
    private static boolean hasAlarm(String action) {
        // Alarms are read from the alarm manager of the context AthenaContext holds.
        Context program = AthenaContext.peekInstance().getContext();
        ShadowAlarmManager alarms = shadowOf(program.getSystemService(AlarmManager.class));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // Each alarm's operation is a PendingIntent whose saved intent carries the action; the
            // first match returns true, and no match returns false.
            if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return true;
            }
        }
        return false;
    }
}
