/*
 * Decides when available memory has fallen below a target and then kills processes on a background
 * handler until enough anonymous memory is reclaimed or the candidates run out. Memory triggers
 * come from onRemainingCountChanged and from the user-switch-clear event. Both go through
 * checkLmkTrigger, which checks gate flags and current memory, caps the recent-keep number and
 * posts a ClearTask. ClearTask groups running processes by package and user, kills them group by
 * group through decideKill, and in fast mode falls back to killCachedProcesses for high-adj
 * processes beyond a RAM-based keep count. A separate user-switch event kills another user's app
 * processes by uid, and ProcKillManager's finish-remove-task flag marks a fast clear in progress.
 */
package app.athena.action;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.os.SystemClock;
import android.os.UserHandle;
import android.os.UserManager;
import android.util.ArrayMap;

import com.oplus.app.athena.ClearRecord;
import com.oplus.app.athena.KeepRecord;
import com.oplus.app.athena.ProcDetailInfo;
import com.oplus.athena.client.action.em.MemoryInfoUtils;
import com.oplus.athena.systemservice.action.prockill.ProcKillManager;
import com.oplus.athena.systemservice.action.prockill.RecentAppsManager;

import app.clear.ClearConfigHelper;
import app.clear.StartupFilterManager;
import app.cleaner.ClearSystemService;
import app.filter.ProcessFilter;
import app.helper.DependUtils;
import app.helper.NativeMethodWrapper;
import app.process.ProcessInfoTracker;
import app.welnenia.ProcMatcher;
import app.welnenia.ProcessInfoMatcher;
import app.userprocess.UserProcessFilter;
import app.util.CommonUtils;
import app.util.CollectionUtils;
import app.util2.AppLists;
import app.util2.Logger;
import athena.core.AthenaContext;
import handler.HandlerHolder;
import scene.AppEventBus;
import process.memory.ProcessInfo;
import process.memory.ProcInfo;
import memory.MemoryUtil;
import recent.task.MiniProgramRecentTaskProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

/**
 * Singleton reached through getInstance. It relies on inherited members such as context, logTag,
 * clearConfig, decideKill and shouldKeep, whose behavior is defined in BaseProcessKiller.
 */
public class ScreenOnClearAction extends BaseProcessKiller {
    private static final String TAG = "ScreenOnClearAction";
    /**
     * Default cached-keep counts keyed by RAM size as strings. They are filled in the static block
     * and passed with the matching config key to getIntMapInto in initKeepCounts.
     */
    private static final Map<String, Integer> fastClearKeepCounts;
    private static final Map<String, Integer> userSwitchKeepCounts;
    /**
     * Shared throttle state used only by shouldTriggerLmk. lastClearTime holds uptime milliseconds
     * and starts at 0, so the first non-fast trigger passes the gap check once uptime exceeds the
     * configured minimum interval.
     */
    private static int skipCount = 0;
    private static long lastClearTime = 0;
    /**
     * Added to the LMK threshold when clearing on user switch.
     */
    private int reclaimPlusDelta = 600;
    /**
     * Passed as the remaining count on user-switch clears, so checkLmkTrigger lowers
     * clearConfig.recentKeepNum to at most this value.
     */
    private int keepMaxRecentCount = 3;
    /**
     * In MB, compared in ClearTask with available memory: at or above it, heat-list game processes
     * are left out of the candidate groups.
     */
    private long protectedGameThreshold = 1200L;
    private boolean fastClearUserSwitchEnabled = true;
    /**
     * Only takes effect for fast clears. ClearTask ANDs it with the task's fast flag and passes
     * the result, ORed with proc.system, to decideKill.
     */
    private boolean onlyUseKill = true;
    private boolean fastClearEnabled = true;
    /**
     * Number of cached processes killCachedProcesses leaves alive. fastKeepCount applies to
     * remaining-count triggers and userSwitchKeepCount applies to user-switch clears. Both are
     * recomputed on every config load.
     */
    private int fastKeepCount = 0;
    private int userSwitchKeepCount = 0;
    /**
     * Stays -1 until handleUserSwitchClear accepts a user id. ClearTask reads it for the
     * recent-task provider and its start log.
     */
    private int lastUserId = -1;
    /**
     * Runs ClearTask and user-switch kills one at a time on the HandlerHolder looper, off the
     * caller's thread.
     */
    private final Handler handler;

