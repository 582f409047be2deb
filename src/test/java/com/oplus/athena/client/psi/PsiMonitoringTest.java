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

import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

/**
 * Issue 16: the native PSI detector on this machine's /proc/pressure/memory, and the handling of a
 * pressure event. Where the kernel refuses a trigger (as in some sandboxes), the detector must
 * report the refusal and start no thread; where it takes one, the thread runs until stopped.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowServiceManager.class, AppHost.HostProcess.class})
public class PsiMonitoringTest {
    private static final IOsenseResManager.Stub OSENSE = new IOsenseResManager.Stub();

    /** Whether this kernel takes a memory PSI trigger (the trigger goes again on close). */
    private static boolean kernelTakesTrigger() {
        try (RandomAccessFile psi = new RandomAccessFile("/proc/pressure/memory", "rw")) {
            psi.write("some 150000 1000000\0".getBytes());
            return true;
        } catch (IOException e) {
            return false;
        }
    }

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
        for (int i = 0; i < 100 && service.get(psi) == null; i++) {
            Thread.sleep(20);
        }
        return psi;
    }

    private static void frontApp(String pkg) {
        Bundle enter = new Bundle();
        enter.putString("next_app_pkgname", pkg);
        enter.putInt("next_app_uid", 10100);
        ProcessCacheManager.getInstance().onAction(3, enter);
    }

    /** Feeds pressure events one second apart; returns the release requests osense got. */
    private static int requestsAfter(int... levels) throws Exception {
        PsiMemoryManager psi = newManager();
        int before = OSENSE.sceneActions.size();
        for (int level : levels) {
            ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
            psi.handlePressure(new PsiThreshold(0, 150, level));
        }
        return OSENSE.sceneActions.size() - before;
    }

    @Test
    public void detectorRunsWhereTheKernelTakesTriggersAndStopEndsIt() throws Exception {
        boolean kernelTakes = kernelTakesTrigger();
        PsiMemoryManager psi = newManager();
        PsiThreshold low = new PsiThreshold(0, 150, 30);

        psi.startMonitoring(Arrays.asList(low));
        assertEquals(kernelTakes, detectorRunning());
        psi.stopMonitoring();
        assertFalse(detectorRunning());

        // no thresholds, or one the kernel refuses (longer than the 1 s window): nothing starts,
        // and the refused set leaves no trigger behind, so a good set starts again
        psi.startMonitoring(Collections.emptyList());
        assertFalse(detectorRunning());
        psi.startMonitoring(Arrays.asList(low, new PsiThreshold(1, 5000, 31)));
        assertFalse(detectorRunning());
        psi.startMonitoring(Arrays.asList(low));
        assertEquals(kernelTakes, detectorRunning());
        psi.stopMonitoring();
        assertFalse(detectorRunning());
    }

    @Test
    public void sustainedPressureAsksOsenseToReleaseWhenMemoryIsLow() throws Exception {
        ServiceManager.addService("osensemanager", OSENSE);
        ClearConfigHelper.getInstance().getPrefs().putLong("psi_trigger_avail_mem_threshold", Long.MAX_VALUE);

        // 12, 12, then 22: the weighted average (about 12.5) stays under 22 with the launcher in front
        frontApp("com.android.launcher");
        assertEquals(0, requestsAfter(12, 12, 22));
        // a camera app in front lowers the threshold to 12
        frontApp(AppLists.cameraAppPackages.get(0));
        assertEquals(1, requestsAfter(12, 12, 22));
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
