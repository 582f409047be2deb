// Stand-in for the device's com.oplus.app.OplusHansFreezeManager (the Hans freezer's client): keeps the listeners apps register, so the freezer's record data can be handed to them.
package com.oplus.app;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class OplusHansFreezeManager {
    private static final OplusHansFreezeManager INSTANCE = new OplusHansFreezeManager();

    public final List<OplusHansCallBack> listeners = new ArrayList<>();

    public interface OplusHansCallBack {
        void notifyRecordData(Bundle data, String configName);
    }

    public static OplusHansFreezeManager getInstance() {
        return INSTANCE;
    }

    /** The freezer hands its record data (configName "record" / "historyList") to every listener. */
    public void notifyRecordData(Bundle data, String configName) {
        List<OplusHansCallBack> targets;
        synchronized (listeners) {
            targets = new ArrayList<>(listeners);
        }
        for (OplusHansCallBack callback : targets) {
            callback.notifyRecordData(data, configName);
        }
    }

    public boolean registerHansListener(Context context, OplusHansCallBack callback) {
        synchronized (listeners) {
            if (!listeners.contains(callback)) {
                listeners.add(callback);
            }
        }
        return true;
    }
}
