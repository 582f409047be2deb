// Stand-in for the device's performance HAL service (IPerformance/default): memory queries read the real /proc files;
// memcg/zram parameters and process-reclaim requests are kept as told and read back from that; the device-only
// debug nodes are absent here, so those calls answer "not supported" (-1 or null).
package vendor.oplus.hardware.performance;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Publish it under "vendor.oplus.hardware.performance.IPerformance/default" (ServiceManager.addService)
 * to give the app a HAL. Sizes are in 4 KB pages, as the HAL reports them.
 */
public class PerformanceHal extends IPerformance.Stub {
    /** memcg parameters written, keyed "index/name"; zram parameters written, keyed by index. */
    private final Map<String, String> memcgParams = new ConcurrentHashMap<>();
    private final Map<Integer, String> zramParams = new ConcurrentHashMap<>();
    /** The process-reclaim requests received, in order. */
    public final List<String> reclaimRequests = Collections.synchronizedList(new ArrayList<>());

    private static String read(String path) {
        try {
            return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /** A "Key:   123 kB" value from a /proc status-like text, in pages; 0 when absent. */
    private static int pages(String text, String key) {
        long kb = field(text, key);
        return (int) (kb / 4);
    }

    private static long field(String text, String key) {
        if (text == null) {
            return 0;
        }
        for (String line : text.split("\n")) {
            if (line.startsWith(key + ":")) {
                String[] parts = line.substring(key.length() + 1).trim().split("\\s+");
                try {
                    return Long.parseLong(parts[0]);
                } catch (NumberFormatException e) {
                    return 0;
                }
            }
        }
        return 0;
    }

    /** One process read from /proc/<pid>, or null when it is gone or unreadable. */
    static ProcMemStat readProcess(int pid) {
        String status = read("/proc/" + pid + "/status");
        if (status == null) {
            return null;
        }
        ProcMemStat stat = new ProcMemStat();
        stat.pid = pid;
        stat.ppid = (int) field(status, "PPid");
        stat.uid = (int) field(status, "Uid");
        String comm = read("/proc/" + pid + "/comm");
        stat.comm = comm == null ? "" : comm.trim();
        stat.anon = pages(status, "RssAnon");
        stat.file = pages(status, "RssFile");
        stat.shmem = pages(status, "RssShmem");
        stat.swap = pages(status, "VmSwap");
        stat.vss = pages(status, "VmSize");
        String rollup = read("/proc/" + pid + "/smaps_rollup");
        stat.pss = pages(rollup, "Pss");
        stat.swap_rss = pages(rollup, "SwapPss");
        String adj = read("/proc/" + pid + "/oom_score_adj");
        if (adj != null) {
            try {
                stat.oom_score_adj = (char) Short.parseShort(adj.trim());
            } catch (NumberFormatException ignored) {
            }
        }
        String[] fds = new File("/proc/" + pid + "/fd").list();
        stat.nr_fds = fds == null ? 0 : fds.length;
        return stat;
    }

    private static List<Integer> allPids() {
        List<Integer> pids = new ArrayList<>();
        String[] names = new File("/proc").list();
        if (names != null) {
            for (String name : names) {
                if (!name.isEmpty() && name.chars().allMatch(Character::isDigit)) {
                    pids.add(Integer.parseInt(name));
                }
            }
        }
        return pids;
    }

    private static ProcMemStatRet toRet(List<ProcMemStat> list) {
        ProcMemStatRet ret = new ProcMemStatRet();
        ret.status = 0;
        ret.arr_ms = list.toArray(new ProcMemStat[0]);
        return ret;
    }

    /** An empty pid array asks for every process. */
    @Override
    public ProcMemStatRet readMemoryByPids(int[] pids, int flag) {
        List<ProcMemStat> list = new ArrayList<>();
        if (pids == null || pids.length == 0) {
            for (int pid : allPids()) {
                ProcMemStat s = readProcess(pid);
                if (s != null) list.add(s);
            }
        } else {
            for (int pid : pids) {
                ProcMemStat s = readProcess(pid);
                if (s != null) list.add(s);
            }
        }
        return toRet(list);
    }

    @Override
    public ProcMemStatRet readMemoryByUids(int[] uids, int flag) {
        List<ProcMemStat> list = new ArrayList<>();
        if (uids == null) {
            return toRet(list);
        }
        for (int pid : allPids()) {
            ProcMemStat s = readProcess(pid);
            if (s == null) continue;
            for (int uid : uids) {
                if (s.uid == uid) {
                    list.add(s);
                    break;
                }
            }
        }
        return toRet(list);
    }

    /** Major*100 + minor of the running kernel, from /proc/sys/kernel/osrelease (5.10 gives 510). */
    @Override
    public int getKernelVersion() {
        String release = read("/proc/sys/kernel/osrelease");
        if (release == null) {
            return -1;
        }
        String[] parts = release.trim().split("[.-]");
        try {
            return Integer.parseInt(parts[0]) * 100 + Integer.parseInt(parts[1]);
        } catch (RuntimeException e) {
            return -1;
        }
    }

    @Override
    public int disableKmallocDebug() {
        return -1;
    }

    @Override
    public int disableVmallocDebug() {
        return -1;
    }

    @Override
    public int enableKmallocDebug() {
        return -1;
    }

    @Override
    public int enableVmallocDebug() {
        return -1;
    }

    @Override
    public int existMemMonitor() {
        return -1;
    }

    @Override
    public String getHICpuLoading() {
        return null;
    }

    @Override
    public String getKmallocDebug() {
        return null;
    }

    @Override
    public String getKmallocUsed() {
        return null;
    }

    @Override
    public String getMemMonitor() {
        return null;
    }

    /** The hybrid-swap (oswap) version of the device's kernel: none here (-1) unless a test sets the device's. */
    public int oswapVersion = -1;

    @Override
    public int getOswapVersion() {
        return oswapVersion;
    }

    @Override
    public String getVmallocDebug() {
        return null;
    }

    @Override
    public String getVmallocUsed() {
        return null;
    }

    @Override
    public String jalsator_memcg_para_read(int index, String name) {
        return memcgParams.get(index + "/" + name);
    }

    @Override
    public int jalsator_memcg_para_write(int index, String name, String value) {
        if (name == null || value == null) {
            return -1;
        }
        memcgParams.put(index + "/" + name, value);
        return 0;
    }

    @Override
    public String jalsator_zram_para_read(int index) {
        return zramParams.get(index);
    }

    @Override
    public int jalsator_zram_para_write(int index, String value) {
        if (value == null) {
            return -1;
        }
        zramParams.put(index, value);
        return 0;
    }

    /**
     * The per-process queries above (readMemoryByPids/Uids) are the osvelte interface, which this
     * stand-in serves from /proc, so it reports that interface as present (version 1.0).
     */
    @Override
    public OsvelteVersionRet readOsvelteVersion() {
        OsvelteVersionRet ret = new OsvelteVersionRet();
        ret.status = 0;
        ret.major = 1;
        ret.minor = 0;
        return ret;
    }

    @Override
    public int setProcessReclaim(String value) {
        reclaimRequests.add(value);
        return 0;
    }

    @Override
    public int writeKmallocDebugCreate(int value) {
        return -1;
    }

    @Override
    public int writeMemMonitor(String value) {
        return -1;
    }
}
