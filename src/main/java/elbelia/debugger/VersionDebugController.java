package elbelia.debugger;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.os.SystemClock;
import android.os.SystemProperties;

import com.oplus.athena.client.action.em.AbnormalEventManager;
import com.oplus.athena.client.action.em.MemoryInfoUtils;

import abnormal.memory.LeakType;
import app.elnelor.DebugStatus;
import app.helper.DependUtils;
import app.helper.SharedPrefsHelper;
import app.util2.Logger;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * The debugger of user and pre-release builds; its config table is the build's ("version_pre" or
 * "version_user"). It keeps the dump list: every abnormal event whose leak type the config's
 * switches take becomes a DumpRequest. A native heap leak (proc switch bit 64) or a kernel
 * vmalloc/kmalloc leak is first debugged (malloc debug on its biggest pids, the kernel's debug
 * records) while the monitor holds the record for notify_to_ab_monitor_delay_time; it is due for
 * its dump after the minimal debug duration, or once the debugged native heap grew by the
 * configured delta. Any other leak is due at once. Due requests are dumped while the screen is
 * off (at any time with dump_when_screen_on): the screen going off arms an alarm that starts
 * EmService with CHECK_SCROFF_DUMP_LIST, which comes back here as onAttach, as the periodic check
 * does. When the dumper is done, the debug is switched off and the record goes back to the
 * monitor. Old logs are cleaned on the date change.
 */
public class VersionDebugController extends BaseDebugger {
    private static final String TAG = "EmDebugger";
    private static final String ACTION_CHECK_DUMP_LIST = "athena.mem.leak.dump.action.CHECK_SCROFF_DUMP_LIST";
    private static final String SP_KEY_LAST_DUMP_TIMESTAMP = "sp_key_last_dump_timestamp";

    private final String version;
    /** The dump list by ab_id, in arrival order; every access holds its lock. */
    private final Map<Long, DumpRequest> requests = new LinkedHashMap<>();
    private final PendingIntent checkIntent;

    public VersionDebugController(Context context, Handler handler, String version) {
        super(context, handler);
        this.version = version;
        loadConfig(version);
        Intent intent = new Intent(ACTION_CHECK_DUMP_LIST);
        intent.setPackage(context.getPackageName());
        // Request code 0 and the same intent every time, so armCheck replaces a pending alarm
        // instead of adding one, and cancelCheck matches it.
        checkIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
    }

    @Override
    public void reloadConfig() {
        loadConfig(version);
    }

    /**
     * Checks the dump list and hands every due request to the dumper, unless the screen is on and
     * dumps are for the screen-off time only.
     */
    @Override
    public void onAttach(Context context) {
        if (!config.dumpWhenScreenOn && DependUtils.isScreenInteractive(context)) {
            Logger.debugAssert(TAG, "screen on, check dump list later");
            return;
        }
        // Uptime stops in deep sleep, so debug durations count awake time only; dumpTime is set on
        // the same clock.
        long now = SystemClock.uptimeMillis();
        synchronized (requests) {
            for (DumpRequest request : requests.values()) {
                if (isDue(request, now)) {
                    // Marked DUMPING before sending, so later checks skip it: only READY_TO_DUMP
                    // requests are due.
                    request.dumpStatus = DebugStatus.STATUS_DUMPING.getCode();
                    dumper.sendDumpMessage(request, false);
                }
            }
        }
    }

    @Override
    public void onDetach(Context context) {
        cancelCheck();
        synchronized (requests) {
            requests.clear();
        }
        dumper.destroyHandler();
    }

    /**
     * The dumper is done with the event: it leaves the list, its debug is switched off, and the
     * record goes back to the monitor with the dump's status.
     */
    @Override
    public void onDebugEvent(long id, Bundle data) {
        DumpRequest request;
        synchronized (requests) {
            request = requests.remove(id);
        }
        if (request != null) {
            request.dumpStatus = DebugStatus.STATUS_FINAL_DUMP_DONE.getCode();
            stopDebug(request);
        }
        // The report and restore also run for an event no longer on the list.
        reportStatus(data, "dump_status", DebugStatus.STATUS_FINAL_DUMP_DONE);
        AbnormalEventManager.getInstance().requestRestore(new ArrayList<>(Collections.singleton(data)));
    }

