/*
 * Checks two clears on a started service while memory is shown at 300 MB available. The first is
 * triggered when the host reports an app switch. The second runs after the screen goes off and the
 * phone lies idle. Each test starts the host itself, runs real sleep children as app processes,
 * and asserts which were killed or force-stopped.
 */
package app.athena.action;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;


import com.oplus.athena.systemservice.ShadowHostActivityManager;
import com.oplus.athena.systemservice.ShadowHostWallpaperManager;
import com.oplus.athena.systemservice.ShadowServiceManager;
import com.oplus.athena.systemservice.SysHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowProcess;

import java.time.Duration;

import handler.HandlerHolder;

/** The smart clear on app switch and the idle super-app clear, on the shipped config, memory shown low. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowServiceManager.class, ShadowHostActivityManager.class, ShadowHostWallpaperManager.class,
        ClearHost.LowMemory.class})
public class BackgroundIdleClearSysTest {
    @Test
    public void anAppSwitchUnderTheClearThresholdClearsTheOtherCachedApps() throws Exception {
        ClearHost.start();
        int front = ClearHost.run("com.example.front", 10250, "com.example.front", 900);
        int cached = ClearHost.run("com.example.cached", 10251, "com.example.cached", 900);

        // Sent to the last registered app-switch observer, and the loopers are drained; the app
        // being entered must survive.
        ClearHost.switchTo("com.example.front", 10250);

        assertFalse(ShadowProcess.wasKilled(front));
        // Either outcome counts: the clear may kill the process or force-stop the package, which
        // is recorded as "package|0".
        assertTrue(ShadowProcess.wasKilled(cached) || ClearHost.am.stoppedPackages.contains("com.example.cached|0"));
    }

    @Test
    public void aSuperAppIsClearedOnceThePhoneHasLainIdle() throws Exception {
        ClearHost.start();
        int superApp = ClearHost.run("com.tencent.mm", 10252, "com.tencent.mm", 900);
        int other = ClearHost.run("com.example.plain", 10253, "com.example.plain", 900);

        ClearHost.screenOff();
        // Advances the action handler's looper by two minutes, so its delayed idle work fires
        // without waiting in real time; ClearHost.idle() then drains anything it queued.
        shadowOf(HandlerHolder.getInstance().getLooper()).idleFor(Duration.ofMinutes(2));
        ClearHost.idle();

        assertTrue(ShadowProcess.wasKilled(superApp) || ClearHost.am.stoppedPackages.contains("com.tencent.mm|0"));
        // This process survives although it sits at the same adj 900 as the super app.
        assertFalse(ShadowProcess.wasKilled(other));
    }
}
