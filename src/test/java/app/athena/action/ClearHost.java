package app.athena.action;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Process;

import com.android.server.LocalServices;
import com.oplus.app.IAthenaService;
import com.oplus.app.OplusAppEnterInfo;
import com.oplus.athena.systemservice.SysHost;
import com.oplus.athena.systemservice.action.prockill.ProcKillManager;
import com.oplus.athena.systemservice.transact.AthenaAmManagerProxy;
import com.oplus.util.OplusPackageFreezeData;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.clear.ClearConfigHelper;
import app.policy.CareRule;
import app.process.ProcessInfoTracker;
import athena.core.AthenaContext;
import oplus.app.AthenaAmManagerInternal;

/**
 * The host as the clear actions see it in the system service's process: this process named apart
 * from the app's, the activity manager's athena service holding the running processes (real child
 * processes, so the kills can be seen), and memory shown low. Rule tests that run without the
 * service get the clear policies the config would give.
 */
final class ClearHost {
    /**
     * The host's process calls read the real /proc files they name (Robolectric leaves
     * readProcLines empty), so available memory and a pid's thread-group leader are real.
     */
    @Implements(Process.class)
    public static class HostProcess extends ShadowProcess {
        @Implementation
        protected static void readProcLines(String path, String[] reqFields, long[] outSizes) {
            try {
                // Every line is checked against every requested field; a field found on several
                // lines keeps the last number.
                for (String line : Files.readAllLines(Paths.get(path))) {
                    for (int i = 0; i < reqFields.length; i++) {
                        if (line.startsWith(reqFields[i])) {
                            // The first number after the field name is taken, e.g. "MemAvailable:
                            // 123456 kB" gives 123456; a line without digits leaves its slot as it
                            // was.
                            Matcher m = NUMBER.matcher(line.substring(reqFields[i].length()));
                            if (m.find()) {
                                outSizes[i] = Long.parseLong(m.group());
                            }
                        }
                    }
                }
            } catch (IOException ignored) {
                // a gone pid: the values stay as the caller set them
            }
        }
    }

    /**
     * The host showing memory low: the real /proc files, but 300 MB available, under every
     * shipped clear threshold.
     */
    @Implements(Process.class)
    public static class LowMemory extends HostProcess {
        @Implementation
        protected static void readProcLines(String path, String[] reqFields, long[] outSizes) {
            // Real values first, then only MemAvailable from /proc/meminfo is replaced: 300 * 1024
            // = 307200 kB, which is 300 MB.
            HostProcess.readProcLines(path, reqFields, outSizes);
            for (int i = 0; i < reqFields.length; i++) {
                if ("/proc/meminfo".equals(path) && "MemAvailable:".equals(reqFields[i])) {
                    outSizes[i] = 300 * 1024;
                }
            }
        }
    }

    private static final Pattern NUMBER = Pattern.compile("-?\\d+");
    static AthenaAmManagerInternal am;
    private static final List<java.lang.Process> children = new ArrayList<>();
    private static final List<java.io.File> cgroups = new ArrayList<>();

    private ClearHost() {
    }

