package com.oplus.athena.systemservice.action.prockill;

import android.os.Bundle;

import com.oplus.deepthinker.sdk.app.aidl.eventfountain.DeviceEventResult;
import com.oplus.deepthinker.sdk.app.aidl.eventfountain.EventCallback;

import java.util.ArrayList;

import app.util.CollectionUtils;
import app.util2.Logger;

/**
 * nextAppList is written from the event callback and may be replaced by null or an empty list.
 * The callback is registered with the prediction service by DeepThinkerProxy; the smart clear
 * (BackgroundClearAction) reads it.
 */
public class AppPredictManager {

    ArrayList<String> nextAppList;

    final EventCallback eventCallback = new NextAppCallback(this);

    public static AppPredictManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public EventCallback getEventCallback() {
        return eventCallback;
    }

    /**
     * Whether the last "next app" prediction names the package (the smart clear spares it).
     */
    public boolean isPredictedNextApp(String packageName) {
        ArrayList<String> list = nextAppList;
        return list != null && packageName != null && list.contains(packageName);
    }

    private static class InstanceHolder {
        private static final AppPredictManager INSTANCE = new AppPredictManager();
    }

    /**
     * Event callback that stores the predicted next-app list in the manager.
     */
    static class NextAppCallback extends EventCallback {

        final AppPredictManager manager;

        NextAppCallback(AppPredictManager manager)
        {
            this.manager = manager;
        }

        @Override
        public void onEventStateChanged(DeviceEventResult instanceResult)
        {
            // Only event type 10001 in state 0 updates the list; every other event is logged and
            // dropped.
            if(instanceResult.getEventType() != 10001)
            {
                Logger.warn("SmartClear", "event type is not match 10001");
                return;
            }
            if(instanceResult.getEventStateType() != 0)
            {
                Logger.warn("SmartClear", "event state type is not match 0");
                return;
            }
            Bundle bundle = instanceResult.getExtraData();
            // A null bundle leaves the previous list untouched, but a bundle without "next_app"
            // overwrites it.
            if(bundle != null)
            {
                manager.nextAppList = bundle.getStringArrayList("next_app");
                if(CollectionUtils.isEmpty(manager.nextAppList))
                {
                    Logger.warn("SmartClear", "next app list is null or empty");
                }
            }
        }
    }
}
