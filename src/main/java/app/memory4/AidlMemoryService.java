/*
 * Forwards a set of memory and performance calls to a vendor performance service reached over
 * binder, behind the ProcessActionCode interface. Each interface method, unless it rejects its
 * input first, fetches the shared cached IPerformance through getService and passes its arguments
 * on. A missing service or a failed call becomes a fallback value: an empty list, -1 or null. The
 * cached proxy lives in one static field shared by all instances and guarded by lock. resetService
 * clears it when the binder dies or after a RemoteException, and the following call looks the
 * service up again. No call order is required, because the first call does the lookup lazily.
 */
package app.memory4;

import android.os.IBinder;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.util2.Logger;
import vendor.oplus.hardware.performance.IPerformance;
import vendor.oplus.hardware.performance.OsvelteVersionRet;
import vendor.oplus.hardware.performance.ProcMemStat;
import vendor.oplus.hardware.performance.ProcMemStatRet;

/**
 * Holds no per-instance state, so every instance shares the one cached proxy and its death link.
 */
public class AidlMemoryService implements ProcessActionCode {
    /**
     * Monitor for both the lookup in getService and the clear in resetService, so a reset cannot
     * interleave with a half-finished lookup.
     */
    private static final Object lock = new Object();
    /**
     * Cached binder proxy. Null means no lookup has succeeded yet or the last proxy was discarded,
     * and getService then retries.
     */
    private static volatile IPerformance service = null;

    // Drops the cached service when its binder dies so the next call fetches it again
    private static final IBinder.DeathRecipient deathRecipient = AidlMemoryService::resetService;

    /**
     * Returns the cached proxy and runs the lookup under lock only while it is null, so concurrent
     * first callers trigger a single lookup and share its result.
     */
    private static IPerformance getService() {
        synchronized (lock) {
            if (service == null) {
                try {
                    service = IPerformance.Stub.asInterface(
                        ServiceManager.getService("vendor.oplus.hardware.performance.IPerformance/default")
                    );
                    if (service != null) {
                        // Registering right after a non-null lookup ties the cache to this
                        // binder's lifetime: when the remote side dies, deathRecipient clears the
                        // field.
                        service.asBinder().linkToDeath(deathRecipient, 0);
                    }
                } catch (Exception e) {
                    // Lookup failures are logged, not thrown. The caller gets whatever the field
                    // holds, and a null field makes the next call try again.
                    Logger.warnThrowable("AidlServiceHelper", "Failed to get performance service from AIDL", e);
                }
            }
            return service;
        }
    }

    /**
     * Only clears the field, and the next getService call looks up and links a fresh proxy. Called
     * by deathRecipient and after each RemoteException.
     */
    public static void resetService() {
        synchronized (lock) {
            service = null;
        }
    }

    @Override
    public List<ProcMemStat> getMemoryByUids(ArrayList<Integer> uids, int odid) {
        // A null list returns an empty list without touching the service. An empty list is still
        // sent, as a zero-length array.
        if (uids == null) {
            return new ArrayList<>();
        }
        try {
            // Copying the proxy into a local keeps the null check and the call on the same object,
            // even if another thread resets the field in between.
            IPerformance svc = getService();
            if (svc != null) {
                // Unboxes each element, so [1000, 10123] becomes int[]{1000, 10123}. A null
                // element throws NullPointerException, which the Exception handler below turns
                // into an empty list.
                int[] uidArray = uids.stream().mapToInt(Integer::valueOf).toArray();
                ProcMemStatRet procMemStatRet = svc.readMemoryByUids(uidArray, odid);
                // A nonzero status counts as failure, like a missing result or array: a result
                // with status 1 yields an empty list even if arr_ms holds entries.
                if (procMemStatRet == null || procMemStatRet.status != 0 || procMemStatRet.arr_ms == null) {
                    return new ArrayList<>();
                } else {
                    // Arrays.asList wraps the returned array as a fixed-size list, so callers can
                    // replace entries, but adding or removing throws
                    // UnsupportedOperationException.
                    return Arrays.asList(procMemStatRet.arr_ms);
                }
            }
            else return new ArrayList<>();
        } catch (RemoteException ex) {
            // A RemoteException means the binder call failed, so the cached proxy is dropped and
            // the next call looks the service up again.
            resetService();
            Logger.warnThrowable("AidlServiceHelper", "Failed to call performance service", ex);
        } catch (Exception | NoSuchMethodError ex) {
            Logger.warnThrowable("AidlServiceHelper", "Failed to call performance service", ex);
        }
        // Reached only after a caught exception, so both failure paths return an empty list, the
        // same as a missing service.
        return new ArrayList<>();
    }

