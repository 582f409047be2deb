// Stand-in for the device's prediction SDK manager (OplusDeepThinkerManager): the prediction service is not on this host,
// so every query answers "no data" (empty or null), as the SDK does while its service is unreachable.
package com.oplus.deepthinker.sdk.app;

import android.content.Context;
import android.os.IBinder;

import com.oplus.deepthinker.sdk.app.aidl.eventfountain.EventCallback;
import com.oplus.deepthinker.sdk.app.aidl.proton.appactionpredict.PredictResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

public class OplusDeepThinkerManager implements IOplusDeepThinkerManager {
    private Supplier<IBinder> remoteGetter;

    public OplusDeepThinkerManager(Context context) {
    }

    /** Event-fountain callbacks registered with it, with the event type each asked for. */
    public final Map<EventCallback, Integer> eventCallbacks = new HashMap<>();

    public boolean registerEventCallback(EventCallback callback, int eventType) {
        synchronized (eventCallbacks) {
            eventCallbacks.put(callback, eventType);
        }
        return true;
    }

    public void setRemoteGetter(Supplier<IBinder> getter) {
        this.remoteGetter = getter;
    }

    @Override
    public Map<String, Map<Double, Double>> getAllAppActivePeriod(int type) {
        return new HashMap<>();
    }

    @Override
    public Map<String, Integer> getAllAppImportance(Map<String, Integer> query) {
        return new HashMap<>();
    }

    @Override
    public List<String> getAppQueueSortedByCount() {
        return new ArrayList<>();
    }

    @Override
    public Integer getAppType(String packageName) {
        return null;
    }

    @Override
    public Map<String, Integer> getAppTypeMap(List<String> packageNames) {
        return new HashMap<>();
    }

    @Override
    public PredictResult getAppPredictResult(String caller) {
        return null;
    }

    @Override
    public String getAlgorithmPlatformVersion() {
        return null;
    }
}
