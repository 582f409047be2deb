/*
 * Tests the clears tied to switching users. A finished switch is sent as scene 111 on AppEventBus,
 * with the previous user id in last_userid, and the result is read from
 * ShadowHostActivityManager.killedUids. A switch in progress is driven by calling onUserSwitching
 * directly on the first user-switch observer the service registered.
 */
package app.athena.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.oplus.athena.systemservice.ShadowHostActivityManager;
import com.oplus.athena.systemservice.ShadowHostWallpaperManager;
import com.oplus.athena.systemservice.ShadowServiceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowProcess;

import java.util.Collections;

import scene.AppEventBus;

/** User-switch clears of the system service, on the shipped policy and switch, memory shown low. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowServiceManager.class, ShadowHostActivityManager.class, ShadowHostWallpaperManager.class,
        ClearHost.LowMemory.class})
public class ScreenOnClearSysTest {
    @Test
    public void aFinishedUserSwitchKillsTheLeftUsersBackgroundApps() throws Exception {
        ClearHost.start();
        // The uid belongs to user 10: user id times 100000 plus the app id, so 10 * 100000 + 10170
        // = 1010170.
        ClearHost.run("com.example.other", 10 * 100000 + 10170, "com.example.other", 900);
        Bundle switched = new Bundle();
        switched.putInt("last_userid", 10);

        AppEventBus.getInstance().notifyScene(111, switched);
        ClearHost.idle();

        // The kill is recorded as app id and user, "10170/10", and it must be the only kill
        // recorded.
        assertEquals(Collections.singletonList("10170/10"), ShadowHostActivityManager.killedUids);
    }

    @Test
    public void aUserSwitchingFastClearKillsBackgroundProcessesByAdj() throws Exception {
        ClearHost.start();
        int cached = ClearHost.run("com.example.cached", 10171, "com.example.cached", 950);
        int visible = ClearHost.run("com.example.visible", 10172, "com.example.visible", 100);

        // get(0) relies on an observer having been registered by the time start returns; the user
        // being switched to is 10.
        ShadowHostActivityManager.userSwitchObservers.get(0).onUserSwitching(10, null);
        ClearHost.idle();

        assertTrue(ShadowProcess.wasKilled(cached) || ClearHost.am.stoppedPackages.contains("com.example.cached|0"));
        // The process at 100 survives while the one at 950 goes, so the fast clear splits
        // processes on that value.
        assertFalse(ShadowProcess.wasKilled(visible));
    }
}
