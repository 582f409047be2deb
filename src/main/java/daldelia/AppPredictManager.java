/*
 * Lazily created singleton that keeps the stored app-prediction data for one package up to date.
 * start() takes the context, starts a handler thread, builds a content observer on it, and
 * registers a permission-guarded receiver whose startup broadcast builds the observer if none
 * exists yet. The observer is registered only for the system user. When the one exact provider URI
 * changes, it fetches the prediction result from the DeepThinker manager and saves its interval
 * and package map as preferences. A fetch that does not throw sets
 * SyveFenManager.predictInitialized, which lets SyveFenManager's auto-freeze task skip its own
 * fetch.
 */
package daldelia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.oplus.deepthinker.sdk.app.IOplusDeepThinkerManager;
import com.oplus.deepthinker.sdk.app.aidl.proton.appactionpredict.PredictResult;

import app.frozen.PackageNameUtils;
import app.helper.DeepThinkerClient;
import app.util2.Logger;
import athena.core.AthenaContext;

public class AppPredictManager {
    private static volatile AppPredictManager instance;
    /**
     * Makes each fetch-and-save run alone, so two refreshes cannot interleave their preference
     * writes.
     */
    private final Object predictLock;
    private final BroadcastReceiver startupReceiver;
    /**
     * Guards the lazy creation of deepThinkerManager.
     */
    private final Object managerLock;
    private Handler handler;
    private Context context;
    private IOplusDeepThinkerManager deepThinkerManager;
    private PredictContentObserver observer;

    private AppPredictManager() {
        this.predictLock = new Object();
        this.managerLock = new Object();
        this.handler = null;
        this.context = null;
        this.deepThinkerManager = null;
        this.startupReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                // Only this action is handled; ensureObserver builds nothing if an observer
                // already exists, and does nothing while start() has not set the handler.
                if (TextUtils.equals(intent.getAction(),
                        "oplus.intent.action.DEEPTHINKER_EVENTFOUNTAIN_STARTUP")) {
                    AppPredictManager.this.ensureObserver(AppPredictManager.this.handler);
                }
            }
        };
    }

    /**
     * Fetched from DeepThinkerClient once and then reused; if that returns null, the next call
     * asks again.
     */
    private IOplusDeepThinkerManager getDeepThinkerManager() {
        synchronized (this.managerLock) {
            if (this.deepThinkerManager == null) {
                this.deepThinkerManager = DeepThinkerClient.getInstance(this.context)
                        .getDeepThinkerManager();
            }
            return this.deepThinkerManager;
        }
    }

    /**
     * Double-checked locking on the volatile field creates a single instance even when threads
     * race on the first call.
     */
    public static AppPredictManager getInstance() {
        if (AppPredictManager.instance == null) {
            synchronized (AppPredictManager.class) {
                if (AppPredictManager.instance == null) {
                    AppPredictManager.instance = new AppPredictManager();
                }
            }
        }
        return AppPredictManager.instance;
    }

    private void ensureObserver(final Handler handler) {
        if (handler == null) {
            return;
        }
        if (this.observer == null) {
            this.observer = new PredictContentObserver(handler);
        }
    }

    /**
     * A null result still marks prediction as initialized; only an exception or NoSuchMethodError
     * from the SDK leaves the flag unchanged, so a later change notification can retry.
     */
    private void refreshPredictResult() {
        try {
            final PredictResult appPredictResult;
            synchronized (this.predictLock) {
                appPredictResult = getDeepThinkerManager()
                        .getAppPredictResult("com.oplus.safecenter");
                if (appPredictResult != null) {
                    Logger.debugAssert("AppPredictManager", "TimeInterval: " + appPredictResult.getPredictTime());
                    Logger.debugAssert("AppPredictManager", "getPredictMap: " + appPredictResult.getPackages());
                    PackageNameUtils.putLongPreference(this.context, "time_interval",
                            appPredictResult.getPredictTime());
                    PackageNameUtils.savePredictMap(this.context, appPredictResult);
                }
            }
            SyveFenManager.predictInitialized = true;
        } catch (Exception | NoSuchMethodError ex2) {
            Logger.debugAssert("AppPredictManager", "get predict data error: " + ex2);
        }
    }

    /**
     * The context and handler set here are what ensureObserver and the observer's registration
     * depend on. Only senders holding the given permission can reach startupReceiver.
     */
    public void start() {
        this.context = AthenaContext.peekInstance().getContext();
        final HandlerThread handlerThread = new HandlerThread("app_predict_manager_t");
        handlerThread.start();
        this.handler = new Handler(handlerThread.getLooper());
        this.ensureObserver(this.handler);
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("oplus.intent.action.DEEPTHINKER_EVENTFOUNTAIN_STARTUP");
        this.context.registerReceiver(this.startupReceiver, intentFilter,
                "com.oplus.permission.safe.AI_APP", null);
    }

    public void stop() {
        if (this.observer != null) {
            this.observer.unregister();
        }
        if (this.context != null) {
            this.context.unregisterReceiver(this.startupReceiver);
        }
    }

    private final class PredictContentObserver extends ContentObserver {
        public PredictContentObserver(final Handler handler) {
            super(handler);
            // On a secondary user nothing is registered, so onChange never fires and no refresh
            // happens.
            if (AthenaContext.peekInstance().getUserManager().isSystemUser()) {
                try {
                    AppPredictManager.this.context.getContentResolver().registerContentObserver(
                            Uri.parse(
                                    "content://com.oplus.deepthinker.provider.feature/appunuse/com.oplus.safecenter"),
                            true, this);
                } catch (Exception e) {
                    Logger.errorThrowable("AppPredictManager", "unable to register content observer: ", e);
                }
            } else {
                Logger.warn("AppPredictManager", "No provider registration under sub-user.");
            }
        }

        private void unregister() {
            if (AppPredictManager.this.context != null) {
                AppPredictManager.this.context.getContentResolver().unregisterContentObserver(this);
            }
        }

        @Override
        public void onChange(final boolean b, final Uri uri) {
            Logger.debugAssert("AppPredictManager", "AppPredictContentObserver: onChange " + uri);
            if (uri == null) {
                return;
            }
            if (uri.toString().equals(
                    "content://com.oplus.deepthinker.provider.feature/appunuse/com.oplus.safecenter")) {
                AppPredictManager.this.refreshPredictResult();
            }
        }
    }
}
