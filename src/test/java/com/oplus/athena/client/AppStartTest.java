package com.oplus.athena.client;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import athena.core.AthenaContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;

/**
 * The app's start command (job 8): the host creates the application from the manifest, creates the
 * services it started (AthenaService, in the main process), runs the init, sends the boot
 * broadcasts, then this prints `dumpsys AthenaService <cmd>` for each command of -Dathena.dump
 * (';' between commands, spaces between arguments). The system service runs in a program of its
 * own, not here: the app keeps retrying to hand it its callback.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.StillWallpaper.class)
public class AppStartTest {
    private static final String DEFAULT_COMMANDS =
            "quarilor;isPhoneInCall;launcher:;psi_info;whitelist;config;em memory_monitor_state";

    @Test
    public void startAndDump() {
        Application app = RuntimeEnvironment.getApplication();
        AthenaService service = null;
        // All started services are drained; only AthenaService is created, the others are ignored.
        for (Intent started = shadowOf(app).getNextStartedService(); started != null;
                started = shadowOf(app).getNextStartedService()) {
            if (AthenaService.class.getName().equals(started.getComponent().getClassName())) {
                service = Robolectric.buildService(AthenaService.class, started).create()
                        .startCommand(0, 1).get();
            }
        }
        // Covers the init message posted at +1 s.
        AppHost.idleMain(Duration.ofMillis(1100));
        app.sendBroadcast(new Intent("oplus.intent.action.BOOT_COMPLETED"));
        // The platform boot broadcast only reaches receivers that hold this permission.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED), "oplus.permission.OPLUS_COMPONENT_SAFE");
        AppHost.idleMain(Duration.ofSeconds(3));
        // service is still null if no AthenaService start was recorded.
        assertTrue(service != null && AthenaContext.peekInstance().isReady());

        StringBuilder out = new StringBuilder("\n===== Athena app started (" + app.getPackageName() + ")\n");
        // Commands are split on ';' and each one on whitespace into arguments, e.g. "em
        // memory_monitor_state" becomes ["em", "memory_monitor_state"].
        for (String cmd : System.getProperty("athena.dump", DEFAULT_COMMANDS).split(";")) {
            out.append("\n$ dumpsys AthenaService ").append(cmd.trim()).append('\n')
                    .append(AthenaServiceDumpTest.dump(service, cmd.trim().split("\\s+")));
        }
        System.out.println(out);
    }
}
