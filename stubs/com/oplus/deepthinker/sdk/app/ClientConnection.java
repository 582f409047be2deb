// Stand-in for the prediction SDK's ClientConnection: keeps its observers; the prediction service is not on this host, so there is no bridge.
package com.oplus.deepthinker.sdk.app;

import android.content.Context;
import android.os.Handler;
import android.os.IBinder;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

public class ClientConnection {
    private final List<ServiceStateObserver> observers = new CopyOnWriteArrayList<>();

    public ClientConnection(Context context, Executor executor, Handler handler) {
    }

    public IBinder getDeepThinkerBridge() {
        return null;
    }

    public void registerServiceStateObserver(ServiceStateObserver observer) {
        if (observer != null) {
            observers.add(observer);
        }
    }
}