    /**
     * Asked when shouldDebug holds at dump time: the dump is given up unless sys.em.mem.test.skip
     * (set_skip_give_up_dump) says to dump anyway. A given-up request leaves the list.
     */
    @Override
    public boolean isIgnored(Bundle data) {
        // With the property set, the request stays listed and the dump goes on.
        if (SystemProperties.getBoolean("sys.em.mem.test.skip", false)) {
            return false;
        }
        DumpRequest request;
        synchronized (requests) {
            request = requests.remove(data.getLong("ab_id"));
        }
        if (request != null) {
            stopDebug(request);
        }
        return true;
    }

    /**
     * Screen off arms the dump list check; screen on cancels it.
     */
    @Override
    public void onScreenChanged(Context context, boolean screenOn) {
        if (screenOn) {
            cancelCheck();
        } else {
            armCheck();
        }
    }

    /**
     * Asked by the dumper right before it dumps: true (wait) when the screen came on and dumps are
     * for the screen-off time only; the request goes back to the list for the next check.
     */
    @Override
    public boolean isAbnormalEvent(Bundle data, boolean screenOn) {
        if (!screenOn || config.dumpWhenScreenOn) {
            return false;
        }
        synchronized (requests) {
            DumpRequest request = requests.get(data.getLong("ab_id"));
            if (request != null) {
                // Back to READY_TO_DUMP with dumpTime unchanged, so the next check finds it due
                // again.
                request.dumpStatus = DebugStatus.STATUS_READY_TO_DUMP.getCode();
            }
        }
        return true;
    }

    /** After an event was taken with the screen off: the dump list is checked soon. */
    @Override
    protected void onDumpFinished() {
        armCheck();
    }

    @Override
    public int handlePkgEvent(long id, long abFlag, long leakType, Bundle data) {
        return addAppRequest(id, abFlag, leakType, data, config.debugProcBatchForOnePackage);
    }

    @Override
    public int handleProcEvent(long id, long abFlag, long leakType, Bundle data) {
        return addAppRequest(id, abFlag, leakType, data, 1);
    }

    /**
     * Takes an app leak whose dump switch (or, for a native heap leak, debug switch 64) is on. The
     * native heap is debugged while fewer than debug_proc_batch_size_one_time pids are; the
     * package's batch names how many of its biggest pids are dumped and debugged.
     */
    private int addAppRequest(long id, long abFlag, long leakType, Bundle data, int batch) {
        // debug means the native heap debug bit is on; without it the plain dump switch must be.
        boolean debug = (getNativeLeakCode(abFlag, leakType) & config.dumpProcLeakType) != 0;
        if (!debug && (getLeakTypeCode(abFlag, leakType) & config.dumpProcLeakType) == 0) {
            Logger.debugAssert(TAG, "[SKIP] leak type switched off, abId=" + id);
            return 0;
        }
        synchronized (requests) {
            // An event already listed is not taken twice.
            if (requests.containsKey(id)) {
                return 0;
            }
            // The limit counts debugged pids and is checked before this request's own are added: a
            // limit of 5 with 4 debugged lets a batch of 3 through, making 7.
            debug &= debuggingCount(false) < config.debugProcBatchOneTime;
            // a process that is not debugged is still dumped (a negative size keeps it off the
            // debug lists)
            int size = LeakType.hasProcLimit(abFlag) && !debug ? -1 : batch;
            DumpRequest request = new DumpRequest(data, size, config.minProcMallocDebugMemDelta);
            if (debug && !request.debugPidList.isEmpty()) {
                request.debugStatus = DebugStatus.STATUS_DEBUGGING.getCode();
                dumper.enableMallocDebugList(request.debugPidList);
                return addRequest(id, request, config.minProcMallocDebugDurationMillis);
            }
            // Reached also when debug was wanted but no pid came back; the emptied lists keep
            // isDue to its time test.
            request.debugPidList.clear();
            request.debugProcMemList.clear();
            return addRequest(id, request, 0);
        }
    }

    @Override
    public int handleKernelEvent(long id, long abFlag, long leakType, Bundle data) {
        if ((getLeakTypeCode(abFlag, leakType) & config.dumpKernelLeakType) == 0) {
            Logger.debugAssert(TAG, "[SKIP] kernel leak type switched off, abId=" + id);
            return 0;
        }
        synchronized (requests) {
            if (requests.containsKey(id)) {
                return 0;
            }
            DumpRequest request = new DumpRequest(data, 0, config.minKernelMallocDebugMemDelta);
            if (isProcLeakInteresting(abFlag, leakType)
                    && debuggingCount(true) < config.debugKernelBatchOneTime) {
                request.debugStatus = DebugStatus.STATUS_DEBUGGING.getCode();
                dumper.enableKernelDebug(leakType);
                return addRequest(id, request, config.minKernelMallocDebugDurationMillis);
            }
            return addRequest(id, request, 0);
        }
    }

