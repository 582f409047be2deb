/*
 * Defers kills for processes that registered a terminate observer. onTerminateStateChanged adds or
 * removes a pid and its package when registration changes. addTerminateInfo stores a TerminateInfo
 * under the pid and asks the activity-manager proxy to signal that pid with a clear tag. When
 * onRequestTerminate comes back for the pid, the pid leaves the observer list, and the stored
 * record is removed and replayed through ClearSystemService.killAndRecord. The isTerminateTarget
 * methods combine the configured clear-type list with membership in the observer lists. The pid
 * list, package list and pending records are static and guarded by one lock object.
 */
package com.oplus.athena.systemservice.action.prockill;

import android.app.ActivityManager;
import android.util.SparseArray;

import com.oplus.athena.systemservice.transact.AthenaAmManagerProxy;

import app.athena.clear.AthenaClearCodes;
import app.clear.ClearConfigHelper;
import app.cleaner.ClearSystemService;
import app.util2.Logger;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class TerminateObserverManager {
    // default clear types handled by the terminate observer, used when no config overrides them
    private static final List<Integer> terminateTargetTypes =
            Collections.unmodifiableList(Arrays.asList(32, 3, 70));

    /**
     * Pids that currently have an observer registered. The contains check before adding keeps each
     * pid at most once.
     */
    private static final ArrayList<Integer> terminatePids = new ArrayList<>();

    /**
     * Package names of registered pids. The empty string is stored when the pid lookup finds no
     * package.
     */
    private static final ArrayList<String> terminatePkgs = new ArrayList<>();
    private static final SparseArray<TerminateInfo> pendingInfos = new SparseArray<>(); //sync with lock
    /**
     * One pid is appended for every addTerminateInfo call and none are removed in this class, so a
     * pid can appear more than once. dump reads it while locking on the list itself.
     */
    private static final ArrayList<Integer> notifyPids = new ArrayList<>();

    /**
     * This one lock guards terminatePids, terminatePkgs and pendingInfos.
     */
    private Object lock = new Object();

    private void dumpTerminateState(PrintWriter pw) {
        pw.println(
                "********* Dump of AthenaTerminateObserverManager *********");
        synchronized (lock){
            pw.println("\nmTerminateObserverPids size:" + terminatePids.size());
            for (int i = 0; i < terminatePids.size(); i++) {
                pw.println(terminatePids.get(i) + "");
            }

            pw.println("\nmTerminateObserverPkgs size:" + terminatePkgs.size());
            for (int i = 0; i < terminatePkgs.size(); i++) {
                pw.println(terminatePkgs.get(i));
            }
        }

        pw.println(
                "\n********* End of AthenaTerminateObserverManager Dump *********");
    }

    private TerminateObserverManager() {
    }

    public static TerminateObserverManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Returns the first package of the running process with this pid. It returns the empty string
     * when the list is null or empty, or when no entry matches, so callers never get null.
     */
    private String getPkgByPid(int pid) {
        String noresult = "";
        List<ActivityManager.RunningAppProcessInfo> runningApps =
                AthenaAmManagerProxy.getInstance().getRunningAppProcesses();
        if(runningApps == null || runningApps.size() == 0){
            return noresult;
        }
        for (ActivityManager.RunningAppProcessInfo appProcess : runningApps) {
            if(appProcess == null){
                return  noresult;
            }
            int pidTemp = appProcess.pid;
            // A process can host several packages, and only the first listed one is used.
            String pname = appProcess.pkgList[0];
            if (pid == pidTemp) {
                return pname;
            }
        }
        return noresult;
    }

    private void registerTerminateObserver() {
        AthenaAmManagerProxy.getInstance().requestStateSync();
    }

    private void unregisterTerminateObserver() {
        AthenaAmManagerProxy.getInstance().requestMemoryTrim();
    }

    /**
     * The config list under "terminate_clear_type_target_list", when present, replaces the default
     * list. With the default, type 3 is a target and type 2 is not.
     */
    public boolean isTerminateTargetType(int type) {
        List<Integer> allTerminateTargetTypes = ClearConfigHelper.getInstance()
                .getIntListInto("terminate_clear_type_target_list",
                        terminateTargetTypes);
        return allTerminateTargetTypes.contains(type);
    }

    public boolean isTerminateTarget(int type, int pid) {
        return isTerminateTargetType(type) && containsTerminatePid(pid);
    }

    public boolean isTerminateTargetPkg(int type, String pkg) {
        return isTerminateTargetType(type) && containsTerminatePkg(pkg);
    }

    /**
     * args[0] is taken as the command itself. One argument dumps the lists, and with two arguments
     * the second word picks an action. Any other count does nothing.
     */
    public void dump(FileDescriptor fd, PrintWriter pw, String[] args) {
        if (args.length == 1) {
            dumpTerminateState(pw);
        } else if (args.length == 2) {
            if ("register".equals(args[1])) {
                registerTerminateObserver();
            }

            if ("unregister".equals(args[1])) {
                unregisterTerminateObserver();
            }
            if ("notifyPids".equals(args[1])) {
                synchronized(notifyPids){
                    pw.println("\nmNotifyPids size:" + notifyPids.size());
                    for (int i = 0; i < notifyPids.size(); i++) {
                        pw.println(notifyPids.get(i) + "");
                    }
                }
            }
        }
    }

    /**
     * removeReturnOld both removes the entry and returns it, so each pending record is killed at
     * most once. A repeat request for the same pid only logs.
     */
    public void killOnTerminate(int pid, String killReason) {
        synchronized(lock){
            // Holding the lock over the lookup and the kill keeps a concurrent putTerminateInfo
            // for the same pid from slipping in between.
            TerminateInfo removeTerminate = pendingInfos.removeReturnOld(pid);
            if(removeTerminate != null){
                ClearSystemService.killAndRecord(removeTerminate.pid, removeTerminate.uid, removeTerminate.pkgName, removeTerminate.userId, removeTerminate.killReason, removeTerminate.clearType,removeTerminate.processName,removeTerminate.label);
                Logger.debugAssert("AthenaTerminateObserverManager","terminate kill reason: " + killReason);
            }else{
                Logger.debugAssert("AthenaTerminateObserverManager","terminate not kill reason: " + pid + "is not in terminate clear pids map");
            }
        }
    }

    public void register() {
        registerTerminateObserver();
    }

    public boolean containsTerminatePid(int pid) {
        synchronized (lock){
            return terminatePids.contains(pid);
        }
    }

    public boolean containsTerminatePkg(String pkg) {
        synchronized (lock){
            return terminatePkgs.contains(pkg);
        }
    }

    public void killPids(int[] pids, String clearTag) {
        AthenaAmManagerProxy.getInstance().sendPidsWithReason(pids, clearTag);
    }

    /**
     * The pid leaves the observer list before the kill, so isTerminateTarget no longer matches it
     * while the kill runs.
     */
    public void onRequestTerminate(int pid, String reason) {
        Logger.debugAssert("AthenaTerminateObserverManager","onRequestTerminate pid: " + pid + " reason:" + reason);
        synchronized(lock){
            terminatePids.remove(Integer.valueOf(pid));
        }
        killOnTerminate(pid,reason);
    }

    public void onTerminateStateChanged(int pid, int uid, boolean isRegisted) {
        Logger.debugAssert("AthenaTerminateObserverManager", "onTerminateStateChanged pid: "+ pid + " uid:" + uid + " isRegister:" + isRegisted);
        // The package lookup queries running processes and runs outside the lock.
        String terminateObserverpkg = getPkgByPid(pid);
        Logger.debugAssert("AthenaTerminateObserverManager","terminateObserverPkg: " + terminateObserverpkg);
        synchronized(lock){
            if (isRegisted) {
                if(!terminatePids.contains(pid)){
                    terminatePids.add(pid);
                }
                if(!terminatePkgs.contains(terminateObserverpkg)){
                    terminatePkgs.add(terminateObserverpkg);
                }
            } else {
                if(terminatePids.contains(pid)){
                    // Removal goes through Integer.valueOf so that ArrayList.remove matches the
                    // value rather than treating the pid as an index.
                    terminatePids.remove(Integer.valueOf(pid));
                }
                if(terminatePkgs.contains(terminateObserverpkg)){
                    terminatePkgs.remove(terminateObserverpkg);
                }
            }
        }
    }

    public void addTerminateInfo(int pid,int uid,String pkgName,int userId,
            int orignKillReason, int clearType,String processName,String label){
        // The record is stored before the pids are sent, so a terminate request that arrives right
        // after sending finds it in pendingInfos.
        notifyPids.add(pid);
        putTerminateInfo(pid,new TerminateInfo(pid, uid, pkgName, userId, orignKillReason, clearType, processName, label));
        // The clear type is turned into its tag string through AthenaClearCodes, and a
        // single-element pid array is sent.
        killPids(new int[]{pid},AthenaClearCodes.getClearTag(clearType));
    }

    /**
     * A second record for the same pid replaces the first, so only the latest one is replayed.
     */
    public void putTerminateInfo(int pid,TerminateInfo terminateInfo){
        synchronized(lock){
            pendingInfos.put(pid,terminateInfo);
        }
    }

    private static class InstanceHolder{
        private static final TerminateObserverManager INSTANCE = new TerminateObserverManager();
    }
}
