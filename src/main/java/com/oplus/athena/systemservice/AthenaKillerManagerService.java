/*
 * Runs the memory and process clearing service inside the system server. On the
 * activity-manager-ready boot phase it creates shared state, registers the clearing actions and
 * the dynamic receiver, loads configuration, and publishes a binder service and a local service.
 * On boot completed it notifies scene 107, uploads reboot statistics, reschedules the morning
 * clear and registers the terminate observer. Boot work runs on one dedicated handler thread, so
 * the phases run in order. Shell dump commands go through a table keyed by their first argument,
 * while start-command bundles and kill requests pass a swap-low filter and are dispatched by
 * action string or level.
 */
package com.oplus.athena.systemservice;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.SystemProperties;
import android.os.UserHandle;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.ArraySet;
import android.util.Log;

import com.android.internal.os.ProcessCpuTracker;
import com.android.internal.util.ArrayUtils;
import com.android.server.LocalServices;
import com.android.server.SystemService;
import com.oplus.app.IAthenaExitInfoCallback;
import com.oplus.app.OplusAppInfo;
import com.oplus.app.athena.ProcDetailInfo;
import com.oplus.athena.systemservice.action.pelnovia.PelnoViaManager;
import com.oplus.athena.systemservice.action.prockill.ProcKillManager;
import com.oplus.athena.systemservice.action.prockill.RecentAppsManager;
import com.oplus.athena.systemservice.action.prockill.TerminateObserverManager;
import com.oplus.athena.systemservice.state.DeepThinkerProxy;
import com.oplus.athena.systemservice.state.StateManager;
import com.oplus.athena.systemservice.state.SystemStateManager;
import com.oplus.athena.systemservice.transact.AthenaLocalService;
import com.oplus.athena.systemservice.transact.RemoteService;
import com.oplus.athena.systemservice.utils.LiveWallpaperManager;

import app.clear.ClearConfigHelper;
import app.clear.StartupFilterManager;
import app.config.parser.ConfigLoader;

import app.dcs.SpecialClearStatistics;

import scene.AppEventBus;

import com.android.internal.os.BackgroundThread;

import athena.core.AthenaContext;

import app.exit.AppExitTracker;
import app.exit.DalvikMemTracker;

import app.helper.PerfServiceHelper;

import app.cleaner.ClearSystemService;
import app.cleaner.RunningServiceHelper;
import app.cleaner.SystemResState;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import app.feature.AppFeatureUtils;

import recent.task.MiniProgramRecentTaskProvider;

import app.util.CollectionUtils;
import app.util.CommonUtils;

import oplus.app.AthenaServiceInternal;

import app.memory4.AidlServiceHelper;
import app.memory4.AidlMemoryService;

import app.jalsator.JalsaTorUtils;
import app.jalsator.JalsaTorManager2;

import app.util2.AppLists;
import app.util2.Logger;

import vendor.oplus.hardware.performance.ProcMemStat;

import app.athena.action.AbnormalMemoryAction;
import app.athena.action.BackgroundClearAction;
import app.athena.action.BootMemOptimizer;
import app.athena.action.ClearSpecAppAction;
import app.athena.action.DeepClearAction;
import app.athena.action.IdleClearAction;
import app.athena.action.EvriToAction;
import app.athena.action.OnekeyClearEntry;
import app.athena.action.ScreenOffClearAction;
import app.athena.action.ScreenOnClearAction;
import app.athena.action.SmartLightClearAction;
import app.athena.action.SuperSavingScreenOffClearAction;

import app.filter.CommonFilterList;

import util.callbacks.CommandAction;

import process.info.AppCareInfo;

/**
 * The constructor only starts the worker thread and fills the dump table, so a dump works before
 * any boot phase. Everything else is built later from onBootPhase, and the public entry points
 * assume that setup has already run.
 */
public class AthenaKillerManagerService extends OplusSystemService {
    public static final String TAG = "AthenaKillerManagerService";
    private final Context context;
    /**
     * Handler on the "athena_service" thread. Boot handling, StartupFilterManager, DynamicReceiver
     * and DeepThinkerProxy all receive this one handler, so work posted by any of them is
     * serialized on the same looper.
     */
    private final DynamicMessageHandler handler;
    /**
     * Stays null until initInner runs in the activity-manager-ready phase. The
     * sendDynamicReceiver* methods and unregisterDynamicReceiver dereference it directly, so they
     * must not be called before that phase has been handled.
     */
    private DynamicReceiver dynamicReceiver = null;
    /**
     * Maps the first dump argument to its handler. It is filled once in the constructor, and
     * dumpState holds its lock while a handler runs, so two dump commands never execute at the
     * same time.
     */
    private final Map<String, CommandAction> dumpHandlers =
            new ArrayMap<>();
    /**
     * Volatile so that a change made by setSwapLowState is seen by shouldSkipClear and
     * dumpLmkdSwapLow when they run on other threads.
     */
    private volatile boolean swapLow = false;
    /**
     * -1 means the read-only lmk property was absent or not an integer. In that case
     * setSwapLowState still records the state but never writes the swap-low property. Otherwise
     * this value is written back when swap-low ends.
     */
    private int swapFreeLowPercentage = -1;
    /**
     * Created on first use by initCpuTracker and then reused by both CPU-time readers.
     */
    private ProcessCpuTracker cpuTracker = null;

    public AthenaKillerManagerService(Context context) {
        super(context);
        this.context = context;
        // The thread must be started before getLooper is called, because a HandlerThread has no
        // looper until its run loop begins.
        HandlerThread handlerThread = new HandlerThread("athena_service");
        handlerThread.start();
        this.handler = new DynamicMessageHandler(handlerThread.getLooper());
        registerDumpHandlers();
    }

