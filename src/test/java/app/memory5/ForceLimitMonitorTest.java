package app.memory5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.oplus.athena.client.action.em.EmActionManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.clear.MemConfig;
import app.config.parser.ConfigLoader;
import app.memory2.AppMemWaterMark;
import athena.core.AthenaContext;
import vendor.oplus.hardware.performance.IPerformance;
import vendor.oplus.hardware.performance.PerformanceHal;

/**
 * A force-limit app (this JVM, read from /proc through the HAL stand-in) over its tip and
 * force-kill rss limits: while it plays audio (perceptible) it gets a tip through the AlriVio
 * provider; once silent (imperceptible) its kill is requested from the clear service.
 */
@RunWith(RobolectricTestRunner.class)
public class ForceLimitMonitorTest {
    private static final String PKG = "com.test.em.forcelimit";
    private static final String HAL = "vendor.oplus.hardware.performance.IPerformance/default";
    private static final int PID = (int) ProcessHandle.current().pid();
    /**
     * Synchronized because the provider's `call` adds to it while the test reads it.
     */
    private static final List<Bundle> tips = Collections.synchronizedList(new ArrayList<>());

    /** The AlriVio provider the device has; keeps what it is called with. */
    public static class AlrivioProvider extends ContentProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // Only "memory" calls are recorded, so any other method leaves `tips` unchanged.
            if ("memory".equals(method)) {
                tips.add(extras);
            }
            return null;
        }

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    private Application app;

    @Before
    public void setUp() throws Exception {
        ShadowServiceManager.addBinderService(HAL, IPerformance.class, new PerformanceHal());
        ShadowServiceManager.setServiceDeclaredOrNot(HAL, true);
        // Sets the name `/proc` reports for this process before any scan reads it.
        Files.write(Paths.get("/proc/self/comm"), "emforcelimit".getBytes());
        app = RuntimeEnvironment.getApplication();
        AthenaContext.getInstance(app);
        ActivityManager.RunningAppProcessInfo proc = new ActivityManager.RunningAppProcessInfo(PKG, PID, new String[]{PKG});
        // The uid is the real uid from this process's status file, so the app entry matches what
        // `/proc` shows.
        proc.uid = uidOf("/proc/self/status");
        // told to the host beside the processes it already has (the app's own among them)
        ActivityManager am = app.getSystemService(ActivityManager.class);
        List<ActivityManager.RunningAppProcessInfo> procs = new ArrayList<>();
        // The host's existing entries are kept, except one with this pid, so the app's entry is
        // the only one for it.
        for (ActivityManager.RunningAppProcessInfo p : am.getRunningAppProcesses()) {
            if (p.pid != PID) {
                procs.add(p);
            }
        }
        procs.add(proc);
        shadowOf(am).setProcesses(procs);
        // Registered under the authority the monitor sends tips to.
        Robolectric.buildContentProvider(AlrivioProvider.class).create("com.oplus.alrivio");
        // `loadAll` and `start` run only while no memory monitor exists, so a later `setUp` does
        // not start a second one.
        if (EmActionManager.getInstance().getMemMonitor() == null) {
            ConfigLoader.getInstance().loadAll();
            EmActionManager.getInstance().start();
        }
        // `tipAbRss` and `tipFkRss` of 1 sit below any rss this JVM can have, so both force limits
        // are crossed. The high `rss` keeps the ordinary limit out of play.
        AppMemWaterMark mark = new AppMemWaterMark();
        mark.tipAbRss = 1;
        mark.tipFkRss = 1;
        mark.rss = 30000; // no abnormal-memory record for this app, only the force limit
        MemConfig.getInstance().putAppConfig(PKG, mark);
    }

    private static int uidOf(String status) throws Exception {
        for (String line : Files.readAllLines(Paths.get(status))) {
            if (line.startsWith("Uid:")) {
                return Integer.parseInt(line.substring(4).trim().split("\\s+")[0]);
            }
        }
        return 0;
    }

    /**
     * One process scan (the force-limit scan reads its rss from it), then one scan of the running
     * force-limit monitor.
     */
    private static void scan() {
        // Both commands write to one buffer, so the final check sees a "can't scan" from either of
        // them.
        StringWriter out = new StringWriter();
        EmActionManager.getInstance().dispatchCommand(null, new PrintWriter(out), "em", new String[]{"ab_proc_scan"}, 0);
        idleMonitor();
        EmActionManager.getInstance().dumpMemMonitorCommand(null, new PrintWriter(out), "em", new String[0], 0);
        idleMonitor();
        assertFalse(out.toString(), out.toString().contains("can't scan"));
    }

    /**
     * Only the monitor's thread is run, and only until its queue is empty.
     */
    private static void idleMonitor() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if ("athena_mem_mt".equals(looper.getThread().getName())) {
                shadowOf(looper).idle();
            }
        }
    }

    @Test
    public void perceptibleAppGetsTipThenSilentAppGetsKillRequest() {
        AudioManager audio = app.getSystemService(AudioManager.class);
        // One active player makes the app perceptible, once its pid is set below.
        shadowOf(audio).setActivePlaybackConfigurationsFor(
                Collections.singletonList(new AudioAttributes.Builder().build()));
        // the host's players carry their client's pid (the shadow's are made with pid 0)
        ReflectionHelpers.setField(audio.getActivePlaybackConfigurations().get(0), "mClientPid", PID);
        // Up to three scans are run, stopping at the first tip.
        for (int i = 0; i < 3 && tips.isEmpty(); i++) {
            scan();
        }
        assertEquals(1, tips.size());
        assertEquals(PKG, tips.get(0).getString("packageName"));
        // `eventType` 1 is the tip sent while the app is perceptible.
        assertEquals(1, tips.get(0).getInt("eventType"));

        // With no active players the app becomes imperceptible, so the next scan takes the kill
        // path.
        shadowOf(audio).setActivePlaybackConfigurationsFor(Collections.emptyList());
        scan();
        // Started services are drained in order until the clear action shows up. A null means none
        // was started, and `assertNotNull` then fails.
        Intent kill = shadowOf(app).getNextStartedService();
        while (kill != null && !"oplus.intent.action.REQUEST_CLEAR_SPEC_APP".equals(kill.getAction())) {
            kill = shadowOf(app).getNextStartedService();
        }
        assertNotNull(kill);
        assertEquals(PKG, kill.getStringExtra("p_name"));
        assertEquals("abnormal_mem_kill_inner", kill.getStringExtra("reason"));
        // The kill path adds no second tip.
        assertTrue(tips.size() == 1);
    }
}
