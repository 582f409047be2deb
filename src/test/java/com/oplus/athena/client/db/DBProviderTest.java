/*
 * Exercises DBProvider through the application's ContentResolver in three ways. It runs insert,
 * update, query, batch insert and delete on five table URIs. It checks the get_count call, which
 * sums cleanup counts recorded within a given number of days. It also checks the call pair that
 * writes and reads a freeze whitelist by type. Each table is filled and then emptied within the
 * same pass of the loop.
 */
package com.oplus.athena.client.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import app.athena.db.AbnormalCleanupTable;
import app.athena.db.AppMemoryTable;
import app.athena.db.HighMemWaterMarkTable;
import app.athena.db.SyveFenTable;
import app.athena.db.UnstableRecordTable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/** Job 2: DBProvider (com.oplus.athena.database) through a ContentResolver. */
@RunWith(RobolectricTestRunner.class)
public class DBProviderTest {
    private static final String AUTHORITY = "com.oplus.athena.database";
    private ContentResolver resolver;

    @Before
    public void setUp() {
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    /**
     * Returns the row count of a query with the given selection; try-with-resources closes the
     * cursor.
     */
    private int count(Uri uri, String selection, String[] args) {
        try (Cursor c = resolver.query(uri, null, selection, args, null)) {
            return c.getCount();
        }
    }

    @Test
    public void crudAndBatchOnEveryPath() throws Exception {
        // Each row holds a table URI, a key column that selects the row, and a second column to
        // update. Values go in as strings even where the column looks numeric.
        Object[][] rows = {
                {HighMemWaterMarkTable.CONTENT_URI, "package_name", "uid"},
                {AppMemoryTable.CONTENT_URI, "package_name", "fg_pss"},
                {AbnormalCleanupTable.CONTENT_URI, "record_time", "record_abnormal_mem_cleanup"},
                {SyveFenTable.CONTENT_URI, "type", "white_list"},
                {UnstableRecordTable.CONTENT_URI, "package_name", "user_id"},
        };
        for (Object[] row : rows) {
            Uri uri = (Uri) row[0];
            String key = (String) row[1];
            String col = (String) row[2];
            ContentValues v = new ContentValues();
            v.put(key, "1");
            v.put(col, "5");
            // The returned URI is the table URI with the new row id appended, so removing the id
            // must give the table URI back.
            Uri inserted = resolver.insert(uri, v);
            assertEquals(uri, ContentUris.removeId(inserted));

            ContentValues up = new ContentValues();
            up.put(col, "6");
            // Only one row has key 1, so the update must touch exactly one row; the URI is the
            // failure message.
            assertEquals(uri.toString(), 1, resolver.update(uri, up, key + "=?", new String[]{"1"}));
            assertEquals(1, count(uri, col + "=?", new String[]{"6"}));

            ArrayList<ContentProviderOperation> ops = new ArrayList<>();
            ContentValues b = new ContentValues();
            b.put(key, "2");
            ops.add(ContentProviderOperation.newInsert(uri).withValues(b).build());
            // A one-operation batch gives one result, which leaves the first insert plus the batch
            // row, two in total.
            assertEquals(1, resolver.applyBatch(AUTHORITY, ops).length);
            assertEquals(2, count(uri, null, null));

            // A null selection deletes every row, here both of them, which leaves the table empty
            // for the next check.
            assertEquals(2, resolver.delete(uri, null, null));
            assertEquals(0, count(uri, null, null));
        }
    }

    @Test
    public void getCountSumsOnlyRecentCleanups() {
        // Two rows are inserted: one half a day old with 2 memory and 3 app cleanups, and one
        // three days old with 10 and 10.
        long day = TimeUnit.DAYS.toMillis(1);
        long now = System.currentTimeMillis();
        insertCleanup(now - day / 2, 2, 3);
        insertCleanup(now - 3 * day, 10, 10);
        Bundle extras = new Bundle();
        extras.putString("caller_package", "com.example.caller");
        extras.putString("caller_query_time", "1");
        // A one-day window covers only the recent row, and 2 + 3 = 5 shows that both cleanup
        // columns are summed.
        assertEquals(5, resolver.call(AbnormalCleanupTable.CONTENT_URI, "get_count", null, extras).getInt("count"));
        extras.putString("caller_query_time", "7");
        // Seven days reach both rows, giving 5 + 20 = 25.
        assertEquals(25, resolver.call(AbnormalCleanupTable.CONTENT_URI, "get_count", null, extras).getInt("count"));
        extras.putString("caller_query_time", "0");
        // Zero days covers neither row, so the count is 0.
        assertEquals(0, resolver.call(AbnormalCleanupTable.CONTENT_URI, "get_count", null, extras).getInt("count"));
    }

    /**
     * Inserts one abnormal-cleanup row at the given time with its memory and app cleanup counts,
     * and asserts that the insert returned a URI.
     */
    private void insertCleanup(long time, int mem, int app) {
        ContentValues v = new ContentValues();
        v.put("record_time", time);
        v.put("record_abnormal_mem_cleanup", mem);
        v.put("record_abnormal_app_cleanup", app);
        assertNotNull(resolver.insert(AbnormalCleanupTable.CONTENT_URI, v));
    }

    @Test
    public void freezeWhiteListIsWrittenAndReadBack() {
        Bundle set = new Bundle();
        // The type is passed as a string, and the get call uses the same type to find the list.
        set.putString("extra_type", "3");
        set.putStringArrayList("white_list", new ArrayList<>(Arrays.asList("com.a", "com.b")));
        // The reply holds a boolean under the method's own name; the read reply likewise holds the
        // list under its method name, in the order it was written.
        assertTrue(resolver.call(SyveFenTable.CONTENT_URI, "setSyveFenWhiteList", null, set)
                .getBoolean("setSyveFenWhiteList"));
        Bundle get = new Bundle();
        get.putString("extra_type", "3");
        assertEquals(Arrays.asList("com.a", "com.b"), resolver.call(SyveFenTable.CONTENT_URI,
                "getSyveFenWhiteList", null, get).getStringArrayList("getSyveFenWhiteList"));
    }
}
