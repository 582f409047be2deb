/*
 * Starts the service's background work and exposes it to other processes. onCreate builds a
 * worker-thread MessageCodeHandler and schedules a delayed main-thread start-up that initializes
 * the filter, config, monitoring and statistics subsystems and then marks AthenaContext ready. It
 * also keeps retrying registration of a callback with the system process until that succeeds.
 * Through that callback the system side pushes cleanup events, clear and keep records and clear
 * results into local statistics, and reads or acknowledges abnormal memory records. Binding
 * returns a binder whose methods forward to AthenaServiceProxy. The shell dump entry point picks
 * one of the handlers registered in the constructor by its first argument.
 */
package com.oplus.athena.client;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.Log;
import android.widget.Toast;

import com.oplus.app.athena.AbnormalMemoryInfo;
import com.oplus.app.athena.ClearRecord;
import com.oplus.app.athena.IAthenaCallback;
import com.oplus.app.athena.KeepRecord;
import com.oplus.athena.R;
import com.oplus.athena.client.action.em.EmActionManager;
import com.oplus.athena.client.action.em.AbnormalEventManager;
import com.oplus.athena.client.action.oplusguardelf.DisplayMigrationHelper;
import com.oplus.athena.client.action.oplusguardelf.ScreenOffConfig;
import com.oplus.athena.client.action.oplusguardelf.GuardElfManager;
import com.oplus.athena.client.action.oplusguardelf.WhitelistManager;
import com.oplus.athena.client.report.startup.StartupInfoMonitoringManager;
import com.oplus.athena.client.report.startup.StartupStats;
import com.oplus.athena.interaction.IAthenaKillCallback;
import com.oplus.athena.interaction.IAthenaKillerManager;
import com.oplus.util.OplusUnitConversionUtils;

import app.boot.ProcessCacheManager;
import app.boot.QuickBootManager;

import app.clear.ClearConfigHelper;
import app.clear.ConfigParserRegistry;
import app.clear.StartupFilterManager;
import app.config.parser.ConfigLoader;

import app.hans.HansAppManager;
import app.hans.HansController;

import app.helper.DependUtils;
import app.helper.DeepThinkerClient;
import app.helper.NativeMethodWrapper;

import app.athena.AthenaServiceProxy;

