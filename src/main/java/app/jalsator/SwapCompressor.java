/*
 * Drives process memory compaction through AthenaAmManagerProxy.compactProcess for several
 * triggers: screen off, boot, readahead, and a chain of standby-process compressions scheduled on
 * its own Handler. onCompressRequest drops any pending compaction message, resets the CPU-busy
 * counter and runs compressStandbyProcess. That method re-posts MSG_COMPACTION after each success,
 * or with exponential backoff while the CPU is busy, until a check ends the chain.
 * setScreenBright, called from outside, lets the screen-off and boot loops stop between processes.
 * dynamicCompress caches zram and swapd parameters read once per reload request, then writes
 * adjusted values or restores the cached ones.
 */
package app.jalsator;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.Trace;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.Log;

import com.oplus.athena.client.action.em.MemoryInfoUtils;
import com.oplus.athena.systemservice.action.prockill.RecentAppsManager;
import com.oplus.athena.systemservice.transact.AthenaAmManagerProxy;

import athena.core.AthenaContext;

import app.cleaner.SystemResState;

import app.clear.StartupFilterManager;

import app.helper.ConfigInfoStore;
import app.helper.DependUtils;
import app.helper.NativeMethodWrapper;
import app.helper.PerfServiceHelper;

import app.welteto.JalsaTorManager;

import app.process.ProcessInfoTracker;

import app.util.CollectionUtils;
import app.util.CommonUtils;

import app.util2.Logger;

import hybrid.swap.SwapConfigStore;

import memory.MemoryUtil;

import process.memory.ProcessInfo;

import process.info.AppCareInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * for jalsator
 */
public class SwapCompressor {
    private static final String TAG = "JalsaTor";

    /**
     * Only message code CompressHandler handles; arg1 carries the request id later passed to
     * reportStatus.
     */
    private static final int MSG_COMPACTION = 1;
    /**
     * Index in the space-split original swapd parameters that buildSwapdParam replaces, so the
     * cached string needs at least 9 entries.
     */
    private static final int IDX_SWAPD_PARAM = 8;

    /**
     * Starts true, so the screen-off and boot loops stop before their first process unless
     * setScreenBright(false) ran first.
     */
    private final AtomicBoolean screenBright = new AtomicBoolean(true);
    /**
     * Consecutive CPU-busy deferrals in the standby chain, used as the backoff exponent; reset
     * after a successful compression or a new request.
     */
    private final AtomicInteger cpuBusyCount = new AtomicInteger(0);

    /**
     * Bound to the constructor's looper; every MSG_COMPACTION step of the standby chain runs
     * there.
     */
    private CompressHandler handler = null;
    /**
     * Held only during a screen-off or boot pass; it is acquired with a 5 second timeout, so it
     * lapses even if release is not reached.
     */
    private PowerManager.WakeLock wakeLock = null;
    private Context context = null;

    /**
     * When true, the next dynamicCompress re-reads and re-parses both kernel parameter files
     * before using the cached values.
     */
    private AtomicBoolean needsReload = new AtomicBoolean(true);
    /**
     * Space-joined values parsed from the HYB_AVAIL_BUFFERS read; empty until a read parses, and
     * empty makes dynamicCompress skip.
     */
    private String originalAvailBuffer = "";
    /**
     * Space-joined values from at most the first 15 lines of the HYB_SWAPD_MEMCG_PARAM read,
     * without the leading "3" written back with it.
     */
    private String originalSwapParam = "";

    /**
     * Maps a compress type name to the mode passed to compactProcess; "inactive" shares mode 2
     * with "anon", and compressProcess maps unknown names to 2 as well.
     */
    private static final Map<String, Integer> compressTypeMap = new ArrayMap<>();
    static {
        compressTypeMap.put("file", 1);
        compressTypeMap.put("anon", 2);
        compressTypeMap.put("all", 3);
        compressTypeMap.put("inactive", 2);
    }

    SwapCompressor(Looper looper) {
        context = AthenaContext.peekInstance().getContext();
        handler = new CompressHandler(looper);
    }

