// Stand-in for the device's OplusActivityManager (vendor activity-manager extension): keeps what it is told and answers from that.
package android.app;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Process;
import android.os.RemoteException;

import com.oplus.app.OplusAppInfo;
import com.oplus.util.OplusPackageFreezeData;
import com.oplus.util.OplusProcDependData;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Process and task questions are answered from the host's ActivityManager (what the host was told
 * about running processes and tasks) and from the real /proc files; requests that the device would
 * act on (kill reasons, gc, dumps, one-key-clear state, resource cleaning) are kept in lists; a
 * force stop ends the package's running processes.
 */
public class OplusActivityManager {
    private static final List<String> KILL_REASONS = new ArrayList<>();
    private static final List<Bundle> PERF_DUMPS = new ArrayList<>();
    private static final List<int[]> GC_REQUESTS = new ArrayList<>();
    /** "pkg|uid" of each package whose resources were asked to be cleaned. */
    public static final List<String> CLEAN_REQUESTS = new ArrayList<>();
    private static volatile int onekeyClearRunning;

    public OplusActivityManager() {
    }

    private static ActivityManager hostActivityManager() {
        Application app = ActivityThread.currentApplication();
        return app == null ? null : (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
    }

    private static String readProc(String path) {
        try {
            return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /** One entry per running process, as "uid#pid#processName". */
    public List<String> getProcCommonInfoList(int type) throws RemoteException {
        List<String> result = new ArrayList<>();
        ActivityManager am = hostActivityManager();
        List<ActivityManager.RunningAppProcessInfo> procs = am == null ? null : am.getRunningAppProcesses();
        if (procs != null) {
            for (ActivityManager.RunningAppProcessInfo p : procs) {
                result.add(p.uid + "#" + p.pid + "#" + p.processName);
            }
        }
        return result;
    }

    /** The command line of each pid, read from /proc/<pid>/cmdline; an unreadable pid gives "". */
    public List<String> getProcCmdline(int[] pids) throws RemoteException {
        List<String> result = new ArrayList<>();
        if (pids == null) {
            return result;
        }
        for (int pid : pids) {
            String cmdline = readProc("/proc/" + pid + "/cmdline");
            result.add(cmdline == null ? "" : cmdline.replace('\0', ' ').trim());
        }
        return result;
    }

    /** The device reports which services a process depends on; none are known here. */
    public List<OplusProcDependData> getProcDependency(int pid) throws RemoteException {
        return new ArrayList<>();
    }

    public List<OplusProcDependData> getProcDependency(String processName, int uid) throws RemoteException {
        return new ArrayList<>();
    }

    /** The host's running processes as the vendor's freeze data; the adj comes from /proc when readable. */
    public List<OplusPackageFreezeData> getRunningProcesses() throws RemoteException {
        List<OplusPackageFreezeData> result = new ArrayList<>();
        ActivityManager am = hostActivityManager();
        List<ActivityManager.RunningAppProcessInfo> procs = am == null ? null : am.getRunningAppProcesses();
        if (procs == null) {
            return result;
        }
        for (ActivityManager.RunningAppProcessInfo p : procs) {
            int adj = 0;
            String adjText = readProc("/proc/" + p.pid + "/oom_score_adj");
            if (adjText != null) {
                try {
                    adj = Integer.parseInt(adjText.trim());
                } catch (NumberFormatException ignored) {
                }
            }
            List<String> pkgs = p.pkgList == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(p.pkgList));
            result.add(new OplusPackageFreezeData(p.pid, p.uid, p.uid / 100000, p.processName, pkgs, adj));
        }
        return result;
    }

    /** The host's running processes with these pids; all of them for a null list. */
    public List<ActivityManager.RunningAppProcessInfo> getRunningAppProcessInfos(List<Integer> pids) throws RemoteException {
        List<ActivityManager.RunningAppProcessInfo> result = new ArrayList<>();
        ActivityManager am = hostActivityManager();
        List<ActivityManager.RunningAppProcessInfo> procs = am == null ? null : am.getRunningAppProcesses();
        if (procs != null) {
            for (ActivityManager.RunningAppProcessInfo p : procs) {
                if (pids == null || pids.contains(p.pid)) {
                    result.add(p);
                }
            }
        }
        return result;
    }

    /** The freeze data of the running processes with these pids; all of them for a null list. */
    public List<OplusPackageFreezeData> getPackageFreezeDataInfos(List<Integer> pids) throws RemoteException {
        List<OplusPackageFreezeData> result = new ArrayList<>();
        for (OplusPackageFreezeData data : getRunningProcesses()) {
            if (pids == null || pids.contains(data.getPid())) {
                result.add(data);
            }
        }
        return result;
    }

    /** Kept; the device frees what the package holds once its processes are gone. */
    public void cleanPackageResources(String packageName, int uid) throws RemoteException {
        synchronized (CLEAN_REQUESTS) {
            CLEAN_REQUESTS.add(packageName + "|" + uid);
        }
    }

    /** The package's running processes of that user are ended. */
    public void forceStopPackageAndSaveActivity(String packageName, int userId) throws RemoteException {
        for (OplusPackageFreezeData data : getRunningProcesses()) {
            if (data.getUserId() == userId && data.getPackageList().contains(packageName)) {
                Process.killProcess(data.getPid());
            }
        }
    }

    public void notifyAppKillReason(int pid, int uid, int type, int reason, String detail) throws RemoteException {
        synchronized (KILL_REASONS) {
            KILL_REASONS.add(pid + "#" + uid + "#" + type + "#" + reason + "#" + detail);
        }
    }

    /**
     * Kept; the smaps part of a dump (types 1 smaps and 3 heap, which the device writes with the
     * heap) is the real /proc/<pid>/smaps, copied where the device puts it. No heap is made here.
     */
    public void dumpProcPerfData(Bundle bundle) throws RemoteException {
        synchronized (PERF_DUMPS) {
            PERF_DUMPS.add(bundle);
        }
        int type = bundle.getInt("dump_type");
        String smaps = readProc("/proc/" + bundle.getInt("pid") + "/smaps");
        if ((type == 1 || type == 3) && smaps != null) {
            try {
                Files.createDirectories(Paths.get("/data/oplus/heapdump"));
                Files.write(Paths.get("/data/oplus/heapdump", bundle.getString("file_name_prefix") + ".smaps"),
                        smaps.getBytes(StandardCharsets.UTF_8));
            } catch (IOException | RuntimeException e) {
                // no such folder to write to here: nothing is dumped, as on a device that fails
            }
        }
    }

    public void activeGc(int[] pids) throws RemoteException {
        synchronized (GC_REQUESTS) {
            GC_REQUESTS.add(pids);
        }
    }

    public void notifyAthenaOnekeyClearRunning(int running) throws RemoteException {
        onekeyClearRunning = running;
    }

    /** No permission-intercept service runs here. */
    public boolean isPermissionInterceptEnabled() throws RemoteException {
        return false;
    }

    /** The packages of the host's running task with this id. */
    public List<String> getTaskPkgList(int taskId) throws RemoteException {
        List<String> result = new ArrayList<>();
        ActivityManager am = hostActivityManager();
        List<ActivityManager.RunningTaskInfo> tasks = am == null ? null : am.getRunningTasks(Integer.MAX_VALUE);
        if (tasks != null) {
            for (ActivityManager.RunningTaskInfo t : tasks) {
                if (t.taskId == taskId) {
                    if (t.baseActivity != null) result.add(t.baseActivity.getPackageName());
                    if (t.topActivity != null && !result.contains(t.topActivity.getPackageName())) {
                        result.add(t.topActivity.getPackageName());
                    }
                }
            }
        }
        return result;
    }

    /** The top activity of the host's front task, or null when there is none. */
    public ComponentName getTopActivityComponentName() throws RemoteException {
        ActivityManager am = hostActivityManager();
        List<ActivityManager.RunningTaskInfo> tasks = am == null ? null : am.getRunningTasks(1);
        return tasks == null || tasks.isEmpty() ? null : tasks.get(0).topActivity;
    }

    /** The apps of the host's front task. */
    public List<OplusAppInfo> getAllTopAppInfos() throws RemoteException {
        List<OplusAppInfo> result = new ArrayList<>();
        Application app = ActivityThread.currentApplication();
        ActivityManager am = hostActivityManager();
        List<ActivityManager.RunningTaskInfo> tasks = am == null ? null : am.getRunningTasks(1);
        if (tasks == null || app == null) {
            return result;
        }
        for (ActivityManager.RunningTaskInfo t : tasks) {
            if (t.topActivity == null) continue;
            OplusAppInfo info = new OplusAppInfo();
            try {
                info.appInfo = app.getPackageManager().getApplicationInfo(t.topActivity.getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                info.appInfo = new ApplicationInfo();
                info.appInfo.packageName = t.topActivity.getPackageName();
            }
            info.taskId = t.taskId;
            result.add(info);
        }
        return result;
    }
}
