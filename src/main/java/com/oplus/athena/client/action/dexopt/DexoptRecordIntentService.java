/*
 * Receives dexopt record intents on the IntentService worker thread and forwards each recognised
 * action to the DexOptRecordManager singleton. Install and removal carry a "packageName" extra,
 * OTA and mainline updates carry none, and app changes carry a "targetApp" extra. The application
 * context is captured in onCreate, which runs before any intent is handled, and is reused for
 * every call.
 */
package com.oplus.athena.client.action.dexopt;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import dexopt.DexOptRecordManager;

public class DexoptRecordIntentService extends IntentService {
    private Context context;

    public DexoptRecordIntentService() {
        super("DexoptRecordIntentService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents without an action are dropped, and unrecognised actions fall through every
        // branch and do nothing.
        if (intent == null || intent.getAction() == null) {
            return;
        }

        final String action = intent.getAction();
        if ("com.oplus.athena.action.dexopt.action_install".equals(action)) {
            final String packageName = intent.getStringExtra("packageName");
            DexOptRecordManager.getInstance().onPackageInstalled(context, packageName);
        } else if ("com.oplus.athena.action.dexopt.action_uninstall".equals(action)) {
            final String packageName = intent.getStringExtra("packageName");
            DexOptRecordManager.getInstance().onPackageRemoved(context, packageName);
        } else if ("com.oplus.athena.action.dexopt.action_ota".equals(action)) {
            DexOptRecordManager.getInstance().onOtaUpdate(context);
        } else if ("com.oplus.athena.action.dexopt.action_mainline".equals(action)) {
            DexOptRecordManager.getInstance().onMainlineUpdate(context);
        } else if ("com.oplus.athena.action.dexopt.action_app_change".equals(action)) {
            String targetApp = intent.getStringExtra("targetApp");
            if (!TextUtils.isEmpty(targetApp)) {
                // The launch is recorded about 5 s after the intent arrives. An interrupted sleep
                // is ignored and the launch is still recorded.
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException ignored) {
                }
                DexOptRecordManager.getInstance().recordAppLaunch(context, targetApp);
            }
        }
    }
}
