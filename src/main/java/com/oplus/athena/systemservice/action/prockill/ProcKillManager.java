/*
 * Keeps the process-kill feature switches as static atomic flags, and routes shell sub-commands to
 * dump or trigger handlers. Setters write the flags. canRunClean and the getters read them
 * lock-free, so one thread's write is seen by the next read from any thread. The constructor fills
 * a name-to-handler map once. dispatchSubCmd looks up the word at the given argument index, falls
 * back to an unknown-command printer, and passes the next index on. Two helpers build fixed-action
 * broadcasts that only receivers holding a named permission get.
 */
package com.oplus.athena.systemservice.action.prockill;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.util.ArrayMap;

import app.athena.action.AbnormalMemoryAction;
import app.clear.ClearConfigHelper;
import app.clear.StartupFilterManager;
import app.cleaner.SystemResState;
import app.util2.Logger;

import util.callbacks.CommandAction;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class ProcKillManager {

    /**
     * All flags are static and start false, so every instance shares them and no clean is blocked
     * until a setter turns a switch on.
     */
    private static final AtomicBoolean abmemSwitch = new AtomicBoolean(false);
    private static final AtomicBoolean resStateEnabled = new AtomicBoolean(false);
    private static final AtomicBoolean filterEnabled = new AtomicBoolean(false);
    private static final AtomicBoolean trashCleanEnabled = new AtomicBoolean(false);
    private static final AtomicBoolean extraCleanEnabled = new AtomicBoolean(false);
    private static final AtomicBoolean finishRemoveTaskEnabled = new AtomicBoolean(false);
    private static final AtomicBoolean sysCleanEnabled = new AtomicBoolean(false);

    /**
     * ArrayMap is not thread-safe. It is filled in the constructor, and lookups happen while
     * holding its own monitor.
     */
    private final Map<String, CommandAction> subCmdHandlers = new ArrayMap<>();

    private void appendAbmemConfig(
            final FileDescriptor fd,
            final PrintWriter pw,
            final String cmd,
            final String[] args,
            final int startArgIndex) {
        AbnormalMemoryAction.getInstance().addStrategyCommand(pw, args, startArgIndex);
    }

    private void dumpSysState(
            final FileDescriptor fd,
            final PrintWriter pw,
            final String cmd,
            final String[] args,
            final int startArgIndex) {
        ClearConfigHelper.getInstance().dumpBootActions(pw);
    }

    private void dumpUnknownCmd(
            FileDescriptor fd, PrintWriter pw, String cmd, String[] args, int startArgIndex) {
        pw.println("Error! unknown sub cmd [" + cmd + "]");
        pw.println();
    }

    private void dumpFilterList(
            FileDescriptor fd, PrintWriter pw, String cmd, String[] args, int startArgIndex) {
        StartupFilterManager.getInstance().dumpFilterState(
                fd, pw, cmd, args, startArgIndex);
    }

    private void dumpResState(
            FileDescriptor fd, PrintWriter pw, String cmd, String[] args, int startArgIndex) {
        SystemResState.dump(fd, pw, cmd, args, startArgIndex);
    }

    private void forceTriggerAbmemClear(
            final FileDescriptor fd,
            final PrintWriter pw,
            final String cmd,
            final String[] args,
            final int startArgIndex) {
        AbnormalMemoryAction.getInstance().forceTrigger(pw);
    }

    public static ProcKillManager getInstance() {
        return ProcKillManager.InstanceHolder.INSTANCE;
    }

    /**
     * Exactly five sub-command names are mapped. Note that "bootmem_switch" prints boot actions
     * through dumpSysState and does not change any flag.
     */
    private void registerSubCmds() {
        subCmdHandlers.put("bootmem_switch",
                (fd, pw, cmd, args, index) -> ProcKillManager.this.dumpSysState(fd, pw, cmd, args, index));
        subCmdHandlers.put("res_state",
                (fd, pw, cmd, args, index) -> ProcKillManager.this.dumpResState(fd, pw, cmd, args, index));
        subCmdHandlers.put("filter_list",
                (fd, pw, cmd, args, index) -> ProcKillManager.this.dumpFilterList(fd, pw, cmd, args, index));
        subCmdHandlers.put("force_trigger_abmem_clear",
                (fd, pw, cmd, args, index) -> ProcKillManager.this.forceTriggerAbmemClear(fd, pw, cmd, args, index));
        subCmdHandlers.put("append_abmem_strategy_config",
                (fd, pw, cmd, args, index) -> ProcKillManager.this.appendAbmemConfig(fd, pw, cmd, args, index));
    }

    public void setAbmemSwitch(boolean switchOn) {
        abmemSwitch.set(switchOn);
    }

    public void setTrashCleanEnabled(boolean enableTrashClean) {
        trashCleanEnabled.set(enableTrashClean);
    }

    public void setExtraCleanEnabled(boolean enableExtraClean) {
        extraCleanEnabled.set(enableExtraClean);
    }

    public void dispatchSubCmd(
            final FileDescriptor fd,
            final PrintWriter pw,
            final String cmd,
            final String[] args,
            final int startArgIndex) {
        // An index at or past the end means no sub-command word was given, so nothing is
        // dispatched.
        if (startArgIndex >= args.length) {
            pw.println("ERROR! Null sub cmd");
        } else {
            final String subCommand = args[startArgIndex];

            synchronized (subCmdHandlers) {
                // An unknown word falls back to dumpUnknownCmd, so every dispatch runs exactly one
                // handler.
                final CommandAction handler = subCmdHandlers.getOrDefault(
                        subCommand, this::dumpUnknownCmd);
                // The handler gets the matched word as cmd and the index just after it. Example:
                // args {"p", "res_state", "a"} with startArgIndex 1 calls dumpResState with cmd
                // "res_state" and index 2.
                handler.execute(fd, pw, subCommand, args, startArgIndex + 1);
            }
        }
    }

    public boolean isTrashCleanEnabled() {
        return trashCleanEnabled.get();
    }

    public boolean isExtraCleanEnabled() {
        return extraCleanEnabled.get();
    }

    /**
     * Which flags block a clean depends on the case. With the main switch off, only abmemSwitch
     * counts. At a second clean time, abmemSwitch and resStateEnabled count. Otherwise all three
     * count. Example: main switch on, not the second time, and only filterEnabled true returns
     * false, while the same flags at a second clean time return true.
     */
    public boolean canRunClean(
            final boolean isAppCareMainSwitchOff, final boolean isSecondCleanTime) {
        if (isAppCareMainSwitchOff) {
            return !abmemSwitch.get();
        } else if (isSecondCleanTime) {
            return !abmemSwitch.get() && !resStateEnabled.get();
        }
        return !abmemSwitch.get() && !resStateEnabled.get() && !filterEnabled.get();
    }

    public boolean isFinishRemoveTaskEnabled() {
        return finishRemoveTaskEnabled.get();
    }

    public boolean isAbmemSwitchOn() {
        return abmemSwitch.get();
    }

    @SuppressLint("WrongConstant")
    public void sendFinishRemoveTaskBroadcast(Context context) {
        Intent finishRemoveTaskIntent = new Intent(
                "com.oplus.oplusmorningsystem.FinishRemoveTask");
        // A raw flag value is passed to addFlags, which is why the WrongConstant lint check is
        // suppressed on this method.
        finishRemoveTaskIntent.addFlags(16777216);
        Logger.debugAssert("ProcKillActionManager", "sendBroadcast for finishing remove task!");
        // The receiver permission argument limits delivery to receivers that hold that permission.
        context.sendBroadcast(finishRemoveTaskIntent, "oplus.permission.OPLUS_COMPONENT_SAFE");
    }

    @SuppressLint("WrongConstant")
    public void sendTrashCleanBroadcast(Context context, int scanFrom) {
        Intent trashCleanIntent = new Intent("oplus.intent.action.EXTRA_CLEAN_UP");
        trashCleanIntent.addFlags(16777216);
        // The caller's scanFrom value is passed to receivers unchanged under the "scan_from" key.
        trashCleanIntent.putExtra("scan_from", scanFrom);
        Logger.debugAssert("ProcKillActionManager", "sendBroadcast for trash clean!");
        context.sendBroadcast(trashCleanIntent, "oplus.permission.OPLUS_COMPONENT_SAFE");
    }

    public void setFilterEnabled(boolean wishFilterState) {
        filterEnabled.set(wishFilterState);
    }

    public void setResStateEnabled(boolean res_enable) {
        resStateEnabled.set(res_enable);
    }

    public void setFinishRemoveTaskEnabled(boolean enable) {
        finishRemoveTaskEnabled.set(enable);
    }

    public void setSysCleanEnabled(boolean enable) {
        sysCleanEnabled.set(enable);
    }

    /**
     * Handlers are registered before the holder publishes the instance, so dispatchSubCmd never
     * sees an empty map.
     */
    private ProcKillManager() {
        registerSubCmds();
    }

    private static class InstanceHolder {
        private static final ProcKillManager INSTANCE = new ProcKillManager();
    }
}
