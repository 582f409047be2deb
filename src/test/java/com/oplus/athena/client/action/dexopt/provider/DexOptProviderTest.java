/*
 * Exercises DexOptProvider through the application's ContentResolver. It checks the directory MIME
 * type, inserts a row for one package, updates its record count, reads it back, deletes it and
 * confirms the table is empty. Each step depends on the one before, because update, query and
 * delete select the row by the inserted package name.
 */
package com.oplus.athena.client.action.dexopt.provider;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import dexoptdb.DexOptRecordDb;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 3: DexOptProvider (com.oplus.athena.provider.dexopt/dexopt) through a ContentResolver. */
@RunWith(RobolectricTestRunner.class)
public class DexOptProviderTest {
    @Test
    public void crudOverTheDexoptTable() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Uri uri = Uri.parse("content://com.oplus.athena.provider.dexopt/dexopt");
        assertEquals("vnd.android.cursor.dir/vnd.oplus.dexopt_record", resolver.getType(uri));

        ContentValues v = new ContentValues();
        v.put(DexOptRecordDb.COL_PACKAGE_NAME, "com.example.app");
        v.put(DexOptRecordDb.COL_RECORD_COUNT, 1);
        // insert returns the table URI with the new row id appended; removeId strips the id, so
        // this equality holds for any id the row got.
        assertEquals(uri, ContentUris.removeId(resolver.insert(uri, v)));

        ContentValues up = new ContentValues();
        up.put(DexOptRecordDb.COL_RECORD_COUNT, 3);
        String where = DexOptRecordDb.COL_PACKAGE_NAME + "=?";
        String[] args = {"com.example.app"};
        // update returns the number of rows changed, so 1 shows the where clause matched only the
        // inserted package.
        assertEquals(1, resolver.update(uri, up, where, args));
        try (Cursor c = resolver.query(uri, new String[]{DexOptRecordDb.COL_RECORD_COUNT}, where, args, null)) {
            c.moveToFirst();
            // The projection asks only for the record count, so column 0 is that count, now 3.
            assertEquals(3, c.getInt(0));
        }
        assertEquals(1, resolver.delete(uri, where, args));
        // A null projection and selection return every row, so a count of 0 shows the delete left
        // nothing.
        try (Cursor c = resolver.query(uri, null, null, null, null)) {
            assertEquals(0, c.getCount());
        }
    }
}
