/*
 * Samples memory periodically on one low-priority background HandlerThread. It covers process and
 * kernel memory for the abnormal monitor, system memory stats, and apps under force-limit. Four
 * StatusTrackers gate the work. The general tracker must be running before the stats, abnormal or
 * force-limit monitor can start, and stopping it stops all three, cancels their scans and quits
 * the thread. Each scan message reposts itself before doing its work, so a loop keeps running
 * until its code is removed from the handler. Package-removal, process-death and history-database
 * requests go through the same handler, and the dump methods print either collected data or a
 * tracker's stop reason.
 */
package com.oplus.athena.client.action.em.monitor;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.oplus.athena.client.action.em.AbnormalEventManager;
import com.oplus.athena.client.action.em.MemoryInfoUtils;

import app.clear.ClearConfigHelper;
import app.clear.ConfigParserRegistry;
import app.clear.MemConfig;
import app.athena.db.ForceLimitHistoryDb;
import app.memory.HmwmDataManager;
import app.util2.Logger;
import app.memory2.PackageMem;
import app.memory5.ForceLimitMonitor;
import app.memory5.KernelMemory;
import app.memory5.PackageMemory;
import app.athena.AthenaServiceProxy;
import memstats.MemStatsCollector;
import containers.EmptyableTriple;
import app.memory3.MemoryUploader;
import app.util.CollectionUtils;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.List;

/**
 * 持有三个监控对象（内核memory信息，进程memory，force-limit信息），在子线程对其循环扫描；
 * 管理监控对象的生命周期与监控频率；
 */
public class MemoryMonitor {

    /**
     * Message codes for the monitor handler. A scan code is a repeating loop, and removeMessages
     * on that code is the only way its loop is cancelled.
     */
    private static final int MSG_SCAN_PROCESS = 11;
    private static final int MSG_SCAN_KERNEL = 12;
    private static final int MSG_SCAN_SYS = 13;
    private static final int MSG_SCAN_FORCE_LIMIT_PKG = 14;
    private static final int MSG_CHECK_HISTORY_DB = 21;
    private static final int MSG_PKG_CHANGE = 22;
    private static final int MSG_DB_DELAY = 23;
    private static final int MSG_HMWM_REPO = 20;
    private static final int MSG_PROCESS_DIED = 24;

    private final KernelMemory kernelMonitor; // 内核memory监控
    private final PackageMemory procMonitor; // 进程维度memory监控
    private final ForceLimitMonitor forceLimitMonitor; // 监控后台受限程序

    /**
     * Each tracker records whether its monitor runs and the reason for its last start or stop.
     * generalState is checked first by every other start method.
     */
    private final StatusTracker generalState;
    private final StatusTracker abnormalState;
    private final StatusTracker statsState;
    private final StatusTracker forceLimitState;
    /**
     * Wall-clock millis of the last accepted scheduleDbCheck. Starting at 0 makes now minus it far
     * above one day, so the first call always passes.
     */
    private long lastCheckTime = 0;

    /**
     * Created lazily by startGeneralMonitor and set back to null by stopGeneralMonitor, so every
     * other use must check for null or copy the field to a local first.
     */
    private HandlerThread monitorThread = null; // 持有子线程
    private MonitorHandler handler = null; // 异步子线程handler

    /**
     * Builds the monitors and trackers but starts no thread or scan; init or startMonitoring must
     * be called for anything to run.
     */
    public MemoryMonitor() {
        kernelMonitor = new KernelMemory();
        procMonitor = new PackageMemory();
        forceLimitMonitor = new ForceLimitMonitor();

	generalState = new StatusTracker("General Memory Monitor");
        abnormalState = new StatusTracker("Abnormal Memory Monitor");
        statsState = new StatusTracker("Memory Stats Monitor");
        forceLimitState = new StatusTracker("Force-Limit App Monitor");
    }

    /**
     * 监控开启/关闭接口
     */

    // start general[abnormal + stats + fl-app] monitor and enable of each
    public void startMonitoring() {
        // Re-evaluates every switch through the general start path, then calls releaseAll on the
        // process monitor.
        startGeneralMonitor();
	procMonitor.releaseAll();
    }
    /**
     * Removes only the pending process and kernel loop messages; tracker state and collected data
     * are left as they are.
     */
    private void stopAbnormalScan() {
        // 停止进程与内核memory采集；
        if (handler != null) {
            handler.removeMessages(MSG_SCAN_PROCESS);
            handler.removeMessages(MSG_SCAN_KERNEL);
        }
    }

