/*
 * Contract that BaseDebugger implements and passes to its DumpLogManager: attach, detach and
 * screen hooks, event filters, and one handler each for package, process and kernel events.
 */
package elbelia.debugger;

import android.content.Context;
import android.os.Bundle;

import java.io.FileDescriptor;
import java.io.PrintWriter;

public interface DebuggerCallback {

    void onAttach(Context context);

    void onDetach(Context context);

    void onDebugEvent(long id, Bundle data);

    /**
     * 忽略该异常事件
     */
    boolean isIgnored(Bundle extras);

    // 屏幕变化
    void onScreenChanged(Context context, boolean screenSOn);

    boolean isAbnormalEvent(Bundle data, boolean displayNotify);

    /**
     * BaseDebugger.handleEvent marks an event normal only when its handler returns 1.
     */
    int handlePkgEvent(long id, long abFlag, long leakType, Bundle data);

    int handleProcEvent(long id, long abFlag, long leakType, Bundle data);

    int handleKernelEvent(long id, long abFlag, long leakType, Bundle data);

    void dumpDebugger(FileDescriptor fd, PrintWriter pw, String prefix, String[] args, int sequence);
}
