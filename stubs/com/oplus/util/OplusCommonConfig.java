// Stand-in for the device's OplusCommonConfig (vendor per-user config store): keeps what it is told and answers from that.
package com.oplus.util;

import android.os.Bundle;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Bundles are kept per name, type and user; a name never put answers null. */
public class OplusCommonConfig {
    private static final OplusCommonConfig INSTANCE = new OplusCommonConfig();
    private final Map<String, Bundle> configs = new ConcurrentHashMap<>();

    public static OplusCommonConfig getInstance() {
        return INSTANCE;
    }

    private static String key(String name, int type, int userId) {
        return name + "#" + type + "#" + userId;
    }

    public Bundle getConfigInfo(String name, int type) {
        return getConfigInfoAsUser(name, type, 0);
    }

    public Bundle getConfigInfoAsUser(String name, int type, int userId) {
        Bundle bundle = name == null ? null : configs.get(key(name, type, userId));
        return bundle == null ? null : new Bundle(bundle);
    }

    public boolean putConfigInfo(String name, Bundle data, int type) {
        return putConfigInfoAsUser(name, data, type, 0);
    }

    public boolean putConfigInfoAsUser(String name, Bundle data, int type, int userId) {
        if (name == null || data == null) {
            return false;
        }
        configs.put(key(name, type, userId), new Bundle(data));
        return true;
    }
}
