package debug;

/**
 * Build switch for the memory debug helpers AthenaService starts (KmallocDebugger, DebugMonitor).
 * Off in release builds.
 */
public final class DebugSwitch {
    /**
     * A compile-time constant, so code under if (enabled) is compiled out while it is false.
     */
    public static final boolean enabled = false;

    private DebugSwitch() {
    }
}
