// Stand-in for the prediction SDK's ServiceStateObserver callback interface.
package com.oplus.deepthinker.sdk.app;

public interface ServiceStateObserver {
    void onStartup();

    void onServiceDied();
}