    /**
     * Keys are matched exactly and case-sensitively against args[0]. Putting the same key twice
     * would replace the earlier handler. Every handler is later called with from = 1, so its own
     * arguments start right after the command word.
     */
    private void registerDumpHandlers() {
        dumpHandlers.put("prockill",
                this::dumpProcKill);
        dumpHandlers.put("debug_prockiller",
                this::setProcKillDebug);
        dumpHandlers.put("get_background_protect",
                this::dumpBackgroundProtect);
        dumpHandlers.put("get_bt",
                this::dumpBluetoothInfo);
        dumpHandlers.put("get_service_list",
                this::dumpServiceList);
        dumpHandlers.put("screenOffRestrict", this::dumpScreenOffRestrict);
        dumpHandlers.put("config", this::dumpConfig);
        dumpHandlers.put("feature_config", this::dumpConfigSwitch);
        dumpHandlers.put("state", this::dumpState);
        dumpHandlers.put("global_white",
                this::dumpGlobalWhiteList);
        dumpHandlers.put("depend_info",
                this::dumpDependInfo);
        dumpHandlers.put("force_protected_list",
                this::dumpForceProtectedList);
        dumpHandlers.put("audio_info",
                this::dumpAudioInfo);
        dumpHandlers.put("dcs_config",
                this::dumpDcsConfig);
        dumpHandlers.put("dcs_upload_debug",
                this::setDcsUploadDebug);
        dumpHandlers.put("appexittracker",
                this::dumpAppExitTracker);
        dumpHandlers.put("testGetState",
                this::dumpTestState);
        dumpHandlers.put("hybrid_swap",
                this::dumpJalsaTor);
        dumpHandlers.put("quarilor", this::dumpQuarilor);
        dumpHandlers.put("compress_info",
                this::dumpCompressInfo);
        dumpHandlers.put("compress",
                this::dumpCompress);
        dumpHandlers.put("clear_stand_by_stat",
                this::dumpClearStandByState);
        dumpHandlers.put("no_sched_process_list",
                this::dumpNoSchedAppList);
        dumpHandlers.put("stand_by_process_list",
                this::dumpStandByProcessList);
        dumpHandlers.put("nand_swap", this::dumpNandSwap);
        dumpHandlers.put("app_usage_list", this::dumpAppUsageList);
        dumpHandlers.put("nand_swap_list", this::dumpNandSwapList);
        dumpHandlers.put("can_swap_out_memory",
                this::dumpCanSwapOutMemory);
        dumpHandlers.put("get_nand_no_kill_list",
                this::dumpNandNoKillList);
        dumpHandlers.put("recent_task_info",
                this::dumpRecentTaskInfo);
        dumpHandlers.put("testScan",
                this::testScan);
        dumpHandlers.put("app_feature", this::dumpAppFeature);
        dumpHandlers.put("aam", this::dumpAam);
        dumpHandlers.put("lmkd_swap_low", this::dumpLmkdSwapLow);
        dumpHandlers.put("system_state", this::dumpSystemState);
        // The key "dumpExtra" does not print state; it sends a clear request for one package
        // through dumpAppKill.
        dumpHandlers.put("dumpExtra", this::dumpAppKill);
        dumpHandlers.put("special_state_info", this::dumpSpecialStateInfo);
        dumpHandlers.put("upload_special_state_info", this::uploadSpecialStateInfo);
        dumpHandlers.put("testSceneKill", this::testSceneKill);
        dumpHandlers.put("terminate", this::dumpTerminate);
        dumpHandlers.put("dalvik_tracker", this::dumpDalvikTracker);
        dumpHandlers.put("race_support_data", this::dumpRaceSupportData);
        dumpHandlers.put("performance_running",
                this::dumpPerformanceRunning);
        dumpHandlers.put("custom_filter_list", this::dumpCustomFilterList);
    }

    /**
     * Order matters here. StartupFilterManager and the receiver get the shared handler first, then
     * actions register before configuration is loaded, and the swap percentage is read last. The
     * elapsed time is logged in milliseconds.
     */
    private void initInner() {
        long currentTime = System.currentTimeMillis();
        StartupFilterManager.getInstance().init(this.handler);
        dynamicReceiver = new DynamicReceiver(this.context, this.handler);
        dynamicReceiver.register();
        registerActions();
        // Loaded once the actions listen, so the parsers' scenes 114 and 204 reach them.
        ConfigLoader.getInstance().init();
        StateManager.getInstance().init();
        DeepThinkerProxy.getInstance().init(this.context, this.handler);
        LiveWallpaperManager.getInstance().init();
        PelnoViaManager.getInstance().init();
        loadSwapFreeLowPercentage();
        Logger.debugAssert(TAG, "initInner spends " + (System.currentTimeMillis() - currentTime) + "ms");
    }

    /**
     * Example: a property value of "10" sets the field to 10. An empty value returns early and a
     * value such as "ten" is logged. In both cases the field keeps -1.
     */
    private void loadSwapFreeLowPercentage() {
        String property = SystemProperties.get("ro.lmk.swap_free_low_percentage");
        if (TextUtils.isEmpty(property)) {
            return;
        }
        try {
            this.swapFreeLowPercentage = Integer.parseInt(property);
        } catch (NumberFormatException e) {
            Logger.errorThrowable(TAG, property + " is not int", e);
        }
    }

    /**
     * Each singleton subscribes its listeners or scenes here. These are the consumers of the scene
     * notifications sent later through AppEventBus, including scene 107 at boot completed.
     */
    private void registerActions() {
        Logger.debugAssert(TAG, "registerAction");
        SpecialClearStatistics.getInstance().registerScene();
        ScreenOnClearAction.getInstance().registerAction();
        ScreenOffClearAction.getInstance().register();
        SuperSavingScreenOffClearAction.getInstance().register();
        RecentAppsManager.getInstance().register();
        IdleClearAction.getInstance().register();
        BackgroundClearAction.getInstance().registerListeners();
        SystemStateManager.getInstance().registerScenes();
        EvriToAction.getInstance().registerListeners();
        DeepClearAction.getInstance().registerScreenOffListener();
        BootMemOptimizer.getInstance().register();
        AbnormalMemoryAction.getInstance().registerListeners();
        JalsaTorManager2.getInstance().registerSceneListeners();
        DalvikMemTracker.getInstance().register();
    }

    @Override
    public void onStart() {
        Logger.error(TAG, "AthenaKillerManagerService start");
    }

    public int getServiceVersion() {
        return 2;
    }

    @Override
    public void onBootPhase(int phase) {
        // The work is posted rather than done inline, so the thread delivering boot phases is not
        // held up, and the phases are handled one after another on the athena_service looper.
        super.onBootPhase(phase);
        this.handler.post(() ->handleBootEvent(phase));
    }

    private void handleBootEvent(int phase) {
        // Only two phases are acted on and all others are ignored. On the platform,
        // activity-manager-ready comes before boot-completed, so initServices runs before stopAll.
        if (phase == SystemService.PHASE_BOOT_COMPLETED) {
            stopAll();
        } else if (phase == SystemService.PHASE_ACTIVITY_MANAGER_READY)  {
            initServices();
        }
    }

    /**
     * Runs at boot completed. Statistics upload and rescheduling happen first, and only then is
     * the terminate observer registered.
     */
    private void stopAll() {
        stopServices();
        TerminateObserverManager.getInstance().register();
    }

    private void initServices() {
        // Creates the AthenaContext singleton. shouldSkipClear later reads it through
        // peekInstance, so this step must come before any start command is handled.
        AthenaContext.getInstance(context);
        SystemStateManager.getInstance().init(context);
        initInner();
        // Publishing comes last, so binder and local callers can only reach this service after the
        // actions, receiver and configuration are in place.
        publishService();
    }

    private void stopServices() {
        // Scene 107 is sent with a null payload to the listeners registered in registerActions.
        AppEventBus.getInstance().notifyScene(107, null);
        SpecialClearStatistics.getInstance().uploadRebootEvents(this.context);
        DeepClearAction.rescheduleMorningClear(this.context);
    }

