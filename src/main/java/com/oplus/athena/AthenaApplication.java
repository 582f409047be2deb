/*
 * Starts the app: in the main process it turns on bundle defusing, sets up the shared Athena
 * context and its config, starts AthenaService, and on an OTA build shortly after boot asks the
 * battery app's OTA service to run. Other processes only log the start and end of onCreate.
 */
package com.oplus.athena;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.BaseBundle;
import android.os.SystemClock;

import com.oplus.athena.client.AthenaService;

import athena.core.AthenaContext;
import app.process.ProcessInfoTracker;

import app.util2.Logger;

/**
 * the Application on Athena.
 */

public class AthenaApplication extends Application {

    /**
     * Captured once when the class is loaded, as milliseconds since boot including deep sleep.
     */
    public static final long startTime = SystemClock.elapsedRealtime();

    @Override
    public void onCreate() {
        super.onCreate();

        Logger.info("AthenaApplication", "onCreate: " + android.os.Process.myPid());

        // Only the main process sets up the context, config and service. Other processes just log.
        if (!ProcessInfoTracker.isNotMainProcess(this)) {
            // Asks Android to defuse bundles, so a bundle that fails to unparcel is dropped rather
            // than throwing in this process.
            BaseBundle.setShouldDefuse(true);

            AthenaContext.getInstance(getApplicationContext());
            // peekInstance is used only after getInstance has been handed the application context
            // on the line above.
            AthenaContext.peekInstance().refreshConfig();
            startService(new Intent(getApplicationContext(), AthenaService.class));

            try {
                // Time since boot, not wall-clock time, so a clock change cannot move it in or out
                // of the window.
                long bootTime = SystemClock.elapsedRealtime();
                Logger.warn("AthenaApplication", "bootTime:" + bootTime);
                // only within the first two minutes after boot
                if (AthenaContext.peekInstance().isOtaVersion(getApplicationContext())
                        && bootTime < 2 * 60 * 1000) {
                    // Example: elapsedRealtime 95000 is under 120000, so the service is started;
                    // at 130000 it is not.
                    Intent notifyAthenaIntent = new Intent().setComponent(
                            new ComponentName("com.oplus.battery",
                                    "com.oplus.startupapp.OTAInitListService"));
                    startService(notifyAthenaIntent);
                }
            } catch (Exception e) {
                // A failure here is logged and swallowed, so onCreate still finishes after config
                // and AthenaService are set up.
                Logger.errorThrowable("AthenaApplication", "fail to start OTAInitListService", e);
            }
        }

        Logger.info("AthenaApplication", "onCreate end");
    }

}
