/*
 * Accumulates per-app clear, kill, care, keep and startup counts plus a live counter, then
 * flattens them into a string map. Each record method creates its stats holder on first use and
 * bumps counters through that holder's static helpers. buildReport reads them back through the
 * matching format helpers, and a holder left null means its key is left out.
 */
package app.cache.stats;

import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.Pair;

import com.oplus.app.athena.ClearRecord;
import com.oplus.app.athena.KeepRecord;

import java.util.Map;

public class CacheReport {
    private ClearStats clearStats = null;
    private KeepStats keepStats = null;
    private StartupStats startupStats = null;
    private int liveCount = 0;

    private boolean hasData() {
        return keepStats != null ||
                startupStats != null ||
                clearStats != null ||
                liveCount != 0;
    }


    public void onAppLive() {
        liveCount++;
    }

    public void recordStartup(String name, boolean isStartupScene) {
        // The name only gates recording: null or empty names are dropped, and the name itself is
        // never stored.
        if (TextUtils.isEmpty(name)) {
            return;
        }
        if (startupStats == null) {
            startupStats = new StartupStats();
        }
        startupStats.increment(startupStats, isStartupScene);
    }


    /**
     * @see ClearRecord.AppClearInfo
     */
    public void recordClear(int clearReason, ClearRecord.AppClearInfo clearInfo) {
        if (clearInfo == null) {
            return;
        }
        if (clearStats == null) {
            clearStats = new ClearStats();
        }

        clearStats.countClear(clearStats, clearReason);

        // Force stops count under key 2 and all other kills under key 1, the only two keys
        // formatKill reads.
        int killReason = clearInfo.mIsForceStop ? 2 : 1;
        clearStats.countKill(clearStats, killReason);

        Pair<Integer, Integer> careRecord = clearInfo.mAppCareRecord;
        // A null care record still counts the clear and the kill; only the care tally is skipped.
        if (careRecord != null) {
            clearStats.countCare(clearStats, careRecord);
        }
    }

    /**
     * @see KeepRecord.AppKeepInfo
     */
    public void recordKeep(KeepRecord.AppKeepInfo keepInfo) {
        if (keepInfo == null) {
            return;
        }
        if (keepStats == null) {
            keepStats = new KeepStats();
        }
        keepStats.count(keepStats, keepInfo.mType);
    }


    public Map<String, String> buildReport(boolean clear, int clearReason) {
        if (!hasData()) {
            // Null means nothing was recorded. The map can still be empty when only liveCount is
            // set and clear is false.
            return null;
        }

        Map<String, String> report = new ArrayMap<>();

        if (clearStats != null) {
            report.put("clear_t", clearStats.formatClear(clearStats));
            report.put("kill_t", clearStats.formatKill(clearStats));
            if (clearStats.formatCare(clearStats) != null) {
                report.put("app_care", clearStats.formatCare(clearStats));
            }
            if (clearStats.formatAdj(clearStats) != null) {
                report.put("adj", clearStats.formatAdj(clearStats));
            }
        }
        if (keepStats != null) {
            report.put("keep_reason", keepStats.format(keepStats));
        }
        if (startupStats != null) {
            report.put("startup_t", startupStats.format(startupStats));
        }

        // Joins the live count with the caller's clearReason, so 4 onAppLive calls and reason 7
        // give "4#7". This key is left out unless clear is true.
        if (clear && liveCount > 0) {
            report.put("app_live_t", liveCount + "#" + clearReason);
        }
        return report;
    }

}