    /**
     * Cancels the four scan loops; one-shot messages such as the Hmwm load, database upload,
     * history check, package change and process death stay queued.
     */
    private void cancelAllScans() {
        // 停止所有memory信息采集，静止监控；
        if (handler != null) {
            handler.removeMessages(MSG_SCAN_PROCESS);
            handler.removeMessages(MSG_SCAN_KERNEL);
            handler.removeMessages(MSG_SCAN_FORCE_LIMIT_PKG);
            handler.removeMessages(MSG_SCAN_SYS);
        }
    }

    private void cancelForceLimitScan() {
        if (handler != null) {
            handler.removeMessages(MSG_SCAN_FORCE_LIMIT_PKG);
        }
    }
    private void cancelStatsScan() {
        if (handler != null) {
            handler.removeMessages(MSG_SCAN_SYS);
        }
    }

    /**
     * Posts an immediate process scan. The handler removes the pending MSG_SCAN_PROCESS and
     * reposts it, so the periodic timer restarts from now. The kernel loop is untouched.
     */
    public void dumpAbnormalScan(FileDescriptor fd, PrintWriter pw, String prefix, String[] args, int opti) {
        if (!abnormalState.isRunning()) {
            pw.println("can't scan because " + abnormalState.getReason());
            return;
        }

        pw.println("#### scan memory for abnormal monitor ####");
        handler.sendEmptyMessage(MSG_SCAN_PROCESS);
    }

    public void dumpForceLimitScan(FileDescriptor fd, PrintWriter pw, String prefix, String[] args, int opti) {
        if (!forceLimitState.isRunning()) {
            pw.println("can't scan because " + forceLimitState.getReason());
            return;
        }

        // Same one-off trigger for the force-limit loop, which also restarts that loop's cycle
        // timer from this moment.
        pw.println("#### scan force limit app for abnormal monitor ####");
        handler.sendEmptyMessage(MSG_SCAN_FORCE_LIMIT_PKG); // 触发一次 fl-app 事件监控；
    }

    // 监控启动条件：
    // Abnormal mem - universal switch && mem monitor file is readable
    // Memory stats mem - default open + control by switch
    // Force-limit App mem - switch && fl-app list is not null
    // control by switch && switch on/off
    private void startGeneralMonitor() {
        // The switch defaults to true. When it is false, the else branch tears down the whole
        // monitor, including the thread.
        boolean enabled = MemConfig.getInstance().getPrefBoolean(
            "mem_general_monitor_enable", true);
        Logger.info("Em", "start general mem monitor on=" + enabled);
        if (enabled) {
            generalState.start("general feature on");

            // Created once and reused on later calls while it is non-null; MIN_PRIORITY keeps the
            // sampling work below normal app threads.
            if (monitorThread == null) { // step 1 start the thread
                monitorThread = new HandlerThread("athena_mem_mt");
                monitorThread.setPriority(Thread.MIN_PRIORITY);
                monitorThread.start();
            }

            if (handler == null) { // step 2 start the handler
                // Bound to the monitor thread's looper, so every scan and event in this file runs
                // one at a time on that thread.
                handler = new MonitorHandler(monitorThread.getLooper());
            }

            // start monitor
            startStatsMonitor();
            // Order matters: startForceLimitMonitor requires isAbnormalReady, so the abnormal
            // monitor must be started before it in the same pass.
            startAbnormalMonitor();
            startForceLimitMonitor();
        } else {
            stopGeneralMonitor("general feature off");
        }
    }

    private void startStatsMonitor() {
        // If the general monitor is off, the stats monitor is stopped with the general tracker's
        // reason rather than started.
        if (!generalState.isRunning()) {
            stopStatsMonitor(generalState.getReason());
            return;
        }
        boolean enabled = ConfigParserRegistry.getInstance().getSwitch(
            "mem_stats_monitor_enable", true);
        Logger.info("Em", "start memory stats monitor on=" + enabled);
        if (enabled) {
            // When already running, nothing is posted, so repeated start calls neither add a
            // second loop nor reset the timer.
            if (statsState.isRunning()) {
                // do nothing
            } else {
                long startDelay = MemConfig.getInstance().getMonitorStartDelay();
                Logger.info("Em", "update memory stats scan delay =" + startDelay);

                // The tracker is marked running only after the first scan is posted; with no
                // handler it keeps its previous state.
                if (handler != null) {
                    // trigger system memory stats scan
                    handler.sendEmptyMessageDelayed(MSG_SCAN_SYS, startDelay);
                    statsState.start("feature on");
                }
            }
        } else {
            stopStatsMonitor("feature off");
        }
    }

