package debug;

import app.helper.PerfServiceHelper;
import app.util2.Logger;

/**
 * Turns on the kernel's kmalloc debug records through the perf HAL, so the slab owners show up in
 * its kmalloc debug output. Debug builds only (DebugSwitch).
 */
public class KmallocDebugger {
    private static final String TAG = "KmallocDebugger";
    /**
     * volatile for the double-checked getInstance.
     */
    private static volatile KmallocDebugger instance;

    private boolean initialized;

    public static KmallocDebugger getInstance() {
        if (instance == null) {
            synchronized (KmallocDebugger.class) {
                if (instance == null) {
                    instance = new KmallocDebugger();
                }
            }
        }
        return instance;
    }

    public synchronized void init() {
        if (initialized) {
            return;
        }
        // Set before the HAL call, so the call is made at most once per process, even when it
        // fails or throws.
        initialized = true;
        Logger.debugAssert(TAG, "enable kmalloc debug, result=" + PerfServiceHelper.enableKmallocDebug());
    }
}
