/*
 * Drives DexoptRecordIntentService with install, app-change, uninstall and OTA intents for one
 * launcher app. It checks the DX_coldstart_record events uploaded through OplusTrack and the rows
 * kept in DexOptRecordDb. Each intent goes through send, which builds the service and handles the
 * intent on the test thread. installLauncherApp runs first so the package has a version and a
 * launcher activity. The first test expects six cold starts to give one upload with a count of 5,
 * and uninstall to delete the row. The second expects an OTA to upload and drop a one-start record
 * and to save ota as the last start reason.
 */
package com.oplus.athena.client.action.dexopt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;

import dalvik.system.DexFile;

import com.oplus.statistics.OplusTrack;

import dexoptdb.DexOptRecordDb;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.Map;

/** Job 4: dexopt cold-start records through DexoptRecordIntentService and DexOptRecordManager. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DexoptRecordIntentServiceTest.ShadowArtStatus.class)
public class DexoptRecordIntentServiceTest {
    /**
     * The package every test installs and every intent names.
     */
    private static final String PKG = "com.example.launcher.app";

    /** The host's ART answers for the app's dex files: verified at install (Robolectric has none). */
    @Implements(DexFile.class)
    public static class ShadowArtStatus {
        @Implementation
        protected static String[] getDexFileOptimizationStatus(String fileName, String isa) {
            // Every dex file reports the pair verify/install, which the test later expects inside
            // the upload's cI field as "#verify#install#".
            return new String[] {"verify", "install"};
        }
    }

    /**
     * key is the extra the action reads: packageName for install, uninstall and OTA, and targetApp
     * for app_change.
     */
    private void send(String action, String key) {
        Intent intent = new Intent(action).putExtra(key, PKG);
        // the app_change wait (5 s) ends early when the thread is interrupted
        Thread.currentThread().interrupt();
        // handleIntent runs the intent synchronously on this thread, so the service sees the
        // interrupt flag set just above.
        Robolectric.buildIntentService(DexoptRecordIntentService.class, intent).create().handleIntent();
        // Clears the interrupt flag so it cannot carry over into the next send or into the test
        // runner.
        Thread.interrupted();
    }

    /**
     * Registers PKG with versionName 2.1 and a MAIN/LAUNCHER activity; the upload later reports
     * that version as vN.
     */
    private Application installLauncherApp() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = PKG;
        info.versionName = "2.1";
        pm.installPackage(info);
        ComponentName main = new ComponentName(PKG, PKG + ".Main");
        pm.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, filter);
        return app;
    }

    @Test
    public void fiveColdStartsOfALauncherAppAreUploadedOnce() {
        Application app = installLauncherApp();
        // OplusTrack's list may already hold events from earlier tests, so this test only counts
        // uploads from this index on.
        int before = OplusTrack.getUploads().size();
        send("com.oplus.athena.action.dexopt.action_install", "packageName");
        // Six app-change intents, one more than the count the upload reports, so the sixth must
        // not cause a second upload.
        for (int i = 0; i < 6; i++) {
            send("com.oplus.athena.action.dexopt.action_app_change", "targetApp");
        }
        assertEquals(before + 1, OplusTrack.getUploads().size());
        Map<String, String> upload = OplusTrack.getUploads().get(before);
        assertEquals("DX_coldstart_record", upload.get("eventId"));
        assertEquals(PKG, upload.get("pkg"));
        assertEquals("2.1", upload.get("vN"));
        // The expected sE and eE values tie the upload to the install that opened the record and
        // to the thresh ending.
        assertEquals("install", upload.get("sE"));
        assertEquals("thresh", upload.get("eE"));
        assertEquals("5", upload.get("rN"));
        // cI must start with "1#" and hold the ART status pair from the shadow.
        assertTrue(upload.get("cI").startsWith("1#") && upload.get("cI").contains("#verify#install#"));
        // The row stays in the database after the upload, still holding five counts.
        assertEquals(5, DexOptRecordDb.getRecord(app, PKG).recordCount);

        // Uninstall deletes the row and adds no further upload.
        send("com.oplus.athena.action.dexopt.action_uninstall", "packageName");
        assertNull(DexOptRecordDb.getRecord(app, PKG));
        assertEquals(before + 1, OplusTrack.getUploads().size());
    }

    @Test
    public void otaUploadsAndDropsAnUnfinishedRecord() {
        Application app = installLauncherApp();
        int before = OplusTrack.getUploads().size();
        send("com.oplus.athena.action.dexopt.action_install", "packageName");
        // A single cold start before the OTA, so the dropped record reports rN 1.
        send("com.oplus.athena.action.dexopt.action_app_change", "targetApp");
        send("com.oplus.athena.action.dexopt.action_ota", "packageName");
        Map<String, String> upload = OplusTrack.getUploads().get(before);
        assertEquals("ota", upload.get("eE"));
        assertEquals("1", upload.get("rN"));
        assertNull(DexOptRecordDb.getRecord(app, PKG));
        // The OTA is kept in the dexopt_record preferences under last_start_reason.
        assertEquals("ota", app.getSharedPreferences("dexopt_record", 0).getString("last_start_reason", null));
    }
}