    /**
     * starts the abnormal memory scans when the switch is on and the mem monitor is readable
     */
    private void startAbnormalMonitor() {
        if (!generalState.isRunning()) {
            stopAbnormalMonitor(generalState.getReason());
            return;
        }

        boolean enabled = ClearConfigHelper.getInstance().getPrefBoolean("mem_abnormal_monitor_enable", true);
        Logger.info("Em", "start abnormal memory monitor on=" + enabled);
        if (enabled) {
            // check if the mem monitor exist
            if (!MemoryInfoUtils.isMemMonitorSupported()) {
                Logger.info("EmMem", "abmem_monitor not exist/unreadable, ignored");
                abnormalState.stop("feature unavailable");
                return;
            }

            if (handler != null) {
                long delay = MemConfig.getInstance().getMonitorStartDelay();
                // On a first start, one-shot Hmwm loading and out-of-date uploads are also queued.
                // On a restart while running, only the two scan loops are cancelled, then both
                // paths requeue them with the fresh delay, so no duplicate loop remains.
                if (!abnormalState.isRunning()) {
                    handler.sendEmptyMessageDelayed(MSG_HMWM_REPO, delay);
                    handler.sendEmptyMessageDelayed(MSG_DB_DELAY, delay);
                } else {
                    stopAbnormalScan();
                }
                Logger.info("Em", "update abnormal memory scan delay =" + delay);
                handler.sendEmptyMessageDelayed(MSG_SCAN_PROCESS, delay);
                handler.sendEmptyMessageDelayed(MSG_SCAN_KERNEL, delay);
                abnormalState.start("feature on");
            }
        } else {
            stopAbnormalMonitor("feature off");
        }
    }

    /**
     * 监控开启前置条件：开关开启 + 监控列表非空 + 异常内存监控运行中
     */
    private void startForceLimitMonitor() {
        if (!generalState.isRunning()) {
            stopForceLimitMonitor(generalState.getReason());
            return;
        }
        boolean enabled = MemConfig.getInstance().getPrefBoolean(
            "force_kill_monitor_enable", false);
        // A null or empty list is treated the same as the switch being off, which stops the
        // monitor.
        List<String> appsNeedMonitor = MemConfig.getInstance().getAppsNeedingMonitor();
        Logger.info("EmFL", "force-limit app monitor switch on=" + enabled);
        if (enabled && !CollectionUtils.isEmpty(appsNeedMonitor)) {
            // check feature condition
            if (!isAbnormalReady()) {
                forceLimitState.stop("feature unavailable");
                Logger.info("EmFL", "both Quarilor Monitor and Ab-proc Monitor disabled");
                return;
            }

            if (handler != null) {
                // One second later than the abnormal scans. For example, a start delay of 30000 ms
                // gives 31000 ms, so the first force-limit scan follows the first process and
                // kernel scans.
                long delay = MemConfig.getInstance().getMonitorStartDelay() + 1000;
                Logger.info("EmFL", "update force-limit app scan delay =" + delay);
                // Removes the old loop before requeueing, so a restart while running leaves a
                // single loop.
                if (forceLimitState.isRunning()) {
                    cancelForceLimitScan();
                }
                // The app list is pushed to the service proxy only when its proc-stats feature is
                // enabled; otherwise only a log line is written.
                if (AthenaServiceProxy.isProcStatsFeatureEnable()) {
                    Logger.info("EmFL", "update list to pss monitor: "+appsNeedMonitor);
                    AthenaServiceProxy.updateAppList(appsNeedMonitor);
                } else {
                    Logger.info("EmFL", "pss monitor unavailable.");
                }
                // Records and capacity are refreshed before the first scan is queued, so that scan
                // works on current data.
                forceLimitMonitor.reloadDcsRecords();
                forceLimitMonitor.onCapacityChanged();

                handler.sendEmptyMessageDelayed(MSG_SCAN_FORCE_LIMIT_PKG, delay); // 触发一次 fl-app 事件监控；
                forceLimitState.start("feature on");
            }
        } else {
            stopForceLimitMonitor("feature off");
        }
    }

