/*
 * Gathers per-app background status (kills, keeps, presence in process scans, launches) plus
 * launch counts and alive-app counts from low-memory clears, and reports them as tracking events.
 * Callers feed data through onClearRecord, onKeepRecord, recordAll and recordAppStatus. upload()
 * turns the per-app records, merged with exit reasons from the exit monitor, into one batch event.
 * It also turns the launch and alive counters into one event, emptying each buffer as it reads it.
 * Collection is gated by a remote switch, a collect-type bitmask chosen by the pre-version flag,
 * and a deadline counted in months from first boot; debug mode bypasses these gates. Each shared
 * collection is guarded by synchronizing on that collection itself, and updateConfig reloads all
 * settings.
 */
package app.cache.stats;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.Log;
import android.util.SparseArray;

import com.oplus.app.athena.ClearRecord;
import com.oplus.app.athena.KeepRecord;
import com.oplus.athena.client.action.em.EmActionManager;
import com.oplus.athena.client.action.em.monitor.AppExitMonitor;
import com.oplus.statistics.OplusTrack;

import clear.ClearType;
import containers.Emptyable;
import app.util2.AppLists;
import app.util2.Logger;
import app.clear.ConfigParserRegistry;
import athena.core.AthenaContext;
import memory.MemoryUtil;
import app.helper.PkgNameUtils;
import app.helper.DependUtils;
import app.helper.NativeMethodWrapper;
import app.process.ProcessInfoTracker;
import app.memory2.PackageMem2;
import app.memory3.MemoryUploader;
import app.memory3.BootTimeSchedule;
import app.util.CollectionUtils;
import app.util.CommonUtils;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 负责生成特定类型的统计信息，并上报。
 包括App启动数目、后台App数目等。
 提供主动记录数据的接口。
 */
public class AppStatusStats {
    /**
     * Log tag shared by every log call in this class.
     */
    private static final String TAG = "AppStatusStatsDcs";

    /**
     * 第三方APP包名前缀
     */
    private static final List<String> THIRD_PARTY_PKG_PREFIXES = Arrays.asList("com.");

    /**
     * 计算启动次数分布时使用的百分位
     */
    private static final List<Float> PERCENTILES = Collections.unmodifiableList(
            Arrays.asList(0.25F, 0.5F, 0.75F, 0.9F, 0.95F));

    /**
     * 记录的年限，单位月。
     */
    private static final int DEFAULT_DEADLINE_MONTHS = 12;

    /**
     * Milliseconds in one day: 24 * 60 * 60 * 1000 = 86,400,000, which still fits in int before
     * widening to long.
     */
    private static final long ONE_DAY = 24 * 60 * 60 * 1000;

    /**
     * A month is a fixed 30 days (2,592,000,000 ms), so the default 12-month deadline spans 360
     * days, not a calendar year.
     */
    private static final long ONE_MONTH = 30 * ONE_DAY;

    /**
     * Package names from remote config, used only when bit 4 of the active collect type is set;
     * updateConfig replaces its contents while holding its lock.
     */
    private final List<String> mCollectPackageList = new ArrayList<>();
    /**
     * Per-package, per-key CacheReport accumulators filled by clear, keep, scan and launch events;
     * doUploadAppStatusInfo reads only key 0 of each package and then clears everything.
     */
    private final Emptyable<CacheReport> mAppInfos = new Emptyable<>();
    // 保存第三方app的启动次数
    private final ArrayMap<String, Integer> mThirdPartyLaunchCount = new ArrayMap<>();
    // 保存系统，或者自研app拉起
    private final ArrayMap<String, Integer> mSysSelfLaunchCount = new ArrayMap<>();
    /**
     * Context taken from AthenaContext at construction and passed to the launcher check and the
     * tracking calls.
     */
    private final Context mContext;
    /**
     * Volatile because uploadAppLaunchCount can force it to false at the long deadline while other
     * threads read it; a later updateConfig reads it from config again.
     */
    private volatile boolean mIsAppLaunchCountEnable = true;
    /**
     * Remote master switch for app status collection; debug mode overrides it in
     * canCollectAppStatus.
     */
    private volatile boolean mAppStatusEnable = true;
    // 进程扫描的次数，随app状态信息一同上报
    private int mProcScanCount = 0;
    // 是否打开DEBUG模式
    private boolean mDebugMode = false;
    /**
     * Set once in the constructor; picks mCollectTypeForPre when true and mCollectTypeForUser
     * otherwise, everywhere a collect type is needed.
     */
    private boolean mPreversion = false;

    /**
     * 收集类型位掩码：1 全部应用，2 预装判断通过的应用，4 配置名单内的应用。
     * 由DCS参数通过{@link #updateConfig()}更新。
     */
    // 普通版本的收集类型
    private int mCollectTypeForUser = 4;
    // 预版本情况收集类型
    private int mCollectTypeForPre = 1;
    // 采集记录的保存期限，单位是月
    private int mDeadlineMonths = DEFAULT_DEADLINE_MONTHS;
    // 上报截止时间，毫秒
    private long mUploadDeadline = -1L;

