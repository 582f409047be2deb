/*
 * Counts how apps are cleared or exit, then sends the counts as tracker events and resets them.
 * Clear records and exit infos are counted per label: a package, a recent_N slot, a special-state
 * process name or the kill-count key. App-care pairs and trigger counts go into separate maps,
 * while released-memory totals and silent-reboot data go into shared preferences. When the event
 * bus delivers scene 104, scheduleUpload posts uploadAll to the background thread, which sends
 * each batch and clears it. statsByPackage, appCareCounts and the trigger maps each have their own
 * lock, since uploadAll runs on that background thread while recording comes from callers.
 */
package app.dcs;

import android.annotation.SuppressLint;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Process;
import android.os.SystemClock;
import android.os.UserHandle;
import android.preference.PreferenceManager;
import android.util.ArrayMap;
import android.util.Pair;
import android.util.SparseArray;

import com.oplus.app.athena.ClearRecord;
import com.oplus.athena.systemservice.action.prockill.RecentAppsManager;
import com.oplus.athena.systemservice.state.SystemStateManager;
import com.oplus.statistics.OplusTrack;

import app.clear.ConfigParserRegistry;

import app.helper.SharedPrefsHelper;

import app.util2.Logger;

import app.athena.action.BaseProcessKiller;

import app.listener.ActionCallback;

import athena.core.AthenaContext;

import memory.MemoryUtil;

import scene.AppEventBus;

import com.android.internal.os.BackgroundThread;

import containers.Emptyable;

import process.info.AppCareInfo;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton reached through getInstance; as an ActionCallback it reacts only to scene 104, and
 * only after registerScene has been called.
 */
public class SpecialClearStatistics implements ActionCallback {

    private final static String TAG = "DcsStatistics";

    /**
     * Label that gets one count for each clear record that removed at least one app, so the clear
     * count can be compared with per-app counts.
     */
    private static final String CLEAR_SPECIAL_STATE_KIll_COUNT_STATS = "kill_count_stats";

    /**
     * Prefix for recent-app slot labels. Slots are 1-based, so with the default max index of 9 the
     * labels run from recent_1 to recent_10.
     */
    private static final String CLEAR_SPECIAL_STATE_RECENT_APP_KEY_PRE = "recent_";

    private static final String CLEAR_SPECIAL_STATE_INFO = "clear_special_state_info";
    private static final String CLEAR_APPCARE_INFO = "clear_appcare_info";

    private final static String CLEAR_ABNORMAL_MEMORY_RELEASE_INFO = "abnormal_memory_release_info";
    /**
     * Preference key for the running total of memory deltas added by uploadAbnormalReleaseMem,
     * until uploadAbnormalReleaseSize sends it and sets it to zero.
     */
    private final static String ABNORMAL_MEMORY_RELEASE_SIZE = "abnormal_memory_release_size";

    private final static String COMMON_PARAM_VERSION = "version";
    private final static String COMMON_PARAM_TOTAL_MEM = "total_mem";
    /**
     * Sent in the version field of the app-care, clear-state, memory and silent-reboot-info
     * events.
     */
    private final static String COMMON_PARAM_VERSION_VALUE = "16";
    /**
     * Fallback special-state list passed with athena_kill_special_state_appcare_list in
     * onClearRecord; its last four values are also the whole of otherKillAppCareList.
     */
    private static final List<Integer> defaultAppCareList = Arrays.asList(
            1, 3, 4, 5, 8, 7, 115, 10, 120, 111, 112);
    /**
     * Fallback list passed with other_kill_special_state_appcare_list when onProcessExit builds
     * its interested-package cache.
     */
    private static final List<Integer> otherKillAppCareList = Arrays.asList(
            10, 120, 111, 112
    );

