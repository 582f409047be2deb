/*
 * Matches app clean-ups with the restarts that follow them and uploads per-package counts.
 * recordClears stores a timestamp for each clean-up under its package and uid and opens a
 * restart-monitoring window; recordRestarts, fed by that window's callback, drains those clear
 * events, pairs each with a restart no more than 60 seconds later and adds up RestartCounter
 * values in statsMap. uploadStats then drains statsMap and sends one row per counter. All three do
 * nothing unless the pre-version flag or the dcs switch read by loadConfig is set. clearEvents and
 * statsMap are each locked on themselves, while lock guards the package and clear-type filters.
 */
package com.oplus.athena.client.report.startup;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.SparseArray;

import com.oplus.app.athena.ClearRecord;
import com.oplus.statistics.OplusTrack;

import app.clear.ConfigParserRegistry;
import containers.Emptyable;
import athena.core.AthenaContext;
import app.helper.PkgNameUtils;
import app.util2.Logger;
import app.util.CollectionUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

public class StartupStats {
    private static final String TAG = "AppRestart";
    private final Emptyable<ClearEvents> clearEvents = new Emptyable<>();
    private final ArrayMap<String, Map<String, RestartCounter>> statsMap = new ArrayMap<>();
    private final List<String> pkgNames = new ArrayList<>();
    private final List<Integer> clearTypes = new ArrayList<>();
    private final Object lock = new Object();

    private boolean dcsEnabled = false;
    private Context context;
    private boolean preVersion = false;

    private boolean isActive() {
        return preVersion || dcsEnabled;
    }

    /**
     * 按清理类型和包名过滤，列表为空时不过滤
     *
     * @param pkg       包名
     * @param clearType 清理类型
     *
     * @return 是否命中
     */
    private boolean matchesFilter(String pkg, int clearType) {
        // An empty package name never matches, even when both filters are empty.
        if (TextUtils.isEmpty(pkg)) return false;
        synchronized (lock) {
            return (clearTypes.isEmpty() || clearTypes.contains(clearType)) &&
                    (pkgNames.isEmpty() || pkgNames.contains(pkg));
        }
    }

    public static StartupStats getInstance() {
        return StatsHolder.instance;
    }

    private StartupStats() {
        // Both values are read once, when the singleton is first built; later changes to the
        // pre-version flag are not seen.
        this.context = AthenaContext.peekInstance().getContext();
        this.preVersion = AthenaContext.peekInstance().isPreVersion();
    }

    private String formatPkg(String pkg) {
        // The text "null" produced by RestartRecord.toKey for a missing field is kept as is
        // instead of being hashed.
        if (TextUtils.isEmpty(pkg) || "null".equals(pkg)) return "null";
        return PkgNameUtils.getPackageHash(pkg);
    }

    /**
     * 格式化进程名
     *
     * @param pkg  包名
     * @param proc 进程名
     *
     * @return 进程简称
     */
    private String formatProc(String pkg, String proc) {
        // Examples: a process equal to its package becomes "m"; "com.a:push" becomes "push";
        // "com.a:" has nothing after the colon and falls through to the five-character rule,
        // giving "om.a:"; "com.a.remote" becomes "emote".
        if (TextUtils.isEmpty(proc)) {
            return "null";
        } else if (proc.equals(pkg)) {
            return "m";
        } else if (proc.contains(":")) {
            int start = proc.lastIndexOf(":") + 1;
            if (start < proc.length())
                return proc.substring(start);
        }
        if (proc.length() > 5) return proc.substring(proc.length() - 5);
        return proc;
    }


