package com.oplus.athena.systemservice.action.prockill;

import android.os.Bundle;

import com.oplus.deepthinker.sdk.app.aidl.eventfountain.DeviceEventResult;
import com.oplus.deepthinker.sdk.app.aidl.eventfountain.EventCallback;

import app.util.CollectionUtils;
import app.util2.Logger;

/**
 * Event callback that stores the predicted next-app list in the manager.
 */
class AppPredictManager$3 extends EventCallback {

    final AppPredictManager manager;

    AppPredictManager$3(AppPredictManager manager)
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
