/*
 * Drives two apps through guard-elf's player checks by changing what the fake power dump returns
 * between steps. The radio is a possible player under an unknown audio state, and it is stopped
 * only once the dump has turned silent and the audio-state-detected broadcast arrives. The podcast
 * is in a wakelock list while the audio state is blank. It gets a RECONFIRM_PLAYER alarm instead
 * of a kill, and firing that alarm produces the kill.
 */
package com.oplus.athena.client.action.oplusguardelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;

import org.robolectric.shadows.ShadowAlarmManager;

import com.oplus.athena.client.AppHost;
import com.oplus.athena.systemservice.ShadowServiceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Job 3: a possible player is held until the audio state is detected (event 103); an app that may
 * be playing is rechecked by the RECONFIRM_PLAYER alarm (event 105); neither plays, so both are stopped.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowServiceManager.class, AppHost.NoSmsApp.class, AppHost.StillWallpaper.class})
public class PlayerReconfirmTest {

    @Test
    public void playersAreRecheckedBeforeTheyAreStopped() throws Exception {
        GuardElfHost.start();
        GuardElfHost.install("com.example.radio", 10221, 4221);
        GuardElfHost.install("com.example.podcast", 10222, 4222);

        GuardElfHost.powerDump = "AudioState:Unknown\nmPossibleMusicPlayerList:\nPossibleMusicPlayer:com.example.radio\n";
        // Records the read counter so the wait below ends once guard-elf has read the dump for
        // this list. Changing powerDump before that read would let the radio be judged on the
        // silent state.
        int dumps = GuardElfHost.powerDumps.get();
        GuardElfHost.forceStopList("alarm", "com.example.radio");
        GuardElfHost.until(() -> GuardElfHost.powerDumps.get() > dumps);
        // The dump turns silent only after that first read, so the held radio is released by the
        // detected broadcast rather than by the first check.
        GuardElfHost.powerDump = "AudioState:Silence\n";
        GuardElfHost.send(new Intent("android.intent.action.OPLUS_GUARDELF_AUDIO_STATE_DETECTED"));
        assertNotNull(GuardElfHost.killRequest("com.example.radio"));
        // Exactly one kill, so the held stop is not also issued straight from the first list.
        assertEquals(1, GuardElfHost.killRequests("com.example.radio"));

        GuardElfHost.powerDump = "AudioState:\n";
        GuardElfHost.forceStopList("wakelock", "com.example.podcast");
        ShadowAlarmManager alarms = shadowOf(GuardElfHost.app.getSystemService(AlarmManager.class));
        // Waits up to 5 s for the alarm to be scheduled; until it fires, the podcast has no kill
        // request.
        assertTrue(GuardElfHost.until(() -> reconfirmAlarm(alarms) != null));
        assertEquals(0, GuardElfHost.killRequests("com.example.podcast"));
        alarms.fireAlarm(reconfirmAlarm(alarms));
        AppHost.Call call = GuardElfHost.killRequest("com.example.podcast");
        assertNotNull(call);
        // args[5] is 6 for this reconfirmed stop, while the screen-on wakelock stop gives 11.
        assertEquals(6, call.args[5]);
    }

    // Returns the first scheduled alarm whose PendingIntent holds the RECONFIRM_PLAYER action, or
    // null; alarms without an operation are skipped.
    private static ShadowAlarmManager.ScheduledAlarm reconfirmAlarm(ShadowAlarmManager alarms) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            Intent intent = alarm.operation == null ? null : shadowOf(alarm.operation).getSavedIntent();
            if (intent != null && "com.oplus.action.RECONFIRM_PLAYER".equals(intent.getAction())) {
                return alarm;
            }
        }
        return null;
    }
}
