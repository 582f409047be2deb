package c3;

/**
 * A part of the system service whose switches a parsed config can turn on and off by key
 * (athenaservice onParsedReady).
 */
public interface Feature {
    /**
     * The key names one switch within the feature, and enabled is its new state.
     */
    void setSwitch(String key, boolean enabled);
}
