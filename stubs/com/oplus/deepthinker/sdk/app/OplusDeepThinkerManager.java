// Stand-in for the device's prediction SDK manager (OplusDeepThinkerManager): answers from the predictions it is told
// (app types, importance, usage queue, active periods, predict results per caller); what it was not told answers
// "no data" (empty or null), as the SDK does while its service has nothing.
package com.oplus.deepthinker.sdk.app;

import android.content.Context;
import android.os.IBinder;

import com.oplus.deepthinker.sdk.app.aidl.eventfountain.DeviceEventResult;
import com.oplus.deepthinker.sdk.app.aidl.eventfountain.EventCallback;
import com.oplus.deepthinker.sdk.app.aidl.proton.appactionpredict.PredictResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

public class OplusDeepThinkerManager implements IOplusDeepThinkerManager {
    private Supplier<IBinder> remoteGetter;

    public OplusDeepThinkerManager(Context context) {
    }

    /** Event-fountain callbacks registered with it, with the event type each asked for. */
    public final Map<EventCallback, Integer> eventCallbacks = new HashMap<>();

    /** What the prediction service knows: app type per package, importance per package. */
    public final Map<String, Integer> appTypes = new ConcurrentHashMap<>();
    public final Map<String, Integer> appImportance = new ConcurrentHashMap<>();
    /** Packages by use count, most used first. */
    public final List<String> appQueue = new CopyOnWriteArrayList<>();
    /** Active periods (start hour.minute to end hour.minute) per package. */
    public final Map<String, Map<Double, Double>> activePeriods = new ConcurrentHashMap<>();
    /** The current prediction per caller package. */
    public final Map<String, PredictResult> predictResults = new ConcurrentHashMap<>();

    /** The service reports a device event: each callback registered for its type gets it. */
    public void notifyEvent(DeviceEventResult result) {
        List<EventCallback> targets = new ArrayList<>();
        synchronized (eventCallbacks) {
            for (Map.Entry<EventCallback, Integer> e : eventCallbacks.entrySet()) {
                if (e.getValue() == result.getEventType()) {
                    targets.add(e.getKey());
                }
            }
        }
        for (EventCallback callback : targets) {
            callback.onEventStateChanged(result);
        }
    }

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
        return new HashMap<>(activePeriods);
    }

    @Override
    public Map<String, Integer> getAllAppImportance(Map<String, Integer> query) {
        Map<String, Integer> result = new HashMap<>();
        if (query != null) {
            for (String pkg : query.keySet()) {
                Integer importance = pkg == null ? null : appImportance.get(pkg);
                if (importance != null) {
                    result.put(pkg, importance);
                }
            }
        }
        return result;
    }

    @Override
    public List<String> getAppQueueSortedByCount() {
        return new ArrayList<>(appQueue);
    }

    @Override
    public Integer getAppType(String packageName) {
        return packageName == null ? null : appTypes.get(packageName);
    }

    @Override
    public Map<String, Integer> getAppTypeMap(List<String> packageNames) {
        Map<String, Integer> result = new HashMap<>();
        if (packageNames != null) {
            for (String pkg : packageNames) {
                Integer type = getAppType(pkg);
                if (type != null) {
                    result.put(pkg, type);
                }
            }
        }
        return result;
    }

    @Override
    public PredictResult getAppPredictResult(String caller) {
        return caller == null ? null : predictResults.get(caller);
    }

    @Override
    public String getAlgorithmPlatformVersion() {
        return null;
    }
}
