// Stand-in for the device's com.oplus.datasync.OplusDataSyncManager: keeps the state-change observers registered with it, by name.
package com.oplus.datasync;

import android.util.ArrayMap;

public class OplusDataSyncManager {
    private static final OplusDataSyncManager INSTANCE = new OplusDataSyncManager();

    public final ArrayMap<String, ISysStateChangeCallback> observers = new ArrayMap<>();

    public static OplusDataSyncManager getInstance() {
        return INSTANCE;
    }

    public boolean registerSysStateChangeObserver(String name, ISysStateChangeCallback callback) {
        synchronized (observers) {
            observers.put(name, callback);
        }
        return true;
    }
}
