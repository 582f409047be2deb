/*
 * Serves config rows to tests through a ContentProvider. Tests put XML strings into the static
 * rows map, usually built with row. query returns a one-column "xml" cursor holding the row whose
 * name sits between the first and last double quote of the selection. The writing methods change
 * nothing.
 */
package app.config;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

/**
 * The host's config-update provider for tests: answers update_list rows by filtername from
 * {@link #rows}.
 */
public class RomUpdateProvider extends ContentProvider {
    public static final String AUTHORITY = "com.oplus.romupdate.provider.db";
    /**
     * Static state shared by every test in the JVM: an entry stays until a test removes it, so a
     * row put by one test is still answered in later ones.
     */
    public static final Map<String, String> rows = new HashMap<>();

    public static String row(String filterName, long version, String body) {
        return "<filter-conf><version>" + version + "</version><filter-name>" + filterName
                + "</filter-name>" + body + "</filter-conf>";
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        MatrixCursor cursor = new MatrixCursor(new String[]{"xml"});
        // The selection must quote the name. For example, filtername="sys_clear_config" yields
        // sys_clear_config, because the text between the first and the last double quote is taken.
        String name = selection.substring(selection.indexOf('"') + 1, selection.lastIndexOf('"'));
        // An unknown name yields an empty cursor rather than null, so callers see zero rows.
        if (rows.containsKey(name)) {
            cursor.addRow(new Object[]{rows.get(name)});
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