    private void buildAndUpload() {
        if (!isActive()) return;
        Map<String, Map<String, RestartCounter>> statsCopy = null;
        // The snapshot is taken and cleared under the map's lock, so each count is uploaded once
        // while new counts keep accumulating.
        synchronized (statsMap) {
            if (!CollectionUtils.isMapEmpty(statsMap)) {
                statsCopy = new ArrayMap<>(statsMap);
                statsMap.clear();
            }
        }
        if (CollectionUtils.isMapEmpty(statsCopy)) return;
        List<Map<String, String>> payloads = new ArrayList<>();
        for (Map.Entry<String, Map<String, RestartCounter>> mainEntry : statsCopy.entrySet()) {
            String mainKey = mainEntry.getKey();
            // 仅有none记录的包不上报
            Map<String, RestartCounter> subMap = mainEntry.getValue();
            // A package whose only counter is "none" had clean-ups but no matched restarts, so it
            // sends no rows.
            boolean hasNone = subMap.containsKey("none") && subMap.keySet().size() == 1;
            if (hasNone) continue;

            for (Map.Entry<String, RestartCounter> subEntry : subMap.entrySet()) {
                String subKey = subEntry.getKey();
                RestartCounter counter = subEntry.getValue();
                if (counter == null) continue;
                String[] keys;
                if (subKey.contains("none")) {
                    // A "none" counter is reported with the package and "none" in the other four
                    // fields.
                    keys = new String[5];
                    keys[0] = mainKey;
                    Arrays.fill(keys, 1, 5, "none");
                } else {
                    // Splits a RestartRecord.toKey value back into package, process, caller,
                    // component and type; keys with fewer than five parts are skipped.
                    String[] original = subKey.split("\\|");
                    if (CollectionUtils.isEmptyArray(original) || original.length < 5) continue;
                    keys = Arrays.copyOf(original, 5);
                }
                Map<String, String> item = new ArrayMap<>();
                item.put("version", "16");
                item.put("pkg_name", formatPkg(keys[0]));
                item.put("proc_name", formatProc(keys[0], keys[1]));
                item.put("restart_caller", formatPkg(keys[2]));
                item.put("restart_component", keys[3]);
                item.put("restart_type", keys[4]);
                item.put("clear_type", String.valueOf(counter.clearType));
                item.put("clear_count", String.valueOf(counter.clearCount));
                item.put("restart_count", String.valueOf(counter.restartCount));
                payloads.add(item);
            }
        }

        try {
            // All rows go in one batch; if the call throws, the drained counts are not put back.
            OplusTrack.onCommonBatch(context, "unifiedCleaning",
                    "restart_info_statistic", payloads, 1);
        } catch (Exception e) {
            Logger.error(TAG, "failed to upload startup information.");
        }
    }


    public void loadConfig() {
        // Read outside lock; the filter lists below are replaced under lock.
        dcsEnabled = ConfigParserRegistry.getInstance().getSwitch("restart_stats_dcs_enable", false);
        synchronized (lock) {
            clearTypes.clear();
            pkgNames.clear();
            List<Integer> tmp = ConfigParserRegistry.getInstance().getIntList("monitor_clear_type_in_restart_stats", null);
            List<String> tmpNames = ConfigParserRegistry.getInstance().getStringList("monitor_restart_pkgname", null);
            // A missing or empty config list leaves its filter empty, so every value passes.
            if (!CollectionUtils.isEmpty(tmp))
                clearTypes.addAll(tmp);
            if (!CollectionUtils.isEmpty(tmpNames))
                pkgNames.addAll(tmpNames);
        }
    }

    public void recordClears(ClearRecord record) {
        if (record == null) return;
        if (!isActive()) return;
        Map<String, SparseArray<ClearRecord.AppClearInfo>> clearRecordMap = record.getClearRecordMap();
        if (CollectionUtils.isMapEmpty(clearRecordMap)) return;
        for (Map.Entry<String, SparseArray<ClearRecord.AppClearInfo>> entry : clearRecordMap.entrySet()) {
            String pkg = entry.getKey();
            if (!matchesFilter(pkg, record.mClearType)) continue;
            // Called for each matching package; while a window is open it returns true without
            // resending. If it fails, this package and the remaining ones are not recorded.
            if (!StartupInfoMonitoringManager.getInstance().startMonitoring()) {
                return;
            }
            SparseArray<ClearRecord.AppClearInfo> subMap = entry.getValue();
            for (int i = 0; i < subMap.size(); i++) {
                int uid = subMap.keyAt(i);
                ClearRecord.AppClearInfo info = subMap.valueAt(i);
                synchronized (clearEvents) {
                    // 2 marks a force stop and 1 any other clean-up. The type stays the one from
                    // the first event for that package and uid, because an existing ClearEvents is
                    // reused.
                    int clearType = info.mIsForceStop ? 2 : 1;
                    ClearEvents events = clearEvents.getOrDefault(pkg, uid, new ClearEvents(clearType));
                    events.record();
                    clearEvents.put(pkg, uid, events);
                }
            }
        }
    }

