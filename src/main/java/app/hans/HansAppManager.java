/*
 * Keeps a per-uid table of installed apps, sorts each app into a freeze class, and pushes the
 * results as config bundles to the freeze framework through the common-config service. The work
 * runs on two handler threads. The main handler runs package, user, config and power-save events
 * one at a time by message code. The record handler forwards statistics callbacks. App records,
 * shared-uid groups and the cached app-type map share one lock, and the running-user list is
 * guarded by its own monitor. The constructor sets up only the threads, and initData must run
 * before most handlers, which use the controller and package manager it sets.
 */
package app.hans;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.SparseArray;

import com.oplus.app.OplusHansFreezeManager;
import com.oplus.deepthinker.sdk.app.IOplusDeepThinkerManager;
import com.oplus.deepthinker.sdk.app.ServiceStateObserver;
import com.oplus.multiapp.OplusMultiAppManager;
import com.oplus.util.OplusCommonConfig;

import app.helper.DeepThinkerClient;
import app.helper.NativeMethodWrapper;
import athena.core.AthenaContext;
import app.util2.Logger;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class HansAppManager {

    /**
     * volatile, so that double-checked getInstance hands other threads a fully constructed
     * instance.
     */
    private static volatile HansAppManager instance;

    /**
     * Set in initData; it is null until then.
     */
    private Context context;

    private PackageManager packageManager;

    private HansController hansController;

    /**
     * Config class name used for both full and per-app Hans pushes; set in init.
     */
    private String configName;

    private IOplusDeepThinkerManager deepThinker;

    private static final String TAG = "HansAppManager";

    private MainHandler mainHandler;

    private RecordHandler recordHandler;

    /**
     * App records keyed by uid, read and written under lock; only uids above 10000 are stored.
     * Because the key is the uid, packages that share one uid end up with a single record.
     */
    private SparseArray<AppInfo> appInfos = new SparseArray<>();

    /**
     * Maps a uid to the names of its packages that declare a shared user id. A list with more than
     * one name marks a uid that is left out of per-app pushes and the classification lists.
     */
    private SparseArray<List<String>> sharedUserApps = new SparseArray<>();

    /**
     * Guards appInfos, sharedUserApps and appTypeMap; userIds uses its own monitor.
     */
    private final Object lock = new Object();

    /**
     * Cached app type per package name, where -1 means unknown. reloadInstalledApps keeps existing
     * entries, so types can be reapplied after the records are rebuilt.
     */
    private Map<String, Integer> appTypeMap = new ArrayMap<String, Integer>();

    /**
     * Starts true but the constructor overwrites it from system properties. When false, initData
     * does nothing and putConfigToSys drops every bundle.
     */
    private boolean enabled = true;

    /**
     * Set by the first Hans config build made while full-function mode is on, and cleared by any
     * build made while it is off; see buildConfigBundle.
     */
    private boolean configPending = false;

    /**
     * Running user ids, guarded by synchronizing on the list itself rather than on lock. After
     * loadRunningUsers it always holds 999.
     */
    private final ArrayList<Integer> userIds = new ArrayList<>();

    private OplusHansFreezeManager.OplusHansCallBack hansCallback;

    /**
     * Set by the dump "debug" command. When true, isFrozenByFreezeList accepts any app on the
     * system black list, not only system-like ones.
     */
    private boolean debugMode = false;

    /**
     * Each time the type service starts, a full type refresh is queued for 15 seconds later and
     * message 12 (Hans file sync) is sent at once.
     */
    private final ServiceStateObserver stateObserver = new ServiceStateObserver() {
        @Override
        public void onStartup() {
            HansAppManager.this.sendUpdateMessage(true, -1, null, -1, 15000L);
            HansAppManager.this.mainHandler.sendEmptyMessage(12);
        }

        @Override
        public void onServiceDied() {

        }
    };

    /**
     * Double-checked locking: the first read skips the monitor once the instance exists, and the
     * second check stops two threads that both saw null from each building a manager.
     */
    public static HansAppManager getInstance() {
        if (instance == null) {
            synchronized (HansAppManager.class) {
                if (instance == null) {
                    instance = new HansAppManager();
                }
            }
        }
        return instance;
    }

    /**
     * Sets up only the config name, the handler threads and the enabled flag; anything that needs
     * a Context waits for initData.
     */
    private HansAppManager() {

        init();
    }

    public Handler getHandler() {
        return mainHandler;
    }

    /**
     * The main handler runs this for message 12, so scheduleRecheck and the user-change handlers
     * end up here.
     */
    public void saveHansFile() {
        hansController.syncVisibleList();
    }

    /**
     * Runs the Context-dependent setup in dependency order. Users are loaded before
     * reloadInstalledApps iterates them, and the controller and type service are set before
     * anything classifies or queries types. The package manager is set before the app reload,
     * which then seeds the tables. It then queues an immediate full type update and a file sync,
     * and pushes the CPU-limit config.
     */
    public void initData() {

        if (!enabled) return;

        Logger.debugAssert(TAG, "HansAppManager: initData");

        context = AthenaContext.peekInstance().getContext();

        loadRunningUsers();

        registerHansListener2(context);

        hansController = HansController.getInstance(context);

        deepThinker = DeepThinkerClient.getInstance(context).getDeepThinkerManager();

        initDeepThinker();

        HansAppAction.getInstance().init(context);

        packageManager = context.getPackageManager();

        reloadInstalledApps();

        // Queued rather than run inline, so the type query and full push happen on the main thread
        // after the tables are built.
        sendUpdateMessage(true, -1, null, -1, 0L);

        scheduleRecheck();

        pushConfig("cpulimit_config");
    }

    /**
     * Builds a fresh uid-keyed record table, skipping null entries, entries without application
     * info or a name, and uids at or below 10000. A later package with the same uid replaces the
     * earlier one: two packages on uid 10200 leave only the second as a record.
     */
    private static SparseArray<AppInfo> buildAppInfoMap(List<PackageInfo> list) {
        SparseArray<AppInfo> result = new SparseArray<>();
        for (PackageInfo pkg : list) {
            if (pkg == null)
                continue;
            ApplicationInfo ai = pkg.applicationInfo;
            if (ai == null || pkg.packageName == null)
                continue;
            int uid = ai.uid;
            if (uid <= 10000)
                continue;
            AppInfo appInfo = new AppInfo(uid, pkg.packageName, ai.flags, pkg.getLongVersionCode());
            result.put(pkg.applicationInfo.uid, appInfo);
        }
        return result;
    }

    /**
     * Maps each app package name with uid above 10000 to -1, the unknown type. A name seen twice,
     * such as one package listed for two users, is kept once.
     */
    private static Map<String, Integer> buildAppTypeMap(List<PackageInfo> list) {
        Map<String, Integer> result = new ArrayMap<>();
        for (PackageInfo pkg : list) {
            if (pkg == null)
                continue;
            ApplicationInfo ai = pkg.applicationInfo;
            if (ai == null || pkg.packageName == null)
                continue;
            if (ai.uid <= 10000 || result.containsKey(pkg.packageName))
                continue;
            result.put(pkg.packageName, -1);
        }
        return result;
    }

    /**
     * Groups packages with a non-empty shared user id by uid, with no uid floor, and drops
     * repeated names. For example a.x and a.y both on uid 10300 give {10300: [a.x, a.y]}.
     */
    private static SparseArray<List<String>> buildSharedUserMap(List<PackageInfo> list) {
        SparseArray<List<String>> result = new SparseArray<>();
        for (PackageInfo pkg : list) {
            if (pkg == null || pkg.applicationInfo == null || pkg.packageName == null)
                continue;
            if (TextUtils.isEmpty(pkg.sharedUserId))
                continue;
            List<String> names = result.get(pkg.applicationInfo.uid);
            if (names == null) {
                names = new ArrayList<>(1);
                names.add(pkg.packageName);
            } else {
                if (!names.contains(pkg.packageName))
                    names.add(pkg.packageName);
            }
            result.put(pkg.applicationInfo.uid, names);
        }
        return result;
    }

    /**
     * Receives statistics records from the freeze framework and queues them on the record thread
     * instead of handling them on the caller's thread.
     */
    private class HansCallback implements OplusHansFreezeManager.OplusHansCallBack {

        /**
         * The incoming bundle is changed in place, gaining the config name under "configName", and
         * is then queued as message 201. RecordHandler dispatches it only while statistics are
         * enabled.
         */
        public void notifyRecordData(Bundle bundle, String str) {

            Message obtainMessage = HansAppManager.this.recordHandler.obtainMessage();
            obtainMessage.what = 201;
            bundle.putString("configName", str);
            obtainMessage.setData(bundle);
            HansAppManager.this.recordHandler.sendMessage(obtainMessage);
        }
    }

    /**
     * Queues message 12, a Hans file sync, with no delay; the overload below adds a delay.
     */
    public void scheduleRecheck() {
        HansAppManager.getInstance().sendMessage(12, null, 0L);
    }

    public void scheduleRecheck(long delay) {
        HansAppManager.getInstance().sendMessage(12, null, delay);
    }

    /**
     * A record counts as system-like when its uid is 10000 or lower or when either of the two flag
     * bits tested here is set.
     */
    public boolean isSystemLike(AppInfo info) {
        if (info.uid <= 10000 || (info.flags & 0x1) != 0 || (info.flags & 0x80) != 0) return true;
        return false;
    }

    /**
     * Sends a keep-alive bundle straight to the common-config service under the given class name;
     * unlike putConfigToSys, this path does not check the enabled flag.
     */
    public void setKeepAlive(int uid, String packageName, String class_type, boolean keep_alive) {
        Bundle bundle = new Bundle();
        bundle.putInt("callingUid", uid);
        bundle.putString("packageName", packageName);
        bundle.putBoolean("keepAlive", keep_alive);
        OplusCommonConfig.getInstance().putConfigInfo(class_type, bundle, 1);
    }

    /**
     * Main-thread work comes in through here or sendEmptyMessage. A null data bundle is simply not
     * attached.
     */
    public void sendMessage(int what, Bundle data, long delay) {
        Message msg = Message.obtain();
        msg.what = what;
        if (data != null) {
            msg.setData(data);
        }
        mainHandler.sendMessageDelayed(msg, delay);
    }

    /**
     * Message 15 runs refreshAllApps, which pushes only the records whose type changed.
     */
    public void scheduleRefreshAll(long delay) {
        sendMessage(15, null, delay);
    }

    /**
     * Debug command entry, active only when the dump system property is true. args[1] picks the
     * command and later slots hold its operands. A missing slot throws
     * ArrayIndexOutOfBoundsException, which the outer catch prints.
     */
    public void dump(FileDescriptor fd, PrintWriter writer, String prefix, String[] args, int wrapper) {
        if (!NativeMethodWrapper.getBooleanSystemProperty("persist.sys.hans.dump", false)) {
            return;
        }

        try {
            // "debug true" turns on verbose logging and the debug mode used by
            // isFrozenByFreezeList together.
            if ("debug".equals(args[1])) {
                Logger.setVerboseEnabled(Boolean.parseBoolean(args[2]));
                debugMode = Boolean.parseBoolean(args[2]);
            } else if ("dump".equals(args[1])) {
                if ("hansFile".equals(args[2])) {
                    HansAppManager.this.hansController.getConfigParser().dump(writer);
                    HansAppManager.this.hansController.getCommonConfig().dump(writer);
                } else if ("hansAppInfo".equals(args[2])) {
                    StringBuilder sb = new StringBuilder("mHansAppList :  \n");
                    synchronized (HansAppManager.this.lock) {
                        for (int i = 0; i < HansAppManager.this.appInfos.size(); i++) {
                            sb.append(HansAppManager.this.appInfos.valueAt(i));
                            sb.append("\n");
                        }
                        sb.append("mSharedUserIdList : ").append(HansAppManager.this.sharedUserApps).append("\n");
                    }
                    writer.println(sb);
                } else if ("addPriority".equals(args[2])) {
                    try {
                        String packageName = args[3];
                        double startTime = Double.parseDouble(args[4]);
                        double endTime = Double.parseDouble(args[5]);
                        HansAppManager.this.hansController.getConfigParser().putPriorityApp(packageName, (Double) startTime, (Double) endTime);
                    } catch (Exception e0) {
                        writer.println( "parameter invalid, pls type package startTime endTime, such as com.test.demo 11.00 12.00");
                    }
                } else if ("setAppType".equals(args[2])) {
                    // Pushes the record at the given uid with the typed value in the appType slot
                    // and state 16. The stored record is not changed, so the next push for that
                    // uid sends its own appType again.
                    try {
                        int uid = Integer.parseInt(args[3]);
                        int type = Integer.parseInt(args[4]);
                        synchronized (HansAppManager.this.lock) {
                            AppInfo appInfo = (AppInfo) HansAppManager.this.appInfos.get(uid);
                            if (appInfo != null) {
                                HansAppManager.this.pushAppConfig(appInfo.uid, appInfo.packageName, appInfo.classType, type, appInfo.freezeLevel, appInfo.allowCpnType, 16);
                            }
                        }
                    } catch (Exception e0) {
                        writer.println( "parameter invalid, pls type package startTime endTime, such as com.test.demo 11.00 12.00");
                    }
                } else if ("testHansHistory".equals(args[2])) {
                    Bundle bundle0 = new Bundle();
                    ArrayList<String> arrayList = new ArrayList<>();
                    arrayList.add(HansStatisticsManager.timestamp());
                    bundle0.putString("configName", "historyList");
                    bundle0.putString("historyFileTime", arrayList.get(0));
                    HansStatisticsManager.getInstance(HansAppManager.this.context).dispatchConfig(bundle0, HansAppManager.this.context);
                } else if ("setMaxHansHistory".equals(args[2])) {
                    int countParam = Integer.parseInt(args[3]);
                    HansStatisticsManager.getInstance(HansAppManager.this.context).setHistoryLimit(countParam);
                }
            }
        } catch (Exception e0) {
            e0.printStackTrace();
        }
    }

    /**
     * Removing a queued 13 first keeps at most one check pending, so repeated triggers do not
     * start parallel self-rescheduling loops in handleUpdatePowerSaveList.
     */
    public void triggerPowerSaveCheck() {
        mainHandler.removeMessages(13);
        mainHandler.sendEmptyMessage(13);
    }

    /**
     * Mutable classification record for one uid, changed only under the manager's lock. A new
     * record starts with classType 1, appType -1, freezeLevel 3 and allowCpnType 0, the same class
     * and level assignFreezeLevel gives an app that is on no list.
     */
    static class AppInfo {

        int classType;

        String packageName;

        int uid;

        long versionCode;

        int appType;

        int allowCpnType;

        int freezeLevel;

        int flags;

        AppInfo(int _uid, String _packageName, int _flags, long _versionCode) {
            uid = _uid;
            packageName = _packageName;
            classType = 1;
            appType = -1;
            freezeLevel = 3;
            allowCpnType = 0;
            flags = _flags;
            versionCode = _versionCode;
        }

        /**
         * Applies the allowance keywords of an app type. "all" overwrites allowCpnType with 1 and
         * sets level 1. "net", "sync" and "alarm" OR in 4, 8 and 2, and "net" also sets level 2.
         * Order matters: [all, net] gives 5 at level 2, while [net, all] gives 1 at level 1. Bits
         * are ORed onto the current value, and a null list changes nothing.
         */
        public void applyAllowTypes(ArrayList<String> list) {
            if (list != null) {
                for (String str: list) {
                    switch (str) {
                        case "all":
                            allowCpnType = 1;
                            freezeLevel = 1;
                            continue;
                        case "net":
                            allowCpnType |= 4;
                            freezeLevel = 2;
                            continue;
                        case "sync":
                            allowCpnType |= 8;
                            continue;
                        case "alarm":
                            allowCpnType |= 2;
                            continue;
                        default:
                            continue;
                    }
                }
            }
        }

        @Override
        public String toString() {
            return "uid= " + uid + " packageName= " + packageName + " classType= " + classType + " appType= " + appType + " allowCpnType=" + allowCpnType + " freezeLevel=" + freezeLevel + " version=" + versionCode;
        }
    }

    /**
     * Has its own looper, so statistics dispatch does not wait behind main-handler messages and
     * the reverse.
     */
    class RecordHandler extends Handler {
        RecordHandler(Looper fd) {
            super(fd);
        }

        @Override
        public void handleMessage(Message message0) {
            // The statistics-enabled check runs before the message code is read, so every message
            // is dropped while statistics are off.
            if (!HansAppManager.this.hansController.getCommonConfig().isStatisticsEnabled()) {
                Logger.warn(HansAppManager.TAG, "isStatisticsEnable false");
                return;
            }
            if (message0.what == 201) {
                HansStatisticsManager.getInstance(HansAppManager.this.context).dispatchConfig(message0.getData(), HansAppManager.this.context);
            }
        }
    }

    /**
     * Dispatches main-thread messages by code and ignores unknown codes. One looper serves them
     * all, so the handlers run one at a time in queue order.
     */
    class MainHandler extends Handler {

        /**
         * Counts retries of the full type update while the type service answers null;
         * handleUpdateConfig stops retrying once this reaches 5.
         */
        int pendingRetries = 0;

        MainHandler(Looper fd) {
            super(fd);
        }

        @Override
        public void handleMessage(Message message0) {
            Logger.debugAssert(HansAppManager.TAG, "HansHandler main handle msg: " + message0.what);
            switch (message0.what) {
                case 1:
                    handleUpdateConfig(message0);
                    return;
                case 2:
                    handleUpdateHansConfig();
                    return;
                case 3:
                    handleUpdateSingleVisible(message0);
                    return;
                case 4:
                    handleRecoverStatus();
                    return;
                case 5:
                    handlePackageAdd(message0);
                    return;
                case 6:
                    handlePackageRemove(message0);
                    return;
                case 7:
                    handleUserStarted2(message0);
                    return;
                case 8:
                    handleUserStopped2(message0);
                    return;
                case 9:
                    scheduleDelayedTasks();
                    return;
                case 10:
                    handleRefreshEnabled();
                    return;
                case 11:
                    handleBatteryLow(message0);
                    return;
                case 12:
                    saveHansFile();
                    return;
                case 13:
                    handleUpdatePowerSaveList();
                    return;
                case 14:
                    handleUpdateCpusetConfig();
                    return;
                case 15:
                    refreshAllApps();
                    return;
            }

        }
    }

    /**
     * Sorts every record into one of four lists for a full config push and updates its classType
     * and freezeLevel as it goes. The order is system black list (class 16), power-save white (4),
     * third-party white (2), and then the default third list (1) at level 3. Records with
     * shared-uid peers, exempt records and excluded records are left out. In full-function mode
     * all four lists stay empty.
     */
    private void fillConfigLists(ArrayList<Bundle> whiteList, ArrayList<Bundle> thirdWhiteList, ArrayList<Bundle> sysBlackList, ArrayList<Bundle> thirdList) {
        if (this.hansController.getCommonConfig().isFullFunctionMode()) return;

        synchronized (this.lock) {
            for (int i = 0; i < this.appInfos.size(); i++) {
                int uid = this.appInfos.keyAt(i);
                AppInfo appInfo = (AppInfo) this.appInfos.valueAt(i);
                if (appInfo != null &&
                        !hasSharedUserPeers(appInfo.packageName, appInfo.uid) && !
                        isExempt(appInfo) && !
                        isExcluded(appInfo.packageName)) {
                    Bundle bundle = this.hansController.getConfigParser().buildAppBundle(uid, appInfo.packageName, appInfo.appType, appInfo.allowCpnType);
                    if (isFrozenByFreezeList(appInfo)) {
                        appInfo.classType = 16;
                        appInfo.freezeLevel = 1;
                        this.hansController.getConfigParser().putFreezeLevel(bundle, appInfo.freezeLevel);
                        sysBlackList.add(bundle);
                        continue;
                    }
                    if (isPowerSaveApp(appInfo.packageName)) {
                        appInfo.classType = 4;
                        appInfo.freezeLevel = 1;
                        this.hansController.getConfigParser().putFreezeLevel(bundle, appInfo.freezeLevel);
                        whiteList.add(bundle);
                        continue;
                    }
                    if (isThirdPartyWhite(appInfo.packageName)) {
                        appInfo.classType = 2;
                        appInfo.freezeLevel = 1;
                        this.hansController.getConfigParser().putFreezeLevel(bundle, appInfo.freezeLevel);
                        thirdWhiteList.add(bundle);
                        continue;
                    }
                    appInfo.classType = 1;
                    appInfo.freezeLevel = 3;
                    this.hansController.getConfigParser().putFreezeLevel(bundle, appInfo.freezeLevel);
                    thirdList.add(bundle);
                }
            }
        }
    }

    /**
     * Handles message 1. The full path collects eligible package names, asks the type service for
     * all their types, updates the changed records and pushes a full config. The single path asks
     * for one package's type. If the type differs from the record, it caches the type, reapplies
     * allowances and pushes that record with the requested mode.
     */
    private void handleUpdateConfig(Message msg) {
        Bundle data = msg.getData();
        if (data == null) return;

        if (data.getBoolean("isAll", false)) {
            List<String> packageNames = new ArrayList<>();
            synchronized (this.lock) {
                for (int i = 0; i < this.appInfos.size(); i++) {
                    AppInfo appInfo = (AppInfo) this.appInfos.valueAt(i);
                    if (appInfo != null && !TextUtils.isEmpty(appInfo.packageName) && isEligibleForFreeze(appInfo)) {
                        packageNames.add(appInfo.packageName);
                    }
                }
            }
            Map<String, Integer> typeMap = queryAppTypes(packageNames);
            // the app type service may not be ready yet; retry a limited number of times
            if (!packageNames.isEmpty() && typeMap == null && mainHandler.pendingRetries < 5) {
                // With five retries 15 seconds apart, the last one runs about 75 seconds after the
                // first failed query. After that a null map updates no records, and the full
                // config is still pushed.
                mainHandler.pendingRetries++;
                sendUpdateMessage(true, -1, null, -1, 15000L);
                return;
            }
            // A null or empty map with no package name leaves every record as it was.
            updateAppTypes(typeMap, null, -1, -1);
            pushConfig(configName);
        } else {
            int uid = data.getInt("uid", -1);
            String packageName = data.getString("pkg", "");
            int mode = data.getInt("mode", 0);
            if (!TextUtils.isEmpty(packageName)) {
                // The type is fetched before taking lock, so the lock is not held during the
                // type-service call.
                int type = getAppType(packageName);
                synchronized (lock) {
                    AppInfo appInfo = appInfos.get(uid);
                    if (appInfo != null && appInfo.appType != type) {
                        appInfo.appType = type;
                        appTypeMap.put(packageName, type);
                        appInfo.applyAllowTypes(hansController.getConfigParser().getAppTypesOf(String.valueOf(type)));
                        pushAppConfig(appInfo.uid, appInfo.packageName, appInfo.classType, appInfo.appType, appInfo.freezeLevel, appInfo.allowCpnType, mode);
                    }
                }
            }
        }
    }

    /**
     * Handles message 2. pushConfig runs last, so the full bundle is built from the re-read config
     * file and the refreshed common config.
     */
    private void handleUpdateHansConfig() {
        Logger.debugAssert(TAG, "handleUpdateHansConfig");
        // The white lists are copied before the re-read, so syncVisibleList can tell which
        // packages left them.
        hansController.updateAllWhiteList();
        hansController.getConfigParser().readHansConfigFile("update hans file");
        hansController.syncVisibleList();
        hansController.getCommonConfig().refreshConfig();
        pushConfig(configName);
    }

    /**
     * Handles message 3. uid -1 makes applyFreezeState search every running user for the package.
     */
    private void handleUpdateSingleVisible(Message msg) {
        Bundle data = msg.getData();
        if (data == null) return;

        String packageName = data.getString("pkg", "");
        int mode = data.getInt("mode", 0);
        if (!TextUtils.isEmpty(packageName)) {
            Logger.debugAssert(TAG, "handleUpdateSingleVisible, pkgName = " + packageName + ", mode = " + mode);
            applyFreezeState(packageName, -1, mode);
        }
    }

    /**
     * Handles message 4 by pushing both the full Hans config and the CPU-limit config again.
     */
    private void handleRecoverStatus() {
        Logger.debugAssert(TAG, "handleRecoverStatus");
        pushConfig(this.configName);
        pushConfig("cpulimit_config");
    }

    /**
     * Handles message 5. The record is built first because applyFreezeState with state 4 reads it
     * by uid. The controller's package list is updated only for user 0 apps.
     */
    private void handlePackageAdd(Message msg) {
        Bundle data = msg.getData();
        if (data == null) return;

        String packageName = data.getString("pkg", "");
        int uid = data.getInt("uid", 0);
        if (!TextUtils.isEmpty(packageName) && uid > 10000) {
            Logger.debugAssert(TAG, "handlePackageAdd pkgName = " + packageName + ", uid = " + uid);

            updateAppRecord(packageName, uid, 4);

            if (NativeMethodWrapper.getUserId(uid) == 0) {
                hansController.updatePackageList(packageName, uid, 4);
            }

            applyFreezeState(packageName, uid, 4);

            // The recomputed mode is compared with the stored one; only a change is stored and
            // followed by a full push.
            boolean isInit = hansController.getCommonConfig().checkFullFunctionMode();
            if (hansController.getCommonConfig().isFullFunctionMode() != isInit) {
                hansController.getCommonConfig().setFullFunctionMode(isInit);
                pushConfig(this.configName);
            }
        }
    }

    /**
     * Handles message 6. State 8 is pushed before updateAppRecord deletes the record, because the
     * state-8 path in applyFreezeState builds its push from that record. Calling them the other
     * way round would send nothing.
     */
    private void handlePackageRemove(Message msg) {
        Bundle data = msg.getData();
        if (data == null) return;

        String packageName = data.getString("pkg", "");
        int uid = data.getInt("uid", 0);
        if (!TextUtils.isEmpty(packageName) && uid > 10000) {
            Logger.debugAssert(TAG, "handlePackageRemove pkgName = " + packageName + ", uid = " + uid);
            if (NativeMethodWrapper.getUserId(uid) == 0) {
                hansController.updatePackageList(packageName, uid, 8);
            }
            applyFreezeState(packageName, uid, 8);
            updateAppRecord(packageName, uid, 8);
        }
    }

    /**
     * Handles message 7, but only for a user not already tracked. The rebuild resets every record
     * to type -1, so cached types are reapplied before the full push and the file sync. A repeated
     * start for a known user does nothing.
     */
    private void handleUserStarted2(Message msg) {
        Bundle data = msg.getData();
        if (data == null) return;

        int userId = data.getInt("userId", 0);
        Logger.debugAssert(TAG, "handleUserStarted(), userId = " + userId);
        boolean newUser;
        synchronized (userIds) {
            newUser = !userIds.contains(userId);
            if (newUser) userIds.add(userId);
        }
        if (newUser) {
            reloadInstalledApps();
            restoreKnownAppTypes();
            pushConfig(configName);
            mainHandler.sendEmptyMessage(12);
        }
    }

    /**
     * Handles message 8 for a tracked user. Integer.valueOf makes remove drop the matching value,
     * not the element at that index.
     */
    private void handleUserStopped2(Message msg) {
        Bundle data = msg.getData();
        if (data == null) return;

        int userId = data.getInt("userId", 0);
        Logger.debugAssert(TAG, "handleUserStopped(), userId = " + userId);
        boolean existed;
        synchronized (userIds) {
            existed = userIds.contains(userId);
            if (existed) userIds.remove(Integer.valueOf(userId));
        }
        if (existed) {
            reloadInstalledApps();
            restoreKnownAppTypes();
            pushConfig(configName);
            mainHandler.sendEmptyMessage(12);
        }
    }

    /**
     * Copies cached types from appTypeMap back into freshly rebuilt records and reapplies their
     * allowances. A cached -1 is applied too, and records with no cache entry keep their defaults.
     */
    private void restoreKnownAppTypes() {
        synchronized (lock) {
            for (int i = 0; i < appInfos.size(); i++) {
                AppInfo appInfo = appInfos.valueAt(i);
                if (appInfo != null) {
                    Integer type = appTypeMap.get(appInfo.packageName);
                    if (type != null) {
                        appInfo.appType = type;
                        appInfo.applyAllowTypes(hansController.getConfigParser().getAppTypesOf(String.valueOf(type)));
                    }
                }
            }
        }
    }

    /**
     * Handles message 9: queues code 200 on the record thread after 20 seconds and a file sync
     * (12) after 600000 ms, which is 10 minutes.
     */
    private void scheduleDelayedTasks() {
        recordHandler.sendEmptyMessageDelayed(200, 20000L);
        mainHandler.sendEmptyMessageDelayed(12, 600000L);
    }

    /**
     * Handles message 10 by reading the Hans config file when the controller reports its assets as
     * not loaded. A null controller skips it.
     */
    private void handleRefreshEnabled() {
        if (hansController != null && !hansController.isAssetsLoaded()) {
            hansController.getConfigParser().readHansConfigFile("refresh enabled");
        }
    }

    /**
     * Handles message 11; a missing flag reads as false, meaning battery not low.
     */
    private void handleBatteryLow(Message msg) {
        Bundle data = msg.getData();
        if (data == null) return;

        boolean isLow = data.getBoolean("isBatteryLow");
        hansController.getCommonConfig().setBatteryLowPower(isLow);
    }

    /**
     * Works out and pushes one package's freeze state. With uid -1 it looks the package up in
     * every running user and pushes each record it finds. Otherwise state 8 pushes the stored
     * record unchanged, and state 4 reclassifies it first. Protected packages, and any other state
     * with a real uid, push nothing.
     */
    private void applyFreezeState(String packageName, int uid, int state) {
        if (this.hansController == null) {
            Logger.debugAssert(TAG, "hans is not init!");
            return;
        }
        if (this.hansController.getConfigParser().isProtected(packageName)) {
            Logger.debugAssert(TAG, packageName + " is in invisible list, nothing to do");
            return;
        }

        if (uid == -1) {
            List<PackageInfo> list = new ArrayList<>();
            try {
                synchronized (this.userIds) {
                    for (Integer userIdObj : this.userIds) {
                        int userId = userIdObj;
                        // user 999 holds cloned apps; only look there for packages in the multi-app list
                        if (userId == 999 &&
                                !OplusMultiAppManager.getInstance().getMultiAppList(0).contains(packageName))
                            continue;
                        // getPackageInfoAsUser throws for a package not installed for that user.
                        // That ends the loop through the catch, but packages already found for
                        // earlier users are still processed.
                        PackageInfo pkg = this.packageManager.getPackageInfoAsUser(packageName, 0, userId);
                        if (pkg != null)
                            list.add(pkg);
                    }
                }
            } catch (Exception e0) {
                Logger.error(TAG, "getInstalledAppList e= " + e0);
            }
            if (list.isEmpty())
                return;
            for (PackageInfo pkg : list) {
                synchronized (this.lock) {
                    // Each found package is matched to its record by that user's uid, so a copy in
                    // user 999 gets its own record and push.
                    AppInfo appInfo = (AppInfo) this.appInfos.get(pkg.applicationInfo.uid);
                    if (appInfo == null || isFrozenByFreezeList(appInfo) || isExcluded(appInfo.packageName))
                        continue;
                    // Class and level are reassigned even when the shared-uid check below then
                    // skips the push.
                    assignFreezeLevel(appInfo);
                    if (hasSharedUserPeers(packageName, pkg.applicationInfo.uid))
                        continue;
                    pushAppConfig(appInfo.uid, appInfo.packageName, appInfo.classType, appInfo.appType, appInfo.freezeLevel, appInfo.allowCpnType, state);
                }
            }
        } else if (8 == state) {
            // The removal path does no exemption or exclusion check; whatever record exists is
            // pushed with state 8.
            synchronized (this.lock) {
                AppInfo appInfo = (AppInfo) this.appInfos.get(uid);
                if (appInfo != null)
                    pushAppConfig(appInfo.uid, appInfo.packageName, appInfo.classType, appInfo.appType, appInfo.freezeLevel, appInfo.allowCpnType, state);
            }
        } else if (4 == state) {
            synchronized (this.lock) {
                AppInfo appInfo = (AppInfo) this.appInfos.get(uid);
                if (appInfo != null) {
                    if (isExempt(appInfo) || isExcluded(appInfo.packageName))
                        return;
                    assignFreezeLevel(appInfo);
                    if (hasSharedUserPeers(appInfo.packageName, appInfo.uid))
                        return;
                    pushAppConfig(appInfo.uid, appInfo.packageName, appInfo.classType, appInfo.appType, appInfo.freezeLevel, appInfo.allowCpnType, state);
                    // When no type is cached for a newly added package, a single type update for
                    // it is queued 60 seconds later with mode 16.
                    if (this.appTypeMap.get(packageName) == null)
                        sendUpdateMessage(false, uid, packageName, 16, 60000L);
                }
            }
        }
    }

    /**
     * Handles message 13. While power save is active, it collects the uids of unprotected
     * power-save and third-party white apps, pushes them, and reschedules itself after the
     * parser's repeat time. When power save is off it pushes an empty list once and stops. A null
     * controller retries after one second.
     */
    private void handleUpdatePowerSaveList() {
        if (hansController == null) {
            mainHandler.sendEmptyMessageDelayed(13, 1000L);
            return;
        }

        boolean isSave = hansController.getCommonConfig().isPowerSaveActive();
        ArrayList<Integer> uids = new ArrayList<>();
        if (isSave) {
            synchronized (lock) {
                if (appInfos != null) {
                    for (int i = 0; i < appInfos.size(); i++) {
                        AppInfo appInfo = appInfos.valueAt(i);
                        if (appInfos != null) {
                            boolean isSaveApp = (isPowerSaveApp(appInfo.packageName) || isThirdPartyWhite(appInfo.packageName));
                            if (isSaveApp && !hansController.getConfigParser().isProtected(appInfo.packageName)) {
                                uids.add(appInfo.uid);
                            }
                        }
                    }
                }
            }
        }
        Logger.debugAssert(TAG, "handleUpdatePowerSaveList powerSaveUidList : " + uids);
        putConfigToSys(hansController.getConfigParser().buildPowerSaveBundle(uids), this.configName);

        if (isSave) {
            long delayTime = hansController.getConfigParser().getPowerSaveRepeatTime();
            mainHandler.sendEmptyMessageDelayed(13, delayTime);
        }
    }

    /**
     * Handles message 14 by pushing the CPU-limit config again.
     */
    private void handleUpdateCpusetConfig() {
        Logger.debugAssert(TAG, "handleUpdateCPUSETConfig");
        pushConfig("cpulimit_config");
    }

    /**
     * Handles message 15. Unlike the full path of handleUpdateConfig, it does not retry when the
     * type map is null. It pushes each record whose type changed with state 16, instead of a full
     * config.
     */
    private void refreshAllApps() {
        List<String> packageNames = new ArrayList<>();
        synchronized (this.lock) {
            for (int i = 0; i < this.appInfos.size(); i++) {
                AppInfo appInfo = (AppInfo) this.appInfos.valueAt(i);
                if (appInfo != null && !TextUtils.isEmpty(appInfo.packageName) && isEligibleForFreeze(appInfo)) {
                    packageNames.add(appInfo.packageName);
                }
            }
        }
        Map<String, Integer> typeMap = queryAppTypes(packageNames);
        for (AppInfo appInfo : updateAppTypes(typeMap, null, -1, -1)) {
            pushAppConfig(appInfo.uid, appInfo.packageName, appInfo.classType, appInfo.appType, appInfo.freezeLevel, appInfo.allowCpnType, 16);
        }
    }

    /**
     * Called once from the constructor; the handler threads must exist before anything can post to
     * mainHandler or recordHandler.
     */
    private void init() {

        Logger.debugAssert(TAG, "HansAppManager: init");

        configName = "hans_config_v3";

        initHandlers();

        initEnabledFlag();

    }

    /**
     * Two HandlerThreads give the main and record handlers separate loopers; neither is quit here,
     * so both live as long as the process.
     */
    private void initHandlers() {

        HandlerThread mainThread = new HandlerThread("hans_main");

        mainThread.start();

        mainHandler = new MainHandler(mainThread.getLooper());

        HandlerThread recordThread = new HandlerThread("hans_record");

        recordThread.start();

        recordHandler = new RecordHandler(recordThread.getLooper());
    }

    /**
     * Hans is enabled when either the system or the vendor property is true; if both are missing
     * it is disabled.
     */
    private void initEnabledFlag() {

        enabled =
                NativeMethodWrapper.getBooleanSystemProperty("persist.sys.enable.hans", false)
                        ||
                        NativeMethodWrapper.getBooleanSystemProperty("persist.vendor.enable.hans", false);

    }

    /**
     * Falls back to user 0 alone when the activity manager call fails, and always adds user 999.
     * The new list is built outside the monitor and swapped in under it, so readers never see a
     * half-filled list.
     */
    private void loadRunningUsers() {

        ArrayList<Integer> newIds = new ArrayList<>();

        try {

            int[] runningIds = ActivityManager.getService().getRunningUserIds();

            for (int userId : runningIds) {
                newIds.add(userId);
            }

        } catch (RemoteException e) {
            newIds.add(0);
        }

        if (!newIds.contains(999)) {
            newIds.add(999);
        }

        synchronized (userIds) {
            userIds.clear();
            userIds.addAll(newIds);
        }
    }

    /**
     * A package is excluded when the config parser marks it protected or special.
     */
    private boolean isExcluded(String pkg) {
        return hansController.getConfigParser().isProtected(pkg) ||
                hansController.getConfigParser().isSpecialApp(pkg);
    }

    /**
     * Catching Error as well as Exception keeps a linkage failure in the framework call from
     * escaping initData; either one is only logged.
     */
    private void registerHansListener2(Context context) {
        try {
            hansCallback = new HansCallback();
            OplusHansFreezeManager.getInstance().registerHansListener(context, hansCallback);
            Logger.infoAssert(TAG, "registerHansListener");
        } catch (Exception e) {
            Logger.debugAssert(TAG, "registerHansListener error" + e);
        } catch (Error e) {
            Logger.debugAssert(TAG, "registerHansListener error" + e);
        }
    }

    /**
     * Fills the type-service handle if initData got null. It then registers the observer that
     * queues a full type refresh each time the service starts.
     */
    private void initDeepThinker() {
        if (this.deepThinker == null) {
            this.deepThinker = DeepThinkerClient.getInstance(this.context).getDeepThinkerManager();
        }
        DeepThinkerClient.getInstance(this.context).registerServiceStateObserver(this.stateObserver);
    }

    /**
     * Only records that pass this are sent to the type service: not exempt, not power-save white,
     * and not excluded.
     */
    private boolean isEligibleForFreeze(AppInfo appInfo) {
        return !isExempt(appInfo) && !isPowerSaveApp(appInfo.packageName) && !isExcluded(appInfo.packageName);
    }

    /**
     * True only when the package is both white-listed and visible. isThirdPartyWhite needs visible
     * and not white-listed, so no package satisfies both.
     */
    private boolean isPowerSaveApp(String packageName) {
        return (this.hansController.getConfigParser().isOplusWhite(packageName) && this.hansController.getConfigParser().isVisible(packageName));
    }

    /**
     * Apps with uid above 10000 and neither system flag are never exempt. Other apps are exempt
     * unless the parser allows their version. For example, a system app is exempt when
     * isVersionAllowed returns false for its versionCode.
     */
    private boolean isExempt(AppInfo appInfo) {
        boolean flag = true;
        if ((appInfo.uid > 10000 && (appInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) && (appInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 0) {
            flag = false;
        }
        // system apps are exempt unless the config allows freezing this package version
        return flag && !this.hansController.getConfigParser().isVersionAllowed(appInfo.packageName, Long.valueOf(appInfo.versionCode));
    }

    /**
     * Takes lock itself; Java monitors are reentrant, so callers that already hold it do not
     * block. A uid with a single listed package counts as having no peers.
     */
    private boolean hasSharedUserPeers(String packageName, int uid) {
        synchronized (this.lock) {
            List<String> peers = this.sharedUserApps.get(uid);
            if (peers != null && peers.size() > 1) {
                Logger.debugAssert(TAG, "SharedUserIdApp: uid=" + uid + " pkgName=" + packageName + " sharedPkgs=" + peers);
                return true;
            }
            return false;
        }
    }

    /**
     * Requires the package to be on the system black list and either the record to be system-like
     * or debug mode to be on.
     */
    private boolean isFrozenByFreezeList(AppInfo appInfo) {
        return ((this.debugMode || isSystemLike(appInfo)) && this.hansController.getConfigParser().isSysBlackApp(appInfo.packageName));
    }

    private boolean isThirdPartyWhite(String packageName) {
        return (this.hansController.getConfigParser().isVisible(packageName) && !this.hansController.getConfigParser().isOplusWhite(packageName));
    }

    /**
     * Pushes a full config of the given class. The per-app arguments are placeholders, uid -1 and
     * a null package, because a full build is not about one app.
     */
    private void pushConfig(String className) {
        Bundle bundle = buildConfigBundle(className, true, -1, null, 1, -1, 3, 0, -1);
        putConfigToSys(bundle, className);
    }

    /**
     * Pushes one app as a partial Hans config, passing the arguments through in order. Callers
     * give class type, app type, freeze level and allowance in that order.
     */
    private void pushAppConfig(int uid, String pkg, int configId, int freeze, int allow, int type, int state) {
        Bundle bundle = buildConfigBundle(this.configName, false, uid, pkg, configId, freeze, allow, type, state);
        putConfigToSys(bundle, this.configName);
    }

    /**
     * Drops the bundle when Hans is disabled or the build returned null. With verbose logging on,
     * each key is logged, and the three named app lists are logged entry by entry.
     */
    private void putConfigToSys(Bundle data, String configName) {
        if (!this.enabled || data == null) return;

        if (Logger.isVerboseEnabled()) {
            Logger.debugAssert(TAG, "putConfigToSys data begin");
            for (String key : data.keySet()) {
                Logger.debugAssert(TAG, key + " : " + data.get(key));
                if ("freezeList".equals(key) || "OplusWhiteAppList".equals(key) || "OtherWhiteAppList".equals(key)) {
                    ArrayList<Bundle> entries = (ArrayList<Bundle>) data.get(key);
                    if (entries != null) {
                        for (Bundle item : entries) {
                            Logger.debugAssert(TAG, key + " uid=" + item.get("uid") + " pkg=" + item.get("pkgName") + " freezeLevel=" + item.get("freezeLevel") + " allowCpnType=" + item.get("allowCpnType") + " appType=" + item.get("appType"));
                        }
                    }
                }
            }
            Logger.debugAssert(TAG, "putConfigToSys data end");
        }
        OplusCommonConfig.getInstance().putConfigInfo(configName, data, 1);
        Logger.debugAssert(TAG, "putConfigToSys success " + configName);
    }

    /**
     * Builds the bundle for the Hans config or the CPU-limit config; any other name gives an empty
     * bundle. A full Hans build also carries the four classification lists and the GMS list. The
     * result is null when the controller is not yet set or when a full-function-mode build is held
     * back.
     */
    private Bundle buildConfigBundle(String param, boolean full, int uid, String pkg, int category, int freeze, int allow, int type, int state) {

        if (this.hansController == null) {
            Logger.debugAssert(TAG, "hans is not init!");
            return null;
        }
        boolean busy = hansController.getCommonConfig().isFullFunctionMode();
        // while suspended, only a single full config is pushed
        if (!busy) {
            configPending = false;
        } else if (this.configName.equals(param)) {
            // configPending is set here and cleared by the next build made while not suspended, so
            // while suspended only the first Hans config build returns a bundle; later calls return
            // null and putConfigToSys drops them.
            if (configPending) {
                return null;
            }
            configPending = true;
            // While full-function mode is on, the first Hans build is forced to full even if it
            // was a single-app request. Its lists are empty because fillConfigLists and
            // buildGmsList return nothing in that mode, and a later pushAppConfig then gets null.
            full = true;
        }

        Bundle data = new Bundle();
        if (this.configName.equals(param)) {
            data = hansController.getConfigParser().buildConfigBundle(full, uid, pkg, category, freeze, allow, type, state);
            if (full) {
                putWhiteLists(data);
                ArrayList<Bundle> list = buildGmsList();
                data.putParcelableArrayList("GMSList", list);
            }
        } else if ("cpulimit_config".equals(param)) {
            data = hansController.getConfigParser().buildCpuLimitBundle();
        }
        return data;
    }

    /**
     * Queues message 1. A full update carries only "isAll". A single update also carries the
     * package, the uid and the counter stored as "mode", which handleUpdateConfig reads back.
     */
    private void sendUpdateMessage(boolean isAll, int uid, String pkg, int counter, long delay) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("isAll", isAll);
        if (!isAll) {
            bundle.putString("pkg", pkg);
            bundle.putInt("uid", uid);
            bundle.putInt("mode", counter);
        }
        sendMessage(1, bundle, delay);
    }

    /**
     * Fills the four lists from the current records and stores each under its own key, for example
     * default-class apps under "ThirdList".
     */
    private void putWhiteLists(Bundle destination) {
        ArrayList<Bundle> whiteList = new ArrayList<>();
        ArrayList<Bundle> thirdWhiteList = new ArrayList<>();
        ArrayList<Bundle> sysBlackList = new ArrayList<>();
        ArrayList<Bundle> thirdList = new ArrayList<>();

        fillConfigLists(whiteList, thirdWhiteList, sysBlackList, thirdList);

        destination.putParcelableArrayList("OplusWhiteAppList", whiteList);
        destination.putParcelableArrayList("ThirdWhiteAppList", thirdWhiteList);
        destination.putParcelableArrayList("SysBlackList", sysBlackList);
        destination.putParcelableArrayList("ThirdList", thirdList);
    }

    /**
     * Applies type results and returns the records whose type changed. A non-empty map replaces
     * the whole cache, so packages missing from it lose their cached type, and it updates every
     * record it names. Otherwise a non-empty pkg caches one type and updates the record at uid. A
     * null map with no pkg changes nothing.
     */
    private ArrayList<AppInfo> updateAppTypes(Map<String, Integer> map, String pkg, int uid, int appType) {
        ArrayList<AppInfo> list = new ArrayList<>();
        if (map != null && !map.isEmpty()) {
            synchronized (this.lock) {
                this.appTypeMap.clear();
                this.appTypeMap.putAll(map);
                for (int i = 0; i < this.appInfos.size(); i++) {
                    AppInfo appInfo = (AppInfo) this.appInfos.valueAt(i);
                    if (appInfo != null) {
                        Integer newType = this.appTypeMap.get(appInfo.packageName);
                        if (newType != null && appInfo.appType != newType) {
                            appInfo.appType = newType;
                            appInfo.applyAllowTypes(this.hansController.getConfigParser().getAppTypesOf(String.valueOf(newType)));
                            list.add(appInfo);
                        }
                    }
                }
            }
        } else if (!TextUtils.isEmpty(pkg)) {
            synchronized (this.lock) {
                this.appTypeMap.put(pkg, appType);
                AppInfo appInfo = (AppInfo) this.appInfos.get(uid);
                if (appInfo != null && appInfo.appType != appType) {
                    appInfo.appType = appType;
                    appInfo.applyAllowTypes(this.hansController.getConfigParser().getAppTypesOf(String.valueOf(appType)));
                    list.add(appInfo);
                }
            }
        }
        return list;
    }

    /**
     * The order here is power-save white (class 4), third-party white (2), system black list (16),
     * then default class 1 at level 3. Every class except the default gets level 1.
     */
    private void assignFreezeLevel(AppInfo appInfo) {
        if (isPowerSaveApp(appInfo.packageName)) {
            appInfo.freezeLevel = 1;
            appInfo.classType = 4;
        } else if (isThirdPartyWhite(appInfo.packageName)) {
            appInfo.freezeLevel = 1;
            appInfo.classType = 2;
        } else if (isFrozenByFreezeList(appInfo)) {
            appInfo.freezeLevel = 1;
            appInfo.classType = 16;
        } else {
            appInfo.freezeLevel = 3;
            appInfo.classType = 1;
        }
    }

    private int getAppType(String pkgName) {
        // Fetched lazily, in case the handle was still null when initData ran.
        if (this.deepThinker == null) {
            this.deepThinker = DeepThinkerClient.getInstance(this.context).getDeepThinkerManager();
        }
        // The type service answers null for a package it has no type for: -1, unknown.
        Integer type = this.deepThinker.getAppType(pkgName);
        return type == null ? -1 : type;
    }

    /**
     * Keeps the tables in step with one install (scene 4) or removal (scene 8). An install into a
     * uid that already has a shared-user list adds the name and builds no new record. Otherwise a
     * record is created unless the app is exempt or excluded, classified in the same order as
     * fillConfigLists.
     */
    private void updateAppRecord(String pkgName, int uid, int scene) {
        if (scene == 4) {
            synchronized (this.lock) {
                PackageInfo packageInfo = getPackageInfo(pkgName, uid);
                List<String> sharedPackages = this.sharedUserApps.get(uid);
                if (sharedPackages != null) {
                    if (!sharedPackages.contains(pkgName)) {
                        if (sharedPackages.size() >= 1) {
                            // Example: uid 10300 already lists a.x. Installing a.y pushes state 8
                            // for the uid's record, and the list becomes [a.x, a.y], so
                            // hasSharedUserPeers then stops the state-4 push in handlePackageAdd.
                            applyFreezeState(pkgName, uid, 8);
                        }
                        sharedPackages.add(pkgName);
                    }
                    return;
                }
                if (packageInfo != null && packageInfo.applicationInfo != null && packageInfo.packageName != null && !TextUtils.isEmpty(packageInfo.sharedUserId)) {
                    List<String> list = new ArrayList<>();
                    list.add(packageInfo.packageName);
                    this.sharedUserApps.put(packageInfo.applicationInfo.uid, list);
                }
                // A package the manager cannot resolve creates no record, so the later
                // applyFreezeState finds nothing to push.
                if (packageInfo == null || packageInfo.applicationInfo == null) return;

                AppInfo appInfo = new AppInfo(uid, pkgName, packageInfo.applicationInfo.flags, packageInfo.getLongVersionCode());
                if (isExempt(appInfo) || isExcluded(pkgName)) return;

                if (isFrozenByFreezeList(appInfo)) {
                    appInfo.classType = 16;
                    appInfo.freezeLevel = 1;
                } else if (isPowerSaveApp(pkgName)) {
                    appInfo.classType = 4;
                    appInfo.freezeLevel = 1;
                } else if (isThirdPartyWhite(pkgName)) {
                    appInfo.classType = 2;
                    appInfo.freezeLevel = 1;
                } else {
                    appInfo.classType = 1;
                    appInfo.freezeLevel = 3;
                }
                this.appInfos.put(uid, appInfo);
            }
        } else if (scene == 8) {
            // Removal drops the whole uid record even when other shared-user packages remain on
            // that uid.
            synchronized (this.lock) {
                List<String> list = this.sharedUserApps.get(uid);
                if (list != null && list.contains(pkgName)) {
                    list.remove(pkgName);
                    if (list.isEmpty()) this.sharedUserApps.remove(uid);
                }
                AppInfo appInfo = (AppInfo) this.appInfos.get(uid);
                if (appInfo != null) this.appInfos.remove(uid);
            }
        }
    }

    /**
     * A null result is handled by the callers: handleUpdateConfig retries, and refreshAllApps
     * updates nothing.
     */
    private Map<String, Integer> queryAppTypes(List<String> packageNames) {
        if (this.deepThinker == null) {
            this.deepThinker = DeepThinkerClient.getInstance(this.context).getDeepThinkerManager();
        }
        return this.deepThinker.getAppTypeMap(packageNames);
    }

    /**
     * Rebuilds shared-user groups and records from every running user's installed packages,
     * replacing both tables. It adds -1 to the type cache only for names it does not already hold,
     * so cached types survive. If no packages were read, all tables keep their old contents.
     */
    private void reloadInstalledApps() {
        List<PackageInfo> allPackages = new ArrayList<>();
        try {
            synchronized (this.userIds) {
                for (Integer userId : this.userIds) {
                    // A failure for one user ends the loop through the catch, but packages from
                    // earlier users are kept.
                    List<PackageInfo> installed = this.packageManager.getInstalledPackagesAsUser(512, userId);
                    if (installed != null && !installed.isEmpty()) {
                        allPackages.addAll(installed);
                    }
                }
            }
        } catch (Exception e0) {
            Logger.error(TAG, "getInstalledAppList e= " + e0);
        }
        if (allPackages.isEmpty()) return;

        SparseArray<List<String>> sharedGroups = buildSharedUserMap(allPackages);
        // Each table is swapped under a separate hold of lock, so a reader between the swaps can
        // see new groups alongside old records.
        synchronized (this.lock) {
            this.sharedUserApps.clear();
            for (int i = 0; i < sharedGroups.size(); i++) {
                this.sharedUserApps.put(sharedGroups.keyAt(i), sharedGroups.valueAt(i));
            }
        }

        SparseArray<AppInfo> appInfoMap = buildAppInfoMap(allPackages);
        synchronized (this.lock) {
            this.appInfos.clear();
            for (int i = 0; i < appInfoMap.size(); i++) {
                this.appInfos.put(appInfoMap.keyAt(i), appInfoMap.valueAt(i));
            }
        }

        Map<String, Integer> defaultTypeMap = buildAppTypeMap(allPackages);
        synchronized (this.lock) {
            for (Map.Entry<String, Integer> pkg : defaultTypeMap.entrySet()) {
                if (!this.appTypeMap.containsKey(pkg.getKey())) {
                    this.appTypeMap.put(pkg.getKey(), -1);
                }
            }
        }
    }

    /**
     * Works out the user from the uid; an empty name or a failed lookup gives null.
     */
    private PackageInfo getPackageInfo(String packageName, int uid) {
        if (!TextUtils.isEmpty(packageName)) {
            try {
                return this.packageManager.getPackageInfoAsUser(packageName, 0, NativeMethodWrapper.getUserId(uid));
            } catch (Exception e0) {
                Logger.error(TAG, packageName + " getPackageInfoAsUser error, " + e0);
            }
        }
        return null;
    }

    /**
     * Builds one bundle per running user that has each listed package installed, with type -1,
     * allowance 0 and freeze level 2. For example, a package installed for users 0 and 999 gives
     * two bundles with different uids. Nothing is built in full-function mode or when the list is
     * disabled.
     */
    private ArrayList<Bundle> buildGmsList() {
        ArrayList<Bundle> list = new ArrayList<>();
        ArrayList<String> packages = this.hansController.getConfigParser().getGmsList();
        if (this.hansController.getCommonConfig().isFullFunctionMode() || this.hansController.getCommonConfig().isGmsDisabled()) return list;

        for (String pkg : packages) {
            synchronized (this.userIds) {
                for (Integer userIdObj : this.userIds) {
                    int userId = userIdObj.intValue();
                    int uid = getPackageUid(pkg, userId);
                    if (uid != -1) {
                        Bundle bundle = this.hansController.getConfigParser().buildAppBundle(uid, pkg, -1, 0);
                        this.hansController.getConfigParser().putFreezeLevel(bundle, 2);
                        list.add(bundle);
                    }
                }
            }
        }
        return list;
    }

    /**
     * Returns -1 for an empty name or a package not installed for that user; buildGmsList uses -1
     * to skip that user.
     */
    private int getPackageUid(String packageName, int userId) {
        if (!TextUtils.isEmpty(packageName)) {
            try {
                return this.packageManager.getPackageUidAsUser(packageName, 0, userId);
            } catch (Exception e0) {
                Logger.error(TAG, packageName + " getPackageUidAsUser error, " + e0);
            }
        }
        return -1;
    }
}
