package com.oplus.athena.client.report.startup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;

import com.oplus.app.athena.ClearRecord;
import com.oplus.app.athena.IAthenaCallback;
import com.oplus.app.athena.KeepRecord;
import com.oplus.app.athena.ProcDetailInfo;
import com.oplus.athena.client.AppHost;
import com.oplus.athena.systemservice.ShadowServiceManager;
import com.oplus.datasync.OplusDataSyncManager;
import com.oplus.statistics.OplusTrack;

import app.clear.ConfigParserRegistry;
import scene.AppEventBus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

/**
 * Job 6: a clear the system reports switches on the data-sync restart feed; a restart within 60 s
 * of it is counted and uploaded with the day's statistics.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowServiceManager.class)
public class RestartStatsTest {

    /**
     * Polls the recorded uploads for restart_info_statistic. Each of the 250 rounds sleeps 20 ms
     * and runs 20 ms of main-looper time. Returns null if nothing is found.
     */
    private static Map<String, String> awaitUpload() throws InterruptedException {
        for (int i = 0; i < 250; i++) {
            for (Map<String, String> up : OplusTrack.getUploads()) {
                if ("restart_info_statistic".equals(up.get("eventId"))) {
                    return up;
                }
            }
            Thread.sleep(20);
            // Idling the main looper lets posted upload work run between polls.
            AppHost.idleMain(Duration.ofMillis(20));
        }
        return null;
    }

    @Test
    public void restartAfterAReportedClearIsCountedAndUploaded() throws Exception {
        AppHost.publishSystemService();
        AppHost.startAthenaService();
        AppHost.Call registered = AppHost.awaitCall("registerAthenaCallback");
        // Reports sent through this callback reach the service the same way the system's do.
        IAthenaCallback callback = (IAthenaCallback) registered.args[0];
        // the dcs config turns the restart statistics on (a config load ends in scene 302)
        ConfigParserRegistry.getInstance().getSwitchConfigs().setBoolean("restart_stats_dcs_enable", true);
        AppEventBus.getInstance().notifyScene(302, null);

        // the config watches clear types 1 and 2 of com.tencent.mm
        ProcDetailInfo proc = new ProcDetailInfo();
        proc.pkgName = "com.tencent.mm";
        proc.procName = "com.tencent.mm";
        proc.userId = 0;
        ClearRecord clear = new ClearRecord("test", 1);
        clear.recordAppClearInfo(proc, ClearRecord.KILL_STRATEGY, Pair.create(0, 0));
        callback.report(clear, new KeepRecord("test", 1));
        OplusDataSyncManager sync = OplusDataSyncManager.getInstance();
        // The feed must already be on before the restart line arrives, because counting depends on
        // it.
        assertTrue(sync.appData.get("Athena").getBoolean("startup_monitoring_switch"));

        // the system reports the restart 5 s after the clear (key: package and the clear record's id)
        Bundle info = new Bundle();
        // The process com.tencent.mm:push is reported as proc_name "push", the part after the
        // colon. The second line has no '#' fields. It must be skipped without losing the first,
        // so the counts below stay at 1.
        info.putStringArrayList("restartInfo", new ArrayList<>(Arrays.asList(
                (System.currentTimeMillis() + 5000) + "#0#com.example.caller#com.tencent.mm#com.tencent.mm:push#.Push#service",
                "bad line")));
        sync.observers.get("Athena").onSysStateChanged(info);

        // The date change triggers the day's statistics upload.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_DATE_CHANGED));
        AppHost.idleMain(Duration.ofMillis(100));
        Map<String, String> up = awaitUpload();
        assertNotNull(up);
        assertEquals("push", up.get("proc_name"));
        assertEquals("service", up.get("restart_type"));
        assertEquals("1", up.get("restart_count"));
        assertEquals("1", up.get("clear_count"));

        // the feed is switched off again when the monitoring window (60 s) ends
        AppHost.idleMain(Duration.ofSeconds(61));
        assertFalse(sync.appData.get("Athena").getBoolean("startup_monitoring_switch"));
    }
}