    /**
     * Puts the request on the list, due after debugDuration. A debugged event is held by the
     * monitor meanwhile (result 1: handleEvent asks it to wait delay_time); any other is left to
     * its dump (result 2).
     */
    private int addRequest(long id, DumpRequest request, long debugDuration) {
        // Callers hold the list lock. A zero duration makes the request due at once.
        request.addTime = SystemClock.uptimeMillis();
        request.dumpTime = request.addTime + debugDuration;
        requests.put(id, request);
        if (request.debugStatus != DebugStatus.STATUS_DEBUGGING.getCode()) {
            return 2;
        }
        // delay_time goes into the request's own bundle, which reportStatus copies to the monitor.
        request.data.putLong("delay_time", config.abnormalMonitorDelayTime);
        reportStatus(request.data, "debug_status", DebugStatus.STATUS_DEBUGGING);
        return 1;
    }

    /**
     * Caller holds the list lock. Proc and kernel requests are told apart by the kernel limit bit
     * of ab_flag.
     */
    private int debuggingCount(boolean kernel) {
        int count = 0;
        for (DumpRequest request : requests.values()) {
            if (request.debugStatus == DebugStatus.STATUS_DEBUGGING.getCode()
                    && LeakType.hasKernelLimit(request.data.getLong("ab_flag")) == kernel) {
                count += kernel ? 1 : request.debugPidList.size();
            }
        }
        return count;
    }

    private boolean isDue(DumpRequest request, long now) {
        if (request.dumpStatus != DebugStatus.STATUS_READY_TO_DUMP.getCode()) {
            return false;
        }
        // Due when the debug time has passed or, for a debugged native heap, once it reached
        // dumpMem.
        return now >= request.dumpTime
                || (!request.debugProcMemList.isEmpty() && debuggedNativeHeapMb(request) >= request.dumpMem);
    }

    /** The debugged pids' native heap now, in MB as the monitor's nativeheap_pss. */
    private int debuggedNativeHeapMb(DumpRequest request) {
        int total = 0;
        for (ProcMemInfo info : request.debugProcMemList) {
            Debug.MemoryInfo memoryInfo = MemoryInfoUtils.getMemoryInfo(context, info.pid);
            if (memoryInfo != null) {
                // Debug.MemoryInfo is in KB and each pid is truncated on its own: 1500 KB and 1500
                // KB give 1 + 1 = 2 MB. A pid without info counts 0.
                total += (memoryInfo.nativePss + memoryInfo.nativeSwappedOutPss) / 1024;
            }
        }
        return total;
    }

    private void stopDebug(DumpRequest request) {
        // Only a debugging request has anything to switch off; DEBUG_DONE below makes a second
        // call do nothing.
        if (request.debugStatus != DebugStatus.STATUS_DEBUGGING.getCode()) {
            return;
        }
        if (LeakType.hasKernelLimit(request.data.getLong("ab_flag"))) {
            dumper.disableKernelDebug(request.data.getInt("leak_type"));
        } else {
            dumper.disableProcOrPkgDebug(request);
        }
        request.debugStatus = DebugStatus.STATUS_DEBUG_DONE.getCode();
    }

    /** Tells the monitor the debugger's status of the record (kept in its trace). */
    private void reportStatus(Bundle data, String key, DebugStatus status) {
        // A copy, so the status keys never land in the request's stored bundle.
        Bundle report = new Bundle(data);
        report.putString(key, status.getLabel());
        report.putLong("time_stamp", System.currentTimeMillis());
        AbnormalEventManager.getInstance().requestLive(new ArrayList<>(Collections.singleton(report)));
    }

