/*
 * Each test begins from the same host: the frozen feature and its switch on, a launcher, OLD
 * installed eight days ago and FRESH one day ago, the three test packages unfrozen, the SyveFen
 * config served and fresh singletons. The tests then drive one path each (daily alarm, screen-off
 * count, start after an OTA, exempt and system apps, low battery) and poll freeze states through
 * state(). The assertions expect 0 for an app that was never frozen, 2 after a freeze and 1 after
 * a release.
 */
package daldelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.OplusPackageManager;
import android.os.Looper;
import android.provider.Settings;

import com.oplus.athena.client.action.syvefen.services.SyveFenService;
import com.oplus.athena.systemservice.ShadowHostWallpaperManager;
import com.oplus.content.OplusFeatureConfigManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Map;

import athena.core.AthenaContext;
import scene.AppEventBus;

/**
 * Job 3, SyveFen auto-freeze: the daily AUTO_FROZEN_APPS alarm (event 501) starts SyveFenService,
 * whose pass freezes the apps unused for longer than auto_frozen_time and releases exempt ones;
 * every third screen-off event starts a prediction pass; the start after an OTA unfreezes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowHostWallpaperManager.class)
public class SyveFenAutoFreezeTest {
    private static final String OLD = "com.example.unused";
    private static final String FRESH = "com.example.fresh";
    private Application app;
    private final OplusPackageManager pm = new OplusPackageManager();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Marks the Athena context as ready before any SyveFen code runs in the test.
        AthenaContext.peekInstance().setReady(true);
        OplusFeatureConfigManager.getInstance().features.add("oplus.software.pms_app_frozen");
        SyveFenManager.frozenFeatureEnabled = true; // read when the class loads, maybe by an earlier test
        Settings.Secure.putInt(app.getContentResolver(), "app_disable_switch", 1);
        FreezeHost.setHome(app, "com.android.launcher");
        // The two apps differ only in install age (8 days versus 1) and uid, so install age alone
        // decides which one a pass freezes.
        FreezeHost.install(app, OLD, 10_101, 8);
        FreezeHost.install(app, FRESH, 10_102, 1);
        // com.example.kept is never installed, but its freeze state is still reset so the OTA test
        // starts from an unfrozen state.
        for (String pkg : new String[] {OLD, FRESH, "com.example.kept"}) {
            pm.oplusUnFreezePackage(pkg, 0, 0, 0, "test");
        }
        FreezeHost.serveSyveFenConfig();
        FreezeHost.resetSyveFen();
        FreezeHost.resetSingleton(app.freeze.DaldeLiaSettings.class, "instance");
        // Resetting the usage cache keeps usage data from earlier tests out of the pass's
        // unused-time check.
        FreezeHost.resetSingleton(app.freeze.UsageStatsCache.class, "instance");
    }

    /**
     * RemoteException is rethrown as an AssertionError so state() can be called inside the
     * BooleanSupplier lambdas passed to await, which cannot throw checked exceptions.
     */
    private int state(String pkg) {
        try {
            return pm.getOplusFreezePackageState(pkg, 0);
        } catch (android.os.RemoteException e) {
            throw new AssertionError(e);
        }
    }

    private Intent awaitStartedSyveFen() throws Exception {
        // A one-element array lets the polling lambda hand the found intent back, since a lambda
        // cannot assign a local variable.
        Intent[] found = new Intent[1];
        FreezeHost.await(() -> {
            // getNextStartedService removes the intent it returns, so started services for other
            // components are thrown away while polling.
            Intent i = shadowOf(app).getNextStartedService();
            if (i != null && SyveFenService.class.getName().equals(i.getComponent().getClassName())) {
                found[0] = i;
            }
            return found[0] != null;
        }, 5000);
        // Null if no SyveFenService start was seen within 5 s.
        return found[0];
    }

    @Test
    public void dailyAlarmStartsPassThatFreezesLongUnusedAppsThenUploads() throws Exception {
        assertTrue(FreezeHost.startSyveFen());
        // setPackage limits the broadcast to the app's own receivers, and idling the main looper
        // delivers it.
        app.sendBroadcast(new Intent("oplus.intent.action.AUTO_FROZEN_APPS").setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();

        Intent started = awaitStartedSyveFen();
        assertNotNull(started);
        // Robolectric does not run a started service by itself, so the pass is run here with the
        // intent that was captured.
        Robolectric.buildService(SyveFenService.class, started).create().startCommand(0, 1);
        assertTrue(FreezeHost.await(() -> state(OLD) == 2, 8000));
        assertEquals(0, state(FRESH));

        // the pass's report: frozen count and per-app time over the limit
        assertTrue(FreezeHost.await(() -> !FreezeHost.uploads("AF_syvefen_details").isEmpty(), 15000));
        Map<String, String> details = FreezeHost.uploads("AF_syvefen_details").get(0);
        assertEquals("20092", details.get("appId"));
        // One app frozen: OLD, while FRESH stays at state 0.
        assertEquals("1", details.get("AF_frozen_app_count"));
        assertEquals("1440", details.get("AF_frozen_app_period"));
        assertTrue(FreezeHost.uploads("AF_syvefen_time").stream().anyMatch(u -> OLD.equals(u.get("frozen_pkg"))));
    }

    @Test
    public void everyThirdScreenOffEventStartsAPredictionPass() throws Exception {
        assertTrue(FreezeHost.startSyveFen());
        // Services started during startSyveFen are cleared, so only starts caused by the
        // screen-off events are counted.
        shadowOf(app).clearStartedServices();
        AppEventBus.getInstance().notifyScene(1, null);
        AppEventBus.getInstance().notifyScene(1, null);
        // Waits 300 ms so that a start after the first two events would have time to show up; none
        // is expected.
        Thread.sleep(300);
        assertNull(shadowOf(app).getNextStartedService());
        AppEventBus.getInstance().notifyScene(1, null);
        Intent started = awaitStartedSyveFen();
        assertNotNull(started);
        assertTrue(started.getBooleanExtra("screen_off", false));
    }

    @Test
    public void startAfterOtaUnfreezesAllButTheUsersOwnFrozenApps() throws Exception {
        // Both apps are frozen with state 2 before start. Only com.example.kept is listed in
        // app_frozen_switch_open (comma-terminated), so the after-OTA start is expected to release
        // OLD to 1 and leave kept at 2.
        pm.oplusFreezePackage(OLD, 0, 2, 0, "test");
        pm.oplusFreezePackage("com.example.kept", 0, 2, 0, "test");
        Settings.Secure.putString(app.getContentResolver(), "app_frozen_switch_open", "com.example.kept,");
        assertTrue(FreezeHost.startSyveFen());
        assertEquals(1, state(OLD));
        assertEquals(2, state("com.example.kept"));
    }

    @Test
    public void passReleasesExemptFrozenAppsAndLeavesSystemApps() throws Exception {
        // FRESH is exempted through no_frozen and then frozen; the pass must release it to 1 while
        // it freezes OLD.
        Settings.Secure.putString(app.getContentResolver(), "no_frozen", FRESH + ",");
        pm.oplusFreezePackage(FRESH, 0, 2, 0, "test");
        android.content.pm.PackageInfo sys = new android.content.pm.PackageInfo();
        sys.packageName = "com.example.system";
        sys.firstInstallTime = 0;
        sys.applicationInfo = new android.content.pm.ApplicationInfo();
        sys.applicationInfo.packageName = sys.packageName;
        // With firstInstallTime 0 the app looks long unused, yet FLAG_SYSTEM keeps it at state 0.
        sys.applicationInfo.flags = android.content.pm.ApplicationInfo.FLAG_SYSTEM;
        shadowOf(app.getPackageManager()).installPackage(sys);

        // This intent has no screen_off extra, so it runs the plain pass, not the prediction pass.
        Robolectric.buildService(SyveFenService.class, new Intent(app, SyveFenService.class))
                .create().startCommand(0, 1);
        assertTrue(FreezeHost.await(() -> state(OLD) == 2
                && state(FRESH) == 1, 12000));
        assertEquals(0, state("com.example.system"));
    }

    @Test
    public void passDoesNothingWhileTheBatteryIsBelowFivePercent() throws Exception {
        // The sticky broadcast sets the battery level to 3 and has no scale extra; the pass should
        // stop itself without freezing, leaving OLD at 0 despite its eight-day age.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 3));
        SyveFenService service = Robolectric.buildService(SyveFenService.class, new Intent(app, SyveFenService.class))
                .create().startCommand(0, 1).get();
        assertTrue(FreezeHost.await(() -> shadowOf(service).isStoppedBySelf(), 8000));
        assertEquals(0, state(OLD));
    }
}
