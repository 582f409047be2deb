// Stand-in for the device's com.oplus.content.OplusFeatureConfigManager (the maker's feature list): answers from the features it is told the device has.
package com.oplus.content;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class OplusFeatureConfigManager {
    private static final OplusFeatureConfigManager INSTANCE = new OplusFeatureConfigManager();

    /** The features this device declares (none until told). */
    public final Set<String> features = new CopyOnWriteArraySet<>();

    public static OplusFeatureConfigManager getInstance() {
        return INSTANCE;
    }

    public boolean hasFeature(String name) {
        return name != null && features.contains(name);
    }
}
