/*
 * Runs a one-key memory clean that arrives as a Bundle and executes on a single handler looper.
 * postIntent queues handleIntent, and dispatchIntent either forwards a scene-change notice or
 * validates the caller, loads its "one_key#<caller>" policy and queues MSG_START_CLEAR. startClear
 * can first remove recent tasks. It then kills one group of running processes one by one and the
 * other grouped by package and user, and queues MSG_FORCE_CLOSE_ALL, which broadcasts and drops
 * the wake lock. parseBundleParams writes the filter fields (mFilterTaskInfo, mFilterApplist,
 * mCallPackage, mWake), and startClear reads them through isExempt, so a request must be parsed
 * before its clean runs.
 */
package app.athena.action;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.OplusActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.Process;
import android.os.Trace;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.Pair;

import com.oplus.app.athena.ClearRecord;
import com.oplus.app.athena.KeepRecord;
import com.oplus.app.athena.ProcDetailInfo;
import com.oplus.athena.systemservice.action.prockill.ProcKillManager;
import com.oplus.athena.systemservice.state.SystemStateManager;
import com.oplus.athena.systemservice.transact.AthenaAmManagerProxy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import app.athena.clear.AthenaClearCodes;
import app.clear.ClearConfigHelper;
import app.clear.StartupFilterManager;
import app.cleaner.ClearSystemService;
import app.cleaner.SystemResState;
import app.filter.ProcessFilter;
import app.helper.NativeMethodWrapper;
import app.policy.CareRule;
import app.util.CommonUtils;
import app.util2.Logger;
import handler.HandlerHolder;
import scene.AppEventBus;
import app.system.SystemAppsHelper;
import memory.MemoryUtil;
import recent.task.RecentTaskUtils;
import task.TaskFilter;

public class OnekeyClearEntry extends BaseProcessKiller {

    /**
     * Fallback list for the config key read in killProcesses; a process whose procName matches an
     * entry is kept with reason 6 instead of being killed.
     */
    private static final List<String> DEFAULT_SKIP_LIST = Collections.unmodifiableList(Arrays.asList("com.coloros.assistantscreen", "com.google.android.marvin.talkback", "com.tencent.soter.soterserver"));

    /**
     * 获取单例实例
     *
     * @return OnekeyClearEntry 单例实例
     */
    public static OnekeyClearEntry getInstance() {
        // The instance is built when InstanceHolder is first loaded, so class initialization
        // creates it exactly once.
        return InstanceHolder.INSTANCE;
    }
    /**
     * Set in startClear only when mWake is true, and released and nulled in forceCloseAll.
     */
    private PowerManager.WakeLock mWakeLock = null;
    /**
     * Caller package from the last accepted bundle; dispatchIntent builds the policy name and the
     * log tag from it.
     */
    private String mCallPackage = null;
    /**
     * Rebuilt on every accepted bundle from the caller's "filterapplist" plus the proxy skip list;
     * isFilteredPackage matches package names against it.
     */
    private ArrayList<String> mFilterApplist = null;
    /**
     * Stays null unless the bundle names a filter package or activity; it only applies to
     * processes of its own user id.
     */
    private TaskFilter mFilterTaskInfo = null;
    private boolean mWake = false;
    /**
     * Intents, clean runs, the closing broadcast and toast requests all run serially on this
     * handler's looper.
     */
    private final EntryHandler mEntryHandler = new EntryHandler(HandlerHolder.getInstance().getLooper());

    private OnekeyClearEntry() {
        super("OnekeyClearEntry");
    }

    /**
     * 筛选出pid在音频进程列表中的进程
     */
    private List<ProcDetailInfo> filterRunningProcs(Context context, List<ProcDetailInfo> processList) {
        // Keeps the input order and returns only entries whose pid appears in the audio pid list;
        // an empty audio list gives an empty result.
        List<ProcDetailInfo> result = new ArrayList<>();
        List<Integer> audioPids = SystemAppsHelper.getAudioPids(context);
        for (ProcDetailInfo info : processList) {
            if (audioPids.contains(info.pid)) {
                result.add(info);
            }
        }
        return result;
    }

