/*
 * Keeps an in-memory cache of installed packages for each running user and the state of their
 * uids, and answers queries from that cache. The instance is built through getInstance; init must
 * run first, because it sets the Context that every PackageManager scan uses and it loads the user
 * list that decides which users are scanned. Events from AppEventBus reach onAction, which sends
 * them to handlers that update the least-recently-used list, the uid state, the user list or the
 * package maps. Records are indexed twice, by uid (uidPkgs, sharedUidPkgs, persistentPkgs under
 * lock) and by name then user (pkgNameMap under its own monitor). Where both are held, lock is
 * always taken first.
 */
package com.oplus.athena.systemservice.state;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.RemoteException;
import android.os.SystemClock;
import android.os.UserHandle;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.SparseArray;

import com.android.internal.app.ProcessMap;
import com.oplus.app.athena.ProcDetailInfo;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import app.listener.ActionCallback;

import app.athena.action.EvriToAction;

import evrito.ProcessEntry;

import athena.core.AthenaContext;

import app.util2.Logger;

import scene.AppEventBus;

import com.android.internal.os.BackgroundThread;

import process.info.AppCareInfo;

/**
 * Implements ActionCallback so that AppEventBus can deliver scene events to onAction after
 * registerScenes has run.
 */
public class SystemStateManager implements ActionCallback {

    private static final String TAG = "SystemStateManager";

    /**
     * Set only by init; loadInstalledPackages, addPackage and dump use it, so an event that
     * arrives before init reaches a null context.
     */
    private Context context;
    /**
     * Guards uidPkgs, sharedUidPkgs and persistentPkgs. lruList, runningUserIds, activeUids and
     * pkgNameMap each use their own monitor.
     */
    private Object lock = new Object();

    // <uid, pkgrecord>
    private SparseArray<PackageRecord> uidPkgs = new SparseArray<PackageRecord>();

    // persistent App
    private SparseArray<PackageRecord> persistentPkgs = new SparseArray<PackageRecord>();

    // <uid, shared uid record>
    private SparseArray<SharedUidRecord> sharedUidPkgs = new SparseArray<SharedUidRecord>();

    // <pkgname, <userid, pkgrecord>>, inner sparsearray instance should be sync with uidPkgs and sharedUidPkgs
    private final ArrayMap<String, SparseArray<PackageRecord>> pkgNameMap = new ArrayMap<>();

    // current running userid list
    private ArrayList<Integer> runningUserIds = new ArrayList<Integer>();

    /**
     * Ordered oldest first: updateLru appends a touched record at the tail, and dumpLru walks it
     * from the tail so that the newest entry prints first.
     */
    private ArrayList<PackageRecord> lruList = new ArrayList<PackageRecord>();

    // current active or idle uid set
    private HashSet<Integer> activeUids = new HashSet<Integer>();

    /**
     * The JVM runs the holder's static initializer once, on the first getInstance call, so the
     * instance is created lazily with no explicit locking.
     */
    private static class InstanceHolder {
        private static final SystemStateManager INSTANCE = new SystemStateManager();
    }

    public static SystemStateManager getInstance() {
        return SystemStateManager.InstanceHolder.INSTANCE;
    }

    private SystemStateManager() {
    }

    /**
     * loadRunningUsers must come first, because updateInstalledApps copies runningUserIds to
     * decide which users to scan.
     */
    public void init(Context c) {
        this.context = c;
        loadRunningUsers();
        updateInstalledApps();
    }

    private void loadRunningUsers() {
        ArrayList<Integer> userIds = new ArrayList<Integer>();

        try {
            // If the service call throws RemoteException, the list falls back to user 0 alone.
            final int[] runningUser = ActivityManager.getService().getRunningUserIds();
            for (int i : runningUser) {
                userIds.add(i);
            }
        } catch (RemoteException e) {
            userIds.add(0);
        }

        // User 999 is added whenever it is missing, so it is scanned even when not reported as
        // running; for example [0, 10] becomes [0, 10, 999].
        if (!userIds.contains(999)) {
            userIds.add(999);
        }

        // The list is built outside the monitor and swapped in at once, so a reader never sees a
        // half-filled list.
        synchronized (runningUserIds) {
            runningUserIds.clear();
            runningUserIds.addAll(userIds);
        }

        for (int u : userIds) {
            Logger.debugAssert(TAG, "running user: " + u);
        }

    }

