/*
 * Decides whether a package may be cleared with the configured "pelnovia" clean type instead of a
 * force-stop, and serves shell dump commands for that feature. isAllowPelnoVia is the central
 * gate: it reads feature switches and lists from the PelnoViaConfigure singleton, app facts from
 * SystemStateManager, and a local set of packages that must still be force-stopped.
 * convertCleanType uses the gate to swap a force-stop type for the configured type.
 * killWithPelnoVia uses it before collecting a package's tracked processes and cleaning them
 * through EvriToAction. Config lists reach PelnoViaConfigure through a data-sync callback, which
 * only receives updates after registerCallback has run.
 */
package com.oplus.athena.systemservice.action.pelnovia;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.UserHandle;

import com.oplus.app.athena.ProcDetailInfo;
import com.oplus.athena.systemservice.state.SystemStateManager;
import com.oplus.datasync.ISysStateChangeCallback;
import com.oplus.datasync.OplusDataSyncManager;
import com.oplus.util.OplusPackageFreezeData;

import app.pelnovia.PelnoViaConfigure;
import app.athena.action.EvriToAction;
import app.process.ProcessInfoTracker;
import app.util2.Logger;

import process.info.AppCareInfo;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

public class PelnoViaManager {
    /**
     * Both collaborators are fetched as singletons once, in the constructor, and are shared with
     * every other user of those singletons.
     */
    private SystemStateManager stateManager;
    private PelnoViaConfigure startupManager;
    /**
     * Reads and writes lock on the set itself. addForceStopPkg fills it and refreshAliveState
     * empties it, and while a package is in it isAllowPelnoVia refuses that package.
     */
    private Set<String> forceStopPkgs;
    /**
     * Read and written only inside the synchronized registerCallback, so the observer is
     * registered at most once per instance.
     */
    private boolean registered;

    /**
     * Routes each sync bundle by its "data_sync_flag_key" value to one PelnoViaConfigure apply
     * method. A null bundle, a missing flag or any other flag value is ignored.
     */
    ISysStateChangeCallback.Stub sysStateCallback = new ISysStateChangeCallback.Stub() {
        public void onSysStateChanged(Bundle bundle) {
            if (bundle == null) {
                return;
            }
            String dataSyncFlag = bundle.getString("data_sync_flag_key");
            if (dataSyncFlag == null) {
                return;
            }
            if (dataSyncFlag.equals("app_startup_manager_list_flag")) {
                startupManager.applyRestartServiceWhiteList(bundle);
                return;
            }
            if (dataSyncFlag.equals("startingwindow_manager_list_flag")) {
                startupManager.applySplashLists(bundle);
            }
        }
    };

    /**
     * Shell-driven kill of every tracked process of one package for one user. With force false the
     * full isAllowPelnoVia check must pass first; with force true it is skipped.
     */
    private void killWithPelnoVia(PrintWriter pw, String pkgName, int userId, boolean force) {
        // Both the package name and the user id come from shell arguments, so they are checked
        // before any lookup.
        if (pkgName == null || userId < 0) {
            pw.println("Invalid pkgName or UserId");
            return;
        }
        // The value handed to isAllowPelnoVia is appInfo.getUid(), or -1 when the app is
        // unknown, and it then goes through the uid-based checks there.
        AppCareInfo appInfo = stateManager.getAppByPkgAndUid(pkgName, userId);
        int cleanType = -1;
        if (appInfo != null) {
            cleanType = appInfo.getUid();
        }
        if (!force && !isAllowPelnoVia(pkgName, cleanType)) {
            pw.println("don't allow pelnovia cleantype for " + pkgName + ":" + userId);
            return;
        }
        // Each freeze entry is matched on both package name and user id, so processes of the same
        // package under other users are left alone.
        ListIterator<OplusPackageFreezeData> prociter = ProcessInfoTracker.getAllFreezeData().listIterator();
        List<ProcDetailInfo> lstProcInfo = new ArrayList<>();
        while (prociter.hasNext()) {
            OplusPackageFreezeData original_packagedata = prociter.next();
            if (pkgName.equals(ProcessInfoTracker.getFreezePackage(original_packagedata))
                    && userId == original_packagedata.getUserId()) {
                ProcDetailInfo proc = ProcessInfoTracker.getInstance().getDetailOfFreezeData(
                        original_packagedata);
                // Entries with no process detail are skipped rather than failing the whole kill.
                if (proc == null) {
                    continue;
                }
                lstProcInfo.add(proc);
            }
        }
        // If nothing matched, the clean action is never called and only a message is printed.
        if (lstProcInfo.isEmpty()) {
            pw.println("app: " + pkgName + ":" + userId + " don't has any process");
            return;
        }
        // The whole list goes to the clean action in one call, after the allow check has already
        // passed or been skipped by force.
        EvriToAction.getInstance().cleanProcesses(lstProcInfo, null, true);
        pw.println("app: " + pkgName + ":" + userId + " has been killed with pelnovia");
    }

