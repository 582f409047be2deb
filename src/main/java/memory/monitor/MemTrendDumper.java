/*
 * Fetches per-process memory statistics from PerfServiceHelper as ProcMemStat records. dumpAll
 * prints them as a fixed-width text table, and queryByBundle chooses a uid, pid or unfiltered
 * query. Each query wraps every record in a ProcessInfo keyed by pid. Page counts are turned into
 * kilobytes by pagesToKb only in the printed table, and each query logs its result count and
 * elapsed uptime.
 */
package memory.monitor;

import android.os.Bundle;
import android.os.SystemClock;
import android.util.ArrayMap;

import app.helper.PerfServiceHelper;
import app.util.CommonUtils;
import app.util2.Logger;
import process.memory.MemoryInfo;
import process.memory.ProcessInfo;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import vendor.oplus.hardware.performance.ProcMemStat;

/**
 * 通过PerfServiceHelper查询进程内存统计
 */
public class MemTrendDumper extends MemoryNode<Integer> {

    /**
     * Prints the header, a separator, one row per record, then the elapsed time and row count.
     * Like queryAllMemory it passes an empty list, but the flag value is fixed here rather than
     * taken from a caller.
     */
    public static void dumpAll(PrintWriter pw) {
        long startTime = SystemClock.uptimeMillis();
        final List<ProcMemStat> procMemoryInfoList = PerfServiceHelper.getProcMemStats(new ArrayList<>(), 147455);

        //addHeaderView
        pw.println(CommonUtils.padStringRight("pid", 6) + " "
                + CommonUtils.padStringRight("ppid", 6) + " "
                + CommonUtils.padStringRight("uid", 10) + " "
                + CommonUtils.padStringRight("comm", 20) + " "
                + CommonUtils.padStringRight("bit", 6) + " "
                + CommonUtils.padStringRight("adj", 6) + " "
                + CommonUtils.padStringLeft("vss", 12) + " "
                + CommonUtils.padStringLeft("anon", 12) + " "
                + CommonUtils.padStringLeft("file", 12) + " "
                + CommonUtils.padStringLeft("swap", 12) + " "
                + CommonUtils.padStringLeft("ion", 12) + " "
                + CommonUtils.padStringLeft("gpu", 12) + " "
                + CommonUtils.padStringLeft("shmem", 12) + " "
                + CommonUtils.padStringLeft("ashmem", 12) + " "
                + CommonUtils.padStringLeft("fds", 8));
        pw.println("-----------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------");

        // dumpStat must keep the same column order and widths as the header above, so adding a
        // column means changing both places.
        procMemoryInfoList.forEach(info -> dumpStat(pw, info));

        pw.println();
        // The process count is the number of records returned, which equals the number of rows
        // printed.
        pw.println("Total time: " + (SystemClock.uptimeMillis() - startTime) + "ms"
                + ", process count=" + procMemoryInfoList.size());
    }

    /**
     * Each record becomes a ProcessInfo keyed by its pid, so a repeated pid keeps only the last
     * record. The result is an empty map, never null, when the service returns nothing.
     */
    private Map<Integer, MemoryInfo> queryAllMemory(int flags) {
        long startTime = SystemClock.uptimeMillis();
        List<ProcMemStat> procMemStats = PerfServiceHelper.getProcMemStats(new ArrayList<>(), flags);
        Map<Integer, MemoryInfo> memoryInfoMap = new ArrayMap<>();
        for (ProcMemStat procMemoryInfo : procMemStats) {
            ProcessInfo processInfo = new ProcessInfo(procMemoryInfo);
            memoryInfoMap.put(processInfo.pid, processInfo);
        }
        Logger.verbose("EmMem", "get all memory get count: " + procMemStats.size()
                + ", flags=" + flags + ", time=" + (SystemClock.uptimeMillis() - startTime));
        return memoryInfoMap;
    }

    /**
     * A null or empty pid array skips the service call entirely and yields an empty map.
     */
    private Map<Integer, MemoryInfo> queryPidMemory(int[] pids, int flags) {
        long startTime = SystemClock.uptimeMillis();
        Map<Integer, MemoryInfo> memoryInfoMap = new ArrayMap<>();
        ArrayList<Integer> intPids = toIntegerList(pids);
        if (!intPids.isEmpty()) {
            for (ProcMemStat procMemoryInfo : PerfServiceHelper.getProcMemStats(intPids, flags)) {
                ProcessInfo processInfo = new ProcessInfo(procMemoryInfo);
                memoryInfoMap.put(processInfo.pid, processInfo);
            }
        }
        Logger.verbose("EmMem", "get pid memory get count: " + memoryInfoMap.size() + ", time=" + (SystemClock.uptimeMillis() - startTime));
        return memoryInfoMap;
    }