    private static final String TRACKER_APP_ID = "TRACK_APP_ID_PLACEHOLDER";
    private static final String TRACKER_EVENT_COMMON_ID = "unifiedCleaning";
    private static final String TRACKER_EVENT_KV_ID = "KVEvent";
    private static final String TRACK_KEY_MORNING_MIN = "min";
    private static final String TRACK_KEY_TRASH_CLEAN = "trash";
    private static final String TRACKER_EVENT_NAME_MORNING_CLEAR_FINISH = "MorningClearFinish";
    private static final String TRACKER_EVENT_NAME_SILENT_REBOOT_TIME = "SilentRebootTime";
    private static final String TRACKER_EVENT_NAME_SILENT_REBOOT_INFO = "silence_reboot_info";
    private static final String TRACKER_EVENT_NAME_MORNING_DEEP_CLEAR_TIME = "deep_clear_time";
    private static final String TRACK_KEY_DEEP_CLEAR_TIME = "time";
    private static final String TRACK_KEY_DEEP_CLEAR_TYPE = "type";
    /**
     * cache the current state before upload
     */
    private final Map<String, PackageCareStat> statsByPackage = new ArrayMap<>();
    /**
     * accumulated recurring kill or appcare event when clearing
     */
    private final Map<AppCareInfo, Map<Pair<Integer, Integer>, Integer>> appCareCounts = new ArrayMap<>();
    /**
     * Last exit timestamp per package name and user id; isMultiKillAtOnce both reads it and
     * overwrites it.
     */
    private final Emptyable<Long> lastKillTimes = new Emptyable<>();
    private final Context context;
    private final boolean dcsEnabled;
    /**
     * Guards triggerCounts, triggerHitCounts and countStartTime together, so one upload sees a
     * matching set of counts and window start.
     */
    private final Object triggerLock = new Object();
    /**
     * Cache filled by getInterestedPkgs; onProcessExit treats each key as a uid and each value as
     * the apps compared with an exiting package.
     */
    private SparseArray<List<AppCareInfo>> interestedPkgs = new SparseArray<>();
    /**
     * Uptime in ms of the last cache refresh. Starting at 0 means the first refresh happens only
     * once uptime passes the interval; until then the empty initial array is returned.
     */
    private long lastInterestedUpdateTime = 0;
    private Map<Integer, Integer> triggerCounts = new ArrayMap<>();
    private Map<Integer, Integer> triggerHitCounts = new ArrayMap<>();
    /**
     * Wall-clock start of the current trigger counting window. It is sent as start_count_time and
     * reset after each trigger upload.
     */
    private long countStartTime = System.currentTimeMillis();

    private SpecialClearStatistics() {
        // The context is captured once and used for every preference read and tracker call.
        context = AthenaContext.peekInstance().getContext();

        // enable dcs only on pre-release versions
        dcsEnabled = isDcsEnabled();
    }

    /**
     * commercial version don't upload
     *
     * @return enable dcs or not
     */
    private boolean isDcsEnabled() {
        boolean enable = AthenaContext.peekInstance().isPreVersion();
        Logger.debugAssert(TAG, "enable dcs upload: " + enable);
        return enable;
    }

    /**
     * Builds "first second count," for each entry, with a comma after every entry including the
     * last. For example, {(3,5)=2, (1,0)=1} gives "3 5 2,1 0 1," in map iteration order.
     */
    private String formatCareCounts(Map<Pair<Integer, Integer>, Integer> counts) {
        if (counts == null || counts.isEmpty()) {
            return null;
        }

        StringBuilder builder = new StringBuilder();
        for (Pair<Integer, Integer> key : counts.keySet()) {
            builder.append(key.first).append(" ").append(key.second).append(" ").append(counts.get(key)).append(",");
        }
        return builder.toString();
    }

    public static SpecialClearStatistics getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Returns the cached map and refreshes it from SystemStateManager only when it is older than
     * the configured interval (default 120000 ms). Example: last refresh at 100000 and now 250000
     * gives 150000 > 120000, so it refreshes; now 200000 gives 100000, so the cache is reused.
     */
    private SparseArray<List<AppCareInfo>> getInterestedPkgs(List<Integer> specialStates) {
        int interval = ConfigParserRegistry.getInstance().getInt(
                "update_other_kill_interested_pkg_interval", 120000);
        long now = SystemClock.uptimeMillis();
        if (now - lastInterestedUpdateTime > interval) {
            lastInterestedUpdateTime = now;
            interestedPkgs = SystemStateManager.getInstance().getAppsByUidMap(specialStates);
        }
        return interestedPkgs;
    }

    /**
     * Creates the stat on first use of a label. Callers hold the statsByPackage lock, so the
     * get-then-put is not interleaved.
     */
    private PackageCareStat getOrCreateStat(String pkgName) {
        PackageCareStat continuousPackageStat = statsByPackage.get(pkgName);
        if (continuousPackageStat == null) {
            continuousPackageStat = new PackageCareStat(pkgName);
            statsByPackage.put(pkgName, continuousPackageStat);
        }
        return continuousPackageStat;
    }

