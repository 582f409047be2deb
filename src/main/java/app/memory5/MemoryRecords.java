/*
 * Turns per-pid ProcessInfo snapshots into ProcessMem records and groups them into PackageMem
 * entries keyed by package name and user id. collectRecords resolves each pid's process record in
 * up to three passes: a cached record from ProcessRecordManager, then one built from
 * ProcessInfoTracker details, then one built from the process name. Pids that none of these passes
 * resolve are dropped. Each record gets its type, names and protected flag before its ProcessInfo
 * is recycled. buildPkgMemory merges the records per package, and dumpPkgMemory prints the grouped
 * result.
 */
package app.memory5;

import android.util.ArrayMap;

import com.oplus.app.PackageStateInfo;
import com.oplus.app.athena.ProcDetailInfo;
import com.oplus.athena.client.action.em.monitor.ProcessRecordManager;
import com.oplus.athena.client.action.em.EmActionManager;
import com.oplus.athena.client.action.em.MemoryInfoUtils;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import app.memory2.PackageMem;
import app.memory2.ProcessMem;

import app.util.CollectionUtils;

import app.helper.DependUtils;

import app.util.CommonUtils;

import app.process.ProcessInfoTracker;

import containers.EmptyableTriple;

import process.memory.ProcessInfo;

import app.util2.Logger;

public class MemoryRecords {
    private static final String TAG = "EmMem";

    /**
     * Queries a fresh snapshot on every call and prints each package line followed by its
     * processes, indented.
     */
    public static void dumpPkgMemory(PrintWriter pw) {
        Map<Integer, ProcessInfo> infos = MemoryInfoUtils.getAllMemoryDetailMap();
        EmptyableTriple<String, Integer, PackageMem> result = buildPkgMemory(infos);
        result.forEach((pkg, user, mem) -> printPkgRecord(pw, pkg, user, mem));
    }

    private static void printPkgRecord(PrintWriter pw, String pkg, Integer uid, PackageMem mem) {
        pw.println("PKG: " + mem.toString());
        mem.processes.forEach((pid, proc) -> printProcRecord(pw, pid, proc));
    }

    private static void printProcRecord(PrintWriter pw, Integer pid, ProcessMem proc) {
        pw.println("   -->: " + proc.toString());
    }

    /**
     * Returns an empty triple rather than null when infos is null or empty.
     */
    public static EmptyableTriple<String, Integer, PackageMem> buildPkgMemory(Map<Integer, ProcessInfo> infos) {
        EmptyableTriple<String, Integer, PackageMem> results = new EmptyableTriple<>();
        if (CollectionUtils.isMapEmpty(infos)) {
            Logger.warn(TAG, "skip get pkg memory, for null mem node info");
            return results;
        }
        Map<Integer, ProcessMem> records = collectRecords(infos);
        // The pid key is not used for grouping; only the record's pkg and userId decide which
        // entry it joins.
        records.forEach((assigned, record) -> mergeEntry(results, assigned, record));
        return results;
    }

    private static void mergeEntry(EmptyableTriple<String, Integer, PackageMem> results, Integer assigned, ProcessMem record) {
        mergeInto(record, results);
    }

    /**
     * 从多次查询结果中聚合构建一个新的PackageMem, 然后放入到内存信息表中
     */
    private static void mergeInto(ProcessMem record, EmptyableTriple<String, Integer, PackageMem> results) {
        // The first record for a package and user creates the PackageMem and later ones are added
        // to it. For example, two processes of one package under the same user end up in a single
        // PackageMem. The put is repeated for existing entries, keyed by the monitor's own pkgName
        // and userId.
        PackageMem monitor = results.get(record.pkg, record.userId);
        if (monitor == null) {
            monitor = new PackageMem(record);
        } else {
            monitor.addRecord(record);
        }
        results.put(monitor.pkgName, monitor.userId, monitor);
    }

