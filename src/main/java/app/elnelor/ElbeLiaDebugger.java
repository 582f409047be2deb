/*
 * Singleton that runs a memory debugger controller on its own handler thread, decides from build
 * type and configuration flags whether it should run, and exposes shell sub-commands that forward
 * to the controller. Event-bus actions and the screen-off broadcast become messages on the debug
 * handler, whose handleMessage calls into the controller; message 13 re-arms itself through
 * scheduleNextDump, forming a periodic cycle. debugThread, debugHandler and debugController are
 * torn down together by stopDebugger, so every command and callback checks them for null. Most
 * commands also require the sys.em.mem.test.mode system property.
 */
package app.elnelor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemProperties;
import android.util.ArrayMap;

import util.callbacks.CommandAction;
import app.clear.MemConfig;
import athena.core.AthenaContext;
import elbelia.debugger.BaseDebugger;
import elbelia.debugger.ElbeLiaTestDebugger;
import elbelia.debugger.VersionDebugController;
import scene.AppEventBus;
import app.helper.NativeMethodWrapper;
import app.listener.ActionCallback;
import app.util2.Logger;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.List;
import java.util.Map;

public class ElbeLiaDebugger implements ActionCallback {

    /**
     * Created by startDebugThread or initDebugger and nulled by stopDebugger; the handler is bound
     * to this thread's looper, so controller calls made from messages run here.
     */
    private HandlerThread debugThread;
    private Handler debugHandler;

    /**
     * Holder idiom: the JVM initializes INSTANCE on the first getInstance call, thread-safely, so
     * the constructor, which may start a thread, runs once.
     */
    private static class InstanceHolder {
        @SuppressLint("StaticFieldLeak")
        private static final ElbeLiaDebugger INSTANCE = new ElbeLiaDebugger();
    }

    /**
     * Sub-command name to handler; dispatchSubCommand does its lookup and runs the handler under a
     * lock on this map.
     */
    private final Map<String, CommandAction> commandHandlers = new ArrayMap<>();

    /**
     * Null whenever the debugger is not running; createDebugController picks the concrete type.
     */
    private BaseDebugger debugController = null;

    /**
     * Read when the singleton is built, so AthenaContext must already have an instance by the
     * first getInstance call.
     */
    private final Context appContext = AthenaContext.peekInstance().getContext();

    /**
     * Starting here schedules no dump; the periodic cycle first begins when event 7 arrives.
     */
    private ElbeLiaDebugger() {
        registerCommands();
        if (shouldUseDebugger()) {
            startDebugging();
        }
    }

    /**
     * Every handler takes (fd, writer, cmd, args, index), where index points at the first argument
     * after the sub-command name.
     */
    private void registerCommands() {
        commandHandlers.put("dump_list", this::dumpList);
        commandHandlers.put("raise_olc_exception", this::raiseOlcException);
        commandHandlers.put("enable_debug", this::enableDebug);
        commandHandlers.put("dump_malloc_debug", this::dumpMallocDebug);
        commandHandlers.put("append_dump_app", this::appendDumpApp);
        commandHandlers.put("elbelia_switch_status", this::elbeliaSwitchStatus);
        commandHandlers.put("set_skip_give_up_dump", (fd, writer, cmd, args, index)
                -> setSkipGiveUpDump(fd, writer, cmd, args, index));
        commandHandlers.put("force_enable_debugger", (fd, writer, cmd, args, index)
                -> forceEnableDebugger(fd, writer, cmd, args, index));
        commandHandlers.put("add_frozen_white_list", this::addFrozenWhiteList);
        commandHandlers.put("svelte_for_health", this::svelteForHealth);
        commandHandlers.put("dump_config", this::dumpConfig);
    }

    /**
     * Always makes a new thread and handler, whereas initDebugger reuses whichever already exist.
     */
    private void startDebugThread() {
        debugThread = new HandlerThread("em_debug_action_t");
        debugThread.start();
        debugHandler = new DebugHandler(debugThread.getLooper());
    }

    /**
     * Test builds (svelte libc hooks or either test-version property) and pre builds run by
     * default, basic builds do not, and any other build never runs; each default can be overridden
     * by its MemConfig flag.
     */
    private boolean shouldUseDebugger() {
        if (isSvelteHooksEnabled() || isElbeliaTestVersion()) {
            return MemConfig.getInstance().getFlag("em_debugger_version_switch_for_mem_leak_test_version", true);
        }
        if (AthenaContext.peekInstance().isPreVersion()) {
            return MemConfig.getInstance().getFlag("em_debugger_version_switch_for_version_pre", true);
        } else if (AthenaContext.peekInstance().isBasicVersion()) {
            return MemConfig.getInstance().getFlag("em_debugger_version_switch_for_version_user", false);
        }
        return false;
    }

