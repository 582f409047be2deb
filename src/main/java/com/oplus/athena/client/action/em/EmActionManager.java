/*
 * Routes text sub-commands from a dump entry point to handlers that print memory,
 * kernel-allocation, abnormal-event, watermark and app-exit diagnostics to a PrintWriter, and
 * reacts to event-bus scenes by refreshing configuration and monitor state. A single lazily
 * created instance fills a name-to-handler map in its constructor. dispatchCommand looks up
 * params[startIdx] and hands the handler the same array with the index moved one past the
 * sub-command, so each handler reads its own arguments from there. start() creates the memory and
 * exit monitors and registers for scenes; until then, or after a monitor fails to start, its field
 * stays null. Handlers that need a missing monitor then print a failure line or print nothing.
 * currentPkg is written from scenes 14 and 15 and read through getCurrentPkg.
 */
package com.oplus.athena.client.action.em;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.widget.Toast;

import app.clear.MemConfig;

import com.oplus.athena.client.action.em.monitor.AppExitMonitor;
import com.oplus.athena.client.action.em.monitor.MemoryMonitor;
import com.oplus.athena.client.action.em.monitor.ProcessRecordManager;

import util.callbacks.CommandAction;

import athena.core.AthenaContext;

import memory.monitor.MemTrendDumper;
import memory.monitor.MemoryMonitorDumper;

import scene.AppEventBus;

import app.helper.PerfServiceHelper;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import app.listener.ActionCallback;

import app.util2.Logger;

import app.elnelor.ElbeLiaDebugger;

import app.memory.HmwmDataManager;
import app.memory.HmwmUpdateScheduler;

import memtest.MemDumpHelper;

import app.memory2.PackageMem;

import process.memory.ProcInfo;

import app.memory5.MemoryRecords;

import app.cache.stats.AppStatusStats;

import containers.EmptyableTriple;

import app.memory3.MemoryUploader;

import app.util.CommonUtils;

/**
 * Dispatches the em dump sub-commands and handles scene events for the memory and app exit monitors.
 */
public class EmActionManager implements ActionCallback {
    /**
     * Maps each sub-command name to its handler. It is filled once by registerCommands from the
     * constructor and read under its own lock in dispatchCommand. pkg_mem_stats and proc_mem_stats
     * share memStats, so that handler can tell them apart only by its tag argument, which
     * dispatchCommand sets to the sub-command name.
     */
    private final Map<String, CommandAction> commandHandlers;

    /**
     * Null until startMonitors gets a successful init, and set back to null when init fails; every
     * use in this class checks for null first.
     */
    private MemoryMonitor memMonitor;
    /**
     * Same lifecycle as memMonitor, except that success is reported by start2 instead of init.
     */
    private AppExitMonitor exitMonitor;
    /**
     * Package name taken from the Bundle of scene 14 and cleared by scene 15; null before either
     * arrives.
     */
    private String currentPkg;

    /**
     * Prints the vmalloc usage text between two identical banner lines. On a null or empty result
     * it prints one notice and returns without the closing banner. If scanning throws, the error
     * is logged and the closing banner is still printed, so the output may be cut short.
     */
    private void dumpVmallocInfo(final FileDescriptor fd, final PrintWriter pw, final String tag, final String[] params, int startIdx) {
        pw.println("####### VMALLOC MEMORY INFO ######");
        final String vmallocStr = PerfServiceHelper.getVmallocUsed();
        if (TextUtils.isEmpty(vmallocStr)) {
            pw.println("empty /proc/oplus_healthinfo/vmalloc_used");
            return;
        }
        // hasNext looks for a non-whitespace token while nextLine consumes a whole line, so the
        // loop stops once only whitespace is left and trailing blank lines are not echoed.
        try (final Scanner scanner = new Scanner(vmallocStr)) {
            while (scanner.hasNext()) {
                pw.println(scanner.nextLine());
            }
        } catch (Exception e) {
            Logger.errorThrowable("Em", "dumpVmallocNodeInfo error.", e);
        }
        pw.println("####### VMALLOC MEMORY INFO ######");
    }

    /**
     * Delegates only when the exit monitor started; otherwise it prints nothing at all, unlike the
     * memory-monitor commands, which print a failure line.
     */
    private void flashExitInfoToDb(final FileDescriptor fd, final PrintWriter pw, final String tag, final String[] params, int startIdx) {
        if (exitMonitor != null) {
            exitMonitor.forceStoreExitData(fd, pw, tag, params, startIdx);
        }
    }

    /**
     * Same null handling as flashExitInfoToDb: with no exit monitor the command produces no
     * output.
     */
    private void forceCheckHistoryExitInfo(final FileDescriptor fd, final PrintWriter pw, final String tag, final String[] params, int startIdx) {
        if (exitMonitor != null) {
            exitMonitor.forceCheckHistory(fd, pw, tag, params, startIdx);
        }
    }

    /**
     * Passes the arguments after the sub-command straight to MemDumpHelper without checking them
     * here.
     */
    private void forceResetMemWatermark(final FileDescriptor fd, final PrintWriter pw, final String tag, final String[] params, int startIdx) {
        MemDumpHelper.resetWatermark(fd, pw, tag, params, startIdx);
    }

