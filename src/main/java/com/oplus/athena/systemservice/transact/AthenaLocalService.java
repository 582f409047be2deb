/*
 * Bridges system-server calls into the Athena memory and process-management components. transact
 * checks an interface token, then maps integer codes 0 to 9 to methods that read their arguments
 * from a Bundle and write replies into the result Bundle under fixed keys. releaseMemory builds a
 * chain of checker parameters from the memory and swap targets before handing it to EvriToAction.
 * The notify callbacks forward system events either to the owning service's dynamic-receiver
 * methods or to SystemStateDispatcher as on/off states. The picture-in-picture callbacks share
 * pipTaskId, so removing the recorded task turns that state off.
 */
package com.oplus.athena.systemservice.transact;

import android.app.ApplicationExitInfo;
import android.os.Bundle;

import com.oplus.app.PackageStateInfo;
import com.oplus.athena.systemservice.AthenaKillerManagerService;
import com.oplus.athena.systemservice.action.pelnovia.PelnoViaManager;
import com.oplus.athena.systemservice.action.prockill.TerminateObserverManager;
import com.oplus.athena.systemservice.state.StateManager;
import com.oplus.athena.systemservice.state.SystemStateDispatcher;

import checker.ReleaseParam;
import checker.FastClearParam;
import checker.SwapClearParam;
import app.clear.ClearConfigHelper;
import app.exit.DalvikMemTracker;
import app.jalsator.JalsaTorManager2;
import app.util2.Logger;
import memory.MemoryUtil;
import app.athena.action.EvriToAction;
import app.dcs.SpecialClearStatistics;
import app.util.CommonUtils;

import java.util.Map;

import oplus.app.AthenaServiceInternal;

/**
 * Receives AthenaServiceInternal calls and forwards them to AthenaKillerManagerService and its managers.
 * transact dispatches numbered codes to the methods below.
 */
public class AthenaLocalService extends AthenaServiceInternal {
    /**
     * Owning service; it receives clear requests, exit records, the swap-low state and the
     * forwarded system notifications.
     */
    private final AthenaKillerManagerService service;
    // Task id of the current picture-in-picture window, -1 if none
    private int pipTaskId = -1;

    public AthenaLocalService(AthenaKillerManagerService athenaService) {
        this.service = athenaService;
    }

    /**
     * Returns -1 for a null config; otherwise it hands the bundle to handleStartCommand and
     * returns 100, whatever that call does.
     */
    public int clearProcess(Bundle config) {
        if (config == null) {
            return -1;
        }
        Logger.error("AthenaLocalService", "clearProcess,config:" + config);
        service.handleStartCommand(config);
        return 100;
    }

    /**
     * Returns -1 when the config or its "type" is missing and 0 once the request has been handed
     * to JalsaTorManager2.
     */
    public int compressProcess(Bundle config) {
        if (config == null) {
            return -1;
        }
        Logger.error("AthenaLocalService", "compressProcess, config" + config);
        String sceneStr = config.getString("type");
        if (sceneStr == null) {
            Logger.error("AthenaLocalService", "un-support compress scene, config:" + config);
            return -1;
        }
        // Only the presence of "type" is checked; the whole bundle, not the extracted string, is
        // forwarded.
        JalsaTorManager2.getInstance().handleCompressRequest(config);
        return 0;
    }

    /**
     * Exposed to callers through transact code 5, which writes the answer under "result".
     */
    public boolean isPelnoVia(String pkg, int uid) {
        return PelnoViaManager.getInstance().isAllowPelnoVia(pkg, uid);
    }

    public void handleAppExit(ApplicationExitInfo info, Bundle appendInfo) {
        service.recordAppExitInfo(info, appendInfo);
    }

