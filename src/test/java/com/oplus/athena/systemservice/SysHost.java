package com.oplus.athena.systemservice;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.os.ServiceManager;

import com.android.server.LocalServices;
import com.oplus.app.IAthenaService;
import com.oplus.app.IAthenaSystemService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import oplus.app.AthenaAmManagerInternal;
import oplus.app.AthenaServiceInternal;

/**
 * Plays the host for the system service's tests and start command (with ShadowServiceManager and
 * ShadowHostActivityManager, which names this process apart from the app's main one): the
 * activity manager's local service (stand-in), then binding OplusAthenaSystemService and sending
 * it the boot phases 550 and 1000 as system_server does.
 */
public final class SysHost {
    /**
     * Sent in this order, as system_server sends them: activity manager ready, then boot
     * completed.
     */
    public static final int PHASE_ACTIVITY_MANAGER_READY = 550;
    public static final int PHASE_BOOT_COMPLETED = 1000;

    /** The activity manager's local service for athena, as the host registers it. */
    public static AthenaAmManagerInternal am;

    private SysHost() {
    }

    public static Application context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Binds the service and sends both boot phases; returns the published athenaservice. */
    public static IAthenaService start() throws Exception {
        prepareHost();
        IBinder binder = Robolectric.buildService(OplusAthenaSystemService.class).create().get()
                .onBind(new Intent("com.oplus.athena.systemservice"));
        IAthenaSystemService system = IAthenaSystemService.Stub.asInterface(binder);
        // Idling after each phase lets that phase's queued work finish before the next phase
        // arrives.
        system.onBootPhase(PHASE_ACTIVITY_MANAGER_READY);
        idle();
        system.onBootPhase(PHASE_BOOT_COMPLETED);
        idle();
        // Fetched through ServiceManager, so tests use the binder a remote caller would get.
        return IAthenaService.Stub.asInterface(ServiceManager.getService("athenaservice"));
    }

    public static AthenaServiceInternal local() {
        return LocalServices.getService(AthenaServiceInternal.class);
    }

    /** Runs everything queued on the service's threads and the main thread. */
    public static void idle() {
        // Two passes so that work one looper posts to another already idled runs too; longer
        // chains would need more passes.
        for (int i = 0; i < 2; i++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                // Loopers whose threads have ended are skipped.
                if (looper.getThread().isAlive()) {
                    shadowOf(looper).idle();
                }
            }
        }
    }

    /** What "dumpsys athenaservice args..." prints: the host's dump call on the binder. */
    public static String dumpsys(String... args) throws Exception {
        // dump writes to a file descriptor, so the output goes through a temp file and is read
        // back as UTF-8.
        File out = File.createTempFile("dumpsys", ".txt");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            ServiceManager.getService("athenaservice").dump(stream.getFD(), args);
        }
        String text = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
        out.delete();
        return text;
    }

    private static void prepareHost() throws Exception {
        // LocalServices rejects a second registration of a class, so the previous start's instance
        // is removed before the service registers again.
        LocalServices.removeServiceForTest(AthenaServiceInternal.class);
        // One activity manager per JVM, as on a device: the service's proxy keeps the first it finds.
        if (am == null) {
            am = new AthenaAmManagerInternal();
            LocalServices.addService(AthenaAmManagerInternal.class, am);
        }
        ShadowHostActivityManager.userSwitchObservers.clear();
        ShadowHostActivityManager.killedUids.clear();
    }
}
