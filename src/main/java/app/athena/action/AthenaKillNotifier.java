/*
 * Keeps remote kill callbacks keyed by caller id and sends them two kinds of notice:
 * clear-parameter changes and app-kill records. notifyAppKilled flattens a ClearRecord into
 * pkg#uid#kill or pkg#uid#forcestop strings and delivers them with the clear type in one Bundle.
 * Every access to the map is synchronized on it, and callbacks are invoked while that lock is
 * held, so a slow callback delays registration and other notifications; calls of 1000 ms or more
 * are logged. getConfigValue serves the current thresholds as strings.
 */
package app.athena.action;

import android.os.Bundle;
import android.os.RemoteException;
import android.util.ArrayMap;
import android.util.SparseArray;

import app.clear.ClearConfigHelper;
import app.util.CollectionUtils;
import app.util2.Logger;
import com.oplus.app.IAthenaKillCallback;
import com.oplus.app.athena.ClearRecord;

import java.util.ArrayList;
import java.util.Map;

/**
 * 清理回调通知
 */
public class AthenaKillNotifier {

    /**
     * Keyed by callerId, so registering the same id again replaces the earlier callback.
     */
    private final Map<String, IAthenaKillCallback> callbacks = new ArrayMap<>();

    private static class NotifierHolder {
        private static final AthenaKillNotifier instance = new AthenaKillNotifier();
    }

    public static AthenaKillNotifier getInstance() {
        return NotifierHolder.instance;
    }

    /**
     * 获取调速的配置数值
     *
     * @param type 调速策略的类型
     * @return 返回字符串类型的调速策略数值
     */
    public String getConfigValue(int type) {
        // Type 1 returns the clear threshold alone; type 27 joins kill threshold and minimum task
        // count, e.g. 4096 and 5 give "4096,5"; any other type yields null.
        if (type == 1) {
            return String.valueOf(ClearConfigHelper.getInstance().getClearThresholdRam());
        }

        if (type == 27) {
            int ram = ClearConfigHelper.getInstance().getKillThresholdRam();
            int task = ClearConfigHelper.getInstance().getKillMinTasks();
            return ram + "," + task;
        }
        Logger.debugAssert("AthenaKillNotifier", "invalid type " + type);

        return null;
    }

    /**
     * 调速参数监听器回调
     */
    public void notifyClearParamChanged() {
        synchronized (callbacks) {
            for (String key : callbacks.keySet()) {
                IAthenaKillCallback cb = callbacks.get(key);
                if (cb == null) {
                    continue;
                }
                try {
                    long l = System.currentTimeMillis();
                    cb.onClearParamChanged();
                    long spend = System.currentTimeMillis() - l;
                    // Timing covers only the remote call; a slow call is logged, not interrupted.
                    if (spend >= 1000) {
                        Logger.debugAssert("AthenaKillNotifier", key + "handle onClearParamChanged too long with " + spend + "ms");
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * 通知应用被清理
     *
     * @param record 清理信息
     */
    public void notifyAppKilled(ClearRecord record) {
        if (record == null) {
            return;
        }
        Map<String, SparseArray<ClearRecord.AppClearInfo>> clearRecordInfoMap = record.getClearRecordMap();
        if (CollectionUtils.isMapEmpty(clearRecordInfoMap)) {
            Logger.debugAssert("AthenaKillNotifier", "clearInfoMap is empty.");
            return;
        }

        // Returns early when nobody listens so the list is not built; a callback registered after
        // this check still receives the second loop's notice.
        synchronized (callbacks) {
            if (callbacks.isEmpty()) {
                return;
            }
        }

        ArrayList<String> appInfoList = new ArrayList<>();
        for (Map.Entry<String, SparseArray<ClearRecord.AppClearInfo>> entry : clearRecordInfoMap.entrySet()) {
            String pkgName = entry.getKey();
            SparseArray<ClearRecord.AppClearInfo> uidArray = entry.getValue();
            // One entry per uid under the package, e.g. package com.a with uid 10123 killed
            // normally gives com.a#10123#kill.
            for (int n = 0; n < uidArray.size(); n++) {
                int uid = uidArray.keyAt(n);
                ClearRecord.AppClearInfo clearAppInfo = uidArray.valueAt(n);
                boolean byForceStop = clearAppInfo.mIsForceStop;
                appInfoList.add(pkgName + "#" + uid + (byForceStop ? "#forcestop" : "#kill"));
            }
        }

        Bundle bundle = new Bundle();
        bundle.putInt("reason", record.mClearType);
        bundle.putStringArrayList("list", appInfoList);
        synchronized (callbacks) {
            for (String key : callbacks.keySet()) {
                IAthenaKillCallback cb = callbacks.get(key);
                if (cb == null) {
                    continue;
                }
                try {
                    long l = System.currentTimeMillis();
                    cb.onAppKilled(bundle);
                    long spend = System.currentTimeMillis() - l;
                    if (spend >= 1000) {
                        Logger.debugAssert("AthenaKillNotifier", key + "handle onAppKilled too long with " + spend + "ms");
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 注册调速监听应用进行回调
     *
     * @param cb       监听者
     * @param callerId 调用者ID
     */
    public void registerCallback(IAthenaKillCallback cb, String callerId) {
        synchronized (callbacks) {
            callbacks.put(callerId, cb);
        }
        Logger.debugAssert("AthenaKillNotifier", "register callback success, c=" + callerId + ", cb=" + cb);
    }

    /**
     * 解注册调速监听
     *
     * @param cb       监听者
     * @param callerId 调用者ID
     */
    public void unregisterCallback(IAthenaKillCallback cb, String callerId) {
        // Removal goes by callerId alone; cb is not used here.
        synchronized (callbacks) {
            callbacks.remove(callerId);
        }
        Logger.debugAssert("AthenaKillNotifier", "unregister callback success, c=" + callerId);
    }
}
