/*
 * Null-tolerant helpers around android.os.Bundle: each put is a no-op on a null bundle, and any
 * exception thrown by the Bundle call is logged with its key and swallowed.
 */
package app.helper;

import android.os.Bundle;

import java.util.ArrayList;

import app.util2.Logger;

public class BundleWrapper {


    public static void putString(Bundle bundle, String key, String value) {
        if (bundle == null)
            return;

        try {
            bundle.putString(key, value);
        } catch (Exception e) {
            Logger.errorThrowable("BundleWrapper", "failed to put data: " + key, e);
        }
    }

    public static void putBoolean(Bundle bundle, String key, boolean value) {
        if (bundle == null)
            return;

        try {
            bundle.putBoolean(key, value);
        } catch (Exception e) {
            Logger.errorThrowable("BundleWrapper", "failed to put data: " + key, e);
        }
    }

    public static void putInt(Bundle bundle, String key, int value) {
        if (bundle == null)
            return;

        try {
            bundle.putInt(key, value);
        } catch (Exception e) {
            Logger.errorThrowable("BundleWrapper", "failed to put data: " + key, e);
        }
    }

    public static void putStringArrayList(Bundle bundle, String key, ArrayList<String> arrayList) {
        if (bundle == null)
            return;

        try {
            bundle.putStringArrayList(key, arrayList);
        } catch (Exception e) {
            Logger.errorThrowable("BundleWrapper", "failed to put data: " + key, e);
        }
    }

    /**
     * Returns def when the bundle is null, when the key is missing as Bundle.getInt decides, or
     * when the call throws.
     */
    public static int getInt(Bundle bundle, String key, int def) {
        try {
            return bundle != null ? bundle.getInt(key, def) : def;
        } catch (Exception e) {
            Logger.errorThrowable("BundleWrapper", "failed to get data: " + key, e);
            return def;
        }
    }

}
