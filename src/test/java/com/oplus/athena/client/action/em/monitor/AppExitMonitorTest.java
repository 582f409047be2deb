/*
 * Tests AppExitMonitor against an IAthenaService defined in the test and registered as
 * athenaservice. start2 registers the monitor's exit callback and sends tracker parameters. Exit
 * lists pushed through that callback are merged into ExitRecordDb, and a later poll on the
 * athena_ae_mt looper pulls newer history. checkExitDb then removes aged records. setUp clears
 * AthenaServiceProxy's cached service so the monitor binds to this test's peer, and dump prints
 * the stored exits, which the test searches for pids.
 */
package com.oplus.athena.client.action.em.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ApplicationExitInfo;
import android.os.Bundle;
import android.os.Looper;

import com.oplus.app.IAthenaExitInfoCallback;
import com.oplus.app.IAthenaService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.athena.AthenaServiceProxy;
import app.athena.db.ExitInfoRecord;
import app.athena.db.ExitRecordDb;
import athena.core.AthenaContext;

/**
 * The app half of exit tracking. The system service is not running in the app's JVM, so the test
 * answers athenaservice the way the system does and calls the app's callback binder with full
 * exit lists, as the system's tracker does.
 */
@RunWith(RobolectricTestRunner.class)
public class AppExitMonitorTest {
    private static final String PKG_A = "com.test.exit.a";
    private static final String PKG_B = "com.test.exit.b";

    /**
     * Keeps the callback and tracker Bundle the monitor sends and returns history when asked;
     * every other call keeps IAthenaService.Default's behavior.
     */
    static class SystemPeer extends IAthenaService.Default {
        IAthenaExitInfoCallback callback;
        Bundle trackerParams;
        List<ApplicationExitInfo> history = new ArrayList<>();

        @Override
        public boolean registerAthenaExitInfoCallback(IAthenaExitInfoCallback cb) {
            callback = cb;
            return true;
        }

        @Override
        public void updateAppExitTrackerParams(Bundle bundle) {
            trackerParams = bundle;
        }

        @Override
        public List<ApplicationExitInfo> getHistoryAppExitInfoList() {
            return history;
        }
    }

    private final SystemPeer peer = new SystemPeer();

    @Before
    public void setUp() {
        AthenaContext.getInstance(RuntimeEnvironment.getApplication());
        ShadowServiceManager.addBinderService("athenaservice", IAthenaService.class, peer);
        // Clearing the cached proxy makes the next lookup fetch the peer registered above, not a
        // service held from an earlier test.
        ReflectionHelpers.setStaticField(AthenaServiceProxy.class, "service", null);
    }

    /**
     * Every exit shares uid 10111, the low-memory reason, importance 400 and pss 100, so only
     * package, pid and time tell them apart.
     */
    private static ApplicationExitInfo exit(String pkg, int pid, long time) {
        ApplicationExitInfo info = new ApplicationExitInfo();
        info.setPackageName(pkg);
        info.setProcessName(pkg);
        info.setPackageUid(10111);
        info.setPid(pid);
        info.setTimestamp(time);
        info.setReason(ApplicationExitInfo.REASON_LOW_MEMORY);
        info.setImportance(400);
        info.setPss(100);
        return info;
    }

    /**
     * Moves the athena_ae_mt looper's clock forward by duration and runs each message due by then;
     * Duration.ZERO runs only what is already due.
     */
    private static void idleFor(Duration duration) {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if ("athena_ae_mt".equals(looper.getThread().getName())) {
                shadowOf(looper).idleFor(duration);
            }
        }
    }

    private static String dump(AppExitMonitor monitor) {
        StringWriter out = new StringWriter();
        monitor.dump(null, new PrintWriter(out, true), "exit_info", new String[] {"h=200"}, 0);
        return out.toString();
    }

    @Test
    public void exitListsFromTheSystemAreMergedStoredPolledAndAgedOut() throws Exception {
        AppExitMonitor monitor = new AppExitMonitor();
        // start2 must succeed, hand over a callback and send tracker_on true with a buffer_length
        // of 200.
        assertTrue(monitor.start2());
        assertNotNull(peer.callback);
        assertTrue(peer.trackerParams.getBoolean("tracker_on"));
        assertEquals(200, peer.trackerParams.getInt("buffer_length"));

        long now = System.currentTimeMillis();
        // Six days back is older than the age check later allows, while the other exits are only
        // seconds old.
        long old = now - TimeUnit.DAYS.toMillis(6);
        peer.callback.onAppExitListFull(Arrays.asList(
                exit(PKG_B, 301, old), exit(PKG_A, 201, now - 3000), exit(PKG_A, 202, now - 2000)));
        idleFor(Duration.ZERO);
        // the two exits of A are one record with two repeats; the dump lists each exit
        List<ExitInfoRecord> rows = ExitRecordDb.getInstance().queryRecords(0L, Arrays.asList(PKG_A));
        assertEquals(1, rows.size());
        // A has a single row whose repeatSet holds two entries, one for each of its exits.
        assertEquals(2, rows.get(0).repeatSet.size());
        String stored = dump(monitor);
        assertTrue(stored, stored.contains("in_db=true AppExitInfo {") && stored.contains("pid=201")
                && stored.contains("pid=202") && stored.contains("pid=301"));

        // the poll (every 30 minutes) takes what the system holds after the last stored exit
        peer.history = new ArrayList<>(Arrays.asList(exit(PKG_A, 202, now - 2000), exit(PKG_B, 302, now - 1000)));
        // 61 minutes covers at least one 30-minute poll, e.g. polls due at 30 and 60 minutes.
        idleFor(Duration.ofMinutes(61));
        assertTrue(dump(monitor).contains("pid=302"));

        // the date-change check drops records older than the kept hours (5 days)
        monitor.checkExitDb();
        idleFor(Duration.ZERO);
        // The removal can finish after the looper is drained, so the dump is checked up to 50
        // times, 100 ms apart, about 5 s in all.
        for (int i = 0; i < 50 && dump(monitor).contains("pid=301"); i++) {
            Thread.sleep(100);
        }
        String checked = dump(monitor);
        assertFalse(checked, checked.contains("pid=301"));
        // Only the aged exit goes; the recent 302 stays.
        assertTrue(checked, checked.contains("pid=302"));
    }
}