    /**
     * 将 RecentTaskInfo 转换为 ProcDetailInfo
     */
    public static ProcDetailInfo toProcDetailInfo(ActivityManager.RecentTaskInfo taskInfo) {
        // When the base intent has no component, pkgName and activityName stay null and the
        // package record is looked up with a null key.
        String key = null, className = null;
        if (taskInfo.baseIntent.getComponent() != null) {
            key = taskInfo.baseIntent.getComponent().getPackageName();
            className = taskInfo.baseIntent.getComponent().getClassName();
        }
        final SystemStateManager.PackageRecord record = SystemStateManager.getInstance().getPackageRecord(key, taskInfo.userId);
        final ProcDetailInfo info = new ProcDetailInfo();
        info.pkgName = key;
        info.activityName = className;
        // Without a package record the uid is -1 and both system and persist are false.
        info.uid = record != null ? record.uid : -1;
        info.userId = taskInfo.userId;
        info.system = record != null && record.persistent;
        info.persist = record != null && ((record.flags & ApplicationInfo.FLAG_PERSISTENT) != 0);
        // pkgList always holds exactly this one package name, even when it is null.
        info.pkgList = Collections.singletonList(info.pkgName);
        return info;
    }

    /**
     * 按包名和用户分组后清理可清理的进程
     */
    private void groupAndKill(List<ProcDetailInfo> processInfoList, List<Pair<String, Integer>> ignoreList,
                              ProcessFilterRules filter, ProcClearPolicy dynamicProcessList,
                              ClearRecord record, KeepRecord keepRecord, ProcessFilter stateFilter) {
        final boolean isOnekeyClearType = isOneKeyClearType();
        int currentUserId = NativeMethodWrapper.getCurrentUser();
        Map<Pair<String, Integer>, List<ProcDetailInfo>> killFileMap = new ArrayMap<>();
        for (ProcDetailInfo info : processInfoList) {
            int userId = info.userId;
            // 仅处理当前用户的进程；当前用户为主用户时，999号用户也一并处理
            if (isOnekeyClearType && currentUserId != userId && (userId != 999 || currentUserId > 0)) {
                continue;
            }

            if (ignoreList.contains(Pair.create(info.pkgName, userId))) {
                continue;
            }

            // A process for which markForceStop returns true never enters a group.
            if (markForceStop(record, info)) {
                continue;
            }

            final var process = Pair.create(info.pkgName, userId);
            List<ProcDetailInfo> detailInfoList = killFileMap.get(process);
            // Once a package/user group exists, later processes join it without running shouldSkip
            // or decideKillFull, so the first process seen decides for the whole group.
            if (detailInfoList != null) {
                detailInfoList.add(info);
                continue;
            }
            // 检查是否需要跳过此进程
            if (shouldSkip(filter, dynamicProcessList, keepRecord, info, true)) {
                continue;
            }

            // 最终判定，返回3时加入清理分组
            int checkCode = decideKillFull(info, record, keepRecord, stateFilter,
                    null, false, getStateName(), !isSpecialMode());
            // Only result 3 opens a group; a rejected process opens none, so the next process of
            // the same package is checked again on its own.
            if (checkCode != 3) {
                continue;
            }

            if (!killFileMap.containsKey(process)) {
                List<ProcDetailInfo> list = new ArrayList<>();
                list.add(info);
                killFileMap.put(process, list);
            }
        }

        // Each group is passed to cleanProcesses as one list, so all processes of one package and
        // user are cleaned together.
        for (var list : killFileMap.entrySet()) {
            cleanProcesses(list.getValue(), record, true);
        }
    }

