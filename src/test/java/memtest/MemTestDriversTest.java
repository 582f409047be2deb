/*
 * Drives the em shell commands that only work with sys.em.mem.test.mode on. It first checks that
 * they are refused when the mode is off. It then overrides an app's memory watermarks, forces an
 * abnormal event to a registered callback, and writes and reads force-limit history. It also feeds
 * a kernel replay file into the kernel monitor when the device folder is writable. setUp starts em
 * once per JVM. tearDown turns the test mode off, removes the folders and file the test made, and
 * sends scene 303.
 */
package memtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.SystemProperties;

import com.oplus.athena.client.action.em.AbnormalEventManager;
import com.oplus.athena.client.action.em.EmActionManager;
import com.oplus.athena.interaction.IAbnormalEventCallback;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowServiceManager;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.clear.MemConfig;
import app.config.parser.ConfigLoader;
import athena.core.AthenaContext;
import scene.AppEventBus;
import vendor.oplus.hardware.performance.IPerformance;
import vendor.oplus.hardware.performance.PerformanceHal;

/**
 * The em test drivers behind sys.em.mem.test.mode: a watermark override, a kernel replay file read
 * from the device's test folder (/data/oplus/os) into the kernel monitor, a forced abnormal event
 * sent to the registered clients, force-limit history written and read back.
 */
@RunWith(RobolectricTestRunner.class)
public class MemTestDriversTest {
    private static final String HAL = "vendor.oplus.hardware.performance.IPerformance/default";
    private static final File DIR = new File("/data/oplus/os");
    /**
     * Files and folders this test created. tearDown deletes them from the end of the list
     * backwards, so makeDirs' folders go child before parent.
     */
    private final List<File> made = new ArrayList<>();
    /**
     * Bundles delivered to the abnormal-event callback, in a synchronized list so that adds from
     * the callback and reads by the test go through one lock.
     */
    private final List<Bundle> received = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void setUp() {
        // the performance HAL the device declares (PerfServiceHelper picks its backend once per JVM)
        ShadowServiceManager.addBinderService(HAL, IPerformance.class, new PerformanceHal());
        ShadowServiceManager.setServiceDeclaredOrNot(HAL, true);
        AthenaContext.getInstance(RuntimeEnvironment.getApplication());
        // em's memory monitor stays set after the first start, so the config load and the start
        // run only once per JVM.
        if (EmActionManager.getInstance().getMemMonitor() == null) {
            ConfigLoader.getInstance().loadAll(); // the config files the app loads before em starts
            EmActionManager.getInstance().start();
        }
    }

    @After
    public void tearDown() {
        // Turns test mode off so that a later test does not start with the drivers enabled.
        SystemProperties.set("sys.em.mem.test.mode", "false");
        for (int i = made.size() - 1; i >= 0; i--) {
            made.get(i).delete();
        }
        // the sys_clear_config update restarts the monitor the replay stopped
        AppEventBus.getInstance().notifyScene(303, null);
    }

    /**
     * Runs one "em" command through dispatchCommand with a null descriptor and returns everything
     * it printed.
     */
    private static String em(String... args) {
        StringWriter out = new StringWriter();
        PrintWriter pw = new PrintWriter(out);
        EmActionManager.getInstance().dispatchCommand(null, pw, "em", args, 0);
        pw.flush();
        return out.toString();
    }

    /**
     * Creates missing parents first through recursion, and records only the folders this call
     * actually made, so existing folders are not deleted at teardown.
     */
    private void makeDirs(File dir) {
        if (dir != null && !dir.exists()) {
            makeDirs(dir.getParentFile());
            if (dir.mkdir()) {
                made.add(dir);
            }
        }
    }

    @Test
    public void driversNeedTestModeThenOverrideReplayAndNotify() throws Exception {
        SystemProperties.set("sys.em.mem.test.mode", "false");
        // With test mode off, the driver refuses and prints "No permission".
        assertTrue(em("force_reset_mem_watermark", "-p", "com.test.drivers", "--rss", "321").contains("No permission"));
        SystemProperties.set("sys.em.mem.test.mode", "true");

        em("force_reset_mem_watermark", "-p", "com.test.drivers", "--tip_rss", "50");
        // The second override omits --tip_rss, so the 50 set just before remains. "svc#100#200"
        // gives process svc the values 100 and 200, and the assertion reads the second one.
        em("force_reset_mem_watermark", "-p", "com.test.drivers", "--rss", "321", "--proc_config", "svc#100#200");
        assertEquals(321, MemConfig.getInstance().findAppConfig("com.test.drivers").rss);
        assertEquals(50, MemConfig.getInstance().findAppConfig("com.test.drivers").tipAbRss); // an option left out keeps its value
        assertEquals(200, (short) MemConfig.getInstance().findAppConfig("com.test.drivers").procConfig.get("svc").second);

        // Calls as uid 1000, the Android system uid, when registering the callback for type 16.
        ShadowBinder.setCallingUid(1000);
        AbnormalEventManager.getInstance().getEventNotifier().registerCallback(16, new IAbnormalEventCallback.Stub() {
            @Override
            public void onAbnormalEvent(int type, List<Bundle> events) {
                received.addAll(events);
            }
        }, "test");
        String sent = em("send_abmemlog_event", "--test_type=abnormal_notify", "--ab_type=0x1000", "--leak_type=1");
        assertTrue(sent, sent.contains("Force notify abnormal kernel event SUCCEED"));
        // The last delivered bundle must carry the leak_type of 1 passed on the command line.
        assertEquals(1, received.get(received.size() - 1).getInt("leak_type"));

        // the force-limit monitor's sub-commands: two tips written to its history store and read back
        em("abmem_forcekill", "insert_his_record", "pkg=com.test.drivers", "uid=10345", "repeat=2");
        String history = em("abmem_forcekill", "get_his_record", "pkg=com.test.drivers", "uid=10345");
        // The regex requires tipList to hold exactly two comma-free entries, matching repeat=2.
        assertTrue(history, history.contains("pkg=com.test.drivers") && history.matches("(?s).*tipList=\\[[^],]+,[^],]+].*"));

        makeDirs(DIR);
        // Skips the rest of the test when the folder cannot be made or written, as on a host
        // without /data.
        Assume.assumeTrue("no device test folder " + DIR, DIR.isDirectory() && DIR.canWrite());
        File replay = new File(DIR, "memdata_kernel_replay.txt");
        // A "kernelstack vmalloc" header line, then three lines whose first values are 300, 301
        // and 302 times 1024, which are the values the poll below waits for.
        Files.write(replay.toPath(), "kernelstack vmalloc\n307200 1024\n308224 1024\n309248 1024\n"
                .getBytes(StandardCharsets.UTF_8));
        made.add(0, replay);
        // The command only confirms that parsing started, so the list is polled below.
        assertTrue(em("abmem_test_mode", "-t", "kernel_leak", "-f", replay.getName(), "--keep_old_data")
                .contains("Start parsing test file"));
        String kernel = "";
        // Polls up to 50 times at 100 ms, about 5 seconds, until the kernel list shows the
        // replayed values.
        for (int i = 0; i < 50 && !kernel.contains("[300,301,302]"); i++) {
            Thread.sleep(100);
            kernel = em("kernel_list");
        }
        assertTrue(kernel, kernel.contains("kernelstack") && kernel.contains("[300,301,302]"));
    }
}