    /**
     * 记录连续两次被杀时间间隔小于 5s 的应用
     */
    private boolean isMultiKillAtOnce(String name, int userId, long now) {
        // The new time is stored before the comparison, so each call compares with the immediately
        // previous exit of the same package and user. Exits at 1000, 4000 and 8000 give false,
        // true (3000 < 5000) and true (4000 < 5000), so a chain of close exits is all suppressed
        // after the first.
        Long lastTime = lastKillTimes.get(name, userId);
        lastKillTimes.put(name, userId, now);
        if (lastTime != null && now - lastTime < 5000) {
            Logger.debugAssert(TAG, "kill multi process at once: " + name + ":"
                    + userId + ", last time=" + lastTime + ", this time=" + now);
            return true;
        }
        return false;
    }

    /**
     * Only the app-care batch depends on dcsEnabled; the memory, trigger and clear-state batches
     * are sent whenever they hold data.
     */
    private void uploadAll() {
        Logger.info(TAG, "upload dcs");
        if (dcsEnabled) {
            uploadAppCare();
        }
        uploadAbnormalReleaseSize();
        uploadAppcareTrigger();
        uploadClearSpecialState();
    }

    /**
     * Adds post minus pre to the stored total. For example, stored 100, pre 500 and post 800 store
     * 400; a post below pre lowers the total.
     */
    private void accumulateReleaseSize(long pre, long post) {
        long releaseSize = SharedPrefsHelper.getSpLong(context, ABNORMAL_MEMORY_RELEASE_SIZE, 0L);
        long invMem = post - pre;
        releaseSize += invMem;
        SharedPrefsHelper.setSpLong(context, ABNORMAL_MEMORY_RELEASE_SIZE, releaseSize);
    }

    /**
     * Adds one to the (reason, subReason) pair under the label, creating the label's stat if
     * needed.
     */
    private void recordStat(String name, int reason, int subReason) {
        PackageCareStat continuousPackageStat = getOrCreateStat(name);
        continuousPackageStat.increment(reason, subReason);
    }

    private void uploadAppCare() {
        JSONArray appCareInfo = new JSONArray();
        // The map is read and cleared under its lock, so pairs recorded while the event is being
        // sent go into the next batch. If no pairs are stored, nothing is sent. A JSON error stops
        // the loop, but the entries already added are still sent and the map is still cleared.
        synchronized (appCareCounts) {
            if (appCareCounts.size() <= 0) {
                return;
            }
            try {
                for (AppCareInfo key : appCareCounts.keySet()) {
                    JSONObject collectValue = new JSONObject();
                    collectValue.put("pkgName", key.getPackageName());
                    collectValue.put("value", formatCareCounts(appCareCounts.get(key)));
                    appCareInfo.put(collectValue);
                }
            } catch (JSONException e) {
                Logger.error(TAG, "uploadAppCareInfo error." + e);
            }
            appCareCounts.clear();
        }

        Map<String, String> params = new ArrayMap<>();
        params.put(COMMON_PARAM_VERSION, COMMON_PARAM_VERSION_VALUE);
        params.put("appcare", appCareInfo.toString());
        OplusTrack.onCommon(context, TRACKER_APP_ID, TRACKER_EVENT_COMMON_ID, CLEAR_APPCARE_INFO, params);
        Logger.debugAssert(TAG, "upload app care event:" + params.toString());
    }

    @Override
    public void onAction(int scene, Bundle params) {
        Logger.debugAssert(TAG, "execute, sceneType=" + scene);
        // Any other scene is only logged.
        if (scene == 104) {
            scheduleUpload();
        }
    }

    public void dumpClearSpecialState(FileDescriptor fd,
                                      PrintWriter writer,
                                      String prefix,
                                      String[] args,
                                      int opti) {
        int index = 0;
        writer.println("### Clear special state ###");
        // Prints under the lock so the map is not changed during iteration; stats are numbered
        // from #0 in map order.
        synchronized (statsByPackage) {
            for (PackageCareStat stat : statsByPackage.values()) {
                writer.println("#" + index++ + " " + stat.toString());
            }
        }
    }