    @Override
    public void dumpState(FileDescriptor fd, PrintWriter pw, String[] args) {
        pw.println("start athenaservice dump");
        // A dump needs at least a command word. With no arguments it prints an error and stops
        // before any handler is looked up.
        if (args == null || args.length < 1) {
            pw.println("Error, empty arguments");
            pw.println();
            return;
        }
        String cmd = args[0];
        pw.println("athenaservice dump: " + Arrays.toString(args));
        // Clears the calling identity so that handlers calling other system services act as this
        // process instead of the shell caller. The finally block restores it even when a handler
        // throws.
        final long identity = Binder.clearCallingIdentity();
        try {
            synchronized (this.dumpHandlers) {
                // Example: args ["config"] selects dumpConfig with from = 1. An unknown word such
                // as "foo" falls back to dumpUnknownCommand.
                this.dumpHandlers.getOrDefault(cmd, this::dumpUnknownCommand)
                        .execute(fd, pw, cmd, args, 1);
            }
        } catch (Exception ex) {
            pw.println("dump cmd[" + cmd + "], get error: " + Log.getStackTraceString(ex));
        } finally {
            Binder.restoreCallingIdentity(identity);
        }
    }

    private void dumpUnknownCommand(FileDescriptor fd, PrintWriter pw, String cmd, String[] args, int from) {
        pw.println("Error! unknown cmd [" + cmd + "]");
        pw.println();
    }

    private void dumpProcKill(FileDescriptor fd, PrintWriter pw, String cmd, String[] args, int from) {
        // The whole argument array and the offset are passed on, so ProcKillManager parses its own
        // sub-commands starting at args[from].
        ProcKillManager.getInstance().dispatchSubCmd(fd, pw, cmd, args, from);
    }

    private void setProcKillDebug(FileDescriptor fd, PrintWriter pw, String cmd, String[] args, int from) {
        // Boolean.parseBoolean yields true only for "true" in any letter case; anything else turns
        // debug logging off. A missing argument throws, and dumpState reports the error.
        boolean flag = Boolean.parseBoolean(args[from]);
        pw.println("### Enable more prockill debug log: " + flag);
        Logger.setDebugEnabled(flag);
    }

    private void dumpBackgroundProtect(FileDescriptor fd, PrintWriter pw, String cmd, String[] args, int from) {
        pw.println("##### [dump background protect list] ######");
        StartupFilterManager.getBackgroundProtectConfigList().forEach(pw::println);
    }

    private void dumpBluetoothInfo(FileDescriptor fd, PrintWriter pw, String cmd, String[] args, int from) {
        pw.println("##### [dump bluetooth info] ######");
        for (ProcDetailInfo procDetailInfo : app.helper.DependUtils.getProcessDetails(this.context)) {
            pw.println(procDetailInfo);
        }
    }

    private void dumpServiceList(FileDescriptor fd, PrintWriter pw, String cmd, String[] args, int from) {
        pw.println("##### [dump service list] ######");
        // args[1] is the same slot as args[from]. Any value other than "true", or no value at all,
        // lists every running service instead of only foreground ones.
        boolean fgOnly = false;
        if (args.length > 1) {
            fgOnly = Boolean.parseBoolean(args[1]);
        }
        List<ActivityManager.RunningServiceInfo> list = getRunningServices(fgOnly);
        for (ActivityManager.RunningServiceInfo runningServiceInfo : list) {
            // Each line has the form component,pid,process,foreground.
            pw.println(runningServiceInfo.service + "," + runningServiceInfo.pid + "," + runningServiceInfo.process + "," + runningServiceInfo.foreground);
        }
    }

    private List<ActivityManager.RunningServiceInfo> getRunningServices(boolean fgOnly) {
        return fgOnly ? RunningServiceHelper.getForegroundServices(this.context)
                : RunningServiceHelper.getRunningServices(this.context);
    }

    private void dumpGlobalWhiteList(FileDescriptor fd, PrintWriter pw, String cmd, String[] args, int from) {
        Collection<String> stage2List = CommonFilterList.loadStageTwoList(this.context);
        // Stage-three entries become strings like "pkg[a,b]". Entries whose list is empty become
        // null in formatEntry and are removed by the nonNull filter before being joined with the
        // stage-two list.
        List<String> ext = CommonFilterList.loadStageThreeMap().entrySet()
                .stream()
                .map(AthenaKillerManagerService::formatEntry)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
        app.helper.DependUtils.dumpList(pw, CommonUtils.union(new ArrayList<>(stage2List), ext), "[global_white]");
    }

    private void dumpScreenOffRestrict(FileDescriptor fd, PrintWriter pw, String cmd, String[] args, int from) {
        pw.println("bootWhiteList:");
        List<String> bootWhiteList = StartupFilterManager.getInstance().getBootAllowList();
        for (int i = 0; i < bootWhiteList.size(); i++) {
            pw.println("    " + bootWhiteList.get(i));
        }
    }

    private void dumpDependInfo(FileDescriptor fd, PrintWriter pw, String cmd, String[] args, int from) {
        pw.println("##### [depend app info] #####");
        int index = from;
        // At least one pid argument is required after the command word.
        if (index >= args.length) {
            pw.println("please enter the process number that needs to obtain the depend app");
            return;
        }
        Set<Integer> pids = new ArraySet<>();
        // Example: arguments "123 abc -5 123" print "abc is not number", drop -5 because it is not
        // positive, and collapse the repeated 123 in the set, so only pid 123 is queried.
        for (; index < args.length; index++) {
            try {
                int pid = Integer.parseInt(args[index]);
                if (pid > 0) {
                    pids.add(pid);
                }
            } catch (NumberFormatException e) {
                pw.println(args[index] + " is not number");
            }
        }
        // Reached when every argument was non-numeric or not positive.
        if (pids.isEmpty()) {
            pw.println("please enter valid parameters");
            return;
        }
        Map<Integer, List<AppCareInfo>> appPackageMap = new ArrayMap<>();
        // All dependency queries finish before anything is printed, so the output is grouped per
        // pid.
        for (Integer pid : pids) {
            List<AppCareInfo> appPackageList = app.cleaner.AppDependHelper.queryProcDepends(pid);
            appPackageMap.put(pid, appPackageList);
        }

        for (Map.Entry<Integer, List<AppCareInfo>> entry : appPackageMap.entrySet()) {
            Integer pid = entry.getKey();
            List<AppCareInfo> appPackageList = entry.getValue();
            pw.println("##pid:" + pid + " depend on app:");
            appPackageList.forEach(pw::println);
        }
    }

    private void dumpForceProtectedList(FileDescriptor fd, PrintWriter pw, String cmd, String[] args, int from) {
        pw.println("##### [dump force protected list] ######");
        AppLists.getForceProtectedList().forEach(pw::println);
    }

    private void dumpAudioInfo(FileDescriptor fd, PrintWriter pw, String cmd, String[] args, int from) {
        pw.println("##### [dump Audio Info list] ######");
        app.system.SystemAppsHelper.dump(pw);
    }

    private void dumpDcsConfig(FileDescriptor fd, PrintWriter pw, String cmd, String[] args, int from) {
        pw.println("##### [dump dcs config] ######");
    }