    /**
     * 逐个清理列表中未被过滤的进程
     */
    private void killProcesses(List<ProcDetailInfo> processInfoList,
                               List<Pair<String, Integer>> ignoreList, ProcessFilterRules processFilter,
                               ProcClearPolicy dynamicProcessList, List<ProcDetailInfo> audioProcessList,
                               ClearRecord record, KeepRecord keepRecord, ProcessFilter stateFilter) {
        // Processes with an adj below this value (default 500) are kept with reason 49 unless the
        // audio test at the end of the loop lets them through.
        final int systemAppMinAdj = ClearConfigHelper.getInstance().getPrefInt("one_key_skip_system_app_min_adj", 500);
        final List<String> killSkipProcList = StartupFilterManager.getInstance().getStringListInto("skip_onekey_clear_system_process_to_kill_list", DEFAULT_SKIP_LIST);
        List<ProcDetailInfo> systemAudioList = new ArrayList<>();
        // When the switch is off, the list stays empty and isNotInPkgList treats every process as
        // non-audio. Every process below the adj threshold is then kept.
        if (ClearConfigHelper.getInstance().getPrefBoolean("one_key_kill_system_audio_enabled", true)) {
            systemAudioList = audioProcessList;
        }

        final boolean isOnekeyClearType = isOneKeyClearType();
        int currentUserId = NativeMethodWrapper.getCurrentUser();

        for (ProcDetailInfo info : processInfoList) {
            int userId = info.userId;
            // 仅处理当前用户的进程；当前用户为主用户时，999号用户也一并处理
            if (isOnekeyClearType && currentUserId != userId && (userId != 999 || currentUserId > 0)) {
                continue;
            }

            // The match uses the exact process name, not the package name.
            if (killSkipProcList.contains(info.procName)) {
                recordKeep(keepRecord, info, 6);
                continue;
            }

            // 检查是否忽略
            if (ignoreList.contains(Pair.create(info.pkgName, info.userId))) {
                continue;
            }

            // 检查是否需要跳过此进程
            if (shouldSkipProcess(processFilter, dynamicProcessList, keepRecord, info)) {
                continue;
            }

            // Example: adj 200 is below 500, so the process is killed only if its package and user
            // match a running audio process and clearConfig.audio is off; otherwise it is kept
            // with reason 49.
            if (info.adj < systemAppMinAdj && isNotInPkgList(systemAudioList, info)) {
                recordKeep(keepRecord, info, 49);
                continue;
            }
            Trace.traceBegin(8L, "kill pid " + info.pid);
            // 直接杀死进程并记录
            recordClearInfo(record, info, 1, getBaseLevel());
            ClearSystemService.killAndRecord(info.pid, info.uid, info.procName,
                    info.adj, getBaseLevel(), getEffectiveLevel(), buildKey(info), getStateName());
            Trace.traceEnd(8L);
        }
    }

    /**
     * 检查是否为一键清理模式
     */
    private boolean isOneKeyClearType() {
        // Base levels 2, 16 and 31 count as one-key clears; only they limit both kill loops to the
        // current user and user 999.
        return getBaseLevel() == 2 || getBaseLevel() == 16 || getBaseLevel() == 31;
    }

    /** 检查包名是否在过滤列表中 */
    private boolean isFilteredPackage(String pkgName) {
        // An empty or null package name never matches.
        return !TextUtils.isEmpty(pkgName) && CommonUtils.matchesAny(pkgName, mFilterApplist);
    }

    /** 检查Activity是否在过滤任务列表中 */
    private boolean isFilteredActivity(String activityName, int userId) {
        // Both the user id and the activity name must match; a filter without an activity name
        // never matches here.
        if (mFilterTaskInfo == null || userId != mFilterTaskInfo.userId) {
            return false;
        }
        return mFilterTaskInfo.activityName != null && mFilterTaskInfo.activityName.equals(activityName);
    }

    /** 检查包名和用户是否在过滤任务列表中 */
    private boolean isFilteredPackageUser(String pkgName, int userId) {
        if (TextUtils.isEmpty(pkgName) || mFilterTaskInfo == null || userId != mFilterTaskInfo.userId) {
            return false;
        }
        // Matches the filter's own package or any package in its pkgList, always for the filter's
        // user only.
        return pkgName.equals(mFilterTaskInfo.pkgName) || CommonUtils.listContains(pkgName, mFilterTaskInfo.pkgList);
    }

    /** 当前配置是否开启了任务清理或提示 */
    private boolean isSpecialMode() {
        // Reads the policy held in clearConfig at call time; a null policy counts as not special.
        return clearConfig == null ? false : clearConfig.task || clearConfig.toast;
    }

    /** 指定配置是否开启了任务清理或提示 */
    private boolean isSpecialConfig(CareRule config) {
        // Used while parsing, before the caller's policy is loaded into clearConfig, to decide
        // whether ProcKillManager may start this kind of clean.
        return config == null ? false :  config.task || config.toast;
    }

    /**
     * 处理清理意图
     */
    private void handleIntent(Bundle bundle) {
        dispatchIntent(bundle);
    }