    /**
     * Copies the user list, then clears and rebuilds the three uid maps while holding lock for the
     * whole rebuild, so readers that take lock wait rather than see cleared maps. pkgNameMap is
     * not cleared here; addToNameMap replaces its entries per name and user.
     */
    private void updateInstalledApps() {

        long begin = SystemClock.uptimeMillis();

        ArrayList<Integer> userIds = new ArrayList<>();
        synchronized (runningUserIds) {
            userIds.addAll(runningUserIds);
        }

        synchronized (lock) {
            uidPkgs.clear();
            sharedUidPkgs.clear();
            persistentPkgs.clear();

            for (Integer userId : userIds) {
                loadInstalledPackages(userId);
            }
        }

        Logger.error(TAG, "updateInstalledAppInfo duration: " + (SystemClock.uptimeMillis() - begin));
    }

    /**
     * A failed or empty query leaves pkgList empty, so registerPackages adds nothing for that
     * user. Both callers hold lock, which registerPackages needs because it writes the uid maps.
     */
    private void loadInstalledPackages(int userId) {
        List<PackageInfo> pkgList = new ArrayList<PackageInfo>();
        try {
                List<PackageInfo> packages = context.getPackageManager()
                        .getInstalledPackagesAsUser(PackageManager.MATCH_DISABLED_COMPONENTS, userId);
                if (packages != null && !packages.isEmpty()) {
                    pkgList.addAll(packages);
                }
        } catch (Exception e) {
            Logger.error(TAG, "getInstalledAppList e: " + e);
        }
        registerPackages(pkgList);

    }

    /**
     * Searches the list by uid and name and moves a match to the tail. On a miss, it resolves the
     * record through uidPkgs by uid alone, or through the shared-uid record by package name, and
     * appends it.
     */
    private void updateLru(int uid, String packageName) {
        boolean isfind = false;
        PackageRecord record = null;
        synchronized (lruList) {
            for (Iterator iter = lruList.iterator(); iter.hasNext(); iter.hasNext()) {
                record = (PackageRecord) iter.next();
                if (record.uid == uid && record.pkgName.equals(packageName)) {
                    iter.remove();
                    isfind = true;
                    break;
                }
            }
            // move the found record to the tail of the LRU list
            if (isfind) {
                lruList.add(record);
            }
        }

        // not in LRU list, lookup from local map
        if (isfind == false) {
            // The lruList monitor was released above, so this method never holds it together with
            // lock.
            synchronized(lock) {
                record = uidPkgs.get(uid);
                if (record == null) {
                    SharedUidRecord sr = sharedUidPkgs.get(uid);
                    if (sr != null) {
                        record = sr.getPackage(packageName);
                    }
                }
            }

            if (record != null) {
                synchronized (lruList) {
                    lruList.add(record);
                }
            } else {
                Logger.error(TAG, "can't find uid:" + uid + ", pkg:" + packageName + " when update lru");
            }
        }
    }

    private void onAppChange(Bundle data) {

        // A missing name yields null and a missing uid yields -1, and the check below rejects both
        // before the LRU list is touched.
        String pkg = data.getString("next_app_pkgname", null);
        int uid = data.getInt("next_app_uid", -1);

        if (uid < 0 || pkg == null) {
            Logger.info(TAG, "invalid app change event, uid:" + uid + ", pkg:" + pkg);
            return;
        }

        updateLru(uid, pkg);
    }

    private void onUserSwitching(Bundle data) {
        // An absent key gives -1, which addUserIfNeeded rejects as a negative id.
        int uid = data.getInt("next_userid", -1);

        Logger.info(TAG, "user switching: " + uid);

        addUserIfNeeded(uid);

    }

