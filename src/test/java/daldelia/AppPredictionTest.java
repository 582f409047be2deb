package daldelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.OplusPackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.oplus.athena.client.action.syvefen.services.SyveFenService;
import com.oplus.athena.systemservice.ShadowHostWallpaperManager;
import com.oplus.content.OplusFeatureConfigManager;
import com.oplus.deepthinker.sdk.app.aidl.proton.appactionpredict.PredictResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.Collections;

import app.frozen.PackageNameUtils;
import app.helper.DeepThinkerClient;
import scene.AppEventBus;

/**
 * Job 5, app prediction (app side): a new prediction from the prediction service is kept
 * (predict_map, time_interval), and a screen-off pass freezes an app once it has been in the
 * background for its predicted time, though it was used recently.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowHostWallpaperManager.class)
public class AppPredictionTest {
    private static final String PKG = "com.example.predicted";

    @Test
    public void predictionIsKeptAndScreenOffPassFreezesAppIdleForItsPredictedTime() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        OplusFeatureConfigManager.getInstance().features.add("oplus.software.pms_app_frozen");
        SyveFenManager.frozenFeatureEnabled = true;
        Settings.Secure.putInt(app.getContentResolver(), "app_disable_switch", 1);
        FreezeHost.setHome(app, "com.android.launcher");
        // Installed one day ago with uid 10201, so it counts as recently installed.
        FreezeHost.install(app, PKG, 10_201, 1);
        // Sets the app to unfrozen before SyveFen starts, so the freeze asserted at the end can
        // only come from this test's pass.
        new OplusPackageManager().oplusUnFreezePackage(PKG, 0, 0, 0, "test");
        FreezeHost.serveSyveFenConfig();
        FreezeHost.resetSyveFen();
        FreezeHost.resetSingleton(app.freeze.DaldeLiaSettings.class, "instance");
        // Returns false if the update_frozen_ota thread is still running after 15 s.
        assertTrue(FreezeHost.startSyveFen());

        // The prediction is keyed by the caller package: a 3,600,000 ms (one hour) interval and a
        // 60,000 ms (one minute) predicted time for PKG.
        DeepThinkerClient.getInstance(app).getDeepThinkerManager().predictResults.put("com.oplus.safecenter",
                new PredictResult(3_600_000L, Collections.singletonMap(PKG, 60_000L)));
        // A change notification on the appunuse URI for the same caller is what prompts the app to
        // read the new prediction.
        app.getContentResolver().notifyChange(
                Uri.parse("content://com.oplus.deepthinker.provider.feature/appunuse/com.oplus.safecenter"), null);
        // The predicted time is stored as the string "60000" in the predict map, while the
        // interval is stored as a long under time_interval.
        assertTrue(FreezeHost.await(() -> "60000".equals(PackageNameUtils.getPredictMap(app).get(PKG)), 5000));
        assertEquals(3_600_000L, PreferenceManager.getDefaultSharedPreferences(app).getLong("time_interval", -1));

        // the app leaves the front, two minutes pass, the screen goes off
        Bundle launch = new Bundle();
        launch.putString("pre_app_pkgname", PKG);
        // Scene 13 with pre_app_pkgname marks PKG as leaving the front; the test then waits until
        // a frozen-long preference exists for it, meaning it is no longer -1.
        AppEventBus.getInstance().notifyScene(13, launch);
        assertTrue(FreezeHost.await(() -> PackageNameUtils.getFrozenLongPreference(app, PKG) != -1, 5000));
        // Two minutes is longer than the one-minute predicted time, so at the pass PKG has been in
        // the background past its prediction.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        Intent pass = new Intent(app, SyveFenService.class).putExtra("screen_off", true);
        // The screen_off extra selects the prediction pass, the same extra carried by the service
        // start that SyveFenAutoFreezeTest sees after the third screen-off event.
        Robolectric.buildService(SyveFenService.class, pass).create().startCommand(0, 1);

        OplusPackageManager pm = new OplusPackageManager();
        assertTrue(FreezeHost.await(() -> pm.inOplusFreezePackageList(PKG, 0), 8000));
        // The predicted time must still be set after the freeze, not cleared by it.
        assertTrue(FreezeHost.await(() -> PackageNameUtils.getPredictFrozenTimePreference(app, PKG) > 0, 5000)); // kept after the freeze
        assertTrue(FreezeHost.await(() -> FreezeHost.uploads("AF_syvefen_switch").stream()
                .anyMatch(u -> PKG.equals(u.get("AF_ai_pkg"))), 5000));
    }
}
