/*
 * A singleton whose init stores the manager before posting the registration, so
 * registerEventCallbacks, run later on the handler's thread, always finds the field set by that
 * init.
 */
package com.oplus.athena.systemservice.state;

import android.content.Context;
import android.os.Handler;

import com.oplus.athena.systemservice.action.prockill.AppPredictManager;
import com.oplus.deepthinker.sdk.app.OplusDeepThinkerManager;

import app.helper.DeepThinkerClient;
import app.util2.Logger;

/**
 * The system service's link to the prediction service: at init it subscribes AppPredictManager's
 * callback to the "next app" prediction event (10001) on the service's handler thread.
 */
public class DeepThinkerProxy {
    private static final String TAG = "DeepThinkerProxy";
    private static final int EVENT_NEXT_APP = 10001;

    private OplusDeepThinkerManager manager;

    private DeepThinkerProxy() {
    }

    public static DeepThinkerProxy getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Each call replaces the manager and posts one more registration of the same callback.
     */
    public void init(Context context, Handler handler) {
        manager = DeepThinkerClient.getInstance(context).getDeepThinkerManager();
        handler.post(this::registerEventCallbacks);
    }

    private void registerEventCallbacks() {
        // The boolean result is only written to the log; nothing here acts on a false.
        boolean registered = manager.registerEventCallback(
                AppPredictManager.getInstance().getEventCallback(), EVENT_NEXT_APP);
        Logger.debugAssert(TAG, "register next app event callback: " + registered);
    }

    private static class InstanceHolder {
        private static final DeepThinkerProxy INSTANCE = new DeepThinkerProxy();
    }
}