    public void dumpUploadState(FileDescriptor fd,
                                PrintWriter writer,
                                String prefix,
                                String[] args,
                                int opti) {
        // This sends the clear-state event and empties statsByPackage, so running this dump resets
        // the counts it would otherwise print.
        uploadClearSpecialState();
    }

    /**
     * Each entry adds one to the count of its pair under its AppCareInfo. For example, two calls
     * each with {A=(3,5)} leave A mapped to {(3,5)=2}. A null or empty map records nothing.
     */
    public void recordAppCare(Map<AppCareInfo, Pair<Integer, Integer>> appCareList) {
        if (appCareList == null || appCareList.isEmpty()) {
            return;
        }
        Iterator<Map.Entry<AppCareInfo, Pair<Integer, Integer>>> entryIterator = appCareList.entrySet().iterator();
        synchronized (appCareCounts) {
            while (entryIterator.hasNext()) {
                Map.Entry<AppCareInfo, Pair<Integer, Integer>> entry = entryIterator.next();
                AppCareInfo key = entry.getKey();
                Pair<Integer, Integer> value = entry.getValue();
                // getOrDefault gives a new inner map for an unseen key; the put on the following
                // lines is what stores that new map in appCareCounts.
                Map<Pair<Integer, Integer>, Integer> pairIntegerMap =
                        appCareCounts.getOrDefault(key, new ArrayMap<Pair<Integer, Integer>, Integer>());
                pairIntegerMap.put(value, pairIntegerMap.getOrDefault(value, 0) + 1);
                appCareCounts.put(key, pairIntegerMap);
            }
        }
        Logger.debugAssert(TAG, "record app care info:" + appCareList);
    }

    public void onClearRecord(BaseProcessKiller action1, ClearRecord clearRecord) {
        // Config is read before taking the lock, so the lock is held only while counting.
        List<Integer> specialStates = ConfigParserRegistry.getInstance()
                .getIntList("athena_kill_special_state_appcare_list", defaultAppCareList);
        int maxRecentUsedIndex = ConfigParserRegistry.getInstance()
                .getInt("max_recent_used_index_need_upload", 9);

        synchronized (statsByPackage) {
            Map<String, SparseArray<ClearRecord.AppClearInfo>> clearMap = clearRecord.getClearRecordMap();
            // Every count from this method uses reason 13 and subReason mClearType + 2000, which
            // is the subReason range that onProcessExit ignores in exit info.
            if (clearMap.size() > 0) {
                recordStat(CLEAR_SPECIAL_STATE_KIll_COUNT_STATS, 13, clearRecord.mClearType + 2000);
            }
            for (Map.Entry<String, SparseArray<ClearRecord.AppClearInfo>> entry1 : clearMap.entrySet()) {
                String pkgName = entry1.getKey();
                SparseArray<ClearRecord.AppClearInfo> uids = entry1.getValue();
                for (int index = 0, size = uids.size(); index < size; ++index) {
                    // The SparseArray key is used as the user id when building the per-app bundle.
                    int userId = uids.keyAt(index);
                    Bundle params = action1.buildBundle(pkgName, userId);
                    // A missing lru_idx becomes -1 and is skipped. Index 0 becomes recent_1 after
                    // the increment, and with the default max 9 an index of 10 is not counted.
                    int lruIdx = params.getInt("lru_idx", -1);
                    if (lruIdx >= 0 && lruIdx <= maxRecentUsedIndex) {
                        lruIdx++;
                        recordStat(CLEAR_SPECIAL_STATE_RECENT_APP_KEY_PRE + lruIdx,
                                13, clearRecord.mClearType + 2000);
                    }
                    // 记录应用状态
                    ArrayList<Integer> powerStates = params.getIntegerArrayList("appcare_list");
                    if (powerStates == null) {
                        continue;
                    }
                    // For each configured state, this gets an int and a process name from
                    // SystemStateManager. It counts under that name when the cleared app's
                    // appcare_list contains that int, so one cleared app can add to several
                    // process names.
                    for (Integer state : specialStates) {
                        int pid = SystemStateManager.getInstance().getProcessState(state);
                        String processName = SystemStateManager.getInstance().getProcessName(state);
                        if (processName != null && pid > 0 && powerStates.contains(pid)) {
                            recordStat(processName, 13, clearRecord.mClearType + 2000);
                        }
                    }
                }
            }
        }
    }

