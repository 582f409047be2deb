/*
 * Static helpers that read per-process, per-uid and system-wide memory figures and a few related
 * device facts. Each memory query picks one backend: the osvelte trend dumper when the performance
 * service reports a usable osvelte version, otherwise the memory_monitor dumper. The raw
 * MemoryInfo maps from either backend are turned into brief ProcInfo maps or cast into ProcessInfo
 * detail maps. The osvelte probe result and the memory-monitor capability are cached in static
 * fields after the first check. Other helpers run shell commands, build request ids, turn abnormal
 * records into bundles and map flag codes to names.
 */
package com.oplus.athena.client.action.em;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.UserHandle;
import android.util.ArrayMap;

import abnormal.memory.AbnormalRecord;
import abnormal.memory.KernelMemoryRecord;
import abnormal.memory.PackageAbnormalRecord;
import abnormal.memory.ProcessAbnormalRecord;

import app.helper.PerfServiceHelper;

import athena.core.AthenaContext;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

import memory.monitor.KmallocNode;
import memory.monitor.MemTrendDumper;
import memory.monitor.MemoryMonitorDumper;
import memory.monitor.MeminfoNode;
import memory.monitor.VmallocNode;

import app.util2.Logger;

import process.memory.MemoryInfo;
import process.memory.PidValue;
import process.memory.ProcInfo;
import process.memory.ProcessInfo;

import process.ProcessMemoryReader;

import vendor.oplus.hardware.performance.OsvelteVersionRet;

public class MemoryInfoUtils {
    /**
     * Bit 1 means the capability has not been probed yet. After the first getCachedCapability call
     * the field holds 4 when a memory monitor is present, or 2 when it is not.
     */
    private static int cachedFlags = 1;
    /**
     * Stays null until the first isOsvelteAvailable call fills it. Because the field is public,
     * setting it back to null makes the next call probe again.
     */
    public static AtomicBoolean osvelteAvailable;

    private static Map<Integer, MemoryInfo> queryPidMemory(int[] pids) {
        // For null or empty pids the osvelte path returns null and the legacy path an empty map.
        // The converters treat both as empty.
        if (isOsvelteAvailable()) {
            return queryPidMemoryOsvelte(pids);
        }
        return queryPidMemoryLegacy(pids);
    }

    public static Debug.MemoryInfo getMemoryInfo(Context context, int pid) {
        // Wraps the pid in a one-element array. Gives null when the reader fails or returns no
        // entry.
        Debug.MemoryInfo[] infos = getMemoryInfos(context, new int[]{pid});
        if (infos == null || infos.length <= 0) return null;
        return infos[0];
    }

    public static Debug.MemoryInfo[] getMemoryInfos(Context context, int[] pids) {
        if (pids == null || pids.length == 0 || context == null) return null;
        Debug.MemoryInfo[] memoryInfos = ProcessMemoryReader.readMemoryInfo(context, pids);
        // Results are used only when the reader returns exactly one entry per pid, so index i of
        // the result belongs to pids[i].
        if (memoryInfos == null || memoryInfos.length != pids.length) return null;
        return memoryInfos;
    }

    public static Map<Integer, Debug.MemoryInfo> getMemoryInfoMap(Context context, int[] pids) {
        // Unlike getMemoryInfos, bad input or a failed read gives an empty map, never null.
        if (pids == null || pids.length == 0 || context == null) return new ArrayMap<>();
        Debug.MemoryInfo[] memoryInfos = ProcessMemoryReader.readMemoryInfo(context, pids);
        if (memoryInfos == null || memoryInfos.length != pids.length) return new ArrayMap<>();
        Map<Integer, Debug.MemoryInfo> pidMemoryInfoMap = new ArrayMap<>();
        for (int i = 0; i < pids.length; i++) {
            int pid = pids[i];
            Debug.MemoryInfo memoryInfo = memoryInfos[i];
            // A pid listed twice keeps the entry from its last position.
            pidMemoryInfoMap.put(pid, memoryInfo);
        }
        return pidMemoryInfoMap;
    }

    private static Map<Integer, MemoryInfo> queryUidMemoryLegacy(int[] uids) {
        Map<Integer, MemoryInfo> sparseArray = new ArrayMap<>();
        if (uids == null || uids.length <= 0) return sparseArray;
        MemoryMonitorDumper dataLoader = new MemoryMonitorDumper();
        // Sends one dumper request per uid with "t" set to 2; the pid path uses 1. The results are
        // merged, so a key returned for two uids keeps the later value.
        for (int uid : uids) {
            Bundle request = new Bundle();
            request.putInt("t", 2);
            request.putInt("v", uid);
            Map<Integer, MemoryInfo> data = dataLoader.queryProcMemoryByBundle(request);
            if (data != null) sparseArray.putAll(data);
        }
        return sparseArray;
    }