    /**
     * #######################################################################################
     * # 低内存情况的alive进程数目信息，保存后用于上报。
     * #######################################################################################
     */
    // 低内存触发时最大活跃应用数组，非camera clear
    private final ArrayList<Integer> mMaxAliveNums = new ArrayList<>();
    // 低内存触发时最小活跃应用数组，非camera clear
    private final ArrayList<Integer> mMinAliveNums = new ArrayList<>();
    // 低内存触发时最大活跃应用数组，camera clear
    private final ArrayList<Integer> mMaxCamAliveNums = new ArrayList<>();
    // 低内存触发时最小活跃应用数组，camera clear
    private final ArrayList<Integer> mMinCamAliveNums = new ArrayList<>();

    // 当前前台的pkg名字
    private String mCurrentFgPkg = "";

    /**
     * The first call runs the constructor through Holder, which dereferences
     * AthenaContext.peekInstance(), so that context must be set up before any caller asks for the
     * instance.
     */
    public static AppStatusStats getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * Loads the config right away so the gates and the deadline are set before the first event
     * arrives.
     */
    private AppStatusStats() {
        this.mContext = AthenaContext.peekInstance().getContext();
        this.mPreversion = AthenaContext.peekInstance().isPreVersion();
        updateConfig();
    }

    /**
     * 根据首次开机时间计算上报截止时间。
     */
    private void updateDeadline(int months) {
        // If the first boot time is not known yet (0 or less), mUploadDeadline keeps its old
        // value. For example, first boot at T with 12 months gives T + 12 * 2,592,000,000 = T +
        // 31,104,000,000 ms.
        long firstBootTime = BootTimeSchedule.getFirstBootTime();
        if (firstBootTime > 0) {
            mUploadDeadline = firstBootTime + months * ONE_MONTH;
        }
    }

    /**
     * Exceptions are caught and logged here, so upload() still goes on to uploadAppLaunchCount
     * when this part fails.
     */
    private void uploadAppStatusInfo() {
        Logger.debugAssert(TAG, "upload app status info");
        try {
            // While the deadline is still unknown (-1), this check is also true, so records are
            // discarded until the first boot time becomes available.
            if (isDeadlineExceeded()) {
                // 超过上报期限，清空数据，不再上报。
                synchronized (mAppInfos) {
                    mAppInfos.clear();
                }
                Logger.warn(TAG, "exceed the app status upload deadline, skip to upload");
            } else {
                // This step holds the gating, the merge with exit reasons and the actual send.
                doUploadAppStatusInfo();
            }
        } catch (Exception e) {
            Logger.errorThrowable(TAG, "upload memory stats get error.", e);
        }
    }

    /**
     * a.通过mAppInfos维护的状态信息上报app状态相关的信息；
     * b.通过AppExitMonitor记录的退出信息上报退出原因。
     */
    private void doUploadAppStatusInfo() {
        // Returns before mAppInfos is cleared, so records stay in memory while collection is
        // disabled.
        if (!canCollectAppStatus()) {
            return;
        }
        // 进程扫描次数达到远程配置的阈值时才作为完整数据上报
        int threshold = ConfigParserRegistry.getInstance().getInt("dcs_proc_scan_upload_threshold", 0);
        // The default threshold of 0 makes this true on every upload; the flag and the raw scan
        // count are both handed to buildReport.
        boolean exceedDiedAppCount = mProcScanCount >= threshold;
        // Keyed by the raw package name; each value becomes one row of the batch event.
        Map<String, Map<String, String>> pkg2Info = new HashMap<>();
        // 1.记录后台状态信息
        synchronized (mAppInfos) {
            // A null map means nothing has been recorded yet, and this return also skips the
            // exit-reason stage below.
            Map<String, SparseArray<CacheReport>> pkg2InfoArray = mAppInfos.getMap();
            if (pkg2InfoArray == null) {
                return;
            }
            for (Map.Entry<String, SparseArray<CacheReport>> pkgEntry : pkg2InfoArray.entrySet()) {
                String pkg = pkgEntry.getKey();
                SparseArray<CacheReport> uid2InfoArray = pkgEntry.getValue();
                if (uid2InfoArray == null) {
                    continue;
                }
                // 取key为0的value，不区分App多开情况
                CacheReport appInfo = uid2InfoArray.get(0);
                // Only the entry stored under key 0 is reported; entries under other keys are
                // dropped by the clear below.
                if (appInfo == null) {
                    continue;
                }
                // 准许上报的应用
                if (!shouldCollect(pkg)) {
                    continue;
                }
                // An empty or null report means this package has nothing to send, so it gets no
                // row.
                Map<String, String> eventMap = appInfo.buildReport(exceedDiedAppCount, mProcScanCount);
                if (eventMap == null || eventMap.isEmpty()) {
                    continue;
                }
                // Adds hashed package name, system flag and versions before the row is kept.
                fillAppInfo(eventMap, pkg);
                pkg2Info.put(pkg, eventMap);
            }
            // Cleared while still holding the lock, so every record, including those of
            // filtered-out packages, starts fresh for the next period.
            mAppInfos.clear();
        }
        // Second stage: exit reasons come from the exit monitor, which may not be running (null).
        AppExitMonitor appExitMonitor = EmActionManager.getInstance().getExitMonitor();
        if (appExitMonitor != null) {
            // The package list is passed only when bit 4 of the active type applies outside debug
            // mode, otherwise null. dumpExitInfo passes its day count in the same first argument,
            // with the same default of 1.
            Map<String, StringBuilder> pkg2diedInfos = appExitMonitor.getProcessExitInfo(1, true, getCollectPackageList());
            if (!CollectionUtils.isMapEmpty(pkg2diedInfos)) {
                for (Map.Entry<String, StringBuilder> pkgEntry : pkg2diedInfos.entrySet()) {
                    String packageName = pkgEntry.getKey();
                    StringBuilder diedInfo = pkgEntry.getValue();
                    // Exit reasons are filtered by the same shouldCollect rule as status rows;
                    // empty reasons are skipped.
                    if (!shouldCollect(packageName) || diedInfo == null || diedInfo.length() <= 0) {
                        continue;
                    }

                    Map<String, String> eventMap;
                    // Adds died_r to the existing status row for this package; otherwise it
                    // creates a row carrying only the identifying fields.
                    if (pkg2Info.containsKey(packageName)) {
                        eventMap = pkg2Info.get(packageName);
                    } else {
                        eventMap = new HashMap<>();
                        fillAppInfo(eventMap, packageName);
                    }
                    eventMap.put("died_r", diedInfo.toString());
                    pkg2Info.put(packageName, eventMap);
                }
            }
        }
        // Nothing is sent when neither stage produced a row; otherwise every row goes out in one
        // batch call.
        if (!pkg2Info.isEmpty()) {
            List<Map<String, String>> infoList = new ArrayList<>();
            for (Map.Entry<String, Map<String, String>> pkgEntry : pkg2Info.entrySet()) {
                Map<String, String> eventMap = pkgEntry.getValue();
                Logger.debugAssert(TAG, "eventMap: " + eventMap);
                infoList.add(eventMap);
            }
            // 直接上报app状态统计的数据到DCS。
            OplusTrack.onCommonBatch(
                    mContext,
                    "unifiedCleaning",
                    "application_status_info",
                    infoList,
                    1
            );
        }
    }