    @Override
    public List<ProcMemStat> getMemoryByPids(ArrayList<Integer> pids, int odid) {
        if (pids == null) {
            return new ArrayList<>();
        }
        try {
            IPerformance svc = getService();
            if (svc != null) {
                int[] pidArray = pids.stream().mapToInt(Integer::valueOf).toArray();
                ProcMemStatRet readMemoryByPidsRet = svc.readMemoryByPids(pidArray, odid);
                if (readMemoryByPidsRet == null || readMemoryByPidsRet.status != 0 || readMemoryByPidsRet.arr_ms == null) {
                    return new ArrayList<>();
                } else {
                    return Arrays.asList(readMemoryByPidsRet.arr_ms);
                }
            }
            else return new ArrayList<>();
        } catch (RemoteException ex) {
            resetService();
            Logger.warnThrowable("AidlServiceHelper", "Failed to call performance service", ex);
        } catch (Exception | NoSuchMethodError ex) {
            Logger.warnThrowable("AidlServiceHelper", "Failed to call performance service", ex);
        }
        return new ArrayList<>();
    }

    @Override
    public boolean isAvailable() {
        // Runs the lookup if nothing is cached, so a true result also leaves the proxy cached and
        // death-linked for later calls.
        return getService() != null;
    }

    @Override
    public int disableKmallocDebug() {
        try {
            IPerformance svc = getService();
            return svc != null ? svc.disableKmallocDebug() : -1;
        } catch (RemoteException ex) {
            resetService();
            Logger.warnThrowable("AidlServiceHelper", "Failed to call performance service", ex);
        } catch (NoSuchMethodError ex) {
            Logger.warnThrowable("AidlServiceHelper", "Failed to call performance service", ex);
        }
        return -1;
    }

    @Override
    public int disableVmallocDebug() {
        try {
            IPerformance svc = getService();
            return svc != null ? svc.disableVmallocDebug() : -1;
        } catch (RemoteException ex) {
            resetService();
            Logger.warnThrowable("AidlServiceHelper", "Failed to call performance service", ex);
        } catch (NoSuchMethodError ex) {
            Logger.warnThrowable("AidlServiceHelper", "Failed to call performance service", ex);
        }
        return -1;
    }

    @Override
    public int enableKmallocDebug() {
        try {
            IPerformance svc = getService();
            return svc != null ? svc.enableKmallocDebug() : -1;
        } catch (RemoteException ex) {
            resetService();
            Logger.warnThrowable("AidlServiceHelper", "Failed to call performance service", ex);
        } catch (NoSuchMethodError ex) {
            Logger.warnThrowable("AidlServiceHelper", "Failed to call performance service", ex);
        }
        return -1;
    }

    @Override
    public int enableVmallocDebug() {
        try {
            IPerformance svc = getService();
            return svc != null ? svc.enableVmallocDebug() : -1;
        } catch (RemoteException ex) {
            resetService();
            Logger.warnThrowable("AidlServiceHelper", "Failed to call performance service", ex);
        } catch (NoSuchMethodError ex) {
            Logger.warnThrowable("AidlServiceHelper", "Failed to call performance service", ex);
        }
        return -1;
    }

    @Override
    public int existMemMonitor() {
        try {
            IPerformance svc = getService();
            return svc != null ? svc.existMemMonitor() : -1;
        } catch (RemoteException ex) {
            resetService();
            Logger.warnThrowable("AidlServiceHelper", "Failed to call performance service", ex);
        } catch (NoSuchMethodError ex) {
            Logger.warnThrowable("AidlServiceHelper", "Failed to call performance service", ex);
        }
        return -1;
    }

