package elbelia.debugger;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import com.oplus.athena.client.action.em.AbnormalEventManager;

import app.elnelor.DebugStatus;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;

/**
 * The debugger of user and pre-release builds; its config table is the build's ("version_pre" or
 * "version_user"). An abnormal event whose leak type the config's dump switches cover gets its
 * dumps (kernel leaks also turn on the kernel's debug records); when the dumps are done the event
 * goes back to the monitor. Old logs are cleaned once a day.
 */
public class VersionDebugController extends BaseDebugger {
    private final String version;

    public VersionDebugController(Context context, Handler handler, String version) {
        super(context, handler);
        this.version = version;
        loadConfig(version);
    }

    @Override
    public void reloadConfig() {
        loadConfig(version);
    }

    @Override
    public void onAttach(Context context) {
    }

    @Override
    public void onDetach(Context context) {
        dumper.destroyHandler();
    }

    @Override
    public void onDebugEvent(long id, Bundle data) {
        AbnormalEventManager.getInstance().requestRestore(new ArrayList<>(Collections.singleton(data)));
    }

    @Override
    public boolean isIgnored(Bundle data) {
        return false;
    }

    @Override
    public void onScreenChanged(Context context, boolean screenOn) {
    }

    @Override
    public boolean isAbnormalEvent(Bundle extras, boolean displayNotify) {
        return false;
    }

    @Override
    public int handlePkgEvent(long id, long abFlag, long leakType, Bundle data) {
        if ((getLeakTypeCode(abFlag, leakType) & config.dumpProcLeakType) == 0) {
            return 0;
        }
        dumper.sendDumpMessage(new DumpRequest(data, config.debugProcBatchForOnePackage,
                config.minProcMallocDebugMemDelta), false);
        return 2;
    }

    @Override
    public int handleProcEvent(long id, long abFlag, long leakType, Bundle data) {
        if ((getLeakTypeCode(abFlag, leakType) & config.dumpProcLeakType) == 0) {
            return 0;
        }
        dumper.sendDumpMessage(new DumpRequest(data, config.debugProcBatchOneTime,
                config.minProcMallocDebugMemDelta), false);
        return 2;
    }

    @Override
    public int handleKernelEvent(long id, long abFlag, long leakType, Bundle data) {
        if ((getLeakTypeCode(abFlag, leakType) & config.dumpKernelLeakType) == 0) {
            return 0;
        }
        dumper.enableKernelDebug(leakType);
        dumper.sendDumpMessage(new DumpRequest(data, 0, config.minKernelMallocDebugMemDelta), false);
        return 2;
    }

    @Override
    public int getLeakType(long abFlag) {
        return DebugStatus.NONE.getCode();
    }

    @Override
    public void onCleanup() {
        dumper.cleanExpiredLogs();
    }

    /** False: every valid event goes on to its handler. */
    @Override
    public boolean shouldDebug(long id) {
        return false;
    }

    @Override
    public void onStop() {
    }

    @Override
    public void dumpProc(FileDescriptor fd, PrintWriter pw, String prefix, String[] args, int sequence) {
    }

    @Override
    public void dumpKernel(FileDescriptor fd, PrintWriter pw, String prefix, String[] args, int sequence) {
    }

    @Override
    public void dumpDebugger(FileDescriptor fd, PrintWriter pw, String prefix, String[] args, int sequence) {
        pw.println("ElbeLia " + version + " debugger dump");
        dumpConfig(pw);
        pw.println();
    }
}
