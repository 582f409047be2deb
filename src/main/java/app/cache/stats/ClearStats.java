/*
 * Holds per-reason counters for app clears and renders them as compact strings. Each count helper
 * reads the current tally with getOrDefault of 0 and stores it plus one. Each format helper walks
 * its map writing key#count pairs separated by commas, then trims the trailing comma. Pair keys
 * print as first-second, and the care and adj formats return null for an empty map so callers can
 * omit them.
 */
package app.cache.stats;

import android.util.ArrayMap;
import android.util.Pair;

import app.util.CollectionUtils;

import java.util.Map;

class ClearStats {
    /**
     * Keyed by kill reason; formatKill reads only keys 1 and 2.
     */
    Map<Integer, Integer> killCounts = new ArrayMap<>();
    Map<Integer, Integer> clearCounts = new ArrayMap<>();
    /**
     * Pair keys compare by their first and second values, so equal pairs share one counter.
     */
    Map<Pair<Integer, Integer>, Integer> careCounts = new ArrayMap<>();
    Map<Pair<Integer, Integer>, Integer> adjCounts = new ArrayMap<>();

    static void countKill(ClearStats entry, int killReason) {
        if (entry == null) {
            return;
        }
        Map<Integer, Integer> killCounts = entry.killCounts;
        int killSum = killCounts.getOrDefault(killReason, 0);
        killCounts.put(killReason, killSum + 1);
    }

    static void countClear(ClearStats entry, int clearReason) {
        if (entry == null) {
            return;
        }
        Map<Integer, Integer> clearCounts = entry.clearCounts;
        int clearSum = clearCounts.getOrDefault(clearReason, 0);
        clearCounts.put(clearReason, clearSum + 1);
    }

    static void countCare(ClearStats entry, Pair<Integer, Integer> careRecord) {
        if (entry == null) {
            return;
        }
        Map<Pair<Integer, Integer>, Integer> careCounts = entry.careCounts;
        int careSum = careCounts.getOrDefault(careRecord, 0);
        careCounts.put(careRecord, careSum + 1);
    }

    /**
     * Missing keys print as 0, so one normal kill and two force stops give "K#1,F#2".
     */
    static String formatKill(ClearStats clearStats) {
        if (clearStats == null) {
            return "null";
        }
        Map<Integer, Integer> killCounts = clearStats.killCounts;
        StringBuilder sb = new StringBuilder();
        sb.append("K");
        sb.append("#");
        sb.append(killCounts.getOrDefault(1, 0));
        sb.append(",");
        sb.append("F");
        sb.append("#");
        sb.append(killCounts.getOrDefault(2, 0));
        return sb.toString();
    }

    static String formatClear(ClearStats clearStats) {
        if (clearStats == null) {
            return "null";
        }
        Map<Integer, Integer> clearCounts = clearStats.clearCounts;
        StringBuilder sb = new StringBuilder();

        // Entries come out in ArrayMap iteration order, which is ascending for Integer keys, not
        // insertion order.
        for (Integer cleartype : clearCounts.keySet()) {
            sb.append(cleartype);
            sb.append("#");
            sb.append(clearCounts.get(cleartype));
            sb.append(",");
        }
        // Dropping the last comma needs at least one entry. That holds because recordClear calls
        // countClear right after creating the holder.
        sb.deleteCharAt(sb.length() - 1);
        return sb.toString();
    }

    static String formatCare(ClearStats clearStats) {
        if (clearStats == null) {
            return null;
        }
        Map<Pair<Integer, Integer>, Integer> counts = clearStats.careCounts;
        // Returning null here lets buildReport skip the app_care key entirely.
        if (CollectionUtils.isMapEmpty(counts)) {
            return null;
        }

        StringBuilder sb = new StringBuilder();
        for (Pair<Integer, Integer> stage : counts.keySet()) {
            sb.append(stage.first);
            sb.append("-");
            sb.append(stage.second);
            sb.append("#");
            sb.append(counts.get(stage));
            sb.append(",");
        }
        sb.deleteCharAt(sb.length() - 1);
        return sb.toString();
    }

    static String formatAdj(ClearStats clearStats) {
        if (clearStats == null) {
            return null;
        }
        Map<Pair<Integer, Integer>, Integer> counts = clearStats.adjCounts;
        if (CollectionUtils.isMapEmpty(counts)) {
            return null;
        }

        StringBuilder sb = new StringBuilder();
        // negative values are written as their absolute value with an "s" prefix
        for (Pair<Integer, Integer> stage : counts.keySet()) {
            sb.append(
                            stage.first < 0
                                    ? "s" + (Math.abs(stage.first) + "")
                                    : stage.first + "")
                    .append("-")
                    .append(
                            stage.second < 0
                                    ? "s" + (Math.abs(stage.second) + "")
                                    : stage.second + "")
                    .append("#")
                    .append(counts.get(stage))
                    .append(",");
        }
        sb.deleteCharAt(sb.length() - 1);
        return sb.toString();
    }
}
