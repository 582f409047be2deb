/*
 * A debugger that loads its config from the "mem_leak_test_version" table and handles every event
 * kind by building a DumpRequest and passing it to dumper.sendDodDump. Its handlers return 2, so
 * BaseDebugger.handleEvent would never mark such events normal. Since shouldDebug always returns
 * true, handleEvent stops before reaching them, and they run only when called directly.
 * onDebugEvent asks AbnormalEventManager to restore the single event, and most other hooks are
 * empty.
 */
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

public class ElbeLiaTestDebugger extends BaseDebugger {

    public ElbeLiaTestDebugger(Context context, Handler handler) {
        super(context, handler);
        loadConfig("mem_leak_test_version");
    }

    @Override
    public void reloadConfig() {
        this.loadConfig("mem_leak_test_version");
    }

    @Override
    public void onAttach(Context context) {
    }

    @Override
    public void onDetach(Context context) {
    }

    @Override
    public void onDebugEvent(long id, Bundle data) {
        // Wraps the single bundle in a new one-element list for the request.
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
    public boolean isAbnormalEvent(Bundle extras, boolean isUno) {
        return false;
    }

    @Override
    public int handlePkgEvent(long id, long abFlag, long leakType, Bundle data) {
        // With the default per-package batch size of 1, only the process with the largest native
        // heap is chosen.
        BaseDebugger.DumpRequest request = new BaseDebugger.DumpRequest(data, config.debugProcBatchForOnePackage,
                config.minProcMallocDebugMemDelta);
        dumper.sendDodDump(request);
        return 2;
    }

    @Override
    public int handleProcEvent(long id, long abFlag, long leakType, Bundle data) {
        // Process events also use the per-package batch size. Any value other than 0 keeps the
        // single process in dumpProcList.
        BaseDebugger.DumpRequest request = new BaseDebugger.DumpRequest(data
                , config.debugProcBatchForOnePackage, config.minProcMallocDebugMemDelta);
        dumper.sendDodDump(request);
        return 2;
    }

    @Override
    public int handleKernelEvent(long id, long abFlag, long leakType, Bundle data) {
        // A size of 0 skips DumpRequest initialization, so the kernel delta is stored nowhere and
        // dumpMem stays 0.
        BaseDebugger.DumpRequest request = new BaseDebugger.DumpRequest(data, 0,
                config.minKernelMallocDebugMemDelta);
        dumper.sendDodDump(request);
        return 2;
    }

    @Override
    public int getLeakType(long abFlag) {
        // Returns the NONE code whatever the flag holds.
        return DebugStatus.NONE.getCode();
    }

    @Override
    public void onCleanup() {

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
        pw.println("ElbeLiaSpecVersion debugger dump");
        dumper.handleNoopCommand(fd, pw, prefix, args, sequence);
        pw.println();
    }

    @Override
    public boolean shouldDebug(long id) {
        return true;
    }

}
