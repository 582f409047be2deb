package app.settings;

import android.content.ContentResolver;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import app.util2.Logger;

/**
 * Reads the product's "app feature" keys (athena.*, safecenter.*, oplus.software.*). They live as
 * strings in Settings.Global under the key's own name; a list is one string with its items
 * separated by commas. A missing or unreadable key gives the default.
 */
public class SettingsHelper {
    private static final String TAG = "SettingsHelper";

    /**
     * Returns null for a null resolver, an empty key or a failed read, and the getters turn that
     * null into their default.
     */
    private static String read(ContentResolver resolver, String key) {
        if (resolver == null || TextUtils.isEmpty(key)) {
            return null;
        }
        try {
            return Settings.Global.getString(resolver, key);
        } catch (Exception e) {
            Logger.warn(TAG, "read " + key + " failed: " + e);
            return null;
        }
    }

    /** A feature switch: on when the value is "true" or "1". */
    public static boolean getBoolean(ContentResolver resolver, String key) {
        return getBoolean(resolver, key, false);
    }

    public static boolean getBoolean(ContentResolver resolver, String key, boolean defaultValue) {
        String value = read(resolver, key);
        if (TextUtils.isEmpty(value)) {
            return defaultValue;
        }
        value = value.trim();
        // A non-empty value other than "true" (any case) or "1" gives false, not the default. For
        // example, "yes" gives false even when the default is true.
        return "true".equalsIgnoreCase(value) || "1".equals(value);
    }

    public static int getInt(ContentResolver resolver, String key, int defaultValue) {
        String value = read(resolver, key);
        if (TextUtils.isEmpty(value)) {
            return defaultValue;
        }
        try {
            // The value is trimmed, so " 5 " gives 5. A value out of int range throws
            // NumberFormatException and so gives the default.
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            Logger.warn(TAG, key + " is not an int: " + value);
            return defaultValue;
        }
    }

    public static Long getLong(ContentResolver resolver, String key, long defaultValue) {
        String value = read(resolver, key);
        if (TextUtils.isEmpty(value)) {
            return defaultValue;
        }
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            Logger.warn(TAG, key + " is not a long: " + value);
            return defaultValue;
        }
    }

    public static String getString(ContentResolver resolver, String key, String defaultValue) {
        String value = read(resolver, key);
        // Only null gives the default. An empty string is returned as it is, unlike the other
        // getters.
        return value == null ? defaultValue : value;
    }

    /** The comma-separated items of the key, empty items dropped; empty when the key is missing. */
    public static List<String> getStringList(ContentResolver resolver, String key) {
        List<String> result = new ArrayList<>();
        String value = read(resolver, key);
        if (TextUtils.isEmpty(value)) {
            return result;
        }
        for (String item : value.split(",")) {
            if (!item.trim().isEmpty()) {
                // Items are kept untrimmed: "a, b" gives "a" and " b". Items that are only
                // whitespace are dropped.
                result.add(item);
            }
        }
        return result;
    }
}
