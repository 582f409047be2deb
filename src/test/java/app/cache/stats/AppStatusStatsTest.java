/*
 * Checks that one clear record and one keep record given to the app-status statistics singleton
 * come out as per-package upload events, and that its dump reports the debug mode the test turned
 * on. The events are read back from the tracking class's upload list, filtered by event id and
 * looked up by package hash.
 */
package app.cache.stats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Pair;

import com.oplus.app.athena.ClearRecord;
import com.oplus.app.athena.KeepRecord;
import com.oplus.app.athena.ProcDetailInfo;
import com.oplus.statistics.OplusTrack;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import app.cleaner.ProcHost;
import app.helper.PkgNameUtils;
import app.helper.SharedPrefsHelper;
import athena.core.AthenaContext;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ProcHost.HostActivityManager.class)
public class AppStatusStatsTest {
    /**
     * Builds a process record with pid 5000 whose package list holds only its own package; the uid
     * and the package each fill two constructor positions.
     */
    private static ProcDetailInfo proc(String pkg, int uid) {
        return new ProcDetailInfo(5000, uid, uid, 0, pkg, pkg, false, false,
                new ArrayList<>(Collections.singletonList(pkg)));
    }

    @Test
    public void clearAndKeepRecordsAreCountedPerAppAndUploaded() {
        // Called for its side effect: ProcHost.context builds the shared context singleton that
        // the next line peeks at.
        Context context = ProcHost.context();
        // The code reads the preferences of the context the app was started with.
        SharedPrefsHelper.setSpLong(AthenaContext.peekInstance().getContext(), "first_boot_time", System.currentTimeMillis());
        // The statistics object is a process-wide singleton, so the debug mode set here is what
        // the dump at the end reports.
        AppStatusStats stats = AppStatusStats.getInstance();
        stats.setDebugMode(true);

        ClearRecord clear = new ClearRecord("test", 4005);
        // Clear type 4005, the kill strategy and the pair (3, 5) are the values the assertions
        // below look for on the cleared package's event.
        clear.recordAppClearInfo(proc("com.example.cleared", 10081), ClearRecord.KILL_STRATEGY, Pair.create(3, 5));
        KeepRecord keep = new KeepRecord("test", 4005);
        keep.recordKeepInfo(proc("com.example.kept", 10082), 7, Pair.create(1, 2));
        stats.onClearRecord(clear);
        stats.onKeepRecord(keep);
        // The counts reach the tracking class's upload list only through this call, so it must
        // come after both records.
        stats.upload();

        // Only application_status_info events are kept; anything else in the upload list is
        // dropped.
        List<Map<String, String>> events = OplusTrack.getUploads().stream()
                .filter(e -> "application_status_info".equals(e.get("eventId"))).collect(Collectors.toList());
        Map<String, String> cleared = find(events, PkgNameUtils.getPackageHash("com.example.cleared"));
        // After a single record each field pairs its value with 1: clear type 4005, the K strategy
        // (F stays at 0) and the pair written as 3-5.
        assertEquals("4005#1", cleared.get("clear_t"));
        assertEquals("K#1,F#0", cleared.get("kill_t"));
        assertEquals("3-5#1", cleared.get("app_care"));
        // The keep reason 7 shows up the same way on the kept package's event.
        assertEquals("7#1", find(events, PkgNameUtils.getPackageHash("com.example.kept")).get("keep_reason"));

        StringWriter out = new StringWriter();
        stats.dumpAppStatusInfo(null, new PrintWriter(out, true), "em", new String[0], 0);
        // The whole dump is the failure message, so a failing run shows what was printed.
        assertTrue(out.toString(), out.toString().contains("debug_mode: true"));
    }

    /**
     * Scans from the end, so the newest event for the package hash wins when there are several; if
     * none matches it throws an AssertionError naming the hash and listing the events.
     */
    private static Map<String, String> find(List<Map<String, String>> events, String pkg) {
        for (int i = events.size() - 1; i >= 0; i--) {
            if (pkg.equals(events.get(i).get("pkg"))) {
                return events.get(i);
            }
        }
        throw new AssertionError("no upload for " + pkg + " in " + events);
    }
}