    /**
     * Registered under upload_abnormal_event, but forwards unchanged to
     * MemDumpHelper.resetMemState.
     */
    private void uploadAbnormalEvent(final FileDescriptor fd, final PrintWriter pw, final String tag, final String[] params, int startIdx) {
        MemDumpHelper.resetMemState(fd, pw, tag, params, startIdx);
    }

    /**
     * Runs MemDumpHelper.runTestFile with the remaining arguments; no monitor or support check is
     * made first.
     */
    private void abmemTestMode(final FileDescriptor fd, final PrintWriter pw, final String tag, final String[] params, int startIdx) {
        MemDumpHelper.runTestFile(fd, pw, tag, params, startIdx);
    }

    /**
     * Initialization-on-demand holder: the JVM creates the instance, and runs the constructor with
     * its command registration, the first time getInstance touches this class, and class
     * initialization guarantees this happens once even across threads.
     */
    private static class InstanceHolder {
        private static final EmActionManager instance = new EmActionManager();
    }

    /**
     * Returns the single shared instance; start must still be called separately before the
     * monitors exist.
     */
    public static EmActionManager getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Each entry wraps a private method in a CommandAction lambda. The label a handler receives is
     * the sub-command name, not the outer dump option. A new command needs a method and a put
     * here; putting an existing key again replaces the earlier handler.
     */
    private void registerCommands() {
        commandHandlers.put("set_em_to_debug_mode", (fd, pw, label, params, startIdx) ->
                setEmToDebugMode(fd, pw, label, params, startIdx));
        commandHandlers.put("abnormal_list", (fd, pw, label, params, startIdx) ->
                abnormalList(fd, pw, label, params, startIdx));
        commandHandlers.put("became_normal_list", (fd, pw, label, params, startIdx) ->
                becameNormalList(fd, pw, label, params, startIdx));
        commandHandlers.put("abnormal_upload_list", (fd, pw, label, params, startIdx) ->
                abnormalUploadList(fd, pw, label, params, startIdx));
        commandHandlers.put("force_update_hmwm_data", (fd, pw, label, params, startIdx) ->
                forceUpdateHmwmData(fd, pw, label, params, startIdx));
        commandHandlers.put("get_local_db_data", (fd, pw, label, params, startIdx) ->
                getLocalDbData(fd, pw, label, params, startIdx));
        commandHandlers.put("get_hmwm_data_memory", (fd, pw, label, params, startIdx) ->
                getHmwmDataMemory(fd, pw, label, params, startIdx));
        commandHandlers.put("get_first_boot_time", (fd, pw, label, params, startIdx) ->
                getFirstBootTime(fd, pw, label, params, startIdx));
        commandHandlers.put("get_hmwm_server_url", (fd, pw, label, params, startIdx) ->
                getHmwmServerUrl(fd, pw, label, params, startIdx));
        commandHandlers.put("proc_list", (fd, pw, label, params, startIdx) ->
                procList(fd, pw, label, params, startIdx));
        commandHandlers.put("pkg_list", (fd, pw, label, params, startIdx) ->
                pkgList(fd, pw, label, params, startIdx));
        commandHandlers.put("kernel_list", (fd, pw, label, params, startIdx) ->
                kernelList(fd, pw, label, params, startIdx));
        commandHandlers.put("node_info", (fd, pw, label, params, startIdx) ->
                systemMemoryContent(fd, pw, label, params, startIdx));
        commandHandlers.put("vmalloc_node_info", (fd, pw, label, params, startIdx) ->
                dumpVmallocInfo(fd, pw, label, params, startIdx));
        commandHandlers.put("kmalloc_node_info", (fd, pw, label, params, startIdx) ->
                kmallocNodeInfo(fd, pw, label, params, startIdx));
        commandHandlers.put("get_proc_mem", (fd, pw, label, params, startIdx) ->
                getProcMem(fd, pw, label, params, startIdx));
        commandHandlers.put("config", (fd, pw, label, params, startIdx) ->
                config(fd, pw, label, params, startIdx));
        commandHandlers.put("feature_config", (fd, pw, label, params, startIdx) ->
                featureConfig(fd, pw, label, params, startIdx));
        commandHandlers.put("print_app_hmwm_threshold", (fd, pw, label, params, startIdx) ->
                printAppHmwmThreshold(fd, pw, label, params, startIdx));
        commandHandlers.put("pkg_mem_stats", (fd, pw, label, params, startIdx) ->
                memStats(fd, pw, label, params, startIdx));
        commandHandlers.put("proc_mem_stats", (fd, pw, label, params, startIdx) ->
                memStats(fd, pw, label, params, startIdx));
        commandHandlers.put("debug_log", (fd, pw, label, params, startIdx) ->
                debugLog(fd, pw, label, params, startIdx));
        commandHandlers.put("system_meminfo", (fd, pw, label, params, startIdx) ->
                systemMeminfo(fd, pw, label, params, startIdx));
        commandHandlers.put("memory_monitor_state", (fd, pw, label, params, startIdx) ->
                memoryMonitorState(fd, pw, label, params, startIdx));
        commandHandlers.put("app_status_upload_info", (fd, pw, label, params, startIdx) ->
                appStatusUploadInfo(fd, pw, label, params, startIdx));
        commandHandlers.put("exit_info", (fd, pw, label, params, startIdx) ->
                exitInfo(fd, pw, label, params, startIdx));
        commandHandlers.put("dcs_exit_info", (fd, pw, label, params, startIdx) ->
                dcsExitInfo(fd, pw, label, params, startIdx));
        commandHandlers.put("server_exit_info", (fd, pw, label, params, startIdx) ->
                serverExitInfo(fd, pw, label, params, startIdx));
        commandHandlers.put("flash_exit_info_to_db", (fd, pw, label, params, startIdx) ->
                flashExitInfoToDb(fd, pw, label, params, startIdx));
        commandHandlers.put("force_check_history_exit_info", (fd, pw, label, params, startIdx) ->
                forceCheckHistoryExitInfo(fd, pw, label, params, startIdx));
        commandHandlers.put("dump_mem_watermark", (fd, pw, label, params, startIdx) ->
                dumpMemWatermark(fd, pw, label, params, startIdx));
        commandHandlers.put("dump_mem_watermark_config", (fd, pw, label, params, startIdx) ->
                dumpMemWatermarkConfig(fd, pw, label, params, startIdx));
        commandHandlers.put("ab_proc_scan", (fd, pw, label, params, startIdx) ->
                abProcScan(fd, pw, label, params, startIdx));
        commandHandlers.put("abmem_forcekill", (fd, pw, label, params, startIdx) ->
                abmemForceKill(fd, pw, label, params, startIdx));
        commandHandlers.put("upload_abnormal_event", (fd, pw, label, params, startIdx) ->
                uploadAbnormalEvent(fd, pw, label, params, startIdx));
        commandHandlers.put("abmem_test_mode", (fd, pw, label, params, startIdx) ->
                abmemTestMode(fd, pw, label, params, startIdx));
        commandHandlers.put("send_abmemlog_event", (fd, pw, label, params, startIdx) ->
                sendAbmemLogEvent(fd, pw, label, params, startIdx));
        commandHandlers.put("force_reset_mem_watermark", (fd, pw, label, params, startIdx) ->
                forceResetMemWatermark(fd, pw, label, params, startIdx));
        commandHandlers.put("dump_debugger", (fd, pw, label, params, startIdx) ->
                dumpDebugger(fd, pw, label, params, startIdx));
        commandHandlers.put("comm_helper", (fd, pw, label, params, startIdx) ->
                commHelper(fd, pw, label, params, startIdx));
        commandHandlers.put("mem_helper", (fd, pw, label, params, startIdx) ->
                memHelper(fd, pw, label, params, startIdx));
        commandHandlers.put("app_launch_and_alive", (fd, pw, label, params, startIdx) ->
                appLaunchAndAlive(fd, pw, label, params, startIdx));
    }

