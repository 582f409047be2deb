/*
 * Writes abnormal records into the process and package event stores. It checks which records come
 * back as expired and which as created before a given time. The records show the expiry rule: a
 * record is expired when its confirmTime is before AthenaApplication.startTime or after the
 * current elapsed time. A record confirmed between those two is kept as part of this run. proc
 * builds process records that differ only in id, creation time and confirm time. ids turns any
 * list into its sorted abIds, so results compare regardless of order.
 */
package app.athena.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;

import abnormal.memory.PackageAbnormalRecord;
import abnormal.memory.ProcessAbnormalRecord;
import athena.core.AthenaContext;

import com.oplus.athena.AthenaApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/** The expiry and created-before rules of the process and package event stores. */
@RunWith(RobolectricTestRunner.class)
public class EventStoresTest {
    private static ProcessAbnormalRecord proc(long id, long createTime, long confirmTime) {
        ProcessAbnormalRecord r = new ProcessAbnormalRecord(id);
        r.abFlag = 1;
        r.leakType = 16;
        r.pkg = "com.example.p";
        r.proc = "com.example.p:x";
        r.createTime = createTime;
        r.confirmTime = confirmTime;
        // The fixed rss of 2048 is read back below to show the field survives storage.
        r.rss = 2048;
        return r;
    }

    private static List<Long> ids(List<? extends abnormal.memory.AbnormalRecord> list) {
        return list.stream().map(r -> r.abId).sorted().collect(Collectors.toList());
    }

    @Test
    public void processRecordsExpireOutsideThisRunAndFilterByCreateTime() {
        AthenaContext.getInstance(RuntimeEnvironment.getApplication());
        ProcEventStore store = ProcEventStore.getInstance();
        // Every record created before Long.MAX_VALUE is deleted, so the store starts empty
        // whatever earlier tests left in it.
        store.deleteByIds(ids(store.getRecordsCreatedBefore(Long.MAX_VALUE)));
        // the clock must stand after this run's start (kept from the class's first load)
        SystemClock.setCurrentTimeMillis(Math.max(SystemClock.uptimeMillis(), AthenaApplication.startTime + 1000));
        // The confirm times below are set relative to this elapsedRealtime reading.
        long now = SystemClock.elapsedRealtime();
        assertEquals(3, store.saveRecords(Arrays.asList(
                proc(101, 1000, now),                          // confirmed in this run
                proc(102, 2000, AthenaApplication.startTime - 1), // before this run
                proc(103, 3000, now + 60_000))));              // "later" than now: an earlier boot

        // Only 101 is confirmed inside the run, so 102 and 103 are the expired ones.
        assertEquals(Arrays.asList(102L, 103L), ids(store.getExpiredRecords()));
        // The bound is inclusive: 102, created at 2000, counts for a bound of 2000, while 103 at
        // 3000 does not.
        assertEquals(Arrays.asList(101L, 102L), ids(store.getRecordsCreatedBefore(2000)));
        // At a bound of 1000 only 101 remains, and its rss must read back as 2048.
        assertEquals(2048, store.getRecordsCreatedBefore(1000).get(0).rss);

        // deleteByIds returns the number of rows removed, 2 here, after which no expired record is
        // left.
        assertEquals(2, store.deleteByIds(Arrays.asList(102L, 103L)));
        assertTrue(store.getExpiredRecords().isEmpty());
    }

    @Test
    public void packageRecordsFollowTheSameRules() {
        AthenaContext.getInstance(RuntimeEnvironment.getApplication());
        PkgEventStore store = PkgEventStore.getInstance();
        PackageAbnormalRecord r = new PackageAbnormalRecord(201);
        r.abFlag = 1;
        r.leakType = 1;
        r.pkg = "com.example.pkg";
        // One millisecond before startTime puts the record outside this run, so it must show up as
        // expired.
        r.confirmTime = AthenaApplication.startTime - 1;
        assertEquals(1, store.saveRecords(Arrays.asList(r)));
        assertTrue(ids(store.getExpiredRecords()).contains(201L));
        assertEquals(1, store.deleteByIds(Arrays.asList(201L)));
    }
}
