package app.athena.action;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;
import android.os.PowerManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowProcess;

import java.time.Duration;

import app.clear.ClearConfigHelper;
import memory.MemoryUtil;
import handler.HandlerHolder;
import scene.AppEventBus;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ClearHost.HostProcess.class)
public class BackgroundIdleClearSysTest {
    @Test
    public void anAppSwitchUnderTheClearThresholdClearsTheOtherCachedApps() throws Exception {
        ClearHost.context();
        ClearConfigHelper.getInstance().setBgClearEnabled(true);
        int threshold = ClearConfigHelper.getInstance().getClearThresholdRam();
        ClearConfigHelper.getInstance().putClearThreshold(MemoryUtil.getSwapRatio(), Integer.MAX_VALUE);
        ClearHost.policy("smart_clear", false);
        int front = ClearHost.run("com.example.front", 10250, "com.example.front", 900);
        int cached = ClearHost.run("com.example.cached", 10251, "com.example.cached", 900);
        BackgroundClearAction.getInstance().registerListeners();
        Bundle switched = new Bundle();
        switched.putString("next_app_pkgname", "com.example.front");

        AppEventBus.getInstance().notifyScene(103, switched);
        ClearHost.idle();

        assertFalse(ShadowProcess.wasKilled(front));
        assertTrue(ShadowProcess.wasKilled(cached) || ClearHost.am.stoppedPackages.contains("com.example.cached|0"));
        ClearConfigHelper.getInstance().putClearThreshold(MemoryUtil.getSwapRatio(), threshold);
    }

    @Test
    public void aSuperAppIsClearedOnceThePhoneHasLainIdle() throws Exception {
        Context context = ClearHost.context();
        ClearConfigHelper.getInstance().putSappThreshold(MemoryUtil.getSwapRatio(), Integer.MAX_VALUE);
        ClearConfigHelper.getInstance().putConfigValue("com.example.superapp", 1500);
        ClearHost.policy("sapp_kill", false);
        int superApp = ClearHost.run("com.example.superapp", 10252, "com.example.superapp", 900);
        int other = ClearHost.run("com.example.plain", 10253, "com.example.plain", 900);
        shadowOf(context.getSystemService(PowerManager.class)).setIsInteractive(false);
        IdleClearAction.getInstance().register();

        AppEventBus.getInstance().notifyScene(101, new Bundle());
        shadowOf(HandlerHolder.getInstance().getLooper()).idleFor(Duration.ofMinutes(2));
        ClearHost.idle();

        assertTrue(ShadowProcess.wasKilled(superApp) || ClearHost.am.stoppedPackages.contains("com.example.superapp|0"));
        assertFalse(ShadowProcess.wasKilled(other));
    }
}