    /**
     * 判断应用是否允许上报：
     * 隔离进程不上报；
     * 普通应用uid（10000及以上）上报；
     * 其余按包名前缀判断。
     */
    private boolean isAllowedApp(String packageName, int appId) {
        // An empty package name or a negative app id is never reported.
        if (TextUtils.isEmpty(packageName) || appId < 0) {
            return false;
        }
        // Isolated-process ids are rejected before the uid range check, so they are excluded no
        // matter where they fall.
        if (android.os.Process.isIsolated(appId)) {
            return false;
        }
        // 10000 is Android's first application uid, so any installed app's id passes here.
        if (appId >= 10000) {
            return true;
        }
        // Ids below 10000 pass only with a listed prefix: "com.example" with id 1000 passes, while
        // "android" with id 1000 is rejected.
        return THIRD_PARTY_PKG_PREFIXES.stream().anyMatch(packageName::startsWith);
    }

    /**
     * The checks run in this order: debug mode wins over the switch, the deadline and the collect
     * type; a collect type of 0 blocks collection.
     */
    private boolean canCollectAppStatus() {
        if (this.mDebugMode) {
            return true;
        }
        if (!mAppStatusEnable) {
            return false;
        }
        if (isDeadlineExceeded()) {
            return false;
        }
        int type = this.mPreversion ? this.mCollectTypeForPre : this.mCollectTypeForUser;
        if (type == 0) {
            return false;
        }
        return true;
    }

    /**
     * Bits of the active type are tried from lowest to highest. With type 6 (2|4), a system app
     * passes on bit 2, and any other app falls through to the list check. With type 2 alone, a
     * non-system app returns false.
     */
    private boolean shouldCollect(String pkg) {
        if (!TextUtils.isEmpty(pkg)) {
            if (mDebugMode) {
                return true;
            }
            int type = mPreversion ? mCollectTypeForPre : mCollectTypeForUser;
            if ((type & 1) != 0) {
                return true;
            } else if ((type & 2) != 0 && ProcessInfoTracker.getInstance().isSystemApp(pkg)) {
                return true;
            } else if ((type & 4) != 0) {
                synchronized (mCollectPackageList) {
                    return mCollectPackageList.contains(pkg);
                }
            }
        }
        return false;
    }

    /**
     * 清除统计数据。
     */
    private void clearStats() {

        // Called at the long deadline: empties both launch-count maps, drains and discards the
        // periodic alive list, and clears the four low-memory lists.
        synchronized (mThirdPartyLaunchCount) {
            mThirdPartyLaunchCount.clear();
        }
        synchronized (mSysSelfLaunchCount) {
            mSysSelfLaunchCount.clear();
        }
        // 清空周期记录的存活应用数目
        MemoryUploader.getInstance().drainAliveList();

        // 2.清除低内存触发时统计的进程数目
        synchronized (mMaxAliveNums) {
            mMaxAliveNums.clear();
        }
        synchronized (mMinAliveNums) {
            mMinAliveNums.clear();
        }
        synchronized (mMaxCamAliveNums) {
            mMaxCamAliveNums.clear();
        }
        synchronized (mMinCamAliveNums) {
            mMinCamAliveNums.clear();
        }
    }

    /**
     * Resolves the deadline lazily; when it is still -1, any current time counts as exceeded.
     */
    private boolean isDeadlineExceeded() {
        return System.currentTimeMillis() >= getUploadDeadline();
    }

