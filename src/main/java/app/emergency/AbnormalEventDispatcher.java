/*
 * Keeps a table of remote callbacks keyed by event type and calling pid, and pushes abnormal-event
 * bundles to them. registerCallback and unregisterCallback check the binder caller's uid and the
 * event type, then add or drop an entry. Registering also links one death watcher per pid; when
 * that binder dies, every entry for the pid is dropped. reportAbnormalEvent and
 * reportAbnormalEvents first hand their bundles to ElbeLiaDebugger's dump queue and then call each
 * callback registered for the matching event type. callbackTable and deathRecipients are each
 * guarded by locking on the object itself, and no method here holds both locks at once.
 */
package app.emergency;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Pair;
import android.util.SparseArray;

import com.oplus.athena.client.action.em.MemoryInfoUtils;
import com.oplus.athena.interaction.IAbnormalEventCallback;

import abnormal.memory.AbnormalRecord;

import app.elnelor.ElbeLiaDebugger;
import app.util.CollectionUtils;
import app.util2.Logger;

import containers.EmptyableTriple;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class AbnormalEventDispatcher {
    /**
     * Two-key table: event type first, then client pid, mapping to the callback and the caller
     * string it was registered with; every read and write locks on the table itself.
     */
    private final EmptyableTriple<Integer, Integer, ClientCallback> callbackTable = new EmptyableTriple<>();
    /**
     * Death watchers by pid. An entry is put here only after linkToDeath succeeds, so a failed
     * link leaves no entry and a later registration from that pid tries again.
     */
    private final SparseArray<ClientDeathWatcher> deathRecipients = new SparseArray<>();

    private void registerDeathRecipient(int pid, IAbnormalEventCallback cb) {
        synchronized (deathRecipients) {
            // make sure we've not registered yet
            ClientDeathWatcher deathRecipient = deathRecipients.get(pid);
            // Checked again under the lock because hasDeathRecipient releases it before this runs;
            // two concurrent registrations from one pid would otherwise both link a watcher.
            if (null == deathRecipient) {
                deathRecipient = new ClientDeathWatcher(pid);
                try {
                    // Links to the binder of the first callback seen for this pid; later callbacks
                    // from the same pid rely on this one watcher to detect the process's death.
                    cb.asBinder().linkToDeath(deathRecipient, 0);
                    deathRecipients.put(pid, deathRecipient);
                    Logger.debugAssert("EmJail", "add death recipient for " + pid
                            + ", cb=" + cb + ", dr=" + deathRecipient);
                } catch (RemoteException e) {
                    Logger.warn("EmJail", "add death recipient get error: " + e);
                }
            }
        }
    }
    /**
     * Death hook tied to a single client pid. It does not know which event types the pid holds, so
     * onClientDied has to search the table for them.
     */
    final class ClientDeathWatcher implements IBinder.DeathRecipient {
        final int pid;
        ClientDeathWatcher(int pid) {
            this.pid = pid;
        }

        @Override
        public void binderDied() {
            Logger.debugAssert("EmJail", "Get death in " + this + " for " + pid);
            onClientDied(pid);
        }
    }
    private void ensureDeathRecipient(int pid, IAbnormalEventCallback cb) {
        // A null callback gets no watcher because there is no binder to link to, and a pid that is
        // already watched is skipped, so linkToDeath runs once per pid.
        if (null == cb || hasDeathRecipient(pid)) {
            return;
        }

        registerDeathRecipient(pid, cb);
    }

    private void putCallback(int eventType, int pid, String caller, IAbnormalEventCallback cb) {
        synchronized (callbackTable) {
            callbackTable.put(eventType, pid, new ClientCallback(cb, caller));
        }
    }

    private boolean hasDeathRecipient(int pid) {
        synchronized (deathRecipients) {
            return null != deathRecipients.get(pid);
        }
    }

    private static void appendClientInfo(StringBuilder sb, Integer eventType, Integer pid, ClientCallback v) {
        sb.append("notify_client: pid=").append(pid)
                .append(" event_type=").append(eventType)
                .append(" caller=").append(v.caller)
                .append(" cb=").append(v.callback)
                .append("\n");
    }

    /**
     * forEach visitor that fires only for entries of the reported type; registeredType is unboxed
     * for the comparison, so values are compared, not references. An exception from one client is
     * logged and swallowed, so the remaining clients are still called.
     */
    private static void notifyClient(int eventType, List data, Integer registeredType, Integer pid, ClientCallback clientCallback) {
        if (registeredType != eventType) {
            return;
        }
        try {
            clientCallback.callback.onAbnormalEvent(eventType, data);
        } catch (Exception e) {
            Logger.debugAssert("EmJail", "notify event get error: " + e);
        }
    }

    /**
     * Collects the (eventType, pid) keys for one pid instead of removing them directly, so the
     * table is not changed while forEach walks it.
     */
    private static void collectPidCallbacks(int pid, List result, Integer eventType, Integer entryPid, ClientCallback clientCallback) {
        if (pid != entryPid) {
            return;
        }

        result.add(new Pair<>(eventType, entryPid));
    }

    private void removeCallback(Pair pair) {
        callbackTable.remove((Integer) pair.first, (Integer) pair.second);
    }

    private void notifyAbnormalEvent(int eventType, List<Bundle> data) {

        Logger.debugAssert("EmJail", "notify abnormal event, event_type=" + eventType
                + ", data=" + data);

        // A null list or a type with no registered client returns here, so a callback never
        // receives a null list.
        if (null == data || !hasDebugClient(eventType)) {
            // do not notify if listener is absent
            Logger.debugAssert("EmJail", "skip notify abnormal event, none debug client or null data");
            return;
        }

        synchronized (callbackTable) {
            // Every client call runs inside this lock, so register, unregister and death cleanup
            // wait until all clients have been called.
            callbackTable.forEach((registeredType, pid, clientCallback)->
                    notifyClient(eventType, data, registeredType, pid,clientCallback));
        }
    }

    private void onClientDied(int pid) {
        Logger.debugAssert("EmJail", "removed died callback pid=" + pid);
        synchronized (callbackTable) {
            // collect died pids
            List<Pair> pidCallbacks = new ArrayList<>();

            // Example: pid 42 registered for types 16 and 4 yields the pairs (16, 42) and (4, 42),
            // which are removed one by one after forEach returns.
            callbackTable.forEach((eventType, entryPid, clientCallback)->
                    collectPidCallbacks(pid, pidCallbacks, eventType, entryPid, clientCallback));

            if (!pidCallbacks.isEmpty()) {
                // remove pid and callback
                pidCallbacks.forEach(this::removeCallback);
            }
        }
    }

    /**
     * Builds one line per registered entry; an empty table gives a single fallback line instead of
     * an empty string.
     */
    public String dumpClients() {
        StringBuilder sb = new StringBuilder();
        synchronized (callbackTable) {
            callbackTable.forEach((eventType, pid, v) -> appendClientInfo(sb, eventType, pid, v));
        }
        if (sb.length() == 0) {
            sb.append("notify_client: no client connected to us!");
        }

        return sb.toString();
    }
    public boolean hasDebugClient(int flag) {
        synchronized (callbackTable) {
            // Looks only at whether the bucket for this event type holds any entry; pid and caller
            // play no part.
            return !CollectionUtils.isMapEmpty(callbackTable.getBucket(flag));
        }
    }

    public boolean isRegistered(int eventType, int pid, String caller) {
        synchronized (callbackTable) {
            ClientCallback cb = callbackTable.get(eventType, pid);
            // An entry for the pid counts only when its stored caller equals the given one;
            // Objects.equals lets two null callers match.
            return null != cb && Objects.equals(cb.caller, caller);
        }
    }

    public void reportAbnormalEvents(List<? extends AbnormalRecord> records) {
        if (null == records) {
            // do nothing while none records
            return;
        }
        List<Bundle> extras = new ArrayList<>();
        // One record without a bundle ends the whole call, so none of the bundles built before it
        // are queued or sent.
        for (AbnormalRecord record : records) {
            Bundle extra = MemoryInfoUtils.extractBundle(record);
            if (null == extra) {
                return;
            }
            extras.add(extra);
        }

        // Reached with an empty list when records itself is an empty list.
        if (extras.isEmpty()) {
            return;
        }

        ElbeLiaDebugger.getInstance().enqueueDumpList(extras);

        // Batched records are always delivered as event type 16, whatever kind each record is.
        if (hasDebugClient(16)) {
            notifyAbnormalEvent(16, extras);
        }
    }

    public void reportAbnormalEvent(int eventType, Bundle extra) {
        if (null == extra) {
            return;
        }

        List<Bundle> extras = new ArrayList<>();
        extras.add(extra);

        // Bundles are queued for dumping even when no client listens for this type.
        ElbeLiaDebugger.getInstance().enqueueDumpList(extras);

        if (hasDebugClient(eventType)) {
            notifyAbnormalEvent(eventType, extras);
        }
    }

    //it's not support for the caller is third party
    public void registerCallback(int eventType, IAbnormalEventCallback cb, String caller) {
        // Read first, while still inside the incoming binder call, because these values identify
        // the remote process making the request.
        final int uid = Binder.getCallingUid();
        final int pid = Binder.getCallingPid();
        if (!MemoryInfoUtils.isSystemUid(uid)) {
            throw new SecurityException("permission denied for not system uid: " + uid);
        }

        if (!MemoryInfoUtils.isValidMemoryFlag(eventType)) {
            throw new IllegalArgumentException("unknown event type: " + eventType);
        }

        Logger.info("EmJail", "register callback event type: " + eventType
                + ", from [" + pid + "]" + caller);
        // The entry is stored before the watcher is linked; when the callback is null or linking
        // fails, the entry stays without any death cleanup for that pid.
        putCallback(eventType, pid, caller, cb);
        ensureDeathRecipient(pid, cb);
    }

    /**
     * Removes by event type and calling pid only; caller is logged but, unlike in isRegistered,
     * never compared.
     */
    public void unregisterCallback(int eventType, String caller) {
        final int uid = Binder.getCallingUid();
        final int pid = Binder.getCallingPid();
        if (!MemoryInfoUtils.isSystemUid(uid)) {
            throw new SecurityException("permission denied for not system uid: " + uid);
        }

        if (!MemoryInfoUtils.isValidMemoryFlag(eventType)) {
            throw new IllegalArgumentException("unknown event type: " + eventType);
        }

        Logger.debugAssert("EmJail", "unregister callback event type: " + eventType
                + ", from [" + pid + "]" + caller);
        synchronized (callbackTable) {
            callbackTable.remove(eventType, pid);
        }
    }
    /**
     * Value stored per (event type, pid): the remote callback plus the caller label it was
     * registered with.
     */
    private static class ClientCallback {
        IAbnormalEventCallback callback;
        String caller;
        ClientCallback(IAbnormalEventCallback cb, String caller) {
            callback = cb;
            this.caller = caller;
        }
    }
}
