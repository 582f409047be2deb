/*
 * Checks that a count-restrict list broadcast reaches guard-elf's XML store on disk, and that the
 * screenOffRestrict dump then reads the packages back in the order they were sent.
 */
package com.oplus.athena.client.action.oplusguardelf;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import com.oplus.athena.client.AppHost;
import com.oplus.athena.systemservice.ShadowServiceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Job 4: the count-restrict list (event 104) is kept in its XML store and read back from it by the screenOffRestrict dump. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowServiceManager.class, AppHost.NoSmsApp.class, AppHost.StillWallpaper.class})
public class CountRestrictListTest {

    @Test
    public void countRestrictListIsKeptInItsStore() throws Exception {
        GuardElfHost.start();
        GuardElfHost.send(new Intent("android.intent.action.OPLUS_GUARD_ELF_COUNT_RESTRICT_LIST")
                .putStringArrayListExtra("data", new ArrayList<>(Arrays.asList("com.example.a", "com.example.b"))));
        // The path is relative to the app's files directory, and only the file's length is
        // checked, not what it contains.
        File file = new File(GuardElfHost.app.getFilesDir(), "oplus_settings/0/battery/screenoff_restrict.xml");
        // until polls for up to 5 s, so the write has time to land before the dump is read; a
        // false result fails here.
        assertTrue(GuardElfHost.until(() -> file.length() > 0));
        String out = GuardElfHost.dump("screenOffRestrict");
        // Each package is indented four spaces and a blank line closes the list before
        // bootWhiteList; the whole dump is the failure message.
        assertTrue(out, out.startsWith("screenOffRestrict:\n    com.example.a\n    com.example.b\n\nbootWhiteList:\n"));
    }
}
