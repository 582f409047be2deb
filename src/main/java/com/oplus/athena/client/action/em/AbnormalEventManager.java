/*
 * Keeps the in-memory list of abnormal memory records for processes (keyed by pid), packages
 * (keyed by package name and user id) and kernel leak types (keyed by a long leak type), and keeps
 * them in step with fresh memory snapshots. The sync methods compare each snapshot with the stored
 * records. Each record is then removed as died, marked became-normal, updated, or created. New
 * records are counted and reported through the dispatcher, and every changed record is posted to a
 * low-priority handler thread that saves it to the matching store. Requests carried in Bundles
 * from registered system callers are checked on the calling thread, then applied on that same
 * handler thread, which posts the records they change for saving. Each map has its own lock
 * object, and the readers take the three locks one after another.
 */
package com.oplus.athena.client.action.em;

import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.os.UserHandle;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.Log;

import com.oplus.app.athena.AbnormalMemoryInfo;
import com.oplus.athena.client.info.em.memory.MemoryFlag;

import abnormal.memory.AbnormalRecord;
import abnormal.memory.JailStatus;
import abnormal.memory.KernelMemoryRecord;
import abnormal.memory.LeakType;
import abnormal.memory.PackageAbnormalRecord;
import abnormal.memory.ProcessAbnormalRecord;

import containers.Emptyable;
import containers.EmptyableTriple;

import app.athena.db.AbnormalKernelDbManager;
import app.athena.db.PkgEventStore;
import app.athena.db.ProcEventStore;

import app.emergency.AbnormalEventDispatcher;

import app.util2.Logger;

import app.memory2.KernelMemMonitor;
import app.memory2.MemProcess;
import app.memory2.PackageMem2;

import app.memory3.MemoryUploader;

import app.util.CollectionUtils;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * This class manage all abnormal event information
 */
public class AbnormalEventManager {

    /**
     * Guards procInfos; every access to that map in this class is made while holding it, including
     * in the private helpers that syncProcs calls with the lock already held.
     */
    private final Object procLock = new Object();

    /**
     * Guards pkgInfos. Helpers such as removeDiedPackage, updatePackage, addAbnormalPackage and
     * recheckPackage take no lock themselves and rely on onPackageRecords already holding this
     * one.
     */
    private final Object pkgLock = new Object();

    /**
     * Guards kernelInfos, including the per-record status writes made by markHandled.
     */
    private final Object kernelLock = new Object();

    /**
     * Records stay in this map after they become normal; only the becameNormal flag changes. An
     * entry is removed only when syncProcs finds that the process died or changed identity, or
     * when clearByType empties the map.
     */
    private final ArrayMap<Integer, ProcessAbnormalRecord> procInfos = new ArrayMap<>();

    /**
     * Key is pkg + userId, value is package abnormal record.
     */
    private final EmptyableTriple<String, Integer, PackageAbnormalRecord> pkgInfos = new EmptyableTriple<>();

    /**
     * Entries are never removed by syncKernelLeaks: a leak type missing from a snapshot is only
     * marked normal. A new abId under the same key replaces the old record.
     */
    private final ArrayMap<Long, KernelMemoryRecord> kernelInfos = new ArrayMap<>();

    /**
     * Used both to check that a caller is registered before its request is accepted, and to report
     * newly found records.
     */
    private final AbnormalEventDispatcher debuggerTracker = new AbnormalEventDispatcher();

    /**
     * All saving and all Bundle requests run on this handler's single thread, one message at a
     * time, in the order they were posted.
     */
    private final EventHandler handler;

    /**
     * Starts a minimum-priority thread that is never stopped. getInstance returns the holder's
     * instance, which is created on the first call.
     */
    public AbnormalEventManager() {
        HandlerThread handlerThread = new HandlerThread("athena_emjail_t");
        handlerThread.setPriority(Thread.MIN_PRIORITY);
        handlerThread.start();
        handler = new EventHandler(handlerThread.getLooper());
    }

    /**
     * Class initialisation runs on first use, so the instance and its thread are created the first
     * time getInstance is called, and the JVM makes this safe across threads.
     */
    private static final class SingletonHolder {
        private static final AbnormalEventManager INSTANCE = new AbnormalEventManager();
    }

    public static AbnormalEventManager getInstance() {
        return AbnormalEventManager.SingletonHolder.INSTANCE;
    }

    /**
     * Returns the records that are not marked normal and whose abId appears in abIds, in the order
     * process, package, kernel. A null or empty list gives an empty result. Each map is matched
     * with List.contains, and a repeated id in abIds does not repeat a record.
     */
    public List<AbnormalRecord> getEventsByIds(List<Long> abIds) {
        List<AbnormalRecord> result = new ArrayList<>();
        if (CollectionUtils.isEmpty(abIds)) {
            return result;
        }

        synchronized (procLock) {
            procInfos.forEach((pid, info) -> collectProcsByIds(abIds, result, pid, info));
        }

        synchronized (pkgLock) {
            pkgInfos.forEach((pkg, uid, info) -> collectPkgsByIds(abIds, result, pkg, uid, info));
        }

        synchronized (kernelLock) {
            kernelInfos.forEach((type, info) -> collectKernelsByIds(abIds, result, type, info));
        }

        return result;
    }

    /**
     * The pid key is not used; only the record's own abId and becameNormal flag decide.
     */
    private static void collectProcsByIds(List<Long> abIds, List<AbnormalRecord> result,
                                          Integer pid, ProcessAbnormalRecord procInfo) {
        if (!procInfo.becameNormal && abIds.contains(procInfo.abId)) {
            result.add(procInfo);
        }
    }

    /**
     * Same rule as for processes, applied to a package record; the key values are not used.
     */
    private static void collectPkgsByIds(List<Long> abIds, List<AbnormalRecord> result,
                                         String packageName, Integer userId, PackageAbnormalRecord info) {
        if (!info.becameNormal && abIds.contains(info.abId)) {
            result.add(info);
        }
    }

    /**
     * Same rule for kernel records; the leak type key is not used.
     */
    private static void collectKernelsByIds(List<Long> abIds, List<AbnormalRecord> result,
                                            Long leakType, KernelMemoryRecord info) {
        if (!info.becameNormal && abIds.contains(info.abId)) {
            result.add(info);
        }
    }

    /**
     * Converts the living records to AbnormalMemoryInfo, drops conversions that return null, and
     * then keeps only the entries whose mWaitRestore is set. With no living records, it logs and
     * returns a new empty list.
     */
    public List<AbnormalMemoryInfo> getAbnormalMemoryInfos() {
        List<AbnormalMemoryInfo> items;
        List<AbnormalRecord> events = getEventsLiving();
        if (CollectionUtils.isEmpty(events)) {
            Logger.warn("EmJail", "no abnormal memory info");
            items = new ArrayList<>();
            return items;
        }
        // Logs every source record before conversion, so records that are later filtered out still
        // show up in the log.
        events.forEach(AbnormalEventManager::logSource);
        List<AbnormalMemoryInfo> infos = events.stream().map(AbnormalRecord::toAbnormalMemoryInfo)
                .filter(Objects::nonNull).collect(Collectors.toList());
        // Only entries that are waiting for restore reach the caller; the rest are dropped here.
        items = filterWaitRestore(infos);
        items.forEach(info -> {
            Logger.error("EmJail", "getAbnormalMemoryInfos final item=" + info);
        });
        return items;
    }

    /**
     * The same dispatcher that checkRequest consults for registration and that notifyCollected
     * reports to.
     */
    public AbnormalEventDispatcher getEventNotifier() {
        return debuggerTracker;
    }

    /**
     * Only logs; no state changes here.
     */
    public void onInitDone() {
        Logger.debugAssert("EmJail", "init done");
    }

    /**
     * Runs on the handler thread for message 15. Each Bundle may move a matching alive record to
     * DUMP_DONE and clear its restore deadline. The touched records are then grouped by kind and
     * posted again for saving.
     */
    private void restoreFromBundles(List<Bundle> requests) {
        if (CollectionUtils.isEmpty(requests)) {
            return;
        }
        List<ProcessAbnormalRecord> processAbnormalRecords = new ArrayList<>();
        List<PackageAbnormalRecord> packageAbnormalRecords = new ArrayList<>();
        List<KernelMemoryRecord> kernelRecords = new ArrayList<>();
        requests.forEach(request -> applyRestoreEntry(processAbnormalRecords, packageAbnormalRecords,
                kernelRecords, request));
        dispatchLists(processAbnormalRecords, packageAbnormalRecords, kernelRecords);
    }

