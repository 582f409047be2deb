/*
 * Keeps the wall-clock time when the device was first seen with automatic time on and a network
 * connected, and answers elapsed-time questions against it. getFirstBootTime caches that value in
 * a static, reads shared preferences when the static is unset, and returns 0 until a value can be
 * recorded. The deadline checks read month counts from ConfigParserRegistry and pass them to
 * isElapsedAtLeast, which treats an unknown start as not elapsed.
 */
package app.memory3;

import android.content.Context;

import app.clear.ConfigParserRegistry;
import app.helper.SharedPrefsHelper;
import app.util.CommonUtils;
import app.util2.Logger;
import athena.core.AthenaContext;

public class BootTimeSchedule {
    /**
     * Zero means not yet known; once set, the static copy saves a preferences read on later calls.
     */
    private static long firstBootTime = 0;

    public static long getFirstBootTime() {
        Context context = AthenaContext.peekInstance().getContext();

        if (firstBootTime == 0) {
            firstBootTime = SharedPrefsHelper.getSpLong(context, "first_boot_time", 0);
        }

        // Stamp the current time only when automatic time is on and a network is connected;
        // otherwise 0 is returned and the check repeats on the next call.
        if (firstBootTime == 0) {
            boolean autoTimeEnabled = CommonUtils.isAutoTimeEnabled(context);
            Logger.infoAssert("Em", "auto time enabled: " + autoTimeEnabled);
            if (autoTimeEnabled && CommonUtils.isNetworkConnected(context)) {
                firstBootTime = System.currentTimeMillis();
                SharedPrefsHelper.setSpLong(context, "first_boot_time", firstBootTime);
                Logger.debugAssert("Em", "set first boot time=" + CommonUtils.formatTimeEnUs("yyyy/MM/dd HH:mm:ss", firstBootTime));
            }
        }
        return firstBootTime;
    }

    public static boolean isElapsedAtLeast(long duration) {
        long firstBootTime = getFirstBootTime();
        if (firstBootTime == 0) {
            return false;
        }
        return System.currentTimeMillis() - firstBootTime >= duration;
    }

    public static boolean isLongDeadlineReached() {
        // a non-positive threshold disables the check and counts as reached; otherwise threshold is in 30-day months.
        int threshold = ConfigParserRegistry.getInstance().getInt("dcs_upload_deadline_long", 24);
        if (threshold <= 0) {
            return true;
        }
        // With the default of 24: 24 * 2592000000 = 62208000000 ms. The long literal keeps the
        // product from overflowing int.
        return isElapsedAtLeast(threshold * 2592000000L);
    }

    public static boolean isDeadlineReached() {
        // a non-positive threshold disables the check and counts as reached; otherwise threshold is in 30-day months.
        int threshold = ConfigParserRegistry.getInstance().getInt("dcs_upload_deadline", 12);
        if (threshold <= 0) {
            return true;
        }
        return isElapsedAtLeast(threshold * 2592000000L);
    }

    /**
     * cycleDays must be non-zero. Example: 45 whole days since first boot with cycleDays 7 gives
     * 45 % 7 = 3, so this is true only when differForecast is 3. With no recorded boot time, days
     * are counted from the epoch.
     */
    public static boolean isDayOfCycle(int cycleDays, int differForecast) {
        long firstBootTime = getFirstBootTime();
        long currentTime = System.currentTimeMillis();
        int differReality = (int) (Math.abs(currentTime - firstBootTime) / 86400000L);
        return differReality % cycleDays == differForecast;
    }
}