    private void setDcsUploadDebug(FileDescriptor fd, PrintWriter pw, String cmd, String[] args, int from) {
        // Parsed like setProcKillDebug: only "true" enables the flag, and it is passed on to
        // SpecialClearStatistics.
        boolean debug = Boolean.parseBoolean(args[from]);
        pw.println("### Enable more Dcs upload debug log: " + debug);
        SpecialClearStatistics.getInstance().onStateChanged(debug);
    }

    private void dumpAppExitTracker(FileDescriptor fd, PrintWriter pw, String cmd, String[] args, int from) {
        AppExitTracker.getInstance().dump(fd, pw, cmd, args, from);
    }

    private void dumpTestState(FileDescriptor fd, PrintWriter pw, String cmd, String[] args, int from) {
        // Each line prints a label next to the result of the call on its right. The labels are
        // fixed text that does not change what is queried.
        pw.println("TrafficAppList: " + app.helper.DependUtils.getRecentPackages());
        pw.println("PlayingOrFocusAudio: " + SystemResState.getAudioAppDepends(context));
        pw.println("NavigationList: " + SystemResState.getGpsDepends());
        pw.println("BluetoothList: " + SystemResState.getBluetoothDepends());
        pw.println("VisibleWindowList: " + SystemResState.getPerceptibleDepends());
        pw.println("DefaultLauncherList: " + SystemResState.getSystemDepends());
        pw.println("DefaultSmsList: " + SystemResState.getNotificationDepends());
        pw.println("DefaultDialerList: " + SystemResState.getPinnedDepends());
        pw.println("VpnConnectionList: " + SystemResState.getActiveDepends());
        pw.println("CurrentInputMethod: " + app.helper.DependUtils.getAllPackageUsers());
        pw.println("ScreenRecordList: " + SystemResState.getAudioDepends());
        pw.println("WallpaperList: " + SystemResState.getRunningUsersWallpaperDepends(context));
        pw.println("ForegroundServiceList: " + SystemResState.getNonWhitelistedDepends());
        pw.println("WidgetsList: " + SystemResState.getBackgroundDepends());
        pw.println("PipList: " + SystemResState.getPipAppDepends());
        // Top apps are turned into their dependent packages, and SystemStateManager resolves those
        // packages into AppCareInfo entries for the TopAppsDepends line.
        List<OplusAppInfo> oplusAppInfos = app.helper.DependUtils.getTopAppInfos(this.context);
        List<AppCareInfo> topOsAppList = SystemStateManager.getInstance().getAppsByPackages(app.helper.DependUtils.getDependentPackages(oplusAppInfos));
        pw.println("TopApps: " + oplusAppInfos.stream()
                .map(AthenaKillerManagerService::toAppPackageInfo).collect(Collectors.toList()));
        pw.println("TopAppsFromQuariLor: " + SystemResState.getForegroundDepends(context));
        pw.println("TopAppsDepends: " + topOsAppList);
        pw.println("LruPackages: ");
        List<AppCareInfo> lruPackageInfos = SystemStateManager.getInstance().getLruApps();
        // Printed from the last index to the first, so the output is in the reverse of the list
        // order returned by SystemStateManager; the running list below is printed the same way.
        for (int i = lruPackageInfos.size() - 1; i >= 0; i--) {
            pw.println("  " + lruPackageInfos.get(i));
        }
        pw.println("getRunningPackages: ");
        List<AppCareInfo> runningPackageInfos = SystemStateManager.getInstance().getActiveApps();
        for (int i = runningPackageInfos.size() - 1; i >= 0; i--) {
            pw.println("  " + runningPackageInfos.get(i));
        }
        pw.println("getAllSelfProtectPkgList: "
                + CommonFilterList.loadStageOneList(context));
        pw.println("getSelfProtectPkgList: "
                + CommonFilterList.loadStageTwoList(context));
    }

    private void dumpJalsaTor(FileDescriptor fd, PrintWriter pw, String cmd, String[] args, int from) {
        // The JalsaTor dump is forwarded only when hybrid swap is supported; otherwise a fixed
        // notice is printed.
        if (JalsaTorUtils.isHybridSwapSupported()) {
            JalsaTorManager2.getInstance().dump(fd, pw, cmd, args, from);
        } else {
            pw.println("");
            pw.println("########### Can't dump JalsaTor, it's Feature OSwap1.0 #############");
            pw.println("");
        }
    }

    private void dumpQuarilor(FileDescriptor fd, PrintWriter pw, String cmd, String[] args, int from) {
        pw.println("athenaservice support quarilor 1.0");
    }

    private void dumpCompressInfo(FileDescriptor fd, PrintWriter pw, String cmd, String[] args, int from) {
        pw.println("##### [compress feature switch] ######");
        pw.println("    [compress node switch]: " + PerfServiceHelper.isProcessReclaimAvailable());
        pw.println("##### [compress kernel version] ######");
        pw.println("    [kernel version 5.10 and above?]: " + PerfServiceHelper.isKernelVersionAtLeast510());
        pw.println("##### [dump compress info] ######");
    }

    private void dumpCompress(FileDescriptor fd, PrintWriter pw, String cmd, String[] args, int from) {
        // Needs two more arguments, the first an integer. A missing or non-numeric argument
        // throws, and dumpState prints the error.
        int compType = Integer.parseInt(args[1]);
        String compPkg = args[2];
        pw.println("##### [compress] ######");
    }

    private void dumpClearStandByState(FileDescriptor fd, PrintWriter pw, String cmd, String[] args, int from) {
        pw.println("");
        pw.println("########### [clear stand by state] #############");
        pw.println("");
    }

    private void dumpNoSchedAppList(FileDescriptor fd, PrintWriter pw, String cmd, String[] args, int from) {
        pw.println("");
        pw.println("########### [no_sched_app_list] #############");
        pw.println("");
    }

    private void dumpStandByProcessList(FileDescriptor fd, PrintWriter pw, String cmd, String[] args, int from) {
        pw.println("");
        pw.println("########### [stand_by_process_list] #############");
        pw.println("");
    }

    private void dumpNandSwap(FileDescriptor fd, PrintWriter pw, String cmd, String[] args, int from) {
        // Needs three more arguments, the second and third integers. Missing or bad values throw,
        // and dumpState catches them.
        String type = args[1];
        int step = Integer.parseInt(args[2]);
        int level = Integer.parseInt(args[3]);
        pw.println("##### [nandswap] #####");
    }

    private void dumpAppUsageList(FileDescriptor fd, PrintWriter pw, String cmd, String[] args, int from) {
    }

    private void dumpNandSwapList(FileDescriptor fd, PrintWriter pw, String cmd, String[] args, int from) {
        pw.println("##### [nandswap_list] #####");
    }
    private void dumpCanSwapOutMemory(FileDescriptor fd, PrintWriter pw, String cmd, String[] args, int from) {
    }

