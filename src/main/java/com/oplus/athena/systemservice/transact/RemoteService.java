/*
 * Binder stub that serves IAthenaService calls from other processes and forwards each call to the
 * part of the system service that owns the data. Kill, exit-info, CPU-time, memory-release and
 * dump calls go to the AthenaKillerManagerService given to the constructor. State queries and
 * state callbacks go to StateManager, and Athena callbacks go to AthenaCallbackManager. Cleanup
 * records and feature versions come from AthenaCleanManager, and swap queries go to
 * JalsaTorManager2. Several methods read the binder caller's uid and pid and use them for logging
 * or pass them on. A few interface methods return a constant without doing any work.
 */
package com.oplus.athena.systemservice.transact;

import android.app.ApplicationExitInfo;
import android.content.Context;
import android.os.Binder;
import android.os.Bundle;

import app.athena.notify.AthenaCleanManager;

import com.oplus.app.IAthenaExitInfoCallback;
import com.oplus.app.IAthenaKillCallback;
import com.oplus.app.IAthenaService;
import com.oplus.app.IStateCallback;
import com.oplus.app.PackageStateInfo;
import com.oplus.app.athena.DalvikMemInfo;
import com.oplus.app.athena.IAthenaCallback;
import com.oplus.athena.systemservice.state.ForceLimitPkgDcsTable;
import com.oplus.athena.systemservice.state.StateManager;
import com.oplus.athena.systemservice.AthenaKillerManagerService;

import app.exit.DalvikMemTracker;

import app.helper.NativeMethodWrapper;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.jalsator.JalsaTorManager2;

import app.util2.Logger;

import app.athena.action.AthenaKillNotifier;

import app.util.CollectionUtils;

import athena.core.AthenaContext;

import com.android.internal.os.BackgroundThread;

public class RemoteService extends IAthenaService.Stub {
    /**
     * Logging uses the service class name as its tag, so lines from this stub appear under that
     * name.
     */
    private static final String TAG = "AthenaKillerManagerService";
    private final Context mContext;
    private final AthenaKillerManagerService mService;

    public RemoteService(Context context, AthenaKillerManagerService service) {
        mContext = context;
        mService = service;
    }

    @Override
    public int getVersion() {
        return mService.getServiceVersion();
    }

    @Override
    public Map getPackageWithStates(List states) {
        return null;
    }

    /**
     * Kept for old callers: it reports success with true but applies nothing from the Bundle.
     */
    @Deprecated
    @Override
    public boolean updateProcKillConfig(Bundle bundle) {
        return true;
    }

    @Override
    public void updateAppExitTrackerParams(Bundle bundle) {
        // Passes the exit-tracker Bundle to setExitInfoConfig on the service.
        mService.setExitInfoConfig(bundle);
    }

    /**
     * Legacy kill entry: it passes -1 as the clear type and tags the request old_interface, with
     * the caller's uid and pid recorded in callerInfo.
     */
    @Deprecated
    @Override
    public int athenaKill(
            int uid, int pid, String pkg, int level, int flag) {
        // Read here because Binder.getCallingUid and getCallingPid describe the remote caller only
        // while this binder call is being handled.
        final int callingUid = Binder.getCallingUid();
        final int callingPid = Binder.getCallingPid();
        String callerInfo = "call from " + callingUid + "," + callingPid;
        return mService.killByRequest(pid, uid, pkg, level, flag, -1, callerInfo,
                "old_interface");
    }

    /**
     * Returns 0 without freezing anything.
     */
    @Override
    public int athenaFreeze(
            int pid, int uid, String pkg, int reason, int level) {
        return 0;
    }

    @Override
    /**
     * Arguments in the order the app's ClearUtils sends them: uid, pid, process or package name,
     * level (1 kills the pid, 2 force-stops the package), flag, clear type.
     */
    public int athenaKill2(int uid, int pid, String pkg,
                           int level, int flag, int clearType) {
        // Same path as athenaKill, but with the caller's clear type and the tag remoteservice
        // call.
        final int callingUid = Binder.getCallingUid();
        final int callingPid = Binder.getCallingPid();
        String callerInfo = "from " + callingUid + "," + callingPid;
        return mService.killByRequest(pid, uid, pkg, level, flag, clearType, callerInfo,
                "remoteservice call");
    }

