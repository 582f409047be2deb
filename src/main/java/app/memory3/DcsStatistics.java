/*
 * Buffers memory-pressure histograms and app-exit records in a process-wide singleton, and drives
 * statistics uploads from event-bus scenes. register subscribes it to scenes 7 and 302. Scene 7
 * starts a background upload across several collectors and flushes buffered exit records to
 * AbnormalCleanupDbm; scene 302 makes those collectors reload their configuration.
 * recordPsiPressure fills two bucket maps, which reportPsiMemory drains and sends through
 * OplusTrack only when upload is enabled. Each buffer is guarded by synchronizing on itself,
 * because callers and the upload thread touch the buffers concurrently.
 */
package app.memory3;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.ArrayMap;

import app.athena.db.AbnormalCleanupDbm;
import app.athena.db.ExitRecord;
import app.cache.stats.AppStatusStats;
import app.clear.ClearConfigHelper;
import scene.AppEventBus;
import app.listener.ActionCallback;
import app.clear.stats.ClearStatsReporter;
import app.util2.Logger;
import athena.core.AthenaContext;

import com.oplus.athena.client.report.startup.StartupStats;
import com.oplus.statistics.OplusTrack;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import memstats.MemStatsCollector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DcsStatistics implements ActionCallback {
    private static final String TAG = "DcsStatistics";

    /**
     * Maps pressure level to a histogram of counts per memory bucket. It is guarded by its own
     * monitor and cleared each time it is reported.
     */
    private final Map<Integer, List<Integer>> levelMemoryMap = new ArrayMap<>();
    /**
     * Maps memory bucket index (not pressure level) to a histogram of counts per weighted-value
     * bucket, with the same locking and clearing as levelMemoryMap.
     */
    private final Map<Integer, List<Integer>> weightedMemoryMap = new ArrayMap<>();
    /**
     * Exit records waiting to be written to the database by flushEvents.
     */
    private final List<ExitRecord> pendingEvents = new ArrayList<>();
    private final Context context;
    /**
     * Fixed at construction from isPreVersion; it gates only the PSI memory report.
     */
    private final boolean uploadEnabled;

    private DcsStatistics() {
        context = AthenaContext.peekInstance().getContext();
        uploadEnabled = isDcsEnabled();
    }

    private boolean isDcsEnabled() {
        boolean enabled = AthenaContext.peekInstance().isPreVersion();
        Logger.debugAssert(TAG, "enable dcs upload: " + enabled);
        return enabled;
    }

    /**
     * Serializes each non-null entry as a one-key object; for example, {2: [0,3,1]} becomes
     * [{"2":"0 3 1 "}]. Returns null for an empty map, when every list is null, or on a JSON
     * error.
     */
    private String mapToJson(Map<Integer, List<Integer>> map) {
        if (map.size() <= 0) {
            return null;
        }

        try {
            JSONArray jsonArray = new JSONArray();
            Set<Integer> levelSet = map.keySet();
            for (Integer level: levelSet) {
                List<Integer> weighted = map.get(level);
                if (weighted == null) {
                    continue;
                }

                JSONObject jsonObject = new JSONObject();
                jsonObject.put(String.valueOf(level), listToString(weighted));
                jsonArray.put(jsonObject);
            }
            if (jsonArray.length() > 0) {
                return jsonArray.toString();
            }
        } catch (JSONException e) {
            Logger.error(TAG, "getPsiMemoryInfoJsonString error." + e);
        }
        return null;
    }

    /**
     * Produces space-separated values with a trailing space, or null for a null or empty list.
     */
    private String listToString(List<Integer> list) {
        if (list == null || list.isEmpty()) {
            return null;
        }
        StringBuilder builder = new StringBuilder();
        for (Integer elem : list) {
            builder.append(elem).append(" ");
        }
        return builder.toString();
    }

    public static DcsStatistics getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Snapshot and clear happen under one lock, so a concurrent recordPsiPressure cannot add a
     * count that is then lost between the two steps.
     */
    private String takeLevelMemoryInfo() {
        synchronized (levelMemoryMap) {
            if (levelMemoryMap.size() <= 0) {
                Logger.debugAssert(TAG, "mLevelMemoryMap is empty.");
                return null;
            }

            String info = mapToJson(levelMemoryMap);
            levelMemoryMap.clear();
            return info;
        }
    }

    private String takeMemoryValueInfo() {
        synchronized (weightedMemoryMap) {
            if (weightedMemoryMap.size() <= 0) {
                Logger.debugAssert(TAG, "mMemoryValueMap is empty.");
                return null;
            }

            String info = mapToJson(weightedMemoryMap);
            weightedMemoryMap.clear();
            return info;
        }
    }

    /**
     * Runs on the dcs_upload thread. Each collector uploads in turn, and the PSI report comes
     * last, only when uploadEnabled is set.
     */
    private void uploadDcs() {
        MemoryUploader.getInstance().uploadDcs();

        MemStatsCollector.getInstance().uploadMemStats();
        StartupStats.getInstance().uploadStats();
        AppStatusStats.getInstance().upload();

        ClearStatsReporter.getInstance().reportSafely();

        Logger.info(TAG, "upload dcs");

        if (uploadEnabled) {
            reportPsiMemory();
        }
    }

    /**
     * Reloads the configuration of the same collectors without uploading anything.
     */
    private void runLightUpload() {
        MemStatsCollector.getInstance().loadConfig();
        StartupStats.getInstance().loadConfig();
        AppStatusStats.getInstance().updateConfig();

        ClearStatsReporter.getInstance().refreshEffectSwitch();

        MemoryUploader.getInstance().updateConfig();
    }

    /**
     * Either string may be null when its map was empty. Both are still put into the map, and
     * nothing is sent only when both are null. Taking drains the maps, so each count is reported
     * at most once.
     */
    private void reportPsiMemory() {
        String levelMemoryStr = takeLevelMemoryInfo();
        String memoryValueStr = takeMemoryValueInfo();
        if (levelMemoryStr == null && memoryValueStr == null) {
            return;
        }

        Map<String, String> map = new ArrayMap<>();
        map.put("version", "16");
        map.put("memory_level", levelMemoryStr);
        map.put("weighted_value", memoryValueStr);
        OplusTrack.onCommon(context, "unifiedCleaning", "clear_psi_memory_info", map);
        Logger.debugAssert(TAG, "upload psi memory info: " + map.toString());
    }

    @Override
    public void onAction(int sceneType, Bundle data) {
        Logger.debugAssert(TAG, "execute, sceneType=" + sceneType);

        // For scene 7, the upload runs on a new thread while flushEvents runs on the calling
        // thread, so the two proceed concurrently.
        switch (sceneType) {
            case 7:
                startUploadThread();
                flushEvents();
                break;
            case 302:
                runLightUpload();
                break;
            default:
                // do nothing here.
                break;
        }
    }

    /**
     * Missing keys fall back to "unknown" names, time 0 and reason 0; the label becomes the
     * record's process name.
     */
    public void addEventFromBundle(Bundle data) {
        if (data == null) {
            return;
        }

        String pkgName = data.getString("pkgName", "unknown");
        long time = data.getLong("time");
        String des = data.getString("label", "unknown");
        int state = data.getInt("reason", 0);
        addEvent(pkgName, time, des, state);
    }

    /**
     * Records with a null or empty package name are dropped.
     */
    public void addEvent(String packageName, long timestamp, String processName, int recordState) {
        if (TextUtils.isEmpty(packageName)) {
            return;
        }
        synchronized (pendingEvents) {
            pendingEvents.add(ExitRecord.create(packageName, timestamp, processName, recordState));
        }
    }

    public int getPendingCount() {
        synchronized (pendingEvents) {
            return pendingEvents.size();
        }
    }

    /**
     * Counts buffered records whose process name is exactly mem_abnormal; records already flushed
     * are not included.
     */
    public int countMemAbnormal() {
        int count = 0;
        synchronized (pendingEvents) {
            for (ExitRecord record: pendingEvents) {
                if (TextUtils.equals("mem_abnormal", record.processName)) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Example with the defaults (12 memory buckets of 512): memory 1300 gives 1300 / 512 = 2, so
     * bucket 2; memory 7000 gives 13, clamped to 11. A weighted value of 9.5 with base 4 gives
     * bucket 2 of 10, counted in the list keyed by memory bucket 2. A non-positive level or any
     * negative input is ignored.
     */
    public void recordPsiPressure(int level, long memory, float weighted) {
        if (level <= 0 || memory < 0 || weighted < 0) {
            return;
        }
        int levelCount = ClearConfigHelper.getInstance().getPrefInt("psi_pressure_memory_hive_count", 12);
        int memoryBase = ClearConfigHelper.getInstance().getPrefInt("psi_pressure_memory_hive_base", 512);
        int levelIndex = (int) (memory / memoryBase);
        if (levelIndex > levelCount - 1) {
            levelIndex = levelCount - 1;
        }
        synchronized (levelMemoryMap) {
            List<Integer> levelValues = levelMemoryMap.get(level);
            if (levelValues == null) {
                levelValues = new ArrayList<>();
                for (int i = 0; i < levelCount; i++) {
                    levelValues.add(0);
                }
            }
            while (levelValues.size() < levelCount) {
                levelValues.add(0);
            }
            // The list is created at the current count size and padded when the configured count
            // later grows, so an existing shorter list is not indexed out of range.
            levelValues.set(levelIndex, levelValues.get(levelIndex) + 1);
            levelMemoryMap.put(level, levelValues);
        }

        int weightedCount = ClearConfigHelper.getInstance().getPrefInt("psi_pressure_weighted_hive_count", 10);
        int weightedBase = ClearConfigHelper.getInstance().getPrefInt("psi_pressure_weighted_hive_base", 4);
        synchronized (weightedMemoryMap) {
            List<Integer> weightedValues = weightedMemoryMap.get(levelIndex);
            if (weightedValues == null) {
                weightedValues = new ArrayList<>();
                for (int i = 0; i < weightedCount; i++) {
                    weightedValues.add(0);
                }
            }
            while (weightedValues.size() < weightedCount) {
                weightedValues.add(0);
            }
            int weightedIndex = (int) (weighted / weightedBase);
            if (weightedIndex > weightedCount - 1) {
                weightedIndex = weightedCount - 1;
            }
            weightedValues.set(weightedIndex, weightedValues.get(weightedIndex) + 1);
            weightedMemoryMap.put(levelIndex, weightedValues);
        }
    }

    public void register() {
        AppEventBus.getInstance().register(this, 7);
        AppEventBus.getInstance().register(this, 302);
    }

    /**
     * Forwards the flag to two collectors as their debug and manual switches; the uploadEnabled
     * field is not changed here.
     */
    public void setUploadEnabled(boolean isDebugMode) {
        AppStatusStats.getInstance().setDebugMode(isDebugMode);

        ClearStatsReporter.getInstance().setManualEnabled(isDebugMode);
    }

    /**
     * Insert and clear happen under one lock, so no record added in between is dropped. Expired
     * rows are deleted afterwards, outside the lock.
     */
    public void flushEvents() {
        synchronized (pendingEvents) {
            AbnormalCleanupDbm.getInstance(context).insertRecord(pendingEvents);
            pendingEvents.clear();
        }
        AbnormalCleanupDbm.getInstance(context).deleteExpiredRecords();
    }

    /**
     * Each call starts a new thread, and calls are not deduplicated.
     */
    public void startUploadThread() {
        new Thread(this::uploadDcs, "dcs_upload").start();
    }

    /**
     * Holder idiom: the instance is built on the first getInstance call under class-initialization
     * locking, so AthenaContext must already hold a context by then.
     */
    private static class InstanceHolder {
        @SuppressLint("StaticFieldLeak")
        private static final DcsStatistics instance = new DcsStatistics();
    }
}
