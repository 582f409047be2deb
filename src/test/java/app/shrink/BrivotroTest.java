package app.shrink;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import com.oplus.athena.client.AppHost;
import com.oplus.athena.client.AthenaService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.io.StringWriter;

import app.jalsator.SwapHost;
import scene.AppEventBus;

/**
 * Camera swappiness in the app: app switches into a camera app (bus event 3) lower the value on
 * the kernel node, with enough file pages; this machine has no such node, so each entry spends one
 * of the tries to read its default and, with none left, the feature turns itself off.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppHost.StillWallpaper.class, BrivotroTest.FilePages.class})
public class BrivotroTest {
    /** The host's meminfo with 700 MB of file pages, above the 500 MB minimum whatever this machine caches. */
    @Implements(android.os.Process.class)
    public static class FilePages extends SwapHost.HostProcess {
        @Implementation
        protected static void readProcLines(String path, String[] reqFields, long[] outSizes) {
            // The real file is read first; only the file-page fields are then overwritten.
            SwapHost.HostProcess.readProcLines(path, reqFields, outSizes);
            for (int i = 0; i < reqFields.length; i++) {
                if ("/proc/meminfo".equals(path) && reqFields[i].endsWith("(file):")) {
                    // meminfo values are in kB, so 350 * 1024 = 358400 kB, i.e. 350 MB for each of
                    // Active(file) and Inactive(file), 700 MB in total.
                    outSizes[i] = 350 * 1024;
                }
            }
        }
    }

    /** "dumpsys AthenaService shrink_file part", as the service hands it to the manager. */
    private static String dump(AthenaService service, String part) {
        StringWriter out = new StringWriter();
        BrivotroManager.getInstance().dump(new FileDescriptor(), new PrintWriter(out, true), "shrink_file",
                new String[] {"shrink_file", part}, 1);
        return out.toString();
    }

    private static void switchApp(String pre, String next) {
        Bundle data = new Bundle();
        data.putString("pre_app_pkgname", pre);
        data.putString("next_app_pkgname", next);
        data.putInt("next_app_uid", 10150);
        AppEventBus.getInstance().notifyScene(3, data);
        // A message handled on one looper may post to another, so all live loopers are idled three
        // times over.
        for (int i = 0; i < 3; i++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                // Loopers whose threads have ended are skipped.
                if (looper.getThread().isAlive()) {
                    shadowOf(looper).idle();
                }
            }
        }
    }

    @Test
    public void cameraEntriesTryTheNodeUntilTheFeatureTurnsOff() {
        SwapHost.publishHal(); // the device's HAL: its kernel (this machine's) is 5.10 or later
        AthenaService service = AppHost.startAthenaService().get();
        // The feature starts with 10 tries to read the node.
        assertTrue(dump(service, "feature").contains("brivotro feature: true, remain try: 10"));
        assertTrue(dump(service, "brivotro_node_info").contains("/proc/oplus_mem/dynamic_brivotro: \nnull"));

        switchApp("com.example.home", "com.oplus.camera");
        assertTrue(dump(service, "feature").contains("brivotro feature: true, remain try: 9"));
        switchApp("com.oplus.camera", "com.example.home"); // leaving: nothing was lowered, nothing to restore
        switchApp("com.example.home", "com.example.notes");
        // Switching to a non-camera app spends no try.
        assertTrue(dump(service, "feature").contains("remain try: 9"));

        // Ten more camera entries exceed the 9 tries left, which leaves 0 and turns the feature
        // off.
        for (int i = 0; i < 10; i++) {
            switchApp("com.example.home", "com.oplus.camera");
        }
        assertTrue(dump(service, "feature").contains("brivotro feature: false, remain try: 0"));
        AppEventBus.getInstance().notifyScene(301, null); // config update: the switch is read again
        // Re-reading the switch turns the feature back on, but the used tries are not restored.
        assertTrue(dump(service, "feature").contains("brivotro feature: true, remain try: 0"));
        assertTrue(dump(service, "unknown").contains("unknown cmd"));
    }
}
