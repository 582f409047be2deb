/*
 * Handles a swipe-up clear request in which each entry of the bundle's "list" is a pipe-separated
 * line naming a peer id, a user id, a package and an activity. clearSwipeUpList loads the clear
 * config and the static and dynamic rule lists, then refreshes the process cache. It then passes
 * every line to handleKillLine, which parses the line and drops it when the package has another
 * recent task. Otherwise it sends the package to killSystemProcesses or killByStopType depending
 * on whether it counts as a system app. Those paths either force-stop the whole package or walk
 * the running process list and kill matching processes one at a time through ClearSystemService,
 * logging each action in one shared ClearRecord. The singleton keeps per-package swipe times
 * across requests, so two swipes within a configured interval count as continuous.
 */
package app.athena.action;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Process;
import android.os.SystemClock;
import android.text.TextUtils;

import app.clear.ClearConfigHelper;
import app.clear.StartupFilterManager;
import app.cleaner.ClearSystemService;
import app.cleaner.RunningServiceHelper;
import app.cleaner.SystemResState;
import app.filter.CommonFilterList;
import app.filter.ProcessFilter;
import app.helper.NativeMethodWrapper;
import app.welnenia.ProcMatcher;
import app.welnenia.ProcessInfoMatcher;
import app.util.CollectionUtils;
import app.util.CommonUtils;
import app.util2.Logger;
import athena.core.AthenaContext;
import com.oplus.app.athena.ClearRecord;
import com.oplus.app.athena.ProcDetailInfo;
import com.oplus.athena.systemservice.state.SystemStateManager;
import containers.Emptyable;
import recent.task.RecentTaskUtils;
import process.info.AppCareInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class SwipeUpClearAction extends BaseProcessKiller {
    /**
     * Default for the config lists of packages that get the audio and continuous-swipe handling in
     * isAudioPlaying and isContinuousSwipe.
     */
    private static final List<String> wechatPackages = Arrays.asList(new String[]{"com.tencent.mm"});
    /**
     * Default for swipe_up_special_filter_process: the process names that killRelatedProcesses
     * still runs through the filters in special mode.
     */
    private static final List<String> wechatPushProcesses =
            Arrays.asList(new String[]{"com.tencent.mm:push"});

    /**
     * These defaults are empty, so without config the force-stop and force-kill branches of
     * killSystemProcesses match nothing.
     */
    private static final List<String> defaultForceStopSystemPkgs = Collections.unmodifiableList(Arrays.asList());
    private static final List<String> defaultForceKillSystemProcs = Collections.unmodifiableList(Arrays.asList());

    /**
     * Holds the last swipe time per package and user id, in elapsedRealtime milliseconds. The
     * singleton owns it, so it survives across clearSwipeUpList calls, and only isContinuousSwipe
     * reads or changes it.
     */
    private final Emptyable<Long> continuousSwipeTimes = new Emptyable<>();

    /**
     * Read once when the singleton is built. When true, it turns off the foreground-service route
     * in passesKillWhitelist and the audio-list kills in killSystemProcesses.
     */
    private final boolean isExpRom = AthenaContext.peekInstance().isPeculiarKillPolicy();

    /**
     * Compares the class name with the task's top activity, or with the base intent's component
     * when topActivity is null, and returns false if neither exists. hasOtherTasks has already
     * checked that the base intent and its component are non-null, so the fallback always yields a
     * component.
     */
    private boolean matchesTopActivity(String activity, ActivityManager.RecentTaskInfo info) {
        ComponentName topActivity = info.topActivity;
        if (topActivity == null) {
            Intent baseIntent = info.baseIntent;
            if (baseIntent == null) {
                return false;
            }
            topActivity = baseIntent.getComponent();
        }
        return activity.equals(topActivity.getClassName());
    }

    /**
     * Returns true when StartupFilterManager protects the process, or when a non-null filter's
     * matchProtectList returns 0. With a null filter only the first check applies.
     */
    private boolean isProtectedProcess(ProcDetailInfo procDetailInfo, ProcessFilter filter) {
        if (StartupFilterManager.getInstance().isProcProtected(procDetailInfo)) {
            return true;
        }
        return filter != null && filter.matchProtectList(procDetailInfo) == 0;
    }

    /**
     * A true result makes killByStopType kill the package's processes and puts
     * killRelatedProcesses in special mode. Audio is checked first, so when audio is playing
     * isContinuousSwipe is not called and the stored swipe time stays unchanged.
     */
    private boolean shouldSkipBusyProcess(ProcDetailInfo procDetailInfo) {
        AppCareInfo pkgInfo = AppCareInfo.of(procDetailInfo.pkgName, procDetailInfo.uid);
        if (isAudioPlaying(pkgInfo)) {
            Logger.debugAssert(logTag, "audio is playing: " + pkgInfo);
            return true;
        }
        if (isContinuousSwipe(procDetailInfo)) {
            Logger.debugAssert(logTag, "continuous swipe up: " + pkgInfo);
            return true;
        }
        return false;
    }

    /**
     * Returns true only when isExpRom is false and the package has a running foreground service
     * for the line's user id.
     */
    private boolean passesKillWhitelist(ProcDetailInfo procDetailInfo) {
        if (isExpRom) {
            Logger.debugAssert(logTag, "current is exp rom, skip to kill");
            return false;
        }
        return RunningServiceHelper.hasRunningService(RunningServiceHelper.getForegroundServices(context),
                procDetailInfo.pkgName, procDetailInfo.userId);
    }

    /**
     * Expects four columns: peer id, user id, package name and activity. String.split drops
     * trailing empty strings, so a line ending in an empty activity column yields three columns
     * and is rejected. Every rejection returns null.
     */
    private ProcDetailInfo parseProcDetailInfo(String line) {
        String[] columns = line.split("\\|");
        if (columns.length != 4) {
            Logger.warn(logTag, "length is not equals to 4");
            return null;
        }
        if (!CommonUtils.isNumeric(columns[0]) || !CommonUtils.isNumeric(columns[1])) {
            Logger.warn(logTag, "line is not contains number");
            return null;
        }
        String packageName = columns[2];
        if (TextUtils.isEmpty(packageName)) {
            return null;
        }
        // isNumeric already passed, but parseInt can still throw, for example on a value beyond
        // int range. The id then stays -1 instead of the exception escaping.
        int peerId = -1;
        try {
            peerId = Integer.parseInt(columns[0]);
        } catch (NumberFormatException e) {
            Logger.warnThrowable(logTag, columns[0] + " is not number", e);
        }
        int userId = -1;
        try {
            userId = Integer.parseInt(columns[1]);
        } catch (NumberFormatException e) {
            Logger.warnThrowable(logTag, columns[1] + " is not number", e);
        }
        // The line is dropped only when both ids are unusable. When just the user id failed, it is
        // derived from the peer id.
        if (peerId < 0 && userId < 0) {
            return null;
        }
        if (userId < 0) {
            userId = NativeMethodWrapper.getUserId(peerId);
        }
        String activity = columns[3];
        // A package record supplies the uid, the persistent flag and bit 8 of its flags. Without a
        // record, uid falls back to the peer id and system and persist stay false. Example:
        // "10123|0|pkg|pkg.Main" with no record gives uid 10123, userId 0 and system false.
        SystemStateManager.PackageRecord pkgRecord = SystemStateManager.getInstance().getPackageRecord(packageName, userId);

        ProcDetailInfo pkgProcInfo = new ProcDetailInfo();
        pkgProcInfo.pkgName = packageName;
        pkgProcInfo.activityName = TextUtils.isEmpty(activity) ? "null" : activity;
        pkgProcInfo.uid = (pkgRecord != null) ? pkgRecord.uid : peerId;
        pkgProcInfo.userId = userId;
        pkgProcInfo.system = pkgRecord != null && pkgRecord.persistent;
        pkgProcInfo.persist = pkgRecord != null && (pkgRecord.flags & 8) != 0;
        pkgProcInfo.pkgList = Collections.singletonList(packageName);
        return pkgProcInfo;
    }

    /**
     * Returns false only when the list holds an entry with the same package and user id, and
     * killSystemProcesses kills only on false. While Logger.debugEnabled is set, or when the list
     * is null or empty, it returns true, so that branch kills nothing.
     */
    private boolean isNotInProcessList(ProcDetailInfo procInfo, List<AppCareInfo> audios) {
        if (Logger.debugEnabled) {
            return true;
        }
        if (CollectionUtils.isEmpty(audios)) {
            return true;
        }
        for (AppCareInfo audio : audios) {
            if (audio.getPackageName().equals(procInfo.pkgName) && audio.getUserId() == procInfo.userId) {
                return false;
            }
        }
        return true;
    }

    /**
     * The holder class creates the instance on the first call. Every caller shares that one
     * instance and its swipe-time state.
     */
    public static SwipeUpClearAction getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Kills each running process of the swiped package and user. With specialMode on, any process
     * not named in swipe_up_special_filter_process is killed with no rule or protection checks.
     * Named processes, and every process when specialMode is off, are skipped if the kill lists,
     * the boot-allowed exemption or the protection check match.
     */
    private void killRelatedProcesses(ProcessFilterRules staticList, ProcClearPolicy dynamicList, ProcessFilter filterList,
                                      ClearRecord record, ProcDetailInfo procInfo, boolean specialMode) {
        List<ProcDetailInfo> runningAppList = getRunningProcesses();
        if (CollectionUtils.isEmpty(runningAppList)) {
            Logger.warn(logTag, "runningAppList is empty");
            return;
        }
        for (ProcDetailInfo procDetailInfo : runningAppList) {
            if (procInfo.userId != procDetailInfo.userId
                    || !procInfo.pkgName.equals(procDetailInfo.pkgName)) {
                continue;
            }
            /*在微信场景下不是push进程时 进行结束*/
            boolean killDirectly = specialMode && !CollectionUtils.contains(
                    ClearConfigHelper.getInstance().getStringListInto("swipe_up_special_filter_process", wechatPushProcesses), procDetailInfo.procName);
            if (!killDirectly
                    && (skipKillLists(staticList, dynamicList, procDetailInfo)
                    || isSpecialKillExempt(procDetailInfo, filterList)
                    || isProtectedProcess(procDetailInfo, filterList))) {
                continue;
            }
            // Each per-process kill is logged in the shared record as type 1 before it is issued;
            // force-stops use type 2.
            recordClearInfo(record, procDetailInfo, 1, getBaseLevel());
            ClearSystemService.killAndRecord(procDetailInfo.pid, procDetailInfo.uid, procDetailInfo.procName,
                    procDetailInfo.adj, getBaseLevel(), getEffectiveLevel(), buildKey(procDetailInfo), "swipe up");
        }
    }

    /**
     * A stopType of 2 force-stops the package when it is off the force-stop skip lists and the
     * filter allows it or it is not locked in recents. Any other non-zero type, and a 2 that fails
     * those checks, falls through to per-process kills. A type of 0 does nothing.
     */
    private void killByStopType(ProcessFilterRules staticList, ProcClearPolicy dynamicList,
                                ProcessFilter filterList, ClearRecord record, ProcDetailInfo procInfo) {
        int stopType = StartupFilterManager.getInstance().decideKillTypeDefault(procInfo, filterList);
        Logger.info(logTag, "stop type is " + stopType);
        if (stopType == 2
                && !skipFsLists(staticList, dynamicList, procInfo)
                && (filterList.isAllowed(procInfo.pkgName) || !isLockedInRecentTask(procInfo))) {
            recordClearInfo(record, procInfo, 2, getBaseLevel());
            ClearSystemService.forceStop(context, procInfo.pkgName, procInfo.userId, getBaseLevel(),
                    getEffectiveLevel(), buildFileKey(procInfo.pkgName, procInfo.userId), "swipe up");
        } else if (stopType != 0) {
            // Both results are computed before the test, so the continuous-swipe time is updated
            // even when the foreground-service check alone would trigger the kills.
            boolean inWhitelist = passesKillWhitelist(procInfo);
            boolean continuousSwipe = shouldSkipBusyProcess(procInfo);
            if (inWhitelist || continuousSwipe) {
                // specialMode is the busy-process result, so the filters are bypassed only when
                // audio or a continuous swipe was detected.
                killRelatedProcesses(staticList, dynamicList, filterList, record, procInfo, continuousSwipe);
            }
        }
    }

    /**
     * Each rejection only logs and returns, so one bad line does not stop the rest of the list.
     */
    private void handleKillLine(String line, ProcessFilterRules staticList, ProcClearPolicy dynamicList,
                                ProcessFilter filterList, ClearRecord record) {
        if (TextUtils.isEmpty(line)) {
            Logger.warn(logTag, "line is null");
            return;
        }
        ProcDetailInfo procDetailInfo = parseProcDetailInfo(line);
        if (procDetailInfo == null) {
            Logger.warn(logTag, line + " parse is invalid");
            return;
        }
        if (TextUtils.isEmpty(procDetailInfo.pkgName)
                || procDetailInfo.activityName == null
                || (procDetailInfo.uid < 0 && procDetailInfo.userId < 0)) {
            Logger.warn(logTag, "invalid stop [" + procDetailInfo.uid + "] [" + procDetailInfo.userId + "]"
                    + procDetailInfo.pkgName);
            return;
        }
        // Lines whose activity SystemResState reports as a mini-program activity are skipped
        // without a log entry.
        if (SystemResState.isMiniProgramActivity(procDetailInfo.activityName)) {
            return;
        }
        // The package is left alone when it has another recent task for this user whose top
        // activity differs from the swiped one.
        if (hasOtherTasks(procDetailInfo)) {
            Logger.warn(logTag, procDetailInfo.pkgName + ("has other tasks, skip kill"));
            return;
        }
        // The record's persistent flag sets the default, and the two configured lists override it;
        // the system list wins when a package is in both. Example: a non-persistent package listed
        // in system_process_force_cast_list takes the killSystemProcesses path.
        boolean isSystemApp = procDetailInfo.system;
        List<String> systemApps = StartupFilterManager.getInstance().getStringListInto("system_process_force_cast_list", CARLIFE_PACKAGES);
        List<String> noSystemApps = StartupFilterManager.getInstance().getStringListInto("no_system_process_force_cast_list", CAMERA_PACKAGES);
        if (systemApps.contains(procDetailInfo.pkgName)) {
            isSystemApp = true;
        } else if (noSystemApps.contains(procDetailInfo.pkgName)) {
            isSystemApp = false;
        }
        if (isSystemApp) {
            killSystemProcesses(staticList, dynamicList, filterList, record, procDetailInfo);
        } else {
            killByStopType(staticList, dynamicList, filterList, record, procDetailInfo);
        }
    }

    /**
     * Configured packages are force-stopped outright. Otherwise a running process of the package
     * and user is killed when it is named in the force-kill list. Failing that, it is killed when
     * no rule skips it, isExpRom is false and its package and user appear in the running-app
     * depends list.
     */
    private void killSystemProcesses(ProcessFilterRules staticList, ProcClearPolicy dynamicList,
                                     ProcessFilter filterList, ClearRecord record, ProcDetailInfo procInfo) {
        List<String> forceStopApps = StartupFilterManager.getInstance().getStringListInto("swipe_up_force_stop_system_pkgs", defaultForceStopSystemPkgs);
        if (forceStopApps.contains(procInfo.pkgName)) {
            recordClearInfo(record, procInfo, 2, getBaseLevel());
            ClearSystemService.forceStop(context, procInfo.pkgName, procInfo.userId, getBaseLevel(),
                    getEffectiveLevel(), buildFileKey(procInfo.pkgName, procInfo.userId), "swipe up");
            return;
        }
        List<ProcDetailInfo> runningAppList = getRunningProcesses();
        if (CollectionUtils.isEmpty(runningAppList)) {
            Logger.warn(logTag, "runningAppList is empty");
            return;
        }
        // When swipe_up_kill_system_audio_enabled is false the list stays empty, so
        // isNotInProcessList returns true and only force-kill-listed processes die.
        boolean enableWhiteList = ClearConfigHelper.getInstance().getPrefBoolean("swipe_up_kill_system_audio_enabled", true);
        List<AppCareInfo> filters = new ArrayList<>();
        if (enableWhiteList) {
            filters = SystemResState.getRunningAppDepends();
        }
        List<String> forceKillProcNames = StartupFilterManager.getInstance().getStringListInto("swipe_up_force_kill_system_process", defaultForceKillSystemProcs);
        for (ProcDetailInfo procDetailInfo : runningAppList) {
            if (procInfo.userId != procDetailInfo.userId
                    || !procInfo.pkgName.equals(procDetailInfo.pkgName)) {
                continue;
            }
            // The force-kill list is checked before shouldSkipByRules, so a listed process is
            // killed even when a rule would keep it.
            if (forceKillProcNames.contains(procDetailInfo.procName)) {
                recordClearInfo(record, procDetailInfo, 1,
                        getBaseLevel());
                ClearSystemService.killAndRecord(procDetailInfo.pid, procDetailInfo.uid, procDetailInfo.procName,
                        procDetailInfo.adj, getBaseLevel(), getEffectiveLevel(), buildKey(procDetailInfo), "swipe up");
            } else if (!shouldSkipByRules(staticList, dynamicList, procDetailInfo)) {
                if (isExpRom) {
                    Logger.debugAssert(logTag, "handleSystemAppProcesses current is exp rom, skip to kill");
                } else if (!isNotInProcessList(procDetailInfo, filters)) {
                    recordClearInfo(record, procDetailInfo, 1,
                            getBaseLevel());
                    ClearSystemService.killAndRecord(procDetailInfo.pid, procDetailInfo.uid, procDetailInfo.procName,
                            procDetailInfo.adj, getBaseLevel(), getEffectiveLevel(), buildKey(procDetailInfo), "swipe up");
                }
            }
        }
    }

    /**
     * Recent tasks are fetched for the current user id and then filtered by the line's user id and
     * package. A match whose top activity differs from the swiped activity returns true.
     */
    private boolean hasOtherTasks(ProcDetailInfo procDetailInfo) {
        final int currentUserId = NativeMethodWrapper.getCurrentUser();
        List<ActivityManager.RecentTaskInfo> activityList = RecentTaskUtils.getAllRecentTasks(currentUserId);
        for (ActivityManager.RecentTaskInfo info : activityList) {
            if (info.baseIntent != null && info.baseIntent.getComponent() != null) {
                String packageName = info.baseIntent.getComponent().getPackageName();
                if (procDetailInfo.pkgName.equals(packageName) && info.userId == procDetailInfo.userId
                        && !matchesTopActivity(procDetailInfo.activityName, info)) {
                    return true;
                }
            }
        }
        Logger.debugAssert(logTag, "only one task.");
        return false;
    }


    /**
     * Only configured packages are tracked. Two swipes within continuous_swipe_up_interval
     * (default 60000 ms) count as continuous, and the entry is then removed so the next swipe
     * starts a new pair. Example: swipes at 100000, 130000 and 140000 ms give false (stored), true
     * (removed) and false (stored again).
     */
    private boolean isContinuousSwipe(ProcDetailInfo info) {
        if (info == null) {
            return false;
        }
        List<String> pkgList = ClearConfigHelper.getInstance().getStringListInto("continuous_swipe_up_special_handing_package", wechatPackages);
        if (!CollectionUtils.contains(pkgList, info.pkgName)) {
            return false;
        }
        Long lastTime = continuousSwipeTimes.get(info.pkgName, info.userId);
        // A missing entry becomes 0, which the oldTime > 0 test treats as no earlier swipe.
        long oldTime = lastTime != null ? lastTime : 0L;
        long nowTime = SystemClock.elapsedRealtime();
        boolean continuous = oldTime > 0
                && (nowTime - oldTime)
                < ClearConfigHelper.getInstance().getPrefInt("continuous_swipe_up_interval", 60000);
        if (continuous) {
            continuousSwipeTimes.remove(info.pkgName, info.userId);
        } else {
            continuousSwipeTimes.put(info.pkgName, info.userId, nowTime);
        }
        return continuous;
    }

    /**
     * Wraps the current user's recent-task locks as matchers and returns true on the first one
     * that matches the process.
     */
    private boolean isLockedInRecentTask(ProcDetailInfo info) {
        List<ProcMatcher> matcherList = ProcessInfoMatcher.wrapProcessInfos(
                CommonFilterList.getCurrentUserRecentLocks()
        );
        for (ProcMatcher matcher : matcherList) {
            if (matcher.matches(info)) {
                Logger.debugAssert(logTag, info.pkgName + " is locked in recent task");
                return true;
            }
        }
        return false;
    }


    /**
     * 是否在播放音乐
     *
     * @param info {@link AppCareInfo}
     * @return true: 播放音乐
     */
    private boolean isAudioPlaying(AppCareInfo info) {
        // Only packages in swipe_up_audio_special_handing_package are checked. For those, the
        // result is whether SystemResState.getRunningAppDepends() contains an entry equal to this
        // AppCareInfo built from package and uid.
        if (info == null) {
            return false;
        }
        List<String> pkgList = ClearConfigHelper.getInstance().getStringListInto("swipe_up_audio_special_handing_package", wechatPackages);
        if (!CollectionUtils.contains(pkgList, info.getPackageName())) {
            return false;
        }
        List<AppCareInfo> pkgInfos = SystemResState.getRunningAppDepends();
        if (CollectionUtils.isEmpty(pkgInfos)) {
            return false;
        }
        return CollectionUtils.contains(pkgInfos, info);
    }

    /**
     * 是否需要跳过结束
     *
     * @param procInfo   进程信息
     * @param filterList {@link ProcessFilter}
     * @return true:跳过结束
     */
    private boolean isSpecialKillExempt(ProcDetailInfo procInfo, ProcessFilter filterList) {
        // Exempt only when both hold: the package is boot-allowed and the filter protects this
        // process name.
        return StartupFilterManager.getInstance().isBootAllowed(procInfo.pkgName)
                && filterList.isProtected(procInfo.procName);
    }


    /**
     * 是否需要跳过执行
     *
     * @param staticList  静态名单
     * @param dynamicList 动态名单
     * @param procInfo    {@link ProcDetailInfo}
     */
    boolean shouldSkipByRules(ProcessFilterRules staticList, ProcClearPolicy dynamicList, ProcDetailInfo procInfo) {
        // A missing list counts as a reason to skip, so this check never lets a kill through
        // without both lists.
        if (null == staticList || null == dynamicList) {
            Logger.error(logTag, "skip rt for static or dynamic list null!");
            return true;
        }
        // Dynamic rule groups 7 and 4 are checked first, then every static rule type but 6. Any match
        // other than -1 skips the process.
        int ruleType = dynamicList.resolveGroupIn(
                Arrays.asList(7, 4),
                procInfo, true);

        if (ruleType != -1) {
            logSkipInfo("skip k ", procInfo, ruleType, null);
            return true;
        }
        ruleType = staticList.findOtherKeepType(procInfo, 6);
        if (ruleType != -1) {
            logSkipInfo("skip k ", procInfo, ruleType, null);
            return true;
        }
        return false;
    }

    /**
     * 滑动上滑清理
     */
    void clearSwipeUpList(Bundle params) {
        // Early returns here happen before the UX flag is set, so they leave no state behind. The
        // config must load before the list is read.
        if (params == null) {
            Logger.warn(logTag, "params is null");
            return;
        }
        if (!isClearAllowed()) {
            return;
        }
        if (!loadClearConfig("swipeup_forcestop_clear", 40)) {
            Logger.warn(logTag, "initAction is invalid");
            return;
        }
        ArrayList<String> list = params.getStringArrayList("list");
        if (list == null) {
            Logger.warn(logTag, "string list is null");
            return;
        }
        // Marks the calling thread as UX for the length of the clear. Both the null-list return
        // below and the normal end clear the flag again.
        ClearSystemService.setUxThread(Process.myTid(), true);
        Logger.debugAssert(logTag, "start clear, list=" + list.toString());
        ProcessFilterRules staticList = createStaticList();
        ProcClearPolicy dynamicList = createDynamicList();
        if (null == staticList || null == dynamicList) {
            ClearSystemService.setUxThread(Process.myTid(), false);
            Logger.warn(logTag, "skip for static or dynamic list null!");
            return;
        }
        ProcessFilter filterList = buildFilter();
        final ClearRecord record = new ClearRecord(logTag, getEffectiveLevel());

        record.markTime(ClearRecord.TimingEvent.CLEAR_ACTION_START);
        {
            // Refreshes the process cache once before any line is handled. A null snapshot leaves
            // the cache unchanged.
            List<ProcDetailInfo> procDetailInfos = getRunningProcesses();
            if (procDetailInfos != null) {
                updateProcessCache(procDetailInfos);
            }
        }
        record.markTime(ClearRecord.TimingEvent.EXECUTE_KILL_START);
        // Lines are handled in list order and all share one record, which is reported once after
        // the loop.
        for (String line : list) {
            handleKillLine(line, staticList, dynamicList, filterList, record);
        }
        record.markTime(ClearRecord.TimingEvent.CLOSE_OUT_WORK_START);
        record.markTime(ClearRecord.TimingEvent.CLEAR_ACTION_COMPLETE);
        notifyRecordsChanged(0, record, null);

        ClearSystemService.setUxThread(Process.myTid(), false);
    }

    @Override
    public void onAction(int what, Bundle params) {
    }

    private static class SingletonHolder {
        @SuppressLint("StaticFieldLeak")
        private static final SwipeUpClearAction INSTANCE = new SwipeUpClearAction();
    }

    /**
     * Private, so the holder's instance is the only one.
     */
    private SwipeUpClearAction() {
        super("SwipeUpClearAction");
    }

}
