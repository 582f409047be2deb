/*
 * Handles freeze-related events from AppEventBus by posting a task for each one to a single
 * handler thread. start() creates that thread, reads the kill policy into frozenAllowed and
 * schedules SyveFenService's frozen tasks; registerEvents() then subscribes to the seven action
 * codes that onAction switches on. The tasks record launch times, a base time and per-package
 * markers as preferences, refresh FreezeManager's filter list, and start SyveFenService. The
 * auto-freeze task loads prediction data itself only while predictInitialized is false, a flag
 * that AppPredictManager also sets.
 */
package daldelia;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.text.TextUtils;

import com.oplus.athena.client.action.syvefen.services.SyveFenService;
import com.oplus.content.OplusFeatureConfigManager;
import com.oplus.deepthinker.sdk.app.IOplusDeepThinkerManager;
import com.oplus.deepthinker.sdk.app.aidl.proton.appactionpredict.PredictResult;

import app.syvefen.FreezeManager;
import scene.AppEventBus;
import app.frozen.PackageNameUtils;
import app.frozen.PackageStatsUtils;
import app.frozen.stats.FrozenAppReporter;
import app.helper.DeepThinkerClient;
import app.listener.ActionCallback;
import app.util2.Logger;
import athena.core.AthenaContext;

import java.util.List;

/**
 * Singleton that maps dispatcher events to tasks run one at a time, in post order, on the
 * SyveFen handler thread.
 */
public class SyveFenManager implements ActionCallback {
    /**
     * Assigned in start() from AthenaContext's kill policy.
     */
    public static boolean frozenAllowed;
    /**
     * Read from the platform feature config when the class loads.
     */
    public static boolean frozenFeatureEnabled;
    /**
     * Shared with AppPredictManager; once true, AutoFreezeTask skips its own prediction fetch.
     */
    public static boolean predictInitialized;
    private static volatile SyveFenManager instance;
    /**
     * Created on first use inside AutoFreezeTask and reused after that.
     */
    private IOplusDeepThinkerManager deepThinker;
    /**
     * Counts action-1 events since the last screen-off task, and goes back to 0 when it reaches 3.
     */
    private int failCount;
    private Context context;
    private Handler handler;

    static {
        SyveFenManager.predictInitialized = false;
        SyveFenManager.frozenFeatureEnabled = OplusFeatureConfigManager.getInstance()
                .hasFeature("oplus.software.pms_app_frozen");
    }

    /**
     * Captures AthenaContext's context once, at the first getInstance(); later changes there are
     * not seen.
     */
    private SyveFenManager() {
        this.deepThinker = null;
        this.handler = null;
        this.failCount = 0;
        this.context = AthenaContext.peekInstance().getContext();
    }

    public static SyveFenManager getInstance() {
        if (SyveFenManager.instance == null) {
            synchronized (SyveFenManager.class) {
                if (SyveFenManager.instance == null) {
                    SyveFenManager.instance = new SyveFenManager();
                }
            }
        }
        return SyveFenManager.instance;
    }

    private void postPreAppLaunch(final Bundle bundle) {
        this.handler.post(new PreAppLaunchTask(bundle));
    }

    private void postAutoFreezeCheck() {
        this.handler.post(new AutoFreezeTask());
    }

    private void postConfigRefresh() {
        this.handler.post(new ConfigRefreshTask());
    }

    private void postPackageEvent(final Bundle bundle) {
        this.handler.post(new PackageEventTask(bundle));
    }

    private void postConfigListEvent(final Bundle bundle) {
        this.handler.post(new ConfigListTask(bundle));
    }

    // Only every third event starts the screen-off task
    private void onCountedEvent() {
        ++this.failCount;
        if (this.failCount < 3) {
            return;
        }
        this.failCount = 0;
        this.handler.post(new ScreenOffTask());
    }

    private void postBaseTimeInit() {
        this.handler.post(new BaseTimeTask());
    }

    @Override
    public void onAction(final int action, final Bundle bundle) {
        // Builds a handler thread on demand, so events that arrive before start() are still
        // posted.
        if (this.handler == null) {
            final HandlerThread handlerThread = new HandlerThread("SyveFen");
            handlerThread.start();
            this.handler = new Handler(handlerThread.getLooper());
        }
        switch (action) {
            case 13: {
                this.postPreAppLaunch(bundle);
                break;
            }
            case 4: {
                this.postConfigListEvent(bundle);
                break;
            }
            case 10: {
                this.postConfigRefresh();
                break;
            }
            case 11: {
                this.postBaseTimeInit();
                break;
            }
            case 9: {
                this.postPackageEvent(bundle);
                break;
            }
            case 501: {
                this.postAutoFreezeCheck();
                break;
            }
            case 1: {
                this.onCountedEvent();
                break;
            }
            // Any other action code is ignored.
            default: {}
        }
    }

    /**
     * Assigns a new handler even if onAction already built one, so tasks posted afterwards run on
     * this thread.
     */
    public void start() {
        final HandlerThread handlerThread = new HandlerThread("SyveFen");
        handlerThread.start();
        this.handler = new Handler(handlerThread.getLooper());
        SyveFenManager.frozenAllowed = AthenaContext.peekInstance().isPeculiarKillPolicy();
        SyveFenService.scheduleFrozenTasks(this.context, true);
    }

    public void registerEvents() {
        AppEventBus.getInstance().register(this, 10);
        AppEventBus.getInstance().register(this, 13);
        AppEventBus.getInstance().register(this, 4);
        AppEventBus.getInstance().register(this, 11);
        AppEventBus.getInstance().register(this, 9);
        AppEventBus.getInstance().register(this, 501);
        AppEventBus.getInstance().register(this, 1);
    }

