/*
 * Turns three broadcast actions into scene notifications on AppEventBus, deferring handling by two
 * seconds while AthenaContext is not yet ready.
 */
package com.oplus.athena.client;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import scene.AppEventBus;
import app.util2.Logger;
import athena.core.AthenaContext;

public class AthenaStaticReceiver extends BroadcastReceiver {

    private static final String TAG = "AthenaStaticReceiver";

    private void handleDelayedIntent(Intent intent) {
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        String action = intent.getAction();
        Logger.debugAssert(TAG, "onReceive action=" + action);
        // Boot completion maps to scene 10, a time change to 11 and the auto-frozen-apps action to
        // 501. Other actions are ignored.
        if ("oplus.intent.action.BOOT_COMPLETED".equals(action)) {
            AppEventBus.getInstance().notifyScene(10, null);
        } else if (Intent.ACTION_TIME_CHANGED.equals(action)) {
            AppEventBus.getInstance().notifyScene(11, null);
        } else if ("oplus.intent.action.AUTO_FROZEN_APPS".equals(action)) {
            AppEventBus.getInstance().notifyScene(501, null);
        }
    }

    @SuppressLint("UnsafeBroadcastReceiverActionDetector")
    @Override
    public void onReceive(Context context, Intent intent) {
        // A copy of the intent is posted to the main thread handler. After the delay it is handled
        // without rechecking readiness, so it is deferred only once.
        if (!AthenaContext.peekInstance().isReady()) {
            final Intent delayedIntent = new Intent(intent);
            context.getMainThreadHandler()
                    .postDelayed(() -> {
                        handleDelayedIntent(delayedIntent);
                    }, 2000);
            return;
        }
        handleIntent(intent);
    }
}
