package com.oplus.athena.systemservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Bundle;
import android.os.Process;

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
        assertTrue(SysHost.am.stoppedPackages.contains("com.example.game|0"));

        int pid = (int) ProcessHandle.current().pid();
        Map memory = service.getReleaseMemory(Collections.singletonList(pid));
        assertTrue(memory.containsKey(pid));
        assertTrue(service.getCpuSchedulingCount(pid) >= 0);
        assertTrue(service.getProcCpuTime2(pid) >= 0);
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
    }

    @Test
    public void killRequestActsOnlyOnLevelsOneAndTwo() throws Exception {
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
        assertTrue(SysHost.am.stoppedPackages.contains("com.example.other|10"));
    }

    @Test
    public void exitHistoryIsForSystemCallersOnly() throws Exception {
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
        IAthenaCallback callback = new IAthenaCallback.Default() {
            private final android.os.Binder binder = new android.os.Binder();

            @Override
            public android.os.IBinder asBinder() {
                return binder;
            }
        };
        assertFalse(service.registerAthenaCallback(callback, "com.example.other"));
        assertTrue(service.registerAthenaCallback(callback, "com.oplus.athena"));
    }
}
