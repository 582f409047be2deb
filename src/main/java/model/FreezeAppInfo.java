package model;

import android.content.Context;
import android.content.pm.ApplicationInfo;

/**
 * One app of the freeze suggestion lists (DaldeLiaSettings): whether its freeze switch is on,
 * whether it is frozen now, and how long it has gone unused.
 */
public class FreezeAppInfo {
    private final String packageName;
    private final boolean suggested;
    private final boolean frozen;
    /**
     * Not set by the constructor; it stays 0 until setNoUsageMinute is called.
     */
    private long noUsageMinute;

    /**
     * @param suggested the app's freeze switch (app_frozen_switch_open/close lists)
     * @param frozen    the package manager reports the app frozen (state 2)
     */
    public FreezeAppInfo(Context context, boolean suggested, boolean frozen, ApplicationInfo appInfo) {
        // A null appInfo leaves the package name null; the context is not kept.
        this.packageName = appInfo != null ? appInfo.packageName : null;
        this.suggested = suggested;
        this.frozen = frozen;
    }

    public String getPackageName() {
        return packageName;
    }

    public boolean isSuggested() {
        return suggested;
    }

    public boolean isFrozen() {
        return frozen;
    }

    public void setNoUsageMinute(long noUsageMinute) {
        this.noUsageMinute = noUsageMinute;
    }

    /**
     * Minutes the app has gone unused; SyveFenService compares it with the auto-freeze time
     * (auto_frozen_time, in minutes).
     */
    public int getUsageTimes() {
        // Capped so a very long idle time cannot wrap negative in the int cast.
        return (int) Math.min(noUsageMinute, Integer.MAX_VALUE);
    }
}
