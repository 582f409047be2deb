package app.memory4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowServiceManager;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import vendor.oplus.hardware.performance.IPerformance;
import vendor.oplus.hardware.performance.PerformanceHal;
import vendor.oplus.hardware.performance.ProcMemStat;

/**
 * The HAL bridge as PerfServiceHelper uses it: the AIDL service when the HAL is declared (here the
 * HAL stand-in, reading this JVM's /proc), the HIDL reflection path otherwise.
 */
@RunWith(RobolectricTestRunner.class)
public class PerformanceHalBridgeTest {
    private static final String HAL = "vendor.oplus.hardware.performance.IPerformance/default";
    /**
     * This JVM's own pid, so the memory queries hit a process that surely exists.
     */
    private static final int PID = (int) ProcessHandle.current().pid();
    private final PerformanceHal hal = new PerformanceHal();

    @Before
    public void publishHal() {
        // Both tests start from a published, declared HAL. `resetService` comes after the
        // registration and before any bridge is built.
        ShadowServiceManager.addBinderService(HAL, IPerformance.class, hal);
        ShadowServiceManager.setServiceDeclaredOrNot(HAL, true);
        AidlMemoryService.resetService();
    }

    /**
     * Returns the first number on the "Uid:" line, for example 1000 from
     * "Uid:\t1000\t1000\t1000\t1000". It throws if the line is missing.
     */
    private static int ownUid() throws Exception {
        for (String line : Files.readAllLines(Paths.get("/proc/self/status"))) {
            if (line.startsWith("Uid:")) {
                return Integer.parseInt(line.substring(4).trim().split("\\s+")[0]);
            }
        }
        throw new IllegalStateException("no Uid line");
    }

    @Test
    public void aidlBridgeReadsProcessMemoryAndPassesParametersToTheHal() throws Exception {
        ProcessActionCode service = new AidlMemoryService();
        assertTrue(service.isAvailable());

        List<ProcMemStat> byPid = service.getMemoryByPids(new ArrayList<>(Collections.singletonList(PID)), 0);
        assertEquals(1, byPid.size());
        assertEquals(PID, byPid.get(0).pid);
        assertTrue(byPid.get(0).anon > 0);
        boolean found = false;
        // A uid can own several processes, so the test only requires that one of them has this
        // pid.
        for (ProcMemStat stat : service.getMemoryByUids(new ArrayList<>(Collections.singletonList(ownUid())), 0)) {
            found |= stat.pid == PID;
        }
        assertTrue(found);

        // Each write returns 0, and the matching read returns exactly the value written.
        assertEquals(0, service.jalsator_zram_para_write(1, "lz4"));
        assertEquals("lz4", service.jalsator_zram_para_read(1));
        assertEquals(0, service.jalsator_memcg_para_write(2, "swappiness", "160"));
        assertEquals("160", service.jalsator_memcg_para_read(2, "swappiness"));
        assertEquals(0, service.setProcessReclaim(PID + " anon"));
        assertEquals(Collections.singletonList(PID + " anon"), hal.reclaimRequests);
    }

    @Test
    public void withoutTheHalBothBridgesAnswerFailureValues() {
        // The service is made unavailable and the bridge is reset before building either bridge.
        ShadowServiceManager.setServiceAvailability(HAL, false);
        AidlMemoryService.resetService();
        ProcessActionCode aidl = new AidlMemoryService();
        ProcessActionCode hidl = new AidlServiceHelper();
        for (ProcessActionCode service : new ProcessActionCode[] {aidl, hidl}) {
            assertEquals(-1, service.getKernelVersion());
            assertTrue(service.getMemoryByPids(new ArrayList<>(Collections.singletonList(PID)), 0).isEmpty());
            assertNull(service.jalsator_zram_para_read(1));
            assertEquals(-1, service.setProcessReclaim("1 anon"));
        }
    }
}
