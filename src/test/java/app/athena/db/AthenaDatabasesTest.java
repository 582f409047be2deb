/*
 * Creates the log database and athena.db through their store classes and writes and reads back one
 * record of each kind. Before each test, AthenaContext is set up with the application, ahead of
 * any store's getInstance. The first test checks the log database's user_version. It then
 * round-trips exit records with their repeats, a force-limit package row and a force-limit
 * history. The second test stores a high-memory watermark entry, then opens athena.db read-only by
 * path to check its version.
 */
package app.athena.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import abnormal.memory.ForceLimitPkgDcsInfo;
import app.memory2.MemEntry;
import com.oplus.athena.client.info.em.memory.AppMemInfo;
import athena.core.AthenaContext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/** Job 1: athena_log.db and athena.db are created at their versions and serve their classes. */
@RunWith(RobolectricTestRunner.class)
public class AthenaDatabasesTest {
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Runs before any store's getInstance is called in the tests.
        AthenaContext.getInstance(context);
    }

    @Test
    public void logDatabaseKeepsExitAndForceLimitRecords() {
        // user_version is the schema version SQLite keeps in the file header; the log database
        // must report 5.
        try (Cursor c = AthenaDatabase.getInstance().rawQuery("PRAGMA user_version", null)) {
            c.moveToFirst();
            assertEquals(5, c.getInt(0));
        }
        long now = System.currentTimeMillis();
        ExitInfoRecord exit = new ExitInfoRecord();
        exit.packageName = "com.example.exit";
        exit.processName = "com.example.exit:remote";
        exit.timestamp = now;
        exit.pid = 4321;
        // The repeat set gets the record's own snapshot plus a copy with a later timestamp and pid
        // 4322, two entries in all.
        exit.repeatSet.add(exit.toSnapshot());
        ExitRecordItem again = new ExitRecordItem(exit);
        again.timestamp = now + 1000;
        again.pid = 4322;
        exit.repeatSet.add(again);
        // One record is written, and insertRecords must count exactly one.
        assertEquals(1, ExitRecordDb.getInstance().insertRecords(Collections.singleton(exit)));

        // The record is stamped exactly now and must come back, so a query bound equal to its time
        // still includes it.
        List<ExitInfoRecord> read = ExitRecordDb.getInstance().queryRecords(now,
                Collections.singletonList("com.example.exit"));
        assertEquals(1, read.size());
        // the repeats come back through ExitRecordItem.parse
        assertTrue(read.get(0).repeatSet.contains(again));
        // Both repeat entries come back, not only the copy.
        assertEquals(2, read.get(0).repeatSet.size());

        ForceLimitPkgDcsInfo info = new ForceLimitPkgDcsInfo();
        info.adId = 77L;
        info.leakType = 2L;
        info.pkg = "com.example.fl";
        // A positive result from replaceInfo counts as success; the row is then found again by pkg
        // and its adId compared.
        assertTrue(ForceLimitPkgMemDb.getInstance().replaceInfo(info) > 0);
        ForceLimitPkgDcsInfo back = ForceLimitPkgMemDb.getInstance().getAllPkgs().stream()
                .filter(i -> "com.example.fl".equals(i.pkg)).findFirst().get();
        assertEquals(77L, back.adId);

        AppMemInfo app = new AppMemInfo("com.example.fk", 10077, 0);
        // The first save passes null as the earlier record; the second passes the queried one, and
        // the history must then hold both times.
        ForceLimitHistoryDb.getInstance().saveRecord(app, null, 2, now);
        ForceLimitHistoryDb.getInstance().saveRecord(app,
                ForceLimitHistoryDb.getInstance().queryRecord(app), 2, now + 1);
        // Sorting keeps the check independent of the order fkHistory returns.
        assertEquals(Arrays.asList(now, now + 1),
                ForceLimitHistoryDb.getInstance().queryRecord(app).fkHistory.stream().sorted()
                        .collect(Collectors.toList()));
    }

    @Test
    public void providerDatabaseKeepsHighMemoryWatermarks() {
        MemEntry entry = new MemEntry(10123, "com.example.hmwm", 1);
        entry.timeMillis = 5000L;
        assertTrue(HmwmDb.getInstance().insertOrUpdate(1, Collections.singletonList(entry)));
        List<MemEntry> read = HmwmDb.getInstance().queryAppListSince(4000L);
        assertEquals("com.example.hmwm", read.get(0).procName);

        SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath("athena.db").getPath(),
                null, SQLiteDatabase.OPEN_READONLY);
        // The file itself must record version 8.
        assertEquals(8, db.getVersion());
        db.close();
    }
}