    /**
     * Mutates the caller's map: pids resolved from the cache are removed from summaries, and every
     * ProcessInfo turned into a record is recycled.
     */
    public static Map<Integer, ProcessMem> collectRecords(Map<Integer, ProcessInfo> summaries) {
        Map<Integer, ProcessMem> results = new ArrayMap<>();
        if (CollectionUtils.isMapEmpty(summaries)) {
            return results;
        }
        List<PackageStateInfo> granted = DependUtils.getPackageStates();
        Iterator<Map.Entry<Integer, ProcessInfo>> iterator = summaries.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Integer, ProcessInfo> next = iterator.next();
            Integer pid = next.getKey();
            ProcessInfo summary = next.getValue();
            ProcessRecordManager.ProcessRecord fastRecord =
                    ProcessRecordManager.getInstance().getRecord(summary.comm, summary.uid);
            if (fastRecord != null) {
                // 优先处理来自缓存数据的
                ProcessMem memRecord = createRecord(summary, fastRecord, granted);
                results.put(pid, memRecord);
                // Removing through the iterator avoids a concurrent-modification failure and
                // leaves only unresolved pids for the later passes.
                iterator.remove();
            }
        }
        if (summaries.isEmpty()) {
            return results;
        }
        List<Integer> needPids = new ArrayList<>(summaries.keySet());
        // When detailsById is null, the remaining pids get no record at all, not even through the
        // name-based fallback.
        Map<Integer, ProcDetailInfo> detailsById = ProcessInfoTracker.getInstance().getDetailMap(needPids);
        if (detailsById != null) {
            Map<Integer, ProcessInfo> inMapEntries = new ArrayMap<>();
            Map<Integer, ProcessInfo> leftEntries = new ArrayMap<>();
            for (Map.Entry<Integer, ProcessInfo> next : summaries.entrySet()) {
                Integer pid = next.getKey();
                ProcessInfo summary = next.getValue();
                // Pids with tracked detail take the detail pass, and the rest fall back to name
                // lookup.
                if (detailsById.containsKey(pid)) {
                    inMapEntries.put(pid, summary);
                } else {
                    leftEntries.put(pid, summary);
                }
            }
            if (!inMapEntries.isEmpty()) {
                inMapEntries.forEach((pid, summary) -> fillWithDetail(detailsById, granted, results, pid, summary));
            }
            if (!leftEntries.isEmpty()) {
                // getProcessNameMap takes a primitive array, so the leftover pids are copied into
                // one.
                int[] pidArr = new int[leftEntries.size()];
                int arrIdx = 0;
                for (Integer pid : leftEntries.keySet()) {
                    pidArr[arrIdx] = pid;
                    arrIdx++;
                }
                Map<Integer, String> pidMap = CommonUtils.getProcessNameMap(pidArr);
                // An empty name map means none of the leftover pids are recorded.
                if (!pidMap.isEmpty()) {
                    leftEntries.forEach((pid, summary) -> fillWithName(pidMap, granted, results, pid, summary));
                }
            }
        }
        return results;
    }

    /**
     * A null record from createRecord leaves this pid out of the results.
     */
    private static void fillWithDetail(Map<Integer, ProcDetailInfo> detailsById, List<PackageStateInfo> granted, Map<Integer, ProcessMem> results, Integer pid, ProcessInfo summary) {
        ProcDetailInfo detail = detailsById.get(pid);
        ProcessRecordManager.ProcessRecord procRecord =
                ProcessRecordManager.getInstance().createRecord(summary, detail);
        if (procRecord != null) {
            ProcessMem memRecord = createRecord(summary, procRecord, granted);
            // 进程查询成功的加入结果
            results.put(pid, memRecord);
        }
    }

    private static void fillWithName(Map<Integer, String> pidMap, List<PackageStateInfo> granted, Map<Integer, ProcessMem> results, Integer pid, ProcessInfo summary) {
        // pmpName may be null when the name lookup missed this pid; it is passed on as is.
        String pmpName = pidMap.get(pid);
        ProcessRecordManager.ProcessRecord byNameRec =
                ProcessRecordManager.getInstance().createRecordByName(summary, pmpName);
        if (byNameRec != null) {
            ProcessMem memRecord = createRecord(summary, byNameRec, granted);
            results.put(pid, memRecord);
        }
    }

    /**
     * Status is applied first so that fillFlags sees the resolved pType, pkg and proc. The
     * ProcessInfo is recycled only after ProcessMem and fillFlags have read its fields.
     */
    private static ProcessMem createRecord(ProcessInfo mem, ProcessRecordManager.ProcessRecord procRecord, List<PackageStateInfo> states) {
        ProcessMem memRecord = new ProcessMem(mem);
        applyStatus(memRecord, procRecord);
        fillFlags(memRecord, mem, states);
        mem.recycle();
        return memRecord;
    }

    /**
     * Returns false for a null process or list. A name-only process with uid below 10000 counts
     * only while getCurrentPkg is non-null and its name contains camera. Every other process
     * counts when its pkg and uid appear in the granted list.
     */
    private static boolean isProtected(List<PackageStateInfo> grantedList, ProcessMem proc) {
        boolean mine = false;
        if (proc == null
                || grantedList == null) {
            return mine;
        }
        // 仅按进程名识别的系统进程 (uid < 10000)
        if (proc.pType == 2 && proc.uid < 10000) {
            if (EmActionManager.getInstance().getCurrentPkg() != null) {
                mine = proc.proc.contains("camera");  // 相机, 相机vendor进程
            }
        } else {
            mine = DependUtils.containsPackageUid(grantedList, proc.pkg, proc.uid);
        }
        return mine;
    }

    private static void fillFlags(ProcessMem memInfo, ProcessInfo mem, List<PackageStateInfo> grantedList) {
        boolean front = isProtected(grantedList, memInfo);
        memInfo.adj = mem.oomScoreAdj;
        // front stores the isProtected result computed above.
        memInfo.front = front;
    }

    private static void applyStatus(ProcessMem memInfo, ProcessRecordManager.ProcessRecord procRecord) {
        // pType 2 marks a record resolved only from the process name and 1 marks any other;
        // isProtected tests for 2.
        memInfo.pType = procRecord.fromNameOnly ? 2 : 1;
        memInfo.level = procRecord.procType;
        memInfo.proc = procRecord.procName;
        memInfo.pkg = procRecord.pkgName;
        memInfo.system = procRecord.system;
    }
}