    private void printHelp(PrintWriter pw) {
        pw.println("Always Alive dump options: ");
        pw.println("  config: print always alive config");
        pw.println("  state: print always alive runtime status");
        pw.println("  getpid <UID>: get all running pids from the UID");
        pw.println("  pkgstate <PKGNAME> <UID>: print pkg state");
        pw.println("  aa_kill_app <PKGNAME> <USERID>: try to kill with pelnovia, skip if NOT allow");
        pw.println("  force_aa_kill_app <PKGNAME> <USERID>: force to kill with pelnovia, never skip");
        pw.println("  -h: print this help");
    }

    public static PelnoViaManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Only the "config" debug command exists. Its arguments start right after the command word and
     * are parsed by PelnoViaConfigure.
     */
    private void dumpDebug(PrintWriter pw, String[] args, int start) {
        if (start >= args.length) {
            pw.println("no debug cmd");
            return;
        }
        int idx = start + 1;
        String cmd = args[start];
        if ("config".equals(cmd)) {
            startupManager.debugSetConfig(pw, args, idx);
        } else {
            pw.println("unknown cmd: " + cmd);
        }
    }

    private boolean isSystemPkg(String pkgName, int userId) {
        // Any id of 10000 or less counts as system without asking stateManager. Callers in this
        // class pass a uid here, so for example uid 1000 is system while uid 10123 falls through
        // to the stateManager lookup.
        return userId <= 10000 || stateManager.isSystemPkg(pkgName, userId);
    }

    private boolean isForceStopPkg(String pkgName) {
        synchronized (forceStopPkgs) {
            return forceStopPkgs.contains(pkgName);
        }
    }

    private boolean isSelfDevelopPkg(String pkgName) {
        // The name must not be null. Matching is by plain prefix against the five listed
        // namespaces.
        if (pkgName.startsWith("com.oplus.") || pkgName.startsWith("com.coloros.")
                || pkgName.startsWith("com.oppo.") || pkgName.startsWith("com.nearme.")
                || pkgName.startsWith("com.heytap.")) {
            return true;
        }
        return false;
    }

    private boolean isValidCleanType(int cleanType) {
        // Only clean type 3 is accepted. Any other configured value makes isAllowPelnoVia refuse
        // every package.
        if (cleanType == 3) {
            return true;
        }
        return false;
    }

    private void dumpPkgState(PrintWriter pw, String pkgName, int uid) {
        // The shell supplies a uid, which UserHandle.getUserId turns into a user id for the
        // lookup. For example, 1010123 becomes user 10. The other checks on the printed line get
        // the raw uid.
        AppCareInfo appInfo = stateManager.getAppByPkgAndUid(pkgName, UserHandle.getUserId(uid));
        if (appInfo == null) {
            pw.println("can not find: " + pkgName + ":" + uid);
        } else {
            pw.println("pkg:" + pkgName +
                    ", icon:" + stateManager.isLauncherPkg(pkgName, uid) +
                    ", system:" + stateManager.isSystemPkg(pkgName, uid) +
                    ", shared uid pkg: " + stateManager.isSharedPkg(pkgName, uid) +
                    ", allow pelnovia:" + isAllowPelnoVia(pkgName, uid));
        }
    }

    /**
     * Checks run in a fixed order, and the first one that fails logs its reason and returns false.
     * Example: with the feature on, whitelist-only off, and "com.example.app" at uid 1000 having a
     * launcher icon and not being blocked, isSystemPkg is true because 1000 is at most 10000, and
     * the name matches no listed prefix, so the result is false.
     */
    public boolean isAllowPelnoVia(String packageName, int uid) {
        if (!startupManager.isPelnoViaEnabled()) {
            Logger.debugAssert("PelnoViaManager", "always alive disabled, return.");
            return false;
        } else if (startupManager.isWhitelistOnly()
                && !startupManager.isThirdSplashWhitelisted(packageName)) {
            Logger.debugAssert("PelnoViaManager", "pkg " + packageName + ":"
                    + uid + " isn't WhiteListPkg");
            return false;
        } else if (!stateManager.isLauncherPkg(packageName, uid)) {
            Logger.debugAssert("PelnoViaManager", "pkg " + packageName + ":"
                    + uid + " isn't icon pkg");
            return false;
        } else if (startupManager.isPelnoViaDisabled(packageName)) {
            Logger.debugAssert("PelnoViaManager", "pkg " + packageName + ":"
                    + uid + " is blocked pkg");
            return false;
        } else if (isSystemPkg(packageName, uid) && !isSelfDevelopPkg(packageName)) {
            Logger.debugAssert("PelnoViaManager", "pkg " + packageName + ":"
                    + uid + " isn't self develop system app");
            return false;
        } else if (!isValidCleanType(startupManager.getCleanType())) {
            Logger.debugAssert("PelnoViaManager", "invalid clean type\uff1a"
                    + startupManager.getCleanType());
            return false;
        } else if (isForceStopPkg(packageName)) {
            Logger.debugAssert("PelnoViaManager", "athena force to use force-stop to clear "
                    + packageName);
            return false;
        } else {
            return true;
        }
    }

