/*
 * Reads and writes single values in the app's default SharedPreferences. An empty or null key is
 * logged and answered with a fixed fallback, or for writes ignored.
 */
package app.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import app.util2.Logger;

public class SharedPrefsHelper {
    /**
     * An empty key returns false regardless of defVal; defVal applies only when a valid key is
     * absent.
     */
    public static boolean getSpBoolean(Context context, String key, boolean defVal) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        if (TextUtils.isEmpty(key)) {
            Logger.error("SharedPreferences", "null or wrong format of key!");
            return false;
        }
        return pref.getBoolean(key, defVal);
    }

    /**
     * An empty key returns -1, not defVal, so a stored -1 and a bad key look the same to the
     * caller.
     */
    public static int getSpInt(Context context, String key, int defVal) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        if (TextUtils.isEmpty(key)) {
            Logger.error("SharedPreferences", "null or wrong format of key!");
            return -1;
        }
        return pref.getInt(key, defVal);
    }

    /**
     * Same rule as getSpInt: an empty key returns -1 and ignores defVal.
     */
    public static long getSpLong(Context context, String key, long defVal) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        if (TextUtils.isEmpty(key)) {
            Logger.error("SharedPreferences", "null or wrong format of key!");
            return -1;
        }
        return pref.getLong(key, defVal);
    }

    /**
     * An empty key returns null even when defVal is non-null.
     */
    public static String getSpString(Context context, String key, String defVal) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        if (TextUtils.isEmpty(key)) {
            Logger.error("SharedPreferences", "null or wrong format of key!");
            return null;
        }
        return pref.getString(key, defVal);
    }

    public static void setSpBoolean(Context context, String key, boolean val) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        if (TextUtils.isEmpty(key)) {
            Logger.error("SharedPreferences", "null or wrong format of key!");
            return;
        }
        // apply() updates the in-memory values at once and writes to disk in the background, so a
        // read right after sees the new value even before it reaches disk.
        SharedPreferences.Editor edit = pref.edit();
        edit.putBoolean(key, val);
        edit.apply();
        Logger.debugAssert("SharedPreferences", "setSpBoolean key: " + key + ", value: " + val);
    }

    public static void setSpInt(Context context, String key, int val) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        if (TextUtils.isEmpty(key)) {
            Logger.error("SharedPreferences", "null or wrong format of key!");
            return;
        }
        // Same edit-and-apply sequence as setSpBoolean, storing an int.
        SharedPreferences.Editor edit = pref.edit();
        edit.putInt(key, val);
        edit.apply();
        Logger.debugAssert("SharedPreferences", "setSpBoolean key: " + key + ", value: " + val);
    }

    public static void setSpLong(Context context, String key, long val) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        if (TextUtils.isEmpty(key)) {
            Logger.error("SharedPreferences", "null or wrong format of key!");
            return;
        }
        SharedPreferences.Editor edit = pref.edit();
        // A long stored here must be read back with getSpLong, since SharedPreferences keeps the
        // stored type per key.
        edit.putLong(key, val);
        edit.apply();
        Logger.debugAssert("SharedPreferences", "setSpBoolean key: " + key + ", value: " + val);
    }

    public static void setSpString(Context context, String key, String val) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        if (TextUtils.isEmpty(key)) {
            Logger.error("SharedPreferences", "null or wrong format of key!");
            return;
        }
        SharedPreferences.Editor edit = pref.edit();
        // A null val is passed to putString, which removes the key rather than storing an empty
        // value.
        edit.putString(key, val);
        edit.apply();
        Logger.debugAssert("SharedPreferences", "setSpString key: " + key + ", value: " + val);
    }
}