    /**
     * The package goes out only as a hash. sys_app comes from FLAG_SYSTEM, app_ver is the text
     * "null" when package info can't be read, and the version constant matches the one in the
     * launch-count event.
     */
    private void fillAppInfo(Map<String, String> map, String pkg) {
        map.put("pkg", PkgNameUtils.getPackageHash(pkg));
        boolean isSysApp = false;
        String appVersion = "null";
        PackageInfo pkgInfo = DependUtils.getPackageInfoSafe(pkg);
        if (pkgInfo != null) {
            if (pkgInfo.applicationInfo != null && (pkgInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                isSysApp = true;
            }
            appVersion = pkgInfo.versionName;
        }
        map.put("sys_app", isSysApp ? "1" : "0");
        map.put("app_ver", appVersion);
        map.put("version", "16");
    }

    /**
     * Returns null for an empty list so callers can omit the key. Otherwise it returns ten
     * pipe-separated fields: top-range average, overall average, min, the 25/50/75/90/95th
     * percentiles, max and count.
     */
    private String formatAliveStats(ArrayList<Integer> countArray) {
        if (countArray == null) {
            return null;
        }
        int size = countArray.size();
        if (size == 0) {
            return null;
        }
        // Sorting happens in place and ascending, so index 0 is the minimum, the last index is the
        // maximum, and the top values sit at the end; callers pass copies or drained lists.
        Collections.sort(countArray, Integer::compare);
        StringBuilder sb = new StringBuilder();
        // head is 20% of the size rounded up. For size 7, head = ceil(1.4) = 2 and tail = 5, so
        // indexes 5 and 6 hold the two largest counts for the first field.
        int head = (int) Math.ceil(size * 0.2f);
        int tail = size - head;
        sb.append(CommonUtils.averageOfRange(countArray, tail, head));
        sb.append("|" + CommonUtils.averageOfRange(countArray, 0, size));
        sb.append("|" + countArray.get(0));
        for (float percentile : PERCENTILES) {
            sb.append("|" + CommonUtils.percentile(countArray, percentile));
        }
        sb.append("|" + countArray.get(size - 1));
        sb.append("|" + size);
        return sb.toString();
    }

    /**
     * Builds a histogram of how many apps were launched 1..10 times, where the last bucket means
     * 10 or more. For {a:1, b:3, c:15} the result is "1|0|1|0|0|0|0|0|0|1". Null or non-positive
     * counts are skipped.
     */
    private String formatLaunchCount(ArrayMap<String, Integer> countMap) {
        if (countMap == null || countMap.size() == 0) {
            return null;
        }
        final int[] uploadArray = new int[10];
        for (Map.Entry<String, Integer> entry : countMap.entrySet()) {
            Integer launchCount = entry.getValue();
            if (launchCount != null && launchCount > 0) {
                // 启动次数超过10次的计入最后一档
                launchCount = (launchCount > 10 ? 10 : launchCount);
                // Bucket index is count minus one, so a count of 1 lands at index 0 and a clamped
                // 10 at index 9.
                uploadArray[launchCount - 1] = uploadArray[launchCount - 1] + 1;
                Logger.debugAssert(TAG, " app: " +
                        entry.getKey() + ", launchCount = " + launchCount + ", uploadArray = " + uploadArray[launchCount - 1]);
            }
        }

        // Always emits all ten buckets, zeros included, so the position of each field keeps its
        // meaning.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < uploadArray.length; i++) {
            sb.append(uploadArray[i]);
            if (i != uploadArray.length - 1) {
                sb.append("|");
            }
        }
        return sb.toString();
    }

    /**
     * 获取deadline时间，如果没有计算出来，则计算后返回。
     */
    private long getUploadDeadline() {
        // Computes the deadline on first need; it stays -1 while the first boot time is unknown,
        // so callers retry on every call.
        if (mUploadDeadline < 0) {
            updateDeadline(mDeadlineMonths);
        }
        return mUploadDeadline;
    }

    /**
     * Returns the configured list only outside debug mode and when bit 4 of the active type is
     * set; otherwise null.
     */
    private List<String> getCollectPackageList() {
        if (mDebugMode) {
            return null;
        }
        int type = mPreversion ? mCollectTypeForPre : mCollectTypeForUser;
        if ((type & 4) != 0) {
            synchronized (mCollectPackageList) {
                return mCollectPackageList;
            }
        }
        return null;
    }

    /**
     * Same rule as getCollectPackageList, but for a type given by the caller, so dumpExitInfo can
     * try an overridden type.
     */
    private List<String> getCollectListForType(int type) {
        if (mDebugMode) {
            return null;
        }
        if ((type & 4) != 0) {
            synchronized (mCollectPackageList) {
                return mCollectPackageList;
            }
        }
        return null;
    }

    /**
     * 判断是否是系统或自研APP，先按预装判断，再按包名判断。
     *
     * @return 是否是系统或自研APP
     */
    private boolean isSysOrSelfApp(String packageName) {
        // Decides which launch-count map a launch goes to: a preinstalled app counts as
        // system/self first, then a known package prefix also does.
        if (ProcessInfoTracker.getInstance().isSystemApp(packageName)) {
            return true;
        }
        if (CommonUtils.hasKnownPrefix(packageName)) {
            return true;
        }
        return false;
    }

    /**
     * Called once per package entry during recordAll. The allowed check uses lastStatus.uid, while
     * the record is stored under the uid key given by the iteration.
     */
    private void onProcessStatus(String pkg, Integer uid, PackageMem2 lastStatus) {
        if (!isAllowedApp(pkg, lastStatus.uid)) {
            return;
        }
        if (!shouldCollect(pkg)) {
            return;
        }
        synchronized (mAppInfos) {
            // The get, mark and put sequence stores a fresh CacheReport the first time a
            // package/key is seen; an existing report is updated and put back. The same pattern is
            // used by the clear, keep and launch paths.
            CacheReport appInfo = mAppInfos.getOrDefault(pkg, uid, new CacheReport());
            appInfo.onAppLive();
            mAppInfos.put(pkg, uid, appInfo);
        }
    }

