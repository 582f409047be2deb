/*
 * Runs the watermark update job end to end. setUp registers the performance HAL, reports this JVM
 * as PKG and starts EmActionManager once per JVM. It then starts a local HTTPS
 * AppMemQuantileServer, makes the JVM trust its key store and points hmwm_server_url at it. The
 * main test scans until HmwmDataManager holds a pending app, seeds server samples, then schedules
 * and runs EmHmwmUpdateJobService. It waits for the stored score to match the server's quantile
 * and checks rescheduling, dumps, the upload event and a forced update. A second test checks that
 * an http URL is refused, and tearDown stops the server and clears the trust properties.
 */
package com.oplus.athena.client.action.em.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.os.Looper;
import android.provider.Settings;

import com.oplus.athena.client.action.em.EmActionManager;
import com.oplus.hmwm.server.AppMemQuantileServer;
import com.oplus.statistics.OplusTrack;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowServiceManager;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import app.clear.MemConfig;
import app.helper.SharedPrefsHelper;
import app.memory.HmwmDataManager;
import app.memory.HmwmUpdateScheduler;
import app.memory2.MemEntry;
import app.memory3.MemoryUploader;
import app.config.parser.ConfigLoader;
import athena.core.AthenaContext;
import vendor.oplus.hardware.performance.IPerformance;
import vendor.oplus.hardware.performance.PerformanceHal;

/**
 * The watermark job: scheduled by the em start, run as the job scheduler would run it, against the
 * server stand-in on this machine (hmwm_server_url points at it).
 */
@RunWith(RobolectricTestRunner.class)
public class EmHmwmUpdateJobServiceTest {
    private static final String HAL = "vendor.oplus.hardware.performance.IPerformance/default";
    private static final String PKG = "com.test.hmwm.app";
    private static final int PID = (int) ProcessHandle.current().pid();
    /**
     * The id the pending update job is looked up and cancelled by.
     */
    private static final int JOB_ID = 202005116;
    /**
     * JSSE trust-store properties pointed at the server's key store in setUp and cleared in
     * tearDown, so later tests keep the default trust.
     */
    private static final String[] TRUST = {"javax.net.ssl.trustStore", "javax.net.ssl.trustStoreType",
            "javax.net.ssl.trustStorePassword"};

    /**
     * The server answers with the 0.5 quantile, the median of its samples: 700, 300, 500, 900 and
     * 100 give 500.
     */
    private final AppMemQuantileServer server = new AppMemQuantileServer(0.5);
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // the performance HAL the device declares (PerfServiceHelper picks its backend once per JVM)
        ShadowServiceManager.addBinderService(HAL, IPerformance.class, new PerformanceHal());
        ShadowServiceManager.setServiceDeclaredOrNot(HAL, true);
        AthenaContext.getInstance(context);
        ActivityManager.RunningAppProcessInfo proc = new ActivityManager.RunningAppProcessInfo(PKG, PID, new String[]{PKG});
        proc.uid = ownUid();
        shadowOf(context.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(proc));
        if (EmActionManager.getInstance().getMemMonitor() == null) {
            ConfigLoader.getInstance().loadAll(); // the config files the app loads before em starts
            EmActionManager.getInstance().start();
        }

