package com.oplus.athena.client.action.oplusguardelf;

import android.content.Context;
import android.provider.Settings;

/**
 * Switches guard-elf reads from the system settings (1 = on), and the app's own flag that the
 * monitor list has been cleaned of default apps since it was set.
 */
public final class AthenaUris {
    private static final String PREFS = "guardelf_state";
    private static final String KEY_CLEANED_UP = "monitor_list_cleaned_up";

    private AthenaUris() {
    }

    /**
     * Returns false for a null context or an unset key. Any value other than 1, for example 2,
     * counts as off.
     */
    public static boolean isEnabled(Context context, String key) {
        return context != null
                && Settings.System.getInt(context.getContentResolver(), key, 0) == 1;
    }

    public static boolean isCleanedUp(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getBoolean(KEY_CLEANED_UP, false);
    }

    /**
     * apply updates the in-memory value at once and writes to disk later, so a read right after
     * this sees the new flag.
     */
    public static void setCleanedUp(Context context, boolean cleanedUp) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putBoolean(KEY_CLEANED_UP, cleanedUp).apply();
    }
}
