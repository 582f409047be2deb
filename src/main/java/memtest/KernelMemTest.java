/*
 * Replays a recorded kernel-memory file into the kernel monitor of the memory monitor. The header
 * line is translated column by column into SlabType values, and only known, non-NONE types are
 * kept. Each later line becomes a map from slab label to a PidValue holding the parsed number. A
 * background thread passes each non-empty map to KernelMonitor.scanWith. runTest can stop the
 * abnormal monitor first, and it returns as soon as the thread starts.
 */
package memtest;

import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.Log;

import com.oplus.athena.client.action.em.EmActionManager;
import com.oplus.athena.client.action.em.monitor.MemoryMonitor;
import com.oplus.athena.client.info.em.memory.SlabType;
import app.util2.Logger;
import process.memory.MemoryInfo;
import process.memory.PidValue;

import java.io.File;
import java.io.PrintWriter;
import java.util.Map;
import java.util.Scanner;
import java.util.StringTokenizer;

public class KernelMemTest {

    /**
     * Columns whose label fromLabel does not know, or that map to NONE, are left out of the map.
     * If no column qualifies, the map is empty, every row then parses to an empty map, and runTest
     * skips it.
     */
    private Map<Integer, SlabType> parseTitle(String line) {
        if (TextUtils.isEmpty(line))
            return null;
        StringTokenizer st = new StringTokenizer(line, " \t");

        String token = null;
        int tokenIdx = 0;
        Map<Integer, SlabType> marker = new ArrayMap<>();
        while (st.hasMoreTokens()) {
            try {
                token = st.nextToken();
                SlabType slabType = SlabType.fromLabel(token);
                if (slabType != null) {
                    if (slabType != SlabType.NONE) {
                        marker.put(tokenIdx, slabType);
                    }
                }
            } catch (Exception e) {
                Logger.errorIfEnabled("EmMem", "parseTitle error: token[" + tokenIdx + "]: " + e);
                return null;
            }
            tokenIdx++;
        }

        return marker;
    }

    /**
     * null gives 0; non-numeric text throws, which parseMemLine turns into a null row.
     */
    private int parseIntOrZero(String numStr) {
        if (numStr != null) {
            return Integer.parseInt(numStr);
        } else {
            return 0;
        }
    }

    /**
     * Only columns present in marker are parsed, so text in unmapped columns never causes an
     * error. Keys are the SlabType's own label, not the raw header token. If two columns map to
     * the same SlabType, the later column's value replaces the earlier one. A bad number in any
     * mapped column discards the whole row.
     */
    private Map<String, MemoryInfo> parseMemLine(String line, Map<Integer, SlabType> marker) {
        if (TextUtils.isEmpty(line))
            return null;
        StringTokenizer st = new StringTokenizer(line, " \t");

        String token = null;
        int tokenIdx = 0;
        Map<String, MemoryInfo> memUsageList = new ArrayMap<>();
        while (st.hasMoreTokens()) {
            try {
                token = st.nextToken();
                SlabType slabType = marker.get(tokenIdx);
                if (slabType != null) {
                    memUsageList.put(slabType.getLabel(), new PidValue(parseIntOrZero(token)));
                }
            } catch (Exception e) {
                Logger.errorIfEnabled("EmMem", "parseLine error: token[" + tokenIdx + "]: " + e);
                return null;
            }
            tokenIdx++;
        }
        return memUsageList;
    }

    /**
     * keepLastTestData false stops the abnormal monitor with reason run_test_mode; true leaves its
     * state as it is.
     */
    public void runTest(PrintWriter pw, String path, boolean keepLastTestData) {
        File kernelFile = new File(path);
        if (!kernelFile.exists()) {
            pw.println(path + " NOT FOUND!");
            return;
        }

        if (!keepLastTestData) {
            pw.println("Stop normal abnormal memory monitor first");
            MemoryMonitor memMonitor = EmActionManager.getInstance().getMemMonitor();
            if (memMonitor != null) {
                memMonitor.stopAbnormalMonitor("run_test_mode");
            }
        } else {
            pw.println("Keep last test data");
        }

        pw.println("Start parsing test file: " + path);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try (Scanner scanner = new Scanner(kernelFile, "UTF-8")) {
                    int index = 0;
                    Map<Integer, SlabType> marker = null;

                    while (scanner.hasNext()) {
                        String line = scanner.nextLine();
                        if (index == 0) {
                            marker = parseTitle(line);
                            if (marker == null) {
                                Logger.errorIfEnabled("EmMem", "ERROR! Invalid title" + line);
                                return;
                            }
                        } else {
                            Map<String, MemoryInfo> memUsageList = parseMemLine(line, marker);
                            // A row with no mapped values, or one that failed to parse, never
                            // reaches the monitor.
                            if (memUsageList != null && !memUsageList.isEmpty()) {
                                // The monitor is fetched again for each row; rows that arrive
                                // while it is null are logged and dropped.
                                MemoryMonitor monitor = EmActionManager.getInstance().getMemMonitor();
                                if (monitor == null) {
                                    Logger.errorIfEnabled("EmMem", "FAILED! abnormal memory monitor is disabled");
                                } else {
                                    monitor.getKernelMonitor().scanWith(memUsageList);
                                }
                            }
                        }
                        index++;
                    }
                } catch (Exception ex) {
                    Logger.errorIfEnabled("EmMem", "Error! test kernel memory get error: " + Log.getStackTraceString(ex));
                }
            }
        }, "test_abmem_monitor").start();
    }

}