    private void dumpNandNoKillList(FileDescriptor fd, PrintWriter pw, String cmd, String[] args, int from) {
    }

    private void dumpRecentTaskInfo(FileDescriptor fd, PrintWriter pw, String cmd, String[] args, int from) {
        List<Integer> users = CommonUtils.listRunningUsers();
        // Passing an Integer object removes by value, not by index, so user id 999 is taken out of
        // the list wherever it appears.
        users.remove(Integer.valueOf(999));
        for (Integer userId : users) {
            List<ActivityManager.RecentTaskInfo>
                    infoList = new MiniProgramRecentTaskProvider(userId).getFilteredRecentTasks(Integer.MAX_VALUE);
            pw.println("------user " + userId + " visible tasks info exclude mini program-------");
            for (ActivityManager.RecentTaskInfo recentTaskInfo : infoList) {
                pw.println(recentTaskInfo.toString());
            }
            pw.println();
            // The two-argument constructor with false is used for the listing headed as the mini
            // program one. The single-argument form is used for the listing headed as excluding
            // mini programs.
            infoList = new MiniProgramRecentTaskProvider(userId, false).getFilteredRecentTasks(Integer.MAX_VALUE);
            pw.println("------user " + userId + " visible tasks info of mini program-------");
            for (ActivityManager.RecentTaskInfo recentTaskInfo : infoList) {
                pw.println(recentTaskInfo.toString());
            }
            pw.println();
            List<AppCareInfo>
                    appCareInfos = new MiniProgramRecentTaskProvider(userId).getRecentAppInfos(Integer.MAX_VALUE);
            pw.println("------user " + userId + " visible task packages info exclude mini program-------");
            for (AppCareInfo appCareInfo : appCareInfos) {
                pw.println(appCareInfo);
            }
            pw.println();
            appCareInfos = new MiniProgramRecentTaskProvider(userId, false).getRecentAppInfos(Integer.MAX_VALUE);
            pw.println("------user " + userId + " visible task packages info of mini program-------");
            for (AppCareInfo appCareInfo : appCareInfos) {
                pw.println(appCareInfo);
            }
            pw.println();
        }
    }

    private void testScan(FileDescriptor fd, PrintWriter pw, String cmd, String[] args, int from) {
        // Runs the release controller's oom-adj pre-scan directly, outside its normal trigger.
        EvriToAction.getInstance().releaseController.preScanOomAdj();
    }

    private void dumpAppFeature(FileDescriptor fd, PrintWriter pw, String cmd, String[] args, int from) {
        pw.println("########### [app feature config] #############");
        AppFeatureUtils.dump(pw);
    }

    private void dumpAam(FileDescriptor fd, PrintWriter pw, String cmd, String[] args, int from) {
        PelnoViaManager.getInstance().dump(pw, args, from);
    }

    private void dumpLmkdSwapLow(FileDescriptor fd, PrintWriter pw, String cmd, String[] args, int from) {
        // Prints the read-only source value, the property this service writes, and the in-memory
        // flag, so the three can be compared.
        pw.println("ro.lmk.swap_free_low_percentage=" + SystemProperties.get("ro.lmk.swap_free_low_percentage"));
        pw.println("sys.oplus.vm.swaplow=" + SystemProperties.get("sys.oplus.vm.swaplow"));
        pw.println("performance quick start state:" + swapLow);
    }
    private void dumpConfigSwitch(FileDescriptor fd, PrintWriter pw, String cmd, String[] args, int from) {
        ClearConfigHelper.getInstance().dumpFeatureConfig(pw);
    }

    private void dumpConfig(FileDescriptor fd, PrintWriter pw, String cmd, String[] args, int from) {
        ClearConfigHelper.getInstance().dumpConfig(pw);
    }

    private void dumpState(FileDescriptor fd, PrintWriter pw, String cmd, String[] args, int from) {
        StateManager.getInstance().dump(pw, args);
    }

    private void dumpSystemState(FileDescriptor fd, PrintWriter pw, String cmd, String[] args, int from) {
        SystemStateManager.getInstance().dump(fd, pw, args, from);
    }

    private void setSwapLowProperty(boolean swapLow, int level) {
        // Example: with swapFreeLowPercentage 10 and level 1, entering swap-low writes "1" and
        // leaving it writes "10" back. It is only reached from setSwapLowState after the -1 case
        // has been excluded.
        app.helper.NativeMethodWrapper.setSystemProperty("sys.oplus.vm.swaplow", String.valueOf(swapLow ? level : swapFreeLowPercentage));
    }

    private void dumpAppKill(FileDescriptor fd, PrintWriter pw, String cmd, String[] args, int from) {
        // Expects args [dumpExtra, package, uid]. A non-numeric uid throws, and dumpState catches
        // it.
        String pkgName = args[from];
        int uid = Integer.parseInt(args[from + 1]);
        // The user id is the uid divided by the per-user range of 100000. For example, uid 1010123
        // gives user 10.
        int userId = UserHandle.getUserId(uid);
        sendClearSpecApp(uid, userId, pkgName);
    }

    private void sendClearSpecApp(int uid, int userId, String pkgName) {
        try {
            // The request is an explicit intent naming the target package and carries type 12 and
            // a test reason. A failure in startService is logged and not rethrown.
            final Intent intent = new Intent("oplus.intent.action.REQUEST_CLEAR_SPEC_APP");
            intent.setPackage("com.oplus.athena");
            intent.putExtra("uid", uid);
            intent.putExtra("user_id", userId);
            intent.putExtra("p_name", pkgName);
            intent.putExtra("caller_package", "android.preload_kill");
            intent.putExtra("type", 12);
            intent.putExtra("reason", "preloadtest");
            this.context.startService(intent);
        } catch (Exception e) {
            Log.e(TAG, "Exception:" + e);
        }
    }

    private void testSceneKill(FileDescriptor fd, PrintWriter pw, String cmd, String[] args, int from) {
        int index = from;
        // Requires a type argument. An unknown type does nothing, and a missing one throws inside
        // dumpState's try.
        String type = args[index++];
        if ("onekey".equals(type)) {
            final Intent intent = new Intent("oplus.intent.action.REQUEST_APP_CLEAN_RUNNING");
            intent.setPackage("com.oplus.athena");
            intent.putExtra("caller_package", "com.oplus.camera");
            intent.putExtra("reason", "test");
            this.context.startService(intent);
        } else if ("scene".equals(type)) {
            // The default target is 3000 when no further argument is given. For example,
            // "testSceneKill scene 1500" sends 1500 as target_mem.
            int target = 3000;
            if (index < args.length) {
                target = Integer.parseInt(args[index++]);
            }
            final Intent intent = new Intent("oplus.intent.action.REQUEST_APP_CLEAN_RUNNING");
            intent.setPackage("com.oplus.athena");
            intent.putExtra("caller_package", "com.oplus.camera");
            intent.putExtra("reason", "test");
            intent.putExtra("extra_action", "oplus.intent.action.SCENE_CHANGE_NOTIFY");
            intent.putExtra("SCENE_CHANGE_NOTIFY_PARAM", buildSceneBundle(target));
            this.context.startService(intent);
        } else if ("smart_deep_clear".equals(type)) {
            // This path skips the intent and hands the bundle straight to DeepClearAction. The
            // bundle asks it to skip off-screen time detection and not to attempt a silent reboot.
            Bundle bundle = new Bundle();
            bundle.putString("action",
                    "oplus.intent.action.REQUEST_SMART_DEEP_CLEAR");
            bundle.putBoolean("extra_skip_off_screen_time_detection", true);
            bundle.putBoolean("extra_attempt_do_silence_reboot", false);
            DeepClearAction.getInstance().handleRequest(bundle);
        }
    }

