/*
 * Sends memory-abnormality events, and later removal events for the same processes, through
 * AlrivioSender.callProvider. handleAbnormalMemory throttles by lastNotifyTime and screen state,
 * then writes the event to two databases, sends a memory event and adds the process to
 * pendingNotifications. notifyPendingAdds, notifyPendingRemovals and flushRemovals later choose
 * entries from that table and send a removal event with type 0 for each one. Entries are taken out
 * of pendingNotifications while holding its lock.
 */
package app.emergency;

import android.os.Bundle;
import android.os.UserHandle;
import android.text.TextUtils;
import android.util.Pair;

import com.oplus.athena.client.action.em.MemoryInfoUtils;
import com.oplus.athena.client.info.em.memory.AppMemInfo;

import abnormal.memory.ForceLimitPkgDcsInfo;

import app.athena.db.ForceLimitHistoryDb;
import app.athena.db.ForceLimitPkgMemDb;
import app.athena.db.HistoryRecord;
import app.clear.MemConfig;
import app.helper.DependUtils;
import app.memory5.ForceLimitMonitor;
import app.util.CollectionUtils;
import app.util2.Logger;

import athena.core.AthenaContext;

import containers.Emptyable;

import alrivio.AlrivioSender;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Tracks processes reported to the AlriVio provider, keyed by process name and uid with the set
 * stored at report time, so a removal event can follow once they are gone. lastNotifyTime
 * throttles reports.
 */
public class MemoryEventNotifier {

    /**
     * Wall-clock milliseconds of the last sent memory event. The value 0 means no event has been
     * sent yet, so the first check passes as soon as the clock exceeds the minimum interval.
     */
    private long lastNotifyTime = 0L;
    /**
     * Keyed by (process name, uid). collectIfAllClear shrinks each value set in place.
     */
    private final Emptyable<Set> pendingNotifications = new Emptyable<>();

    /**
     * Ignores pids and sends the removal event at once; flushRemovals calls it for every entry
     * still pending.
     */
    private void notifyRemoved(String processName, Integer uid, Set pids) {
        notifyAlriVioRemoval(0, uid, processName);
    }

    private static void collectUnnotified(Emptyable memInfos, List list, String processName, Integer uid, Set pids) {
        // Example: uid 1010123 maps to user 10, so the snapshot is looked up under (processName,
        // 10). No entry there means the process is gone, and its key is queued.
        int userId = UserHandle.getUserId(uid);
        if (memInfos.get(processName, userId) == null) {
            list.add(Pair.create(processName, uid));
        }
    }

    /**
     * The pending entry is dropped before the removal is sent, so no later pass over the table
     * sees this process again.
     */
    private void dispatchAdded(Pair pair) {
        synchronized (pendingNotifications) {
            pendingNotifications.remove((String) pair.first, (Integer) pair.second);
        }
        notifyAlriVioRemoval(0, (Integer) pair.second, (String) pair.first);
    }
    /**
     * Check whether if the process has been removed by conditions.
     * Note: it should be called within #notifyPendingRemovals
     *
     * @param uid the uid of removed app
     * @param pid the pid of the removed process
     */
    private static void collectIfAllClear(int uid, int pid, List list, String packageName, Integer entryUid, Set pids) {
        // Only entries whose uid matches are touched. Example: stored set {100, 101}; when pid 100
        // dies the set becomes {101} and nothing is queued; when pid 101 dies the set is empty and
        // (name, uid) is queued.
        if (uid != entryUid) {
            return;
        }
        // Removes from the stored set itself, so the shrinking carries over to later calls.
        pids.remove(pid);
        if (pids.isEmpty()) {
            list.add(Pair.create(packageName, entryUid));
        }
    }

    private void dispatchRemoved(Pair pair) {
        synchronized (pendingNotifications) {
            pendingNotifications.remove((String) pair.first, (Integer) pair.second);
        }
        notifyAlriVioRemoval(0, (Integer) pair.second, (String) pair.first);
    }

    public void flushRemovals() {
        if (CollectionUtils.isEmptyable(pendingNotifications)) {
            return;
        }
        // Every entry gets a removal event whatever its remaining set holds; the table is emptied
        // only after all events have been sent.
        pendingNotifications.forEach((pkgName, uid, pids) -> notifyRemoved(pkgName, uid, pids));
        synchronized (pendingNotifications) {
            pendingNotifications.clear();
        }
    }



    /**
     * Check out if any outside operation has kill the target process.
     * if true, just cancel the notification.
     *
     * @param memInfos a pairs mapped by <<PackageName, UserId>, AppMemInfo>
     */
    public void notifyPendingAdds(Emptyable<AppMemInfo> memInfos) {
        if (CollectionUtils.isEmptyable(pendingNotifications)) {
            return;
        }

        List<Pair<String, Integer>> list = new ArrayList<>();
        // Keys are gathered into a list and dispatched after forEach returns, because
        // dispatchAdded removes entries from the table being walked.
        pendingNotifications.forEach((pkgName, uid, pids)->
                collectUnnotified(memInfos, list, pkgName, uid, pids));
        list.forEach(this::dispatchAdded);
    }

