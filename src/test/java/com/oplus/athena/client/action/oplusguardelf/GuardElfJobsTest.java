/*
 * Checks that a package named in an alarm force-stop list is stopped through the system service's
 * athenaKill2 call, with the uid it was installed under.
 */
package com.oplus.athena.client.action.oplusguardelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.oplus.athena.client.AppHost;
import com.oplus.athena.systemservice.ShadowServiceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowServiceManager.class, AppHost.NoSmsApp.class, AppHost.StillWallpaper.class})
public class GuardElfJobsTest {

    @Before
    public void setUp() {
        GuardElfHost.start();
    }

    @Test
    public void forceStopListStopsTheAppThroughTheSystemService() throws Exception {
        // A silent audio state and an empty possible-player list, so the package is not held as a
        // possible player before the stop.
        GuardElfHost.powerDump = "mPossibleMusicPlayerList:\nAudioState:Silence\n";
        GuardElfHost.install("com.example.drain", 10201, 4201);
        GuardElfHost.forceStopList("alarm", "com.example.drain");
        AppHost.Call call = GuardElfHost.killRequest("com.example.drain");
        assertNotNull(call);
        // args[0] is the uid given at install, not the pid 4201; killRequest matches the package
        // in args[2].
        assertEquals(10201, call.args[0]);
        // args[3] is 2 here, the same value the screen-on wakelock stop gives.
        assertEquals(2, call.args[3]);
    }
}