    private static Map<Integer, MemoryInfo> queryUidMemoryOsvelte(int[] uids) {
        if (uids == null || uids.length == 0) {
            // Returns null rather than an empty map; convertToInfoMap and castToSimpleMap turn
            // null into an empty map.
            return null;
        }
        // Uses the same flag value as the pid and all-process osvelte queries.
        return fetchOsvelteUidMemory(uids, 143359);
    }

    private static Map<Integer, MemoryInfo> fetchOsvelteUidMemory(int[] uids, int flags) {
        if (uids == null || uids.length == 0) {
            return null;
        }
        Bundle request = new Bundle();
        request.putIntArray("uids", uids);
        request.putInt("flag", flags);
        MemTrendDumper loader = new MemTrendDumper();
        return loader.queryByBundle(request);
    }

    public static Map<Integer, ProcInfo> getUidMemoryBrief(int uid) {
        return getUidMemoryBriefMap(new int[]{uid});
    }

    public static Map<Integer, ProcInfo> getUidMemoryBriefMap(int[] uids) {
        Map<Integer, MemoryInfo> rawData = queryUidMemory(uids);
        return convertToInfoMap(rawData);
    }

    public static Map<Integer, ProcessInfo> getUidMemoryDetail(int uid) {
        return getUidMemoryDetailMap(new int[]{uid});
    }

    public static Map<Integer, ProcessInfo> getUidMemoryDetailMap(int[] uids) {
        Map<Integer, MemoryInfo> rawData = queryUidMemory(uids);
        return castToSimpleMap(rawData);
    }

    private static Map<Integer, MemoryInfo> queryUidMemory(int[] uids) {
        if (isOsvelteAvailable()) return queryUidMemoryOsvelte(uids);
        return queryUidMemoryLegacy(uids);
    }

    public static boolean isMemMonitorSupported() {
        // Short-circuit order matters: the osvelte probe runs first, then the performance service
        // check, then the node permission check.
        return isOsvelteAvailable() || PerfServiceHelper.hasMemMonitor() || isMemoryMonitorAvailable();
    }

    public static boolean isOsvelteAvailable() {
        // The probe runs only when the field is null. A missing reply, a nonzero status, or a
        // negative major or minor version marks osvelte unavailable until the field is reset.
        if (osvelteAvailable == null) {
            OsvelteVersionRet ret = PerfServiceHelper.getOsvelteVersion();
            boolean enabled = false;
            if (ret == null || ret.status != 0 || ret.major < 0 || ret.minor < 0) {
                Logger.debugAssert("EmMem", "osvelte is unavailable");
            } else {
                enabled = true;
            }
            osvelteAvailable = new AtomicBoolean(enabled);
        }
        return osvelteAvailable.get();
    }

    public static boolean isSystemUid(int uid) {
        // 1000 is the system uid
        return UserHandle.getAppId(uid) == 1000;
    }

    private static boolean isMemoryMonitorAvailable() {
        File node = new File("/proc/memory_monitor");
        // The node counts as available only if this process can both read and write it.
        return node.canRead() && node.canWrite();
    }

    private static Map<Integer, ProcInfo> convertToInfoMap(Map<Integer, MemoryInfo> rawData) {
        Map<Integer, ProcInfo> infos = new ArrayMap<>();
        if (rawData == null) return infos;
        // Records that ProcInfo.fromRecord turns into null are dropped, so the result can hold
        // fewer keys than the input.
        for (Integer key : rawData.keySet()) {
            MemoryInfo raw = rawData.get(key);
            ProcInfo brief = ProcInfo.fromRecord(raw);
            if (brief != null) {
                infos.put(key, brief);
            }
        }
        return infos;
    }

    private static Map<Integer, ProcessInfo> castToSimpleMap(Map<Integer, MemoryInfo> rawData) {
        Map<Integer, ProcessInfo> infos = new ArrayMap<>();
        if (rawData == null) return infos;
        for (Integer key : rawData.keySet()) {
            // The unchecked cast throws ClassCastException if a loader returns MemoryInfo that is
            // not a ProcessInfo.
            infos.put(key, (ProcessInfo) rawData.get(key));
        }
        return infos;
    }

