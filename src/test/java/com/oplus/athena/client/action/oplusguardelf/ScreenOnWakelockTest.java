/*
 * Turns the screen on and sends an unlocked screen-on wakelock list for one installed app, then
 * checks the kill request's arguments. It then runs the screenonWakelockNotify dump command and
 * checks that it sends exactly one power notify broadcast for that package.
 */
package com.oplus.athena.client.action.oplusguardelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.os.SystemProperties;

import com.oplus.athena.client.AppHost;
import com.oplus.athena.systemservice.ShadowServiceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Job 2: screen-on wakelock holders (event 102) are stopped; screenonWakelockNotify sends the notify. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowServiceManager.class, AppHost.NoSmsApp.class, AppHost.StillWallpaper.class})
public class ScreenOnWakelockTest {

    @Test
    public void holderIsStoppedAndTheNotifyCommandBroadcasts() throws Exception {
        GuardElfHost.start();
        // start leaves the screen off, so it is turned back on before the list is sent.
        GuardElfHost.screen(true);
        GuardElfHost.install("com.example.holder", 10211, 4211);
        GuardElfHost.screenOnWakelocks(false, "com.example.holder");
        AppHost.Call call = GuardElfHost.killRequest("com.example.holder");
        assertNotNull(call);
        assertEquals(2, call.args[3]);
        assertEquals(11, call.args[5]);

        // The notify command runs with this debug property set, and its reply is checked exactly.
        SystemProperties.set("sys.deepsleep.allow.debug", "true");
        assertEquals("cmd done.\n", GuardElfHost.dump("screenonWakelockNotify", "com.example.holder"));
        assertEquals(1, GuardElfHost.sent("oplus.intent.action.SCREENON_WAKELOCK_POWER_NOTIFY", "com.example.holder").size());
    }
}
