/*
 * Replays recorded per-package memory usage from a text file into the force-limit monitor, as if
 * the given packages were using that memory. runTest checks that the file exists and can stop the
 * live force-limit monitor first. It resolves each package name to a uid for user 0, skipping
 * unknown names, and then starts a background thread. That thread reads the first line as a header
 * that maps column positions to tags. It turns each later line into a MemUsage through
 * parseMemLine and fillMemField, applies that row to every target, and passes the result to
 * ForceLimitMonitor.scan. runTest returns once the thread starts; later failures go only to
 * Logger, not to the PrintWriter.
 */
package memtest;

import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.Log;

import containers.EmptyableTriple;
import com.oplus.athena.client.action.em.EmActionManager;
import com.oplus.athena.client.action.em.monitor.MemoryMonitor;
import app.helper.NativeMethodWrapper;
import app.util2.Logger;
import app.memory2.MemUsage;
import app.memory2.PackageMem;
import app.process.ProcessInfoTracker;
import model.ProcessSummary;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.StringTokenizer;

public class ForceKillTestRunner {
    /**
     * The uid and package name of one resolved target; the list is complete before the replay
     * thread starts and is only read by it.
     */
    private static class ProcessTarget {
        String name;
        int uid;

        public ProcessTarget(int uid, String name) {
            this.name = name;
            this.uid = uid;
        }
    }

    /**
     * keepLastTestData false stops the force-limit monitor with reason run_test_mode, and true
     * leaves it running. checkPress is passed unchanged to every scan call.
     */
    public void runTest(PrintWriter pw, String path, List<String> targetPkg, boolean checkPress, boolean keepLastTestData) {
        File pkgFile = new File(path);
        if (!pkgFile.exists()) {
            pw.println(path + " NOT FOUND!");
            return;
        }

        if (!keepLastTestData) {
            pw.println("Stop abnormal memory force limit monitor first");
            MemoryMonitor monitor = EmActionManager.getInstance().getMemMonitor();
            if (monitor != null) {
                monitor.stopForceLimitMonitor("run_test_mode");
            }
        } else {
            pw.println("Keep last test data");
        }

        ArrayList<ProcessTarget> targets = new ArrayList<>();
        ProcessInfoTracker infoTracker = ProcessInfoTracker.getInstance();
        for (String pkgName : targetPkg) {
            // Package lookups always use user 0; a name with no summary is reported and left out,
            // so targets can end up empty.
            ProcessSummary pkgInfo = infoTracker.getProcessSummary(pkgName, 0);
            if (pkgInfo == null) {
                pw.println("Can not found process for " + pkgName);
                continue;
            }
            targets.add(new ProcessTarget(pkgInfo.uid, pkgName));
        }

        pw.println("Start parsing test file: " + path + ", pkg count: " + targets.size());
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Any exception on the thread, including failing to open the file, is caught below
                // and ends the replay after logging.
                try (Scanner scanner = new Scanner(pkgFile, "UTF-8")) {
                    int index = 0;
                    Map<Integer, String> marker = null;
                    PackageMem pm;

                    while (scanner.hasNext()) {
                        String line = scanner.nextLine();
                        if (index == 0) {
                            marker = parseTitle(line);
                            if (marker == null) {
                                Logger.errorIfEnabled("EmFL", "ERROR! Invalid title" + line);
                                return;
                            }
                        } else {
                            MemUsage memUsage = parseMemLine(marker, line);
                            if (memUsage != null) {
                                // Fresh maps are built for each row. memList maps each package
                                // name to {userId: pss}, and pkgInfo holds a PackageMem copy keyed
                                // by name and userId. Every target receives the same row, and a
                                // repeated package name overwrites its earlier entry.
                                Map<String, Map<Integer, Integer>> memList = new ArrayMap<>();
                                EmptyableTriple<String, Integer, PackageMem> pkgInfo = new EmptyableTriple<>();
                                for (ProcessTarget target : targets) {
                                    Map<Integer, Integer> userMem = new ArrayMap<>();
                                    int userId = NativeMethodWrapper.getUserId(target.uid);
                                    userMem.put(userId, memUsage.pss);
                                    memList.put(target.name, userMem);

                                    pm = new PackageMem();
                                    pm.pkgName = target.name;
                                    pm.uid = target.uid;
                                    pm.userId = userId;
                                    pm.memUsage.copyFrom(memUsage);
                                    pkgInfo.put(target.name, userId, pm);
                                }

                                // The monitor is fetched again for each row; while it is null,
                                // rows are logged as failed and dropped rather than queued.
                                MemoryMonitor monitor = EmActionManager.getInstance().getMemMonitor();
                                if (monitor == null) {
                                    Logger.errorIfEnabled("EmFL", "FAILED! abnormal memory monitor is disabled");
                                } else {
                                    monitor.getForceLimitMonitor().scan(memList, pkgInfo, checkPress);
                                }
                            }
                        }
                        index++;
                    }
                } catch (Exception ex) {
                    Logger.errorIfEnabled("EmFL", "Error! test app memory get error: " + Log.getStackTraceString(ex));
                }
            }
        }, "test_abmem_forcekill").start();
    }

    /**
     * null gives 0; a non-numeric token throws NumberFormatException, which parseMemLine turns
     * into a discarded row.
     */
    private int parseIntOrZero(String numStr) {
        if (numStr != null) {
            return Integer.parseInt(numStr);
        } else {
            return 0;
        }
    }

    /**
     * Tokens split on spaces and tabs are matched to header columns by position. For example,
     * header "name pss rss" and row "foo 1200 3400" give pss 1200 and rss 3400, and "name" matches
     * no field. Any token error discards the whole row and returns null.
     */
    private MemUsage parseMemLine(Map<Integer, String> marker, String line) {
        if (TextUtils.isEmpty(line))
            return null;
        StringTokenizer st = new StringTokenizer(line, " \t");

        MemUsage memUsage = new MemUsage();
        String token = null;
        int tokenIdx = 0;
        while (st.hasMoreTokens()) {
            try {
                token = st.nextToken();
                fillMemField(marker, memUsage, tokenIdx, token);
            } catch (Exception e) {
                Logger.errorIfEnabled("EmFL", "parseMemLine get error token[" + tokenIdx + "]: " + e);
                return null;
            }
            tokenIdx++;
        }
        return memUsage;
    }

    /**
     * Only the tags rss, pss, ion and gpu are recognized, compared case-sensitively. Tokens under
     * other or missing tags are not parsed, and fields never set keep the MemUsage defaults. With
     * a repeated tag, the later column wins.
     */
    private void fillMemField(Map<Integer, String> marker, MemUsage memUsage, int i, String token) {
        String tag = marker.get(i);
        if ("rss".equals(tag)) {
            memUsage.rss = parseIntOrZero(token);
        } else if ("pss".equals(tag)) {/* pss */
            memUsage.pss = parseIntOrZero(token);
        } else if ("ion".equals(tag)) {
            memUsage.ion = parseIntOrZero(token);
        } else if ("gpu".equals(tag)) {
            memUsage.gpu = parseIntOrZero(token);
        }
    }

    /**
     * Maps each header token's position to the token text. The result is null only for an empty
     * line, which makes the replay thread stop before any row is read.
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
                Logger.errorIfEnabled("EmFL", "parseTitle get error token[" + tokenIdx + "]: " + e);
                return null;
            }
            tokenIdx++;
        }

        return marker;
    }
}