    /**
     * Hands the whole Bundle list to killByBundles with the caller's uid and pid in callerInfo,
     * and returns its single int result.
     */
    @Override
    public int athenaKill3(List<Bundle> list) {
        final int callingUid = Binder.getCallingUid();
        final int callingPid = Binder.getCallingPid();
        String callerInfo = "remoteservice call from " + callingUid + "," + callingPid;
        return mService.killByBundles(list, callerInfo);
    }

    @Override
    public List<String> getActiveAppList() {
        return null;
    }

    @Override
    public void updateAppList(List<String> packages) {
        AthenaAmManagerProxy.getInstance().updateAppList((ArrayList<String>) packages);
    }

    @Override
    public List<String> getWhiteList(int type) {
        return null;
    }

    @Override
    public void clearProcess(Bundle bundle) {
        // Starts a clear by passing the Bundle to handleStartCommand.
        mService.handleStartCommand(bundle);
    }

    @Override
    public boolean isRecentlyUsedApp(String pkg) {
        return false;
    }

    @Override
    protected void dump(FileDescriptor fd, PrintWriter writer, String[] args) {
        // dumpsys output for this binder is produced by the service's dumpState with the same
        // arguments.
        mService.dumpState(fd, writer, args);
    }

    @Override
    public List<Integer> getStates(String pkg, int uid) {
        final int callingUid = Binder.getCallingUid();
        final int callingPid = Binder.getCallingPid();
        // Logged only when debug logging is on; the answer is for the package and uid given as
        // arguments, not for the caller.
        Logger.debugIfDebugEnabled(TAG, "getStates with " + pkg + "," + uid
                + " from " + callingPid + "," + callingUid);
        return StateManager.getInstance().getStates(pkg, uid);
    }

    @Override
    public List<Integer> getInterestedStates(String pkg, int uid, List states) {
        final int callingUid = Binder.getCallingUid();
        final int callingPid = Binder.getCallingPid();
        // A null or empty state list is rejected with an error log and null before StateManager is
        // asked.
        if (CollectionUtils.isEmpty(states)) {
            Logger.error(TAG, "getInterestedStates with empty state list from " + callingPid + "," + callingUid);
            return null;
        }
        Logger.debugIfDebugEnabled(TAG, "getInterestedStates with " + states.toString()
                + " for " + pkg + "," + uid + " from " + callingPid + "," + callingUid);
        return StateManager.getInstance().getInterestedStates(pkg, uid, states);
    }

    @Override
    public void registerStateChangedCallback(List states, IStateCallback cb, String caller) {
        // A null state list returns before the caller is read, while an empty list still reaches
        // StateManager.
        if (states == null) {
            Logger.error(TAG, "register state values is null");
            return;
        }
        final int callingUid = Binder.getCallingUid();
        final int callingPid = Binder.getCallingPid();
        Logger.debugAssert(TAG, "register callback event type: " + states
                + ", from " + callingPid + "," + callingUid + "," + caller);
        // StateManager receives the binder caller's pid and uid along with the caller string, so
        // the registration is tied to the calling process.
        StateManager.getInstance().registerStateChangedCallback(callingPid, callingUid, states, cb, caller);
    }

    @Override
    public void unRegisterStateChangedCallback(List states, IStateCallback cb, String caller) {
        if (states == null) {
            Logger.error(TAG, "unRegister state values is null");
            return;
        }
        final int callingUid = Binder.getCallingUid();
        final int callingPid = Binder.getCallingPid();
        Logger.debugAssert(TAG, "unregister callback event type: " + states
                + ", from " + callingPid + "," + callingUid + "," + caller);
        StateManager.getInstance().unregisterStateChangedCallback(callingPid, callingUid, states, cb, caller);
    }

    @Override
    public void removeAllRegisterStateChangedCallback(String caller) {
        final int callingUid = Binder.getCallingUid();
        final int callingPid = Binder.getCallingPid();
        Logger.debugAssert(TAG, "remove all callback from " + callingPid + "," + callingUid + "," + caller);
        // Asks StateManager to drop the callbacks it holds for this caller's pid, uid and caller
        // string.
        StateManager.getInstance().removeAllStateChangedCallbacks(callingPid, callingUid, caller);
    }

