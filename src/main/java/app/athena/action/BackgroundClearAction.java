/*
 * Clears the cached processes of background apps right after an app switch. onAction runs on the
 * event caller's thread and only checks the event, the config switch and memory pressure before
 * posting clearBackground to a handler thread, where the real work happens. clearBackground takes
 * one snapshot of running processes, builds static and dynamic keep lists, groups accepted
 * processes by package and user, and kills each group after the scan ends, then computes reclaimed
 * memory and notifies listeners.
 */
package app.athena.action;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.ArrayMap;

import com.oplus.app.athena.ClearRecord;
import com.oplus.app.athena.KeepRecord;
import com.oplus.app.athena.ProcDetailInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.oplus.athena.systemservice.action.prockill.AppPredictManager;

import app.clear.ClearConfigHelper;
import app.filter.ProcessFilter;
import app.helper.NativeMethodWrapper;
import app.util.CollectionUtils;
import app.util2.Logger;
import app.welnenia.ProcessInfoMatcher;
import handler.HandlerHolder;
import memory.MemoryUtil;
import recent.task.MiniProgramRecentTaskProvider;
import scene.AppEventBus;

/**
 * Smart clear of background apps (clear code 30, "smart_clear"). After an app switch (scene 103),
 * when smart clear is on (config smart_clear_enabled) and available memory is under the
 * auto-clear threshold, the cached processes (adj 900 and above) of the other apps are cleared
 * under the "smart_clear" policy; the app just brought to the front and the
 * smart_clear_keep_recent most recent tasks are kept, and so are the apps the prediction service
 * names as the next to be opened (prockill AppPredictManager).
 */
public class BackgroundClearAction extends BaseProcessKiller {
    private static final int CLEAR_CODE = 30;
    /**
     * Processes whose adj is below this are skipped as too important; for example adj 700 stays,
     * while 900 or 906 may be cleared.
     */
    private static final int CACHED_APP_MIN_ADJ = 900;

    /**
     * Bound to the shared HandlerHolder looper, so clearBackground runs are queued on one thread
     * and run in posting order.
     */
    private final Handler handler;

    private BackgroundClearAction() {
        super("BackgroundClearAction");
        handler = new Handler(HandlerHolder.getInstance().getLooper());
    }

    private static class InstanceHolder {
        @SuppressLint("StaticFieldLeak")
        private static final BackgroundClearAction INSTANCE = new BackgroundClearAction();
    }

    public static BackgroundClearAction getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Only scene 103 is registered, so nothing is cleared until this has been called.
     */
    public void registerListeners() {
        AppEventBus.getInstance().register(this, 103);
    }

    @Override
    public void onAction(int event, Bundle data) {
        if (event != 103 || data == null) {
            return;
        }
        if (!ClearConfigHelper.getInstance().getBgClearEnabled()) {
            return;
        }
        // Memory is checked here, before posting, so a switch made while memory is plentiful
        // queues no work at all.
        if (!ClearConfigHelper.getInstance().shouldAutoClear(context)) {
            Logger.debugAssert(logTag, "memory is enough, no background clear");
            return;
        }
        // Null when the bundle lacks the key; then no process is skipped as the front app.
        final String frontPkg = data.getString("next_app_pkgname", null);
        handler.post(() -> clearBackground(frontPkg));
    }

    private void clearBackground(String frontPkg) {
        // Checked again on the handler thread; loadClearConfig is reached only when clearing is
        // allowed, by short-circuit evaluation.
        if (!isClearAllowed() || !loadClearConfig("smart_clear", CLEAR_CODE)) {
            return;
        }
        long before = MemoryUtil.getAvailableMemoryMb();
        ClearRecord clearRecord = new ClearRecord(logTag, getEffectiveLevel(), before);
        KeepRecord keepRecord = new KeepRecord(logTag, getEffectiveLevel());
        clearRecord.markTime(ClearRecord.TimingEvent.CLEAR_ACTION_START);
        List<ProcDetailInfo> procs = getRunningProcesses();
        updateProcessCache(procs);
        ProcessFilterRules staticList = createStaticList();
        ProcClearPolicy dynamicList = createDynamicList();
        int keepRecent = ClearConfigHelper.getInstance().getSmartClearKeepRecent();
        // With zero or a negative setting no recent-task condition is added; otherwise that many
        // recent apps of the current user go to the dynamic list under condition 26.
        if (keepRecent > 0) {
            dynamicList.addConditions(26, ProcessInfoMatcher.wrapProcessInfos(
                    new MiniProgramRecentTaskProvider(NativeMethodWrapper.getCurrentUser()).getRecentAppInfos(keepRecent)));
        }
        ProcessFilter filter = buildFilter();
        Map<String, List<ProcDetailInfo>> cleanGroups = new ArrayMap<>();
        clearRecord.markTime(ClearRecord.TimingEvent.EXECUTE_KILL_START);
        for (ProcDetailInfo proc : procs) {
            if (proc.adj < CACHED_APP_MIN_ADJ || TextUtils.equals(proc.pkgName, frontPkg)
                    || AppPredictManager.getInstance().isPredictedNextApp(proc.pkgName)) {
                continue;
            }
            // Groups are per package and user, so "com.a#0" and "com.a#10" are cleared separately.
            String key = proc.pkgName + "#" + proc.userId;
            List<ProcDetailInfo> group = cleanGroups.get(key);
            // Once a package's first process is accepted, its later cached processes join the
            // group without shouldSkip or decideKill; if the first one was rejected, the next is
            // judged on its own.
            if (group != null) {
                group.add(proc);
                continue;
            }
            if (shouldSkip(staticList, dynamicList, keepRecord, proc, true)) {
                continue;
            }
            // Only a result of 3 starts a group; any other result leaves the process running.
            if (decideKill(proc, clearRecord, keepRecord, filter, null, false, getStateName()) == 3) {
                group = new ArrayList<>();
                group.add(proc);
                cleanGroups.put(key, group);
            }
        }
        // Kills wait until the scan ends so each package's processes are cleaned in one call.
        for (List<ProcDetailInfo> group : cleanGroups.values()) {
            cleanProcesses(group, clearRecord, true);
        }
        clearRecord.markTime(ClearRecord.TimingEvent.CLOSE_OUT_WORK_START);
        // Read after all kills so the figure reflects what this run freed.
        computeReclaimed(clearRecord, MemoryUtil.getAvailableMemoryMb());
        clearRecord.markTime(ClearRecord.TimingEvent.CLEAR_ACTION_COMPLETE);
        notifyRecordsChanged(0, clearRecord, keepRecord);
        Logger.info(logTag, "[FINISH] type=" + getBaseLevel() + ", front=" + frontPkg + ", mem=" + before + "MB");
    }

    @Override
    public boolean isEnabled() {
        return ClearConfigHelper.getInstance().getBgClearEnabled();
    }
}
