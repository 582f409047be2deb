/*
 * Splits startup counts into unflagged and flagged tallies and prints them as plain-flagged.
 */
package app.cache.stats;

class StartupStats {
    int plainCount = 0;
    int flaggedCount = 0;

    static void increment(StartupStats enrty, boolean isFlagged) {
        if (enrty == null) {
            return;
        }

        if (isFlagged) {
            enrty.flaggedCount++;
        } else {
            enrty.plainCount++;
        }
    }

    static String format(StartupStats startupStats) {
        if (startupStats == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        // Both counts always print, so 3 plain and 1 flagged give "3-1".
        sb.append(startupStats.plainCount);
        sb.append("-");
        sb.append(startupStats.flaggedCount);
        return sb.toString();
    }
}
