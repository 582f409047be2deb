/*
 * Clears super-app processes once the screen has stayed off for a minute. Every screen event
 * cancels the pending check and only screen-off schedules it again, so toggling the screen
 * restarts the wait. onIdle checks screen state and memory again, lifts the super apps' dynamic
 * protection, then kills each accepted process on its own before recording timing and reclaimed
 * memory.
 */
package app.athena.action;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;

import com.oplus.app.athena.ClearRecord;
import com.oplus.app.athena.KeepRecord;
import com.oplus.app.athena.ProcDetailInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import app.clear.ClearConfigHelper;
import app.filter.ProcessFilter;
import app.helper.DependUtils;
import app.util2.Logger;
import handler.HandlerHolder;
import memory.MemoryUtil;
import scene.AppEventBus;

/**
 * Super-app kill while the phone lies idle (clear code 26, "sapp_kill"). Screen off (scene 101)
 * arms a check a minute later; screen on (102) drops it. If the screen is still off and
 * available memory is under the super-app threshold (sapp_killer_mem_threshold), the processes of
 * the super apps (sapp_should_be_kill) are cleared under the "sapp_kill" policy, their recent-lock
 * protection lifted for this run as in the deep clear.
 */
public class IdleClearAction extends BaseProcessKiller {
    private static final int CLEAR_CODE = 26;
    private static final long IDLE_DELAY_MS = 60000L;

    private final Handler handler;
    /**
     * One fixed Runnable is kept so removeCallbacks can find and cancel the pending check; a fresh
     * lambda per post could not be removed.
     */
    private final Runnable idleCheck = this::onIdle;

    private IdleClearAction() {
        super("IdleClearAction");
        handler = new Handler(HandlerHolder.getInstance().getLooper());
    }

    private static class InstanceHolder {
        @SuppressLint("StaticFieldLeak")
        private static final IdleClearAction INSTANCE = new IdleClearAction();
    }

    public static IdleClearAction getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Both events are needed: without 102, a pending check would survive the screen turning on
     * until onIdle's own screen test.
     */
    public void register() {
        AppEventBus.getInstance().register(this, 101);
        AppEventBus.getInstance().register(this, 102);
    }

    @Override
    public void onAction(int event, Bundle data) {
        // Cancelling first keeps at most one check pending; a second screen-off resets the delay
        // to a full minute from that event.
        handler.removeCallbacks(idleCheck);
        if (event == 101) {
            handler.postDelayed(idleCheck, IDLE_DELAY_MS);
        }
    }

    private void onIdle() {
        // A guard in case the screen is interactive even though no screen-on event cancelled the
        // check.
        if (DependUtils.isScreenInteractive(context)) {
            return;
        }
        if (!ClearConfigHelper.getInstance().shouldSappClear(context)) {
            Logger.debugAssert(logTag, "memory is enough, no super app kill");
            return;
        }
        if (!isClearAllowed() || !loadClearConfig("sapp_kill", CLEAR_CODE)) {
            return;
        }
        // If the set is empty the loop clears nothing, yet the records are still built and sent.
        Set<String> superApps = ClearConfigHelper.getInstance().getConfigValueKeys();
        long before = MemoryUtil.getAvailableMemoryMb();
        ClearRecord clearRecord = new ClearRecord(logTag, getEffectiveLevel(), before);
        KeepRecord keepRecord = new KeepRecord(logTag, getEffectiveLevel());
        clearRecord.markTime(ClearRecord.TimingEvent.CLEAR_ACTION_START);
        List<ProcDetailInfo> procs = getRunningProcesses();
        updateProcessCache(procs);
        ProcessFilterRules staticList = createStaticList();
        ProcClearPolicy dynamicList = createDynamicList();
        // Only the super apps lose their dynamic protection, and only in this run's freshly
        // created list.
        dynamicList.removeFromGroup(new ArrayList<>(superApps));
        ProcessFilter filter = buildFilter();
        clearRecord.markTime(ClearRecord.TimingEvent.EXECUTE_KILL_START);
        List<ProcDetailInfo> cleaned = new ArrayList<>();
        for (ProcDetailInfo proc : procs) {
            // Processes of other packages are skipped before shouldSkip, so shouldSkip is
            // consulted only for super apps.
            if (!superApps.contains(proc.pkgName) || shouldSkip(staticList, dynamicList, keepRecord, proc, true)) {
                continue;
            }
            // Only a result of 3 marks the process for cleaning.
            if (decideKill(proc, clearRecord, keepRecord, filter, null, false, getStateName()) == 3) {
                cleaned.add(proc);
            }
        }
        // Each process is cleaned in its own one-element list, not grouped by package as in the
        // background clear.
        for (ProcDetailInfo proc : cleaned) {
            List<ProcDetailInfo> one = new ArrayList<>();
            one.add(proc);
            cleanProcesses(one, clearRecord, true);
        }
        clearRecord.markTime(ClearRecord.TimingEvent.CLOSE_OUT_WORK_START);
        computeReclaimed(clearRecord, MemoryUtil.getAvailableMemoryMb());
        clearRecord.markTime(ClearRecord.TimingEvent.CLEAR_ACTION_COMPLETE);
        notifyRecordsChanged(0, clearRecord, keepRecord);
        Logger.info(logTag, "[FINISH] type=" + getBaseLevel() + ", super apps=" + new ArrayList<>(superApps) + ", mem=" + before + "MB");
    }
}