import app.util.CollectionUtils;
import app.util2.Logger;
import app.memory3.DcsStatistics;
import app.cache.stats.AppStatusStats;
import app.clear.stats.ClearStatsReporter;
import app.shrink.BrivotroManager;
import app.filter.CommonFilterList;
import util.callbacks.CommandAction;
import debug.DebugSwitch;
import debug.KmallocDebugger;
import debug.DebugMonitor;
import monitor.EventMonitor;
import app.system.SystemAppsHelper;
import athena.core.AthenaContext;
import dexopt.DexoptRecordAction;
import quarilor.DecisionMakerConfigParser;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AthenaService extends Service {

    /**
     * Bundle key that holds an intent action. onStartCommand writes it into the intent extras, and
     * handleClearResult reads it from clear-result bundles.
     */
    private static final String ACTION = "action";
    private static final String TAG = "AthenaService";

    /**
     * Dump command table keyed by the first dump argument. It is filled once in the constructor
     * and read under its own lock in dump. Keys match exactly and case-sensitively.
     */
    private final Map<String, CommandAction> commandHandlers = new ArrayMap<>();
    /**
     * Handler on the athena_handler_t worker thread. It is null until onCreate builds it, so
     * nothing that posts to it may run before onCreate.
     */
    private MessageCodeHandler messageHandler;
    /**
     * Set to the service itself at the start of onCreate. Handlers that read it need onCreate to
     * have run first.
     */
    private Context context;

    public AthenaService() {
        // Runs before onCreate, while context is still null. The registered lambdas read context
        // only when a command executes, not at registration.
        registerDumpCommands();
    }

    /**
     * Routes a clear-result bundle from the system-side callback by its action string. A null
     * bundle or an empty action is logged and dropped. Only the running-app clean action is
     * handled. Its toast work is posted to messageHandler, so it runs on the worker thread rather
     * than on the binder thread that called in.
     */
    private void handleClearResult(Bundle bundle) {
        if (bundle == null) {
            Logger.error(TAG, "reportClearResult bundle is null");
            return;
        }
        String action = bundle.getString(ACTION);
        if (TextUtils.isEmpty(action)) {
            Logger.error(TAG, "reportClearResult action is null");
            return;
        }

        switch (action) {
            case "oplus.intent.action.REQUEST_APP_CLEAN_RUNNING":
                this.messageHandler.post(() -> postClearResult(bundle));
                break;
            default:
                Logger.error(TAG, "reportClearResult unknown action:" + action);
                break;
        }
    }

    private void dumpAudioInfo(FileDescriptor fd, PrintWriter writer,
                               String cmd, String[] args, int startIndex) {
        writer.println("##### [dump Audio Info list] ######");
        SystemAppsHelper.dump(writer);
    }

    private void dumpCacheConfig(FileDescriptor fd, PrintWriter writer,
                                 String cmd, String[] args, int startIndex) {
        ProcessCacheManager.getInstance().dump(writer);
    }

    private void dumpClearConfig(FileDescriptor fd, PrintWriter writer,
                                 String cmd, String[] args, int startIndex) {
        // Passes the full argument array and startIndex through, so the helper parses its own
        // sub-arguments after the command name.
        ClearConfigHelper.getInstance().dumpClearPolicies(fd, writer, cmd, args, startIndex);
    }

    private void dumpConfig(FileDescriptor fd, PrintWriter writer, String cmd, String[] args,
                            int startIndex) {
        ClearConfigHelper.getInstance().dump(writer);
    }

    private void dumpDcsConfig(FileDescriptor fd, PrintWriter writer, String cmd, String[] args,
                               int startIndex) {
        writer.println("##### [dump dcs config] ######");
        ConfigParserRegistry.getInstance().dump(writer);
    }

    private void dumpUnknownCommand(FileDescriptor fd, PrintWriter writer, String cmd,
                                    String[] args, int startIndex) {
        // Fallback that dump uses for any command with no entry in commandHandlers. It only echoes
        // the unknown name.
        String builder = "Error! unknown cmd [" + cmd + "]";
        writer.println(builder);
        writer.println();
    }

    private void dumpEm(FileDescriptor fd, PrintWriter writer, String cmd, String[] args,
                        int startIndex) {
        // EmActionManager receives the raw command and arguments and does its own sub-command
        // dispatch.
        EmActionManager.getInstance().dispatchCommand(fd, writer, cmd, args, startIndex);
    }

    private void dumpFeatureConfig(FileDescriptor fd, PrintWriter writer, String cmd,
                                   String[] args, int startIndex) {
        ClearConfigHelper.getInstance().dumpFeatureConfig(writer);
    }

    private void dumpFilterList(FileDescriptor fd, PrintWriter writer, String cmd, String[] args,
                                int startIndex) {
        StartupFilterManager.getInstance().dumpFilterState(fd, writer, cmd, args, startIndex);
    }

    private void dumpWhitelist(FileDescriptor fd, PrintWriter writer, String cmd, String[] args,
                               int startIndex) {
        // Reads context, so this command works only after onCreate has set it.
        WhitelistManager.getInstance(context).dump(writer);
    }

    private void dumpHans(FileDescriptor fd, PrintWriter writer, String cmd, String[] args,
                          int startIndex) {
        HansAppManager.getInstance().dump(fd, writer, cmd, args, startIndex);
    }

    private void dumpLauncher(FileDescriptor fd, PrintWriter writer, String cmd, String[] args,
                              int startIndex) {
        // Resolves the launcher package for the user id returned by getCurrentUser and prints
        // whatever name comes back.
        String launcherName = DependUtils.getLauncherPackage(context,
                NativeMethodWrapper.getCurrentUser());
        writer.println("launcher: " + launcherName);
    }

    private void dumpQuarilor(FileDescriptor fd, PrintWriter writer, String cmd, String[] args,
                            int startIndex) {
        writer.println("athena support quarilor 1.0");
    }

    private void dumpPsiInfo(FileDescriptor fd, PrintWriter writer, String cmd, String[] args,
                             int startIndex) {
        ClearConfigHelper.getInstance().dumpPsiInfo(fd, writer, cmd, args, startIndex);
    }

    private void dumpScreenOffRestrict(FileDescriptor fd, PrintWriter writer,
                                       String cmd, String[] args, int startIndex) {
        // The restrict list is loaded through ScreenOffConfig from screenoff_restrict.xml each
        // time this command runs. Its entries are printed on indented lines, followed by the
        // default boot whitelist from CommonFilterList.
        List<String> screenOffList = ScreenOffConfig.getInstance().load(
                "screenoff_restrict.xml");
        writer.println("screenOffRestrict:");
        for (int i = 0; i < screenOffList.size(); i++) {
            writer.println("    " + screenOffList.get(i));
        }
        writer.println("");
        writer.println("bootWhiteList:");
        List<String> bootWhiteList = CommonFilterList.getDefaultPackages();
        for (int i = 0; i < bootWhiteList.size(); i++) {
            writer.println("    " + bootWhiteList.get(i));
        }
    }

    private void dumpShrinkFile(FileDescriptor fd, PrintWriter writer, String cmd, String[] args,
                                int startIndex) {
        BrivotroManager.getInstance().dump(fd, writer, cmd, args, startIndex);
    }

    private void dumpXmlInfo(FileDescriptor fd, PrintWriter writer, String cmd, String[] args,
                             int startIndex) {
        DecisionMakerConfigParser.dumpXmlInfo(fd, writer, cmd, args, startIndex);
    }

    private void dumpMigrateDisplayList(FileDescriptor fd, PrintWriter writer,
                                        String cmd, String[] args, int startIndex) {
        // The list is fetched for this context, written to the log and echoed to the dump output
        // in its default string form.
        List<String> migrateDisplayList = DisplayMigrationHelper.getMigrateDisplayList(
                this.context);
        Logger.debugAssert(TAG, "listMigrateDisplay = " + migrateDisplayList);
        writer.println("listMigrateDisplay: " + migrateDisplayList);
    }

    private void dumpWallpaperPkg(FileDescriptor fd, PrintWriter writer,
                                  String cmd, String[] args, int startIndex) {
        String wallpaperPkg = DisplayMigrationHelper.getWallpaperPkg(this.context);
        writer.println("getWallpaperPkg: " + wallpaperPkg);
    }

    /**
     * First start-up stage, run from InitHandler message 100 just before initOther2.
     * StartupFilterManager receives messageHandler, which onCreate has already built by the time
     * the one-second delayed message fires. EventMonitor is initialized here so that initOther2
     * can start it afterwards. Elapsed wall-clock milliseconds are logged.
     */
    private void initBootUp2() {
        long startTime = System.currentTimeMillis();
        StartupFilterManager.getInstance().init(messageHandler);
        // Every config file into its store, after the carrier lists the system config parser merges in.
        ConfigLoader.getInstance().init();
        EventMonitor.getInstance().init();
        // Dynamic broadcast registration comes after config loading and monitor init, and it is
        // given this service and messageHandler.
        new AthenaDynamicReceiver(this, messageHandler).start();
        Logger.info(TAG, "handle initBootUp() done use time: "
                + (System.currentTimeMillis() - startTime) + "ms");
    }

    /**
     * Binds each command name to its dump method. Example: a dump call with args {"debug_em",
     * "true"} selects the debug_em entry, and dump passes startIndex 1, so dumpEmDebug reads
     * "true" and enables the logger switch.
     */
    private void registerDumpCommands() {
        commandHandlers.put("em", (fd, writer, cmd, args, startIndex) -> {
            dumpEm(fd, writer, cmd, args, startIndex);
        });
        commandHandlers.put("filter_list",
                (fd, writer, cmd, args, startIndex) -> {
                    dumpFilterList(fd, writer, cmd, args, startIndex);
                });
        commandHandlers.put("debug_prockiller",
                (fd, writer, cmd, args, startIndex) -> {
                    dumpProcKillerDebug(fd, writer, cmd, args, startIndex);
                });
        commandHandlers.put("debug_guardelf",
                (fd, writer, cmd, args, startIndex) -> {
                    dumpGuardelfDebug(fd, writer, cmd, args, startIndex);
                });
        commandHandlers.put("debug_em",
                (fd, writer, cmd, args, startIndex) -> {
                    dumpEmDebug(fd, writer, cmd, args, startIndex);
                });
        commandHandlers.put("screenOffRestrict",
                (fd, writer, cmd, args, startIndex) -> {
                    dumpScreenOffRestrict(fd, writer, cmd, args, startIndex);
                });
        commandHandlers.put("whitelist",
                (fd, writer, cmd, args, startIndex) -> {
                    dumpWhitelist(fd, writer, cmd, args, startIndex);
                });
        commandHandlers.put("hans",
                (fd, writer, cmd, args, startIndex) -> {
                    dumpHans(fd, writer, cmd, args, startIndex);
                });
        commandHandlers.put("config", (fd, writer, cmd, args, startIndex) -> {
            dumpConfig(fd, writer, cmd, args, startIndex);
        });
        commandHandlers.put("feature_config",
                (fd, writer, cmd, args, startIndex) -> {
                    dumpFeatureConfig(fd, writer, cmd, args, startIndex);
                });
        commandHandlers.put("audio_info",
                (fd, writer, cmd, args, startIndex) -> {
                    dumpAudioInfo(fd, writer, cmd, args, startIndex);
                });
        commandHandlers.put("dcs_config",
                (fd, writer, cmd, args, startIndex) -> {
                    dumpDcsConfig(fd, writer, cmd, args, startIndex);
                });
        commandHandlers.put("dcs_upload_debug",
                (fd, writer, cmd, args, startIndex) -> {
                    dumpDcsUploadDebug(fd, writer, cmd, args, startIndex);
                });
        commandHandlers.put("screenonWakelockNotify",
                (fd, writer, cmd, args, startIndex) -> {
                    dumpScreenOnWakelockNotify(fd, writer, cmd, args, startIndex);
                });
        commandHandlers.put("migrateDisplayList",
                (fd, writer, cmd, args, startIndex) -> {
                    dumpMigrateDisplayList(fd, writer, cmd, args, startIndex);
                });
        commandHandlers.put("quarilor",
                (fd, writer, cmd, args, startIndex) -> {
                    dumpQuarilor(fd, writer, cmd, args, startIndex);
                });
        commandHandlers.put("isPhoneInCall",
                (fd, writer, cmd, args, startIndex) -> {
                    dumpIsPhoneInCall(fd, writer, cmd, args, startIndex);
                });
        commandHandlers.put("getWallpaperPkg",
                (fd, writer, cmd, args, startIndex) -> {
                    dumpWallpaperPkg(fd, writer, cmd, args, startIndex);
                });
        // The key includes the trailing colon, so the command must be given as launcher: to match.
        commandHandlers.put("launcher:",
                (fd, writer, cmd, args, startIndex) -> {
                    dumpLauncher(fd, writer, cmd, args, startIndex);
                });
        commandHandlers.put("quickboot",
                (fd, writer, cmd, args, startIndex) -> {
                    dumpQuickBoot(fd, writer, cmd, args, startIndex);
                });
        commandHandlers.put("cache_config",
                (fd, writer, cmd, args, startIndex) -> {
                    dumpCacheConfig(fd, writer, cmd, args, startIndex);
                });
        commandHandlers.put("psi_info",
                (fd, writer, cmd, args, startIndex) -> {
                    dumpPsiInfo(fd, writer, cmd, args, startIndex);
                });
        commandHandlers.put("clear_config",
                (fd, writer, cmd, args, startIndex) -> {
                    dumpClearConfig(fd, writer, cmd, args, startIndex);
                });
        commandHandlers.put("xmlinfo",
                (fd, writer, cmd, args, startIndex) -> {
                    dumpXmlInfo(fd, writer, cmd, args, startIndex);
                });
        commandHandlers.put("shrink_file",
                (fd, writer, cmd, args, startIndex) -> {
                    dumpShrinkFile(fd, writer, cmd, args, startIndex);
                });
    }

    /**
     * Second start-up stage, run right after initBootUp2 on the main thread. It registers the
     * stats collectors and starts EventMonitor, which initBootUp2 initialized.
     */
    private void initOther2() {
        long startTime = System.currentTimeMillis();
        ProcessCacheManager.getInstance().register();
        DcsStatistics.getInstance().register();

        EventMonitor.getInstance().start();
        GuardElfManager.getInstance(this.context).init();
        // Kmalloc debugging and DebugMonitor start only when DebugSwitch.enabled is set. onDestroy
        // checks the same switch before stopping DebugMonitor.
        if (DebugSwitch.enabled) {
            KmallocDebugger.getInstance().init();
            DebugMonitor.getInstance().start();
        }
        // Hans data and EmActionManager start only when the process user id is 0, so instances
        // running for other users skip them.
        if (NativeMethodWrapper.getMyUserId() == 0) {
            HansAppManager.getInstance().initData();
            EmActionManager.getInstance().start();
        }
        DexoptRecordAction.getInstance().register();
        QuickBootManager.getInstance().start();
        daldelia.SyveFenFacade.getInstance().start();
        BrivotroManager.getInstance().register();
        Logger.debugAssert(TAG, "initOther() done use time: "
                + (System.currentTimeMillis() - startTime) + "ms");
    }

    private void dumpIsPhoneInCall(FileDescriptor fd, PrintWriter writer, String cmd,
                                   String[] args, int startIndex) {
        // Prints whatever isTelecomRunning reports for this context, without further checks.
        boolean phoneInCall = DependUtils.isTelecomRunning(this.context);
        writer.println("isPhoneInCall: " + phoneInCall);
    }

    private void postClearResult(Bundle bundle) {
        showMemoryCleanResult(bundle);
    }

    /**
     * Posted first to messageHandler in onCreate, so it runs on the worker thread ahead of
     * callback registration. The returned version value is not used here.
     */
    private void logAlgorithmPlatformVersion() {
        DeepThinkerClient.getInstance(this.context)
                .getDeepThinkerManager()
                .getAlgorithmPlatformVersion();
    }

    /**
     * Expects exactly two args: args[0] is the command name and args[1] the package, read by
     * absolute index rather than startIndex. Example: {"screenonWakelockNotify", "com.example"}
     * sends the notify for com.example and prints "cmd done.", while three args print the length
     * error.
     */
    private void dumpScreenOnWakelockNotify(FileDescriptor fd, PrintWriter writer,
                                            String cmd, String[] args, int startIndex) {
        if (args.length != 2) {
            writer.println("args length error. ignore");
            return;
        }

        final boolean debugEnabled =
                NativeMethodWrapper.getBooleanSystemProperty(
                        "sys.deepsleep.allow.debug", false);
        // Acts only when the system property sys.deepsleep.allow.debug is true. The default is
        // false, so an unset property refuses the command.
        if (!debugEnabled) {
            writer.println("cmd not allowed");
            return;
        }
        final String pkg = args[1];
        com.oplus.athena.client.action.oplusguardelf.EventMonitor.getInstance(this.context)
                .sendScreenOnWakeLockNotify(pkg);
        writer.println("cmd done.");
    }

    private void dumpDcsUploadDebug(FileDescriptor fd, PrintWriter writer, String cmd,
                                    String[] args, int startIndex) {
        // Reads the flag at startIndex, which is 1 from dump. Boolean.parseBoolean gives true only
        // for "true" in any letter case, so any other text turns upload debug off. If the argument
        // is absent, the array access throws and dump prints the stack trace.
        boolean dcsUploadDebug = Boolean.parseBoolean(args[startIndex]);
        writer.println("### Enable more Dcs upload debug log: " + dcsUploadDebug);
        DcsStatistics.getInstance().setUploadEnabled(dcsUploadDebug);
    }

    private void dumpEmDebug(FileDescriptor fd, PrintWriter writer, String cmd, String[] args,
                             int startIndex) {
        // Same argument rule as dumpDcsUploadDebug; this flag sets Logger's error switch.
        boolean emDebug = Boolean.parseBoolean(args[startIndex]);
        writer.println("### Enable more em debug log: " + emDebug);
        Logger.setErrorEnabled(emDebug);
    }

    private void dumpGuardelfDebug(FileDescriptor fd, PrintWriter writer,
                                   String cmd, String[] args, int startIndex) {
        // Same argument rule as dumpDcsUploadDebug; this flag sets Logger's trace switch.
        boolean guardelfDebug = Boolean.parseBoolean(args[startIndex]);
        writer.println("### Enable more guardelf debug log: " + guardelfDebug);
        Logger.setTraceEnabled(guardelfDebug);
    }

    private void dumpProcKillerDebug(FileDescriptor fd, PrintWriter writer, String cmd,
                                     String[] args, int startIndex) {
        // Same argument rule as dumpDcsUploadDebug; this flag sets Logger's debug switch.
        boolean enable = Boolean.parseBoolean(args[startIndex]);
        writer.println("### Enable more prockill debug log: " + enable);
        Logger.setDebugEnabled(enable);
    }

    private void dumpQuickBoot(FileDescriptor fd, PrintWriter writer, String cmd, String[] args,
                               int startIndex) {
        writer.println("####athena QuickBootConfig####");
        // The header is printed first, then QuickBootManager handles the remaining arguments from
        // startIndex onward.
        QuickBootManager.getInstance().handleShellCommand(fd, writer, cmd, args, startIndex);
    }

    /**
     * Runs on the worker thread via handleClearResult. The released amount defaults to 0 when the
     * key is missing, and its converted value fills the placeholder of memery_clean_result.
     */
    private void showMemoryCleanResult(Bundle bundle) {
        long releaseMem = bundle.getLong(
                "releaseMem", 0L);
        String result = new OplusUnitConversionUtils(context).getUnitValue(releaseMem);
        String toastStr =
                String.format(
                        context.getResources().getString(R.string.memery_clean_result), result);
        // The threshold is the memory_display_threshold pref (default 5) times 1024 times 1024.
        // Below it, the empty-result tip replaces the formatted text. With the default, the
        // threshold is 5242880: a releaseMem of 3000000 shows the empty tip, while 6000000 shows
        // the formatted result.
        if (releaseMem
                < ClearConfigHelper.getInstance()
                .getPrefInt("memory_display_threshold", 5)
                * 1024L
                * 1024L) {
            toastStr = context.getResources().getString(R.string.memory_clean_empty_tips);
        }
        Toast.makeText(context, toastStr, Toast.LENGTH_SHORT).show();
    }

    /**
     * Shell dump entry point. Null or empty args print an error and stop. Otherwise args[0]
     * selects the handler, and the handler's own arguments start at index 1. Any exception a
     * handler throws, including one from a missing argument, is caught and written to the output
     * with its stack trace.
     */
    @Override
    protected void dump(FileDescriptor fd, PrintWriter writer, String[] args) {
        if (args == null || args.length < 1) {
            writer.println("Error, empty arguments");
            writer.println();
            return;
        }
        String cmd = args[0];
        try {
            // The lock covers execution as well as lookup, so concurrent dump calls run their
            // handlers one at a time.
            synchronized (commandHandlers) {
                // getOrDefault supplies dumpUnknownCommand for names with no entry, so every
                // non-empty call produces some output.
                commandHandlers
                        .getOrDefault(cmd,
                                (fdStatus, writerStatus, cmdStatus, argsStatus, startIndex) ->
                                        dumpUnknownCommand(fdStatus, writerStatus,
                                                cmdStatus, argsStatus, startIndex))
                        .execute(fd, writer, cmd, args, 1);
            }
        } catch (Exception e) {
            writer.println("dump cmd[" + cmd + "], get error: " + Log.getStackTraceString(e));
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        Logger.info(TAG, "onBind intent:" + intent);
        // Each bind gets a new OKillerBinder. It has no fields, so every instance forwards to the
        // same AthenaServiceProxy state.
        return new OKillerBinder();
    }

    @Override
    public void onCreate() {
        // Set before anything below schedules work that reads context.
        this.context = this;
        super.onCreate();

        // InitHandler uses the no-argument Handler constructor inside onCreate, so it binds to the
        // main thread looper. Message 100 runs both start-up stages after 1 s, and message 101
        // requests a GC after 280 s.
        Handler initHandler = new InitHandler();
        initHandler.sendEmptyMessageDelayed(100, 1000L);
        initHandler.sendEmptyMessageDelayed(101, 280000L);

        // The worker thread must be started before its looper is handed to MessageCodeHandler. It
        // is created after the delayed messages are queued, but well before the 1 s message can
        // run.
        final HandlerThread handlerThread = new HandlerThread("athena_handler_t");
        handlerThread.start();
        this.messageHandler = new MessageCodeHandler(handlerThread.getLooper());

        this.messageHandler.post(this::logAlgorithmPlatformVersion);
        // Registration retries: if registerAthenaCallback returns false, the anonymous Runnable
        // reposts itself one second later and tries again, with no limit. Only after a successful
        // registration is the config copy pushed to the system process.
        this.messageHandler.post(
                new Runnable() {
                    @Override
                    public void run() {
                        if (!AthenaServiceProxy.registerAthenaCallback(
                                new IAthenaCallback.Stub() {

                                    @Override
                                    public void collectAbnormalCleanupInfo(Bundle bundle) {
                                        try {
                                            Logger.debugAssert(TAG, "collectAbnormalCleanupInfo");
                                            DcsStatistics.getInstance().addEventFromBundle(bundle);
                                        } catch (Exception e) {
                                            Logger.errorThrowable(TAG,
                                                    "collectAbnormalCleanupInfo get error: ", e);
                                        }
                                    }

                                    @Override
                                    public List<AbnormalMemoryInfo> getAbnormalMemoryInfos() {
                                        Logger.debugAssert(TAG, "getAbnormalMemoryInfos");
                                        try {
                                            return AbnormalEventManager.getInstance()
                                                    .getAbnormalMemoryInfos();
                                        } catch (Exception e) {
                                            Logger.errorThrowable(TAG,
                                                    "getAbnormalMemoryInfos get error: ", e);
                                        }
                                        return new ArrayList<>();
                                    }

                                    @Override
                                    public boolean hasAbnormalMemoryInfo() {
                                        try {
                                            Logger.debugAssert(TAG, "hasAbnormalMemoryInfo");
                                            List<AbnormalMemoryInfo> pendingMemoryInfos =
                                                    AbnormalEventManager.getInstance()
                                                            .getAbnormalMemoryInfos();
                                            return !CollectionUtils.isEmpty(pendingMemoryInfos);
                                        } catch (Exception e) {
                                            Logger.errorThrowable(TAG,
                                                    "hasAbnormalMemoryInfo get error: ", e);
                                        }
                                        return false;
                                    }

                                    @Override
                                    public void markHandledAbnormalMemoryInfo(
                                            List<AbnormalMemoryInfo> abnormalMemoryInfoList) {
                                        try {
                                            Logger.debugAssert(TAG,
                                                    "markHandledAbnormalMemoryInfo");
                                            AbnormalEventManager.getInstance()
                                                    .markHandled(abnormalMemoryInfoList);
                                        } catch (Exception e) {
                                            Logger.errorThrowable(TAG,
                                                    "markHandledAbnormalMemoryInfo get error: ", e);
                                        }
                                    }

                                    @Override
                                    public void report(ClearRecord record, KeepRecord stat) {
                                        try {
                                            StartupStats.getInstance().recordClears(record);
                                            AppStatusStats.getInstance().onClearRecord(record);
                                            AppStatusStats.getInstance().onKeepRecord(stat);

                                            ClearStatsReporter.getInstance().recordClear(record, stat);
                                        } catch (Exception e) {
                                            Logger.errorThrowable(TAG,
                                                    "report get error: ", e);
                                        }
                                    }

                                    @Override
                                    public void reportClearResult(Bundle bundle) {
                                        try {
                                            handleClearResult(bundle);
                                        } catch (Exception e) {
                                            Logger.errorThrowable(TAG,
                                                    "dealClearResult get error: ", e);
                                        }
                                    }
                                },
                                AthenaService.this.context.getPackageName())) {
                            messageHandler.postDelayed(this, 1000);
                            return;
                        }

                        // Registration has already succeeded here. A null config copy is logged
                        // and not retried, and the Runnable ends.
                        Bundle configBundle = AthenaContext.peekInstance().getConfigCopy();
                        if (configBundle != null) {
                            AthenaServiceProxy.putPluginConfig(configBundle);
                            Logger.debugAssert(TAG, "successfully notify config bundle to system process.");
                        } else {
                            Logger.error(TAG, "configBundle is null.");
                        }
                    }
                });
    }

    @Override
    public void onDestroy() {
        // Stops the Hans file observer and unregisters the startup info observer. DebugMonitor is
        // stopped only under the same DebugSwitch condition that started it in initOther2.
        super.onDestroy();
        HansController.getInstance(this.context).stopFileObserver();
        StartupInfoMonitoringManager.getInstance().unregisterObserver();

        if (DebugSwitch.enabled) {
            DebugMonitor.getInstance().stop();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is only logged. In every case the return value comes from the base
        // Service.
        if (intent == null) {
            Logger.error(TAG, "onStartCommand intent == null");
            return super.onStartCommand(intent, flags, startId);
        }
        Logger.info(TAG, "onStartCommand action: " + intent.getAction());
        // Copies the action into the extras under ACTION, so the extras bundle alone carries it to
        // handleIntentExtras.
        intent.putExtra(ACTION, intent.getAction());
        AthenaServiceProxy.handleIntentExtras(intent.getExtras());
        return super.onStartCommand(intent, flags, startId);
    }

    private class InitHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Holds a partial wake lock with a 200 ms timeout while start-up runs. acquire
                // with a timeout releases on its own, so no release call follows.
                case 100: {
                    PowerManager.WakeLock wakeLock =
                            AthenaContext.peekInstance()
                                    .getPowerManager()
                                    .newWakeLock(
                                            PowerManager.PARTIAL_WAKE_LOCK,
                                            "athena:service_wakelock_tag");
                    wakeLock.acquire(200L);
                    initBootUp2();
                    initOther2();
                    // Ready is set only after both stages finish. AthenaStaticReceiver defers
                    // broadcasts that arrive before this point.
                    AthenaContext.peekInstance().setReady(true);
                    break;
                }
                // Fires once, 280 s after onCreate, on the main thread.
                case 101: {
                    Logger.info(TAG, "trigger gc");
                    Runtime.getRuntime().gc();
                    break;
                }
                default: {
                    Logger.info(TAG, "InitHandler default.");
                    break;
                }
            }
        }
    }

    /**
     * Binder returned from onBind. Each method forwards to AthenaServiceProxy with no local
     * checks, and the register and unregister calls wrap the caller's callback first.
     */
    static class OKillerBinder extends IAthenaKillerManager.Stub {

        /**
         * Adapts the interaction-package IAthenaKillCallback to the app-package stub type that
         * AthenaServiceProxy accepts. It forwards each of the three events unchanged, and a
         * RemoteException from the wrapped callback propagates to whoever invoked the stub.
         */
        static class AthenaKillCallback extends com.oplus.app.IAthenaKillCallback.Stub {
            private final IAthenaKillCallback mCallback;

            public AthenaKillCallback(IAthenaKillCallback callback) {
                mCallback = callback;
            }

            @Override
            public void onAppKilled(Bundle bundle) throws RemoteException {
                Logger.error(TAG, "onAppKilled");
                mCallback.onAppKilled(bundle);
            }

            @Override
            public void onAthenaCleanup(List<Bundle> bundleList) throws RemoteException {
                Logger.error(TAG, "onAthenaCleanup");
                mCallback.onAthenaCleanup(bundleList);
            }

            @Override
            public void onClearParamChanged() throws RemoteException {
                Logger.error(TAG, "onClearParamChanged");
                mCallback.onClearParamChanged();
            }
        }

        @Override
        public boolean enoughStorageSpace() {
            return AthenaServiceProxy.enoughStorageSpace();
        }

        @Override
        public List<String> getActiveAppList() {
            return AthenaServiceProxy.getActiveAppList();
        }

        @Override
        public List<Bundle> getAthenaCleanupInfo(boolean onlyLastClear) {
            return AthenaServiceProxy.getAthenaCleanupInfo(onlyLastClear);
        }

        @Override
        public String getClearParamInfo(int type) {
            return AthenaServiceProxy.getClearParamInfo(type);
        }

        @Override
        public int getNandSwapCurrentSwapSize() {
            return AthenaServiceProxy.getNandSwapCurrentSwapSize();
        }

        @Override
        public int getNandSwapDefaultGear(int mode) {
            return AthenaServiceProxy.getNandSwapDefaultGear(mode);
        }

        @Override
        public List<String> getNandSwapGearRange(int mode) {
            return AthenaServiceProxy.getNandSwapGearRange(mode);
        }

        @Override
        public String getSupportFeatureVersion(String info) {
            return AthenaServiceProxy.getSupportFeatureVersion(info);
        }

        @Override
        public List<String> getWhiteList(int type) {
            return AthenaServiceProxy.getWhiteList(type);
        }

        @Override
        public boolean isRecentlyUsedApp(String pkgName) {
            return AthenaServiceProxy.isRecentlyUsedApp(pkgName);
        }

        @Override
        public void registerAthenaInfoCallback(IAthenaKillCallback callback, String caller) {
            // The calling uid and pid are read inside the incoming transaction, where Binder
            // reports the remote caller. They are only logged.
            int callerUid = Binder.getCallingUid();
            Logger.debugAssert(
                    TAG,
                    "register athena info callback, callerPid : "
                            + Binder.getCallingPid()
                            + " callerUid: "
                            + callerUid
                            + " caller: "
                            + caller);
            AthenaServiceProxy.registerAthenaInfoCallback(
                    new AthenaKillCallback(callback), caller);
        }

        @Override
        public void registerAthenaKillInfo(IAthenaKillCallback callback, String caller) {
            AthenaServiceProxy.registerAthenaKillInfo(
                    new AthenaKillCallback(callback), caller);
        }

        @Override
        public void unregisterAthenaInfoCallback(IAthenaKillCallback callback, String caller) {
            Logger.debugAssert(
                    TAG,
                    "unRegister athena info callback, callerPid : "
                            + Binder.getCallingPid()
                            + " callerUid: "
                            + Binder.getCallingUid()
                            + " caller: "
                            + caller);
            AthenaServiceProxy.unregisterAthenaInfoCallback(
                    new AthenaKillCallback(callback), caller);
        }

        @Override
        public void unregisterAthenaKillInfo(IAthenaKillCallback killInfoCallback, String caller) {
            AthenaServiceProxy.unregisterAthenaKillInfo(
                    new AthenaKillCallback(killInfoCallback), caller);
        }
    }
}
