/*
 * Thin static front for memory and performance queries to the vendor performance service. One
 * ProcessActionCode implementation is chosen when the class loads, and every method forwards to
 * it. A few methods turn raw return codes into booleans or refuse empty input before forwarding.
 */
package app.helper;

import android.os.ServiceManager;
import android.text.TextUtils;

import app.memory4.AidlMemoryService;
import app.memory4.AidlServiceHelper;
import app.memory4.ProcessActionCode;
import app.util2.Logger;

import java.util.ArrayList;
import java.util.List;

import vendor.oplus.hardware.performance.OsvelteVersionRet;
import vendor.oplus.hardware.performance.ProcMemStat;

public class PerfServiceHelper {
    /**
     * Set once in the static block and never replaced, so every call for the life of the process
     * uses the implementation chosen there.
     */
    private static ProcessActionCode service;

    // Uses the AIDL performance HAL when it is declared, otherwise the fallback implementation.
    static {
        // If isDeclared throws, AidlServiceHelper is used, the same as when the service is not
        // declared.
        try {
            if (ServiceManager.isDeclared("vendor.oplus.hardware.performance.IPerformance/default")) {
                service = new AidlMemoryService();
            } else {
                service = new AidlServiceHelper();
            }
        } catch (Exception e) {
            Logger.errorThrowable("AidlServiceHelper",
                    "vendor.oplus.hardware.performance.IPerformance/default is not declared", e);
            service = new AidlServiceHelper();
        }
    }

    public static int disableKmallocDebug() {
        return service.disableKmallocDebug();
    }

    public static int disableVmallocDebug() {
        return service.disableVmallocDebug();
    }

    public static int enableKmallocDebug() {
        return service.enableKmallocDebug();
    }

    public static int enableVmallocDebug() {
        return service.enableVmallocDebug();
    }

    public static boolean hasMemMonitor() {
        // True only for a result of exactly 1; any other code, including errors, reads as no
        // monitor.
        return service.existMemMonitor() == 1;
    }

    public static boolean isProcessReclaimAvailable() {
        // Probes with a fixed string and treats every result except -2 as available, so other
        // error codes still count as available.
        return service.setProcessReclaim("testString") != -2;
    }

    public static boolean hasHiCpuLoading() {
        // Each call queries the service again; a null or empty string means not available.
        return !TextUtils.isEmpty(getHiCpuLoading());
    }

    public static String getHiCpuLoading() {
        return service.getHICpuLoading();
    }

    public static int getKernelVersion() {
        return service.getKernelVersion();
    }

    public static String getKmallocUsed() {
        return service.getKmallocUsed();
    }

    public static String getMemMonitor() {
        return service.getMemMonitor();
    }

    public static String getVmallocUsed() {
        return service.getVmallocUsed();
    }

    public static String readMemcgParam(int node, String param) {
        return service.jalsator_memcg_para_read(node, param);
    }

    public static int writeMemcgParam(int node, String param, String value) {
        // An empty or null value returns -1 without calling the service; writeZramParam below
        // applies the same guard.
        if (TextUtils.isEmpty(value)) {
            return -1;
        }
        return service.jalsator_memcg_para_write(node, param, value);
    }

    public static String readZramParam(int node) {
        return service.jalsator_zram_para_read(node);
    }

    public static int writeZramParam(int node, String value) {
        if (TextUtils.isEmpty(value)) {
            return -1;
        }
        return service.jalsator_zram_para_write(node, value);
    }

    public static boolean isOswapVersion2() {
        // Exact match: a version of 3 or an error code both give false.
        return service.getOswapVersion() == 2;
    }

    public static boolean isKernelVersionAtLeast510() {
        // Plain numeric comparison on the reported value: 510 or 515 gives true, 504 gives false.
        return service.getKernelVersion() >= 510;
    }

    public static String getKmallocDebug() {
        return service.getKmallocDebug();
    }

    public static List<ProcMemStat> getProcMemStats(ArrayList<Integer> pidList, int type) {
        // Looks up memory by process ids; getProcMemStatsAlt below takes uids instead, and both
        // pass type through unchanged.
        return service.getMemoryByPids(pidList, type);
    }

    public static List<ProcMemStat> getProcMemStatsAlt(ArrayList<Integer> uidList, int type) {
        return service.getMemoryByUids(uidList, type);
    }

    public static OsvelteVersionRet getOsvelteVersion() {
        return service.readOsvelteVersion();
    }

    public static String getVmallocDebug() {
        return service.getVmallocDebug();
    }

    public static int writeKmallocDebug(int flag) {
        return service.writeKmallocDebugCreate(flag);
    }

    public static void writeMemMonitor(String cmd) {
        // Empty or null commands are dropped without reaching the service.
        if (TextUtils.isEmpty(cmd)) {
            return;
        }
        service.writeMemMonitor(cmd);
    }
}
