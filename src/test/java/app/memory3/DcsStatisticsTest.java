package app.memory3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;

import com.oplus.athena.client.AthenaDynamicReceiver;
import com.oplus.athena.client.MessageCodeHandler;
import com.oplus.athena.client.action.em.EmActionManager;
import com.oplus.statistics.OplusTrack;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowServiceManager;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import app.athena.db.AbnormalCleanupDbm;
import app.clear.MemConfig;
import app.config.parser.ConfigLoader;
import athena.core.AthenaContext;
import vendor.oplus.hardware.performance.IPerformance;
import vendor.oplus.hardware.performance.PerformanceHal;

/**
 * The daily statistics upload: the date-change broadcast becomes scene 7, which uploads the
 * system-memory histograms MemStatsCollector recorded on the memory monitor's schedule and stores
 * the counted cleanup events.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DcsStatisticsTest.HostProcess.class)
public class DcsStatisticsTest {
    private static final String HAL = "vendor.oplus.hardware.performance.IPerformance/default";
    /** The host's reading of /proc lines ("Key: value kB"), which Robolectric leaves empty. */
    @Implements(Process.class)
    public static class HostProcess extends ShadowProcess {
        /**
         * For each line of the real file, a line that starts with a requested field yields the
         * first whitespace-separated token after the prefix. For example, field "MemTotal:" on
         * "MemTotal:   8000000 kB" gives 8000000.
         */
        @Implementation
        protected static void readProcLines(String path, String[] fields, long[] out) {
            // Any read or parse failure stops the loop. Fields filled so far keep their values,
            // and the rest keep the caller's.
            try {
                for (String line : Files.readAllLines(Paths.get(path))) {
                    for (int i = 0; i < fields.length; i++) {
                        if (line.startsWith(fields[i])) {
                            out[i] = Long.parseLong(line.substring(fields[i].length()).trim().split("\\s+")[0]);
                        }
                    }
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Polls up to 100 times with 100 ms sleeps, about 10 seconds in all. It looks only at uploads
     * from index `from` on, so an earlier upload of the same event cannot satisfy it. It returns
     * null on timeout, which the caller's `assertNotNull` turns into a failure.
     */
    private static Map<String, String> awaitUpload(String eventId, int from) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            List<Map<String, String>> uploads = OplusTrack.getUploads();
            for (int j = from; j < uploads.size(); j++) {
                if (eventId.equals(uploads.get(j).get("eventId"))) {
                    return uploads.get(j);
                }
            }
            Thread.sleep(100);
        }
        return null;
    }

    @Test
    public void dateChangeUploadsMemoryHistogramsAndStoresCountedEvents() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The context singleton is created before anything below uses it.
        AthenaContext.getInstance(app);
        // The permission is granted before the receivers are registered.
        shadowOf(app).grantPermissions("oplus.permission.OPLUS_COMPONENT_SAFE");
        DcsStatistics.getInstance().register();
        new AthenaDynamicReceiver(app, new MessageCodeHandler(Looper.getMainLooper())).registerReceivers();

        // the em start: the memory monitor records system memory every 2 minutes after its start delay
        ShadowServiceManager.addBinderService(HAL, IPerformance.class, new PerformanceHal());
        // The HAL must be declared as well as added, and both happen before `loadAll` and `start`.
        ShadowServiceManager.setServiceDeclaredOrNot(HAL, true);
        ConfigLoader.getInstance().loadAll();
        EmActionManager.getInstance().start();
        // Records are taken at `delay` and at `delay + 120000` ms, so idling for `delay + 150000`
        // ms covers exactly two of them. That matches the `count >= 2` assertion below.
        long delay = MemConfig.getInstance().getMonitorStartDelay();
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if ("athena_mem_mt".equals(looper.getThread().getName())) {
                shadowOf(looper).idleFor(Duration.ofMillis(delay + 150000L));
            }
        }
        // The cleanup event is added before `storedBefore` is read, so the later +1 shows it was
        // stored by the date-change handling.
        Bundle cleanup = new Bundle();
        cleanup.putString("pkgName", "com.test.dcs");
        cleanup.putLong("time", System.currentTimeMillis());
        cleanup.putString("label", "mem_abnormal");
        DcsStatistics.getInstance().addEventFromBundle(cleanup);
        int storedBefore = AbnormalCleanupDbm.getInstance(app).countRecentCleanups(1);
        // This index lets `awaitUpload` skip uploads made during setup.
        int uploadsBefore = OplusTrack.getUploads().size();

        app.sendBroadcast(new Intent(Intent.ACTION_DATE_CHANGED));
        // The receiver runs only when the main looper is idled.
        shadowOf(Looper.getMainLooper()).idle();

        Map<String, String> meminfo = awaitUpload("system_meminfo_new", uploadsBefore);
        assertNotNull(meminfo);
        assertEquals("unifiedCleaning", meminfo.get("appId"));
        assertTrue(Integer.parseInt(meminfo.get("count")) >= 2);
        // The avail histogram is one or more `low-high` pairs joined by `#`, for example
        // "0-1024#1024-2048".
        assertTrue(meminfo.get("avail"), meminfo.get("avail").matches("\\d+-\\d+(#\\d+-\\d+)*"));
        // The upload leaves no queued events behind.
        assertEquals(0, DcsStatistics.getInstance().getPendingCount());
        assertEquals(storedBefore + 1, AbnormalCleanupDbm.getInstance(app).countRecentCleanups(1));
    }
}
