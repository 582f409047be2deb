/*
 * Kills processes from a list in passes until the anonymous memory reclaimed reaches a target. The
 * constructor copies the list. preScan can sort it and drop items matching any predicate. Each
 * scanAndKill call kills items passing all of its predicates and adds their anon and RSS MB to
 * running totals. Skipped items carry over to the next call, and the kill counts and totals
 * accumulate across calls.
 */
package app.athena.action;

import android.os.Trace;

import com.oplus.app.athena.ClearRecord;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;

import app.cleaner.ClearSystemService;
import app.util2.Logger;
import evrito.ProcessItem;

public class OomAdjKillHelper {
    /**
     * Working list; after each scanAndKill it holds only that pass's skipped items.
     */
    ArrayList<ProcessItem> procList = new ArrayList<>();
    /**
     * Per-pass buffer of items that failed a predicate; moved into procList and emptied at the end
     * of each pass.
     */
    ArrayList<ProcessItem> skippedList = new ArrayList<>();
    ArrayList<ProcessItem> killedList = new ArrayList<>();
    BaseProcessKiller callback;
    ClearRecord clearRecord;
    /**
     * Target in the same MB units as getAnonMb. It is compared with the cumulative reclaimedAnon,
     * so a target of 0 stops after the first kill.
     */
    long needReclaim;
    long reclaimedAnon;
    long reclaimedRss;
    int killedCount;
    /**
     * Once set it stays true, so every later scanAndKill returns true.
     */
    boolean reachedTarget;

    public OomAdjKillHelper(ArrayList<ProcessItem> procList, ClearRecord clearRecord, BaseProcessKiller callback,
                            long needReclaim) {
        // A null or empty list leaves procList empty, so preScan returns false.
        if (procList != null && !procList.isEmpty()) {
            this.procList.addAll(procList);
        }
        this.needReclaim = needReclaim;
        this.clearRecord = clearRecord;
        this.callback = callback;
        reclaimedAnon = 0;
        reclaimedRss = 0;
        killedCount = 0;
        reachedTarget = false;
    }

    public int getKilledCount() {
        return killedCount;
    }

    public List<ProcessItem> getKilledList() {
        return killedList;
    }

    public long getReclaimedAnon() {
        return reclaimedAnon;
    }

    public long getReclaimedRss() {
        return reclaimedRss;
    }

    /**
     * 预扫描：排序并移除满足任一条件的进程
     *
     * @param shouldSkip 匹配条件列表
     * @return 待扫描列表非空则返回true
     */
    @SafeVarargs
    public final boolean preScan(Comparator<ProcessItem> comparator, Predicate<ProcessItem>... shouldSkip) {
        if (procList == null || procList.isEmpty()) {
            return false;
        }

        Trace.traceBegin(8L, "preScan");
        if (comparator != null) {
            // 按比较器排序procList
            procList.sort(comparator);
        }

        // An item matching any predicate is removed. Because removeAll compares with equals, equal
        // duplicates of a skipped item are removed too.
        if (shouldSkip != null) {
            ArrayList<ProcessItem> skippedList = new ArrayList<>();
            for (ProcessItem item : procList) {
                for (Predicate<ProcessItem> predicate : shouldSkip) {
                    if (((Predicate) predicate).test(item)) {
                        skippedList.add(item);
                        break;
                    }
                }
            }
            procList.removeAll(skippedList);
        }
        Trace.traceEnd(8L);
        return true;
    }

    /**
     * 扫描并杀死满足全部条件的进程
     *
     * @param shouldSkip 匹配条件列表
     * @return 达到回收预期或continueIfLessOnly为true时返回true
     */
    @SafeVarargs
    public final boolean scanAndKill(String tag, boolean continueIfLessOnly, Predicate<ProcessItem>... shouldSkip) {
        if (tag == null) {
            tag = "unknown";
        }
        Trace.traceBegin(8L, "scan " + tag);
        // An empty list returns true whatever the target and flag.
        if (procList.isEmpty()) {
            Logger.debugAssert("ScanOomAdjAndKillHelper", "nothing to scan, stop");
            Trace.traceEnd(8L);
            return true;
        }
        Logger.debugAssert("ScanOomAdjAndKillHelper", "start scan " + tag);

        long passAnon = 0;
        long passRss = 0;
        int count = 0;
        for (ProcessItem item : procList) {
            if (item == null) {
                continue;
            }
            boolean needSkip = false;
            // All predicates must return true; the first false marks the item as skipped. With no
            // predicates, every item is killed until the target is met.
            for (Predicate<ProcessItem> predicate : shouldSkip) {
                needSkip = !((Predicate) predicate).test(item);
                if (needSkip) {
                    break;
                }
            }
            if (needSkip) {
                skippedList.add(item);
                Logger.debugAssert("ScanOomAdjAndKillHelper", "scan " + tag + ", skip " + item.getProcName() + ", " + item.getAdj());
                continue;
            }
            String reason = tag + ", adj" + item.getAdj() + ", " + item.getAnonMb() + "MB, " + item.getRssMb() + "MB";
            // Recorded only when both a record and a callback exist; without a callback the kill
            // uses level 0.
            if (clearRecord != null && callback != null) {
                callback.recordClearInfoWithPair(clearRecord, item.getDetailInfo(), 1, callback.getBaseLevel(), null);
            }
            int clearLevel = callback != null ? callback.getBaseLevel() : 0;
            ClearSystemService.killProcess(item.getPid(), item.getUid(), item.getProcName(), item.getAdj(),
                    clearLevel, clearLevel, reason,
                    reason);
            passAnon += item.getAnonMb();
            passRss += item.getRssMb();
            count++;
            reclaimedAnon += item.getAnonMb();
            reclaimedRss += item.getRssMb();
            killedCount++;
            killedList.add(item);
            // Example: target 300 and items of 120, 100 and 90 anon MB give 120, 220, 310, so the
            // third kill sets the flag and ends the pass.
            if (reclaimedAnon >= needReclaim) {
                Logger.debugAssert("ScanOomAdjAndKillHelper",  "reclaim enough memory, break scan " + tag);
                reachedTarget = true;
                break;
            }
        }
        Logger.info("ScanOomAdjAndKillHelper", "Finish " + tag + " scan, killed=" + count + ", scanned=" + procList.size() + ", this reclaimedAnon=" + passAnon+ ", this reclaimedRss=" + passRss
                + ", total reclaimedAnon=" + reclaimedAnon + ", total reclaimedRss=" + reclaimedRss + ", needReclaim=" + needReclaim);
        // 清空本轮列表，被跳过的进程留待下一轮扫描
        procList.clear();
        if (!skippedList.isEmpty()) {
            procList.addAll(skippedList);
            skippedList.clear();
        }
        Trace.traceEnd(8L);
        // Returns true when the target has been met, or when the caller asked to continue
        // regardless.
        return reachedTarget || continueIfLessOnly;
    }
}