    /**
     * Branches on "type": speed clear, quick-start swap level, or a checker-driven release.
     * Returns -1 only for a null config; every other path returns 0, even when no checker is
     * built.
     */
    public int releaseMemory(Bundle config) {
        Map<Integer, Integer> sortKV;
        ReleaseParam memoryChecker;
        if (config == null) {
            return -1;
        }
        EvriToAction evriToAction = EvriToAction.getInstance();
        String type = config.getString("type");
        if ("speed".equals(type)) {
            // Sets onlyKill on the caller's own bundle before it goes to requestSpeedClear.
            config.putBoolean("onlyKill", true);
            EvriToAction.getInstance().releaseController.requestSpeedClear(config);
        } else if ("performance_quick_start".equals(type)) {
            // Level defaults to 2, and swap-low is set only when level is exactly 1; for example,
            // level 2 or a missing level passes false.
            int level = config.getInt("level", 2);
            service.setSwapLowState(level == 1);
            Logger.info("AthenaLocalService", type + " level is " + level);
        } else {
            int requestId = config.getInt("requestId");
            // Preference-backed fallbacks (defaults 500 for system apps, 99 for others), used only
            // when the bundle has no adj_system or adj_no_system and no ceiling entry is found.
            int adjSysNeedForce = ClearConfigHelper.getInstance().getPrefInt("memory_guard_skip_system_app_min_adj", 500);
            int adjNoSysNeedForce = ClearConfigHelper.getInstance().getPrefInt("memory_guard_adj_threshold", 99);
            int clearType = evriToAction.parseClearType(type);
            boolean isFastClear = evriToAction.isFastClearType(clearType);
            // The configured sort rule as an integer-keyed map, falling back to the default rule;
            // it serves the ceiling lookups below and is passed to EvriToAction.releaseMemory.
            sortKV = CommonUtils.toIntKeyMap(ClearConfigHelper.getInstance().getIntMapInto("memory_guard_proc_sort_rule", evrito.EvriToAction.defaultSortRule));
            memoryChecker = null;
            // -1 marks that no memory target was sent, so no FastClearParam is built.
            int purposeMemory = config.getInt("purposeMemory",-1);
            if (purposeMemory != -1) {
                // Passed on to the checker as its trigger level
                int triggerMemory = config.getInt("triggerMemory");
                int appcareThreshold = config.getInt("appcareThreshold");
                // Available memory is sampled once here and stored in the checker.
                long availMem = MemoryUtil.getAvailableMemoryMb();
                // appcareThreshold is looked up in sortKV; a null result falls back to
                // adjSysNeedForce, and an explicit adj_system in the bundle overrides both.
                Integer ceilingKey = CommonUtils.ceilingValue(appcareThreshold, sortKV);
                int adjSystem = config.getInt("adj_system", ceilingKey != null ? ceilingKey : adjSysNeedForce);
                int adjNoSystem = config.getInt("adj_no_system", adjNoSysNeedForce);
                memoryChecker = new FastClearParam(triggerMemory, purposeMemory, appcareThreshold, adjSystem, adjNoSystem, availMem);
                // Counted per appcareThreshold, and only when a memory target was given.
                SpecialClearStatistics.getInstance().recordTriggerCount(appcareThreshold);
            }
            // Same pattern for swap: -1 means no swap target was sent.
            int purposeUsedSwapPercent = config.getInt("purposeUsedSwapPercent", -1);
            if (purposeUsedSwapPercent != -1) {
                int triggerUsedSwapPercent = config.getInt("triggerUsedSwapPercent");
                int releaseSwapSize = config.getInt("releaseSwapSize");
                int swapAppcareThreshold = config.getInt("swapAppcareThreshold");
                Integer ceilingKey2 = CommonUtils.ceilingValue(swapAppcareThreshold, sortKV);
                int adjSystem2 = config.getInt("adj_system", ceilingKey2 != null ? ceilingKey2 : adjSysNeedForce);
                int adjNoSystem2 = config.getInt("adj_no_system", adjNoSysNeedForce);
                SwapClearParam swapChecker = new SwapClearParam(triggerUsedSwapPercent, purposeUsedSwapPercent, releaseSwapSize, adjSystem2, adjNoSystem2, swapAppcareThreshold);
                // The swap checker is chained onto the memory checker and the result replaces
                // memoryChecker. With both targets the two are linked; with only a swap target,
                // chain receives null; with neither, memoryChecker stays null.
                memoryChecker = swapChecker.chain(memoryChecker);
            }
            // Null here means neither purposeMemory nor purposeUsedSwapPercent was present, so the
            // request is only logged.
            if (memoryChecker != null) {
                Logger.warn("AthenaLocalService", "requestId:" + requestId + ", type:" + type + ", [" + memoryChecker.describe() + "]");
                evriToAction.releaseMemory(requestId, memoryChecker, isFastClear, clearType, sortKV);
            } else {
                Logger.warn("AthenaLocalService", "requestId:" + requestId + ", type:" + type + ", memoryChecker is null");
            }
        }
        return 0;
    }