    private boolean isSvelteHooksEnabled() {
        // Putting the constant first lets a missing property, which yields the null default,
        // compare false instead of throwing.
        return "svelte".equals(SystemProperties.get("libc.debug.hooks.enable", null));
    }

    private boolean isElbeliaTestVersion() {
        return SystemProperties.getBoolean("debug.elbelia.test_version", false) ||
                SystemProperties.getBoolean("persist.elbelia.test_version", false);
    }

    /**
     * Gated by test mode; copies the next argument into sys.em.mem.test.skip and echoes it.
     */
    private void setSkipGiveUpDump(FileDescriptor fd, PrintWriter writer, String cmd, String[] args, int index) {
        if (!SystemProperties.getBoolean("sys.em.mem.test.mode",false)) {
            writer.println("No permission");
            return;
        }
        String temp = args[index];
        NativeMethodWrapper.setSystemProperty("sys.em.mem.test.skip", temp);
        writer.println("set skip give up dump: " + temp);
    }

    /**
     * Posts message 13 after debugCheckCycle; handling 13 calls back here, so the dump repeats
     * every cycle until stopDebugger removes the message or nulls the handler or controller.
     */
    private void scheduleNextDump() {
        if (debugHandler == null || debugController == null) {
            return;
        }
        debugHandler.sendEmptyMessageDelayed(13, debugController.config.debugCheckCycle);
    }

    /**
     * Builds only the missing pieces and returns true only when it made a new controller, in which
     * case it also starts the periodic dump; false means a controller already existed, and
     * updateDebugState reloads its config instead.
     */
    private boolean initDebugger() {
        if (debugThread == null) {
            debugThread = new HandlerThread("em_dumper_t");
            debugThread.start();
        }
        if (debugHandler == null) {
            debugHandler = new DebugHandler(debugThread.getLooper());
        }
        if (debugController == null) {
            // The handler must exist first because the controller is constructed with it.
            createDebugController();
            scheduleNextDump();
            return true;
        }
        return false;
    }

    /**
     * Removes every message code the handler uses before dropping it, so no queued work reaches a
     * detached controller; the thread quits last.
     */
    private void stopDebugger() {
        Logger.info("EmDebugger", "debugger stopped!");
        if (debugHandler != null) {
            debugHandler.removeMessages(1);
            debugHandler.removeMessages(10);
            debugHandler.removeMessages(11);
            debugHandler.removeMessages(2);
            debugHandler.removeMessages(12);
            debugHandler.removeMessages(3);
            debugHandler.removeMessages(13);
            debugHandler = null;
        }
        if (debugController != null) {
            debugController.onDetach(appContext);
            debugController = null;
        }
        if (debugThread != null) {
            debugThread.quit();
            debugThread = null;
        }
    }

    private void handleUnknownSubCommand(FileDescriptor fd, PrintWriter writer, String cmd, String[] args, int index) {
        writer.println("Error! unknown sub cmd [" + cmd + "]");
        writer.println();
    }

    /**
     * Starts the debugger whatever shouldUseDebugger says, clears the controller's leak masks,
     * then prints status through elbeliaSwitchStatus.
     */
    private void forceEnableDebugger(FileDescriptor fd, PrintWriter writer, String cmd, String[] args, int index) {
        if (!SystemProperties.getBoolean("sys.em.mem.test.mode",false)) {
            writer.println("No permission");
            return;
        }
        startDebugging();
        if (debugController != null) {
            debugController.resetLeakMasks();
        }
        writer.println("Force enable debugger DONE.");
        elbeliaSwitchStatus(fd, writer, cmd, args, index);
    }

    public static ElbeLiaDebugger getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Runs on event 303: starts or refreshes the debugger when it should run, otherwise tears it
     * down.
     */
    private void updateDebugState() {
        if (shouldUseDebugger()) {
            if (!initDebugger()) {
                debugController.reloadConfig();
            }
        } else {
            stopDebugger();
        }
    }

    private void startDebugging() {
        startDebugThread();
        createDebugController();
    }

    /**
     * Uses the same build checks as shouldUseDebugger; a build that is neither test nor pre gets
     * the version_user controller.
     */
    private void createDebugController() {
        if (isSvelteHooksEnabled() || isElbeliaTestVersion()) {
            debugController = new ElbeLiaTestDebugger(appContext, debugHandler);
        } else if (AthenaContext.peekInstance().isPreVersion()) {
            debugController = new VersionDebugController(appContext, debugHandler, "version_pre");
        } else {
            debugController = new VersionDebugController(appContext, debugHandler, "version_user");
        }
    }

