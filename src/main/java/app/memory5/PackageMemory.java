/*
 * Keeps a cache of PackageMem2 monitors per package and user that persists across scans.
 * scanMemory builds fresh PackageMem snapshots through MemoryRecords and merges them into the
 * cache in syncPackages. The merge updates surviving packages, drops vanished or exempt ones, and
 * adds new non-exempt ones. It then runs abnormal checks and hands the results to
 * AbnormalEventManager, and finally passes the cache to AppStatusStats and MemoryUploader. Every
 * read or write of the cache, including dumps and queries, holds lock.
 */
package app.memory5;

import android.os.Bundle;
import android.os.SystemClock;
import android.util.ArrayMap;
import android.util.Pair;
import android.util.SparseArray;

import com.oplus.athena.client.action.em.AbnormalEventManager;
import com.oplus.athena.client.action.em.MemoryInfoUtils;

import app.clear.MemConfig;

import app.memory2.MemProcess;
import app.memory2.PackageMem;
import app.memory2.PackageMem2;

import app.util.CollectionUtils;

import app.memory3.MemoryUploader;

import containers.Emptyable;
import containers.EmptyableTriple;

import app.cache.stats.AppStatusStats;

import process.memory.ProcessInfo;

import app.util2.Logger;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class PackageMemory {
    private static final String TAG = "EmMem";

    /**
     * Guarded by lock. Entries are keyed by package name and user id and carry trend state from
     * one scan to the next.
     */
    private final Emptyable<PackageMem2> cache = new Emptyable<>();
    private final Object lock = new Object();  // 缓存锁

    /**
     * The checks and the copy are made under the lock, but the AbnormalEventManager calls run
     * outside it on copies, so they do not block cache users.
     */
    private void reportAbnormal() {
        Map<Integer, MemProcess> procMap = new ArrayMap<>();
        Emptyable<PackageMem2> abnormal = new Emptyable<>();
        Emptyable<PackageMem2> copies = new Emptyable<>();
        synchronized (lock) {
            cache.forEach((pkg, uid, mem) -> collectPkgAbnormal(abnormal, procMap, pkg, uid, mem));
            copies.putAll(cache);
        }
        AbnormalEventManager.getInstance().syncProcs(procMap, copies);
        AbnormalEventManager.getInstance().onPackageRecords(abnormal, copies);
    }

    private static void collectPkgAbnormal(Emptyable<PackageMem2> abnormal,
                                           Map<Integer, MemProcess> procs,
                                           String pkg, Integer userId, PackageMem2 mem) {
        // Package and process checks are independent: processes are checked even when the package
        // flag is zero.
        long abFlag = mem.checkAbnormal();
        if (abFlag != 0L) {
            abnormal.put(mem.pkg, userId, mem);
        }
        Logger.debugIfErrorEnabled(TAG, "checkAbnormal pkg=" + pkg + ", checkState=" + (int) mem.level + ", abId =" + mem.abId + ", abFlag =" + mem.abFlag + ", leakType=" + mem.leakType);

        mem.processes.forEach((uid, memInfo) -> collectProcAbnormal(procs, uid, memInfo));
    }

    /**
     * A process with a nonzero flag is stored under its key in the package's processes map.
     */
    private static void collectProcAbnormal(Map<Integer, MemProcess> abnormal, Integer uid, MemProcess mem) {
        long abFlag = mem.checkAbnormal();
        if (abFlag != 0L) {
            abnormal.put(uid, mem);
        }
        Logger.debugIfErrorEnabled(TAG, "checkAbnormal proc=" + mem.procName + ", checkState=" + (int) mem.level + ", abId =" + mem.abId + ", abFlag =" + mem.abFlag + ", leakType=" + mem.leakType);
    }

    /**
     * An empty or null snapshot returns before touching the cache, so a scan that found nothing
     * evicts no package.
     */
    private void syncPackages(EmptyableTriple<String, Integer, PackageMem> monitors) {
        if (CollectionUtils.isEmptyTriple(monitors)) {
            return;
        }
        int procMinRss = MemConfig.getInstance().getProcCheckMinRss();
        synchronized (lock) {
            // 清理包缓存:
            //    1. 最近一次扫描中不存在或被豁免的，删除
            //    2. 更新仍存在的进程监测
            // 新进程监测:
            //    加入新的监测到缓存中
            List<Pair<String, Integer>> removePkgs = new ArrayList<>();
            // Removals are collected first and applied after the loop so the cache is not changed
            // during its own forEach. removeDiedApp also removes handled entries from monitors, so
            // what remains afterwards is what addNewApp adds.
            cache.forEach((pkg, user, mem) -> removeDiedApp(monitors, removePkgs, procMinRss, pkg, user, mem));
            removePkgs.forEach(this::removeEntry);
            if (!monitors.isEmpty()) {
                monitors.forEach((pkg, user, monitor) -> addNewApp(procMinRss, pkg, user, monitor));
            }
        }
    }

    private void removeEntry(Pair<String, Integer> pair) {
        cache.remove(pair.first, pair.second);
    }

    /**
     * Exempt packages are not cached; otherwise the snapshot is wrapped in a new PackageMem2 under
     * pkg and uid.
     */
    private void addNewApp(int minRss, String pkg, Integer uid, PackageMem monitor) {
        if (!isExempt(monitor, minRss)) {
            // 新增 PackageMem2 类型对象
            PackageMem2 newMon = new PackageMem2(monitor);
            cache.put(pkg, uid, newMon);
            Logger.debugIfErrorEnabled(TAG, "add new app: " + pkg + "(" + uid + ")");
        }
    }

    /**
     * There are four outcomes. A package absent from the scan is dropped. An exempt one is dropped
     * and removed from monitors so it is not re-added. One sharing a process key is updated in
     * place and removed from monitors. One with no shared key is dropped but left in monitors, so
     * addNewApp recreates it and its history starts over.
     */
    private void removeDiedApp(EmptyableTriple<String, Integer, PackageMem> monitors, List<Pair<String, Integer>> removes, int minRss, String pkg, Integer uid, PackageMem2 cached) {
        PackageMem monitor = monitors.get(pkg, uid);
        if (monitor == null) {
            removes.add(new Pair<>(pkg, uid));
            Logger.debugIfErrorEnabled(TAG, "remove died app(0): " + pkg + "(" + uid + ")");
        } else if (isExempt(monitor, minRss)) {
            removes.add(new Pair<>(pkg, uid));
            monitors.remove(pkg, uid);
        } else if (!cached.isDisjoint(monitor.getProcessKeys())) {
            // 更新进程监测
            cached.update(monitor);
            monitors.remove(pkg, uid);
        } else {
            Logger.debugIfErrorEnabled(TAG, "remove died app(1): " + pkg + "(" + uid + ")");
            removes.add(new Pair<>(pkg, uid));
        }
    }

    /**
     * averageRss is divided by 1024 with integer truncation before comparison. For example, 51200
     * gives 50, which is exempt when minRss is 60. A package is also exempt once isTipCountReached
     * holds for it with argument 1.
     */
    private boolean isExempt(PackageMem monitor, int minRss) {
        return MemConfig.getInstance().isTipCountReached(monitor.pkgName, 1)
                || monitor.averageRss() / 1024L < minRss;
    }

    public void scan() {
        scanMemory(null);
    }

    /**
     * null memNodes triggers a fresh query. The five logged costs are the query, the package
     * build, the sync, the abnormal report and the total.
     */
    public void scanMemory(Map<Integer, ProcessInfo> memNodes) {
        long start0 = SystemClock.uptimeMillis();
        if (memNodes == null) {
            memNodes = MemoryInfoUtils.getAllMemoryDetailMap();
        }
        long cost1 = SystemClock.uptimeMillis() - start0;
        long start1 = SystemClock.uptimeMillis();
        // 遍历所有进程内存信息
        EmptyableTriple<String, Integer, PackageMem> monitors = MemoryRecords.buildPkgMemory(memNodes);
        long cost2 = SystemClock.uptimeMillis() - start1;
        long start2 = SystemClock.uptimeMillis();
        // 同步最近的包内存
        syncPackages(monitors);
        long cost3 = SystemClock.uptimeMillis() - start2;
        long start3 = SystemClock.uptimeMillis();
        reportAbnormal();
        long cost4 = SystemClock.uptimeMillis() - start3;
        // Unlike reportAbnormal, these consumers receive the live cache, so they run while the
        // lock is held.
        synchronized (lock) {
            // 应用缓存状态监控
            AppStatusStats.getInstance().recordAll(cache);
            // 内存信息上报
            MemoryUploader.getInstance().handleMemRecords(cache);
            long cost5 = SystemClock.uptimeMillis() - start0;
            Logger.debugAssert(TAG, "scan proc mem done " + ("total " + cache.size() + ", ") + (cost1 + ", ") + (cost2 + ", ") + (cost3 + ", ") + (cost4 + ", ") + cost5);
        }
    }

    public void clear() {
        synchronized (lock) {
            cache.clear();
        }
    }

    /**
     * Calls updateTrendMonitor on every cached process; the cache itself is not emptied.
     */
    public void releaseAll() {
        synchronized (lock) {
            cache.forEach(PackageMemory::releaseProcs);
        }
    }

    private static void releaseProcs(String pkg, Integer uid, PackageMem2 packageMem) {
        packageMem.processes.forEach(PackageMemory::releaseProc);
    }

    private static void releaseProc(Integer uid, MemProcess mProcess) {
        mProcess.updateTrendMonitor();
    }

    public void dumpPackages(PrintWriter pw) {
        pw.println("####### PACKAGE MEMORY INFO ######");
        synchronized (lock) {
            // getMap groups entries by package, with one SparseArray of monitors per package
            // holding an entry per user.
            cache.getMap().forEach((pkg, monitors) -> printPackage(pw, pkg, monitors));
            int minRss = MemConfig.getInstance().getProcCheckMinRss();
            pw.println();
            pw.println();
            pw.println("Min RSS Required: " + minRss + "MB");
            pw.println("Total Package Count: " + cache.size());
        }
        pw.println("####### PACKAGE MEMORY INFO ######");
    }

    private static void printPackage(PrintWriter pw, String pkg, SparseArray<PackageMem2> monitors) {
        for (int i = 0; i < monitors.size(); i++) {
            PackageMem2 pm = monitors.valueAt(i);
            pw.println(pm.describe());
        }
    }

    public void dumpProcesses(PrintWriter pw) {
        pw.println("####### PROCESS MEMORY INFO ######");
        // AtomicInteger serves as a mutable counter inside the lambdas; its increments run under
        // lock, so get followed by set is enough.
        AtomicInteger cnt = new AtomicInteger(0);
        synchronized (lock) {
            this.cache.getMap().forEach((pkg, processes) -> printProcesses(pw, cnt, pkg, processes));
            pw.println();
            pw.println();
            pw.println("Total Process Count: " + cnt.get());
        }
        pw.println("####### PROCESS MEMORY INFO ######");
    }

    private static void printProcesses(PrintWriter pw, AtomicInteger cnt, String pkg, SparseArray<PackageMem2> monitors) {
        for (int i = 0; i < monitors.size(); i++) {
            PackageMem2 mem = monitors.valueAt(i);
            pw.println("Package: " + mem.pkg + " type: " + MemoryInfoUtils.memoryTypeName(mem.procType));
            mem.processes.forEach((pid, process) -> printProc(pw, cnt, pid, process));
        }
    }

    private static void printProc(PrintWriter pw, AtomicInteger cnt, Integer pid, MemProcess monitor) {
        pw.println("   " + monitor.toDebugString());
        cnt.set(cnt.get() + 1);
    }

    /**
     * A null or empty pkgList matches every package. The bundles are built while the lock is held.
     */
    public List<Bundle> collectBundles(List<String> pkgList, boolean showDetails) {
        List<Bundle> pkgList2 = new ArrayList<>();
        synchronized (lock) {
            cache.forEach((pkg, uid, monitor) -> collectMatching(pkgList, pkgList2, showDetails, pkg, uid, monitor));
            return pkgList2;
        }
    }

    private static void collectMatching(List<String> pkgList, List<Bundle> results, boolean showDetails,
                                        String pkg, Integer uid, PackageMem2 monitor) {
        if (CollectionUtils.isEmpty(pkgList)
                || pkgList.contains(pkg)) {
            results.add(monitor.toBundle(showDetails));
        }
    }

    /**
     * Each match is returned as a new PackageMem built from the cached monitor rather than as the
     * cached PackageMem2 itself. A null or empty pkgList returns every package.
     */
    public EmptyableTriple<String, Integer, PackageMem> getPackageInfos(List<String> pkgList) {
        EmptyableTriple<String, Integer, PackageMem> results = new EmptyableTriple<>();
        synchronized (lock) {
            cache.forEach((pkg, uid, monitor) -> collectFiltered(pkgList, results, pkg, uid, monitor));
            return results;
        }
    }

    private static void collectFiltered(List<String> pkgList, EmptyableTriple<String, Integer, PackageMem> results,
                                        String pkg, Integer uid, PackageMem2 monitor) {
        if (CollectionUtils.isEmpty(pkgList)
                || pkgList.contains(pkg)) {
            results.put(pkg, uid, new PackageMem(monitor));
        }
    }
}