    /**
     * args[start] names the command, and its operands follow by position with no length check, so
     * the caller must supply them. Example: {"x", "pkgstate", "com.example.app", "10123"} with
     * start 1 reads the package at index 2 and parses uid 10123 from index 3. Note that
     * aa_kill_app takes a user id, while pkgstate takes a uid.
     */
    public void dump(PrintWriter pw, String[] args, int start) {
        if (start >= args.length) {
            printHelp(pw);
            return;
        }
        int start2 = start + 1;
        String cmd = args[start];
        if ("config".equals(cmd)) {
            startupManager.dumpConfig(pw);
        } else if ("state".equals(cmd)) {
            startupManager.dumpStatus(pw);
        } else if ("getpid".equals(cmd)) {
            // A non-numeric operand makes Integer.parseInt throw NumberFormatException, which
            // propagates out of dump.
            int uid = Integer.parseInt(args[start2]);
            pw.println("pid of " + uid + ": " + ProcessInfoTracker.getPidsInUid(uid));
        } else if ("pkgstate".equals(cmd)) {
            int start4 = start2 + 1;
            String pkgName = args[start2];
            dumpPkgState(pw, pkgName, Integer.parseInt(args[start4]));
        } else if ("aa_kill_app".equals(cmd)) {
            int start5 = start2 + 1;
            String pkgName2 = args[start2];
            killWithPelnoVia(pw, pkgName2, Integer.parseInt(args[start5]), false);
        } else if ("force_aa_kill_app".equals(cmd)) {
            int start6 = start2 + 1;
            String pkgName3 = args[start2];
            killWithPelnoVia(pw, pkgName3, Integer.parseInt(args[start6]), true);
        } else if ("debug".equals(cmd)) {
            dumpDebug(pw, args, start2);
        } else if ("-h".equals(cmd)) {
            printHelp(pw);
        } else {
            pw.println("unknown option: " + cmd);
            printHelp(pw);
        }
    }

    /**
     * Only type 2 is considered for replacement. Every other type, and any package that fails
     * isAllowPelnoVia, is returned unchanged. Example: type 2 for an allowed package with a
     * configured clean type of 3 returns 3.
     */
    public int convertCleanType(String pkgName, int uid, int type) {
        Logger.debugAssert("PelnoViaManager", "pkg " + pkgName + ":" + uid
                + " orig type is: " + type);
        if (type != 2) {
            Logger.debugAssert("PelnoViaManager", "orig clean type of " + pkgName
                    + ":" + uid + " isn't force-stop, skip");
            return type;
        } else if (!isAllowPelnoVia(pkgName, uid)) {
            return type;
        } else {
            int type2 = startupManager.getCleanType();
            Logger.debugAssert("PelnoViaManager", "switch to clean type\uff1a" + type2 + ", "
                    + pkgName + ":" + uid);
            return type2;
        }
    }

    /**
     * The whole method is synchronized, so two concurrent first calls cannot both register. No
     * unregister path exists here.
     */
    public synchronized void registerCallback() {
        if (!registered) {
            OplusDataSyncManager.getInstance().registerSysStateChangeObserver("pelnovia",
                    sysStateCallback);
            registered = true;
        }
    }

    /**
     * Clearing makes every package eligible again as far as the force-stop list is concerned; a
     * clear round calls it when it ends.
     */
    public void refreshAliveState() {
        synchronized (forceStopPkgs) {
            forceStopPkgs.clear();
        }
    }

    public void addForceStopPkg(String pkg) {
        synchronized (forceStopPkgs) {
            forceStopPkgs.add(pkg);
        }
    }

    private PelnoViaManager() {
        this.stateManager = SystemStateManager.getInstance();
        this.startupManager = PelnoViaConfigure.getInstance();
        // The set starts empty, so every package passes the force-stop check until addForceStopPkg
        // is called.
        this.forceStopPkgs = new HashSet();
        this.registered = false;
    }

    public void init() {
    }

    /**
     * The instance is built on first getInstance call, and JVM class initialization makes that
     * creation happen once even across threads.
     */
    private static class InstanceHolder {
        @SuppressLint({"StaticFieldLeak"})
        private static final PelnoViaManager INSTANCE = new PelnoViaManager();
    }
}
