/*
 * Reaches the athenaservice binder returned by SysHost.start as an outside caller would. Effects
 * are checked on SysHost.am, which records stopped packages as "package|userId" along with the app
 * list. The tests cover kill requests at each level, queries on this process's own pid, the fixed
 * answers some methods give, a calling-uid check on the exit history, a package check on the
 * Athena callback, and a one-key clear started through clearProcess. The clear reports to the
 * kill-info and cleanup callbacks.
 */
package com.oplus.athena.systemservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Process;

import com.oplus.app.IAthenaKillCallback;
import com.oplus.app.IAthenaService;
import com.oplus.app.athena.IAthenaCallback;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBinder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import app.clear.ClearConfigHelper;
import app.policy.CareRule;

/**
 * Job 2: the athenaservice binder as callers reach it through ServiceManager.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowServiceManager.class, ShadowHostActivityManager.class, ShadowHostWallpaperManager.class})
public class RemoteServiceSysTest {
    private IAthenaService service;

    @Before
    public void setUp() throws Exception {
        service = SysHost.start();
    }

    @Test
    public void answersKillQueryAndConfigCalls() throws Exception {
        // force stop (level 2) as the app's ClearUtils sends it: uid, pid, name, level, flag, type
        service.athenaKill2(10123, 0, "com.example.game", 2, 0, 3);
        // Entries read "package|userId"; uid 10123 lies in user 0 (10123 / 100000 = 0).
        assertTrue(SysHost.am.stoppedPackages.contains("com.example.game|0"));

        // Uses this test's own pid, so the host has a real process to read memory and CPU figures
        // for.
        int pid = (int) ProcessHandle.current().pid();
        Map memory = service.getReleaseMemory(Collections.singletonList(pid));
        assertTrue(memory.containsKey(pid));
        assertTrue(service.getCpuSchedulingCount(pid) >= 0);
        assertTrue(service.getProcCpuTime2(pid) >= 0);
        // A package with no running process yields an empty PSS result.
        assertTrue(service.getPssData(new ArrayList<>(Collections.singletonList("com.example.a"))).isEmpty());

        Bundle plugin = new Bundle();
        plugin.putString("athena_plugin", "on");
        assertTrue(service.putPluginConfig(plugin));

        service.updateAppList(new ArrayList<>(Collections.singletonList("com.example.a")));
        assertEquals(Collections.singletonList("com.example.a"), SysHost.am.appList);

        // the contract's empty answers
        assertNull(service.getPackageWithStates(new ArrayList<>()));
        assertEquals(0, service.athenaFreeze(1, 1, "p", 1, 1));
        assertNull(service.getWhiteList(1));
        assertFalse(service.isRecentlyUsedApp("p"));
        assertEquals("1.0", service.getSupportFeatureVersion("athena_clean"));
    }

    @Test
    public void killRequestActsOnlyOnLevelsOneAndTwo() throws Exception {
        // Compared with the count taken first rather than with zero, so entries added earlier do
        // not matter.
        int before = SysHost.am.stoppedPackages.size();
        service.athenaKill2(10124, 0, "com.example.none", 0, 0, 3);
        service.athenaKill2(10124, 0, "com.example.none", 3, 0, 3);
        assertEquals(before, SysHost.am.stoppedPackages.size());

        Bundle bundle = new Bundle();
        bundle.putInt("uid", 1010125);
        bundle.putInt("userId", 10);
        bundle.putString("packageName", "com.example.other");
        bundle.putInt("level", 2);
        service.athenaKill3(Collections.singletonList(bundle));
        // athenaKill3 takes a Bundle per app; uid 1010125 lies in user 10 (1010125 / 100000 = 10),
        // matching the userId key and the recorded entry.
        assertTrue(SysHost.am.stoppedPackages.contains("com.example.other|10"));
    }

    @Test
    public void exitHistoryIsForSystemCallersOnly() throws Exception {
        // ShadowBinder sets the uid that Binder.getCallingUid reports; 10123 is an app uid, while
        // SYSTEM_UID below passes the check.
        ShadowBinder.setCallingUid(10123);
        try {
            service.getHistoryAppExitInfoList();
            fail("an app uid read the exit history");
        } catch (SecurityException expected) {
            // system callers only
        }
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        assertNotNull(service.getHistoryAppExitInfoList());
    }

    @Test
    public void onlyTheAppRegistersTheAthenaCallback() throws Exception {
        // The generated Default's asBinder returns null, so this callback supplies a Binder object
        // of its own.
        IAthenaCallback callback = new IAthenaCallback.Default() {
            private final android.os.Binder binder = new android.os.Binder();

            @Override
            public android.os.IBinder asBinder() {
                return binder;
            }
        };
        // The same callback is refused for any package but com.oplus.athena.
        assertFalse(service.registerAthenaCallback(callback, "com.example.other"));
        assertTrue(service.registerAthenaCallback(callback, "com.oplus.athena"));
    }

    // Counts every FORCE_CLOSE_ALL_PROCESS broadcast the context has sent so far, so the counts
    // below grow over the test: 0 after the games caller, then 1.
    private static long closeAllBroadcasts() {
        return shadowOf(SysHost.context()).getBroadcastIntents().stream()
                .filter(i -> "android.intent.action.FORCE_CLOSE_ALL_PROCESS".equals(i.getAction())).count();
    }

    @Test
    public void clearProcessRunsTheNamedClearButNotForGamesWhileSwapIsLow() throws Exception {
        // Both callers get a one_key# policy that whitelists them, so the policy is not what tells
        // their requests apart.
        for (String caller : new String[] {"com.oplus.recents", "com.oplus.games"}) {
            CareRule.Builder oneKey = new CareRule.Builder().setPackageName("one_key#").setLivePaper(false);
            oneKey.setWhitelist(new ArrayList<>());
            oneKey.addWhitelistEntry(caller);
            ClearConfigHelper.getInstance().addPolicy(oneKey.build());
        }
        List<Bundle> killed = new ArrayList<>();
        List<Bundle> cleaned = new ArrayList<>();
        IAthenaKillCallback callback = new IAthenaKillCallback.Stub() {
            @Override public void onAppKilled(Bundle bundle) {
                killed.add(bundle);
            }

            @Override public void onClearParamChanged() {
            }

            @Override public void onAthenaCleanup(List<Bundle> infos) {
                cleaned.addAll(infos);
            }
        };
        service.registerAthenaKillInfo(callback, "remote-test");
        service.registerAthenaInfoCallback(callback, "remote-test");
        // A background process of com.example.game in user 0 gives the one-key clear something to
        // stop.
        SysHost.am.customRunningProcesses.add(new com.oplus.util.OplusPackageFreezeData(
                54321, 10190, 0, "com.example.game", new ArrayList<>(Collections.singletonList("com.example.game")), 900));
        // no light-memory line: the swap-low rule applies on any RAM size
        ClearConfigHelper.getInstance().getPrefs().putInt("memory_configuration_distinction", -1);
        // swap low: the host's quick-start request (local service code 1)
        Bundle level = new Bundle();
        level.putString("type", "performance_quick_start");
        level.putInt("level", 1);
        Bundle quickStart = new Bundle();
        quickStart.putString("InterfaceToken", "com.oplus.exsystemservice.athena.AthenaService");
        quickStart.putBundle("levelParam", level);
        // Sent before clearProcess, so the swap-low state is already set when the games caller
        // asks.
        SysHost.local().transact(1, quickStart, new Bundle(), 0);

        Bundle request = new Bundle();
        request.putString("action", "oplus.intent.action.REQUEST_APP_CLEAN_RUNNING");
        request.putString("caller_package", "com.oplus.games");
        service.clearProcess(request);
        SysHost.idle();
        // The games caller's request is refused while swap is low: no close-all broadcast is sent.
        assertEquals(0, closeAllBroadcasts());

        request.putString("caller_package", "com.oplus.recents");
        service.clearProcess(request);
        SysHost.idle();
        assertEquals(1, closeAllBroadcasts());
        // the one-key clear force-stopped the background app and told the kill-info and clean-info callbacks
        assertTrue(SysHost.am.stoppedPackages.contains("com.example.game|0"));
        // Each entry of the killed list begins with the package name followed by '#'.
        assertTrue(killed.get(0).getStringArrayList("list").get(0).startsWith("com.example.game#"));
        assertFalse(cleaned.isEmpty());
    }
}
