/*
 * Runs the memory-monitor jobs through EmActionManager, the "em" dump commands and the EmService
 * binder. setUp registers the performance HAL and gives this JVM a unique comm. It tells the
 * ActivityManager shadow that the JVM runs as PKG, with rss and pss limits of 1. It starts the
 * manager once per JVM and registers a callback as uid 1000. Tests trigger scans with ab_proc_scan
 * and drain named handler threads with idle before checking results. Records are matched by
 * package and pid in getAbnormalInfoList, and their kept state is read from ProcEventStore.
 */
package com.oplus.athena.client.action.em;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.oplus.athena.interaction.IAbnormalEventCallback;
import com.oplus.athena.interaction.IEmService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowServiceManager;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import abnormal.memory.JailStatus;
import abnormal.memory.LeakType;
import abnormal.memory.ProcessAbnormalRecord;
import app.athena.db.ProcEventStore;
import app.clear.MemConfig;
import app.config.parser.ConfigLoader;
import app.memory2.AppMemWaterMark;
import athena.core.AthenaContext;
import scene.AppEventBus;
import vendor.oplus.hardware.performance.IPerformance;
import vendor.oplus.hardware.performance.PerformanceHal;

/**
 * The em jobs through the app's own wiring: EmActionManager.start(), the "em" dump commands, the
 * EmService binder. The process scanned is this JVM, read from /proc through the HAL stand-in and
 * told to the host as the running app PKG, whose configured limit (1 MB) it is far over.
 */
@RunWith(RobolectricTestRunner.class)
public class EmMonitorJobsTest {
    private static final String PKG = "com.test.em.leaky";
    private static final String HAL = "vendor.oplus.hardware.performance.IPerformance/default";
    /**
     * This JVM's own pid, which the scans must find as the process over its limit.
     */
    private static final int PID = (int) ProcessHandle.current().pid();
    /**
     * Filled by the callback below; tests iterate over a copy of it, so additions during a loop
     * cannot break the iteration.
     */
    private static final List<List<Bundle>> received = Collections.synchronizedList(new ArrayList<>());
    /**
     * One static stub shared by all tests; every setUp registers this same object under the client
     * name "test".
     */
    private static final IAbnormalEventCallback.Stub callback = new IAbnormalEventCallback.Stub() {
        @Override
        public void onAbnormalEvent(int eventType, List<Bundle> events) {
            received.add(events);
        }
    };

    private IEmService em;

    @Before
    public void setUp() throws Exception {
        // the performance HAL the device declares (PerfServiceHelper picks its backend once per JVM)
        ShadowServiceManager.addBinderService(HAL, IPerformance.class, new PerformanceHal());
        ShadowServiceManager.setServiceDeclaredOrNot(HAL, true);
        // the scan keys processes by comm and uid; give this JVM a comm no other process here has
        Files.write(Paths.get("/proc/self/comm"), "emleaky".getBytes());
        Context context = RuntimeEnvironment.getApplication();
        AthenaContext.getInstance(context);
        ActivityManager.RunningAppProcessInfo proc = new ActivityManager.RunningAppProcessInfo(PKG, PID, new String[]{PKG});
        proc.uid = ownUid();
        // told to the host beside the processes it already has (the app's own among them)
        ActivityManager am = context.getSystemService(ActivityManager.class);
        // The host's list is copied without any entry for PID, so after the add below this JVM
        // appears exactly once, as PKG.
        List<ActivityManager.RunningAppProcessInfo> procs = new ArrayList<>();
        for (ActivityManager.RunningAppProcessInfo p : am.getRunningAppProcesses()) {
            if (p.pid != PID) {
                procs.add(p);
            }
        }
        procs.add(proc);
        shadowOf(am).setProcesses(procs);
        // EmActionManager is a singleton that outlives each test, so configs load and start() runs
        // only the first time, while it has no memory monitor.
        if (EmActionManager.getInstance().getMemMonitor() == null) {
            ConfigLoader.getInstance().loadAll(); // the config files the app loads before em starts
        }
        // A watermark of 1 for both rss and pss puts this JVM far over its limit. It is set before
        // start() on the first run, so the first scan already sees it.
        AppMemWaterMark mark = new AppMemWaterMark();
        mark.rss = 1;
        mark.pss = 1;
        MemConfig.getInstance().putAppConfig(PKG, mark);
        if (EmActionManager.getInstance().getMemMonitor() == null) {
            EmActionManager.getInstance().start();
        }
        // Binds the service in-process and turns the returned binder into an IEmService;
        // asInterface gives back the local object, so calls run directly.
        em = IEmService.Stub.asInterface(Robolectric.buildService(EmService.class).create().get().onBind(new Intent()));
        // 1000 is the Android system uid; later calls pass as system callers until
        // binderAnswersSystemCallersOnly switches to an app uid.
        ShadowBinder.setCallingUid(1000);
        // a system client listening from before the first scan
        em.registerAbEventCallback(16, callback, "test");
    }