    private void initKeepCounts() {
        Map<String, Integer> counts = ClearConfigHelper.getInstance().getIntMapInto("fast_clear_cached_keep_count", fastClearKeepCounts);
        // The RAM size is the lookup key. floorIntValue picks the entry for the largest key at
        // or below it. For example, a ratio of 5 selects key 4, which gives 20 for fast clear.
        int ram = MemoryUtil.getRamSizeGb();
        int cnt = CommonUtils.floorIntValue(ram, CommonUtils.toIntKeyMap(counts));
        Logger.info(TAG, "init fast clear cached keep count, ram=" + ram + ", count=" + cnt);
        // A negative lookup result falls back to keeping 60 cached processes.
        if (cnt < 0) {
            cnt = 60;
        }
        fastKeepCount = cnt;

        // Same floor lookup against the user-switch table, with the same fallback of 60.
        cnt = CommonUtils.floorIntValue(ram, CommonUtils.toIntKeyMap(ClearConfigHelper.getInstance().getIntMapInto("user_switch_cached_keep_count", userSwitchKeepCounts)));
        Logger.info(TAG, "init user switch cached keep count, ram=" + ram + ", count=" + cnt);
        if (cnt < 0) {
            cnt = 60;
        }
        userSwitchKeepCount = cnt;
    }

    /**
     * Private so that only InstanceHolder creates the instance. All settings are loaded here,
     * before any event can arrive.
     */
    private ScreenOnClearAction() {
        super("ScreenOnClearAction");
        handler = new Handler(HandlerHolder.getInstance().getLooper());
        loadConfig();
    }

    /**
     * Rereads every setting with its built-in default, then recomputes both keep counts from the
     * RAM-size tables. Calling it again on the reload event replaces all stored values.
     */
    private void loadConfig() {
        ClearConfigHelper configHelper = ClearConfigHelper.getInstance();
        configHelper.getFlag("athena_lmk_app_fast_clear_enable", true);
        fastClearUserSwitchEnabled = configHelper.getFlag("athena_lmk_user_switch_fast_clear_enable", true);
        configHelper.getFlag("athena_lmk_scene_fast_clear_enable", true);
        configHelper.getFlag("athena_lmk_activity_fast_clear_enable", true);
        fastClearEnabled = configHelper.getFlag("athena_lmk_fast_clear_enabled", true);
        reclaimPlusDelta = configHelper.getPrefInt("athena_lmk_user_switch_reclaim_plus_delta", 600);
        onlyUseKill = configHelper.getFlag("athena_lmk_fast_clear_only_use_kill", true);
        protectedGameThreshold = configHelper.getPrefLong("protected_game_memory_threshold", 1200L);
        keepMaxRecentCount = configHelper.getPrefInt("athena_lmk_user_switch_keep_max_recent_count", 3);
        initKeepCounts();
    }

    /**
     * Subscribes to three event ids. onAction maps 114 to a config reload, 110 to the user-switch
     * clear and 111 to the user-switch kill.
     */
    public void registerAction() {
        Logger.debugAssert(TAG, "registerAction.");
        AppEventBus.getInstance().register(this, 114);
        AppEventBus.getInstance().register(this, 110);
        AppEventBus.getInstance().register(this, 111);
    }

    /**
     * Only remainingCount affects the result. It is passed as the count that caps recentKeepNum
     * when positive, and 999 serves only as the scene id in the log line.
     */
    public void onRemainingCountChanged(Bundle bundle) {
        int remaining = bundle.getInt("remainingCount", 0);
        bundle.getInt("requestId", -2);
        bundle.getInt("curUid", 0);
        bundle.getInt("prevUid", 0);
        bundle.getString("curPkgName", null);
        bundle.getString("prevPkgName", null);
        // The target is the kill threshold plus 500. With a threshold of 1000 MB, clearing starts
        // when available memory is below 1500 MB. Fast mode skips the shouldTriggerLmk throttle.
        checkLmk(999, true,
                ClearConfigHelper.getInstance().getKillThresholdRam() + 500, remaining, fastKeepCount);
    }

    @Override
    public void onAction(int eventId, Bundle bundle) {
        if (eventId == 114) {
            reloadConfig();
        } else if (eventId == 110) {
            handleUserSwitchClear(eventId, bundle);
        } else if (eventId == 111) {
            handleUserSwitch(eventId, bundle);
        }
    }

    private void reloadConfig() {
        loadConfig();
    }

    private void killUserProcessesForSwitch(int userId) {
        killBackgroundUserProcesses(userId);
    }

    /**
     * Setting the finish-remove-task flag makes checkLmkTrigger drop new triggers until
     * endFastClear clears it. Non-fast tasks leave the flag untouched.
     */
    private void beginFastClear(boolean isFastClear) {
        if (isFastClear) {
            ProcKillManager.getInstance().setFinishRemoveTaskEnabled(true);
        }
    }