    public void recordRestarts(Emptyable<PriorityQueue<RestartRecord>> restartRecords) {
        if (!isActive()) return;
        Emptyable<ClearEvents> clearEventsCopy;
        synchronized (clearEvents) {
            // Clear events are drained before the restart batch is checked, so a batch without
            // records discards the pending clean-ups.
            clearEventsCopy = new Emptyable<>(this.clearEvents);
            clearEvents.clear();
        }
        if (restartRecords == null || CollectionUtils.isMapEmpty(restartRecords.getMap())) return;
        synchronized (statsMap) {
            // Only cleared packages are visited, so restarts of packages never cleaned up are
            // ignored.
            for (Map.Entry<String, SparseArray<ClearEvents>> entry : clearEventsCopy.getMap().entrySet()) {
                String mainKey = entry.getKey();
                SparseArray<ClearEvents> subMap = entry.getValue();
                Map<String, RestartCounter> subMap2 = statsMap.get(mainKey);
                if (subMap2 == null) subMap2 = new ArrayMap<>();
                for (int i = 0; i < subMap.size(); i++) {
                    int uid = subMap.keyAt(i);
                    ClearEvents events = subMap.valueAt(i);
                    PriorityQueue<RestartRecord> records = restartRecords.get(mainKey, uid);
                    // No restart was reported for this package and uid, so every clean-up counts
                    // toward "none".
                    if (CollectionUtils.isEmpty(records)) {
                        RestartCounter counter = subMap2.get("none");
                        if (counter == null) counter = new RestartCounter(events.clearType);
                        counter.addClearCount(events.getCount());
                        subMap2.put("none", counter);
                        continue;
                    }
                    int clearCount = events.getCount();
                    int restartCount = 0;
                    // Each clean-up counts at most one restart: the first record met, in queue
                    // order, that is later than it and at most 60,000 ms later. One restart can
                    // match several clean-ups: with clean-ups at 1000 and 5000 and a restart at
                    // 30000, both count it and restartCount becomes 2. A record with time -1 never
                    // matches.
                    for (long ts : events.timestamps) {
                        // 清理后60秒内的重启算作该次清理引起的重启
                        for (RestartRecord record : records) {
                            if (ts < record.getTime() && record.getTime() - ts <= 60000L) {
                                String subKey = record.toKey();
                                RestartCounter counter = subMap2.get(subKey);
                                if (counter == null) counter = new RestartCounter(events.clearType);
                                counter.increment();
                                subMap2.put(subKey, counter);
                                restartCount += 1;
                                break;
                            }
                        }
                    }
                    //如果清理事件不是全部被记录，增加"none"的清理次数
                    if (restartCount < clearCount) {
                        RestartCounter counter = subMap2.get("none");
                        if (counter == null)
                            counter = new RestartCounter(events.clearType);
                        counter.addClearCount(clearCount - restartCount);
                        subMap2.put("none", counter);
                    }
                }
                // Stores the counters even when the map was new.
                statsMap.put(mainKey, subMap2);
            }
        }
    }

    public void uploadStats() {
        Logger.debugAssert(TAG, "upload app restart info stats.");
        try {
            buildAndUpload();
        } catch (Exception e) {
            Logger.info(TAG, "upload restart info stats get error=" + e);
        }
    }

    /**
     * Timestamps are wall-clock times from System.currentTimeMillis, compared directly against
     * RestartRecord times in recordRestarts.
     */
    private static class ClearEvents {
        int clearType = -1;
        List<Long> timestamps = new ArrayList<>();

        public ClearEvents(int clearType) {
            this.clearType = clearType;
        }

        public int getCount() {
            return timestamps.size();
        }

        public void record() {
            timestamps.add(System.currentTimeMillis());
        }
    }
    /**
     * The counts add up across calls until buildAndUpload drains them.
     */
    private static class RestartCounter {
        int clearType = -1;
        int clearCount = 0;
        int restartCount = 0;


        public RestartCounter(int clearType) {
            this.clearType = clearType;
        }

        /**
         * A matched restart also counts the clean-up that caused it, so clearCount is never below
         * restartCount.
         */
        public void increment() {
            this.clearCount += 1;
            this.restartCount += 1;
        }

        /**
         * Adds clean-ups that no restart was matched to.
         */
        public void addClearCount(int delta) {
            this.clearCount += delta;
        }
    }
    private static class StatsHolder {
        /**
         * The singleton keeps a Context in a static field, which this lint warning is about.
         */
        @SuppressLint("StaticFieldLeak")
        private final static StartupStats instance = new StartupStats();
    }
}
