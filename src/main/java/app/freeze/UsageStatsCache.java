/*
 * Holds one process-wide snapshot of usage stats that is re-queried on demand. refreshUsageStats
 * asks UsageStatsManager for monthly buckets over the past year, then stores and returns them in a
 * copy-on-write list; clearCache empties that list. The context from the first getInstance call is
 * kept for all later queries.
 */
package app.freeze;

import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;

import java.util.Calendar;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UsageStatsCache {
    // Most recently used first, then most launched first
    private static final Comparator<UsageStats> sRecencySortComparator = new Comparator<UsageStats>() {
        @Override
        public int compare(UsageStats lhs, UsageStats rhs) {
            // Example: last-used times 200 and 100 give -1, putting the 200 entry first; with
            // equal times, launch counts 5 and 3 decide the same way, and equal pairs give 0.
            long lastTimeStampLhs = lhs.getLastTimeUsed();
            long lastTimeStampRhs = rhs.getLastTimeUsed();
            long launchCountLhs = lhs.mLaunchCount;
            long launchCountRhs = rhs.mLaunchCount;
            if (lastTimeStampLhs != lastTimeStampRhs) {
                return lastTimeStampLhs > lastTimeStampRhs ? -1 : 1;
            }
            if (launchCountLhs != launchCountRhs) {
                return launchCountLhs > launchCountRhs ? -1 : 1;
            }
            return 0;
        }
    };
    private static UsageStatsCache instance;
    private Context context;
    /**
     * Null until the first refresh. Each refresh replaces the list object rather than editing it,
     * so a list returned earlier is untouched by a later refresh but is emptied by clearCache.
     */
    private CopyOnWriteArrayList<UsageStats> usageStats;

    UsageStatsCache(Context context) {
        this.context = context;
    }

    public static UsageStatsCache getInstance(Context context) {
        if (instance == null) {
            instance = new UsageStatsCache(context);
        }
        return instance;
    }

    private List<UsageStats> queryStats(UsageStatsManager usageStatsManager, int interval,
                                        long begin, long end) {
        return usageStatsManager.queryUsageStats(interval, begin, end);
    }

    public void clearCache() {
        if (usageStats == null || usageStats.size() == 0) {
            return;
        }
        if (usageStats != null) {
            usageStats.clear();
        }
    }

    public List<UsageStats> refreshUsageStats() {
        UsageStatsManager usageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        Calendar calendar = Calendar.getInstance();
        // The query window starts one calendar year before now and ends at the current wall-clock
        // time.
        calendar.add(Calendar.YEAR, -1);
        long begin = calendar.getTimeInMillis();
        long end = System.currentTimeMillis();
        usageStats = new CopyOnWriteArrayList<>(
                queryStats(usageStatsManager, UsageStatsManager.INTERVAL_MONTHLY, begin, end));
        return usageStats;
    }
}