    /**
     * Creates a monitor only while its field is null, so a later call retries a monitor that
     * failed before and leaves a running one alone. The two monitors are independent: one failing
     * does not stop the other from starting.
     */
    private void startMonitors() {
        if (memMonitor == null) {
            memMonitor = new MemoryMonitor();
            if (!memMonitor.init()) {
                memMonitor = null;
                Logger.info("EmMem","mem monitor start failed.");
            }
        }

        if (exitMonitor == null) {
            exitMonitor = new AppExitMonitor();
            if (!exitMonitor.start2()) {
                exitMonitor = null;
                Logger.info("Em", "app exit monitor start failed.");
            }
        }
    }

    /**
     * Any exception thrown while getting the context or building and showing the toast is
     * swallowed, so a failed toast leaves no trace.
     */
    private static void showToast(String content) {
        try {
            Toast.makeText(AthenaContext.peekInstance().getContext(), content, Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Handles the scene logged as SCENE_ATHENA_CONFIG_UPDATE. It releases the memory monitor's
     * resources when the monitor exists, then always releases the HMWM data manager and tells
     * MemConfig that loading completed.
     */
    private void onAthenaConfigUpdate() {
        if (memMonitor != null) {
            memMonitor.release();
        }
        HmwmDataManager.getInstance().release();
        MemConfig.getInstance().onLoadComplete();
    }

    /**
     * Handles the scene logged as SCENE_ATHENA_DCS_CONFIG_UPDATE. Each monitor is skipped on its
     * own when null, so one can be refreshed without the other.
     */
    private void onAthenaDcsConfigUpdate() {
        if (memMonitor != null) {
            memMonitor.restartStatsMonitor();
        }
        if (exitMonitor != null) {
            exitMonitor.updateConfig();
        }
    }

    /**
     * Like every memory-monitor command here, this prints a fixed failure line when memMonitor is
     * null, so the caller always gets some output.
     */
    private void abmemForceKill(final FileDescriptor fd, final PrintWriter pw, final String tag, final String[] params, int startIdx) {
        if (memMonitor != null) {
            memMonitor.dumpForceLimitApps(fd, pw, tag, params, startIdx);
        } else {
            pw.println("FAILED! memory monitor not running");
        }
    }

    /**
     * Handles the scene logged as SCENE_SYS_CLEAR_CONFIG_UPDATE. The monitor restart is skipped
     * when it is null, but the HMWM start and the MemConfig reload always run.
     */
    private void onSysClearConfigUpdate() {
        if (memMonitor != null) {
            memMonitor.startMonitoring();
        }
        HmwmDataManager.getInstance().start();
        MemConfig.getInstance().reloadDefaults();
    }

    /**
     * Forwards to the monitor's abnormal scan dump, or prints the failure line when no monitor is
     * running.
     */
    private void abProcScan(final FileDescriptor fd, final PrintWriter pw, final String tag, final String[] params, int startIdx) {
        if (memMonitor != null) {
            memMonitor.dumpAbnormalScan(fd, pw, tag, params, startIdx);
        } else {
            pw.println("FAILED! memory monitor not running");
        }
    }

    /**
     * Prints the abnormal event manager's living list; it ignores all arguments and does not need
     * a running monitor.
     */
    private void abnormalList(final FileDescriptor fd, final PrintWriter pw, final String tag, final String[] params, int startIdx) {
        AbnormalEventManager.getInstance().dumpLiving(pw);
    }

    /**
     * Gated on MemoryInfoUtils support rather than on the memMonitor field, so it can run even
     * when the monitor failed to start.
     */
    private void sendAbmemLogEvent(final FileDescriptor fd, final PrintWriter pw, final String tag, final String[] params, int startIdx) {
        if (!MemoryInfoUtils.isMemMonitorSupported()) {
            pw.println("memory monitor is not available!");
            return;
        }
        MemDumpHelper.runLeakTest(pw, params, startIdx);
    }

    /**
     * Unlike abnormalList, this passes the remaining arguments on, so the history dump can be
     * filtered by them.
     */
    private void abnormalUploadList(final FileDescriptor fd, final PrintWriter pw, final String tag, final String[] params, int startIdx) {
        AbnormalEventManager.getInstance().dumpHistory(pw, params, startIdx);
    }

    /**
     * Besides putting MemConfig into debug mode with the given arguments, it turns on error
     * logging. Nothing in this class sets that flag back to false.
     */
    private void setEmToDebugMode(final FileDescriptor fd, final PrintWriter pw, final String tag, final String[] params, int startIdx) {
        MemConfig.getInstance().enableDebugMode(pw, params, startIdx);
        Logger.setErrorEnabled(true);
    }

    /**
     * Prints nothing when the exit monitor did not start.
     */
    private void exitInfo(final FileDescriptor fd, final PrintWriter pw, final String tag, final String[] params, int startIdx) {
        if (exitMonitor != null) {
            exitMonitor.dump(fd, pw, tag, params, startIdx);
        }
    }

    /**
     * Ignores its arguments, does not touch MemConfig, and always reports true, because it only
     * switches the error-log flag on.
     */
    private void debugLog(final FileDescriptor fd, final PrintWriter pw, final String tag, final String[] params, int startIdx) {
        Logger.setErrorEnabled(true);
        pw.println("### Enable more em debug log: true");
    }

    private void dcsExitInfo(final FileDescriptor fd, final PrintWriter pw, final String tag, final String[] params, int startIdx) {
        AppStatusStats.getInstance().dumpExitInfo(fd, pw, tag, params, startIdx);
    }

    /**
     * Prints one line of the form "[pid] description". For example, pid 1234 gives "[1234] "
     * followed by describeMemory; a null info prints "Get null data".
     */
    private void printProcInfo(final PrintWriter pw, int pid, final ProcInfo info) {
        if (info == null) {
            pw.println("Get null data");
        } else {
            pw.println("[" + pid + "] " + info.describeMemory());
        }
    }

    private void appLaunchAndAlive(final FileDescriptor fd, final PrintWriter pw, final String tag, final String[] params, int startIdx) {
        AppStatusStats.getInstance().dumpLaunchCounts(fd, pw, tag, params, startIdx);
    }

    /**
     * A null or empty map prints the fallback line. Entries with a null value are skipped
     * silently, so a map whose values are all null prints nothing at all.
     */
    private void printProcInfoMap(final PrintWriter pw, final Map<Integer, ProcInfo> map) {
        if (map == null || map.isEmpty()) {
            pw.println("Get null data");
        } else {
            for (int pid : map.keySet()) {
                final ProcInfo info = map.get(pid);
                if (info != null) {
                    pw.println("[" + pid + "] " + info.describeMemory());
                }
            }
        }
    }

    /**
     * The package argument is optional. With nothing after the sub-command, pkg stays null and
     * null is passed to dumpAppConfig; any extra arguments are ignored.
     */
    private void dumpMemWatermark(final FileDescriptor fd, final PrintWriter pw, final String tag, final String[] params, int startIdx) {
        String pkg = null;
        if (startIdx < params.length) {
            pkg = params[startIdx];
        }
        MemConfig.getInstance().dumpAppConfig(pw, pkg);
    }

    /**
     * Lists the four argument forms that getProcMem accepts, each prefixed with the sub-command
     * name.
     */
    private void printUsage(final PrintWriter pw, final String tag) {
        pw.println("Error or unknown arguments, only args following allowed:");
        pw.println(tag + " --pid=xxx");
        pw.println(tag + " --uid=xxx");
        pw.println(tag + " --pidlist=xxx,xxx,xxx");
        pw.println(tag + " --all");
    }

    private void dumpMemWatermarkConfig(final FileDescriptor fd, final PrintWriter pw, final String tag, final String[] params, int startIdx) {
        MemConfig.getInstance().dumpDefaultConfig(pw);
    }

    /**
     * The no-argument Handler binds to the calling thread's Looper, so this must be called on a
     * thread that has one, and the toast runs on that thread after delay milliseconds. A delay of
     * 0 still queues the toast behind messages already posted.
     */
    private void showToastDelayed(String content, long delay) {
        final Handler handler = new Handler();
        handler.postDelayed(() -> showToast(content), delay);
    }

    /**
     * Forwards to AppStatusStats with the remaining arguments; no monitor is needed.
     */
    private void appStatusUploadInfo(final FileDescriptor fd, final PrintWriter pw, final String tag, final String[] params, int startIdx) {
        AppStatusStats.getInstance().dumpAppStatusInfo(fd, pw, tag, params, startIdx);
    }

    private void becameNormalList(final FileDescriptor fd, final PrintWriter pw, final String tag, final String[] params, int startIdx) {
        AbnormalEventManager.getInstance().dumpBecameNormal(pw);
    }

    /**
     * Forces an HMWM data refresh and lets the manager write its own report to pw.
     */
    private void forceUpdateHmwmData(final FileDescriptor fd, final PrintWriter pw, final String tag, final String[] params, int startIdx) {
        HmwmDataManager.getInstance().forceUpdate(pw);
    }

    private void commHelper(final FileDescriptor fd, final PrintWriter pw, final String tag, final String[] params, int startIdx) {
        ProcessRecordManager.getInstance().dumpRecords(pw);
    }

    private void config(final FileDescriptor fd, final PrintWriter pw, final String tag, final String[] params, int startIdx) {
        MemConfig.getInstance().dump(pw);
    }

    /**
     * Fallback handler for names missing from the map. Since tag is the sub-command, "foo" prints
     * "Error! unknown sub cmd [foo]" and then a blank line.
     */
    private void printUnknownSubCmd(final FileDescriptor fd, final PrintWriter pw, final String tag, final String[] params, int startIdx) {
        pw.println("Error! unknown sub cmd [" + tag + "]");
        pw.println();
    }

    /**
     * Hands the remaining arguments to the debugger's own sub-command dispatch, with startIdx
     * already past "dump_debugger".
     */
    private void dumpDebugger(final FileDescriptor fd, final PrintWriter pw, final String tag, final String[] params, int startIdx) {
        ElbeLiaDebugger.getInstance().dispatchSubCommand(fd, pw, tag, params, startIdx);
    }

    private void featureConfig(final FileDescriptor fd, final PrintWriter pw, final String tag, final String[] params, int startIdx) {
        MemConfig.getInstance().dumpFeatureConfig(pw);
    }

    private void getFirstBootTime(final FileDescriptor fd, final PrintWriter pw, final String tag, final String[] params, int startIdx) {
        HmwmDataManager.getInstance().dumpFirstBootTime(pw);
    }

    private void getHmwmDataMemory(final FileDescriptor fd, final PrintWriter pw, final String tag, final String[] params, int startIdx) {
        HmwmDataManager.getInstance().dumpMemoryRecords(pw);
    }

    private void printAppHmwmThreshold(final FileDescriptor fd, final PrintWriter pw, final String tag, final String[] params, int startIdx) {
        MemoryUploader.getInstance().dumpHmwm(fd, pw, tag, params, startIdx);
    }

    private void getHmwmServerUrl(final FileDescriptor fd, final PrintWriter pw, final String tag, final String[] params, int startIdx) {
        HmwmDataManager.getInstance().dumpServerAddr(pw);
    }

    /**
     * Prints the failure line instead of kernel memory when memMonitor is null.
     */
    private void kernelList(final FileDescriptor fd, final PrintWriter pw, final String tag, final String[] params, int
            startIdx) {
        if (memMonitor != null) {
            memMonitor.dumpKernelMemory(fd, pw, tag, params, startIdx);
        } else {
            pw.println("FAILED! memory monitor not running");
        }
    }

    /**
     * Mirrors dumpVmallocInfo for kmalloc usage, including the early return without a closing
     * banner on empty text and the logged, partial output when scanning fails.
     */
    private void kmallocNodeInfo(final FileDescriptor fd, final PrintWriter pw, final String tag, final String[] params, int startIdx) {
        pw.println("####### KMALLOC MEMORY INFO ######");
        final String kmallocStr = PerfServiceHelper.getKmallocUsed();
        if (TextUtils.isEmpty(kmallocStr)) {
            pw.println("empty /proc/oplus_healthinfo/kmalloc_used");
            return;
        }
        try (final Scanner scanner = new Scanner(kmallocStr)) {
            while (scanner.hasNext()) {
                pw.println(scanner.nextLine());
            }
        } catch (Exception e) {
            Logger.errorThrowable("Em", "dumpKmallocNodeInfo error.", e);
        }
        pw.println("####### KMALLOC MEMORY INFO ######");
    }

    private void getLocalDbData(final FileDescriptor fd, final PrintWriter pw, final String tag, final String[] params, int startIdx) {
        HmwmDataManager.getInstance().dumpDatabaseRecords(pw);
    }

    private void memHelper(final FileDescriptor fd, final PrintWriter pw, final String tag, final String[] params, int startIdx) {
        MemoryRecords.dumpPkgMemory(pw);
    }

    /**
     * Dumps the full monitor state; the failure line stands in for it when the monitor is absent.
     */
    private void memoryMonitorState(final FileDescriptor fd, final PrintWriter pw, final String tag, final String[] params, int startIdx) {
        if (memMonitor != null) {
            memMonitor.dumpAll(fd, pw, tag, params, startIdx);
        } else {
            pw.println("FAILED! memory monitor not running");
        }
    }

    /**
     * Both availability flags are read up front, and at most one provider is dumped: osvelte wins
     * when both are available. When neither is available, only the banners and blank lines are
     * printed.
     */
    private void systemMemoryContent(final FileDescriptor fd, final PrintWriter pw, final String tag, final String[] params, int startIdx) {
        pw.println("####### MEMORY MONITORY CONTENT ######");
        boolean hasOsvelte = MemoryInfoUtils.isOsvelteAvailable();
        boolean hasMemMon = PerfServiceHelper.hasMemMonitor();
        pw.println();
        if (hasOsvelte) {
            pw.println("Data Provider: osvelte");
            pw.println();
            MemTrendDumper.dumpAll(pw);
        } else if (hasMemMon) {
            pw.println("Data Provider: memory_monitor");
            pw.println();
            MemoryMonitorDumper.dump(pw);
        }
        pw.println();
        pw.println("####### MEMORY MONITORY CONTENT ######");
    }

    /**
     * Despite the pkg_list name, it calls dumpProcMemory on the monitor.
     */
    private void pkgList(final FileDescriptor fd, final PrintWriter pw, final String tag, final String[] params, int startIdx) {
        if (memMonitor != null) {
            memMonitor.dumpProcMemory(fd, pw, tag, params, startIdx);
        } else {
            pw.println("FAILED! memory monitor not running");
        }
    }

    /**
     * proc_list calls dumpProcMemoryStats, the statistics counterpart of pkg_list's per-process
     * dump.
     */
    private void procList(final FileDescriptor fd, final PrintWriter pw, final String tag, final String[] params, int startIdx) {
        if (memMonitor != null) {
            memMonitor.dumpProcMemoryStats(fd, pw, tag, params, startIdx);
        } else {
            pw.println("FAILED! memory monitor not running");
        }
    }

    /**
     * Only params[startIdx] is examined; any later arguments are ignored.
     */
    private void getProcMem(final FileDescriptor fd, final PrintWriter pw, final String tag, final String[] params, int startIdx) {
        // With no argument after the sub-command, usage is printed instead.
        if (startIdx >= params.length) {
            printUsage(pw, tag);
            return;
        }
        String cmd = params[startIdx];
        // "--pidlist=" does not start with "--pid=" because the character after "--pid" differs,
        // so this branch does not hide the pid-list branch below.
        if (cmd.startsWith("--pid=")) {
            // For example, "--pid=123" splits into ["--pid", "123"]. "--pid=" splits into
            // ["--pid"] because split drops trailing empty strings, and "--pid=1=2" gives three
            // parts; both fail the length check.
            String[] items = cmd.split("=");
            if (items.length != 2) {
                pw.println("error argument: " + cmd);
                return;
            }
            int pid;
            try {
                // A non-numeric value such as "abc" is reported with its raw text, and nothing
                // else is printed.
                pid = Integer.parseInt(items[1]);
            } catch (Exception e) {
                pw.println("error argument of pid: " + items[1]);
                return;
            }
            // The lookup may return null; printProcInfo turns that into "Get null data".
            ProcInfo info = MemoryInfoUtils.getPidMemoryInfo(pid);
            printProcInfo(pw, pid, info);
        } else if (cmd.startsWith("--uid=")) {
            String[] items = cmd.split("=");
            if (items.length != 2) {
                pw.println("error argument: " + cmd);
                return;
            }
            int uid;
            try {
                uid = Integer.parseInt(items[1]);
            } catch (Exception e) {
                pw.println("error argument of uid: " + items[1]);
                return;
            }
            // Returns per-pid entries for the uid, printed by printProcInfoMap with the same null
            // and empty handling.
            Map<Integer,ProcInfo> map = MemoryInfoUtils.getUidMemoryBrief(uid);
            printProcInfoMap(pw, map);
        } else if (cmd.startsWith("--pidlist=")) {
            String[] items = cmd.split("=");
            if (items.length != 2) {
                pw.println("error argument: " + cmd);
                return;
            }
            // For example, "--pidlist=10,20" yields ["10", "20"], then the list [10, 20], then an
            // int array for the lookup.
            String[] subItems = items[1].split(",");
            List<Integer> pidList = new ArrayList<>();
            for (String subItem : subItems) {
                pidList.add(Integer.parseInt(subItem));
            }
            Map<Integer,ProcInfo> map = MemoryInfoUtils.getPidMemoryInfoMap(CommonUtils.toIntArray(pidList));
            printProcInfoMap(pw, map);
        } else if (cmd.startsWith("--all")) {
            Map<Integer,ProcInfo> map = MemoryInfoUtils.getAllMemoryInfoMap();
            printProcInfoMap(pw, map);
        } else {
            printUsage(pw, tag);
        }
    }

    /**
     * Serves both pkg_mem_stats and proc_mem_stats; the tag passed to MemoryUploader is whichever
     * name was typed.
     */
    private void memStats(final FileDescriptor fd, final PrintWriter pw, final String tag, final String[] params, int startIdx) {
        MemoryUploader.getInstance().dump(fd, pw, tag, params, startIdx);
    }

    /**
     * Prints nothing when the exit monitor did not start.
     */
    private void serverExitInfo(final FileDescriptor fd, final PrintWriter pw, final String tag, final String[] params, int startIdx) {
        if (exitMonitor != null) {
            exitMonitor.dumpServerExitInfo(fd, pw, tag, params, startIdx);
        }
    }

    /**
     * Dumps the monitor's system statistics, or the failure line when memMonitor is null.
     */
    private void systemMeminfo(final FileDescriptor fd, final PrintWriter pw, final String tag, final String[] params, int startIdx) {
        if (memMonitor != null) {
            memMonitor.dumpStats(fd, pw, tag, params, startIdx);
        } else {
            pw.println("FAILED! memory monitor not running");
        }
    }

    /**
     * Ignores a null intent or an intent without an action, and does nothing for actions other
     * than the two checked here.
     */
    public void handleIntent(final Intent intent) {
        if (intent != null && intent.getAction() != null) {
            final String action = intent.getAction();
            if ("oplus.intent.action.SHOW_EM_TOAST".equals(action)) {
                final String content = intent.getStringExtra("content");
                // The delay defaults to 0 when the extra is absent, so the toast is posted without
                // waiting.
                final long delay = intent.getLongExtra("delay", 0L);
                Logger.debugAssert("EmMem","get action: oplus.intent.action.SHOW_EM_TOAST, content=" + content
                        + ", delay=" + delay);
                // A null or empty content skips the toast, though the request is still logged
                // above.
                if (!TextUtils.isEmpty(content)) {
                    showToastDelayed(content, delay);
                }
            } else if ("athena.mem.leak.dump.action.CHECK_SCROFF_DUMP_LIST".equals(action)) {
                ElbeLiaDebugger.getInstance().onScreenOffBroadcast(intent);
            }
        }
    }

    /**
     * May return null when start was never called or the exit monitor failed to start.
     */
    public AppExitMonitor getExitMonitor() {
        return exitMonitor;
    }

    /**
     * May return null for the same reasons as getExitMonitor.
     */
    public MemoryMonitor getMemMonitor() {
        return memMonitor;
    }

    /**
     * Without a monitor it returns a new empty list rather than null, so callers can iterate the
     * result directly.
     */
    public List<Bundle> getProcBundles(final List<String> processNames, boolean debug) {
        if (memMonitor != null) {
            return memMonitor.queryProcMemory(processNames, debug);
        }
        return new ArrayList<>();
    }

    /**
     * Unlike getProcBundles, this returns null when the monitor is absent, so callers must check
     * for it.
     */
    public EmptyableTriple<String, Integer, PackageMem> queryMemoryRecords(List<String> list) {
        if (memMonitor != null) {
            return memMonitor.queryProcMemoryMap(list);
        }
        return null;
    }

    public String getCurrentPkg() {
        return currentPkg;
    }

    /**
     * Fills the command map before the instance is published through the holder, so every dispatch
     * sees the complete set of commands.
     */
    private EmActionManager() {
        memMonitor = null;
        exitMonitor = null;
        currentPkg = null;
        commandHandlers = new ArrayMap<>();

        registerCommands();
    }

    /**
     * Runs, in order: the abnormal event manager's init hook, the default limits, the monitors,
     * scene registration, debugger listeners, the HMWM update job and then the service. Each call
     * repeats every step, while startMonitors recreates only monitors whose fields are null.
     */
    public void start() {
        AbnormalEventManager.getInstance().onInitDone();

        MemConfig.getInstance().loadDefaultLimits();

        // start monitors
        startMonitors();

        // register scenes
        registerScenes();

        // register debugger
        ElbeLiaDebugger.getInstance().registerListeners();

        // Depends on the application context from AthenaContext being available at this point.
        HmwmUpdateScheduler.scheduleNextUpdateJob(AthenaContext.peekInstance().getContext());

        // start the em service
        final Context applicationContext = AthenaContext.peekInstance().getContext();
        final Intent serviceIntent = new Intent(applicationContext, EmService.class);
        // A failure to start the service is swallowed, so start returns normally even when the
        // service did not launch.
        try {
            applicationContext.startService(serviceIntent);
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * A monitor that exists but does not yet report abnormal-ready still counts as not running.
     */
    public boolean isMonitorRunning() {
        return memMonitor != null && memMonitor.isAbnormalReady();
    }

    /**
     * For example, params ["em", "proc_list", "x"] with startIdx 1 gives subCmd "proc_list", and
     * procList receives startIdx 2, which points at "x". An unknown name falls back to
     * printUnknownSubCmd. The lock is held for the whole handler, so concurrent dispatches run one
     * after another. opt is not passed on; handlers get subCmd as their tag.
     */
    public void dispatchCommand(final FileDescriptor fd, final PrintWriter pw, final String opt, final String[] params, int startIdx) {
        if (startIdx < params.length) {
            String subCmd = params[startIdx];
            synchronized (commandHandlers) {
                CommandAction action = commandHandlers.getOrDefault(subCmd,  (f, w, l, p, i) ->
                        printUnknownSubCmd(f, w, l, p, i));
                action.execute(fd, pw, subCmd, params, startIdx + 1);
            }
        } else {
            pw.println("ERROR! Null sub cmd");
        }
    }

    /**
     * Registers for ten scene ids, and each of them has its own case in onAction.
     */
    public void registerScenes() {
        AppEventBus.getInstance().register(this, 301);
        AppEventBus.getInstance().register(this, 302);
        AppEventBus.getInstance().register(this, 303);
        AppEventBus.getInstance().register(this, 11);
        AppEventBus.getInstance().register(this, 7);
        AppEventBus.getInstance().register(this, 204);
        AppEventBus.getInstance().register(this, 9);
        AppEventBus.getInstance().register(this, 14);
        AppEventBus.getInstance().register(this, 15);
        AppEventBus.getInstance().register(this, 16);
    }

    /**
     * Called by AppEventBus for the scene ids registered in registerScenes. params is
     * dereferenced directly for case 14, so that event must carry a Bundle. Cases 16, 9 and 204
     * pass params through to the memory monitor unchecked.
     */
    @Override
    public void onAction(int action, Bundle params) {
        // Scenes 301 to 303 reload configuration, 14 and 15 track the current package, 11 and 7
        // handle the time and date scenes, and 16, 9 and 204 pass the event to the memory monitor.
        switch (action) {
            case 301:
                Logger.debugAssert("Em", "SCENE_ATHENA_CONFIG_UPDATE");
                onAthenaConfigUpdate();
                break;

            case 302:
                Logger.debugAssert("Em", "SCENE_ATHENA_DCS_CONFIG_UPDATE");
                onAthenaDcsConfigUpdate();
                break;

            case 303:
                Logger.debugAssert("Em", "SCENE_SYS_CLEAR_CONFIG_UPDATE");
                onSysClearConfigUpdate();
                break;

            case 14:
                // getString returns null when the Bundle has no "pkg" key, so currentPkg can be
                // set to null here as well.
                currentPkg = params.getString("pkg");
                break;

            case 15:
                currentPkg = null;
                break;

            case 11:
                Logger.info("Em", "SCENE_TIME_SET");
                // Lets the HMWM scheduler react to the time change; it runs whether or not any
                // monitor started.
                HmwmUpdateScheduler.handleTimeSet();
                break;

            case 7:
                Logger.info("Em", "SCENE_DATE_CHANGED");
                // Both checks run on the date scene, and each is skipped on its own when its
                // monitor is null.
                if (exitMonitor != null) {
                    exitMonitor.checkExitDb();
                }
                if (memMonitor != null) {
                    memMonitor.scheduleDbCheck();
                }
                break;

            case 16:
                if (memMonitor != null) {
                    // The Bundle is passed through as received; nothing happens when the memory
                    // monitor is absent.
                    memMonitor.notifyProcessDied(params);
                }
                break;

            case 9:
            // Scenes 9 and 204 share this branch and both log SCENE_MULTI_APP_REMOVED.
            case 204:
                Logger.info("Em", "SCENE_MULTI_APP_REMOVED");
                if (memMonitor != null) {
                    memMonitor.sendPackageChanged(params);
                }
                break;

            default:
                // A scene id with no case here is only logged.
                Logger.info("Em", "un-useless scene type: " + action);
                break;
        }
    }

    /**
     * Not in the command map, so dispatchCommand never reaches it; it is called directly. It
     * prints the usual failure line when the monitor is absent.
     */
    public void dumpMemMonitorCommand(final FileDescriptor fd, final PrintWriter pw, final String tag, final String[] params, int startIdx) {
        if (memMonitor != null) {
            memMonitor.dumpForceLimitScan(fd, pw, tag, params, startIdx);
        } else {
            pw.println("FAILED! memory monitor not running");
        }
    }
}
