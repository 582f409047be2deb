/*
 * Runs several AthenaService dump commands against a freshly started guard-elf that has been sent
 * no lists. It checks the built-in whitelist sections, that the screen-off and migrate-display
 * lists are empty and the wallpaper package is blank, and that debug_guardelf turns on Logger's
 * trace flag.
 */
package com.oplus.athena.client.action.oplusguardelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.util2.Logger;

import com.oplus.athena.client.AppHost;
import com.oplus.athena.systemservice.ShadowServiceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Job 6: the guard-elf dumps show guard-elf's lists and switch its debug log. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowServiceManager.class, AppHost.NoSmsApp.class, AppHost.StillWallpaper.class})
public class GuardElfDumpsTest {

    @Test
    public void dumpsShowGuardElfLists() throws Exception {
        GuardElfHost.start();
        String whitelist = GuardElfHost.dump("whitelist");
        // contains rather than equals, so other sections may come before or after these three.
        assertTrue(whitelist, whitelist.contains("strongWhiteList:\n    com.android.phone\n    com.android.systemui\n"
                + "notifyWhiteList:\n    com.android.mms\nkillRestartList:\n    com.oplus.safecenter\n"));
        assertTrue(GuardElfHost.dump("screenOffRestrict").startsWith("screenOffRestrict:\n\nbootWhiteList:\n"));
        assertEquals("listMigrateDisplay: []\n", GuardElfHost.dump("migrateDisplayList"));
        assertEquals("getWallpaperPkg: \n", GuardElfHost.dump("getWallpaperPkg"));
        // The reply is ignored; only the effect on the static Logger.traceEnabled flag is checked.
        GuardElfHost.dump("debug_guardelf", "true");
        assertTrue(Logger.traceEnabled);
    }
}
