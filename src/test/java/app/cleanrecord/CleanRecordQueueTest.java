/*
 * Checks that a clear record and a keep record pushed together reach a queue listener as a single
 * athena_clean delivery holding one result object, whose bundle carries the clear type, a memory
 * figure and separate kill and keep lists, and that delivered records leave the queue's buffer.
 */
package app.cleanrecord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.util.Pair;

import app.athena.record.AthenaRecordBase;
import app.cleanresult.ClearResultInfo;

import com.oplus.app.athena.ClearRecord;
import com.oplus.app.athena.KeepRecord;
import com.oplus.app.athena.ProcDetailInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CleanRecordQueueTest {
    /**
     * Every process shares uid 10123; pid, process name and package vary, and the package list
     * holds only the package.
     */
    private static ProcDetailInfo proc(int pid, String name, String pkg) {
        return new ProcDetailInfo(pid, 10123, 10123, 0, name, pkg, false, false, Arrays.asList(pkg));
    }

    @Test
    public void pushedRecordsReachListenersAsKillAndKeepInfos() {
        // Clear type 3 and the value 1200 come back below as clear_type and pre_mem.
        ClearRecord clear = new ClearRecord("test", 3, 1200L);
        clear.recordAppClearInfo(proc(11, "com.example.a", "com.example.a"), ClearRecord.KILL_STRATEGY, Pair.create(5, 9));
        // A second process of package a, recorded with a null pair; it still makes its own kill
        // entry.
        clear.recordAppClearInfo(proc(12, "com.example.a:push", "com.example.a"), ClearRecord.KILL_STRATEGY, null);
        clear.recordAppClearInfo(proc(13, "com.example.b", "com.example.b"), ClearRecord.FORCE_STOP_STRATEGY, null);
        KeepRecord keep = new KeepRecord("test", 3);
        keep.recordKeepInfo(proc(14, "com.example.c", "com.example.c"), 26, Pair.create(2, 9));

        CleanRecordQueue queue = new CleanRecordQueue();
        List<String> actions = new ArrayList<>();
        List<AthenaRecordBase> delivered = new ArrayList<>();
        queue.addListener((action, records) -> {
            actions.add(action);
            delivered.addAll(records);
        });
        // Both records go in one call, and the listener hears one action.
        queue.pushRecords(clear, keep);

        assertEquals(Arrays.asList("athena_clean"), actions);
        // One delivered object carries the entries of both records.
        assertEquals(1, delivered.size());
        Bundle bundle = ((ClearResultInfo) delivered.get(0)).toBundle();
        assertEquals(3, bundle.getInt("clear_type"));
        assertEquals(1200L, bundle.getLong("pre_mem"));
        List<Bundle> kills = bundle.getParcelableArrayList("kill_info");
        // Three kill entries, one per recorded process, though two of them share package a.
        assertEquals(3, kills.size());
        int killed = 0;
        int stopped = 0;
        for (Bundle k : kills) {
            // The kill strategy shows as reason 1 and force stop as reason 2, giving the counts
            // two and one checked below.
            if (k.getInt("reason") == 1) killed++;
            if (k.getInt("reason") == 2) stopped++;
        }
        assertEquals(2, killed);
        assertEquals(1, stopped);
        List<Bundle> keeps = bundle.getParcelableArrayList("keep_info");
        assertEquals(1, keeps.size());
        // The keep entry carries the reason 26 and the package it was recorded for.
        assertEquals(26, keeps.get(0).getInt("reason"));
        assertEquals("com.example.c", keeps.get(0).getString("pkg_name"));
        // Delivered records are taken out of the buffer, so draining finds nothing left.
        assertTrue(queue.drainRecords(true).isEmpty());
    }
}