    public void onProcessExit(ApplicationExitInfo info) {
        // Exit info with subReason 2000 or above and exits of isolated uids are dropped before any
        // config is read or any state is changed.
        if (info.getSubReason() >= 2000 || Process.isIsolated(info.getRealUid())) {
            // 忽略处于浅度清理流程的进程信息
            // 忽略子进程的退场信息
            return;
        }
        List<Integer> specialStates = ConfigParserRegistry.getInstance()
                .getIntList("other_kill_special_state_appcare_list", otherKillAppCareList);
        int maxRecentUsedIndex = ConfigParserRegistry.getInstance()
                .getInt("max_recent_used_index_need_upload", 9);

        synchronized (statsByPackage) {
            int userId = UserHandle.getUserId(info.getPackageUid());
            // This runs before the process-name check, so exits of a package's other processes
            // also refresh its last exit time and can suppress the main process's exit shortly
            // after.
            if (isMultiKillAtOnce(info.getPackageName(), userId, info.getTimestamp())) {
                return;
            }
            // 跳过子进程信息
            if (!info.getPackageName().equals(info.getProcessName())) {
                return;
            }
            // Uses the cached interested map, which may be up to one interval old.
            SparseArray<List<AppCareInfo>> interestedPkgs = getInterestedPkgs(specialStates);
            Logger.debugAssert(TAG, "interested pkgs: " + interestedPkgs);
            AppCareInfo appCareInfo = AppCareInfo.of(info.getPackageName(), info.getPackageUid());
            // 记录近端应用
            List<AppCareInfo> recentUsedPkgs = RecentAppsManager.getInstance().getRecentUsedPkgs(maxRecentUsedIndex, true);
            Logger.debugAssert(TAG, "recentUsedPkgs pkgs: " + recentUsedPkgs);
            int index = recentUsedPkgs.indexOf(appCareInfo);
            if (index >= 0 && index <= maxRecentUsedIndex) {
                recordStat(CLEAR_SPECIAL_STATE_RECENT_APP_KEY_PRE + (index + 1),
                        info.getReason(), info.getSubReason());
            }
            // One exit is counted under the process name of every uid whose list contains the
            // exiting app, so a single exit can add to several labels.
            for (int i = 0; i < interestedPkgs.size(); i++) {
                int uid = interestedPkgs.keyAt(i);
                String processName = SystemStateManager.getInstance().getProcessName(uid);
                List<AppCareInfo> compared = interestedPkgs.valueAt(i);
                if (processName != null && compared != null) {
                    if (compared.contains(appCareInfo)) {
                        recordStat(processName, info.getReason(), info.getSubReason());
                    }
                }
            }
        }
    }

    /**
     * The first call for a reason stores 1; later calls add one under triggerLock.
     */
    public void recordTriggerCount(int reason) {
        synchronized (triggerLock) {
            Integer orDefault = triggerCounts.get(reason);
            Integer count = orDefault == null ? 1 : orDefault + 1;
            triggerCounts.put(reason, count);
        }
    }

    /**
     * Hits are counted apart from triggers; uploadAppcareTrigger reports hits only for reasons
     * that also have a trigger count, but it clears all hits.
     */
    public void recordTriggerHit(int reason) {
        synchronized (triggerLock) {
            Integer orDefault = triggerHitCounts.get(reason);
            Integer count = orDefault == null ? 1 : orDefault + 1;
            triggerHitCounts.put(reason, count);
        }
    }

    public void registerScene() {
        // Without this registration onAction is never called with scene 104, so uploads happen
        // only through direct calls.
        AppEventBus.getInstance().register(this, 104);
    }

    public void onStateChanged(boolean stateEnabled) {

    }

    /**
     * Upload pending silent reboot events.
     *
     * @param context context
     */
    public void uploadRebootEvents(Context context) {
        // The saved reboot minute is sent first, then the flagged reboot info; each clears its own
        // stored marker so it is sent once.
        uploadSavedSilentReboot(context);
        uploadSilentRebootInfo();
    }

