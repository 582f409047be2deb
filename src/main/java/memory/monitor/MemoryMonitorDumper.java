/*
 * Reads the memory monitor text from PerfServiceHelper. dump copies that text to a PrintWriter
 * line by line. queryProcMemory first writes a selector string with writeMemMonitor, then reads
 * the text back and parses each line into a ProcessInfo keyed by pid. It does this only when
 * MemoryInfoUtils.getCachedCapability() is true.
 */
package memory.monitor;

import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.ArrayMap;

import com.oplus.athena.client.action.em.MemoryInfoUtils;

import app.helper.PerfServiceHelper;
import app.util2.Logger;
import process.memory.MemoryInfo;
import process.memory.ProcessInfo;

import java.io.PrintWriter;
import java.util.Map;
import java.util.Scanner;

/**
 * 进程内存监控，需要对接MemoryInfoUtils的能力判断是否能使用
 */
public class MemoryMonitorDumper extends MemoryNode<Integer> {

    public static void dump(PrintWriter pw) {
        long startTime = SystemClock.uptimeMillis();
        String procMemoryInfo = PerfServiceHelper.getMemMonitor();
        int lineCount = 0;
        if (TextUtils.isEmpty(procMemoryInfo)) {
            pw.println("read memory monitor get null!");
        } else {
            try (Scanner sc = new Scanner(procMemoryInfo)) {
                while (sc.hasNext()) {
                    lineCount++;
                    pw.println(sc.nextLine());
                }
                // Reduces the count by one after printing, so the reported process count is one
                // less than the lines printed, e.g. 11 lines gives 10.
                lineCount--;
            } catch (Exception e) {
                Logger.errorThrowable("EmMem", "dumpRawData error: ", e);
            }
        }
        pw.println();
        pw.println("Total time: " + (SystemClock.uptimeMillis() - startTime) + "ms"
                + ", process count=" + lineCount);
    }

    private Map<Integer, MemoryInfo> queryProcMemory(String opt) {
        Map<Integer, MemoryInfo> memoryInfoMap = null;
        // Without the capability, nothing is written or read and the method returns null.
        if (MemoryInfoUtils.getCachedCapability()) {
            PerfServiceHelper.writeMemMonitor(opt);
            memoryInfoMap = new ArrayMap<>();
            String memMonitorInfo = PerfServiceHelper.getMemMonitor();
            if (TextUtils.isEmpty(memMonitorInfo)) {
                Logger.warn("ProcMemoryMonitorNode", "memMonitorInfo is null");
                // Empty monitor text returns null, not an empty map.
                return null;
            }
            try (Scanner sc = new Scanner(memMonitorInfo)) {
                while (sc.hasNext()) {
                    ProcessInfo processInfo = ProcessInfo.parseLine(sc.nextLine());
                    if (null != processInfo) {
                        // anon must be computed from the original rss before rss is widened. For
                        // example, rss 500, file 200, ion 50, gpu 30 and swap 20 give anon 300 and
                        // rss 600.
                        processInfo.anon = (processInfo.rss - processInfo.file);
                        processInfo.rss = (processInfo.rss /*anon + file*/ + processInfo.ion +
                                processInfo.gpu + processInfo.swap);
                        memoryInfoMap.put(processInfo.pid, processInfo);
                    }
                }
            } catch (Exception e) {
                Logger.errorThrowable("EmMem", "getProcMemory error: ", e);
            }
            // If no line parsed, or parsing failed before any entry was put, the result is null.
            // After a partial parse, the entries read so far are kept.
            if (memoryInfoMap.size() <= 0) {
                memoryInfoMap = null;
            }
        }
        return memoryInfoMap;
    }

    public Map<Integer, MemoryInfo> queryAllProcMemory() {
        return queryProcMemory(String.valueOf(0));
    }

    /**
     * "t" picks the selector and "v" supplies the id: t=1 with v=1234 sends "p1234", t=2 sends "u"
     * plus v, and any other t queries with "0".
     */
    public Map<Integer, MemoryInfo> queryProcMemoryByBundle(Bundle bundle) {
        int type = bundle.getInt("t", 0);
        int value = bundle.getInt("v", 0);
        switch (type) {
            case 1:
                return queryProcMemory("p" + value);
            case 2:
                return queryProcMemory("u" + value);
            default:
                return queryAllProcMemory();
        }
    }
}