    public static Process execShellCommand(String command) {
        Process process = null;
        DataOutputStream os = null;
        try {
            Logger.debugIfErrorEnabled("Em", "execShellCommand cmd=" + command);
            // Starts an sh process, writes the command and a newline, then "exit", and waits for
            // the shell to end. The shell's output is never read.
            process = Runtime.getRuntime().exec("sh");
            os = new DataOutputStream(process.getOutputStream());
            os.write(command.getBytes(StandardCharsets.UTF_8));
            os.writeBytes("\n");
            os.flush();
            os.writeBytes("exit\n");
            os.flush();
            process.waitFor();
        } catch (Exception e) {
            // Any failure, including a null command or an interrupted wait, is logged and makes
            // the method return null.
            Logger.error("Em", "execShellCommand FAIL" + e);
            process = null;
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    Logger.error("Em", "execShellCommand close" + e);
                }
            }
        }
        // On success the returned Process has already exited, so only its exit value and streams
        // are left to read.
        return process;
    }

    public static void runAndMakeWorldWritable(String cmd, String path) {
        if (cmd != null) {
            // The command runs before the chmod, so a file it creates at path then gets mode 666.
            // Each step is skipped when its argument is null, and failures are not reported to the
            // caller.
            execShellCommand(cmd);
        }
        if (path != null) {
            execShellCommand("chmod 666 " + path);
        }
    }

    public static boolean getCachedCapability() {
        // After the first probe bit 1 is clear, so later calls answer from bit 4 without asking
        // the performance service again.
        if ((cachedFlags & 1) == 0) {
            return (cachedFlags & 4) != 0;
        }
        // Example: on the first call with a monitor present the field becomes 4 and true is
        // returned. A later call sees bit 1 clear and returns true from the cached value.
        cachedFlags = PerfServiceHelper.hasMemMonitor() ? 4 : 2;
        return (cachedFlags & 4) != 0;
    }

    public static long generateRequestId() {
        int slot = 999;
        Random random = new Random();
        // nextInt(999) yields a value from 0 to 998.
        int miniId = random.nextInt(slot);
        long timestamp = System.currentTimeMillis() / 1000;
        long tsShifted = timestamp << 3;
        // The id is the decimal text of the shifted seconds followed by the random number, parsed
        // back to a long. For example, 100 seconds shift to 800, and with miniId 7 the text "8007"
        // gives 8007.
        return Long.parseLong(tsShifted + String.valueOf(miniId));
    }

    public static Bundle extractBundle(AbnormalRecord memoryBase) {
        if (memoryBase == null) return null;
        // Only these three record types are turned into bundles; any other AbnormalRecord subtype
        // gives null.
        if (memoryBase instanceof ProcessAbnormalRecord) return memoryBase.toBundle();
        if (memoryBase instanceof PackageAbnormalRecord) return memoryBase.toBundle();
        if (memoryBase instanceof KernelMemoryRecord) return memoryBase.toBundle();
        return null;
    }

    private static Map<Integer, MemoryInfo> queryMemoryMonitorData() {
        Map<Integer, MemoryInfo> sparseArray;
        Logger.debugIfErrorEnabled("Em", "get memory data from memory_monitor");
        MemoryMonitorDumper dataLoader = new MemoryMonitorDumper();
        // The converters treat a null result from this dumper as empty.
        sparseArray = dataLoader.queryAllProcMemory();
        return sparseArray;
    }

    private static Map<Integer, MemoryInfo> queryOsvelteAllMemory() {
        // The request carries only this flag, with no pid or uid array.
        return queryOsvelteMemory(143359);
    }

    private static Map<Integer, MemoryInfo> queryOsvelteMemory(int flag) {
        Logger.debugIfErrorEnabled("Em", "get memory data from osvelte");
        Bundle request = new Bundle();
        request.putInt("flag", flag);
        MemTrendDumper loader = new MemTrendDumper();
        return loader.queryByBundle(request);
    }

    public static Map<Integer, ProcInfo> getAllMemoryInfoMap() {
        Map<Integer, MemoryInfo> rawData = queryAllMemory();
        return convertToInfoMap(rawData);
    }

    public static Map<Integer, ProcessInfo> getAllMemoryDetailMap() {
        Map<Integer, MemoryInfo> rawData = queryAllMemory();
        return castToSimpleMap(rawData);
    }

    private static Map<Integer, MemoryInfo> queryAllMemory() {
        // Uses the same backend choice as the pid and uid queries.
        if (isOsvelteAvailable()) return queryOsvelteAllMemory();
        return queryMemoryMonitorData();
    }

    public static String getAppVersion(String pkgName, int versionFlag) {
        // Without a package name the platform release string is returned.
        if (pkgName == null) return Build.VERSION.RELEASE;
        String ver = Build.VERSION.RELEASE;
        PackageManager pm = AthenaContext.peekInstance().getPackageManager();
        try {
            PackageInfo packageInfo = pm.getPackageInfo(pkgName, versionFlag);
            // A missing package or any other lookup failure leaves the platform release string in
            // place. A package with no versionName gives null.
            ver = packageInfo.versionName;
        } catch (Exception e) {
            // ignore
        }
        return ver;
    }

    public static Map<String, MemoryInfo> queryAllSources() {
        Map<String, MemoryInfo> m = new ArrayMap<>();

        // Sources are merged in the order meminfo, kmalloc, vmalloc, so a name reported by more
        // than one node keeps the later node's value.
        Map<String, MemoryInfo> m1 = new MeminfoNode().collect();
        if (m1 != null) m.putAll(m1);

        Map<String, MemoryInfo> m2 = new KmallocNode().collect();
        if (m2 != null) m.putAll(m2);

        Map<String, MemoryInfo> m3 = new VmallocNode().collect();
        if (m3 != null) m.putAll(m3);

        // Returns null when no node produced any entry.
        return m.isEmpty() ? null : m;
    }

    public static int getSizeInKb(MemoryInfo rawData) {
        // The instanceof test already rejects null. Non-sized data reports 0.
        if (rawData == null || !(rawData instanceof PidValue)) return 0;
        long sizeKb = ((PidValue) rawData).pid;
        // The nodes keep sizes in KB; integer division gives whole MB, the unit of the kernel
        // limits, so 1535 KB gives 1.
        return (int) (sizeKb / 1024);
    }

    private static Map<Integer, MemoryInfo> queryPidMemoryLegacy(int[] pids) {
        Map<Integer, MemoryInfo> sparseArray = new ArrayMap<>();
        // Uses the same per-item loop as the uid path, with "t" set to 1 for pid requests.
        if (pids == null || pids.length <= 0) return sparseArray;
        MemoryMonitorDumper dataLoader = new MemoryMonitorDumper();
        for (int pid : pids) {
            Bundle request = new Bundle();
            request.putInt("t", 1);
            request.putInt("v", pid);
            Map<Integer, MemoryInfo> data = dataLoader.queryProcMemoryByBundle(request);
            if (data != null) sparseArray.putAll(data);
        }
        return sparseArray;
    }

    private static Map<Integer, MemoryInfo> queryPidMemoryOsvelte(int[] pids) {
        Map<Integer, MemoryInfo> m = queryOsveltePidMemory(pids, 143359);
        return m;
    }

    private static Map<Integer, MemoryInfo> queryOsveltePidMemory(int[] pids, int flags) {
        if (pids == null || pids.length == 0) {
            return null;
        }
        Bundle request = new Bundle();
        request.putIntArray("pids", pids);
        request.putInt("flag", flags);
        MemTrendDumper loader = new MemTrendDumper();
        return loader.queryByBundle(request);
    }

    public static Map<Integer, ProcInfo> getPidMemoryInfoMap(int[] pids) {
        Map<Integer, MemoryInfo> rawData = queryPidMemory(pids);
        return convertToInfoMap(rawData);
    }

    public static ProcInfo getPidMemoryInfo(int pid) {
        Map<Integer, ProcInfo> infoMap = getPidMemoryInfoMap(new int[]{pid});
        // Returns null when nothing was read, or when the result has no entry for this pid.
        if (infoMap.isEmpty()) return null;
        return infoMap.get(pid);
    }

    public static Map<Integer, ProcessInfo> getPidMemoryDetailMap(int[] pids) {
        Map<Integer, MemoryInfo> rawData = queryPidMemory(pids);
        return castToSimpleMap(rawData);
    }

    public static ProcessInfo getPidMemoryDetail(int pid) {
        Map<Integer, ProcessInfo> detailMap = getPidMemoryDetailMap(new int[]{pid});
        if (detailMap.isEmpty()) return null;
        // The same null rule as getPidMemoryInfo applies. The value is the raw record cast to
        // ProcessInfo.
        return detailMap.get(pid);
    }

    public static String memoryTypeName(int what) {
        // Codes other than 1 and 2 map to "UNKNOWN".
        switch (what) {
            case 1:
                return "JAVA";
            case 2:
                return "NATIVE";
            default:
                return "UNKNOWN";
        }
    }

    public static boolean isValidMemoryFlag(int flags) {
        // Only these exact single values pass. A combination such as 48 (16 plus 32), or 0, is
        // rejected.
        return flags == 16 || flags == 32 || flags == 64;
    }
}
