/*
 * Keeps at most one IAthenaKillCallback per caller name and sends each list of clean-up Bundles to
 * all of them. Callbacks and death recipients live in separate maps, each behind its own lock.
 * Registering stores the callback first, then links a death recipient to its binder, so that a
 * dead client's entries get removed. Unregistering removes the callback, then drops the recipient
 * entry once no callback remains for that caller.
 */
package app.athena.notify;

import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.ArrayMap;

import com.android.internal.annotations.GuardedBy;
import com.oplus.app.IAthenaKillCallback;

import app.util.CollectionUtils;
import app.util2.Logger;

import java.util.List;
import java.util.Map;

/**
 * notify to all callbacks when athena kill apps
 */
public class AthenaNotifier {

  /**
   * callbackLock guards callbacks and recipientLock guards deathRecipients. No method here holds
   * both locks at once.
   */
  private final Object callbackLock = new Object();

  @GuardedBy("mCallbackLock")
  private final Map<String, IAthenaKillCallback> callbacks = new ArrayMap<>();
  private final Object recipientLock = new Object();

  @GuardedBy("mRecipientLock")
  private final Map<String, CallerDeathRecipient> deathRecipients = new ArrayMap<>();

  /**
   * When the client's binder dies, this removes both the callback and the recipient entry that are
   * keyed by its caller name.
   */
  final class CallerDeathRecipient implements IBinder.DeathRecipient {

    final String caller;

    CallerDeathRecipient(String caller) {
      this.caller = caller;
      Logger.debugAssert("AthenaNotifier", "New death recipient: " + this + " for caller: " + caller);
    }

    @Override
    public void binderDied() {
      Logger.debugAssert("AthenaNotifier", "Death received in: " + this + " for caller " + caller);
      if (!TextUtils.isEmpty(caller)) {
        removeCallback(caller);
        removeDeathRecipient(caller);
      }
    }
  }

  AthenaNotifier() {
  }

  /**
   * The map is keyed by caller name, so registering again with the same name replaces the earlier
   * callback.
   */
  private void putCallback(String caller, IAthenaKillCallback callback) {
    synchronized (callbackLock) {
      callbacks.put(caller, callback);
    }
    Logger.debugAssert("AthenaNotifier",
        "add callback success, c= " + caller + ", cb= " + callback);
  }

  /**
   * Returns early if the callback is already gone, for example if it was removed between
   * putCallback and this call. It keeps at most one recipient per caller name.
   */
  private void linkDeathRecipient(String caller, IAthenaKillCallback callback) {
    if (!hasCallback(caller)) {
      Logger.debugAssert("AthenaNotifier", "the caller: " + caller + " has not registered callback");
      return;
    }
    synchronized (recipientLock) {
      CallerDeathRecipient recipient = deathRecipients.get(caller);
      if (recipient != null) {
        Logger.debugAssert("AthenaNotifier", "already add death recipient for caller: " + caller);
        return;
      }
      recipient = new CallerDeathRecipient(caller);
      try {
        callback.asBinder().linkToDeath(recipient, 0);
        // The recipient is recorded only after linkToDeath succeeds. If linking fails, nothing is
        // stored, so a later registration tries again.
        deathRecipients.put(caller, recipient);
        Logger.debugAssert("AthenaNotifier",
            "add death recipient success, c= " + caller + ", recipient= " + recipient);
      } catch (Exception e) {
        Logger.errorThrowable("AthenaNotifier", "failed to link: ", e);
      }
    }
  }

  private void removeDeathRecipient(String caller) {
    synchronized (recipientLock) {
      deathRecipients.remove(caller);
    }
    Logger.debugAssert("AthenaNotifier",
        "remove death recipient success, c= " + caller);
  }

  /**
   * A RemoteException is logged and swallowed, so one failing client does not stop delivery to the
   * remaining callbacks.
   */
  private static void notifyCleanup(List clearResultList, IAthenaKillCallback callback) {
    try {
      callback.onAthenaCleanup(clearResultList);
    } catch (RemoteException e) {
      Logger.error("AthenaNotifier", "onAthenaKilled error.");
    }
  }

  private void removeCallback(String caller) {
    synchronized (callbackLock) {
      callbacks.remove(caller);
    }
    Logger.debugAssert("AthenaNotifier",
        "remove callback success, c= " + caller);
  }

  private void unlinkIfNoCallback(String caller) {
    if (hasCallback(caller)) {
      Logger.debugAssert("AthenaNotifier", "the callback of this caller: "
          + caller + " still exists");
      return;
    }
    removeDeathRecipient(caller);
  }

  boolean hasCallback(String caller) {
    synchronized (callbackLock) {
      return callbacks.containsKey(caller);
    }
  }

  /**
   * Delivers to every callback while holding callbackLock, so registrations and removals wait
   * until the loop ends. Every callback receives the same list instance.
   */
  void dispatchCleanup(List<Bundle> clearResultList) {
    synchronized (callbackLock) {
      if (CollectionUtils.isMapEmpty(callbacks)) {
        Logger.debugAssert("AthenaNotifier", "callbackMap is empty.");
        return;
      }
      callbacks.values()
          .forEach(iAthenaKillCallback -> notifyCleanup(clearResultList, iAthenaKillCallback));
    }
  }

  void registerCallback(String caller, IAthenaKillCallback callback) {
    // A null or empty caller, or a null callback, is ignored without any error.
    if (TextUtils.isEmpty(caller) || callback == null) {
      return;
    }
    putCallback(caller, callback);
    linkDeathRecipient(caller, callback);
  }

  void unregisterCallback(String caller, IAthenaKillCallback callback) {
    if (TextUtils.isEmpty(caller) || callback == null) {
      return;
    }
    // The callback is removed first, so unlinkIfNoCallback sees no callback and drops the
    // recipient entry.
    removeCallback(caller);
    unlinkIfNoCallback(caller);
  }
}
