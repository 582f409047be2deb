/*
 * Drives special-clear statistics on the host's system service. Two scene-103 events carry the
 * next app's package and uid, and a low-memory exit of com.example.last is then fed to
 * onProcessExit. The test checks the exact dump text for the counted entry. Scene 104 then uploads
 * the same value through OplusTrack, on the background thread.
 */
package app.dcs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ApplicationExitInfo;
import android.os.Bundle;

import com.android.internal.os.BackgroundThread;
import com.oplus.athena.systemservice.action.prockill.RecentAppsManager;
import com.oplus.statistics.OplusTrack;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;
import java.util.Map;

import app.cleaner.ProcHost;
import scene.AppEventBus;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ProcHost.HostActivityManager.class)
public class SpecialClearStatisticsSysTest {
    @Test
    public void anExitOfTheAppUsedLastIsCountedAndUploadedOnScene104() {
        ProcHost.systemService();
        RecentAppsManager.getInstance().register();
        Bundle front = new Bundle();
        front.putString("next_app_pkgname", "com.example.last");
        front.putInt("next_app_uid", 10091);
        AppEventBus.getInstance().notifyScene(103, front);
        // The same Bundle is reused. Overwriting both keys before the second notify moves to
        // com.example.next, so the app that exits below is the one used just before it.
        front.putString("next_app_pkgname", "com.example.next");
        front.putInt("next_app_uid", 10092);
        AppEventBus.getInstance().notifyScene(103, front);

        ApplicationExitInfo exit = new ApplicationExitInfo();
        exit.setPackageName("com.example.last");
        exit.setProcessName("com.example.last");
        exit.setPackageUid(10091);
        exit.setRealUid(10091);
        exit.setReason(ApplicationExitInfo.REASON_LOW_MEMORY);
        exit.setSubReason(0);
        exit.setTimestamp(System.currentTimeMillis());
        SpecialClearStatistics statistics = SpecialClearStatistics.getInstance();
        statistics.onProcessExit(exit);

        StringWriter out = new StringWriter();
        statistics.dumpClearSpecialState(null, new PrintWriter(out, true), "", new String[0], 0);
        // An exact match, including the trailing newline, so any change to the dump format or to
        // the recent_1 counter string fails here.
        assertEquals("### Clear special state ###\n#0 name=recent_1, count=3-0-1\n", out.toString());

        // Registers for scenes before scene 104 is notified; the upload it leads to is posted to
        // the background thread.
        statistics.registerScene();
        AppEventBus.getInstance().notifyScene(104, null);
        // Runs the posted upload; without idling that looper, the uploads list would not yet hold
        // the event.
        shadowOf(BackgroundThread.get().getLooper()).idle();
        List<Map<String, String>> uploads = OplusTrack.getUploads();
        // Only the newest upload is checked, since OplusTrack's list may also hold uploads from
        // other work in this JVM.
        Map<String, String> last = uploads.get(uploads.size() - 1);
        assertEquals("clear_special_state_info", last.get("eventId"));
        assertEquals("3-0-1", last.get("recent_1"));
    }
}
