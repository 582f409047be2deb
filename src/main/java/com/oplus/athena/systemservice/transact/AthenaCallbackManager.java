/*
 * Keeps, per user id, the one IAthenaCallback registered by the caller named com.oplus.athena, and
 * forwards requests to it over binder. registerCallback stores the callback together with its
 * caller name. It also links a death recipient that drops the entry when the remote process dies.
 * Each forwarding method looks up the entry and calls the remote method; on RemoteException it
 * falls back to nothing, false or null. Every forwarder except reportClearResult2 uses user 0,
 * while reportClearResult2 uses the current user.
 */
package com.oplus.athena.systemservice.transact;

import android.os.Bundle;
import android.os.RemoteException;
import android.util.Pair;
import android.util.SparseArray;

import com.oplus.app.athena.AbnormalMemoryInfo;
import com.oplus.app.athena.ClearRecord;
import com.oplus.app.athena.IAthenaCallback;
import com.oplus.app.athena.KeepRecord;

import app.helper.NativeMethodWrapper;

import java.util.List;

import javax.annotation.Nonnull;

import app.util2.Logger;

public class AthenaCallbackManager {
    /**
     * Keyed by the id passed to registerCallback; a later registration for the same id replaces
     * the earlier pair.
     */
    private final SparseArray<Pair<IAthenaCallback, String>> callbacks = new SparseArray<>();

    public static AthenaCallbackManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private void removeCallback(int userId) {
        callbacks.remove(userId);
    }

    public boolean registerCallback(IAthenaCallback cb, @Nonnull String caller,
                                    int athenaId) {
        if (!"com.oplus.athena".equals(caller)) {
            // only com.oplus.athena is allowed to set callback.
            return false;
        }
        Logger.info("AthenaCallbackManager", "registerAthenaCallback caller:"
                + caller + ",userId:" + athenaId);
        try {
            // The death link is made before the put, so if the remote binder is already dead,
            // linkToDeath throws and nothing is stored.
            cb.asBinder().linkToDeath(() -> removeCallback(athenaId), 0);
            callbacks.put(athenaId, Pair.create(cb, caller));
            return true;
        } catch (RemoteException e) {
            Logger.errorThrowable("AthenaCallbackManager", caller + " is died", e);
            // This also removes any pair stored earlier under this id, so a failed registration
            // leaves the id with no callback.
            callbacks.remove(athenaId);
        }
        return false;
    }

    public void reportRecords(ClearRecord clearRecord, KeepRecord keepRecord) {
        // Reads the entry for user 0 only; when no callback is stored there, the records are
        // dropped without any remote call.
        final int userId = 0;
        Pair<IAthenaCallback, String> callbackPair = callbacks.get(userId);
        if (callbackPair != null) {
            IAthenaCallback cb = callbackPair.first;
            if (cb != null) {
                try {
                    cb.report(clearRecord, keepRecord);
                } catch (RemoteException e) {
                    Logger.errorThrowable("AthenaCallbackManager", "call athena.report of userId "
                            + userId, e);
                }
            }
        }
    }

    public void markHandledAbnormalMemoryInfo2(List<AbnormalMemoryInfo> memInfos) {
        final int userId = 0;
        Pair<IAthenaCallback, String> callbackPair = callbacks.get(userId);
        if (callbackPair != null) {
            IAthenaCallback callback = callbackPair.first;
            if (callback != null) {
                try {
                    callback.markHandledAbnormalMemoryInfo(memInfos);
                } catch (RemoteException e) {
                    Logger.errorThrowable("AthenaCallbackManager",
                            "call athena.markHandledAbnormalMemoryInfo of userId "
                                    + userId, e);
                }
            }
        }
    }

    /**
     * False covers three cases: no entry for user 0, a null callback, or a failed remote call.
     */
    public boolean hasAbnormalMemoryInfo2() {
        final int userId = 0;
        Pair<IAthenaCallback, String> callbackPair = callbacks.get(userId);
        if (callbackPair != null) {
            IAthenaCallback cb = callbackPair.first;
            if (cb != null) {
                try {
                    return cb.hasAbnormalMemoryInfo();
                } catch (RemoteException e) {
                    Logger.errorThrowable("AthenaCallbackManager",
                            "call athena.hasAbnormalMemoryInfo of userId " + userId,
                            e);
                }
            }
        }
        return false;
    }

    /**
     * Returns null, not an empty list, when no callback is stored for user 0 or the remote call
     * fails.
     */
    public List<AbnormalMemoryInfo> getAbnormalMemoryInfos2() {
        final int userId = 0;
        Pair<IAthenaCallback, String> callbackPair = callbacks.get(userId);
        if (callbackPair != null) {
            IAthenaCallback cb = callbackPair.first;
            if (cb != null) {
                try {
                    return cb.getAbnormalMemoryInfos();
                } catch (RemoteException e) {
                    Logger.errorThrowable("AthenaCallbackManager",
                            "call athena.getAbnormalMemoryInfos of userId " + userId,
                            e);
                }
            }
        }
        return null;
    }

    public void collectAbnormalCleanupInfo2(Bundle bundle) {
        final int userId = 0;
        Pair<IAthenaCallback, String> callbackPair = callbacks.get(userId);
        if (callbackPair != null) {
            IAthenaCallback cb = callbackPair.first;
            if (cb != null) {
                try {
                    cb.collectAbnormalCleanupInfo(bundle);
                } catch (RemoteException e) {
                    // Unlike the other forwarders, a failure here is printed as a stack trace
                    // instead of going to Logger.
                    e.printStackTrace();
                }
            }
        }
    }

    public void reportClearResult2(Bundle result) {
        // The only forwarder keyed by the current user instead of user 0, so it reaches a callback
        // only if one was registered under that user's id.
        final int userId = NativeMethodWrapper.getCurrentUser();
        Pair<IAthenaCallback, String> callbackPair = callbacks.get(userId);
        if (callbackPair != null) {
            IAthenaCallback callback = callbackPair.first;
            if (callback != null) {
                try {
                    callback.reportClearResult(result);
                } catch (RemoteException e) {
                    Logger.errorThrowable("AthenaCallbackManager",
                            "call athena.reportClearResult of userId " + userId, e);
                }
            }
        }
    }

    /**
     * Private, so the holder's INSTANCE, created on the first getInstance call, is the only object
     * of this class.
     */
    private AthenaCallbackManager() {
    }

    private static class InstanceHolder {
        private static final AthenaCallbackManager INSTANCE = new AthenaCallbackManager();
    }
}