    // ----------------------------------------------------------------------
    // 供其他类使用的接口
    // ----------------------------------------------------------------------
    /**
     * 周期性被调用，用来上报数据。
     */
    public void upload() {
        // Status upload runs first, then launch counts; each applies its own gates and its own
        // deadline.
        uploadAppStatusInfo();
        uploadAppLaunchCount();
    }

    /**
     * Prints the current buffers without clearing them. It uses getAliveList rather than
     * drainAliveList, so dumping doesn't consume data meant for the next upload.
     */
    public void dumpLaunchCounts(FileDescriptor fd, PrintWriter writer, String prefix, String[] args, int t) {
        writer.println("***** app launch count(third party) *****");
        writer.println(mThirdPartyLaunchCount);
        writer.println("\n");

        writer.println("***** app launch count(sys or self) *****");
        writer.println(mSysSelfLaunchCount);
        writer.println("\n");

        writer.println("***** alive app num(periodic record) *****");
        writer.println(MemoryUploader.getInstance().getAliveList());
        writer.println("\n");

        writer.println("***** max alive app num in low ram(not include camera) *****");
        writer.println(mMaxAliveNums);
        writer.println("\n");

        writer.println("***** min alive app num in low ram(not include camera) *****");
        writer.println(mMinAliveNums);
        writer.println("\n");

        writer.println("***** max alive app num in low ram(camera) *****");
        writer.println(mMaxCamAliveNums);
        writer.println("\n");

        writer.println("***** min alive app num in low ram(camera) *****");
        writer.println(mMinCamAliveNums);
        writer.println("\n");
    }

    /**
     * 用于Debug模式下dump相关的收集文件和数据
     */
    public void dumpAppStatusInfo(FileDescriptor fd, PrintWriter writer, String prefix, String[] args, int t) {
        // Prints a configuration snapshot; calling getUploadDeadline can compute and store the
        // deadline as a side effect. Errors are written to the writer so the closing marker is
        // still printed.
        final String TEMP_FORMAT = "yyyy/MM/dd HH:mm:ss";
        writer.println("### dumpAppStatusUploadInfo ###");
        try {
            // Both exit-info switches default to true when the config lacks them.
            boolean serverExit = ConfigParserRegistry.getInstance().getBoolean("app_exit_server_feature_on", true);
            boolean clientExit = ConfigParserRegistry.getInstance().getBoolean("app_exit_client_feature_on", true);
            writer.println("feature switch(app_status): " + mAppStatusEnable);
            writer.println("feature switch(server_exit_info): " + serverExit);
            writer.println("feature switch(client_exit_info): " + clientExit);
            writer.println("debug_mode: " + mDebugMode);
            writer.println("preversion: " + mPreversion);

            long firstBootTime = BootTimeSchedule.getFirstBootTime();
            long deadline = getUploadDeadline();
            writer.println("first boot time: " + CommonUtils.formatTimeWithPattern(firstBootTime, TEMP_FORMAT));
            writer.println("upload deadline: " + CommonUtils.formatTimeWithPattern(deadline, TEMP_FORMAT));
            writer.println("deadline config (months): " + mDeadlineMonths);
            // Combines only the switch and the deadline; unlike canCollectAppStatus, it ignores
            // debug mode and the collect type.
            writer.println("uploadable: " + (mAppStatusEnable && !isDeadlineExceeded()));

            int collectType = (mPreversion ? mCollectTypeForPre : mCollectTypeForUser);
            writer.println("collect_type: " + collectType);
            synchronized (mCollectPackageList) {
                writer.println("collect_applist(app status): " + mCollectPackageList);
            }

            AppExitMonitor appExitMonitor = EmActionManager.getInstance().getExitMonitor();
            if (appExitMonitor != null) {
                List<String> applist = appExitMonitor.getCollectProcessList();
                writer.println("collect_list(exit_info): " + applist);
            } else {
                writer.println("collect_list(exit_info): NULL, for app exit monitor NOT running!");
            }
        } catch (Exception e) {
            writer.println("Error: " + Log.getStackTraceString(e));
        }
        writer.println("### dumpAppStatusUploadInfo ###");
    }