    /**
     * Returns false on a null bundle, a missing caller, a missing policy, or when a clean cannot
     * run now. In those cases it returns before touching the filter fields, so they keep the
     * previous request's values.
     */
    private boolean parseBundleParams(Bundle bundle) {
        if (bundle == null) {
            Logger.warn(logTag, "one key intent extras is null");
            return false;
        }

        final String caller = bundle.getString("caller_package", null);
        if (caller == null) {
            Logger.warn(logTag, "call package is null");
            return false;
        }

        // For a caller "com.example.app" this gives the policy name "one_key#com.example.app".
        final String configName = "one_key#" + caller;
        final CareRule config = ClearConfigHelper.getInstance().getPolicy(configName);
        if (config == null) {
            Logger.warn(logTag, "configName " + configName + " is not exist config");
            return false;
        }

        final boolean specialMode = isSpecialConfig(config);

        if (!ProcKillManager.getInstance().canRunClean(specialMode, false)) {
            Logger.warn(logTag, "clear_type= " + getBaseLevel() + " is running");
            return false;
        }

        mFilterTaskInfo = null;
        mFilterApplist = new ArrayList<>();

        String filterName = bundle.getString("KillAppFilterName", null);
        String filterActivityName = bundle.getString("KillAppFilterActivityName", null);
        // Without extras, the filter user is the current user and the task id is -1.
        int filterUserId = bundle.getInt("KillAppFilterUserId", NativeMethodWrapper.getCurrentUser());
        int filterTaskId = bundle.getInt("KillAppFilterTaskId", -1);
        String reason = bundle.getString("reason", null);
        // A TaskFilter is built only when a filter package or activity is given; the user id and
        // task id alone create none.
        if (filterName != null || filterActivityName != null) {
            mFilterTaskInfo = new TaskFilter(-1, filterUserId, filterTaskId, filterName, filterActivityName);
            Logger.debugAssert(logTag, "filter task info =" + mFilterTaskInfo);
        }

        mCallPackage = caller;
        mWake = bundle.getBoolean("need_wake_up", false);
        final ArrayList<String> list = bundle.getStringArrayList("filterapplist");
        if (list != null) {
            mFilterApplist.addAll(list);
        }
        // The proxy skip list is appended after the caller's own list, so both sets of packages
        // are exempt.
        mFilterApplist.addAll(AthenaAmManagerProxy.getInstance().getSkipList());

        Logger.info(logTag, "caller=" + mCallPackage + ", filter_task=" + mFilterTaskInfo + ", wake=" + mWake
                + ", filter_list=" + mFilterApplist + ", reason=" + reason);
        return true;
    }

    /**
     * The task is left in place if it is the front task, matches the custom filter activity, or
     * belongs to a package and user that is playing audio; otherwise it is removed by task id. A
     * task removed here is not added to the scanner's removed or kept lists.
     */
    private void removeTaskIfAllowed(ActivityManager.RecentTaskInfo taskInfo, ProcDetailInfo targetTask,
                                     ActivityManager.RunningTaskInfo currentTask, List<ProcDetailInfo> audioProcessList) {

        if (currentTask != null && currentTask.taskId == taskInfo.taskId) {
            Logger.warn(logTag, "id:" + taskInfo.taskId + " activity:" + targetTask.activityName + " is front task, skip to remove");
            return;
        }
        // 跳过自定义过滤的任务
        if (mFilterTaskInfo != null && mFilterTaskInfo.activityName != null && mFilterTaskInfo.activityName.equals(targetTask.activityName)) {
            Logger.warn(logTag, mFilterTaskInfo.activityName + " is custom filter task, skip to remove");
            return;
        }

        boolean skipByAudio = false;
        for (ProcDetailInfo audioProc : audioProcessList) {
            if (audioProc.pkgName.equals(targetTask.pkgName) && audioProc.userId == targetTask.userId) {
                skipByAudio = true;
                break;
            }
        }
        if (skipByAudio) {
            Logger.warn(logTag, "mini task contain audio, skip to remove");
            return;
        }
        Logger.debugAssert(logTag, "removeTask id:" + taskInfo.taskId + " activity:" + targetTask.activityName);

        ClearSystemService.unlockProcess(taskInfo.taskId);
    }

    private void sendRemoveTaskMessage(int reclaimedKB) {
        // A drop in free memory gives a negative value, which is sent as 0.
        if (reclaimedKB < 0) {
            reclaimedKB = 0;
        }
        Logger.debugAssert(logTag, "remove task, show user message!");
        // The message reaches requestReleaseMemory on the handler, carrying the kilobyte count in
        // arg1.
        Message msg = mEntryHandler.obtainMessage(EntryHandler.MSG_SHOW_MESSAGE);
        msg.arg1 = reclaimedKB;
        mEntryHandler.sendMessage(msg);
    }

    /**
     * The abmem switch is toggled only in special mode, read from the current clearConfig; the
     * filter switch is toggled on every call. It is set true in dispatchIntent and false in
     * forceCloseAll.
     */
    private void setProcKillRunning(boolean running) {
        if (isSpecialMode()) {
            ProcKillManager.getInstance().setAbmemSwitch(running);
        }
        ProcKillManager.getInstance().setFilterEnabled(running);
    }

