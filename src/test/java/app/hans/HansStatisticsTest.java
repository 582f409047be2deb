/*
 * Robolectric test of the Hans statistics path, with the service started on a config whose
 * enableConfig turns on releaseStatistic and ldpEnable. A record bundle handed to
 * OplusHansFreezeManager.notifyRecordData is expected to come out as a "unifiedFreeze" upload. A
 * history file written by the test is expected to be zipped into the persist-log backup. Both
 * results are polled with FreezeHost.await.
 */
package app.hans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Bundle;

import com.oplus.app.OplusHansFreezeManager;
import com.oplus.athena.client.AppHost;
import com.oplus.athena.systemservice.ShadowHostWallpaperManager;
import com.oplus.athena.systemservice.ShadowServiceManager;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import daldelia.FreezeHost;

/**
 * Job 2, Hans statistics: the freezer's record data (its callback) is uploaded, one event per app,
 * with the package name LDP-encoded when the config says so; its history files are zipped to the
 * persist-log backup.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowServiceManager.class, ShadowRunningUsers.class, ShadowHostWallpaperManager.class,
        ShadowHostPackageManager.class})
public class HansStatisticsTest {
    // Drops the Hans singletons and freeze listeners, because this class has no setUp of its own
    // and the next test would otherwise meet a started Hans.
    @After
    public void tearDown() throws Exception {
        HansHost.release();
    }

    // One app's record as the freezer's callback delivers it: live and freeze times, two
    // '#'-separated reasons and a version string.
    private static Bundle record(String pkg) {
        Bundle r = new Bundle();
        r.putString("packageName", pkg);
        r.putLong("liveTime", 1200);
        r.putLong("freezeTime", 900);
        r.putStringArrayList("reasonList", new ArrayList<>(Arrays.asList("screen#audio#3", "screen#net#info#9")));
        r.putString("ver", "3");
        return r;
    }

    @Test
    public void freezerRecordsAreUploadedWithEncodedNamesAndHistoryIsZipped() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // ldpEnable="true" here is what the upload's useLdp="true" is checked against below.
        HansHost.reset(HansHost.elsaConfig(2024060200, "<enableConfig releaseStatistic=\"true\" ldpEnable=\"true\"/>"));
        HansHost.install(app, "com.example.third", 10_301, false);
        AppHost.startAthenaService();
        // ThirdList holding the installed app shows the start has published, so the record is sent
        // only after Hans is running.
        assertTrue(FreezeHost.await(() -> HansHost.entry(HansHost.published(HansHost.CONFIG), "ThirdList", "com.example.third") != null, 10000));

        Bundle data = new Bundle();
        data.putParcelableArrayList("record", new ArrayList<>(Arrays.asList(record("com.example.third"))));
        // The bundle and the second argument use the same key, "record", for the record list.
        OplusHansFreezeManager.getInstance().notifyRecordData(data, "record");
        assertTrue(FreezeHost.await(() -> !FreezeHost.uploads("unifiedFreeze").isEmpty(), 5000));
        // Only the first upload is read; the test sends one record, so one event is expected.
        Map<String, String> upload = FreezeHost.uploads("unifiedFreeze").get(0);
        assertEquals("unifiedCleaning", upload.get("appId"));
        assertEquals("true", upload.get("useLdp"));
        // The liveTime of 1200 set in record comes back as the string "1200".
        assertEquals("1200", upload.get("liveTime"));
        // The expected count "9" appears only in the second reason string, "screen#net#info#9",
        // yet it is read from index 0 of the uploaded array.
        assertEquals("9", new JSONArray(upload.get("reasonList")).getJSONObject(0).getString("count"));

        // the freezer wrote a history file: it is zipped (a tmp zip while there are fewer than 10)
        String time = "2024-06-01_10-00-00";
        // Both directories are created first, because Files.write fails when the parent directory
        // is missing.
        new File("/data/oplus/os/bpm/history").mkdirs();
        new File("/data/persist_log/backup").mkdirs();
        Files.write(new File("/data/oplus/os/bpm/history/hansHistory_" + time + ".txt").toPath(), "freeze".getBytes());
        Bundle history = new Bundle();
        history.putString("historyFileTime", time);
        // Only the time stamp is sent with "historyList", so the file is located by that stamp
        // under the history directory.
        OplusHansFreezeManager.getInstance().notifyRecordData(history, "historyList");
        assertTrue(FreezeHost.await(() -> new File("/data/persist_log/backup/hans/hansHistory_" + time + "_tmp.zip").exists(), 5000));
    }
}
