/*
 * Drives the service's memory-release paths end to end, with the host service manager, activity
 * manager and wallpaper manager shadowed. Each test calls ClearHost.start first, then places
 * processes with ClearHost.run and reads the result from ShadowProcess kill records or from the
 * package stops logged in ClearHost.am. The scene test sends its request through the
 * IAthenaService returned by start and calls ClearHost.idle before it asserts. The dump test reads
 * the output that EvriToAction.dump writes to a PrintWriter.
 */
package app.athena.action;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.oplus.app.IAthenaService;
import com.oplus.athena.systemservice.ShadowHostActivityManager;
import com.oplus.athena.systemservice.ShadowHostWallpaperManager;
import com.oplus.athena.systemservice.ShadowServiceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowProcess;

import java.io.PrintWriter;
import java.io.StringWriter;

/** Fast memory release on the shipped memory_guard_2 policy and scene rules, memory shown low. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowServiceManager.class, ShadowHostActivityManager.class, ShadowHostWallpaperManager.class,
        ClearHost.LowMemory.class})
public class EvriToReleaseSysTest {
    @Test
    public void aSceneNotifyReleasesMemoryByKillingBackgroundApps() throws Exception {
        IAthenaService athena = ClearHost.start();
        // Two background apps, given 900 and 950 as their last argument, and one foreground app at
        // 0; only the foreground one is expected to survive.
        int first = ClearHost.run("com.example.big", 10180, "com.example.big", 900);
        int second = ClearHost.run("com.example.small", 10181, "com.example.small", 950);
        int foreground = ClearHost.run("com.example.front", 10183, "com.example.front", 0);

        Bundle scene = new Bundle();
        scene.putString("action", "oplus.intent.action.SCENE_CHANGE_NOTIFY");
        scene.putString("caller_package", "com.oplus.camera");
        scene.putString("scene", "camera_startup");
        // With this target both background apps must be killed, not just the first one.
        scene.putInt("target_mem", 2000);
        athena.clearProcess(scene);
        // Pending work is run here, before any kill is checked.
        ClearHost.idle();

        assertTrue(ShadowProcess.wasKilled(first));
        assertTrue(ShadowProcess.wasKilled(second));
        assertFalse(ShadowProcess.wasKilled(foreground));
    }

    @Test
    public void aReleaseMemoryRequestOfTheLocalServiceKillsForItsPurpose() throws Exception {
        ClearHost.start();
        int pid = ClearHost.run("com.example.heavy", 10182, "com.example.heavy", 900);
        // No idle step follows, so the stop must already be recorded when smartRelease returns.
        ClearHost.smartRelease();

        // a plain background app is force-stopped through the activity manager, not killed by pid
        assertTrue(ClearHost.am.stoppedPackages.contains("com.example.heavy|0"));
        assertFalse(ShadowProcess.wasKilled(pid));
    }

    @Test
    public void theMemoryGuardDumpPrintsTheClearLevels() throws Exception {
        ClearHost.start();
        StringWriter out = new StringWriter();
        // The output must begin with the clear level header; the third word, x, is passed as
        // given.
        EvriToAction.dump(new PrintWriter(out, true), new String[] {"prockill", "memory_guard", "x", "clear_level"});
        assertTrue(out.toString().startsWith("clear level("));
    }
}
