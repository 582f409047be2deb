/*
 * Declares the memory and performance operations that AidlMemoryService implements by forwarding
 * them to the vendor service, so callers can depend on this interface rather than on the binder
 * class.
 */
package app.memory4;

import java.util.ArrayList;
import java.util.List;

import vendor.oplus.hardware.performance.OsvelteVersionRet;
import vendor.oplus.hardware.performance.ProcMemStat;

public interface ProcessActionCode {
    boolean isAvailable();
    /**
     * AidlMemoryService returns an empty list, never null, for a null input, a missing service or
     * a failed call.
     */
    List<ProcMemStat> getMemoryByUids(ArrayList<Integer> uids, int odid);
    List<ProcMemStat> getMemoryByPids(ArrayList<Integer> pids, int flag);
    int disableKmallocDebug();
    int disableVmallocDebug();
    int enableKmallocDebug();
    int enableVmallocDebug();
    int existMemMonitor();
    String getHICpuLoading();
    int getKernelVersion();
    String getKmallocDebug();
    String getKmallocUsed();
    String getMemMonitor();
    int getOswapVersion();
    String getVmallocDebug();
    String getVmallocUsed();
    String jalsator_memcg_para_read(int para_index, String para_name);
    int jalsator_memcg_para_write(int para_index, String para_name, String para_value);
    String jalsator_zram_para_read(int para_index);
    int jalsator_zram_para_write(int para_index, String para_value);
    OsvelteVersionRet readOsvelteVersion();
    int setProcessReclaim(String param);
    int writeKmallocDebugCreate(int val);
    int writeMemMonitor(String enable);
}