    /**
     * Always returns true; the actual outcome is recorded in the trackers and can be read through
     * dumpAll.
     */
    public boolean init() {
        Logger.info("EmMem", "init memory monitor");
        startGeneralMonitor();
        return true;
    }

    public void release() {
    }

    /**
     * stops the abnormal memory monitor and clears the collected process and kernel memory data
     */
    public void stopAbnormalMonitor(String reason) {
        // Marks the tracker stopped, cancels the process and kernel loops, and clears collected
        // process and kernel data. It then clears type 16 events in AbnormalEventManager and calls
        // onTrimMemory(16) on the uploader.
        Logger.info("EmMem", "stop the abnormal memory monitor, reason: " + reason);
        abnormalState.stop(reason);

        stopAbnormalScan();
        procMonitor.clear();
        kernelMonitor.clear();
        AbnormalEventManager.getInstance().clearByType(16);
        MemoryUploader.getInstance().onTrimMemory(16);
    }
    public void stopStatsMonitor(String reason) {
        Logger.info("EmMem", "stop the memory stats monitor, reason: " + reason);
        statsState.stop(reason);

        cancelStatsScan();
    }
    public void stopForceLimitMonitor(String reason) {
        Logger.info("EmFL", "stop the force-limit app monitor, reason: " + reason);
        forceLimitState.stop(reason);

        // Clears the monitor's cache before cancelling its loop; a scan already running on the
        // monitor thread is not interrupted.
        forceLimitMonitor.clearCache();
        cancelForceLimitScan();
    }
    private void stopGeneralMonitor(String reason) {
        Logger.info("EmMem", "stop general memory monitor, reason: " + reason);
        // The general tracker is stopped first, so any start method that runs later sees it
        // stopped and does not requeue work.
        generalState.stop(reason);

        stopStatsMonitor(reason);
        stopAbnormalMonitor(reason);
        stopForceLimitMonitor(reason);

        // The handler is dropped and the thread quit, which discards any messages still queued.
        // The next startGeneralMonitor builds a new thread and handler.
        if (handler != null) {
            cancelAllScans();

            handler = null;
        }
        if (monitorThread != null) {
            monitorThread.quit();
            monitorThread = null;
        }
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    public void dumpForceLimitApps(FileDescriptor fd, PrintWriter pw, String prefix, String[] args, int opti) {
        forceLimitMonitor.dispatchCommand(fd, pw, prefix, args, opti);
    }

    /**
     * While the abnormal monitor is stopped, the tracker's state and reason are printed instead of
     * kernel data.
     */
    public void dumpKernelMemory(FileDescriptor fd, PrintWriter pw, String prefix, String[] args, int opti) {
        if (abnormalState.isRunning()) {
            kernelMonitor.dumpKernel(pw);
        } else {
            abnormalState.dump(pw);
        }
    }
    public void dumpStats(FileDescriptor fd, PrintWriter pw, String prefix, String[] args, int opti) {
        if (statsState.isRunning()) {
            MemStatsCollector.getInstance().dump(fd, pw, prefix, args, opti);
        } else {
            statsState.dump(pw);
        }
    }

    /**
     * The handler is copied once, so it cannot turn null between the check and hasMessages. Each
     * tracker is printed under its own lock, the same lock isAbnormalReady takes.
     */
    public void dumpAll(FileDescriptor fd, PrintWriter pw, String prefix, String[] args, int opti) {
      // general & stats & abnormal & force-limit state
      MonitorHandler h = handler;
      synchronized (generalState) {
          generalState.dump(pw);
      }

      synchronized (statsState) {
          statsState.dump(pw);
          pw.println("#and message running: " + (h != null && h.hasMessages(MSG_SCAN_SYS)));
      }

      synchronized (abnormalState) {
          abnormalState.dump(pw);
          // Reports true only when both the process and kernel loops are queued.
          pw.println("#and message running: " + (h != null && h.hasMessages(MSG_SCAN_PROCESS) && h.hasMessages(MSG_SCAN_KERNEL)));
      }
      synchronized (forceLimitState) {
          forceLimitState.dump(pw);
          pw.println("#and message running: " + (h != null && h.hasMessages(MSG_SCAN_FORCE_LIMIT_PKG)));
      }
    }

    public void dumpProcMemory(FileDescriptor fd, PrintWriter pw, String prefix, String[] args, int opti) {
        if (abnormalState.isRunning()) {
            procMonitor.dumpPackages(pw);
        } else {
            abnormalState.dump(pw);
        }
    }

    public void dumpProcMemoryStats(FileDescriptor fd, PrintWriter pw, String prefix, String[] args, int opti) {
        if (abnormalState.isRunning()) {
            procMonitor.dumpProcesses(pw);
        } else {
            abnormalState.dump(pw);
        }
    }

    public ForceLimitMonitor getForceLimitMonitor() {
        return forceLimitMonitor;
    }

    public KernelMemory getKernelMonitor() {
        return kernelMonitor;
    }

    /**
     * query abnormal Mem Info
     */
    public List<Bundle> queryProcMemory(List<String> packageNames, boolean all) {
        // Unlike queryProcMemoryMap, this does not check whether the abnormal monitor is running.
        return procMonitor.collectBundles(packageNames, all);
    }

    public EmptyableTriple<String, Integer, PackageMem> queryProcMemoryMap(List<String> packageNames) {
        // Returns null while the abnormal monitor is stopped, so callers must handle null.
        if (abnormalState.isRunning()) {
            return procMonitor.getPackageInfos(packageNames);
        } else {
            return null;
        }
    }

    public PackageMemory getProcMonitor() {
        return procMonitor;
    }

    /**
     * returns whether the abnormal memory monitor is running
     */
    public boolean isAbnormalReady() {
        // Locks on the tracker object, the same lock dumpAll uses.
        synchronized(abnormalState) {
	    return abnormalState.isRunning();
        }
    }


    private class MonitorHandler extends Handler {
        MonitorHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_HMWM_REPO:
                    // Removing the same code first collapses duplicate posts, so a burst of
                    // requests results in one load.
                    removeMessages(MSG_HMWM_REPO);
                    try {
                        HmwmDataManager.getInstance().load();
                    } catch (Exception e) {
                        Logger.debugAssert("EmMem", "init hmwm repository get error: " + e);
                    }
                    break;
                case MSG_SCAN_PROCESS:
                    // Reposts before scanning, so an exception in scan does not end the loop. The
                    // interval is read from config each cycle, so a changed value takes effect on
                    // the next cycle.
                    removeMessages(MSG_SCAN_PROCESS);
                    sendEmptyMessageDelayed(MSG_SCAN_PROCESS, MemConfig.getInstance().getSampleTimeProc());
                    try {
                        procMonitor.scan();
                    } catch (Exception e) {
                        Logger.errorThrowable("EmMem", "scan proc mem get error: ", e);
                    }
                    break;
                case MSG_SCAN_KERNEL:
                    removeMessages(MSG_SCAN_KERNEL);
                    sendEmptyMessageDelayed(MSG_SCAN_KERNEL, MemConfig.getInstance().getSampleTimeKernel());
                    try {
                        kernelMonitor.scan();
                    } catch (Exception e) {
                        Logger.debugAssert("EmMem", "scan kernel mem get error: " + e);
                    }
                    break;
                case MSG_SCAN_FORCE_LIMIT_PKG:
                    removeMessages(MSG_SCAN_FORCE_LIMIT_PKG);
                    sendEmptyMessageDelayed(MSG_SCAN_FORCE_LIMIT_PKG, MemConfig.getInstance().getForceLimitCycle());
                    try {
                        forceLimitMonitor.scanAll();
                    } catch (Exception e) {
                        Logger.debugAssert("EmFL", "scan app mem get error: " + e);
                    }
                    break;
                case MSG_SCAN_SYS:
                    removeMessages(MSG_SCAN_SYS);
                    // Falls back to 120000 ms, two minutes, when the key is absent.
                    sendEmptyMessageDelayed(MSG_SCAN_SYS, ConfigParserRegistry.getInstance().getLong(
                        "record_system_memory_interval", 120000L));
                    try {
                        MemStatsCollector.getInstance().sampleMemInfo();
                    } catch (Exception e) {
                        Logger.debugAssert("EmMem", "scan system mem get error: " + e);
                    }
                    break;
                case MSG_CHECK_HISTORY_DB:
                    removeMessages(MSG_CHECK_HISTORY_DB);
                    // The history check runs on a separate short-lived thread, not on the monitor
                    // thread.
                    startHistoryCheck();
                    break;
                case MSG_PKG_CHANGE: {
                    removeMessages(MSG_PKG_CHANGE);
                    // The package details travel in the message's data Bundle set by
                    // sendPackageChanged.
                    Bundle data = msg.getData();
                    handlePackageChanged(data);
                    break;
                }
                case MSG_DB_DELAY:
                    removeMessages(MSG_DB_DELAY);
                    try {
                        MemoryUploader.getInstance().uploadOutOfDateEvents();
                    } catch (Exception e) {
                        Logger.debugAssert("EmMem", "upload out of date event error: " + e);
                    }
                    break;
                case MSG_PROCESS_DIED:
                    // No removeMessages here: each death message carries its own Bundle, so every
                    // one is handled.
                    try {
                        forceLimitMonitor.onProcessDead(msg.getData());
                    } catch (Exception e) {
                        Logger.debugAssert("EmFL", "notify process died get error: " + e);
                    }
                    break;
                default:
                    Logger.info("EmMem", "monitor msg error: unknown message " + msg.what);
                    break;
            }
        }
    }
    /**
     * With no handler, the change is handled right away on the caller's thread.
     */
    public void sendPackageChanged(Bundle data) {
        Message msg = new Message();
        msg.what = MSG_PKG_CHANGE;
        msg.setData(data);
        MonitorHandler h = handler;
        if (h == null) {
            handlePackageChanged(data);
            return;
        }
        h.sendMessage(msg);
    }

    /**
     * Returns without effect when the Bundle, the package name or the uid is missing; -1 is the
     * default uid meaning absent.
     */
    private void handlePackageChanged(Bundle data) {
        if (data == null) {
            return;
        }
        String packageName = data.getString("package_name");

        if (packageName == null) {
            return;
        }
        int uid = data.getInt("package_uid", -1);
        if (uid == -1) {
            return;
        }
        Logger.debugAssert("Em", "handlePackageChangedEvent: remove " + packageName + " " + uid);
        ForceLimitHistoryDb.getInstance().onAppRemoved(packageName, uid);
    }

    /**
     * 在新线程中清理历史记录数据库
     */
    private void startHistoryCheck() {
        // Starts a new thread on every call.
        new Thread(() -> MemoryMonitor.cleanHistoryRecords(), "check_fl_his_rec").start();
    }

    private static void cleanHistoryRecords() {
        ForceLimitHistoryDb.getInstance().checkHistoryRecord();
    }

    public void scheduleDbCheck() {
        long now = System.currentTimeMillis();
        long duration = now - lastCheckTime;
        // 24 * 3600 * 1000 is 86400000 ms and fits in an int. For example, a check made 3600 s ago
        // logs "since checked 3600s ago" and returns.
        if (duration < 24 * 3600 * 1000) {
            Logger.info("Em", "too short check time of memMonitor-db, since checked " + (duration / 1000) + "s ago");
            return;
        }
        // Updated before posting, so the next 24-hour window counts from now, even when the check
        // runs through the fallback thread.
        lastCheckTime = now;
        Message msg = new Message();
        msg.what = MSG_CHECK_HISTORY_DB;
        MonitorHandler h = handler;
        if (h == null) {
            startHistoryCheck();
            return;
        }
        h.sendMessage(msg);
    }

    /**
     restart the stats monitor.
    */
    public void restartStatsMonitor() {
        // startStatsMonitor does nothing while stats run, so this only starts a stopped stats
        // monitor, or stops it if the switch is off.
        startStatsMonitor();
    }

    /**
     * When no handler exists the message is dropped; unlike sendPackageChanged, there is no direct
     * fallback.
     */
    public void sendProcessDied(Bundle data) {
        Message msg = new Message();
        msg.what = MSG_PROCESS_DIED;
        msg.setData(data);
        MonitorHandler h = handler;
        if (h != null) {
            h.sendMessage(msg);
        }
    }

    /**
     * Delegates to sendProcessDied, so a process death is processed only while the monitor thread
     * exists.
     */
    public void notifyProcessDied(Bundle data) {
        sendProcessDied(data);
    }
}
