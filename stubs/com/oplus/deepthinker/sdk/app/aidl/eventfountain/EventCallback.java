// Stand-in for the prediction SDK's event-fountain EventCallback: the callback the SDK calls when a subscribed device event changes state.
package com.oplus.deepthinker.sdk.app.aidl.eventfountain;

public abstract class EventCallback {
    public abstract void onEventStateChanged(DeviceEventResult result);
}
