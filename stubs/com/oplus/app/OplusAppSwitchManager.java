// Stand-in for the device's com.oplus.app.OplusAppSwitchManager: keeps the app-switch observers registered with it (the system reports switches to them).
package com.oplus.app;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class OplusAppSwitchManager {
    private static final OplusAppSwitchManager INSTANCE = new OplusAppSwitchManager();

    public final List<OnAppSwitchObserver> observers = new ArrayList<>();

    public static OplusAppSwitchManager getInstance() {
        return INSTANCE;
    }

    public boolean registerAppSwitchObserver(Context context, OnAppSwitchObserver observer, OplusAppSwitchConfig config) {
        synchronized (observers) {
            return observers.add(observer);
        }
    }

    public boolean unregisterAppSwitchObserver(Context context, OnAppSwitchObserver observer) {
        synchronized (observers) {
            return observers.remove(observer);
        }
    }

    public interface OnAppSwitchObserver {
        void onAppEnter(OplusAppEnterInfo enterInfo);

        void onAppExit(OplusAppExitInfo exitInfo);

        void onActivityEnter(OplusAppEnterInfo enterInfo);

        void onActivityExit(OplusAppExitInfo exitInfo);
    }
}