    /**
     * The returned bundle is attached under SCENE_CHANGE_NOTIFY_PARAM, nested inside the outer
     * intent.
     */
    private Bundle buildSceneBundle(int target) {
        Bundle bundle = new Bundle();
        bundle.putString("action", "oplus.intent.action.SCENE_CHANGE_NOTIFY");
        bundle.putString("caller_package", "com.oplus.camera");
        bundle.putString("scene", "camera_startup");
        bundle.putInt("target_mem", target);
        return bundle;
    }

    private void dumpTerminate(FileDescriptor fd, PrintWriter pw, String cmd, String[] args, int from) {
        TerminateObserverManager.getInstance().dump(fd, pw, args);
    }

    private void dumpDalvikTracker(FileDescriptor fd, PrintWriter pw, String cmd, String[] args, int from) {
        DalvikMemTracker.getInstance().dumpCommand(fd, pw, cmd, args, from);
    }

    private void dumpRaceSupportData(FileDescriptor fd, PrintWriter pw, String cmd, String[] args, int from) {
        List<String> raceDataList = StartupFilterManager.getRaceSupportList();
        pw.println("race support data list :" + raceDataList.size());
        raceDataList.forEach(pw::println);
    }

    private void dumpPerformanceRunning(FileDescriptor fd, PrintWriter pw, String cmd, String[] args, int from) {
        pw.println("dumpPerformanceRunning");
        app.memory4.ProcessActionCode aidlMemoryService = new AidlMemoryService();
        app.memory4.ProcessActionCode hidlMemoryService = new AidlServiceHelper();
        pw.println("aidl running:" + aidlMemoryService.isAvailable() + ", hidl running:" + hidlMemoryService.isAvailable());
        // Both wrappers are queried with an empty pid list and the same numeric flag, and their
        // results are compared below.
        List<ProcMemStat> procMemStatsAidl = aidlMemoryService.getMemoryByPids(new ArrayList(), 147455);
        List<ProcMemStat> procMemStatsHidl = hidlMemoryService.getMemoryByPids(new ArrayList(), 147455);
        pw.println("procMemStatsAidl size:" + procMemStatsAidl.size() + ",procMemStatsHidl size:" + procMemStatsHidl.size());
        // For each entry from the first wrapper, the second list is searched linearly for the same
        // pid. Pids present only in the second list are not reported.
        for (ProcMemStat procMemStat : procMemStatsAidl) {
            boolean equals = false;
            Iterator<ProcMemStat> it = procMemStatsHidl.iterator();
            // The loop ends at the first pid match or when the second list is exhausted.
            while (true) {
                if (!it.hasNext()) {
                    break;
                }
                ProcMemStat next = it.next();
                if (procMemStat.pid == next.pid) {
                    equals = true;
                    break;
                }
            }
            if (!equals) {
                pw.println("readMemoryByPids pid:" + procMemStat.pid + " is not equals");
            }
        }
    }

    private void dumpCustomFilterList(FileDescriptor fd, PrintWriter pw, String cmd, String[] args, int from) {
        // Four lists are printed in a fixed order, each under its own header.
        pw.println("\n##### [dump custom white list] ######");
        CommonFilterList.getCustomizeProtectList(context).forEach(pw::println);
        pw.println("\n##### [dump aging version filter list] ######");
        CommonFilterList.getPersistProtectList().forEach(pw::println);
        pw.println("\n##### [dump operator filter list] ######");
        CommonFilterList.getCommonPackageList().forEach(pw::println);
        pw.println("\n##### [dump special feature filter list] ######");
        CommonFilterList.getExtraProtectList().forEach(pw::println);
    }

    /**
     * Reads /proc/<pid>/sched and returns the value of the first line whose key starts with
     * se.statistics.wait_count. Example: the line "se.statistics.wait_count  :  42" splits on ":"
     * and returns 42. It returns 0 for an empty file or when no such line exists.
     */
    public static long getSchedWaitCount(int pid) {
        String cont = CommonUtils.readFileText("/proc/" + pid + "/sched");
        if (TextUtils.isEmpty(cont)) {
            return 0L;
        }
        String[] lines = cont.split("\n");
        if (CollectionUtils.isEmptyArray(lines)) {
            return 0L;
        }
        for (String line : lines) {
            String[] keyValue = line.split(":");
            // Skips lines without a colon. Only the text between the first and second colon is
            // used as the value.
            if (CollectionUtils.isEmptyArray(keyValue) || keyValue.length <= 1) {
                continue;
            }
            if (keyValue[0].startsWith("se.statistics.wait_count")) {
                // A value that is not a number throws NumberFormatException, which is not caught
                // here.
                return Long.parseLong(keyValue[1].trim());
            }
        }
        return 0L;
    }

    private static AppCareInfo toAppPackageInfo(OplusAppInfo oplusAppInfo) {
        ApplicationInfo appInfo = oplusAppInfo.appInfo;
        // Keeps only the package name and uid of the top app.
        return AppCareInfo.of(appInfo.packageName, appInfo.uid);
    }

    private static String formatEntry(Map.Entry<String, List<String>> entry) {
        // ArrayUtils.isEmpty treats a null list the same as an empty one. The null result is the
        // signal the caller's nonNull filter uses to drop the entry.
        if (ArrayUtils.isEmpty(entry.getValue())) {
            return null;
        }
        return entry.getKey() + "[" + String.join(",", entry.getValue()) + "]";
    }

    public void setFeatureSwitch(String feature, String key, boolean enabled) {
        // Returns silently when the feature or key is empty, when no class is registered under
        // that feature name, or when the registry has no instance for that class.
        if (!TextUtils.isEmpty(feature) && !TextUtils.isEmpty(key)) {
            Class featureClass = c3.FeatureRegistry.featureClasses.get(feature);
            if (featureClass == null) {
                return;
            }
            c3.Feature featureInstance = c3.FeatureRegistry.getFeature(featureClass);
            if (featureInstance != null) {
                featureInstance.setSwitch(key, enabled);
            }
        }
    }

    public void recordAppExitInfo(ApplicationExitInfo info, Bundle bundle) {
        AppExitTracker.getInstance().reportAppExit(info, bundle);
    }