    /**
     * Same shape as queryPidMemory but sends the uid list to getProcMemStatsAlt. Results are still
     * keyed by pid, so several processes of one uid each get their own entry.
     */
    private Map<Integer, MemoryInfo> queryUidMemory(int[] uids, int flags) {
        long startTime = SystemClock.uptimeMillis();
        Map<Integer, MemoryInfo> memoryInfoMap = new ArrayMap<>();
        ArrayList<Integer> intUids = toIntegerList(uids);
        if (!intUids.isEmpty()) {
            for (ProcMemStat procMemoryInfo : PerfServiceHelper.getProcMemStatsAlt(intUids, flags)) {
                ProcessInfo processInfo = new ProcessInfo(procMemoryInfo);
                memoryInfoMap.put(processInfo.pid, processInfo);
            }
        }
        Logger.verbose("EmMem", "get uid memory get count: " + memoryInfoMap.size() + ", time=" + (SystemClock.uptimeMillis() - startTime));
        return memoryInfoMap;
    }

    /**
     * Shifting left by two multiplies by four, so one page counts as 4 KB, e.g. 100 pages gives
     * 400. The result is an int, so page counts above Integer.MAX_VALUE / 4 do not fit.
     */
    private static int pagesToKb(int pages) {
        return pages << 2;
    }

    /**
     * Ids, name, bitness and adj are padded on the right, and sizes on the left so the numbers
     * line up. The ion column is filled from the dmabuf field. Casting oom_score_adj to short
     * keeps a signed 16-bit value, so a raw 65535 prints as -1.
     */
    private static void dumpStat(PrintWriter pw, ProcMemStat stat) {
        pw.println(new StringBuilder()
                .append(CommonUtils.padLongRight(stat.pid, 6)).append(" ")
                .append(CommonUtils.padLongRight(stat.ppid, 6)).append(" ")
                .append(CommonUtils.padLongRight(stat.uid, 10)).append(" ")
                .append(CommonUtils.padStringRight(stat.comm, 20)).append(" ")
                .append(CommonUtils.padStringRight(stat.is_32bit ? "32" : "64", 6)).append(" ")
                .append(CommonUtils.padLongRight((short) stat.oom_score_adj, 6)).append(" ")
                .append(CommonUtils.padLongLeft(pagesToKb(stat.vss), 12)).append(" ")
                .append(CommonUtils.padLongLeft(pagesToKb(stat.anon), 12)).append(" ")
                .append(CommonUtils.padLongLeft(pagesToKb(stat.file), 12)).append(" ")
                .append(CommonUtils.padLongLeft(pagesToKb(stat.swap), 12)).append(" ")
                .append(CommonUtils.padLongLeft(pagesToKb(stat.dmabuf), 12)).append(" ")
                .append(CommonUtils.padLongLeft(pagesToKb(stat.gpu), 12)).append(" ")
                .append(CommonUtils.padLongLeft(pagesToKb(stat.shmem), 12)).append(" ")
                .append(CommonUtils.padLongLeft(pagesToKb(stat.ashmem), 12)).append(" ")
                .append(CommonUtils.padLongLeft(stat.nr_fds, 8)).toString());
    }

    /**
     * A null or empty array gives an empty list, which the query methods use to skip the service
     * call.
     */
    private ArrayList<Integer> toIntegerList(int[] intArray) {
        ArrayList<Integer> intList = new ArrayList<>();
        if (intArray != null && intArray.length > 0) {
            for (int i : intArray) {
                intList.add(i);
            }
        }
        return intList;
    }

    /**
     * Reads "flag" (default 0), "uids" and "pids". A uids array takes priority over pids when both
     * are present. For example, uids [10100] with pids [123] runs only the uid query. With neither
     * array, every process is queried.
     */
    public Map<Integer, MemoryInfo> queryByBundle(Bundle bundle) {
        int flags = bundle.getInt("flag", 0);
        int[] pids = bundle.getIntArray("pids");
        int[] uids = bundle.getIntArray("uids");
        if (uids != null) {
            return queryUidMemory(uids, flags);
        }
        if (pids != null) {
            return queryPidMemory(pids, flags);
        }
        return queryAllMemory(flags);
    }
}
