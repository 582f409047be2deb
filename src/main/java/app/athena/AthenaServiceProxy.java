/*
 * Forwards calls from this process to the system service registered as "athenaservice", giving one
 * static entry point per service method. Each public method calls ensureServiceBound before
 * touching the service. That method looks up the binder on demand, wraps it in the IAthenaService
 * stub, and links a death recipient that clears the shared static reference so the next call binds
 * again. If binding fails or the remote call throws, the error is logged and a fallback is
 * returned instead of an exception: an empty list or map, null, -1, false, or nothing for void
 * methods. Callers therefore cannot tell an unavailable service from an empty or negative answer.
 */
package app.athena;

import android.app.ApplicationExitInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.ArrayMap;

import com.oplus.app.IAthenaExitInfoCallback;
import com.oplus.app.IAthenaKillCallback;
import com.oplus.app.IAthenaService;
import com.oplus.app.IStateCallback;
import com.oplus.app.PackageStateInfo;
import com.oplus.app.athena.IAthenaCallback;

import app.helper.NativeMethodWrapper;
import app.util2.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AthenaServiceProxy {
    /**
     * Shared binder proxy for all methods; null means not yet bound or the service died, and the
     * next public call then tries to bind again.
     */
    private static IAthenaService service;
    /**
     * Counts bind attempts made while no proxy is held, over the whole process lifetime. It is
     * never reset, so attempts after a service death also count toward the cap.
     */
    private static int retryCount;

    /**
     * Runs from the death recipient linked in ensureServiceBound. Dropping the reference here is
     * what makes the next proxy call look the service up again instead of using a dead proxy.
     */
    private static void clearServiceReference() {
        service = null;
    }

    /**
     * Returns true only when a proxy is held or was just bound and linked. The cap is checked
     * before the increment, so counter values 0 through 1000 each allow one lookup, 1001 in total;
     * after that every call logs and returns false without trying.
     */
    private static boolean ensureServiceBound() {
        if (service != null) {

            return true;
        }

        if (retryCount > 1000) {
            Logger.debugAssert("AthenaServiceProxy", "AthenaService not found, max try times");
            return false;
        }
        // Incremented even when the lookup below fails, so repeated calls while the service is
        // absent use up the budget.
        retryCount++;

        long startTime = SystemClock.uptimeMillis();
        IBinder binder = NativeMethodWrapper.getService("athenaservice");
        // A missing service gives a null binder, and the generated asInterface returns null for
        // it, which the check below turns into false.
        service = IAthenaService.Stub.asInterface(binder);
        if (service == null) {

            return false;
        }
        try {
            // Without this link a dead service would leave a stale proxy, and every later call
            // would throw and fall back; the recipient resets the reference so binding is retried.
            service.asBinder().linkToDeath(() -> {
                AthenaServiceProxy.clearServiceReference();
            }, 0);
        } catch (RemoteException e) {
            Logger.errorThrowable("AthenaServiceProxy", "athenaservice is died", e);
            service = null;
            return false;
        }
        long endTime = SystemClock.uptimeMillis();

        // Logs how long the lookup and link took, in uptime milliseconds.
        Logger.debugAssert("AthenaServiceProxy", "spend " + (endTime - startTime) + " to link athenaservice");
        return true;
    }

    /**
     * On failure a fresh empty ArrayList is returned, never null, so callers can iterate the
     * result without a null check.
     */
    public static List<String> getActiveAppList() {

        if (!ensureServiceBound()) {
            return new ArrayList<>();
        }

        try {
            return service.getActiveAppList();
        } catch (Exception e) {
            Logger.errorThrowable("AthenaServiceProxy", "failed to call athenaservice", e);
            return new ArrayList<>();
        }
    }

    /**
     * currentUser is passed through unchanged; failures give an empty list, as with the other list
     * getters.
     */
    public static List<Bundle> getAthenaCleanupInfo(boolean currentUser) {

        if (!ensureServiceBound()) {
            return new ArrayList<>();
        }

        try {
            return service.getAthenaCleanupInfo(currentUser);
        } catch (Exception e) {
            Logger.errorThrowable("AthenaServiceProxy", "failed to call athenaservice", e);
            return new ArrayList<>();
        }
    }

    /**
     * Any failure returns an empty ArrayMap rather than null, so lookups on the result stay safe
     * for callers.
     */
    public static Map<PackageStateInfo, List<Integer>> getPackageWithStates(List<PackageStateInfo> packageInfos) {

        if (!ensureServiceBound()) {
            return new ArrayMap<>();
        }

        try {
            return service.getPackageWithStates(packageInfos);
        } catch (Exception e) {
            Logger.errorThrowable("AthenaServiceProxy", "failed to call athenaservice", e);
            return new ArrayMap<>();
        }
    }

    public static List<PackageStateInfo> getPackages(int state) {

        if (!ensureServiceBound()) {
            return new ArrayList<>();
        }

        try {
            return service.getPackages(state);
        } catch (Exception e) {
            Logger.errorThrowable("AthenaServiceProxy", "failed to call athenaservice", e);
            return new ArrayList<>();
        }
    }

    /**
     * Unlike most list and map getters in this class, both failure paths return null here, so
     * callers must null-check the result.
     */
    public static Map<String, Map<Integer, Integer>> getPssData(List<String> packages) {

        if (!ensureServiceBound()) {
            return null;
        }

        try {
            return service.getPssData(packages);
        } catch (Exception e) {
            Logger.errorThrowable("AthenaServiceProxy", "failed to call athenaservice", e);
            return null;
        }
    }

    public static Map<Integer, List<PackageStateInfo>> getStateWithPackages(List<Integer> states) {

        if (!ensureServiceBound()) {
            return new ArrayMap<>();
        }

        try {
            return service.getStateWithPackages(states);
        } catch (Exception e) {
            Logger.errorThrowable("AthenaServiceProxy", "failed to call athenaservice", e);
            return new ArrayMap<>();
        }
    }

    /**
     * packageName and userId go to the service unchanged; an unbound service or a thrown call
     * gives an empty list.
     */
    public static List<Integer> getStates(String packageName, int userId) {

        if (!ensureServiceBound()) {
            return new ArrayList<>();
        }

        try {
            return service.getStates(packageName, userId);
        } catch (Exception e) {
            Logger.errorThrowable("AthenaServiceProxy", "failed to call athenaservice", e);
            return new ArrayList<>();
        }
    }

    public static List<String> getWhiteList(int userId) {

        if (!ensureServiceBound()) {
            return new ArrayList<>();
        }

        try {
            return service.getWhiteList(userId);
        } catch (Exception e) {
            Logger.errorThrowable("AthenaServiceProxy", "failed to call athenaservice", e);
            return new ArrayList<>();
        }
    }

    /**
     * One-way notification: when the service is unavailable or the call throws, nothing reaches
     * the caller beyond the log entry.
     */
    public static void notifyParsedReady(final String packageName, final String activityName,
                                         final boolean isMainActivity) {
        if (!ensureServiceBound()) {
            return;
        }

        try {
            service.onParsedReady(packageName, activityName, isMainActivity);
        } catch (Exception e) {
            Logger.errorThrowable("AthenaServiceProxy",
                    "onParsedReady: failed to call athenaservice", e);
        }
    }

    /**
     * False covers three cases that are not told apart: the service could not be bound, the call
     * threw, or the service itself returned false.
     */
    public static boolean registerAthenaCallback(IAthenaCallback callback, String packageName) {
        if (!ensureServiceBound()) {
            return false;
        }

        try {
            return service.registerAthenaCallback(callback, packageName);
        } catch (Exception e) {
            Logger.errorThrowable("AthenaServiceProxy", "failed to call athenaservice", e);
            return false;
        }
    }

    /**
     * Takes the same callback type as registerAthenaKillInfo but calls a different service method;
     * unregister through unregisterAthenaInfoCallback, not unregisterAthenaKillInfo.
     */
    public static void registerAthenaInfoCallback(
            com.oplus.app.IAthenaKillCallback callback, String packageName) {

        if (!ensureServiceBound()) {
            return;
        }

        try {
            service.registerAthenaInfoCallback(callback, packageName);
        } catch (Exception e) {
            Logger.errorThrowable("AthenaServiceProxy", "failed to call athenaservice", e);
        }
    }
    
    /**
     * Pairs with unregisterAthenaKillInfo; both forward the callback and package name unchanged.
     */
    public static void registerAthenaKillInfo(IAthenaKillCallback callback, String packageName) {
        if (!ensureServiceBound()) {
            return;
        }

        try {
            service.registerAthenaKillInfo(callback, packageName);
        } catch (Exception e) {
            Logger.errorThrowable("AthenaServiceProxy", "failed to call athenaservice", e);
        }
    }

    public static void unregisterAthenaInfoCallback(
            com.oplus.app.IAthenaKillCallback callback, String packageName) {

        if (!ensureServiceBound()) {
            return;
        }

        try {
            service.unregisterAthenaInfoCallback(callback, packageName);
        } catch (Exception e) {
            Logger.errorThrowable("AthenaServiceProxy", "failed to call athenaservice", e);
        }
    }

    public static void unregisterAthenaKillInfo(IAthenaKillCallback callback, String packageName) {
        if (!ensureServiceBound()) {
            return;
        }

        try {
            service.unregisterAthenaKillInfo(callback, packageName);
        } catch (Exception e) {
            Logger.errorThrowable("AthenaServiceProxy", "failed to call athenaservice", e);
        }
    }

    /**
     * All six arguments go through unchanged. -1 is also the fallback when binding or the call
     * fails, so a caller cannot separate that from a -1 the service returns.
     */
    public static int athenaKill2(
            int uid, int pid, String pkg, int level, int flag, int clearType) {

        if (!ensureServiceBound()) {
            return -1;
        }

        try {
            return service.athenaKill2(uid, pid, pkg, level, flag, clearType);
        } catch (Exception e) {
            Logger.errorThrowable("AthenaServiceProxy", "failed to call athenaservice", e);
            return -1;
        }
    }

    /**
     * False doubles as the failure value, so an unavailable service reads the same as a negative
     * answer.
     */
    public static boolean enoughStorageSpace() {

        if (!ensureServiceBound()) {
            return false;
        }

        try {
            return service.enoughStorageSpace();
        } catch (Exception e) {
            Logger.errorThrowable("AthenaServiceProxy", "failed to call athenaservice", e);
            return false;
        }
    }

    /**
     * stateType, key and states are forwarded as given; failures return an empty list.
     */
    public static List<Integer> getInterestedStates(String stateType, int key, List<Integer> states) {
        if (!ensureServiceBound()) {
            return new ArrayList<>();
        }

        try {
            return service.getInterestedStates(stateType, key, states);
        } catch (Exception e) {
            Logger.errorThrowable("AthenaServiceProxy", "failed to call athenaservice", e);
            return new ArrayList<>();
        }
    }

    /**
     * False is returned both when the service rejects the config and when it cannot be reached.
     */
    public static boolean putPluginConfig(final Bundle config) {
        if (!ensureServiceBound()) {
            return false;
        }

        try {
            return service.putPluginConfig(config);
        } catch (Exception e) {
            Logger.errorThrowable("AthenaServiceProxy", "failed to call athenaservice", e);
            return false;
        }
    }

    /**
     * Same fallback as getStateWithPackages: an empty ArrayMap on any failure.
     */
    public static Map<Integer, List<PackageStateInfo>> getAllStateWithPackages() {
        if (!ensureServiceBound()) {
            return new ArrayMap<>();
        }

        try {
            return service.getAllStateWithPackages();
        } catch (Exception e) {
            Logger.errorThrowable("AthenaServiceProxy", "failed to call athenaservice", e);
            return new ArrayMap<>();
        }
    }

    public static boolean isProcStatsFeatureEnable() {
        if (!ensureServiceBound()) {
            return false;
        }

        try {
            return service.isProcStatsFeatureEnable();
        } catch (Exception e) {
            Logger.errorThrowable("AthenaServiceProxy", "failed to call athenaservice", e);
            return false;
        }
    }

    /**
     * The bundle is passed as is; failures are only logged, so the caller gets no sign the update
     * was lost.
     */
    public static void updateAppExitTrackerParams(final Bundle bundle) {
        if (!ensureServiceBound()) {
            return;
        }

        try {
             service.updateAppExitTrackerParams(bundle);
        } catch (Exception e) {
            Logger.errorThrowable("AthenaServiceProxy", "failed to call athenaservice", e);
        }
    }

    public static List<ApplicationExitInfo> getHistoryAppExitInfoList() {
        if (!ensureServiceBound()) {
            return new ArrayList<>();
        }

        try {
            return service.getHistoryAppExitInfoList();
        } catch (Exception e) {
            Logger.errorThrowable("AthenaServiceProxy", "failed to call athenaservice", e);
            return new ArrayList<>();
        }
    }

    /**
     * False is returned when binding fails, when the call throws, or when the service returns
     * false.
     */
    public static boolean registerAthenaExitInfoCallback(final IAthenaExitInfoCallback callback) {
        if (!ensureServiceBound()) {
            return false;
        }

        try {
            return service.registerAthenaExitInfoCallback(callback);
        } catch (Exception e) {
            Logger.errorThrowable("AthenaServiceProxy", "failed to call athenaservice", e);
            return false;
        }
    }

    /**
     * Takes no callback argument, so it cannot pick out one particular callback from this side.
     */
    public static void unregisterAthenaExitInfoCallback() {
        if (!ensureServiceBound()) {
            return;
        }

        try {
            service.unregisterAthenaExitInfoCallback();
        } catch (Exception e) {
            Logger.errorThrowable("AthenaServiceProxy", "failed to call athenaservice", e);
        }
    }

    /**
     * reasons, callback and pkgName are passed unchanged; unRegisterStateChangedCallback takes the
     * same triple, while removeAllRegisterStateChangedCallback drops registrations by package name
     * alone.
     */
    public static void registerStateChangedCallback(final List<Integer> reasons,
                                                    final com.oplus.app.IStateCallback callback,
                                                    final String pkgName) {
        if (!ensureServiceBound()) return;

        try {
            service.registerStateChangedCallback(reasons, callback, pkgName);
        } catch (Exception e) {
            Logger.errorThrowable("AthenaServiceProxy", "failed to call athenaservice", e);
        }
    }

    public static void unRegisterStateChangedCallback(final List<Integer> reasons,
                                                      final com.oplus.app.IStateCallback callback,
                                                      final String pkgName) {
        if (!ensureServiceBound()) return;

        try {
            service.unRegisterStateChangedCallback(reasons, callback, pkgName);
        } catch (Exception e) {
            Logger.errorThrowable("AthenaServiceProxy", "failed to call athenaservice", e);
        }
    }
    
    public static void removeAllRegisterStateChangedCallback(final String pkgName) {
        if (!ensureServiceBound()) return;

        try {
            service.removeAllRegisterStateChangedCallback(pkgName);
        } catch (Exception e) {
            Logger.errorThrowable("AthenaServiceProxy", "failed to call athenaservice", e);
        }
    }

    /**
     * A null bundle returns before ensureServiceBound, so it neither contacts the service nor uses
     * a bind attempt. A non-null bundle is forwarded to the service's clearProcess method.
     */
    public static void handleIntentExtras(final Bundle bundle) {
        if (bundle == null) return;
        if (!ensureServiceBound()) return;
        try {
            service.clearProcess(bundle);
        } catch (Exception e) {
            Logger.errorThrowable("AthenaServiceProxy", "failed to call athenaservice", e);
        }
    }

    public static void updateAppList(final List<String> apps) {
        if (!ensureServiceBound()) return;
        try {
            service.updateAppList(apps);
        } catch (Exception e) {
            Logger.errorThrowable("AthenaServiceProxy", "failed to call athenaservice", e);
        }
    }

    /**
     * The catch block falls through to the shared null return below instead of returning inside
     * it; the result is the same.
     */
    public static String getClearParamInfo(int userId) {
        if (!ensureServiceBound()) {
            return null;
        }
        try {
            return service.getClearParamInfo(userId);
        } catch (Exception e) {
            Logger.errorThrowable("AthenaServiceProxy", "failed to call athenaservice", e);
        }
        return null;
    }

    /**
     * False covers both a negative answer and any failure to reach the service.
     */
    public static boolean isRecentlyUsedApp(String pkgName) {
        if (!ensureServiceBound()) return false;
        try {
            return service.isRecentlyUsedApp(pkgName);
        } catch (Exception e) {
            Logger.errorThrowable("AthenaServiceProxy", "failed to call athenaservice", e);
        }
        return false;
    }

    /**
     * -1 on an unbound service or a failed call; it cannot be told apart from a -1 returned by the
     * service.
     */
    public static int getType(String packageName) {
        if (!ensureServiceBound()) return -1;
        try {
            return service.getType(packageName);
        } catch (Exception e) {
            Logger.errorThrowable("AthenaServiceProxy", "failed to call athenaservice", e);
        }
        return -1;
    }

    /**
     * Returns null when the service is unavailable or the call throws.
     */
    public static String getSupportFeatureVersion(String featureName) {
        if (!ensureServiceBound()) return null;
        try {
            return service.getSupportFeatureVersion(featureName);
        } catch (Exception e) {
            Logger.errorThrowable("AthenaServiceProxy", "failed to call athenaservice", e);
        }
        return null;
    }

    /**
     * gear is passed through unchanged; -1 marks failure, as in the other int getters.
     */
    public static int getNandSwapDefaultGear(int gear) {
        if (!ensureServiceBound()) return -1;
        try {
            return service.getNandSwapDefaultGear(gear);
        } catch (Exception e) {
            Logger.errorThrowable("AthenaServiceProxy", "failed to call athenaservice", e);
        }
        return -1;
    }

    /**
     * -1 when binding fails or the call throws.
     */
    public static int getNandSwapCurrentSwapSize() {
        if (!ensureServiceBound()) return -1;
        try {
            return service.getNandSwapCurrentSwapSize();
        } catch (Exception e) {
            Logger.errorThrowable("AthenaServiceProxy", "failed to call athenaservice", e);
        }
        return -1;
    }

    /**
     * Falls back to an empty list rather than null, as with the other list getters.
     */
    public static List<String> getNandSwapGearRange(int level) {
        if (!ensureServiceBound()) return new ArrayList<>();
        try {
            return service.getNandSwapGearRange(level);
        } catch (Exception e) {
            Logger.errorThrowable("AthenaServiceProxy", "failed to call athenaservice", e);
        }
        return new ArrayList<>();
    }
}