    public boolean registerExitInfoCallback(IAthenaExitInfoCallback callback) {
        final int uid = Binder.getCallingUid();
        final int pid = Binder.getCallingPid();
        // Only callers whose app id is the system id are accepted. The callback is stored under
        // the caller's pid.
        if (!isSystemUid(uid)) {
            throw new SecurityException("permission denied for not system uid: " + uid);
        }
        Logger.infoAssert(TAG, "register exit info callback from pid " + pid + " uid " + uid);
        return AppExitTracker.getInstance().registerObserver(pid, callback);
    }

    public void unregisterExitInfoCallback() {
        final int uid = Binder.getCallingUid();
        final int pid = Binder.getCallingPid();
        // Nothing identifies the callback except the caller's pid, so unregistering must come from
        // the same process that registered.
        if (!isSystemUid(uid)) {
            throw new SecurityException("permission denied for not system uid: " + uid);
        }
        Logger.infoAssert(TAG, "unregister exit info callback from pid " + pid + " uid " + uid);
        AppExitTracker.getInstance().unregisterObserver(pid);
    }

    public void setExitInfoConfig(Bundle bundle) {
        AppExitTracker.getInstance().updateTrackerParams(bundle);
    }

    public List<ApplicationExitInfo> getHistoryAppExitInfo() {
        final int callingUid = Binder.getCallingUid();
        final int callingPid = Binder.getCallingPid();
        if (!isSystemUid(callingUid)) {
            throw new SecurityException("permission denied for not system uid: " + callingUid);
        }
        Logger.infoAssert(TAG, "get history app exit info from pid " + callingPid + " uid " + callingUid);
        return AppExitTracker.getInstance().getExitInfoList();
    }

    private static boolean isSystemUid(int uid) {
        // getAppId strips the user part of the uid. For example, uid 1001000 in user 10 gives app
        // id 1000 and passes.
        return UserHandle.getAppId(uid) == 1000;
    }

    private void dumpSpecialStateInfo(FileDescriptor fd, PrintWriter pw, String cmd, String[] args, int from) {
        SpecialClearStatistics.getInstance().dumpClearSpecialState(fd, pw, cmd, args, from);
    }

    private void uploadSpecialStateInfo(FileDescriptor fd, PrintWriter pw, String cmd, String[] args, int from) {
        SpecialClearStatistics.getInstance().dumpUploadState(fd, pw, cmd, args, from);
    }