    private void endFastClear(boolean isFastClear) {
        if (isFastClear) {
            ProcKillManager.getInstance().setFinishRemoveTaskEnabled(false);
        }
    }

    /**
     * Needs a non-negative "last_userid" in the bundle. The kill itself runs later on the handler,
     * so it is serialized with any pending ClearTask.
     */
    private void handleUserSwitch(int eventId, Bundle bundle) {
        if (bundle == null) {
            return;
        }
        int userId = bundle.getInt("last_userid", -1);
        if (userId < 0) {
            Logger.warn(TAG, "handle user switch get invalid userid: " + userId);
            return;
        }
        handler.post(() -> killUserProcessesForSwitch(userId));
    }

    private void checkLmk(int eventId, boolean isFastClear, int threshold, int uninstallKeepCount, int keepCount) {
        checkLmkTrigger(eventId, isFastClear, false, threshold, uninstallKeepCount, keepCount);
    }

    /**
     * Rate-limits non-fast clears and rejects them during a phone call. A trigger inside the
     * minimum interval is skipped until skipCount reaches the report-count limit, and even then
     * only if the gap is at least the minimum trigger interval.
     */
    private boolean shouldTriggerLmk() {
        if (DependUtils.isTelecomRunning(context)) {
            Logger.warn(TAG, "current is phone call");
            return false;
        }
        long timeNow = SystemClock.uptimeMillis();
        long gap = timeNow - lastClearTime;
        long minGap = ClearConfigHelper.getInstance().getLowMemoryIntervalMs();
        long skipLimit = ClearConfigHelper.getInstance().getPsiReportCount();
        long maxSkipGap = ClearConfigHelper.getInstance().getLmkTriggerMinInterval();
        // With an interval of 10 s, a limit of 3 and a minimum of 2 s: a 5 s gap is skipped while
        // skipCount is 0 to 2, and passes once it is 3. A 1 s gap is always skipped, and an 11 s
        // gap always passes.
        if (gap < minGap
                && (skipCount < skipLimit || gap < maxSkipGap)) {
            Logger.warn(TAG, "too short lmk trigger, check_inv=" + minGap / 1000 + "s, skip_count="
                    + skipCount + ", cur_inv=" + gap / 1000);
            skipCount += 1;
            return false;
        }
        // On acceptance the skip streak resets and the gap is measured from this trigger from now
        // on.
        skipCount = 0;
        lastClearTime = timeNow;
        return true;
    }

    /**
     * Common gate for all memory triggers. It posts a ClearTask only when no fast clear is
     * running, the recent-apps manager is idle, available memory is below threshold, clearing is
     * allowed and super power save mode is off.
     */
    private void checkLmkTrigger(int eventId, boolean isFastClear, boolean fromUserSwitch, int threshold, int remainingCount, int keepCount) {
        // The flag is set by beginFastClear, so triggers arriving while a fast ClearTask runs are
        // dropped rather than queued.
        if (ProcKillManager.getInstance().isFinishRemoveTaskEnabled()) {
            Logger.warn(TAG, "in fast clear now, ignore this");
            return;
        }
        if (RecentAppsManager.getInstance().isProcessing()) {
            return;
        }
        long currentRam = MemoryUtil.getAvailableMemoryMb();
        boolean shouldClean = currentRam < threshold;
        String msg = "athena lmk check for scene " + eventId + " [" + threshold + "|" + currentRam + "|" + isFastClear + "], trigger=" + shouldClean;
        // A disabled fastClearEnabled stops only fast triggers, before logging. Non-fast triggers
        // still proceed and log at debug level.
        if (isFastClear) {
            if (!fastClearEnabled) {
                return;
            }
            Logger.info(TAG, msg);
        } else {
            Logger.debugAssert(TAG, msg);
        }
        if (shouldClean && isClearAllowed() && !StartupFilterManager.getInstance().isSuperPowerSaveMode()) {
            // Fast triggers skip the throttle and do not update skipCount or lastClearTime.
            if (!isFastClear && !shouldTriggerLmk()) {
                return;
            }
            if (!loadClearConfig("athena_lmk", 27)) {
                Logger.warn(logTag, "initAction is invalid");
            } else {
                // A positive count can only lower recentKeepNum. Zero or negative leaves the
                // loaded value as is.
                if (remainingCount > 0) {
                    clearConfig.recentKeepNum = Math.min(clearConfig.recentKeepNum, remainingCount);
                }
                // Here keepCount becomes the task's reserveCount, the number of cached processes
                // killCachedProcesses will spare.
                postClearTask(isFastClear, fromUserSwitch, threshold, keepCount);
            }
        }
    }