    /**
     * The caller holds lock. The first package with a sharedUserId at a uid waits in tempShared. A
     * second one at the same uid turns both into a SharedUidRecord, and later ones join that
     * record. Example: A and B share uid 1000, giving sharedUidPkgs[1000] with A and B; C is alone
     * with a sharedUserId at uid 10050, so it stays in tempShared and ends up as uidPkgs[10050].
     */
    private void registerPackages(List<PackageInfo> packages) {
        SparseArray<PackageRecord> tempShared = new SparseArray<PackageRecord>();

        for (PackageInfo pi : packages) {
            if (pi != null && pi.applicationInfo != null && pi.packageName != null) {
                boolean isShared = TextUtils.isEmpty(pi.sharedUserId) == false;
                PackageRecord pr = new PackageRecord(pi.applicationInfo.uid, pi.packageName, pi.applicationInfo.flags,
                                                     isShared);
                // Each valid package enters the name map, including shared ones, so lookups by
                // name also find the members of a shared uid.
                addToNameMap(pr);
                // persistentPkgs is keyed by uid, so a later persistent package with the same uid
                // replaces the earlier one.
                if ((pi.applicationInfo.flags & ApplicationInfo.FLAG_PERSISTENT) != 0) {
                    persistentPkgs.put(pi.applicationInfo.uid, pr);
                }
                if (!isShared) {
                    uidPkgs.put(pi.applicationInfo.uid, pr);
                } else {
                    SharedUidRecord sr = sharedUidPkgs.get(pi.applicationInfo.uid);
                    if (sr != null) {
                        sr.addPackage(pr);
                    } else {
                        PackageRecord nor = tempShared.get(pi.applicationInfo.uid);
                        if (nor == null) {
                            tempShared.put(pi.applicationInfo.uid, pr);
                        } else {
                            // an shared uid
                            tempShared.removeReturnOld(pi.applicationInfo.uid);
                            // The group record keeps this fixed name; the real member names live
                            // in its pkgList.
                            sr = new SharedUidRecord(pi.applicationInfo.uid, "sharedPackage",
                                                     pi.applicationInfo.uid, isShared);
                            sr.addPackage(pr);
                            if (nor != null) {
                                sr.addPackage(nor);
                            }
                            sharedUidPkgs.put(pi.applicationInfo.uid, sr);
                        }
                    }
                }
            }
        }

        // move temp shared record which is actually normal package record
        for (int j = 0; j < tempShared.size(); j++) {
            uidPkgs.put(tempShared.keyAt(j), tempShared.valueAt(j));
        }
    }

    /**
     * Returns true only when the id was not in the list yet. The scan for a new user is posted to
     * BackgroundThread, so the event caller does not wait on PackageManager. Negative ids are
     * rejected before the list is changed.
     */
    private boolean addUserIfNeeded(int userId) {
        boolean isNewUser = false;

        if (userId < 0) {
            Logger.info(TAG, "updateNewUserIfNeeded, invalid userid: " + userId);
            return false;
        }

        synchronized (runningUserIds) {
            if (!runningUserIds.contains(userId)) {
                runningUserIds.add(userId);
                isNewUser = true;
            }
        }

        Logger.debugAssert(TAG, "updateNewUserIfNeeded: " + userId);

        if (isNewUser) {
            BackgroundThread.getHandler().post(() -> {
                refreshInstalledAppsAsync(userId);
            });
        }

        return isNewUser;
    }

    /**
     * Unlike updateInstalledApps, nothing is cleared, so the records of users already loaded stay
     * in place while this user's packages are added.
     */
    private void refreshInstalledAppsAsync(int userId) {
        synchronized (lock) {
            loadInstalledPackages(userId);
        }
    }

    private void onUidActive(Bundle data) {
        // Bundle.getInt returns 0 when the key is absent, so an event without k_uid updates uid 0.
        int uid = data.getInt("k_uid");

        synchronized (this.activeUids) {
            activeUids.add(uid);
        }

        // The uid is looked up first in uidPkgs and then in sharedUidPkgs, the same split
        // registerPackages makes. A shared uid's state is stored on the group record only, so its
        // member records keep UID_UNKNOWN.
        synchronized (lock) {
            PackageRecord record = uidPkgs.get(uid);
            if (record != null) {
                record.uidState = PackageRecord.UID_ACTIVE;
            } else {
                SharedUidRecord r = sharedUidPkgs.get(uid);
                if (r != null) {
                    r.uidState = SharedUidRecord.UID_ACTIVE;
                } else {
                    Logger.debugAssert(TAG, "onUidActive: can not find pkg in local for : " + uid);
                }
            }
        }

    }

    private void onUidIdle(Bundle data) {
        int uid = data.getInt("k_uid");

        // Idle uids are also kept in activeUids, which holds active and idle uids alike; only
        // onUidGone removes an entry.
        synchronized (this.activeUids) {
            activeUids.add(uid);
        }

        synchronized (lock) {
            PackageRecord record = uidPkgs.get(uid);
            if (record != null) {
                record.uidState = PackageRecord.UID_IDLE;
            } else {
                SharedUidRecord r = sharedUidPkgs.get(uid);
                if (r != null) {
                    r.uidState = PackageRecord.UID_IDLE;
                } else {
                    Logger.debugAssert(TAG, "onUidIdle: can not find pkg in local for : " + uid);
                }
            }
        }

    }