    /**
     * 用于Debug模式下Dump生成的退出原因的dcs数据。
     */
    public void dumpExitInfo(FileDescriptor fd, PrintWriter writer, String prefix, String[] args, int t) {
        // Args from index t onward can override the collect type with "t=N" and the day count with
        // "d=N". For args {"dump","exit","t=4","d=3"} and t=2, the type becomes 4 and days becomes
        // 3.
        final String TEMP_FORMAT = "yyyy/MM/dd HH:mm:ss";
        writer.println("### dumpDcsExitInfo ###");
        try {
            boolean serverExit = ConfigParserRegistry.getInstance().getBoolean("app_exit_server_feature_on", true);
            boolean clientExit = ConfigParserRegistry.getInstance().getBoolean("app_exit_client_feature_on", true);
            writer.println("feature switch(app_status): " + mAppStatusEnable);
            writer.println("feature switch(server_exit_info): " + serverExit);
            writer.println("feature switch(client_exit_info): " + clientExit);
            writer.println("debug_mode: " + mDebugMode);
            writer.println("preversion: " + mPreversion);

            long firstBootTime = BootTimeSchedule.getFirstBootTime();
            long deadline = getUploadDeadline();
            writer.println("first boot time: " + CommonUtils.formatTimeWithPattern(firstBootTime, TEMP_FORMAT));
            writer.println("upload deadline: " + CommonUtils.formatTimeWithPattern(deadline, TEMP_FORMAT));
            writer.println("deadline config (months): " + mDeadlineMonths);
            writer.println("uploadable: " + (mAppStatusEnable && !isDeadlineExceeded()));

            int collectType = mPreversion ? mCollectTypeForPre : mCollectTypeForUser;
            int days = 1;
            for (int index = t; index < args.length; index++) {
                String arg = args[index];
                if (arg != null) {
                    try {
                        if (arg.startsWith("t=")) {
                            // A malformed value such as "t=" or "t=x" throws inside this try, and
                            // the catch below keeps the previous value.
                            collectType = Integer.parseInt(arg.split("=")[1]);
                        } else if (arg.startsWith("d=")) {
                            days = Integer.parseInt(arg.split("=")[1]);
                        }
                    } catch (Exception e) {
                        // ignore error format
                    }
                }
            }

            // Prints both the effective type and the configured one, so an override is visible.
            writer.println("collect_type: " + collectType + ", raw=" + (mPreversion ? mCollectTypeForPre : mCollectTypeForUser));
            writer.println("collect_days: " + days);
            synchronized (mCollectPackageList) {
                writer.println("collect_list(app_status): " + mCollectPackageList);
            }

            AppExitMonitor appExitMonitor = EmActionManager.getInstance().getExitMonitor();
            if (appExitMonitor != null) {
                List<String> applist = appExitMonitor.getCollectProcessList();
                writer.println("collect_list(exit_info): " + applist);
                // Exit info is queried only before the deadline and with the switch on. The
                // overridden type changes only the list passed in; shouldCollect below still
                // applies the configured type.
                if (!isDeadlineExceeded() && mAppStatusEnable) {
                    Map<String, StringBuilder> infoMap = appExitMonitor.getProcessExitInfo(days, true, getCollectListForType(collectType));
                    // A null map prints a notice, while an empty map prints no rows at all.
                    if (infoMap == null) {
                        writer.println("get empty exit info for dcs!");
                    } else {
                        int index = 0;
                        for (Map.Entry<String, StringBuilder> entry : infoMap.entrySet()) {
                            String packageName = entry.getKey();
                            if (!shouldCollect(packageName)) {
                                continue;
                            }
                            StringBuilder diedInfo = entry.getValue();
                            // Rows are numbered from 1 and count only packages that pass
                            // shouldCollect.
                            writer.println("[" + (++index) + "]"
                                    + packageName + ", encode_name: " + PkgNameUtils.getPackageHash(packageName)
                                    + ", exit_info: " + diedInfo.toString());
                        }
                    }
                } else {
                    writer.println("app exit info upload is not allowed, please check deadline or switch");
                }
            } else {
                writer.println("app exit monitor NOT running!");
            }
        } catch (Exception e) {
            writer.println("Error: " + Log.getStackTraceString(e));
        }
        writer.println("### dumpDcsExitInfo ###");
    }

    /**
     * Read by the clear path and the launch path before they record counts.
     */
    public boolean isLaunchCountEnabled() {
        return mIsAppLaunchCountEnable;
    }

    /**
     * DCS参数里面更新预配置app状态收集类型和日常app状态收集类型。
     */
    public void updateConfig() {
        // Each key falls back to the same default as its field initializer; called from the
        // constructor and again whenever the config changes.
        mAppStatusEnable = ConfigParserRegistry.getInstance().getBoolean("app_status_enable", true);
        mCollectTypeForUser = ConfigParserRegistry.getInstance().getInt("app_status_collect_type_for_user", 4);
        mCollectTypeForPre = ConfigParserRegistry.getInstance().getInt("app_status_collect_type_for_pre", 1);
        // 更新上报期限并重新计算deadline时间
        int months = ConfigParserRegistry.getInstance().getInt("app_status_upload_deadline_months", DEFAULT_DEADLINE_MONTHS);
        this.mDeadlineMonths = months;
        // If the first boot time is unknown, the previously computed deadline stays in place, even
        // though mDeadlineMonths has changed.
        updateDeadline(months);

        // 是否使能App启动计数统计功能
        mIsAppLaunchCountEnable = ConfigParserRegistry.getInstance().getSwitch("record_app_launch_enable", true);

        // 配置的收集名单
        synchronized (mCollectPackageList) {
            // Clear and refill happen under one lock, so shouldCollect and the dumps, which take
            // the same lock, see either the old list or the new one, never a mix.
            mCollectPackageList.clear();
            List<String> list = ConfigParserRegistry.getInstance().getStringList("app_status_collect_package_list", new ArrayList<>());
            if (!CollectionUtils.isEmpty(list)) {
                mCollectPackageList.addAll(list);
            }
        }
        Logger.debugAssert(TAG, "dcs config updated pre=" + mPreversion + ", normal type=" + mCollectTypeForUser + ", pre type=" + mCollectTypeForPre +
                ", mIsAppLaunchCountEnable =" + mIsAppLaunchCountEnable);
    }