    /**
     * Runs on the handler thread for message 16. Each Bundle applies its dump status to the record
     * with the same key and abId. The touched records are then posted for saving.
     */
    private void updateFromBundles(List<Bundle> requests) {
        if (CollectionUtils.isEmpty(requests)) {
            return;
        }
        List<ProcessAbnormalRecord> processAbnormalRecords = new ArrayList<>();
        List<PackageAbnormalRecord> packageAbnormalRecords = new ArrayList<>();
        List<KernelMemoryRecord> kernelRecords = new ArrayList<>();
        requests.forEach(request -> applyUpdateEntry(processAbnormalRecords, packageAbnormalRecords, kernelRecords, request));
        dispatchLists(processAbnormalRecords, packageAbnormalRecords, kernelRecords);
    }

    /**
     * Runs on the handler thread for message 14. Each Bundle goes through handleDelayBundle, which
     * moves a matching alive record to DUMP_LOG with a restore deadline. The touched records are
     * posted for saving.
     */
    private void markNormalFromBundles(List<Bundle> requests) {
        if (CollectionUtils.isEmpty(requests)) {
            return;
        }
        List<ProcessAbnormalRecord> processAbnormalRecords = new ArrayList<>();
        List<PackageAbnormalRecord> packageAbnormalRecords = new ArrayList<>();
        List<KernelMemoryRecord> kernelRecords = new ArrayList<>();
        requests.forEach(request -> applyNormalEntry(processAbnormalRecords, packageAbnormalRecords, kernelRecords, request));
        dispatchLists(processAbnormalRecords, packageAbnormalRecords, kernelRecords);
    }

    /**
     * Only type 16 clears anything, and then it clears all three maps, each under its own lock. A
     * reader running between the steps can see some maps already empty and others not. Nothing is
     * posted to the handler.
     */
    public void clearByType(int type) {
        if (type == 16) {
            synchronized (procLock) {
                procInfos.clear();
            }
            synchronized (pkgLock) {
                pkgInfos.clear();
            }
            synchronized (kernelLock) {
                kernelInfos.clear();
            }
        }
    }

    /**
     * Unlike dispatchRequest, this skips checkRequest and posts the Bundles straight to message
     * 15.
     */
    public void requestRestore(List<Bundle> requests) {
        postRestoreBundles(requests);
    }

    /**
     * Posts straight to message 16 without caller checks; a null or empty list posts nothing.
     */
    public void requestLive(List<Bundle> requests) {
        postUpdateBundles(requests);
    }

    /**
     * Posts straight to message 14 without caller checks. That handler sets delayed-restore
     * deadlines rather than the became-normal state.
     */
    public void requestMarkNormal(List<Bundle> requests) {
        postMarkNormalBundles(requests);
    }