    private void setRemovingTaskState(boolean running) {
        try {
            // Any exception is logged and swallowed, so a failed notify never aborts the task
            // scan.
            new OplusActivityManager().notifyAthenaOnekeyClearRunning(running ? 1 : 0);
        } catch (Exception e) {
            Logger.error("OnekeyClearEntry", "setOneKeyClearRemovingTaskState exception: " + e);
        }
    }

    /**
     * The log tag is the pretty name if given, or else the last 20 characters of the caller. A
     * 25-character package gives start 5 and keeps characters 5 to 24, and a 12-character one is
     * kept whole.
     */
    private void setCallerName(String prettyName, String callerPackage) {
        if (prettyName != null) {
            logTag = prettyName;
        } else if (callerPackage != null) {
            int end = callerPackage.length();
            int start = callerPackage.length() < 20 ? 0 : end - 20;
            logTag = callerPackage.substring(start);
        } else {
            logTag = "UNKNOWN_CALLER";
        }
    }

    /**
     * The amount is the kilobyte value that came from the toast message's arg1.
     */
    private void requestReleaseMemory(long reclaimedKB) {
        Bundle memoryBundle = new Bundle();
        memoryBundle.putString("action", "oplus.intent.action.REQUEST_APP_CLEAN_RUNNING");
        memoryBundle.putLong("releaseMem", reclaimedKB);
        sendTransactBundle(memoryBundle);
    }

    private boolean tryKeepByFilter(ProcessFilterRules filter, KeepRecord keepRecord, ProcDetailInfo info) {
        // A result of -1 means no keep rule applies; any other value is recorded as the keep
        // reason.
        int level = filter.findOtherKeepType(info, 6);
        if (level != -1) {
            recordKeep(keepRecord, info, level);
            return true;
        }
        return false;
    }

    /** 判断一个进程是否需要跳过 */
    private boolean shouldSkipProcess(ProcessFilterRules processFilter, ProcClearPolicy dynamicProcessList,
                                      KeepRecord keepRecord, ProcDetailInfo info) {
        // Missing inputs count as a skip, so a process is never killed without filters.
        if (processFilter == null || dynamicProcessList == null || info == null) {
            Logger.warn(logTag, "filter or process info is null, skip");
            return true;
        }

        // 尝试通过静态过滤
        if (tryKeepByFilter(processFilter, keepRecord, info)) return true;

        // 尝试通过动态过滤
        if (skipDynamicList(dynamicProcessList, keepRecord, info, true)) return true;

        // 检查豁免应用
        if (isExempt(keepRecord, info)) return true;
        return false;
    }

    /**
     * 判断进程是否不在音频进程列表中
     *
     * @param audioProcessList 音频进程列表
     * @param info             进程信息
     * @return true 如果进程不在音频列表中
     */
    private boolean isNotInPkgList(List<ProcDetailInfo> audioProcessList, ProcDetailInfo info) {
        // With clearConfig.audio set, the method returns true for every process, so audio playback
        // no longer spares a low-adj process in killProcesses.
        if (clearConfig.audio) {
            return true;
        }
        for (ProcDetailInfo audioProc : audioProcessList) {
            if (audioProc.pkgName.equals(info.pkgName) && audioProc.userId == info.userId) {
                return false;
            }
        }
        return true;
    }

