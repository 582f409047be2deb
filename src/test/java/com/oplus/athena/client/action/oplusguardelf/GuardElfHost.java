package com.oplus.athena.client.action.oplusguardelf;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Binder;
import android.os.PowerManager;
import android.os.ServiceManager;

import com.oplus.athena.client.AppHost;
import com.oplus.athena.client.AthenaService;

import org.robolectric.RuntimeEnvironment;

import app.util2.Logger;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The host around guard-elf's tests: the app started as the host starts it with the system service's
 * binder up (AppHost), the screen off, installed third-party apps with a running process, the power
 * service's dump (the audio state guard-elf reads), and the guard-elf broadcasts the system sends.
 */
final class GuardElfHost {
    /**
     * Granted to the app at start so the permission checks tied to guard-elf's broadcasts pass.
     */
    static final String SAFE = "oplus.permission.OPLUS_COMPONENT_SAFE";
    static Application app;
    static AthenaService service;
    /** What the power service's dump answers (audio state and players), read at each dump. */
    static volatile String powerDump = "";
    /** How often guard-elf has read the power service's dump. */
    static final java.util.concurrent.atomic.AtomicInteger powerDumps = new java.util.concurrent.atomic.AtomicInteger();

    private GuardElfHost() {
    }

    static void start() {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        Logger.assertPanic = true;
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(SAFE);
        // Published before the service starts so the app finds the system binder when it starts
        // up.
        AppHost.publishSystemService();
        // Each dump prints whatever powerDump holds at that moment and counts the read. A test can
        // change powerDump between reads and wait on powerDumps to know a read happened.
        ServiceManager.addService("power", new Binder() {
            @Override
            protected void dump(FileDescriptor fd, PrintWriter pw, String[] args) {
                pw.print(powerDump);
                powerDumps.incrementAndGet();
            }
        });
        service = AppHost.startAthenaService().get();
        // Sets both the interactive state and the screen-off broadcast, so readers of either see
        // the screen off.
        screen(false);
    }

    static void screen(boolean on) {
        shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(on);
        send(new Intent(on ? Intent.ACTION_SCREEN_ON : Intent.ACTION_SCREEN_OFF));
    }

    static void send(Intent intent) {
        app.sendBroadcast(intent);
        // Idles the main looper for 200 ms so receivers have run before the caller checks the
        // results.
        AppHost.idleMain(Duration.ofMillis(200));
    }

    /** A third-party app with one running process (its pid and uid as the system reports them). */
    static void install(String pkg, int uid, int pid) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.uid = uid;
        shadowOf(app.getPackageManager()).installPackage(info);
        // Lets uid lookups resolve back to the package.
        shadowOf(app.getPackageManager()).setNameForUid(uid, pkg);
        ActivityManager am = app.getSystemService(ActivityManager.class);
        // setProcesses replaces the whole list, so the current one is copied and extended;
        // otherwise each install would drop the processes added earlier.
        List<ActivityManager.RunningAppProcessInfo> procs = new ArrayList<>(am.getRunningAppProcesses());
        ActivityManager.RunningAppProcessInfo proc = new ActivityManager.RunningAppProcessInfo(pkg, pid, new String[]{pkg});
        proc.uid = uid;
        procs.add(proc);
        shadowOf(am).setProcesses(procs);
    }

    /** The system's force-stop list broadcast (event 101). */
    static void forceStopList(String type, String... pkgs) {
        send(new Intent("android.intent.action.OPLUS_GUARD_ELF_MONITOR_FORCESTOP").putExtra("type", type)
                .putStringArrayListExtra("data", new ArrayList<>(Arrays.asList(pkgs))));
    }

    /** The system's screen-on wakelock broadcast (event 102); locked asks for sleep instead of stops. */
    static void screenOnWakelocks(boolean locked, String... pkgs) {
        send(new Intent("android.intent.action.OPLUS_GUARD_ELF_SCREENON_WAKELOCK").putExtra("isScreenLocked", locked)
                .putStringArrayListExtra("data", new ArrayList<>(Arrays.asList(pkgs))));
    }

    /** `dumpsys AthenaService <args>` as the host calls the service's dump. */
    static String dump(String... args) throws Exception {
        StringWriter out = new StringWriter();
        PrintWriter pw = new PrintWriter(out);
        // The service's dump is not public, so it is called by reflection with the arguments
        // dumpsys would pass.
        Method dump = AthenaService.class.getDeclaredMethod("dump", FileDescriptor.class, PrintWriter.class, String[].class);
        dump.setAccessible(true);
        dump.invoke(service, new FileDescriptor(), pw, args);
        pw.flush();
        return out.toString();
    }

    /** The broadcasts with this action guard-elf sent so far (for the package, when given). */
    static List<Intent> sent(String action, String pkg) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            // The package is taken from "PkgName" first, else from "package". With pkg null, every
            // broadcast with the action matches.
            String p = intent.getStringExtra("PkgName") != null ? intent.getStringExtra("PkgName") : intent.getStringExtra("package");
            if (action.equals(intent.getAction()) && (pkg == null || pkg.equals(p))) {
                found.add(intent);
            }
        }
        return found;
    }

    /** The not-restrict feedback reasons guard-elf gave the system for the package. */
    static List<String> feedback(String pkg) {
        List<String> reasons = new ArrayList<>();
        for (Intent intent : sent("android.intent.action.OPLUS_GUARDELF_FEEDBACK_NOT_RESTRICT_PKG", pkg)) {
            reasons.add(intent.getStringExtra("reason"));
        }
        return reasons;
    }

    /** Waits up to 5 s for the app's handler thread to bring the condition about. */
    static boolean until(java.util.function.BooleanSupplier done) throws InterruptedException {
        // 50 rounds of idling the main looper and sleeping 100 ms each. The result is the final
        // check, so callers assert on it.
        for (int i = 0; i < 50 && !done.getAsBoolean(); i++) {
            AppHost.idleMain(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        return done.getAsBoolean();
    }

    /** How many kill requests for the package the system service received. */
    static int killRequests(String pkg) {
        // The list is read under its own lock, as calls may be recorded from other threads.
        // args[2] holds the package.
        synchronized (AppHost.CALLS) {
            return (int) AppHost.CALLS.stream().filter(c -> c.method.equals("athenaKill2") && pkg.equals(c.args[2])).count();
        }
    }

    /** The kill request for the package as the system service received it, or null. */
    static AppHost.Call killRequest(String pkg) throws InterruptedException {
        return AppHost.awaitCall("athenaKill2", c -> pkg.equals(c.args[2]));
    }
}