    public static ScreenOnClearAction getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Exempts processes whose app id is 1000, the Android system uid, recording the keep with
     * reason 17. A null info is never exempt.
     */
    @Override
    public boolean isExempt(KeepRecord keepRecord, ProcDetailInfo processInfo) {
        if (processInfo != null && 1000 == UserHandle.getAppId(processInfo.uid)) {
            recordKeep(keepRecord, processInfo, 17);
            return true;
        }
        return false;
    }

    /**
     * Kills apps of the given user that are still running after a user switch. It skips TalkBack
     * packages, core uids, apps holding INTERACT_ACROSS_USERS, and the system default launcher
     * when this context's user is not a managed profile.
     */
    private void killBackgroundUserProcesses(int userId) {
        List<String> talkbackWhites = new ArrayList<>(AppLists.talkbackPackages);
        Context context = AthenaContext.peekInstance().getContext();
        PackageManager pm = AthenaContext.peekInstance().getPackageManager();
        UserManager userManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
        boolean isPersonal = !userManager.isManagedProfile();
        List<ProcDetailInfo> procList = getRunningProcesses();
        // Narrows the running list to processes of userId. Every later check runs only on this
        // filtered list.
        procList = UserProcessFilter.filterByUser(context, procList, 3, userId);
        Logger.info(TAG, "killBackgroundUserProcessesWithAudioRecord with user " + userId);
        for (ProcDetailInfo proc : procList) {
            if (talkbackWhites.contains(proc.pkgName)) {
                Logger.debugAssert(TAG, "protected app, skip ["
                        + proc.pid + "][" + proc.uid + "][" + proc.pkgName + "]");
            } else if (UserHandle.getAppId(proc.uid) < 10000) {
                Logger.debugAssert(TAG, "application app, skip ["
                        + proc.pid + "][" + proc.uid + "][" + proc.pkgName + "]");
            } else if (pm.checkPermission("android.permission.INTERACT_ACROSS_USERS", proc.pkgName)
                    == 0) {
                Logger.debugAssert(TAG, "PERMISSION_GRANTED app, skip ["
                        + proc.pid + "][" + proc.uid + "][" + proc.pkgName + "]");
            } else if (isPersonal && DependUtils.isDefaultLauncher(context, proc.pkgName) && proc.system) {
                Logger.debugAssert(TAG, "system home app, skip ["
                        + proc.pid + "][" + proc.uid + "][" + proc.pkgName + "]");
            } else {
                try {
                    // killUid ends every process of that uid in that user, not just the listed
                    // pid, so sibling processes in the same package also go.
                    ActivityManager.getService().killUid(UserHandle.getAppId(proc.uid),
                            NativeMethodWrapper.getUserId(proc.uid),
                            "killBackgroundUserProcessesWithAudioRecord");
                    Logger.info(TAG, "K ["
                            + proc.pid + "][" + proc.uid + "][" + proc.pkgName
                            + "], reason: killBackgroundUserProcessesWithAudioRecord");
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Clears the finish-remove-task flag before posting, so the gate stays open until the task
     * itself calls beginFastClear. The last argument is the cached keep count, despite its name.
     */
    private void postClearTask(boolean isFastClear, boolean fromUserSwitch, int threshold, int remainingCount) {
        ProcKillManager.getInstance().setFinishRemoveTaskEnabled(false);
        handler.post(new ScreenOnClearAction.ClearTask(threshold, remainingCount, isFastClear, fromUserSwitch));
    }

    /**
     * Holder-class idiom: INSTANCE is built on the first getInstance call, thread-safe through
     * class initialization.
     */
    private static class InstanceHolder {
        @SuppressLint("StaticFieldLeak")
        private static final ScreenOnClearAction INSTANCE = new ScreenOnClearAction();
    }

    static {
        // Keys are RAM sizes as strings, because the config helper works with string-keyed maps.
        // toIntKeyMap converts them before the floor lookup.
        fastClearKeepCounts = new ArrayMap<>();
        fastClearKeepCounts.put("2", 12);
        fastClearKeepCounts.put("3", 16);
        fastClearKeepCounts.put("4", 20);
        fastClearKeepCounts.put("6", 24);
        fastClearKeepCounts.put("8", 32);
        fastClearKeepCounts.put("12", 40);
        userSwitchKeepCounts = new ArrayMap<>();
        userSwitchKeepCounts.put("2", 14);
        userSwitchKeepCounts.put("3", 16);
        userSwitchKeepCounts.put("4", 20);
        userSwitchKeepCounts.put("6", 24);
        userSwitchKeepCounts.put("8", 32);
        userSwitchKeepCounts.put("12", 40);
    }

    /**
     * Kills cached processes from the front of cachedProcs until anonymous memory freed here
     * covers needToReclaim minus reclaimed, or only remainingCount unkilled cached processes are
     * left. Returns {rss, anon} freed, or zeros if nothing was needed or the list was empty.
     */
    private long[] killCachedProcesses(ClearRecord clearRecord, List<ProcDetailInfo> cachedProcs, List<Integer> killedPids, List<Integer> cachedKilledPids, long reclaimed, long needToReclaim, int remainingCount, String tag) {
        long[] result = new long[2];
        long remaining = needToReclaim - reclaimed;
        long killStartTime = SystemClock.uptimeMillis();
        if (remaining > 0 && !CollectionUtils.isEmpty(cachedProcs)) {
            long reclaimedRss = 0;
            long reclaimedAnon = 0;
            if (killedPids == null) {
                killedPids = new ArrayList<>();
            }
            if (cachedKilledPids == null) {
                cachedKilledPids = new ArrayList<>();
            }
            // Already-killed pids are excluded from the total. With 30 cached, 4 already killed
            // and a keep count of 20, totalCached is 26 and toKill is 6.
            int totalCached = cachedProcs.size() - cachedKilledPids.size();
            int toKill = totalCached - remainingCount;
            int index = 0;
            int killCount = 0;
            int skipCount = 0;
            if (toKill > 0) {
                for (ProcDetailInfo proc : cachedProcs) {
                    // Processes the group phase already killed are skipped without changing index
                    // or toKill.
                    if (cachedKilledPids.contains(proc.pid)) continue;
                    // Processes allowed to start by association are spared and counted as skipped.
                    // toKill is not reduced, so a later process takes their slot.
                    if (StartupFilterManager.getInstance().isAssociateStartAllowed(proc.procName)) {
                        Logger.debugAssert(TAG, "skip protect proc: [" + proc.pid + "][" + proc.uid + "]" + proc.procName + "(" + proc.adj + "), pkg=" + proc.pkgName);
                        ++skipCount;
                        continue;
                    }
                    String detail = (tag != null)
                            ? "cache#" + (totalCached - index) + ", " + proc.rss + ", " + proc.anon + ", " + tag
                            : "cache#" + (totalCached - index) + ", " + proc.rss + ", " + proc.anon;
                    recordClearInfo(clearRecord, proc, 1, getBaseLevel());
                    ClearSystemService.killAndRecord(proc.pid, proc.uid, proc.procName,
                            proc.adj, getBaseLevel(), getEffectiveLevel(), buildKey(proc), detail);
                    reclaimedAnon += proc.anon;
                    reclaimedRss += proc.rss;
                    killedPids.add(proc.pid);
                    ++killCount;
                    --toKill;
                    ++index;
                    // The memory check runs before the count check, so the loop can stop with
                    // toKill still positive.
                    if (reclaimedAnon >= remaining) {
                        Logger.debugAssert(TAG, "reclaim enough memory, break kill cached proc, reclaimed=" + reclaimedAnon + "(" + reclaimedRss + "), need=" + needToReclaim);
                        break;
                    }
                    if (toKill <= 0) {
                        break;
                    }
                }
            }
            // killedPids gets every pid killed here, but cachedKilledPids is not updated.
            result[0] = reclaimedRss;
            result[1] = reclaimedAnon;
            Logger.info(TAG, "Finish kill cached process, killed=" + killCount + ", skipped=" + skipCount + ", total=" + totalCached + ", reclaimed=" + reclaimedAnon + ", time=" + (SystemClock.uptimeMillis() - killStartTime) + "ms");
        }
        return result;
    }

    /**
     * One clear pass with a fixed target, keep count and mode. It is built by postClearTask and
     * runs on the handler, and its finally block always records and reports the result.
     */
    private class ClearTask implements Runnable {
        private final boolean fast;
        private final boolean userSwitch;
        private final int thresholdMb;
        private final int reserveCount;

        ClearTask(int thresholdMb, int reserveCount, boolean fast, boolean userSwitch) {
            this.fast = fast;
            this.userSwitch = userSwitch;
            this.thresholdMb = thresholdMb;
            this.reserveCount = reserveCount;
        }

        @Override
        public void run() {
            // Must come before any early return so that the finally block's endFastClear always
            // pairs with it.
            beginFastClear(fast);
            Logger.debugAssert(TAG, "start athena lmk clear. fast=" + fast);
            final long start = System.currentTimeMillis();
            long current = MemoryUtil.getAvailableMemoryMb();
            // Reclaim target in MB: with a 1500 MB threshold and 1100 MB available, 400 MB must be
            // freed. Only anonymous memory counts toward it.
            final long toReclaim = thresholdMb - current;
            long reclaimedRss = 0;
            long reclaimedAnon = 0;
            // Processes with adj below this value never start a new group, though they can join a
            // group that a higher-adj process already opened.
            final int protectAdjThreshold = ClearConfigHelper.getInstance().getKillMinTasks();
            List<Integer> killedPids = new ArrayList<>();
            List<Integer> cachedPids = new ArrayList<>();
            ClearRecord clearRecord = new ClearRecord(logTag, getEffectiveLevel(), current);
            KeepRecord keepRecord = new KeepRecord(logTag, getEffectiveLevel());
            clearRecord.markTime(ClearRecord.TimingEvent.CLEAR_ACTION_START);
            List<ProcDetailInfo> procList = getRunningProcesses();
            // The process list is read once, before the try, and this same snapshot is used for
            // grouping and killing.
            updateProcessCache(procList);
            try {
                Logger.info(TAG, "[START] type="
                        + getBaseLevel() + ", [" + thresholdMb + "|" + current + "|" + reserveCount + (userSwitch ? "|" + this.userSwitch + "|" + lastUserId : "") + "], fast=" + this.fast);
                ProcessFilterRules memoryTable = createStaticList();
                ProcClearPolicy dynamicProcessList = createDynamicList();
                if (memoryTable != null && dynamicProcessList != null) {
                    // On user-switch clears, recent tasks of lastUserId, up to recentKeepNum, are
                    // added to the dynamic keep list under condition 26.
                    if (this.userSwitch
                            && dynamicProcessList.getConfig() != null
                            && dynamicProcessList.getConfig().recentKeepNum > 0) {
                        dynamicProcessList.addConditions(26, ProcessInfoMatcher.wrapProcessInfos(
                                new MiniProgramRecentTaskProvider(lastUserId).getRecentAppInfos(dynamicProcessList.getConfig().recentKeepNum)));
                    }
                    long availableMemoryMb = MemoryUtil.getAvailableMemoryMb();
                    // Memory is checked again after list setup. If it has already recovered, the
                    // task ends and the finally block still records it.
                    if (availableMemoryMb >= thresholdMb) {
                        Logger.warn(TAG, "break action for enough memory, target " + thresholdMb + "MB, current " + availableMemoryMb + "MB");
                        return;
                    }
                    Map<Integer, ProcessInfo> processInfoMap = MemoryInfoUtils.getAllMemoryDetailMap();
                    if (CollectionUtils.isEmpty(procList)) {
                        Logger.warn(TAG, "run process is null");
                        return;
                    }
                    // Ascending sort then reverse gives descending adj, so the most killable
                    // processes open groups first and each group keeps that order.
                    procList.sort((a, b) -> Integer.compare(a.adj, b.adj));
                    Collections.reverse(procList);
                    List<String> matchedPackages = new ArrayList<>();
                    Map<String, List<ProcDetailInfo>> processGroups = new ArrayMap<>();
                    // Uses the memory reading taken just above, so games are protected only when
                    // memory is not too tight.
                    final boolean protectGames = availableMemoryMb >= protectedGameThreshold;
                    SystemClock.elapsedRealtime();
                    List<ProcMatcher> protectedGameProcesses = ProcessInfoMatcher.wrapProcessInfos(StartupFilterManager.getHeatGameList());
                    boolean onlyUseKill = this.fast && ScreenOnClearAction.this.onlyUseKill;
                    List<ProcDetailInfo> cachedProcs = new ArrayList<>();
                    ListIterator<ProcDetailInfo> procDetailInfoListIterator = procList.listIterator();
                    // First pass builds the candidate groups. When the iterator runs out, the kill
                    // phase below runs once and the method returns.
                    while (true) {
                        if (!procDetailInfoListIterator.hasNext()) {
                            // Highest adj first, so killCachedProcesses starts with the most
                            // killable cached processes.
                            cachedProcs.sort(ScreenOnClearAction.ClearTask.this::compareByAdj);
                            clearRecord.markTime(ClearRecord.TimingEvent.EXECUTE_KILL_START);
                            String detail = null;
                            if (fast) {
                                detail = "FastClear";
                            }
                            if (!processGroups.isEmpty()) {
                                ProcessFilter processFilter = buildFilter();
                                Iterator<String> stringIterator2 = processGroups.keySet().iterator();
                                reclaimedRss = 0;
                                reclaimedAnon = 0;
                                while (stringIterator2.hasNext()) {
                                    String packageUser = stringIterator2.next();
                                    List<ProcDetailInfo> groupProcesses = processGroups.get(packageUser);
                                    if (!CollectionUtils.isEmpty(groupProcesses)) {
                                        boolean shouldForceStop = false;
                                        boolean stop = false;
                                        for (Iterator<ProcDetailInfo> procIterator = groupProcesses.iterator(); procIterator.hasNext(); ) {
                                            ProcDetailInfo proc = procIterator.next();
                                            boolean isKilled = false;
                                            // Per group, decideKill runs until it reports stop (2
                                            // or 4) or force stop (3). Every later process in that
                                            // group is then counted as reclaimed without its own
                                            // decision.
                                            if (!stop && !shouldForceStop) {
                                                if (dynamicProcessList.isKeepInList(proc)) {
                                                    continue;
                                                }
                                                String description = proc.rss + "MB, " + proc.anon + "MB";
                                                if (detail != null) {
                                                    description += ", " + detail;
                                                }
                                                int ret = decideKill(proc, clearRecord, keepRecord, processFilter, null, onlyUseKill || proc.system, description);
                                                // A nonzero result counts as a kill, and 2, 3 and 4
                                                // also end per-process decisions for the rest of the
                                                // group.
                                                if (ret == 2 || ret == 4) {
                                                    stop = true;
                                                }
                                                if (ret == 3) {
                                                    shouldForceStop = true;
                                                }
                                                isKilled = ret != 0;
                                            } else {
                                                // After a stop, the remaining processes are logged
                                                // as forcestop info. After a force stop they are
                                                // left to cleanProcesses.
                                                if (!shouldForceStop) {
                                                    clearRecord.recordOtherForcestopInfo(clearRecord.getAppClearInfo(proc), proc);
                                                }
                                                isKilled = true;
                                            }
                                            if (isKilled) {
                                                reclaimedAnon += proc.anon;
                                                reclaimedRss += proc.rss;
                                                killedPids.add(proc.pid);
                                                // Processes killed here with adj of 900 or more are
                                                // recorded, so killCachedProcesses will not count or
                                                // kill them twice.
                                                if (proc.adj >= 900) {
                                                    cachedPids.add(proc.pid);
                                                }
                                                clearRecord.recordMemReclaimData(packageUser, proc.rss);
                                            }
                                        }
                                        // Runs after the loop so the whole group, including
                                        // processes handled before the force-stop result, is
                                        // passed to cleanProcesses.
                                        if (shouldForceStop) {
                                            cleanProcesses(groupProcesses, clearRecord, true);
                                        }
                                        // The check runs per group, after it is fully handled.
                                        // Once enough anonymous memory is freed, the task returns
                                        // and the cached fallback is skipped.
                                        if (reclaimedAnon >= toReclaim) {
                                            Logger.warn(TAG, "reclaim enough memory, break action, reclaimed=" + reclaimedAnon + ", target=" + toReclaim);
                                            return;
                                        }
                                    }
                                }
                            } else {
                                reclaimedAnon = 0;
                                reclaimedRss = 0;
                            }
                            // Only fast clears go on to kill cached processes, and they pass the
                            // group-phase total as already reclaimed.
                            if (fast && (reclaimedAnon < toReclaim)) {
                                Logger.warn(TAG, "not enough memory reclaimed, start kill cached proc, reclaimed=" + reclaimedAnon + ", target=" + toReclaim);
                                long[] res = killCachedProcesses(clearRecord, cachedProcs, killedPids, cachedPids, reclaimedAnon, toReclaim, reserveCount, detail);
                                reclaimedRss += res[0];
                                reclaimedAnon += res[1];
                            }
                            return;
                        }

                        final ProcDetailInfo proc = procDetailInfoListIterator.next();
                        if (proc == null) {
                            continue;
                        }

                        // Sizes come from a fresh memory snapshot and are divided by 1024 to give
                        // the MB the log text shows. Processes missing from the snapshot count as
                        // 0.
                        final ProcInfo memInfo = processInfoMap.get(proc.pid);
                        if (memInfo != null) {
                            proc.rss = memInfo.rss / 1024L;
                            proc.anon = memInfo.anon / 1024L;
                        } else {
                            proc.rss = 0;
                            proc.anon = 0;
                        }
                        // Cached processes are collected before the keep and game checks, so kept
                        // or protected ones can still reach killCachedProcesses.
                        if (proc.adj >= 900) {
                            cachedProcs.add(proc);
                        }
                        String packageUser = CommonUtils.buildProcessKey(proc.pkgName, proc.userId);
                        // Once shouldKeep has kept a package-user key, every later process with
                        // that key is skipped.
                        if (matchedPackages.contains(packageUser)) {
                            continue;
                        }
                        // Spare protected game processes while enough memory is available
                        if (protectGames && protectedGameProcesses.stream().anyMatch(game -> matches(proc, game))) {
                            Logger.debugAssert(TAG, proc.procName + "," + proc.uid + " is protected game process");
                            continue;
                        }
                        boolean contains = processGroups.containsKey(packageUser);
                        // A new group is opened only by a process at or above the adj threshold.
                        // Otherwise the process is skipped.
                        if (!contains && proc.adj < protectAdjThreshold) {
                            continue;
                        }
                        List<ProcDetailInfo> protectedProcesses = contains ? processGroups.get(packageUser) : null;
                        if (!contains) {
                            // The keep decision is made once per package-user key, on the first
                            // eligible process, and covers the whole key.
                            if (shouldKeep(memoryTable, dynamicProcessList, keepRecord, proc)) {
                                matchedPackages.add(packageUser);
                                continue;
                            }
                            protectedProcesses = new ArrayList<>();
                        }
                        if (protectedProcesses == null) {
                            protectedProcesses = new ArrayList<>();
                        }
                        protectedProcesses.add(proc);
                        processGroups.put(packageUser, protectedProcesses);
                    }
                }
                // Reached only when the static or dynamic list is null. The finally block still
                // runs.
                Logger.warn(logTag, "skip for static or dynamic list null!");
            } finally {
                // Runs on every exit, including early returns and exceptions. Reclaim is computed
                // from a fresh memory reading, not from the summed process sizes.
                clearRecord.markTime(ClearRecord.TimingEvent.CLOSE_OUT_WORK_START);
                long availableInParsed = MemoryUtil.getAvailableMemoryMb();
                computeReclaimed(clearRecord, availableInParsed);
                clearRecord.markTime(ClearRecord.TimingEvent.CLEAR_ACTION_COMPLETE);
                notifyRecordsChanged(0, clearRecord, keepRecord);
                // Must run here, so the fast-clear flag is cleared even when the task fails.
                endFastClear(fast);
                String ending = killedPids.isEmpty() ? ", get nothing killed!" : ", get " + killedPids.size() + " process killed";
                Logger.info(TAG, "[FINISH] type: " + getBaseLevel() + ", current=" + availableInParsed + ", reclaimed=" + reclaimedAnon + "(" + reclaimedRss + "), fast=" + this.fast + ", " + (System.currentTimeMillis() - start) + ending);
            }
        }

        /**
         * Delegates to the matcher for the heat-game stream check.
         */
        private boolean matches(ProcDetailInfo procDetailInfo, ProcMatcher procMatcher) {
            return procMatcher.matches(procDetailInfo);
        }

        /**
         * Arguments are reversed, so the order is descending adj.
         */
        int compareByAdj(ProcDetailInfo proc1, ProcDetailInfo proc2) {
            return Integer.compare(proc2.adj, proc1.adj);
        }
    }

    /**
     * Needs both the user_switch_clear_enabled config flag (default false) and
     * fastClearUserSwitchEnabled, plus a non-negative "last_userid". It then stores that id for
     * ClearTask.
     */
    private void handleUserSwitchClear(int eventId, Bundle bundle) {
        if (!ClearConfigHelper.getInstance().getFlag("user_switch_clear_enabled", false)) {
            Logger.warn(TAG, "no support to handle user switch clear process");
        } else if (bundle != null && fastClearUserSwitchEnabled) {
            int userId = bundle.getInt("last_userid", -1);
            if (userId < 0) {
                Logger.warn(TAG, "handle user switch get invalid userid: " + userId);
            } else {
                lastUserId = userId;
                // Always a fast, user-switch clear. The target is the kill threshold plus
                // reclaimPlusDelta, so with 1000 MB and 600 the target is 1600 MB.
                // keepMaxRecentCount caps recent keeps, and userSwitchKeepCount is the cached keep
                // count.
                checkLmkTrigger(eventId, true, true, ClearConfigHelper.getInstance().getKillThresholdRam() + reclaimPlusDelta,
                        keepMaxRecentCount, userSwitchKeepCount);
            }
        }
    }
}