    private void onUidGone(Bundle data) {
        int uid = data.getInt("k_uid");

        synchronized (this.activeUids) {
            // Removing the uid from activeUids is the only step that shrinks that set.
            activeUids.remove(uid);
        }

        synchronized (lock) {
            PackageRecord record = uidPkgs.get(uid);
            if (record != null) {
                record.uidState = PackageRecord.UID_GONE;
            } else {
                SharedUidRecord r = sharedUidPkgs.get(uid);
                if (r != null) {
                    r.uidState = PackageRecord.UID_GONE;
                } else {
                    Logger.debugAssert(TAG, "onUidGone: can not find pkg in local for : " + uid);
                }
            }
        }

    }

    // Trigger By Scene

    private void onPackageChanged(Bundle bundle, boolean add) {
        // A null bundle, a missing package_name or a package_uid of -1 drops the event. The add
        // path takes lock here, and addPackage takes it again; Java monitors are reentrant, so
        // this nesting does not block.
        if (bundle == null) {
            return;
        }

        String pkgName = bundle.getString("package_name");
        if (pkgName == null) {
            return;
        }
        int uid = bundle.getInt("package_uid", -1);
        if (uid == -1) {
            return;
        }
        if (add) {
            synchronized (lock) {
                addPackage(pkgName, uid);
            }
        } else {
            removePackage(pkgName, uid);
        }
    }