    /**
     * Ignores config and returns true after logging.
     */
    public boolean updateProcKillConfig(Bundle config) {
        Logger.error("AthenaLocalService", "updateProcKillConfig");
        return true;
    }

    @Override
    public boolean transact(int code, Bundle params, Bundle result, int flags) {
        // Runs before any code is handled: a missing or different InterfaceToken throws
        // SecurityException. params must be non-null because getString is called on it.
        if (!"com.oplus.exsystemservice.athena.AthenaService".equals(params.getString("InterfaceToken"))) {
            throw new SecurityException("Binder invocation to an incorrect interface");
        }
        switch (code) {
            case 0: {
                // Each reply key is named after its method; note that clearProcess reads "config"
                // while releaseMemory below reads "levelParam".
                result.putInt("clearProcess", clearProcess(params.getBundle("config")));
                return true;
            }
            case 1: {
                result.putInt("releaseMemory", releaseMemory(params.getBundle("levelParam")));
                return true;
            }
            case 2: {
                // Nothing is written to result for this code.
                handleAppExit(params.getParcelable("info"), params.getBundle("appendInfo"));
                return true;
            }
            case 3: {
                result.putBoolean("updateProcKillConfig", updateProcKillConfig(params.getBundle("config")));
                return true;
            }
            case 4: {
                result.putInt("compressProcess", compressProcess(params.getBundle("config")));
                return true;
            }
            case 5: {
                String pkg = params.getString("pkgName");
                int uid = params.getInt("uid");
                result.putBoolean("result", isPelnoVia(pkg, uid));
                return true;
            }
            case 6: {
                // Index 0 is the total and index 1 the free swap size, in MB.
                int[] zramStat = MemoryUtil.getSwapSizesMb();
                result.putInt("zramTotal", zramStat[0]);
                result.putInt("zramFree", zramStat[1]);
                return true;
            }
            case 7: {
                int pid = params.getInt("pid");
                // The value stored under "uid" is passed as the terminate state.
                int state = params.getInt("uid");
                boolean isRegister = params.getBoolean("isRegister");
                TerminateObserverManager.getInstance().onTerminateStateChanged(pid, state, isRegister);
                return true;
            }
            case 8: {
                int pid = params.getInt("pid");
                // The "reason" string is passed as the second argument to onRequestTerminate.
                String processName = params.getString("reason");
                TerminateObserverManager.getInstance().onRequestTerminate(pid, processName);
                return true;
            }
            case 9: {
                // Package, uid and process name come from the nested "activityThread" bundle,
                // while pid, dalvik sizes and uptime come from the top-level params; a missing
                // nested bundle throws NullPointerException.
                Bundle subBundle = params.getBundle("activityThread");
                String packageName = subBundle.getString("pkgName");
                int uid = subBundle.getInt("uid");
                String processName = subBundle.getString("procName");
                int pid = params.getInt("pid");
                long dalvikMax = params.getLong("dalvikMax");
                long dalvikUsed = params.getLong("dalvikUsed");
                long appRunningTime = params.getLong("uptime");
                DalvikMemTracker.getInstance().recordDalvikMem(packageName, uid, processName, pid, dalvikMax, dalvikUsed, appRunningTime);
                return true;
            }
        }
        // Unknown codes fall through, leave result untouched and still return true.
        return true;
    }