    /**
     * Stores the current elapsedRealtime, the time since boot, as the frozen-time preference of
     * the package named by pre_app_pkgname; a null bundle or an empty name writes nothing.
     */
    private class PreAppLaunchTask implements Runnable {
        Bundle bundle;

        PreAppLaunchTask(final Bundle bundle) {
            this.bundle = null;
            this.bundle = bundle;
        }

        @Override
        public void run() {
            if (this.bundle == null) {
                return;
            }
            final String string = this.bundle.getString("pre_app_pkgname");
            if (!TextUtils.isEmpty(string)) {
                PackageNameUtils.putFrozenLongPreference(SyveFenManager.this.context, string,
                        SystemClock.elapsedRealtime());
            }
        }
    }

    /**
     * Starts SyveFenService with screen_off set to true, unlike AutoFreezeTask's plain start.
     */
    private class ScreenOffTask implements Runnable {
        @Override
        public void run() {
            final Intent intent = new Intent();
            intent.setClass(SyveFenManager.this.context, SyveFenService.class);
            intent.putExtra("screen_off", true);
            SyveFenManager.this.context.startService(intent);
        }
    }

    private class BaseTimeTask implements Runnable {
        @Override
        public void run() {
            // All three must hold: a nonzero network type, automatic time turned on, and a stored
            // base_time of -1. Any other stored value blocks the write, so once base_time is set
            // it is not overwritten here.
            if ((PackageStatsUtils.getNetworkType(SyveFenManager.this.context) != 0)
                    && (PackageStatsUtils.isAutoTimeEnabled(SyveFenManager.this.context))
                    && PackageNameUtils.getLongPreference(SyveFenManager.this.context, "base_time") == -1L) {
                PackageNameUtils.putLongPreference(SyveFenManager.this.context, "base_time",
                        System.currentTimeMillis());
            }
        }
    }

    private class PackageEventTask implements Runnable {
        Bundle bundle;

        PackageEventTask(final Bundle bundle) {
            this.bundle = new Bundle();
            this.bundle = bundle;
        }

        @Override
        public void run() {
            String string = null;
            try {
                // A null bundle makes getString throw; the exception is swallowed and string stays
                // null, which the empty check below skips.
                string = this.bundle.getString("package_name", "");
            } catch (Exception ex) {
            }
            if ((!TextUtils.isEmpty(string))
                    && SyveFenManager.this.context != null) {
                PackageNameUtils.putPredictFrozenTimePreference(SyveFenManager.this.context,
                        string, -1L);
            }
        }
    }

    private class AutoFreezeTask implements Runnable {
        @Override
        public void run() {
            // Nothing runs, not even the service start, while the app-disable switch is off.
            if (!FreezeManager.getInstance().isAppDisableSwitchOn(SyveFenManager.this.context)) {
                return;
            }
            // The flag is set only when the fetch finishes without throwing, so a failed fetch is
            // tried again on the next auto-freeze event; a null result still counts as done.
            if (!SyveFenManager.predictInitialized) {
                try {
                    if (SyveFenManager.this.deepThinker == null) {
                        SyveFenManager.this.deepThinker = DeepThinkerClient
                                .getInstance(SyveFenManager.this.context).getDeepThinkerManager();
                    }
                    final PredictResult appPredictResult = SyveFenManager.this.deepThinker
                            .getAppPredictResult("com.oplus.athena");
                    Logger.info("SyveFen.Settings", "get app frozen predict map as auto freeze from ai: " + appPredictResult);
                    if (appPredictResult != null) {
                        Logger.info("SyveFen.Settings", "TimeInterval: " + appPredictResult.getPredictTime());
                        Logger.info("SyveFen.Settings", "getPredictMap: " + appPredictResult.getPackages());
                        PackageNameUtils.putLongPreference(SyveFenManager.this.context,
                                "time_interval", appPredictResult.getPredictTime());
                        PackageNameUtils.savePredictMap(SyveFenManager.this.context, appPredictResult);
                    }
                    SyveFenManager.predictInitialized = true;
                } catch (Exception ex) {
                    Logger.debugAssert("SyveFen", "get predict data error: " + ex);
                } catch (NoSuchMethodError ex2) {
                    Logger.debugAssert("SyveFen", "get predict data error: " + ex2);
                }
            }
            // The service is started whether or not the fetch above succeeded.
            final Intent intent = new Intent();
            intent.setClass(SyveFenManager.this.context, SyveFenService.class);
            SyveFenManager.this.context.startService(intent);
            FreezeManager.getInstance();
            // Details are uploaded only when the auto-frozen period is above 60; a period of
            // exactly 60 uploads nothing.
            if (FreezeManager.getAutoFrozenPeriod(SyveFenManager.this.context)
                    > 60L) {
                FrozenAppReporter.uploadFrozenDetails(SyveFenManager.this.context);
            }
        }
    }

    private class ConfigListTask implements Runnable {
        Bundle bundle;

        ConfigListTask(final Bundle bundle) {
            this.bundle = new Bundle();
            this.bundle = bundle;
        }

        @Override
        public void run() {
            // Only a data list that contains sys_syvefen_config_list triggers a refresh; a null
            // bundle or a missing list is ignored.
            if (this.bundle == null) {
                return;
            }
            final List stringArrayList = this.bundle.getStringArrayList("data");
            if (stringArrayList == null) {
                return;
            }
            if (stringArrayList.contains("sys_syvefen_config_list")) {
                FreezeManager.getInstance().updateFilterList(SyveFenManager.this.context);
            }
        }
    }

    /**
     * Refreshes the filter list every time, unlike ConfigListTask, which checks the data list
     * first.
     */
    private class ConfigRefreshTask implements Runnable {
        @Override
        public void run() {
            FreezeManager.getInstance().updateFilterList(SyveFenManager.this.context);
        }
    }
}