    @Override
    public String getHICpuLoading() {
        try {
            IPerformance svc = getService();
            return svc != null ? svc.getHICpuLoading() : null;
        } catch (RemoteException ex) {
            resetService();
            Logger.warnThrowable("AidlServiceHelper", "Failed to call performance service", ex);
        } catch (NoSuchMethodError ex) {
            Logger.warnThrowable("AidlServiceHelper", "Failed to call performance service", ex);
        }
        return null;
    }

    @Override
    public int getKernelVersion() {
        try {
            IPerformance svc = getService();
            return svc != null ? svc.getKernelVersion() : -1;
        } catch (RemoteException ex) {
            resetService();
            Logger.warnThrowable("AidlServiceHelper", "Failed to call performance service", ex);
        } catch (NoSuchMethodError ex) {
            Logger.warnThrowable("AidlServiceHelper", "Failed to call performance service", ex);
        }
        return -1;
    }

    @Override
    public String getKmallocDebug() {
        try {
            IPerformance svc = getService();
            return svc != null ? svc.getKmallocDebug() : null;
        } catch (RemoteException ex) {
            resetService();
            Logger.warnThrowable("AidlServiceHelper", "Failed to call performance service", ex);
        } catch (NoSuchMethodError ex) {
            Logger.warnThrowable("AidlServiceHelper", "Failed to call performance service", ex);
        }
        return null;
    }

    @Override
    public String getKmallocUsed() {
        try {
            IPerformance svc = getService();
            return svc != null ? svc.getKmallocUsed() : null;
        } catch (RemoteException ex) {
            resetService();
            Logger.warnThrowable("AidlServiceHelper", "Failed to call performance service", ex);
        } catch (NoSuchMethodError ex) {
            Logger.warnThrowable("AidlServiceHelper", "Failed to call performance service", ex);
        }
        return null;
    }

    @Override
    public String getMemMonitor() {
        try {
            IPerformance svc = getService();
            return svc != null ? svc.getMemMonitor() : null;
        } catch (RemoteException ex) {
            resetService();
            Logger.warnThrowable("AidlServiceHelper", "Failed to call performance service", ex);
        } catch (NoSuchMethodError ex) {
            Logger.warnThrowable("AidlServiceHelper", "Failed to call performance service", ex);
        }
        return null;
    }

    @Override
    public int getOswapVersion() {
        try {
            IPerformance svc = getService();
            return svc != null ? svc.getOswapVersion() : -1;
        } catch (RemoteException ex) {
            resetService();
            Logger.warnThrowable("AidlServiceHelper", "Failed to call performance service", ex);
        } catch (NoSuchMethodError ex) {
            Logger.warnThrowable("AidlServiceHelper", "Failed to call performance service", ex);
        }
        return -1;
    }

    @Override
    public String getVmallocDebug() {
        try {
            IPerformance svc = getService();
            return svc != null ? svc.getVmallocDebug() : null;
        } catch (RemoteException ex) {
            resetService();
            Logger.warnThrowable("AidlServiceHelper", "Failed to call performance service", ex);
        } catch (NoSuchMethodError ex) {
            Logger.warnThrowable("AidlServiceHelper", "Failed to call performance service", ex);
        }
        return null;
    }

    @Override
    public String getVmallocUsed() {
        try {
            IPerformance svc = getService();
            return svc != null ? svc.getVmallocUsed() : null;
        } catch (RemoteException ex) {
            resetService();
            Logger.warnThrowable("AidlServiceHelper", "Failed to call performance service", ex);
        } catch (NoSuchMethodError ex) {
            Logger.warnThrowable("AidlServiceHelper", "Failed to call performance service", ex);
        }
        return null;
    }

    @Override
    public String jalsator_memcg_para_read(int para_index, String para_name) {
        try {
            IPerformance svc = getService();
            return svc != null ? svc.jalsator_memcg_para_read(para_index, para_name) : null;
        } catch (RemoteException ex) {
            resetService();
            Logger.warnThrowable("AidlServiceHelper", "Failed to call performance service", ex);
        } catch (NoSuchMethodError ex) {
            Logger.warnThrowable("AidlServiceHelper", "Failed to call performance service", ex);
        }
        return null;
    }

