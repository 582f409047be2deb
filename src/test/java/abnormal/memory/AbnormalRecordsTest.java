/*
 * Feeds one kernel monitor three samples, builds a KernelMemoryRecord from it and gives that
 * record a dump status. It then turns the record into a Bundle, an AbnormalMemoryInfo and a
 * database row, saves it and reads it back. The asserts fix the field mapping of each form, and
 * the record read back must print the same as the original.
 */
package abnormal.memory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.os.Bundle;

import com.oplus.app.athena.AbnormalMemoryInfo;
import com.oplus.athena.client.info.em.memory.SlabType;

import app.athena.db.AbnormalKernelDbManager;
import app.memory2.KernelMemMonitor;
import athena.core.AthenaContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

/** Job 5: a monitor's state becomes a record, then a Bundle, a row and an AbnormalMemoryInfo, and back. */
@RunWith(RobolectricTestRunner.class)
public class AbnormalRecordsTest {
    @Test
    public void kernelMonitorStateRoundTrips() {
        // Sets up the program context from the Robolectric application before the monitor or the
        // database manager is used.
        AthenaContext.getInstance(RuntimeEnvironment.getApplication());
        KernelMemMonitor monitor = new KernelMemMonitor(LeakType.MEM_KERNEL_LIMIT, SlabType.KERNEL_STACK);
        // Each enqueue is followed by update, so 1000, 1001 and 1002 all reach the history; the
        // Bundle's mem is expected to hold the last one, 1002.
        for (int i = 0; i < 3; i++) {
            monitor.enqueue(1000 + i);
            monitor.update();
        }
        KernelMemoryRecord record = KernelMemoryRecord.fromSnapshot(monitor);
        // bundleOf also adds time_stamp 1; the final assert expects the trace read back to end
        // with this status, "(done)".
        record.applyDumpStatus(bundleOf("dump_status", "done"));

        Bundle bundle = record.toBundle();
        assertEquals(monitor.abId, bundle.getLong("ab_id"));
        assertEquals(LeakType.MEM_KERNEL_LIMIT.getBit(), bundle.getLong("ab_flag"));
        assertEquals(SlabType.KERNEL_STACK.getValue(), bundle.getInt("leak_type"));
        assertEquals(1002, bundle.getInt("mem"));

        AbnormalMemoryInfo info = record.toAbnormalMemoryInfo();
        assertEquals(monitor.abId, info.mAbId);
        assertEquals(2, info.mClassType);
        assertEquals(JailStatus.CONFIRM.getCode(), info.mAbStatus);

        ContentValues row = record.toContentValues();
        assertEquals("1000,1001,1002", row.getAsString("history_q"));
        // One saved row is expected; the read-back scans every record created before now and keeps
        // the one with this monitor's abId.
        assertEquals(1, AbnormalKernelDbManager.getInstance().saveRecords(Collections.singletonList(record)));
        KernelMemoryRecord back = AbnormalKernelDbManager.getInstance()
                .getRecordsCreatedBefore(System.currentTimeMillis()).stream()
                .filter(r -> r.abId == monitor.abId).findFirst().get();
        assertEquals(record.toString(), back.toString());
        assertTrue(back.trace.timeStamps.endsWith("(done)"));
    }

    private static Bundle bundleOf(String key, String value) {
        Bundle b = new Bundle();
        b.putString(key, value);
        b.putLong("time_stamp", 1L);
        return b;
    }
}
