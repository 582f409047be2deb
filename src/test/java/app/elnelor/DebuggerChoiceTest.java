package app.elnelor;

import static org.junit.Assert.assertTrue;

import android.os.SystemProperties;

import com.oplus.athena.AthenaApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemProperties;

import app.clear.MemConfig;
import scene.AppEventBus;

/**
 * The debugger a pre-release build runs: its own ("version_pre", on unless switched off), and the
 * test debugger when the build is a leak test one.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = DebuggerChoiceTest.PreBuild.class)
public class DebuggerChoiceTest {
    /** The app on a pre-release build (its OTA version's first part ends in PRE). */
    public static class PreBuild extends AthenaApplication {
        @Override
        public void onCreate() {
            // Set before super.onCreate so that the app's startup already sees a pre-release
            // build. The first part, V15PRE, ends in PRE.
            ShadowSystemProperties.override("ro.build.version.ota", "V15PRE_20240601");
            super.onCreate();
        }
    }

    private static String dumpList() {
        return DebugHost.em("dump_debugger", "dump_list");
    }

    @Test
    public void preBuildRunsItsDebuggerUnlessSwitchedOffAndTestBuildTakesPrecedence() throws Exception {
        // Registering the listeners lets scene 303 make the debugger be chosen again.
        ElbeLiaDebugger.getInstance().registerListeners();
        assertTrue(dumpList(), dumpList().contains("ElbeLia version_pre debugger dump"));
        // Once the switch is off and 303 is sent, no debugger runs.
        MemConfig.getInstance().getFlags().setBoolean("em_debugger_version_switch_for_version_pre", false);
        AppEventBus.getInstance().notifyScene(303, null);
        assertTrue(dumpList().contains("debugger not init!"));

        // The svelte hooks mark a leak test build. That debugger is chosen even while version_pre
        // is switched off.
        SystemProperties.set("libc.debug.hooks.enable", "svelte");
        AppEventBus.getInstance().notifyScene(303, null);
        assertTrue(dumpList().contains("ElbeLiaSpecVersion debugger dump"));
    }
}
