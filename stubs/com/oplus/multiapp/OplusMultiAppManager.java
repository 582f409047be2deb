// Stand-in for the device's com.oplus.multiapp.OplusMultiAppManager: answers from the cloned-app (multi-app) packages it is told about.
package com.oplus.multiapp;

import java.util.ArrayList;
import java.util.List;

public class OplusMultiAppManager {
    private static final OplusMultiAppManager INSTANCE = new OplusMultiAppManager();

    /** Packages the user has cloned into the multi-app user. */
    public final List<String> multiApps = new ArrayList<>();

    public static OplusMultiAppManager getInstance() {
        return INSTANCE;
    }

    public List<String> getMultiAppList(int type) {
        synchronized (multiApps) {
            return new ArrayList<>(multiApps);
        }
    }
}