    /**
     * These event ids match the cases in onAction.
     */
    public void registerListeners() {
        AppEventBus.getInstance().register(this, 303);
        AppEventBus.getInstance().register(this, 2);
        AppEventBus.getInstance().register(this, 1);
        AppEventBus.getInstance().register(this, 7);
    }

    /**
     * With a controller present this only calls onStop; writer gets text only when there is no
     * controller.
     */
    public void dumpDebuggerState(PrintWriter writer) {
        if (debugController != null) {
            debugController.onStop();
        } else {
            writer.println("debugger not init!");
        }
    }

    @Override
    public void onAction(int event, Bundle bundle) {
        // The em_dumper_enable flag, default true, gates every event including 303, so with it off
        // config changes neither start nor stop the debugger.
        if (!MemConfig.getInstance().getFlag("em_dumper_enable", true)) {
            return;
        }
        // Only logs; each case below still guards its own send.
        if (debugHandler == null) {
            Logger.debugAssert("EmDebugger", "debugger handler is null.");
        }
        // events 1, 2 and 7 are forwarded to the handler; 303 re-checks whether the debugger should run
        switch (event) {
            // Event 1 becomes message 11, screen changed with false, and event 2 becomes message
            // 10, with true.
            case 1:
                if (debugHandler != null) {
                    debugHandler.sendEmptyMessage(11);
                }
                break;
            case 2:
                if (debugHandler != null) {
                    debugHandler.sendEmptyMessage(10);
                }
                break;
            // Event 7 becomes message 12, which cleans up and then restarts the periodic dump.
            case 7:
                if (debugHandler != null) {
                    debugHandler.sendEmptyMessage(12);
                }
                break;
            case 303:
                updateDebugState();
                break;
        }
    }

    /**
     * Like most commands, checks test mode first, then passes the remaining arguments on to a
     * controller dump method.
     */
    public void appendDumpApp(FileDescriptor fd, PrintWriter writer, String cmd, String[] args, int index) {
        if (!SystemProperties.getBoolean("sys.em.mem.test.mode",false)) {
            writer.println("No permission");
            return;
        }
        if (debugController != null) {
            debugController.dumpKernel(fd, writer, cmd, args, index);
        } else {
            writer.println("debugger not init!");
        }
    }

    public void addFrozenWhiteList(FileDescriptor fd, PrintWriter writer, String cmd, String[] args, int index) {
        if (!SystemProperties.getBoolean("sys.em.mem.test.mode",false)) {
            writer.println("No permission");
            return;
        }
        if (debugController != null) {
            debugController.dumpState(fd, writer, cmd, args, index);
        } else {
            writer.println("debugger not init!");
        }
    }

    public void dumpConfig(FileDescriptor fd, PrintWriter writer, String cmd, String[] args, int index) {
        if (!SystemProperties.getBoolean("sys.em.mem.test.mode",false)) {
            writer.println("No permission");
            return;
        }
        if (debugController != null) {
            debugController.dumpConfig(writer);
        } else {
            writer.println("debugger not init!");
        }
    }

    /**
     * index is the position of the sub-command name in args; the handler receives that name as cmd
     * and index + 1 as the start of its own arguments, e.g. args {"x", "dump_config"} with index 1
     * runs dumpConfig with index 2. Unknown names fall back to handleUnknownSubCommand.
     */
    public void dispatchSubCommand(FileDescriptor fd, PrintWriter writer, String cmd, String[] args, int index) {
        if (index < args.length) {
            String opt = args[index];
            // The lock covers both the lookup and the whole handler run, so sub-commands execute
            // one at a time.
            synchronized (commandHandlers) {
                commandHandlers.getOrDefault(opt, (fd1, writer1, cmd1, args1, index1)
                        -> handleUnknownSubCommand(fd1, writer1, cmd1, args1, index1))
                        .execute(fd, writer, opt, args, index + 1);
            }
        } else {
            writer.println("ERROR! Null sub cmd");
        }
    }

    public void enableDebug(FileDescriptor fd, PrintWriter writer, String cmd, String[] args, int index) {
        if (!SystemProperties.getBoolean("sys.em.mem.test.mode",false)) {
            writer.println("No permission");
            return;
        }
        if (debugController != null) {
            debugController.dumpDebugInfo(fd, writer, cmd, args, index);
        } else {
            writer.println("debugger not init!");
        }
    }

