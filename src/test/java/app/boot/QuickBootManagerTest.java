/*
 * Checks that quick boot turns on after enough rapid app switches and turns off when its timeout
 * message runs. switchTo sends scene 3 with the previous and next package, then moves the clock
 * forward 2 seconds. dumpConfig reads the current state through the shell command "quickboot
 * config". With quick_bootup_min_app at 3 and the interval buffer length at 2, two switches leave
 * quick boot off and the third switch turns it on.
 */
package app.boot;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;

import com.android.internal.os.BackgroundThread;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.time.Duration;

import app.clear.ClearConfigHelper;
import app.cleaner.ProcHost;
import scene.AppEventBus;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ProcHost.HostActivityManager.class)
public class QuickBootManagerTest {
    private static String dumpConfig() {
        StringWriter out = new StringWriter();
        QuickBootManager.getInstance().handleShellCommand(null, new PrintWriter(out, true), "quickboot",
                new String[] {"quickboot", "config"}, 1);
        return out.toString();
    }

    private static void switchTo(String pre, String next) {
        Bundle args = new Bundle();
        args.putString("pre_app_pkgname", pre);
        args.putString("next_app_pkgname", next);
        AppEventBus.getInstance().notifyScene(3, args);
        // Each switch moves the clock 2 seconds, so the three switches are evenly spaced.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
    }

    @Test
    public void rapidSwitchingEntersQuickBootAndMessage11EndsIt() {
        ProcHost.context();
        ClearConfigHelper.getInstance().getPrefs().putInt("quick_bootup_min_app", 3);
        ClearConfigHelper.getInstance().getPrefs().putInt("quick_bootup_interval_buffer_length", 2);
        QuickBootManager.getInstance().start();

        switchTo("com.example.a0", "com.example.a1");
        switchTo("com.example.a1", "com.example.a2");
        assertTrue(dumpConfig().contains("enable HighPerformanceMode and quick boot:false"));
        switchTo("com.example.a2", "com.example.a3");
        assertTrue(dumpConfig().contains("enable HighPerformanceMode and quick boot:true"));

        // The mode lasts the app timeout (30 s), then message 11 ends it.
        shadowOf(BackgroundThread.get().getLooper()).idleFor(Duration.ofSeconds(31));
        assertTrue(dumpConfig().contains("enable HighPerformanceMode and quick boot:false"));
    }
}