    @Override
    public void notifyDateChanged() {
        service.unregisterDynamicReceiver();
    }

    @Override
    public void notifyProcessDied(int pid, int uid) {
        service.sendDynamicReceiverPair(pid, uid);
    }

    @Override
    public void notifyUidActive(int uid) {
        service.sendDynamicReceiverInt(uid);
    }

    @Override
    public void notifyUidGone(int uid, boolean disable) {
        service.sendDynamicReceiverIntFlag(uid, disable);
    }

    @Override
    public void notifyUidIdle(int uid, boolean disable) {
        service.sendDynamicReceiverIntFlagAlt(uid, disable);
    }

    @Override
    public void notifyForegroundActivitiesChanged(int pid, int uid, boolean foregroundActivities) {
    }

    @Override
    public void notifyScreenStatusChanged(boolean isScreenOn) {
        service.sendDynamicReceiverFlag(isScreenOn);
    }

    @Override
    public void notifyTaskRemoved(int taskId) {
        // Acts only when the removed task is the one recorded by notifyPipStatusChanged; it then
        // turns off state 13 for every package StateManager currently reports in that state.
        if (pipTaskId == taskId) {
            for (PackageStateInfo piPStatusInfo : StateManager.getInstance().getPackageStates(13)) {
                SystemStateDispatcher.getInstance().notifyStateOff(13, piPStatusInfo.getPackageName(), piPStatusInfo.getUid());
            }
        }
    }

    @Override
    public void notifyWallPaperChanged(Bundle params) {
        // The "open" flag selects on or off for state 12, with the package and uid taken from the
        // bundle.
        int fgUid = params.getInt("uid");
        String pkgName = params.getString("packageName");
        if (params.getBoolean("open")) {
            SystemStateDispatcher.getInstance().notifyStateOn(12, pkgName, fgUid);
        } else {
            SystemStateDispatcher.getInstance().notifyStateOff(12, pkgName, fgUid);
        }
    }

    @Override
    public void notifyTopAppChanged(Bundle topApp) {
    }
    @Override
    public void notifyPipStatusChanged(Bundle params) {
        // On open, the bundle carries a user id under "userId", which getPackageUid turns into the
        // package uid before dispatch. The taskId is remembered so that notifyTaskRemoved can
        // match it.
        if (params.getBoolean("open")) {
            int uid = params.getInt("userId");
            String pkgName = params.getString("packageName");
            int pkgUid = CommonUtils.getPackageUid(pkgName, uid);
            SystemStateDispatcher.getInstance().notifyStateOn(13, pkgName, pkgUid);
            pipTaskId = params.getInt("taskId");
            return;
        }
        // On close, the bundle's package is not used: state 13 is turned off for every package
        // StateManager reports in that state, and pipTaskId is left unchanged.
        for (PackageStateInfo piPStatusInfo : StateManager.getInstance().getPackageStates(13)) {
            SystemStateDispatcher.getInstance().notifyStateOff(13, piPStatusInfo.getPackageName(), piPStatusInfo.getUid());
        }
    }

    @Override
    public void notifyPackageStatusChanged(Bundle packageStatusInfo) {
        service.sendDynamicReceiverBundle(packageStatusInfo);
    }

    @Override
    public void notifyFgServiceStatusChanged(Bundle foregroundServiceInfo) {
        int uid = foregroundServiceInfo.getInt("uid");
        String pkgName = foregroundServiceInfo.getString("packageName");
        // The "open" flag selects on or off for state 2 for the given package and uid.
        if (foregroundServiceInfo.getBoolean("open")) {
            SystemStateDispatcher.getInstance().notifyStateOn(2, pkgName, uid);
        } else {
            SystemStateDispatcher.getInstance().notifyStateOff(2, pkgName, uid);
        }
    }
}
