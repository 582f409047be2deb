/*
 * Sends each system state change to every registered listener as a Bundle with the keys
 * stateValue, packageName, uid and open, where open is 1 for notifyStateOn and 0 for
 * notifyStateOff. The holder class creates one shared instance on first use, and that instance
 * keeps the listener list, so listeners receive every later notification in the order they were
 * added.
 */
package com.oplus.athena.systemservice.state;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class SystemStateDispatcher {
    private List<SysStateListener> listeners = new ArrayList<>();

    public static SystemStateDispatcher getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private static void dispatchStateOff(Bundle bundle, SysStateListener listener) {
        listener.onSysStateChanged(bundle);
    }

    private static void dispatchStateOn(Bundle bundle, SysStateListener listener) {
        listener.onSysStateChanged(bundle);
    }

    public void notifyStateOff(int stateValue, String packageName, int uid) {
        Bundle bundle = new Bundle();
        bundle.putInt("stateValue", stateValue);
        bundle.putString("packageName", packageName);
        bundle.putInt("uid", uid);
        bundle.putInt("open", 0);
        // The same Bundle object goes to each listener in turn, so a change one listener makes to
        // it is seen by the listeners after it.
        listeners.forEach(listener -> dispatchStateOff(bundle, listener));
    }

    public void notifyStateOn(int stateValue, String packageName, int uid) {
        Bundle bundle = new Bundle();
        bundle.putInt("stateValue", stateValue);
        bundle.putString("packageName", packageName);
        bundle.putInt("uid", uid);
        bundle.putInt("open", 1);
        listeners.forEach(listener -> dispatchStateOn(bundle, listener));
    }

    public interface SysStateListener {
        void onSysStateChanged(Bundle bundle);
    }

    private static class InstanceHolder {
        private static final SystemStateDispatcher INSTANCE = new SystemStateDispatcher();
    }

    /**
     * Null is ignored, while the same listener added twice is called twice per notification.
     */
    public void addListener(SysStateListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }
}