    /**
     * Not gated by test mode; the header prints even without a controller.
     */
    public void dumpList(FileDescriptor fd, PrintWriter writer, String cmd, String[] args, int index) {
        writer.println("EmDebugAction Dump List");
        if (debugController != null) {
            debugController.dumpDebugger(fd, writer, cmd, args, index);
        } else {
            writer.println("debugger not init!");
        }
    }

    public void dumpMallocDebug(FileDescriptor fd, PrintWriter writer, String cmd, String[] args, int index) {
        if (!SystemProperties.getBoolean("sys.em.mem.test.mode",false)) {
            writer.println("No permission");
            return;
        }
        if (debugController != null) {
            debugController.dumpDebugList(fd, writer, cmd, args, index);
        } else {
            writer.println("debugger not init!");
        }
    }

    /**
     * Also ungated; forceEnableDebugger reuses it to report status.
     */
    public void elbeliaSwitchStatus(FileDescriptor fd, PrintWriter writer, String cmd, String[] args, int index) {
        if (debugController != null) {
            debugController.dumpProc(fd, writer, cmd, args, index);
        } else {
            writer.println("debugger not init!");
        }
    }

    public void raiseOlcException(FileDescriptor fd, PrintWriter writer, String cmd, String[] args, int index) {
        if (!SystemProperties.getBoolean("sys.em.mem.test.mode",false)) {
            writer.println("No permission");
            return;
        }
        if (debugController != null) {
            debugController.dumpRecords(fd, writer, cmd, args, index);
        } else {
            writer.println("debugger not init!");
        }
    }

    public void svelteForHealth(FileDescriptor fd, PrintWriter writer, String cmd, String[] args, int index) {
        if (!SystemProperties.getBoolean("sys.em.mem.test.mode",false)) {
            writer.println("No permission");
            return;
        }
        if (debugController != null) {
            debugController.dumpMemInfo(fd, writer, cmd, args, index);
        } else {
            writer.println("debugger not init!");
        }
    }

    /**
     * Only the CHECK_SCROFF_DUMP_LIST action posts message 3, which attaches the controller once
     * without rescheduling.
     */
    public void onScreenOffBroadcast(Intent intent) {
        if (intent != null && intent.getAction() != null) {
            if ("athena.mem.leak.dump.action.CHECK_SCROFF_DUMP_LIST"
                    .equals(intent.getAction())) {
                // Dropped if the broadcast arrives while the debugger is stopped or was never started.
                if (debugHandler != null) {
                    debugHandler.sendEmptyMessage(3);
                }
            }
        }
    }

    /**
     * Calls onAttach on the caller's thread, not through the debug handler.
     */
    public void dumpStatus(PrintWriter pw) {
        if (debugController != null) {
            debugController.onAttach(appContext);
        } else {
            pw.println("debugger not init!");
        }
    }


    /**
     * Runs on debugThread's looper; each case rechecks the controller because it is null while the
     * debugger is stopped.
     */
    private class DebugHandler extends Handler {
        public DebugHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message message) {
            Logger.debugAssert("EmDebugger", "AbnormalMemEventHandler handleMessage get message.what=" + message.what);
            switch (message.what) {
                case 10: {
                    if (debugController != null) {
                        debugController.onScreenChanged(appContext, true);
                    }
                    break;
                }
                case 11: {
                    if (debugController != null) {
                        debugController.onScreenChanged(appContext, false);
                    }
                    break;
                }
                case 1: {
                    // obj is the list set by enqueueDumpList.
                    List<Bundle> filterList = (List<Bundle>) message.obj;
                    if (debugController != null) {
                        debugController.handleEvents(filterList);
                    }
                    break;
                }
                // Cleans up and drops any pending 13 so two cycles don't overlap, then falls into
                // 13 to attach and reschedule.
                case 12: {
                    if (debugController != null) {
                        debugController.onCleanup();
                    }
                    removeMessages(13);
                    // fall through
                }
                case 13: {
                    if (debugController != null) {
                        debugController.onAttach(appContext);
                    }
                    scheduleNextDump();
                    break;
                }
                // One-shot attach from the screen-off broadcast, with no rescheduling.
                case 3: {
                    if (debugController != null) {
                        debugController.onAttach(appContext);
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }


    /**
     * Hands the list to the debug thread as message 1 and drops it when the debugger is not
     * running; the list is passed by reference and read later on that thread.
     */
    public void enqueueDumpList(List<Bundle> processList) {
        if (debugHandler != null) {
            Message message = Message.obtain();
            message.what = 1;
            message.obj = processList;
            debugHandler.sendMessage(message);
        }
    }
}
