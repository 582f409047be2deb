package app.athena.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowProcess;

import java.util.Collections;

import app.clear.ClearConfigHelper;
import memory.MemoryUtil;
import scene.AppEventBus;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ClearHost.HostProcess.class, ClearHost.HostActivityManager.class})
public class ScreenOnClearSysTest {
    @Test
    public void aFinishedUserSwitchKillsTheLeftUsersBackgroundApps() throws Exception {
        ClearHost.context();
        ClearHost.run("com.example.other", 10 * 100000 + 10170, "com.example.other", 900);
        ScreenOnClearAction.getInstance().registerAction();
        Bundle switched = new Bundle();
        switched.putInt("last_userid", 10);

        AppEventBus.getInstance().notifyScene(111, switched);
        ClearHost.idle();

        assertEquals(Collections.singletonList("10170/10"), ClearHost.killedUids);
    }

    @Test
    public void aUserSwitchingFastClearKillsBackgroundProcessesByAdj() throws Exception {
        ClearHost.context();
        ClearConfigHelper.getInstance().getFlags().setBoolean("user_switch_clear_enabled", true);
        int threshold = ClearConfigHelper.getInstance().getKillThresholdRam();
        ClearConfigHelper.getInstance().putKillThreshold(MemoryUtil.getSwapRatio(), 1 << 28);
        ClearConfigHelper.getInstance().setKillMinTasks(800);
        ClearHost.policy("athena_lmk", false);
        int cached = ClearHost.run("com.example.cached", 10171, "com.example.cached", 950);
        int visible = ClearHost.run("com.example.visible", 10172, "com.example.visible", 100);
        ScreenOnClearAction.getInstance().registerAction();
        Bundle switching = new Bundle();
        switching.putInt("last_userid", 0);

        AppEventBus.getInstance().notifyScene(110, switching);
        ClearHost.idle();

        assertTrue(ShadowProcess.wasKilled(cached) || ClearHost.am.stoppedPackages.contains("com.example.cached|0"));
        assertTrue(!ShadowProcess.wasKilled(visible));
        ClearConfigHelper.getInstance().getFlags().setBoolean("user_switch_clear_enabled", false);
        ClearConfigHelper.getInstance().putKillThreshold(MemoryUtil.getSwapRatio(), threshold);
    }
}