    /**
     * Reconciles process records with a snapshot. newProcs decides whether a pid is still
     * abnormal, and the package snapshot's process list decides whether the pid still belongs to
     * the same process. Each stored record ends up died and removed, marked normal, updated, or
     * left alone. newProcs is changed in place: matched pids are removed from the caller's map,
     * and whatever is left becomes new records.
     */
    public void syncProcs(Map<Integer, MemProcess> newProcs, Emptyable<PackageMem2> newPackageMems) {
        // Without a package snapshot no identity check is possible, so nothing is done.
        if (newPackageMems.isEmpty()) {
            return;
        }
        synchronized (procLock) {
            // If newProcs is empty but records exist, the loop still runs, so every stored record
            // is either marked normal or removed as died.
            if (newProcs.isEmpty() && procInfos.isEmpty()) {
                return;
            }
            List<AbnormalRecord> newLeakItems = new ArrayList<>();
            List<ProcessAbnormalRecord> changedItems = new ArrayList<>();

            Iterator<Map.Entry<Integer, ProcessAbnormalRecord>> iter = procInfos.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<Integer, ProcessAbnormalRecord> entry = iter.next();
                int pid = entry.getKey();
                ProcessAbnormalRecord procInfo = entry.getValue();
                MemProcess newProc = newProcs.get(pid);
                PackageMem2 pkgInfo = newPackageMems.get(procInfo.pkg, procInfo.userId);
                MemProcess currentProc = null;
                if (pkgInfo != null) {
                    currentProc = pkgInfo.processes.get(pid);
                }
                // Any mismatch of abId, uid, process name or package means the pid now belongs to
                // something else. For example, a pid reused by another process is dropped here.
                // Because the continue skips newProcs.remove(pid), that pid, if it is in newProcs,
                // is added again as a new record by the second loop.
                if (currentProc == null || currentProc.abId != procInfo.abId
                        || currentProc.uid != procInfo.uid
                        || !currentProc.procName.equals(procInfo.proc)
                        || !currentProc.pkg.equals(procInfo.pkg)) {
                    removeDiedProc(procInfo, changedItems);
                    // Removal goes through the iterator so the ArrayMap is not changed behind the
                    // loop's back.
                    iter.remove();
                    continue;
                }
                // The process still exists but is no longer abnormal. It is marked normal once and
                // kept, so a later abnormal snapshot can revive it through updateProc.
                if (newProc == null) {
                    if (!procInfo.becameNormal) {
                        markProcNormal(procInfo, changedItems);
                    }
                    continue;
                }
                // A snapshot entry with level 0 causes no update, but the pid is still removed
                // below, so it is not recreated as a new record.
                if (newProc.level != 0) {
                    updateProc(procInfo, newProc, newLeakItems, changedItems);
                }
                newProcs.remove(pid);
            }
            // What is left in newProcs has no matching record.
            for (Map.Entry<Integer, MemProcess> entry : newProcs.entrySet()) {
                int pid = entry.getKey();
                MemProcess newProc = entry.getValue();
                // Takes pkgLock while procLock is held. An active package record for the same
                // package and user suppresses a new process record.
                if (hasActivePackage(newProc.pkg, newProc.userId)) {
                    Logger.info("EmJail", "skip to record new abnormal proc  for has exist fellow abnormal pkg info: "
                            + newProc);
                    continue;
                }
                // create may return null, in which case nothing is stored or reported.
                ProcessAbnormalRecord procInfo = addAbnormalProc(newProc, newLeakItems, changedItems);
                if (procInfo != null) {
                    procInfos.put(pid, procInfo);
                }
            }

            // Reports the new records and posts every changed record while procLock is still held.
            notifyCollected(newLeakItems);
            postProcs(changedItems);
        }
    }

    /**
     * Reconciles kernel records with a snapshot keyed by leak type. Unlike syncProcs there is no
     * early return, so an empty snapshot marks every stored record normal. newKernelInfos is
     * changed in place: matched keys are removed, and the remaining entries become new records.
     */
    public void syncKernelLeaks(ArrayMap<Long, KernelMemMonitor> newKernelInfos) {
        List<AbnormalRecord> newLeakItems = new ArrayList<>();
        List<KernelMemoryRecord> changedItems = new ArrayList<>();
        synchronized (kernelLock) {
            for (Map.Entry<Long, KernelMemoryRecord> entry : kernelInfos.entrySet()) {
                long leakType = entry.getKey();
                KernelMemoryRecord recordInfo = entry.getValue();
                KernelMemMonitor newKernelInfo = newKernelInfos.get(leakType);
                // A leak type that is no longer reported is marked normal; markKernelNormal does
                // nothing if it already is.
                if (newKernelInfo == null) {
                    markKernelNormal(recordInfo, changedItems);
                    continue;
                }
                // If the abId differs, the old record is left as it is and the key stays in
                // newKernelInfos. The second loop then creates a record that replaces it. For
                // example, key 4 holding abId 10 with a snapshot abId of 11 ends with a new record
                // for abId 11 under key 4.
                if (recordInfo.abId == newKernelInfo.abId) {
                    updateKernelLeak(recordInfo, newKernelInfo, changedItems);
                    newKernelInfos.remove(leakType);
                }
            }
            // Only unmatched or re-identified leak types remain here.
            for (Map.Entry<Long, KernelMemMonitor> newEntry : newKernelInfos.entrySet()) {
                KernelMemoryRecord recordInfo =
                        addKernelLeak(newEntry.getValue(), newLeakItems, changedItems);
                // fromSnapshot may yield null; such entries are skipped and any record already
                // under that key stays.
                if (recordInfo != null) {
                    kernelInfos.put(newEntry.getKey(), recordInfo);
                }
            }

            // Both the report and the save post happen while kernelLock is held.
            notifyCollected(newLeakItems);
            postKernelLeaks(changedItems);
        }
    }

    /**
     * Copies a caller's handled status onto the matching records and queues an upload event for
     * each match. Class types 0 and 1 go to the package path, which also covers that package's
     * processes; type 2 matches kernel records by abId; other types are only logged. The changed
     * statuses are not posted to the handler here.
     */
    public void markHandled(List<AbnormalMemoryInfo> infos) {
        Logger.debugAssert("EmJail", "markHandledAction");
        if (CollectionUtils.isEmpty(infos)) {
            Logger.warn("EmJail", "handled list is empty");
            return;
        }
        for (AbnormalMemoryInfo info : infos) {
            if (info.mClassType == 0 || info.mClassType == 1) {
                markPkgHandled(info);
            } else if (info.mClassType == 2) {
                // Every kernel record is compared with this info's abId, so all records sharing
                // that abId are updated.
                synchronized (kernelLock) {
                    kernelInfos.forEach((type, kernelInfo) -> markKernelHandled(info, type, kernelInfo));
                }
            } else {
                Logger.warn("EmJail", "unknown abnormalInfo :" + info);
            }
        }
    }

    /**
     * checkRequest throws for a non-system caller or an invalid flag, and returns false for an
     * unregistered caller or an empty list. Only flag 16 leads to work, posting the Bundles to
     * message 15.
     */
    public void dispatchRequest(int flag, String pkg, List<Bundle> infos) {
        if (!checkRequest(flag, pkg, infos)) {
            return;
        }
        if (flag == 16) {
            postRestoreBundles(infos);
        } else {
            Logger.debugAssert("EmJail", "unknown event type: " + flag + ", from: " + pkg);
        }
    }

    /**
     * Reconciles package records with snapshots. oldPackageMems is consumed the way newProcs is in
     * syncProcs: entries matched to a record are removed, and what is left becomes new package
     * records. newPackageMems supplies the presence and abId check. Work is split into a classify
     * pass over pkgInfos and later action passes, so pkgInfos is never changed while its forEach
     * is running.
     */
    public void onPackageRecords(Emptyable<PackageMem2> oldPackageMems, Emptyable<PackageMem2> newPackageMems) {
        if (newPackageMems.isEmpty()) {
            return;
        }
        synchronized (pkgLock) {
            // Nothing stored and nothing abnormal reported means nothing to reconcile.
            if (oldPackageMems.isEmpty() && pkgInfos.isEmpty()) {
                return;
            }

            List<AbnormalRecord> newLeakItems = new ArrayList<>();
            List<PackageAbnormalRecord> firstChangedItems = new ArrayList<>();
            List<PackageAbnormalRecord> diedAbnormalItems = new ArrayList<>();
            List<PackageAbnormalRecord> mayBecameNormalItems = new ArrayList<>();
            List<PackageMem2> updatedItems = new ArrayList<>();
            List<PackageMem2> waitingItems = new ArrayList<>();

            // Sorts each stored record into one of three lists: died, may have become normal, or
            // to update. Matched entries are removed from oldPackageMems as it goes.
            pkgInfos.forEach((pkg, uid, info) -> classifyPackages(oldPackageMems, newPackageMems, diedAbnormalItems,
                    mayBecameNormalItems, updatedItems, pkg, uid, info));
            // Runs after classification, so only entries with no matching record are copied as
            // waiting items.
            oldPackageMems.forEach((pkg, uid, info) -> collectRecords(waitingItems, pkg, uid, info));

            // Removals come first. A package whose abId changed is therefore taken out before its
            // new record is put under the same key by the additions below.
            diedAbnormalItems.forEach(pkgInfo -> handleDiedPackage(firstChangedItems, pkgInfo));
            mayBecameNormalItems.forEach(pkgInfo -> recheckPackageRecord(newPackageMems, firstChangedItems, pkgInfo));
            updatedItems.forEach(pkgInfo -> updatePackageRecord(newLeakItems, firstChangedItems, pkgInfo));
            // Each addition calls hasActiveProc, which takes procLock while pkgLock is held.
            waitingItems.forEach(waitingItem -> addProcRecord(newLeakItems, firstChangedItems, waitingItem));

            notifyCollected(newLeakItems);
            postPackages(firstChangedItems);
        }
    }

    /**
     * The three outcomes are exclusive. For example, a record with abId 5 whose newPackageMems
     * entry has abId 6 counts as died. If that package is also in oldPackageMems, the entry stays
     * there and is recreated as a new record.
     */
    private void classifyPackages(Emptyable<PackageMem2> oldPackageMems, Emptyable<PackageMem2> newPackageMems,
                                  List<PackageAbnormalRecord> diedAbnormalItems, List<PackageAbnormalRecord> mayBecameNormalItems,
                                  List<PackageMem2> updatedItems, String packageName, Integer userId,
                                  PackageAbnormalRecord packageAbnormalInfo) {
        PackageMem2 currentPackageMem = oldPackageMems.get(packageName, userId);
        PackageMem2 newPackageMem = newPackageMems.get(packageName, userId);

        if (newPackageMem == null || newPackageMem.abId != packageAbnormalInfo.abId) {
            diedAbnormalItems.add(packageAbnormalInfo);
        } else if (currentPackageMem == null) {
            mayBecameNormalItems.add(packageAbnormalInfo);
        } else {
            // A level of 0 skips the update, but the entry is still removed below so it is not
            // added again as new.
            if (currentPackageMem.level != 0) {
                updatedItems.add(currentPackageMem);
            }
            oldPackageMems.remove(packageName, userId);
        }
    }

    /**
     * The key arguments are not used; only the value is collected.
     */
    private void collectRecords(List<PackageMem2> waitingItems, String packageName, Integer userId, PackageMem2 information) {
        waitingItems.add(information);
    }

    /**
     * A new package record is skipped when hasActiveProc reports an active process record for the
     * same package and user; otherwise it is created.
     */
    private void addProcRecord(List<AbnormalRecord> newLeakItems, List<PackageAbnormalRecord> firstChangedItems,
                               PackageMem2 waitingItem) {
        if (hasActiveProc(waitingItem.pkg, waitingItem.userId)) {
            Logger.info("EmJail", "skip to record new abnormal pkg for has exist fellow abnormal proc info: "
                    + waitingItem);
            return;
        }
        addAbnormalPackage(waitingItem, newLeakItems, firstChangedItems);
    }

    private void updatePackageRecord(List<AbnormalRecord> newLeakItems, List<PackageAbnormalRecord> firstChangedItems, PackageMem2 pkgInfo) {
        updatePackage(pkgInfo, newLeakItems, firstChangedItems);
    }

    /**
     * Looks the package up in newPackageMems again. Classification has already confirmed it is
     * there with the same abId.
     */
    private void recheckPackageRecord(Emptyable<PackageMem2> newPackageMems, List<PackageAbnormalRecord> firstChangedItems, PackageAbnormalRecord pkgInfo) {
        PackageMem2 newInfo = newPackageMems.get(pkgInfo.pkg, pkgInfo.userId);
        recheckPackage(newInfo, firstChangedItems);
    }

    /**
     * Removes the record from pkgInfos and queues it marked as died; the caller must hold pkgLock.
     */
    private void handleDiedPackage(List<PackageAbnormalRecord> firstChangedItems, PackageAbnormalRecord pkgInfo) {
        removeDiedPackage(pkgInfo.pkg, pkgInfo.userId, firstChangedItems);
    }

    /**
     * Prints the living records numbered from 1 across all three kinds, in the order process,
     * package, kernel. It prints a fixed message when there are none.
     */
    public void dumpLiving(PrintWriter printer) {
        printer.println("####### ABNORMAL INFO ######");
        printer.println("---LIVING ABNORMAL EVENT begin-------");
        List<AbnormalRecord> livingItems = getEventsLiving();
        if (livingItems.isEmpty()) {
            printer.println("Everything is good ~");
        } else {
            int index = 1;
            for (AbnormalRecord livingItem : livingItems) {
                if (livingItem instanceof ProcessAbnormalRecord) {
                    printer.println("[" + (index++) + "] Process: " + livingItem);
                } else if (livingItem instanceof PackageAbnormalRecord) {
                    printer.println("[" + (index++) + "] Package: " + livingItem);
                } else if (livingItem instanceof KernelMemoryRecord) {
                    printer.println("[" + (index++) + "] Kernel : " + livingItem);
                }
            }
        }
        printer.println("---LIVING ABNORMAL EVENT end----------\n\n");
        printer.println("####### ABNORMAL INFO ######");
    }

    /**
     * Same layout as dumpLiving, but for records whose becameNormal flag is set.
     */
    public void dumpBecameNormal(PrintWriter printer) {
        printer.println("####### BECAME NORMAL INFO ######");
        printer.println("---LIVING BECAME NORMAL EVENT begin-------");
        List<AbnormalRecord> items = collectNormalEvents();
        if (items.isEmpty()) {
            printer.println("empty list");
        } else {
            int index = 1;
            for (AbnormalRecord livingItem : items) {
                if (livingItem instanceof ProcessAbnormalRecord) {
                    printer.println("[" + (index++) + "] Process: " + livingItem);
                } else if (livingItem instanceof PackageAbnormalRecord) {
                    printer.println("[" + (index++) + "] Package: " + livingItem);
                } else if (livingItem instanceof KernelMemoryRecord) {
                    printer.println("[" + (index++) + "] Kernel : " + livingItem);
                }
            }
        }
        printer.println("---LIVING BECAME NORMAL EVENT end-------");
        printer.println("####### BECAME NORMAL INFO ######");
    }

    /**
     * Each map is read under its own lock in turn, so the list is not one atomic view across all
     * three maps.
     */
    private List<AbnormalRecord> collectNormalEvents() {
        List<AbnormalRecord> items = new ArrayList<>();
        synchronized (procLock) {
            procInfos.forEach((pid, procInfo) -> {
                collectNormalProcs(items, pid, procInfo);
            });
        }
        synchronized (pkgLock) {
            pkgInfos.forEach((pkg, uid, pkgInfo) -> {
                collectNormalPkgs(items, pkg, uid, pkgInfo);
            });
        }
        synchronized (kernelLock) {
            kernelInfos.forEach((pid, kernelInfo) -> {
                collectNormalKernels(items, pid, kernelInfo);
            });
        }
        return items;
    }

    private static void collectNormalProcs(List<AbnormalRecord> items, Integer pid, ProcessAbnormalRecord processInfo) {
        if (processInfo.becameNormal) {
            items.add(processInfo);
        }
    }

    private static void collectNormalPkgs(List<AbnormalRecord> items, String pkg, Integer uid, PackageAbnormalRecord pkgInfo) {
        if (pkgInfo.becameNormal) {
            items.add(pkgInfo);
        }
    }

    private static void collectNormalKernels(List<AbnormalRecord> items, Long leakType, KernelMemoryRecord kernelInfo) {
        if (kernelInfo.becameNormal) {
            items.add(kernelInfo);
        }
    }

    /**
     * Prints stored records from the three stores. Options are read from args starting at opti. -t
     * takes the following value as a number of seconds before now; --outofdate asks each store for
     * expired records instead and ignores that cutoff; --show_dcs also prints the upload maps for
     * each record. Unknown options are ignored.
     */
    public void dumpHistory(PrintWriter printer, String[] args, int opti) {
        printer.println("####### HISTORY ABNORMAL INFO IN DATABASE ######");
        boolean outOfDate = false;
        boolean showDcs = false;
        long timeInSeconds = 0L;
        try {
            for (int i = opti; i < args.length; i++) {
                String opt = args[i];
                if (opt.equals("-t")) {
                    // The pre-increment consumes the value after -t. A missing or non-numeric
                    // value throws, and the catch at the end reports it.
                    timeInSeconds = Long.parseLong(args[++i]);
                } else if (opt.equals("--show_dcs")) {
                    showDcs = true;
                } else if (opt.equals("--outofdate")) {
                    outOfDate = true;
                }
            }
            // With no -t, the cutoff is the current time. With -t 3600, it is one hour before now.
            long currentTime =
                    System.currentTimeMillis() - TimeUnit.SECONDS.toMillis(timeInSeconds);

            // Shared by all three sections, so numbering continues from processes through packages
            // to kernel.
            int index = 1;

            printer.println("========================================================================");
            List<ProcessAbnormalRecord> procHistoryInfos = outOfDate
                    ? ProcEventStore.getInstance().getExpiredRecords()
                    : ProcEventStore.getInstance().getRecordsCreatedBefore(currentTime);
            if (CollectionUtils.isEmpty(procHistoryInfos)) {
                printer.println("empty abnormal [process] data, outofdate: " + outOfDate);
            } else {
                for (ProcessAbnormalRecord procHistInfo : procHistoryInfos) {
                    // Records whose stored status is either became-normal code are skipped, and
                    // the index is not advanced for them.
                    if (procHistInfo.status == JailStatus.BECAME_NORMAL.getCode()
                            || procHistInfo.status == JailStatus.BECAME_NORMAL_CHANGE.getCode()) {
                        continue;
                    }
                    printer.println("[" + (index++) + "] Process: " + procHistInfo);
                    if (showDcs) {
                        MemoryUploader.getInstance().buildProcEventMaps(procHistInfo, outOfDate)
                                .forEach(map -> dumpProcDcs(printer, map));
                    }
                    printer.println("--------------------------------------");
                }
            }

            printer.println("========================================================================");
            List<PackageAbnormalRecord> pkgHistoryInfos = outOfDate
                    ? PkgEventStore.getInstance().getExpiredRecords()
                    : PkgEventStore.getInstance().getRecordsCreatedBefore(currentTime);
            if (CollectionUtils.isEmpty(pkgHistoryInfos)) {
                printer.println("empty abnormal [package] data, outofdate: " + outOfDate);
            } else {
                for (PackageAbnormalRecord pkgHistInfo : pkgHistoryInfos) {
                    if (pkgHistInfo.status == JailStatus.BECAME_NORMAL.getCode()
                            || pkgHistInfo.status == JailStatus.BECAME_NORMAL_CHANGE.getCode()) {
                        continue;
                    }
                    printer.println("[" + (index++) + "] Package: " + pkgHistInfo);
                    if (showDcs) {
                        MemoryUploader.getInstance().buildPkgEventMaps(pkgHistInfo, outOfDate)
                                .forEach(map -> dumpPkgDcs(printer, map));
                    }
                    printer.println("--------------------------------------");
                }
            }

            printer.println("========================================================================");
            List<KernelMemoryRecord> kernelHistoryInfos = outOfDate
                    ? AbnormalKernelDbManager.getInstance().getExpiredRecords()
                    : AbnormalKernelDbManager.getInstance().getRecordsCreatedBefore(currentTime);
            if (CollectionUtils.isEmpty(kernelHistoryInfos)) {
                printer.println("empty abnormal [kernel] data, outofdate: " + outOfDate);
            } else {
                for (KernelMemoryRecord kernelHistInfo : kernelHistoryInfos) {
                    if (kernelHistInfo.status == JailStatus.BECAME_NORMAL.getCode()
                            || kernelHistInfo.status == JailStatus.BECAME_NORMAL_CHANGE.getCode()) {
                        continue;
                    }
                    printer.println("[" + (index++) + "] Kernel : " + kernelHistInfo);
                    if (showDcs) {
                        MemoryUploader.getInstance().buildKernelEventMaps(kernelHistInfo, outOfDate)
                                .forEach(map -> dumpKernelDcs(printer, map));
                    }
                    printer.println("--------------------------------------");
                }
            }

            printer.println("========================================================================");
        } catch (Exception e) {
            printer.println("dump error: " + Log.getStackTraceString(e));
        }
        printer.println("####### HISTORY ABNORMAL INFO IN DATABASE ######");
    }

    /**
     * The three DCS printers differ only in their leading whitespace.
     */
    private static void dumpKernelDcs(PrintWriter printer, Map map) {
        printer.println("\t  >> DCS-DATA: " + map);
    }

    private static void dumpPkgDcs(PrintWriter printer, Map map) {
        printer.println("\t >> DCS-DATA: " + map);
    }

    private static void dumpProcDcs(PrintWriter printer, Map map) {
        printer.println("\t >> DCS-DATA: " + map);
    }

    /**
     * Applies the same checks as dispatchRequest. Flag 16 posts to message 14, whose handler sets
     * delayed-restore deadlines through handleDelayBundle.
     */
    public void dispatchMarkNormal(int flag, String callingPackage, List<Bundle> infos) {
        if (!checkRequest(flag, callingPackage, infos)) {
            return;
        }
        if (flag == 16) {
            postMarkNormalBundles(infos);
        } else {
            Logger.debugAssert("EmJail", "unknown event type: " + flag + ", from: " + callingPackage);
        }
    }

    /**
     * Throws for a non-system uid or an invalid flag, but unlike checkRequest it does not check
     * dispatcher registration. Flag 16 returns the living records as Bundles, dropping any that
     * toBundle cannot convert. Flags 32 and 64 return null quietly, and any other valid flag logs
     * and returns null.
     */
    List<Bundle> getEvents(int flag, String pkg) {
        int callingUid = Binder.getCallingUid();
        int pid = Binder.getCallingPid();
        if (!MemoryInfoUtils.isSystemUid(callingUid)) {
            throw new SecurityException("permission denied for not system uid: " + callingUid);
        }
        if (!MemoryInfoUtils.isValidMemoryFlag(flag)) {
            throw new IllegalArgumentException("unknown event type: " + flag);
        }

        Logger.debugAssert("EmJail", "get request for abnormal list event type: " + flag + ", from [" + pid + "]" + pkg);
        List<Bundle> items = null;
        if (flag == 16) {
            items = getEventsLiving().stream()
                    .map(AbnormalEventManager::toBundle)
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());
        } else if (flag != 32 && flag != 64) {
            Logger.debugAssert("EmJail", "unknown event type: " + flag + ", from: " + pkg);
        }
        return items;
    }

    /**
     * Returns a new list holding the same record objects as the maps, so later changes to a record
     * are visible through it. Each map is read under its own lock in turn.
     */
    public List<AbnormalRecord> getEventsLiving() {
        List<AbnormalRecord> items = new ArrayList<>();
        synchronized (procLock) {
            procInfos.forEach((pid, procInfo) -> {
                collectActiveProcs(items, pid, procInfo);
            });
        }
        synchronized (pkgLock) {
            pkgInfos.forEach((pkg, uid, pkgInfo) -> {
                collectActivePkgs(items, pkg, uid, pkgInfo);
            });
        }
        synchronized (kernelLock) {
            kernelInfos.forEach((pid, kernelInfo) -> {
                collectActiveKernels(items, pid, kernelInfo);
            });
        }
        return items;
    }

    private static void collectActiveProcs(List<AbnormalRecord> items, Integer pid, ProcessAbnormalRecord processInfo) {
        if (!processInfo.becameNormal) {
            items.add(processInfo);
        }
    }

    private static void collectActiveKernels(List<AbnormalRecord> items, Long pid, KernelMemoryRecord kernelInfo) {
        if (!kernelInfo.becameNormal) {
            items.add(kernelInfo);
        }
    }

    private static void collectActivePkgs(List<AbnormalRecord> items, String pkg, Integer uid, PackageAbnormalRecord pkgInfo) {
        if (!pkgInfo.becameNormal) {
            items.add(pkgInfo);
        }
    }

    /**
     * Only the first matching record that is not marked normal decides the result, through
     * MemoryFlag.hasTotalLimit on its leak type. Later matches are not examined, and with no match
     * the result is false.
     */
    private boolean hasActiveProc(String pkg, int userId) {
        synchronized (procLock) {
            for (ProcessAbnormalRecord info : procInfos.values()) {
                if (pkg.equals(info.pkg) && userId == info.userId && !info.becameNormal) {
                    return MemoryFlag.hasTotalLimit(info.leakType);
                }
            }
        }
        return false;
    }

    /**
     * Checks run in order: a non-system uid throws first, then an invalid flag throws. An
     * unregistered caller pid, or a null or empty list, returns false after logging.
     */
    private boolean checkRequest(int flag, String pkg, List<Bundle> infos) {
        int callingUid = Binder.getCallingUid();
        int pid = Binder.getCallingPid();
        if (!MemoryInfoUtils.isSystemUid(callingUid)) {
            throw new SecurityException("permission denied for not system uid: " + callingUid);
        }
        if (!MemoryInfoUtils.isValidMemoryFlag(flag)) {
            throw new IllegalArgumentException("unknown event type: " + flag);
        }
        if (!debuggerTracker.isRegistered(flag, pid, pkg)) {
            Logger.debugAssert("EmJail", "not an exist debugger pid: " + pid);
            return false;
        }

        if (CollectionUtils.isEmpty(infos)) {
            Logger.debugAssert("EmJail", "empty list from delay request");
            return false;
        }
        Logger.debugAssert("EmJail", "request for abnormal list event type: " + flag + ", from [" + pid + "]"
                + pkg + ", count=" + infos.size());
        return true;
    }

    private void applyRestoreEntry(List<ProcessAbnormalRecord> processAbnormalRecords, List<PackageAbnormalRecord> packageAbnormalRecords,
                                   List<KernelMemoryRecord> kernelRecords, Bundle request) {
        applyRestoreBundle(request, processAbnormalRecords, packageAbnormalRecords,
                kernelRecords);
    }

    private void applyUpdateEntry(List<ProcessAbnormalRecord> processAbnormalRecords, List<PackageAbnormalRecord> packageAbnormalRecords, List<KernelMemoryRecord> kernelRecords, Bundle entry) {
        applyUpdateBundle(entry, processAbnormalRecords, packageAbnormalRecords, kernelRecords);
    }

    /**
     * Routes one Bundle by the bits of ab_flag. The process bits are tested first, then the
     * package bit, then the kernel bit, and the first match wins. A missing ab_flag or ab_id reads
     * as 0 and is rejected.
     */
    private void applyRestoreBundle(Bundle bundle, List<ProcessAbnormalRecord> procList,
                                    List<PackageAbnormalRecord> pkgList, List<KernelMemoryRecord> kernelList) {
        long flag = bundle.getLong("ab_flag");
        long abId = bundle.getLong("ab_id");
        if (flag <= 0 || abId <= 0) {
            return;
        }
        // A flag carrying both a process bit and the package bit reaches only the process record.
        if ((flag & LeakType.MEM_PROC_TREND.getBit()) > 0
                || (flag & LeakType.MEM_PROC_LIMIT.getBit()) > 0) {
            updateProcStatus(abId, bundle.getInt("pid", -1), procList);
            return;
        }
        if ((flag & LeakType.MEM_PKG_LIMIT.getBit()) > 0) {
            updatePackageStatus(abId, bundle.getString("pkg"),
                    bundle.getInt("uid", -1), pkgList);
            return;
        }

        if ((flag & LeakType.MEM_KERNEL_LIMIT.getBit()) > 0) {
            // A missing leak_type reads as 0 and is rejected by updateKernelStatus.
            updateKernelStatus(abId, bundle.getInt("leak_type"), kernelList);
        }
    }

    /**
     * Uses the same routing as applyRestoreBundle, but hands the Bundle to the record's
     * applyDumpStatus. This happens only when the stored record under that key has the same abId;
     * a mismatch or a missing record is only logged.
     */
    private void applyUpdateBundle(Bundle bundle, List<ProcessAbnormalRecord> procList, List<PackageAbnormalRecord> pkgList,
                                   List<KernelMemoryRecord> kernelList) {
        long flag = bundle.getLong("ab_flag");
        long abId = bundle.getLong("ab_id");
        if (flag <= 0 || abId <= 0) {
            return;
        }
        if ((flag & LeakType.MEM_PROC_TREND.getBit()) > 0
                || (flag & LeakType.MEM_PROC_LIMIT.getBit()) > 0) {
            int pid = bundle.getInt("pid", -1);
            // A missing pid defaults to -1 and stops here.
            if (pid <= 0) {
                return;
            }
            synchronized (procLock) {
                ProcessAbnormalRecord procInfo = procInfos.get(pid);
                if (procInfo != null && procInfo.abId == abId) {
                    procInfo.applyDumpStatus(bundle);
                    procList.add(procInfo);
                } else {
                    Logger.error("EmJail", "not exist process ab_id=" + abId);
                }
            }
        } else if ((flag & LeakType.MEM_PKG_LIMIT.getBit()) > 0) {
            int uid = bundle.getInt("uid", -1);
            String pkg = bundle.getString("pkg");
            if (TextUtils.isEmpty(pkg) || uid < 0) {
                return;
            }
            synchronized (pkgLock) {
                // pkgInfos is keyed by user id, so the uid is converted first. For example, uid
                // 1010123 gives user 10.
                PackageAbnormalRecord pkgInfo =
                        pkgInfos.get(pkg, UserHandle.getUserId(uid));
                if (pkgInfo != null && pkgInfo.abId == abId) {
                    pkgInfo.applyDumpStatus(bundle);
                    pkgList.add(pkgInfo);
                } else {
                    Logger.error("EmJail", "not exist package ab_id=" + abId);
                }
            }
        } else if ((flag & LeakType.MEM_KERNEL_LIMIT.getBit()) > 0) {
            // Read as an int and widened, so it matches the Long keys of kernelInfos.
            long leakType = bundle.getInt("leak_type");
            if (leakType <= 0) {
                return;
            }

            synchronized (kernelLock) {
                KernelMemoryRecord kernelInfo = kernelInfos.get(leakType);
                if (kernelInfo != null && kernelInfo.abId == abId) {
                    kernelInfo.applyDumpStatus(bundle);
                    kernelList.add(kernelInfo);
                } else {
                    Logger.error("EmJail", "not exist kernel ab_id=" + abId);
                }
            }
        }
    }

    private void applyNormalEntry(List<ProcessAbnormalRecord> procList, List<PackageAbnormalRecord> pkgList,
                                  List<KernelMemoryRecord> kernelList, Bundle request) {
        handleDelayBundle(request, procList, pkgList, kernelList);
    }

    /**
     * Counts each record by its abFlag for upload, then reports the whole list to the dispatcher
     * in one call. A null or empty list does nothing.
     */
    private void notifyCollected(List<AbnormalRecord> leakItems) {
        if (CollectionUtils.isEmpty(leakItems)) {
            return;
        }
        Logger.debugAssert("Em", "collect ab events to notify, count: " + leakItems.size());

        for (AbnormalRecord leakItem : leakItems) {
            MemoryUploader.getInstance().countAbnormal(leakItem.abFlag);
        }

        debuggerTracker.reportAbnormalEvents(leakItems);
    }

    /**
     * Message 13 carries kernel records to the kernel store. The list holds the same objects as
     * the map, so a record may change again before the handler saves it.
     */
    private void postKernelLeaks(List<KernelMemoryRecord> kernelItems) {
        if (CollectionUtils.isEmpty(kernelItems)) {
            return;
        }
        Message message = handler.obtainMessage(13);
        message.obj = kernelItems;
        handler.sendMessage(message);
    }

    /**
     * Message 11 carries process records to the process store; null or empty lists are not posted.
     */
    private void postProcs(List<ProcessAbnormalRecord> procRecords) {
        if (CollectionUtils.isEmpty(procRecords)) {
            return;
        }
        Message message = handler.obtainMessage(11);
        message.obj = procRecords;
        handler.sendMessage(message);
    }

    /**
     * Message 12 carries package records to the package store; null or empty lists are not posted.
     */
    private void postPackages(List<PackageAbnormalRecord> pkgRecords) {
        if (CollectionUtils.isEmpty(pkgRecords)) {
            return;
        }
        Message message = handler.obtainMessage(12);
        message.obj = pkgRecords;
        handler.sendMessage(message);
    }

    /**
     * Message 15 applies restore Bundles on the handler thread.
     */
    private void postRestoreBundles(List<Bundle> requests) {
        if (CollectionUtils.isEmpty(requests)) {
            return;
        }
        Message message = handler.obtainMessage(15);
        message.obj = requests;
        handler.sendMessage(message);
    }

    /**
     * Message 16 applies dump-status Bundles on the handler thread.
     */
    private void postUpdateBundles(List<Bundle> requests) {
        if (CollectionUtils.isEmpty(requests)) {
            return;
        }
        Message message = handler.obtainMessage(16);
        message.obj = requests;
        handler.sendMessage(message);
    }

    /**
     * Message 14 applies delayed-restore Bundles on the handler thread.
     */
    private void postMarkNormalBundles(List<Bundle> requests) {
        if (CollectionUtils.isEmpty(requests)) {
            return;
        }
        Message message = handler.obtainMessage(14);
        message.obj = requests;
        handler.sendMessage(message);
    }

    /**
     * Posts each non-empty list as its own save message. Records of different kinds are therefore
     * saved by separate messages, in the order process, package, kernel.
     */
    private void dispatchLists(List<ProcessAbnormalRecord> processAbnormalRecords,
                               List<PackageAbnormalRecord> packageAbnormalRecords,
                               List<KernelMemoryRecord> kernelRecords) {
        if (!processAbnormalRecords.isEmpty()) {
            postProcs(processAbnormalRecords);
        }
        if (!packageAbnormalRecords.isEmpty()) {
            postPackages(packageAbnormalRecords);
        }
        if (!kernelRecords.isEmpty()) {
            postKernelLeaks(kernelRecords);
        }
    }

    /**
     * Requires a non-empty package name and a uid of 0 or more. The stored record must have the
     * same abId and report isAlive. It then moves to DUMP_DONE with its restore deadline cleared,
     * and is queued for saving.
     */
    private void updatePackageStatus(long abId, String pkg, int uid,
                                     List<PackageAbnormalRecord> infos) {
        if (TextUtils.isEmpty(pkg) || uid < 0) {
            return;
        }
        synchronized (pkgLock) {
            PackageAbnormalRecord pkgInfo =
                    pkgInfos.get(pkg, UserHandle.getUserId(uid));
            if (pkgInfo != null && pkgInfo.abId == abId) {
                if (pkgInfo.isAlive()) {
                    pkgInfo.status = JailStatus.DUMP_DONE.getCode();
                    pkgInfo.delayRestoreDeadline = 0;
                    infos.add(pkgInfo);
                    Logger.debugAssert("EmJail", "update abnormal package succeed to " + JailStatus.labelForCode(pkgInfo.status)
                            + ", info=" + pkgInfo);
                } else {
                    Logger.debugAssert("EmJail", "update abnormal package failed, current status is " +
                            JailStatus.labelForCode(pkgInfo.status) + ", info=" + pkgInfo);
                }
            } else {
                Logger.error("EmJail", "not exist package ab_id=" + abId);
            }
        }
    }

    /**
     * Same rule as for packages, applied to the kernel record under this leak type; a leak type of
     * 0 or less is ignored.
     */
    private void updateKernelStatus(long abId, long leakType,
                                    List<KernelMemoryRecord> infos) {
        if (leakType <= 0) {
            return;
        }

        synchronized (kernelLock) {
            KernelMemoryRecord recordInfo = kernelInfos.get(leakType);
            if (recordInfo != null && recordInfo.abId == abId) {
                if (recordInfo.isAlive()) {
                    recordInfo.status = JailStatus.DUMP_DONE.getCode();
                    recordInfo.delayRestoreDeadline = 0;
                    infos.add(recordInfo);
                    Logger.debugAssert("EmJail", "update abnormal kernel succeed to " +
                            JailStatus.labelForCode(recordInfo.status) + ", info=" + recordInfo);
                } else {
                    Logger.debugAssert("EmJail", "update abnormal kernel failed, current status is " +
                            JailStatus.labelForCode(recordInfo.status) + ", info=" + recordInfo);
                }
            } else {
                Logger.error("EmJail", "not exist kernel ab_id=" + abId);
            }
        }
    }

    /**
     * Same rule for the process record under this pid; a pid of 0 or less, including the -1
     * default, is ignored.
     */
    private void updateProcStatus(long abId, int pid, List<ProcessAbnormalRecord> infos) {
        if (pid <= 0) {
            return;
        }
        synchronized (procLock) {
            ProcessAbnormalRecord recordInfo = procInfos.get(pid);
            if (recordInfo != null && recordInfo.abId == abId) {
                if (recordInfo.isAlive()) {
                    recordInfo.status = JailStatus.DUMP_DONE.getCode();
                    recordInfo.delayRestoreDeadline = 0;
                    infos.add(recordInfo);
                    Logger.debugAssert("EmJail", "update abnormal process succeed to " +
                            JailStatus.labelForCode(recordInfo.status) + ", info=" + recordInfo);
                } else {
                    Logger.debugAssert("EmJail", "update abnormal process failed, current status is " +
                            JailStatus.labelForCode(recordInfo.status) + ", info=" + recordInfo);
                }
            } else {
                Logger.error("EmJail", "not exist process ab_id=" + abId);
            }
        }
    }

    /**
     * Also needs a positive delay_time, so a Bundle without one does nothing. It routes by flag
     * bits in the same order as applyRestoreBundle.
     */
    private void handleDelayBundle(Bundle bundle, List<ProcessAbnormalRecord> procList,
                                   List<PackageAbnormalRecord> pkgList, List<KernelMemoryRecord> kernelList) {
        long flag = bundle.getLong("ab_flag");
        long abId = bundle.getLong("ab_id");
        long delay = bundle.getLong("delay_time");
        if (flag <= 0 || abId <= 0 || delay <= 0) {
            return;
        }
        if ((flag & LeakType.MEM_PROC_TREND.getBit()) > 0
                || (flag & LeakType.MEM_PROC_LIMIT.getBit()) > 0) {
            delayRestoreProc(abId, bundle.getInt("pid", -1), delay, procList);
            return;
        }
        if ((flag & LeakType.MEM_PKG_LIMIT.getBit()) > 0) {
            delayRestorePackage(abId, bundle.getString("pkg"),
                    bundle.getInt("uid", -1), delay, pkgList);
            return;
        }
        if ((flag & LeakType.MEM_KERNEL_LIMIT.getBit()) > 0) {
            delayRestoreKernel(abId, bundle.getInt("leak_type"), delay, kernelList);
        }
    }

    /**
     * On a match with an alive record, sets DUMP_LOG and a deadline of uptime plus delay. For
     * example, uptime 50000 ms and delay 30000 ms give a deadline of 80000 ms, measured on the
     * uptime clock, which does not advance in deep sleep.
     */
    private void delayRestoreKernel(long abId, long leakType, long delay,
                                    List<KernelMemoryRecord> infos) {
        if (leakType <= 0) {
            return;
        }

        synchronized (kernelLock) {
            KernelMemoryRecord recordInfo = kernelInfos.get(leakType);
            if (recordInfo != null && recordInfo.abId == abId) {
                if (recordInfo.isAlive()) {
                    recordInfo.status = JailStatus.DUMP_LOG.getCode();
                    recordInfo.delayRestoreDeadline =
                            SystemClock.uptimeMillis() + delay;
                    infos.add(recordInfo);
                    Logger.debugAssert("EmJail", "delay restore abnormal kernel succeed to " +
                            JailStatus.labelForCode(recordInfo.status) + ", info=" + recordInfo);
                } else {
                    Logger.debugAssert("EmJail", "delay restore abnormal kernel failed, current status is "
                            + JailStatus.labelForCode(recordInfo.status) + ", info=" + recordInfo);
                }
            } else {
                Logger.error("EmJail", "not exist kernel ab_id=" + abId);
            }
        }
    }

    /**
     * Same deadline rule for the process record under this pid; a mismatched abId is only logged.
     */
    private void delayRestoreProc(long abId, int pid, long delay, List<ProcessAbnormalRecord> list) {
        if (pid <= 0) {
            return;
        }

        synchronized (procLock) {
            ProcessAbnormalRecord recordInfo = procInfos.get(pid);
            if (recordInfo != null && recordInfo.abId == abId) {
                if (recordInfo.isAlive()) {
                    recordInfo.status = JailStatus.DUMP_LOG.getCode();
                    recordInfo.delayRestoreDeadline =
                            SystemClock.uptimeMillis() + delay;
                    list.add(recordInfo);
                    Logger.debugAssert("EmJail", "delay restore abnormal process succeed to " +
                            JailStatus.labelForCode(recordInfo.status) + ", info=" + recordInfo);
                } else {
                    Logger.debugAssert("EmJail", "delay restore abnormal process failed, current status is " +
                            JailStatus.labelForCode(recordInfo.status) + ", info=" + recordInfo);
                }
            } else {
                Logger.error("EmJail", "not exist process ab_id=" + abId);
            }
        }
    }

    /**
     * Same deadline rule for the package record, after converting the uid to a user id for the
     * lookup.
     */
    private void delayRestorePackage(long abId, String pkg, int uid, long delay,
                                     List<PackageAbnormalRecord> infos) {
        if (TextUtils.isEmpty(pkg) || uid < 0) {
            return;
        }
        synchronized (pkgLock) {
            PackageAbnormalRecord pkgInfo =
                    pkgInfos.get(pkg, UserHandle.getUserId(uid));
            if (pkgInfo != null && pkgInfo.abId == abId) {
                if (pkgInfo.isAlive()) {
                    pkgInfo.status = JailStatus.DUMP_LOG.getCode();
                    pkgInfo.delayRestoreDeadline =
                            SystemClock.uptimeMillis() + delay;
                    infos.add(pkgInfo);
                    Logger.debugAssert("EmJail", "delay restore abnormal package succeed to " +
                            JailStatus.labelForCode(pkgInfo.status) + ", info=" + pkgInfo);
                } else {
                    Logger.debugAssert("EmJail", "delay restore abnormal package failed, current status is "
                            + JailStatus.labelForCode(pkgInfo.status) + ", info=" + pkgInfo);
                }
            } else {
                Logger.error("EmJail", "not exist package ab_id=" + abId);
            }
        }
    }

    /**
     * All three branches make the same call. Any other kind of record gives null, which callers
     * filter out.
     */
    private static Bundle toBundle(AbnormalRecord info) {
        if (info instanceof ProcessAbnormalRecord) {
            return info.toBundle();
        } else if (info instanceof KernelMemoryRecord) {
            return info.toBundle();
        } else if (info instanceof PackageAbnormalRecord) {
            return info.toBundle();
        }
        return null;
    }

    /**
     * Does not touch procInfos itself; syncProcs removes the entry through its iterator. The
     * record is queued so its died state gets saved.
     */
    private void removeDiedProc(ProcessAbnormalRecord procInfo, List<ProcessAbnormalRecord> result) {
        procInfo.isDied = true;
        result.add(procInfo);
        Logger.info("EmJail", "remove died proc: " + procInfo);
    }

    /**
     * Removes the entry from pkgInfos directly, so it must not run while pkgInfos is being
     * iterated. It queues the record only if one was present.
     */
    private void removeDiedPackage(String pkg, int userId, List<PackageAbnormalRecord> result) {
        PackageAbnormalRecord pkgInfo = pkgInfos.remove(pkg, userId);
        if (pkgInfo != null) {
            pkgInfo.isDied = true;
            result.add(pkgInfo);
            Logger.info("EmJail", "remove abnormal package for died: " + pkgInfo);
        }
    }

    private void updateProc(ProcessAbnormalRecord procInfo,
                            MemProcess procMem, List<AbnormalRecord> notifyList,
                            List<ProcessAbnormalRecord> changedList) {
        // Leak type bits set in the snapshot but not yet in the record, computed before update()
        // merges them. Example: snapshot 0b0110 and record 0b0010 give 0b0100, one new leak type
        // to report.
        long newFlag = procMem.leakType & ~procInfo.leakType;
        procInfo.update(procMem);

        // becameNormal is read after update(), so a record that was marked normal is not reported
        // even when new bits appear; it is only logged as an update.
        if (!procInfo.becameNormal && newFlag > 0) {
            notifyList.add(procInfo);
            Logger.info("EmJail", "new abnormal proc leak type: " + procInfo);
        } else {
            Logger.info("EmJail", "update abnormal proc: " + procInfo);
        }

        // An update revives a normal record: the flag is cleared and a became-normal status
        // returns to CONFIRM.
        procInfo.becameNormal = false;
        if (procInfo.status == JailStatus.BECAME_NORMAL.getCode()
                || procInfo.status == JailStatus.BECAME_NORMAL_CHANGE.getCode()) {
            procInfo.status = JailStatus.CONFIRM.getCode();
        }

        changedList.add(procInfo);
    }

    /**
     * A null snapshot or a missing record does nothing. Otherwise it follows the same steps as
     * updateProc: compute new bits, update, report only if not marked normal, then revive.
     */
    private void updatePackage(PackageMem2 pkgMem, List<AbnormalRecord> notifyList,
                               List<PackageAbnormalRecord> changedList) {
        if (pkgMem == null) {
            return;
        }
        PackageAbnormalRecord pkgInfo = pkgInfos.get(pkgMem.pkg, pkgMem.userId);
        if (pkgInfo == null) {
            return;
        }
        // New bits are measured against abFlag here while the process path uses leakType. Example:
        // snapshot 0b101 against abFlag 0b001 gives 0b100.
        long newFlag = pkgMem.flags & ~pkgInfo.abFlag;
        pkgInfo.update(pkgMem);

        if (!pkgInfo.becameNormal && newFlag > 0) {
            notifyList.add(pkgInfo);
            Logger.info("EmJail", "new abnormal package type: " + pkgInfo + " get " + LeakType.toLabels(newFlag));
        } else {
            Logger.info("EmJail", "update abnormal package: " + pkgInfo);
        }

        if (pkgInfo.status == JailStatus.BECAME_NORMAL.getCode()
                || pkgInfo.status == JailStatus.BECAME_NORMAL_CHANGE.getCode()) {
            pkgInfo.status = JailStatus.CONFIRM.getCode();
        }

        pkgInfo.becameNormal = false;
        changedList.add(pkgInfo);
    }

    /**
     * The guard makes becameNormalCount rise once per transition. Two snapshots in a row without
     * the leak type leave the count at 1, not 2.
     */
    private void markKernelNormal(KernelMemoryRecord recordInfo, List<KernelMemoryRecord> changedList) {
        if (recordInfo.becameNormal) {
            return;
        }
        recordInfo.status = JailStatus.BECAME_NORMAL.getCode();
        recordInfo.becameNormalCount++;
        recordInfo.becameNormal = true;
        changedList.add(recordInfo);
        Logger.info("EmJail", "update became normal kernel leak: " + recordInfo);
    }

    /**
     * Has no guard of its own; syncProcs checks becameNormal before calling.
     */
    private void markProcNormal(ProcessAbnormalRecord procInfo, List<ProcessAbnormalRecord> changedList) {
        procInfo.status = JailStatus.BECAME_NORMAL.getCode();
        procInfo.becameNormalCount++;
        procInfo.becameNormal = true;
        changedList.add(procInfo);
        Logger.info("EmJail", "update became normal proc: " + procInfo);
    }

    /**
     * Kernel updates are never reported as new leaks; they only revive the record and queue it for
     * saving.
     */
    private void updateKernelLeak(KernelMemoryRecord recordInfo,
                                  KernelMemMonitor newInfo, List<KernelMemoryRecord> changedList) {
        recordInfo.updateFrom(newInfo);
        recordInfo.becameNormal = false;

        if (recordInfo.status == JailStatus.BECAME_NORMAL.getCode()
                || recordInfo.status == JailStatus.BECAME_NORMAL_CHANGE.getCode()) {
            recordInfo.status = JailStatus.CONFIRM.getCode();
        }

        Logger.info("EmJail", "update kernel leak: " + recordInfo);
        changedList.add(recordInfo);
    }

    /**
     * Does not store the record; syncKernelLeaks puts it under its key when it is not null.
     */
    private KernelMemoryRecord addKernelLeak(KernelMemMonitor info,
                                             List<AbnormalRecord> newLeakItems,
                                             List<KernelMemoryRecord> changedItems) {
        KernelMemoryRecord recordInfo = KernelMemoryRecord.fromSnapshot(info);
        if (recordInfo != null) {
            newLeakItems.add(recordInfo);
            changedItems.add(recordInfo);
            Logger.info("EmJail", "new kernel leak: " + recordInfo);
        }
        return recordInfo;
    }

    /**
     * Runs under kernelLock from markHandled; the type key is not used.
     */
    private void markKernelHandled(AbnormalMemoryInfo info, Long type,
                                   KernelMemoryRecord recordInfo) {
        if (recordInfo.abId == info.mAbId) {
            recordInfo.status = info.mAbStatus;
            Logger.debugAssert("EmJail", "markHandledAction kernelInfo="
                    + recordInfo);
            MemoryUploader.getInstance().addPendingEvent(MemoryUploader.AbnormalEvent.create(
                    info.mAbnormalFlag, info.mLabel, info.mUserId,
                    recordInfo.createTime, recordInfo.isSkipped()));
        }
    }

    /**
     * mLabel is used as the package name. The package record and every process record of that
     * package and user get the handled status, and each match queues its own upload event. The two
     * locks are taken one after the other, not nested.
     */
    private void markPkgHandled(AbnormalMemoryInfo info) {
        String pkgInfoLabel = info.mLabel;
        int pkgInfoUserId = info.mUserId;
        synchronized (pkgLock) {
            PackageAbnormalRecord pkgInfo =
                    pkgInfos.get(info.mLabel, info.mUserId);
            if (pkgInfo != null) {
                pkgInfo.status = info.mAbStatus;
                Logger.debugAssert("EmJail",
                        "markHandledAction pkgInfo=" + pkgInfo);
                MemoryUploader.getInstance().addPendingEvent(MemoryUploader.AbnormalEvent.create(
                        info.mAbnormalFlag, info.mLabel, info.mUserId,
                        pkgInfo.createTime, pkgInfo.isSkipped()));
            }
        }

        synchronized (procLock) {
            procInfos.forEach((pid, procInfo) -> {
                markProcHandled(pkgInfoLabel, pkgInfoUserId, info, pid, procInfo);
            });
        }
    }

    /**
     * Every matching process is updated, whether or not it is marked normal.
     */
    private static void markProcHandled(String pkgInfoLabel, int pkgInfoUserId,
                                        AbnormalMemoryInfo info, Integer pid, ProcessAbnormalRecord procInfo) {
        if (procInfo.pkg.equals(pkgInfoLabel) && procInfo.userId == pkgInfoUserId) {
            procInfo.status = info.mAbStatus;
            Logger.debugAssert("EmJail", "markHandledAction procInfo="
                    + procInfo);
            MemoryUploader.getInstance().addPendingEvent(MemoryUploader.AbnormalEvent.create(
                    info.mAbnormalFlag, info.mLabel, info.mUserId,
                    procInfo.createTime, procInfo.isSkipped()));
        }
    }

    /**
     * A null or empty input gives a new empty list; null entries are dropped before mWaitRestore
     * is read.
     */
    private List<AbnormalMemoryInfo> filterWaitRestore(List<AbnormalMemoryInfo> infos) {
        if (CollectionUtils.isEmpty(infos)) {
            return new ArrayList<>();
        }
        Predicate<AbnormalMemoryInfo> nonNull = Objects::nonNull;
        Predicate<AbnormalMemoryInfo> waitRestore = AbnormalEventManager::isWaitRestore;
        return infos.stream().filter(nonNull.and(waitRestore)).collect(Collectors.toList());
    }

    private static boolean isWaitRestore(AbnormalMemoryInfo abnormalMemoryInfo) {
        Logger.verbose("EmJail", "wait restore: " + abnormalMemoryInfo.mWaitRestore + ", info=" + abnormalMemoryInfo);
        return abnormalMemoryInfo.mWaitRestore;
    }

    /**
     * put replaces any record already stored for the same package and user. The caller must hold
     * pkgLock.
     */
    private void addAbnormalPackage(PackageMem2 pkgMem, List<AbnormalRecord> notifyList, List<PackageAbnormalRecord> addedList) {
        PackageAbnormalRecord pkgInfo = PackageAbnormalRecord.create(pkgMem);
        if (pkgInfo == null) {
            return;
        }
        pkgInfos.put(pkgInfo.pkg, pkgInfo.userId, pkgInfo);
        notifyList.add(pkgInfo);
        addedList.add(pkgInfo);
        Logger.info("EmJail", "new abnormal package: " + pkgInfo);
    }

    /**
     * Does not store the record; syncProcs puts it under the pid when it is not null.
     */
    private ProcessAbnormalRecord addAbnormalProc(MemProcess procMem, List<AbnormalRecord> notifyList,
                                                  List<ProcessAbnormalRecord> addedList) {
        ProcessAbnormalRecord procInfo = ProcessAbnormalRecord.create(procMem);
        if (procInfo != null) {
            notifyList.add(procInfo);
            addedList.add(procInfo);
            Logger.info("EmJail", "new abnormal proc: " + procInfo);
        }
        return procInfo;
    }

    /**
     * A stored package that is not marked normal counts as active. It is called from syncProcs
     * while procLock is held.
     */
    private boolean hasActivePackage(String pkg, int userId) {
        synchronized (pkgLock) {
            PackageAbnormalRecord pkgInfo = pkgInfos.get(pkg, userId);
            if (pkgInfo != null) {
                return !pkgInfo.becameNormal;
            }
        }
        return false;
    }

    /**
     * Marks a still abnormal package record as became normal, noting whether its process set changed.
     */
    private void recheckPackage(PackageMem2 newMemRecord, List<PackageAbnormalRecord> addedList) {
        if (newMemRecord == null) {
            return;
        }
        PackageAbnormalRecord pkgInfo = pkgInfos.get(newMemRecord.pkg, newMemRecord.userId);
        if (pkgInfo != null && !pkgInfo.becameNormal) {
            // A changed pid set records BECAME_NORMAL_CHANGE instead of plain BECAME_NORMAL.
            boolean changed = !pkgInfo.samePids(newMemRecord.getPidList());
            if (changed) {
                Logger.verbose("EmJail", "history pids="
                        + pkgInfo.procs.keySet() +
                        ", new pids=" + newMemRecord.getPidList());
                pkgInfo.status = JailStatus.BECAME_NORMAL_CHANGE.getCode();
            } else {
                pkgInfo.status = JailStatus.BECAME_NORMAL.getCode();
            }

            // The becameNormal guard above makes the count rise once per transition, even if the
            // package stays normal over several snapshots.
            pkgInfo.becameNormalCount++;
            pkgInfo.becameNormal = true;
            addedList.add(pkgInfo);
            Logger.info("EmJail", "update abnormal package for became normal: " + pkgInfo);
        }
    }

    private static void logSource(AbnormalRecord info) {
        Logger.debugAssert("EmJail",
                "source abnormalInfo:" + info);
    }

    /**
     * Messages 11 to 13 save records; messages 14 to 16 apply Bundles. Those may post further save
     * messages, which run after the current message finishes.
     */
    private class EventHandler extends Handler {
        EventHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            switch (message.what) {
                case 11:
                    // The raw List cast relies on each poster putting the matching record list in
                    // obj for this code.
                    ProcEventStore.getInstance().saveRecords((List) message.obj);
                    break;
                case 12:
                    PkgEventStore.getInstance().saveRecords((List) message.obj);
                    break;
                case 13:
                    if (message.obj != null) {
                        AbnormalKernelDbManager.getInstance().saveRecords((List) message.obj);
                    }
                    break;
                case 14:
                    if (message.obj != null) {
                        markNormalFromBundles((List) message.obj);
                    }
                    break;
                case 15:
                    if (message.obj != null) {
                        restoreFromBundles((List) message.obj);
                    }
                    break;
                case 16:
                    if (message.obj != null) {
                        updateFromBundles((List) message.obj);
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