    /**
     * Only low-memory clear types are kept. The foreground package last set by recordAppStatus
     * decides whether the pair goes to the camera lists or the normal lists.
     */
    public void recordAliveAppNum(int clearType, int maxAliveNum, int minAliveNum) {
        // 低内存情况
        if (ClearType.isLowMemoryClear(clearType)) {
            // camera clear另外保存
            if (AppLists.cameraPackages.contains(mCurrentFgPkg)) {
                mMaxCamAliveNums.add(maxAliveNum);
                mMinCamAliveNums.add(minAliveNum);
            } else {
                mMaxAliveNums.add(maxAliveNum);
                mMinAliveNums.add(minAliveNum);
            }
        }
    }

    /**
     * Alive numbers are recorded whenever launch counting is enabled, even when status collection
     * is gated off; the per-app clear details need canCollectAppStatus.
     */
    public void onClearRecord(ClearRecord clearRecord) {
        if (clearRecord == null) {
            return;
        }
        if (isLaunchCountEnabled()) {
            recordAliveAppNum(clearRecord.mClearType, clearRecord.mMaxAliveNum, clearRecord.mMinAliveNum);
        }
        if (!canCollectAppStatus()) {
            return;
        }
        Map<String, SparseArray<ClearRecord.AppClearInfo>> clearRecordMap = clearRecord.getClearRecordMap();
        for (Map.Entry<String, SparseArray<ClearRecord.AppClearInfo>> entryPackage : clearRecordMap.entrySet()) {
            String packageName = entryPackage.getKey();
            SparseArray<ClearRecord.AppClearInfo> infoArray = entryPackage.getValue();
            if (!shouldCollect(packageName)) {
                continue;
            }
            synchronized (mAppInfos) {
                // The lock is taken once per package, and every key in that package's array is
                // updated under it.
                for (int index = 0; index < infoArray.size(); index++) {
                    int uid = infoArray.keyAt(index);
                    ClearRecord.AppClearInfo clearInfo = infoArray.valueAt(index);
                    CacheReport appInfo = mAppInfos.getOrDefault(packageName, uid, new CacheReport());
                    appInfo.recordClear(clearRecord.mClearType, clearInfo);
                    mAppInfos.put(packageName, uid, appInfo);
                }
            }
        }
    }

    /**
     * Mirrors onClearRecord, except it records no alive numbers, only keep details per package and
     * key.
     */
    public void onKeepRecord(KeepRecord keepRecord) {
        if (keepRecord == null) {
            return;
        }
        if (!canCollectAppStatus()) {
            return;
        }
        Map<String, SparseArray<KeepRecord.AppKeepInfo>> keepRecordMap = keepRecord.getKeepRecordMap();
        for (Map.Entry<String, SparseArray<KeepRecord.AppKeepInfo>> entryPackage : keepRecordMap.entrySet()) {
            String packageName = entryPackage.getKey();
            SparseArray<KeepRecord.AppKeepInfo> infoArray = entryPackage.getValue();
            if (!shouldCollect(packageName)) {
                continue;
            }
            synchronized (mAppInfos) {
                for (int i = 0; i < infoArray.size(); i++) {
                    int uid = infoArray.keyAt(i);
                    KeepRecord.AppKeepInfo keptInfo = infoArray.valueAt(i);
                    // 在内存里面修改信息，如果不存在就new一个。
                    CacheReport appInfo = mAppInfos.getOrDefault(packageName, uid, new CacheReport());
                    appInfo.recordKeep(keptInfo);
                    mAppInfos.put(packageName, uid, appInfo);
                }
            }
        }
    }

    /**
     * Each accepted call counts as one process scan; calls blocked by the gate or carrying no
     * packages don't raise the count used against the upload threshold.
     */
    public void recordAll(Emptyable<PackageMem2> pkgs) {
        if (!canCollectAppStatus()) {
            return;
        }
        if (CollectionUtils.isEmptyable(pkgs)) {
            return;
        }
        mProcScanCount++;
        // Each entry is delivered as package, uid key and last PackageMem2 status to
        // onProcessStatus.
        pkgs.forEach(this::onProcessStatus);
    }

    /**
     * 添加一次app launch计数
     */
    public void recordAppStatus(String appName, String fgPkg, int uid, boolean isTemp) {
        // The foreground package is updated on every call, even when no launch is counted; a
        // launch is counted only when fgPkg is the default launcher.
        mCurrentFgPkg = appName;

        if (DependUtils.isDefaultLauncher(mContext, fgPkg)) {
            updateAppLaunchStatus(appName, uid, isTemp);
            recordLaunchCount(appName);
        }
    }

    /**
     * Debug mode bypasses the switch, deadline and type gates and removes the package-list filter
     * given to the exit monitor.
     */
    public void setDebugMode(boolean isDebug) {
        mDebugMode = isDebug;
    }

    /**
     * merge starts a new package at 1 and adds 1 on each later launch.
     */
    private void recordLaunchCount(String packageName) {
        if (!isLaunchCountEnabled()) {
            return;
        }
        if (isSysOrSelfApp(packageName)) {
            synchronized (mSysSelfLaunchCount) {
                mSysSelfLaunchCount.merge(packageName, 1, Integer::sum);
            }
        } else {
            synchronized (mThirdPartyLaunchCount) {
                mThirdPartyLaunchCount.merge(packageName, 1, Integer::sum);
            }
        }
    }

