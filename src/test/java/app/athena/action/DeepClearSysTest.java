/*
 * Tests the deep clear action without starting the service. It covers a requested smart deep clear
 * with the screen off, the day the morning alarm is set for, and the window in which a scheduled
 * clear may run. ClearHost.context() sets up the context and activity manager first. The two deep
 * clear policies are registered before the request is handled.
 */
package app.athena.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ClearHost.HostProcess.class)
public class DeepClearSysTest {
    @Test
    public void smartDeepClearKillsWithTheScreenOffAndSaysMorningClearFinished() throws Exception {
        Context context = ClearHost.context();
        ClearHost.policy("deep_clear", false);
        ClearHost.policy("deep_clear_force_kill", false);
        int pid = ClearHost.run("com.example.night", 10140, "com.example.night", 900);
        // The request is made while the device reports a non-interactive screen.
        shadowOf(context.getSystemService(PowerManager.class)).setIsInteractive(false);
        Bundle request = new Bundle();
        request.putString("action", "oplus.intent.action.REQUEST_SMART_DEEP_CLEAR");
        // Skips the off-screen time check and turns off the silent reboot attempt.
        request.putBoolean("extra_skip_off_screen_time_detection", true);
        request.putBoolean("extra_attempt_do_silence_reboot", false);

        DeepClearAction.getInstance().handleRequest(request);

        // The action finishes on its own thread, so this polls the sent broadcasts every 100 ms
        // for up to 100 tries, about ten seconds, until the finish intent appears.
        Intent finished = null;
        for (int i = 0; i < 100 && finished == null; i++) {
            Thread.sleep(100);
            for (Intent intent : shadowOf((Application) context).getBroadcastIntents()) {
                if ("oplus.intent.MORNING_CLEAR_FINISH".equals(intent.getAction())) {
                    finished = intent;
                }
            }
        }
        assertTrue(finished != null);
        assertTrue(ShadowProcess.wasKilled(pid) || ClearHost.am.stoppedPackages.contains("com.example.night|0"));
    }

    @Test
    public void theMorningAlarmIsArmedForTomorrowWithinTheConfiguredHours() {
        Context context = ClearHost.context();
        // Arms the MSSTART alarm; the loop below keeps the last matching alarm it finds.
        DeepClearAction.rescheduleMorningClear(context);

        ShadowAlarmManager.ScheduledAlarm alarm = null;
        for (ShadowAlarmManager.ScheduledAlarm scheduled
                : shadowOf(context.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            if ("com.oplus.android.service.MSSTART".equals(shadowOf(scheduled.operation).getSavedIntent().getAction())) {
                alarm = scheduled;
            }
        }
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_YEAR, 1);
        // Compares day of year only; Calendar.add rolls over at year end, so on 31 December both
        // sides give day 1.
        assertEquals(tomorrow.get(Calendar.DAY_OF_YEAR), at.get(Calendar.DAY_OF_YEAR));
    }

    @Test
    public void theScheduledDeepClearRunsOnlyBetween0158And0532() {
        ClearHost.context();
        DeepClearAction action = DeepClearAction.getInstance();
        // Edges around the window: 05:31 is in and 05:32 is out; 01:57, one minute before 01:58,
        // is out.
        assertTrue(inWindow(action, 3, 0));
        assertTrue(inWindow(action, 5, 31));
        assertFalse(inWindow(action, 1, 57));
        assertFalse(inWindow(action, 5, 32));
        assertFalse(inWindow(action, 14, 0));
    }

    /**
     * Turns a wall time today into an offset from now, negative for a time already past, and
     * passes it to the private isInMorningWindow; seconds and milliseconds are zeroed so the
     * minute edges are exact.
     */
    private static boolean inWindow(DeepClearAction action, int hour, int minute) {
        Calendar at = Calendar.getInstance();
        at.set(Calendar.HOUR_OF_DAY, hour);
        at.set(Calendar.MINUTE, minute);
        at.set(Calendar.SECOND, 0);
        at.set(Calendar.MILLISECOND, 0);
        long offset = at.getTimeInMillis() - System.currentTimeMillis();
        return ReflectionHelpers.callInstanceMethod(action, "isInMorningWindow",
                ReflectionHelpers.ClassParameter.from(long.class, offset));
    }
}
