package app.athena.action;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;

import com.oplus.athena.systemservice.AthenaKillerManagerService;
import com.oplus.athena.systemservice.transact.AthenaLocalService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowProcess;

import java.io.PrintWriter;
import java.io.StringWriter;

import app.clear.ClearConfigHelper;
import scene.AppEventBus;

/**
 * The host's available memory here reads as 0 MB (the real /proc is not consulted), so every
 * scene target is above it and the release runs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ClearHost.LeaderOnly.class)
public class EvriToReleaseSysTest {
    @Test
    public void aSceneNotifyReleasesMemoryByKillingBackgroundApps() throws Exception {
        ClearHost.context();
        ClearHost.policy("memory_guard_2", false);
        ClearConfigHelper.getInstance().putSceneClearConfig("com.oplus.camera.camera_startup", 4004, 0, 0);
        int first = ClearHost.run("com.example.big", 10180, "com.example.big", 900);
        int second = ClearHost.run("com.example.small", 10181, "com.example.small", 950);
        EvriToAction.getInstance().registerListeners();
        AppEventBus.getInstance().notifyScene(114, new Bundle());

        Bundle scene = new Bundle();
        scene.putString("action", "oplus.intent.action.SCENE_CHANGE_NOTIFY");
        scene.putString("caller_package", "com.oplus.camera");
        scene.putString("scene", "camera_startup");
        scene.putInt("target_mem", 2000);
        EvriToAction.getInstance().handleSceneBroadcast(scene);
        ClearHost.idle();

        assertTrue(ShadowProcess.wasKilled(first));
        assertTrue(ShadowProcess.wasKilled(second));
    }

    @Test
    public void aReleaseMemoryRequestOfTheLocalServiceKillsForItsPurpose() throws Exception {
        Context context = ClearHost.context();
        ClearHost.policy("memory_guard_2", false);
        int pid = ClearHost.run("com.example.heavy", 10182, "com.example.heavy", 900);
        Bundle request = new Bundle();
        request.putString("type", "smart");
        request.putInt("requestId", 7);
        request.putInt("purposeMemory", 1500);
        request.putInt("appcareThreshold", 59);

        new AthenaLocalService(new AthenaKillerManagerService(context)).releaseMemory(request);
        ClearHost.idle();

        assertTrue(ShadowProcess.wasKilled(pid) || ClearHost.am.stoppedPackages.contains("com.example.heavy|0"));
    }

    @Test
    public void theMemoryGuardDumpPrintsTheClearLevels() {
        ClearHost.context();
        StringWriter out = new StringWriter();
        EvriToAction.dump(new PrintWriter(out, true), new String[] {"prockill", "memory_guard", "x", "clear_level"});
        assertTrue(out.toString().startsWith("clear level("));
    }
}
