package com.oplus.athena.systemservice.state;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.ArrayMap;
import android.util.ArraySet;
import android.util.SparseArray;

import com.oplus.app.IStateCallback;
import com.oplus.app.PackageStateInfo;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.care.AppCareQuery;
import app.util.CollectionUtils;
import app.util2.Logger;
import athena.core.AthenaContext;
import process.info.AppCareInfo;

/**
 * State query and state-change callback hub behind the athenaservice state calls. Package lists
 * of a state come from SystemStateProvider; the states the host reports as events through
 * SystemStateDispatcher (foreground service 2, wallpaper 12, picture-in-picture 13) are kept here
 * as they turn on and off and added to those lists. Each event is pushed to the callbacks
 * registered for its state.
 */
public class StateManager implements SystemStateDispatcher.SysStateListener {
    private static final String TAG = "StateManager";

    private SystemStateProvider provider;
    private boolean initialized;
    /** state id -> packages the events turned on, guarded by itself. */
    private final SparseArray<Set<PackageStateInfo>> eventStates = new SparseArray<>();
    /** callback binder -> its registration, guarded by itself. */
    private final ArrayMap<IBinder, CallbackRecord> callbacks = new ArrayMap<>();

    private StateManager() {
    }

    public static StateManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Builds the provider on the service context and joins the dispatcher. A second call does
     * nothing.
     */
    public synchronized void init() {
        if (initialized) {
            return;
        }
        // The service context must exist before init; init reads it only once.
        Context context = AthenaContext.peekInstance().getContext();
        provider = new SystemStateProvider(context);
        SystemStateDispatcher.getInstance().addListener(this);
        initialized = true;
    }

    /**
     * The app type the prediction service gives the package, -1 when it gives none.
     */
    public static int getType(Context context, String pkg) {
        Integer type = AppCareQuery.getAppType(context, pkg);
        return type == null ? -1 : type;
    }

    /**
     * Packages in the state: the provider's list plus the packages the events keep on, each once.
     * An unknown state, or a call before init, gives an empty list.
     */
    public List<PackageStateInfo> getPackageStates(int state) {
        // A set, so a package listed by the provider and also kept by an event appears once.
        Set<PackageStateInfo> result = new ArraySet<>();
        // Read once; before init it is null and only the event-kept packages count.
        SystemStateProvider stateProvider = provider;
        if (stateProvider != null) {
            List<AppCareInfo> apps = stateProvider.getStates(state);
            if (apps != null) {
                for (AppCareInfo app : apps) {
                    if (app != null) {
                        result.add(new PackageStateInfo(app.getPackageName(), app.getUid()));
                    }
                }
            }
        }
        synchronized (eventStates) {
            Set<PackageStateInfo> kept = eventStates.get(state);
            if (kept != null) {
                result.addAll(kept);
            }
        }
        // A new list each call; its order follows the set, not the provider.
        return new ArrayList<>(result);
    }

    public Map<Integer, List<PackageStateInfo>> getStateWithPackages(List<Integer> states) {
        Map<Integer, List<PackageStateInfo>> result = new ArrayMap<>();
        if (CollectionUtils.isEmpty(states)) {
            return result;
        }
        for (Integer state : states) {
            if (state != null) {
                result.put(state, getPackageStates(state));
            }
        }
        return result;
    }

    /** Every state, of all the table holds, the package is in. */
    public List<Integer> getStates(String pkg, int uid) {
        return getInterestedStates(pkg, uid, ForceLimitPkgDcsTable.getAllStates());
    }

    /** The states among the given ones the package is in, in the order given. */
    public List<Integer> getInterestedStates(String pkg, int uid, List<Integer> states) {
        List<Integer> result = new ArrayList<>();
        if (pkg == null || CollectionUtils.isEmpty(states)) {
            return result;
        }
        PackageStateInfo key = new PackageStateInfo(pkg, uid);
        for (Integer state : states) {
            // The contains check drops repeated ids in the input. Each state rebuilds its full
            // package list, so the cost grows with the number of states asked.
            if (state != null && !result.contains(state) && getPackageStates(state).contains(key)) {
                result.add(state);
            }
        }
        return result;
    }

    /**
     * Adds the states to the callback's registration, creating it (and watching the caller's
     * death) on first use.
     */
    public void registerStateChangedCallback(int pid, int uid, List<Integer> states,
                                             IStateCallback cb, String caller) {
        if (cb == null || states == null) {
            return;
        }
        IBinder binder = cb.asBinder();
        synchronized (callbacks) {
            CallbackRecord record = callbacks.get(binder);
            if (record == null) {
                record = new CallbackRecord(pid, uid, caller, cb);
                try {
                    // Linked before it is stored, so a binder that is already dead is never kept.
                    binder.linkToDeath(record, 0);
                } catch (RemoteException e) {
                    Logger.warn(TAG, "callback of " + caller + " already died");
                    return;
                }
                callbacks.put(binder, record);
            }
            // A set, so registering a state twice keeps it once and one unregister removes it.
            record.states.addAll(states);
        }
    }