    /**
     * save current time for uploading silent reboot event after booting.
     *
     * @param context context
     */
    public void saveSilentRebootTime(Context context) {
        // Local time is used and stored as minutes since 02:00; for example, 03:15 gives (3 - 2) *
        // 60 + 15 = 75. Hours 0 and 1 are rejected and leave any earlier saved value in place.
        Calendar calendar = Calendar.getInstance();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int min = calendar.get(Calendar.MINUTE);

        if (hour < 2) {
            // wrong time
            Logger.error(TAG, "uploadSilentRebootEvent: hour less than 2, wrong time.");
            return;
        }

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();

        editor.putInt("SavedSilentRebootTime", (hour - 2) * 60 + min);
        // commit writes synchronously, so the value is on disk before this method returns.
        editor.commit();
    }

    public void uploadMorningClearFinish(Context context, boolean trash) {
        // upload morning clear finish and deep clear time
        long time = System.currentTimeMillis();
        Calendar calendar = Calendar.getInstance();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int min = calendar.get(Calendar.MINUTE);
        // Same minutes-since-02:00 formula as saveSilentRebootTime; for example, 04:05 gives 125.
        int morningMin = (hour - 2) * 60 + min;

        Map<String, String> params = new HashMap<>();
        params.put(TRACK_KEY_MORNING_MIN, String.valueOf(morningMin));
        params.put(TRACK_KEY_TRASH_CLEAN, String.valueOf(trash));
        OplusTrack.onCommon(context, TRACKER_APP_ID, TRACKER_EVENT_KV_ID,
                TRACKER_EVENT_NAME_MORNING_CLEAR_FINISH, params);

        Map<String, String> clearParams = new HashMap<>();
        // The time is sent in whole seconds since the epoch, with the remaining milliseconds
        // dropped.
        clearParams.put(TRACK_KEY_DEEP_CLEAR_TIME, String.valueOf(time / 1000));
        clearParams.put(TRACK_KEY_DEEP_CLEAR_TYPE, String.valueOf(3)); // NOTE: 3 for morning
        OplusTrack.onCommon(context, TRACKER_APP_ID, TRACKER_EVENT_KV_ID,
                TRACKER_EVENT_NAME_MORNING_DEEP_CLEAR_TIME, clearParams);

        Logger.debugAssert(TAG, "uploadMorningClearFinishEvent MIN=" + morningMin +
                ", trash clean: " + trash + ", time: " + time);
    }

    /**
     * Sends the same event name as the morning deep-clear time but with type 32; trash is only
     * logged here, not sent.
     */
    public void uploadSmartDeepClearFinish(Context context, boolean trash) {
        long time = System.currentTimeMillis();
        Map<String, String> clearParams = new HashMap<>();
        clearParams.put(TRACK_KEY_DEEP_CLEAR_TIME, String.valueOf(time / 1000));
        clearParams.put(TRACK_KEY_DEEP_CLEAR_TYPE, String.valueOf(32));
        OplusTrack.onCommon(context, TRACKER_APP_ID, TRACKER_EVENT_KV_ID,
                TRACKER_EVENT_NAME_MORNING_DEEP_CLEAR_TIME, clearParams);

        Logger.debugAssert(TAG, "uploadSmartDeepClearFinishEvent trash clean: " + trash + ", time: " + time);
    }

    private void uploadSilentRebootInfo() {
        // A flag of 0 means nothing to send. The flag is reset before sending, so each flagged
        // reboot is reported once; missing type and label preferences are sent as 0.
        int sr = SharedPrefsHelper.getSpInt(context, "silence_reboot_flag", 0);
        if (sr == 0) {
            Logger.debugAssert(TAG, "no silent reboot");
            return;
        }
        SharedPrefsHelper.setSpInt(context, "silence_reboot_flag", 0);

        Map<String, String> params = new ArrayMap<>();
        params.put(COMMON_PARAM_VERSION, COMMON_PARAM_VERSION_VALUE);
        int reason = SharedPrefsHelper.getSpInt(context, "reboot_last_type", 0);
        params.put("silence_reboot_type", String.valueOf(reason));
        reason = SharedPrefsHelper.getSpInt(context, "reboot_last_label", 0);
        params.put("silence_reboot_label", String.valueOf(reason));

        OplusTrack.onCommon(context, TRACKER_APP_ID, TRACKER_EVENT_COMMON_ID,
                TRACKER_EVENT_NAME_SILENT_REBOOT_INFO, params);
        Logger.debugAssert(TAG, "upload silence reboot event:" + params.toString());
    }

