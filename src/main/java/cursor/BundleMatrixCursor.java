/*
 * A MatrixCursor that carries its own copied Bundle and returns it from getExtras. create builds
 * one with the single DEFAULT_COLUMNS column. getCursorExtras reads extras from any cursor and
 * returns null for a null cursor.
 */
package cursor;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;

public class BundleMatrixCursor extends MatrixCursor {
    public static final String[] DEFAULT_COLUMNS = { "col" };
    private Bundle extras;

    public BundleMatrixCursor(String[] columns, Bundle extras) {
        super(columns);
        this.extras = new Bundle(extras); // 复制一份
    }

    public static BundleMatrixCursor create(Bundle extras) {
        return new BundleMatrixCursor(DEFAULT_COLUMNS, extras);
    }

    public static Bundle getCursorExtras(Cursor cursor) {
        if (cursor == null) return null;
        return cursor.getExtras();
    }

    @Override
    public Bundle getExtras() {
        return extras;
    }
}
