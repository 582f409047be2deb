/*
 * Tracks kernel memory use by category, keeping one KernelMemMonitor per SlabType that accumulates
 * samples across scans. scanWith takes a map from source name to MemoryInfo, querying
 * MemoryInfoUtils when given null. It maps each recognised name to a SlabType and feeds the size
 * in KB to that type's monitor. Monitors whose update returns a positive value are gathered and
 * handed to AbnormalEventManager. The kernelInfos map is shared by scanning, clear and dumpKernel,
 * so every access to it locks on the map itself.
 */
package app.memory5;

import android.util.ArrayMap;

import com.oplus.athena.client.action.em.AbnormalEventManager;
import com.oplus.athena.client.action.em.MemoryInfoUtils;
import com.oplus.athena.client.info.em.memory.SlabType;

import abnormal.memory.LeakType;

import app.memory2.KernelMemMonitor;

import app.util.CommonUtils;

import process.memory.MemoryInfo;

import app.util2.Logger;

import java.io.PrintWriter;
import java.util.Map;

public class KernelMemory {
    private static final String TAG = "EmMem";

    /**
     * Monitors live across scans. Each is created the first time its type shows a positive size
     * and keeps its history until clear empties the map.
     */
    private final ArrayMap<SlabType, KernelMemMonitor> kernelInfos = new ArrayMap<>();

    private static final String TYPE_STACK = "kernelstack";
    private static final String TYPE_SUNRECLAIM = "sunreclaim";
    private static final String TYPE_UNACCOUNTED = "unaccounted";
    private static final String TYPE_VMALLOC = "vmalloc";

    public void scan() {
        scanWith(null);
    }

    /**
     * A caller that already holds a snapshot can pass it in to avoid a second query; null triggers
     * a fresh query. The logged time covers both the query and the collection.
     */
    public void scanWith(Map<String, MemoryInfo> kernelMemoryFromVirtual) {
        long start = System.currentTimeMillis();
        if (kernelMemoryFromVirtual == null) {
            kernelMemoryFromVirtual = MemoryInfoUtils.queryAllSources();
        }
        collectKernelUsage(kernelMemoryFromVirtual);
        long cost = System.currentTimeMillis() - start;
        Logger.debugIfErrorEnabled(TAG, "scan kernel memory used time = " + cost + "ms");
    }

    public void clear() {
        synchronized (kernelInfos) {
            kernelInfos.clear();
        }
    }

    private void collectKernelUsage(Map<String, MemoryInfo> memInfos) {
        if (memInfos == null) {
            return;
        }
        // Keyed by the type's numeric value rather than by the SlabType, which is the form
        // syncKernelLeaks receives; it is rebuilt on every scan.
        ArrayMap<Long, KernelMemMonitor> abnormal = new ArrayMap<>();
        for (String name : memInfos.keySet()) {
            MemoryInfo mem = memInfos.get(name);
            int used = MemoryInfoUtils.getSizeInKb(mem);
            SlabType type = null;
            // Every kernel category is tracked under the same leak type.
            LeakType leakType = LeakType.MEM_KERNEL_LIMIT;
            if (name.equals(TYPE_STACK)) {
                type = SlabType.KERNEL_STACK;
            } else if (name.equals(TYPE_SUNRECLAIM)) {
                type = SlabType.SUNRECLAIM;
            } else if (name.equals(TYPE_UNACCOUNTED)) {
                type = SlabType.UNACCOUNTED;
            } else if (name.equals(TYPE_VMALLOC)) {
                type = SlabType.VMALLOC;
            } else if (name.startsWith("kmalloc")) {
                type = SlabType.fromLabel(name);
            }
            // Sizes of zero or below are ignored, so a category never seen with a positive size
            // gets no monitor; for example, vmalloc at 0 KB is skipped this round.
            if (type != null && used > 0) {
                synchronized (kernelInfos) {
                    KernelMemMonitor monitor = kernelInfos.get(type);
                    if (monitor == null) {
                        monitor = new KernelMemMonitor(leakType, type);
                        kernelInfos.put(type, monitor);
                    }
                    monitor.enqueue(used);
                    // The sample is queued before update runs, so the check includes the current
                    // reading; a positive result marks the monitor abnormal for this scan only.
                    if (monitor.update() > 0L) {
                        abnormal.put(type.getValue(), monitor);
                    }
                }
            }
        }
        //上报内核内存异常
        AbnormalEventManager.getInstance().syncKernelLeaks(abnormal);
    }

    /**
     * The map is iterated under its lock so a concurrent scan cannot add monitors mid-dump.
     */
    public void dumpKernel(PrintWriter pw) {
        pw.println("####### KERNEL MEMORY INFO ######");
        synchronized (kernelInfos) {
            kernelInfos.forEach((type, monitor) -> printKernelEntry(pw, type, monitor));
        }
        pw.println("####### KERNEL MEMORY INFO ######");
    }

    private static void printKernelEntry(PrintWriter pw, SlabType type, KernelMemMonitor monitor) {
        String summary = monitor.queueSummary();
        if (summary == null) {
            summary = "";
        }
        // The label is padded to 14 characters so the values line up, and a null summary prints as
        // empty brackets.
        pw.println(CommonUtils.padStringRight(type.getLabel(), 14) + "= [" + summary + "]");
    }
}
