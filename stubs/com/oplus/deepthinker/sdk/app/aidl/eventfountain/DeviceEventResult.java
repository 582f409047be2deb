// Stand-in for the prediction SDK's event-fountain DeviceEventResult: one device event as the SDK reports it (a plain value).
package com.oplus.deepthinker.sdk.app.aidl.eventfountain;

import android.os.Bundle;

public class DeviceEventResult {
    private final int eventType;
    private final int eventStateType;
    private final Bundle extraData;

    public DeviceEventResult(int eventType, int eventStateType, Bundle extraData) {
        this.eventType = eventType;
        this.eventStateType = eventStateType;
        this.extraData = extraData;
    }

    public int getEventType() {
        return eventType;
    }

    public int getEventStateType() {
        return eventStateType;
    }

    public Bundle getExtraData() {
        return extraData;
    }
}
