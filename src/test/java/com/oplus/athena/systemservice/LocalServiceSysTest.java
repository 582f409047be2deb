/*
 * Calls the AthenaServiceInternal returned by SysHost.local after SysHost.start, mostly through
 * transact with an integer code, a params Bundle and an out Bundle for results. Each params Bundle
 * must carry TOKEN under InterfaceToken. One test walks codes 0, 6, 7, 8, 4 and 1 and the pip,
 * wallpaper and foreground-service notifications, reading their effects through the binder's
 * getPackages, TerminateObserverManager and dumpsys. The other checks that a wrong token raises
 * SecurityException. The same result Bundle is reused across calls, so keys put there by earlier
 * codes stay in it.
 */
package com.oplus.athena.systemservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Bundle;

import com.oplus.app.IAthenaService;
import com.oplus.app.PackageStateInfo;
import com.oplus.athena.systemservice.action.prockill.TerminateObserverManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import oplus.app.AthenaServiceInternal;

/**
 * Job 3: the local service system_server components call (AthenaServiceInternal).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowServiceManager.class, ShadowHostActivityManager.class, ShadowHostWallpaperManager.class})
public class LocalServiceSysTest {
    private static final String TOKEN = "com.oplus.exsystemservice.athena.AthenaService";
    private IAthenaService service;
    private AthenaServiceInternal local;

    @Before
    public void setUp() throws Exception {
        service = SysHost.start();
        local = SysHost.local();
    }

    // Builds params holding only the token; each call adds the keys its code reads.
    private static Bundle request() {
        Bundle params = new Bundle();
        params.putString("InterfaceToken", TOKEN);
        return params;
    }

    @Test
    public void transactCodesAndStateNotifications() throws Exception {
        Bundle result = new Bundle();
        Bundle clear = request();
        clear.putBundle("config", new Bundle());
        // Code 0 with an empty config returns true and reports 100 under clearProcess.
        assertTrue(local.transact(0, clear, result, 0));
        assertEquals(100, result.getInt("clearProcess"));

        // Code 6 reports zram total and free; its return value is not checked.
        local.transact(6, request(), result, 0);
        assertTrue(result.containsKey("zramTotal") && result.containsKey("zramFree"));

        Bundle observer = request();
        observer.putInt("pid", 4321);
        observer.putInt("uid", 10123);
        observer.putBoolean("isRegister", true);
        // Code 7 with isRegister true puts pid 4321 under terminate observation, and code 8 for
        // the same pid takes it out again.
        local.transact(7, observer, result, 0);
        assertTrue(TerminateObserverManager.getInstance().containsTerminatePid(4321));
        Bundle terminate = request();
        terminate.putInt("pid", 4321);
        terminate.putString("reason", "terminate");
        local.transact(8, terminate, result, 0);
        assertFalse(TerminateObserverManager.getInstance().containsTerminatePid(4321));

        Bundle compress = request();
        compress.putBundle("config", new Bundle());
        // Code 4 with an empty config reports -1 under compressProcess.
        local.transact(4, compress, result, 0);
        assertEquals(-1, result.getInt("compressProcess"));

        Bundle quickStart = request();
        Bundle level = new Bundle();
        level.putString("type", "performance_quick_start");
        level.putInt("level", 1);
        quickStart.putBundle("levelParam", level);
        // Code 1 with type performance_quick_start and level 1 turns on the quick-start state that
        // the lmkd_swap_low dump prints.
        local.transact(1, quickStart, result, 0);
        assertTrue(SysHost.dumpsys("lmkd_swap_low").contains("performance quick start state:true"));

        Bundle open = new Bundle();
        open.putBoolean("open", true);
        open.putString("packageName", "com.example.video");
        open.putInt("userId", 0);
        open.putInt("taskId", 7);
        local.notifyPipStatusChanged(open);
        // the package's uid comes from the package manager; an unknown package keeps what it gives
        assertEquals(1, service.getPackages(13).size());
        // Removing task 7, the task id given when the pip window opened, clears the pip package
        // from state 13.
        local.notifyTaskRemoved(7);
        assertTrue(service.getPackages(13).isEmpty());

        Bundle wallpaper = new Bundle();
        wallpaper.putBoolean("open", true);
        wallpaper.putString("packageName", "com.example.live");
        wallpaper.putInt("uid", 10151);
        local.notifyWallPaperChanged(wallpaper);
        // State 12 holds live wallpaper packages and state 2 foreground-service packages, each
        // keyed by package name and uid.
        assertTrue(service.getPackages(12).contains(new PackageStateInfo("com.example.live", 10151)));

        Bundle fgService = new Bundle();
        fgService.putBoolean("open", true);
        fgService.putString("packageName", "com.example.music");
        fgService.putInt("uid", 10152);
        local.notifyFgServiceStatusChanged(fgService);
        assertTrue(service.getPackages(2).contains(new PackageStateInfo("com.example.music", 10152)));
        // The same Bundle with open set to false removes the package from state 2.
        fgService.putBoolean("open", false);
        local.notifyFgServiceStatusChanged(fgService);
        assertFalse(service.getPackages(2).contains(new PackageStateInfo("com.example.music", 10152)));
    }

    @Test
    public void transactNeedsTheInterfaceToken() {
        Bundle params = new Bundle();
        // Any token other than TOKEN is refused.
        params.putString("InterfaceToken", "com.example.other");
        try {
            local.transact(6, params, new Bundle(), 0);
            fail("a request without the token was served");
        } catch (SecurityException expected) {
            // rejected before any code runs
        }
    }
}