    @Override
    public int getType(String pkg) {
        final int callingUid = Binder.getCallingUid();
        Logger.debugIfDebugEnabled(TAG, "getType with " + pkg
                + " from " + Binder.getCallingPid() + "," + callingUid);
        // Static lookup that uses this service's context; the caller's uid is only logged.
        return StateManager.getType(mContext, pkg);
    }

    @Override
    public List<PackageStateInfo> getPackages(int type) {
        final int callingUid = Binder.getCallingUid();
        Logger.debugAssert(TAG, "getPackages with " + type
                + " from " + Binder.getCallingPid() + "," + callingUid);
        return StateManager.getInstance().getPackageStates(type);
    }

    @Override
    public Map<Integer, List<PackageStateInfo>> getStateWithPackages(List states) {
        final int callingUid = Binder.getCallingUid();
        final int callingPid = Binder.getCallingPid();
        // Null or empty input yields null with an error log, not an empty map.
        if (CollectionUtils.isEmpty(states)) {
            Logger.error(TAG, "getStateWithPackages with empty state list from " + callingPid + "," + callingUid);
            return null;
        }
        Logger.debugAssert(TAG, "getStateWithPackages with " + states.toString()
                + " from " + callingPid + "," + callingUid);
        return StateManager.getInstance().getStateWithPackages(states);
    }

    @Override
    public Map<Integer, List<PackageStateInfo>> getAllStateWithPackages() {
        final int callingUid = Binder.getCallingUid();
        final int callingPid = Binder.getCallingPid();
        Logger.debugAssert(TAG, "getAllStateWithPackages from " + callingPid + "," + callingUid);

        // Takes the full state list from ForceLimitPkgDcsTable and reuses getStateWithPackages, so
        // an empty list from the table also yields null.
        List<Integer> states = ForceLimitPkgDcsTable.getAllStates();
        Map<Integer, List<PackageStateInfo>> stateWithPackages =
                getStateWithPackages(states);
        return stateWithPackages;
    }

    @Override
    public List<ApplicationExitInfo> getHistoryAppExitInfoList() {
        return mService.getHistoryAppExitInfo();
    }

    @Override
    public boolean registerAthenaExitInfoCallback(IAthenaExitInfoCallback callback) {
        return mService.registerExitInfoCallback(callback);
    }

    @Override
    public boolean registerAthenaCallback(IAthenaCallback callback, String caller) {
        final int callingUid = Binder.getCallingUid();
        final int callingPid = Binder.getCallingPid();
        // Maps the calling uid to a user id; a result of -1 is treated as an invalid uid and
        // refused before AthenaCallbackManager sees it.
        final int athenaId = NativeMethodWrapper.getUserId(callingUid);
        if (athenaId == -1) {
            Logger.warn(TAG, "registerAthenaCallback with invalid uid " + callingUid);
            return false;
        }
        Logger.debugAssert(TAG, "register athena callback, from "
                + callingUid + ", " + callingPid + ", " + caller);
        // The user id derived from the calling uid, not one the caller supplies, becomes the key,
        // and AthenaCallbackManager still checks the caller string.
        return AthenaCallbackManager.getInstance().registerCallback(callback,
                caller, athenaId);
    }

    @Override
    public List<DalvikMemInfo> getProcDalvikMem(int pid) {
        return DalvikMemTracker.getInstance().getDalvikMemInfo(pid);
    }

    @Override
    public Map<Integer, List<DalvikMemInfo>> getAllProcDalvikMem() {
        return DalvikMemTracker.getInstance().getAllDalvikMemInfo();
    }

    @Override
    public List<Bundle> getAthenaCleanupInfo(boolean statsAll) {
        // Always returns a list: a null or empty record list from AthenaCleanManager leaves it
        // empty instead of passing null through.
        List<Bundle> dataList = new ArrayList<>();
        List<Bundle> cleanupRecordBundles =
                AthenaCleanManager.getInstance().getRecordBundles(statsAll);
        if (!CollectionUtils.isEmpty(cleanupRecordBundles)) {
            dataList.addAll(cleanupRecordBundles);
        }
        return dataList;
    }

