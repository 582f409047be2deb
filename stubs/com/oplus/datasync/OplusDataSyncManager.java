// Stand-in for the device's com.oplus.datasync.OplusDataSyncManager: keeps the state-change observers registered with it and the data apps hand over, by name.
package com.oplus.datasync;

import android.os.Bundle;
import android.util.ArrayMap;

public class OplusDataSyncManager {
    private static final OplusDataSyncManager INSTANCE = new OplusDataSyncManager();

    public final ArrayMap<String, ISysStateChangeCallback> observers = new ArrayMap<>();
    /** The last data each app handed over, by app name. */
    public final ArrayMap<String, Bundle> appData = new ArrayMap<>();

    public static OplusDataSyncManager getInstance() {
        return INSTANCE;
    }

    public boolean registerSysStateChangeObserver(String name, ISysStateChangeCallback callback) {
        synchronized (observers) {
            observers.put(name, callback);
        }
        return true;
    }

    public boolean unregisterSysStateChangeObserver(String name, ISysStateChangeCallback callback) {
        synchronized (observers) {
            return observers.remove(name, callback);
        }
    }

    public boolean updateAppData(String name, Bundle data) {
        synchronized (appData) {
            appData.put(name, new Bundle(data));
        }
        return true;
    }
}