    @Override
    public int jalsator_memcg_para_write(int para_index, String para_name, String para_value) {
        // A null or empty value returns -1 before any lookup. para_name is not checked here.
        if (TextUtils.isEmpty(para_value)) {
            return -1;
        }
        try {
            IPerformance svc = getService();
            return svc != null ? svc.jalsator_memcg_para_write(para_index, para_name, para_value) : -1;
        } catch (RemoteException ex) {
            resetService();
            Logger.warnThrowable("AidlServiceHelper", "Failed to call performance service", ex);
        } catch (NoSuchMethodError ex) {
            Logger.warnThrowable("AidlServiceHelper", "Failed to call performance service", ex);
        }
        return -1;
    }

    @Override
    public String jalsator_zram_para_read(int para_index) {
        try {
            IPerformance svc = getService();
            return svc != null ? svc.jalsator_zram_para_read(para_index) : null;
        } catch (RemoteException ex) {
            resetService();
            Logger.warnThrowable("AidlServiceHelper", "Failed to call performance service", ex);
        } catch (NoSuchMethodError ex) {
            Logger.warnThrowable("AidlServiceHelper", "Failed to call performance service", ex);
        }
        return null;
    }

    @Override
    public int jalsator_zram_para_write(int para_index, String para_value) {
        // Same guard as the memcg write: a null or empty para_value yields -1 without a service
        // call.
        if (TextUtils.isEmpty(para_value)) {
            return -1;
        }
        try {
            IPerformance svc = getService();
            return svc != null ? svc.jalsator_zram_para_write(para_index, para_value) : -1;
        } catch (RemoteException ex) {
            resetService();
            Logger.warnThrowable("AidlServiceHelper", "Failed to call performance service", ex);
        } catch (NoSuchMethodError ex) {
            Logger.warnThrowable("AidlServiceHelper", "Failed to call performance service", ex);
        }
        return -1;
    }

    @Override
    public OsvelteVersionRet readOsvelteVersion() {
        try {
            IPerformance svc = getService();
            return svc != null ? svc.readOsvelteVersion() : null;
        } catch (RemoteException ex) {
            resetService();
            Logger.warnThrowable("AidlServiceHelper", "Failed to call performance service", ex);
        } catch (NoSuchMethodError ex) {
            Logger.warnThrowable("AidlServiceHelper", "Failed to call performance service", ex);
        }
        return null;
    }

    @Override
    public int setProcessReclaim(String val) {
        // A null or empty val is rejected with -1 before the service is fetched.
        if (TextUtils.isEmpty(val)) {
            return -1;
        }
        try {
            IPerformance svc = getService();
            return svc != null ? svc.setProcessReclaim(val) : -1;
        } catch (RemoteException ex) {
            resetService();
            Logger.warnThrowable("AidlServiceHelper", "Failed to call performance service", ex);
        } catch (NoSuchMethodError ex) {
            Logger.warnThrowable("AidlServiceHelper", "Failed to call performance service", ex);
        }
        return -1;
    }

    @Override
    public int writeKmallocDebugCreate(int val) {
        try {
            IPerformance svc = getService();
            return svc != null ? svc.writeKmallocDebugCreate(val) : -1;
        } catch (RemoteException ex) {
            resetService();
            Logger.warnThrowable("AidlServiceHelper", "Failed to call performance service", ex);
        } catch (NoSuchMethodError ex) {
            Logger.warnThrowable("AidlServiceHelper", "Failed to call performance service", ex);
        }
        return -1;
    }

    @Override
    public int writeMemMonitor(String enable) {
        // A null or empty enable returns -1 without fetching the service.
        if (TextUtils.isEmpty(enable)) {
            return -1;
        }
        try {
            IPerformance svc = getService();
            if (svc != null) {
                // The service call returns nothing that is used here. The method returns 0 once
                // the call completes and -1 when the service is missing or the call fails.
                svc.writeMemMonitor(enable);
                return 0;
            }
        } catch (RemoteException ex) {
            resetService();
            Logger.warnThrowable("AidlServiceHelper", "Failed to read IO monitor info", ex);
        } catch (NoSuchMethodError ex) {
            Logger.warnThrowable("AidlServiceHelper", "Failed to read IO monitor info", ex);
        }
        return -1;
    }
}
