package app.elnelor;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Looper;
import android.util.ArrayMap;

import com.oplus.athena.client.action.em.EmActionManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowServiceManager;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Map;

import app.clear.MemConfig;
import app.config.parser.ConfigLoader;
import app.memory2.AppMemWaterMark;
import scene.AppEventBus;
import vendor.oplus.hardware.performance.IPerformance;
import vendor.oplus.hardware.performance.PerformanceHal;

/**
 * The host around the debugger's tests: the performance HAL, this JVM as the running app PKG (far
 * over its 1 MB limit), the device's log partition, and em started as the app starts it, with the
 * build's debugger switched on, every leak type switched on and no waits for dumps that only a
 * device makes.
 */
final class DebugHost {
    static final String PKG = "com.test.elbelia.leaky";
    /**
     * This JVM's own pid, so the dumps and debug commands target a live process.
     */
    static final int PID = (int) ProcessHandle.current().pid();
    static final File LOG_DIR = new File("/data/persist_log/TMP/athena_elbelia");
    private static final String HAL = "vendor.oplus.hardware.performance.IPerformance/default";

    private DebugHost() {
    }

    static void start(String table) throws Exception {
        // The HAL is added and marked declared, so lookups of it find the test binder.
        ShadowServiceManager.addBinderService(HAL, IPerformance.class, new PerformanceHal());
        ShadowServiceManager.setServiceDeclaredOrNot(HAL, true);
        // the scan keys processes by comm and uid; give this JVM a comm no other process here has
        Files.write(Paths.get("/proc/self/comm"), "elbelialeaky".getBytes());
        Context context = RuntimeEnvironment.getApplication();
        // A running process with this JVM's pid and uid, under PKG, so the scan matches this JVM
        // to PKG.
        ActivityManager.RunningAppProcessInfo proc = new ActivityManager.RunningAppProcessInfo(PKG, PID, new String[]{PKG});
        proc.uid = ownUid();
        shadowOf(context.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(proc));
        LOG_DIR.getParentFile().mkdirs();
        // getMemMonitor is null only until em has started. The configs load once per JVM, and
        // later starts only rewrite the table.
        if (EmActionManager.getInstance().getMemMonitor() == null) {
            ConfigLoader.getInstance().loadAll(); // the config files the app loads before em starts
        }
        Map<String, Integer> config = new ArrayMap<>();
        // For every dump kind: no timeout and a 1 ms check interval, so nothing waits.
        for (String dump : new String[]{"hprof", "smaps", "ion", "malloc", "vmalloc", "gpu"}) {
            config.put("dump_" + dump + "_time_out_seconds", 0);
            config.put("dump_" + dump + "_check_inv_millis", 1);
        }
        config.put("dump_done_message_delay", 0);
        config.put("min_dump_inv_hours", 0);
        config.put("raise_olc_exception_min_inv", 0);
        // 255 sets all eight low bits, switching every leak type on.
        config.put("dump_or_debug_proc_leak_type_switch", 255);
        config.put("dump_or_debug_kernel_leak_type_switch", 255);
        MemConfig.getInstance().getMaps().putIntegerMap(table, config);
        MemConfig.getInstance().getFlags().setBoolean("em_debugger_version_switch_for_" + table, true);
        AppMemWaterMark mark = new AppMemWaterMark();
        // An RSS and PSS limit of 1 puts this JVM far over its limit.
        mark.rss = 1;
        mark.pss = 1;
        MemConfig.getInstance().putAppConfig(PKG, mark);
        // Started only once. A second start is skipped because the monitor already exists.
        if (EmActionManager.getInstance().getMemMonitor() == null) {
            EmActionManager.getInstance().start();
        }
        AppEventBus.getInstance().notifyScene(303, null); // config changed
    }

    private static int ownUid() throws Exception {
        for (String line : Files.readAllLines(Paths.get("/proc/self/status"))) {
            if (line.startsWith("Uid:")) {
                // The Uid line lists the real uid first. For example,
                // "Uid:\t1000\t1000\t1000\t1000" gives 1000.
                return Integer.parseInt(line.substring(4).trim().split("\\s+")[0]);
            }
        }
        // 0 when the status has no Uid line.
        return 0;
    }

    /** Removes the dumps the tests made from the device's log folder (best effort). */
    static void cleanLogs() {
        try (java.util.stream.Stream<java.nio.file.Path> paths = Files.walk(LOG_DIR.toPath())) {
            // Reverse order deletes files before their folders, since File.delete fails on a
            // folder that is not empty.
            paths.sorted(java.util.Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
        } catch (Exception ignored) {
            // a dump still being written; it goes with the next run
        }
    }

    /** An em dump command, as "dumpsys ... em <args>" runs it. */
    static String em(String... args) {
        StringWriter out = new StringWriter();
        PrintWriter pw = new PrintWriter(out);
        EmActionManager.getInstance().dispatchCommand(null, pw, "em", args, 0);
        pw.flush();
        return out.toString();
    }

    /** Runs what is due on the named (live) threads, in order. */
    static void idle(String... threadNames) {
        // Every live thread of a name is idled, in the order the names are given.
        // mem_leak_log_dumper is named twice, so it is idled a second time after the threads
        // before it.
        for (String name : threadNames) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (name.equals(looper.getThread().getName()) && looper.getThread().isAlive()) {
                    shadowOf(looper).idle();
                }
            }
        }
    }

    /** The debugger's, then the dumper's, then the monitor's threads. */
    static void idleDebugger() {
        idle("em_debug_action_t", "em_dumper_t", "mem_leak_log_dumper", "mem_leak_log_dumper", "athena_emjail_t");
    }
}