    /**
     * Removes the states from the callback's registration; a registration left with no state is
     * dropped.
     */
    public void unregisterStateChangedCallback(int pid, int uid, List<Integer> states,
                                               IStateCallback cb, String caller) {
        if (cb == null || states == null) {
            return;
        }
        synchronized (callbacks) {
            CallbackRecord record = callbacks.get(cb.asBinder());
            if (record == null) {
                return;
            }
            // States that were never registered are ignored.
            record.states.removeAll(states);
            if (record.states.isEmpty()) {
                removeLocked(record);
            }
        }
    }

    /** Drops every registration made from the caller's process under that caller name. */
    public void removeAllStateChangedCallbacks(int pid, int uid, String caller) {
        synchronized (callbacks) {
            // Walks backwards, so removing the current entry leaves the indices still to be
            // visited unchanged.
            for (int i = callbacks.size() - 1; i >= 0; i--) {
                CallbackRecord record = callbacks.valueAt(i);
                if (record.pid == pid && record.uid == uid
                        && (caller == null || caller.equals(record.caller))) {
                    removeLocked(record);
                }
            }
        }
    }

    /**
     * Callers must hold the callbacks lock.
     */
    private void removeLocked(CallbackRecord record) {
        callbacks.remove(record.callback.asBinder());
        // Unlinked so binderDied is not called later for a record already dropped.
        record.callback.asBinder().unlinkToDeath(record, 0);
    }

    /**
     * A dispatcher event: "open" 1 turns the state on for the package, 0 turns it off. The bundle
     * goes as it is to every callback registered for the state.
     */
    @Override
    public void onSysStateChanged(Bundle bundle) {
        // Missing keys read as 0 and a null package, so a bundle without "open" turns the state
        // off.
        int state = bundle.getInt("stateValue");
        PackageStateInfo info = new PackageStateInfo(bundle.getString("packageName"), bundle.getInt("uid"));
        synchronized (eventStates) {
            Set<PackageStateInfo> kept = eventStates.get(state);
            // The set is created even by a close event and then stays empty.
            if (kept == null) {
                kept = new ArraySet<>();
                eventStates.put(state, kept);
            }
            if (bundle.getInt("open") == 1) {
                kept.add(info);
            } else {
                kept.remove(info);
            }
        }
        // Targets are copied under the lock and called outside it, so a slow remote call never
        // blocks registration.
        List<CallbackRecord> targets = new ArrayList<>();
        synchronized (callbacks) {
            for (CallbackRecord record : callbacks.values()) {
                if (record.states.contains(state)) {
                    targets.add(record);
                }
            }
        }
        for (CallbackRecord record : targets) {
            try {
                // A record dropped after the copy is still called once. A RemoteException is only
                // logged, and the record stays until its death notice.
                record.callback.onSysStateChanged(bundle);
            } catch (RemoteException e) {
                Logger.warn(TAG, "notify " + record.caller + " of state " + state + " failed: " + e);
            }
        }
    }

    /**
     * With a state id after the command, prints that state's packages; otherwise every state's
     * packages and the registered callbacks.
     */
    public void dump(PrintWriter pw, String[] args) {
        List<Integer> states = ForceLimitPkgDcsTable.getAllStates();
        // args[0] is taken as the command, so the state id is args[1].
        if (args != null && args.length > 1) {
            try {
                states = new ArrayList<>();
                states.add(Integer.parseInt(args[1]));
            } catch (NumberFormatException e) {
                pw.println(args[1] + " is not a state id");
                return;
            }
        }
        pw.println("##### [state] ######");
        for (Integer state : states) {
            pw.println("state " + state + ": " + getPackageStates(state));
        }
        synchronized (callbacks) {
            pw.println("callbacks: " + callbacks.size());
            for (CallbackRecord record : callbacks.values()) {
                pw.println("  " + record.caller + "(" + record.pid + "," + record.uid + ") " + record.states);
            }
        }
    }

    /**
     * Not static, so binderDied can reach the outer callbacks map.
     */
    private final class CallbackRecord implements IBinder.DeathRecipient {
        final int pid;
        final int uid;
        final String caller;
        final IStateCallback callback;
        final Set<Integer> states = new ArraySet<>();

        CallbackRecord(int pid, int uid, String caller, IStateCallback callback) {
            this.pid = pid;
            this.uid = uid;
            this.caller = caller;
            this.callback = callback;
        }

        @Override
        public void binderDied() {
            synchronized (callbacks) {
                // No unlink here, since the binder is already dead.
                callbacks.remove(callback.asBinder());
            }
        }
    }

    private static class InstanceHolder {
        private static final StateManager INSTANCE = new StateManager();
    }
}
