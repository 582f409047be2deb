/*
 * Bound service that gives clients a binder for querying memory information and for registering,
 * notifying and restoring abnormal memory events. Started intents go to EmActionManager. Binder
 * calls are forwarded to the EmActionManager and AbnormalEventManager singletons, so all clients
 * share their state. The lifecycle callbacks only log.
 */
package com.oplus.athena.client.action.em;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

import com.oplus.athena.interaction.IAbnormalEventCallback;
import com.oplus.athena.interaction.IEmService;

import app.emergency.AbnormalEventDispatcher;

import java.util.List;

import app.util2.Logger;

public class EmService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        // Logs the caller's uid and pid as Binder reports them at bind time.
        Logger.debugAssert("Em", "em service onBind intent = " + intent
            + ", caller_uid=" + Binder.getCallingUid() + ", caller_pid=" + Binder.getCallingPid());
        // A new binder with no fields of its own is built for each bind. All its calls reach
        // process-wide singletons, so every binder sees the same data.
        EmBinder binder = new EmBinder();
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.debugAssert("Em", "em service onCreate");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.debugAssert("Em", "em service onDestroy");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is logged and not forwarded, so handleIntent only ever receives non-null
        // intents. Both paths return whatever the base class returns.
        if (intent == null) {
            Logger.error("Em", "onStartCommand intent == null");
            return super.onStartCommand(intent, flags, startId);
        }
        Logger.info("Em", "onStartCommand action: " + intent.getAction());
        EmActionManager.getInstance().handleIntent(intent);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Logger.debugAssert("Em", "em service onUnbind intent = " + intent);
        return super.onUnbind(intent);
    }

    /**
     * Client side Em Service binder
     *
     * @see IEmService
     */
    private static class EmBinder extends IEmService.Stub {
        /**
         * Calls from other processes arrive on binder threads, so these methods can run
         * concurrently. Any locking is left to the managers they reach.
         */
        @Override
        public List<Bundle> getAbnormalInfoList(int eventType, String who) {
            // Returns the events the event manager holds for this event type and caller name.
            return AbnormalEventManager.getInstance().getEvents(eventType, who);
        }

        @Override
        public List<Bundle> getPackageMemoryInfoList(List<String> packageList, boolean needAdj) {
            // needAdj is passed through unchanged to the action manager's per-package bundle
            // builder.
            return EmActionManager.getInstance().getProcBundles(packageList, needAdj);
        }

        @Override
        public boolean isMemMonitorAvailable(String who) {
            // The who argument is not used. The answer only reflects whether EmActionManager
            // reports its monitor as running.
            return EmActionManager.getInstance().isMonitorRunning();
        }

        @Override
        public void notifyAbnormalMemoryLogDumpDone(int eventType, String who, List<Bundle> events) {
            // Clients report a finished memory log dump together with the related events. The
            // event manager dispatches them by event type and caller name.
            AbnormalEventManager.getInstance().dispatchRequest(eventType, who, events);
        }

        @Override
        public void registerAbEventCallback(int eventType, IAbnormalEventCallback cb, String who) {
            AbnormalEventDispatcher aen = AbnormalEventManager.getInstance().getEventNotifier();
            // Callbacks are registered under an event type and a caller name.
            // unregisterAbEventCallback passes only those two values and no callback object.
            aen.registerCallback(eventType, cb, who);
        }

        @Override
        public void requestAbnormalDelayRestore(int eventType, String who, List<Bundle> events) {
            // Hands the events the client wants restored to the event manager's mark-normal
            // dispatch.
            AbnormalEventManager.getInstance().dispatchMarkNormal(eventType, who, events);
        }

        @Override
        public void unregisterAbEventCallback(int eventType, String who) {
            AbnormalEventDispatcher aen = AbnormalEventManager.getInstance().getEventNotifier();
            aen.unregisterCallback(eventType, who);
        }
    }
}