    /**
     * Each call creates a new wake lock and overwrites the field; returns false when no
     * PowerManager is available.
     */
    private boolean acquireWakeLock() {
        PowerManager powerManager = AthenaContext.peekInstance().getPowerManager();
        if (powerManager == null) {
            return false;
        }

        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "athena:compress_lock");
        if (wakeLock != null) {
            wakeLock.acquire(5000);
            return true;
        }

        return false;
    }

    /**
     * Returns false if no lock was stored; clearing the field makes a second call a no-op that
     * returns false.
     */
    private boolean releaseWakeLock() {
        if (wakeLock == null) {
            return false;
        }

        if (wakeLock.isHeld()) {
            wakeLock.release();
        }

        wakeLock = null;

        return true;
    }

    /**
     * Empty type or negative pid returns without compacting. Example: "file" gives mode 1, an
     * unknown name gives 2; the third argument is fixed at 21 here, while compressReadahead passes
     * 3.
     */
    private void compressProcess(int pid, String type) {
        if (TextUtils.isEmpty(type)) {
            Logger.warn(TAG, "unsupported compress type " + type);
            return;
        }

        if (pid < 0) {
            return;
        }

        int compressType = compressTypeMap.getOrDefault(type, 2);
        AthenaAmManagerProxy.getInstance().compactProcess(pid, compressType, 21);
        Logger.debugIfDebugEnabled(TAG, "Process " + pid + " compression execution completed.");
    }

    /**
     * Keeps a process only if it passes all five checks: not this app's own process, not a package
     * from the current user's dependency list, not the default input method, no scope flag 1024,
     * and not in the preload protect list. Null or empty input returns null, which the caller
     * treats as empty. The lists are looked up once per call, not per process.
     */
    private List<ActivityManager.RunningAppProcessInfo> filterProcesses(
            List<ActivityManager.RunningAppProcessInfo> procInfoList) {
        if (CollectionUtils.isEmpty(procInfoList)) {
            return null;
        }

        Predicate<ActivityManager.RunningAppProcessInfo> p0 = this::isNotSelf;

        List<String> homePackageNameList = SystemResState.getCurrentUserDepends(context)
                .stream().map(AppCareInfo::getPackageName).collect(Collectors.toList());
        Predicate<ActivityManager.RunningAppProcessInfo> p1 = (proc) -> isNotHomePackage(homePackageNameList, proc);

        String inputPackageName = DependUtils.getDefaultInputMethodPackage(context);
        Predicate<ActivityManager.RunningAppProcessInfo> p2 = (proc) -> isNotInputPackage(inputPackageName, proc);

        Predicate<ActivityManager.RunningAppProcessInfo> p3 = SwapCompressor::isNotWhitelisted;

        List<String> preloadProtectedList = ConfigInfoStore.getConfigStringList("preload_protect_list",
                "preload_extra_name", NativeMethodWrapper.getMyUserId());
        Predicate<ActivityManager.RunningAppProcessInfo> p4 =
                (proc) -> isNotPreloadProtected(preloadProtectedList, proc);

        // The and-chain short-circuits, so later checks and their debug logs run only for
        // processes that passed the earlier ones.
        return procInfoList.stream().filter(p0.and(p1.and(p2.and(p3.and(p4))))).collect(Collectors.toList());
    }

    private boolean isNotSelf(ActivityManager.RunningAppProcessInfo proc) {
        // Compares the process name with the package name, so only the process named exactly like
        // this app's package is excluded.
        return !proc.processName.equals(context.getPackageName());
    }

    private static boolean isNotHomePackage(List<String> homePackages, ActivityManager.RunningAppProcessInfo proc) {
        String pkgName = ProcessInfoTracker.getProcessPackage(proc);
        if (CommonUtils.listContains(pkgName, homePackages)) {
            Logger.debugAssert(TAG, pkgName + " is home package.");
            return false;
        }
        return true;
    }

    private static boolean isNotInputPackage(String inputPackageName, ActivityManager.RunningAppProcessInfo proc) {
        String pkgName = ProcessInfoTracker.getProcessPackage(proc);
        if (TextUtils.equals(pkgName, inputPackageName)) {
            Logger.debugAssert(TAG, pkgName + " is input package.");
            return false;
        }
        return true;
    }

    private static boolean isNotWhitelisted(ActivityManager.RunningAppProcessInfo proc) {
        String pkgName = ProcessInfoTracker.getProcessPackage(proc);
        if (StartupFilterManager.getInstance().hasScopeFlag(pkgName, 1024)) {
            Logger.debugAssert(TAG, pkgName + " in white list.");
            return false;
        }
        return true;
    }

    private static boolean isNotPreloadProtected(List<String> preloadProtectedList,
            ActivityManager.RunningAppProcessInfo proc) {
        // Matches on the process name, unlike the other checks, which use the process's package.
        if (CommonUtils.listContains(proc.processName, preloadProtectedList)) {
            Logger.debugAssert(TAG, proc.processName + " in preload list.");
            return false;
        }
        return true;
    }

    /**
     * arg2 is unused (-1); arg1 carries the request id back into handleMessage.
     */
    private void requestCompactProcess(int msgID, int msgArg1, long timeMillis) {
        Message msg = handler.obtainMessage(msgID, msgArg1, -1);
        handler.sendMessageDelayed(msg, timeMillis);
    }

    /**
     * Backoff: returns minDelay times 2 to the current count and increments the count; once the
     * count reaches the limit, it resets and returns -1. With defaults 2000 and 7, counts 0 to 6
     * give 2000, 4000, up to 128000 ms, and the eighth busy call returns -1.
     */
    private long computeCompactionDelay() {
        int maxCount = SwapConfigStore.getInstance().getPrefInt("force_compress_cpu_detection_count_limit", 7);
        long minDelayMillis = SwapConfigStore.getInstance().getPrefLong("cpu_busy_compress_trigger_delay_millis", 2000L);
        int curCount = cpuBusyCount.getAndIncrement();
        if (curCount >= maxCount) {
            cpuBusyCount.set(0);
            return -1;
        }

        return minDelayMillis * (1L << curCount);
    }

    /**
     * Joins the value after the colon on each line with spaces, e.g. "a: 1\nb: 2" gives "1 2".
     * With isUseSubStr, only the first 15 lines are read. A line without exactly one colon aborts
     * and returns "", which dynamicCompress treats as unknown.
     */
    private String parseValues(String raw, boolean isUseSubStr) {
        StringBuilder rst = new StringBuilder();
        String[] parms = raw.split("\n");
        for (int i = 0; i < parms.length; i++) {
            if (isUseSubStr && i >= 15) {
                break;
            }
            String[] lines = parms[i].split(":");
            if (lines.length == 2) {
                rst.append(lines[1].trim()).append(" ");
            } else {
                Logger.info(TAG, "unexpected line: " + parms[i]);
                return "";
            }
        }
        return rst.toString().trim();
    }

    /**
     * Checks run in order: empty standby set, camera in front, low swap, busy CPU. The first three
     * end the chain without rescheduling; a busy CPU reschedules with backoff or gives up. On
     * success it compresses one process's anon memory and schedules the next step, so the chain
     * handles one process per message until a check stops it.
     */
    private void compressStandbyProcess(int msgCompactReq, String where) {
        JalsaTorManager.ProcessInfo standbyProcess;

        if (JalsaTorManager.getInstance().isEmpty()) {
            reportStatus(msgCompactReq, where, "empty standby process, finish.");
            return;
        }

        if (RecentAppsManager.getInstance().isCameraFront()) {
            reportStatus(msgCompactReq, where, "camera is front, compress skip!");
            return;
        }

        if (!JalsaTorUtils.isSwapFreeEnough()) {
            reportStatus(msgCompactReq, where, "not enough swap, compress skip");
            return;
        }

        int cpuBusyThreahold = SwapConfigStore.getInstance().getPrefInt("standby_compress_cpu_threshold", 30);
        if (DependUtils.isCpuLoadAtLeast(cpuBusyThreahold)) {
            reportStatus(msgCompactReq, where, "cpu is busy, delay to compress");

            long delayMillis = computeCompactionDelay();
            // A -1 from the backoff limit ends the chain here instead of rescheduling.
            if (delayMillis > 0) {
                requestCompactProcess(MSG_COMPACTION, msgCompactReq, delayMillis);
            } else {
                reportStatus(msgCompactReq, where, "cpu is busy, cancel this compression");
            }
            return;
        }
        standbyProcess = JalsaTorManager.getInstance().nextProcessToSwap();
        if (standbyProcess == null) {
            reportStatus(msgCompactReq, where, "standbyProcess null");
            return;
        }

        Trace.traceBegin(Trace.TRACE_TAG_ACTIVITY_MANAGER, "processNextForceCompress: " + standbyProcess.pid);
        compressProcess(standbyProcess.pid, "anon");
        Trace.traceEnd(Trace.TRACE_TAG_ACTIVITY_MANAGER);

        // Reset so the next busy period starts again from the minimum delay.
        cpuBusyCount.set(0);
        reportStatus(msgCompactReq, where, standbyProcess.pid + "-" + standbyProcess.processName);

        long minDelayMillis = SwapConfigStore.getInstance().getPrefLong("force_compress_min_inv_millis", 500L);
        // Spacing between successive compressions, default 500 ms.
        requestCompactProcess(MSG_COMPACTION, msgCompactReq, minDelayMillis);
    }

    /**
     * Always logs; only request ids above zero are reported to the AM proxy, so other ids are only
     * logged.
     */
    public void reportStatus(int requestId, String tag, String status) {
        Logger.debugAssert(TAG, tag + ": " + status);

        if (requestId > 0) {
            AthenaAmManagerProxy.getInstance().reportPolicy(requestId, tag, status);
        }
    }

    /**
     * Replaces entry 8 of the cached swapd values and prefixes "3". Example: cached "a b c d e f g
     * h i j" with swapInfo "X" gives "3 a b c d e f g h X j".
     */
    private String buildSwapdParam(String swapInfo) {
        String[] swapdParam = originalSwapParam.split(" ");
        swapdParam[IDX_SWAPD_PARAM] = swapInfo;

        StringBuilder sb = new StringBuilder();
        sb.append(3).append(" ");
        for (String str : swapdParam) {
            sb.append(str).append(" ");
        }

        return sb.toString().trim();
    }

    /**
     * The avail entries come from dynamicCompress splitting on "-", so ["100","200"] is written as
     * "100 200".
     */
    private void applyDynamicParams(String[] avail, String swapInfo) {
        StringBuilder zramParam = new StringBuilder();
        for (String s : avail) {
            zramParam.append(s).append(" ");
        }

        String zramCfg = zramParam.toString().trim();
        String swapdCfg = buildSwapdParam(swapInfo);

        Log.i(TAG, "adjust-zram: " + zramCfg + ", adjust-swap: " + swapdCfg);
        PerfServiceHelper.writeZramParam(app.jalsator.JalsaTorManager.JalsaTorParam.HYB_AVAIL_BUFFERS.getId(), zramCfg);
        PerfServiceHelper.writeZramParam(app.jalsator.JalsaTorManager.JalsaTorParam.HYB_SWAPD_MEMCG_PARAM.getId(), swapdCfg);
    }

    /**
     * Writes the cached values back; the swapd string gets the same "3 " prefix that
     * buildSwapdParam adds.
     */
    private void restoreOriginalParams() {
        PerfServiceHelper.writeZramParam(app.jalsator.JalsaTorManager.JalsaTorParam.HYB_AVAIL_BUFFERS.getId(), originalAvailBuffer);

        String originalConfig = 3 + " " + originalSwapParam;
        PerfServiceHelper.writeZramParam(app.jalsator.JalsaTorManager.JalsaTorParam.HYB_SWAPD_MEMCG_PARAM.getId(), originalConfig);
    }

    /**
     * 用于触发重新加载数据。
     */
    void requestReload() {
        // Only raises the flag; the read itself happens on the next dynamicCompress call.
        needsReload.set(true);
    }

    /**
     * 息屏时进行压缩
     */
    void compressScreenOff(int requestId, String tag) {
        // Screen on, low swap, no wake lock and no eligible process each end the pass with a
        // reported reason before any compaction.
        if (DependUtils.isScreenInteractive(context)) {
            reportStatus(requestId, tag, "screen on, give up");
            return;
        }

        if (!JalsaTorUtils.isSwapFreeEnough()) {
            reportStatus(requestId, tag, "not enough swap, compress skip");
            return;
        }

        // 申请唤醒锁
        if (! acquireWakeLock()) {
            reportStatus(requestId, tag, "failed to acquire wakelock");
            return;
        }

        List<ActivityManager.RunningAppProcessInfo> runningProcesses = ProcessInfoTracker.getRunningProcesses2();
        List<ActivityManager.RunningAppProcessInfo> filteredProcesses = filterProcesses(runningProcesses);
        if (CollectionUtils.isEmpty(filteredProcesses)) {
            reportStatus(requestId, tag, "no compressible process");
            // Released here because the normal release after the loop is not reached on this path.
            releaseWakeLock();
            return;
        }

        long beforeCompressMemMb = MemoryUtil.getAvailableMemoryMb();
        long tick0 = SystemClock.uptimeMillis();
        Logger.debugAssert(TAG, tag + ": avail mem before " + beforeCompressMemMb + " MB");

        List<Integer> compressedPids = new ArrayList<>();
        for (ActivityManager.RunningAppProcessInfo proc : filteredProcesses) {
            // Checked before each process, so setScreenBright(true) from another thread stops the
            // pass between compactions; processes already done stay counted.
            if (screenBright.get()) {
                reportStatus(requestId, tag, "bright screen to cancel execution");
                break;
            }

            Logger.debugAssert(TAG, tag + ": process [" + proc.pid + "] " + proc.processName + " uid "
                    + " (" + proc.uid + ")");
            Trace.traceBegin(Trace.TRACE_TAG_ACTIVITY_MANAGER, "screenOffCompress:" + proc.pid);
            compressProcess(proc.pid, "inactive");
            Trace.traceEnd(Trace.TRACE_TAG_ACTIVITY_MANAGER);

            compressedPids.add(proc.pid);
        }

        reportStatus(requestId, tag, "compressed process count: " + compressedPids.size());

        // Runs whether the loop finished or broke on a bright screen.
        releaseWakeLock();
        long tick1 = SystemClock.uptimeMillis();
        long afterCompressMemMb = MemoryUtil.getAvailableMemoryMb();
        // A positive difference means more memory is available after compressing; values are in
        // MB.
        Logger.debugAssert(TAG, tag + ": avail mem: " + afterCompressMemMb
                + " MB, compress mem: " + (afterCompressMemMb - beforeCompressMemMb)
                + " MB, spend time: " + (tick1 - tick0)
                + " ms, count: " + compressedPids.size());
    }

    void setScreenBright(boolean isBright) {
        screenBright.set(isBright);
    }

    /**
     * 开机后压缩当前所有进程
     */
    void compressOnBoot() {
        // Unlike the screen-off pass, there is no screen-state check or filtering: each pid in the
        // memory detail map with non-null info is compacted with "all" (mode 3) until screenBright
        // turns true.
        String where = "boot";
        if (! JalsaTorUtils.isSwapFreeEnough()) {
            Logger.debugAssert(TAG, where + ": has not enough swap stop compress");
            return;
        }

        // 申请唤醒锁
        if (! acquireWakeLock()) {
            Logger.error(TAG, where + ": failed to acquire wakelock.");
            return;
        }

        Map<Integer, ProcessInfo> memoryInfos = MemoryInfoUtils.getAllMemoryDetailMap();
        long beforeCompressMemMb = MemoryUtil.getAvailableMemoryMb();
        long tick0 = SystemClock.uptimeMillis();

        if (! CollectionUtils.isMapEmpty(memoryInfos)) {
            for (Map.Entry<Integer, ProcessInfo> entry : memoryInfos.entrySet()) {
                if (screenBright.get()) {
                    Logger.debugAssert(TAG, where + ": pause on screen");
                    break;
                }

                int pid = entry.getKey();
                ProcessInfo processInfo = entry.getValue();
                if (null == processInfo) {
                    continue;
                }

                Logger.debugAssert(TAG, where + ": compress [" + pid + "] "
                        + processInfo.comm + " (" + processInfo.uid + ")");
                Trace.traceBegin(Trace.TRACE_TAG_ACTIVITY_MANAGER, "bootCompress:" + pid);
                compressProcess(pid, "all");
                Trace.traceEnd(Trace.TRACE_TAG_ACTIVITY_MANAGER);
            }
        }

        releaseWakeLock();
        long tick1 = SystemClock.uptimeMillis();
        long afterCompressMemMb = MemoryUtil.getAvailableMemoryMb();
        Logger.debugAssert(TAG, where + ": avail mem: " + afterCompressMemMb
                + " MB, compress mem: " + (afterCompressMemMb - beforeCompressMemMb)
                + " MB, spend time: " + (tick1 - tick0)
                + " ms, count: " + memoryInfos.size());
    }

    /**
     * Bundle keys: "mode" (1 applies, 0 restores, other values besides -1 only reload),
     * "zramparameter" as dash-separated values, and "swapparameter" as the single value for the
     * swapd slot. Example: "100-200-300" is written as "100 200 300".
     */
    void dynamicCompress(Bundle bundle) {
        if (bundle == null) {
            Log.i(TAG, "dynamicCompress..bundle is null");
            return;
        }

        int mode = bundle.getInt("mode", -1);
        if (mode == -1) {
            Log.i(TAG, "not support dynamic compress.");
            return;
        }

        String zramParm = bundle.getString("zramparameter", "");
        String[] zramParms = zramParm.split("-");
        String swapInfo = bundle.getString("swapparameter", "");

        Log.i(TAG, "dynamicCompress mode: " + mode + ", zramparm: " + zramParm + ", swapparm: " + swapInfo);

        // Reads run only when flagged, so a restore writes back whatever was read at the latest
        // reload.
        if (needsReload.get()) {
            String zram = PerfServiceHelper.readZramParam(app.jalsator.JalsaTorManager.JalsaTorParam.HYB_AVAIL_BUFFERS.getId());
            String swapd = PerfServiceHelper.readZramParam(app.jalsator.JalsaTorManager.JalsaTorParam.HYB_SWAPD_MEMCG_PARAM.getId());

            // An empty read keeps the earlier cached value; a parse failure stores "" and clears
            // the flag, so later calls skip until requestReload.
            if (! TextUtils.isEmpty(zram)) {
                originalAvailBuffer = parseValues(zram, false);
            }
            if (! TextUtils.isEmpty(swapd)) {
                originalSwapParam = parseValues(swapd, true);
            }

            needsReload.set(false);
        }

        if (TextUtils.isEmpty(originalAvailBuffer) || TextUtils.isEmpty(originalSwapParam)) {
            Logger.info(TAG, "unknown parameter buffer, skip set dynamic compress parameter");
            return;
        }

        Log.i(TAG, "mOriginalAvailBuffer: " + originalAvailBuffer + ", mOriginSwapParameter: " + originalSwapParam);
        if (mode == 1) {
            applyDynamicParams(zramParms, swapInfo);
        } else if (mode == 0) {
            restoreOriginalParams();
        }
    }

    /**
     * 处理内存压缩请求
     */
    void onCompressRequest(int pid, String processName) {
        // Drops a pending step so only one standby chain runs, then restarts the backoff from
        // zero.
        if (handler.hasMessages(MSG_COMPACTION)) {
            handler.removeMessages(MSG_COMPACTION);
        }
        cpuBusyCount.set(0);
        compressStandbyProcess(pid, processName);
    }

    /**
     * Skips names in protectedSystemProcesses; otherwise it compacts anon memory with third
     * argument 3, without the swap or CPU checks of the other paths.
     */
    void compressReadahead(String where, int pid) {
        if (SwapConstants.protectedSystemProcesses.contains(where)) {
            return;
        }

        int mode = compressTypeMap.getOrDefault("anon", 2);
        AthenaAmManagerProxy.getInstance().compactProcess(pid, mode, 3);
        Logger.debugAssert(TAG, "Readahead process completed, pid: " + pid);
    }

    /**
     * Runs on the constructor's looper; each MSG_COMPACTION continues the standby chain with tag
     * "force" and the request id from arg1.
     */
    private final class CompressHandler extends Handler {

        public CompressHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_COMPACTION:
                    compressStandbyProcess(msg.arg1, "force");
                    break;

                default:
                    Logger.warn(TAG, "invalid message: " + msg.what);
                    break;
            }
        }
    }
}