    private void armCheck() {
        synchronized (requests) {
            // No alarm for an empty list; a request added afterwards waits for the next arming or
            // periodic check.
            if (requests.isEmpty()) {
                return;
            }
        }
        AlarmManager alarmManager = context.getSystemService(AlarmManager.class);
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + config.dumpAlarmDelayMillis, checkIntent);
    }

    private void cancelCheck() {
        context.getSystemService(AlarmManager.class).cancel(checkIntent);
    }

    /**
     * The dump status of the event's request (NONE when it is not on the list): the dumper asks
     * with the ab_id whether the event is still being dumped.
     */
    @Override
    public int getLeakType(long abId) {
        synchronized (requests) {
            DumpRequest request = requests.get(abId);
            return request == null ? DebugStatus.NONE.getCode() : request.dumpStatus;
        }
    }

    @Override
    public void onCleanup() {
        dumper.cleanExpiredLogs();
    }

    /**
     * True ("do not go on with this event") while the last dump, of another event, is less than
     * min_dump_inv_hours old. The dumper also asks it before each dump (see isIgnored).
     */
    @Override
    public boolean shouldDebug(long id) {
        String last = SharedPrefsHelper.getSpString(context, SP_KEY_LAST_DUMP_TIMESTAMP, null);
        // The stored value is "<ab_id>-<wall-clock millis>"; none, no dash, or a number that fails
        // to parse does not block.
        if (last == null || !last.contains("-")) {
            return false;
        }
        String[] parts = last.split("-");
        try {
            // The event that made the last dump is never held back by its own stamp.
            if (Long.parseLong(parts[0]) == id) {
                return false;
            }
            long since = System.currentTimeMillis() - Long.parseLong(parts[1]);
            // With 24 hours and a dump 3 hours ago this is true. A stamp in the future gives a
            // negative age and counts as recent.
            return since < TimeUnit.HOURS.toMillis(config.minDumpInvHours);
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** reset_dump_required_time: every request on the list is due now. */
    @Override
    public void onStop() {
        long now = SystemClock.uptimeMillis();
        synchronized (requests) {
            for (DumpRequest request : requests.values()) {
                // Only the time is reset; a request still debugging or dumping keeps its status.
                request.dumpTime = now;
            }
        }
    }

    /** elbelia_switch_status: the dump and debug switches. */
    @Override
    public void dumpProc(FileDescriptor fd, PrintWriter pw, String prefix, String[] args, int sequence) {
        pw.println("ElbeLia " + version + " switch status");
        // Both lines decode the same dumpProcLeakType, once as dump bits and once as debug bits.
        pw.println("  dump proc leak: " + procLeakFlagsToString((int) config.dumpProcLeakType));
        pw.println("  debug proc leak: " + nativeHeapLeakFlagsToString((int) config.dumpProcLeakType));
        pw.println("  dump kernel leak: " + kernelLeakFlagsToString((int) config.dumpKernelLeakType));
    }

    /**
     * append_dump_app pid=<pid> [pkg=<package>] [uid=<uid>]: puts the process on the dump list as
     * a process leak due at once (an app process when a package is named, else a native one).
     */
    @Override
    public void dumpKernel(FileDescriptor fd, PrintWriter pw, String prefix, String[] args, int sequence) {
        Bundle data = new Bundle();
        try {
            for (int i = sequence; i < args.length; i++) {
                // Each arg is key=value; a pid, pkg or uid without a value, or a pid or uid that
                // is not a number, throws, is printed and ends the command with nothing added.
                String[] split = args[i].split("=");
                if ("pid".equals(split[0])) {
                    data.putInt("pid", Integer.parseInt(split[1]));
                } else if ("pkg".equals(split[0])) {
                    data.putString("pkg", split[1]);
                    data.putInt("p_type", 1);
                } else if ("uid".equals(split[0])) {
                    data.putInt("uid", Integer.parseInt(split[1]));
                } else {
                    pw.println("no such arg: " + split[0]);
                }
            }
        } catch (RuntimeException e) {
            pw.println(e);
            return;
        }
        // A missing pid reads as -1 and is refused like a zero or negative one.
        if (data.getInt("pid", -1) <= 0) {
            pw.println("please specific valid pid");
            return;
        }
        long id = MemoryInfoUtils.generateRequestId();
        data.putLong("ab_id", id);
        data.putLong("ab_flag", LeakType.MEM_PROC_LIMIT.getBit());
        data.putInt("leak_type", 0);
        data.putInt("p_type", data.getInt("p_type", 2));
        synchronized (requests) {
            // Size -1 keeps it off the debug lists and a zero duration makes it due at once; the
            // lock is held as addRequest needs.
            addRequest(id, new DumpRequest(data, -1, 0), 0);
        }
        pw.println("append dump app done, ab_id=" + id + ", pid=" + data.getInt("pid"));
    }

    /** dump_list: the dump list. */
    @Override
    public void dumpDebugger(FileDescriptor fd, PrintWriter pw, String prefix, String[] args, int sequence) {
        pw.println("ElbeLia " + version + " debugger dump");
        synchronized (requests) {
            pw.println("dump list size=" + requests.size());
            for (Map.Entry<Long, DumpRequest> entry : requests.entrySet()) {
                pw.println("  ab_id=" + entry.getKey() + ", " + entry.getValue());
            }
        }
        pw.println();
    }
}
