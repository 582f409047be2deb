/*
 * Replays a recorded per-process memory file into the process monitor, presenting each row as the
 * memory of one or more real target processes. runProcessTest can stop the abnormal monitor first,
 * then takes one snapshot of ProcessInfo for all pids and resolves the target against it. In
 * pkg_leak mode the name is looked up as a package for user 0, and all of its processes become
 * targets. Otherwise it is matched against running app process names. Both modes fall back to
 * findProcess. Each target's pid, uid, type, adj and comm are fixed at lookup time. runAppMemTest
 * then runs on a background thread, turning each row into a ProcessInfo per target and passing the
 * whole set to scanMemory.
 */
package memtest;

import android.app.ActivityManager;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.Log;

import com.oplus.athena.client.action.em.EmActionManager;
import com.oplus.athena.client.action.em.MemoryInfoUtils;
import com.oplus.athena.client.action.em.monitor.MemoryMonitor;
import com.oplus.athena.client.action.em.monitor.ProcessRecordManager;
import app.util2.Logger;
import process.memory.ProcessInfo;
import app.process.ProcessInfoTracker;
import model.ProcessSummary;
import app.util.CommonUtils;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.StringTokenizer;

public class ProcessMemTest {
    /**
     * Identity of one target process, captured once when the target is resolved and reused
     * unchanged for every replayed row.
     */
    private static class ProcessEntry {
        int pid;
        int uid;
        int type;
        int adj;
        String comm;

        public ProcessEntry(int pid, int uid, int type, int adj, String comm) {
            this.pid = pid;
            this.uid = uid;
            this.type = type;
            this.adj = adj;
            this.comm = comm;
        }
    }

    /**
     * Tokens are matched to header columns by position; columns beyond the header have no tag and
     * are ignored. Any exception while filling a field discards the whole row and returns null.
     */
    private ProcessInfo parseMemLine(Map<Integer, String> marker, String line) {
        if (TextUtils.isEmpty(line))
            return null;
        StringTokenizer st = new StringTokenizer(line, " \t");

        ProcessInfo info = ProcessInfo.obtain();
        String token = null;
        int tokenIdx = 0;
        while (st.hasMoreTokens()) {
            try {
                token = st.nextToken();
                fillMemField(marker, info, tokenIdx, token);
            } catch (Exception e) {
                Logger.errorIfEnabled("EmMem", "parseMemLine get error token[" + tokenIdx + "]: " + e);
                return null;
            }
            tokenIdx++;
        }
        return info;
    }

    private int parseIntOrZero(String numStr) {
        if (numStr != null) {
            return Integer.parseInt(numStr);
        } else {
            return 0;
        }
    }

    /**
     * The tags are matched case-sensitively, and tokens under any other tag are ignored. bit32 is
     * true only for the exact token "Y", so "y" or "1" give false. Fields never set keep the
     * values from ProcessInfo.obtain.
     */
    private void fillMemField(Map<Integer, String> marker, ProcessInfo info, int i, String token) {
        String tag = marker.get(i);
        if ("nr_fds".equals(tag)) {
            info.fds = parseIntOrZero(token);
        } else if ("bit32".equals(tag)) {/* 32bit flags */
            info.is32Bit = "Y".equals(token);
        } else if ("adj".equals(tag)) {
            info.oomScoreAdj = parseIntOrZero(token);
        } else if ("anon".equals(tag)) {/* anonymous memory */
            info.anon = parseIntOrZero(token);
        } else if ("file".equals(tag)) {/* file memory */
            info.file = parseIntOrZero(token);
        } else if ("shmem".equals(tag)) {/* shared memory */
            info.shmem = parseIntOrZero(token);
        } else if ("swap".equals(tag)) {
            info.swap = parseIntOrZero(token);
        } else if ("vss".equals(tag)) {
            info.vss = parseIntOrZero(token);
        } else if ("ion".equals(tag)) {
            info.ion = parseIntOrZero(token);
        } else if ("gpu".equals(tag)) {
            info.gpu = parseIntOrZero(token);
        } else if ("dalvik".equals(tag)) {
            info.dalvikHeap = parseIntOrZero(token);
        } else if ("native".equals(tag)) {
            info.nativeHeap = parseIntOrZero(token);
        } else if ("pss".equals(tag)) {/* pss */
            info.pss = parseIntOrZero(token);
        }
    }

