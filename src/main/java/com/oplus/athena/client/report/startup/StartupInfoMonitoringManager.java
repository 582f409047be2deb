/*
 * Turns on restart reporting from the system data-sync service for a limited window and passes
 * each reported batch to StartupStats. The singleton constructor registers sysStateCallback, and
 * initialized records whether that succeeded; startMonitoring does nothing without it.
 * startMonitoring sends the switch-on flag and queues a delayed MSG_MONITORING_STOP, and the
 * main-looper handler then calls stopMonitoring, which sends the switch-off flag. The monitoring
 * flag, guarded by lock, keeps repeated starts within one window from sending the flag or queuing
 * a stop again. Each callback splits the restartInfo strings into per-package, per-uid record
 * queues.
 */
package com.oplus.athena.client.report.startup;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.oplus.datasync.ISysStateChangeCallback;
import com.oplus.datasync.OplusDataSyncManager;

import app.clear.ClearConfigHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.PriorityQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import containers.Emptyable;
import app.util2.Logger;
import app.util.CommonUtils;
import app.util.CollectionUtils;

public class StartupInfoMonitoringManager {
    private static final String PARAM_RESTART_INFO = "restartInfo";
    private static final String PARAM_SWITCH = "startup_monitoring_switch";
    private static final String PREF_KEY_DURATION = "startup_monitoring_duration";

    /**
     * 60,000 ms, or one minute, used when the duration preference is not set.
     */
    private static final long MONITORING_DURATION_DEFAULT = 1 * 60 * 1000;

    private static final String TAG = "AppRestart";
    private static final int MSG_MONITORING_STOP = 1001;

    /**
     * Set only once, by the constructor, to the result of observer registration.
     */
    private final AtomicBoolean initialized = new AtomicBoolean(false);
    private final Object lock = new Object();

    private boolean monitoring = false;
    private MonitorHandler handler;

    /**
     * An empty or missing restart list still becomes an empty container that reaches
     * recordRestarts, which drains the pending clear events even then.
     */
    ISysStateChangeCallback.Stub sysStateCallback = new ISysStateChangeCallback.Stub() {
        @Override
        public void onSysStateChanged(Bundle bundle) {
            if (bundle == null) return;
            ArrayList<String> info = bundle.getStringArrayList(PARAM_RESTART_INFO);
            Emptyable<PriorityQueue<RestartRecord>> infoMap = parseRestartInfo(info);
            StartupStats.getInstance().recordRestarts(infoMap);
        }

    };


    /**
     * 解析重启信息
     *
     * @param restartInfoList 格式 "timestamp#uid#caller#pkg#procName#component#type"
     *
     * @return 按包名和uid分组的重启记录
     */
    private Emptyable<PriorityQueue<RestartRecord>> parseRestartInfo(List<String> restartInfoList) {
        // Example: "5000#10123#com.b#com.a#com.a:push#.Svc#service" gives package com.a, uid
        // 10123, caller com.b, process com.a:push, component .Svc, type service and time 5000.
        Emptyable<PriorityQueue<RestartRecord>> records = new Emptyable<>();
        if (CollectionUtils.isEmpty(restartInfoList)) return records;
        for (String infoRaw : restartInfoList) {
            String[] infoSegments = infoRaw.split("#");
            // The first entry without exactly seven fields ends parsing, so the entries after it
            // are dropped. String.split removes trailing empty fields, so an entry whose type is
            // empty also stops here.
            if (infoSegments.length != 7) return records;
            // The uid must be a decimal integer, because parseInt throws otherwise; a bad
            // timestamp only becomes -1.
            int uid = Integer.parseInt(infoSegments[1]);
            String pkgName = infoSegments[3];
            RestartRecord record = RestartRecord.create(
                    pkgName,
                    infoSegments[4],
                    infoSegments[2],
                    infoSegments[5],
                    infoSegments[6],
                    CommonUtils.parseLongOrDefault(infoSegments[0], -1L)
            );
            // The first record for a package and uid creates its queue, and put stores the queue
            // under that pair.
            PriorityQueue<RestartRecord> subRecords = records.getOrDefault(pkgName, uid, new PriorityQueue<>());
            subRecords.add(record);
            records.put(pkgName, uid, subRecords);
        }
        return records;
    }


