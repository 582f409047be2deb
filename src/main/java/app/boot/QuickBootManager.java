/*
 * Detects bursts of rapid app switching and holds a quick boot mode while one lasts, ending it on
 * a timer. Each switch event (id 3) goes through handleCheck to checkQuickBoot, which records the
 * switch in a bounded history and in two ring buffers of switch intervals and foreground
 * durations. shouldQuickBoot then decides from those buffers and the number of distinct recent
 * packages. Entering the mode reposts message 11 on a background handler with a normal or game
 * timeout, so each non-skipped switch while active extends it. start() must run first, since it
 * creates the history and handler before loadConfig subscribes to switches; config events (301)
 * reload all settings.
 */
package app.boot;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.ArraySet;
import android.util.Pair;

import com.android.internal.os.BackgroundThread;
import com.oplus.deepthinker.sdk.app.IOplusDeepThinkerManager;

import app.clear.ClearConfigHelper;

import app.helper.DependUtils;
import app.helper.DeepThinkerClient;

import athena.core.AthenaContext;
import scene.AppEventBus;
import app.listener.ActionCallback;
import containers.RingBuffer;
import app.util2.Logger;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public class QuickBootManager implements ActionCallback {
    private static final String TAG = "QuickBootUp";
    /**
     * Packages whose switches are ignored and which don't count toward the distinct total;
     * loadConfig replaces the list from config.
     */
    private static final List<String> defaultSkipPackages = Collections.unmodifiableList(Arrays.asList("com.android.permissioncontroller", "com.google.android.permissioncontroller",
            "com.android.packageinstaller", "com.heytap.mcs", "com.oplus.safecenter"));
    private static final List<String> gamePackages = Collections.unmodifiableList(Arrays.asList("com.tencent.tmgp.sgame", "com.tencent.tmgp.pubgmhd"));
    /**
     * Only read here, initially false. Either this or highPerfRusSwitch lets quick boot mode turn
     * on high performance.
     */
    private final AtomicBoolean highPerfSwitch;
    private final Object historyLock;
    private final AtomicBoolean highPerfRusSwitch = new AtomicBoolean(true);
    /**
     * True from entering high performance until the mode exits, so each active period enters it
     * once.
     */
    private final AtomicBoolean highPerfActive = new AtomicBoolean(false);
    private final AtomicBoolean quickBootActive = new AtomicBoolean(false);
    /**
     * Null until start(); recordRecentApp writes it under historyLock.
     */
    private Map<String, Long> appLastLaunchTime;
    /**
     * Oldest-first list of (package, elapsedRealtime) pairs, trimmed by 50 whenever it exceeds
     * 100.
     */
    private List<Pair<String, Long>> recentApps;
    private IOplusDeepThinkerManager deepThinkerManager;
    /**
     * featureEnabled comes from config and supportQuickBoot is only read here; isEnabled needs
     * both.
     */
    private volatile boolean featureEnabled = true;
    private volatile boolean supportQuickBoot = true;
    /**
     * Minimum number of distinct non-skipped packages in the history window needed to call a
     * burst.
     */
    private volatile int minAppCount = 6;
    /**
     * Number of newest history entries that shouldQuickBoot inspects.
     */
    private volatile int historyCount = 13;
    /**
     * Only entries newer than now minus this many ms (default five minutes) are counted.
     */
    private volatile long historyCheckTime = 300000;
    private long fgDurationThreshold = 10 * 1000;
    private long intervalThreshold = 20 * 1000;
    /**
     * elapsedRealtime of the last non-launcher switch. A value of 0 means none yet, so the first
     * switch adds no interval.
     */
    private long lastSwitchTime = 0;
    private long lastForegroundTime = 0;
    private String lastApp = null;
    private List<String> skipPackages = defaultSkipPackages;
    private List<String> gameAppList = gamePackages;
    private RingBuffer<Long> intervalTimes;             //应用切换时间段缓存
    private RingBuffer<Long> fgDurations;              //前台时长缓存
    private int intervalBufferLength = 5;               //应用切换时间段样本长度阈值
    private int fgBufferLength = 11;                    //前台时长样本长度阈值
    /**
     * The mode lasts this long after the latest qualifying switch; game apps get gameAppTimeout
     * instead.
     */
    private long appTimeout = 30 * 1000;
    private long gameAppTimeout = 90 * 1000;
    private Handler handler = null;

    private Context context = null;

    /**
     * True only when at least intervalBufferLength samples exist and each of the latest that many
     * is at most durThr. For example, with length 5 and threshold 20000, the intervals 8000,
     * 12000, 19000, 5000 and 20000 pass, but a single 21000 fails.
     */
    private boolean isIntervalQuick(long durThr) {
        if (intervalTimes.size() < intervalBufferLength) {
            return false;
        }
        Long[] appIntervals = intervalTimes.latest(intervalBufferLength);

        if (appIntervals == null || appIntervals.length <= 0) {
            return false;
        }

        for (Long interval : appIntervals) {

            if (interval > durThr) {
                return false;
            }
        }
        return true;
    }

    /**
     * Applies the same all-below test to foreground durations, using fgBufferLength samples.
     */
    private boolean isForegroundQuick(long durThr) {
        if (fgDurations.size() < fgBufferLength) {
            return false;
        }
        Long[] fgDurationTimes = fgDurations.latest(fgBufferLength);

        if (fgDurationTimes == null || fgDurationTimes.length <= 0) {
            return false;
        }

        for (Long fgDurationTime : fgDurationTimes) {

            if (fgDurationTime > durThr) {
                return false;
            }
        }
        return true;
    }

    /**
     * Both ring buffers hold 20 samples, which is why loadConfig caps both buffer lengths at 20.
     */
    private QuickBootManager() {
        this.intervalTimes = new RingBuffer<>(Long.class, 20);
        this.fgDurations = new RingBuffer<>(Long.class, 20);
        this.historyLock = new Object();
        this.highPerfSwitch = new AtomicBoolean(false);
    }

    /**
     * check whether apps are being booted up in quick succession
     *
     * @return true : quick boot situation
     */
    private boolean shouldQuickBoot(long currentTime) {
        //1. check app interval time, when all below threshold, then is quick boot situation
        boolean intervalFlag = isIntervalQuick(intervalThreshold);
        boolean fgFlag = false;

        // The interval verdict is also dropped when more than intervalThreshold has passed since
        // lastSwitchTime. For a launcher switch currentTime is 0, so the difference is negative
        // and only the buffer test decides.
        if (!intervalFlag || (currentTime - lastSwitchTime) > intervalThreshold) {
            intervalFlag = false;
        } else {
            intervalFlag = true;
        }

        //2. check app foreground duration
        fgFlag = isForegroundQuick(fgDurationThreshold);

        //3. check the app count, if hot, must interval quick or fg quick, and the count is great than threshold
        if (!intervalFlag && !fgFlag) {
            return false;
        }
        // The window start uses elapsedRealtime, the same clock as the timestamps stored by
        // recordRecentApp.
        long checkStartTime = SystemClock.elapsedRealtime() - historyCheckTime;
        //fg quick and interval flag, looking through the history count' app, judge the count whether less than mMinAppCount
        List<String> appList = getRecentApps(historyCount, checkStartTime);

        if (appList.isEmpty()) {
            return false;
        }

        // The set collapses repeats, so switching back and forth between two apps counts as 2. For
        // example, 13 entries over 7 distinct packages, one of them skipped, gives 6, which meets
        // the default minimum.
        Set<String> apps = new ArraySet<>(appList);
        if (skipPackages != null && !skipPackages.isEmpty()) {
            for (String skip : skipPackages) {
                apps.remove(skip);
            }
        }
        boolean isQuickBootUp = apps.size() >= minAppCount;
        Logger.info(TAG, "check qb, bi=" + intervalFlag + ", fd=" + fgFlag + ", app_cnt=" + apps.size() + ", min_app=" + minAppCount + ", is_qb=" + isQuickBootUp);

        return isQuickBootUp;
    }

    /**
     * A switch to the default launcher (isFgAllow) only samples the foreground duration. Any other
     * switch is also added to the history and the interval buffer; handleCheck passes the incoming
     * package as lastApp, and that is the one stored.
     */
    private boolean checkQuickBoot(boolean isFgAllow, String curApp, String lastApp) {
        if (curApp == null || lastApp == null) {
            return false;
        }

        final long currentTime = SystemClock.elapsedRealtime();
        long currentForeground = isFgAllow ? currentTime : 0;

        if (!isFgAllow) {
            recordRecentApp(curApp, lastApp, currentTime);
            updateIntervalTime(currentTime, lastApp);
        }

        updateForegroundTime(currentTime, curApp, lastApp);

        //check whether is quick boot
        return shouldQuickBoot(currentForeground);
    }

    private boolean isEnabled() {
        return featureEnabled && supportQuickBoot;
    }

    private void enterHighPerformanceMode() {
        highPerfActive.set(true);
        Logger.info(TAG, "local enterHighPerformanceMode");

    }

    private void enterQuickBootMode(long timeout) {
        Logger.info(TAG, "enter qb mode");
        // Removing any pending message 11 first turns a repeat call into a restart of the timeout
        // rather than a second timer.
        handler.removeMessages(11);
        quickBootActive.set(true);
        // High performance is entered once per active period, and only if either switch allows it.
        if ((highPerfSwitch.get() || highPerfRusSwitch.get()) && !highPerfActive.get()) {
            enterHighPerformanceMode();
        }
        handler.sendEmptyMessageDelayed(11, timeout);
    }

    private void exitHighPerformanceMode() {
        highPerfActive.set(false);
        Logger.info(TAG, "local exitHighPerformanceMode");
    }

    /**
     * loadConfig also calls this when the feature is disabled, which relies on start() having
     * created the handler before calling loadConfig.
     */
    private void exitQuickBootMode() {
        Logger.info(TAG, "exit qb mode");
        handler.removeMessages(11);
        quickBootActive.set(false);
        if (highPerfActive.get()) {
            exitHighPerformanceMode();
        }
    }

    private int getAppType(String pkg) {
        if (deepThinkerManager == null) {
            // Fetched lazily on first use, then kept.
            deepThinkerManager = DeepThinkerClient.getInstance(context).getDeepThinkerManager();
        }
        // The prediction service answers null for a package it has no type for.
        Integer type = deepThinkerManager.getAppType(pkg);
        // A null answer becomes -1, which matches no type check in handleCheck.
        return type == null ? -1 : type;
    }

    /**
     * Prints each time in whole seconds followed by a space, so {1500, 20999} gives "1 20 ". It
     * returns null for an empty buffer.
     */
    private String formatTimes(Long[] times) {
        if (times == null || times.length <= 0) {
            return null;
        }

        StringBuilder sb = new StringBuilder();
        for (Long time : times) {

            sb.append(time / 1000);
            sb.append(" ");
        }
        return sb.toString();
    }

    public static QuickBootManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Creates the history and the handler that ends the mode (message 11), listens for config
     * changes (301) and loads the config once, which listens for app switches (3) when enabled.
     */
    public void start() {
        context = AthenaContext.peekInstance().getContext();
        // The history lists are created only once, even if start runs again.
        synchronized (historyLock) {
            if (recentApps == null) {
                recentApps = new ArrayList<>();
                appLastLaunchTime = new ArrayMap<>();
            }
        }
        if (handler == null) {
            // Runs on the shared background thread; message 11 is the quick boot timeout.
            handler = new Handler(BackgroundThread.get().getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    if (msg.what == 11) {
                        exitQuickBootMode();
                    }
                }
            };
        }
        AppEventBus.getInstance().register(this, 301);
        loadConfig();
    }

    private static class InstanceHolder {
        @SuppressLint("StaticFieldLeak")
        private static final QuickBootManager INSTANCE = new QuickBootManager();
    }

    private void handleCheck(Bundle args) {
        try {
            if (!isEnabled()) {
                Logger.verbose(TAG, "skip quickbootup-mIsFeatureEnable: " + featureEnabled + ", mSupportQuickBootUp:" + supportQuickBoot);
                return;
            }
            if (args == null)
                return;
            String curApp = args.getString("next_app_pkgname", "");
            String skipApp = args.getString("pre_app_pkgname", "");
            // An empty incoming package means there is nothing to check. A skipped package on
            // either side aborts before any buffer or history is updated.
            if (!TextUtils.isEmpty(curApp)) {
                if (isSkipApp(curApp) || isSkipApp(skipApp)) {
                    Logger.verbose(TAG, "skip check: " + curApp + ", bgApp: " + skipApp);
                    return;
                }
                Context context = AthenaContext.peekInstance().getContext();
                boolean isFgAllow = DependUtils.isDefaultLauncher(context, curApp);
                final boolean shouldQuick = checkQuickBoot(isFgAllow, skipApp, curApp);

                // While the mode is active, every non-skipped switch renews it even if the burst
                // test fails; otherwise shouldQuick is required.
                if (quickBootActive.get() || (!quickBootActive.get() && shouldQuick)) {
                    int appType = getAppType(curApp);
                    // Type 4 from the prediction service or a configured game package selects the
                    // longer timeout.
                    boolean isGameApp = appType == 4 || isGameApp(curApp);
                    enterQuickBootMode(isGameApp ? gameAppTimeout : appTimeout);
                }
            }
        } catch (Exception e) {
            // Exceptions are only logged, so one bad event doesn't stop checks on later switches.
            Logger.verbose(TAG, "quick bootup check action get error: " + e);
        }
    }

    private void loadConfig() {
        featureEnabled = ClearConfigHelper.getInstance().getPrefBoolean("quick_bootup_action_enable", true);

        // Subscribing to switch events here rather than in start lets a config change to disabled
        // also unsubscribe and end any active mode.
        if (isEnabled()) {
            AppEventBus.getInstance().register(this, 3);
        } else {
            AppEventBus.getInstance().unregister(this, 3);
            exitQuickBootMode();
        }

        minAppCount = ClearConfigHelper.getInstance().getPrefInt("quick_bootup_min_app", 6);
        historyCount = ClearConfigHelper.getInstance().getPrefInt("quick_bootup_history_count", 13);

        intervalBufferLength = ClearConfigHelper.getInstance().getPrefInt("quick_bootup_interval_buffer_length", 5);
        // Capped at the ring buffer capacity of 20, so latest() is never asked for more than the
        // buffer holds.
        intervalBufferLength = Math.min(intervalBufferLength, 20);

        fgBufferLength = ClearConfigHelper.getInstance().getPrefInt("quick_bootup_fg_duration_buffer_length", 11);
        fgBufferLength = Math.min(fgBufferLength, 20);

        intervalThreshold = ClearConfigHelper.getInstance().getPrefLong("quick_bootup_interval_threshold", 20 * 1000);
        fgDurationThreshold = ClearConfigHelper.getInstance().getPrefLong("quick_bootup_fg_duration_threshold", 10 * 1000);
        skipPackages = ClearConfigHelper.getInstance().getStringListInto("memory_guard_skip_to_check_memory_list", defaultSkipPackages);
        gameAppList = ClearConfigHelper.getInstance().getStringListInto("quick_bootup_game_app_list", gamePackages);
        historyCheckTime = ClearConfigHelper.getInstance().getPrefLong("quick_bootup_history_check_time", 5 * 60 * 1000);
        appTimeout = ClearConfigHelper.getInstance().getPrefLong("quick_bootup_app_timeout",
                30 * 1000);
        gameAppTimeout = ClearConfigHelper.getInstance().getPrefLong("quick_bootup_game_app_timeout",
                90 * 1000);
        highPerfRusSwitch.set(ClearConfigHelper.getInstance().getPrefBoolean("quick_bootup_high_performance_rus_switch", true));
    }

    private boolean isGameApp(String packageName) {
        return !gameAppList.isEmpty() && gameAppList.contains(packageName);
    }

    private boolean isSkipApp(String pkgName) {
        return !skipPackages.isEmpty() && skipPackages.contains(pkgName);
    }

    /**
     * The first call only stores the time. Each later call adds the gap since the previous
     * non-launcher switch, so switches at 10000 and 25000 ms add 15000.
     */
    private void updateIntervalTime(long currentTime, String lastApp) {
        boolean append = lastSwitchTime != 0;
        final long lastUsrTime = currentTime - lastSwitchTime;
        Logger.debugIfDebugEnabled(TAG, "updateBootupIntervalTime append inv time=" + lastUsrTime + ", last_app:" + this.lastApp + ", cur_app:" + lastApp);

        if (append) {
            intervalTimes.add(lastUsrTime);
        }
        lastSwitchTime = currentTime;
        this.lastApp = lastApp;
    }

    /**
     * Unlike the interval, this also runs for launcher switches, so each sample is the gap between
     * any two checked switches.
     */
    private void updateForegroundTime(long currentTime, String curApp, String lastApp) {
        boolean append = lastForegroundTime != 0;
        final long foregroundDuTimes = currentTime - lastForegroundTime;
        lastForegroundTime = currentTime;
        if (append) {
            Logger.debugIfDebugEnabled(TAG, "updateForegroundDurationTime append inv time=" + foregroundDuTimes + ", last_app:" + curApp + ", cur_app:" + lastApp);
            fgDurations.add(foregroundDuTimes);
        }
    }

    private void recordRecentApp(String curApp, String lastApp, long currentTime) {
        if (curApp == null || lastApp == null) {
            return;
        }
        synchronized (historyLock) {
            appLastLaunchTime.put(lastApp, currentTime);
            recentApps.add(Pair.create(lastApp, currentTime));

            // Adding the 101st entry drops the oldest 50, leaving 51, so the list stays between 51
            // and 100 entries once trimmed.
            if (recentApps.size() > 100) {
                recentApps.subList(0, 50).clear();
            }
        }
    }

    @Override
    public void onAction(int actionId, Bundle args) {
        if (actionId == 3) {

            handleCheck(args);

        } else if (actionId == 301) {
            loadConfig();
        }
    }

    /**
     * args[1] picks the subcommand. "show" prints both buffers and the last 20 history entries,
     * "config" prints the settings, and "set N" sets the foreground threshold to N seconds and the
     * interval threshold to twice that, so "set 5" gives 5000 and 10000.
     */
    public void handleShellCommand(FileDescriptor ignore, PrintWriter pw, String cmd, String[] args, int start) {
        if (!isEnabled()) {
            pw.println("quick bootup clear is disabled");
            return;
        }
        if (start < args.length) {
            if ("show".equals(args[1])) {
                pw.println("[1] Bootup Interval Time Queue: " + formatTimes(intervalTimes.toArray()));
                pw.println();

                pw.println("[2] Foreground Duration Time Queue: " + formatTimes(fgDurations.toArray()));
                pw.println();

                pw.println("[3] recent used app: ");
                List<Pair<String, Long>> recentAppsSort;

                recentAppsSort = recentApps.subList(Math.max(0, recentApps.size() - 20), recentApps.size());
                for (Pair<String, Long> app : recentAppsSort) {
                    pw.println("packageName:" + app.first + ", time:" + app.second);
                }
            } else if ("config".equals(args[1])) {
                pw.println("history sample count:" + historyCount + ", history sample max inv time:" + historyCheckTime + "ms, least effective count:" + minAppCount + "\n" +
                        "max duration time:" + fgDurationThreshold + ", least interval count:" + fgBufferLength + "\n" +
                        "max boot duration time:" + intervalThreshold + ", least interval count:" + intervalBufferLength + "\n" +
                        "high performance switch:" + highPerfSwitch + "\n" +
                        "enable HighPerformanceMode and quick boot:" + highPerfActive + "\n" +
                        "support quick boot up:" + supportQuickBoot + "\n" +
                        "high performance rus switch:" + highPerfRusSwitch);
            } else if ("set".equals(args[1])) {
                fgDurationThreshold = Long.parseLong(args[2]) * 1000;
                intervalThreshold = fgDurationThreshold * 2;
            }
        }
    }

    /**
     * Index 0 is the newest entry. It returns null past the end of the list or when that entry is
     * older than checkTime.
     */
    public String getRecentApp(int index, long checkTime) {
        if (index < 0) {
            return null;
        }
        synchronized (historyLock) {
            if (index >= recentApps.size()) {
                return null;
            } else {
                Pair<String, Long> recentApp = recentApps.get(recentApps.size() - 1 - index);
                if (recentApp.second == null || recentApp.second < checkTime) {
                    return null;
                }
                return recentApp.first == null ? null : recentApp.first;
            }
        }
    }

    /**
     * Collects up to count packages, newest first, leaving out out-of-window or empty entries;
     * duplicates are kept for the caller to collapse.
     */
    public List<String> getRecentApps(int count, long checkTime) {
        List<String> packageNames = new ArrayList<>();
        if (count <= 0) {
            return packageNames;
        }
        for (int i = 0; i < count; i++) {
            String packageName = getRecentApp(i, checkTime);
            if (!TextUtils.isEmpty(packageName)) {
                packageNames.add(packageName);
            }
        }

        return packageNames;
    }
}