    public void notifyPendingRemovals(int uid, int pid) {
        if (CollectionUtils.isEmptyable(pendingNotifications)) {
            return;
        }

        List<Pair<String, Integer>> list = new ArrayList<>();
        pendingNotifications.forEach((pkgName, entryUid, pids) ->
                collectIfAllClear(uid, pid, list, pkgName, entryUid, pids));
        // Dispatched after the walk for the same reason as in notifyPendingAdds: dispatchRemoved
        // deletes entries from the table.
        list.forEach(this::dispatchRemoved);
    }

    public long getNextAllowedTime() {
        // Example: a last event at 10,000 ms with a 5,000 ms minimum interval gives 15,000;
        // isTipIntervalSatisfied needs a time strictly later than that.
        return lastNotifyTime + MemConfig.getInstance().getMinTipInvForUser();
    }

    public void handleAbnormalMemory(int type, AppMemInfo info, HistoryRecord record) {
        if (info == null) {
            return;
        }
        try {
            long curTime = System.currentTimeMillis();
            // Both early exits leave lastNotifyTime unchanged; it moves only when a named process
            // with a valid user is reported.
            if (!isTipIntervalSatisfied(curTime)) {
                //Do not notify
                Logger.info("EmFL", "not satisfy min tip inv, so do not to notify!");
                return;
            }

            if (!DependUtils.isScreenInteractive(AthenaContext.peekInstance().getContext())) {
                Logger.info("EmFL", "screen off, no need to tip abnormal: " + info);
                return;
            }

            int userId = info.userId;
            String pkgName = info.processName;
            // USER_SYSTEM is user 0, so negative special user ids and empty process names are
            // dropped without a report.
            if (!TextUtils.isEmpty(pkgName) && userId >= UserHandle.USER_SYSTEM) {
                // Set before the database and provider calls, so the interval starts even if one
                // of them throws into the catch below.
                lastNotifyTime = curTime;
                String version = MemoryInfoUtils.getAppVersion(info.processName, info.userId);
                ForceLimitPkgDcsInfo forceLimitPkgDcsInfo = ForceLimitMonitor.updateDcsRecord(info,type);
                Logger.debugAssert("EmFL","ForceLimitPkgMemDBM replace data! info = " + forceLimitPkgDcsInfo.toString());
                ForceLimitPkgMemDb.getInstance().replaceInfo(forceLimitPkgDcsInfo);
                notifyAlriVioMemory(type, version, info);
                // Runs after notifyAlriVioMemory returns, so a pending removal is stored only for
                // a process whose memory event was attempted.
                recordNotification(info);
                ForceLimitHistoryDb.getInstance().saveRecord(info, record, type, curTime);
            }
        } catch (Exception e) {
            Logger.errorThrowable("EmFL", "handle fk abnormal memory event get error: ", e);
        }
    }

    //notify to AlriVio SDK
    public void notifyAlriVioMemory(int type, String version, AppMemInfo info) {
        // The status field carries detectCount. Provider errors are logged, not rethrown, so
        // handleAbnormalMemory still goes on to record the notification.
        Bundle extras = new Bundle();
        extras.putString("packageName", info.processName);
        extras.putString("appVersion", version);
        extras.putInt("eventType", type);
        extras.putInt("status", info.detectCount);
        Logger.info("EmFL", "notify to alriVio, pkgName: " + info.processName + " type: " + type + " status: " + info.detectCount);
        try {
            AlrivioSender.callProvider(AthenaContext.peekInstance().getContext(), "memory", extras);
        } catch (Exception e) {
            Logger.errorThrowable("EmFL", "call Third kit SDK get error: ", e);
        }
    }

        /**
         * Every call in this class passes type 0. The bundle carries eventType, appUid and
         * packageName and goes to the same "memory" provider method as notifyAlriVioMemory.
         */
        public void notifyAlriVioRemoval(int type, int uid, String processName) {
        Bundle extras = new Bundle();
        extras.putInt("eventType", type);
        extras.putInt("appUid", uid);
        extras.putString("packageName", processName);
        Logger.info("EmFL", "notify to alriVio remove notification, pkgName: " + processName + " type: " + type + " uid: " + uid);
        try {
            AlrivioSender.callProvider(AthenaContext.peekInstance().getContext(), "memory", extras);
        } catch (Exception e) {
            Logger.errorThrowable("EmFL", "call Third kit SDK get error: ", e);
        }
    }

    public void recordNotification(AppMemInfo info) {
        synchronized (pendingNotifications) {
            Logger.debugIfErrorEnabled("EmFL", "Add data to mNotifyThirdSDKAppMap , pkgName = " + info.processName + ", uid =" + info.uid);
            // Stores the key set of info.recordsByUserId as the entry's set; collectIfAllClear
            // later removes pids from that set.
            pendingNotifications.put(info.processName, info.uid, info.recordsByUserId.keySet());
        }
    }

    public void resetLastTipTime() {
        lastNotifyTime = 0L;
    }

    public boolean isTipIntervalSatisfied(long now) {
        // The comparison is strict, so a time exactly one minimum interval after the last event is
        // still too soon.
        return now - lastNotifyTime > MemConfig.getInstance().getMinTipInvForUser();
    }
}
