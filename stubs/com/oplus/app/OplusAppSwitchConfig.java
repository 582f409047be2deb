// Stand-in for the device's com.oplus.app.OplusAppSwitchConfig: which app-switch events an observer wants; keeps the configs it is given.
package com.oplus.app;

import android.util.SparseArray;

import java.util.List;

public class OplusAppSwitchConfig {
    public final SparseArray<List<String>> appConfigs = new SparseArray<>();

    public void addAppConfig(int type, List<String> packages) {
        appConfigs.put(type, packages);
    }
}