        // start returns the server's URL, which is then stored as hmwm_server_url.
        String url = server.start();
        System.setProperty(TRUST[0], server.getKeyStore().getPath());
        System.setProperty(TRUST[1], "PKCS12");
        System.setProperty(TRUST[2], server.getKeyStorePassword());
        MemConfig.getInstance().getPrefs().putString("hmwm_server_url", url);
        MemConfig.getInstance().getPrefs().putInt("em_update_hmwm_restrict_minutes", 0);
        // auto_time is the platform setting for automatic time; it is set to 1 for the job run.
        Settings.Global.putString(context.getContentResolver(), "auto_time", "1");
        // this JVM runs as a system uid, which the first batch (third-party apps only) leaves out
        SharedPrefsHelper.setSpBoolean(context, "get_first_batch_app_data_done", true);
    }

    @After
    public void tearDown() {
        server.stop();
        for (String key : TRUST) {
            System.clearProperty(key);
        }
    }

    /**
     * Returns the first number after "Uid:" in /proc/self/status, the real uid, or 0 if no such
     * line exists.
     */
    private static int ownUid() throws Exception {
        for (String line : Files.readAllLines(Paths.get("/proc/self/status"))) {
            if (line.startsWith("Uid:")) {
                return Integer.parseInt(line.substring(4).trim().split("\\s+")[0]);
            }
        }
        return 0;
    }

    private static String em(String... args) {
        StringWriter out = new StringWriter();
        PrintWriter pw = new PrintWriter(out);
        EmActionManager.getInstance().dispatchCommand(null, pw, "em", args, 0);
        pw.flush();
        return out.toString();
    }

    /**
     * Scans until the monitor holds a running app, and returns one: the job asks the server about
     * the apps the monitor holds. (This JVM is told to the host as PKG, but other JVMs on the
     * machine share its comm and uid, so the monitor may file it under another name.)
     */
    private static String scanUntilMonitored() {
        // Scans up to 12 times, draining athena_mem_mt after each, until at least one record is
        // pending.
        List<MemEntry> pending = HmwmDataManager.getInstance().getPendingRecords();
        for (int i = 0; i < 12 && pending.isEmpty(); i++) {
            em("ab_proc_scan");
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if ("athena_mem_mt".equals(looper.getThread().getName())) {
                    shadowOf(looper).idle();
                }
            }
            pending = HmwmDataManager.getInstance().getPendingRecords();
        }
        // PKG is returned if it is pending; otherwise the first pending app is used, and the
        // assertion fails only if nothing is pending.
        for (MemEntry entry : pending) {
            if (PKG.equals(entry.procName)) {
                return PKG;
            }
        }
        assertFalse(em("pkg_list"), pending.isEmpty());
        return pending.get(0).procName;
    }

    @Test
    public void scheduledJobStoresTheServerQuantileAndReschedules() throws Exception {
        String app = scanUntilMonitored();
        // Five samples whose median is 500, the score later expected.
        for (int mb : new int[] {700, 300, 500, 900, 100}) {
            server.addSample(app, mb);
        }
        HmwmUpdateScheduler.scheduleNextUpdateJob(context);
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        // scheduleNextUpdateJob must have queued the job for EmHmwmUpdateJobService with charging
        // required; it is cancelled so the test runs the job itself.
        JobInfo job = scheduler.getPendingJob(JOB_ID);
        assertEquals(EmHmwmUpdateJobService.class.getName(), job.getService().getClassName());
        assertTrue(job.isRequireCharging());
        scheduler.cancel(JOB_ID);

        EmHmwmUpdateJobService service = Robolectric.buildService(EmHmwmUpdateJobService.class).create().get();
        // onStartJob must return false. The score can be stored after it returns, so the test
        // polls up to 100 times, 100 ms apart, while the score is still 0.
        assertFalse(service.onStartJob(new JobParameters(null, null, JOB_ID, null, null, null, 0,
                false, false, false, null, null, null)));
        for (int i = 0; i < 100 && HmwmDataManager.getInstance().getMemScore(app).value == 0; i++) {
            Thread.sleep(100);
        }

        assertEquals(500, HmwmDataManager.getInstance().getMemScore(app).value);
        // The first request the server received names the app in its JSON pkg field.
        assertTrue(server.getRequests().get(0).contains("\"pkg\":\"" + app + "\""));
        // A pending job again shows the run scheduled the next update.
        assertNotNull(scheduler.getPendingJob(JOB_ID));
        assertTrue(em("get_local_db_data").contains(app));
        assertTrue(em("get_hmwm_data_memory").contains(app));
        assertTrue(em("dump_mem_watermark", app).contains("rss=500"));
        boolean reported = false;
        // At least one upload must be a hmwm_web_req_info event with rsp_code 200 and hmwm_code 0.
        for (Map<String, String> event : OplusTrack.getUploads()) {
            reported |= "hmwm_web_req_info".equals(event.get("eventId")) && "200".equals(event.get("rsp_code"))
                    && "0".equals(event.get("hmwm_code"));
        }
        assertTrue(reported);

        // force_update_hmwm_data asks at once; with no minimum age the held app is due again
        MemConfig.getInstance().getPrefs().putInt("em_force_update_app_hmwm_minutes", 0);
        // The samples are now 100, 300, 500, 700, 900, 1100 and 1300, whose median is 700, the
        // score the forced update must store.
        server.addSample(app, 1100);
        server.addSample(app, 1300);
        assertTrue(em("force_update_hmwm_data").contains("done"));
        for (int i = 0; i < 100 && HmwmDataManager.getInstance().getMemScore(app).value != 700; i++) {
            Thread.sleep(100);
        }
        assertEquals(700, HmwmDataManager.getInstance().getMemScore(app).value);
    }

    @Test
    public void onlyAnHttpsServerIsAsked() {
        MemConfig.getInstance().getPrefs().putString("hmwm_server_url", "http://localhost:1");
        // An http URL makes getServerUrl return null, and the dump then prints server_addr: null.
        assertNull(HmwmUpdateScheduler.getServerUrl());
        assertTrue(em("get_hmwm_server_url").contains("server_addr: null"));
    }
}
