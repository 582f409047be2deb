/*
 * Runs the always-alive path end to end on a started system service. setUp turns on the global
 * feature setting and installs three apps, of which only the first two get a launcher entry. It
 * then starts the host and feeds the "pelnovia" data-sync observer a third-splash whitelist that
 * names all three. Each test asks the local service, either through dumpsys or through the code-5
 * transact, which apps are kept. It then checks that a kill both ends the real process and files a
 * clean request. In setUp, the observer lookup and the CLEAN_REQUESTS clear come after
 * ClearHost.start(), which brings the service up.
 */
package app.athena.action;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.OplusActivityManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.provider.Settings;

import com.oplus.athena.systemservice.ShadowHostActivityManager;
import com.oplus.athena.systemservice.ShadowHostWallpaperManager;
import com.oplus.athena.systemservice.ShadowServiceManager;
import com.oplus.athena.systemservice.SysHost;
import com.oplus.datasync.OplusDataSyncManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowProcess;

import java.util.ArrayList;
import java.util.Arrays;

import app.cleaner.ProcHost;
import app.config.RomUpdateProvider;

/**
 * Always-alive (PelnoVia) on the shipped config with the device's feature setting on: launcher apps
 * installed, the host's data sync naming them in its third-splash whitelist, memory shown low.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowServiceManager.class, ShadowHostActivityManager.class, ShadowHostWallpaperManager.class,
        ClearHost.LowMemory.class, ProcHost.HostPackageManager.class})
public class AlwaysAliveSysTest {
    @Before
    public void setUp() throws Exception {
        // Written before ClearHost.start(), so the service comes up with the feature setting
        // already on.
        Settings.Global.putInt(SysHost.context().getContentResolver(), "oplus.software.pelnovia.enable", 1);
        launcherApp("com.tencent.mm", 10210);
        launcherApp("com.example.noalive", 10211);
        // Installed with no launcher resolve entry, so this app is whitelisted but expected to be
        // refused.
        ProcHost.installPackage("com.tencent.mobileqq", 10212);
        ClearHost.start();
        // Cleared after start, so the checks below count only clean requests made during the test
        // itself.
        OplusActivityManager.CLEAN_REQUESTS.clear();
        Bundle sync = new Bundle();
        // Shaped as the host's data sync sends the starting-window list: a flag naming the list,
        // and the package names under the whitelist key.
        sync.putString("data_sync_flag_key", "startingwindow_manager_list_flag");
        sync.putStringArrayList("third_splash_whitelist", new ArrayList<>(Arrays.asList(
                "com.tencent.mm", "com.example.noalive", "com.tencent.mobileqq")));
        // Delivered straight to the observer registered under "pelnovia", as a state change from
        // the host would be.
        OplusDataSyncManager.getInstance().observers.get("pelnovia").onSysStateChanged(sync);
    }

    @After
    public void tearDown() {
        // Destroys the sleep child processes, removes any uid cgroup directories, and turns the
        // kill manager's switches back off.
        ClearHost.reset();
    }

    // Installs the package at the given uid and registers a MAIN/LAUNCHER resolve entry scoped to
    // that package alone; this entry is what sets the first two apps apart from the third.
    private static void launcherApp(String pkg, int uid) {
        ProcHost.installPackage(pkg, uid);
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = pkg;
        info.activityInfo.name = pkg + ".Main";
        shadowOf(SysHost.context().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg), info);
    }

    /** What system_server asks the local service (code 5) before it stops an app. */
    private static boolean isPelnoVia(String pkg, int uid) {
        // The token, package and uid are sent as system_server sends them; the answer comes back
        // under "result" and reads false if it is absent.
        Bundle query = new Bundle();
        query.putString("InterfaceToken", "com.oplus.exsystemservice.athena.AthenaService");
        query.putString("pkgName", pkg);
        query.putInt("uid", uid);
        Bundle result = new Bundle();
        SysHost.local().transact(5, query, result, 0);
        return result.getBoolean("result");
    }

    @Test
    public void alwaysAliveIsReadyAnswersPerAppAndItsKillCleansTheAppsResources() throws Exception {
        String state = SysHost.dumpsys("aam", "state");
        // The dump must show the service ready and the always-alive API available, otherwise the
        // per-app answers below prove nothing.
        assertTrue(state, state.contains("ready: true") && state.contains("always_alive_api_available: true"));
        assertTrue(isPelnoVia("com.tencent.mm", 10210));
        // Whitelisted and launchable like the first app, yet expected to be refused, so the answer
        // is decided per app and not from the whitelist alone.
        assertFalse(isPelnoVia("com.example.noalive", 10211));
        assertFalse(isPelnoVia("com.tencent.mobileqq", 10212)); // no launcher icon

        // A real sleep child listed as the app's running process at adj 900, so its kill can be
        // seen through ShadowProcess.
        int pid = ClearHost.run("com.tencent.mm", 10210, "com.tencent.mm", 900);
        // Asks the service through dumpsys to kill the app for user 0; the reply text confirms
        // that the always-alive kill path was taken.
        String kill = SysHost.dumpsys("aam", "aa_kill_app", "com.tencent.mm", "0");
        assertTrue(kill, kill.contains("has been killed with pelnovia"));
        // The kill and the resource clean finish on looper threads, so those loopers are drained
        // before the checks.
        ClearHost.idle();
        assertTrue(ShadowProcess.wasKilled(pid));
        // Clean requests are recorded as "package|uid".
        assertTrue(OplusActivityManager.CLEAN_REQUESTS.contains("com.tencent.mm|10210"));
    }

    @Test
    public void aFastReleaseKillsAnAlwaysAliveAppAndCleansItsResourcesInsteadOfStoppingIt() throws Exception {
        // a filter list update naming the app as one that a clear must force-stop (the shipped
        // list names no always-alive app)
        Robolectric.setupContentProvider(RomUpdateProvider.class, RomUpdateProvider.AUTHORITY);
        // The row's force_stop entry names the always-alive app; the provider is set up first so
        // the service can read the row when the broadcast arrives.
        RomUpdateProvider.rows.put("sys_athena_appfilter_list", RomUpdateProvider.row(
                "sys_athena_appfilter_list", 2024060200L, "<force_stop>com.tencent.mm</force_stop>"));
        // The update broadcast names the changed list and is sent with the component permission;
        // SysHost.idle() then lets the service load it.
        SysHost.context().sendBroadcast(new Intent("oplus.intent.action.ROM_UPDATE_CONFIG_SUCCESS")
                .putStringArrayListExtra("ROM_UPDATE_CONFIG_LIST", new ArrayList<>(Arrays.asList(
                        "sys_athena_appfilter_list"))), "oplus.permission.OPLUS_COMPONENT_SAFE");
        SysHost.idle();
        int pid = ClearHost.run("com.tencent.mm", 10210, "com.tencent.mm", 900);
        // A 1500 MB smart release at appcare threshold 59, sent through the local service code 1
        // and drained.
        ClearHost.smartRelease();

        assertTrue(ShadowProcess.wasKilled(pid));
        // Stopped packages are recorded as "package|userId"; having no entry for user 0 shows the
        // app was killed rather than force-stopped.
        assertFalse(ClearHost.am.stoppedPackages.contains("com.tencent.mm|0"));
        assertTrue(OplusActivityManager.CLEAN_REQUESTS.contains("com.tencent.mm|10210"));
    }
}
