/*
 * Aggregates statistics per clear type from clear and keep records and uploads them as one batch
 * of tracking events. Callers pass each finished clear to recordClear, which merges it into a
 * ClearStats keyed by clear type; reportSafely later turns every accumulated entry into a flat
 * string map, empties the table and sends the list. Recording and reporting both use recordsByType
 * and lock on it, so they may run on different threads. Nothing is recorded or sent unless at
 * least one of the pre-version, config or manual switches is on.
 */
package app.clear.stats;

import android.content.Context;
import android.util.ArrayMap;
import android.util.SparseArray;

import com.oplus.app.athena.ClearRecord;
import com.oplus.app.athena.KeepRecord;
import com.oplus.statistics.OplusTrack;

import athena.core.AthenaContext;
import app.clear.ConfigParserRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ClearStatsReporter {
    private boolean manualEnabled = false;
    private boolean featureEnabled = false;
    private boolean effectEnabled = false;

    /**
     * Keyed by clear type; an entry exists from the first recordClear of that type until the next
     * report clears the table.
     */
    private final ArrayMap<Integer, ClearStats> recordsByType = new ArrayMap<>();
    /**
     * Running figures for one clear type. Averages are incremental means in integer arithmetic,
     * and each step truncates: an average of 100 over 2 records plus a new 104 becomes (200 + 104)
     * / 3 = 101.
     */
    private static class ClearStats {
        int effectiveCount = 0;
        int noneffectiveCount = 0;
        int preCount = 0;

        int killCountAvg = 0;
        int skipCountAvg = 0;

        /**
         * A record counts as effective only when its clear map is non-empty. Reclaim, kill, skip
         * and stage-time figures come from effective records alone, while trigger memory figures
         * take every record. Each counter is bumped after its averages, so the old count weights
         * the old mean.
         */
        public void addRecord(ClearRecord clearRecord, KeepRecord keepRecord) {
            if (clearRecord.getClearRecordMap().isEmpty()) {
                noneffectiveCount++;
            } else {
                // effective count
                reclaimMemAvg =
                        (reclaimMemAvg * effectiveCount + clearRecord.mReclaimMemSizeMB)
                                / (effectiveCount + 1);

                if (clearRecord.mReclaimMemSizeMB > reclaimMemMax) {
                    reclaimMemMax = clearRecord.mReclaimMemSizeMB;
                }

                // Zero doubles as the unset marker, so the first value always lands here and a
                // recorded 0 is replaced by the next value.
                if (clearRecord.mReclaimMemSizeMB < reclaimMemMin || reclaimMemMin == 0) {
                    reclaimMemMin = clearRecord.mReclaimMemSizeMB;
                }

                // Kill count is the total number of entries across all SparseArrays in the clear
                // map; the skip count below does the same over the keep map.
                int killCount = clearRecord.getClearRecordMap().values().stream()
                        .map(SparseArray::size)
                        .reduce(0, Integer::sum);
                killCountAvg = (killCountAvg * effectiveCount + killCount) / (effectiveCount + 1);

                int skipCount = keepRecord.getKeepRecordMap().values().stream()
                        .map(SparseArray::size)
                        .reduce(0, Integer::sum);
                skipCountAvg = (skipCountAvg * effectiveCount + skipCount) / (effectiveCount + 1);

                List<Long> stats = clearRecord.getAllStageTime();
                // Stage times are used only when exactly four are present, read in order as
                // prepare, kill, close-out and total.
                if (stats.size() == 4) {
                    prepareStageTimeAvg = (prepareStageTimeAvg * effectiveCount + stats.get(0))
                            / (effectiveCount + 1);
                    executeKillStageTimeAvg =
                            (executeKillStageTimeAvg * effectiveCount + stats.get(1))
                                    / (effectiveCount + 1);
                    closeOutWorkTimeAvg =
                            (closeOutWorkTimeAvg * effectiveCount + stats.get(2))
                                    / (effectiveCount + 1);
                    clearTotalTimeAvg = (clearTotalTimeAvg * effectiveCount + stats.get(3))
                            / (effectiveCount + 1);
                }

                effectiveCount++;
            }

            // total count
            preMemAvg= (preMemAvg * preCount + clearRecord.mPreMemSizeMB)
                    / (preCount + 1);

            if (clearRecord.mPreMemSizeMB > preMemMax) {
                preMemMax = clearRecord.mPreMemSizeMB;
            }

            if (clearRecord.mPreMemSizeMB < preMemMin || preMemMin == 0) {
                preMemMin = clearRecord.mPreMemSizeMB;
            }

            preCount++;
        }

        long reclaimMemAvg = 0;
        long reclaimMemMax = 0;
        long reclaimMemMin = 0;

        long preMemAvg = 0;
        long preMemMax = 0;
        long preMemMin = 0;

        long prepareStageTimeAvg = 0;
        long executeKillStageTimeAvg = 0;
        long closeOutWorkTimeAvg = 0;
        long clearTotalTimeAvg = 0;
    }

    /**
     * Any one of the three switches is enough to turn on both recording and reporting.
     */
    private boolean isEnabled() {
        return featureEnabled || effectEnabled || manualEnabled;
    }

    public static ClearStatsReporter getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Reports the collected clear statistics per clear type and resets them.
     */
    private void reportClearStats() {
        if (!isEnabled()) {
            return;
        }

        // The context is fetched before taking the lock; an exception here or in the upload
        // reaches reportSafely.
        Context context = AthenaContext.peekInstance().getContext();

        List<Map<String, String>> eventMaps = new ArrayList<>();
        // The table is copied into string maps and cleared under one lock, so a record arriving
        // during a report falls wholly into this batch or the next. The upload itself runs outside
        // the lock.
        synchronized (recordsByType) {
            Set<Map.Entry<Integer, ClearStats>> entries = recordsByType.entrySet();
            for (Map.Entry<Integer, ClearStats> e : entries) {
                int type = e.getKey();
                ClearStats stats = e.getValue();

                Map<String, String> attrMap = new ArrayMap<>();
                attrMap.put("version", "16");

                attrMap.put("clear_type", String.valueOf(type));
                attrMap.put("effective_cnt", String.valueOf(stats.effectiveCount));
                attrMap.put("noneffective_cnt", String.valueOf(stats.noneffectiveCount));

                attrMap.put("trigger_mem_avg", String.valueOf((stats.preMemAvg)));
                attrMap.put("trigger_mem_min", String.valueOf((stats.preMemMin)));
                attrMap.put("trigger_mem_max", String.valueOf((stats.preMemMax)));

                attrMap.put("reclaim_mem_avg", String.valueOf((stats.reclaimMemAvg)));
                attrMap.put("reclaim_mem_min", String.valueOf((stats.reclaimMemMin)));
                attrMap.put("reclaim_mem_max", String.valueOf((stats.reclaimMemMax)));

                attrMap.put("kill_cnt_avg", String.valueOf(stats.killCountAvg));
                attrMap.put("skip_cnt_avg", String.valueOf(stats.skipCountAvg));

                attrMap.put("prepare_clear_stage_time_avg",
                        String.valueOf(stats.prepareStageTimeAvg));
                attrMap.put("execute_kill_stage_time_avg",
                        String.valueOf(stats.executeKillStageTimeAvg));
                attrMap.put("close_out_work_time_avg",
                        String.valueOf(stats.closeOutWorkTimeAvg));
                attrMap.put("clear_total_time_avg",
                        String.valueOf(stats.clearTotalTimeAvg));

                eventMaps.add(attrMap);
            }
            // Cleared before uploading, so if the upload throws, this batch is not sent again.
            recordsByType.clear();
        }

        // An empty list is still sent when nothing was recorded since the last report.
        OplusTrack.onCommonBatch(context, "unifiedCleaning", "clear_detail_data_new", eventMaps, 1);
    }

    public void refreshEffectSwitch() {
        // Read from the config registry with a default of false; the constructor calls this, and
        // callers can call it again to re-read the switch.
        effectEnabled = ConfigParserRegistry.getInstance()
                .getSwitch("prockill_stats_clear_effect_enable", false);
    }

    public void recordClear(ClearRecord clearRecord, KeepRecord keepRecord) {
        // Null records are ignored rather than counted.
        if (!isEnabled() || clearRecord == null || keepRecord == null) {
            return;
        }

        synchronized (recordsByType) {
            // A fresh ClearStats is built for a new type and stored by the put below; for a known
            // type the put stores the same object again.
            ClearStats stats = recordsByType.getOrDefault(clearRecord.mClearType,
                    new ClearStats());

            stats.addRecord(clearRecord, keepRecord);

            recordsByType.put(clearRecord.mClearType, stats);
        }
    }

    /**
     * Set the manual switch of the statistics function.
     *
     * @param enabled statistics function enabled or not
     */
    public void setManualEnabled(boolean enabled) {
        manualEnabled = enabled;
    }

    /**
     * Reports the clear statistics, ignoring any exception.
     */
    public void reportSafely() {
        // Catches Exception only, so an exception from the context lookup or tracking is swallowed
        // and the caller never learns whether the batch went out.
        try {
            reportClearStats();
        } catch (Exception e) {
            // ignore
        }
    }

    private static class InstanceHolder {
        /**
         * Created the first time getInstance runs, through the class-loading guarantee of the
         * holder idiom.
         */
        private static final ClearStatsReporter INSTANCE =  new ClearStatsReporter();
    }

    private ClearStatsReporter() {
        // The pre-version flag is read only here; the effect switch is read here and again on each
        // refreshEffectSwitch call.
        featureEnabled = AthenaContext.peekInstance().isPreVersion();
        refreshEffectSwitch();
    }
}