    static Context context() {
        Context app = RuntimeEnvironment.getApplication();
        AthenaContext.getInstance(app);
        // This process is listed under the system service's process name, not the app's.
        ActivityManager.RunningAppProcessInfo self = new ActivityManager.RunningAppProcessInfo(
                "com.oplus.athena:systemservice", Process.myPid(), new String[] {"com.oplus.athena"});
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(self));
        ReflectionHelpers.setStaticField(ProcessInfoTracker.class, "stateFlags", 4);
        // Removes the previous test's instance first, since LocalServices refuses to register a
        // type twice.
        LocalServices.removeServiceForTest(AthenaAmManagerInternal.class);
        am = new AthenaAmManagerInternal();
        LocalServices.addService(AthenaAmManagerInternal.class, am);
        // The proxy singleton holds its own reference; without this it would keep the previous
        // test's manager.
        ReflectionHelpers.setField(AthenaAmManagerProxy.getInstance(), "amInternal", am);
        reset();
        return AthenaContext.peekInstance().getContext();
    }

    /**
     * The system service started as the host does (bind, boot phases 550 and 1000) on the shipped
     * config, with SysHost's shadows; the host's activity manager then holds the running processes.
     */
    static IAthenaService start() throws Exception {
        IAthenaService athena = SysHost.start();
        am = SysHost.am;
        // Emptied so that only processes started through run are listed.
        am.runningProcesses.clear();
        am.customRunningProcesses.clear();
        reset();
        return athena;
    }

    static void reset() {
        ProcKillManager.getInstance().setAbmemSwitch(false);
        ProcKillManager.getInstance().setFilterEnabled(false);
        ProcKillManager.getInstance().setResStateEnabled(false);
        for (java.lang.Process child : children) {
            // Each child sleeps 60 s and would otherwise outlive the test.
            child.destroy();
        }
        children.clear();
        for (java.io.File dir : cgroups) {
            for (java.io.File pid : dir.listFiles()) {
                // The file goes first, since File.delete removes only empty directories.
                new java.io.File(pid, "cgroup.procs").delete();
                pid.delete();
            }
            dir.delete();
        }
        cgroups.clear();
    }

    /** Starts a real process standing for an app's process and lists it as running; returns its pid. */
    static int run(String pkg, int uid, String procName, int adj) throws Exception {
        java.lang.Process child = new ProcessBuilder("sleep", "60").start();
        children.add(child);
        // A real pid that lives long enough for the test and whose death ShadowProcess can report.
        int pid = (int) child.pid();
        List<String> pkgs = new ArrayList<>(Collections.singletonList(pkg));
        // The user id is uid / 100000, e.g. 10200 gives user 0; the process is added to both
        // lists.
        am.customRunningProcesses.add(new OplusPackageFreezeData(pid, uid, uid / 100000, procName, pkgs, adj));
        am.runningProcesses.add(new ActivityManager.RunningAppProcessInfo(procName, pid, new String[] {pkg}));
        // The RunningAppProcessInfo constructor takes no uid, so it is set on the entry just
        // added.
        am.runningProcesses.get(am.runningProcesses.size() - 1).uid = uid;
        return pid;
    }

    /**
     * The host's uid cgroup listing an app's process, as the device's activity manager lays them
     * out (/acct/uid_N/pid_P/cgroup.procs); removed when the host is reset.
     */
    static void listInUid(int uid, int pid) throws IOException {
        java.nio.file.Path dir = Paths.get("/acct/uid_" + uid, "pid_" + pid);
        Files.createDirectories(dir);
        Files.write(dir.resolve("cgroup.procs"), (pid + "\n").getBytes());
        // The uid directory is recorded, so reset deletes its pid directories before the directory
        // itself.
        cgroups.add(dir.getParent().toFile());
    }

    /**
     * A clear policy as the config gives it; a "one_key" policy is given for its caller. Live
     * wallpaper keeping is off: the host's WallpaperManager does not load under Robolectric.
     */
    static CareRule policy(String name, boolean task) {
        CareRule.Builder builder = new CareRule.Builder().setPackageName(name).setTask(task).setLivePaper(false);
        if (name.startsWith("one_key#")) {
            // A one-key rule is stored as "one_key#" with the caller as its only whitelist entry,
            // e.g. "one_key#com.oplus.athena.bootclear" gives whitelist
            // ["com.oplus.athena.bootclear"].
            builder.setPackageName("one_key#");
            builder.setWhitelist(new ArrayList<>());
            builder.addWhitelistEntry(name.substring("one_key#".length()));
        }
        CareRule rule = builder.build();
        ClearConfigHelper.getInstance().addPolicy(rule);
        // Returns what a lookup by the full name resolves to, not the built rule.
        return ClearConfigHelper.getInstance().getPolicy(name);
    }

    /** The host's app switch to the given app, as its app-switch observer hears it. */
    static void switchTo(String pkg, int uid) {
        OplusAppEnterInfo enter = new OplusAppEnterInfo();
        enter.targetName = pkg;
        enter.extension.putInt("uid", uid);
        // The last registered observer is the one added by the most recent start.
        am.appSwitchObservers.get(am.appSwitchObservers.size() - 1).onAppEnter(enter);
        idle();
    }

    /**
     * The host turning the screen off: the power manager of the program's context says so, and
     * the local service is told.
     */
    static void screenOff() {
        // The program's context, since that is the PowerManager the program asks.
        shadowOf(AthenaContext.peekInstance().getContext().getSystemService(PowerManager.class)).setIsInteractive(false);
        SysHost.local().notifyScreenStatusChanged(false);
        idle();
    }

    /** A memory release request as system_server sends it to the local service (code 1), run through. */
    static void release(Bundle request) {
        Bundle params = new Bundle();
        params.putString("InterfaceToken", "com.oplus.exsystemservice.athena.AthenaService");
        params.putBundle("levelParam", request);
        // The reply bundle is discarded; callers check effects.
        SysHost.local().transact(1, params, new Bundle(), 0);
        idle();
    }

    /** A smart release of 1500 MB, above appcare importance 59, as system_server asks for one. */
    static void smartRelease() {
        Bundle request = new Bundle();
        request.putString("type", "smart");
        request.putInt("requestId", 7);
        request.putInt("purposeMemory", 1500);
        request.putInt("appcareThreshold", 59);
        release(request);
    }

    /** Runs everything queued on the action threads and the main thread. */
    static void idle() {
        // Three passes because work on one looper can post to another; a longer chain of handoffs
        // stays queued. Loopers of dead threads are skipped.
        for (int i = 0; i < 3; i++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper.getThread().isAlive()) {
                    shadowOf(looper).idle();
                }
            }
        }
    }
}