    private void uploadSavedSilentReboot(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // -1 marks that nothing is saved; it is written back with apply before sending, so the
        // same minute is not sent again.
        int min = sp.getInt("SavedSilentRebootTime", -1);

        if (min == -1) {
            // No silent reboot event to upload
            Logger.debugAssert(TAG, "no silent reboot event to upload");
            return;
        }

        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("SavedSilentRebootTime", -1);
        editor.apply();

        Map<String, String> params = new HashMap<>();
        params.put(TRACK_KEY_MORNING_MIN, String.valueOf(min));
        OplusTrack.onCommon(context, TRACKER_APP_ID, TRACKER_EVENT_KV_ID,
                TRACKER_EVENT_NAME_SILENT_REBOOT_TIME, params);

        Logger.debugAssert(TAG, "uploadSilentRebootEvent min=" + min);
    }

    /**
     * The stats are cleared even when nothing was sent, so stats with no counts never carry over.
     * total_mem is filled from the RAM size and is added only when at least one stat is sent.
     */
    private void uploadClearSpecialState() {
        synchronized (statsByPackage) {
            Map<String, String> commonParams = new ArrayMap<>();
            // Null stats and stats with no counts are skipped; each remaining label becomes a key
            // whose value is that stat's formatCounts string.
            for (PackageCareStat stat : statsByPackage.values()) {
                if (stat == null || !stat.hasCounts()) {
                    continue;
                }
                commonParams.put(stat.getLabel(), stat.formatCounts());
            }
            if (!commonParams.isEmpty()) {
                String rate = Integer.toString(MemoryUtil.getRamSizeGb());
                commonParams.put(COMMON_PARAM_TOTAL_MEM, rate);
                commonParams.put(COMMON_PARAM_VERSION, COMMON_PARAM_VERSION_VALUE);
                OplusTrack.onCommon(context, TRACKER_APP_ID, TRACKER_EVENT_COMMON_ID,
                        CLEAR_SPECIAL_STATE_INFO, commonParams);
                Logger.info(TAG, "" + commonParams);
            }
            statsByPackage.clear();
        }
    }

    /**
     * Adds after minus before to the stored total and sends one event with both readings and their
     * difference. For example, before 400 and after 650 send 250 and raise the stored total by
     * 250.
     */
    public void uploadAbnormalReleaseMem(final long before, final long after) {
        accumulateReleaseSize(before, after);

        Map<String, String> params = new ArrayMap<>();
        params.put(COMMON_PARAM_VERSION, COMMON_PARAM_VERSION_VALUE);
        params.put("abnormal_memory_release_pre_mem", String.valueOf(before));
        params.put("abnormal_memory_release_post_mem", String.valueOf(after));
        params.put("abnormal_memory_release_inv_mem", String.valueOf(after - before));

        OplusTrack.onCommon(context, TRACKER_APP_ID, TRACKER_EVENT_COMMON_ID,
                CLEAR_ABNORMAL_MEMORY_RELEASE_INFO, params);
        Logger.debugAssert(TAG, "upload abnormal memory release mem event:" + params.toString());
    }

    /**
     * A total of exactly 0 sends nothing, while a negative total is still sent. The stored total
     * is reset before sending, so each total is reported once.
     */
    private void uploadAbnormalReleaseSize() {
        long releaseSize = SharedPrefsHelper.getSpLong(context, ABNORMAL_MEMORY_RELEASE_SIZE, 0L);
        if (releaseSize == 0) {
            Logger.warn(TAG, "abnormal memory release size is 0");
            return;
        }
        SharedPrefsHelper.setSpLong(context, ABNORMAL_MEMORY_RELEASE_SIZE, 0L);
        Map<String, String> params = new ArrayMap<>();
        params.put(COMMON_PARAM_VERSION, COMMON_PARAM_VERSION_VALUE);
        params.put("release_size", String.valueOf(releaseSize));

        OplusTrack.onCommon(context, TRACKER_APP_ID, TRACKER_EVENT_COMMON_ID,
                "abnormal_memory_release_size_info", params);
        Logger.debugAssert(TAG, "upload abnormal memory release day mem event:" + params.toString());
    }

    private static final String APPCARE_TRIGGER_INFO = "appcare_trigger_info";
    private static final String APPCARE_TRIGGER_COUNT_INFO = "appcare_trigger_count_info";
    private static final String START_COUNT_TIME = "start_count_time";
    private static final String END_COUNT_TIME = "end_count_time";

