package com.oplus.athena.client.psi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.ServiceManager;
import android.os.SystemClock;

import com.oplus.athena.client.AppHost;
import com.oplus.athena.systemservice.ShadowServiceManager;
import com.oplus.osense.IOsenseResManager;

import app.boot.ProcessCacheManager;
import app.clear.ClearConfigHelper;
import app.util2.AppLists;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.stream.Stream;

/**
 * The native PSI detector on this machine's /proc/pressure/memory, and the handling of a
 * pressure event.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowServiceManager.class, AppHost.HostProcess.class})
public class PsiMonitoringTest {
    // One stub is shared by all tests and sceneActions only grows, so counts are taken as
    // differences.
    private static final IOsenseResManager.Stub OSENSE = new IOsenseResManager.Stub();

    /** Open files on /proc/pressure/memory (the detector's triggers). */
    private static long triggersOpen() throws IOException {
        // Counts this process's fds that link to /proc/pressure/memory. A link that can't be read,
        // such as an fd closed while listing, counts as not matching.
        try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
            return fds.filter(fd -> {
                try {
                    return Files.readSymbolicLink(fd).toString().equals("/proc/pressure/memory");
                } catch (IOException e) {
                    return false;
                }
            }).count();
        }
    }

    /**
     * Stalls memory for a moment: ten children, each OOM-killed in a 32 MB memory cgroup, stall
     * this machine's memory ("some") by about 0.1 ms each.
     */
    private static void stallMemory() throws Exception {
        // Works in a psi_test group under this process's memory cgroup. The 32 MB limit (33554432
        // bytes) is far below the 200 MB that tail buffers, so each round ends in an OOM kill.
        // Output is discarded, so a failing script only shows as no stall. rmdir removes the group
        // so the next call starts fresh.
        new ProcessBuilder("sh", "-c", "export CG=/sys/fs/cgroup/memory$(grep :memory: /proc/self/cgroup | cut -d: -f3)/psi_test;"
                + " mkdir -p $CG && echo 33554432 > $CG/memory.limit_in_bytes && for i in 1 2 3 4 5 6 7 8 9 10; do"
                + " head -c 200000000 /dev/zero | sh -c 'echo $$ > $CG/cgroup.procs && exec tail -c 200000000 > /dev/null'; done;"
                + " rmdir $CG")
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor();
    }

    // Returns false as soon as no thread named low_mem_detector exists. It returns true only if
    // the thread is still there for all 30 checks, about 3 s.
    private static boolean detectorRunning() throws InterruptedException {
        for (int i = 0; i < 30; i++) {
            if (Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("low_mem_detector"))) {
                return false;
            }
            Thread.sleep(100);
        }
        return true;
    }

    private static PsiMemoryManager newManager() throws Exception {
        PsiMemoryManager psi = new PsiMemoryManager(ProcessCacheManager.getInstance(), RuntimeEnvironment.getApplication());
        Field service = PsiMemoryManager.class.getDeclaredField("quarilorService");
        service.setAccessible(true);
        // Waits up to 100 × 20 ms = 2 s for quarilorService to be set, and returns the manager
        // even if it is still null.
        for (int i = 0; i < 100 && service.get(psi) == null; i++) {
            Thread.sleep(20);
        }
        return psi;
    }

    private static void frontApp(String pkg) {
        Bundle enter = new Bundle();
        enter.putString("next_app_pkgname", pkg);
        enter.putInt("next_app_uid", 10100);
        // Action 3 with these extras sets the front app. Every package gets uid 10100.
        ProcessCacheManager.getInstance().onAction(3, enter);
    }

    /** Feeds pressure events one second apart; returns the release requests osense got. */
    private static int requestsAfter(int... levels) throws Exception {
        PsiMemoryManager psi = newManager();
        int before = OSENSE.sceneActions.size();
        for (int level : levels) {
            // Events are one second apart on the shadow clock, so in the weighted average each
            // level lasts 1 s.
            ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
            psi.handlePressure(new PsiThreshold(0, 150, level));
        }
        return OSENSE.sceneActions.size() - before;
    }

    @Test
    public void nativeTriggerFiresOnMemoryStallAndStopEndsTheDetector() throws Exception {
        PsiMemoryManager psi = newManager();
        // Read by reflection so the test can see whether the handler sampled an event.
        SampleWindow window = ReflectionHelpers.getField(psi, "sampleWindow");
        PsiThreshold low = new PsiThreshold(0, 1, 1);

        // a "some" stall of 1 ms within the 2 s window, registered on this kernel
        psi.startMonitoring(Arrays.asList(low));
        assertTrue(detectorRunning());
        assertEquals(1, triggersOpen());
        // Stall rounds run for up to 20 s and stop at the first sampled event.
        long deadline = System.currentTimeMillis() + 20_000;
        while (window.samples.size() == 0 && System.currentTimeMillis() < deadline) {
            stallMemory();
            Thread.sleep(200);
        }
        // the event reached the handler, which sampled it
        assertTrue(window.samples.size() > 0);
        psi.stopMonitoring();
        assertFalse(detectorRunning());
        assertEquals(0, triggersOpen());

        // no thresholds, or one the kernel refuses (longer than the 2 s window): nothing starts,
        // and the refused set leaves no trigger behind, so a good set starts again
        psi.startMonitoring(Collections.emptyList());
        assertFalse(detectorRunning());
        psi.startMonitoring(Arrays.asList(low, new PsiThreshold(1, 5000, 31)));
        assertFalse(detectorRunning());
        assertEquals(0, triggersOpen());
        psi.startMonitoring(Arrays.asList(low));
        assertTrue(detectorRunning());
        psi.stopMonitoring();
        assertFalse(detectorRunning());
    }

    @Test
    public void sustainedPressureAsksOsenseToReleaseWhenMemoryIsLow() throws Exception {
        ServiceManager.addService("osensemanager", OSENSE);
        // With Long.MAX_VALUE every available-memory reading counts as low, so only the pressure
        // average decides.
        ClearConfigHelper.getInstance().getPrefs().putLong("psi_trigger_avail_mem_threshold", Long.MAX_VALUE);

        // 12, 12, then 22: the weighted average (about 12.5) stays under 22 with the launcher in front
        frontApp("com.android.launcher");
        assertEquals(0, requestsAfter(12, 12, 22));
        // a camera app in front lowers the threshold to 12
        frontApp(AppLists.cameraAppPackages.get(0));
        assertEquals(1, requestsAfter(12, 12, 22));
        // The last action is the one this request added.
        Bundle request = OSENSE.sceneActions.get(OSENSE.sceneActions.size() - 1);
        assertEquals("psi", request.getString("scene"));
        assertTrue(request.getLong("availMem") > 0 && request.containsKey("freeMem")
                && request.containsKey("usedSwapPercent"));

        // memory not low (thresholds no reading can meet): no request
        ClearConfigHelper.getInstance().getPrefs().putLong("psi_trigger_avail_mem_threshold", -1);
        ClearConfigHelper.getInstance().getPrefs().putLong("psi_trigger_free_mem_threshold", -1);
        ClearConfigHelper.getInstance().getPrefs().putInt("psi_trigger_used_swap_percent_threshold", 101);
        assertEquals(0, requestsAfter(12, 12, 22));
    }

    @Test
    public void weightedAverageWeighsEachLevelByHowLongItLasted() {
        SampleWindow window = new SampleWindow(10, 10_000);
        // An empty window gives -1. This is distinct from the 0 that average returns when there
        // are too few samples.
        assertEquals(-1f, window.weightedAverage(SystemClock.uptimeMillis(), 3000), 0f);
        window.add(10);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        window.add(30);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        long now = SystemClock.uptimeMillis();
        // the newest level counts from its time to 100 ms past now; each older one until the next
        assertEquals((30 * 1100f + 10 * 1000f) / 2100f, window.weightedAverage(now, 10_000), 0.01f);
        // a shorter look-back clips the oldest level to the part inside it
        assertEquals((30 * 1100f + 10 * 500f) / 1600f, window.weightedAverage(now, 1500), 0.01f);
        // fewer samples than the minimum give 0, so the first events never trigger
        assertEquals(0f, window.average(3, 3000), 0f);
    }
}
