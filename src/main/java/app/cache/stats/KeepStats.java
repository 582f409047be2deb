/*
 * Counts keep events by type and formats them as type#count pairs joined by commas.
 */
package app.cache.stats;

import android.util.ArrayMap;

import java.util.Map;

public class KeepStats {

    Map<Integer, Integer> keepCounts = new ArrayMap<>();

    static void count(KeepStats keepStats, int type) {
        if (keepStats == null) {
            return;
        }

        Map<Integer, Integer> counts = keepStats.keepCounts;
        int sum = counts.getOrDefault(type, 0);
        counts.put(type, sum + 1);
    }

    static String format(KeepStats keepStats) {
        if (keepStats == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder();
        for (Integer reason : keepStats.keepCounts.keySet()) {
            sb.append(reason);
            sb.append("#");
            sb.append(keepStats.keepCounts.get(reason));
            sb.append(",");
        }
        // Removes the trailing comma. The map is non-empty because CacheReport counts right after
        // creating the holder.
        sb.deleteCharAt(sb.length() - 1);
        return sb.toString();
    }
}