    public void uploadAppcareTrigger() {
        Long endTime = System.currentTimeMillis();
        // When triggerCounts is empty it returns without resetting countStartTime, so the next
        // window still starts at the last reset.
        synchronized (triggerLock) {
            if (triggerCounts == null || triggerCounts.isEmpty()) {
                return;
            }
            StringBuilder builder = new StringBuilder();
            Iterator<Map.Entry<Integer, Integer>> iterator = triggerCounts.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<Integer, Integer> entry = iterator.next();
                int triggerReason = entry.getKey();
                int triggerCount = entry.getValue();
                // Builds "reason=count hits" entries joined by commas, with no trailing comma. For
                // example, counts {5=3, 7=2} and hits {5=1} give "5=3 1,7=2 0".
                int hitCount = triggerHitCounts.containsKey(triggerReason) ? triggerHitCounts.get(triggerReason) : 0;
                if (!iterator.hasNext()) {
                    builder.append(triggerReason).append("=").append(triggerCount).append(" ").append(hitCount);
                } else {
                    builder.append(triggerReason).append("=").append(triggerCount).append(" ").append(hitCount).append(",");
                }
            }
            Map<String, String> params = new ArrayMap<>();
            params.put(START_COUNT_TIME, String.valueOf(countStartTime));
            params.put(END_COUNT_TIME, String.valueOf(endTime));
            params.put(APPCARE_TRIGGER_COUNT_INFO, builder.toString());

            OplusTrack.onCommon(context, TRACKER_APP_ID, TRACKER_EVENT_COMMON_ID,
                    APPCARE_TRIGGER_INFO, params);
            // Both maps are cleared and the window restarts after sending, all under triggerLock,
            // so a count made during the send lands in the next window.
            triggerCounts.clear();
            triggerHitCounts.clear();
            countStartTime = System.currentTimeMillis();
            Logger.debugAssert(TAG, "upload appcare trigger event:" + params.toString());
        }
    }

    public void scheduleUpload() {
        // Moves uploadAll to the background thread, so onAction returns without waiting for
        // preference access or tracker calls.
        BackgroundThread.getHandler().post(this::uploadAll);
    }

    /**
     * Two-level counter for one label: the outer key is the exit or clear reason, the inner key is
     * the subReason, and the value is how many times that pair occurred.
     */
    private class PackageCareStat {
        private String label;
        private SparseArray<SparseArray<Integer>> countsByKey = new SparseArray<>();

        PackageCareStat(String label) {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }

        /**
         * format string: key-subKey-count#key-subKey-count
         *
         * @return String
         */
        public String formatCounts() {
            // For example, {13: {2001: 2, 2003: 1}} gives "13-2001-2#13-2003-1"; "#" goes only
            // between entries.
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < countsByKey.size(); i++) {
                int firstKey = countsByKey.keyAt(i);
                SparseArray<Integer> countList = countsByKey.valueAt(i);
                if (countList != null) {
                    for (int j = 0; j < countList.size(); j++) {
                        int secondKey = countList.keyAt(j);
                        int value = countList.valueAt(j);
                        if (builder.length() > 0) {
                            builder.append("#");
                        }
                        builder.append(firstKey).append("-").append(secondKey).append("-").append(value);
                    }
                }
            }
            return builder.toString();
        }

        boolean hasCounts() {
            return countsByKey.size() > 0;
        }

        /**
         * Creates the inner array for a new reason, then adds one to the subReason count, starting
         * from 0.
         */
        void increment(int key, int subKey) {
            SparseArray<Integer> countList = countsByKey.get(key);
            if (countList == null) {
                countList = new SparseArray<>();
                countsByKey.put(key, countList);
            }
            countList.put(subKey, countList.get(subKey, 0) + 1);
        }

        @Override
        public String toString() {
            return "name=" + label + ", count=" + formatCounts();
        }
    }

    /**
     * Holder idiom: the singleton is built on the first getInstance call, and class initialization
     * makes that construction happen only once across threads.
     */
    private static class InstanceHolder {
        @SuppressLint("StaticFieldLeak")
        private static final SpecialClearStatistics INSTANCE = new SpecialClearStatistics();
    }
}