    /**
     * Maps each header token's position to its text. The result is null only for an empty line,
     * which ends the replay before any row is read.
     */
    private Map<Integer, String> parseTitle(String line) {
        if (TextUtils.isEmpty(line))
            return null;
        StringTokenizer st = new StringTokenizer(line, " \t");

        String token = null;
        int tokenIdx = 0;
        Map<Integer, String> marker = new ArrayMap<>();
        while (st.hasMoreTokens()) {
            try {
                token = st.nextToken();
                if (token != null) {
                    marker.put(tokenIdx, token);
                }
            } catch (Exception e) {
                Logger.errorIfEnabled("EmMem", "parseTitle get error token[" + tokenIdx + "]: " + e);
                return null;
            }
            tokenIdx++;
        }

        return marker;
    }

    /**
     * Looks the pid up in the snapshot and silently skips pids that are not in it. The printed and
     * stored uid is the summary's uid, not the snapshot's.
     */
    private static void addFoundProcess(Map procs, PrintWriter pw, ProcessSummary summary, String proc,
                                        ArrayList targets, String pkg, Integer pid) {
        ProcessInfo memTarget = (ProcessInfo) procs.get(pid);
        if (memTarget == null) {
            return;
        }
        pw.println("Found process pid=" + pid + ", uid=" + summary.uid
                + ", comm=" + memTarget.comm + ", pkg=" + proc);
        targets.add(new ProcessEntry(pid, summary.uid, typeOf(memTarget), memTarget.oomScoreAdj, memTarget.comm));
    }

    /**
     * The process type the monitor knows for this comm and uid; 0 when it has no record yet. The
     * monitor resolves the type of replayed rows itself, so this only describes the target.
     */
    private static int typeOf(ProcessInfo info) {
        ProcessRecordManager.ProcessRecord record = ProcessRecordManager.getInstance().getRecord(info.comm, info.uid);
        return record != null ? record.procType : 0;
    }

