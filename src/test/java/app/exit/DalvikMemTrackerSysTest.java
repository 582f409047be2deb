/*
 * Starts the system service through SysHost and feeds it dalvik heap samples for one made-up pid,
 * then reads them back through IAthenaService and dumpsys. The config helper writes buffer size
 * and high threshold to MemConfig prefs, and these take effect only with the scene 204 notify. The
 * tests check three things: the boot config turns tracking on, only the newest buffer-size samples
 * are kept per pid and dropped when the process dies, and a threshold of zero turns tracking off.
 */
package app.exit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.SystemProperties;

import com.oplus.app.IAthenaService;
import com.oplus.app.athena.DalvikMemInfo;
import com.oplus.athena.systemservice.ShadowHostActivityManager;
import com.oplus.athena.systemservice.ShadowHostWallpaperManager;
import com.oplus.athena.systemservice.ShadowServiceManager;
import com.oplus.athena.systemservice.SysHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

import app.clear.MemConfig;
import scene.AppEventBus;

/**
 * Dalvik heap tracking in the system service: samples come through the local service's
 * transact (code 9), are read through athenaservice, and follow the sys_clear_config update
 * (scene 204) and process deaths.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowServiceManager.class, ShadowHostActivityManager.class, ShadowHostWallpaperManager.class})
public class DalvikMemTrackerSysTest {
    private static final int PID = 4321;

    // Builds the bundle for transact code 9: the interface token, the app's identity under
    // activityThread, pid, max and used heap, and an uptime derived from used. For example, used
    // 200 gives uptime 1200, so each sample differs.
    private static void sample(int pid, long used) {
        Bundle thread = new Bundle();
        thread.putString("pkgName", "com.test.dalvik");
        thread.putInt("uid", 10123);
        thread.putString("procName", "com.test.dalvik");
        Bundle params = new Bundle();
        params.putString("InterfaceToken", "com.oplus.exsystemservice.athena.AthenaService");
        params.putBundle("activityThread", thread);
        params.putInt("pid", pid);
        params.putLong("dalvikMax", 512L);
        params.putLong("dalvikUsed", used);
        params.putLong("uptime", 1000L + used);
        // A fresh reply Bundle with flags 0; the reply is not read.
        SysHost.local().transact(9, params, new Bundle(), 0);
    }

    private static void configUpdate(int bufferSize, int highThreshold) {
        MemConfig.getInstance().getPrefs().putInt("proc_dalvik_buffer_size", bufferSize);
        MemConfig.getInstance().getPrefs().putInt("dalvik_high_threshold", highThreshold);
        // The prefs alone change nothing; the scene 204 notify makes the service take them.
        AppEventBus.getInstance().notifyScene(204, null);
    }

    @Test
    public void bootConfigTurnsTrackingOn() throws Exception {
        IAthenaService athena = SysHost.start();
        assertTrue(SysHost.dumpsys("dalvik_tracker", "dalvik_config").contains("[Current Status]: true"));
        sample(PID, 100L);
        assertEquals(1, athena.getProcDalvikMem(PID).size());
    }

    @Test
    public void samplesAreKeptPerPidUntilTheProcessDies() throws Exception {
        IAthenaService athena = SysHost.start();
        configUpdate(2, 90);
        // The high threshold is also published as the sys.oplus.dalvik_high_threshold property.
        assertEquals("90", SystemProperties.get("sys.oplus.dalvik_high_threshold"));

        for (int i = 1; i <= 3; i++) {
            // Three samples, 100, 200 and 300, go into a buffer of two.
            sample(PID, 100L * i);
        }
        List<DalvikMemInfo> kept = athena.getProcDalvikMem(PID);
        // The oldest, 100, is dropped and arrival order is kept, so index 1 is the newest, 300.
        assertEquals(2, kept.size());
        assertEquals(300L, kept.get(1).getDalvikUsed());
        assertTrue(athena.getAllProcDalvikMem().containsKey(PID));
        assertTrue(SysHost.dumpsys("dalvik_tracker", "dalvik_mem", String.valueOf(PID)).contains("PID: " + PID));

        // The death is handled on a looper; SysHost.idle runs it before the check.
        SysHost.local().notifyProcessDied(PID, 10123);
        SysHost.idle();
        assertTrue(athena.getProcDalvikMem(PID).isEmpty());
    }

    @Test
    public void aHighThresholdOfZeroStopsTracking() throws Exception {
        IAthenaService athena = SysHost.start();
        configUpdate(3, 0);
        sample(PID, 100L);
        // With threshold 0, the sample is not kept and no pid is tracked.
        assertTrue(athena.getAllProcDalvikMem().isEmpty());
        assertTrue(SysHost.dumpsys("dalvik_tracker", "dalvik_config").contains("[Current Status]: false"));
        // Sets the threshold back to a nonzero value before the test ends.
        configUpdate(3, 80);
    }
}