    /**
     * The bundle is consumed only when extra_action is the scene-change action and a parameter
     * bundle is present; any other bundle returns false and goes on to the clean.
     */
    private boolean handleSceneChange(Bundle bundle) {
        if (bundle != null) {
            Logger.info("OnekeyClearEntry", "switchToSceneNotify bundle: " + bundle);
            final String action = bundle.getString("extra_action");
            if ("oplus.intent.action.SCENE_CHANGE_NOTIFY".equals(action)) {
                final Bundle p2 = bundle.getBundle("SCENE_CHANGE_NOTIFY_PARAM");
                if (p2 != null) {
                    EvriToAction.getInstance().handleSceneBroadcast(p2);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 发送强制关闭所有进程的广播
     */
    @SuppressLint("WrongConstant")
    private void forceCloseAll() {
        // Turns the kill switches off before broadcasting. Base level 35 then schedules the boot
        // memory step, and level 36 schedules MSG_SHUTDOWN 2000 ms later.
        setProcKillRunning(false);
        Intent intent = new Intent("android.intent.action.FORCE_CLOSE_ALL_PROCESS");
        intent.addFlags(16777216);
        context.sendBroadcast(intent, "oplus.permission.OPLUS_COMPONENT_SAFE");
        if (getBaseLevel() == 35) {
            BootMemOptimizer.getInstance().scheduleAfterKill();
        } else if (getBaseLevel() == 36) {
            // 2秒后发出通知
            Message msg = Message.obtain();
            msg.what = EntryHandler.MSG_SHUTDOWN;
            mEntryHandler.sendMessageDelayed(msg, 2000);
        }
        // The lock is released only if still held, because its 8-second timeout may already have
        // released it.
        if (mWakeLock != null) {
            if (mWakeLock.isHeld()) {
                mWakeLock.release();
            }
            mWakeLock = null;
        }
    }

    /**
     * 执行一键清理的主逻辑
     */
    private void startClear() {
        if (mWake) {
            // The 8000 ms timeout bounds the lock even when forceCloseAll never runs, as on the
            // early return below.
            mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "athena:onekeyclear_" + getBaseLevel() + "_wlk");
            mWakeLock.acquire(8000L);
        }

        // The UX-thread flag for this thread is set here and cleared on both exits of the method.
        ClearSystemService.setUxThread(Process.myTid(), true);
        final long startTime = System.currentTimeMillis();
        // Free memory in MB; it is the baseline both for the clear record and for the toast's
        // reclaimed amount.
        final long reclaimedBefore = MemoryUtil.getAvailableMemoryMb();

        Logger.warn(logTag, "[START] type=" + getBaseLevel() + ", mem=" + reclaimedBefore + "MB");

        // 初始化清理记录和保留记录
        final ClearRecord clearRecord = new ClearRecord(logTag, getEffectiveLevel(), reclaimedBefore);
        final KeepRecord keepRecord = new KeepRecord(logTag, getEffectiveLevel());
        clearRecord.markTime(ClearRecord.TimingEvent.CLEAR_ACTION_START);

        final List<ProcDetailInfo> allProcesses = getRunningProcesses();
        updateProcessCache(allProcesses);

        final ProcessFilterRules processFilter = createStaticList();  // 静态进程过滤器
        final ProcClearPolicy dynamicProcessList = createRuntimeList(); // 动态进程列表

        // This path returns before any kill, and MSG_FORCE_CLOSE_ALL is not queued on it.
        if (processFilter == null || dynamicProcessList == null) {
            ClearSystemService.setUxThread(Process.myTid(), false);
            Logger.error(logTag, "skip for static or dynamic list null!");
            return;
        }
        clearRecord.markTime(ClearRecord.TimingEvent.EXECUTE_KILL_START);

        // Filled only by the task step; when task clearing is off it stays empty.
        final List<Pair<String, Integer>> ignoreList = new ArrayList<>();
        final ProcessFilter stateFilter = buildFilter();
        final List<ProcDetailInfo> audioProcessList = filterRunningProcs(context, allProcesses);

        // ========== 第1步：处理最近任务 ==========
        if (clearConfig.task) {
            setRemovingTaskState(true);
            // 扫描最近任务，记录需要移除的进程和忽略对
            final RecentTaskScanner scanner = new RecentTaskScanner(this);
            scanner.scanRecentTasks(processFilter, dynamicProcessList, audioProcessList, clearRecord, keepRecord);
            setRemovingTaskState(false);
            ignoreList.addAll(scanner.getKeptPairs());

            // 分离FS-stop进程
            Pair<List<ProcDetailInfo>, List<ProcDetailInfo>> removedSplit = splitByForceCast(scanner.getRemovedProcs());
            // Removed-task processes in the first list are only recorded with kind 1. Those in the
            // second list are force-stopped with kind 2 unless skipFsCheck returns true.
            for (ProcDetailInfo p : removedSplit.first) {
                recordClearInfo(clearRecord, p, 1, getBaseLevel());
            }
            for (ProcDetailInfo p : removedSplit.second) {
                if (skipFsCheck(processFilter, dynamicProcessList, p, stateFilter)) {
                    recordClearInfo(clearRecord, p, 1, getBaseLevel());
                    continue;
                }
                // 对任务列表中的特殊进程，也需要执行force-stop来清理
                recordClearInfo(clearRecord, p, 2, getBaseLevel());
                ClearSystemService.forceStop(context, p.pkgName, p.userId, getBaseLevel(), getEffectiveLevel(), buildFileKeyOf(p), "removeTask");
            }
            // 通知移除任务完成，按配置提示用户
            postKillCleanup(reclaimedBefore * 1024 * 1024);
        }

        Logger.warn(logTag, "handle background process");
        // ========== 第2步：拆分进程列表 ==========
        Pair<List<ProcDetailInfo>, List<ProcDetailInfo>> bgFgSplit = splitByForceCast(allProcesses);

        // ========== 第3步：逐个清理第一组进程 ==========
        killProcesses(bgFgSplit.first, ignoreList, processFilter, dynamicProcessList, audioProcessList, clearRecord, keepRecord, stateFilter);

        // ========== 第4步：按包名和用户分组并清理 ==========
        groupAndKill(bgFgSplit.second, ignoreList, processFilter, dynamicProcessList, clearRecord, keepRecord, stateFilter);

        // ========== 第5步：处理孤立进程 ==========
        if (isSpecialMode() || getBaseLevel() == 1) {
            killOrphans(clearRecord);
        }
        // ========== 最后：结束工作 ==========
        clearRecord.markTime(ClearRecord.TimingEvent.CLOSE_OUT_WORK_START);
        // The message runs after startClear returns on the same looper, so the memory read below
        // is taken before the force-close broadcast.
        mEntryHandler.sendEmptyMessage(EntryHandler.MSG_FORCE_CLOSE_ALL);

        // 计算回收内存
        final long reclaimedAfter = MemoryUtil.getAvailableMemoryMb();
        computeReclaimed(clearRecord, reclaimedAfter);
        clearRecord.markTime(ClearRecord.TimingEvent.CLEAR_ACTION_COMPLETE);
        notifyRecordsChanged(0, clearRecord, keepRecord);

        ClearSystemService.setUxThread(Process.myTid(), false);

        Logger.warn(logTag, "[FINISH] type: " + getBaseLevel() + ", time=" + (System.currentTimeMillis() - startTime) + "ms, mem=" + reclaimedAfter);
    }

    /**
     * The finish broadcast is always sent; the toast message only when the policy asks for it.
     */
    private void postKillCleanup(long reclaimedBeforeBytes) {
        ProcKillManager.getInstance().sendFinishRemoveTaskBroadcast(context);
        // 配置要求提示时，发送提示消息
        boolean needShowToastMsg = clearConfig.toast;
        if (needShowToastMsg) {
            // The byte difference is converted to kilobytes before the int cast for arg1.
            final long reclaimed = MemoryUtil.getAvailableMemoryBytes() - reclaimedBeforeBytes;
            sendRemoveTaskMessage((int) (reclaimed / 1024));
        }
    }

    private void dispatchIntent(Bundle bundle) {
        // The tag is reset first so scene-change and rejection logs do not keep the previous
        // caller's name.
        logTag = "OnekeyClearEntry";
        // 处理场景变化通知
        if (handleSceneChange(bundle)) {
            return;
        }
        if (!isClearAllowed() || !parseBundleParams(bundle)) {
            return;
        }

        final String configName = "one_key#" + mCallPackage;
        final int athenaClearCode = AthenaClearCodes.getClearCode(mCallPackage);
        setCallerName(AthenaClearCodes.getClearNameForPackage(mCallPackage), mCallPackage);
        // If the policy fails to load, the filter fields have already been updated by
        // parseBundleParams, but no clean is queued.
        if (!loadClearConfig(configName, athenaClearCode)) {
            return;
        }

        // Must precede MSG_START_CLEAR; forceCloseAll at the end of the clean turns these switches
        // off again.
        setProcKillRunning(true);

        // 进行实质清理
        mEntryHandler.sendEmptyMessage(EntryHandler.MSG_START_CLEAR);
    }

    @Override
    public boolean isExempt(KeepRecord record, ProcDetailInfo info) {
        // Activity filter, package filter and filter list are tried in that order, each recorded
        // with reason 20; a null info is never exempt.
        if (info != null) {
            // 过滤任务中的Activity、包名及过滤列表中的包
            if (isFilteredActivity(info.activityName, info.userId)) {
                recordKeep(record, info, 20);
                return true;
            }
            if (isFilteredPackageUser(info.pkgName, info.userId)) {
                recordKeep(record, info, 20);
                return true;
            }
            if (isFilteredPackage(info.pkgName)) {
                recordKeep(record, info, 20);
                return true;
            }
        }
        return false;
    }

    @Override
    public void onAction(int action, Bundle params) {

    }

    /**
     * Null bundles are dropped; all others are handled on the handler looper rather than the
     * calling thread.
     */
    public void postIntent(final Bundle bundle) {
        if (bundle == null) {
            return;
        }
        mEntryHandler.post(() -> handleIntent(bundle));
    }

    /**
     * Messages: 1 requests memory release with KB in arg1, 2 runs a clean, 3 closes it out, 4
     * raises the delayed scene event.
     */
    private class EntryHandler extends Handler {

        static final int MSG_START_CLEAR = 2;
        static final int MSG_FORCE_CLOSE_ALL = 3;
        static final int MSG_SHOW_MESSAGE = 1;
        static final int MSG_SHUTDOWN = 4;

        public EntryHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SHOW_MESSAGE:
                    requestReleaseMemory((long) msg.arg1);
                    break;
                case MSG_START_CLEAR:
                    startClear();
                    break;
                case MSG_FORCE_CLOSE_ALL:
                    forceCloseAll();
                    break;
                case MSG_SHUTDOWN:
                    // Sent only for base level 36, 2 seconds after the force-close broadcast.
                    AppEventBus.getInstance().notifyScene(115, null);
                    break;
            }
        }
    }

    /**
     * 静态内部类持有单例实例
     */
    private static class InstanceHolder {
        @SuppressLint("StaticFieldLeak")
        private static final OnekeyClearEntry INSTANCE = new OnekeyClearEntry();
    }

    /**
     * 最近任务扫描器，用于扫描需要移除的任务
     */
    private static class RecentTaskScanner {

        private final OnekeyClearEntry mHost;
        private final String logTag;
        private final List<Pair<String, Integer>> keptPairs;
        private final List<ProcDetailInfo> removedProcs;

        public RecentTaskScanner(OnekeyClearEntry owner) {
            mHost = owner;
            keptPairs = new ArrayList<>();
            removedProcs = new ArrayList<>();
            // The tag is copied once, so later log-tag changes on the owner are not seen.
            logTag = owner.getTag();
        }

        public List<ProcDetailInfo> getRemovedProcs() {
            return removedProcs;
        }

        public List<Pair<String, Integer>> getKeptPairs() {
            return keptPairs;
        }

        /**
         * 扫描最近任务，分类为需要移除的和需要忽略的
         */
        public void scanRecentTasks(ProcessFilterRules processFilter, ProcClearPolicy dynamicProcessList,
                                    List<ProcDetailInfo> audioProcessList, ClearRecord compressRecord, KeepRecord keepRecord) {
            // Only recent tasks of the current user are scanned, and the front task is read once
            // before the loop.
            final int currentUserId = NativeMethodWrapper.getCurrentUser();
            final ActivityManager.RunningTaskInfo frontTaskInfo = RecentTaskUtils.getTopRunningTask();
            List<ActivityManager.RecentTaskInfo> recentTasks = RecentTaskUtils.getRecentTasks2(currentUserId);
            final List<String> myMiniPreActNames =
                ClearConfigHelper.getInstance().getStringListInto("mini_program_pre_activity_name",
                                                                  SystemResState.appBrandActivities);
            final List<String> myPlatformAppLauncherActName =
                    ClearConfigHelper.getInstance().getStringListInto("platform_app_launcher_pre_activity_name",
                                                                  SystemResState.launcherActivities);

            for (ActivityManager.RecentTaskInfo taskInfo : recentTasks) {
                final ProcDetailInfo detailInfo = toProcDetailInfo(taskInfo);

                // 检查是否需要跳过
                if (!mHost.skipByLists(processFilter, dynamicProcessList, keepRecord, detailInfo)) {
                    Logger.debugAssert(logTag, "removeTask:" + detailInfo.pkgName + ", uid:" + detailInfo.uid + ", userId:" + detailInfo.userId + ", id:" + taskInfo.taskId);

                    // 移除该任务
                    ClearSystemService.unlockProcess(taskInfo.taskId);
                    removedProcs.add(detailInfo);
                } else {
                    // 小程序或平台应用启动器的任务，按条件移除
                    if (CommonUtils.stringContainsAny(myMiniPreActNames, detailInfo.activityName) ||
                            CommonUtils.stringContainsAny(myPlatformAppLauncherActName, detailInfo.activityName)) {
                        mHost.removeTaskIfAllowed(taskInfo, detailInfo, frontTaskInfo, audioProcessList);
                    } else {
                        keptPairs.add(Pair.create(detailInfo.pkgName, detailInfo.userId));
                    }
                }
            }
        }
    }

}