    /**
     * With a null map, a fresh snapshot is taken. An entry is a candidate when its comm occurs
     * inside proc, and it is accepted only if the full process name looked up for its pid equals
     * proc exactly. For example, proc "a.b.svc" makes comm "b.svc" a candidate, which is accepted
     * only if the lookup returns "a.b.svc". An empty comm makes every such entry a candidate. The
     * first accepted entry in map iteration order wins, and null means none matched.
     */
    private ProcessInfo findProcess(Map<Integer, ProcessInfo> procs, String proc) {
        if (procs == null) {
            procs = MemoryInfoUtils.getAllMemoryDetailMap();
        }

        for (Map.Entry<Integer, ProcessInfo> entry : procs.entrySet()) {
            ProcessInfo info = entry.getValue();
            if (proc.contains(info.comm) || proc.endsWith(info.comm) || proc.startsWith(info.comm)) {
                Map<Integer, String> nameMap = CommonUtils.getProcessNameMap(new int[]{info.pid});
                Set<Map.Entry<Integer, String>> entrySet = nameMap.entrySet();
                for (Map.Entry<Integer, String> schEntry : entrySet) {
                    if (proc.equals(schEntry.getValue())) {
                        return info;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Runs on the thread started by runProcessTest; targets holds ProcessEntry objects and is only
     * read here.
     */
    private void runAppMemTest(String path, ArrayList targets) {
        File procFile = new File(path);
        try (Scanner scanner = new Scanner(procFile, "UTF-8")) {
            int index = 0;
            Map<Integer, String> marker = null;
            while (scanner.hasNext()) {
                String line = scanner.nextLine();
                if (index == 0) {
                    marker = parseTitle(line);
                    if (marker == null) {
                        Logger.errorIfEnabled("EmMem", "ERROR! Invalid title" + line);
                        return;
                    }
                } else {
                    ProcessInfo info = parseMemLine(marker, line);
                    if (info != null) {
                        Map<Integer, ProcessInfo> memList = new ArrayMap<>();
                        // The total (rss) is worked out from the row, for example anon 100, file 50,
                        // swap 20, ion 10 and gpu 5 give 185; dalvik and native are not part of it.
                        info.rss = info.anon + info.file + info.swap + info.ion + info.gpu;
                        // A missing or explicit zero pss column falls back to dalvik plus native,
                        // e.g. dalvik 40 and native 60 give pss 100.
                        if (info.pss == 0) {
                            info.pss = info.dalvikHeap + info.nativeHeap;
                        }
                        // Every target gets the same row's values. With no targets, an empty map
                        // is still passed to scanMemory.
                        for (Object obj : targets) {
                            ProcessEntry entry = (ProcessEntry) obj;
                            // A separate ProcessInfo is built from the row for each target, and
                            // only its identity fields are replaced with the target's. Entries are
                            // keyed by pid, so a repeated pid keeps only the last one.
                            ProcessInfo procMem = new ProcessInfo(info);
                            procMem.pid = entry.pid;
                            procMem.uid = entry.uid;
                            procMem.comm = entry.comm;
                            procMem.oomScoreAdj = entry.adj;
                            memList.put(procMem.pid, procMem);
                        }

                        // The monitor is fetched again for each row; rows that arrive while it is
                        // null are logged and dropped.
                        MemoryMonitor monitor = EmActionManager.getInstance().getMemMonitor();
                        if (monitor == null) {
                            Logger.errorIfEnabled("EmMem", "FAILED! abnormal memory monitor is disabled");
                        } else {
                            monitor.getProcMonitor().scanMemory(memList);
                        }
                    }
                }
                index++;
            }
        } catch (Exception ex) {
            Logger.errorIfEnabled("EmMem", "Error! test app memory get error: " + Log.getStackTraceString(ex));
        }
    }

    /**
     * Only the first entry of targetProcs is used, and an empty list throws before any thread
     * starts. Target lookups run on the caller's thread and print to pw; the file replay runs on
     * the background thread.
     */
    public void runProcessTest(PrintWriter pw, String path, List<String> targetProcs, String testMode, boolean keepLastTestData) {
        File procFile = new File(path);
        if (!procFile.exists()) {
            pw.println(path + " NOT FOUND!");
            return;
        }

        if (!keepLastTestData) {
            pw.println("Stop normal abnormal memory monitor first");
            MemoryMonitor monitor = EmActionManager.getInstance().getMemMonitor();
            if (monitor != null) {
                monitor.stopAbnormalMonitor("run_test_mode");
            }
        } else {
            pw.println("Keep last test data");
        }

        String proc = targetProcs.get(0);
        boolean foundTarget = false;

        ArrayList<ProcessEntry> targets = new ArrayList<>();
        // One snapshot serves every lookup below, so processes started after this point cannot
        // become targets.
        Map<Integer, ProcessInfo> procs = MemoryInfoUtils.getAllMemoryDetailMap();
        if ("pkg_leak".equals(testMode)) {
            ProcessInfoTracker infoTracker = ProcessInfoTracker.getInstance();
            // The package lookup always uses user 0.
            ProcessSummary summary = infoTracker.getProcessSummary(proc, 0);

            if (summary == null) {
                ProcessInfo memTarget = findProcess(procs, proc);
                if (memTarget == null) {
                    pw.println("Can not found process for " + proc);
                    return;
                } else {
                    pw.println("Found process pid=" + memTarget.pid + ", uid=" + memTarget.uid
                            + ", comm=" + memTarget.comm + ", pkg=" + proc);
                    targets.add(new ProcessEntry(memTarget.pid, memTarget.uid, typeOf(memTarget), memTarget.oomScoreAdj, memTarget.comm));
                }
            } else {
                // Each pid in the summary goes through addFoundProcess. If none of them are in the
                // snapshot, targets stays empty and the replay still starts, scanning nothing.
                summary.processPids.forEach((pkg, pid) ->
                        addFoundProcess(procs, pw, summary, proc, targets, pkg, pid));
            }
        } else {
            // In any other mode, the first running app process whose name equals proc exactly and
            // that is present in the snapshot becomes the only target.
            Iterator<ActivityManager.RunningAppProcessInfo> itr = ProcessInfoTracker.getRunningProcesses2().iterator();
            while (itr.hasNext()) {
                ActivityManager.RunningAppProcessInfo info = itr.next();
                if (info.processName.equals(proc)) {
                    ProcessInfo memTarget = procs.get(info.pid);
                    if (memTarget != null) {
                        foundTarget = true;
                        pw.println("Found process pid=" + info.pid + ", uid=" + info.uid
                                + ", comm=" + memTarget.comm + ", proc=" + proc);
                        targets.add(new ProcessEntry(info.pid, info.uid, typeOf(memTarget), memTarget.oomScoreAdj, memTarget.comm));
                        break;
                    }
                }
            }

            // If the name is not among the running app processes, the comm and name match in
            // findProcess is tried before giving up.
            if (!foundTarget) {/* has not found */
                ProcessInfo memTarget = findProcess(procs, proc);
                if (memTarget == null) {
                    pw.println("Can not found process for " + proc);
                    return;
                } else {
                    pw.println("Found process pid=" + memTarget.pid + ", uid=" + memTarget.uid
                            + ", comm=" + memTarget.comm + ", proc=" + proc);
                    targets.add(new ProcessEntry(memTarget.pid, memTarget.uid, typeOf(memTarget), memTarget.oomScoreAdj, memTarget.comm));
                }
            }
        }

        pw.println("Start parsing test file: " + path + ", proc count: " + targets.size());
        // runProcessTest returns right after starting the thread, so the count printed above is
        // the only result the caller sees.
        new Thread(() -> runAppMemTest(path, targets), "test_abmem_monitor").start();
    }

}