    private void stopMonitoring() {
        synchronized (lock) {
            Logger.debugAssert(TAG, "stopMonitoring.");
            // Clearing the flag before the switch-off call lets the next startMonitoring open a
            // fresh window; the result of the update is not checked.
            monitoring = false;
            Bundle bundle = new Bundle();
            bundle.putBoolean(PARAM_SWITCH, false);
            updateAppData2(bundle);
        }
    }

    /**
     * Returns false for a null bundle or for any exception from the sync service, which is logged.
     */
    private boolean updateAppData2(Bundle param) {
        if (param == null) return false;
        try {
            return OplusDataSyncManager.getInstance().updateAppData("Athena", param);
        } catch (Exception e) {
            Logger.errorThrowable(TAG,"updateAppData error: ", e);
        }
        return false;
    }

    public static StartupInfoMonitoringManager getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Returns false when observer registration failed. Also returns false when the switch could
     * not be turned on, in which case monitoring is reset to false and no stop message is queued.
     */
    public boolean startMonitoring() {
        // Without a registered observer no restart data would arrive, so the switch is never
        // turned on.
        if (!initialized.get()) return false;
        synchronized (lock) {
            if (monitoring) {
                Logger.debugIfDebugEnabled(TAG, "already under monitoring.");
                // Returns true without extending the window; the stop queued by the first call
                // still ends it.
                return true;
            }
            Logger.debugAssert(TAG, "startMonitoring.");
            // Set before the update so that concurrent callers see an open window; reset below if
            // the update fails.
            monitoring = true;
            Bundle param = new Bundle();
            param.putBoolean(PARAM_SWITCH, true);
            if (!updateAppData2(param)) {
                Logger.error(TAG, "unable to get restart info.");
                monitoring = false;
                return false;
            }
        }
        // The stop is queued outside the lock. Its delay comes from the duration preference,
        // falling back to one minute.
        Message m = handler.obtainMessage(MSG_MONITORING_STOP);
        long delay = ClearConfigHelper.getInstance().getPrefLong(PREF_KEY_DURATION, MONITORING_DURATION_DEFAULT);
        handler.sendMessageDelayed(m, delay);
        return true;
    }

    public void unregisterObserver() {
        if (!initialized.get()) return;
        try {
            // Any exception from the service is swallowed, and initialized keeps its value.
            OplusDataSyncManager.getInstance().unregisterSysStateChangeObserver("Athena", sysStateCallback);
        } catch (Exception e) {

        }
    }

    private StartupInfoMonitoringManager() {
        // The handler is created before registration, so it is always present when startMonitoring
        // runs.
        this.handler = new MonitorHandler(Looper.getMainLooper());
        try {
            boolean success = OplusDataSyncManager.getInstance().registerSysStateChangeObserver("Athena", sysStateCallback);
            initialized.set(success);
        } catch (Exception e) {
        }
    }

    /**
     * The instance is created on first getInstance, and class initialisation makes that happen
     * once.
     */
    private static class InstanceHolder {
        private static final StartupInfoMonitoringManager instance = new StartupInfoMonitoringManager();
    }

    private final class MonitorHandler extends Handler {
        public MonitorHandler(Looper looper) {
            // The third argument makes the handler's messages asynchronous.
            super(looper, null, true);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_MONITORING_STOP: {
                    stopMonitoring();
                } break;
                default: {
                    // Only MSG_MONITORING_STOP is expected; any other code is just logged.
                    Logger.error(TAG, "invalid message: " + msg.what);
                }
            }
        }
    }

}