    /**
     * Takes the first number after "Uid:" in /proc/self/status, the real uid; e.g.
     * "Uid:\t1000\t1000\t1000\t1000" gives 1000. Returns 0 if no such line exists.
     */
    private static int ownUid() throws Exception {
        for (String line : Files.readAllLines(Paths.get("/proc/self/status"))) {
            if (line.startsWith("Uid:")) {
                return Integer.parseInt(line.substring(4).trim().split("\\s+")[0]);
            }
        }
        return 0;
    }

    /**
     * Runs one em subcommand through dispatchCommand with a null descriptor and returns what it
     * printed.
     */
    private static String em(String... args) {
        StringWriter out = new StringWriter();
        PrintWriter pw = new PrintWriter(out);
        EmActionManager.getInstance().dispatchCommand(null, pw, "em", args, 0);
        pw.flush();
        return out.toString();
    }

    /**
     * Runs queued messages on each looper whose thread has this name, so work posted by a scan or
     * binder call is done before the test reads results. A name with no looper does nothing.
     */
    private static void idle(String threadName) {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (threadName.equals(looper.getThread().getName())) {
                shadowOf(looper).idle();
            }
        }
    }

    /** Scans until the abnormal record for this process exists (one full sample buffer). */
    private void scanUntilAbnormal() throws Exception {
        // A record may need several scans before it exists, so this scans up to 20 times and stops
        // once one is found.
        for (int i = 0; i < 20 && !hasRecord(); i++) {
            em("ab_proc_scan");
            idle("athena_mem_mt");
        }
        // The abnormal_list dump serves as the failure message, showing what the monitor held if
        // no record appeared.
        assertTrue(em("abnormal_list"), hasRecord());
    }

    private boolean hasRecord() throws Exception {
        // Uses the same 16 and client name "test" that setUp registered with.
        return findRecord(em.getAbnormalInfoList(16, "test")) != null;
    }

    private static Bundle findRecord(List<Bundle> events) {
        return findRecord(events, PKG, PID);
    }

    /**
     * Matches both package and pid because one package can have records for several pids. Returns
     * null for a null list or when nothing matches.
     */
    private static Bundle findRecord(List<Bundle> events, String pkg, int pid) {
        if (events != null) {
            for (Bundle b : events) {
                if (pkg.equals(b.getString("pkg")) && b.getInt("pid") == pid) {
                    return b;
                }
            }
        }
        return null;
    }

    @Test
    public void startedMonitorScansProcessOverItsLimitIntoRecordSentToRegisteredClient() throws Exception {
        // The monitor must report itself available before any scan.
        assertTrue(em.isMemMonitorAvailable("test"));
        scanUntilAbnormal();
        Bundle record = findRecord(em.getAbnormalInfoList(16, "test"));
        // The flag must be exactly the MEM_PROC_LIMIT bit, with no other bit set.
        assertEquals(LeakType.MEM_PROC_LIMIT.getBit(), record.getLong("ab_flag"));
        assertTrue(em("abnormal_list").contains(PKG));
        // the client got the record in the scan that made it
        boolean sent = false;
        // Any event list holding this record counts as delivery; the copy protects the loop from
        // concurrent additions.
        for (List<Bundle> events : new ArrayList<>(received)) {
            sent |= findRecord(events) != null;
        }
        assertTrue(sent);
        // kept in the process-record store
        idle("athena_emjail_t");
        // Long.MAX_VALUE as the cutoff returns every stored record, so only the pid decides the
        // match.
        assertTrue(ProcEventStore.getInstance().getRecordsCreatedBefore(Long.MAX_VALUE).stream().anyMatch(r -> r.pid == PID));
    }

    @Test
    public void binderAnswersSystemCallersOnly() throws Exception {
        scanUntilAbnormal();
        // A single proc_data entry is expected, since only this JVM is reported as PKG.
        List<Bundle> pkgs = em.getPackageMemoryInfoList(Collections.singletonList(PKG), true);
        assertEquals(PKG, pkgs.get(0).getString("pkg"));
        assertEquals(1, pkgs.get(0).getParcelableArrayList("proc_data").size());

        // delay-restore (from a registered client) marks the record DUMP_LOG
        Bundle record = findRecord(em.getAbnormalInfoList(16, "test"));
        // The request names the record by its ab_flag, ab_id and pid taken from the live record,
        // and asks for a 60 000 ms delay.
        Bundle request = new Bundle();
        request.putLong("ab_flag", record.getLong("ab_flag"));
        request.putLong("ab_id", record.getLong("ab_id"));
        request.putInt("pid", PID);
        request.putLong("delay_time", 60000L);
        em.requestAbnormalDelayRestore(16, "test", Collections.singletonList(request));
        // The request is handled on athena_emjail_t, so that looper is drained before the status
        // is read.
        idle("athena_emjail_t");
        assertTrue(em("abnormal_list"), em("abnormal_list").contains("status=dump_log"));
        // the dump done: the record goes to DUMP_DONE
        em.notifyAbnormalMemoryLogDumpDone(16, "test", Collections.singletonList(request));
        idle("athena_emjail_t");
        assertTrue(em("abnormal_list"), em("abnormal_list").contains("status=dump_done"));
        // The callback is unregistered while the caller is still a system uid.
        em.unregisterAbEventCallback(16, "test");

        // 10123 is in the app uid range (10000 and up), so both calls below must throw
        // SecurityException.
        ShadowBinder.setCallingUid(10123);
        try {
            em.getAbnormalInfoList(16, "app");
            fail("a non-system caller must be refused");
        } catch (SecurityException expected) {
        }
        try {
            em.registerAbEventCallback(16, callback, "app");
            fail("a non-system caller must be refused");
        } catch (SecurityException expected) {
        }
    }

    @Test
    public void childProcessRecordMarkedThenNormalThenDiedIsKeptInStore() throws Exception {
        // a real app process (64 MB resident, over the 20 MB scan floor) of a second package
        java.lang.Process child = new ProcessBuilder("perl", "-e", "$0 = q(emchild); $| = 1; $m = 'x' x (64 << 20); print 1; sleep 60").start();
        child.getInputStream().read(); // its memory is in use
        int pid = (int) child.pid();
        String pkg = "com.test.em.child";
        ActivityManager am = RuntimeEnvironment.getApplication().getSystemService(ActivityManager.class);
        // This time the host list is copied as is and the child is added, so PKG's entry stays.
        List<ActivityManager.RunningAppProcessInfo> procs = new ArrayList<>(am.getRunningAppProcesses());
        ActivityManager.RunningAppProcessInfo proc = new ActivityManager.RunningAppProcessInfo(pkg, pid, new String[]{pkg});
        // The child runs under this JVM's uid, as it would when started by the same user.
        proc.uid = ownUid();
        procs.add(proc);
        shadowOf(am).setProcesses(procs);
        // Kept as a local because the test later raises its rss through this same object without
        // putting it again.
        AppMemWaterMark limit = new AppMemWaterMark();
        limit.rss = 1;
        limit.pss = 1;
        MemConfig.getInstance().putAppConfig(pkg, limit);
        Bundle record = null;
        for (int i = 0; i < 20 && record == null; i++) {
            em("ab_proc_scan");
            idle("athena_mem_mt");
            record = findRecord(em.getAbnormalInfoList(16, "test"), pkg, pid);
        }
        assertTrue(em("abnormal_list"), record != null);

        // a mark-normal request from the registered client holds the record for its dump (saved)
        record.putLong("delay_time", 60000L);
        em.requestAbnormalDelayRestore(16, "test", Collections.singletonList(record));
        idle("athena_emjail_t");
        // stored reads the store's record for the child pid; the delay-restore request must leave
        // it at DUMP_LOG.
        assertEquals(JailStatus.DUMP_LOG.getCode(), stored(pid).status);

        // its limit raised over its use: the next scan keeps it as became normal, out of the list
        limit.rss = Short.MAX_VALUE;
        // The record already exists, so a single scan is enough to see the new limit.
        em("ab_proc_scan");
        idle("athena_mem_mt");
        assertEquals(null, findRecord(em.getAbnormalInfoList(16, "test"), pkg, pid));
        idle("athena_emjail_t");
        assertEquals(JailStatus.BECAME_NORMAL.getCode(), stored(pid).status);
        assertTrue(em("became_normal_list"), em("became_normal_list").contains(pkg));

        // the process is killed and gone from the host: the next scan drops it as died
        child.destroy();
        child.waitFor();
        // The process is removed from the host list as well as killed, so neither /proc nor the
        // ActivityManager still shows it.
        procs.remove(proc);
        shadowOf(am).setProcesses(procs);
        em("ab_proc_scan");
        idle("athena_mem_mt");
        assertEquals(null, findRecord(em.getAbnormalInfoList(16, "test"), pkg, pid));
        idle("athena_emjail_t");
        // The stored record is kept, marked isDied, instead of being deleted.
        assertTrue(stored(pid).isDied);
    }

    /**
     * Returns the first stored record for pid; get() throws NoSuchElementException when none
     * exists, which fails the test.
     */
    private static ProcessAbnormalRecord stored(int pid) {
        return ProcEventStore.getInstance().getRecordsCreatedBefore(Long.MAX_VALUE).stream()
                .filter(r -> r.pid == pid).findFirst().get();
    }

    @Test
    public void startJoinsTheForegroundScenes() {
        Bundle front = new Bundle();
        front.putString("pkg", PKG);
        // Scene 14 with a pkg must set the current package, and scene 15 with an empty Bundle must
        // clear it.
        AppEventBus.getInstance().notifyScene(14, front);
        assertEquals(PKG, EmActionManager.getInstance().getCurrentPkg());
        AppEventBus.getInstance().notifyScene(15, new Bundle());
        assertEquals(null, EmActionManager.getInstance().getCurrentPkg());
    }

    @Test
    public void getProcMemPrintsThisProcessMemory() {
        // For a single pid the output begins with the pid in brackets, e.g. "[1234] " followed by
        // the rss and pss values.
        String out = em("get_proc_mem", "--pid=" + PID);
        assertTrue(out, out.startsWith("[" + PID + "] "));
        assertTrue(out, out.contains("rss=") && out.contains("pss="));
        // With no arguments the command prints usage naming the --pidlist form, and an unknown
        // subcommand is echoed back in brackets.
        assertTrue(em("get_proc_mem").contains("--pidlist=xxx,xxx,xxx"));
        assertTrue(em("no_such_cmd").contains("unknown sub cmd [no_such_cmd]"));
    }

    @Test
    public void dumpCommandsPrintWhatTheyName() throws Exception {
        // Scans first so PKG is held and pkg_list can list it.
        scanUntilAbnormal();
        assertTrue(em("pkg_list").contains(PKG));
        assertTrue(em("proc_list").contains("Total Process Count"));
        assertTrue(em("kernel_list").contains("KERNEL MEMORY INFO"));
        assertTrue(em("memory_monitor_state").contains("Abnormal Memory Monitor: [running]=true"));
        assertTrue(em("config").length() > 0);
        String meminfo = em("system_meminfo");
        // The meminfo read must not report FAILED.
        assertFalse(meminfo, meminfo.contains("FAILED"));
        assertTrue(em("node_info").contains("Data Provider: osvelte"));
    }
}