    /**
     * Queries the package under every running user, so one add event registers it for each user
     * where it is installed. A user where it is missing throws, and the catch below moves on to
     * the next user. For a shared package, a record already in uidPkgs at the same uid is taken as
     * the partner: both move into a new SharedUidRecord, and the old entry leaves uidPkgs.
     */
    private void addPackage(String pkg, int uid) {
        PackageManager pm = context.getPackageManager();

        ArrayList<Integer> userIds = new ArrayList<>();

        synchronized (runningUserIds) {
            userIds.addAll(runningUserIds);
        }

        synchronized (lock) {
            for (Integer userId : userIds) {
                try {
                    PackageInfo pi = pm.getPackageInfoAsUser(pkg, PackageManager.GET_ACTIVITIES, userId);
                    if (pi != null) {
                        boolean isShared = TextUtils.isEmpty(pi.sharedUserId) == false;
                        PackageRecord pr = new PackageRecord(pi.applicationInfo.uid, pkg,
                                                             pi.applicationInfo.flags, isShared);
                        addToNameMap(pr);
                        if ((pi.applicationInfo.flags & ApplicationInfo.FLAG_PERSISTENT) != 0) {
                            persistentPkgs.put(pi.applicationInfo.uid, pr);
                        }
                        if (!isShared) {
                            uidPkgs.put(pi.applicationInfo.uid, pr);

                        } else {
                            SharedUidRecord sr = sharedUidPkgs.get(pi.applicationInfo.uid);
                            if (sr != null) {
                                sr.addPackage(pr);
                            } else {
                                PackageRecord nor = uidPkgs.get(pi.applicationInfo.uid);
                                if (nor == null) {
                                    uidPkgs.put(pi.applicationInfo.uid, pr);
                                } else {
                                    // an shared uid
                                    uidPkgs.removeReturnOld(pi.applicationInfo.uid);
                                    sr = new SharedUidRecord(pi.applicationInfo.uid, "sharedPackage",
                                                             pi.applicationInfo.uid, isShared);
                                    sr.addPackage(pr);
                                    if (nor != null) {
                                        sr.addPackage(nor);
                                    }
                                    sharedUidPkgs.put(pi.applicationInfo.uid, sr);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // NameNotFoundException RemoteException
                    // do nothing
                }
            }
        }

    }

    /**
     * Keys the record by name, then by the user id taken from its uid with UserHandle.getUserId
     * (uid / 100000); for example uid 1010123 goes under user 10. A second record with the same
     * name and user replaces the first.
     */
    private void addToNameMap(PackageRecord pi) {
        synchronized (pkgNameMap) {
            SparseArray<PackageRecord> pkgs = pkgNameMap.get(pi.pkgName);
            if (pkgs == null) {
                pkgs = new SparseArray<PackageRecord>();
                pkgNameMap.put(pi.pkgName, pkgs);
            }
            pkgs.put(UserHandle.getUserId(pi.uid), pi);
        }
    }

    /**
     * Removes the package in three separate steps, from the LRU list, the uid maps and the name
     * map, each under its own monitor. A non-shared entry is removed by uid. An emptied inner
     * SparseArray stays in pkgNameMap.
     */
    private void removePackage(String pkg, int uid) {
        synchronized (lruList) {
            for (Iterator iter = lruList.iterator(); iter.hasNext(); iter.hasNext()) {
                PackageRecord record = (PackageRecord) iter.next();
                if (record.uid == uid && record.pkgName.equals(pkg)) {
                    iter.remove();
                    break;
                }
            }
        }

        synchronized (lock) {
            if (uidPkgs.get(uid) != null) {
                uidPkgs.remove(uid);
            } else if (sharedUidPkgs.get(uid) != null) {
                // SharedUidRecord.removePackage returns true once the group has no members left,
                // so the group is dropped only when its last package goes.
                if (sharedUidPkgs.get(uid).removePackage(pkg)) {
                    sharedUidPkgs.remove(uid);
                }
            } else {
                Logger.debugAssert(TAG, "pkg " + pkg + " removed, but can not find local info.");
            }
        }

        synchronized (pkgNameMap) {
            SparseArray<PackageRecord> pkgs = pkgNameMap.get(pkg);
            if (pkgs != null) {
                pkgs.remove(UserHandle.getUserId(uid));
            }
        }

    }

    /**
     * The uid is reduced to its user id, so any uid of the same user finds the record. hasLauncher
     * was computed when the record was built and is not refreshed.
     */
    public boolean isLauncherPkg(String pkgName, int uid) {
        synchronized (pkgNameMap) {
            PackageRecord pkgRecord = getPackageRecord(pkgName, UserHandle.getUserId(uid));
            return pkgRecord != null && pkgRecord.hasLauncher;
        }
    }

    public boolean isSharedPkg(String pkgName, int uid) {
        synchronized (pkgNameMap) {
            PackageRecord pkgRecord = getPackageRecord(pkgName, UserHandle.getUserId(uid));
            return pkgRecord != null && pkgRecord.shared;
        }
    }

    /**
     * Returns the record's persistent field, which is set from FLAG_SYSTEM or
     * FLAG_UPDATED_SYSTEM_APP, not from FLAG_PERSISTENT (that flag fills persistentPkgs).
     */
    public boolean isSystemPkg(String pkgName, int uid) {
        synchronized (pkgNameMap) {
            PackageRecord pkgRecord = getPackageRecord(pkgName, UserHandle.getUserId(uid));
            return pkgRecord != null && pkgRecord.persistent;
        }
    }

    /**
     * Registers the same eight scene ids that onAction handles; any other id delivered would reach
     * its default branch.
     */
    public void registerScenes() {
        AppEventBus.getInstance().register(this, 105);
        AppEventBus.getInstance().register(this, 106);
        AppEventBus.getInstance().register(this, 116);
        AppEventBus.getInstance().register(this, 118);
        AppEventBus.getInstance().register(this, 117);
        AppEventBus.getInstance().register(this, 110);
        AppEventBus.getInstance().register(this, 103);
        AppEventBus.getInstance().register(this, 200);
    }

    @Override
    public void onAction(int scene, Bundle data) {
        // Only scene 200 checks data for null here. The other handlers receive data as is, and all
        // of them except onPackageChanged read from it directly.
        switch (scene) {
            case 103:
                onAppChange(data);
                break;
            case 110:
                onUserSwitching(data);
                break;
            case 116:
                onUidActive(data);
                break;
            case 118:
                onUidGone(data);
                break;
            case 117:
                onUidIdle(data);
                break;
            case 105:
                onPackageChanged(data, true);
                break;
            case 106:
                onPackageChanged(data, false);
                break;
            case 200:
                if (data != null) {
                    int userId = data.getInt("userId", -1);
                    Logger.info(TAG, "user start: " + userId);
                    addUserIfNeeded(userId);
                }
                break;
            default:
                Logger.debugAssert(TAG, "unkown scene: " + scene + ", data: " + data);
                break;
        }
    }

    /**
     * Fields are public and written directly by the manager under lock. uidState starts as
     * UID_UNKNOWN until a uid event arrives.
     */
    public static class PackageRecord {
        public int uid;
        public String pkgName;
        public int flags;
        public boolean shared;
        public int uidState;

        public static final int UID_ACTIVE = 1;
        public static final int UID_IDLE = 2;
        public static final int UID_GONE = 3;
        public static final int UID_UNKNOWN = 4;

        public boolean persistent;
        public boolean hasLauncher;

        public PackageRecord(int uid, String pkgName, int flag, boolean shared) {
            this.uid = uid;
            this.pkgName = pkgName;
            this.flags = flag;
            this.shared = shared;
            this.uidState = UID_UNKNOWN;
            // This flag means a system or updated system app; the manager's FLAG_PERSISTENT checks
            // use flags directly instead.
            this.persistent = (ApplicationInfo.FLAG_SYSTEM & flag) != 0
                    || (ApplicationInfo.FLAG_UPDATED_SYSTEM_APP & flag) != 0;
            // Each construction makes a PackageManager query, using the Context held by
            // AthenaContext rather than the manager's own.
            this.hasLauncher = queryLauncherActivity(pkgName, UserHandle.getUserId(uid));
        }

        /**
         * Returns true if at least one launcher activity of the package resolves with
         * activityInfo. Disabled components and both direct-boot states are matched, so a disabled
         * or locked-state launcher activity still counts.
         */
        private boolean queryLauncherActivity(String pkg, int userId) {
            Intent i = new Intent(Intent.ACTION_MAIN, null);
            i.addCategory(Intent.CATEGORY_LAUNCHER);
            i.setPackage(pkg);

            List<ResolveInfo> activities = AthenaContext.peekInstance().getContext().getPackageManager()
                    .queryIntentActivitiesAsUser(i,
                        PackageManager.MATCH_DIRECT_BOOT_AWARE | PackageManager.MATCH_DIRECT_BOOT_UNAWARE
                                | PackageManager.MATCH_DISABLED_COMPONENTS,
                        userId);
            if (activities != null && activities.size() > 0) {
                ResolveInfo info = activities.get(0);
                if (info != null && info.activityInfo != null) {
                    return true;
                }
            }
            return false;
        }

        public String toString() {
            String s = "";
            s += "[pkgname:" + pkgName + " uid:" + uid + " shared:" + shared  + " uidState:" + uidStateName(uidState) + "]";
            return s;
        }

        /**
         * Any other value, including UID_UNKNOWN, prints as "UNKNOWN".
         */
        protected String uidStateName(int state) {
            if (state == UID_ACTIVE) {
                return "UID_ACTIVE";
            } else if (state == UID_IDLE) {
                return "UID_IDLE";
            } else if (state == UID_GONE) {
                return "UID_GONE";
            } else {
                return "UNKNOWN";
            }
        }
    }

    /**
     * Groups the packages that share one uid, keyed by name in pkgList under pkgList's own
     * monitor. The group's uidState stands for the whole uid.
     */
    public static class SharedUidRecord extends PackageRecord {
        ArrayMap<String, PackageRecord> pkgList = new ArrayMap<String, PackageRecord>();

        public SharedUidRecord(int uid, String pkgName, int flag, boolean shared) {
            super(uid, pkgName, flag, shared);
        }

        public void addPackage(PackageRecord pr) {
            synchronized (pkgList) {
                pkgList.put(pr.pkgName, pr);
            }
        }

        public PackageRecord getPackage(String pkgName) {
            synchronized (pkgList) {
                return pkgList.get(pkgName);
            }
        }

        /**
         * Reports whether the list is now empty, even when the name was not present, so the caller
         * knows when to drop the group.
         */
        public boolean removePackage(String pkgName) {
            synchronized (pkgList) {
                pkgList.remove(pkgName);
                return pkgList.size() == 0;
            }
        }

        /**
         * Gives the single-record form without the member list; dumpLru and the "running" dump use
         * it.
         */
        public String toBaseString() {
            return super.toString();
        }

        public String toString() {
            String s = "";
            s += "SharedUidPkg: State:" + super.uidStateName(uidState) + " PkgList:";

            synchronized (pkgList) {
                s += pkgList.toString();
            }
            return s;
        }
    }

    /**
     * Reads a subcommand at args[start]: dumpLru, dumpPkg or apiTest. Any other word prints
     * nothing. apiTest reads a package name and a user id from the next two arguments.
     */
    public void dump(FileDescriptor fd, PrintWriter pw, String[] args, int start) {
        if (start >= args.length) {
            pw.println("ERROR! Null sub cmd");
            return;
        }

        int index = start;
        String topcmd = args[index++];

        if (topcmd.equals("dumpLru")) {
            dumpLru(fd, pw, args, index);
        } else if (topcmd.equals("dumpPkg")) {
            dumpPackages(fd, pw, args, index);
        } else if (topcmd.equals("apiTest")) {
            String pkg = args[index++];
            int userId = Integer.parseInt(args[index++]);

            pw.println("get pkg info: ");

            try {
                pw.println("info: " + context.getPackageManager().getPackageInfoAsUser(pkg, 0, userId));
            } catch (Exception e) {
                pw.println("get exception:" + e);
            }
        }
    }

    void dumpLru(FileDescriptor fd, PrintWriter pw, String[] args, int start) {
        pw.println("Active Uid Lru:");
        synchronized (lruList) {
            // Walks from the tail, so the most recently touched app prints first.
            for(int i = lruList.size() - 1; i >= 0; i--) {
                PackageRecord pr = lruList.get(i);
                if (pr instanceof SharedUidRecord) {
                    pw.println("  shared pkg: " + ((SharedUidRecord)pr).toBaseString());
                } else {
                    pw.println("  normal pkg: " + pr);
                }
            }
        }
    }

    /**
     * Subcommand "running" lists records whose uid is active or idle, "namemap" prints every name
     * with its records per user, and any other word prints the shared and persistent maps.
     */
    private void dumpPackages(FileDescriptor fd, PrintWriter pw, String[] args, int start) {
        if (start >= args.length) {
            pw.println("ERROR! Null sub cmd");
            return;
        }

        int index = start;
        String topcmd = args[index++];

        synchronized (lock) {
            if ("running".equals(topcmd)) {
                pw.println("Running Packages: ");
                Logger.debugAssert(TAG, "running packages...");
                for (int i = 0; i < uidPkgs.size(); i++) {
                    PackageRecord pr = uidPkgs.valueAt(i);
                    if (pr.uidState == PackageRecord.UID_ACTIVE || pr.uidState == PackageRecord.UID_IDLE) {
                        pw.println("  " + pr.toString());
                    }
                }
                for (int i = 0; i < sharedUidPkgs.size(); i++) {
                    SharedUidRecord sr = sharedUidPkgs.valueAt(i);
                    if (sr.uidState == PackageRecord.UID_ACTIVE || sr.uidState == PackageRecord.UID_IDLE) {
                        pw.println("  " + sr.toBaseString());
                    }
                }
            } else if ("namemap".equals(topcmd)) {
                pw.println("packgeName map:");
                // Taken inside lock, the same order addPackage and updateInstalledApps use when
                // they reach addToNameMap.
                synchronized (pkgNameMap){
                    for (Map.Entry<String, SparseArray<PackageRecord>> entry: pkgNameMap.entrySet()) {
                        SparseArray<PackageRecord> pkgs = entry.getValue();
                        int size = pkgs.size();
                        pw.print( entry.getKey() + ": ");
                        for (int i = 0; i < size; i++) {
                            pw.print(pkgs.valueAt(i));
                        }
                        pw.println();
                    }
                }
            } else {
                pw.println("Installed Shared Packages: ");
                for (int i = 0; i < sharedUidPkgs.size(); i++) {
                    pw.println("  " + sharedUidPkgs.valueAt(i).toString());
                }
                pw.println("Installed Persistent Package: ");
                for (int i = 0; i < persistentPkgs.size(); i++) {
                    pw.println("  " + persistentPkgs.valueAt(i).toString());
                }

            }
        }
    }

    public String getProcessName(int id) {
        return EvriToAction.getInstance().getAppCareName(id);
    }

    public int getProcessState(int id) {
        return EvriToAction.getInstance().getAppCareLevel(id);
    }

    /** Snapshot of the LRU list, oldest first. */
    public List<AppCareInfo> getLruApps() {
        List<AppCareInfo> list = new ArrayList<>();
        // The result is a new list filled under the lruList monitor, so the caller can iterate it
        // without any lock.
        synchronized (lruList) {
            int size = lruList.size();
            for (int i = 0; i < size; i++) {
                PackageRecord pr = lruList.get(i);
                list.add(AppCareInfo.of(pr.pkgName, pr.uid));
            }
            return list;
        }
    }

    public ProcessMap<ProcessEntry> getProcessMap(List<ProcDetailInfo> infos) {
        return EvriToAction.getInstance().releaseController.buildProcessMap(infos);
    }

    /** Looks up a record by package name and user id; callers hold the pkgNameMap lock. */
    public PackageRecord getPackageRecord(String packageName, int userId){
        SparseArray<SystemStateManager.PackageRecord> records = pkgNameMap.get(packageName);
        if (records == null) {
            return null;
        }

        return records.get(userId);
    }

    /** Non-persistent, non-shared packages whose uid is active or idle. */
    public List<AppCareInfo> getActiveApps() {
        List<AppCareInfo> list = new ArrayList<>();
        synchronized (lock) {
            int size = uidPkgs.size();
            for (int i = 0; i < size; i++) {
                PackageRecord pr = uidPkgs.valueAt(i);
                // Persistent apps are excluded by FLAG_PERSISTENT, and shared uids are left out
                // because only uidPkgs is scanned.
                if ((pr.flags & ApplicationInfo.FLAG_PERSISTENT) == 0) {
                    if (pr.uidState == PackageRecord.UID_ACTIVE || pr.uidState == PackageRecord.UID_IDLE) {
                        list.add(new AppCareInfo(pr.pkgName, pr.uid));
                    }
                }
            }
            return list;
        }
    }

    /**
     * Resolves only uids held in uidPkgs; shared or unknown uids are skipped, so the result can be
     * shorter than the input.
     */
    public List<AppCareInfo> getAppsByUids(List<Integer> uids) {
        ArrayList<AppCareInfo> result = new ArrayList<>();
        if (uids != null) {
            // Held across the loop because getAppInfoByUid reads uidPkgs without locking.
            synchronized (lock) {
                for (Integer uid : uids) {
                    AppCareInfo info = getAppInfoByUid(uid);
                    if (info != null) {
                        result.add(info);
                    }
                }
            }
        }
        return result;
    }

    /**
     * The second argument is used as a user id as is, unlike isLauncherPkg, which converts a uid
     * to a user id first.
     */
    public AppCareInfo getAppByPkgAndUid(String pkgName, int userId) {
        synchronized (pkgNameMap) {
            SparseArray<PackageRecord> pkgs = pkgNameMap.get(pkgName);
            PackageRecord pr;
            if (pkgs != null) {
                pr = pkgs.get(userId);
            } else {
                pr = null;
            }
            if (pr != null) {
                return AppCareInfo.of(pr.pkgName, pr.uid);
            }
            return null;
        }
    }

    /**
     * Returns one entry per user holding the package, walking the inner array from its highest
     * index down.
     */
    public List<AppCareInfo> getAppsByPackage(String pkgName) {
        ArrayList<AppCareInfo> result = new ArrayList<>();
        if (pkgName != null) {
            synchronized (pkgNameMap) {
                SparseArray<PackageRecord> pkgs = pkgNameMap.get(pkgName);
                if (pkgs != null) {
                    for (int i = pkgs.size() - 1; i >= 0; i--) {
                        PackageRecord pr = pkgs.valueAt(i);
                        result.add(AppCareInfo.of(pr.pkgName, pr.uid));
                    }
                }
            }
        }
        return result;
    }

    public List<AppCareInfo> getAppsByPackages(List<String> pkgNames) {
        ArrayList<AppCareInfo> result = new ArrayList<>();
        if (pkgNames != null) {
            synchronized (pkgNameMap) {
                for (String pkgName : pkgNames) {
                    SparseArray<PackageRecord> pkgs = pkgNameMap.get(pkgName);
                    if (pkgs != null) {
                        for (int i = pkgs.size() - 1; i >= 0; i--) {
                            PackageRecord pr = pkgs.valueAt(i);
                            if (pr != null) {
                                result.add(AppCareInfo.of(pkgName, pr.uid));
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Maps each service's package and the user of its uid to a cached record. Services with no
     * component or with no matching record add nothing.
     */
    public List<AppCareInfo> getAppsForServices(List<ActivityManager.RunningServiceInfo> services) {
        ArrayList<AppCareInfo> result = new ArrayList<>();
        if (services == null) {
            return result;
        }
        synchronized (pkgNameMap) {
            for (ActivityManager.RunningServiceInfo info : services) {
                ComponentName service = info.service;
                if (service == null) {
                    continue;
                }
                SparseArray<PackageRecord> pkgs = pkgNameMap.get(service.getPackageName());
                if (pkgs != null) {
                    PackageRecord pr = pkgs.get(UserHandle.getUserId(info.uid));
                    if (pr != null) {
                        result.add(AppCareInfo.of(pr.pkgName, pr.uid));
                    }
                }
            }
            return result;
        }
    }

    /**
     * Reads uidPkgs unlocked, so the caller must hold lock, as getAppsByUids does.
     */
    private AppCareInfo getAppInfoByUid(int uid) {
        PackageRecord pr = uidPkgs.get(uid);
        if (pr != null) {
            return AppCareInfo.of(pr.pkgName, uid);
        }
        return null;
    }

    public SparseArray<List<AppCareInfo>> getAppsByUidMap(List<Integer> ids) {
        return EvriToAction.getInstance().getAppCareInfo(ids);
    }

}
