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

import org.robolectric.RuntimeEnvironment;

import app.util2.Logger;

import java.io.FileDescriptor;
import java.io.PrintWriter;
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
    static final String SAFE = "oplus.permission.OPLUS_COMPONENT_SAFE";
    static Application app;
    /** What the power service's dump answers (audio state and players), read at each dump. */
    static volatile String powerDump = "";

    private GuardElfHost() {
    }

    static void start() {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        Logger.assertPanic = true;
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(SAFE);
        AppHost.publishSystemService();
        ServiceManager.addService("power", new Binder() {
            @Override
            protected void dump(FileDescriptor fd, PrintWriter pw, String[] args) {
                pw.print(powerDump);
            }
        });
        AppHost.startAthenaService();
        screen(false);
    }

    static void screen(boolean on) {
        shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(on);
        send(new Intent(on ? Intent.ACTION_SCREEN_ON : Intent.ACTION_SCREEN_OFF));
    }

    static void send(Intent intent) {
        app.sendBroadcast(intent);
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
        ActivityManager am = app.getSystemService(ActivityManager.class);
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

    /** The kill request for the package as the system service received it, or null. */
    static AppHost.Call killRequest(String pkg) throws InterruptedException {
        return AppHost.awaitCall("athenaKill2", c -> pkg.equals(c.args[2]));
    }
}