    /**
     * 解析进程cpu时间
     */
    public long getProcessCpuTime(int pid) {
        try {
            // Any exception, including one from creating the tracker, returns 0, so callers cannot
            // tell a failure apart from zero CPU time.
            initCpuTracker();
            return cpuTracker.getCpuTimeForPid(pid);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * 读取进程cpu实时time
     */
    public Map<Integer, Long> getCpuTimeForPids(List<Integer> pids) {
        Map<Integer, Long> cpuTimeMap = new HashMap<>();
        // Returns an empty map when CollectionUtils.isEmpty reports the list empty. Unlike
        // getProcessCpuTime, exceptions from the tracker are not caught here.
        if (CollectionUtils.isEmpty(pids)) {
            return cpuTimeMap;
        }
        initCpuTracker();
        for (Integer pid : pids) {
            // A pid listed twice keeps the value read last.
            cpuTimeMap.put(pid, cpuTracker.getCpuTimeForPid(pid));
        }
        return cpuTimeMap;
    }

    private void initCpuTracker() {
        if (cpuTracker == null) {
            cpuTracker = new ProcessCpuTracker(false);
        }
    }

    private boolean shouldSkipClear(Bundle bundle) {
        // When the kill policy flag or the low-memory flag is set, clearing is never skipped. That
        // check runs before the swap-low rules.
        if (AthenaContext.peekInstance().isPeculiarKillPolicy()
                || AthenaContext.peekInstance().isLowMemory()) {
            Logger.warn(TAG,"is export: " + AthenaContext.peekInstance().isPeculiarKillPolicy()
                    + ", is light os: " + AthenaContext.peekInstance().isLowMemory());
            return false;
        }
        // Both preferences default to true, so with no configuration a swap-low state alone is
        // enough to skip requests from these callers.
        boolean configFlag = ClearConfigHelper.getInstance()
                .getPrefBoolean("skip_to_clear_in_gamespace", true);
        String callerPackage = bundle.getString("caller_package", null);
        // Example: with swapLow true, the preference unset and the caller equal to the games
        // package, the request is skipped. The same caller with swapLow false falls through and
        // returns false.
        if (configFlag && swapLow && "com.oplus.games".equals(callerPackage)) {
            Logger.warn(TAG, "current is lmkd swap low state, caller is com.oplus.games");
            return true;
        }
        configFlag = ClearConfigHelper.getInstance()
                .getPrefBoolean("skip_to_clear_for_camera", true);
        // The second rule is the same as the first, but for any caller listed in
        // AppLists.cameraAppPackages and with its own preference key.
        if (configFlag && swapLow && AppLists.cameraAppPackages.contains(callerPackage)) {
            Logger.warn(TAG, "current is lmkd swap low state, caller is " + callerPackage);
            return true;
        }
        return false;
    }

    public void setSwapLowState(boolean swapLow) {
        // Repeating the same state does nothing, so the property is written only on a real
        // transition.
        if (this.swapLow == swapLow) {
            return;
        }
        // The new state is stored before the checks below, so shouldSkipClear sees it even when
        // the property cannot or must not be written.
        this.swapLow = swapLow;
        if (swapFreeLowPercentage == -1) {
            return;
        }
        boolean configFlag = ClearConfigHelper.getInstance()
                .getPrefBoolean("lmkd_swap_low_flag", true);
        if (!configFlag) {
            Logger.debugAssert(TAG, "not to set lmkd swap low " + swapLow);
            return;
        }
        // The level defaults to 1 and is read at the moment of the transition, not when the
        // property is written.
        int level = ClearConfigHelper.getInstance()
                .getPrefInt("lmkd_swap_low", 1);
        final boolean finalSwapLow = swapLow;
        // The property write runs on the shared background thread, not the caller's thread.
        BackgroundThread.getHandler().post(() -> setSwapLowProperty(finalSwapLow, level));
    }

    public void sendDynamicReceiverFlag(boolean flag) {
        // This method and the six forwarders below it require initInner to have created
        // dynamicReceiver.
        dynamicReceiver.onScreenStateChanged(flag);
    }

    public void sendDynamicReceiverBundle(Bundle bundle) {
        dynamicReceiver.onPackageChanged(bundle);
    }

    public void sendDynamicReceiverPair(int uid, int pid) {
        dynamicReceiver.onProcessKilled(uid, pid);
    }

    public void sendDynamicReceiverInt(int uid) {
        dynamicReceiver.onUidStopped(uid);
    }

    public void sendDynamicReceiverIntFlag(int uid, boolean start) {
        dynamicReceiver.onUidFrozen(uid, start);
    }

    public void sendDynamicReceiverIntFlagAlt(int uid, boolean start) {
        dynamicReceiver.onUidUnfrozen(uid, start);
    }

    public void unregisterDynamicReceiver() {
        // Forwards to onDateChanged on the receiver.
        dynamicReceiver.onDateChanged();
    }

    private Bundle adjustThermalBundle(Bundle bundle) {
        // A null bundle is returned as null. Only requests from the thermal control caller are
        // changed; every other bundle is returned as it is.
        if (bundle == null) {
            Logger.debugAssert(TAG, "bundle is null");
            return null;
        }
        final String callerPackage = bundle.getString("caller_package");
        if (!"com.oplus.battery.thermalcontrol".equals(callerPackage)) {
            return bundle;
        }
        // A missing level reads as -1 and is looked up like any other non-zero level.
        int level = bundle.getInt("level", -1);
        if (level == 0) { // 0 is normal level.
            Logger.debugAssert(TAG, "thermal level: " + level + " is normal, cancel thermal cleaning.");
            return bundle;
        }
        // A non-null type name replaces caller_package in the same bundle object, so the change is
        // visible to the caller that passed it in.
        final String clearTypeName = StartupFilterManager.getInstance().getClearTypeName(level);
        Logger.debugAssert(TAG, "the current thermal control level: " + level + ", clearType: "
                + clearTypeName);
        if (clearTypeName != null) {
            bundle.putString("caller_package", clearTypeName);
        }
        return bundle;
    }

    public int killByRequest(int pid, int uid, String pkgName, int level,
                             int requestFlag, int clearType, String msg, String callerPackage) {
        // Level 2 force-stops the package in the uid's user. Level 1 kills the pid with code 1001,
        // passing clearType for both reason slots. Other levels do nothing, and the method returns
        // 0 in every case.
        if (level == 2) {
            ClearSystemService.forceStop(context, pkgName, UserHandle.getUserId(uid), clearType, clearType, msg, callerPackage);
        } else if (level == 1) {
            ClearSystemService.killAndRecord(pid, uid, pkgName, 1001, clearType, clearType, msg, callerPackage);
        }
        return 0;
    }

    public int killByBundles(List<Bundle> bundles, String callerPackage) {
        // A null or empty list returns 0 without doing any work.
        if (bundles == null || bundles.isEmpty()) {
            return 0;
        }
        for (int i = 0; i < bundles.size(); i++) {
            Bundle bundle = bundles.get(i);
            // Bundle.getInt returns 0 for a missing key, so a bundle without a level takes neither
            // branch.
            int uid = bundle.getInt("uid");
            int pid = bundle.getInt("pid");
            int userId = bundle.getInt("userId");
            String pkgName = bundle.getString("packageName");
            String procName = bundle.getString("procName");
            int level = bundle.getInt("level");
            int requestFlag = bundle.getInt("reason");
            String msg = bundle.getString("note");
            if (level == 2) {
                ClearSystemService.forceStop(context, pkgName, userId, requestFlag, requestFlag, msg, callerPackage);
            } else if (level == 1) {
                // The level-1 path records the kill under the bundle's process name, not its
                // package name.
                ClearSystemService.killAndRecord(pid, uid, procName, 1001, requestFlag, requestFlag, msg, callerPackage);
            }
        }
        return 0;
    }

    public void handleStartCommand(Bundle bundle) {
        // A null bundle or an empty action is ignored before the skip check runs.
        if (bundle == null) {
            return;
        }
        String action = bundle.getString("action");
        if (TextUtils.isEmpty(action)) {
            return;
        }
        // The swap-low skip applies to every action, including deep clear and scene notifications.
        if (shouldSkipClear(bundle)) {
            Logger.warn(TAG, "skip to clear");
            return;
        }
        Logger.debugAssert(TAG, "onStartCommand action: " + action);
        if ("oplus.intent.action.REQUEST_SMART_DEEP_CLEAR".equals(action)) {
            DeepClearAction.getInstance().handleRequest(bundle);
        } else if ("oplus.intent.action.REQUEST_APP_CLEAN_RUNNING".equals(action)) {
            // Only the one-key clean request goes through thermal adjustment before it is queued.
            bundle = adjustThermalBundle(bundle);
            OnekeyClearEntry.getInstance().postIntent(bundle);
        } else if ("oplus.intent.action.REQUEST_SMART_LIGHT_CLEAR".equals(action)) {
            new SmartLightClearAction().handleEvent(bundle);
        } else if ("oplus.intent.action.REQUEST_CLEAR_SPEC_APP".equals(action)) {
            new ClearSpecAppAction().enqueue(bundle);
        } else if ("oplus.intent.action.SCENE_CHANGE_NOTIFY".equals(action)
                || "oplus.intent.action.SWITCH_REGION_CLEAR".equals(action)) {
            EvriToAction.getInstance().handleSceneBroadcast(bundle);
        }
    }

    private void publishService() {
        Logger.debugAssert(TAG, "publishService");
        // The binder wrapper is registered under "athenaservice", and the local interface is
        // registered for in-process callers; both are backed by this instance.
        publishService("athenaservice", new RemoteService(context, this));
        publishLocalService(AthenaServiceInternal.class,
                new AthenaLocalService(this));
    }

    private <T> void publishLocalService(Class<T> type, T service) {
        LocalServices.addService(type, service);
    }

    /**
     * 读取 /proc/$pid/status 文件中，指定key的值
     * 返回对应key实际内存相加
     */
    public static long getMemoryUsage(int pid) {
        // The four fields are sums reported in kB by /proc status, so the result is in kB.
        // Example: RssAnon 20000 + VmPTE 200 + VmPMD 12 + VmSwap 5000 gives 25212.
        String[] keys = {"RssAnon:", "VmPTE:", "VmPMD:", "VmSwap:"};
        return readProcLinesSum(keys, pid);
    }

    private static long readProcLinesSum(String[] keys, int pid) {
        // The values array starts zeroed and its slots follow the order of the keys.
        long[] values = new long[keys.length];
        android.os.Process.readProcLines("/proc/" + pid + "/status", keys, values);
        long result = 0;
        for (long value : values) {
            result += value;
        }
        return result;
    }

    /**
     * 读取指定进程的memory
     *
     * @param pids 进程pids
     * @return 结果
     */
    public Map<Integer,Long> getReleaseMemoryOfPids(List<Integer> pids) {
        Map<Integer,Long> pidRMap = new ArrayMap<>();
        // A null list returns an empty map.
        if(null == pids){
            return pidRMap;
        }
        for(Integer pid:pids){
            // A repeated pid is read again and overwrites its own entry, so the map holds one
            // value per distinct pid.
            pidRMap.put(pid,getMemoryUsage(pid));
        }
        for (Map.Entry<Integer, Long> entry :pidRMap.entrySet()) {
           Integer key = entry.getKey();
           Long value = entry.getValue();

        }
        Logger.debugAssert(TAG,"getReleaseMemory of "+pids.stream().map(String::valueOf).collect(Collectors.joining(",")));
        return pidRMap;
    }
}
