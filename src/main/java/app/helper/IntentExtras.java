/*
 * Reads Intent extras and turns a null Intent, or any exception thrown while reading, into a
 * logged error and a fallback value.
 */
package app.helper;

import android.content.Intent;

import app.util2.Logger;

import java.util.ArrayList;

public class IntentExtras {
    /**
     * Returns defVal both when the Intent is null and when reading throws, so callers cannot tell
     * those cases from a missing key.
     */
    public static int getIntExtra(Intent intent, String key, int defVal) {
        try {
            if (intent != null) {
                return intent.getIntExtra(key, defVal);
            }
        } catch (Exception e) {
            Logger.errorThrowable("IntentWrapper", "failed to get extra from " + key, e);
        }
        return defVal;
    }

    /**
     * Returns null on a null Intent or an exception, just as getStringArrayListExtra does for a
     * missing key.
     */
    public static ArrayList<String> getStringArrayListExtra(Intent intent, String key) {
        try {
            if (intent != null) {
                return intent.getStringArrayListExtra(key);
            }
        } catch (Exception e) {
            Logger.errorThrowable("IntentWrapper", "failed to get extra from " + key, e);
        }
        return null;
    }

    /**
     * Any exception is logged with the key and then treated as a missing extra, returning null.
     */
    public static String getStringExtra(Intent intent, String key) {
        try {
            if (intent != null) {
                return intent.getStringExtra(key);
            }
        } catch (Exception e) {
            Logger.errorThrowable("IntentWrapper", "failed to get String from " + key, e);
        }
        return null;
    }
}
