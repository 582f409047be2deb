/*
 * Process-wide singleton that joins a CleanRecordQueue to an AthenaNotifier. Records handed to
 * submitRecords go to the queue. When the queue calls the registered listener with an action name
 * and records, the handler for that action runs. The "athena_clean" handler converts each record
 * to a Bundle and dispatches the list to the registered callbacks. Callers that poll instead use
 * getRecordBundles to drain the queue, and callback registration passes straight through to the
 * notifier.
 */
package app.athena.notify;

import android.os.Bundle;
import android.util.ArrayMap;

import app.athena.record.AthenaRecordBase;

import com.oplus.app.IAthenaKillCallback;
import com.oplus.app.athena.ClearRecord;
import com.oplus.app.athena.KeepRecord;

import app.cleanresult.ClearResultInfo;
import app.util.CollectionUtils;

import app.cleanrecord.CleanRecordQueue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public class AthenaCleanManager {

    /**
     * Chooses the handler by action name. Results for actions that have no handler are dropped
     * without notice.
     */
    private final ClearResultListener resultListener = new ClearResultListener() {

        @Override
        public void onClearResult(String clearAction, List<AthenaRecordBase> records) {
            CleanHandler handler = handlers.get(clearAction);
            if (handler != null) {
                handler.handle(records);
            }
        }
    };

    /**
     * Class initialization of this holder builds the single instance once, on the first
     * getInstance call.
     */
    private static class InstanceHolder {
        private static final AthenaCleanManager INSTANCE = new AthenaCleanManager();
    }

    private final AthenaNotifier notifier = new AthenaNotifier();
    private final CleanRecordQueue manager = new CleanRecordQueue();

    public static AthenaCleanManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Handlers are registered before the listener is attached, so handlers is already non-null
     * whenever the queue invokes the listener.
     */
    private AthenaCleanManager() {
        registerHandlers();
        registerResultListener();
    }

    private Map<String, CleanHandler> handlers;

    private void registerHandlers() {
        handlers = new ArrayMap<>();
        handlers.put("athena_clean", records -> onCleanRecords(records));
    }

    private void registerResultListener() {
        manager.addListener(resultListener);
    }

    private static void addBundle(List records, ClearResultInfo clearResultInfo) {
        records.add(clearResultInfo.toBundle());
    }

    /**
     * Null or empty input returns without dispatching anything. Each record is cast to
     * ClearResultInfo, so a record of any other AthenaRecordBase subtype throws ClassCastException
     * before any dispatch happens.
     */
    private void onCleanRecords(List<AthenaRecordBase> records) {
        if (CollectionUtils.isEmpty(records)) {
            return;
        }
        List<Bundle> clearResultList = new ArrayList<>();
        records.forEach(athenaRecordBase -> addBundle(clearResultList,
                (ClearResultInfo) athenaRecordBase));
        notifier.dispatchCleanup(clearResultList);
    }

    /**
     * Passes drainAll straight to the queue. It always returns a new list, which is empty rather
     * than null when the queue yields nothing.
     */
    public List<Bundle> getRecordBundles(boolean drainAll) {
        List list = manager.drainRecords(drainAll);
        List<Bundle> clearResultList = new ArrayList<>();
        if (CollectionUtils.isEmpty(list)) {
            return clearResultList;
        }
        list.forEach((Consumer<ClearResultInfo>) clearResultInfo -> addBundle(clearResultList, clearResultInfo));
        return clearResultList;
    }

    public void submitRecords(ClearRecord clearRecord, KeepRecord keepRecord) {
        manager.pushRecords(clearRecord, keepRecord);
    }

    public void registerCallback(String caller, IAthenaKillCallback callback) {
        notifier.registerCallback(caller, callback);
    }

    public void unregisterCallback(String caller, IAthenaKillCallback callback) {
        notifier.unregisterCallback(caller, callback);
    }

    /**
     * Returns the constant "1.0" whatever caller is passed.
     */
    public String getVersion(String caller) {
        return "1.0";
    }

    @FunctionalInterface
    private interface CleanHandler {

        void handle(List<AthenaRecordBase> records);
    }
}