    /**
     * The record is stored under getUserId(uid), while the clear, keep and scan paths use their
     * keys as given; upload reads only key 0.
     */
    private void updateAppLaunchStatus(String packageName, int uid, boolean isTemp) {
        if (!canCollectAppStatus()) {
            return;
        }
        if (!TextUtils.isEmpty(packageName) && shouldCollect(packageName)) {
            int userID = NativeMethodWrapper.getUserId(uid);
            synchronized (mAppInfos) {
                CacheReport appInfo = mAppInfos.getOrDefault(packageName, userID, new CacheReport());
                appInfo.recordStartup(packageName, isTemp);
                mAppInfos.put(packageName, userID, appInfo);
            }
        }
    }

    private void uploadAppLaunchCount() {
        // Once the long boot-time deadline is reached, launch counting is switched off and all
        // buffers are discarded without sending anything.
        if (BootTimeSchedule.isLongDeadlineReached()) {
            mIsAppLaunchCountEnable = false;
            clearStats();
            return;
        }
        if (!isLaunchCountEnabled()) {
            return;
        }
        // Copying and then clearing under the lock means launches recorded during formatting go
        // into the next period instead of being lost or double-counted.
        ArrayMap<String, Integer> launchCountMap;
        synchronized (mThirdPartyLaunchCount) {
            launchCountMap = new ArrayMap<>(mThirdPartyLaunchCount);
            mThirdPartyLaunchCount.clear();
        }
        String launchCountStr = formatLaunchCount(launchCountMap);

        ArrayMap<String, Integer> sysSelfLaunchCountMap;
        synchronized (mSysSelfLaunchCount) {
            sysSelfLaunchCountMap = new ArrayMap<>(mSysSelfLaunchCount);
            mSysSelfLaunchCount.clear();
        }
        String sysSelfLaunchCountStr = formatLaunchCount(sysSelfLaunchCountMap);

        // The periodic alive list is drained here even when no event ends up being sent.
        ArrayList<Integer> aliveList = MemoryUploader.getInstance().drainAliveList();
        String aliveListStr = formatAliveStats(aliveList);

        ArrayList<Integer> maxNumratherAliveList;
        synchronized (mMaxAliveNums) {
            maxNumratherAliveList = new ArrayList<>(mMaxAliveNums);
            mMaxAliveNums.clear();
        }
        String maxNumratherAliveListStr = formatAliveStats(maxNumratherAliveList);

        ArrayList<Integer> minNumratherAliveList;
        synchronized (mMinAliveNums) {
            minNumratherAliveList = new ArrayList<>(mMinAliveNums);
            mMinAliveNums.clear();
        }
        String minNumratherAliveListStr = formatAliveStats(minNumratherAliveList);

        ArrayList<Integer> maxNumratherAliveListcameraOrclear;
        synchronized (mMaxCamAliveNums) {
            maxNumratherAliveListcameraOrclear = new ArrayList<>(mMaxCamAliveNums);
            mMaxCamAliveNums.clear();
        }
        String maxNumratherAliveListcameraOrclearStr = formatAliveStats(maxNumratherAliveListcameraOrclear);

        ArrayList<Integer> minNumratherAliveListcameraOrclea;
        synchronized (mMinCamAliveNums) {
            minNumratherAliveListcameraOrclea = new ArrayList<>(mMinCamAliveNums);
            mMinCamAliveNums.clear();
        }
        String minNumratherAliveListcameraOrclearStr = formatAliveStats(minNumratherAliveListcameraOrclea);

        // The event is sent only when at least one launch map had data; otherwise the alive
        // statistics taken above are dropped.
        if (launchCountStr != null  ||  sysSelfLaunchCountStr!=null) {
            Map<String, String> eventMap = new HashMap<>();
            eventMap.put("version", "16");
            if(launchCountStr != null){
                eventMap.put("launch_count", launchCountStr);
            }
            if(sysSelfLaunchCountStr != null){
                eventMap.put("sys_self_launch_count", sysSelfLaunchCountStr);
            }
            // Total device memory in KB is sent with every launch-count event.
            eventMap.put("ram", String.valueOf(MemoryUtil.getTotalMemoryKb()));
            if (aliveListStr!=null){
                eventMap.put("alive", aliveListStr);
            }
            if (maxNumratherAliveListStr!=null){
                eventMap.put("max_alive", maxNumratherAliveListStr);
            }
            if (minNumratherAliveListStr!=null){
                eventMap.put("min_alive", minNumratherAliveListStr);
            }
            if (maxNumratherAliveListcameraOrclearStr!=null){
                eventMap.put("max_cam_alive", maxNumratherAliveListcameraOrclearStr);
            }
            if (minNumratherAliveListcameraOrclearStr!=null){
                eventMap.put("min_cam_alive", minNumratherAliveListcameraOrclearStr);
            }
            Logger.debugAssert(TAG, "uploadAppLaunchCount eventMap = "  + eventMap);
            // 直接上报启动统计的数据到DCS。
            OplusTrack.onCommon(
                    mContext,
                    "unifiedCleaning",
                    "app_launch_count",
                    eventMap
            );
        }
    }

    /**
     * Class initialization runs once, on first access to INSTANCE, so concurrent first calls to
     * getInstance share one object.
     */
    private static class Holder {
        /**
         * The singleton holds a Context for the life of the process, hence the lint suppression.
         */
        @SuppressLint("StaticFieldLeak")
        private static final AppStatusStats INSTANCE = new AppStatusStats();
    }
}