    @Override
    public void registerAthenaInfoCallback(IAthenaKillCallback callback, String caller) {
        final int callingUid = Binder.getCallingUid();
        final int callingPid = Binder.getCallingPid();
        Logger.debugAssert(TAG, "register athena info callback, callerPid : "
                + callingPid + " callerUid: " + callingUid
                + " caller: " + caller);
        // Only the caller string and the callback are passed on; the binder uid and pid are
        // logged, not checked.
        AthenaCleanManager.getInstance().registerCallback(caller, callback);
    }

    @Override
    public void unregisterAthenaInfoCallback(IAthenaKillCallback callback, String caller) {
        final int callingUid = Binder.getCallingUid();
        final int callingPid = Binder.getCallingPid();
        Logger.debugAssert(TAG, "unRegister athena info callback, callerPid : "
                + callingPid + " callerUid: " + callingUid
                + " caller: " + caller);
        AthenaCleanManager.getInstance().unregisterCallback(caller, callback);
    }

    @Override
    public void unregisterAthenaExitInfoCallback() {
        // Takes no arguments, so which callback is removed is decided by
        // unregisterExitInfoCallback.
        mService.unregisterExitInfoCallback();
    }

    @Override
    public boolean putPluginConfig(Bundle bundle) {
        return AthenaContext.peekInstance().setConfig(bundle);
    }

    @Override
    public void onParsedReady(String configName, String pkgName, boolean start) {
        // Posts the switch change to the shared background thread, so the binder call returns at
        // once and setFeatureSwitch runs later, in posting order with other queued work.
        BackgroundThread.getHandler()
                .post(() -> mService.setFeatureSwitch(configName, pkgName, start));
    }

    @Override
    public String getClearParamInfo(int flag) {
        return AthenaKillNotifier.getInstance().getConfigValue(flag);
    }

    @Override
    public void registerAthenaKillInfo(IAthenaKillCallback cb, String cmd) {
        AthenaKillNotifier.getInstance().registerCallback(cb, cmd);
    }

    @Override
    public void unregisterAthenaKillInfo(IAthenaKillCallback cb, String cmd) {
        AthenaKillNotifier.getInstance().unregisterCallback(cb, cmd);
    }

    @Override
    public long getProcCpuTime2(int pid) {
        return mService.getProcessCpuTime(pid);
    }

    @Override
    public Map getProcCpuTime(List pids) {
        // Any exception from the service, not only a failed cast of the raw list, is logged as a
        // cast error and turned into null.
        try {
            return mService.getCpuTimeForPids(pids);
        } catch (Exception e) {
            Logger.errorThrowable(TAG, "cast error", e);
            return null;
        }
    }

    @Override
    public Map<String, Map<Integer, Integer>> getPssData(List<String> appList) {
        return AthenaAmManagerProxy.getInstance().getPssData(appList);
    }

    @Override
    public boolean enoughStorageSpace() {
        // True when JalsaTorManager2 reports room to swap out more.
        return JalsaTorManager2.getInstance().canSwapOutMore();
    }

    @Override
    public List<String> getNandSwapGearRange(int gear) {
        return JalsaTorManager2.getInstance().getGearList(gear);
    }

    @Override
    public int getNandSwapCurrentSwapSize() {
        return JalsaTorManager2.getInstance().getCurrentSwapSize();
    }

    @Override
    public int getNandSwapDefaultGear(int gear) {
        return JalsaTorManager2.getInstance().getSwapSizeLimit(gear);
    }

    @Override
    public String getSupportFeatureVersion(String feature) {
        return AthenaCleanManager.getInstance().getVersion(feature);
    }

    @Override
    public boolean isProcStatsFeatureEnable() {
        return AthenaAmManagerProxy.getInstance().isProcStatsEnabled();
    }

    @Override
    public long getCpuSchedulingCount(int pid) {
        // Static call on the service class that does not go through the instance passed to the
        // constructor.
        return AthenaKillerManagerService.getSchedWaitCount(pid);
    }

    @Override
    public Map getReleaseMemory(List pids) {
        // Same catch-all as getProcCpuTime: any exception is logged and becomes null.
        try {
            return mService.getReleaseMemoryOfPids(pids);
        } catch (Exception e) {
            Logger.errorThrowable(TAG, "cast error", e);
            return null;
        }
    }

}
